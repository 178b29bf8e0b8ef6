import com.nokia.mid.ui.FullCanvas;

/**
 * This is a full-screen canvas from the Nokia UI API, and it also runs as a Runnable.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    private int angle = 0;
    private int viewWidth;
    private int screenHeight;
    private int scrollOffset = 0;
    private int scrollStep = 0;
    private short frameIndex;
    private byte level;
    private byte pendingState;
    private short cameraX;
    private short offsetY;
    private short distance;
    private byte blinkState;
    private byte moveState;
    private byte bottomMargin;
    private short animFrame;
    public int tick;
    public byte actionLock;
    private byte fadeLevel2;
    private byte dirSign;
    private byte hitType;
    private byte fireHeld;
    private int levelTime;
    public int progress;
    public int[] tileTypes;
    public short[] angleTable;
    public short[][] bonusTable;
    public byte[] levelUnlocked;
    public byte[] animTimer2;
    public byte[] cellRevealed;
    public byte[] animFrames;
    public byte[] animStates;
    public byte count;
    public byte[] elementKinds;
    public short[] cellPosition;
    public short[] drawOrder;
    public short[] enemyDir;
    public short[][] entityPos;
    public int[][] bestTimes;
    private byte[] cycles;
    private byte[] cornerCodes;
    private byte phase;
    public short[] cellLookup;
    public short[] depths;
    public short[] itemFrames;
    public byte objectCount;
    public short[] elementSlot;
    public byte[][] menuShapes;
    public byte[][] buttonShapes;
    public short[][][] sheetFrames;
    public short[][] buttonPixels;
    public short[][] levelGrids;
    public short[][] elementStates;
    public long[] entityTimestamps;
    private byte[] elementModes;
    private byte selectedSprite;
    private int[][] bodyPolygon;
    private byte[][] dirTable;
    private long elapsedMs;
    private int difficulty2;
    private boolean paused;
    private byte attemptCount = 0;
    private byte[] mapTiles;
    private byte[][] directionOffsets;
    private byte spriteWidth;
    private byte spriteHeight;
    private byte[][] levelData;
    private String titleText;
    private long deadlineMs;
    private byte finishFlag;
    private byte alarmState;
    private byte[][] tileRows;
    private short[][] digitPixels;
    private byte[][] digitSizes;
    private boolean gameOver;
    private long bonusEndTime;
    private byte flashTicks;
    private byte flashDir;
    private byte[] directionTable;
    private boolean bonusActive;
    private static short[] bitmapData;

    /**
     * In updateClockText this is the y of the top edge of the body polygon.
     */
    private static final int BOTTOM_PANEL_HEIGHT = 36;

    private void loadGraphics() {
        int col = 0;
        int row = 0;
        menuShapes = new byte[6][];
        menuShapes[0] = new byte[]{35, 67};
        menuShapes[1] = new byte[]{31, 67};
        menuShapes[2] = new byte[]{33, 65};
        menuShapes[3] = new byte[]{33, 65};
        menuShapes[4] = new byte[]{40, 64};
        menuShapes[5] = new byte[]{12, 11};
        byte[][] frameSizes = new byte[5][];
        frameSizes[0] = new byte[]{35, 32};
        frameSizes[1] = new byte[]{31, 32};
        frameSizes[2] = new byte[]{33, 65};
        frameSizes[3] = new byte[]{33, 65};
        frameSizes[4] = new byte[]{12, 11};
        buttonShapes = new byte[8][];
        buttonShapes[0] = new byte[]{19, 38};
        buttonShapes[1] = new byte[]{26, 38};
        buttonShapes[2] = new byte[]{26, 38};
        buttonShapes[3] = new byte[]{17, 38};
        buttonShapes[4] = new byte[]{22, 38};
        buttonShapes[5] = new byte[]{20, 38};
        buttonShapes[6] = new byte[]{17, 38};
        buttonShapes[7] = new byte[]{13, 38};
        digitSizes = new byte[28][];
        digitSizes[0] = new byte[]{15, 8};
        digitSizes[1] = new byte[]{13, 9};
        digitSizes[2] = new byte[]{14, 8};
        digitSizes[3] = new byte[]{14, 8};
        digitSizes[4] = new byte[]{15, 8};
        digitSizes[5] = new byte[]{13, 9};
        digitSizes[6] = new byte[]{14, 8};
        digitSizes[7] = new byte[]{14, 8};
        digitSizes[8] = new byte[]{16, 10};
        digitSizes[9] = new byte[]{17, 11};
        digitSizes[10] = new byte[]{17, 11};
        digitSizes[11] = new byte[]{17, 11};
        digitSizes[12] = new byte[]{14, 7};
        digitSizes[13] = new byte[]{12, 7};
        digitSizes[14] = new byte[]{12, 7};
        digitSizes[15] = new byte[]{13, 8};
        digitSizes[16] = new byte[]{14, 7};
        digitSizes[17] = new byte[]{12, 7};
        digitSizes[18] = new byte[]{12, 7};
        digitSizes[19] = new byte[]{13, 8};
        digitSizes[20] = new byte[]{17, 11};
        digitSizes[21] = new byte[]{18, 11};
        digitSizes[22] = new byte[]{14, 10};
        digitSizes[23] = new byte[]{12, 8};
        digitSizes[24] = new byte[]{13, 7};
        digitSizes[25] = new byte[]{13, 7};
        digitSizes[26] = new byte[]{17, 11};
        digitSizes[27] = new byte[]{17, 11};
        bitmapData = new short[684];
        short[][] sheet = new short[1][];
        loadSheet("/e.s", 59, 59, sheet, 0, 1, -1, 0, true, false);
        // Every offset below has the form rowStride * row + column into sheet[0]. They only hold
        // if loadSheet fills sheet[0] with rows exactly 264 pixels wide.
        int rowStride = 264;
        sheetFrames = new short[4][][];
        for (int set = 0; set < 4; set++) {
            sheetFrames[set] = new short[6][];
            for (int frame = 0; frame < 5; frame++) {
                // the fifth size goes to slot 5; slot 4 stays empty
                sheetFrames[set][frame < 4 ? frame : 5] = new short[frameSizes[frame][0] * frameSizes[frame][1]];
            }
        }
        buttonPixels = new short[8][];
        for (int k = 0; k < buttonPixels.length; k++) {
            buttonPixels[k] = new short[1254];
        }
        digitPixels = new short[digitSizes.length][];
        // 40 * (64 - 11) = 2120 pixels, so the copy below takes 53 rows of 40 starting at row 12,
        // column 209.
        levelGrids = new short[1][menuShapes[4][0] * (menuShapes[4][1] - menuShapes[5][1])];
        copyStrided(sheet[0], levelGrids[0], rowStride * 12 + 209, 40, -1, 40, rowStride);
        // bitmapData is static, so it is shared by every instance. 684 = 18 * 38, giving 38 rows
        // of 18 pixels from row 31, column 191.
        copyStrided(sheet[0], bitmapData, rowStride * 31 + 191, 18, -1, 18, rowStride);
        digitPixels[0] = new short[digitSizes[0][0] * digitSizes[0][1]];
        digitPixels[1] = new short[digitSizes[1][0] * digitSizes[1][1]];
        digitPixels[2] = new short[digitSizes[2][0] * digitSizes[2][1]];
        digitPixels[3] = new short[digitSizes[3][0] * digitSizes[3][1]];
        digitPixels[12] = new short[digitSizes[12][0] * digitSizes[12][1]];
        digitPixels[13] = new short[digitSizes[13][0] * digitSizes[13][1]];
        digitPixels[14] = new short[digitSizes[14][0] * digitSizes[14][1]];
        digitPixels[15] = new short[digitSizes[15][0] * digitSizes[15][1]];
        digitPixels[23] = new short[digitSizes[23][0] * digitSizes[23][1]];
        digitPixels[24] = new short[digitSizes[24][0] * digitSizes[24][1]];
        // Each set fills its frames from a different column of the same sheet rows. Set 0 fills
        // slots 0 to 3 and 5; slot 4 is never allocated and stays null.
        copyStrided(sheet[0], sheetFrames[0][0], rowStride * 70, 31, 32, 35, rowStride);
        copyStrided(sheet[0], sheetFrames[0][1], rowStride * 70 + 33, 32, 31, 31, rowStride);
        copyStrided(sheet[0], sheetFrames[0][2], 0, 26, -1, 33, rowStride);
        copyStrided(sheet[0], sheetFrames[0][3], 105, 26, -1, 33, rowStride);
        // Slot 5 is 12 x 11, so rows -1 copies 11 rows of 12 pixels.
        copyStrided(sheet[0], sheetFrames[0][5], 209, 12, -1, 12, rowStride);
        // Each glyph copies its full width per row with rows -1, so the row count comes from its
        // height in digitSizes. Glyphs are split into three groups between the frame sets, and
        // together they fill all 28 slots.
        copyStrided(sheet[0], digitPixels[0], rowStride * 102 + 71, digitSizes[0][0], -1, digitSizes[0][0], rowStride);
        copyStrided(sheet[0], digitPixels[1], rowStride * 102 + 86, digitSizes[1][0], -1, digitSizes[1][0], rowStride);
        copyStrided(sheet[0], digitPixels[2], rowStride * 102 + 99, digitSizes[2][0], -1, digitSizes[2][0], rowStride);
        copyStrided(sheet[0], digitPixels[3], rowStride * 102 + 114, digitSizes[3][0], -1, digitSizes[3][0], rowStride);
        copyStrided(sheet[0], digitPixels[12], rowStride * 13 + 249, digitSizes[12][0], -1, digitSizes[12][0], rowStride);
        copyStrided(sheet[0], digitPixels[13], rowStride * 21 + 249, digitSizes[13][0], -1, digitSizes[13][0], rowStride);
        copyStrided(sheet[0], digitPixels[14], rowStride * 29 + 249, digitSizes[14][0], -1, digitSizes[14][0], rowStride);
        copyStrided(sheet[0], digitPixels[15], rowStride * 38 + 249, digitSizes[15][0], -1, digitSizes[15][0], rowStride);
        copyStrided(sheet[0], digitPixels[23], rowStride * 111 + 250, digitSizes[23][0], -1, digitSizes[23][0], rowStride);
        copyStrided(sheet[0], digitPixels[24], rowStride * 105 + 234, digitSizes[24][0], -1, digitSizes[24][0], rowStride);
        digitPixels[4] = new short[digitSizes[4][0] * digitSizes[4][1]];
        digitPixels[5] = new short[digitSizes[5][0] * digitSizes[5][1]];
        digitPixels[6] = new short[digitSizes[6][0] * digitSizes[6][1]];
        digitPixels[7] = new short[digitSizes[7][0] * digitSizes[7][1]];
        digitPixels[16] = new short[digitSizes[16][0] * digitSizes[16][1]];
        digitPixels[17] = new short[digitSizes[17][0] * digitSizes[17][1]];
        digitPixels[18] = new short[digitSizes[18][0] * digitSizes[18][1]];
        digitPixels[19] = new short[digitSizes[19][0] * digitSizes[19][1]];
        digitPixels[25] = new short[digitSizes[25][0] * digitSizes[25][1]];
        copyStrided(sheet[0], sheetFrames[1][0], rowStride * 70 + 65, 31, 32, 35, rowStride);
        copyStrided(sheet[0], sheetFrames[1][1], rowStride * 70 + 97, 31, 32, 31, rowStride);
        copyStrided(sheet[0], sheetFrames[1][2], 26, 26, -1, 33, rowStride);
        copyStrided(sheet[0], sheetFrames[1][3], 131, 26, -1, 33, rowStride);
        copyStrided(sheet[0], sheetFrames[1][5], 225, 12, -1, 12, rowStride);
        copyStrided(sheet[0], digitPixels[4], rowStride * 112 + 72, digitSizes[4][0], -1, digitSizes[4][0], rowStride);
        copyStrided(sheet[0], digitPixels[5], rowStride * 111 + 89, digitSizes[5][0], -1, digitSizes[5][0], rowStride);
        copyStrided(sheet[0], digitPixels[6], rowStride * 112 + 103, digitSizes[6][0], -1, digitSizes[6][0], rowStride);
        copyStrided(sheet[0], digitPixels[7], rowStride * 112 + 119, digitSizes[7][0], -1, digitSizes[7][0], rowStride);
        copyStrided(sheet[0], digitPixels[16], rowStride * 47 + 249, digitSizes[16][0], -1, digitSizes[16][0], rowStride);
        copyStrided(sheet[0], digitPixels[17], rowStride * 55 + 249, digitSizes[17][0], -1, digitSizes[17][0], rowStride);
        copyStrided(sheet[0], digitPixels[18], rowStride * 63 + 249, digitSizes[18][0], -1, digitSizes[18][0], rowStride);
        copyStrided(sheet[0], digitPixels[19], rowStride * 103 + 249, digitSizes[19][0], -1, digitSizes[19][0], rowStride);
        copyStrided(sheet[0], digitPixels[25], rowStride * 113 + 234, digitSizes[25][0], -1, digitSizes[25][0], rowStride);
        digitPixels[8] = new short[digitSizes[8][0] * digitSizes[8][1]];
        digitPixels[9] = new short[digitSizes[9][0] * digitSizes[9][1]];
        digitPixels[10] = new short[digitSizes[10][0] * digitSizes[10][1]];
        digitPixels[11] = new short[digitSizes[11][0] * digitSizes[11][1]];
        digitPixels[20] = new short[digitSizes[20][0] * digitSizes[20][1]];
        digitPixels[21] = new short[digitSizes[21][0] * digitSizes[21][1]];
        digitPixels[22] = new short[digitSizes[22][0] * digitSizes[22][1]];
        digitPixels[26] = new short[digitSizes[26][0] * digitSizes[26][1]];
        digitPixels[27] = new short[digitSizes[27][0] * digitSizes[27][1]];
        copyStrided(sheet[0], sheetFrames[2][0], rowStride * 70 + 192, 31, 32, 35, rowStride);
        copyStrided(sheet[0], sheetFrames[2][1], rowStride * 70 + 224, 31, 32, 31, rowStride);
        copyStrided(sheet[0], sheetFrames[2][2], 78, 26, -1, 33, rowStride);
        copyStrided(sheet[0], sheetFrames[2][3], 181, 26, -1, 33, rowStride);
        copyStrided(sheet[0], sheetFrames[2][5], 252, 12, -1, 12, rowStride);
        copyStrided(sheet[0], digitPixels[8], rowStride * 104 + 1, digitSizes[8][0], -1, digitSizes[8][0], rowStride);
        copyStrided(sheet[0], digitPixels[9], rowStride * 104 + 18, digitSizes[9][0], -1, digitSizes[9][0], rowStride);
        copyStrided(sheet[0], digitPixels[10], rowStride * 104 + 36, digitSizes[10][0], -1, digitSizes[10][0], rowStride);
        copyStrided(sheet[0], digitPixels[11], rowStride * 104 + 54, digitSizes[11][0], -1, digitSizes[11][0], rowStride);
        copyStrided(sheet[0], digitPixels[20], rowStride * 108 + 143, digitSizes[20][0], -1, digitSizes[20][0], rowStride);
        copyStrided(sheet[0], digitPixels[21], rowStride * 108 + 162, digitSizes[21][0], -1, digitSizes[21][0], rowStride);
        copyStrided(sheet[0], digitPixels[22], rowStride * 108 + 183, digitSizes[22][0], -1, digitSizes[22][0], rowStride);
        copyStrided(sheet[0], digitPixels[26], rowStride * 108 + 215, digitSizes[26][0], -1, digitSizes[26][0], rowStride);
        copyStrided(sheet[0], digitPixels[27], rowStride * 108 + 197, digitSizes[27][0], -1, digitSizes[27][0], rowStride);
        copyStrided(sheet[0], sheetFrames[3][0], rowStride * 70 + 128, 31, 32, 35, rowStride);
        copyStrided(sheet[0], sheetFrames[3][1], rowStride * 70 + 161, 30, 32, 31, rowStride);
        copyStrided(sheet[0], sheetFrames[3][2], 52, 26, -1, 33, rowStride);
        copyStrided(sheet[0], sheetFrames[3][3], 156, 26, -1, 33, rowStride);
        copyStrided(sheet[0], sheetFrames[3][5], 238, 12, -1, 12, rowStride);
        short[] buffer0 = new short[1254];
        // 1254 is 33 * 38: a 33-wide, 38-row slot. The button's own width, here 19, is copied into
        // the left part of each row.
        copyStrided(sheet[0], buffer0, rowStride * 31, buttonShapes[0][0], -1, 33, rowStride);
        // The staging buffer is zero wherever copyStrided did not write, and zero never passes the
        // mask. Only the opaque button pixels reach buttonPixels[0]; the rest of that 33 x 38 slot
        // stays zero.
        copyMaskedPixels(buffer0, buttonPixels[0], 0, 0, 33, 33, 1254);
        // Dropping each staging buffer before allocating the next lets the garbage collector
        // reclaim it. With a new 1254-entry buffer per button, this keeps only one buffer alive at
        // a time.
        buffer0 = null;
        short[] buffer1 = new short[1254];
        copyStrided(sheet[0], buffer1, rowStride * 31 + 19, buttonShapes[1][0], -1, 33, rowStride);
        copyMaskedPixels(buffer1, buttonPixels[1], 0, 0, 33, 33, 1254);
        buffer1 = null;
        short[] buffer2 = new short[1254];
        copyStrided(sheet[0], buffer2, rowStride * 31 + 45, buttonShapes[2][0], -1, 33, rowStride);
        copyMaskedPixels(buffer2, buttonPixels[2], 0, 0, 33, 33, 1254);
        buffer2 = null;
        short[] buffer3 = new short[1254];
        copyStrided(sheet[0], buffer3, rowStride * 31 + 71, buttonShapes[3][0], -1, 33, rowStride);
        copyMaskedPixels(buffer3, buttonPixels[3], 0, 0, 33, 33, 1254);
        buffer3 = null;
        short[] buffer4 = new short[1254];
        copyStrided(sheet[0], buffer4, rowStride * 31 + 89, buttonShapes[4][0], -1, 33, rowStride);
        copyMaskedPixels(buffer4, buttonPixels[4], 0, 0, 33, 33, 1254);
        buffer4 = null;
        short[] buffer5 = new short[1254];
        copyStrided(sheet[0], buffer5, rowStride * 31 + 113, buttonShapes[5][0], -1, 33, rowStride);
        copyMaskedPixels(buffer5, buttonPixels[5], 0, 0, 33, 33, 1254);
        buffer5 = null;
        short[] buffer6 = new short[1254];
        copyStrided(sheet[0], buffer6, rowStride * 31 + 137, buttonShapes[6][0], -1, 33, rowStride);
        copyMaskedPixels(buffer6, buttonPixels[6], 0, 0, 33, 33, 1254);
        buffer6 = null;
        short[] buffer7 = new short[1254];
        copyStrided(sheet[0], buffer7, rowStride * 31 + 163, buttonShapes[7][0], -1, 33, rowStride);
        copyMaskedPixels(buffer7, buttonPixels[7], 0, 0, 33, 33, 1254);
        buffer7 = null;
        frameSizes = (byte[][]) null;
        // Releasing the whole sheet lets the garbage collector reclaim it. Everything used later
        // has already been copied out.
        sheet = (short[][]) null;
        spriteWidth = 38;
        spriteHeight = 38;
        selectedSprite = -1;
    }

    // copies only the pixels whose top four bits are all set
    private void copyMaskedPixels(short[] src, short[] dst, int srcOff, int dstOff, int width, int dstStride, int length) {
        int x = 0;
        int rowOff = 0;
        int row = 0;
        for (int k = 0; k < length; k++) {
            int srcIndex = srcOff + k;
            if ((src[srcIndex] & 0xf000) == 61440) {
                dst[dstOff + x + rowOff] = src[srcIndex];
            }
            if (++x == width) {
                x = 0;
                rowOff += dstStride;
            }
        }
    }

    public void releaseAngleTable() {
        angleTable = null;
        releaseGraphics();
    }

    private void clearResources() {
        // Counts are zeroed together with the arrays, so loops bounded by count or objectCount,
        // such as initObjectStats, run zero times instead of touching released arrays.
        count = 0;
        objectCount = 0;
        phase = 0;
        cellLookup = null;
        tileTypes = null;
        directionTable = null;
        cornerCodes = null;
        cycles = null;
        animTimer2 = null;
        cellRevealed = null;
        animFrames = null;
        animStates = null;
        elementKinds = null;
        cellPosition = null;
        drawOrder = null;
        enemyDir = null;
        entityPos = (short[][]) null;
        bestTimes = (int[][]) null;
        elementStates = (short[][]) null;
        elementSlot = null;
        entityTimestamps = null;
        elementModes = null;
        directionOffsets = (byte[][]) null;
        mapTiles = null;
        depths = null;
        itemFrames = null;
    }

    public void resetState() {
        scrollOffset = 0;
        scrollStep = 0;
        dirSign = 0;
        fadeLevel2 = 0;
        hitType = 0;
        fireHeld = 0;
        animFrame = 0;
        angle = 0;
        frameIndex = 0;
        difficulty2 = 0;
        // actionLock, flashDir and bonusEndTime restart at -1, not 0. Any code that tests them
        // must treat -1 as their reset value.
        actionLock = -1;
        paused = false;
        moveState = 0;
        bonusEndTime = -1L;
        gameOver = false;
        // elapsedMs holds the wall-clock time at reset, not a duration.
        elapsedMs = System.currentTimeMillis();
        distance = 0;
        offsetY = 0;
        blinkState = 0;
        alarmState = 0;
        finishFlag = 0;
        flashTicks = 0;
        flashDir = -1;
        bonusActive = false;
    }

    private void updateClockText() {
        // Four corners, in order, of a full-width rectangle from y = BOTTOM_PANEL_HEIGHT down to
        // screenHeight - bottomMargin. bodyPolygon must already be at least 2 x 4.
        bodyPolygon[0][0] = 0;
        bodyPolygon[1][0] = BOTTOM_PANEL_HEIGHT;
        bodyPolygon[0][1] = viewWidth;
        bodyPolygon[1][1] = BOTTOM_PANEL_HEIGHT;
        bodyPolygon[0][2] = viewWidth;
        bodyPolygon[1][2] = screenHeight - bottomMargin;
        bodyPolygon[0][3] = 0;
        bodyPolygon[1][3] = screenHeight - bottomMargin;
        // The rows are rebuilt on every call, so digits written by an earlier call never leak into
        // this one.
        dirTable = new byte[][] {
                new byte[] { 6, 0, 12, 4, 42, 19, 8, 12, 4, 28, 42, 30, 28,
                        30, 30, 28, 30, 30 },
                new byte[] { 11, 4, 21, 4, 11, 42, 2, 14, 12, 15, 11, 4, 19, 4 },
                new byte[] { 4, 13, 4, 12, 24, 18 },
                new byte[] { 4, 11, 4, 12, 4, 13, 19, 18 }, new byte[] { 18, 2,
                        14, 17, 4 },
                new byte[] { 11, 4, 21, 4, 11, 42 },
                new byte[] { 12, 8, 18, 18, 8, 14, 13, 42, 5, 0, 8, 11, 4, 3 } };
        // The time comes from difficulty2 while attemptCount is below 6 and from deadlineMs
        // otherwise. Both are taken as milliseconds and cut to whole seconds.
        int d = (int) ((attemptCount < 6 ? difficulty2 : deadlineMs) / 1000L);
        // writes hours, minutes and seconds as glyph indices into the first row
        for (int i = 0, j = 0, p = 3600; i < 3; p /= 60, i++) {
            if (i == 0) {
                // Hours get one glyph, so 10 hours or more shows only the last digit. For example,
                // 36000 seconds displays hour 0.
                dirTable[0][11 + j] = (byte) (30 + ((d / p) % 10));
                j += 2;
            } else {
                dirTable[0][11 + j] = (byte) (30 + ((d / p) / 10));
                dirTable[0][11 + j + 1] = (byte) (30 + ((d / p) % 10));
                j += 3;
            }
            d = d % p;
        }
    }

    private void releaseLevelData() {
        dirTable = (byte[][]) null;
        // levelData and titleText are released only when attemptCount is exactly 6; otherwise they
        // survive this call.
        if (attemptCount == 6) {
            levelData = (byte[][]) null;
            titleText = null;
        }
    }

    private void releaseTileRows() {
        bonusTable = (short[][]) null;
        tileRows = (byte[][]) null;
        levelUnlocked = null;
        // level and pendingState are set to -1, not 0, along with the released tables.
        level = -1;
        pendingState = -1;
    }

    // rows == -1 fills the whole destination
    private void copyStrided(short[] src, short[] dst, int srcOff, int blockW, int rows, int dstStride, int srcStride) {
        int x = 0;
        int srcRow = 0;
        int dstRow = 0;
        int k = 0;
        int total;
        if (rows == -1) {
            // With rows == -1 the row count is dst.length / dstStride, truncated. For a 33 x 65
            // frame with blockW 26, this gives 65 rows of 26 pixels, and the last 7 columns of
            // each row keep their zeros.
            total = dst.length / dstStride * blockW;
        } else {
            total = blockW * rows;
        }
        for (int w = 0; w < total; w++) {
            dst[x + dstRow] = src[srcOff + x + srcRow];
            if (++x == blockW) {
                x = 0;
                srcRow += srcStride;
                dstRow += dstStride;
            }
        }
    }

    private void initObjectStats() {
        // Kinds 0 to 3 get their own values in slots 0 to 3 and 14. Any other kind leaves those
        // slots at 0 but still gets the common fields below.
        elementStates = new short[objectCount][16];
        for (int k = 0; k < objectCount; k++) {
            switch (elementKinds[elementSlot[k]]) {
            case 0:
                elementStates[k][0] = 60;
                elementStates[k][1] = 20;
                elementStates[k][2] = 20;
                elementStates[k][3] = 50;
                elementStates[k][14] = 40;
                break;
            case 1:
                elementStates[k][0] = 60;
                elementStates[k][1] = 25;
                elementStates[k][2] = 20;
                elementStates[k][3] = 50;
                elementStates[k][14] = 60;
                break;
            case 2:
                elementStates[k][0] = 60;
                elementStates[k][1] = 30;
                elementStates[k][2] = 20;
                elementStates[k][3] = 40;
                elementStates[k][14] = 80;
                break;
            case 3:
                elementStates[k][0] = 1000;
                elementStates[k][1] = 40;
                elementStates[k][2] = 25;
                elementStates[k][3] = 30;
                elementStates[k][14] = 100;
                break;
            default:
                break;
            }
            // The current wall-clock second modulo 4 gives a starting value from 0 to 3. It
            // differs between objects only if the loop crosses a second boundary.
            elementStates[k][4] = (byte) (System.currentTimeMillis() / 1000L % 4L);
            elementStates[k][5] = -1;
            elementStates[k][6] = -1;
            elementStates[k][8] = -1;
            elementStates[k][15] = -1;
            // This reads directionTable and entityPos, both of which clearResources nulls. Those
            // arrays must be rebuilt before this runs, or it throws a NullPointerException.
            elementStates[k][12] = (short) directionTable[tileIndexAt(
                    entityPos[0][elementSlot[k]], entityPos[1][elementSlot[k]])];
        }

        // These are four diagonal offsets of ±50, in the order (+,+), (+,-), (-,-), (-,+).
        directionOffsets = new byte[4][2];
        directionOffsets[0][0] = 50;
        directionOffsets[0][1] = 50;
        directionOffsets[1][0] = 50;
        directionOffsets[1][1] = -50;
        directionOffsets[2][0] = -50;
        directionOffsets[2][1] = -50;
        directionOffsets[3][0] = -50;
        directionOffsets[3][1] = 50;
    }
}
