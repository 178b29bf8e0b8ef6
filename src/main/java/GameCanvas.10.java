import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas. paint picks the menu screens when phase is 0 and the play view when phase is
 * 1 or more.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    private static final int VIEW_WIDTH = 208;
    private static final int HUD_HEIGHT = 36;

    /**
     * Every entry has 0xFF in its top byte, which is why they are negative ints.
     */
    private static final int[] PALETTE = {-1384932, -1524961, -1524961, -3827454, -1384932, -3827454, -1524961, -8487403};

    public int canvasHeight;
    private int viewWidth;
    private int screenHeight;
    private short frameIndex;
    private short offsetX;
    private short offsetY;
    private short cameraX;
    private long startTime;
    private int frameCount;
    private byte audioMode;
    public DirectGraphics directGraphics;
    private byte footerHeight;
    private byte barHeight;
    private short distance;
    public int tick;
    public int camY;
    public byte actionLock;
    public int mapWidth;
    public short[] angleTable;
    public short[] edgeX;
    public short[] animationFrames;
    public byte[] cellRevealed;
    public short[][] layers;
    private short[] bufferRow;
    private byte[][] labels;
    private int[][] bodyPolygon;
    private byte[][] dirTable;
    private int stage;
    private int phase = -1;
    private byte cameraZoom;
    private byte menuState;
    private byte nextScreen = -1;
    private byte attemptCount = 0;
    private int countdown;
    private int firstStat;
    private int comboCount;
    private int eatenCount;
    private int bestTime;
    private int bestLap;
    private int firstStatAlt;
    private boolean keepFrame;
    private byte crashFlag;
    private Image[] images;
    private boolean paused = false;
    private byte[][] levelData;
    private Image backBuffer;
    private Graphics backGraphics;
    private DirectGraphics backDirect;
    private byte messageIndex;
    private byte[][] frameSizes;
    private byte finishFlag;
    private byte colorMode;
    private short[][] playerFrames;
    private byte[][] playerFrameSizes;
    private byte mode;
    private long scrollAccumulator;
    private byte shiftX;
    private byte bottomMargin;
    private boolean showMap;
    private byte[] reachFlags;
    private short bestSpeed;

    private void drawMenu(Graphics g) {
        int color = g.getColor();
        int[] xs = new int[4];
        int[] ys = new int[4];
        
        int y = HUD_HEIGHT;
        g.setColor(0);
        g.fillRect(0, y, viewWidth, screenHeight - footerHeight - y);

        try {
            int i = 0;

            // only the first row is shown while crashFlag is negative
            for (int m = 0; i < 4 && (crashFlag >= 0 || i <= 0); m++) {
                // Center the label at 6 px per glyph, e.g. 10 glyphs in 208 px gives x = 74 before
                // the nudge below.
                int x = viewWidth - labels[m % 4].length * 6 >> 1;
                x += i == 1 ? 2 : 3;
                int rowY;
                int fill;

                if (i == 0) {
                    rowY = (crashFlag < 0 ? 55 : 35) + y;
                    fill = 0x11000000;
                }
                else if (i == 1) {
                    rowY = 52 + y;
                    x -= 2;
                    fill = 0xaa000000;

                    // Prints crashFlag + 1 next to the second label, so a value of 0 shows as 1.
                    drawNumber(g, directGraphics, crashFlag + 1, VIEW_WIDTH - 52, rowY, 0);
                }
                else {
                    // Option rows start 72 and 87 px below y.
                    rowY = 42 + i * 15 + y;
                    fill = 0xaa000000;
                }

                drawGlyphs(g, directGraphics, labels[m % 4], x, rowY, 0);
                g.setClip(0, 0, viewWidth, screenHeight);
                // darken every option row except the selected one
                if (i > 1 && i - 2 != cameraZoom) {
                    xs[0] = x;
                    xs[1] = x + labels[m % 4].length * 6;
                    xs[2] = x + labels[m % 4].length * 6;
                    xs[3] = x;

                    ys[0] = rowY;
                    ys[1] = rowY;
                    ys[2] = rowY + 8;
                    ys[3] = rowY + 8;
                    
                    // fill is ARGB; an alpha of 0xaa lays a translucent black band 8 px high over
                    // the label.
                    directGraphics.fillPolygon(xs, 0, ys, 0, 4, fill);
                }

                i++;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        g.setColor(color);
        xs = null;
        ys = null;
    }

    private void drawInfo(Graphics g, int y) {
        clearPlayfield(g);
        int textX = viewWidth - (dirTable[5].length + 1) * 6 >> 1;
        textX += 2;
        // Below 6 attempts, show the attempt number and the running stats. From then on, show the
        // two levelData lines and the alternate stats.
        if (attemptCount < 6) {
            drawGlyphs(g, directGraphics, dirTable[5], textX, y + 30, 0);
            drawNumber(g, directGraphics, attemptCount + 1, textX + (dirTable[5].length + (attemptCount < 9 ? 1 : 2)) * 6, y + 30, 0);
        }
        else {
            textX = viewWidth - levelData[0].length * 6 >> 1;
            textX += 2;
            drawGlyphs(g, directGraphics, levelData[0], textX, y + 20, 0);
            textX = viewWidth - levelData[1].length * 6 >> 1;
            textX += 2;
            drawGlyphs(g, directGraphics, levelData[1], textX, y + 36, 0);
        }

        int i = 0;

        for (int q = 2; q < dirTable.length - 2; q++) {
            drawGlyphs(g, directGraphics, dirTable[q], 40, y + 55 + i * 11, 1);
            i++;
        }

        // Values are right-aligned 40 px from the right edge, one per label row.
        drawNumber(g, directGraphics, attemptCount < 6 ? eatenCount : firstStatAlt, VIEW_WIDTH - 40, y + 55, 0);
        drawNumber(g, directGraphics, attemptCount < 6 ? comboCount : bestLap, VIEW_WIDTH - 40, y + 67, 0);
        drawNumber(g, directGraphics, attemptCount < 6 ? firstStat : bestTime, VIEW_WIDTH - 40, y + 79, 0);
        drawGlyphs(g, directGraphics, dirTable[0], viewWidth - dirTable[0].length * 6 >> 1, y + 100, 0);
        g.setClip(0, 0, viewWidth, screenHeight);
    }

    private void drawSprite(Graphics g, DirectGraphics dg) {
        // X is measured back from the right edge by tick, plus the frame's own offset; Y is
        // measured up from the footer, bar and camY.
        int spX = viewWidth - tick + edgeX[frameIndex] + cameraX;
        int spY = screenHeight - (footerHeight + camY + barHeight) + animationFrames[frameIndex] + offsetY;

        dg.drawPixels(layers[finishFlag], true, 0, frameSizes[finishFlag][0], spX, spY, frameSizes[finishFlag][0], frameSizes[finishFlag][1], 0, 4444);
    }

    private void fillOverlay() {
        DirectGraphics dg = DirectUtils.getDirectGraphics(backGraphics);
        // 127 << 24 is black at about half alpha, shading the whole buffered frame under the
        // minimap.
        dg.fillPolygon(bodyPolygon[0], 0, bodyPolygon[1], 0, 4, 127 << 24);
    }

    private void drawMinimap(Graphics g) {
        int tile = 0;
        int row = 0;
        int mmX = 0;
        int mmY = 0;
        int savedColor = g.getColor();
        int color = 0;
        int mmSize = 5;
        int mmTotalSize = mmSize * 11;
        int mmPadding = 10;
        int cells = 121;
        // A 55 px grid (11 cells of 5 px), centered; for a 208 px view it starts at x 76. The red
        // frame sits 10 px outside it.
        mmX = viewWidth - mmTotalSize >> 1;
        mmY = 57 + barHeight;

        g.setColor(0xff0000);
        g.drawLine(mmX - mmPadding, mmY - mmPadding, mmX + mmTotalSize + mmPadding, mmY - mmPadding);
        g.drawLine(mmX - mmPadding, mmY - mmPadding, mmX - mmPadding, mmY + mmTotalSize + mmPadding);
        g.drawLine(mmX + mmTotalSize + mmPadding, mmY - mmPadding, mmX + mmTotalSize + mmPadding, mmY + mmTotalSize + mmPadding);
        g.drawLine(mmX - mmPadding, mmY + mmTotalSize + mmPadding, mmX + mmTotalSize + mmPadding, mmY + mmTotalSize + mmPadding);

        // 11x11 cells of the map, starting at bestSpeed
        for (int i = 0; i < cells; i++) {
            // Cell index into the map: e.g. with mapWidth 40, cell (col 3, row 2) is bestSpeed +
            // 83. reachFlags must hold at least bestSpeed + 10 * mapWidth + 11 entries.
            int ti = bestSpeed + tile + row * mapWidth;
            // The current position wins over any reach flag. Cells matching no case are left
            // unpainted.
            if (ti == distance) {
                color = 0xff6600;
            }
            else if (this.reachFlags[ti] == -2) {
                color = 0xff99ff;
            }
            else if (this.reachFlags[ti] == -15) {
                color = 0xffffff;
            }
            else if (this.reachFlags[ti] == -3) {
                color = 0xcc33;
            }

            if (color != 0) {
                g.setColor(color);
                g.fillRect(mmX + tile * mmSize, mmY + row * mmSize, mmSize, mmSize);
                // Reset so a following cell with no matching flag is not painted in this cell's
                // color.
                color = 0;
            }

            if (++tile == 11) {
                tile = 0;
                row++;
            }
        }

        g.setColor(savedColor);
    }

    public void paint(Graphics g) {
        // Fetched once from the first Graphics and reused for every later paint.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }

        try {   
            if (phase == 0) {
                // menuState -2 draws only the background: no header, footer, sliding halves or
                // player frame.
                if (menuState != -2 && images[0] != null) {
                    g.drawImage(images[0], 0, 0, 20);
                    g.drawImage(images[3], 0, screenHeight - footerHeight, 20);
                }

                // A failure inside one menu screen is swallowed so the header, footer and player
                // frame are still drawn.
                try {
                    switch (menuState) {
                        case -4:
                            drawMenu(g);
                            break;
                            
                        case -3:
                            drawInfo(g, HUD_HEIGHT);
                            break;
                            
                        case -2:
                            drawBackground(g);
                            break;
                            
                        case -1:
                            g.drawImage(images[4], 0, HUD_HEIGHT, 20);
                            drawCursor(bufferRow[cameraZoom], bufferRow[cameraZoom + 5]);
                            break;
                            
                        case 2:
                            g.drawImage(images[5], 0, HUD_HEIGHT, 20);
                            break;
                            
                        case 3:
                            g.drawImage(images[7], 0, HUD_HEIGHT, 20);
                            break;
                    }
                }
                catch (Exception e) {
                    // ignore
                }

                if (menuState != -2) {
                    if (canvasHeight < 104) {
                        // Two halves slide apart as canvasHeight grows. At 0 they meet at x 104
                        // (half of 208); at 104 they sit at -104 and 208, fully off screen, which
                        // is why they stop being drawn there.
                        g.drawImage(images[1], -canvasHeight, HUD_HEIGHT, 20);
                        g.drawImage(images[2], 104 + canvasHeight, HUD_HEIGHT, 20);
                    }

                    directGraphics.drawPixels(playerFrames[mode], true, 0, 
                                              playerFrameSizes[mode][0], 1, 
                                              screenHeight - (playerFrameSizes[mode][1] + 1), 
                                              playerFrameSizes[mode][0], 
                                              playerFrameSizes[mode][1], 0, 4444);
                }

            }
            else if (phase >= 1) {
                g.setClip(0, 0, viewWidth, screenHeight);
                if (messageIndex == 0) {
                    drawHudBackground(g);
                    // angleTable rows are VIEW_WIDTH pixels wide, which is the scanline length
                    // passed here. 4444 is DirectGraphics' 16-bit ARGB 4444 format.
                    directGraphics.drawPixels(angleTable, true, 0, VIEW_WIDTH, this.shiftX, HUD_HEIGHT + barHeight + this.bottomMargin, VIEW_WIDTH, HUD_HEIGHT + 62, 0, 4444);
                    if (this.bottomMargin == 2) {
                        directGraphics.drawPixels(angleTable, true, 0, VIEW_WIDTH, 0, HUD_HEIGHT + barHeight + 1, VIEW_WIDTH, 1, 0, 4444);
                    }

                    // When the strip is shifted sideways, fill the uncovered gap with the strip's
                    // own edge columns: the left ones for a positive shift, the right ones for a
                    // negative shift.
                    if (this.shiftX > 0) {
                        directGraphics.drawPixels(angleTable, true, 0, VIEW_WIDTH, 0, HUD_HEIGHT + barHeight + this.bottomMargin, this.shiftX, 36 + 62, 0, 4444);
                    }
                    else if (this.shiftX < 0) {
                        directGraphics.drawPixels(angleTable, true, VIEW_WIDTH + this.shiftX, VIEW_WIDTH, 176 + this.shiftX, HUD_HEIGHT + barHeight + this.bottomMargin, -this.shiftX, HUD_HEIGHT + 61, 0, 4444);
                    }

                    if (keepFrame) {
                        drawElements(g, directGraphics);
                    }

                    drawSprite(g, directGraphics);
                    drawHud(g, directGraphics);
                }
                else if (messageIndex > 0) {
                    // render the scene once into the off-screen buffer
                    this.backGraphics.translate(0, -HUD_HEIGHT);
                    drawHudBackground(backGraphics);
                    this.backDirect.drawPixels(angleTable, true, 0, VIEW_WIDTH, 0, HUD_HEIGHT + barHeight, VIEW_WIDTH, HUD_HEIGHT + 62, 0, 4444);
                    if (keepFrame) {
                        drawElements(backGraphics, backDirect);
                    }

                    drawSprite(backGraphics, backDirect);
                    drawHud(backGraphics, backDirect);
                    // Undo the translate; Graphics keeps it across frames, so a missing reset
                    // would add up each time.
                    this.backGraphics.translate(0, HUD_HEIGHT);
                    if (showMap) {
                        fillOverlay();
                        g.drawImage(backBuffer, 0, HUD_HEIGHT, 20);
                    }

                    // Setting -1 sends later frames to the plain blit below, so the scene is not
                    // redrawn while the message shows.
                    messageIndex = -1;
                }
                else {
                    g.setClip(0, 0, viewWidth, screenHeight);
                    g.drawImage(backBuffer, 0, HUD_HEIGHT, 20);
                }

                if (showMap) {
                    drawMinimap(g);
                }
                g.drawImage(images[0], 0, 0, 20);
                g.drawImage(images[3], 0, screenHeight - footerHeight, 20);
                directGraphics.drawPixels(playerFrames[mode], true, 0, 
                                          playerFrameSizes[mode][0], 1, 
                                          screenHeight - (playerFrameSizes[mode][1] + 1), 
                                          playerFrameSizes[mode][0], 
                                          playerFrameSizes[mode][1], 0, 4444);
                // countdown is passed as the ARGB fill, so its top byte sets how dark the shading
                // is.
                if (actionLock > 0 || scrollAccumulator != -1) {
                    directGraphics.fillPolygon(bodyPolygon[0], 0, bodyPolygon[1], 0, 4, countdown);
                }
                else if (stage == 2) {
                    directGraphics.fillPolygon(bodyPolygon[0], 0, bodyPolygon[1], 0, 4, countdown);
                    // Centered by the width of dirTable[1] whichever message is chosen.
                    drawGlyphs(g, directGraphics, audioMode == 1 ? dirTable[1] : dirTable[6], viewWidth - dirTable[1].length * 6 >> 1, 81, 0);
                    g.setClip(0, 0, viewWidth, screenHeight);
                }
            }

            // A pending nextScreen draws the closing halves over everything, and the pause overlay
            // is skipped during that transition.
            if (phase != 0 && nextScreen != -1 && nextScreen != -11 && nextScreen != -10) {
                g.drawImage(images[1], -canvasHeight, HUD_HEIGHT, 20);
                g.drawImage(images[2], 104 + canvasHeight, HUD_HEIGHT, 20);
            }
            else if (paused) {
                drawOverlay(g);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
