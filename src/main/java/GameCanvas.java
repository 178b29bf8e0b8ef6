import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Full-screen canvas from the Nokia UI API that also runs as a Runnable. The constructor builds
 * the sine table and decodes the packed pixel sheets into images up front, then releases most of
 * the raw pixel arrays.
 *
 * Holds the map grid, the moving elements and the player, and advances them once per update.
 *
 * Draws a view seen from a camera position and heading. Elements are projected on screen and
 * hidden per column against columnDepths. They are drawn far to near as ARGB4444 pixel arrays
 * through DirectGraphics.
 *
 * paint picks the menu screens when paintedScreen is 0 and the play view when paintedScreen is 1 or more.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Every entry has 0xFF in its top byte, which is why they are negative ints.
     */
    private static final int[] colors = { -1384932, -1524961, -1524961, -3827454, -1384932, -3827454, -1524961, -8487403 };

    private static final int VIEW_WIDTH = 208;
    private static final int HUD_HEIGHT = 36;
    private byte lastKey = -1;
    public int panelOffset;
    /**
     * Heading in whole degrees. It indexes sinTable directly, so it must stay within 0..359.
     */
    private int angle = 0;
    private int viewWidth;
    private int viewHeight;
    private int screenHeight;
    private int playerX = 0;
    private int playerY = 0;
    private byte[] dataBuf;
    private short bobFrame;
    private byte weapon;
    private byte pendingWeapon;
    private short ammo;
    private short weaponOffsetY;
    private short weaponOffsetX;
    private long lastShotTime;
    private int weaponTravel;
    private byte weaponPhase;
    private byte outcome;
    private boolean paused2;
    public int scale;
    public DirectGraphics directGraphics;
    private byte bottomMargin;
    private byte barHeight;
    private short playerCell;
    public int weaponWidth;
    public int weaponHeight;
    public byte hitFlash;
    public int cursorSize;
    public int stepSize;
    public byte sideCount;
    public int menuIndex = 0;
    public int score = 0;
    private byte moveDir;
    private byte turnDir;
    private byte strafeDir;
    private byte fireHeld;
    private int animTimer;
    private int turnSpeed;
    private int moveSpeed;
    private boolean wallPushed = false;
    public int mapWidth;
    public int mapHeight;
    public byte doorCount;
    private short[][] rawSheets;
    public int[] tileTypes;
    public short[] viewPixels;
    public short[][] wallTextures;
    public short[][] wallOverlay;
    public short[] bobX;
    public short[] bobY;
    public short[][] bonusTable;
    public byte[] weaponOwned;
    public short[] columnHeights;
    /**
     * One depth per pair of screen columns. Screen x 0..207 maps to entries 0..103.
     */
    public short[] columnDepths;
    public short[] columnTextureX;
    public byte[] columnTextures;
    public byte[] doorTimers;
    public byte[] doorInsets;
    public byte[] doorStates;
    public byte[] doorTextures;
    public byte count;
    public byte[][] kindSizes;
    public byte[] elementKinds;
    public short[] cellPosition;
    /**
     * Indices into the element arrays, in the order they are drawn. The list ends at the first -1,
     * and only layoutElements writes the visible prefix.
     */
    public short[] drawOrder;
    public short[] visibleShots;
    public short[][] entityPos;
    /**
     * For each element: [0] screen x of the centre, [1] width in pixels, [3] top y before the
     * fixed screen offset.
     */
    public int[][] screenSpans;
    private short[][][] animatedFrames;
    private byte[] frameIndices;
    private byte[] pieceIds;
    private byte[] kindSixOrder;
    private byte[] kindSevenOrder;
    private byte pieceCount;
    public short[] cellLookup;
    public int stepDivisor;
    public int rayAngleStep;
    public short[] depths;
    public short[] elementHeights;
    public short[][] itemSprites;
    public short[][] shotSprites;
    public short[][] shots;
    public byte enemyCount;
    public short[] enemyElements;
    public byte[][] enemyFrameSizes;
    public byte[][] walkFrameSizes;
    public short[][][] enemyFrames;
    public short[][] ghostPixels;
    public short[][][] ghostData;
    public short[][] walkPixels;
    public short[][] corpsePixels;
    public short[][] enemyStates;
    public long[] enemyTimes;
    private byte[] enemyModes;
    private byte dyingStep;
    public short[][] weaponPixels;
    private byte[][] hudTexts;
    private short[] cursorPositions;
    private byte[][] labels;
    private int[][] viewPolygon;
    private int[][] screenPolygon;
    private byte[][] resultTexts;
    private int[] wallSheetOffsets;
    private int[] weaponSheetOffsets;
    private int[] menuSheetOffsets;
    private int[] timeLimits;
    private int stage;
    private int paintedScreen = -1;
    private short health;
    private long clockStart;
    private int playTime;
    private byte menuCursor;
    private byte menuState;
    private byte transition = -1;
    private byte slideState;
    private boolean gameStarted;
    private byte mapIndex = 0;
    private int overlayColor;
    private int fadeDir;
    private byte fadeAlpha;
    private int gameMode;
    private byte[] mapTiles;
    private byte[][] directionOffsets;
    private int mapScore;
    private int mapItems;
    private int mapKills;
    private int totalScore;
    private int totalItems;
    private int totalKills;
    private boolean anyVisible;
    private byte glyphWidth;
    private byte boostLevel;
    private byte attemptsLeft;
    private Image[] images;
    private Image[] panelImages;
    private Image[] barImages;
    private byte[] cheatBuffer;
    private byte cheatIndex;
    private boolean fading = false;
    private boolean hasSpecialItem;
    private boolean hasKeyItem;
    private boolean hasBonusItem;
    private Hashtable imageCache;
    private Hashtable hiddenDoors;
    private byte[][] victoryTexts;
    private String titleText;
    private long totalTime;
    private Image backBuffer;
    private Graphics backGraphics;
    private DirectGraphics backDirect;
    private byte snapshotState;
    private Image splashImage;
    private int splashTime = 1700;
    private byte[][] rowCodes;
    private byte[][] weaponSizes;
    private byte weaponFrame;
    private byte fireStep;
    private byte[][] weaponStats;
    private Image backdrop;
    private byte[][] frontWalkShifts;
    private byte[][] backWalkShifts;
    private byte[][] dashSizes;
    private byte[] headOffsets;
    private short[][] markOffsets;
    private short[][] markPixels;
    private byte[][] markSizes;
    private short[][] softKeyLabels;
    private byte[][] softKeyLabelSizes;
    private byte softKeyLabel;
    private boolean bonusActive;
    private boolean holdFlag;
    private long bonusEndTime;
    private byte shakeTicks;
    private byte flashState;
    private byte shakeOffset;
    private boolean shakeRising;
    private byte shakeX;
    private byte shakeY;
    private byte[] zones;
    private RecordStore saveStore = null;
    private boolean mapView;
    private byte[] reachFlags;
    private short mapViewCell;
    private long messageDeadline;
    private byte bossesLeft;
    private static short[] tailPixels;
    private static byte[][] tailShifts;
    public int[] tanTable;
    public short[] sinTable;
    public int[] invTan;
    public short[] quarterSine;
    public short[] atanTable;
    public byte[][] spanRows;
    public short[] invSine;
    public short[] invCosine;

    public GameCanvas() {
	this.viewWidth = VIEW_WIDTH;
	this.viewHeight = 128;
	this.screenHeight = 208;
	this.holdFlag = false;
	this.scale = 32;
	this.stepDivisor = 443;
	this.rayAngleStep = 886;
	buildSineTable();
	this.panelOffset = 0;
	this.gameMode = 1;
	this.stepSize = 12;
	this.frontWalkShifts = new byte[][] { { 4, 1, 7, 8 }, { 5, 2, 7, 9 }, { 5, 2, 7, 9 }, { 5, 2, 7, 9 } };
	this.backWalkShifts = new byte[][] { { 7, 7, 8, 9 }, { 7, 6, 8, 9 }, { 7, 6, 8, 9 }, { 7, 6, 8, 9 } };
	this.dashSizes = new byte[][] { { 11, 9, 9, 9 }, { 7, 7, 7, 7 } };
	this.headOffsets = new byte[] { 14, 18, 17, 16 };
	this.markOffsets = new short[3][];
	tailShifts = new byte[4][2];
	tailShifts[0][0] = 10;
	tailShifts[0][1] = 7;
	tailShifts[1][0] = 11;
	tailShifts[1][1] = 6;
	tailShifts[2][0] = 9;
	tailShifts[2][1] = 7;
	tailShifts[3][0] = 10;
	tailShifts[3][1] = 7;
	this.markOffsets[0] = new short[] { 8, 41, 9, 9, 9, 8, 8, 9, 20, 542, 1310 };
	this.markOffsets[1] = new short[] { 9, 42, 10, 10, 9, 8, 8, 9, 20, 1310 };
	this.markOffsets[2] = new short[] { 9, 7, 8, 8, 5, 6, 6, 9, 0, 1308 };
	// 18 steps spaced 1028 apart, starting at 439 and ending at 439 + 17 * 1028 = 17915.
	this.wallSheetOffsets = new int[] { 439, 1467, 2495, 3523, 4551, 5579, 6607, 7635, 8663, 9691, 10719, 11747, 12775, 13803, 14831,
		15859, 16887, 17915 };
	this.menuSheetOffsets = new int[] { 5, 26841, 53677 };
	// offsets of the individual sheets inside "/p.s"
	int[] sheetOffsets = { 31, 191, 316, 365, 909, 3217, 5509, 7801, 10093, 10356, 10750 };
	this.weaponSheetOffsets = new int[] { 19 };
	this.timeLimits = new int[] { 101, 8937 };
	this.kindSixOrder = new byte[] { 0, 1, 2, 3, 4 };
	this.kindSevenOrder = new byte[] { 0, 1, 2, 3 };
	this.images = new Image[9];
	this.panelImages = new Image[3];
	this.softKeyLabels = new short[3][];
	this.softKeyLabelSizes = new byte[3][2];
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
	copyStrided(sheet[0], this.rawSheets[0], 0, 208, -1, 208, 208);
	copyStrided(sheet[0], this.rawSheets[1], 7488, 104, -1, 104, 208);
	copyStrided(sheet[0], this.rawSheets[2], 7592, 104, -1, 104, 208);
	copyStrided(sheet[0], this.rawSheets[3], 34320, 208, -1, 208, 208);
	sheet = null;
	this.softKeyLabelSizes[0][0] = 37;
	this.softKeyLabelSizes[0][1] = 7;
	this.softKeyLabelSizes[1][0] = 39;
	this.softKeyLabelSizes[1][1] = 10;
	this.softKeyLabelSizes[2][0] = 32;
	this.softKeyLabelSizes[2][1] = 8;
	this.softKeyLabel = 0;
	try {
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[0], this.rawSheets, 7, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[1], this.rawSheets, 8, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[2], this.rawSheets, 9, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[3], this.rawSheets, 10, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[4], this.rawSheets, 11, 1, -1, 0, false, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[5], this.rawSheets, 12, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[6], this.rawSheets, 13, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[7], this.rawSheets, 14, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[8], this.softKeyLabels, 0, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[9], this.softKeyLabels, 1, 1, -1, 0, true, false);
	    loadSheet("/p.s", sheetOffsets[0], sheetOffsets[10], this.softKeyLabels, 2, 1, -1, 0, true, false);
	    System.gc();
	    this.bottomMargin = 43;
	    this.cursorSize = 13;
	    this.barHeight = 15;
	    this.images[0] = DirectUtils.createImage(VIEW_WIDTH, HUD_HEIGHT, 0xff000000);
	    // Pixels are 12-bit 444 RGB shorts (DirectGraphics.TYPE_USHORT_444_RGB), drawn onto an
	    // image pre-filled with opaque black.
	    DirectUtils.getDirectGraphics(this.images[0].getGraphics()).drawPixels(this.rawSheets[0], false, 0, VIEW_WIDTH, 0, 0, VIEW_WIDTH, HUD_HEIGHT, 0, DirectGraphics.TYPE_USHORT_444_RGB);
	    this.images[1] = DirectUtils.createImage(104, 129, 0xff000000);
	    DirectUtils.getDirectGraphics(this.images[1].getGraphics()).drawPixels(this.rawSheets[1], false, 0, 104, 0, 0, 104, 129, 0, DirectGraphics.TYPE_USHORT_444_RGB);
	    this.images[2] = DirectUtils.createImage(104, 129, 0xff000000);
	    DirectUtils.getDirectGraphics(this.images[2].getGraphics()).drawPixels(this.rawSheets[2], false, 0, 104, 0, 0, 104, 129, 0, DirectGraphics.TYPE_USHORT_444_RGB);
	    this.images[3] = DirectUtils.createImage(VIEW_WIDTH, 43, 0xff000000);
	    DirectUtils.getDirectGraphics(this.images[3].getGraphics()).drawPixels(this.rawSheets[3], false, 0, VIEW_WIDTH, 0, 0, VIEW_WIDTH, 43, 0, DirectGraphics.TYPE_USHORT_444_RGB);
	    this.barImages[0] = DirectUtils.createImage(12, 12, 0xff000000);
	    DirectUtils.getDirectGraphics(this.barImages[0].getGraphics()).drawPixels(this.rawSheets[8], false, 0, 11, 0, 0, 11, 11, 0, DirectGraphics.TYPE_USHORT_444_RGB);
	    this.barImages[1] = DirectUtils.createImage(5, 9, 0xff000000);
	    DirectUtils.getDirectGraphics(this.barImages[1].getGraphics()).drawPixels(this.rawSheets[9], false, 0, 5, 0, 0, 5, 9, 0, DirectGraphics.TYPE_USHORT_444_RGB);
	    this.panelImages[0] = DirectUtils.createImage(VIEW_WIDTH, 11, 0xff000000);
	    DirectUtils.getDirectGraphics(this.panelImages[0].getGraphics()).drawPixels(this.rawSheets[12], false, 0, VIEW_WIDTH, 0, 0, VIEW_WIDTH, 11, 0, DirectGraphics.TYPE_USHORT_444_RGB);
	    this.panelImages[1] = DirectUtils.createImage(VIEW_WIDTH, 11, 0xff000000);
	    DirectUtils.getDirectGraphics(this.panelImages[1].getGraphics()).drawPixels(this.rawSheets[13], false, 0, VIEW_WIDTH, 0, 0, VIEW_WIDTH, 11, 0, DirectGraphics.TYPE_USHORT_444_RGB);
	    this.panelImages[2] = DirectUtils.createImage(VIEW_WIDTH, 11, 0xff000000);
	    DirectUtils.getDirectGraphics(this.panelImages[2].getGraphics()).drawPixels(this.rawSheets[14], false, 0, VIEW_WIDTH, 0, 0, VIEW_WIDTH, 11, 0, DirectGraphics.TYPE_USHORT_444_RGB);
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
	this.paintedScreen = 0;
	this.gameStarted = false;
	// A rectangle covering the whole 208x208 view: row 0 holds the x values and row 1 the y
	// values, corners clockwise from top-left.
	this.screenPolygon = new int[2][4];
	this.screenPolygon[0][0] = 0;
	this.screenPolygon[0][1] = this.viewWidth;
	this.screenPolygon[0][2] = this.viewWidth;
	this.screenPolygon[0][3] = 0;
	this.screenPolygon[1][0] = 0;
	this.screenPolygon[1][1] = 0;
	this.screenPolygon[1][2] = this.screenHeight;
	this.screenPolygon[1][3] = this.screenHeight;
	this.cheatBuffer = new byte[5];
	this.cheatBuffer[0] = KEY_STAR;
	this.cheatBuffer[1] = KEY_POUND;
	this.cheatBuffer[2] = 0;
	this.cheatBuffer[3] = 0;
	this.cheatBuffer[4] = KEY_POUND;
	this.cheatIndex = 0;
	this.paused2 = true;
	this.rowCodes = new byte[2][];
	this.rowCodes[0] = new byte[] { 7, 2, 18, 9, 47, 2, 9, 10, 29, 22, 5, 12 };
	this.rowCodes[1] = new byte[] { 7, 2, 18, 9, 47, 2, 26, 9, 10, 29, 22, 5, 12 };
	try {
	    // Any failure here is swallowed, leaving backBuffer, backGraphics and backDirect null.
	    this.backBuffer = Image.createImage(VIEW_WIDTH, 129);
	    this.backGraphics = this.backBuffer.getGraphics();
	    this.backDirect = DirectUtils.getDirectGraphics(this.backGraphics);
	} catch (Exception e1) {}
	this.weaponSizes = new byte[][] { { 54, 73 }, { 36, 73 } };
	this.weaponPixels = new short[4][];
	this.weaponPixels[0] = new short[this.weaponSizes[0][0] * this.weaponSizes[0][1]];
	this.weaponPixels[1] = new short[this.weaponSizes[1][0] * this.weaponSizes[1][1]];
	this.weaponPixels[2] = new short[this.weaponSizes[0][0] * this.weaponSizes[0][1]];
	this.weaponPixels[3] = new short[this.weaponSizes[1][0] * this.weaponSizes[1][1]];
	short[][] layerSheet = new short[1][];
	loadSheet("/w.s", this.weaponSheetOffsets[0], this.weaponSheetOffsets[0], layerSheet, 0, 1, -1, 0, true, false);
	// Rows of /w.s are 90 pixels wide. The right 54 columns (from offset 36) fill weaponPixels[2]
	// and the left 36 fill weaponPixels[3]. Their sizes come from weaponSizes: 54 * 73 and 36 * 73.
	copyStrided(layerSheet[0], this.weaponPixels[2], this.weaponSizes[1][0], this.weaponSizes[0][0], -1, this.weaponSizes[0][0], 90);
	copyStrided(layerSheet[0], this.weaponPixels[3], 0, this.weaponSizes[1][0], -1, this.weaponSizes[1][0], 90);
	layerSheet = null;
	System.gc();
	loadAssets();
	initImages();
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
	this.quarterSine = new short[] { 0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665,
		1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271,
		3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056,
		4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096 };
    }
    public void buildTrigTables() {
	// buildSineTable nulls quarterSine, so it is refilled here. sinTable must already exist,
	// because invCosine goes through cosLookup.
	fillQuarterSine();
	// tangent of 0..180 degrees, scaled by 4096
	this.tanTable = new int[] { 0, 71, 143, 215, 286, 358, 431, 503, 576, 649, 722, 796, 871, 946, 1021, 1098, 1175, 1252, 1331, 1410, 1491, 1572, 1655, 1739, 1824, 1910, 1998,
		2087, 2178, 2270, 2365, 2461, 2559, 2660, 2763, 2868, 2976, 3087, 3200, 3317, 3437, 3561, 3688, 3820, 3955, 4096, 4242, 4392, 4549, 4712, 4881, 5058, 5243, 5436, 5638, 5850,
		6073, 6307, 6555, 6817, 7094, 7389, 7703, 8039, 8398, 8784, 9200, 9650, 10138, 10670, 11254, 11896, 12606, 13397, 14284, 15286, 16428, 17742, 19270, 21072, 23230, 25861, 29145,
		33359, 38971, 46817, 58576, 78156, 117294, 234660, 0, -234660, -117294, -78156, -58576, -46817, -38971, -33359, -29145, -25861, -23230, -21072, -19270, -17742, -16428, -15286,
		-14284, -13397, -12606, -11896, -11254, -10670, -10138, -9650, -9200, -8784, -8398, -8039, -7703, -7389, -7094, -6817, -6555, -6307, -6073, -5850, -5638, -5436, -5243, -5058,
		-4881, -4712, -4549, -4392, -4242, -4096, -3955, -3820, -3688, -3561, -3437, -3317, -3200, -3087, -2976, -2868, -2763, -2660, -2559, -2461, -2365, -2270, -2178, -2087, -1998,
		-1910, -1824, -1739, -1655, -1572, -1491, -1410, -1331, -1252, -1175, -1098, -1021, -946, -871, -796, -722, -649, -576, -503, -431, -358, -286, -215, -143, -71, 0 };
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
	this.invCosine = new short[91];
	// The loop stops before 90 because cosLookup(90) is 0, so invCosine[90] stays 0. Values are 256
	// / cos, running from 256 at 0 degrees up to 14768 at 89 degrees.
	for (int i = 0; i < this.invSine.length - 1; ++i) {
	    this.invCosine[i] = (short) (1048576 / cosLookup(i));
	}
	buildAtanTable();
	this.quarterSine = null;
    }
    public void buildAtanTable() {
	short[] thresholds = { 0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890, 922, 955, 989, 1024 };
	this.atanTable = new short[1025];
	// atanTable[i] is the j with thresholds[j] <= i < thresholds[j + 1], so 100 maps to 5 and
	// 1024 to 45. Only one step is taken per i, so the thresholds must rise strictly. Checking
	// before incrementing keeps j + 1 within the 46 entries.
	for (int i = 0, j = 0; i <= 1024; ++i) {
	    if (i >= thresholds[j + 1]) {
		++j;
	    }
	    this.atanTable[i] = (short) j;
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
	    int valid = 0, surplus = 0;
	    for (int col = 0; col < bufSize; ++col) {
		// Each row widens the divisor by 2, so later rows spread the same texture range over more
		// screen columns. With width 100 and scale 64, row 0 reaches 63 at column 99. Values are
		// stored as bytes, so a scale above 128 would wrap.
		int texCoord = col * scale / (width + (i << 1));
		if (texCoord < scale) {
		    full[col] = (byte) texCoord;
		    if (valid < 98) {
			++valid;
		    } else {
			++surplus;
		    }
		} else {
		    full[col] = -1;
		}
	    }
	    // Valid columns always form a prefix. When more than 98 exist, the copy starts about half
	    // the surplus in, so the kept 98 sit in the middle.
	    if (surplus != 0) {
		surplus -= 2;
	    }
	    this.spanRows[i] = new byte[valid];
	    for (int k = 0, col = surplus >> 1; k < valid; ++k, ++col) {
		this.spanRows[i][k] = full[col];
	    }
	    valid = surplus = 0;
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
	    return sinTable[90 - angle];
	}
    private void loadBackdrop() {
	short[][] sheet = new short[1][];
	loadSheet("/t.s", 215, 215, sheet, 0, 1, -1, 0, true, false);
	this.backdrop = DirectUtils.createImage(VIEW_WIDTH, 208, 0xff000000);
	DirectGraphics dg = DirectUtils.getDirectGraphics(this.backdrop.getGraphics());
	dg.drawPixels(sheet[0], false, 0, VIEW_WIDTH, 0, 0, VIEW_WIDTH, 208, 0, DirectGraphics.TYPE_USHORT_444_RGB);
	sheet = null;
    }
    /**
     * Only drops the reference. The 208x208 image can then be collected, and backdrop stays null
     * until loadBackdrop runs again.
     */
    private void releaseBackdrop() {
	this.backdrop = null;
    }

    
    // Reads a palette-indexed sheet; with remap, cuts destCount frames of the given stride starting at frame firstFrame.
    private void loadSheet(String path, int skipFrom, int skipTo, 
            short[][] dest, int destIndex, int destCount, int stride, int firstFrame, 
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
                    // (firstFrame+k)*width and each output row jumps srcStride pixels; e.g. width
                    // 32, srcCols 96, firstFrame 1, p 33 reads 32+1+96 = 129.
                    int frameColumn = (firstFrame + k) * width;
                    for (int p = 0; p < cellCount; p++) {
                        int col = p % width;
                        int rowOffset = p / width * srcStride;
                        dest[destIndex + k][p] = pixels[frameColumn + col + rowOffset];
                    }
                }
            } else {
                // Without remap, destCount and stride are ignored and the whole sheet goes into
                // dest[destIndex], which must hold at least srcCols*srcRows entries.
                int total = srcCols * srcRows;
                for (int pixel = 0; pixel < total; pixel++) {
                    int index = stream.readUnsignedByte();
                    dest[destIndex][pixel] = palette[index];
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initImages()
    {
        loadSheet("/m.s", menuSheetOffsets[0], menuSheetOffsets[0], rawSheets, 4, 1, -1, 0, true, false);
        loadSheet("/m.s", menuSheetOffsets[0], menuSheetOffsets[1], rawSheets, 5, 1, -1, 0, true, false);
        loadSheet("/m.s", menuSheetOffsets[0], menuSheetOffsets[2], rawSheets, 6, 1, -1, 0, true, false);
        this.images[4] = DirectUtils.createImage(VIEW_WIDTH, 129, -16777216);
        // Pixels go in from row 1 as 444 RGB, so row 0 keeps the opaque black fill the image was
        // created with.
        DirectUtils.getDirectGraphics(this.images[4].getGraphics()).drawPixels(this.rawSheets[4], false, 0, VIEW_WIDTH, 0, 1, VIEW_WIDTH, 128, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        this.images[5] = DirectUtils.createImage(VIEW_WIDTH, 129, -16777216);
        DirectUtils.getDirectGraphics(this.images[5].getGraphics()).drawPixels(this.rawSheets[5], false, 0, VIEW_WIDTH, 0, 1, VIEW_WIDTH, 128, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        // The third sheet goes into slot 7; slot 6 is not set here.
        this.images[7] = DirectUtils.createImage(VIEW_WIDTH, 129, -16777216);
        DirectUtils.getDirectGraphics(this.images[7].getGraphics()).drawPixels(this.rawSheets[6], false, 0, VIEW_WIDTH, 0, 1, VIEW_WIDTH, 128, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        // The pixel arrays are dropped once copied into images, so the collection below can
        // reclaim them.
        this.rawSheets[4] = null;
        this.rawSheets[5] = null;
        this.rawSheets[6] = null;
        this.cursorPositions = new short[]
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
        this.panelOffset = 0;
        System.gc();
    }
    
    private void collectGarbage()
    {
        System.gc();
    }
    
    public void resetAnimation() {
        this.hudTexts = new byte[2][];
        this.hudTexts[0] = new byte[]
                {
                    -1, -1, -1
                };
        if (this.gameMode == 1 && this.playTime == 0) {
            this.hudTexts[1] = new byte[]
                    {
                        11, 4, 21, 4, 11, 42, 42, 42
                    };
            // Digit codes are 30 plus the digit; level 7 fills slot 6, level 12 puts 31 and 32
            // in slots 6 and 7; only two digit slots exist.
            byte levelNumber = (byte)(this.mapIndex + 1);
            if (levelNumber < 10) {
                this.hudTexts[1][6] = (byte)(30 + levelNumber % 10);
            } else {
                this.hudTexts[1][6] = (byte)(30 + levelNumber / 10);
                this.hudTexts[1][7] = (byte)(30 + levelNumber % 10);
            }
            // Deadline five seconds from now; -1 means no deadline.
            this.messageDeadline = System.currentTimeMillis() + 5000L;
        } else {
            this.messageDeadline = -1L;
        }
        // Both 16-entry tables rise to a peak and fall back, so indexing them cyclically yields a
        // smooth swing.
        this.bobX = new short[]
                {
                    1, 1, 2, 2, 3, 4, 4, 5, 5, 5, 4, 4, 3, 2, 2, 1
                };
        this.bobY = new short[]
                {
                    9, 9, 10, 11, 12, 12, 13, 13, 14, 13, 13, 12, 12, 11, 10, 9
                };
        this.bobFrame = 4;
    }

    /**
     * After this, resetAnimation must run again before the tables are read.
     */
    public void clearAnimation() {
        this.hudTexts = null;
        this.bobX = null;
        this.bobY = null;
    }

    
    public void initBuffers()
    {
        // Animation tables are rebuilt before viewPixels is allocated.
        resetAnimation();
        this.viewPixels = new short[20384];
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
            this.wallTextures = new short[18][];
            this.wallOverlay = new short[1][];
            for (int idx = 0; idx < this.wallTextures.length; idx++) {
                // Indices 0–11 and 17 are loaded into wallTextures; 12–15 stay null; 16 is allocated,
                // but its pixels go into wallOverlay[0].
                if (idx >= 12 && idx != 17) {
                    if (idx == 16) {
                        this.wallTextures[idx] = new short[1024];
                        this.wallOverlay[0] = new short[1024];
                        loadSheet("/g.s", this.wallSheetOffsets[0], this.wallSheetOffsets[idx], this.wallOverlay, 0, 1, 32, 0, false, true);
                    }
                } else {
                    this.wallTextures[idx] = new short[1024];
                    // Each 1024-entry slot holds one 32-wide frame, so a sheet taller than 32 rows
                    // overflows it and is caught inside loadSheet.
                    loadSheet("/g.s", this.wallSheetOffsets[0], this.wallSheetOffsets[idx], this.wallTextures, idx, 1, 32, 0, false, true);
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
            this.itemSprites = new short[6][];
            for (int idx = 0; idx < this.itemSprites.length; idx++) {
                // Only the first six kinds are item sprites; kinds 6–8 serve animated frames and
                // ghosts.
                this.itemSprites[idx] = new short[this.kindSizes[idx][0] * this.kindSizes[idx][1]];
            }
            short[][] itemSheet = new short[1][];
            loadSheet("/h.s", sheetOffsets[0], sheetOffsets[0], itemSheet, 0, 1, -1, 0, true, false);
            int stride = 32;
            copyStrided(itemSheet[0], this.itemSprites[0], 0, this.kindSizes[0][0], -1, this.kindSizes[0][0], stride);
            copyStrided(itemSheet[0], this.itemSprites[1], this.kindSizes[0][0], this.kindSizes[1][0], -1, this.kindSizes[1][0], stride);
            // Each kind's source column is the sum of the earlier widths: 0, 11, then 11 + 9 = 20.
            copyStrided(itemSheet[0], this.itemSprites[2], this.kindSizes[0][0] + this.kindSizes[1][0], this.kindSizes[2][0], -1, this.kindSizes[2][0], stride);
            System.gc();
            loadAnimatedFrames();
            this.shotSprites = new short[4][0];
            for (int slot = 0; slot < this.shotSprites.length; slot++) {
                this.shotSprites[slot] = new short[100];
            }
            short[][] shotSheet = new short[1][];
            loadSheet("/h.s", sheetOffsets[0], sheetOffsets[1], shotSheet, 0, 1, -1, 0, true, false);
            int shotStride = 40;
            // Four 10x10 frames across a 40-wide sheet, at columns 0, 10, 20 and 30.
            copyStrided(shotSheet[0], this.shotSprites[0], 0, 10, -1, 10, shotStride);
            copyStrided(shotSheet[0], this.shotSprites[1], 10, 10, -1, 10, shotStride);
            copyStrided(shotSheet[0], this.shotSprites[2], 20, 10, -1, 10, shotStride);
            copyStrided(shotSheet[0], this.shotSprites[3], 30, 10, -1, 10, shotStride);
            this.ghostPixels = new short[3][];
            short[][] ghostSheet = new short[1][];
            int ghostStride = 30;
            for (int k = 0; k < this.ghostPixels.length; k++) {
                this.ghostPixels[k] = new short[this.kindSizes[8][0] * this.kindSizes[8][1]];
            }
            loadSheet("h.s", sheetOffsets[0], sheetOffsets[2], ghostSheet, 0, 1, -1, 0, true, false);
            // Bodies are taken in reverse: slot 0 from column 20, slot 1 from 10, slot 2 from 0.
            copyStrided(ghostSheet[0], this.ghostPixels[0], this.kindSizes[8][0] + this.kindSizes[8][0], this.kindSizes[8][0], -1, this.kindSizes[8][0], ghostStride);
            copyStrided(ghostSheet[0], this.ghostPixels[1], this.kindSizes[8][0], this.kindSizes[8][0], -1, this.kindSizes[8][0], ghostStride);
            copyStrided(ghostSheet[0], this.ghostPixels[2], 0, this.kindSizes[8][0], -1, this.kindSizes[8][0], ghostStride);
            System.gc();
            short[][] slotSheet = new short[1][];
            loadSheet("/s.s", 17, 17, slotSheet, 0, 1, -1, 0, true, false);
            copyStrided(slotSheet[0], this.itemSprites[3], 0, this.kindSizes[3][0], -1, this.kindSizes[3][0], this.kindSizes[3][0]);
            // Loops over the source length, so the sheet must not exceed 21*83 = 1743 pixels, the
            // size of itemSprites[4] and [5].
            for (int k = 0; k < slotSheet[0].length; k++) {
                this.itemSprites[4][k] = slotSheet[0][k];
                this.itemSprites[5][k] = slotSheet[0][k];
                // Only pixels whose top nibble is fully set are tinted; others are copied
                // unchanged into both variants.
                if ((slotSheet[0][k] & 0xF000) == 61440) {
                    this.itemSprites[4][k] = tintColor(this.itemSprites[4][k], 90, 90, 170);
                    this.itemSprites[5][k] = tintColor(this.itemSprites[5][k], 200, 60, 70);
                }
            }
            System.gc();
            buildTrigTables();
            allocShots();
            System.gc();
            this.columnHeights = new short[104];
            buildSpanRows(12, 280, 32);
            this.columnDepths = new short[104];
            this.columnTextureX = new short[104];
            this.columnTextures = new byte[104];
            this.viewPolygon = new int[2][4];
            this.viewPolygon[0][0] = 0;
            // Row 0 holds x and row 1 y of four corners of a full-width rectangle; e.g. barHeight
            // 10, bottomMargin 0, screenHeight 208 spans y 46 to 197.
            this.viewPolygon[1][0] = HUD_HEIGHT + this.barHeight;
            this.viewPolygon[0][1] = this.viewWidth;
            this.viewPolygon[1][1] = HUD_HEIGHT + this.barHeight;
            this.viewPolygon[0][2] = this.viewWidth;
            this.viewPolygon[1][2] = this.screenHeight - this.bottomMargin - this.barHeight - 1;
            this.viewPolygon[0][3] = 0;
            this.viewPolygon[1][3] = this.screenHeight - this.bottomMargin - this.barHeight - 1;
            loadGraphics();
            System.gc();
            // Reallocated last, after the earlier collections have freed the temporary sheets.
            this.viewPixels = new short[20384];
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    
    private void loadAnimatedFrames() {
        short[][] sheet = new short[1][];
        // Five 23-wide frames side by side: 5 * 23 = 115.
        int stride = 115;
        this.animatedFrames = new short[2][][];
        this.animatedFrames[0] = new short[5][];
        this.animatedFrames[1] = new short[4][];
        for (int k = 0; k < 5; k++)
        {
            this.animatedFrames[0][k] = new short[this.kindSizes[6][0] * this.kindSizes[6][1]];
            if (k < 4)
            {
                this.animatedFrames[1][k] = new short[this.kindSizes[7][0] * this.kindSizes[7][1]];
            }
        }
        loadSheet("/f.s", 197, 197, sheet, 0, 1, -1, 0, true, false);
        copyStrided(sheet[0], this.animatedFrames[0][0], 0, this.kindSizes[6][0], -1, this.kindSizes[6][0], stride);
        copyStrided(sheet[0], this.animatedFrames[0][1], this.kindSizes[6][0], this.kindSizes[6][0], -1, this.kindSizes[6][0], stride);
        copyStrided(sheet[0], this.animatedFrames[0][2], this.kindSizes[6][0] * 2, this.kindSizes[6][0], -1, this.kindSizes[6][0], stride);
        copyStrided(sheet[0], this.animatedFrames[0][3], this.kindSizes[6][0] * 3, this.kindSizes[6][0], -1, this.kindSizes[6][0], stride);
        copyStrided(sheet[0], this.animatedFrames[0][4], this.kindSizes[6][0] * 4, this.kindSizes[6][0], -1, this.kindSizes[6][0], stride);
        short[][] sheet2 = new short[1][];
        loadSheet("/wf.s", 169, 169, sheet2, 0, 1, -1, 0, true, false);
        // Four 58-wide frames side by side: 4 * 58 = 232.
        int stride1 = 232;
        copyStrided(sheet2[0], this.animatedFrames[1][0], 0, this.kindSizes[7][0], -1, this.kindSizes[7][0], stride1);
        copyStrided(sheet2[0], this.animatedFrames[1][1], this.kindSizes[7][0], this.kindSizes[7][0], -1, this.kindSizes[7][0], stride1);
        copyStrided(sheet2[0], this.animatedFrames[1][2], this.kindSizes[7][0] * 2, this.kindSizes[7][0], -1, this.kindSizes[7][0], stride1);
        copyStrided(sheet2[0], this.animatedFrames[1][3], this.kindSizes[7][0] * 3, this.kindSizes[7][0], -1, this.kindSizes[7][0], stride1);
    }
    
    private void allocShots()
    {
        this.shots = new short[5][];
    }
    
    private void spawnShot(byte slot, short x, short y, int value)
    {
        // Needs allocShots first; slot must be 0–4.
        this.shots[slot] = new short[18];
        this.shots[slot][0] = x;
        this.shots[slot][1] = y;
        // Casts truncate to 16 bits, so centre, value and angle must fit in a short.
        this.shots[slot][2] = (short)this.playerX;
        this.shots[slot][3] = (short)this.playerY;
        // Entries 4 and 5 start equal to 0 and 1.
        this.shots[slot][4] = x;
        this.shots[slot][5] = y;
        this.shots[slot][16] = (short)value;
        this.shots[slot][17] = (short)this.angle;
    }

    private void loadGraphics() {
        enemyFrameSizes = new byte[6][];
        enemyFrameSizes[0] = new byte[]{35, 67};
        enemyFrameSizes[1] = new byte[]{31, 67};
        enemyFrameSizes[2] = new byte[]{33, 65};
        enemyFrameSizes[3] = new byte[]{33, 65};
        enemyFrameSizes[4] = new byte[]{40, 64};
        enemyFrameSizes[5] = new byte[]{12, 11};
        byte[][] slotSizes = new byte[5][];
        slotSizes[0] = new byte[]{35, 32};
        slotSizes[1] = new byte[]{31, 32};
        slotSizes[2] = new byte[]{33, 65};
        slotSizes[3] = new byte[]{33, 65};
        slotSizes[4] = new byte[]{12, 11};
        walkFrameSizes = new byte[8][];
        walkFrameSizes[0] = new byte[]{19, 38};
        walkFrameSizes[1] = new byte[]{26, 38};
        walkFrameSizes[2] = new byte[]{26, 38};
        walkFrameSizes[3] = new byte[]{17, 38};
        walkFrameSizes[4] = new byte[]{22, 38};
        walkFrameSizes[5] = new byte[]{20, 38};
        walkFrameSizes[6] = new byte[]{17, 38};
        walkFrameSizes[7] = new byte[]{13, 38};
        markSizes = new byte[28][];
        markSizes[0] = new byte[]{15, 8};
        markSizes[1] = new byte[]{13, 9};
        markSizes[2] = new byte[]{14, 8};
        markSizes[3] = new byte[]{14, 8};
        markSizes[4] = new byte[]{15, 8};
        markSizes[5] = new byte[]{13, 9};
        markSizes[6] = new byte[]{14, 8};
        markSizes[7] = new byte[]{14, 8};
        markSizes[8] = new byte[]{16, 10};
        markSizes[9] = new byte[]{17, 11};
        markSizes[10] = new byte[]{17, 11};
        markSizes[11] = new byte[]{17, 11};
        markSizes[12] = new byte[]{14, 7};
        markSizes[13] = new byte[]{12, 7};
        markSizes[14] = new byte[]{12, 7};
        markSizes[15] = new byte[]{13, 8};
        markSizes[16] = new byte[]{14, 7};
        markSizes[17] = new byte[]{12, 7};
        markSizes[18] = new byte[]{12, 7};
        markSizes[19] = new byte[]{13, 8};
        markSizes[20] = new byte[]{17, 11};
        markSizes[21] = new byte[]{18, 11};
        markSizes[22] = new byte[]{14, 10};
        markSizes[23] = new byte[]{12, 8};
        markSizes[24] = new byte[]{13, 7};
        markSizes[25] = new byte[]{13, 7};
        markSizes[26] = new byte[]{17, 11};
        markSizes[27] = new byte[]{17, 11};
        tailPixels = new short[684];
        short[][] sheet = new short[1][];
        loadSheet("/e.s", 59, 59, sheet, 0, 1, -1, 0, true, false);
        // Every offset below has the form rowStride * row + column into sheet[0]. They only hold
        // if loadSheet fills sheet[0] with rows exactly 264 pixels wide.
        int rowStride = 264;
        enemyFrames = new short[4][][];
        for (int set = 0; set < 4; set++) {
            enemyFrames[set] = new short[6][];
            for (int frame = 0; frame < 5; frame++) {
                // the fifth size goes to slot 5; slot 4 stays empty
                enemyFrames[set][frame < 4 ? frame : 5] = new short[slotSizes[frame][0] * slotSizes[frame][1]];
            }
        }
        walkPixels = new short[8][];
        for (int k = 0; k < walkPixels.length; k++) {
            walkPixels[k] = new short[1254];
        }
        markPixels = new short[markSizes.length][];
        // 40 * (64 - 11) = 2120 pixels, so the copy below takes 53 rows of 40 starting at row 12,
        // column 209.
        corpsePixels = new short[1][enemyFrameSizes[4][0] * (enemyFrameSizes[4][1] - enemyFrameSizes[5][1])];
        copyStrided(sheet[0], corpsePixels[0], rowStride * 12 + 209, 40, -1, 40, rowStride);
        // tailPixels is static, so it is shared by every instance. 684 = 18 * 38, giving 38 rows
        // of 18 pixels from row 31, column 191.
        copyStrided(sheet[0], tailPixels, rowStride * 31 + 191, 18, -1, 18, rowStride);
        markPixels[0] = new short[markSizes[0][0] * markSizes[0][1]];
        markPixels[1] = new short[markSizes[1][0] * markSizes[1][1]];
        markPixels[2] = new short[markSizes[2][0] * markSizes[2][1]];
        markPixels[3] = new short[markSizes[3][0] * markSizes[3][1]];
        markPixels[12] = new short[markSizes[12][0] * markSizes[12][1]];
        markPixels[13] = new short[markSizes[13][0] * markSizes[13][1]];
        markPixels[14] = new short[markSizes[14][0] * markSizes[14][1]];
        markPixels[15] = new short[markSizes[15][0] * markSizes[15][1]];
        markPixels[23] = new short[markSizes[23][0] * markSizes[23][1]];
        markPixels[24] = new short[markSizes[24][0] * markSizes[24][1]];
        // Each set fills its frames from a different column of the same sheet rows. Set 0 fills
        // slots 0 to 3 and 5; slot 4 is never allocated and stays null.
        copyStrided(sheet[0], enemyFrames[0][0], rowStride * 70, 31, 32, 35, rowStride);
        copyStrided(sheet[0], enemyFrames[0][1], rowStride * 70 + 33, 31, 32, 31, rowStride);
        copyStrided(sheet[0], enemyFrames[0][2], 0, 26, -1, 33, rowStride);
        copyStrided(sheet[0], enemyFrames[0][3], 105, 26, -1, 33, rowStride);
        // Slot 5 is 12 x 11, so rows -1 copies 11 rows of 12 pixels.
        copyStrided(sheet[0], enemyFrames[0][5], 209, 12, -1, 12, rowStride);
        // Each glyph copies its full width per row with rows -1, so the row count comes from its
        // height in markSizes. Glyphs are split into three groups between the frame sets, and
        // together they fill all 28 slots.
        copyStrided(sheet[0], markPixels[0], rowStride * 102 + 71, markSizes[0][0], -1, markSizes[0][0], rowStride);
        copyStrided(sheet[0], markPixels[1], rowStride * 102 + 86, markSizes[1][0], -1, markSizes[1][0], rowStride);
        copyStrided(sheet[0], markPixels[2], rowStride * 102 + 99, markSizes[2][0], -1, markSizes[2][0], rowStride);
        copyStrided(sheet[0], markPixels[3], rowStride * 102 + 114, markSizes[3][0], -1, markSizes[3][0], rowStride);
        copyStrided(sheet[0], markPixels[12], rowStride * 13 + 249, markSizes[12][0], -1, markSizes[12][0], rowStride);
        copyStrided(sheet[0], markPixels[13], rowStride * 21 + 249, markSizes[13][0], -1, markSizes[13][0], rowStride);
        copyStrided(sheet[0], markPixels[14], rowStride * 29 + 249, markSizes[14][0], -1, markSizes[14][0], rowStride);
        copyStrided(sheet[0], markPixels[15], rowStride * 38 + 249, markSizes[15][0], -1, markSizes[15][0], rowStride);
        copyStrided(sheet[0], markPixels[23], rowStride * 111 + 250, markSizes[23][0], -1, markSizes[23][0], rowStride);
        copyStrided(sheet[0], markPixels[24], rowStride * 105 + 234, markSizes[24][0], -1, markSizes[24][0], rowStride);
        markPixels[4] = new short[markSizes[4][0] * markSizes[4][1]];
        markPixels[5] = new short[markSizes[5][0] * markSizes[5][1]];
        markPixels[6] = new short[markSizes[6][0] * markSizes[6][1]];
        markPixels[7] = new short[markSizes[7][0] * markSizes[7][1]];
        markPixels[16] = new short[markSizes[16][0] * markSizes[16][1]];
        markPixels[17] = new short[markSizes[17][0] * markSizes[17][1]];
        markPixels[18] = new short[markSizes[18][0] * markSizes[18][1]];
        markPixels[19] = new short[markSizes[19][0] * markSizes[19][1]];
        markPixels[25] = new short[markSizes[25][0] * markSizes[25][1]];
        copyStrided(sheet[0], enemyFrames[1][0], rowStride * 70 + 65, 31, 32, 35, rowStride);
        copyStrided(sheet[0], enemyFrames[1][1], rowStride * 70 + 97, 31, 32, 31, rowStride);
        copyStrided(sheet[0], enemyFrames[1][2], 26, 26, -1, 33, rowStride);
        copyStrided(sheet[0], enemyFrames[1][3], 131, 26, -1, 33, rowStride);
        copyStrided(sheet[0], enemyFrames[1][5], 225, 12, -1, 12, rowStride);
        copyStrided(sheet[0], markPixels[4], rowStride * 112 + 72, markSizes[4][0], -1, markSizes[4][0], rowStride);
        copyStrided(sheet[0], markPixels[5], rowStride * 111 + 89, markSizes[5][0], -1, markSizes[5][0], rowStride);
        copyStrided(sheet[0], markPixels[6], rowStride * 112 + 103, markSizes[6][0], -1, markSizes[6][0], rowStride);
        copyStrided(sheet[0], markPixels[7], rowStride * 112 + 119, markSizes[7][0], -1, markSizes[7][0], rowStride);
        copyStrided(sheet[0], markPixels[16], rowStride * 47 + 249, markSizes[16][0], -1, markSizes[16][0], rowStride);
        copyStrided(sheet[0], markPixels[17], rowStride * 55 + 249, markSizes[17][0], -1, markSizes[17][0], rowStride);
        copyStrided(sheet[0], markPixels[18], rowStride * 63 + 249, markSizes[18][0], -1, markSizes[18][0], rowStride);
        copyStrided(sheet[0], markPixels[19], rowStride * 103 + 249, markSizes[19][0], -1, markSizes[19][0], rowStride);
        copyStrided(sheet[0], markPixels[25], rowStride * 113 + 234, markSizes[25][0], -1, markSizes[25][0], rowStride);
        markPixels[8] = new short[markSizes[8][0] * markSizes[8][1]];
        markPixels[9] = new short[markSizes[9][0] * markSizes[9][1]];
        markPixels[10] = new short[markSizes[10][0] * markSizes[10][1]];
        markPixels[11] = new short[markSizes[11][0] * markSizes[11][1]];
        markPixels[20] = new short[markSizes[20][0] * markSizes[20][1]];
        markPixels[21] = new short[markSizes[21][0] * markSizes[21][1]];
        markPixels[22] = new short[markSizes[22][0] * markSizes[22][1]];
        markPixels[26] = new short[markSizes[26][0] * markSizes[26][1]];
        markPixels[27] = new short[markSizes[27][0] * markSizes[27][1]];
        copyStrided(sheet[0], enemyFrames[2][0], rowStride * 70 + 192, 31, 32, 35, rowStride);
        copyStrided(sheet[0], enemyFrames[2][1], rowStride * 70 + 224, 31, 32, 31, rowStride);
        copyStrided(sheet[0], enemyFrames[2][2], 78, 26, -1, 33, rowStride);
        copyStrided(sheet[0], enemyFrames[2][3], 181, 26, -1, 33, rowStride);
        copyStrided(sheet[0], enemyFrames[2][5], 252, 12, -1, 12, rowStride);
        copyStrided(sheet[0], markPixels[8], rowStride * 104 + 1, markSizes[8][0], -1, markSizes[8][0], rowStride);
        copyStrided(sheet[0], markPixels[9], rowStride * 104 + 18, markSizes[9][0], -1, markSizes[9][0], rowStride);
        copyStrided(sheet[0], markPixels[10], rowStride * 104 + 36, markSizes[10][0], -1, markSizes[10][0], rowStride);
        copyStrided(sheet[0], markPixels[11], rowStride * 104 + 54, markSizes[11][0], -1, markSizes[11][0], rowStride);
        copyStrided(sheet[0], markPixels[20], rowStride * 108 + 143, markSizes[20][0], -1, markSizes[20][0], rowStride);
        copyStrided(sheet[0], markPixels[21], rowStride * 108 + 162, markSizes[21][0], -1, markSizes[21][0], rowStride);
        copyStrided(sheet[0], markPixels[22], rowStride * 108 + 183, markSizes[22][0], -1, markSizes[22][0], rowStride);
        copyStrided(sheet[0], markPixels[26], rowStride * 108 + 215, markSizes[26][0], -1, markSizes[26][0], rowStride);
        copyStrided(sheet[0], markPixels[27], rowStride * 108 + 197, markSizes[27][0], -1, markSizes[27][0], rowStride);
        copyStrided(sheet[0], enemyFrames[3][0], rowStride * 70 + 128, 31, 32, 35, rowStride);
        copyStrided(sheet[0], enemyFrames[3][1], rowStride * 70 + 161, 30, 32, 31, rowStride);
        copyStrided(sheet[0], enemyFrames[3][2], 52, 26, -1, 33, rowStride);
        copyStrided(sheet[0], enemyFrames[3][3], 156, 26, -1, 33, rowStride);
        copyStrided(sheet[0], enemyFrames[3][5], 238, 12, -1, 12, rowStride);
        short[] buffer0 = new short[1254];
        // 1254 is 33 * 38: a 33-wide, 38-row slot. The walk frame's own width, here 19, is copied into
        // the left part of each row.
        copyStrided(sheet[0], buffer0, rowStride * 31, walkFrameSizes[0][0], -1, 33, rowStride);
        // The staging buffer is zero wherever copyStrided did not write, and zero never passes the
        // mask. Only the opaque walk frame pixels reach walkPixels[0]; the rest of that 33 x 38 slot
        // stays zero.
        copyMaskedPixels(buffer0, walkPixels[0], 0, 0, 33, 33, 1254);
        // Dropping each staging buffer before allocating the next lets the garbage collector
        // reclaim it. With a new 1254-entry buffer per walk frame, this keeps only one buffer alive at
        // a time.
        buffer0 = null;
        short[] buffer1 = new short[1254];
        copyStrided(sheet[0], buffer1, rowStride * 31 + 19, walkFrameSizes[1][0], -1, 33, rowStride);
        copyMaskedPixels(buffer1, walkPixels[1], 0, 0, 33, 33, 1254);
        buffer1 = null;
        short[] buffer2 = new short[1254];
        copyStrided(sheet[0], buffer2, rowStride * 31 + 45, walkFrameSizes[2][0], -1, 33, rowStride);
        copyMaskedPixels(buffer2, walkPixels[2], 0, 0, 33, 33, 1254);
        buffer2 = null;
        short[] buffer3 = new short[1254];
        copyStrided(sheet[0], buffer3, rowStride * 31 + 71, walkFrameSizes[3][0], -1, 33, rowStride);
        copyMaskedPixels(buffer3, walkPixels[3], 0, 0, 33, 33, 1254);
        buffer3 = null;
        short[] buffer4 = new short[1254];
        copyStrided(sheet[0], buffer4, rowStride * 31 + 89, walkFrameSizes[4][0], -1, 33, rowStride);
        copyMaskedPixels(buffer4, walkPixels[4], 0, 0, 33, 33, 1254);
        buffer4 = null;
        short[] buffer5 = new short[1254];
        copyStrided(sheet[0], buffer5, rowStride * 31 + 113, walkFrameSizes[5][0], -1, 33, rowStride);
        copyMaskedPixels(buffer5, walkPixels[5], 0, 0, 33, 33, 1254);
        buffer5 = null;
        short[] buffer6 = new short[1254];
        copyStrided(sheet[0], buffer6, rowStride * 31 + 137, walkFrameSizes[6][0], -1, 33, rowStride);
        copyMaskedPixels(buffer6, walkPixels[6], 0, 0, 33, 33, 1254);
        buffer6 = null;
        short[] buffer7 = new short[1254];
        copyStrided(sheet[0], buffer7, rowStride * 31 + 163, walkFrameSizes[7][0], -1, 33, rowStride);
        copyMaskedPixels(buffer7, walkPixels[7], 0, 0, 33, 33, 1254);
        buffer7 = null;
        slotSizes = null;
        // Releasing the whole sheet lets the garbage collector reclaim it. Everything used later
        // has already been copied out.
        sheet = null;
        glyphWidth = 38;
        boostLevel = 38;
        dyingStep = -1;
    }

    // copies only the pixels whose top four bits are all set
    private void copyMaskedPixels(short[] src, short[] dst, int srcOff, int dstOff, int width, int dstStride, int length) {
        int x = 0;
        int rowOff = 0;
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

    public void releaseViewPixels() {
        viewPixels = null;
        clearAnimation();
    }

    private void clearResources() {
        // Counts are zeroed together with the arrays, so loops bounded by count or enemyCount,
        // such as initEnemyStates, run zero times instead of touching released arrays.
        count = 0;
        enemyCount = 0;
        pieceCount = 0;
        cellLookup = null;
        tileTypes = null;
        zones = null;
        pieceIds = null;
        frameIndices = null;
        doorTimers = null;
        doorInsets = null;
        doorStates = null;
        doorTextures = null;
        elementKinds = null;
        cellPosition = null;
        drawOrder = null;
        visibleShots = null;
        entityPos = null;
        screenSpans = null;
        enemyStates = null;
        enemyElements = null;
        enemyTimes = null;
        enemyModes = null;
        directionOffsets = null;
        mapTiles = null;
        depths = null;
        elementHeights = null;
    }

    public void resetState() {
        playerX = 0;
        playerY = 0;
        turnDir = 0;
        moveDir = 0;
        strafeDir = 0;
        fireHeld = 0;
        playerCell = 0;
        angle = 0;
        bobFrame = 0;
        playTime = 0;
        // hitFlash, flashState and bonusEndTime restart at -1, not 0. Any code that tests them
        // must treat -1 as their reset value.
        hitFlash = -1;
        gameStarted = false;
        outcome = 0;
        bonusEndTime = -1L;
        bonusActive = false;
        // clockStart holds the wall-clock time at reset, not a duration.
        clockStart = System.currentTimeMillis();
        weaponOffsetX = 0;
        weaponOffsetY = 0;
        weaponPhase = 0;
        fireStep = 0;
        weaponFrame = 0;
        shakeTicks = 0;
        flashState = -1;
        mapView = false;
    }

    private void buildResultTexts() {
        // Four corners, in order, of a full-width rectangle from y = HUD_HEIGHT down to
        // screenHeight - bottomMargin. viewPolygon must already be at least 2 x 4.
        viewPolygon[0][0] = 0;
        viewPolygon[1][0] = HUD_HEIGHT;
        viewPolygon[0][1] = viewWidth;
        viewPolygon[1][1] = HUD_HEIGHT;
        viewPolygon[0][2] = viewWidth;
        viewPolygon[1][2] = screenHeight - bottomMargin;
        viewPolygon[0][3] = 0;
        viewPolygon[1][3] = screenHeight - bottomMargin;
        // The rows are rebuilt on every call, so digits written by an earlier call never leak into
        // this one.
        resultTexts = new byte[][] {
                new byte[] { 6, 0, 12, 4, 42, 19, 8, 12, 4, 28, 42, 30, 28,
                        30, 30, 28, 30, 30 },
                new byte[] { 11, 4, 21, 4, 11, 42, 2, 14, 12, 15, 11, 4, 19, 4 },
                new byte[] { 4, 13, 4, 12, 24, 18 },
                new byte[] { 4, 11, 4, 12, 4, 13, 19, 18 }, new byte[] { 18, 2,
                        14, 17, 4 },
                new byte[] { 11, 4, 21, 4, 11, 42 },
                new byte[] { 12, 8, 18, 18, 8, 14, 13, 42, 5, 0, 8, 11, 4, 3 } };
        // The time comes from playTime while mapIndex is below 6 and from totalTime
        // otherwise. Both are taken as milliseconds and cut to whole seconds.
        int d = (int) ((mapIndex < 6 ? playTime : totalTime) / 1000L);
        // writes hours, minutes and seconds as glyph indices into the first row
        for (int i = 0, j = 0, p = 3600; i < 3; p /= 60, i++) {
            if (i == 0) {
                // Hours get one glyph, so 10 hours or more shows only the last digit. For example,
                // 36000 seconds displays hour 0.
                resultTexts[0][11 + j] = (byte) (30 + ((d / p) % 10));
                j += 2;
            } else {
                resultTexts[0][11 + j] = (byte) (30 + ((d / p) / 10));
                resultTexts[0][11 + j + 1] = (byte) (30 + ((d / p) % 10));
                j += 3;
            }
            d = d % p;
        }
    }

    private void releaseResultTexts() {
        resultTexts = null;
        // victoryTexts and titleText are released only when mapIndex is exactly 6; otherwise they
        // survive this call.
        if (mapIndex == 6) {
            victoryTexts = null;
            titleText = null;
        }
    }

    private void releaseWeapons() {
        bonusTable = null;
        weaponStats = null;
        weaponOwned = null;
        // weapon and pendingWeapon are set to -1, not 0, along with the released tables.
        weapon = -1;
        pendingWeapon = -1;
    }

    // rows == -1 fills the whole destination
    private void copyStrided(short[] src, short[] dst, int srcOff, int blockW, int rows, int dstStride, int srcStride) {
        int x = 0;
        int srcRow = 0;
        int dstRow = 0;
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

    private void initEnemyStates() {
        // Kinds 0 to 3 get their own values in slots 0 to 3 and 14. Any other kind leaves those
        // slots at 0 but still gets the common fields below.
        enemyStates = new short[enemyCount][16];
        for (int k = 0; k < enemyCount; k++) {
            switch (elementKinds[enemyElements[k]]) {
            case 0:
                enemyStates[k][0] = 60;
                enemyStates[k][1] = 20;
                enemyStates[k][2] = 20;
                enemyStates[k][3] = 50;
                enemyStates[k][14] = 40;
                break;
            case 1:
                enemyStates[k][0] = 60;
                enemyStates[k][1] = 25;
                enemyStates[k][2] = 20;
                enemyStates[k][3] = 50;
                enemyStates[k][14] = 60;
                break;
            case 2:
                enemyStates[k][0] = 60;
                enemyStates[k][1] = 30;
                enemyStates[k][2] = 20;
                enemyStates[k][3] = 40;
                enemyStates[k][14] = 80;
                break;
            case 3:
                enemyStates[k][0] = 1000;
                enemyStates[k][1] = 40;
                enemyStates[k][2] = 25;
                enemyStates[k][3] = 30;
                enemyStates[k][14] = 100;
                break;
            default:
                break;
            }
            // The current wall-clock second modulo 4 gives a starting value from 0 to 3. It
            // differs between objects only if the loop crosses a second boundary.
            enemyStates[k][4] = (byte) (System.currentTimeMillis() / 1000L % 4L);
            enemyStates[k][5] = -1;
            enemyStates[k][6] = -1;
            enemyStates[k][8] = -1;
            enemyStates[k][15] = -1;
            // This reads zones and entityPos, both of which clearResources nulls. Those
            // arrays must be rebuilt before this runs, or it throws a NullPointerException.
            enemyStates[k][12] = (short) zones[tileIndexAt(
                    entityPos[0][enemyElements[k]], entityPos[1][enemyElements[k]])];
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

    // Flood-fill: give every connected cell marked -1 around index the same value
    private void fillRegion(byte[] cells, int index, byte value) {
        int left = (index % this.mapWidth) - 1;
        int right = left + 3;
        int top = (index / this.mapWidth) - 1;
        int bottom = top + 3;
        cells[index] = value;
        int row = top;
        while (row < bottom) {
            int column = left;
            while (column < right) {
                int cellIndex = (this.mapWidth * row) + column;
                // The index is computed before the bounds test, but the && chain reads the cell
                // only when the row and column are inside the map. Neighbours are the full 3×3
                // block, so diagonal contact joins regions. The value must not be -1, or a filled
                // cell would still match and the recursion would never end.
                if (row >= 0 && column >= 0 && column < this.mapWidth && row < this.mapHeight && cellIndex != index && cells[cellIndex] == -1) {
                    fillRegion(cells, cellIndex, value);
                }
                column++;
            }
            row++;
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
        while (i < this.zones.length) {
            // Kind -15 blocks are treated like walls, so they split regions.
            if (this.tileTypes[i] < 0 && this.tileTypes[i] != -15) {
                this.zones[i] = -1;
            } else {
                this.zones[i] = -2;
            }
            i++;
        }

        int i2 = 0;
        while (i2 < this.zones.length) {
            if (this.zones[i2] == -1) {
                // Region IDs count up from 0 as a byte.
                fillRegion(this.zones, i2, regionId);
                regionId = (byte) (regionId + 1);
            }
            i2++;
        }
    }

    private boolean hasSaveData() throws RecordStoreException {
        boolean exists = false;

        try {
            // The store is created if it is absent and is left open in saveStore. Every call must
            // be paired with closeSaveStore.
            this.saveStore = RecordStore.openRecordStore("amoreLevelInfo", true);
            if (this.saveStore.getNumRecords() > 0) {
                exists = true;
            }
        } catch (RecordStoreNotFoundException recordStoreNotFoundException) {
            recordStoreNotFoundException.printStackTrace();
        }

        return exists;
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
        boolean exists = false;
        try {
            exists = this.hasSaveData();
            this.closeSaveStore();
            if (exists) {
                // MIDP refuses to delete a record store that is still open, so it is closed first.
                RecordStore.deleteRecordStore("amoreLevelInfo");
                this.saveStore = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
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
                this.mapIndex = dataInput.readByte();
                this.totalTime  =  dataInput.readLong();
                this.totalScore  =  dataInput.readShort();
                this.totalKills  = dataInput.readShort();
                this.totalItems  =  dataInput.readShort();
                this.weapon  = dataInput.readByte();
                this.health  = dataInput.readShort();
                this.attemptsLeft = dataInput.readByte();

                for (int x = 0; x < 3; x++) {
                    this.weaponOwned[x]  = dataInput.readByte();
                    this.weaponStats[x][1]  = dataInput.readByte();
                    this.weaponStats[x][4]  = dataInput.readByte();
                }

                dataInput.close();
                array.close();
                array = null;
            }
            this.closeSaveStore();
            buffer = null;
        } catch (Exception e) {
            e.printStackTrace();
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
            dataOutput.writeByte(this.mapIndex);
            dataOutput.writeLong(this.totalTime);
            // writeShort keeps the low 16 bits of these int fields, so they come back
            // sign-extended.
            dataOutput.writeShort(this.totalScore);
            dataOutput.writeShort(this.totalKills);
            dataOutput.writeShort(this.totalItems);
            dataOutput.writeByte(this.weapon);
            dataOutput.writeShort(this.health);
            dataOutput.writeByte(this.attemptsLeft);

            for (int x = 0; x < 3; x++) {
                dataOutput.writeByte(this.weaponOwned[x]);
                dataOutput.writeByte(this.weaponStats[x][1]);
                dataOutput.writeByte(this.weaponStats[x][4]);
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
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadMap(String path) {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
        int halfCell = 64;
        Random random = new Random();
        this.hasSpecialItem = false;
        this.hasKeyItem = false;
        this.hasBonusItem = false;
        if(this.imageCache == null) {
            this.imageCache = new Hashtable();
        }
        else {
            this.imageCache.clear();
        }

        if(this.hiddenDoors == null) {
            this.hiddenDoors = new Hashtable();
        }
        else {
            this.hiddenDoors.clear();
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
            this.playerX = in.readShort();
            this.playerY = in.readShort();
            this.angle = in.readShort();
            // This must follow the width and height reads, because tileIndexAt depends on them.
            this.playerCell = this.tileIndexAt(this.playerX, this.playerY);
            short recordCount = in.readShort();
            this.doorCount = in.readByte();
            this.count = in.readByte();
            this.enemyCount = in.readByte();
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

            // From here on, count covers both the plain elements and the enemyCount slotted
            // ones, which share the same per-element arrays.
            this.count += this.enemyCount;
            this.tileTypes = new int[this.mapWidth * this.mapHeight];
            this.cellLookup = new short[this.mapWidth * this.mapHeight];
            this.zones = new byte[this.mapWidth * this.mapHeight];
            this.reachFlags = new byte[this.mapWidth * this.mapHeight];
            if(this.doorCount > 0) {
                this.doorTimers = new byte[this.doorCount];
                this.doorInsets = new byte[this.doorCount];
                this.doorStates = new byte[this.doorCount];
                this.doorTextures = new byte[this.doorCount];
            }

            this.visibleShots = new short[5];
            for (int k = 0; k < this.visibleShots.length; k++) {
                this.visibleShots[k] = -1;
            }

            if(this.count > 0) {
                this.drawOrder = new short[this.count];
                this.elementKinds = new byte[this.count];
                this.cellPosition = new short[this.count];
                this.depths = new short[this.count];
                this.elementHeights = new short[this.count];
                this.screenSpans = new int[this.count][5];
                this.entityPos = new short[2][this.count];
                if(this.enemyCount > 0) {
                    this.enemyElements = new short[this.enemyCount];
                    this.enemyTimes = new long[this.enemyCount];
                    this.enemyModes = new byte[this.enemyCount];
                    this.ghostData = new short[this.enemyCount][][];
                }

                for (int k = 0; k < this.drawOrder.length; k++) {
                    this.drawOrder[k] = -1;
                }
            }

            for (int k = 0; k < this.enemyCount; k++) {
                // nextInt() % 4 lies in -3..3, so the sum is -7..17 and after abs the mode is one
                // of 1, 3, 5, 7, 9, 13 or 17.
                this.enemyModes[k] = (byte) Math.abs((random.nextInt() % 4 << 2) + 5);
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
                                this.doorTextures[blockIndex] = 17;
                                break;
                            case 1:
                                this.doorTextures[blockIndex] = 11;
                                break;
                            default:
                                break;
                        }

                        this.doorStates[blockIndex] = 8;
                        this.doorInsets[blockIndex] = 64;
                        // blockIndex must stay below doorCount, which sizes the block arrays.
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
                            // element index. slotIndex must stay below enemyCount.
                            this.enemyElements[slotIndex] = (short) elementIndex;
                            this.cellLookup[cell] = (short) slotIndex;
                            slotIndex++;
                            if(kind < 2 && !this.hasKeyItem) {
                                this.hasKeyItem = true;
                            }

                            // hasSpecialItem was cleared at the start of this method, so here only kind
                            // 4 matters.
                            if(kind > 1 && !this.hasSpecialItem && kind == 4) {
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
            for (int k = 0; k < this.count; k++) {
                if(this.elementKinds[k] == 6 || this.elementKinds[k] == 7) {
                    if(this.elementKinds[k] == 6) {
                        // Math.abs of a remainder by n is always in 0..n-1. Pieces are counted in
                        // element order, so piece i matches the i-th element of kind 6 or 7.
                        this.frameIndices[piece] = (byte) Math.abs(random.nextInt() % this.kindSixOrder.length);
                    }
                    else {
                        this.frameIndices[piece] = (byte) Math.abs(random.nextInt() % this.kindSevenOrder.length);
                    }

                    this.pieceIds[piece] = (byte) k;
                    piece++;
                }
            }
        }

        // A nibble is at most 15, so slot 16 is never picked as the source and can safely take the
        // merged result. The region pass needs the finished tileTypes. The reach pass needs
        // elementKinds and cellLookup.
        this.mergeLayers(this.wallTextures[this.dataBuf[0]], this.wallOverlay[0], this.wallTextures[16]);
        this.labelRegions();
        this.markReachable(this.playerCell);
    }

    // Converts world coordinates (128 units per cell, origin at the map centre) to a cell index
    private short tileIndexAt(int x, int y) {
        // Shifting by half the map width and flipping y turns world units into column and row. For
        // example, width 10 and height 8 with x 320 and y 192 give column 960>>7 = 7 and row
        // (512-192)>>7 = 2, so the cell is 27.
        x += this.mapWidth << 6;
        return ((short) (((((((this.mapHeight << 6) - y) >> 7) * this.mapWidth) + (x >> 7)))));
    }

    public void stepWeapon(boolean forward) {
        int searching = 1;
        short[][] tints = {{90, 90, 170}, {200, 60, 70}};
        // Move to the next usable slot; out of range falls back to the first one
        do {
            if(forward) {
                this.weapon++;
            }
            else {
                this.weapon--;
            }

            // Weapons run 0 to 2. Stepping past either end lands on 0 and stops there, even if
            // weapon 0 is unusable. A weapon is usable when it is owned and its two ammo columns
            // sum above 0.
            if(this.weapon != 3 && this.weapon >= 0) {
                this.ammo = (short) (this.weaponStats[this.weapon][1] + this.weaponStats[this.weapon][4]);
                if(this.weaponOwned[this.weapon] != -1 && this.ammo > 0) {
                    searching = 0;
                }
            }
            else {
                this.weapon = 0;
                searching = 0;
            }
        } while(searching != 0);

        this.ammo = (short) (this.weaponStats[this.weapon][1] + this.weaponStats[this.weapon][4]);
        this.weaponWidth = this.weaponSizes[0][0];
        this.weaponHeight = this.weaponSizes[0][1];
        if(this.weapon > 0) {
            short[][] scratch = new short[2][];
            scratch[0] = new short[this.weaponSizes[0][0] * this.weaponSizes[0][1]];
            scratch[1] = new short[this.weaponSizes[1][0] * this.weaponSizes[1][1]];
            // Weapon 1 uses tint row 0 and weapon 2 uses row 1. Weapon 0 restores the untinted copies
            // from weaponPixels 2 and 3.
            int tint = this.weapon - 1;
            for (int k = 0; k < this.weaponPixels[2].length; k++) {
                if((this.weaponPixels[2][k] & 61440) == 61440) {
                    this.weaponPixels[0][k] = this.tintColor(this.weaponPixels[2][k], tints[tint][0], tints[tint][1], tints[tint][2]);
                }
            }

            for (int k = 0; k < this.weaponPixels[3].length; k++) {
                if((this.weaponPixels[3][k] & 61440) == 61440) {
                    this.weaponPixels[1][k] = this.tintColor(this.weaponPixels[3][k], tints[tint][0], tints[tint][1], tints[tint][2]);
                }
            }
        }
        else {
            int low = 0;
            for (int high = this.weaponPixels[0].length >> 1; high < this.weaponPixels[0].length; high++) {
                this.weaponPixels[0][low] = this.weaponPixels[2][low];
                this.weaponPixels[0][high] = this.weaponPixels[2][high];
                low++;
            }

            low = 0;
            for (int high = this.weaponPixels[1].length >> 1; high < this.weaponPixels[1].length; high++) {
                this.weaponPixels[1][low] = this.weaponPixels[3][low];
                this.weaponPixels[1][high] = this.weaponPixels[3][high];
                low++;
            }
        }

        this.weaponFrame = ((byte)(this.ammo > 0 ? 0 : 1));
        this.fireStep = 0;
        this.weaponTravel = this.weaponHeight;
        this.weaponOffsetY = ((short)this.weaponHeight);
        // The + binds before <<. For example, weaponOffsetY 20 gives (5+1)<<1 = 12, and weaponOffsetY 16
        // gives 8.
        this.weaponOffsetX = ((short)((this.weaponOffsetY >> 2) + (this.weaponOffsetY % 8 != 0 ? 1 : 0) << 1));
    }

    public void allocateBuffers() {
        this.viewPixels = null;
        this.columnDepths = null;
        this.columnTextureX = null;

        // 20384 is 208 × 98, the row stride and row cap used by drawTileStrip.
        this.viewPixels = new short[20384];
        this.columnDepths = new short[104];
        this.columnTextureX = new short[104];
    }

    public void mergeLayers(short[] base, short[] overlay, short[] merged) {
        int i = 0;
        while(i < merged.length) {
            // Where the overlay pixel's top nibble is 15, it replaces the base. base and overlay must
            // be at least as long as merged.
            if((overlay[i] >> 12 & 15) == 15) {
                merged[i] = overlay[i];
            }
            else {
                merged[i] = base[i];
            }

            ++i;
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
                // Only pixels whose top nibble is 15 are copied. mergeLayers and stepWeapon use the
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
                System.out.println(src[layer].length + "  " + topSrc + "  " + bottomSrc);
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

        // The three shifts multiply by 208, the row stride of viewPixels.
        int top = x + (row << 7) + (row << 6) + (row << 4);
        int bottom = x + (endRow << 7) + (endRow << 6) + (endRow << 4);
        int last = length - 1;
        // Each pass fills two rows at the top and two at the bottom, and every pixel is doubled
        // into x and x+1.
        for (int k = first; k <= last + 1; k += 2, last -= 2) {
            try {
                topSrc = srcOffset + (this.spanRows[spanRow][k] << 5);
                bottomSrc = srcOffset + (this.spanRows[spanRow][last] << 5);
                this.viewPixels[top] = src[layer][topSrc];
                this.viewPixels[top + 1] = src[layer][topSrc];
                this.viewPixels[bottom] = src[layer][bottomSrc];
                this.viewPixels[bottom + 1] = src[layer][bottomSrc];
                topSrc = srcOffset + (this.spanRows[spanRow][k + 1] << 5);
                bottomSrc = srcOffset + (this.spanRows[spanRow][last - 1] << 5);
                this.viewPixels[top + 208] = src[layer][topSrc];
                this.viewPixels[top + 209] = src[layer][topSrc];
                this.viewPixels[bottom - 208] = src[layer][bottomSrc];
                this.viewPixels[bottom - 207] = src[layer][bottomSrc];
                top += 416;
                bottom -= 416;
            }
            catch(Exception e) {
                e.printStackTrace();
                System.out.println(this.spanRows[spanRow] + " !!!!!!!!!!!!!!!!!!" + topSrc + "  " + bottomSrc + "  " + src[layer] + layer);
            }
        }
    }

    /**
     * MIDP calls this when the canvas leaves the screen. It resets the fade and transition state.
     */
    public void hideNotify() {
        this.strafeDir = 0;
        this.moveDir = 0;
        this.turnDir = 0;
        this.transition = -6;
        this.snapshotState = 1;
        this.slideState = 7;
        this.panelOffset = 104;
    }

    private void handleResult(int result) {
        if(result >= 2) {
            this.stage = 2;
            this.hitFlash = -1;
            this.overlayColor = 0;
            // A result of 2 sets outcome to 1, any higher result sets it to -1, and a negative
            // result changes nothing.
            this.outcome = (byte) ((result == 2) ? 1 : -1);
            this.buildResultTexts();
        }
        else if(result == 1) {
            this.stage = 0;
            this.paintedScreen = 0;
            this.totalTime = this.totalTime + this.playTime;
            this.menuState = -3;
            this.softKeyLabel = 2;
        }
        else if(result == 0) {
            this.releaseResultTexts();
            this.mapIndex = (byte) (this.mapIndex + 1);
            this.mapKills = 0;
            this.mapItems = 0;
            this.mapScore = 0;
            this.snapshotState = 1;
            // Below map six, progress is saved before the next map starts. After the sixth,
            // mapIndex returns to 0 without a save here.
            if(this.mapIndex < 6) {
                this.saveProgress();
                this.menuState = -5;
                this.updateState(0);
                this.stage = 1;
                this.paintedScreen = 1;
                this.menuState = -1;
            }
            else {
                this.mapIndex = 0;
                this.menuState = -5;
                this.clearResources();
                this.resetState();
                this.updateState(-1);
                this.menuState = -1;
            }
        }
    }

    private int rotateDirection(int direction, boolean clockwise) {
        if(clockwise) {
            // Adding 3 instead of subtracting 1 keeps the result in 0..3, because Java's % keeps
            // the dividend's sign: (0-1)%4 is -1. The input is assumed to be 0..3.
            direction = (direction + 1) % 4;
        }
        else {
            direction = (direction + 3) % 4;
        }

        return direction;
    }
    
    /**
     * A negative action only frees the view pixels. Action 0 releases and collects everything before loading
     * the map for mapIndex, so old and new data are not held together. Any action of 0 or more
     * in mode 1 then rebuilds buffers and view in this order.
     */
    private void updateState(int action) {
        if(action >= 0) {
            if(action == 0) {
                this.collectGarbage();
                this.releaseViewPixels();
                this.clearResources();
                this.resetState();
                System.gc();
                
                if(gameMode == 1) {
                    this.loadMap(mapIndex + ".m");
                    this.initEnemyStates();
                }
                
                gameStarted = true;
            }
            
            if(gameMode == 1) {
                sideCount = 0;
                this.initBuffers();
                this.castRays();
                this.layoutElements();
                this.drawWalls();
            }
        }
        else {
            this.releaseViewPixels();
        }
    }

    public void initWeapons() {
        // There is one row per weapon. Column 0 is the damage per hit. Column 1 is the current
        // count, and column 2 is both its limit and the amount a pickup adds. Column 4 is a
        // reserve limited by column 3. ammo mirrors column 1 plus column 4 of the active weapon.
        bonusTable = new short[3][1];
        weaponStats = new byte[3][6];
        weaponStats[0][0]=20; weaponStats[0][1]=8; weaponStats[0][2]=8; weaponStats[0][3]=56; weaponStats[0][4]=0;
        weaponStats[1][0]=30; weaponStats[1][1]=1; weaponStats[1][2]=8; weaponStats[1][3]=8;  weaponStats[1][4]=0;
        weaponStats[2][0]=60; weaponStats[2][1]=1; weaponStats[2][2]=8; weaponStats[2][3]=0;  weaponStats[2][4]=0;
        ammo = weaponStats[0][1];
        // Only weapon 0 starts available. -1 marks a locked weapon, and applyAction and
        // fireWeapon test for that value.
        weaponOwned = new byte[3];
        for(int i = 1; i < weaponOwned.length; i++) {
            weaponOwned[i]=-1;
        }
    }
    
    /**
     * This applies the element's effect and returns whether it did anything. Only an applied
     * element is consumed.
     */
    private boolean applyAction(int elementIndex) {
        boolean applied = false;
        final int elementKind = elementKinds[elementIndex];
        int weapon = -1;
        int offset = 0;
        
        switch(elementKind) {
            case 0:
                synchronized(this) {
                    bonusActive = true;
                    // This opens a 15 second window. Other code tests bonusEndTime against -1.
                    bonusEndTime = System.currentTimeMillis() + 15000;
                    applied = true;
                }
                break;
            case 1:
                // This adds 50 capped at 100, so 80 becomes 100. At 100 nothing applies.
                if(health < 100) {
                    health += 50;
                    if(health > 100) {
                        health = 100;
                    }
                    applied = true;
                }
                break;
            case 2:
                if(health < 100) {
                    health = 100;
                    applied = true;
                }
                break;
            case 3:
            case 4:
            case 5:
                // Kinds 3 to 5 map to weapons 0 to 2 and do nothing while weaponPhase is not 0.
                if(weaponPhase != 0) {
                    break;
                }
                weapon = elementKind - 3;
                offset = weaponStats[weapon][2];
                if(weaponOwned[weapon] == -1) {
                    // Picking up a locked higher weapon also requests a switch to it.
                    if(this.weapon < weapon) {
                        weaponPhase = 2;
                        pendingWeapon = (byte) weapon;
                    }
                    weaponOwned[weapon] = 1;
                    applied = true;
                }
                // This applies only while the total (columns 1 plus 4) is below capacity (columns
                // 2 plus 3). Weapon 1 at 1 and 0 becomes 1+8=9, over 8, so [1]=8 and [4]=1. Weapon
                // 2's reserve limit is 0, so its overflow is dropped.
                if(weapon > 0 && weaponStats[weapon][1] + weaponStats[weapon][4] < weaponStats[weapon][2] + weaponStats[weapon][3]) {
                    weaponStats[weapon][1] += offset;
                    if(weaponStats[weapon][1] > weaponStats[weapon][2]) {
                        weaponStats[weapon][4] += (byte) (weaponStats[weapon][1] - weaponStats[weapon][2]);
                        weaponStats[weapon][1] = weaponStats[weapon][2];
                    }
                    if(weaponStats[weapon][4] > weaponStats[weapon][3]) {
                        weaponStats[weapon][4] = weaponStats[weapon][3];
                    }
                    // For the current weapon with no switch pending, ammo follows the new total. If
                    // the weapon was empty, weaponPhase 1 starts again with fireStep 1.
                    if(this.weapon == weapon && weaponPhase != 2) {
                        if(ammo == 0) {
                            weaponPhase = 1;
                            fireStep = 1;
                        }
                        ammo = (short) (weaponStats[this.weapon][1] + weaponStats[this.weapon][4]);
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
                ++mapItems;
                ++totalItems;
                elementKinds[elementIndex] = -1;
                Short entry = new Short(cellPosition[elementIndex]);
                if(hiddenDoors.containsKey(entry)) {
                    tileTypes[cellPosition[elementIndex]] = -15;
                    cellLookup[cellPosition[elementIndex]] = ((Short) hiddenDoors.remove(entry)).shortValue();
                    doorInsets[cellLookup[cellPosition[elementIndex]]] = 1;
                    this.doorStates[cellLookup[cellPosition[elementIndex]]] = 2;
                    this.doorTimers[cellLookup[cellPosition[elementIndex]]] = 120;
                }
                else {
                    tileTypes[cellPosition[elementIndex]] = -1;
                }
            }
        }
        
        return applied;
    }
    
    private void updateEnemy(long timeNow, int enemyIndex) {
        
        // This runs once [3] times 100 ms have passed, so [3]=5 means 500 ms. Only the bonus branch
        // and the [9] > 15 branch move the timestamp. In the other branches [9] therefore grows on
        // every call once the period has passed.
        if(enemyTimes[enemyIndex] + enemyStates[enemyIndex][3] * 100 < timeNow) {
            // While a bonus window is open (bonusEndTime not -1), the mode saved in [8] comes back
            // and the counter restarts.
            if(bonusEndTime != -1) {
                enemyTimes[enemyIndex] = timeNow;
                if(enemyStates[enemyIndex][8] != -1) {
                    enemyModes[enemyIndex] = (byte) enemyStates[enemyIndex][8];
                    enemyStates[enemyIndex][8] = -1;
                    enemyStates[enemyIndex][9] = 0;
                }
            }
            else {
                ++enemyStates[enemyIndex][9];
                // Modes above 1 are parked in [8] while mode 0 counts up.
                if(enemyModes[enemyIndex] > 1) {
                    enemyStates[enemyIndex][8] = (short) enemyModes[enemyIndex];
                    enemyModes[enemyIndex] = 0;
                }
                else if(enemyModes[enemyIndex] == 0) {
                    if(enemyStates[enemyIndex][9] > 10) {
                        enemyModes[enemyIndex] = 1;
                        // This takes the first free slot of five in shots. If all five are
                        // in use, the mode is still 1 but no slot is filled.
                        for(byte slot = 0; slot < 5; ++slot) {
                            if(shots[slot] == null) {
                                spawnShot(slot, entityPos[0][enemyElements[enemyIndex]], entityPos[1][enemyElements[enemyIndex]], enemyIndex);
                                return;
                            }
                        }
                    }
                }
                else if(enemyStates[enemyIndex][9] > 15) {
                    enemyTimes[enemyIndex] = timeNow;
                    // This reduces to: [13] is 1 and [11] lies in 90..120. In that case the entity
                    // returns to mode 0 and its saved mode stays in [8]. Otherwise the saved mode
                    // is restored, and a [13] of 1 is cleared to -1.
                    if(enemyStates[enemyIndex][13] == 1 && (enemyStates[enemyIndex][13] != 1 || enemyStates[enemyIndex][11] >= 90 && enemyStates[enemyIndex][11] <= 120)){
                        enemyModes[enemyIndex] = 0;
                    }
                    else {
                        enemyModes[enemyIndex] = (byte) enemyStates[enemyIndex][8];
                        enemyStates[enemyIndex][8]=-1;
						enemyStates[enemyIndex][9]=0;
                        if(enemyStates[enemyIndex][13]==1) {
                            enemyStates[enemyIndex][13]=-1;
                        }
                    }
                }
            }
        }
    }

    private synchronized void hitEnemyInSight() {
        int middle = this.viewWidth >> 1;
        int enemyIdx = 0;
        int left = this.weapon - 1;
        
        try {
            // The loop stops at the first negative entry or at the end of drawOrder.
            for(int i = 0; i < this.drawOrder.length && this.drawOrder[i] >= 0; i++) {
                enemyIdx = this.cellLookup[this.cellPosition[this.drawOrder[i]]];
                if(enemyIdx > -1) {
                    // This is the left edge of the on-screen span, where [0] is its centre and [1]
                    // its width. Centre 50 and width 30 give 35, and the test below then passes
                    // when 15 < middle < 85, a 20 pixel margin on each side.
                    left = screenSpans[this.drawOrder[i]][0] - (screenSpans[this.drawOrder[i]][1] >> 1);
                    if(this.tileTypes[this.cellPosition[this.drawOrder[i]]] == -20 && this.enemyModes[this.cellLookup[this.cellPosition[this.drawOrder[i]]]] < 18 && left - 20 < middle && left + screenSpans[this.drawOrder[i]][1] + 20 > middle &&
                        this.depths[this.drawOrder[i]] <= 640) {
                        // Only the first qualifying entry in drawOrder takes the hit, because both
                        // branches break. The damage is column 0 of the current weapon's
                        // weaponStats row.
                        enemyStates[enemyIdx][0] -= weaponStats[weapon][0];
                        if(enemyStates[enemyIdx][0] > 0) {
                            enemyStates[enemyIdx][6] = 1;
                            break;
                        }
                        else {
                            // dyingStep moves from -1 to 0 only once. Later kills do not set [15]
                            // here.
                            if(dyingStep == -1) {
                                dyingStep = 0;
                                enemyStates[enemyIdx][15] = 1;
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
    private void killReachableEnemies(byte[] matrix, int cellIndex) {
        int left = cellIndex % this.mapWidth - 1;
        int right = left + 3;
        int top = cellIndex / this.mapWidth - 1;
        int bottom = top + 3;
        if(this.tileTypes[cellIndex] == -20 && this.enemyModes[this.cellLookup[cellIndex]] < 18) {
            this.enemyStates[this.cellLookup[cellIndex]][15] = 1;
        }
        matrix[cellIndex] = 1;
        for(int i = top; i < bottom; i++) {
            for(int j = left; j < right; j++) {
                int cellCandidate = i * this.mapWidth + j;
                if(i >= 0 && j >= 0 && j < this.mapWidth && i < this.mapHeight && cellCandidate != cellIndex && matrix[cellCandidate] != 1) {
                    killReachableEnemies(matrix, cellCandidate);
                }
            }
        }
    }
    
    private void bonusStrike(boolean kill) {
        byte[] reachable;
        if(kill) {
            reachable = new byte[mapWidth * mapHeight];
            for(int i = 0; i < reachable.length; ++i) {
                // Negative tile types are open, except -15 cells whose animation frame is not 2.
                // Non-negative types and those -15 cells start as 1 and so block.
                if(tileTypes[i] < 0 && (tileTypes[i] != -15 || doorStates[cellLookup[i]] == 2)) {
                    if(tileTypes[i] == -20) {
                        reachable[i] = -1;
                    }
                }
                else {
                    reachable[i]=1;
                }
            }
            // The fill starts from the cell held in playerCell. The matrix lives only for this pass.
            killReachableEnemies(reachable, playerCell);
            reachable=null;
        }
        else if(shakeTicks <= 0) {
            flashState=2; shakeOffset=-1; shakeRising = true;
            synchronized(this) {
                shakeTicks=14;
            }
        }
    }

    private void fireWeapon() {
        int refill = 0;
        // Weapon 0 never consumes anything. Only higher weapons count down column 1 and the total in
        // ammo.
        if(weapon > 0) {
            --weaponStats[weapon][1];
            --ammo;
            if(weaponStats[weapon][1] == 0) {
                // This refills from reserve column 4, taking at most column 2: with [2]=8 and
                // [4]=5 the result is [1]=5 and [4]=0.
                refill = weaponStats[weapon][2] <= weaponStats[weapon][4] ? weaponStats[weapon][2] : weaponStats[weapon][4];
                weaponStats[weapon][1] = (byte) refill;
                weaponStats[weapon][4] -= refill;
            }
            // When the total runs out, play switches to the weapon below, or to weapon 0 if that
            // weapon is still locked.
            if(ammo == 0) {
                weaponPhase = 2;
                pendingWeapon = (byte) (weapon - 1);
                if(weaponOwned[pendingWeapon] == -1) {
                    pendingWeapon = 0;
                }
            }
        }
        hitEnemyInSight();
    }
    
    private void handleCheatKey(int keyCode) {
        // Cheat entry: two fixed keys, two digits, then '*' to apply
        if(gameMode == 1) {
            if(cheatIndex < 2) {
                // A match is swallowed by the return, so the first two sequence keys, pressed in
                // order, never reach the normal handling below. A mismatch resets the index and
                // the key is then handled normally.
                if(keyCode == cheatBuffer[cheatIndex]) {
                    ++cheatIndex;
                    return;
                }
                cheatIndex = 0;
			}
            else {
                // This test is true when the key does not fit the current position. Index 2
                // accepts only '0' or '9' and index 3 any digit; those keys go to the else branch
                // and are stored. Every key at index 4 lands here.
                if((cheatIndex<2) || (cheatIndex != 2 || (keyCode != KEY_NUM0 && keyCode != KEY_NUM9)) && (cheatIndex != 3 || (keyCode < KEY_NUM0 || keyCode > KEY_NUM9))){
                    if(cheatIndex == 4) {
                        if(keyCode == KEY_STAR) {
                            // Two ASCII digits become a number: '9','7' gives (57-48)*10 + (55-48)
                            // = 97. Because the first digit is '0' or '9', only 0 to 9 and 90 to
                            // 99 can occur.
                            int cheatCode = (cheatBuffer[2] - KEY_NUM0) * 10 + (cheatBuffer[3] - KEY_NUM0);
                            if(cheatCode < 6) {
                                // Codes 00 to 05 set mapIndex to the code minus one, so 03
                                // gives 2 and 00 gives -1. mapIndex also names the map file
                                // that updateState loads.
                                mapIndex = (byte) (cheatCode - 1);
                                transition=-9;
                                snapshotState=1;
                                slideState=7;
                            }
                            else {
                                switch(cheatCode) {
                                    case 94: case 97: if(weaponPhase==0) {
                                        int refillWeapon=(cheatCode==94?1:2);
                                        weaponStats[refillWeapon][1]=weaponStats[refillWeapon][2];
                                        weaponStats[refillWeapon][4]=weaponStats[refillWeapon][3];
                                        if(refillWeapon==weapon) {
                                            ammo=(short)(weaponStats[refillWeapon][1]+weaponStats[refillWeapon][4]);
                                        }
                                    } break;
                                    case 95: case 96: weaponOwned[cheatCode-94]=1; // unlock weapon 1 or 2
                                    break;
                                    case 98: synchronized(this) {
                                        bonusActive = true;
                                        bonusEndTime = System.currentTimeMillis() + 15000;
                                    }
                                    break;
                                    case 99: health = 100;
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
                    cheatBuffer[cheatIndex] = (byte) keyCode;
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
            if(mapIndex == 6 && keyCode == -6) {
                transition = -6; slideState = 7; panelOffset = 104; snapshotState = 1;
            }
            else {
                switch(keyCode) {
                    case KEY_NUM0: {
                        // The map view opens only when idle: mode 1, no bonus window, hitFlash
                        // -1, weaponPhase 0 and no key held. Row 1 of viewPolygon shifts by 36 here, and
                        // keyPressed shifts it back by the same amount.
                        if((gameMode == 1) && (bonusEndTime == -1) && (hitFlash == -1) && (weaponPhase == 0) && ((strafeDir == 0) && (moveDir == 0) && (turnDir == 0) && (fireHeld == 0))) {
                            synchronized(this) {
                                mapView = true;
                                viewPolygon[1][0] -= HUD_HEIGHT; viewPolygon[1][1] -= HUD_HEIGHT; viewPolygon[1][2] -= HUD_HEIGHT; viewPolygon[1][3] -= HUD_HEIGHT;
                                centerMapView(playerCell);
                                snapshotState = 1;
                                this.repaint();
                                serviceRepaints();
                            }
                        }
                    } 
                    break;
                    case KEY_NUM1: strafeDir = 1;
                    break;
                    case KEY_NUM2: case -1: moveDir = 1;
                    break;
                    case KEY_NUM3: strafeDir = -1;
                    break;
                    case KEY_NUM4: case -3: turnDir = -1; // Horizontal
                    break;
                    case KEY_NUM6: case -4: turnDir = 1; // Horizontal
                    break;
                    case KEY_NUM8: case -2: moveDir = -1;
                    break;                    
                    case KEY_NUM5: case -5: {
                        if(gameMode == 1 && weaponPhase == 0) {
                            long millis = System.currentTimeMillis();
                            // At least 800 ms must pass between starts of weaponPhase 1. lastShotTime moves
                            // only on a start, so presses inside the gap are dropped.
                            if(lastShotTime + 800 < millis) {
                                fireHeld = 1;
                                // In the bonusActive state this triggers the flash and ends the state
                                // unless holdFlag is set. It consumes nothing.
                                if(bonusActive) {
                                    bonusStrike(false);
                                    if(!holdFlag) {
                                    	synchronized(this) {
                                    		bonusActive = false;
                                    	}
                                    }
                                } else {
                                    if(ammo > 0) {
                                        lastShotTime = millis;
                                        weaponPhase = 1;
                                        fireWeapon();
                                    }
                                }
                            }
                        }
                    }
                    break;
                    // This requests a switch, and pendingWeapon keeps its old value.
                    case KEY_NUM7: if(weaponPhase == 0) weaponPhase = 2;
                    break;
                    case -6: {
                        strafeDir = 0; moveDir = 0; turnDir = 0; fireHeld = 0;
                        transition = -6; snapshotState = 1; slideState = 7; panelOffset = 104;
                    }
                    break;
                } // end switch
                // These set the speeds for held keys, and keyReleased zeroes them. Horizontal
                // keys get 10 in mode 0 and 15 otherwise; the others get 60 or 30.
                if( (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM3) || ( keyCode == KEY_NUM8) || (keyCode == -1) || (keyCode == -2) ) {
                    moveSpeed = gameMode == 0 ? 60 : 30;
                } else if( (keyCode == KEY_NUM4) || (keyCode == KEY_NUM6) || (keyCode == -3) || (keyCode == -4) ) {
                    turnSpeed = (gameMode == 0) ? 10 : 15;
                }
            }
        }
    }

    private void handleMenuKey(int keyCode) {
        int startFade = 0;
        if(menuState == -3) {
            if(keyCode == -6) {
                if(mapIndex == 6) {
                    menuCursor = 1;
                    transition = -11;
                    releaseViewPixels();
                    clearResources();
                    resetState();
                    releaseWeapons();
                    slideState = 7;
                    snapshotState = 1;
                    panelOffset = 104;
                } else {
                    if(outcome == 1) {
                        transition=-9;
                        slideState=7;
                    } else {
                        transition=-10;
                        startFade = 1;
                    }
                    snapshotState = 1;
                }
            }
        } else if(menuState == -4) {
            if(attemptsLeft < 0) {
                if(keyCode == -6) {
                    menuCursor = 1;
                    transition=-11;
                    slideState = 7;
                    snapshotState = 1;
                }
            }
            else {
                if(keyCode == -6) {
                    transition = -11;
                    slideState = 7;
                    snapshotState = 1;
                } else if(keyCode == KEY_NUM2 || keyCode == KEY_NUM8 || keyCode == -1 || keyCode == -2) {
            		menuCursor = (byte) (1 - menuCursor);
                }
            }
        }
        else {
            switch(keyCode) {
                case -1: case KEY_NUM2:
                    if(menuState == -1) {
                        // menuCursor is the cursor over five menu entries. Adding 4 mod 5 steps
                        // back with wrap, so 0 becomes 4.
                        menuCursor = (byte) ((menuCursor + 4) % 5);
                    }
                break;
                case -2: case KEY_NUM8:
                    if(menuState == -1) {
                        menuCursor = (byte) ((menuCursor + 1) % 5);
                    }
                break;
                case -6:
                    if((menuState != 3) && (menuState != 2)) {
                        if(menuState == -2) {
                            transition = -12;
                            startFade = 1;
                        } else {
                            if(menuCursor == 4) {
                                slideState = 7;
                                snapshotState = 1;
                            }
                            else {
                                if(menuCursor > 1) {
                                    transition = -16;
                                    slideState = 7;
                                    snapshotState = 1;
                                }
                                else if(menuCursor == 0 || menuCursor == 1) {
                                    boolean exists = false;
                                    // Entry 1 before any game has started needs saved data. An
                                    // exception leaves exists false and skips closeSaveStore.
                                    if(menuCursor == 1 && !gameStarted) {
                                        try {
                                            exists = hasSaveData();
                                            closeSaveStore();
                                        } catch(Exception e) {}
                                    }
                                    else {
                                        exists = true;
                                    }
                                    if(exists) {
                                        transition = -7;
                                        slideState = 7;
                                    }
                                }
                            }
                        }
                    } else {
                        transition = -8; slideState = 7;
                    }
                break;
                case KEY_NUM9:
                    paused2 = !paused2;
                break;
            }
        }
        // startFade restarts the slide in updateFade from 0.
        if(startFade != 0) {
            fadeAlpha = 0;
            fadeDir = 1;
        }
        this.repaint();
        serviceRepaints();
    }
    
    public void keyPressed(int keyCode) {
        // Keys are ignored while splashImage is set or transition is not -1.
        if(splashImage == null && transition == -1) {
            if(stage == 1) {
                // In the map view, keys move the 11 by 11 window whose top-left cell is mapViewCell.
                if(mapView) {
                    if(keyCode == KEY_NUM0) {
                        mapView = false;
                        viewPolygon[1][0] += HUD_HEIGHT; viewPolygon[1][1] += HUD_HEIGHT; viewPolygon[1][2] += HUD_HEIGHT; viewPolygon[1][3] += HUD_HEIGHT;
                        snapshotState = 0;
                        this.repaint();
                        serviceRepaints();
                    } else if(keyCode == -6) {
                        transition = -6; slideState = 7; panelOffset = 104;
                    }
                    else if((keyCode < 0 && keyCode >= -4) || (keyCode == KEY_NUM2 || keyCode == KEY_NUM8 || keyCode == KEY_NUM4 || keyCode == KEY_NUM6)) {
                        int row = mapViewCell / mapWidth;
						int column = mapViewCell % mapWidth;
						switch(keyCode) {
                            case -1: case KEY_NUM2: if(row > 0) {	mapViewCell = (short) (mapViewCell - mapWidth);
                            }
                            break;
                            // The bounds keep the whole window inside the map.
                            case -2: case KEY_NUM8: if(row + 11 < mapHeight) { mapViewCell = (short) (mapViewCell + mapWidth);
                            }
                            break;
                            case -3: case KEY_NUM4: if(column > 0) { --mapViewCell;
                            }
                            break;
                            case -4: case KEY_NUM6: if(column + 11 < mapWidth) { ++mapViewCell;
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
        if(keyCode == KEY_NUM5 && weaponPhase == 0 || mapView) {
            this.keyPressed(keyCode);
        }
    }
    
    /**
     * This clears the held flags and speeds that keyPressed set, only in stage 1.
     */
    public void keyReleased(int keyCode) {
        if(stage == 1) {
            switch(keyCode) {
                case -4: case -3: case KEY_NUM4: case KEY_NUM6: turnDir = 0; // Horizontal
                break;
                case -5: case KEY_NUM5: fireHeld = 0;
                break;
                case KEY_NUM1: case KEY_NUM3: strafeDir = 0;
                break;
                case -2: case -1: case KEY_NUM2: case KEY_NUM8: moveDir = 0;
                break;
            }
            switch(keyCode) {
                case KEY_NUM1: case KEY_NUM2: case KEY_NUM3: case KEY_NUM8: case -1: case -2: moveSpeed = 0; break;
                case KEY_NUM4: case KEY_NUM6: case -3: case -4: turnSpeed = 0;
            }    
        }
    }

    /**
     * This gives the top-left cell of an 11 by 11 window centred on the cell and clamped to the
     * map. For width 32 and cell 70: column 6 and row 2 give dx 1 and dy 0 after clamping, so the
     * result is 1. Maps under 11 in a dimension give negative values.
     */
    private void centerMapView(int referenceCell) {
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
        mapViewCell = (short)((dy * this.mapWidth) + dx);
    }
    
    /**
     * This steps fadeAlpha by 2 toward 15 (fadeDir 1) or toward 0 (fadeDir -1), then sets fadeDir to 0. From 0
     * it takes 8 calls: 2, 4, up to 16, clamped to 15. It returns whether a step was taken.
     */
    public boolean updateFade() {
        boolean didAnything = false;
        if(fadeDir == 1 && fadeAlpha < 15) {
            fadeAlpha = (byte) (fadeAlpha + 2);
            if(fadeAlpha >= 15) {
                fadeAlpha=15;
                fadeDir = 0;
            }
            didAnything = true;
        }
        else if(fadeDir == -1 && fadeAlpha > 0) {
            fadeAlpha = (byte) (fadeAlpha - 2);
            if(fadeAlpha <= 0) {
                fadeAlpha = 0;
                fadeDir = 0;
            }
            didAnything = true;
        }
        
        return didAnything;
    }

    public void updateState() {
        switch (transition) {
            case -16:
                menuState = menuCursor;
                softKeyLabel = 0;
                break;
            case -12:
                releaseBackdrop();
                try {
                    // If the save store throws, menuCursor keeps its previous value.
                    menuCursor = (byte) (hasSaveData() ? 1 : 0);
                    closeSaveStore();
                } catch (Exception e1) {}
                menuState = -1;
                slideState = 6;
                softKeyLabel = 1;
                break;
            case -11:
                if (menuCursor == 0) {
                    health = 100;
                    mapKills = 0;
                    mapItems = 0;
                    mapScore = 0;
                    playTime = 0;
                    updateState(0);
                    softKeyLabel = 0;
                    stage = 1;
                    paintedScreen = 1;
                    menuState = -1;
                } else {
                    releaseResultTexts();
                    releaseWeapons();
                    updateState(-1);
                    deleteSaveData();
                    softKeyLabel = 1;
                    menuState = -1;
                    menuCursor = 0;
                    mapIndex = 0;
                }
                snapshotState = 1;
                break;
            case -10:
                releaseViewPixels();
                clearResources();
                resetState();
                releaseResultTexts();
                panelOffset = 104;
                // softKeyLabel 2 is chosen once attemptsLeft drops below 0. From the 3 set for a new game,
                // that is the fourth decrement.
                attemptsLeft--;
                menuCursor = 0;
                menuState = -4;
                if (attemptsLeft >= 0) {
                    softKeyLabel = 1;
                } else {
                    softKeyLabel = 2;
                }
                break;
            case -9:
                handleResult(0);
                softKeyLabel = 0;
                snapshotState = 1;
                break;
            case -8:
                menuState = -1;
                softKeyLabel = 1;
                break;
            case -7:
                int code;
                collectGarbage();
                // Cursor 0 starts a new game, and cursor 1 before a game has started resumes saved
                // progress. Otherwise the running game continues with screen code 1.
                if (menuCursor == 0 || menuCursor == 1 && !gameStarted) {
                    bossesLeft = 2;
                    softKeyLabel = 0;
                    if (menuCursor == 0) {
                        code = 0;
                        attemptsLeft = 3;
                        mapIndex = 0;
                        health = 100;
                        deleteSaveData();
                        if (mapIndex < 6) {
                            totalKills = 0;
                            totalItems = 0;
                            totalScore = 0;
                            totalTime = 0L;
                            mapKills = 0;
                            mapItems = 0;
                            mapScore = 0;
                            playTime = 0;
                            releaseWeapons();
                            initWeapons();
                            stepWeapon(true);
                        } else {
                            softKeyLabel = 2;
                        }
                    } else {
                        releaseWeapons();
                        initWeapons();
                        loadProgress();
                        weapon--;
                        stepWeapon(true);
                        gameMode = 1;
                        code = 0;
                    }
                } else {
                    softKeyLabel = 0;
                    code = 1;
                }
                updateState(code);
                stage = 1;
                paintedScreen = 1;
                menuState = -5;
                snapshotState = 1;
                if (menuCursor == 1) {
                    // Backdates the clock base by the stored playTime, so the clock computed in run
                    // continues from that value.
                    clockStart = System.currentTimeMillis() - playTime;
                }
                break;
            case -6:
                stage = 0;
                paintedScreen = 0;
                // Below map 6 this returns to softKeyLabel 1. At 6 or more, the final clock text is
                // built and softKeyLabel 2 is shown.
                if (mapIndex < 6) {
                    updateState(-1);
                    System.gc();
                    menuState = -1;
                    softKeyLabel = 1;
                } else {
                    buildResultTexts();
                    menuState = -3;
                    softKeyLabel = 2;
                    gameStarted = false;
                    snapshotState = 1;
                }
                break;
            default:
                break;
        }
    }

    private void advanceAnimFrames() {
        // Only the first pieceCount entries are active. Kinds 6 and 7 wrap to 0 at the length of
        // kindSixOrder and kindSevenOrder; other kinds keep counting.
        for (int i = 0; i < pieceCount; i++) {
            frameIndices[i]++;
            if (elementKinds[pieceIds[i]] == 6 && frameIndices[i] == kindSixOrder.length) {
                frameIndices[i] = 0;
            } else if (elementKinds[pieceIds[i]] == 7
                    && frameIndices[i] == kindSevenOrder.length) {
                frameIndices[i] = 0;
            }
        }
    }

    public void run() {
        int tickTimer = 0;
        try {
            // Only the MIDlet's thread runs the loop; on any other thread run returns
            // at once.
            if (Thread.currentThread() == AmoreMIDlet.getInstance().thread) {
                // show the splash image for a moment before the loop starts
                if (splashImage != null) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(splashTime);
                    } catch (Exception e1) {}
                    splashImage = null;
                    repaint();
                    serviceRepaints();
                }
                while (true) {
                    int repaintMode = -1;
                    int idle = 1;
                    if (transition <= -5 || slideState != 0) {
                        repaintMode = 1;
                        idle = 0;
                        // Codes are applied only when no load or panel slide is running. -13, -12
                        // and -10 start loading (fadeDir -1, fadeAlpha 14) instead of a slide.
                        // -12 is kept in transition; any other code is replaced by -5.
                        if (fadeDir == 0 && slideState == 0) {
                            if (transition != -5) {
                                updateState();
                                if (transition != -13 && transition != -12 && transition != -10) {
                                    slideState = 6;
                                } else {
                                    fadeDir = -1;
                                    fadeAlpha = 14;
                                }
                                if (transition != -12) {
                                    transition = -5;
                                }
                            } else if (transition == -12) {
                                transition = -5;
                            } else {
                                if (transition == -8) {
                                    menuState = -1;
                                }
                                transition = -1;
                            }
                        } else if (fadeDir != 0) {
                            if (updateFade()) {
                                fading = true;
                            }
                        } else if (slideState != 0) {
                            fading = false;
                            if (slideState == 6) {
                                if (slidePanel(true)) {
                                    transition = -1;
                                    if (paintedScreen == 1 && gameMode == 0) {
                                        panelOffset = 0;
                                    }
                                    if (!mapView) {
                                        snapshotState = 0;
                                    }
                                }
                            } else if (slideState == 7 && slidePanel(false) && menuCursor == 4) {
                                repaint();
                                serviceRepaints();
                                releaseViewPixels();
                                clearResources();
                                resetState();
                                collectGarbage();
                                AmoreMIDlet.instance.exit();
                                return;
                            }
                        }
                    }
                    if (stage == 1) {
                        if (gameMode == 1) {
                            // The game step runs only while no snapshot is shown.
                            if (snapshotState == 0) {
                                synchronized (this) {
                                    anyVisible = false;
                                    updateElements();
                                    // visibleShots is cleared before updateShots, which fills it with
                                    // this frame's visible sprites.
                                    for (int i = 0; i < 5; i++) {
                                        visibleShots[i] = -1;
                                    }
                                    updateShots();
                                    // Input-driven steps run only when update reports input,
                                    // which also clears idle so the loop sleeps less.
                                    if (update()) {
                                        idle = 0;
                                        allocateBuffers();
                                        castRays();
                                        drawWalls();
                                    }
                                    if (pieceCount > 0) {
                                        advanceAnimFrames();
                                    }
                                    for (int i = 0; i < count; i++) {
                                        drawOrder[i] = -1;
                                        depths[i] = -1;
                                        elementHeights[i] = -1;
                                    }
                                    layoutElements();
                                    repaintMode = 1;
                                }
                            }
                            // red flash after a hit fades out
                            if (hitFlash > 0) {
                                // Flash alpha comes from hitFlash: 127, 107, down to 7, which is
                                // seven frames. The value then goes negative and is pinned at -1,
                                // so this branch stops.
                                overlayColor = 0xff0000 | hitFlash << 24;
                                hitFlash -= 20;
                                if (hitFlash <= 0) {
                                    hitFlash = -1;
                                }
                                repaintMode = 1;
                            } else if (bonusEndTime != -1L) {
                                if (shakeTicks <= 0) {
                                    overlayColor = 1107230799;
                                    if (System.currentTimeMillis() >= bonusEndTime && !holdFlag) {
                                        bonusEndTime = -1L;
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
                                    shakeY = flashState;
                                    // Decremented under the canvas lock, the same lock the frame
                                    // update holds.
                                    synchronized (this) {
                                        shakeTicks--;
                                    }
                                    if (shakeTicks == 8) {
                                        bonusStrike(true);
                                    }
                                    if (shakeTicks == 0) {
                                        if (!holdFlag) {
                                            bonusEndTime = -1L;
                                        }
                                        // flashState -1 marks no shake; the sleep choice below
                                        // reads it.
                                        flashState = -1;
                                        shakeX = 0;
                                        shakeY = 0;
                                    }
                                }
                                repaintMode = 1;
                            }
                        }
                    } else if (stage == 2) {
                        idle = 0;
                        // Alpha sits in bits 24..31. It grows by 30 per frame up to 255, so from 0
                        // it is full after nine frames, and only then does handleResult(1) run.
                        // The colour is black when outcome is 1, red otherwise.
                        if ((overlayColor >> 24 & 0xff) < 255) {
                            int alpha = (overlayColor >> 24 & 0xff) + 30;
                            int rgb = outcome == 1 ? 0 : 16711680;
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
                    if (stage == 1 && mapIndex < 6) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Once the deadline passes, messageDeadline becomes -1, which every later time
                        // exceeds, so hudTexts[1] is cleared on each frame from then on.
                        if (currentTimeMillis > messageDeadline) {
                            messageDeadline = -1L;
                            hudTexts[1] = null;
                        }
                        playTime = (int) (currentTimeMillis - clockStart);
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
                    animTimer += 20;
                    // animTimer steps 0, 20, 40, 60, 80 and wraps, a five-loop cycle.
                    if (animTimer >= 100) {
                        animTimer = 0;
                    }
                    if (gameMode == 1) {
                        // tickTimer adds 10 per loop and fires above 100, so the ramps advance
                        // every eleventh loop. turnSpeed grows only while in 15..39, by 3 or by
                        // 18 when wallPushed, so it can end above 40; 33 plus 18 gives 51.
                        tickTimer += 10;
                        if (tickTimer > 100) {
                            if (moveSpeed >= 30 && moveSpeed < 70) {
                                moveSpeed += 10;
                            }
                            if (turnSpeed >= 15 && turnSpeed < 40) {
                                turnSpeed += 3 + (wallPushed ? 15 : 0);
                            }
                            tickTimer = 0;
                        }
                    }
                    try {
                        int sleepMs;
                        // Transitions sleep 20 ms. An idle game sleeps 70 ms unless a shake is
                        // active (20 ms), and an active game with a shake sleeps 5 ms. An
                        // interrupt ends the thread.
                        if (transition <= -5) {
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
            // clears slideState, which ends the transition in run.
            panelOffset += 3;
            if (panelOffset >= 104) {
                panelOffset = 104;
                done = true;
                slideState = 0;
            }
        } else {
            panelOffset -= 3;
            if (panelOffset <= 0) {
                panelOffset = 0;
                done = true;
                slideState = 0;
            }
        }
        return done;
    }

    /**
     * Moves entity i diagonally by step on both axes. direction 0..3 picks the signs (0: +x -y, 1: +x
     * +y, 2: -x +y, 3: -x -y); any other value does nothing.
     */
    private void stepDiagonally(int direction, int i, int step) {
        switch (direction) {
            case 0:
                entityPos[0][i] += step;
                entityPos[1][i] -= step;
                break;
            case 1:
                entityPos[0][i] += step;
                entityPos[1][i] += step;
                break;
            case 2:
                entityPos[0][i] -= step;
                entityPos[1][i] += step;
                break;
            case 3:
                entityPos[0][i] -= step;
                entityPos[1][i] -= step;
                break;
            default:
                break;
        }
    }

    private void updateShots() {
        int minAngle = angle - 45;
        int maxAngle = angle + 45;
        int visibleCount = 0;
        int planeOffset = 0;
        byte overflow = 0;
        // The cone is angle ±45. When its low end goes negative, both ends shift up by 360, so
        // minAngle stays in 0..359 and maxAngle may exceed 360.
        if (minAngle < 0) {
            minAngle += 360;
            maxAngle += 360;
        }
        if (maxAngle > 360) {
            overflow = (byte) (maxAngle - 360);
        }
        int inverseAngle = 360 - angle;
        if (inverseAngle >= 360) {
            inverseAngle -= 360;
        }
        for (int i = 0; i < shots.length; i++) {
            if (shots[i] != null) {
                int dx = shots[i][4] - playerX;
                int dy = shots[i][5] - playerY;
                int absDx = Math.abs(dx);
                int absDy = Math.abs(dy);
                // Zero deltas are raised to 1 so neither division below divides by zero.
                if (absDx == 0)
                    absDx = 1;
                if (absDy == 0)
                    absDy = 1;
                int relativeAngle;
                // Arctangent by table: the smaller delta over the larger, scaled by 1024, indexes
                // atanTable for 0..45 degrees. The steep case mirrors it as 90 minus that. For
                // example, dx 100 and dy 50 give index 512.
                if (absDx >= absDy) {
                    int ratio = (absDy << 10) / absDx;
                    relativeAngle = atanTable[ratio];
                } else {
                    int ratio = (absDx << 10) / absDy;
                    relativeAngle = 90 - atanTable[ratio];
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
                // angle 10 the cone is 325..415 and overflow is 55, so a sprite at 20 becomes
                // 380 and counts as inside.
                if (relativeAngle < overflow) {
                    relativeAngle += 360;
                }
                // Index 17 holds the sprite's angle into sinTable and cosLookup, fixed point with
                // 4096 as 1.0. The shift binds looser than + and -, so the whole sum is shifted
                // right by 12, not only the last product.
                dx += -cosLookup(shots[i][17]) * 2
                    + ((planeOffset - 45) * sinTable[shots[i][17]]) >> 12;
                dy += -sinTable[shots[i][17]] * 2
                    - ((planeOffset - 45) * cosLookup(shots[i][17])) >> 12;
                // depth of the sprite along the view direction
                int depth = (dx * cosLookup(inverseAngle) >> 12)
                    - (dy * sinTable[inverseAngle] >> 12);
                shots[i][12] = (short) depth;
                // Step count and per-step velocity are set once, while slot 9 is still 0: steps =
                // |depth|/64 + 1, so depth 640 gives 11. Integer division drops the remainder, so
                // the sprite can stop short of its target in slots 2 and 3.
                if (shots[i][9] == 0) {
                    shots[i][9] = (short) ((Math.abs(depth) >> 6) + 1);
                    // Guards against the short cast wrapping to 0, which would divide by zero
                    // below.
                    if (shots[i][9] == 0) {
                        shots[i][9] = 1;
                    }
                    shots[i][6] = (short) ((shots[i][2] - shots[i][4])
                        / shots[i][9]);
                    shots[i][7] = (short) ((shots[i][3] - shots[i][5])
                        / shots[i][9]);
                }
                shots[i][4] += shots[i][6];
                shots[i][5] += shots[i][7];
                shots[i][8]++;
                // A sprite keeps flying only while it has steps left and is more than 60 from the
                // centre on some axis. Otherwise it is dropped, dealing damage only if it ended
                // within 60 on both axes.
                if (shots[i][8] != shots[i][9] && (absDx > 60 || absDy > 60)) {
                    short cell = tileIndexAt(shots[i][4], shots[i][5]);
                    // It also survives only over a tile with a negative type, and type -15 counts
                    // only while that cell's doorStates entry is 2. Any other tile removes it.
                    if (tileTypes[cell] < 0
                        && (tileTypes[cell] != -15 || doorStates[cellLookup[cell]] == 2)) {
                        if (relativeAngle >= minAngle && relativeAngle <= maxAngle) {
                            anyVisible = true;
                            // Screen column is the degrees from the cone's high edge times 1024
                            // over stepDivisor, clamped to columns 0..207.
                            int screenX = (maxAngle - relativeAngle << 10) / stepDivisor;
                            if (screenX < 0) {
                                screenX = 0;
                            } else if (screenX > 207) {
                                screenX = 207;
                            }
                            // Size falls with depth as 12600/(|3*depth|+50), so depth 0 gives 252
                            // and depth 200 gives 19. Slot 13 is derived from this value before
                            // the cap of 30 is applied.
                            shots[i][10] = (short) (12600 / (Math.abs(depth * 3) + 50));
                            shots[i][13] = (short) (viewWidth - shots[i][10] + 4 >> 1);
                            if (shots[i][10] > 30) {
                                shots[i][10] = 30;
                            }
                            short size = shots[i][10];
                            if (size > 0) {
                                int left = screenX - (size >> 1);
                                int right = screenX + (size >> 1);
                                // columnDepths has one entry per two columns. The sprite is listed if
                                // either edge column is nearer than the stored depth there.
                                if (left >= 0 && left <= 207 && columnDepths[left >> 1] > depth
                                    || right >= 0 && right <= 207 && columnDepths[right >> 1] > depth) {
                                    // visibleShots fills in order from slot 0; run sets its five slots to
                                    // -1 before this call.
                                    visibleShots[visibleCount] = (short) i;
                                    shots[i][14] = (short) screenX;
                                    shots[i][11] = size;
                                    visibleCount++;
                                }
                            }
                        }
                    } else {
                        shots[i] = null;
                    }
                } else {
                    // reached the player: apply damage
                    if (absDx <= 60 && absDy <= 60) {
                        // Damage is the element's value at index 1. A positive remainder starts
                        // the red flash at 127; otherwise health is clamped to 0 and
                        // handleResult(3) runs.
                        health -= enemyStates[shots[i][16]][1];
                        if (health > 0) {
                            hitFlash = 127;
                        } else {
                            health = 0;
                            handleResult(3);
                        }
                        try {
                            // Vibration lasts eight times the damage in ms, so damage 10 gives 80
                            // ms. An exception from the device call is ignored so it cannot stop
                            // the frame.
                            DeviceControl.startVibra(50,
                                enemyStates[shots[i][16]][1] << 3);
                        } catch (Exception e1) {
                        }
                    }
                    shots[i] = null;
                }
            }
        }
    }

    public short angleQuadrant(int x, int y, short lastQuad, int enemy) {
        int relativeAngle = 0;
        int facing = 0;
        short q = lastQuad;
        int dx = playerX - x;
        int dy = playerY - y;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        // A point on the centre's row or column returns lastQuad unchanged.
        if (absDx == 0 || absDy == 0)
            return lastQuad;
        if (absDx >= absDy) {
            int ratio = (absDy << 10) / absDx;
            relativeAngle = atanTable[ratio];
        } else {
            int ratio = (absDx << 10) / absDy;
            relativeAngle = 90 - atanTable[ratio];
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
        facing = enemyStates[enemy][10] - 180;
        if (facing < 0) {
            facing += 360;
        }
        if (facing >= 0 && facing < 90) {
            q = 1;
        } else if (facing >= 90 && facing < 180) {
            q = 2;
        } else if (facing >= 180 && facing < 270) {
            q = 3;
        } else if (facing >= 270) {
            q = 0;
        }
        return q;
    }

  /**
   * Advances every element once. Marked ones ([15] == 1) enter mode 18, and modes below 18 walk
   * the grid. Mode 18 fades, then splits into four ghost parts, and mode 19 animates those parts.
   * An exception ends the loop, so later elements wait for the next call.
   */
  private void updateElements() {
    boolean turnClockwise = false;
    long currentTimeMillis = System.currentTimeMillis();
    try {
      for (int index = 0; index < enemyCount; index++) {
        short oldCell = cellPosition[enemyElements[index]];
        if (enemyStates[index][15] == 1) {
          enemyModes[index] = 18;
          enemyStates[index][15] = -1;
          enemyStates[index][5] = -1;
        } else {
          if (enemyModes[index] < 18) {
            if (enemyStates[index][8] == -1) {
              int attempts = 0;
              // chase or flee only while no bonus is running and the element shares the player's zone
              if (bonusEndTime == -1L && enemyStates[index][12] == zones[playerCell]) {
                // [11] from 121 to 383 chases, below 90 flees, and 90 to 120 switches to mode 0
                // with the old mode saved in [8].
                if (enemyStates[index][11] < 384 && enemyStates[index][11] > 120) {
                  enemyStates[index][4] = angleQuadrant(entityPos[0][enemyElements[index]], entityPos[1][enemyElements[index]],
                      enemyStates[index][4], index);
                } else if (enemyStates[index][11] < 90) {
                  // Adding 2 and masking with 3 reverses the direction.
                  enemyStates[index][4] = (short) (angleQuadrant(entityPos[0][enemyElements[index]], entityPos[1][enemyElements[index]],
                      enemyStates[index][4], index) + 2 & 3);
                } else if (enemyStates[index][11] >= 90 && enemyStates[index][11] <= 120) {
                  enemyStates[index][13] = 1;
                  enemyStates[index][8] = (short) enemyModes[index];
                  enemyModes[index] = 0;
                  // Back-dates the timestamp by [3]*100 ms plus one, so the wait measured from it
                  // has already run out.
                  enemyTimes[index] = currentTimeMillis - enemyStates[index][3] * 100 - 1L;
                }
              }
              boolean blocked;
              int newCell;
              do {
                blocked = false;
                stepDiagonally(enemyStates[index][4], enemyElements[index], enemyStates[index][2]);
                // Map space has its origin at the top-left. x is shifted by half the map width
                // (mapWidth*64) and y is flipped. Each cell is 128 units, hence the >>7.
                int newX = entityPos[0][enemyElements[index]] + (mapWidth << 6) + directionOffsets[enemyStates[index][4]][0];
                newCell = ((mapHeight << 6) - entityPos[1][enemyElements[index]] + directionOffsets[enemyStates[index][4]][1] >> 7) * mapWidth
                    + (newX >> 7);
                // Blocked by any other non-empty cell, or by a door not in state 2; state 2 is the
                // only passable door state.
                if (cellPosition[enemyElements[index]] != newCell && tileTypes[newCell] != -1 && tileTypes[newCell] != -15
                    || tileTypes[newCell] == -15 && doorStates[cellLookup[newCell]] != 2) {
                  blocked = true;
                }
                if (blocked) {
                  // step back and try another direction
                  stepDiagonally((enemyStates[index][4] + 2) % 4, enemyElements[index], enemyStates[index][2]);
                  if (attempts == 0) {
                    turnClockwise = System.currentTimeMillis() / 1000L % 2L == 1L;
                  } else if (attempts > 3) {
                    break;
                  }
                  enemyStates[index][4] = (short) rotateDirection(enemyStates[index][4], turnClockwise);
                  attempts++;
                }
              } while (blocked);
              enemyStates[index][12] = (short) zones[attempts < 4 ? newCell : oldCell];
              // Modes from 2 up form groups of four based at 2, 6, ...; this cycles inside the
              // group, e.g. 2→3→4→5→2. Mode 0, set just above, stays.
              int group = ((enemyModes[index] - 2) / 4 << 2) + 2;
              enemyModes[index] = (byte) (enemyModes[index] == 0 ? 0 : (enemyModes[index] + 3) % 4 + group);
              if (attempts < 4) {
                Short oldKey = new Short(oldCell);
                boolean restored = false;
                // remember the door hidden under the element's new cell
                if (tileTypes[newCell] == -15) {
                  hiddenDoors.put(new Short((short) newCell), new Short(cellLookup[newCell]));
                }
                if (oldCell != newCell && hiddenDoors.containsKey(oldKey)) {
                  tileTypes[oldCell] = -15;
                  cellLookup[oldCell] = ((Short) hiddenDoors.remove(oldKey)).shortValue();
                  restored = true;
                }
                if (!restored) {
                  tileTypes[oldCell] = -1;
                  cellLookup[oldCell] = -1;
                }
                // The cell now points back to the element by its index.
                tileTypes[newCell] = -20;
                cellLookup[newCell] = (short) index;
                cellPosition[enemyElements[index]] = (short) newCell;
              }
              if (enemyStates[index][5] == 1) {
                updateEnemy(currentTimeMillis, index);
              }
            } else {
              updateEnemy(currentTimeMillis, index);
            }
          } else if (enemyModes[index] == 18) {
            if (dyingStep > -1 && dyingStep < 3) {
              dyingStep++;
            } else {
              dyingStep = -1;
              enemyModes[index] = 19;
              Random random = new Random();
              ghostData[index] = new short[4][6];
              int part = 0;
              while (part < 4) {
                while (true) {
                  boolean duplicate = false;
                  // Values fall in -1..2. Four parts need four distinct values, so each retry loop
                  // ends once an unused value comes up.
                  ghostData[index][part][0] = (short) (Math.abs(random.nextInt()) % 4 - 1);
                  for (int other = 0; other < part; other++) {
                    if (ghostData[index][other][0] == ghostData[index][part][0]) {
                      duplicate = true;
                      break;
                    }
                  }
                  if (!duplicate) {
                    ghostData[index][part][1] = 2;
                    ghostData[index][part][2] = (short) (ghostData[index][part][1] * 100);
                    ghostData[index][part][3] = (short) (random.nextInt() % 2);
                    // E.g. [0] = -1 gives 16, [0] = 2 gives 4.
                    ghostData[index][part][4] = (short) ((3 - ghostData[index][part][0]) * 4);
                    ghostData[index][part][5] = (short) (random.nextInt() % 2 > 0 ? 1 : -1);
                    part++;
                    break;
                  }
                }
              }
              mapKills++;
              totalKills++;
              mapScore += enemyStates[index][14];
              totalScore += enemyStates[index][14];
              if (elementKinds[enemyElements[index]] == 3) {
                bossesLeft--;
                if (bossesLeft == 0) {
                  // The last boss was killed; these set up the end-of-game state.
                  transition = -6;
                  slideState = 7;
                  panelOffset = 104;
                  totalTime += playTime;
                  mapIndex = 6;
                  menuCursor = 0;
                  snapshotState = 1;
                  victoryTexts = new byte[2][];
                  victoryTexts[0] = new byte[]{21, 8, 2, 19, 14, 17, 24};
                  victoryTexts[1] = new byte[]{17, 4, 18, 20, 11, 19, 18, 28};
                }
              }
            }
          } else if (enemyModes[index] == 19) {
            for (int part = 0; part < 4; part++) {
              // The timer restarts at [1]*100 = 200, so [0] advances every fourth call.
              ghostData[index][part][2] -= 50;
              // [3] bounces between -1 and 1, flipping its step at each end.
              if (ghostData[index][part][3] == 1) {
                ghostData[index][part][5] = -1;
              } else if (ghostData[index][part][3] == -1) {
                ghostData[index][part][5] = 1;
              }
              ghostData[index][part][3] += ghostData[index][part][5];
              ghostData[index][part][4]--;
              if (ghostData[index][part][2] <= 0) {
                ghostData[index][part][2] = (short) (ghostData[index][part][1] * 100);
                ghostData[index][part][0]++;
                if (ghostData[index][part][0] == ghostPixels.length) {
                  ghostData[index][part][0] = -1;
                  ghostData[index][part][4] = (short) ((3 - ghostData[index][part][0]) * 4);
                }
              }
            }
          }
          enemyStates[index][5] = -1;
        }
      }
    } catch (Exception e1) {
      e1.printStackTrace();
      System.out.println("----------");
    }
  }

  /**
   * Door states step 1 → 2 → 4 → 8. State 1 lowers doorInsets by 8 to 0, then state 2 holds for
   * 120 calls. State 4 raises it back to 64 and ends in 8. From 64, state 1 lasts 9 calls. Returns
   * true only while some door is in state 1 or 4.
   */
  public boolean updateDoors() {
    boolean changed = false;
    if (doorTimers != null) {
      for (int i = 0; i < doorStates.length; i++) {
        if (doorStates[i] == 1) {
          if (doorInsets[i] <= 0) {
            doorInsets[i] = 0;
            doorStates[i] = 2;
            doorTimers[i] = 120;
          } else {
            doorInsets[i] -= 8;
          }
          changed = true;
        } else if (doorStates[i] == 4) {
          if (doorInsets[i] >= 64) {
            doorInsets[i] = 64;
            doorStates[i] = 8;
          } else {
            doorInsets[i] += 8;
          }
          changed = true;
        } else if (doorStates[i] == 2) {
          if (doorTimers[i] == 0) {
            doorStates[i] = 4;
          } else if (doorTimers[i] > 0) {
            doorTimers[i]--;
          }
        }
      }
    }
    return changed;
  }

  /**
   * Moves the player relative to angle, then pushes it clear of walls and closed doors by a
   * 45-unit radius. Returns true when the player turned or moved.
   */
  public boolean movePlayer() {
    int speedY = 0;
    int speedX = 0;
    int sideX = 0;
    int sideY = 0;
    int movedX = 0;
    int movedY = 0;
    boolean moved = false;
    if (strafeDir == 1) { speedX = moveSpeed; }
    else if (strafeDir == -1) { speedX = -moveSpeed; }
    if (moveDir == 1) { speedY = moveSpeed; }
    else if (moveDir == -1) { speedY = -moveSpeed; }
    if (turnDir != 0) {
      // Wraps only once, so turnSpeed must stay below 360 to keep angle a valid sinTable
      // index.
      angle += ((turnDir == 1) ? (-turnSpeed) : turnSpeed);
      if (angle >= 360) angle -= 360;
      else if (angle < 0) angle += 360;
      moved = true;
    }
    if (speedY == 0 && speedX == 0) {
      // Touching a door in state 4 or 8 restarts it at state 1.
      if (tileTypes[playerCell] == -15 && doorStates[cellLookup[playerCell]] >= 4) {
        doorStates[cellLookup[playerCell]] = 1;
      }
    } else {
      // The products are shifted right by 12 below, i.e. divided by 4096.
      int deltaX = speedY * cosLookup(angle) - speedX
          * sinTable[angle];
      int deltaY = speedX * cosLookup(angle) + speedY
          * sinTable[angle];
      int x1 = playerX + (mapWidth << 6);
      int y1 = (mapHeight << 6) - playerY;
      int x2 = x1 + (deltaX >> 12);
      int y2 = y1 - (deltaY >> 12);
      int cell = (y2 >> 7) * mapWidth + (x2 >> 7);
      if (tileTypes[cell] == -3) {
        if (elementKinds[cellLookup[cell]] == 8) {
          handleResult(2);
          // Returns before the position is stored, so the player stays put this step.
          return true;
        }
        applyAction(cellLookup[cell]);
      }
      if (tileTypes[cell] >= 0 || (tileTypes[cell] == -15 && doorStates[cellLookup[cell]] != 2)) {
        if (tileTypes[cell] == -15 && doorStates[cellLookup[cell]] >= 4) {
          doorStates[cellLookup[cell]] = 1;
        }
        int cellX = cell % mapWidth << 7;
        int cellY = cell / mapWidth << 7;
        // Each push leaves the player 46 units (radius plus one) outside the blocking cell. E.g.
        // moving right with x2 = cellX + 10 gives movedX = -56, so x2 ends at cellX - 46.
        if (x2 > x1) movedX = -(x2 - cellX + 45 + 1);
        else if (x1 >= x2) movedX = cellX + 128 - x2 + 45 + 1;
        if (y2 > y1) movedY = -(y2 - cellY + 45 + 1);
        else if (y1 >= y2) movedY = cellY + 128 - y2 + 45 + 1;
        int px = Math.abs(movedX);
        int py = Math.abs(movedY);
        // push out along the shorter axis first, then try the other one
        if (px > py) y2 += movedY;
        else  x2 += movedX;
        int next = (y2 >> 7) * mapWidth + (x2 >> 7);
        if (tileTypes[next] >= 0 || (tileTypes[next] == -15 && doorStates[cellLookup[next]] != 2)) {
          // Still blocked: undo the first push and use the other axis. If that is blocked too,
          // both pushes apply.
          if (px > py) {  y2 -= movedY; x2 += movedX; }
          else {  x2 -= movedX; y2 += movedY; }
          int tmp = (y2 >> 7) * mapWidth + (x2 >> 7);
          if (tileTypes[tmp] >= 0 || (tileTypes[tmp] == -15 && doorStates[cellLookup[tmp]] != 2)) {
            if (px > py) y2 += movedY;
            else  x2 += movedX;
          }
        }
        wallPushed = true;
      }
      int current = (y2 >> 7) * mapWidth + (x2 >> 7);
      int left = current - 1;
      int right = current + 1;
      int pushX = 0;
      int pushY = 0;
      // Offsets up to 45, or from 83 (128 - 45), lie within the radius of a cell edge.
      int offsetInCellX = Math.abs(x2) & 0x7f;
      int offsetInCellY = Math.abs(y2) & 0x7f;
      if (offsetInCellX <= 45) {
        if (tileTypes[left] < 0
            && (tileTypes[left] != -15 || doorStates[cellLookup[left]] == 2)) {
          sideX = -1;
        } else {
          if (tileTypes[left] == -15 && doorStates[cellLookup[left]] >= 4) {
            doorStates[cellLookup[left]] = 1;
          }
          // E.g. offsetInCellX = 30 gives pushX = 16, moving x to offset 46.
          pushX = 45 - offsetInCellX + 1;
          sideX = 1;
        }
      } else if (offsetInCellX >= 83) {
        if (tileTypes[right] < 0 && (tileTypes[right] != -15 || doorStates[cellLookup[right]] == 2)) {
          sideX = -1;
        } else {
          if (tileTypes[right] == -15 && doorStates[cellLookup[right]] >= 4) {
            doorStates[cellLookup[right]] = 1;
          }
          // E.g. offsetInCellX = 100 gives pushX = -18, moving x to offset 82.
          pushX = -(45 - (128 - offsetInCellX) + 1);
          sideX = 1;
        }
      }
      int up = current - mapWidth;
      int down = current + mapWidth;
      if (offsetInCellY <= 45) {
        if (tileTypes[up] < 0
            && (tileTypes[up] != -15 || doorStates[cellLookup[up]] == 2)) {
          sideY = -1;
        } else {
          if (tileTypes[up] == -15 && doorStates[cellLookup[up]] >= 4) {
            doorStates[cellLookup[up]] = 1;
          }
          pushY = 45 - offsetInCellY + 1;
          sideY = 1;
        }
      } else if (offsetInCellY >= 83) {
        if (tileTypes[down] < 0 && (tileTypes[down] != -15 || doorStates[cellLookup[down]] == 2)) {
          sideY = -1;
        } else {
          if (tileTypes[down] == -15 && doorStates[cellLookup[down]] >= 4) {
            doorStates[cellLookup[down]] = 1;
          }
          pushY = -(45 - (128 - offsetInCellY) + 1);
          sideY = 1;
        }
      }
      // both neighbours are open: check the diagonal cell for a corner
      if (sideX < 0 && sideY < 0) {
        if (offsetInCellX <= 45) current--;
        else  current++;
        int corner;
        if (offsetInCellY <= 45) corner = current - mapWidth;
        else corner = current + mapWidth;
        // A solid diagonal cell undoes the step along the axis that moved less, and cancels both
        // pushes.
        if (tileTypes[corner] >= 0 || tileTypes[corner] == -15 && doorStates[cellLookup[corner]] != 2) {
          int backX;
          if (offsetInCellX <= 45) backX = Math.abs(x1 - x2);
          else  backX = -Math.abs(x1 - x2);
          int backY;
          if (offsetInCellY <= 45) backY = Math.abs(y1 - y2);
          else  backY = -Math.abs(y1 - y2);
          if (Math.abs(backX) < Math.abs(backY)) y2 += backY;
          else  x2 += backX;
          pushX = 0;
          pushY = 0;
        }
      }
      if (pushX != 0) {
        x2 += pushX;
        wallPushed = true;
      }
      if (pushY != 0) {
        y2 += pushY;
        wallPushed = true;
      }

      // wallPushed ends true only when a side push was applied; the wall branch above cannot keep it
      // set on its own.
      if (pushY == 0 && pushX == 0) wallPushed = false;
      playerX = x2 - (mapWidth << 6);
      playerY = (mapHeight << 6) - y2;
      // playerCell is the player's cell index, which updateElements uses to compare zones.
      playerCell = tileIndexAt(playerX, playerY);
      moved = true;
    }
    return moved;
  }

  /**
   * Returns true when a redraw is needed: the player moved or turned, a phase is running, or a
   * door is changing.
   */
  public boolean update() {
    boolean modified;
    if (gameMode == 0) {
      modified = false;
    } else {
      modified = movePlayer();
    }

    if (modified) {
      bobFrame++;
      if (bobFrame == bobY.length) {
        bobFrame = 0;
      }
    }

    if (weaponPhase > 0) {
      if (weaponPhase == 1) {
        // fireStep 0 sets weaponOffsetY to -8 for one call. fireStep 1 with ammo at 0 then raises it
        // by 4 and ends the phase two calls later.
        if (this.fireStep == 0) {
          if (this.weaponOffsetY == 0) {
            this.weaponOffsetY = -8;
            this.weaponFrame = 1;
          } else if (weaponOffsetY == -8) {
            this.fireStep = 1;
          }
        } else if (fireStep == 1) {
          if (ammo == 0) {
            if (weaponOffsetY < 0) {
              weaponOffsetY += 4;
            }
            if (weaponOffsetY >= 0) {
              weaponPhase = 0;
              fireStep = 0;
              weaponOffsetY = 0;
            }
          } else if (weaponOffsetY < weaponTravel) {
            weaponOffsetX += 2;
            weaponOffsetY += 14;
            if (weaponOffsetY >= weaponTravel) {
              fireStep = -1;
              weaponFrame = 0;
            }
          }
        } else if (fireStep == -1 && weaponOffsetY > 0) {
          weaponOffsetX -= 2;
          weaponOffsetY -= 14;
          if (weaponOffsetY <= 0) {
            weaponPhase = 0;
            fireStep = 0;
            weaponOffsetX = 0;
            weaponOffsetY = 0;
          }
        }
      } else if (weaponPhase == 2 && weaponOffsetY < weaponTravel) {
        weaponOffsetY += 8;
        weaponOffsetX += 4;
        if (weaponOffsetY >= weaponTravel) {
          weaponPhase = 3;
          if (pendingWeapon != -1) {
            // Set one below pendingWeapon before stepWeapon(true) runs while the view is fully slid
            // out.
            weapon = (byte) (pendingWeapon - 1);
            pendingWeapon = -1;
          }
          stepWeapon(true);
        }
      } else if (weaponPhase == 3 && weaponOffsetY > 0) {
        weaponOffsetY -= 8;
        weaponOffsetX -= 4;
        if (weaponOffsetY <= 0) {
          weaponPhase = 0;
          weaponOffsetY = 0;
          weaponOffsetX = 0;
        }
      }
      modified = true;
    }

    if (gameMode == 1 && updateDoors()) modified = true;

    return modified;
  }

    // Projects every element into the view, sizes the visible ones and sorts
    // the visible list far to near.
    public void layoutElements() {
        // Elements within 45 degrees of the heading on either side are visible. That is a 90
        // degree window.
        int minAngle = angle - 45;
        int maxAngle = angle + 45;
        byte sizeIndex = 0;
        int visibleCount = 0;
        int planeOffset = 0;
        byte overflow = 0;
        // Both edges are shifted together so the window stays one contiguous range. For example,
        // heading 10 gives 325..415.
        if (minAngle < 0) {
            minAngle += 360;
            maxAngle += 360;
        }

        // How far the window reaches past 360. Element angles below this are lifted by 360 at the
        // check further down. For example, heading 350 gives 305..395 and an overflow of 35, so an
        // element at 10 degrees becomes 370 and falls inside.
        if (maxAngle > 360) {
            overflow = (byte) (maxAngle - 360);
        }

        // Negated heading, used to rotate offsets into view space. A heading of 0 gives 360, which
        // is folded back to 0 so it can index the tables.
        int inverseAngle = 360 - angle;

        if (inverseAngle >= 360) {
            inverseAngle -= 360;
        }
        try {
            int i;
            for (i = 0; i < count; i++) {
                if (elementKinds[i] != 8 && elementKinds[i] != -1) {
                    int dx = entityPos[0][i] - playerX;
                    int dy = entityPos[1][i] - playerY;
                    int absDx = Math.abs(dx);
                    int absDy = Math.abs(dy);

                    // Zero offsets are raised to 1 so the divisions below never divide by zero.
                    if (absDx == 0) {
                        absDx = 1;
                    }
                    if (absDy == 0) {
                        absDy = 1;
                    }
                    // angle of the element seen from the camera, from the arctangent table
                    int elemAngle;
                    // The smaller axis divided by the larger, scaled by 1024, gives an index
                    // 0..1024 into atanTable. Past 45 degrees the complement 90 - atan is used instead.
                    if (absDx >= absDy) {
                        int ratio = (absDy << 10) / absDx;
                        elemAngle = atanTable[ratio];
                    } else {
                        int ratio = (absDx << 10) / absDy;
                        elemAngle = 90 - atanTable[ratio];
                    }

                    // Quadrant fix-up that gives an angle in 0..359. Negative x and y add 180,
                    // negative y alone gives 360 - a, and negative x alone gives 180 - a.
                    if (dy < 0) {
                        if (dx < 0) {
                            elemAngle += 180;
                        } else {
                            elemAngle = 360 - elemAngle;
                        }
                    } else if (dx < 0) {
                        elemAngle = 180 - elemAngle;
                    }

                    if (elemAngle < overflow) {
                        elemAngle += 360;
                    }

                    // rotate the offset into view space; the depth is what is kept
                    int rotX = dx + (-(cosLookup(angle) << 1) + (planeOffset - 45) * sinTable[angle] >> 12);
                    int rotY = dy + (-(sinTable[angle] << 1) - (planeOffset - 45) * cosLookup(angle) >> 12);
                    int depth = (rotX * cosLookup(inverseAngle) >> 12) - (rotY * sinTable[inverseAngle] >> 12);
                    // Stored truncated to short. The sort and the occlusion tests read this copy.
                    depths[i] = (short) depth;
                    if (elemAngle >= minAngle && elemAngle <= maxAngle) {
                        anyVisible = true;

                        // An element at the right edge of the window (maxAngle) lands on column 0.
                        // Smaller angles move it further right. The result is clamped to the 208
                        // columns.
                        int screenX = (maxAngle - elemAngle << 10) / stepDivisor;

                        if (screenX < 0) {
                            screenX = 0;
                        } else if (screenX > 207) {
                            screenX = 207;
                        }

                        int width;
                        if (tileTypes[cellPosition[i]] == -40) {
                            // Height falls with depth. For example, depth 76 gives 12600 / 126 =
                            // 100. A depth of exactly -50 divides by zero, and the catch below
                            // then ends the whole pass.
                            elementHeights[i] = (short) (12600 / (depth + 50));
                            // Above 100, only a quarter of the excess is kept. For example, 140
                            // becomes 110.
                            if (elementHeights[i] > 100) {
                                short height = (short) (100 + (elementHeights[i] - 100 >> 2));
                                screenSpans[i][3] = (100 - height >> 1) + 18;
                                elementHeights[i] = height;
                            } else {
                                // Tops are centred on one line. A height of 100 starts at 18, and
                                // a height of 60 starts at 38.
                                screenSpans[i][3] = (100 - elementHeights[i] >> 1) + 18;
                            }

                            width = kindSizes[elementKinds[i]][0] * elementHeights[i] / kindSizes[elementKinds[i]][1];
                        } else if (tileTypes[cellPosition[i]] == -3) {
                            // The height is rounded down to an even number. The top is then moved
                            // down by the part removed, so the bottom stays where the full height
                            // would end. For example, 80 starts at 28 and becomes 20 high starting
                            // at 88, so both end at 108.
                            elementHeights[i] = (short) (12600 / (depth + 50) >> 1 << 1);
                            screenSpans[i][3] = (100 - elementHeights[i] >> 1) + 18;

                            if (elementKinds[i] < 3) {
                                screenSpans[i][3] += elementHeights[i] - (elementHeights[i] >> 2);
                                elementHeights[i] >>= 2;
                            } else {
                                short height = (short) (elementHeights[i] >> 1);

                                if (height > 50) {
                                    height = 50;
                                }
                                screenSpans[i][3] += elementHeights[i] - height;
                                elementHeights[i] = height;
                            }

                            width = (kindSizes[elementKinds[i]][0] * elementHeights[i] << 8) / kindSizes[elementKinds[i]][1] >> 8;
                        } else {
                            // Size slot: poses 18 and above use slot 4, poses 0 and 1 use their
                            // own slot, and all walking poses use slot 2.
                            if (enemyModes[cellLookup[cellPosition[i]]] >= 18) {
                                sizeIndex = 4;
                            } else if (enemyModes[cellLookup[cellPosition[i]]] < 2) {
                                sizeIndex = enemyModes[cellLookup[cellPosition[i]]];
                            } else {
                                sizeIndex = 2;
                            }

                            // Uses the absolute depth, so the divisor is at least 50. The height
                            // is clamped to 12..100.
                            elementHeights[i] = (short) (12600 / (Math.abs(depth) + 50));
                            if (elementHeights[i] > 100) {
                                elementHeights[i] = 100;
                            } else if (elementHeights[i] < 12) {
                                elementHeights[i] = 12;
                            }
                            screenSpans[i][3] = (100 - elementHeights[i] >> 1) + 18;
                            width = enemyFrameSizes[sizeIndex][0] * elementHeights[i] / enemyFrameSizes[sizeIndex][1];
                        }
                        // A zero width is never listed, so the draw methods never divide by the
                        // width. Only the two edge columns are tested against the depth buffer.
                        if (width > 0) {
                            int left = screenX - (width >> 1);
                            int right = screenX + (width >> 1);
                            if (left >= 0 && left <= 207 && columnDepths[left >> 1] > depth
                                    || right >= 0 && right <= 207 && columnDepths[right >> 1] > depth) {

                                if (tileTypes[cellPosition[i]] == -20) {
                                    // Flags the enemy as seen. The pose logic below only runs for
                                    // flagged enemies.
                                    enemyStates[cellLookup[cellPosition[i]]][5] = 1;
                                }
                                drawOrder[visibleCount] = (short) i;
                                screenSpans[i][0] = screenX;
                                screenSpans[i][1] = width;

                                visibleCount++;
                            }
                        }
                        // Turning only applies to walking poses 2..17. It compares this frame with
                        // the angle and depth stored at the end of the last pass.
                        if (tileTypes[cellPosition[i]] == -20 && enemyModes[cellLookup[cellPosition[i]]] < 18
                                && enemyStates[cellLookup[cellPosition[i]]][5] == 1
                                && enemyModes[cellLookup[cellPosition[i]]] > 1) {
                            // The angle dropped, so the element moved right on screen. Poses 2..4
                            // switch to 9, and 10..13 switch to 17.
                            if (enemyStates[cellLookup[cellPosition[i]]][10] > elemAngle) {
                                if (enemyModes[cellLookup[cellPosition[i]]] < 5
                                        || enemyModes[cellLookup[cellPosition[i]]] > 9
                                        && enemyModes[cellLookup[cellPosition[i]]] < 14) {
                                    enemyModes[cellLookup[cellPosition[i]]] = (byte) (enemyModes[cellLookup[cellPosition[i]]] < 5 ? 9
                                            : 17);
                                }
                            } else if (enemyStates[cellLookup[cellPosition[i]]][10] < elemAngle
                                    && (enemyModes[cellLookup[cellPosition[i]]] > 5
                                    && enemyModes[cellLookup[cellPosition[i]]] < 10
                                    || enemyModes[cellLookup[cellPosition[i]]] > 13)) {
                                enemyModes[cellLookup[cellPosition[i]]] = (byte) (enemyModes[cellLookup[cellPosition[i]]] > 13 ? 13
                                        : 5);
                            }

                            // Moving away maps front poses to the matching back pose. For example,
                            // 5 maps to ((5 - 2) & 7) + 10 = 13. Moving closer maps 13 back to 5.
                            if (enemyStates[cellLookup[cellPosition[i]]][11] < depth && enemyModes[cellLookup[cellPosition[i]]] < 10) {
                                enemyModes[cellLookup[cellPosition[i]]] = (byte) ((enemyModes[cellLookup[cellPosition[i]]] - 2 & 7) + 10);
                            } else if (enemyStates[cellLookup[cellPosition[i]]][11] > depth
                                    && enemyModes[cellLookup[cellPosition[i]]] > 10) {
                                enemyModes[cellLookup[cellPosition[i]]] = (byte) ((enemyModes[cellLookup[cellPosition[i]]] - 2 & 7) + 2);
                            }

                        }
                    }
                    // Stored after the comparisons above, so the next pass compares against this
                    // frame.
                    if (tileTypes[cellPosition[i]] == -20) {
                        enemyStates[cellLookup[cellPosition[i]]][11] = (short) Math.abs(depth);
                        enemyStates[cellLookup[cellPosition[i]]][10] = (short) elemAngle;
                    }
                }
            }
            // Exchange sort by descending depth, so far elements are drawn first and near ones
            // paint over them. The inner loop stops at the -1 end marker.
            for (i = 0; i < count - 1; i++) {
                for (int j = i + 1; j < count && drawOrder[j] != -1; j++) {
                    if (depths[drawOrder[j]] > depths[drawOrder[i]]) {
                        short fromI = drawOrder[j];
                        drawOrder[j] = drawOrder[i];
                        drawOrder[i] = fromI;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("sizeIndex  " + sizeIndex);

        }
        return;
    }

    public void drawElements(Graphics g, DirectGraphics dg) {
        int i = 0;

        for (i = 0; i < count; i++) {
            if (drawOrder[i] == -1) {
                break;
            }
            // Types -3 and -40 are drawn as objects and -20 as enemies. Other types are skipped.
            if (tileTypes[cellPosition[drawOrder[i]]] == -3 || tileTypes[cellPosition[drawOrder[i]]] == -40) {
                drawObject(g, dg, drawOrder[i]);
            } else if (tileTypes[cellPosition[drawOrder[i]]] == -20) {
                drawEnemy(g, dg, cellLookup[cellPosition[drawOrder[i]]]);
            }
        }

        // Up to five shot slots are drawn after all elements, so shots appear on top. -1 marks
        // an empty slot. Each slot has its own try, so one failure does not stop the rest.
        for (i = 0; i < 5; i++) {
            try {
                if (visibleShots[i] != -1
                        && shots[visibleShots[i]] != null) {
                    drawShot(g, dg, visibleShots[i]);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ------------------------------------------------------------------------
    //  drawShot — renders a single shot sprite column by column against the
    //  depth buffer and pushes it to DirectGraphics.drawPixels. Its animation
    //  frame cycles through four steps on every call.
    // ------------------------------------------------------------------------
    public void drawShot(Graphics g, DirectGraphics dg, int shot) {
        try {
            // Shot fields: [10] height, [11] width, [12] depth, [13] y, [14] centre x, [15]
            // frame.
            int extent = shots[shot][11] >> 1;
            int textureWidth = 10;
            int textureHeight = 10;
            short[] pixels = new short[shots[shot][11] * shots[shot][10]];
            // Source position in 8.8 fixed point across a 10 wide texture. For example, a width of
            // 20 gives a step of 128, so each source column covers two screen columns.
            int step = (textureWidth << 8) / shots[shot][11];
            int textureX = 0;
            // The frame is advanced before drawing, so it goes 1, 2, 3, 0 and back to 1.
            shots[shot][15] = (short) ((shots[shot][15] + 1) % 4);
            int screenOffset = -extent;
            int column = 0;
            while (column < shots[shot][11]) {
                int screenX = shots[shot][14] + screenOffset;
                // The shot must be strictly nearer than the buffer. Skipped columns stay zero,
                // and a zero ARGB4444 pixel is fully transparent.
                if (screenX >= 0
                        && screenX <= 207
                        && shots[shot][12] < columnDepths[screenX >> 1]) {
                    blitOverlay(column, 0,
                            textureX >> 8, shots[shot][10], shots[shot][15],
                            shotSprites, textureWidth, textureHeight,
                            pixels, 0xF000, shots[shot][11]);
                }
                screenOffset++;
                column++;
                textureX += step;
            }

            dg.drawPixels(pixels, true, 0,
                    shots[shot][11],
                    shots[shot][14] - extent,
                    shots[shot][13] + 35,
                    shots[shot][11],
                    shots[shot][10], 0,
                    DirectGraphics.TYPE_USHORT_4444_ARGB);
            pixels = null;
        } catch (Exception e) {
            // A failed shot is skipped for this frame.
            System.out.println("draw shot");
        }
    }

    // ------------------------------------------------------------------------
    //  drawObject — draws a scaled billboard for an item, column by column
    //  against the depth buffer, at the place computed by layoutElements().
    // ------------------------------------------------------------------------
    public void drawObject(Graphics g, DirectGraphics dg, int element) {
        int extent = screenSpans[element][1] >> 1;
        byte srcW = kindSizes[elementKinds[element]][0];
        byte srcH = kindSizes[elementKinds[element]][1];
        short[] pixels = new short[screenSpans[element][1] * elementHeights[element]];
        // The width is positive for every listed element, so this division cannot be by zero.
        int step = (srcW << 8) / screenSpans[element][1];
        int textureX = 0;
        int screenOffset = -extent;
        int column = 0;
        while (column < screenSpans[element][1]) {
            int screenX = screenSpans[element][0] + screenOffset;
            if (screenX >= 0
                    && screenX <= 207
                    && depths[element] < columnDepths[screenX >> 1] + 20) {
                // elementKinds 6 and above picks an animated frame set animatedFrames[elementKinds - 6]. The frame
                // comes from the frame index of its piece.
                if (elementKinds[element] >= 6) {
                    byte set = (byte) (elementKinds[element] - 6);
                    byte frameSlot = frameIndices[cellLookup[cellPosition[element]]];
                    blitOverlay(column, 0,
                            textureX >> 8, elementHeights[element], set == 0 ? kindSixOrder[frameSlot]
                            : kindSevenOrder[frameSlot], animatedFrames[set],
                            srcW, srcH, pixels,
                            0xF000, screenSpans[element][1]);
                } else {
                    blitOverlay(column, 0,
                            textureX >> 8, elementHeights[element], elementKinds[element], itemSprites, srcW,
                            srcH, pixels, 0xF000, screenSpans[element][1]);
                }
            }
            screenOffset++;
            column++;
            textureX += step;
        }

        dg.drawPixels(pixels, true, 0, screenSpans[element][1],
                screenSpans[element][0] - extent + shakeX,
                screenSpans[element][3] + HUD_HEIGHT + shakeY,
                screenSpans[element][1],
                elementHeights[element], 0,
                DirectGraphics.TYPE_USHORT_4444_ARGB);
        pixels = null;
    }

    // Builds the current frame of an enemy (pose, body parts and marks) and
    // draws it scaled at the place computed by layoutElements().
    private void drawEnemy(Graphics g, DirectGraphics dg, int enemy) {
        short[][] frames = null;
        int markIndex = 0;
        int markOffset = 0;
        int hasMark = 0;
        int column = 0;
        byte kind = elementKinds[enemyElements[enemy]];
        if (kind < 3) {
            hasMark = 1;
        }
        int tint;
        // A flag of 1 selects the other tint for one draw only. Resetting it to -1 stops it
        // repeating.
        if (enemyStates[enemy][6] == 1) {
            tint = 63312;
            enemyStates[enemy][6] = -1;
        } else {
            tint = 61440;
        }
        int halfWidth = screenSpans[enemyElements[enemy]][1] >> 1;
        byte frameRow;
        byte srcWidth;
        byte srcHeight;
        // Poses 18 and above build a 48 wide composite frame, with content starting 4 pixels in.
        if (enemyModes[enemy] >= 18) {
            int sizeSlot = 4;
            frameRow = 4;
            srcWidth = 48;
            srcHeight = enemyFrameSizes[sizeSlot][1];
            frames = new short[1][srcWidth * enemyFrameSizes[4][1]];
            int rowBase = 4;
            for (int k = 0; k < enemyFrames[kind][5].length; k++) {
                frames[0][headOffsets[kind] + column + rowBase] = enemyFrames[kind][5][k];
                column++;
                if (column == enemyFrameSizes[5][0]) {
                    column = 0;
                    rowBase += 48;
                }
            }
            int bodyEnd = enemyFrameSizes[sizeSlot][0] * 53;
            int bodyStart = 26 * enemyFrameSizes[sizeSlot][0];
            int colA = 0;
            int rowA = srcWidth * enemyFrameSizes[5][1] + 4;
            int colB = 0;
            int rowB = rowA + 26 * srcWidth;
            int srcA = 0;
            // Two cursors copy the body in parallel. The second starts 26 rows further down in
            // both source and destination. The source ranges 0..27w and 26w..53w share one row.
            for (int srcB = bodyStart; srcB < bodyEnd; srcB++) {
                frames[0][colA + rowA] = corpsePixels[0][srcA];
                frames[0][colB + rowB] = corpsePixels[0][srcB];
                colA++;
                if (colA == enemyFrameSizes[sizeSlot][0]) {
                    colA = 0;
                    rowA += srcWidth;
                }
                colB++;
                if (colB == enemyFrameSizes[sizeSlot][0]) {
                    colB = 0;
                    rowB += srcWidth;
                }
                srcA++;
            }
            if (kind < 3) {
                int markSlot = kind + 24;
                short markPos = markOffsets[kind][markOffsets[kind].length - 1];
                if (kind == 0) {
                    int markCol = 0;
                    int markRow = markOffsets[0][9] + 4;
                    for (int p = 0; p < markPixels[23].length; p++) {
                        // only pixels with the top alpha bit set are copied
                        if ((markPixels[23][p] & ~0xffffff) == -16777216) {
                            frames[0][markCol + markRow] = markPixels[23][p];
                        }
                        markCol++;
                        if (markCol == markSizes[23][0]) {
                            markCol = 0;
                            markRow += srcWidth;
                        }
                    }
                }
                int markCol = 0;
                int markRow = markPos + 4;
                for (int p = 0; p < markPixels[markSlot].length; p++) {
                    if ((markPixels[markSlot][p] & ~0xffffff) == -16777216) {
                        frames[0][markCol + markRow] = markPixels[markSlot][p];
                    }
                    markCol++;
                    if (markCol == markSizes[markSlot][0]) {
                        markCol = 0;
                        markRow += srcWidth;
                    }
                }
            }
            // Pose 19 adds up to four overlays side by side, each kindSizes[8][0] wide and
            // shifted by their [3] and [4] offsets. -1 marks an empty slot.
            if (enemyModes[enemy] == 19) {
                for (int slot = 0; slot < 4; slot++) {
                    if (ghostData[enemy][slot][0] != -1) {
                        copyMaskedPixels(ghostPixels[ghostData[enemy][slot][0]], frames[0], 0,
                                1 + slot * kindSizes[8][0] + ghostData[enemy][slot][3]
                                        + ghostData[enemy][slot][4] * srcWidth,
                                kindSizes[8][0], srcWidth, ghostPixels[ghostData[enemy][slot][0]].length);
                    }
                }
            }
        } else {
            byte sizeSlot;
            // Poses 0 and 1 copy the two halves of a 32 row frame in parallel.
            if (enemyModes[enemy] < 2) {
                sizeSlot = enemyModes[enemy];
                frameRow = enemyModes[enemy];
                frames = new short[1][enemyFrameSizes[sizeSlot][0] * enemyFrameSizes[sizeSlot][1]];
                int frameEnd = enemyFrameSizes[sizeSlot][0] * 32;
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
                byte shift = enemyModes[enemy] == 0 ? tailShifts[kind][0] : tailShifts[kind][1];
                int base = 29 * enemyFrameSizes[sizeSlot][0] + shift;
                int colA = 0;
                int colB = 0;
                int rowA = base;
                int rowB = base + 18 * enemyFrameSizes[sizeSlot][0];
                int srcA = 0;
                for (int p = tailStart; p < tailEnd; p++) {
                    frames[0][colA + rowA] = tailPixels[srcA];
                    frames[0][colB + rowB] = tailPixels[p];
                    if (++colA == 18) {
                        colA = 0;
                        rowA += enemyFrameSizes[sizeSlot][0];
                    }
                    if (++colB == 18) {
                        colB = 0;
                        rowB += enemyFrameSizes[sizeSlot][0];
                    }
                    srcA++;
                }
                if (kind < 3) {
                    // Mark slots: kind 0 uses 24, kind 1 uses 25, kind 2 uses 27.
                    int markSlot = kind < 2 ? kind + 24 : kind + 25;
                    int markShift;
                    if (kind < 2) {
                        markShift = enemyFrameSizes[sizeSlot][0];
                    } else {
                        markShift = enemyFrameSizes[sizeSlot][0] - 2;
                    }
                    int markCol = 0;
                    int markRow = base + markShift;
                    for (int p = 0; p < markPixels[markSlot].length; p++) {
                        if ((markPixels[markSlot][p] & ~0xffffff) == -16777216) {
                            frames[0][markCol + markRow] = markPixels[markSlot][p];
                        }
                        markCol++;
                        if (markCol == markSizes[markSlot][0]) {
                            markCol = 0;
                            markRow += enemyFrameSizes[sizeSlot][0];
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
                if (enemyModes[enemy] < 10) {
                    frameRow = 2;
                    sizeSlot = 2;
                    frameBase = 27 * enemyFrameSizes[2][0];
                    walkFrame = enemyModes[enemy] - 2 & 3;
                    walkSize = 19 * enemyFrameSizes[2][0];
                    if (hasMark != 0) {
                        markIndex = walkFrame + (kind << 2);
                    }
                } else {
                    frameRow = 3;
                    sizeSlot = 3;
                    frameBase = (kind == 2 ? 26 : 27) * enemyFrameSizes[2][0];
                    walkFrame = (enemyModes[enemy] - 2 & 3) + 4;
                    walkSize = 19 * enemyFrameSizes[2][0];
                    if (hasMark != 0) {
                        markIndex = walkFrame + (kind << 2) + 8;
                        if (kind == 2 && walkFrame > 5) {
                            markIndex--;
                        }
                    }
                }
                byte shift;
                if (walkFrame < 4) {
                    shift = frontWalkShifts[kind][walkFrame];
                } else {
                    shift = backWalkShifts[kind][walkFrame - 4];
                }
                if (hasMark != 0) {
                    markOffset = frameBase + markOffsets[kind][walkFrame];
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
                    for (int p = 0; p < markPixels[markIndex].length; p++) {
                        if ((markPixels[markIndex][p] & ~0xffffff) == -16777216) {
                            enemyFrames[kind][frameRow][markOffset + markCol + markRow] = markPixels[markIndex][p];
                        }
                        markCol++;
                        if (markCol == markSizes[markIndex][0]) {
                            markCol = 0;
                            markRow += enemyFrameSizes[2][0];
                        }
                    }
                }
            }
            // Row 3 poses take slot 3 sizes here, while layoutElements sized them with slot 2.
            srcWidth = enemyFrameSizes[sizeSlot][0];
            srcHeight = enemyFrameSizes[sizeSlot][1];
        }
        short[] out = new short[screenSpans[enemyElements[enemy]][1] * elementHeights[enemyElements[enemy]]];
        // Source step in 8.8 fixed point over the on-screen width.
        int stepX = (srcWidth << 8) / screenSpans[enemyElements[enemy]][1];
        int start = 0;
        // poses facing the other way are drawn mirrored
        if (enemyModes[enemy] > 5 && enemyModes[enemy] < 10 || enemyModes[enemy] > 13 && enemyModes[enemy] < 18) {
            // Starts at the sample for the last screen column and walks backwards. For example,
            // width 20 with step 512 starts at 9728, which is source column 38.
            start = stepX * screenSpans[enemyElements[enemy]][1] - stepX;
            stepX = -stepX;
        }
        // Walking poses blit straight from the shared frames of the kind. The others use the frame
        // built above, at row 0.
        if (enemyModes[enemy] < 18 && enemyModes[enemy] >= 2) {
            drawSpriteColumns(halfWidth, screenSpans[enemyElements[enemy]][1], start, stepX, enemy, frameRow,
                    enemyFrames[kind], out, srcWidth, srcHeight, tint);
        } else {
            drawSpriteColumns(halfWidth, screenSpans[enemyElements[enemy]][1], start, stepX, enemy, 0, frames, out,
                    srcWidth, srcHeight, tint);
        }
        dg.drawPixels(out, true, 0, screenSpans[enemyElements[enemy]][1],
                screenSpans[enemyElements[enemy]][0] - halfWidth + shakeX,
                screenSpans[enemyElements[enemy]][3] + HUD_HEIGHT + shakeY,
                screenSpans[enemyElements[enemy]][1], elementHeights[enemyElements[enemy]], 0,
                DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    private void drawSpriteColumns(int offset, int width, int textureX, int textureStep, int enemy, int frameRow,
            short[][] texture, short[] pixels, int textureWidth, int textureHeight, int tint) {
        int screenOffset = -offset;
        int step = 0;
        int column = 0;
        while (step < width) {
            int screenX = screenSpans[enemyElements[enemy]][0] + screenOffset;
            // The 208 pixels map onto the 104 depth columns through screenX >> 1.
            if (screenX >= 0 && screenX <= 207) {
                // only the parts of the sprite in front of the wall at this column are drawn
                if (depths[enemyElements[enemy]] < columnDepths[screenX >> 1]) {
                    blitOverlay(column, 0, textureX >> 8, elementHeights[enemyElements[enemy]], frameRow, texture, textureWidth, textureHeight, pixels, tint, screenSpans[enemyElements[enemy]][1]);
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
            drawTileStrip(column << 1, top, columnTextureX[column], columnHeights[column], columnTextures[column], wallTextures);
        }
    }

    /**
     * Casts one ray per screen column against the tile map, testing the vertical and
     * horizontal grid lines separately and keeping the nearer hit.
     */
    public void castRays() {
        int tileSize = 128;
        int angle = this.angle;
        int vertHitX = 0;
        int horizHitY = 0;
        int horizHitX = 0;
        int vertHitY = 0;
        // 52 on each side gives 104 rays, stored at col + 52 in 0..103, so every per-column array
        // needs at least 104 entries.
        int halfColumns = 52;
        int inverseAngle = 360 - angle;
        int lastVertDepth = -1;
        int lastHorizDepth = -1;
        if (inverseAngle >= 360) {
            inverseAngle -= 360;
        }
        // The first ray starts 45 degrees above angle, and later rays step back across the
        // view.
        angle += 45;
        if (angle < 0) {
            angle += 360;
        } else if (angle >= 360) {
            angle -= 360;
        }
        int rayAngle = angle;
        // The ray angle keeps 10 fractional bits so rayAngleStep can be a fraction of a degree. Only
        // the integer part indexes the tables.
        int rayAngleFixed = rayAngle << 10;
        for (int col = -halfColumns; col < halfColumns; col++) {
            // Columns beyond ±50 reuse the offset of ±50, so the two outer columns on each side
            // start from the same point as column ±50.
            int planeOffset = Math.abs(col) < 50 ? col : col < 0 ? -50 : 50;
            // The start point is moved from the player by this sum shifted right 12 bits, sideways
            // in proportion to planeOffset.
            int rayX = this.playerX + (-(cosLookup(rayAngle) << 1) + planeOffset * sinTable[rayAngle] >> 12);
            int rayY = this.playerY + (-(sinTable[rayAngle] << 1) - planeOffset * cosLookup(rayAngle) >> 12);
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
                    if (tileTypes[vertCell] >= 0 || tileTypes[vertCell] == -15) {
                        int distanceIndex = foldAngle(rayAngle);
                        int passThrough = tileTypes[vertCell] == -15 ? 1 : 0;
                        int savedY = vertY;
                        int savedX = vertX;
                        if (passThrough != 0) {
                            // cells marked -15 are tested half a tile further in
                            vertY += ySign * invTan[quadrantAngle + 90] >> 1;
                            vertX += vertStepX >> 1;
                            int edgeOffset = Math.abs(vertY & 0x7f);
                            // The hit counts at the mid-cell point only when the offset within the
                            // tile lies within the inset of either edge. Otherwise the position is
                            // restored and the ray steps on as through an empty cell.
                            if (edgeOffset > doorInsets[cellLookup[vertCell]] && edgeOffset < 128 - doorInsets[cellLookup[vertCell]]) {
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
                                vertDistance = Math.abs(Math.abs(vertY - rayY) * invSine[distanceIndex]) >> 8;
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
                        vertY += ySign * invTan[quadrantAngle + 90];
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
                    if (tileTypes[horizCell] >= 0 || tileTypes[horizCell] == -15) {
                        int distanceIndex = foldAngle(rayAngle);
                        // This is the same test as the vertical pass with the flag inverted.
                        // blocked is 1 for walls, and a -15 cell sets it only when the offset lies
                        // within its inset of either edge.
                        int blocked = tileTypes[horizCell] >= 0 ? 1 : 0;
                        int savedX = horizX;
                        int savedY = horizY;
                        if (blocked == 0) {
                            horizX += xSign * invTan[quadrantAngle] >> 1;
                            horizY += horizStepY >> 1;
                            int edgeOffset = Math.abs(horizX & 0x7f);
                            if (edgeOffset > doorInsets[cellLookup[horizCell]] && edgeOffset < 128 - doorInsets[cellLookup[horizCell]]) {
                                horizX = savedX;
                                horizY = savedY;
                            } else {
                                blocked = 1;
                            }
                        }
                        if (blocked != 0) {
                            if (distanceIndex <= 81) {
                                horizDistance = Math.abs((horizX - rayX) * invCosine[distanceIndex]) >> 8;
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
                        horizX += xSign * invTan[quadrantAngle];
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
                vertHitX = ((vertHitX - this.playerX) * cosLookup(inverseAngle) >> 12) - ((vertHitY - this.playerY) * sinTable[inverseAngle] >> 12);
                // Height is 12600 / (depth + 50), rounded down to even. Depth 400 gives 28, depth
                // 1000 gives 12, and depth 0 gives 252.
                columnHeights[col + 52] = (short) (12600 / (vertHitX + 50) >> 1 << 1);
                columnDepths[col + 52] = (short) vertHitX;
                if (tileTypes[vertCell] == -15) {
                    columnTextures[col + 52] = doorTextures[cellLookup[vertCell]];
                    // The texture column moves toward the middle by 16 minus a quarter of the
                    // inset; an inset of 32 gives a shift of 8.
                    if (columnTextureX[col + 52] <= 16) {
                        columnTextureX[col + 52] += 16 - (doorInsets[cellLookup[vertCell]] >> 2);
                    } else {
                        columnTextureX[col + 52] -= 16 - (doorInsets[cellLookup[vertCell]] >> 2);
                    }
                } else {
                    // A wall cell packs four face textures in one int. Vertical faces use bits
                    // 8-15 when the ray heads toward negative x and bits 24-31 otherwise;
                    // horizontal faces use bits 16-23 or 0-7.
                    columnTextures[col + 52] = (byte) (vertColOffset == -1 ? tileTypes[vertCell] >> 8 & 0xff : tileTypes[vertCell] >> 24 & 0xff);
                }
                lastVertDepth = vertHitX;
                lastHorizDepth = -1;
            } else if (vertDistance != 0 && (horizDistance <= 0 || horizDistance >= Math.abs(vertDistance))) {
                // equal distances: keep the side used by the previous column, the vertical one if none
                if (vertDistance > 0 && vertDistance == horizDistance) {
                    if (lastVertDepth != -1 || lastHorizDepth == -1) {
                        columnTextureX[col + 52] = (short) ((vertHitY & 0x7f) >> 2);
                        vertHitX = ((vertHitX - this.playerX) * cosLookup(inverseAngle) >> 12) - ((vertHitY - this.playerY) * sinTable[inverseAngle] >> 12);
                        columnHeights[col + 52] = (short) (12600 / (vertHitX + 50) >> 1 << 1);
                        columnDepths[col + 52] = (short) vertHitX;
                        if (tileTypes[vertCell] == -15) {
                            columnTextures[col + 52] = doorTextures[cellLookup[vertCell]];
                            if (columnTextureX[col + 52] <= 16) {
                                columnTextureX[col + 52] += 16 - (doorInsets[cellLookup[vertCell]] >> 2);
                            } else {
                                columnTextureX[col + 52] -= 16 - (doorInsets[cellLookup[vertCell]] >> 2);
                            }
                        } else {
                            columnTextures[col + 52] = (byte) (vertColOffset == -1 ? tileTypes[vertCell] >> 8 & 0xff : tileTypes[vertCell] >> 24 & 0xff);
                        }
                        lastVertDepth = vertHitX;
                        lastHorizDepth = -1;
                    } else if (lastHorizDepth != -1) {
                        columnTextureX[col + 52] = (short) ((horizHitX & 0x7f) >> 2);
                        horizHitX = ((horizHitX - this.playerX) * cosLookup(inverseAngle) >> 12) - ((horizHitY - this.playerY) * sinTable[inverseAngle] >> 12);
                        columnHeights[col + 52] = (short) (12600 / (horizHitX + 50) >> 1 << 1);
                        columnDepths[col + 52] = (short) horizHitX;
                        if (tileTypes[horizCell] == -15) {
                            columnTextures[col + 52] = doorTextures[cellLookup[horizCell]];
                            if (columnTextureX[col + 52] <= 16) {
                                columnTextureX[col + 52] += 16 - (doorInsets[cellLookup[horizCell]] >> 2);
                            } else {
                                columnTextureX[col + 52] -= 16 - (doorInsets[cellLookup[horizCell]] >> 2);
                            }
                        } else {
                            columnTextures[col + 52] = (byte) (horizRowOffset == -1 ? tileTypes[horizCell] >> 16 & 0xff : tileTypes[horizCell] & 0xff);
                        }
                        lastVertDepth = -1;
                        lastHorizDepth = horizHitX;
                    }
                }
            } else {
                columnTextureX[col + 52] = (short) ((horizHitX & 0x7f) >> 2);
                horizHitX = ((horizHitX - this.playerX) * cosLookup(inverseAngle) >> 12) - ((horizHitY - this.playerY) * sinTable[inverseAngle] >> 12);
                columnHeights[col + 52] = (short) (12600 / (horizHitX + 50) >> 1 << 1);
                columnDepths[col + 52] = (short) horizHitX;
                if (tileTypes[horizCell] == -15) {
                    columnTextures[col + 52] = doorTextures[cellLookup[horizCell]];
                    if (columnTextureX[col + 52] <= 16) {
                        columnTextureX[col + 52] += 16 - (doorInsets[cellLookup[horizCell]] >> 2);
                    } else {
                        columnTextureX[col + 52] -= 16 - (doorInsets[cellLookup[horizCell]] >> 2);
                    }
                } else {
                    columnTextures[col + 52] = (byte) (horizRowOffset == -1 ? tileTypes[horizCell] >> 16 & 0xff : tileTypes[horizCell] & 0xff);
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
            // Each column lowers the angle by rayAngleStep / 1024 degrees. For example, rayAngleStep 886
            // sweeps 104 * 886 / 1024, about 90 degrees. Only rayAngle is wrapped: rayAngleFixed
            // keeps falling, and the flooring shift turns -1 into -1, which wraps to 359.
            rayAngleFixed -= rayAngleStep;
            rayAngle = rayAngleFixed >> 10;
            if (rayAngle < 0) {
                rayAngle += 360;
            }
        }
    }

    private void drawCeilingAndFloor(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(0, 0, viewWidth, HUD_HEIGHT);
        graphics.setColor(8750469);
        graphics.fillRect(0, HUD_HEIGHT, viewWidth, screenHeight >> 1);
        graphics.setColor(3815994);
        // The floor is drawn after the ceiling and covers the area where the two half-screen fills
        // overlap.
        graphics.fillRect(0, (viewHeight >> 1) + HUD_HEIGHT + 7, viewWidth, screenHeight >> 1);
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
                dg.drawPixels(rawSheets[11], true, rowOffset + column, 72, x + index * (6 + spacing), y, 6, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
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
    }

    private void drawHud(Graphics graphics, DirectGraphics dg) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, HUD_HEIGHT, viewWidth, barHeight + 1);
        graphics.drawImage(panelImages[weapon], 0, 38, Graphics.TOP | Graphics.LEFT);
        if (weapon > 0) {
            int index = 0;
            int divisor = 1;
            while (index < hudTexts[0].length) {
                // Digits are written right to left into at most three slots, with leading zeros
                // blanked as -1. A count of 0 still shows one 0, and counts above 999 show only
                // their last three digits.
                if (divisor > ammo && (ammo != 0 || divisor != 1)) {
                    hudTexts[0][2 - index] = -1;
                } else {
                    hudTexts[0][2 - index] = (byte) (ammo / divisor % 10 + 30);
                }
                index++;
                divisor *= 10;
            }
            int digitsX = 183;
            int digitsY = 40;
            for (int position = 0; position < hudTexts[0].length; position++) {
                int digit = hudTexts[0][position] - 30;
                if (digit >= 0) {
                    // The digit strip in rawSheets[10] is 60 pixels wide, holding ten 6-pixel
                    // digits in 444 format without alpha.
                    dg.drawPixels(rawSheets[10], true, digit * 6, 60, digitsX + position * 6, digitsY, 6, 8, 0, DirectGraphics.TYPE_USHORT_444_RGB);
                }
            }
        }
        if (messageDeadline != -1L) {
            // The message is centred at 6 pixels per character, then moved 4 to the right.
            int messageX = (viewWidth - hudTexts[1].length * 6 >> 1) + 4;
            drawText(graphics, dg, hudTexts[1], messageX, 76, 0);
        }
        graphics.setClip(0, 0, viewWidth, screenHeight);
        graphics.setColor(-16777216);
        graphics.fillRect(0, screenHeight - bottomMargin - barHeight - 1, viewWidth, barHeight + 8);
        int barY = screenHeight - bottomMargin - barHeight + 1;
        // For example, 50 percent gives 19 segments, 5 pixels apart from x 15. The x limit caps
        // the count at 39 segments.
        int segments = 38 * health / 100;
        graphics.drawImage(barImages[0], 2, barY, Graphics.TOP | Graphics.LEFT);
        for (int segment = 0; segment < segments && segment * 5 + 15 <= VIEW_WIDTH; segment++) {
            graphics.drawImage(barImages[1], segment * 5 + 15, barY + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawBackdrop(Graphics graphics) {
        graphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void clearView(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        // The clip is left at the full screen for later drawing.
        graphics.setClip(0, 0, viewWidth, screenHeight);
        graphics.fillRect(0, HUD_HEIGHT, viewWidth, screenHeight - bottomMargin - HUD_HEIGHT);
        graphics.setColor(color);
    }

    private void drawCursor(int x, int y) {
        directGraphics.drawPixels(rawSheets[7], true, 0, cursorSize, x, y, cursorSize, cursorSize - 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    private void drawOverlay(Graphics graphics) {
        // fadeAlpha becomes the high nibble of the alpha, with the low nibble full, so 8 gives
        // 0x8F. Only 0..15 fit, and higher bits fall off in the shift.
        int color = (fadeAlpha << 4 | 0xf) << 24;
        graphics.setClip(0, 0, viewWidth, screenHeight);
        if (transition != -13 && transition != -12 && menuState != -2) {
            directGraphics.fillPolygon(viewPolygon[0], 0, viewPolygon[1], 0, 4, color);
        } else {
            directGraphics.fillPolygon(screenPolygon[0], 0, screenPolygon[1], 0, 4, color);
        }
    }

    private void drawMenu(Graphics g) {
        int color = g.getColor();
        int[] xs = new int[4];
        int[] ys = new int[4];
        
        int y = HUD_HEIGHT;
        g.setColor(0);
        g.fillRect(0, y, viewWidth, screenHeight - bottomMargin - y);

        try {
            int i = 0;

            // only the first row is shown while attemptsLeft is negative
            for (int m = 0; i < 4 && (attemptsLeft >= 0 || i <= 0); m++) {
                // Center the label at 6 px per glyph, e.g. 10 glyphs in 208 px gives x = 74 before
                // the nudge below.
                int x = viewWidth - labels[m % 4].length * 6 >> 1;
                x += i == 1 ? 2 : 3;
                int rowY;
                int fill;

                if (i == 0) {
                    rowY = (attemptsLeft < 0 ? 55 : 35) + y;
                    fill = 0x11000000;
                }
                else if (i == 1) {
                    rowY = 52 + y;
                    x -= 2;
                    fill = 0xaa000000;

                    // Prints attemptsLeft + 1 next to the second label, so a value of 0 shows as 1.
                    drawNumber(g, directGraphics, attemptsLeft + 1, VIEW_WIDTH - 52, rowY, 0);
                }
                else {
                    // Option rows start 72 and 87 px below y.
                    rowY = 42 + i * 15 + y;
                    fill = 0xaa000000;
                }

                drawText(g, directGraphics, labels[m % 4], x, rowY, 0);
                g.setClip(0, 0, viewWidth, screenHeight);
                // darken every option row except the selected one
                if (i > 1 && i - 2 != menuCursor) {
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
        clearView(g);
        int textX = viewWidth - (resultTexts[5].length + 1) * 6 >> 1;
        textX += 2;
        // Below map 6, show the level number and this map's stats. From then on, show the two
        // victoryTexts lines and the totals.
        if (mapIndex < 6) {
            drawText(g, directGraphics, resultTexts[5], textX, y + 30, 0);
            drawNumber(g, directGraphics, mapIndex + 1, textX + (resultTexts[5].length + (mapIndex < 9 ? 1 : 2)) * 6, y + 30, 0);
        }
        else {
            textX = viewWidth - victoryTexts[0].length * 6 >> 1;
            textX += 2;
            drawText(g, directGraphics, victoryTexts[0], textX, y + 20, 0);
            textX = viewWidth - victoryTexts[1].length * 6 >> 1;
            textX += 2;
            drawText(g, directGraphics, victoryTexts[1], textX, y + 36, 0);
        }

        int i = 0;

        for (int q = 2; q < resultTexts.length - 2; q++) {
            drawText(g, directGraphics, resultTexts[q], 40, y + 55 + i * 11, 1);
            i++;
        }

        // Values are right-aligned 40 px from the right edge, one per label row.
        drawNumber(g, directGraphics, mapIndex < 6 ? mapKills : totalKills, VIEW_WIDTH - 40, y + 55, 0);
        drawNumber(g, directGraphics, mapIndex < 6 ? mapItems : totalItems, VIEW_WIDTH - 40, y + 67, 0);
        drawNumber(g, directGraphics, mapIndex < 6 ? mapScore : totalScore, VIEW_WIDTH - 40, y + 79, 0);
        drawText(g, directGraphics, resultTexts[0], viewWidth - resultTexts[0].length * 6 >> 1, y + 100, 0);
        g.setClip(0, 0, viewWidth, screenHeight);
    }

    private void drawWeapon(Graphics g, DirectGraphics dg) {
        // X is measured back from the right edge by weaponWidth, plus the frame's own offset; Y is
        // measured up from the footer, bar and weaponHeight.
        int spX = viewWidth - weaponWidth + bobX[bobFrame] + weaponOffsetX;
        int spY = screenHeight - (bottomMargin + weaponHeight + barHeight) + bobY[bobFrame] + weaponOffsetY;

        dg.drawPixels(weaponPixels[weaponFrame], true, 0, weaponSizes[weaponFrame][0], spX, spY, weaponSizes[weaponFrame][0], weaponSizes[weaponFrame][1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    private void fillOverlay() {
        DirectGraphics dg = DirectUtils.getDirectGraphics(backGraphics);
        // 127 << 24 is black at about half alpha, shading the whole buffered frame under the
        // minimap.
        dg.fillPolygon(viewPolygon[0], 0, viewPolygon[1], 0, 4, 127 << 24);
    }

    private void drawMinimap(Graphics g) {
        int column = 0;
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

        // 11x11 cells of the map, starting at mapViewCell
        for (int i = 0; i < cells; i++) {
            // Cell index into the map: e.g. with mapWidth 40, cell (col 3, row 2) is mapViewCell +
            // 83. reachFlags must hold at least mapViewCell + 10 * mapWidth + 11 entries.
            int ti = mapViewCell + column + row * mapWidth;
            // The current position wins over any reach flag. Cells matching no case are left
            // unpainted.
            if (ti == playerCell) {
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
                g.fillRect(mmX + column * mmSize, mmY + row * mmSize, mmSize, mmSize);
                // Reset so a following cell with no matching flag is not painted in this cell's
                // color.
                color = 0;
            }

            if (++column == 11) {
                column = 0;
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
            if (paintedScreen == 0) {
                // menuState -2 draws only the backdrop: no header, footer, sliding halves or
                // soft key label.
                if (menuState != -2 && images[0] != null) {
                    g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(images[3], 0, screenHeight - bottomMargin, Graphics.TOP | Graphics.LEFT);
                }

                // A failure inside one menu screen is swallowed so the header, footer and soft key
                // label are still drawn.
                try {
                    switch (menuState) {
                        case -4:
                            drawMenu(g);
                            break;
                            
                        case -3:
                            drawInfo(g, HUD_HEIGHT);
                            break;
                            
                        case -2:
                            drawBackdrop(g);
                            break;
                            
                        case -1:
                            g.drawImage(images[4], 0, HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
                            drawCursor(cursorPositions[menuCursor], cursorPositions[menuCursor + 5]);
                            break;
                            
                        case 2:
                            g.drawImage(images[5], 0, HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
                            break;
                            
                        case 3:
                            g.drawImage(images[7], 0, HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                }
                catch (Exception e) {
                    // ignore
                }

                if (menuState != -2) {
                    if (panelOffset < 104) {
                        // Two halves slide apart as panelOffset grows. At 0 they meet at x 104
                        // (half of 208); at 104 they sit at -104 and 208, fully off screen, which
                        // is why they stop being drawn there.
                        g.drawImage(images[1], -panelOffset, HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(images[2], 104 + panelOffset, HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
                    }

                    directGraphics.drawPixels(softKeyLabels[softKeyLabel], true, 0, 
                                              softKeyLabelSizes[softKeyLabel][0], 1, 
                                              screenHeight - (softKeyLabelSizes[softKeyLabel][1] + 1), 
                                              softKeyLabelSizes[softKeyLabel][0], 
                                              softKeyLabelSizes[softKeyLabel][1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }

            }
            else if (paintedScreen >= 1) {
                g.setClip(0, 0, viewWidth, screenHeight);
                if (snapshotState == 0) {
                    drawCeilingAndFloor(g);
                    // viewPixels rows are VIEW_WIDTH pixels wide, which is the scanline length
                    // passed here.
                    directGraphics.drawPixels(viewPixels, true, 0, VIEW_WIDTH, this.shakeX, HUD_HEIGHT + barHeight + this.shakeY, VIEW_WIDTH, HUD_HEIGHT + 62, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    if (this.shakeY == 2) {
                        directGraphics.drawPixels(viewPixels, true, 0, VIEW_WIDTH, 0, HUD_HEIGHT + barHeight + 1, VIEW_WIDTH, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }

                    // When the strip is shifted sideways, fill the uncovered gap with the strip's
                    // own edge columns: the left ones for a positive shift, the right ones for a
                    // negative shift.
                    if (this.shakeX > 0) {
                        directGraphics.drawPixels(viewPixels, true, 0, VIEW_WIDTH, 0, HUD_HEIGHT + barHeight + this.shakeY, this.shakeX, HUD_HEIGHT + 62, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                    else if (this.shakeX < 0) {
                        directGraphics.drawPixels(viewPixels, true, VIEW_WIDTH + this.shakeX, VIEW_WIDTH, VIEW_WIDTH + this.shakeX, HUD_HEIGHT + barHeight + this.shakeY, -this.shakeX, HUD_HEIGHT + 62, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }

                    if (anyVisible) {
                        drawElements(g, directGraphics);
                    }

                    drawWeapon(g, directGraphics);
                    drawHud(g, directGraphics);
                }
                else if (snapshotState > 0) {
                    // render the scene once into the off-screen buffer
                    this.backGraphics.translate(0, -HUD_HEIGHT);
                    drawCeilingAndFloor(backGraphics);
                    this.backDirect.drawPixels(viewPixels, true, 0, VIEW_WIDTH, 0, HUD_HEIGHT + barHeight, VIEW_WIDTH, HUD_HEIGHT + 62, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    if (anyVisible) {
                        drawElements(backGraphics, backDirect);
                    }

                    drawWeapon(backGraphics, backDirect);
                    drawHud(backGraphics, backDirect);
                    // Undo the translate; Graphics keeps it across frames, so a missing reset
                    // would add up each time.
                    this.backGraphics.translate(0, HUD_HEIGHT);
                    if (mapView) {
                        fillOverlay();
                        g.drawImage(backBuffer, 0, HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
                    }

                    // Setting -1 sends later frames to the plain blit below, so the scene is not
                    // redrawn while the snapshot shows.
                    snapshotState = -1;
                }
                else {
                    g.setClip(0, 0, viewWidth, screenHeight);
                    g.drawImage(backBuffer, 0, HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
                }

                if (mapView) {
                    drawMinimap(g);
                }
                g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[3], 0, screenHeight - bottomMargin, Graphics.TOP | Graphics.LEFT);
                directGraphics.drawPixels(softKeyLabels[softKeyLabel], true, 0, 
                                          softKeyLabelSizes[softKeyLabel][0], 1, 
                                          screenHeight - (softKeyLabelSizes[softKeyLabel][1] + 1), 
                                          softKeyLabelSizes[softKeyLabel][0], 
                                          softKeyLabelSizes[softKeyLabel][1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                // overlayColor is passed as the ARGB fill, so its top byte sets how dark the shading
                // is.
                if (hitFlash > 0 || bonusEndTime != -1) {
                    directGraphics.fillPolygon(viewPolygon[0], 0, viewPolygon[1], 0, 4, overlayColor);
                }
                else if (stage == 2) {
                    directGraphics.fillPolygon(viewPolygon[0], 0, viewPolygon[1], 0, 4, overlayColor);
                    // Centered by the width of resultTexts[1] whichever message is chosen.
                    drawText(g, directGraphics, outcome == 1 ? resultTexts[1] : resultTexts[6], viewWidth - resultTexts[1].length * 6 >> 1, 81, 0);
                    g.setClip(0, 0, viewWidth, screenHeight);
                }
            }

            // A pending transition draws the closing halves over everything, and the fade overlay
            // is skipped during that transition.
            if (paintedScreen != 0 && transition != -1 && transition != -11 && transition != -10) {
                g.drawImage(images[1], -panelOffset, HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[2], 104 + panelOffset, HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
            }
            else if (fading) {
                drawOverlay(g);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
