/*
 * Checks that the main menu's cursor wraps over five entries and moves with UP and DOWN or 2 and
 * 8. It also checks that entries 2 and 3 each open a screen showing the menu image and go back to
 * the menu with the soft key.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest extends EmulatorHarness {

    @Before
    public void inMenu() throws Exception {
        // Another test of this class may already have left the title, so the menu is entered only
        // from there.
        if (num("menuState") == -2) {
            toMenu();
        }
    }

    @Test
    public void cursorWrapsOverFiveEntries() throws Exception {
        assertEquals(0, num("menuCursor"));
        press(UP);
        assertEquals(4, num("menuCursor"));
        press(DOWN);
        assertEquals(0, num("menuCursor"));
        press('8');
        press('8');
        assertEquals(2, num("menuCursor"));
        press('2');
        press('2');
        assertEquals(0, num("menuCursor"));
    }

    @Test
    public void helpAndAboutOpenAndGoBack() throws Exception {
        for (int entry = 2; entry <= 3; entry++) {
            // Entry 2 or 3 opens the screen whose menuState equals the entry number.
            while (num("menuCursor") != entry) {
                press(DOWN);
            }
            press(SOFT_LEFT);
            final int screen = entry;
            waitFor("screen " + entry, () -> num("menuState") == screen && num("transition") == -1 && canvas.panelOffset == 104);
            waitForColour("its image", MENU, 36, 165);
            press(SOFT_LEFT);
            waitFor("the menu again", () -> num("menuState") == -1 && num("transition") == -1 && canvas.panelOffset == 104);
        }
    }
}
