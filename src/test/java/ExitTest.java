/*
 * Choosing the last main-menu entry, reached by UP from entry 0, must end the MIDlet, clear its
 * screen and thread, and stop the game thread within two seconds.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ExitTest extends EmulatorHarness {

    @Test
    public void lastEntryClosesPanelsAndEndsMIDlet() throws Exception {
        toMenu();
        Thread gameThread = AmoreMIDlet.instance.thread;
        press(UP);
        press(SOFT_LEFT);
        waitFor("the MIDlet to end", () -> AmoreMIDlet.instance.gameScreen == null);
        gameThread.join(2000);
        assertFalse(gameThread.isAlive());
        assertNull(AmoreMIDlet.instance.thread);
    }
}
