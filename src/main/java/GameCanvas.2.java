import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{
    public int canvasHeight;
    private int angle = 0;
    private int viewWidth;
    private int screenHeight;
    private int centerX = 0;
    private int centerY = 0;
    private short animFrame;
    private short dirX;
    private short dirY;
    private int frameCount;
    private byte colorMode;
    private boolean paused;
    private byte bottomMargin;
    private byte barHeight;
    public int tick;
    public int score = 0;
    private byte hitType;
    private int animTimer;
    private short[][] rawSheets;
    public short[] angleTable;
    public short[][] roadLeft;
    public short[][] backTiles;
    public short[] edgeX;
    public short[] animationFrames;
    public short[] enemyPositions;
    public short[] enemyTypes;
    public short[] carX;
    public byte[] carY;
    public byte[] cellRevealed;
    public byte[][] kindSizes;
    private short[][][] bankFrames;
    public short[][] carSprites;
    public short[][] bulletSprites;
    public short[][] dashSprites;
    public short[][] bodyPixels;
    private byte[][] digitBuffers;
    private short[] bufferRow;
    private byte[][] labels;
    private int[][] bodyPolygon;
    private int[] scaleSteps;
    private int[] distanceTable;
    private int difficulty2;
    private byte attemptCount = 0;
    private int gameMode;
    private Image[] images;
    private long bestTime2;
    
    // Reads a palette-indexed sheet; with remap, cuts destCount frames of the given stride starting at frame rowStart.
    private void loadSheet(String path, int skipFrom, int skipTo, 
            short[][] dest, int destIndex, int destCount, int stride, int rowStart, 
            boolean allocate, boolean remap) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            int paletteSize = stream.readUnsignedByte();
            short[] palette = new short[paletteSize];
            for (int p = 0; p < paletteSize; p++) {
                palette[p] = stream.readShort();
            }
            // Offsets are relative to skipFrom, so equal values skip nothing and the first sheet
            // after the palette is read.
            stream.skipBytes(skipTo - skipFrom);
            short srcCols = stream.readShort();
            short srcRows = stream.readShort();
            int width = stride == -1 ? srcCols : stride;
            int srcStride = srcCols;
            int cellCount = width * srcRows;
            if (allocate) {
                for (int k = 0; k < destCount; k++) {
                    dest[destIndex + k] = new short[width * srcRows];
                }
            }
            if (remap) {
                short[] pixels = new short[srcCols * srcRows];
                for (int k = 0; k < pixels.length; k++) {
                    pixels[k] = palette[stream.readUnsignedByte()];
                }
                for (int k = 0; k < destCount; k++) {
                    // Frames sit side by side in the source, so frame k starts at column
                    // (rowStart+k)*width and each output row jumps srcStride pixels; e.g. width
                    // 32, srcCols 96, rowStart 1, p 33 reads 32+1+96 = 129.
                    int rowBase = (rowStart + k) * width;
                    for (int p = 0; p < cellCount; p++) {
                        int col = p % width;
                        int rowOffset = p / width * srcStride;
                        dest[destIndex + k][p] = pixels[rowBase + col + rowOffset];
                    }
                }
            } else {
                // Without remap, destCount and stride are ignored and the whole sheet goes into
                // dest[destIndex], which must hold at least srcCols*srcRows entries.
                int total = srcCols * srcRows;
                for (int rowBase = 0; rowBase < total; rowBase++) {
                    int index = stream.readUnsignedByte();
                    dest[destIndex][rowBase] = palette[index];
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initImages()
    {
        loadSheet("/m.s", distanceTable[0], distanceTable[0], rawSheets, 4, 1, -1, 0, true, false);
        loadSheet("/m.s", distanceTable[0], distanceTable[1], rawSheets, 5, 1, -1, 0, true, false);
        loadSheet("/m.s", distanceTable[0], distanceTable[2], rawSheets, 6, 1, -1, 0, true, false);
        this.images[4] = DirectUtils.createImage(208, 129, -16777216);
        // Pixels go in from row 1 as 444 RGB, so row 0 keeps the opaque black fill the image was
        // created with.
        DirectUtils.getDirectGraphics(this.images[4].getGraphics()).drawPixels(this.rawSheets[4], false, 0, 208, 0, 1, 208, 128, 0, 444);
        this.images[5] = DirectUtils.createImage(208, 129, -16777216);
        DirectUtils.getDirectGraphics(this.images[5].getGraphics()).drawPixels(this.rawSheets[5], false, 0, 208, 0, 1, 208, 128, 0, 444);
        // The third sheet goes into slot 7; slot 6 is not set here.
        this.images[7] = DirectUtils.createImage(208, 129, -16777216);
        DirectUtils.getDirectGraphics(this.images[7].getGraphics()).drawPixels(this.rawSheets[6], false, 0, 208, 0, 1, 208, 128, 0, 444);
        // The pixel arrays are dropped once copied into images, so the collection below can
        // reclaim them.
        this.rawSheets[4] = null;
        this.rawSheets[5] = null;
        this.rawSheets[6] = null;
        this.bufferRow = new short[]
                {
                    47, 52, 
                    45, 59, 
                    70, 59, 
                    77, 95, 
                    113, 131
                };
        this.labels = new byte[4][];
        this.labels[0] = new byte[]
                {
                    6, 0, 12, 4, 42, 14, 21, 4, 17
                };
        this.labels[1] = new byte[]
                {
                    0, 19, 19, 4, 12, 15, 19, 18, 42, 11, 4,
                    5, 19, 28, 42
                };
        this.labels[2] = new byte[]
                {
                    17, 4, 18, 19, 0, 17, 19, 42, 11, 4, 21, 4, 11
                };
        this.labels[3] = new byte[]
                {
                    1, 0, 2, 10, 42, 19, 14, 42, 12, 4, 13, 20
                };
        this.canvasHeight = 0;
        System.gc();
    }
    
    private void collectGarbage()
    {
        System.gc();
    }
    
    public void resetAnimation() {
        this.digitBuffers = new byte[2][];
        this.digitBuffers[0] = new byte[]
                {
                    -1, -1, -1
                };
        if (this.gameMode == 1 && this.difficulty2 == 0) {
            this.digitBuffers[1] = new byte[]
                    {
                        11, 4, 21, 4, 11, 42, 42, 42
                    };
            // Digit codes are 30 plus the digit; attempt 7 fills slot 6, attempt 12 puts 31 and 32
            // in slots 6 and 7; only two digit slots exist.
            byte nextAttempt = (byte)(this.attemptCount + 1);
            if (nextAttempt < 10) {
                this.digitBuffers[1][6] = (byte)(30 + nextAttempt % 10);
            } else {
                this.digitBuffers[1][6] = (byte)(30 + nextAttempt / 10);
                this.digitBuffers[1][7] = (byte)(30 + nextAttempt % 10);
            }
            // Deadline five seconds from now; -1 means no deadline.
            this.bestTime2 = System.currentTimeMillis() + 5000L;
        } else {
            this.bestTime2 = -1L;
        }
        // Both 16-entry tables rise to a peak and fall back, so indexing them cyclically yields a
        // smooth swing.
        this.edgeX = new short[]
                {
                    1, 1, 2, 2, 3, 4, 4, 5, 5, 5, 4, 4, 3, 2, 2, 1
                };
        this.animationFrames = new short[]
                {
                    9, 9, 10, 11, 12, 12, 13, 13, 14, 13, 13, 12, 12, 11, 10, 9
                };
        this.animFrame = 4;
    }

    /**
     * After this, resetAnimation must run again before the tables are read.
     */
    public void clearAnimation() {
        this.digitBuffers = null;
        this.edgeX = null;
        this.animationFrames = null;
    }

    
    public void initBuffers()
    {
        // Animation tables are rebuilt before the angle table is allocated.
        resetAnimation();
        this.angleTable = new short[20384];
    }
    
    // Scales the 4-bit channels of a 4444 colour by percentages, clamped to 15, with full alpha.
    private short tintColor(short color, int pctR, int pctG, int pctB) {
        int red = (color >> 8 & 0xF) * pctR / 100;
        if (red > 15) { red = 15; }
        int green = (color >> 4 & 0xF) * pctG / 100;
        if (green > 15) { green = 15; }
        int blue = (color & 0xF) * pctB / 100;
        if (blue > 15) { blue = 15; }
        return (short)(0xF000 | red << 8 | green << 4 | blue);
    }

    
    public void loadAssets() {
        try {
            this.roadLeft = new short[18][];
            this.backTiles = new short[1][];
            for (int idx = 0; idx < this.roadLeft.length; idx++) {
                // Indices 0–11 and 17 are loaded into roadLeft; 12–15 stay null; 16 is allocated,
                // but its pixels go into backTiles[0].
                if (idx >= 12 && idx != 17) {
                    if (idx == 16) {
                        this.roadLeft[idx] = new short[1024];
                        this.backTiles[0] = new short[1024];
                        loadSheet("/g.s", this.scaleSteps[0], this.scaleSteps[idx], this.backTiles, 0, 1, 32, 0, false, true);
                    }
                } else {
                    this.roadLeft[idx] = new short[1024];
                    // Each 1024-entry slot holds one 32-wide frame, so a sheet taller than 32 rows
                    // overflows it and is caught inside loadSheet.
                    loadSheet("/g.s", this.scaleSteps[0], this.scaleSteps[idx], this.roadLeft, idx, 1, 32, 0, false, true);
                }
            }
            System.gc();
            int[] sheetOffsets = {167, 907, 1311};
            // Each entry is {width, height}; sprite arrays are sized as their product.
            this.kindSizes = new byte[9][];
            this.kindSizes[0] = new byte[]
                    {
                        11, 23
                    };
            this.kindSizes[1] = new byte[]
                    {
                        9, 23
                    };
            this.kindSizes[2] = new byte[]
                    {
                        12, 23
                    };
            this.kindSizes[3] = new byte[]
                    {
                        21, 83
                    };
            this.kindSizes[4] = new byte[]
                    {
                        21, 83
                    };
            this.kindSizes[5] = new byte[]
                    {
                        21, 83
                    };
            this.kindSizes[6] = new byte[]
                    {
                        23, 67
                    };
            this.kindSizes[7] = new byte[]
                    {
                        58, 59
                    };
            this.kindSizes[8] = new byte[]
                    {
                        10, 10
                    };
            this.carSprites = new short[6][];
            for (int idx = 0; idx < this.carSprites.length; idx++) {
                // Only the first six kinds are car sprites; kinds 6–8 serve bank frames and
                // bodies.
                this.carSprites[idx] = new short[this.kindSizes[idx][0] * this.kindSizes[idx][1]];
            }
            short[][] carSheet = new short[1][];
            loadSheet("/h.s", sheetOffsets[0], sheetOffsets[0], carSheet, 0, 1, -1, 0, true, false);
            int stride = 32;
            copyStrided(carSheet[0], this.carSprites[0], 0, this.kindSizes[0][0], -1, this.kindSizes[0][0], stride);
            copyStrided(carSheet[0], this.carSprites[1], this.kindSizes[0][0], this.kindSizes[1][0], -1, this.kindSizes[1][0], stride);
            // Each kind's source column is the sum of the earlier widths: 0, 11, then 11 + 9 = 20.
            copyStrided(carSheet[0], this.carSprites[2], this.kindSizes[0][0] + this.kindSizes[1][0], this.kindSizes[2][0], -1, this.kindSizes[2][0], stride);
            short[][] carSheetClear = null;
            System.gc();
            loadFrameSprites();
            this.bulletSprites = new short[4][0];
            for (int slot = 0; slot < this.bulletSprites.length; slot++) {
                this.bulletSprites[slot] = new short[100];
            }
            short[][] bulletSheet = new short[1][];
            loadSheet("/h.s", sheetOffsets[0], sheetOffsets[1], bulletSheet, 0, 1, -1, 0, true, false);
            int bulletStride = 40;
            // Four 10x10 frames across a 40-wide sheet, at columns 0, 10, 20 and 30.
            copyStrided(bulletSheet[0], this.bulletSprites[0], 0, 10, -1, 10, bulletStride);
            copyStrided(bulletSheet[0], this.bulletSprites[1], 10, 10, -1, 10, bulletStride);
            copyStrided(bulletSheet[0], this.bulletSprites[2], 20, 10, -1, 10, bulletStride);
            copyStrided(bulletSheet[0], this.bulletSprites[3], 30, 10, -1, 10, bulletStride);
            short[][] bulletSheetClear = null;
            this.bodyPixels = new short[3][];
            short[][] bodySheet = new short[1][];
            int bodyStride = 30;
            for (int k = 0; k < this.bodyPixels.length; k++) {
                this.bodyPixels[k] = new short[this.kindSizes[8][0] * this.kindSizes[8][1]];
            }
            loadSheet("h.s", sheetOffsets[0], sheetOffsets[2], bodySheet, 0, 1, -1, 0, true, false);
            // Bodies are taken in reverse: slot 0 from column 20, slot 1 from 10, slot 2 from 0.
            copyStrided(bodySheet[0], this.bodyPixels[0], this.kindSizes[8][0] + this.kindSizes[8][0], this.kindSizes[8][0], -1, this.kindSizes[8][0], bodyStride);
            copyStrided(bodySheet[0], this.bodyPixels[1], this.kindSizes[8][0], this.kindSizes[8][0], -1, this.kindSizes[8][0], bodyStride);
            copyStrided(bodySheet[0], this.bodyPixels[2], 0, this.kindSizes[8][0], -1, this.kindSizes[8][0], bodyStride);
            short[][] bodySheetClear = null;
            System.gc();
            short[][] slotSheet = new short[1][];
            loadSheet("/s.s", 17, 17, slotSheet, 0, 1, -1, 0, true, false);
            copyStrided(slotSheet[0], this.carSprites[3], 0, this.kindSizes[3][0], -1, this.kindSizes[3][0], this.kindSizes[3][0]);
            // Loops over the source length, so the sheet must not exceed 21*83 = 1743 pixels, the
            // size of carSprites[4] and [5].
            for (int k = 0; k < slotSheet[0].length; k++) {
                this.carSprites[4][k] = slotSheet[0][k];
                this.carSprites[5][k] = slotSheet[0][k];
                // Only pixels whose top nibble is fully set are tinted; others are copied
                // unchanged into both variants.
                if ((slotSheet[0][k] & 0xF000) == 61440) {
                    this.carSprites[4][k] = tintColor(this.carSprites[4][k], 90, 90, 170);
                    this.carSprites[5][k] = tintColor(this.carSprites[5][k], 200, 60, 70);
                }
            }
            short[][] slotSheetClear = null;
            System.gc();
            buildTrigTables();
            allocSlotData();
            System.gc();
            this.enemyPositions = new short[104];
            buildSpanRows(12, 280, 32);
            this.enemyTypes = new short[104];
            this.carX = new short[104];
            this.carY = new byte[104];
            this.bodyPolygon = new int[2][4];
            this.bodyPolygon[0][0] = 0;
            // Row 0 holds x and row 1 y of four corners of a full-width rectangle; e.g. barHeight
            // 10, bottomMargin 0, screenHeight 208 spans y 46 to 197.
            this.bodyPolygon[1][0] = 36 + this.barHeight;
            this.bodyPolygon[0][1] = this.viewWidth;
            this.bodyPolygon[1][1] = 36 + this.barHeight;
            this.bodyPolygon[0][2] = this.viewWidth;
            this.bodyPolygon[1][2] = this.screenHeight - this.bottomMargin - this.barHeight - 1;
            this.bodyPolygon[0][3] = 0;
            this.bodyPolygon[1][3] = this.screenHeight - this.bottomMargin - this.barHeight - 1;
            initAssets();
            System.gc();
            // Reallocated last, after the earlier collections have freed the temporary sheets.
            this.angleTable = new short[20384];
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    
    private void loadFrameSprites() {
        short[][] sheet = new short[1][];
        // Five 23-wide frames side by side: 5 * 23 = 115.
        int stride = 115;
        this.bankFrames = new short[2][][];
        this.bankFrames[0] = new short[5][];
        this.bankFrames[1] = new short[4][];
        for (int k = 0; k < 5; k++)
        {
            this.bankFrames[0][k] = new short[this.kindSizes[6][0] * this.kindSizes[6][1]];
            if (k < 4)
            {
                this.bankFrames[1][k] = new short[this.kindSizes[7][0] * this.kindSizes[7][1]];
            }
        }
        loadSheet("/f.s", 197, 197, sheet, 0, 1, -1, 0, true, false);
        copyStrided(sheet[0], this.bankFrames[0][0], 0, this.kindSizes[6][0], -1, this.kindSizes[6][0], stride);
        copyStrided(sheet[0], this.bankFrames[0][1], this.kindSizes[6][0], this.kindSizes[6][0], -1, this.kindSizes[6][0], stride);
        copyStrided(sheet[0], this.bankFrames[0][2], this.kindSizes[6][0] * 2, this.kindSizes[6][0], -1, this.kindSizes[6][0], stride);
        copyStrided(sheet[0], this.bankFrames[0][3], this.kindSizes[6][0] * 3, this.kindSizes[6][0], -1, this.kindSizes[6][0], stride);
        copyStrided(sheet[0], this.bankFrames[0][4], this.kindSizes[6][0] * 4, this.kindSizes[6][0], -1, this.kindSizes[6][0], stride);
        short[][] sheetClear = null;
        short[][] sheet2 = new short[1][];
        loadSheet("/wf.s", 169, 169, sheet2, 0, 1, -1, 0, true, false);
        // Four 58-wide frames side by side: 4 * 58 = 232.
        int stride1 = 232;
        copyStrided(sheet2[0], this.bankFrames[1][0], 0, this.kindSizes[7][0], -1, this.kindSizes[7][0], stride1);
        copyStrided(sheet2[0], this.bankFrames[1][1], this.kindSizes[7][0], this.kindSizes[7][0], -1, this.kindSizes[7][0], stride1);
        copyStrided(sheet2[0], this.bankFrames[1][2], this.kindSizes[7][0] * 2, this.kindSizes[7][0], -1, this.kindSizes[7][0], stride1);
        copyStrided(sheet2[0], this.bankFrames[1][3], this.kindSizes[7][0] * 3, this.kindSizes[7][0], -1, this.kindSizes[7][0], stride1);
        short[][] sheet3 = null;
    }
    
    private void allocSlotData()
    {
        this.dashSprites = new short[5][];
    }
    
    private void setSlotData(byte slot, short x, short y, int value)
    {
        // Needs allocSlotData first; slot must be 0–4.
        this.dashSprites[slot] = new short[18];
        this.dashSprites[slot][0] = x;
        this.dashSprites[slot][1] = y;
        // Casts truncate to 16 bits, so centre, value and angle must fit in a short.
        this.dashSprites[slot][2] = (short)this.centerX;
        this.dashSprites[slot][3] = (short)this.centerY;
        // Entries 4 and 5 start equal to 0 and 1.
        this.dashSprites[slot][4] = x;
        this.dashSprites[slot][5] = y;
        this.dashSprites[slot][16] = (short)value;
        this.dashSprites[slot][17] = (short)this.angle;
    }
}
