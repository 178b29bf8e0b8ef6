import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    private int viewAngle = 0;
    private int screenWidth;
    private int viewHeight;
    private int screenHeight;
    private int playerX = 0;
    private int playerY = 0;
    private byte itemIndex;
    private short itemCount;
    private short counter;
    private long lastTime;
    private int frameCount;
    public DirectGraphics directGraphics;
    private byte bottomMargin;
    private byte hudHeight;
    public int spriteSize;
    public int mapWidth;
    public int mapHeight;
    private short[][] pixelData;
    public int[] mapCells;
    public short[][] wallTextures;
    public short[] columnHeights;
    public short[] columnDepths;
    public short[] columnTextureX;
    public byte[] columnTextures;
    public byte[] doorInsets;
    public byte[] doorTextures;
    public int[][] spritePositions;
    public short[] doorIndices;
    public int angleStep;
    public short[] spriteDepths;
    public short[] spriteScales;
    public short[] spriteOrder;
    public short[][] animationFrames;
    private byte[][] textBuffers;
    private int[][] overlayPolygon;
    private int[][] altOverlayPolygon;
    private short barPercent;
    private byte subState;
    private byte screenState = -1;
    private byte fadeLevel;
    private Image[] itemIcons;
    private Image[] barImages;
    private Image background;
    private long messageTime;
    public int[] tanTable;
    public short[] sineTable;
    public int[] stepTable;
    public short[] vertDistanceTable;
    public short[] horizDistanceTable;

    private void drawSpriteColumns(int offset, int width, int textureX, int textureStep, int spriteIndex, int top,
            short[][] texture, short[] colors, int sourceX, int sourceY, int sourceWidth) {
        int drawn = 0;
        int screenOffset = -offset;
        int step = 0;
        int column = 0;
        while (step < width) {
            int screenX = spritePositions[spriteOrder[spriteIndex]][0] + screenOffset;
            // The 208 pixels map onto the 104 depth columns through screenX >> 1.
            if (screenX >= 0 && screenX <= 207) {
                // only the parts of the sprite in front of the wall at this column are drawn
                if (spriteDepths[spriteOrder[spriteIndex]] < columnDepths[screenX >> 1]) {
                    drawSpriteColumn(column, 0, textureX >> 8, spriteScales[spriteOrder[spriteIndex]], top, texture, sourceX, sourceY, colors, sourceWidth, spritePositions[spriteOrder[spriteIndex]][1]);
                }
            } else {
                // column counts only on-screen steps, because this cancels the increment below.
                // Steps hidden behind a wall still count.
                column--;
            }
            screenOffset++;
            step++;
            column++;
            // textureX carries 8 fractional bits, and its integer part is the source column.
            textureX += textureStep;
        }
    }

    private void drawWalls() {
        int length = columnDepths.length;
        int wallTop = 0;
        int wallBottom = 0;
        int textureIndex = 0;
        int shade = 0;
        for (int column = 0; column < length; column++) {
            // This centres each column on row 50: top is (100 - h) / 2, so h = 28 gives 36 and h =
            // 280 gives -90.
            int top = 100 - columnHeights[column] >> 1;
            if (column + 2 < length) {
                // The tolerance is an eighth of the middle column's height.
                int threshold = columnHeights[column + 1] >> 3;
                // smooth out a single column that sticks out from both neighbours
                if (columnHeights[column] - columnHeights[column + 1] > threshold && columnHeights[column + 2] - columnHeights[column + 1] > threshold
                        || columnHeights[column] < columnHeights[column + 1] && columnHeights[column + 2] < columnHeights[column + 1]) {
                    // Heights are overwritten in place before the next iteration draws and
                    // compares them, so a smoothed column also feeds the check for the one after
                    // it.
                    columnHeights[column + 1] = columnHeights[column];
                    // The texture is copied only when the middle one matches neither neighbour,
                    // which keeps texture boundaries where they are.
                    if (columnTextures[column + 1] != columnTextures[column] && columnTextures[column + 1] != columnTextures[column + 2]) {
                        columnTextures[column + 1] = columnTextures[column];
                    }
                }
            }
            // Each ray fills two screen pixels.
            drawWallColumn(column << 1, top, columnTextureX[column], columnHeights[column], columnTextures[column], wallTextures);
        }
    }

    /**
     * Casts one ray per screen column against the tile map, testing the vertical and
     * horizontal grid lines separately and keeping the nearer hit.
     */
    public void castRays() {
        int hitRow = 0;
        int hitCol = 0;
        int hitCell = 0;
        int hitSide = 0;
        int hitOffset = 0;
        int hitDistance = 0;
        int tileWidth = 128;
        int tileHeight = 128;
        int startX = this.playerX;
        int startY = this.playerY;
        int tileSize = 128;
        int screenColumn = 0;
        int angle = viewAngle;
        int stepCount = 0;
        int wallX = 0;
        int wallY = 0;
        int wallSide = 0;
        int wallDistance = 0;
        int vertHitX = 0;
        int horizHitY = 0;
        int horizHitX = 0;
        int vertHitY = 0;
        int wallTop = 0;
        int wallBottom = 0;
        int wallHeight = 0;
        int textureX = 0;
        int textureY = 0;
        int cellX = 0;
        int cellY = 0;
        int cellIndex = 0;
        int lastCell = 0;
        int lastSide = 0;
        int previousCell = -1;
        int previousSide = 0;
        int previousOffset = 0;
        // 52 on each side gives 104 rays, stored at col + 52 in 0..103, so every per-column array
        // needs at least 104 entries.
        int halfColumns = 52;
        int inverseAngle = 360 - viewAngle;
        int previousVertX = -1;
        int previousVertY = -1;
        int previousHorizX = -1;
        int previousHorizY = -1;
        int lastVertDepth = -1;
        int lastHorizDepth = -1;
        if (inverseAngle >= 360) {
            inverseAngle -= 360;
        }
        // The first ray starts 45 degrees above viewAngle, and later rays step back across the
        // view.
        angle += 45;
        if (angle < 0) {
            angle += 360;
        } else if (angle >= 360) {
            angle -= 360;
        }
        int rayAngle = angle;
        // The ray angle keeps 10 fractional bits so angleStep can be a fraction of a degree. Only
        // the integer part indexes the tables.
        int rayAngleFixed = rayAngle << 10;
        int rayIndex = 0;
        for (int col = -halfColumns; col < halfColumns; col++) {
            // Columns beyond ±50 reuse the offset of ±50, so the two outer columns on each side
            // start from the same point as column ±50.
            int planeOffset = Math.abs(col) < 50 ? col : col < 0 ? -50 : 50;
            // The start point is moved from the player by this sum shifted right 12 bits, sideways
            // in proportion to planeOffset.
            int rayX = this.playerX + (-(cosine(rayAngle) << 1) + planeOffset * sineTable[rayAngle] >> 12);
            int rayY = this.playerY + (-(sineTable[rayAngle] << 1) - planeOffset * cosine(rayAngle) >> 12);
            int complementAngle = 90 - rayAngle;
            if (complementAngle < 0) {
                complementAngle += 360;
            } else if (complementAngle >= 360) {
                complementAngle -= 360;
            }
            int quadrantAngle;
            int horizStepY;
            int horizY;
            int horizX;
            int horizRowOffset;
            int yEdgeNudge;
            int ySign;
            // first crossing with a horizontal grid line
            if (rayAngle >= 0 && rayAngle < 180) {
                if (rayAngle >= 90) {
                    quadrantAngle = 90 - (rayAngle - 90);
                } else {
                    quadrantAngle = rayAngle;
                }
                horizStepY = tileSize;
                if (rayY < 0) {
                    // This snaps to a horizontal grid line of the 128-unit tiles. With rayY = 200
                    // the line is 256; with rayY = -200 it is -128.
                    horizY = rayY + (Math.abs(rayY) & 0x7f);
                } else {
                    horizY = rayY + (horizStepY - Math.abs(rayY & 0x7f));
                }
                // tanTable values carry 12 fractional bits, so the correction is an x offset
                // scaled by 4096. The shift back floors, and a negative correction first gets
                // +4096 (one unit), which lifts the result by one.
                int correction = (horizY - rayY) * (rayAngle > 90 ? -tanTable[360 - complementAngle] : tanTable[complementAngle]);
                horizX = correction + ((rayX << 12) + (correction < 0 ? 4096 : 0)) >> 12;
                // Only rays at exactly 45, 135, 225 or 315 degrees take this one-unit shift. The
                // other three first crossings do the same.
                if (rayAngle % 45 == 0 && rayAngle % 90 != 0) {
                    horizX++;
                }
                horizRowOffset = -1;
                yEdgeNudge = 1;
                ySign = 1;
            } else {
                if (rayAngle < 270) {
                    quadrantAngle = rayAngle - 180;
                } else {
                    quadrantAngle = 90 - (rayAngle - 270);
                }
                horizStepY = -tileSize;
                if (rayY <= 0) {
                    horizY = rayY + (horizStepY + (Math.abs(rayY) & 0x7f));
                } else {
                    horizY = rayY - Math.abs(rayY & 0x7f);
                }
                int correction = (horizY - rayY) * (rayAngle >= 270 ? tanTable[complementAngle] : -tanTable[360 - complementAngle]);
                horizX = correction + ((rayX << 12) + (correction < 0 ? 4096 : 0)) >> 12;
                horizRowOffset = 0;
                ySign = -1;
                if (rayAngle % 45 == 0 && rayAngle % 90 != 0) {
                    horizX++;
                }
                yEdgeNudge = -1;
            }
            int vertStepX;
            int vertX;
            int vertY;
            int vertColOffset;
            int xSign;
            int xEdgeNudge;
            // first crossing with a vertical grid line
            if (rayAngle >= 90 && rayAngle < 270) {
                vertStepX = -tileSize;
                if (rayX <= 0) {
                    vertX = rayX + (vertStepX + (Math.abs(rayX) & 0x7f));
                } else {
                    vertX = rayX - Math.abs(rayX & 0x7f);
                }
                int correction = tanTable[rayAngle >= 180 ? rayAngle - 180 : rayAngle] * (vertX - rayX);
                vertY = correction + ((rayY << 12) + (correction < 0 ? 4096 : 0)) >> 12;
                vertColOffset = -1;
                xSign = -1;
                if (rayAngle % 45 == 0 && rayAngle % 90 != 0) {
                    vertY++;
                }
                xEdgeNudge = -1;
            } else {
                vertStepX = tileSize;
                if (rayX < 0) {
                    vertX = rayX + (Math.abs(rayX) & 0x7f);
                } else {
                    vertX = rayX + (vertStepX - Math.abs(rayX & 0x7f));
                }
                int correction = tanTable[rayAngle >= 270 ? rayAngle - 180 : rayAngle] * (vertX - rayX);
                vertY = correction + ((rayY << 12) + (correction < 0 ? 4096 : 0)) >> 12;
                vertColOffset = 0;
                xSign = 1;
                if (rayAngle % 45 == 0 && rayAngle % 90 != 0) {
                    vertY++;
                }
                xEdgeNudge = 1;
            }
            int pending = 2;
            int vertDone = 0;
            int horizDone = 0;
            int vertSteps = 0;
            int horizSteps = 0;
            // 2^30 stands for no hit yet. A pass replaces it only when it accepts a cell.
            int vertDistance = 1073741824;
            int horizDistance = 1073741824;
            int vertCell = 0;
            int horizCell = 0;
            // The loop ends only once both passes have accepted a cell. Positions off the map are
            // clamped onto border cells, so the map edge must hold cells that stop the ray or this
            // never exits.
            while (pending > 0) {
                if (vertDone == 0) {
                    int row;
                    // A crossing exactly on a horizontal grid line touches two rows. yEdgeNudge
                    // moves it one unit in the ray's y direction to pick one.
                    if (Math.abs(vertY % 128) == 0) {
                        // World coordinates are centred on the map, with row 0 at the largest y.
                        // With mapHeight 16, y = 1000 gives row (1024 - 1000) >> 7 = 0, and y =
                        // -100 gives row 8.
                        row = (mapHeight >> 1) * 128 - (vertY + yEdgeNudge) >> 7;
                    } else {
                        row = (mapHeight >> 1) * 128 - vertY >> 7;
                    }
                    // Past the top edge, the crossing is pinned to row 0 and to the map's left or
                    // right edge.
                    if (vertY > (mapHeight >> 1) * 128) {
                        row = 0;
                        vertX = vertX > 0 ? (mapWidth >> 1) * 128 : -(mapWidth >> 1) * 128;
                    }
                    int clampedRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;
                    // When the ray runs toward negative x, the crossing on a grid line belongs to
                    // the cell on its left, hence the -1.
                    int cellCol = (vertX + (mapWidth >> 1) * 128 >> 7) + vertColOffset;
                    int clampedCol = cellCol >= mapWidth ? mapWidth - 1 : cellCol < 0 ? 0 : cellCol;
                    vertCell = clampedRow * mapWidth + clampedCol;
                    // Non-negative cells stop the ray. -15 cells stop it only under the test
                    // below, and every other negative value lets it pass.
                    if (mapCells[vertCell] >= 0 || mapCells[vertCell] == -15) {
                        int distanceIndex = foldAngle(rayAngle);
                        int sideHit = 0;
                        int passThrough = mapCells[vertCell] == -15 ? 1 : 0;
                        int savedY = vertY;
                        int savedX = vertX;
                        if (passThrough != 0) {
                            // cells marked -15 are tested half a tile further in
                            vertY += ySign * stepTable[quadrantAngle + 90] >> 1;
                            vertX += vertStepX >> 1;
                            int edgeOffset = Math.abs(vertY & 0x7f);
                            // The hit counts at the mid-cell point only when the offset within the
                            // tile lies within the inset of either edge. Otherwise the position is
                            // restored and the ray steps on as through an empty cell.
                            if (edgeOffset > doorInsets[doorIndices[vertCell]] && edgeOffset < 128 - doorInsets[doorIndices[vertCell]]) {
                                vertY = savedY;
                                vertX = savedX;
                            } else {
                                passThrough = 0;
                            }
                        }
                        if (passThrough == 0) {
                            // From 9 up, the distance is the y difference scaled by a table with 8
                            // fractional bits; below 9, the x difference is used as it is. The
                            // horizontal pass mirrors this with its cut at 81.
                            if (distanceIndex >= 9) {
                                vertDistance = Math.abs(Math.abs(vertY - rayY) * vertDistanceTable[distanceIndex]) >> 8;
                            } else {
                                vertDistance = Math.abs(vertX - rayX);
                            }
                            vertHitX = vertX;
                            vertHitY = vertY;
                            vertDone = 1;
                            pending--;
                        }
                    }
                    if (vertDone == 0) {
                        vertY += ySign * stepTable[quadrantAngle + 90];
                        vertX += vertStepX;
                    }
                }
                if (horizDone == 0) {
                    int row = ((mapHeight >> 1) * 128 - horizY >> 7) + horizRowOffset;
                    int clampedRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;
                    int cellCol;
                    if (horizX % 128 == 0) {
                        cellCol = (mapWidth >> 1) * 128 + (horizX + xEdgeNudge) >> 7;
                    } else {
                        cellCol = (mapWidth >> 1) * 128 + horizX >> 7;
                    }
                    if (horizX < -(mapWidth >> 1) * 128) {
                        cellCol = 0;
                        horizX = -(mapWidth >> 1) * 128;
                        horizY = horizY > 0 ? (mapHeight >> 1) * 128 : -(mapHeight >> 1) * 128;
                    }
                    int clampedCol = cellCol >= mapWidth ? mapWidth - 1 : cellCol < 0 ? 0 : cellCol;
                    horizCell = clampedRow * mapWidth + clampedCol;
                    if (mapCells[horizCell] >= 0 || mapCells[horizCell] == -15) {
                        int distanceIndex = foldAngle(rayAngle);
                        int sideHit = 0;
                        // This is the same test as the vertical pass with the flag inverted.
                        // blocked is 1 for walls, and a -15 cell sets it only when the offset lies
                        // within its inset of either edge.
                        int blocked = mapCells[horizCell] >= 0 ? 1 : 0;
                        int savedX = horizX;
                        int savedY = horizY;
                        if (blocked == 0) {
                            horizX += xSign * stepTable[quadrantAngle] >> 1;
                            horizY += horizStepY >> 1;
                            int edgeOffset = Math.abs(horizX & 0x7f);
                            if (edgeOffset > doorInsets[doorIndices[horizCell]] && edgeOffset < 128 - doorInsets[doorIndices[horizCell]]) {
                                horizX = savedX;
                                horizY = savedY;
                            } else {
                                blocked = 1;
                            }
                        }
                        if (blocked != 0) {
                            if (distanceIndex <= 81) {
                                horizDistance = Math.abs((horizX - rayX) * horizDistanceTable[distanceIndex]) >> 8;
                            } else {
                                horizDistance = Math.abs(horizY - rayY);
                            }
                            horizHitY = horizY;
                            horizHitX = horizX;
                            horizDone = 1;
                            pending--;
                        }
                    }
                    if (horizDone == 0) {
                        horizX += xSign * stepTable[quadrantAngle];
                        horizY += horizStepY;
                    }
                }
            }
            // The vertical hit wins when it is positive and strictly nearer, or when the
            // horizontal distance is zero.
            if (vertDistance > 0 && vertDistance < Math.abs(horizDistance) || horizDistance == 0) {
                // The offset within the tile, 0..127, becomes a texture column 0..31; for example,
                // 100 gives 25.
                columnTextureX[col + 52] = (short) ((vertHitY & 0x7f) >> 2);
                // Depth is the hit's projection onto the view direction rather than the ray
                // length, so flat walls do not bow. It is kept in the reused hit variable.
                vertHitX = ((vertHitX - this.playerX) * cosine(inverseAngle) >> 12) - ((vertHitY - this.playerY) * sineTable[inverseAngle] >> 12);
                // Height is 12600 / (depth + 50), rounded down to even. Depth 400 gives 28, depth
                // 1000 gives 12, and depth 0 gives 252.
                columnHeights[col + 52] = (short) (12600 / (vertHitX + 50) >> 1 << 1);
                columnDepths[col + 52] = (short) vertHitX;
                if (mapCells[vertCell] == -15) {
                    columnTextures[col + 52] = doorTextures[doorIndices[vertCell]];
                    // The texture column moves toward the middle by 16 minus a quarter of the
                    // inset; an inset of 32 gives a shift of 8.
                    if (columnTextureX[col + 52] <= 16) {
                        columnTextureX[col + 52] += 16 - (doorInsets[doorIndices[vertCell]] >> 2);
                    } else {
                        columnTextureX[col + 52] -= 16 - (doorInsets[doorIndices[vertCell]] >> 2);
                    }
                } else {
                    // A wall cell packs four face textures in one int. Vertical faces use bits
                    // 8-15 when the ray heads toward negative x and bits 24-31 otherwise;
                    // horizontal faces use bits 16-23 or 0-7.
                    columnTextures[col + 52] = (byte) (vertColOffset == -1 ? mapCells[vertCell] >> 8 & 0xff : mapCells[vertCell] >> 24 & 0xff);
                }
                lastVertDepth = vertHitX;
                lastHorizDepth = -1;
            } else if (vertDistance != 0 && (horizDistance <= 0 || horizDistance >= Math.abs(vertDistance))) {
                // equal distances: keep the side used by the previous column
                if (vertDistance > 0 && vertDistance == horizDistance && col > -52) {
                    if (lastVertDepth != -1) {
                        columnTextureX[col + 52] = (short) ((vertHitY & 0x7f) >> 2);
                        vertHitX = ((vertHitX - this.playerX) * cosine(inverseAngle) >> 12) - ((vertHitY - this.playerY) * sineTable[inverseAngle] >> 12);
                        columnHeights[col + 52] = (short) (12600 / (vertHitX + 50) >> 1 << 1);
                        columnDepths[col + 52] = (short) vertHitX;
                        if (mapCells[vertCell] == -15) {
                            columnTextures[col + 52] = doorTextures[doorIndices[vertCell]];
                            if (columnTextureX[col + 52] <= 16) {
                                columnTextureX[col + 52] += 16 - (doorInsets[doorIndices[vertCell]] >> 2);
                            } else {
                                columnTextureX[col + 52] -= 16 - (doorInsets[doorIndices[vertCell]] >> 2);
                            }
                        } else {
                            columnTextures[col + 52] = (byte) (vertColOffset == -1 ? mapCells[vertCell] >> 8 & 0xff : mapCells[vertCell] >> 24 & 0xff);
                        }
                        lastVertDepth = vertHitX;
                        lastHorizDepth = -1;
                    } else if (lastHorizDepth != -1) {
                        columnTextureX[col + 52] = (short) ((horizHitX & 0x7f) >> 2);
                        horizHitX = ((horizHitX - this.playerX) * cosine(inverseAngle) >> 12) - ((horizHitY - this.playerY) * sineTable[inverseAngle] >> 12);
                        columnHeights[col + 52] = (short) (12600 / (horizHitX + 50) >> 1 << 1);
                        columnDepths[col + 52] = (short) horizHitX;
                        if (mapCells[horizCell] == -15) {
                            columnTextures[col + 52] = doorTextures[doorIndices[horizCell]];
                            if (columnTextureX[col + 52] <= 16) {
                                columnTextureX[col + 52] += 16 - (doorInsets[doorIndices[horizCell]] >> 2);
                            } else {
                                columnTextureX[col + 52] -= 16 - (doorInsets[doorIndices[horizCell]] >> 2);
                            }
                        } else {
                            columnTextures[col + 52] = (byte) (horizRowOffset == -1 ? mapCells[horizCell] >> 16 & 0xff : mapCells[horizCell] & 0xff);
                        }
                        lastVertDepth = -1;
                        lastHorizDepth = horizHitX;
                    }
                }
            } else {
                columnTextureX[col + 52] = (short) ((horizHitX & 0x7f) >> 2);
                horizHitX = ((horizHitX - this.playerX) * cosine(inverseAngle) >> 12) - ((horizHitY - this.playerY) * sineTable[inverseAngle] >> 12);
                columnHeights[col + 52] = (short) (12600 / (horizHitX + 50) >> 1 << 1);
                columnDepths[col + 52] = (short) horizHitX;
                if (mapCells[horizCell] == -15) {
                    columnTextures[col + 52] = doorTextures[doorIndices[horizCell]];
                    if (columnTextureX[col + 52] <= 16) {
                        columnTextureX[col + 52] += 16 - (doorInsets[doorIndices[horizCell]] >> 2);
                    } else {
                        columnTextureX[col + 52] -= 16 - (doorInsets[doorIndices[horizCell]] >> 2);
                    }
                } else {
                    columnTextures[col + 52] = (byte) (horizRowOffset == -1 ? mapCells[horizCell] >> 16 & 0xff : mapCells[horizCell] & 0xff);
                }
                lastVertDepth = -1;
                lastHorizDepth = horizHitX;
            }
            // Heights stay within 12..280 whatever the depth.
            if (columnHeights[col + 52] < 12) {
                columnHeights[col + 52] = 12;
            } else if (columnHeights[col + 52] > 280) {
                columnHeights[col + 52] = 280;
            }
            // Each column lowers the angle by angleStep / 1024 degrees. For example, angleStep 886
            // sweeps 104 * 886 / 1024, about 90 degrees. Only rayAngle is wrapped: rayAngleFixed
            // keeps falling, and the flooring shift turns -1 into -1, which wraps to 359.
            rayAngleFixed -= angleStep;
            rayAngle = rayAngleFixed >> 10;
            if (rayAngle < 0) {
                rayAngle += 360;
            }
        }
    }

    private void drawBackdrop(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 36);
        graphics.setColor(8750469);
        graphics.fillRect(0, 36, screenWidth, screenHeight >> 1);
        graphics.setColor(3815994);
        // The floor is drawn after the ceiling and covers the area where the two half-screen fills
        // overlap.
        graphics.fillRect(0, (viewHeight >> 1) + 36 + 7, screenWidth, screenHeight >> 1);
        graphics.setColor(color);
    }

    private void drawText(Graphics graphics, DirectGraphics dg, byte[] chars, int x, int y, int spacing) {
        for (int index = 0; index < chars.length; index++) {
            // Negative codes leave a blank cell of the same width.
            if (chars[index] >= 0) {
                // The glyph sheet holds 12 glyphs of 6x8 per row with a scan length of 72. Code 30
                // starts at x 36 of glyph row 2, offset 1152.
                int column = chars[index] % 12 * 6;
                int rowOffset = chars[index] / 12 * 12 * 6 * 8;
                dg.drawPixels(pixelData[11], true, rowOffset + column, 72, x + index * (6 + spacing), y, 6, 8, 0, 4444);
            }
        }
    }

    private void drawNumber(Graphics graphics, DirectGraphics dg, int value, int right, int y, int spacing) {
        int digitCount = 0;
        byte[] digits;
        // The counting loop below finds no digits for 0, hence this direct case. Negative values
        // give no digits and draw nothing.
        if (value >= 0 && value < 2) {
            digitCount = 1;
            digits = new byte[]{(byte) (value + 30)};
        } else {
            for (int power = 1; power <= value; power *= 10) {
                digitCount++;
            }
            digits = new byte[digitCount];
            int index = 0;
            int divisor = 1;
            while (index < digitCount) {
                // Glyph codes 30..39 are the digits 0..9.
                digits[digitCount - index - 1] = (byte) (value / divisor % 10 + 30);
                index++;
                divisor *= 10;
            }
        }
        // The number is right-aligned at 6 pixels per digit, and spacing is not counted in the
        // width.
        drawText(graphics, dg, digits, right - digitCount * 6, y, spacing);
        Object released = null;
    }

    private void drawHud(Graphics graphics, DirectGraphics dg) {
        int left = 0;
        int top = 0;
        int value = 0;
        graphics.setColor(-16777216);
        graphics.fillRect(0, 36, screenWidth, hudHeight + 1);
        // Anchor 20 is TOP | LEFT.
        graphics.drawImage(itemIcons[itemIndex], 0, 38, 20);
        if (itemIndex > 0) {
            int index = 0;
            int divisor = 1;
            while (index < textBuffers[0].length) {
                // Digits are written right to left into at most three slots, with leading zeros
                // blanked as -1. A count of 0 still shows one 0, and counts above 999 show only
                // their last three digits.
                if (divisor > itemCount && (itemCount != 0 || divisor != 1)) {
                    textBuffers[0][2 - index] = -1;
                } else {
                    textBuffers[0][2 - index] = (byte) (itemCount / divisor % 10 + 30);
                }
                index++;
                divisor *= 10;
            }
            int digitsX = 183;
            int digitsY = 40;
            for (int position = 0; position < textBuffers[0].length; position++) {
                int digit = textBuffers[0][position] - 30;
                if (digit >= 0) {
                    // The digit strip in pixelData[10] is 60 pixels wide, holding ten 6-pixel
                    // digits in 444 format without alpha.
                    dg.drawPixels(pixelData[10], true, digit * 6, 60, digitsX + position * 6, digitsY, 6, 8, 0, 444);
                }
            }
        }
        if (messageTime != -1L) {
            // The message is centred at 6 pixels per character, then moved 4 to the right.
            int messageX = (screenWidth - textBuffers[1].length * 6 >> 1) + 4;
            drawText(graphics, dg, textBuffers[1], messageX, 76, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(-16777216);
        graphics.fillRect(0, screenHeight - bottomMargin - hudHeight - 1, screenWidth, hudHeight + 8);
        int barY = screenHeight - bottomMargin - hudHeight + 1;
        // For example, 50 percent gives 19 segments, 5 pixels apart from x 15. The x limit caps
        // the count at 39 segments.
        int segments = 38 * barPercent / 100;
        graphics.drawImage(barImages[0], 2, barY, 20);
        for (int segment = 0; segment < segments && segment * 5 + 15 <= 208; segment++) {
            graphics.drawImage(barImages[1], segment * 5 + 15, barY + 1, 20);
        }
    }

    private void drawBackground(Graphics graphics) {
        graphics.drawImage(background, 0, 0, 20);
    }

    private void clearView(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        // The clip is left at the full screen for later drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 36, screenWidth, screenHeight - bottomMargin - 36);
        graphics.setColor(color);
    }

    private void drawIcon(int x, int y) {
        directGraphics.drawPixels(pixelData[7], true, 0, spriteSize, x, y, spriteSize, spriteSize - 1, 0, 4444);
    }

    private void drawOverlay(Graphics graphics) {
        // fadeLevel becomes the high nibble of the alpha, with the low nibble full, so 8 gives
        // 0x8F. Only 0..15 fit, and higher bits fall off in the shift.
        int color = (fadeLevel << 4 | 0xf) << 24;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (screenState != -13 && screenState != -12 && subState != -2) {
            directGraphics.fillPolygon(overlayPolygon[0], 0, overlayPolygon[1], 0, 4, color);
        } else {
            directGraphics.fillPolygon(altOverlayPolygon[0], 0, altOverlayPolygon[1], 0, 4, color);
        }
    }
}
