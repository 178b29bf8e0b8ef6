import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameCanvas extends FullCanvas implements Runnable {
    public int canvasHeight;
    private int startHeading = 0;
    private int frameTick;
    private int startX = 0;
    private int startY = 0;
    private byte[] dataBuf;
    private short savedCell;
    private byte level;
    private short slotPoints;
    private short rowCount;
    private short cameraX;
    private long lastTickTime;
    private int frameCount;
    private byte pendingAction;
    private byte colorMode;
    private byte inputState;
    private short startCell;
    public int spriteWidth;
    public int spriteHeight;
    public byte actionLock;
    private byte fadeLevel2;
    private byte dirSign;
    private byte hitType;
    private int idleTicks;
    public int mapWidth;
    public int mapHeight;
    public byte colorIndex;
    public int[] tileTypes;
    public short[] angleTable;
    public short[][] roadLeft;
    public short[][] backTiles;
    public byte[] levelUnlocked;
    public short[] enemyTypes;
    public short[] carX;
    public byte[] animTimer2;
    public byte[] cellRevealed;
    public byte[] animFrames;
    public byte[] animStates;
    public byte elementCount;
    public byte[] elementKinds;
    public short[] cellPosition;
    public short[] drawOrder;
    public short[] enemyDir;
    public short[][] entityPos;
    public int[][] bestTimes;
    private byte[] frameIndices;
    private byte[] pieceIds;
    private byte[] pitchOrder;
    private byte[] dashOrder;
    private byte pieceCount;
    public short[] cellLookup;
    public short[] depths;
    public short[] itemFrames;
    public byte cameraMode;
    public short[] elementSlot;
    public short[][][] ghostData;
    public long[] entityTimestamps;
    private byte[] elementModes;
    public short[][] layers;
    private int stage;
    private int nextStage = -1;
    private short bonusScore;
    private int difficulty2;
    private byte menuState;
    private byte countdown = -1;
    private byte fadeLevel;
    private byte attemptCount = 0;
    private int actionTicks2;
    private byte[] mapTiles;
    private int firstStat;
    private int comboCount;
    private int eatenCount;
    private int bestTime;
    private int bestLap;
    private int firstStatAlt;
    private byte settingsByte;
    private boolean magicWord;
    private boolean hasKeyItem;
    private boolean hasBonusItem;
    private Hashtable imageCache;
    private Hashtable cache;
    private long deadlineMs;
    private byte messageIndex;
    private byte[][] frameSizes;
    private byte finishFlag;
    private byte lengthVar;
    private byte[][] cornerCodes;
    private byte mode;
    private byte[] directionTable;
    private RecordStore saveStore = null;
    private byte[] reachFlags;
    public byte[][] spanRows;

    // Flood-fill: give every connected cell marked -1 around index the same value
    private void fillRegion(byte[] cells, int index, byte value) {
        int start = (index % this.mapWidth) - 1;
        int left = start + 3;
        int left2 = (index / this.mapWidth) - 1;
        int end = left2 + 3;
        cells[index] = value;
        int offset = left2;
        while (offset < end) {
            int j = start;
            while (j < left) {
                int cellIndex = (this.mapWidth * offset) + j;
                // The index is computed before the bounds test, but the && chain reads the cell
                // only when the row and column are inside the map. Neighbours are the full 3×3
                // block, so diagonal contact joins regions. The value must not be -1, or a filled
                // cell would still match and the recursion would never end.
                if (offset >= 0 && j >= 0 && j < this.mapWidth && offset < this.mapHeight && cellIndex != index && cells[cellIndex] == -1) {
                    fillRegion(cells, cellIndex, value);
                }
                j++;
            }
            offset++;
        }
    }

    // Mark cells reachable from start using flood-fill through wall cells
    private void markReachable(int startIndex) {
        int left = (startIndex % this.mapWidth) - 1;
        int right = left + 3;
        int top = (startIndex / this.mapWidth) - 1;
        int bottom = top + 3;

        // For a -3 cell, cellLookup holds its element index, so this asks whether the element is
        // of kind 8.
        if (this.tileTypes[startIndex] == -3 && this.elementKinds[this.cellLookup[startIndex]] == 8) {
            this.reachFlags[startIndex] = -3;
        } else if (this.tileTypes[startIndex] == -15) {
            this.reachFlags[startIndex] = -15;
        } else {
            this.reachFlags[startIndex] = -1;
        }

        int v = top;
        while (v < bottom) {
            int u = left;
            while (u < right) {
                int neighborIndex = (this.mapWidth * v) + u;
                if (v >= 0 && u >= 0 && u < this.mapWidth && v < this.mapHeight
                        && neighborIndex != startIndex && this.reachFlags[neighborIndex] == 0) {
                    // Walls are the non-negative tile values: untouched border cells stay 0 and
                    // packed colour cells are built only from masked positive fields. A wall that
                    // touches the region is tagged -2 and never recursed into. reachFlags must
                    // start all zero, which the fresh array from loadMap provides.
                    if (this.tileTypes[neighborIndex] < 0) {
                        markReachable(neighborIndex);
                    } else {
                        this.reachFlags[neighborIndex] = -2;
                    }
                }
                u++;
            }
            v++;
        }
    }

    // Assign region IDs to connected open cells via flood fill
    private void labelRegions() {
        byte regionId = 0;
        int i = 0;
        while (i < this.directionTable.length) {
            // Kind -15 blocks are treated like walls, so they split regions.
            if (this.tileTypes[i] < 0 && this.tileTypes[i] != -15) {
                this.directionTable[i] = -1;
            } else {
                this.directionTable[i] = -2;
            }
            i++;
        }

        int i2 = 0;
        while (i2 < this.directionTable.length) {
            if (this.directionTable[i2] == -1) {
                // Region IDs count up from 0 as a byte.
                fillRegion(this.directionTable, i2, regionId);
                regionId = (byte) (regionId + 1);
            }
            i2++;
        }
    }

    private boolean hasSaveData() throws RecordStoreException {
        boolean bl = false;

        try {
            // The store is created if it is absent and is left open in saveStore. Every call must
            // be paired with closeSaveStore.
            this.saveStore = RecordStore.openRecordStore("amoreLevelInfo", true);
            if (this.saveStore.getNumRecords() > 0) {
                bl = true;
            }
        } catch (RecordStoreNotFoundException recordStoreNotFoundException) {
            recordStoreNotFoundException.printStackTrace();
        }

        return bl;
    }

    private void closeSaveStore() throws RecordStoreException {
        try {
            this.saveStore.closeRecordStore();
            System.gc();
        } catch (RecordStoreNotOpenException recordStoreNotOpenException) {
            recordStoreNotOpenException.printStackTrace();
        }
    }

    private void deleteSaveData() {
        boolean bl = false;
        try {
            bl = this.hasSaveData();
            this.closeSaveStore();
            if (bl) {
                // MIDP refuses to delete a record store that is still open, so it is closed first.
                RecordStore.deleteRecordStore("amoreLevelInfo");
                this.saveStore = null;
            }
        } catch (Exception exception2) {
            exception2.printStackTrace();
        }
    }

    private boolean loadProgress() {
        byte[] buffer;
        ByteArrayInputStream array;
        DataInputStream dataInput;
        boolean rc = false;
        try {
            rc = this.hasSaveData();
            if (rc) {
                buffer = this.saveStore.getRecord(1);
                array = new ByteArrayInputStream(buffer);
                dataInput = new DataInputStream(array);
                // The field order must match saveProgress exactly. The record is 28 bytes:
                // 1+8+2+2+2+1+2+1 plus 3×3.
                this.attemptCount = dataInput.readByte();
                this.deadlineMs  =  dataInput.readLong();
                this.bestTime  =  dataInput.readShort();
                this.firstStatAlt  = dataInput.readShort();
                this.bestLap  =  dataInput.readShort();
                this.level  = dataInput.readByte();
                this.bonusScore  = dataInput.readShort();
                this.settingsByte = dataInput.readByte();

                for (int x = 0; x < 3; x++) {
                    this.levelUnlocked[x]  = dataInput.readByte();
                    this.cornerCodes[x][1]  = dataInput.readByte();
                    this.cornerCodes[x][4]  = dataInput.readByte();
                }

                dataInput.close();
                array.close();
                array = null;
            }
            this.closeSaveStore();
            buffer = null;
        } catch (Exception dumb) {
            dumb.printStackTrace();
        }

        return rc;
    }

    private void saveProgress() {

        try {
            byte[] saveRecord;
            // This is called only to open saveStore.
            this.hasSaveData();
            ByteArrayOutputStream array = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(array);
            dataOutput.writeByte(this.attemptCount);
            dataOutput.writeLong(this.deadlineMs);
            // writeShort keeps the low 16 bits of these int fields, so they come back
            // sign-extended.
            dataOutput.writeShort(this.bestTime);
            dataOutput.writeShort(this.firstStatAlt);
            dataOutput.writeShort(this.bestLap);
            dataOutput.writeByte(this.level);
            dataOutput.writeShort(this.bonusScore);
            dataOutput.writeByte(this.settingsByte);

            for (int x = 0; x < 3; x++) {
                dataOutput.writeByte(this.levelUnlocked[x]);
                dataOutput.writeByte(this.cornerCodes[x][1]);
                dataOutput.writeByte(this.cornerCodes[x][4]);
            }

            dataOutput.flush();
            saveRecord = array.toByteArray();
            // A fresh store gives the first record ID 1, which later saves overwrite.
            if (this.saveStore.getNumRecords() == 0) {
                this.saveStore.addRecord(saveRecord, 0, saveRecord.length);
            } else {
                this.saveStore.setRecord(1, saveRecord, 0, saveRecord.length);
            }

            dataOutput.close();
            array.close();
            saveRecord = null;
            this.closeSaveStore();
        } catch (Exception dumb) {
            dumb.printStackTrace();
        }

    }

    public void loadMap(String path) {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
        int halfCell = 64;
        Random random = new Random();
        this.magicWord = false;
        this.hasKeyItem = false;
        this.hasBonusItem = false;
        if(this.imageCache == null) {
            this.imageCache = new Hashtable();
        }
        else {
            this.imageCache.clear();
        }

        if(this.cache == null) {
            this.cache = new Hashtable();
        }
        else {
            this.cache.clear();
        }

        if(this.mapTiles != null) {
            this.mapTiles = null;
        }

        if(this.ghostData != null) {
            this.ghostData = null;
        }

        if(this.reachFlags != null) {
            this.reachFlags = null;
        }

        try {
            this.mapWidth = in.readByte();
            this.mapHeight = in.readByte();
            this.startX = in.readShort();
            this.startY = in.readShort();
            this.startHeading = in.readShort();
            // This must follow the width and height reads, because tileIndexAt depends on them.
            this.startCell = this.tileIndexAt(this.startX, this.startY);
            short recordCount = in.readShort();
            this.colorIndex = in.readByte();
            this.elementCount = in.readByte();
            this.cameraMode = in.readByte();
            byte tileCount = in.readByte();
            this.mapTiles = new byte[tileCount];
            for (int k = 0; k < tileCount; k++) {
                this.mapTiles[k] = in.readByte();
            }

            this.dataBuf = null;
            this.dataBuf = new byte[in.readByte()];
            // Two 4-bit values are packed into each byte
            for (int k = 0; k < this.dataBuf.length; k++) {
                byte packed = in.readByte();
                // The high nibble comes first. For example, packed 90 gives 5 and then 10. With an
                // odd length, the low nibble of the last byte is dropped.
                this.dataBuf[k] = (byte) (packed >> 4 & 15);
                k++;
                if (k < this.dataBuf.length) {
                    this.dataBuf[k] = (byte) (packed & 15);
                }
            }

            // From here on, elementCount covers both the plain elements and the cameraMode slotted
            // ones, which share the same per-element arrays.
            this.elementCount += this.cameraMode;
            this.tileTypes = new int[this.mapWidth * this.mapHeight];
            this.cellLookup = new short[this.mapWidth * this.mapHeight];
            this.directionTable = new byte[this.mapWidth * this.mapHeight];
            this.reachFlags = new byte[this.mapWidth * this.mapHeight];
            if(this.colorIndex > 0) {
                this.animTimer2 = new byte[this.colorIndex];
                this.cellRevealed = new byte[this.colorIndex];
                this.animFrames = new byte[this.colorIndex];
                this.animStates = new byte[this.colorIndex];
            }

            this.enemyDir = new short[5];
            for (int k = 0; k < this.enemyDir.length; k++) {
                this.enemyDir[k] = -1;
            }

            if(this.elementCount > 0) {
                this.drawOrder = new short[this.elementCount];
                this.elementKinds = new byte[this.elementCount];
                this.cellPosition = new short[this.elementCount];
                this.depths = new short[this.elementCount];
                this.itemFrames = new short[this.elementCount];
                this.bestTimes = new int[this.elementCount][5];
                this.entityPos = new short[2][this.elementCount];
                if(this.cameraMode > 0) {
                    this.elementSlot = new short[this.cameraMode];
                    this.entityTimestamps = new long[this.cameraMode];
                    this.elementModes = new byte[this.cameraMode];
                    this.ghostData = new short[this.cameraMode][][];
                }

                for (int k = 0; k < this.drawOrder.length; k++) {
                    this.drawOrder[k] = -1;
                }
            }

            for (int k = 0; k < this.cameraMode; k++) {
                // nextInt() % 4 lies in -3..3, so the sum is -7..17 and after abs the mode is one
                // of 1, 3, 5, 7, 9, 13 or 17.
                this.elementModes[k] = (byte) Math.abs((random.nextInt() % 4 << 2) + 5);
            }

            // Mark every inner cell open, leaving the border as walls
            for (int k = 0; k < this.tileTypes.length; k++) {
                // The test k > mapWidth skips row 0. The column tests skip the first and last
                // columns. The break below leaves the last row untouched, so the border stays 0.
                // For example, width 10 and height 8 open cells 11 to 68.
                if(k > this.mapWidth && k % this.mapWidth != 0 && k % this.mapWidth != this.mapWidth - 1) {
                    this.tileTypes[k] = -1;
                }

                if(k == this.tileTypes.length - this.mapWidth) {
                    break;
                }
            }

            int blockIndex = 0;
            int elementIndex = 0;
            int slotIndex = 0;
            for (int r = 0; r < recordCount; r++) {
                short record = in.readShort();
                // Each record is a 16-bit word. The low 10 bits hold the cell, so maps larger than
                // 1024 cells cannot be addressed. Bits 10 to 14 hold the type, stored negated,
                // giving 0 to -31.
                short cell = (short) (record & 1023);
                short type = (short) -(record >> 10 & 31);
                if(type == -2) {
                    short color = in.readShort();
                    // The three 5-bit colour fields at bits 10, 5 and 0 are spread to bits 16, 8
                    // and 0, and the next byte supplies bits 24 to 28. The result is always
                    // non-negative, so the cell counts as a wall everywhere else.
                    this.tileTypes[cell] = (color >> 10 & 31) << 16 | (color >> 5 & 31) << 8 | color & 31;
                    this.tileTypes[cell] |= (in.readByte() & 31) << 24;
                }
                else {
                    this.tileTypes[cell] = type;
                    short kind = (short) in.readByte();
                    if(this.tileTypes[cell] == -15) {
                        switch(kind) {
                            case 0:
                                this.animStates[blockIndex] = 17;
                                break;
                            case 1:
                                this.animStates[blockIndex] = 11;
                                break;
                            default:
                                break;
                        }

                        this.animFrames[blockIndex] = 8;
                        this.cellRevealed[blockIndex] = 64;
                        // blockIndex must stay below colorIndex, which sizes the block arrays.
                        this.cellLookup[cell] = (short) blockIndex;
                        blockIndex++;
                    }
                    else if(this.tileTypes[cell] == -3 || this.tileTypes[cell] == -20) {
                        // The element centre is in world units of 128 per cell, with the origin at
                        // the map centre and y pointing up. For example, width 10 and column 7
                        // give (7-5)*128+64 = 320; height 8 and row 2 give (4-2)*128-64 = 192.
                        this.entityPos[0][elementIndex] = (short) ((cell % this.mapWidth - (this.mapWidth >> 1)) * 128 + halfCell);
                        this.entityPos[1][elementIndex] = (short) (((this.mapHeight >> 1) - cell / this.mapWidth) * 128 - halfCell);
                        this.cellPosition[elementIndex] = cell;
                        this.elementKinds[elementIndex] = (byte) kind;
                        if(this.tileTypes[cell] == -20) {
                            // For -20 cells, cellLookup holds the slot index instead of the
                            // element index. slotIndex must stay below cameraMode.
                            this.elementSlot[slotIndex] = (short) elementIndex;
                            this.cellLookup[cell] = (short) slotIndex;
                            slotIndex++;
                            if(kind < 2 && !this.hasKeyItem) {
                                this.hasKeyItem = true;
                            }

                            // magicWord was cleared at the start of this method, so here only kind
                            // 4 matters.
                            if(kind > 1 && !this.magicWord && kind == 4) {
                                this.hasBonusItem = true;
                            }
                        }
                        else if(kind != 6 && kind != 7) {
                            this.cellLookup[cell] = (short) elementIndex;
                        }
                        else {
                            // Kinds 6 and 7 are retyped to -40, and cellLookup then holds their
                            // piece index.
                            this.cellLookup[cell] = (short) this.pieceCount;
                            this.pieceCount++;
                            this.tileTypes[cell] = -40;
                        }

                        elementIndex++;
                    }
                }
            }

            in.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            System.out.println("load map");
        }

        if(this.pieceCount > 0) {
            this.frameIndices = new byte[this.pieceCount];
            this.pieceIds = new byte[this.pieceCount];
            int piece = 0;
            for (int k = 0; k < this.elementCount; k++) {
                if(this.elementKinds[k] == 6 || this.elementKinds[k] == 7) {
                    if(this.elementKinds[k] == 6) {
                        // Math.abs of a remainder by n is always in 0..n-1. Pieces are counted in
                        // element order, so piece i matches the i-th element of kind 6 or 7.
                        this.frameIndices[piece] = (byte) Math.abs(random.nextInt() % this.pitchOrder.length);
                    }
                    else {
                        this.frameIndices[piece] = (byte) Math.abs(random.nextInt() % this.dashOrder.length);
                    }

                    this.pieceIds[piece] = (byte) k;
                    piece++;
                }
            }
        }

        // A nibble is at most 15, so slot 16 is never picked as the source and can safely take the
        // merged result. The region pass needs the finished tileTypes. The reach pass needs
        // elementKinds and cellLookup.
        this.mergeLayers(this.roadLeft[this.dataBuf[0]], this.backTiles[0], this.roadLeft[16]);
        this.labelRegions();
        this.markReachable(this.startCell);
    }

    // Converts world coordinates (128 units per cell, origin at the map centre) to a cell index
    private short tileIndexAt(int arg1, int arg2) {
        // Shifting by half the map width and flipping y turns world units into column and row. For
        // example, width 10 and height 8 with x 320 and y 192 give column 960>>7 = 7 and row
        // (512-192)>>7 = 2, so the cell is 27.
        arg1 += this.mapWidth << 6;
        return ((short) (((((((this.mapHeight << 6) - arg2) >> 7) * this.mapWidth) + (arg1 >> 7)))));
    }

    public void stepLevel(boolean forward) {
        int searching = 1;
        short[][] tints = {{90, 90, 170}, {200, 60, 70}};
        // Move to the next usable slot; out of range falls back to the first one
        do {
            if(forward) {
                this.level++;
            }
            else {
                this.level--;
            }

            // Levels run 0 to 2. Stepping past either end lands on 0 and stops there, even if slot
            // 0 is unusable. A slot is usable when it is unlocked and its two corner codes sum
            // above 0.
            if(this.level != 3 && this.level >= 0) {
                this.slotPoints = (short) (this.cornerCodes[this.level][1] + this.cornerCodes[this.level][4]);
                if(this.levelUnlocked[this.level] != -1 && this.slotPoints > 0) {
                    searching = 0;
                }
            }
            else {
                this.level = 0;
                searching = 0;
            }
        } while(searching != 0);

        this.slotPoints = (short) (this.cornerCodes[this.level][1] + this.cornerCodes[this.level][4]);
        this.spriteWidth = this.frameSizes[0][0];
        this.spriteHeight = this.frameSizes[0][1];
        if(this.level > 0) {
            short[][] scratch = new short[2][];
            scratch[0] = new short[this.frameSizes[0][0] * this.frameSizes[0][1]];
            scratch[1] = new short[this.frameSizes[1][0] * this.frameSizes[1][1]];
            // Level 1 uses tint row 0 and level 2 uses row 1. Level 0 restores the untinted copies
            // from layers 2 and 3.
            int tint = this.level - 1;
            for (int k = 0; k < this.layers[2].length; k++) {
                if((this.layers[2][k] & 61440) == 61440) {
                    this.layers[0][k] = this.tintColor(this.layers[2][k], tints[tint][0], tints[tint][1], tints[tint][2]);
                }
            }

            for (int k = 0; k < this.layers[3].length; k++) {
                if((this.layers[3][k] & 61440) == 61440) {
                    this.layers[1][k] = this.tintColor(this.layers[3][k], tints[tint][0], tints[tint][1], tints[tint][2]);
                }
            }
        }
        else {
            int low = 0;
            for (int high = this.layers[0].length >> 1; high < this.layers[0].length; high++) {
                this.layers[0][low] = this.layers[2][low];
                this.layers[0][high] = this.layers[2][high];
                low++;
            }

            low = 0;
            for (int high = this.layers[1].length >> 1; high < this.layers[1].length; high++) {
                this.layers[1][low] = this.layers[3][low];
                this.layers[1][high] = this.layers[3][high];
                low++;
            }
        }

        this.finishFlag = ((byte)(this.slotPoints > 0 ? 0 : 1));
        this.lengthVar = 0;
        this.frameCount = this.spriteHeight;
        this.rowCount = ((short)this.spriteHeight);
        // The + binds before <<. For example, rowCount 20 gives (5+1)<<1 = 12, and rowCount 16
        // gives 8.
        this.cameraX = ((short)((this.rowCount >> 2) + (this.rowCount % 8 != 0 ? 1 : 0) << 1));
    }

    public void allocateBuffers() {
        this.angleTable = null;
        this.enemyTypes = null;
        this.carX = null;

        // 20384 is 208 × 98, the row stride and row cap used by drawTileStrip.
        this.angleTable = new short[20384];
        this.enemyTypes = new short[104];
        this.carX = new short[104];
    }

    public void mergeLayers(short[] arg6, short[] arg7, short[] arg8) {
        int v0 = 0;
        while(v0 < arg8.length) {
            // Where the overlay pixel's top nibble is 15, it replaces the base. arg6 and arg7 must
            // be at least as long as arg8.
            if((arg7[v0] >> 12 & 15) == 15) {
                arg8[v0] = arg7[v0];
            }
            else {
                arg8[v0] = arg6[v0];
            }

            ++v0;
        }
    }

    // Draws a vertically scaled column pair from both ends towards the middle, copying only opaque pixels
    public void blitOverlay(int x, int y, int srcOffset, int height, int layer, short[][] src, int srcStride, int srcHeight, short[] dest, int colorMask, int destStride) {
        // The step is a source-row increment in 8.8 fixed point. For example, srcHeight 32 over
        // height 64 gives 128, so each source row is used twice.
        int step = (srcHeight << 8) / height;
        int topPos = 0;
        int bottomPos = step * (height - 1);
        int topSrc = 0;
        int bottomSrc = 0;
        int lastRow = y + height - 1;
        int topDest = x + y * destStride;
        int bottomDest = x + lastRow * destStride;
        int remaining = height >> 1;
        // The loop runs height/2+1 times, and the two ends may both write the middle rows.
        while(remaining >= 0) {
            try {
                topSrc = srcOffset + (topPos >> 8) * srcStride;
                bottomSrc = srcOffset + (bottomPos >> 8) * srcStride;
                // Only pixels whose top nibble is 15 are copied. mergeLayers and stepLevel use the
                // same test.
                if((src[layer][topSrc] >> 12 & 15) == 15) {
                    dest[topDest] = ((short)(src[layer][topSrc] | colorMask));
                }

                if((src[layer][bottomSrc] >> 12 & 15) == 15) {
                    dest[bottomDest] = ((short)(src[layer][bottomSrc] | colorMask));
                }

                topDest += destStride;
                bottomDest -= destStride;
            }
            catch(Exception e) {
                e.printStackTrace();
                System.out.println(new StringBuffer().append(src[layer].length).append("  ").append(topSrc).append("  ").append(bottomSrc).toString());
            }

            remaining--;
            topPos += step;
            bottomPos -= step;
        }
    }

    // Draws a strip into the 208-wide buffer two rows at a time from both ends, pixels doubled horizontally
    public void drawTileStrip(int x, int row, int srcOffset, int length, byte layer, short[][] src) {
        int endRow = row + length;
        int topSrc = 0;
        int bottomSrc = 0;
        // The span table row is chosen from the unclamped length. For example, length 40 selects
        // spanRows[14].
        int spanRow = length - 12 >> 1;
        int first = 0;
        if(row <= 0) {
            first = 0;
            row = 0;
        }

        if(endRow >= 97) {
            endRow = 97;
        }

        if(length > 98) {
            length = 98;
        }

        // The three shifts multiply by 208, the row stride of angleTable.
        int top = x + (row << 7) + (row << 6) + (row << 4);
        int bottom = x + (endRow << 7) + (endRow << 6) + (endRow << 4);
        int last = length - 1;
        // Each pass fills two rows at the top and two at the bottom, and every pixel is doubled
        // into x and x+1.
        for (int k = first; k <= last + 1; k += 2, last -= 2) {
            try {
                topSrc = srcOffset + (this.spanRows[spanRow][k] << 5);
                bottomSrc = srcOffset + (this.spanRows[spanRow][last] << 5);
                this.angleTable[top] = src[layer][topSrc];
                this.angleTable[top + 1] = src[layer][topSrc];
                this.angleTable[bottom] = src[layer][bottomSrc];
                this.angleTable[bottom + 1] = src[layer][bottomSrc];
                topSrc = srcOffset + (this.spanRows[spanRow][k + 1] << 5);
                bottomSrc = srcOffset + (this.spanRows[spanRow][last - 1] << 5);
                this.angleTable[top + 208] = src[layer][topSrc];
                this.angleTable[top + 209] = src[layer][topSrc];
                this.angleTable[bottom - 208] = src[layer][bottomSrc];
                this.angleTable[bottom - 207] = src[layer][bottomSrc];
                top += 416;
                bottom -= 416;
            }
            catch(Exception e) {
                e.printStackTrace();
                System.out.println(new StringBuffer().append(this.spanRows[spanRow]).append(" !!!!!!!!!!!!!!!!!!").append(topSrc).append("  ").append(bottomSrc).append("  ").append(src[layer]).append(layer).toString());
            }
        }
    }

    /**
     * MIDP calls this when the canvas leaves the screen. It resets the fade and countdown state.
     */
    public void hideNotify() {
        this.hitType = 0;
        this.fadeLevel2 = 0;
        this.dirSign = 0;
        this.countdown = -6;
        this.messageIndex = 1;
        this.fadeLevel = 7;
        this.canvasHeight = 104;
    }

    private void handleResult(int arg5) {
        if(arg5 >= 2) {
            this.stage = (2);
            this.actionLock = (-1);
            this.actionTicks2 = (0);
            // A result of 2 sets colorMode to 1, any higher result sets it to -1, and a negative
            // result changes nothing.
            this.colorMode = (byte) ((arg5 == 2) ? 1 : -1);
            this.updateClockText();
        }
        else if(arg5 == 1) {
            this.stage = (0);
            this.nextStage = (0);
            this.deadlineMs = (this.deadlineMs + ((long)this.difficulty2));
            this.menuState = (-3);
            this.mode = (2);
        }
        else if(arg5 == 0) {
            this.releaseLevelData();
            this.attemptCount = (byte) (this.attemptCount + 1);
            this.eatenCount = (0);
            this.comboCount = (0);
            this.firstStat = (0);
            this.messageIndex = 1;
            // Failures below six are saved before restarting. On the sixth, the counter returns to
            // 0 without a save here.
            if(this.attemptCount < 6) {
                this.saveProgress();
                this.menuState = (-5);
                this.updateState(0);
                this.stage = (1);
                this.nextStage = (1);
                this.menuState = ((byte) -1);
            }
            else {
                this.attemptCount = ((byte) 0);
                this.menuState = ((byte) -5);
                this.clearResources();
                this.resetState();
                this.updateState(-1);
                this.menuState = ((byte) -1);
            }
        }
    }

    private int rotateDirection(int arg10, boolean arg11) {
        if(arg11) {
            // Adding 3 instead of subtracting 1 keeps the result in 0..3, because Java's % keeps
            // the dividend's sign: (0-1)%4 is -1. The input is assumed to be 0..3.
            arg10 = (arg10 + 1) % 4;
        }
        else {
            arg10 = (arg10 + 3) % 4;
        }

        return arg10;
    }

}
