import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a view seen from a camera position and heading. Elements are projected on screen and
 * hidden per column against columnDepth. They are drawn far to near as ARGB4444 pixel arrays
 * through DirectGraphics.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Heading in whole degrees. It indexes sinTable directly, so it must stay within 0..359.
     */
    private int angle = 0;
    private int cameraX = 0;
    private int cameraY = 0;
    private short steerState;
    private short steerStep;

    public int[] elementTypes;
    /**
     * One depth per pair of screen columns. Screen x 0..207 maps to entries 0..103.
     */
    public short[] columnDepth;
    public byte[] stateBytes;
    public byte cacheLength;
    public byte[][] spriteSizes;
    public byte[] aData;
    public short[] elementSlot;
    /**
     * Indices into the element arrays, in the order they are drawn. The list ends at the first -1,
     * and only layoutElements writes the visible prefix.
     */
    public short[] drawOrder;
    public short[] stoneSlots;
    public short[][] positions;
    /**
     * For each element: [0] screen x of the centre, [1] width in pixels, [3] top y before the
     * fixed screen offset.
     */
    public int[][] arrLapTimes;
    private short[][][] objectFrames;
    private byte[] footIndex;
    private byte[] ryRindex;
    private byte[] forceFrameIndex;
    public short[] enemyIndex;
    public int angleScale;
    public short[] depths;
    public short[] heights;
    public short[][] itemTextures;
    public short[][] stoneTextures;
    public short[][] stones;
    public short[] enemyElement;
    public byte[][] frameSizes;
    public short[][][] enemyFrames;
    public short[][] overlayPixels;
    public short[][][] enemyOverlays;
    public short[][] walkPixels;
    public short[][] bodyPixels;
    public short[][] enemyState;
    private byte[] enemyPose;
    private int waeta = -1;
    private boolean anyVisible;
    private byte[][] arrObjEnemyX;
    private byte[][] arrObjEnemyY;
    private byte[] frameShift;
    private short[][] shorting;
    private short[][] carPointsY;
    private byte[][] speedData;
    private byte screenShiftX;
    private byte enemyStep;
    private static short[] ryJump;
    private static byte[][] arrB;
    public short[] sinTable;
    public short[] hCx;

    // Projects every element into the view, sizes the visible ones and sorts
    // the visible list far to near.
    public void layoutElements() {
        int xx = 0;
        int yy = 0;
        int xxx = 0;
        int _uniq = 0;
        // Elements within 45 degrees of the heading on either side are visible. That is a 90
        // degree window.
        int x1 = angle - 45;
        int x2 = angle + 45;
        int y1 = 0;
        int y2 = 0;
        byte sizeIndex = 0;
        int visibleCount = 0;
        int ii = 0;
        int _ttxt = 0;
        int lateral = 0;
        byte _tint2 = 0;
        int distEnemy = 0;
        // Both edges are shifted together so the window stays one contiguous range. For example,
        // heading 10 gives 325..415.
        if (x1 < 0) {
            x1 += 360;
            x2 += 360;
        }

        // How far the window reaches past 360. Element angles below this are lifted by 360 at the
        // check further down. For example, heading 350 gives 305..395 and an overflow of 35, so an
        // element at 10 degrees becomes 370 and falls inside.
        if (x2 > 360) {
            _tint2 = (byte) (x2 - 360);
        }

        // Negated heading, used to rotate offsets into view space. A heading of 0 gives 360, which
        // is folded back to 0 so it can index the tables.
        int anglfive = 360 - angle;

        if (anglfive >= 360) {
            anglfive -= 360;
        }
        try {
            int i;
            for (i = 0; i < cacheLength; i++) {
                if (aData[i] != 8 && aData[i] != -1) {
                    int _cr = positions[0][i] - cameraX;
                    int _crb = positions[1][i] - cameraY;
                    int _crXx = Math.abs(_cr);
                    int _crYy = Math.abs(_crb);

                    // Zero offsets are raised to 1 so the divisions below never divide by zero.
                    if (_crXx == 0) {
                        _crXx = 1;
                    }
                    if (_crYy == 0) {
                        _crYy = 1;
                    }
                    // angle of the element seen from the camera, from the arctangent table
                    int elemAngle;
                    // The smaller axis divided by the larger, scaled by 1024, gives an index
                    // 0..1024 into hCx. Past 45 degrees the complement 90 - atan is used instead.
                    if (_crXx >= _crYy) {
                        int _div = (_crYy << 10) / _crXx;
                        elemAngle = hCx[_div];
                    } else {
                        int _div = (_crXx << 10) / _crYy;
                        elemAngle = 90 - hCx[_div];
                    }

                    // Quadrant fix-up that gives an angle in 0..359. Negative x and y add 180,
                    // negative y alone gives 360 - a, and negative x alone gives 180 - a.
                    if (_crb < 0) {
                        if (_cr < 0) {
                            elemAngle += 180;
                        } else {
                            elemAngle = 360 - elemAngle;
                        }
                    } else if (_cr < 0) {
                        elemAngle = 180 - elemAngle;
                    }

                    if (elemAngle < _tint2) {
                        elemAngle += 360;
                    }

                    // rotate the offset into view space; the depth is what is kept
                    int rotX = _cr + (-(cosine(angle) << 1) + (lateral - 45) * sinTable[angle] >> 12);
                    int rotY = _crb + (-(sinTable[angle] << 1) - (lateral - 45) * cosine(angle) >> 12);
                    int depth = (rotX * cosine(anglfive) >> 12) - (rotY * sinTable[anglfive] >> 12);
                    // Stored truncated to short. The sort and the occlusion tests read this copy.
                    depths[i] = (short) depth;
                    if (elemAngle >= x1 && elemAngle <= x2) {
                        anyVisible = true;

                        // An element at the right edge of the window (x2) lands on column 0.
                        // Smaller angles move it further right. The result is clamped to the 208
                        // columns.
                        int screenX = (x2 - elemAngle << 10) / angleScale;

                        if (screenX < 0) {
                            screenX = 0;
                        } else if (screenX > 207) {
                            screenX = 207;
                        }

                        int width;
                        if (elementTypes[elementSlot[i]] == -40) {
                            // Height falls with depth. For example, depth 76 gives 12600 / 126 =
                            // 100. A depth of exactly -50 divides by zero, and the catch below
                            // then ends the whole pass.
                            heights[i] = (short) (12600 / (depth + 50));
                            // Above 100, only a quarter of the excess is kept. For example, 140
                            // becomes 110.
                            if (heights[i] > 100) {
                                short _tt = (short) (100 + (heights[i] - 100 >> 2));
                                arrLapTimes[i][3] = (100 - _tt >> 1) + 18;
                                heights[i] = _tt;
                            } else {
                                // Tops are centred on one line. A height of 100 starts at 18, and
                                // a height of 60 starts at 38.
                                arrLapTimes[i][3] = (100 - heights[i] >> 1) + 18;
                            }

                            width = spriteSizes[aData[i]][0] * heights[i] / spriteSizes[aData[i]][1];
                        } else if (elementTypes[elementSlot[i]] == -3) {
                            // The height is rounded down to an even number. The top is then moved
                            // down by the part removed, so the bottom stays where the full height
                            // would end. For example, 80 starts at 28 and becomes 20 high starting
                            // at 88, so both end at 108.
                            heights[i] = (short) (12600 / (depth + 50) >> 1 << 1);
                            arrLapTimes[i][3] = (100 - heights[i] >> 1) + 18;

                            if (aData[i] < 3) {
                                arrLapTimes[i][3] += heights[i] - (heights[i] >> 2);
                                heights[i] >>= 2;
                            } else {
                                short _tt = (short) (heights[i] >> 1);

                                if (_tt > 50) {
                                    _tt = 50;
                                }
                                arrLapTimes[i][3] += heights[i] - _tt;
                                heights[i] = _tt;
                            }

                            width = (spriteSizes[aData[i]][0] * heights[i] << 8) / spriteSizes[aData[i]][1] >> 8;
                        } else {
                            // Size slot: poses 18 and above use slot 4, poses 0 and 1 use their
                            // own slot, and all walking poses use slot 2.
                            if (enemyPose[enemyIndex[elementSlot[i]]] >= 18) {
                                sizeIndex = 4;
                            } else if (enemyPose[enemyIndex[elementSlot[i]]] < 2) {
                                sizeIndex = enemyPose[enemyIndex[elementSlot[i]]];
                            } else {
                                sizeIndex = 2;
                            }

                            // Uses the absolute depth, so the divisor is at least 50. The height
                            // is clamped to 12..100.
                            heights[i] = (short) (12600 / (Math.abs(depth) + 50));
                            if (heights[i] > 100) {
                                heights[i] = 100;
                            } else if (heights[i] < 12) {
                                heights[i] = 12;
                            }
                            arrLapTimes[i][3] = (100 - heights[i] >> 1) + 18;
                            width = frameSizes[sizeIndex][0] * heights[i] / frameSizes[sizeIndex][1];
                        }
                        // A zero width is never listed, so the draw methods never divide by the
                        // width. Only the two edge columns are tested against the depth buffer.
                        if (width > 0) {
                            int left = screenX - (width >> 1);
                            int right = screenX + (width >> 1);
                            if (left >= 0 && left <= 207 && columnDepth[left >> 1] > depth
                                    || right >= 0 && right <= 207 && columnDepth[right >> 1] > depth) {

                                if (elementTypes[elementSlot[i]] == -20) {
                                    // Flags the enemy as seen. The pose logic below only runs for
                                    // flagged enemies.
                                    enemyState[enemyIndex[elementSlot[i]]][5] = 1;
                                }
                                drawOrder[visibleCount] = (short) i;
                                arrLapTimes[i][0] = screenX;
                                arrLapTimes[i][1] = width;

                                visibleCount++;
                            }
                        }
                        // Turning only applies to walking poses 2..17. It compares this frame with
                        // the angle and depth stored at the end of the last pass.
                        if (elementTypes[elementSlot[i]] == -20 && enemyPose[enemyIndex[elementSlot[i]]] < 18
                                && enemyState[enemyIndex[elementSlot[i]]][5] == 1
                                && enemyPose[enemyIndex[elementSlot[i]]] > 1) {
                            // The angle dropped, so the element moved right on screen. Poses 2..4
                            // switch to 9, and 10..13 switch to 17.
                            if (enemyState[enemyIndex[elementSlot[i]]][10] > elemAngle) {
                                if (enemyPose[enemyIndex[elementSlot[i]]] < 5
                                        || enemyPose[enemyIndex[elementSlot[i]]] > 9
                                        && enemyPose[enemyIndex[elementSlot[i]]] < 14) {
                                    enemyPose[enemyIndex[elementSlot[i]]] = (byte) (enemyPose[enemyIndex[elementSlot[i]]] < 5 ? 9
                                            : 17);
                                }
                            } else if (enemyState[enemyIndex[elementSlot[i]]][10] < elemAngle
                                    && (enemyPose[enemyIndex[elementSlot[i]]] > 5
                                    && enemyPose[enemyIndex[elementSlot[i]]] < 10
                                    || enemyPose[enemyIndex[elementSlot[i]]] > 13)) {
                                enemyPose[enemyIndex[elementSlot[i]]] = (byte) (enemyPose[enemyIndex[elementSlot[i]]] > 13 ? 13
                                        : 5);
                            }

                            // Moving away maps front poses to the matching back pose. For example,
                            // 5 maps to ((5 - 2) & 7) + 10 = 13. Moving closer maps 13 back to 5.
                            if (enemyState[enemyIndex[elementSlot[i]]][11] < depth && enemyPose[enemyIndex[elementSlot[i]]] < 10) {
                                enemyPose[enemyIndex[elementSlot[i]]] = (byte) ((enemyPose[enemyIndex[elementSlot[i]]] - 2 & 7) + 10);
                            } else if (enemyState[enemyIndex[elementSlot[i]]][11] > depth
                                    && enemyPose[enemyIndex[elementSlot[i]]] > 10) {
                                enemyPose[enemyIndex[elementSlot[i]]] = (byte) ((enemyPose[enemyIndex[elementSlot[i]]] - 2 & 7) + 2);
                            }

                        }
                    }
                    // Stored after the comparisons above, so the next pass compares against this
                    // frame.
                    if (elementTypes[elementSlot[i]] == -20) {
                        enemyState[enemyIndex[elementSlot[i]]][11] = (short) Math.abs(depth);
                        enemyState[enemyIndex[elementSlot[i]]][10] = (short) elemAngle;
                    }
                }
            }
            // Exchange sort by descending depth, so far elements are drawn first and near ones
            // paint over them. The inner loop stops at the -1 end marker.
            for (i = 0; i < cacheLength - 1; i++) {
                for (int j = i + 1; j < cacheLength && drawOrder[j] != -1; j++) {
                    if (depths[drawOrder[j]] > depths[drawOrder[i]]) {
                        short fromI = drawOrder[j];
                        drawOrder[j] = drawOrder[i];
                        drawOrder[i] = (short) fromI;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("_elementsType  " + sizeIndex);

        }
        return;
    }

    public void drawElements(Graphics g, DirectGraphics dg) {
        int i = 0;

        for (i = 0; i < cacheLength; i++) {
            if (drawOrder[i] == -1) {
                break;
            }
            // Types -3 and -40 are drawn as objects and -20 as enemies. Other types are skipped.
            if (elementTypes[elementSlot[drawOrder[i]]] == -3 || elementTypes[elementSlot[drawOrder[i]]] == -40) {
                drawObject(g, dg, drawOrder[i]);
            } else if (elementTypes[elementSlot[drawOrder[i]]] == -20) {
                drawEnemy(g, dg, enemyIndex[elementSlot[drawOrder[i]]]);
            }
        }

        // Up to five stone slots are drawn after all elements, so stones appear on top. -1 marks
        // an empty slot. Each slot has its own try, so one failure does not stop the rest.
        for (i = 0; i < 5; i++) {
            try {
                if (stoneSlots[i] != -1
                        && stones[stoneSlots[i]] != null) {
                    drawPart(g, dg, stoneSlots[i]);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ------------------------------------------------------------------------
    //  drawPart — renders a single stone sprite column by column against the
    //  depth buffer and pushes it to DirectGraphics.drawPixels. Its animation
    //  frame cycles through four steps on every call.
    // ------------------------------------------------------------------------
    public void drawPart(Graphics g, DirectGraphics dg, int _ry) {
        try {
            int i = 0;
            int j = 0;
            int xx = 0;
            int yy = 0;
            int offX = 0;
            // Stone fields: [10] height, [11] width, [12] depth, [13] y, [14] centre x, [15]
            // frame.
            int extent = stones[_ry][11] >> 1;
            int strY = 10;
            int currWW = 10;
            short[] _type1 = new short[stones[_ry][11] * stones[_ry][10]];
            // Source position in 8.8 fixed point across a 10 wide texture. For example, a width of
            // 20 gives a step of 128, so each source column covers two screen columns.
            int step = (strY << 8) / stones[_ry][11];
            int strX = 0;
            // The frame is advanced before drawing, so it goes 1, 2, 3, 0 and back to 1.
            stones[_ry][15] = (short) ((stones[_ry][15] + 1) % 4);
            int offY = -extent;
            int column = 0;
            while (column < stones[_ry][11]) {
                int currKNm = stones[_ry][14] + offY;
                // The stone must be strictly nearer than the buffer. Skipped columns stay zero,
                // and a zero ARGB4444 pixel is fully transparent.
                if (currKNm >= 0
                        && currKNm <= 207
                        && stones[_ry][12] < columnDepth[currKNm >> 1]) {
                    blitOverlay(column, 0,
                            strX >> 8, stones[_ry][10], stones[_ry][15],
                            stoneTextures, strY, currWW,
                            _type1, 0xF000, stones[_ry][11]);
                }
                offY++;
                column++;
                strX += step;
            }

            dg.drawPixels(_type1, true, 0,
                    stones[_ry][11],
                    stones[_ry][14] - extent,
                    stones[_ry][13] + 35,
                    stones[_ry][11],
                    stones[_ry][10], 0,
                    DirectGraphics.TYPE_USHORT_4444_ARGB);
            _type1 = null;
        } catch (Exception e) {
            // A failed stone is skipped for this frame.
            System.out.println("draw stone");
        }
    }

    // ------------------------------------------------------------------------
    //  drawObject — draws a scaled billboard for a track item, column by column
    //  against the depth buffer, at the place computed by layoutElements().
    // ------------------------------------------------------------------------
    public void drawObject(Graphics g, DirectGraphics dg, int _ry) {
        int i = 0;
        int j = 0;
        int xx = 0;
        int yy = 0;
        int offX = 0;
        int extent = arrLapTimes[_ry][1] >> 1;
        byte srcW = spriteSizes[aData[_ry]][0];
        byte srcH = spriteSizes[aData[_ry]][1];
        short[] _type1 = new short[arrLapTimes[_ry][1] * heights[_ry]];
        // The width is positive for every listed element, so this division cannot be by zero.
        int step = (srcW << 8) / arrLapTimes[_ry][1];
        int strX = 0;
        int offY = -extent;
        int column = 0;
        while (column < arrLapTimes[_ry][1]) {
            int currKNm = arrLapTimes[_ry][0] + offY;
            if (currKNm >= 0
                    && currKNm <= 207
                    && depths[_ry] < columnDepth[currKNm >> 1] + 20) {
                // aData 6 and above picks an animated frame set objectFrames[aData - 6]. The frame
                // comes from the foot index of the linked enemy.
                if (aData[_ry] >= 6) {
                    byte _tid = (byte) (aData[_ry] - 6);
                    byte frameSlot = footIndex[enemyIndex[elementSlot[_ry]]];
                    blitOverlay(column, 0,
                            strX >> 8, heights[_ry], _tid == 0 ? (int) ryRindex[frameSlot]
                            : (int) forceFrameIndex[frameSlot], objectFrames[_tid],
                            srcW, srcH, _type1,
                            0xF000, arrLapTimes[_ry][1]);
                } else {
                    blitOverlay(column, 0,
                            strX >> 8, heights[_ry], aData[_ry], itemTextures, srcW,
                            srcH, _type1, 0xF000, arrLapTimes[_ry][1]);
                }
            }
            offY++;
            column++;
            strX += step;
        }

        dg.drawPixels(_type1, true, 0, arrLapTimes[_ry][1],
                arrLapTimes[_ry][0] - extent + screenShiftX,
                arrLapTimes[_ry][3] + 36 + enemyStep,
                arrLapTimes[_ry][1],
                heights[_ry], 0,
                DirectGraphics.TYPE_USHORT_4444_ARGB);
        _type1 = null;
    }

    // Builds the current frame of an enemy (pose, body parts and marks) and
    // draws it scaled at the place computed by layoutElements().
    private void drawEnemy(Graphics g, DirectGraphics dg, int enemy) {
        int xx = 0;
        int yy = 0;
        int offX = 0;
        int offY = 0;
        int strX = 0;
        int strY = 0;
        int currWW = 0;
        Object cached = null;
        short[][] frames = (short[][]) null;
        int currKNm = 0;
        int step = 0;
        int markIndex = 0;
        int markOffset = 0;
        int extent = 0;
        int hasMark = 0;
        int column = 0;
        int _atX = 0;
        int _atY = 0;
        int _NatX = 0;
        byte kind = aData[enemyElement[enemy]];
        if (kind < 3) {
            hasMark = 1;
        }
        int tint;
        // A flag of 1 selects the other tint for one draw only. Resetting it to -1 stops it
        // repeating.
        if (enemyState[enemy][6] == 1) {
            tint = 63312;
            enemyState[enemy][6] = -1;
        } else {
            tint = 61440;
        }
        int halfWidth = arrLapTimes[enemyElement[enemy]][1] >> 1;
        byte frameRow;
        byte srcWidth;
        byte srcHeight;
        // Poses 18 and above build a 48 wide composite frame, with content starting 4 pixels in.
        if (enemyPose[enemy] >= 18) {
            int sizeSlot = 4;
            frameRow = 4;
            srcWidth = 48;
            srcHeight = frameSizes[sizeSlot][1];
            frames = new short[1][srcWidth * frameSizes[4][1]];
            int rowBase = 4;
            for (int k = 0; k < enemyFrames[kind][5].length; k++) {
                frames[0][frameShift[kind] + column + rowBase] = enemyFrames[kind][5][k];
                column++;
                if (column == frameSizes[5][0]) {
                    column = 0;
                    rowBase += 48;
                }
            }
            int bodyEnd = frameSizes[sizeSlot][0] * 53;
            int bodyStart = 26 * frameSizes[sizeSlot][0];
            int colA = 0;
            int rowA = srcWidth * frameSizes[5][1] + 4;
            int colB = 0;
            int rowB = rowA + 26 * srcWidth;
            int srcA = 0;
            // Two cursors copy the body in parallel. The second starts 26 rows further down in
            // both source and destination. The source ranges 0..27w and 26w..53w share one row.
            for (int srcB = bodyStart; srcB < bodyEnd; srcB++) {
                frames[0][colA + rowA] = bodyPixels[0][srcA];
                frames[0][colB + rowB] = bodyPixels[0][srcB];
                colA++;
                if (colA == frameSizes[sizeSlot][0]) {
                    colA = 0;
                    rowA += srcWidth;
                }
                colB++;
                if (colB == frameSizes[sizeSlot][0]) {
                    colB = 0;
                    rowB += srcWidth;
                }
                srcA++;
            }
            if (kind < 3) {
                int markSlot = kind + 24;
                short markPos = shorting[kind][shorting[kind].length - 1];
                if (kind == 0) {
                    int markCol = 0;
                    int markRow = shorting[0][9] + 4;
                    for (int p = 0; p < carPointsY[23].length; p++) {
                        // only pixels with the top alpha bit set are copied
                        if ((carPointsY[23][p] & ~0xffffff) == -16777216) {
                            frames[0][markCol + markRow] = carPointsY[23][p];
                        }
                        markCol++;
                        if (markCol == speedData[23][0]) {
                            markCol = 0;
                            markRow += srcWidth;
                        }
                    }
                }
                int markCol = 0;
                int markRow = markPos + 4;
                for (int p = 0; p < carPointsY[markSlot].length; p++) {
                    if ((carPointsY[markSlot][p] & ~0xffffff) == -16777216) {
                        frames[0][markCol + markRow] = carPointsY[markSlot][p];
                    }
                    markCol++;
                    if (markCol == speedData[markSlot][0]) {
                        markCol = 0;
                        markRow += srcWidth;
                    }
                }
            }
            // Pose 19 adds up to four overlays side by side, each spriteSizes[8][0] wide and
            // shifted by their [3] and [4] offsets. -1 marks an empty slot.
            if (enemyPose[enemy] == 19) {
                for (int slot = 0; slot < 4; slot++) {
                    if (enemyOverlays[enemy][slot][0] != -1) {
                        copyBlock(overlayPixels[enemyOverlays[enemy][slot][0]], frames[0], 0,
                                1 + slot * spriteSizes[8][0] + enemyOverlays[enemy][slot][3]
                                        + enemyOverlays[enemy][slot][4] * srcWidth,
                                spriteSizes[8][0], srcWidth, overlayPixels[enemyOverlays[enemy][slot][0]].length);
                    }
                }
            }
        } else {
            byte sizeSlot;
            // Poses 0 and 1 copy the two halves of a 32 row frame in parallel.
            if (enemyPose[enemy] < 2) {
                sizeSlot = enemyPose[enemy];
                frameRow = enemyPose[enemy];
                frames = new short[1][frameSizes[sizeSlot][0] * frameSizes[sizeSlot][1]];
                int frameEnd = frameSizes[sizeSlot][0] * 32;
                int frameMid = frameEnd >> 1;
                int k = 0;
                for (int p = frameMid; p < frameEnd; p++) {
                    frames[0][k] = enemyFrames[kind][frameRow][k];
                    frames[0][p] = enemyFrames[kind][frameRow][p];
                    k++;
                }
                // The tail is 342 pixels per half, 18 wide, which is 19 rows. The second half is
                // placed 18 rows below the first.
                int tailStart = 342;
                int tailEnd = tailStart << 1;
                byte shift = enemyPose[enemy] == 0 ? arrB[kind][0] : arrB[kind][1];
                int base = 29 * frameSizes[sizeSlot][0] + shift;
                int colA = 0;
                int colB = 0;
                int rowA = base;
                int rowB = base + 18 * frameSizes[sizeSlot][0];
                int srcA = 0;
                for (int p = tailStart; p < tailEnd; p++) {
                    frames[0][colA + rowA] = ryJump[srcA];
                    frames[0][colB + rowB] = ryJump[p];
                    if (++colA == 18) {
                        colA = 0;
                        rowA += frameSizes[sizeSlot][0];
                    }
                    if (++colB == 18) {
                        colB = 0;
                        rowB += frameSizes[sizeSlot][0];
                    }
                    srcA++;
                }
                if (kind < 3) {
                    // Mark slots: kind 0 uses 24, kind 1 uses 25, kind 2 uses 27.
                    int markSlot = kind < 2 ? kind + 24 : kind + 25;
                    int markShift;
                    if (kind < 2) {
                        markShift = frameSizes[sizeSlot][0];
                    } else {
                        markShift = frameSizes[sizeSlot][0] - 2;
                    }
                    int markCol = 0;
                    int markRow = base + markShift;
                    for (int p = 0; p < carPointsY[markSlot].length; p++) {
                        if ((carPointsY[markSlot][p] & ~0xffffff) == -16777216) {
                            frames[0][markCol + markRow] = carPointsY[markSlot][p];
                        }
                        markCol++;
                        if (markCol == speedData[markSlot][0]) {
                            markCol = 0;
                            markRow += frameSizes[sizeSlot][0];
                        }
                    }
                }
            } else {
                int frameBase;
                int walkFrame;
                int walkSize;
                // Poses 2..9 use row 2 with walk frames 0..3. Poses 10..17 use row 3 with walk
                // frames 4..7. Both take the mark from kind * 4 plus the walk frame, with 8 more
                // for row 3.
                if (enemyPose[enemy] < 10) {
                    frameRow = 2;
                    sizeSlot = 2;
                    frameBase = 27 * frameSizes[2][0];
                    walkFrame = enemyPose[enemy] - 2 & 3;
                    walkSize = 19 * frameSizes[2][0];
                    if (hasMark != 0) {
                        markIndex = walkFrame + (kind << 2);
                    }
                } else {
                    int alt = 1;
                    frameRow = 3;
                    sizeSlot = 3;
                    frameBase = (kind == 2 ? 26 : 27) * frameSizes[2][0];
                    walkFrame = (enemyPose[enemy] - 2 & 3) + 4;
                    walkSize = 19 * frameSizes[2][0];
                    if (hasMark != 0) {
                        markIndex = walkFrame + (kind << 2) + 8;
                        if (kind == 2 && walkFrame > 5) {
                            markIndex--;
                        }
                    }
                }
                byte shift;
                if (walkFrame < 4) {
                    shift = arrObjEnemyX[kind][walkFrame];
                } else {
                    shift = arrObjEnemyY[kind][walkFrame - 4];
                }
                if (hasMark != 0) {
                    markOffset = frameBase + shorting[kind][walkFrame];
                }
                // Writes into the frame shared by every enemy of this kind. It is rebuilt on each
                // draw before blitting, so the last written walk frame is what gets drawn.
                int dst = frameBase + shift;
                // The two halves are copied in parallel, one cursor from 0 and one from half. That
                // is 2 * half pixels in total.
                int half = walkSize - (shift + 1 >> 1);
                int k = half;
                for (int p = 0; p < half; p++) {
                    enemyFrames[kind][frameRow][dst + k] = walkPixels[walkFrame][k];
                    enemyFrames[kind][frameRow][dst + p] = walkPixels[walkFrame][p];
                    k++;
                }
                if (hasMark != 0) {
                    int markCol = 0;
                    int markRow = 0;
                    for (int p = 0; p < carPointsY[markIndex].length; p++) {
                        if ((carPointsY[markIndex][p] & ~0xffffff) == -16777216) {
                            enemyFrames[kind][frameRow][markOffset + markCol + markRow] = carPointsY[markIndex][p];
                        }
                        markCol++;
                        if (markCol == speedData[markIndex][0]) {
                            markCol = 0;
                            markRow += frameSizes[2][0];
                        }
                    }
                }
            }
            // Row 3 poses take slot 3 sizes here, while layoutElements sized them with slot 2.
            srcWidth = frameSizes[sizeSlot][0];
            srcHeight = frameSizes[sizeSlot][1];
        }
        short[] out = new short[arrLapTimes[enemyElement[enemy]][1] * heights[enemyElement[enemy]]];
        // Source step in 8.8 fixed point over the on-screen width.
        int stepX = (srcWidth << 8) / arrLapTimes[enemyElement[enemy]][1];
        int start = 0;
        // poses facing the other way are drawn mirrored
        if (enemyPose[enemy] > 5 && enemyPose[enemy] < 10 || enemyPose[enemy] > 13 && enemyPose[enemy] < 18) {
            // Starts at the sample for the last screen column and walks backwards. For example,
            // width 20 with step 512 starts at 9728, which is source column 38.
            start = stepX * arrLapTimes[enemyElement[enemy]][1] - stepX;
            stepX = -stepX;
        }
        // Walking poses blit straight from the shared frames of the kind. The others use the frame
        // built above, at row 0.
        if (enemyPose[enemy] < 18 && enemyPose[enemy] >= 2) {
            blitSprite(halfWidth, arrLapTimes[enemyElement[enemy]][1], start, stepX, enemy, frameRow,
                    enemyFrames[kind], out, srcWidth, srcHeight, tint);
        } else {
            blitSprite(halfWidth, arrLapTimes[enemyElement[enemy]][1], start, stepX, enemy, 0, frames, out,
                    srcWidth, srcHeight, tint);
        }
        dg.drawPixels(out, true, 0, arrLapTimes[enemyElement[enemy]][1],
                arrLapTimes[enemyElement[enemy]][0] - halfWidth + screenShiftX,
                arrLapTimes[enemyElement[enemy]][3] + 36 + enemyStep,
                arrLapTimes[enemyElement[enemy]][1], heights[enemyElement[enemy]], 0,
                DirectGraphics.TYPE_USHORT_4444_ARGB);
        cached = null;
        frames = (short[][]) null;
    }

}
