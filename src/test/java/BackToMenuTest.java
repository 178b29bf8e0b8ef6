/*
 * Checks that leaving play by the left soft key, or by another screen taking the display, lands on
 * the main menu, and that choosing an entry there resumes map 0 with the player's position
 * unchanged.
 */
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BackToMenuTest extends EmulatorHarness {

    @Test
    public void softKeyAndHidingReturnToMenuAndContinueResumes() throws Exception {
        newGame();
        holdFor('2', 300);
        long x = num("playerX"), y = num("playerY"), angle = num("angle");

        press(SOFT_LEFT);
        waitForMenu();
        press(DOWN);
        enterPlay();
        assertEquals(0, num("mapIndex"));
        assertEquals(x, num("playerX"));
        assertEquals(y, num("playerY"));
        assertEquals(angle, num("angle"));

        // Showing any other screen hides the canvas, and that alone must send the game back to its
        // menu.
        display().setCurrent(new Form("elsewhere"));
        waitForMenu();
        display().setCurrent(canvas);
        Thread.sleep(200);
        enterPlay();
        assertEquals(x, num("playerX"));
        assertEquals(y, num("playerY"));
    }
}
