/*
 * Checks that the MIDlet opens on its title, whose soft key leads to the main menu with the cursor
 * on entry 0, and that Continue without a saved game does nothing. It also checks that a pause and
 * resume keep the same canvas, game thread and current screen.
 */
import org.junit.Test;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TitleTest extends EmulatorHarness {

    @Test
    public void titleThenMenuWithCursorOnNewGame() throws Exception {
        assertEquals(-2, num("menuState"));
        waitForColour("the title backdrop", TITLE, 0, 208);
        toMenu();
        assertEquals(0, num("menuCursor"));
        waitForColour("the main menu screen", MENU, 36, 165);

        // Continue with no saved game does nothing.
        press(DOWN);
        press(SOFT_LEFT);
        // Half a second lets any menu change start; none may have, as the state read below shows.
        Thread.sleep(500);
        assertEquals(-1, num("menuState"));
        assertEquals(0, num("stage"));
        assertTrue(num("transition") == -1 && num("slideState") == 0);

        // A pause and a resume go on with the same screen and game thread.
        Thread gameThread = AmoreMIDlet.instance.thread;
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.pauseApp();
        access.startApp();
        assertSame(canvas, AmoreMIDlet.instance.gameScreen);
        assertSame(gameThread, AmoreMIDlet.instance.thread);
        assertSame(canvas, display().getCurrent());
    }
}
