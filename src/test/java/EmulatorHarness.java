import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts AmoreMIDlet once per test class in MicroEmulator's headless emulator (it keeps static
 * state, so each class runs in its own JVM), sends keys through the emulator's display as a phone
 * would, and reads what the game holds: the canvas's fields, the record store and the painted
 * screen.
 */
public abstract class EmulatorHarness {

    /**
     * Key codes as the emulator sends them: arrows and the left soft key are negative, * and #
     * their ASCII codes; digits are passed as chars.
     */
    protected static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6;
    protected static final int STAR = 42, HASH = 35;

    /** Colours of the placeholder sheets as the screen shows them. */
    protected static final int TITLE = 0xaa3366, MENU = 0x336633, WALL = 0xbb5522, HEALTH_ITEM = 0xee2222,
            ENEMY = 0x33cc33, WEAPON = 0x66aa66, PANEL = 0xcccc33;

    /**
     * Set once the title screen shows; every test of the class drives this same canvas.
     */
    protected static GameCanvas canvas;

    /** Everything printed while the MIDlet runs: the game only logs the exceptions it catches. */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * Every byte goes to the console as before and is also kept for noExceptionPrinted.
     */
    private static PrintStream alsoRecorded(final PrintStream stream) {
        return new PrintStream(new OutputStream() {
            public void write(int b) {
                stream.write(b);
                printed.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                stream.write(b, off, len);
                printed.write(b, off, len);
            }
        }, true);
    }

    @BeforeClass
    public static void startMIDlet() throws Exception {
        System.setOut(alsoRecorded(System.out));
        System.setErr(alsoRecorded(System.err));
        // An in-memory record store starts each JVM without a saved game; the 208 x 208 size is
        // what screen() reads.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "208", "208",
                "AmoreMIDlet" });
        // menuState -2 is the title screen. canvas is still null here, so holds() tests without
        // the lock.
        waitFor("the title screen", () -> AmoreMIDlet.instance != null && AmoreMIDlet.instance.gameScreen != null
                && num("menuState") == -2);
        canvas = AmoreMIDlet.instance.gameScreen;
    }

    @AfterClass
    public static void noExceptionPrinted() {
        String output = printed.toString();
        // Any text holding "Exception" fails the class, even one the game caught and logged.
        assertFalse("the game printed an exception:\n" + output, output.contains("Exception"));
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void waitFor(String what, Condition condition) throws Exception {
        // Up to 20 seconds, tested every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Tests the condition under the canvas's lock, so that it sees no frame half done. */
    private static boolean holds(Condition condition) throws Exception {
        if (canvas == null) {
            return condition.holds();
        }
        synchronized (canvas) {
            return condition.holds();
        }
    }

    protected static void press(int key) throws Exception {
        hold(key);
        release(key);
        // Gives the game thread time to handle the key before the next press.
        Thread.sleep(100);
    }

    protected static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    protected static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    protected static void holdFor(int key, long millis) throws Exception {
        hold(key);
        Thread.sleep(millis);
        release(key);
        Thread.sleep(100);
    }

    protected static Display display() {
        return Display.getDisplay(AmoreMIDlet.instance);
    }

    /** From the title screen to the main menu, once the panels have opened. */
    protected static void toMenu() throws Exception {
        press(SOFT_LEFT);
        waitForMenu();
    }

    protected static void waitForMenu() throws Exception {
        // All are tested together under the lock, so they come from the same frame.
        waitFor("the main menu", () -> num("menuState") == -1 && num("stage") == 0 && num("transition") == -1
                && num("slideState") == 0 && canvas.panelOffset == 104);
    }

    /** Chooses the menu entry under the cursor and waits until play runs. */
    protected static void enterPlay() throws Exception {
        press(SOFT_LEFT);
        waitFor("play", EmulatorHarness::running);
    }

    /** Play runs: no load, fade or message stops the game step. */
    protected static boolean running() throws Exception {
        return num("stage") == 1 && num("transition") == -1 && num("snapshotState") == 0;
    }

    /** Waits for the statistics (or results) screen, once its panels have opened. */
    protected static void waitForStatistics() throws Exception {
        waitFor("the statistics", () -> num("menuState") == -3 && num("transition") == -1);
    }

    /** From the title screen or the main menu to map 0 of a new game. */
    protected static void newGame() throws Exception {
        if (num("menuState") == -2) {
            toMenu();
        }
        // Ends because the cursor wraps over the five entries.
        while (num("menuCursor") != 0) {
            press(UP);
        }
        enterPlay();
    }

    /** A new game, unless one is being played. */
    protected static void playing() throws Exception {
        if (num("stage") != 1) {
            newGame();
        }
    }

    /** Types a cheat code in play: *, #, its two digits, *. */
    protected static void cheat(char first, char second) throws Exception {
        // The closing * ends the entry.
        for (int key : new int[] { STAR, HASH, first, second, STAR }) {
            press(key);
        }
    }

    /** The cheat code that jumps to a map. */
    protected static void jumpTo(int map) throws Exception {
        // The map number is typed as one digit, so only maps 0 to 9 can be reached.
        cheat('0', (char) ('0' + map));
        waitFor("map " + map, () -> num("mapIndex") == map && running());
    }

    protected static int cell(int row, int column) throws Exception {
        // Row-major index: on the 12-wide map 0, cell (10, 5) is 10 * 12 + 5 = 125.
        return row * (int) num("mapWidth") + column;
    }

    /** Puts the player in the middle of a cell, facing the given heading. */
    protected static void place(int row, int column, int heading) throws Exception {
        int width = (int) num("mapWidth"), height = (int) num("mapHeight");
        // Under the lock no frame sees the new position with the old cell.
        synchronized (canvas) {
            set("playerX", (column - width / 2) * 128 + 64);
            set("playerY", (height / 2 - row) * 128 - 64);
            set("playerCell", (short) cell(row, column));
            set("angle", heading);
        }
    }

    /** Stands the player the given distance south or north of enemy 0 in map 0's south room, facing it. */
    protected static void faceEnemy(int distance) throws Exception {
        synchronized (canvas) {
            int[] enemy = enemyPosition();
            int x = enemy[0], y = enemy[1];
            // The player stands south of the enemy facing north (90), unless the enemy is at y
            // -320 or below; then north of it, facing south.
            boolean south = y > -192 - 128;
            set("playerX", x);
            set("playerY", south ? y - distance : y + distance);
            set("angle", south ? 90 : 270);
        }
        // A step casts the view again from the new position.
        step();
    }

    /** Where enemy 0 stands: x and y. */
    protected static int[] enemyPosition() throws Exception {
        short[][] positions = (short[][]) get("entityPos");
        // enemyElements maps enemy 0 to its entity; entityPos row 0 holds x, row 1 y.
        int enemy = ((short[]) get("enemyElements"))[0];
        return new int[] { positions[0][enemy], positions[1][enemy] };
    }

    /** A step forward, so that the view is cast again from where the player now stands. */
    protected static void step() throws Exception {
        long x = num("playerX"), y = num("playerY");
        hold('2');
        // Waits for the position to change rather than a fixed time, as frame rates vary.
        waitFor("a step", () -> num("playerX") != x || num("playerY") != y);
        release('2');
        Thread.sleep(150);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        // Accessible so that fields of any visibility can be read and written.
        f.setAccessible(true);
        return f;
    }

    protected static Object get(String name) throws Exception {
        // Before canvas is set, reads through the MIDlet, as startMIDlet's wait needs.
        return field(name).get(canvas != null ? canvas : AmoreMIDlet.instance.gameScreen);
    }

    /** A numeric or boolean field as a long (true is 1). */
    protected static long num(String name) throws Exception {
        Object value = get(name);
        // A Byte -1 gives -1, true gives 1.
        return value instanceof Boolean ? ((Boolean) value) ? 1 : 0 : ((Number) value).longValue();
    }

    protected static void set(String name, Object value) throws Exception {
        synchronized (canvas) {
            // The write lands between frames, never inside one.
            field(name).set(canvas, value);
        }
    }

    protected static short[][] enemyStates() throws Exception {
        return (short[][]) get("enemyStates");
    }

    protected static int[] tileTypes() throws Exception {
        return (int[]) get("tileTypes");
    }

    /** The 208 x 208 screen as the emulator last painted it, as 0xRRGGBB values. */
    protected static int[] screen() throws Exception {
        // The emulator's context is reached through Common's instance field.
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        EmulatorContext emulator = (EmulatorContext) context.get(instance.get(null));
        int[] rgb = new int[208 * 208];
        // Before the first paint there is no image, and the screen reads all zero.
        if (emulator.getDisplayComponent().getDisplayImage() != null) {
            emulator.getDisplayComponent().getDisplayImage().getRGB(rgb, 0, 208, 0, 0, 208, 208);
        }
        for (int i = 0; i < rgb.length; i++) {
            // Drops alpha so pixels compare with the 0xRRGGBB constants.
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    /** How many pixels of the colour lie in the rows from top to bottom (exclusive). */
    protected static int count(int[] screen, int colour, int top, int bottom) {
        int n = 0;
        // Rows are 208 pixels wide, so rows top to bottom - 1 are this one index range.
        for (int i = top * 208; i < bottom * 208; i++) {
            if (screen[i] == colour) {
                n++;
            }
        }
        return n;
    }

    /** Waits until the painted screen shows the colour in the rows, as a later frame may be needed. */
    protected static void waitForColour(String what, int colour, int top, int bottom) throws Exception {
        waitFor(what, () -> count(screen(), colour, top, bottom) > 0);
    }
}
