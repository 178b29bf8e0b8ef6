import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen Nokia canvas. The constructor builds the sine table and decodes the packed pixel
 * sheets into images up front, then releases most of the raw pixel arrays.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    private static final int[] colors = { -1384932, -1524961, -1524961, -3827454, -1384932, -3827454, -1524961, -8487403 };
    private byte lastKey = -1;
    public int canvasHeight;
    private int angle = 0;
    private int viewWidth;
    private int cameraX2;
    private int screenHeight;
    private int centerX = 0;
    private int centerY = 0;
    private byte[] dataBuf;
    private short animFrame;
    private byte level;
    private byte pendingState;
    private short dirX;
    private short offsetY;
    private short cameraX;
    private long startTime;
    private int frameCount;
    private byte phase;
    private byte colorMode;
    private boolean paused2;
    public int scale;
    public DirectGraphics directGraphics;
    private byte bottomMargin;
    private byte barHeight;
    private short distance;
    public int tick;
    public int camY;
    public byte actionLock;
    public int spriteSize;
    public int stepSize;
    public byte sideCount;
    public int menuIndex = 0;
    public int score = 0;
    private byte fadeLevel2;
    private byte dirSign;
    private byte hitType;
    private byte fireHeld;
    private int animTimer;
    private int horizontalRepeat;
    private int levelTime;
    private boolean boosted = false;
    public int mapWidth;
    public int mapHeight;
    public byte colorIndex;
    private short[][] rawSheets;
    public int[] tileTypes;
    public short[] angleTable;
    public short[][] roadLeft;
    public short[][] backTiles;
    public short[] edgeX;
    public short[] animationFrames;
    public short[][] bonusTable;
    public byte[] levelUnlocked;
    public short[] enemyPositions;
    public short[] enemyTypes;
    public short[] carX;
    public byte[] carY;
    public byte[] animTimer2;
    public byte[] cellRevealed;
    public byte[] animFrames;
    public byte[] animStates;
    public byte count;
    public byte[][] kindSizes;
    public byte[] elementKinds;
    public short[] cellPosition;
    public short[] drawOrder;
    public short[] enemyDir;
    public short[][] entityPos;
    public int[][] bestTimes;
    private short[][][] bankFrames;
    private byte[] frameIndices;
    private byte[] pieceIds;
    private byte[] pitchOrder;
    private byte[] dashOrder;
    private byte cycle;
    public short[] cellLookup;
    public int stepDivisor;
    public int turnRate;
    public short[] depths;
    public short[] itemFrames;
    public short[][] carSprites;
    public short[][] bulletSprites;
    public short[][] dashSprites;
    public byte cameraMode;
    public short[] elementSlot;
    public byte[][] buttonShapes;
    public byte[][] menuShapes;
    public short[][][] levelGrids;
    public short[][] bodyPixels;
    public short[][][] ghostData;
    public short[][] branchPixels;
    public short[][] barrierRows;
    public short[][] elementStates;
    public long[] entityTimestamps;
    private byte[] elementModes;
    private byte alarmState;
    public short[][] layers;
    private byte[][] digitBuffers;
    private short[] bufferRow;
    private byte[][] labels;
    private int[][] bodyPolygon;
    private int[][] shadowPolygon;
    private byte[][] dirTable;
    private int[] scaleSteps;
    private int[] fontStep;
    private int[] distanceTable;
    private int[] timeLimits;
    private int stage;
    private int nextStage = -1;
    private short bonusScore;
    private long elapsedMs;
    private int difficulty2;
    private byte cameraZoom;
    private byte menuState;
    private byte countdown = -1;
    private byte fadeLevel;
    private boolean gameStarted;
    private byte attemptCount = 0;
    private int actionTicks;
    private int maxX;
    private byte delay;
    private int gameMode;
    private byte[] mapTiles;
    private byte[][] directionOffsets;
    private int firstStat;
    private int comboCount;
    private int eatenCount;
    private int bestTime;
    private int bestLap;
    private int firstStatAlt;
    private boolean anyVisible;
    private byte glyphWidth;
    private byte boostLevel;
    private byte crashFlag;
    private Image[] images;
    private Image[] panelImages;
    private Image[] barImages;
    private byte[] cheatBuffer;
    private byte cheatIndex;
    private boolean paused = false;
    private boolean hasSpecialItem;
    private boolean hasKeyItem;
    private boolean hasBonusItem;
    private Hashtable imageCache;
    private Hashtable cache;
    private byte[][] levelData;
    private String titleText;
    private long deadlineMs;
    private Image backBuffer;
    private Graphics backGraphics;
    private DirectGraphics backDirect;
    private byte messageIndex;
    private Image backgroundImage;
    private int maxTime = 1700;
    private byte[][] rowCodes;
    private byte[][] frameSizes;
    private byte finishFlag;
    private byte difficulty;
    private byte[][] cornerCodes;
    private Image backdrop;
    private byte[][] carColours;
    private byte[][] offsetsB;
    private byte[][] dashSizes;
    private byte[] rowOffsets;
    private short[][] columnOffsets;
    private short[][] digitPixels;
    private byte[][] digitSizes;
    private short[][] playerFrames;
    private byte[][] playerFrameSizes;
    private byte mode;
    private boolean gameOver;
    private boolean holdFlag;
    private long bonusEndTime;
    private byte flashTicks;
    private byte flashDir;
    private byte brakeState;
    private boolean gameOver2;
    private byte kerbPhase;
    private byte flashDirMirror;
    private byte[] directionTable;
    private RecordStore saveStore = null;
    private boolean keepFrame;
    private byte[] reachFlags;
    private short bestSpeed;
    private long bestTime2;
    private byte dotsRemaining;
    private static short[] bitmapData;
    private static byte[][] dialDims;
    public int[] tanTable;
    public short[] sinTable;
    public int[] invTan;
    public short[] quarterSine;
    public short[] angleBucket;
    public byte[][] spanRows;
    public short[] invSine;
    public short[] farScale;

    public GameCanvas() {
	this.viewWidth = 208;
	this.cameraX2 = 128;
	this.screenHeight = 208;
	this.holdFlag = false;
	this.scale = 32;
	this.stepDivisor = 443;
	this.turnRate = 886;
	buildSineTable();
	this.canvasHeight = 0;
	this.gameMode = 1;
	this.stepSize = 12;
	this.carColours = new byte[][] { { 4, 1, 7, 8 }, { 5, 2, 7, 9 }, { 5, 2, 7, 9 }, { 5, 2, 7, 9 } };
	this.offsetsB = new byte[][] { { 7, 7, 8, 9 }, { 7, 6, 8, 9 }, { 7, 6, 8, 9 }, { 7, 6, 8, 9 } };
	this.dashSizes = new byte[][] { { 11, 9, 9, 9 }, { 7, 7, 7, 7 } };
	this.rowOffsets = new byte[] { 14, 18, 17, 16 };
	this.columnOffsets = new short[3][];
	dialDims = new byte[4][2];
	dialDims[0][0] = 10;
	dialDims[0][1] = 7;
	dialDims[1][0] = 11;
	dialDims[1][1] = 6;
	dialDims[2][0] = 9;
	dialDims[2][1] = 7;
	dialDims[3][0] = 10;
	dialDims[3][1] = 7;
	this.columnOffsets[0] = new short[] { 8, 41, 9, 9, 9, 8, 8, 9, 20, 542, 1310 };
	this.columnOffsets[1] = new short[] { 9, 42, 10, 10, 9, 8, 8, 9, 20, 1310 };
	this.columnOffsets[2] = new short[] { 9, 7, 8, 8, 5, 6, 6, 9, 0, 1308 };
	// 18 steps spaced 1028 apart, starting at 439 and ending at 439 + 17 * 1028 = 17915.
	this.scaleSteps = new int[] { 439, 1467, 2495, 3523, 4551, 5579, 6607, 7635, 8663, 9691, 10719, 11747, 12775, 13803, 14831,
		15859, 16887, 17915 };
	this.distanceTable = new int[] { 5, 26841, 53677 };
	// offsets of the individual sheets inside "/p.s"
	int[] sheetOffsets = { 31, 191, 316, 365, 909, 3217, 5509, 7801, 10093, 10356, 10750 };
	this.fontStep = new int[] { 19 };
	this.timeLimits = new int[] { 101, 8937 };
	this.pitchOrder = new byte[] { 0, 1, 2, 3, 4 };
	this.dashOrder = new byte[] { 0, 1, 2, 3 };
	this.images = new Image[9];
	this.panelImages = new Image[3];
	this.playerFrames = new short[3][];
	this.playerFrameSizes = new byte[3][2];
	this.barImages = new Image[2];
	this.rawSheets = new short[16][];
	this.rawSheets[0] = new short[7488];
	this.rawSheets[1] = new short[13416];
	this.rawSheets[2] = new short[13416];
	this.rawSheets[3] = new short[8944];
	this.rawSheets[11] = new short[2376];
	short[][] sheet = new short[1][];
	loadSheet("/z.s", 59, 59, sheet, 0, 1, -1, 0, true, false);
	// /z.s is 208 pixels wide. It holds 36 full rows (36 * 208 = 7488), then 129 rows split into
	// left and right 104-pixel halves, with the right half starting 104 later at 7592. Then come
	// 43 full rows starting at 7488 + 129 * 208 = 34320. The target array sizes match these
	// blocks.
	copyPixels(sheet[0], this.rawSheets[0], 0, 208, -1, 208, 208);
	copyPixels(sheet[0], this.rawSheets[1], 7488, 104, -1, 104, 208);
	copyPixels(sheet[0], this.rawSheets[2], 7592, 104, -1, 104, 208);
	copyPixels(sheet[0], this.rawSheets[3], 34320, 208, -1, 208, 208);
	sheet = null;
	this.playerFrameSizes[0][0] = 37;
	this.playerFrameSizes[0][1] = 7;
	this.playerFrameSizes[1][0] = 39;
	this.playerFrameSizes[1][1] = 10;
	this.playerFrameSizes[2][0] = 32;
	this.playerFrameSizes[2][1] = 8;
	this.mode = 0;
	try {
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[0], this.rawSheets, 7, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[1], this.rawSheets, 8, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[2], this.rawSheets, 9, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[3], this.rawSheets, 10, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[4], this.rawSheets, 11, 1, -1, 0, false, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[5], this.rawSheets, 12, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[6], this.rawSheets, 13, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[7], this.rawSheets, 14, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[8], this.playerFrames, 0, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[9], this.playerFrames, 1, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[10], this.playerFrames, 2, 1, -1, 0, true, false);
	    System.gc();
	    this.bottomMargin = 43;
	    this.spriteSize = 13;
	    this.barHeight = 15;
	    this.images[0] = DirectUtils.createImage(208, 36, 0xff000000);
	    // Pixels are 12-bit 444 RGB shorts (DirectGraphics.TYPE_USHORT_444_RGB), drawn onto an
	    // image pre-filled with opaque black.
	    DirectUtils.getDirectGraphics(this.images[0].getGraphics()).drawPixels(this.rawSheets[0], false, 0, 208, 0, 0, 208, 36, 0, 444);
	    this.images[1] = DirectUtils.createImage(104, 129, 0xff000000);
	    DirectUtils.getDirectGraphics(this.images[1].getGraphics()).drawPixels(this.rawSheets[1], false, 0, 104, 0, 0, 104, 129, 0, 444);
	    this.images[2] = DirectUtils.createImage(104, 129, 0xff000000);
	    DirectUtils.getDirectGraphics(this.images[2].getGraphics()).drawPixels(this.rawSheets[2], false, 0, 104, 0, 0, 104, 129, 0, 444);
	    this.images[3] = DirectUtils.createImage(208, 43, 0xff000000);
	    DirectUtils.getDirectGraphics(this.images[3].getGraphics()).drawPixels(this.rawSheets[3], false, 0, 208, 0, 0, 208, 43, 0, 444);
	    this.barImages[0] = DirectUtils.createImage(12, 12, 0xff000000);
	    DirectUtils.getDirectGraphics(this.barImages[0].getGraphics()).drawPixels(this.rawSheets[8], false, 0, 11, 0, 0, 11, 11, 0, 444);
	    this.barImages[1] = DirectUtils.createImage(5, 9, 0xff000000);
	    DirectUtils.getDirectGraphics(this.barImages[1].getGraphics()).drawPixels(this.rawSheets[9], false, 0, 5, 0, 0, 5, 9, 0, 444);
	    this.panelImages[0] = DirectUtils.createImage(208, 11, 0xff000000);
	    DirectUtils.getDirectGraphics(this.panelImages[0].getGraphics()).drawPixels(this.rawSheets[12], false, 0, 208, 0, 0, 208, 11, 0, 444);
	    this.panelImages[1] = DirectUtils.createImage(208, 11, 0xff000000);
	    DirectUtils.getDirectGraphics(this.panelImages[1].getGraphics()).drawPixels(this.rawSheets[13], false, 0, 208, 0, 0, 208, 11, 0, 444);
	    this.panelImages[2] = DirectUtils.createImage(208, 11, 0xff000000);
	    DirectUtils.getDirectGraphics(this.panelImages[2].getGraphics()).drawPixels(this.rawSheets[14], false, 0, 208, 0, 0, 208, 11, 0, 444);
	} catch (Exception e1) {
	    // A failed load is only logged. Construction goes on, leaving any images not yet built
	    // null, and the raw sheets below are still dropped.
	    e1.printStackTrace();
	    System.out.println("!!!");
	}
	// pixel data already copied into images is released
	this.rawSheets[0] = null;
	this.rawSheets[1] = null;
	this.rawSheets[2] = null;
	this.rawSheets[3] = null;
	this.rawSheets[8] = null;
	this.rawSheets[9] = null;
	this.rawSheets[12] = null;
	this.rawSheets[13] = null;
	this.rawSheets[14] = null;
	this.rawSheets[15] = null;
	loadBackdrop();
	this.stage = 0;
	this.menuState = -2;
	this.nextStage = 0;
	this.gameStarted = false;
	// A rectangle covering the whole 208x208 view: row 0 holds the x values and row 1 the y
	// values, corners clockwise from top-left.
	this.shadowPolygon = new int[2][4];
	this.shadowPolygon[0][0] = 0;
	this.shadowPolygon[0][1] = this.viewWidth;
	this.shadowPolygon[0][2] = this.viewWidth;
	this.shadowPolygon[0][3] = 0;
	this.shadowPolygon[1][0] = 0;
	this.shadowPolygon[1][1] = 0;
	this.shadowPolygon[1][2] = this.screenHeight;
	this.shadowPolygon[1][3] = this.screenHeight;
	this.cheatBuffer = new byte[5];
	this.cheatBuffer[0] = 42;
	this.cheatBuffer[1] = 35;
	this.cheatBuffer[2] = 0;
	this.cheatBuffer[3] = 0;
	this.cheatBuffer[4] = 35;
	this.cheatIndex = 0;
	this.paused2 = true;
	this.rowCodes = new byte[2][];
	this.rowCodes[0] = new byte[] { 7, 2, 18, 9, 47, 2, 9, 10, 29, 22, 5, 12 };
	this.rowCodes[1] = new byte[] { 7, 2, 18, 9, 47, 2, 26, 9, 10, 29, 22, 5, 12 };
	try {
	    // Any failure here is swallowed, leaving backBuffer, backGraphics and backDirect null.
	    this.backBuffer = Image.createImage(208, 129);
	    this.backGraphics = this.backBuffer.getGraphics();
	    this.backDirect = DirectUtils.getDirectGraphics(this.backGraphics);
	} catch (Exception e1) {}
	this.frameSizes = new byte[][] { { 54, 73 }, { 36, 73 } };
	this.layers = new short[4][];
	this.layers[0] = new short[this.frameSizes[0][0] * this.frameSizes[0][1]];
	this.layers[1] = new short[this.frameSizes[1][0] * this.frameSizes[1][1]];
	this.layers[2] = new short[this.frameSizes[0][0] * this.frameSizes[0][1]];
	this.layers[3] = new short[this.frameSizes[1][0] * this.frameSizes[1][1]];
	short[][] layerSheet = new short[1][];
	loadSheet("/w.s", this.fontStep[0], this.fontStep[0], layerSheet, 0, 1, -1, 0, true, false);
	// Rows of /w.s are 90 pixels wide. The right 54 columns (from offset 36) fill layers[2] and
	// the left 36 fill layers[3]. Their sizes come from frameSizes: 54 * 73 and 36 * 73.
	copyPixels(layerSheet[0], this.layers[2], this.frameSizes[1][0], this.frameSizes[0][0], -1, this.frameSizes[0][0], 90);
	copyPixels(layerSheet[0], this.layers[3], 0, this.frameSizes[1][0], -1, this.frameSizes[1][0], 90);
	layerSheet = null;
	System.gc();
	initResources();
	initState();
    }
    // full-circle sine table, values scaled by 4096
    public void buildSineTable() {
	fillQuarterSine();
	this.sinTable = new short[360];
	for (int i = 0; i < 90; ++i) {
	    this.sinTable[i] = this.quarterSine[i];
	    // Mirrors the quarter wave: sin(90 + i) = sin(90 - i), and the second half is the negated
	    // first half. quarterSine needs 91 entries because 90 - i reaches 90.
	    this.sinTable[90 + i] = this.quarterSine[90 - i];
	    this.sinTable[180 + i] = (short) (-this.quarterSine[i]);
	    this.sinTable[270 + i] = (short) (-this.quarterSine[90 - i]);
	}
	this.quarterSine = null;
    }
    // sine of 0..90 degrees, scaled by 4096
    private void fillQuarterSine() {
	this.quarterSine = (new short[] { 0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665,
		1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271,
		3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056,
		4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096 });
    }
    public void buildTrigTables() {
	// buildSineTable nulls quarterSine, so it is refilled here. sinTable must already exist,
	// because farScale goes through cosLookup.
	fillQuarterSine();
	// tangent of 0..180 degrees, scaled by 4096
	this.tanTable = (new int[] { 0, 71, 143, 215, 286, 358, 431, 503, 576, 649, 722, 796, 871, 946, 1021, 1098, 1175, 1252, 1331, 1410, 1491, 1572, 1655, 1739, 1824, 1910, 1998,
		2087, 2178, 2270, 2365, 2461, 2559, 2660, 2763, 2868, 2976, 3087, 3200, 3317, 3437, 3561, 3688, 3820, 3955, 4096, 4242, 4392, 4549, 4712, 4881, 5058, 5243, 5436, 5638, 5850,
		6073, 6307, 6555, 6817, 7094, 7389, 7703, 8039, 8398, 8784, 9200, 9650, 10138, 10670, 11254, 11896, 12606, 13397, 14284, 15286, 16428, 17742, 19270, 21072, 23230, 25861, 29145,
		33359, 38971, 46817, 58576, 78156, 117294, 234660, 0, -234660, -117294, -78156, -58576, -46817, -38971, -33359, -29145, -25861, -23230, -21072, -19270, -17742, -16428, -15286,
		-14284, -13397, -12606, -11896, -11254, -10670, -10138, -9650, -9200, -8784, -8398, -8039, -7703, -7389, -7094, -6817, -6555, -6307, -6073, -5850, -5638, -5436, -5243, -5058,
		-4881, -4712, -4549, -4392, -4242, -4096, -3955, -3820, -3688, -3561, -3437, -3317, -3200, -3087, -2976, -2868, -2763, -2660, -2559, -2461, -2365, -2270, -2178, -2087, -1998,
		-1910, -1824, -1739, -1655, -1572, -1491, -1410, -1331, -1252, -1175, -1098, -1021, -946, -871, -796, -722, -649, -576, -503, -431, -358, -286, -215, -143, -71, 0 });
	this.invTan = new int[181];
	for (int i = 1; i < 90; ++i) {
	    // For 1..89 this is 128 times the cotangent. 524288 is 128 * 4096, so at 45 degrees 524288
	    // / 4096 = 128. Entries 0 and 90 stay 0, which keeps the division away from tanTable[0]
	    // and tanTable[90], both of which are 0.
	    this.invTan[i] = 524288 / this.tanTable[i];
	}
	for (int i = 91; i < 180; ++i) {
	    // For 91..179 this is 128 times tan(i - 90), read from the first-quadrant entries and
	    // shifted down by 12 to drop the 4096 scale. At 135 it gives 128 * 4096 >> 12 = 128.
	    this.invTan[i] = 128 * this.tanTable[i - 90] >> 12;
	}
	this.invTan[180] = 0;
	this.invSine = new short[91];
	for (int i = 1; i < this.invSine.length; ++i) {
	    // This is 256 divided by the sine, since 1048576 is 256 * 4096. So 30 degrees (2047) gives
	    // 512 and 1 degree (71) gives 14768, which still fits a short. Index 0 stays 0 because the
	    // sine there is 0.
	    this.invSine[i] = (short) (1048576 / this.quarterSine[i]);
	}
	this.farScale = new short[91];
	// The loop stops before 90 because cosLookup(90) is 0, so farScale[90] stays 0. Values are 256
	// / cos, running from 256 at 0 degrees up to 14768 at 89 degrees.
	for (int i = 0; i < this.invSine.length - 1; ++i) {
	    this.farScale[i] = (short) (1048576 / cosLookup(i));
	}
	buildAngleBuckets();
	this.quarterSine = null;
    }
    public void buildAngleBuckets() {
	short[] thresholds = { 0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890, 922, 955, 989, 1024 };
	this.angleBucket = new short[1025];
	// angleBucket[i] is the j with thresholds[j] <= i < thresholds[j + 1], so 100 maps to 5 and
	// 1024 to 45. Only one step is taken per i, so the thresholds must rise strictly. Checking
	// before incrementing keeps j + 1 within the 46 entries.
	for (int i = 0, j = 0; i <= 1024; ++i) {
	    if (i >= thresholds[j + 1]) {
		++j;
	    }
	    this.angleBucket[i] = (short) j;
	}
	thresholds = null;
    }
    // for each row, maps screen columns to texture columns (at most 98 per row, centred)
    public void buildSpanRows(int width, int height, int scale) {
	// The row count is (height - width) / 2 + 1. A height more than 2 below width makes it
	// negative, and allocating spanRows then throws.
	int numRows = (height - width >> 1) + 1;
	int bufSize = (numRows << 1) + 12;
	byte[] full = new byte[bufSize];
	this.spanRows = new byte[numRows][];
	for (int i = 0; i < numRows; ++i) {
	    int valid = 0, invalid = 0;
	    for (int col = 0; col < bufSize; ++col) {
		// Each row widens the divisor by 2, so later rows spread the same texture range over more
		// screen columns. With width 100 and scale 64, row 0 reaches 63 at column 99. Values are
		// stored as bytes, so a scale above 128 would wrap.
		int vanishing = col * scale / (width + (i << 1));
		if (vanishing < scale) {
		    full[col] = (byte) vanishing;
		    if (valid < 98) {
			++valid;
		    } else {
			++invalid;
		    }
		} else {
		    full[col] = (byte) -1;
		}
	    }
	    // Valid columns always form a prefix. When more than 98 exist, the copy starts about half
	    // the surplus in, so the kept 98 sit in the middle.
	    if (invalid != 0) {
		invalid -= 2;
	    }
	    this.spanRows[i] = new byte[valid];
	    for (int k = 0, col = invalid >> 1; k < valid; ++k, ++col) {
		this.spanRows[i][k] = full[col];
	    }
	    valid = invalid = 0;
	}
	full = null;
    }
    /**
     * Reduces 0..359 to the first-quadrant reference angle, e.g. 200 gives 20 and 300 gives 60.
     * Values outside 0..359 are returned unchanged.
     */
    public int foldAngle(int angle) {
	if (angle >= 90 && angle < 180) {
	    angle = 180 - angle;
	} else if (angle >= 180 && angle < 270) {
	    angle -= 180;
	} else if (angle >= 270 && angle < 360) {
	    angle = 360 - angle;
	}
	return angle;
    }
    /**
     * cos(a) = sin(90 - a). Angles above 90 are first moved down by 360 so the index stays in
     * 0..359, which makes -269..450 the valid input. For example, 300 reads sinTable[150] = 2047.
     */
    public int cosLookup(int angle) {
	    if (angle > 90) {
	        angle = angle - 360;
	    }
	    return (int)sinTable[90 - angle];
	}
    private void loadBackdrop() {
	short[][] sheet = new short[1][];
	loadSheet("/t.s", 215, 215, sheet, 0, 1, -1, 0, true, false);
	this.backdrop = DirectUtils.createImage(208, 208, 0xff000000);
	DirectGraphics dg = DirectUtils.getDirectGraphics(this.backdrop.getGraphics());
	dg.drawPixels(sheet[0], false, 0, 208, 0, 0, 208, 208, 0, 444);
	sheet = null;
    }
    /**
     * Only drops the reference. The 208x208 image can then be collected, and backdrop stays null
     * until loadBackdrop runs again.
     */
    private void releaseBackdrop() {
	this.backdrop = null;
    }
}
