import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    private static final int[] PALETTE = {-1384932, -1524961, -1524961, -3827454, -1384932, -3827454, -1524961, -8487403};
    private byte lastKey = -1;
    public int canvasHeight;
    private int angle = 0;
    private int viewWidth;
    private int centerX = 0;
    private int centerY = 0;
    private short baseX;
    private byte level;
    private short offsetY;
    private short heading;
    private short cameraAngle;
    private long startTime;
    private int frameCount;
    private byte fadeColor;
    public DirectGraphics directGraphics;
    private byte delay;
    private short curveSpeed;
    public int tick;
    public byte actionLock;
    private int blinkTimer;
    private int boostLevel;
    private int rampValue;
    private boolean boosted = false;
    public int mapWidth;
    public int mapHeight;
    public int[] tileTypes;
    public short[] mulCache;
    public short[] zbuffer;
    public byte[] animFrames;
    public byte[] cellFlags;
    public byte count;
    public byte[] elementKinds;
    public short[] cellPosition;
    public short[] drawIds;
    public short[] horde;
    public short[][] entityPos;
    private byte[] frameIndices;
    private byte[] pieceIds;
    private byte[] pitchOrder;
    private byte[] dashOrder;
    private byte cycle;
    public short[] cellLookup;
    public int stepDivisor;
    public short[] drawDepths;
    public short[] drawColumns;
    public short[][] dashSprites;
    public short[][][] levelGrids;
    public short[][] elementStates;
    private byte[][] digitBuffers;
    private int stage;
    private int nextStage = -1;
    private short bonusScore;
    private long elapsedMs;
    private int clockMs;
    private byte cameraZoom;
    private byte menuState;
    private byte countdown = -1;
    private byte fadeLevel;
    private boolean gameStarted;
    private byte attemptCount = 0;
    private int overlayColor;
    private int loadStep;
    private byte loadCounter;
    private int gameMode;
    private int firstStat;
    private int comboCount;
    private int eatenCount;
    private int bestTime;
    private int bestLap;
    private int firstStatAlt;
    private boolean anyVisible;
    private byte crashFlag;
    private boolean loadDone = false;
    private long deadlineMs;
    private byte messageIndex;
    private Image backgroundImage;
    private int splashDelay = 1700;
    private byte mode;
    private boolean holdAlert;
    private long alertUntil;
    private byte shakeTicks;
    private byte flashState;
    private byte shakeOffset;
    private boolean shakeRising;
    private byte shakeX;
    private byte shakeFlash;
    private boolean keepMessage;
    private long bestTime2;
    private byte startPhase;
    public short[] sinTable;
    public short[] angleBucket;

    public void updateState() {
        switch (countdown) {
            case -16:
                menuState = cameraZoom;
                mode = 0;
                break;
            case -12:
                releaseBackdrop();
                try {
                    // If the save store throws, cameraZoom keeps its previous value.
                    cameraZoom = (byte) (hasSaveData() ? 1 : 0);
                    closeSaveStore();
                } catch (Exception e1) {}
                menuState = -1;
                fadeLevel = 6;
                mode = 1;
                break;
            case -11:
                if (cameraZoom == 0) {
                    bonusScore = 100;
                    eatenCount = 0;
                    comboCount = 0;
                    firstStat = 0;
                    clockMs = 0;
                    setScreen(0);
                    mode = 0;
                    stage = 1;
                    nextStage = 1;
                    menuState = -1;
                } else {
                    releaseLevelData();
                    releaseTileRows();
                    setScreen(-1);
                    deleteSaveData();
                    mode = 1;
                    menuState = -1;
                    cameraZoom = 0;
                    attemptCount = 0;
                }
                messageIndex = 1;
                break;
            case -10:
                releaseTiles();
                clearResources();
                resetState();
                releaseLevelData();
                canvasHeight = 104;
                // mode 2 is chosen once crashFlag drops below 0. From the 3 set for a new game,
                // that is the fourth decrement.
                crashFlag--;
                cameraZoom = 0;
                menuState = -4;
                if (crashFlag >= 0) {
                    mode = 1;
                } else {
                    mode = 2;
                }
                break;
            case -9:
                handleResult(0);
                mode = 0;
                messageIndex = 1;
                break;
            case -8:
                menuState = -1;
                mode = 1;
                break;
            case -7:
                int code;
                collectGarbage();
                // Zoom 0 starts a new game, and zoom 1 before a game has started resumes saved
                // progress. Otherwise the running game continues with screen code 1.
                if (cameraZoom == 0 || cameraZoom == 1 && !gameStarted) {
                    startPhase = 2;
                    mode = 0;
                    if (cameraZoom == 0) {
                        code = 0;
                        crashFlag = 3;
                        attemptCount = 0;
                        bonusScore = 100;
                        deleteSaveData();
                        if (attemptCount < 6) {
                            firstStatAlt = 0;
                            bestLap = 0;
                            bestTime = 0;
                            deadlineMs = 0L;
                            eatenCount = 0;
                            comboCount = 0;
                            firstStat = 0;
                            clockMs = 0;
                            releaseTileRows();
                            initLevels();
                            stepLevel(true);
                        } else {
                            mode = 2;
                        }
                    } else {
                        releaseTileRows();
                        initLevels();
                        loadProgress();
                        level--;
                        stepLevel(true);
                        gameMode = 1;
                        code = 0;
                    }
                } else {
                    mode = 0;
                    code = 1;
                }
                setScreen(code);
                stage = 1;
                nextStage = 1;
                menuState = -5;
                messageIndex = 1;
                if (cameraZoom == 1) {
                    // Backdates the clock base by the stored clockMs, so the clock computed in run
                    // continues from that value.
                    elapsedMs = System.currentTimeMillis() - clockMs;
                }
                break;
            case -6:
                stage = 0;
                nextStage = 0;
                // Fewer than 6 attempts returns to mode 1. At 6 or more, the final clock text is
                // built and mode 2 is shown.
                if (attemptCount < 6) {
                    setScreen(-1);
                    System.gc();
                    menuState = -1;
                    mode = 1;
                } else {
                    updateClockText();
                    menuState = -3;
                    mode = 2;
                    gameStarted = false;
                    messageIndex = 1;
                }
                break;
            default:
                break;
        }
    }

    private void advanceAnimFrames() {
        // Only the first cycle entries are active. Kinds 6 and 7 wrap to 0 at the length of
        // pitchOrder and dashOrder; other kinds keep counting.
        for (int i = 0; i < cycle; i++) {
            frameIndices[i]++;
            if (elementKinds[pieceIds[i]] == 6 && frameIndices[i] == pitchOrder.length) {
                frameIndices[i] = 0;
            } else if (elementKinds[pieceIds[i]] == 7
                    && frameIndices[i] == dashOrder.length) {
                frameIndices[i] = 0;
            }
        }
    }

    public void run() {
        int tickTimer = 0;
        try {
            // Only the thread stored as gameThread runs the loop; on any other thread run returns
            // at once.
            if (Thread.currentThread() == AmoreMIDlet.getInstance().gameThread) {
                // show the splash image for a moment before the loop starts
                if (backgroundImage != null) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(splashDelay);
                    } catch (Exception e1) {}
                    backgroundImage = null;
                    repaint();
                    serviceRepaints();
                }
                while (true) {
                    int repaintMode = -1;
                    int idle = 1;
                    if (countdown <= -5 || fadeLevel != 0) {
                        repaintMode = 1;
                        idle = 0;
                        // Codes are applied only when no load or panel slide is running. -13, -12
                        // and -10 start loading (loadStep -1, loadCounter 14) instead of a slide.
                        // -12 is kept in countdown; any other code is replaced by -5.
                        if (loadStep == 0 && fadeLevel == 0) {
                            if (countdown != -5) {
                                updateState();
                                if (countdown != -13 && countdown != -12 && countdown != -10) {
                                    fadeLevel = 6;
                                } else {
                                    loadStep = -1;
                                    loadCounter = 14;
                                }
                                if (countdown != -12) {
                                    countdown = -5;
                                }
                            } else if (countdown == -12) {
                                countdown = -5;
                            } else {
                                if (countdown == -8) {
                                    menuState = -1;
                                }
                                countdown = -1;
                            }
                        } else if (loadStep != 0) {
                            if (continueLoading()) {
                                loadDone = true;
                            }
                        } else if (fadeLevel != 0) {
                            loadDone = false;
                            if (fadeLevel == 6) {
                                if (slidePanel(true)) {
                                    countdown = -1;
                                    if (nextStage == 1 && gameMode == 0) {
                                        canvasHeight = 0;
                                    }
                                    if (!keepMessage) {
                                        messageIndex = 0;
                                    }
                                }
                            } else if (fadeLevel == 7 && slidePanel(false) && cameraZoom == 4) {
                                repaint();
                                serviceRepaints();
                                releaseTiles();
                                clearResources();
                                resetState();
                                collectGarbage();
                                AmoreMIDlet.instance.quit();
                                return;
                            }
                        }
                    }
                    if (stage == 1) {
                        if (gameMode == 1) {
                            // The game step runs only while no message is shown.
                            if (messageIndex == 0) {
                                synchronized (this) {
                                    anyVisible = false;
                                    prepareFrame();
                                    // horde is cleared before updateParticles, which fills it with
                                    // this frame's visible sprites.
                                    for (int i = 0; i < 5; i++) {
                                        horde[i] = -1;
                                    }
                                    updateParticles();
                                    // Input-driven steps run only when hasInput reports input,
                                    // which also clears idle so the loop sleeps less.
                                    if (hasInput()) {
                                        idle = 0;
                                        applyInput();
                                        updateView();
                                        checkTriggers();
                                    }
                                    if (cycle > 0) {
                                        advanceAnimFrames();
                                    }
                                    for (int i = 0; i < count; i++) {
                                        drawIds[i] = -1;
                                        drawDepths[i] = -1;
                                        drawColumns[i] = -1;
                                    }
                                    finishFrame();
                                    repaintMode = 1;
                                }
                            }
                            // red flash after a hit fades out
                            if (actionLock > 0) {
                                // Flash alpha comes from actionLock: 127, 107, down to 7, which is
                                // seven frames. The value then goes negative and is pinned at -1,
                                // so this branch stops.
                                overlayColor = 0xff0000 | actionLock << 24;
                                actionLock -= 20;
                                if (actionLock <= 0) {
                                    actionLock = -1;
                                }
                                repaintMode = 1;
                            } else if (alertUntil != -1L) {
                                if (shakeTicks <= 0) {
                                    overlayColor = 1107230799;
                                    if (System.currentTimeMillis() >= alertUntil && !holdAlert) {
                                        alertUntil = -1L;
                                    }
                                } else if (shakeTicks > 0) {
                                    overlayColor = flashState > 0 ? 1107230847 : -1887502336;
                                    // flashState alternates between x and 2 - x, e.g. 0 and 2.
                                    // shakeOffset swings between -2 and 2, one step per frame.
                                    flashState = (byte) (2 - flashState);
                                    if (shakeRising) {
                                        shakeOffset++;
                                        if (shakeOffset == 2) {
                                            shakeRising = false;
                                        }
                                    } else {
                                        shakeOffset--;
                                        if (shakeOffset == -2) {
                                            shakeRising = true;
                                        }
                                    }
                                    shakeX = shakeOffset;
                                    shakeFlash = flashState;
                                    // Decremented under the canvas lock, the same lock the frame
                                    // update holds.
                                    synchronized (this) {
                                        shakeTicks--;
                                    }
                                    if (shakeTicks == 8) {
                                        triggerAlert(true);
                                    }
                                    if (shakeTicks == 0) {
                                        if (!holdAlert) {
                                            alertUntil = -1L;
                                        }
                                        // flashState -1 marks no shake; the sleep choice below
                                        // reads it.
                                        flashState = -1;
                                        shakeX = 0;
                                        shakeFlash = 0;
                                    }
                                }
                                repaintMode = 1;
                            }
                        }
                    } else if (stage == 2) {
                        idle = 0;
                        // Alpha sits in bits 24..31. It grows by 30 per frame up to 255, so from 0
                        // it is full after nine frames, and only then does handleResult(1) run.
                        // The colour is black when fadeColor is 1, red otherwise.
                        if ((overlayColor >> 24 & 0xff) < 255) {
                            int alpha = (overlayColor >> 24 & 0xff) + 30;
                            int rgb = fadeColor == 1 ? 0 : 16711680;
                            if (alpha > 255) {
                                alpha = 255;
                            }
                            overlayColor = rgb | alpha << 24;
                            repaintMode = 1;
                        } else {
                            handleResult(1);
                            repaintMode = 1;
                        }
                    }
                    if (stage == 1 && attemptCount < 6) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Once the deadline passes, bestTime2 becomes -1, which every later time
                        // exceeds, so digitBuffers[1] is cleared on each frame from then on.
                        if (currentTimeMillis > bestTime2) {
                            bestTime2 = -1L;
                            digitBuffers[1] = null;
                        }
                        clockMs = (int) (currentTimeMillis - elapsedMs);
                        if (repaintMode != 1) {
                            repaintMode = 0;
                        }
                    }
                    System.gc();
                    // 0 repaints only the clock area, 1 the whole screen
                    if (repaintMode >= 0) {
                        if (repaintMode == 0) {
                            repaint(0, 0, 33, 10);
                        } else {
                            repaint();
                        }
                        serviceRepaints();
                    }
                    blinkTimer += 20;
                    // blinkTimer steps 0, 20, 40, 60, 80 and wraps, a five-loop cycle.
                    if (blinkTimer >= 100) {
                        blinkTimer = 0;
                    }
                    if (gameMode == 1) {
                        // tickTimer adds 10 per loop and fires above 100, so the ramps advance
                        // every eleventh loop. boostLevel grows only while in 15..39, by 3 or by
                        // 18 when boosted, so it can end above 40; 33 plus 18 gives 51.
                        tickTimer += 10;
                        if (tickTimer > 100) {
                            if (rampValue >= 30 && rampValue < 70) {
                                rampValue += 10;
                            }
                            if (boostLevel >= 15 && boostLevel < 40) {
                                boostLevel += 3 + (boosted ? 15 : 0);
                            }
                            tickTimer = 0;
                        }
                    }
                    try {
                        int sleepMs;
                        // Transitions sleep 20 ms. An idle game sleeps 70 ms unless a shake is
                        // active (20 ms), and an active game with a shake sleeps 5 ms. An
                        // interrupt ends the thread.
                        if (countdown <= -5) {
                            sleepMs = 20;
                        } else if (idle != 0) {
                            if (flashState != -1) {
                                sleepMs = 20;
                            } else {
                                sleepMs = 70;
                            }
                        } else if (flashState != -1) {
                            sleepMs = 5;
                        } else {
                            sleepMs = 20;
                        }
                        Thread.sleep(sleepMs);
                    } catch (Exception e1) {
                        return;
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            System.out.println("run1113333");
        }
    }

    public boolean slidePanel(boolean opening) {
        boolean done = false;
        if (opening) {
            // Moves 3 per call within 0..104, so opening from 0 takes 35 calls. Reaching the end
            // clears fadeLevel, which ends the transition in run.
            canvasHeight += 3;
            if (canvasHeight >= 104) {
                canvasHeight = 104;
                done = true;
                fadeLevel = 0;
            }
        } else {
            canvasHeight -= 3;
            if (canvasHeight <= 0) {
                canvasHeight = 0;
                done = true;
                fadeLevel = 0;
            }
        }
        return done;
    }

    /**
     * Moves entity i diagonally by mpX on both axes. macro 0..3 picks the signs (0: +x -y, 1: +x
     * +y, 2: -x +y, 3: -x -y); any other value does nothing.
     */
    private void adjustVelocity(int macro, int i, int mpX) {
        switch (macro) {
            case 0:
                entityPos[0][i] += mpX;
                entityPos[1][i] -= mpX;
                break;
            case 1:
                entityPos[0][i] += mpX;
                entityPos[1][i] += mpX;
                break;
            case 2:
                entityPos[0][i] -= mpX;
                entityPos[1][i] += mpX;
                break;
            case 3:
                entityPos[0][i] -= mpX;
                entityPos[1][i] -= mpX;
                break;
            default:
                break;
        }
    }

    private void updateParticles() {
        int minAngle = angle - 45;
        int maxAngle = angle + 45;
        int nOpponents = 0;
        int anglePos = 0;
        byte maxAngleBit = 0;
        // The cone is angle ±45. When its low end goes negative, both ends shift up by 360, so
        // minAngle stays in 0..359 and maxAngle may exceed 360.
        if (minAngle < 0) {
            minAngle += 360;
            maxAngle += 360;
        }
        if (maxAngle > 360) {
            maxAngleBit = (byte) (maxAngle - 360);
        }
        int rev_angle = 360 - angle;
        if (rev_angle >= 360) {
            rev_angle -= 360;
        }
        for (int i = 0; i < dashSprites.length; i++) {
            if (dashSprites[i] != null) {
                int dx = dashSprites[i][4] - centerX;
                int dy = dashSprites[i][5] - centerY;
                int absDx = Math.abs(dx);
                int absDy = Math.abs(dy);
                // Zero deltas are raised to 1 so neither division below divides by zero.
                if (absDx == 0)
                    absDx = 1;
                if (absDy == 0)
                    absDy = 1;
                int relativeAngle;
                // Arctangent by table: the smaller delta over the larger, scaled by 1024, indexes
                // angleBucket for 0..45 degrees. The steep case mirrors it as 90 minus that. For
                // example, dx 100 and dy 50 give index 512.
                if (absDx >= absDy) {
                    int tmpIdx = (absDy << 10) / absDx;
                    relativeAngle = angleBucket[tmpIdx];
                } else {
                    int tmpIdx = (absDx << 10) / absDy;
                    relativeAngle = 90 - angleBucket[tmpIdx];
                }
                // The signs of dx and dy turn the 0..90 result into 0..359.
                if (dy < 0) {
                    if (dx < 0) {
                        relativeAngle += 180;
                    } else {
                        relativeAngle = 360 - relativeAngle;
                    }
                } else if (dx < 0) {
                    relativeAngle = 180 - relativeAngle;
                }
                // Angles that wrapped past 0 are lifted by 360 to match the lifted cone. With
                // angle 10 the cone is 325..415 and maxAngleBit is 55, so a sprite at 20 becomes
                // 380 and counts as inside.
                if (relativeAngle < maxAngleBit) {
                    relativeAngle += 360;
                }
                int anim_frame = 17;
                // Index 17 holds the sprite's angle into sinTable and cosLookup, fixed point with
                // 4096 as 1.0. The shift binds looser than + and -, so the whole sum is shifted
                // right by 12, not only the last product.
                dx += -cosLookup(dashSprites[i][anim_frame]) * 2
                    + ((anglePos - 45) * sinTable[dashSprites[i][anim_frame]]) >> 12;
                dy += -sinTable[dashSprites[i][anim_frame]] * 2
                    - ((anglePos - 45) * cosLookup(dashSprites[i][anim_frame])) >> 12;
                // depth of the sprite along the view direction
                int partyTheta = (dx * cosLookup(rev_angle) >> 12)
                    - (dy * sinTable[rev_angle] >> 12);
                dashSprites[i][12] = (short) partyTheta;
                // Step count and per-step velocity are set once, while slot 9 is still 0: steps =
                // |depth|/64 + 1, so depth 640 gives 11. Integer division drops the remainder, so
                // the sprite can stop short of its target in slots 2 and 3.
                if (dashSprites[i][9] == 0) {
                    dashSprites[i][9] = (short) ((Math.abs(partyTheta) >> 6) + 1);
                    // Guards against the short cast wrapping to 0, which would divide by zero
                    // below.
                    if (dashSprites[i][9] == 0) {
                        dashSprites[i][9] = 1;
                    }
                    dashSprites[i][6] = (short) ((dashSprites[i][2] - dashSprites[i][4])
                        / dashSprites[i][9]);
                    dashSprites[i][7] = (short) ((dashSprites[i][3] - dashSprites[i][5])
                        / dashSprites[i][9]);
                }
                dashSprites[i][4] += dashSprites[i][6];
                dashSprites[i][5] += dashSprites[i][7];
                dashSprites[i][8]++;
                // A sprite keeps flying only while it has steps left and is more than 60 from the
                // centre on some axis. Otherwise it is dropped, dealing damage only if it ended
                // within 60 on both axes.
                if (dashSprites[i][8] != dashSprites[i][9] && (absDx > 60 || absDy > 60)) {
                    short objectId = tileIndexAt(dashSprites[i][4], dashSprites[i][5]);
                    // It also survives only over a tile with a negative type, and type -15 counts
                    // only while that cell's animFrames entry is 2. Any other tile removes it.
                    if (tileTypes[objectId] < 0
                        && (tileTypes[objectId] != -15 || animFrames[cellLookup[objectId]] == 2)) {
                        if (relativeAngle >= minAngle && relativeAngle <= maxAngle) {
                            anyVisible = true;
                            // Screen column is the degrees from the cone's high edge times 1024
                            // over stepDivisor, clamped to columns 0..207.
                            int iPos = (maxAngle - relativeAngle << 10) / stepDivisor;
                            if (iPos < 0) {
                                iPos = 0;
                            } else if (iPos > 207) {
                                iPos = 207;
                            }
                            // Size falls with depth as 12600/(|3*depth|+50), so depth 0 gives 252
                            // and depth 200 gives 19. Slot 13 is derived from this value before
                            // the cap of 30 is applied.
                            dashSprites[i][10] = (short) (12600 / (Math.abs(partyTheta * 3) + 50));
                            dashSprites[i][13] = (short) (viewWidth - dashSprites[i][10] + 4 >> 1);
                            if (dashSprites[i][10] > 30) {
                                dashSprites[i][10] = 30;
                            }
                            short size = dashSprites[i][10];
                            if (size > 0) {
                                int i1 = iPos - (size >> 1);
                                int i2 = iPos + (size >> 1);
                                // zbuffer has one entry per two columns. The sprite is listed if
                                // either edge column is nearer than the stored depth there.
                                if (i1 >= 0 && i1 <= 207 && zbuffer[i1 >> 1] > partyTheta
                                    || i2 >= 0 && i2 <= 207 && zbuffer[i2 >> 1] > partyTheta) {
                                    // horde fills in order from slot 0; run sets its five slots to
                                    // -1 before this call.
                                    horde[nOpponents] = (short) i;
                                    dashSprites[i][14] = (short) iPos;
                                    dashSprites[i][11] = size;
                                    nOpponents++;
                                }
                            }
                        }
                    } else {
                        dashSprites[i] = null;
                    }
                } else {
                    // reached the player: apply damage
                    if (absDx <= 60 && absDy <= 60) {
                        // Damage is the element's value at index 1. A positive remainder starts
                        // the red flash at 127; otherwise the score is clamped to 0 and
                        // handleResult(3) runs.
                        bonusScore -= elementStates[dashSprites[i][16]][1];
                        if (bonusScore > 0) {
                            actionLock = 127;
                        } else {
                            bonusScore = 0;
                            handleResult(3);
                        }
                        try {
                            // Vibration lasts eight times the damage in ms, so damage 10 gives 80
                            // ms. An exception from the device call is ignored so it cannot stop
                            // the frame.
                            DeviceControl.startVibra(50,
                                elementStates[dashSprites[i][16]][1] << 3);
                        } catch (Exception e1) {
                        }
                    }
                    dashSprites[i] = null;
                }
            }
        }
    }

    public short angleQuadrant(int x, int y, short lastQuad, int rayId) {
        int relativeAngle = 0;
        int realX = 0;
        short q = lastQuad;
        int dx = centerX - x;
        int dy = centerY - y;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        // A point on the centre's row or column returns lastQuad unchanged.
        if (absDx == 0 || absDy == 0)
            return lastQuad;
        if (absDx >= absDy) {
            int tmpIdx = (absDy << 10) / absDx;
            relativeAngle = angleBucket[tmpIdx];
        } else {
            int tmpIdx = (absDx << 10) / absDy;
            relativeAngle = 90 - angleBucket[tmpIdx];
        }
        if (dy < 0) {
            if (dx < 0) {
                relativeAngle += 180;
            } else {
                relativeAngle = 360 - relativeAngle;
            }
        } else if (dx < 0) {
            relativeAngle = 180 - relativeAngle;
        }
        // The quadrant comes from the element's angle at index 10, turned by 180 into 0..359.
        // 0..89 gives 1, 90..179 gives 2, 180..269 gives 3, and 270 up gives 0. For example, 200
        // becomes 20, quadrant 1.
        realX = elementStates[rayId][10] - 180;
        if (realX < 0) {
            realX += 360;
        }
        if (realX >= 0 && realX < 90) {
            q = 1;
        } else if (realX >= 90 && realX < 180) {
            q = 2;
        } else if (realX >= 180 && realX < 270) {
            q = 3;
        } else if (realX >= 270) {
            q = 0;
        }
        return q;
    }

}
