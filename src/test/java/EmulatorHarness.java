import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts AmoreMIDlet once per test class (MicroEmulator keeps static state, so each class runs in
 * its own JVM), presses keys through the emulator's display and reads the canvas's own fields.
 */
public abstract class EmulatorHarness {

    protected static GameCanvas canvas;

    @BeforeClass
    public static void startMIDlet() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "208", "208",
                "AmoreMIDlet" });
        waitFor("the title screen", () -> AmoreMIDlet.instance != null && AmoreMIDlet.instance.gameScreen != null
                && num("menuState") == -2);
        canvas = AmoreMIDlet.instance.gameScreen;
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    protected static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    protected static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    protected static Display display() {
        return Display.getDisplay(AmoreMIDlet.instance);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    protected static Object get(String name) throws Exception {
        return field(name).get(AmoreMIDlet.instance.gameScreen);
    }

    /** A numeric or boolean field as a long (true is 1). */
    protected static long num(String name) throws Exception {
        Object value = get(name);
        return value instanceof Boolean ? ((Boolean) value) ? 1 : 0 : ((Number) value).longValue();
    }

    protected static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }
}
