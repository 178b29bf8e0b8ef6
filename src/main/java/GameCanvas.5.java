import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    private static final int[] colors = {-1384932, -1524961, -1524961, -3827454, -1384932, -3827454, -1524961, -8487403};
    private byte lastKey = -1;
    
    public int canvasHeight;
    private int viewWidth;
    private int viewHeight;
    
    private int centerX = 0;
    private byte level;
    
    private byte pendingState;
    private short dirX;

    private short cameraX;
    private long startTime;
    
    private int frameCount;
    
    private byte phase;
    private byte colorMode;
    private boolean paused2;
    public DirectGraphics directGraphics;
    private short distance;
    public int tick;
    public byte actionLock;
    public byte sideCount;
    private byte fadeLevel2;
    private byte dirSign;
    private byte hitType;
    private byte fireHeld;
    private int horizontalRepeat;
    private int levelTime;
    public int mapWidth;
    public int mapHeight;
    public int[] tileTypes;
    public short[][] bonusTable;
    public byte[] levelUnlocked;
    public short[] enemyTypes;
    public byte[] animTimer2;
    public byte[] cellRevealed;
    public byte[] animFrames;
    public byte[] elementFlags;
    public byte[] elementKinds;
    public short[] cellPosition;
    public short[] drawOrder;
    public short[][] entityPos;
    public int[][] screenSpans;
    private byte cycle;
    public short[] cellLookup;
    public short[] depths;
    public short[][] dashSprites;
    public short[] elementSlot;
    public short[][] elementStates;
    public long[] entityTimestamps;
    private byte[] elementModes;
    private byte alarmState;
    private int[][] bodyPolygon;
    private int stage;
    private int nextStage = -1;
    private short bonusScore;
    private byte cameraZoom;
    private byte menuState;
    private byte countdown = -1;
    private byte fadeLevel;
    private boolean gameStarted;
    private byte attemptCount = 0;
    private int maxX;
    private byte delay;
    private int gameMode;
    private int comboCount;
    private int bestLap;
    private byte crashFlag;
    private byte[] cheatBuffer;
    private byte cheatIndex;
    private Hashtable cache;
    private byte messageIndex;
    private Image backgroundImage;
    private byte difficulty;
    private byte[][] cornerCodes;
    private boolean gameOver;
    private boolean holdFlag;
    private long bonusEndTime;
    private byte flashTicks;
    private byte flashDir;
    private byte brakeState;
    private boolean gameOver2;
    private boolean keepFrame;
    private short bestSpeed;
    
    /**
     * A negative action only frees tiles. Action 0 releases and collects everything before loading
     * the map for attemptCount, so old and new data are not held together. Any action of 0 or more
     * in mode 1 then rebuilds buffers and view in this order.
     */
    private void updateState(int action) {
        if(action >= 0) {
            if(action == 0) {
                this.collectGarbage();
                this.releaseTiles();
                this.clearResources();
                this.resetState();
                System.gc();
                
                if(gameMode == 1) {
                    this.loadMap(new StringBuffer().append(Integer.toString(attemptCount)).append(".m").toString());
                    this.initObjectStats();
                }
                
                gameStarted = true;
            }
            
            if(gameMode == 1) {
                sideCount = 0;
                this.initBuffers();
                this.castRays();
                this.layoutElements();
                this.smoothSlices();
            }
        }
        else {
            this.releaseTiles();
        }
    }

    public void initLevels() {
        // There is one row per level. Column 0 is the damage per hit. Column 1 is the current
        // count, and column 2 is both its limit and the amount a pickup adds. Column 4 is a
        // reserve limited by column 3. dirX mirrors column 1 plus column 4 of the active level.
        bonusTable = new short[3][1];
        cornerCodes = new byte[3][6];
        cornerCodes[0][0]=20; cornerCodes[0][1]=8; cornerCodes[0][2]=8; cornerCodes[0][3]=56; cornerCodes[0][4]=0;
        cornerCodes[1][0]=30; cornerCodes[1][1]=1; cornerCodes[1][2]=8; cornerCodes[1][3]=8;  cornerCodes[1][4]=0;
        cornerCodes[2][0]=60; cornerCodes[2][1]=1; cornerCodes[2][2]=8; cornerCodes[2][3]=0;  cornerCodes[2][4]=0;
        dirX = cornerCodes[0][1];
        // Only level 0 starts available. -1 marks a locked level, and applyAction and
        // advanceLevelTimer test for that value.
        levelUnlocked = new byte[3];
        for(int i = 1; i < levelUnlocked.length; i++) {
            levelUnlocked[i]=-1;
        }
    }
    
    /**
     * This applies the element's effect and returns whether it did anything. Only an applied
     * element is consumed.
     */
    private boolean applyAction(int elementIndex) {
        boolean applied = false;
        final int elementKind = elementKinds[elementIndex];
        int level = -1;
        Short entry = new Short((short) elementIndex);
        int offset = 0;
        
        switch(elementKind) {
            case 0:
                synchronized(this) {
                    gameOver = true;
                    // This opens a 15 second window. Other code tests bonusEndTime against -1.
                    bonusEndTime = System.currentTimeMillis() + 15000;
                    applied = true;
                }
                break;
            case 1:
                // This adds 50 capped at 100, so 80 becomes 100. At 100 nothing applies.
                if(bonusScore < 100) {
                    bonusScore += 50;
                    if(bonusScore > 100) {
                        bonusScore = 100;
                    }
                    applied = true;
                }
                break;
            case 2:
                if(bonusScore < 100) {
                    bonusScore = 100;
                    applied = true;
                }
                break;
            case 3:
            case 4:
            case 5:
                // Kinds 3 to 5 map to levels 0 to 2 and do nothing while phase is not 0.
                if(phase != 0) {
                    break;
                }
                level = elementKind - 3;
                offset = cornerCodes[level][2];
                if(levelUnlocked[level] == (byte) -1) {
                    // Picking up a locked higher level also requests a switch to it.
                    if(this.level < level) {
                        phase = 2;
                        pendingState = (byte) level;
                    }
                    levelUnlocked[level] = (byte) 1;
                    applied = true;
                }
                // This applies only while the total (columns 1 plus 4) is below capacity (columns
                // 2 plus 3). Level 1 at 1 and 0 becomes 1+8=9, over 8, so [1]=8 and [4]=1. Level
                // 2's reserve limit is 0, so its overflow is dropped.
                if(level > 0 && cornerCodes[level][1] + cornerCodes[level][4] < cornerCodes[level][2] + cornerCodes[level][3]) {
                    cornerCodes[level][1] += offset;
                    if(cornerCodes[level][1] > cornerCodes[level][2]) {
                        cornerCodes[level][4] += (byte) (cornerCodes[level][1] - cornerCodes[level][2]);
                        cornerCodes[level][1] = cornerCodes[level][2];
                    }
                    if(cornerCodes[level][4] > cornerCodes[level][3]) {
                        cornerCodes[level][4] = cornerCodes[level][3];
                    }
                    // For the current level with no switch pending, dirX follows the new total. If
                    // the level was empty, phase 1 starts again with difficulty 1.
                    if(this.level == level && phase != 2) {
                        if(dirX == 0) {
                            phase = 1;
                            difficulty = 1;
                        }
                        dirX = (short) (cornerCodes[this.level][1] + cornerCodes[this.level][4]);
                    }
                    applied = true;
                }
                break;
        } // end of switch
        
		if(applied && elementKinds[elementIndex] != -1) {
            // Only kinds below 6 on a type -3 cell are consumed, and kind -1 stops a second use. A
            // cache entry turns the cell into -15, linked to the cached index, and starts its
            // reveal (frame 2, timer 120). remove makes each link usable once.
            if(elementKinds[elementIndex] < 6 && tileTypes[cellPosition[elementIndex]] == -3) {
                ++comboCount;
                ++bestLap;
                elementKinds[elementIndex] = -1;
                entry = null;
                entry = new Short(cellPosition[elementIndex]);
                if(cache.containsKey(entry)) {
                    tileTypes[cellPosition[elementIndex]] = -15;
                    cellLookup[cellPosition[elementIndex]] = (short) ((Short) cache.remove(entry)).shortValue();
                    cellRevealed[cellLookup[cellPosition[elementIndex]]] = 1;
                    this.animFrames[cellLookup[cellPosition[elementIndex]]] = 2;
                    this.animTimer2[cellLookup[cellPosition[elementIndex]]] = 120;
                }
                else {
                    tileTypes[cellPosition[elementIndex]] = -1;
                }
            }
        }
        entry = null;
        
        return applied;
    }
    
    private void updateEnemy(long timeNow, int enemyIndex) {
        int timeElapsed = 0;
        int timer = 0;
        
        // This runs once [3] times 100 ms have passed, so [3]=5 means 500 ms. Only lines 239 and
        // 264 move the timestamp. In the other branches [9] therefore grows on every call once the
        // period has passed.
        if(entityTimestamps[enemyIndex] + elementStates[enemyIndex][3] * 100 < timeNow) {
            // While a bonus window is open (bonusEndTime not -1), the mode saved in [8] comes back
            // and the counter restarts.
            if(bonusEndTime != -1) {
                entityTimestamps[enemyIndex] = timeNow;
                if(elementStates[enemyIndex][8] != -1) {
                    elementModes[enemyIndex] = (byte) elementStates[enemyIndex][8];
                    elementStates[enemyIndex][8] = -1;
                    elementStates[enemyIndex][9] = 0;
                }
            }
            else {
                ++elementStates[enemyIndex][9];
                // Modes above 1 are parked in [8] while mode 0 counts up.
                if(elementModes[enemyIndex] > 1) {
                    elementStates[enemyIndex][8] = (short) elementModes[enemyIndex];
                    elementModes[enemyIndex] = 0;
                }
                else if(elementModes[enemyIndex] == 0) {
                    if(elementStates[enemyIndex][9] > 10) {
                        elementModes[enemyIndex] = 1;
                        // This takes the first free slot of five in dashSprites. If all five are
                        // in use, the mode is still 1 but no slot is filled.
                        for(byte slot = 0; slot < 5; ++slot) {
                            if(dashSprites[slot] == null) {
                                setSlotData(slot, entityPos[0][elementSlot[enemyIndex]], entityPos[1][elementSlot[enemyIndex]], enemyIndex);
                                return;
                            }
                        }
                    }
                }
                else if(elementStates[enemyIndex][9] > 15) {
                    entityTimestamps[enemyIndex] = timeNow;
                    // This reduces to: [13] is 1 and [11] lies in 90..120. In that case the entity
                    // returns to mode 0 and its saved mode stays in [8]. Otherwise the saved mode
                    // is restored, and a [13] of 1 is cleared to -1.
                    if(elementStates[enemyIndex][13] == 1 && (elementStates[enemyIndex][13] != 1 || elementStates[enemyIndex][11] >= 90 && elementStates[enemyIndex][11] <= 120)){
                        elementModes[enemyIndex] = 0;
                    }
                    else {
                        elementModes[enemyIndex] = (byte) elementStates[enemyIndex][8];
                        elementStates[enemyIndex][8]=-1;
						elementStates[enemyIndex][9]=0;
                        if(elementStates[enemyIndex][13]==1) {
                            elementStates[enemyIndex][13]=-1;
                        }
                    }
                }
            }
        }
    }

    private synchronized void checkNearbyEnemy() {
        int hW = this.viewWidth >> 1;
        int hH = this.viewHeight >> 1;
        int enemyIdx = 0;
        int right = this.level - 1;
        
        try {
            // The loop stops at the first negative entry or at the end of drawOrder.
            for(int i = 0; i < this.drawOrder.length && this.drawOrder[i] >= 0; i++) {
                enemyIdx = this.cellLookup[this.cellPosition[this.drawOrder[i]]];
                if(enemyIdx > -1) {
                    // This is the left edge of the on-screen span, where [0] is its centre and [1]
                    // its width. Centre 50 and width 30 give 35, and the test below then passes
                    // when 15 < hW < 85, a 20 pixel margin on each side.
                    right = screenSpans[this.drawOrder[i]][0] - (screenSpans[this.drawOrder[i]][1] >> 1);
                    if(this.tileTypes[this.cellPosition[this.drawOrder[i]]] == -20 && this.elementModes[this.cellLookup[this.cellPosition[this.drawOrder[i]]]] < 18 && right - 20 < hW && right + screenSpans[this.drawOrder[i]][1] + 20 > hW &&
                        this.depths[this.drawOrder[i]] <= 640) {
                        // Only the first qualifying entry in drawOrder takes the hit, because both
                        // branches break. The damage is column 0 of the current level's
                        // cornerCodes row.
                        elementStates[enemyIdx][0] -= cornerCodes[level][0];
                        if(elementStates[enemyIdx][0] > 0) {
                            elementStates[enemyIdx][6] = 1;
                            break;
                        }
                        else {
                            // alarmState moves from -1 to 0 only once. Later kills do not set [15]
                            // here.
                            if(alarmState == -1) {
                                alarmState = 0;
                                elementStates[enemyIdx][15] = 1;
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * This is a flood fill from cellIndex over all eight neighbours, writing 1 into matrix. Cells
     * already 1 act as walls and are never entered. Cells marked -1 are entered like open cells.
     * Recursion depth grows with the size of the connected area.
     */
    private void markReachable(byte[] matrix, int cellIndex) {
        int left = cellIndex % this.mapWidth - 1;
        int right = left + 3;
        int top = cellIndex / this.mapWidth - 1;
        int bottom = top + 3;
        if(this.tileTypes[cellIndex] == -20 && this.elementModes[this.cellLookup[cellIndex]] < 18) {
            this.elementStates[this.cellLookup[cellIndex]][15] = 1;
        }
        matrix[cellIndex] = 1;
        for(int i = top; i < bottom; i++) {
            for(int j = left; j < right; j++) {
                int cellCandidate = i * this.mapWidth + j;
                if(i >= 0 && j >= 0 && j < this.mapWidth && i < this.mapHeight && cellCandidate != cellIndex && matrix[cellCandidate] != 1) {
                    markReachable(matrix, cellCandidate);
                }
            }
        }
    }
    
    private void refreshPath(boolean updatePath) {
        byte[] reachable;
        if(updatePath) {
            reachable = new byte[mapWidth * mapHeight];
            for(int i = 0; i < reachable.length; ++i) {
                // Negative tile types are open, except -15 cells whose animation frame is not 2.
                // Non-negative types and those -15 cells start as 1 and so block.
                if(tileTypes[i] < 0 && (tileTypes[i] != -15 || animFrames[cellLookup[i]] == 2)) {
                    if(tileTypes[i] == -20) {
                        reachable[i] = (byte) -1;
                    }
                }
                else {
                    reachable[i]=1;
                }
            }
            // The fill starts from the cell held in distance. The matrix lives only for this pass.
            markReachable(reachable, distance);
            reachable=null;
        }
        else if(flashTicks <= 0) {
            flashDir=2; brakeState=(byte) -1; gameOver2 = true;
            synchronized(this) {
                flashTicks=14;
            }
        }
    }

    private void advanceLevelTimer() {
        int timer = 0;
        // Level 0 never consumes anything. Only higher levels count down column 1 and the total in
        // dirX.
        if(level > 0) {
            --cornerCodes[level][1];
            --dirX;
            if(cornerCodes[level][1] == 0) {
                // This refills from reserve column 4, taking at most column 2: with [2]=8 and
                // [4]=5 the result is [1]=5 and [4]=0.
                timer = cornerCodes[level][2] <= cornerCodes[level][4] ? cornerCodes[level][2] : cornerCodes[level][4];
                cornerCodes[level][1] = (byte) timer;
                cornerCodes[level][4] -= timer;
            }
            // When the total runs out, play switches to the level below, or to level 0 if that
            // level is still locked.
            if(dirX == 0) {
                phase = 2;
                pendingState = (byte) (level - 1);
                if(levelUnlocked[pendingState] == -1) {
                    pendingState = 0;
                }
            }
        }
        checkNearbyEnemy();
    }
    
    private void handleCheatKey(int keyCode) {
        // Cheat entry: two fixed keys, two digits, then '*' to apply
        if(gameMode == 1) {
            if(cheatIndex < 2) {
                // A match is swallowed by the return, so the first two sequence keys, pressed in
                // order, never reach the normal handling below. A mismatch resets the index and
                // the key is then handled normally.
                if(keyCode == (int)cheatBuffer[cheatIndex]) {
                    ++cheatIndex;
                    return;
                }
                cheatIndex = 0;
			}
            else {
                // This test is true when the key does not fit the current position. Index 2
                // accepts only '0' or '9' and index 3 any digit; those keys go to the else branch
                // and are stored. Every key at index 4 lands here.
                if((cheatIndex<2) || (cheatIndex != 2 || (keyCode != 48 && keyCode != 57)) && (cheatIndex != 3 || (keyCode < 48 || keyCode > 57))){
                    if(cheatIndex == 4) {
                        if(keyCode == 42) { // *
                            // Two ASCII digits become a number: '9','7' gives (57-48)*10 + (55-48)
                            // = 97. Because the first digit is '0' or '9', only 0 to 9 and 90 to
                            // 99 can occur.
                            int cheatCode = (cheatBuffer[2] - 48) * 10 + (cheatBuffer[3] - 48);
                            if(cheatCode < 6) {
                                // Codes 00 to 05 set attemptCount to the code minus one, so 03
                                // gives 2 and 00 gives -1. attemptCount also names the map file
                                // that updateState loads.
                                attemptCount = (byte) (cheatCode - 1);
                                countdown=-9;
                                messageIndex=1;
                                fadeLevel=7;
                            }
                            else {
                                switch(cheatCode) {
                                    case 94: case 97: if(phase==0) {
                                        int levelNumberOfTheUnplayable=(cheatCode==94?1:2);
                                        cornerCodes[levelNumberOfTheUnplayable][1]=cornerCodes[levelNumberOfTheUnplayable][2];
                                        cornerCodes[levelNumberOfTheUnplayable][4]=cornerCodes[levelNumberOfTheUnplayable][3];
                                        if(levelNumberOfTheUnplayable==level) {
                                            dirX=(short)(cornerCodes[levelNumberOfTheUnplayable][1]+cornerCodes[levelNumberOfTheUnplayable][4]);
                                        }
                                    } break;
                                    case 95: case 96: levelUnlocked[cheatCode-94]=(byte)1; // unlock level 1 or 2
                                    break;
                                    case 98: synchronized(this) {
                                        gameOver = true;
                                        bonusEndTime = System.currentTimeMillis() + 15000;
                                    }
                                    break;
                                    case 99: bonusScore = 100;
                                    break;
                                }
                            }
                        }
                        cheatIndex = 0;
                        cheatBuffer[2] = -1;
                        cheatBuffer[3] = -1;
                        return;
                    }
                } else {
                    cheatBuffer[cheatIndex] = (byte)((char) keyCode);
                    ++cheatIndex;
                    return;
                }
                // A rejected digit resets the sequence, then falls through to normal handling with
                // cheatIndex back at 0.
                cheatIndex = 0;
                cheatBuffer[2] = -1;
                cheatBuffer[3] = -1;
            }
        }
        if(cheatIndex == 0) {
            if(attemptCount == 6 && keyCode == -6) {
                countdown = -6; fadeLevel = 7; canvasHeight = 104; messageIndex = 1;
            }
            else {
                switch(keyCode) {
                    case 48: {
                        // The map view opens only when idle: mode 1, no bonus window, actionLock
                        // -1, phase 0 and no key held. Row 1 of bodyPolygon shifts by 36 here, and
                        // keyPressed shifts it back by the same amount.
                        if((gameMode == 1) && (bonusEndTime == -1) && (actionLock == -1) && (phase == 0) && ((hitType == 0) && (fadeLevel2 == 0) && (dirSign == 0) && (fireHeld == 0))) {
                            synchronized(this) {
                                keepFrame = true;
                                bodyPolygon[1][0] -= 36; bodyPolygon[1][1] -= 36; bodyPolygon[1][2] -= 36; bodyPolygon[1][3] -= 36;
                                setCursorCell(distance);
                                messageIndex = 1;
                                this.repaint();
                                serviceRepaints();
                            }
                        }
                    } 
                    break;
                    case 49: hitType = (byte) 1;
                    break;
                    case 50: case -1: fadeLevel2 = (byte) 1;
                    break;
                    case 51: hitType = (byte) -1;
                    break;
                    case 52: case -3: dirSign = (byte) -1; // Horizontal
                    break;
                    case 54: case -4: dirSign = (byte) 1; // Horizontal
                    break;
                    case 56: case -2: fadeLevel2 = (byte) -1;
                    break;                    
                    case 53: case -5: {
                        if(gameMode == 1 && phase == 0) {
                            long millis = System.currentTimeMillis();
                            boolean cond;
                            // At least 800 ms must pass between starts of phase 1. startTime moves
                            // only on a start, so presses inside the gap are dropped.
                            if(startTime + 800 < millis) {
                                fireHeld = 1;
                                // In the gameOver state this triggers the flash and ends the state
                                // unless holdFlag is set. It consumes nothing.
                                if(gameOver) {
                                    refreshPath(false);
                                    if(!holdFlag) {
                                    	synchronized(this) {
                                    		gameOver = false;
                                    	}
                                    }
                                } else {
                                    if(dirX > 0) cond = true; else cond = false;
                                    if(cond) {
                                        startTime = millis;
                                        phase = 1;
                                        advanceLevelTimer();
                                    }
                                }
                            }
                        }
                    }
                    break;
                    // This requests a switch, and pendingState keeps its old value.
                    case 55: if(phase == 0) phase = 2;
                    break;
                    case -6: {
                        hitType = 0; fadeLevel2 = 0; dirSign = 0; fireHeld = 0;
                        countdown = -6; messageIndex = 1; fadeLevel = 7; canvasHeight = 104;
                    }
                    break;
                } // end switch
                // These set repeat counters for held keys, and keyReleased zeroes them. Horizontal
                // keys get 10 in mode 0 and 15 otherwise; the others get 60 or 30.
                if( (keyCode >= 49 && keyCode <= 51) || ( keyCode == 56) || (keyCode == -1) || (keyCode == -2) ) {
                    levelTime = gameMode == 0 ? 60 : 30;
                } else if( (keyCode == 52) || (keyCode == 54) || (keyCode == -3) || (keyCode == -4) ) {
                    horizontalRepeat = (gameMode == 0) ? 10 : 15;
                }
            }
        }
    }

    private void handleMenuKey(int keyCode) {
        int dt = 0;
        if(menuState == -3) {
            if(keyCode == -6) {
                if(attemptCount == 6) {
                    cameraZoom = 1;
                    countdown = -11;
                    releaseTiles();
                    clearResources();
                    resetState();
                    releaseTileRows();
                    fadeLevel = 7;
                    messageIndex = 1;
                    canvasHeight = 104;
                } else {
                    if(colorMode == (byte) 1) {
                        countdown=-9;
                        fadeLevel=7;
                    } else {
                        countdown=-10;
                        dt = 1;
                    }
                    messageIndex = 1;
                }
            }
        } else if(menuState == -4) {
            if(crashFlag < 0) {
                if(keyCode == -6) {
                    cameraZoom = 1;
                    countdown=-11;
                    fadeLevel = 7;
                    messageIndex = 1;
                }
            }
            else {
                if(keyCode == -6) {
                    countdown = -11;
                    fadeLevel = 7;
                    messageIndex = 1;
                } else if(keyCode == 50 || keyCode == 56 || keyCode == -1 || keyCode == -2) {
            		cameraZoom = (byte) (1 - cameraZoom);
                }
            }
        }
        else {
            switch(keyCode) {
                case -1: case 50:
                    if(menuState == -1) {
                        // cameraZoom is the cursor over five menu entries. Adding 4 mod 5 steps
                        // back with wrap, so 0 becomes 4.
                        cameraZoom = (byte) ((cameraZoom + 4) % 5);
                    }
                break;
                case -2: case 56:
                    if(menuState == -1) {
                        cameraZoom = (byte) ((cameraZoom + 1) % 5);
                    }
                break;
                case -6:
                    if((menuState != 3) && (menuState != 2)) {
                        if(menuState == -2) {
                            countdown = -12;
                            dt = 1;
                        } else {
                            if(cameraZoom == 4) {
                                fadeLevel = 7;
                                messageIndex = 1;
                            }
                            else {
                                if(cameraZoom > 1) {
                                    countdown = -16;
                                    fadeLevel = 7;
                                    messageIndex = 1;
                                }
                                else if(cameraZoom == 0 || cameraZoom == 1) {
                                    boolean exists = false;
                                    // Entry 1 before any game has started needs saved data. An
                                    // exception leaves exists false and skips closeSaveStore.
                                    if(cameraZoom == 1 && !gameStarted) {
                                        try {
                                            exists = hasSaveData();
                                            closeSaveStore();
                                        } catch(Exception e) {}
                                    }
                                    else {
                                        exists = true;
                                    }
                                    if(exists) {
                                        countdown = -7;
                                        fadeLevel = 7;
                                    }
                                }
                            }
                        }
                    } else {
                        countdown = -8; fadeLevel = 7;
                    }
                break;
                case 57:
                    paused2 = !paused2;
                break;
            }
        }
        // dt restarts the slide in updateSlide from 0.
        if(dt != 0) {
            delay = 0;
            maxX = 1;
        }
        this.repaint();
        serviceRepaints();
    }
    
    public void keyPressed(int keyCode) {
        // Keys are ignored while backgroundImage is set or countdown is not -1.
        if(backgroundImage == null && countdown == -1) {
            if(stage == 1) {
                // In the map view, keys move the 11 by 11 window whose top-left cell is bestSpeed.
                if(keepFrame) {
                    if(keyCode == 48) {
                        keepFrame = false;
                        bodyPolygon[1][0] += 36; bodyPolygon[1][1] += 36; bodyPolygon[1][2] += 36; bodyPolygon[1][3] += 36;
                        messageIndex = 0;
                        this.repaint();
                        serviceRepaints();
                    } else if(keyCode == -6) {
                        countdown = -6; fadeLevel = 7; canvasHeight = 104;
                    }
                    else if((keyCode < 0 && keyCode >= -4) || (keyCode == 50 || keyCode == 56 || keyCode == 52 || keyCode == 54)) {
                        int row = bestSpeed / mapWidth;
						int column = bestSpeed % mapWidth;
						switch(keyCode) {
                            case -1: case 50: if(row > 0) {	bestSpeed = (short) (bestSpeed - mapWidth);
                            }
                            break;
                            // The bounds keep the whole window inside the map.
                            case -2: case 56: if(row + 11 < mapHeight) { bestSpeed = (short) (bestSpeed + mapWidth);
                            }
                            break;
                            case -3: case 52: if(column > 0) { --bestSpeed;
                            }
                            break;
                            case -4: case 54: if(column + 11 < mapWidth) { ++bestSpeed;
                            }
                            break;
                        }
                        this.repaint();
                        serviceRepaints();
                    }
                } else {
                    handleCheatKey(keyCode);
                }
            }
            else if(stage == 0) {
                handleMenuKey(keyCode);
            }
        }
    }

    public void keyRepeated(int keyCode) {
        // This parses as (key 5 in phase 0) or map view: only key 5 repeats in play, and every key
        // repeats in the map view.
        if(keyCode == 53 && phase == 0 || keepFrame) {
            this.keyPressed(keyCode);
        }
    }
    
    /**
     * This clears the held flags and repeat counters that keyPressed set, only in stage 1.
     */
    public void keyReleased(int keyCode) {
        if(stage == 1) {
            switch(keyCode) {
                case -4: case -3: case 52: case 54: dirSign = 0; // Horizontal
                break;
                case -5: case 53: fireHeld = 0;
                break;
                case 49: case 51: hitType = 0;
                break;
                case -2: case -1: case 50: case 56: fadeLevel2 = 0;
                break;
            }
            switch(keyCode) {
                case 49: case 50: case 51: case 56: case -1: case -2: levelTime = 0; break;
                case 52: case 54: case -3: case -4: horizontalRepeat = 0;
            }    
        }
    }

    /**
     * This gives the top-left cell of an 11 by 11 window centred on the cell and clamped to the
     * map. For width 32 and cell 70: column 6 and row 2 give dx 1 and dy 0 after clamping, so the
     * result is 1. Maps under 11 in a dimension give negative values.
     */
    private void setCursorCell(int referenceCell) {
        int dx = referenceCell % this.mapWidth - 5;
        int dy = referenceCell / this.mapWidth - 5;
        if(dx < 0) {
            dx = 0;
        }
        else if(dx + 11 > this.mapWidth) {
            dx = this.mapWidth - 11;
        }
        if(dy < 0) {
            dy = 0;
        }
        else if(dy + 11 > this.mapHeight) {
            dy = this.mapHeight - 11;
        }
        bestSpeed = (short)((dy * this.mapWidth) + dx);
    }
    
    /**
     * This steps delay by 2 toward 15 (maxX 1) or toward 0 (maxX -1), then sets maxX to 0. From 0
     * it takes 8 calls: 2, 4, up to 16, clamped to 15. It returns whether a step was taken.
     */
    public boolean updateSlide() {
        boolean didAnything = false;
        if(maxX == 1 && delay < 15) {
            delay = (byte) (delay + 2);
            if(delay >= 15) {
                delay=15;
                maxX = 0;
            }
            didAnything = true;
        }
        else if(maxX == -1 && delay > 0) {
            delay = (byte) (delay - 2);
            if(delay <= 0) {
                delay = 0;
                maxX = 0;
            }
            didAnything = true;
        }
        
        return didAnything;
    }
}
