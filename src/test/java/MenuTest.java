import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest extends EmulatorHarness {

    @Before
    public void inMenu() throws Exception {
        if (num("menuState") == -2) {
            toMenu();
        }
    }

    @Test
    public void cursorWrapsOverFiveEntries() throws Exception {
        assertEquals(0, num("cameraZoom"));
        press(UP);
        assertEquals(4, num("cameraZoom"));
        press(DOWN);
        assertEquals(0, num("cameraZoom"));
        press('8');
        press('8');
        assertEquals(2, num("cameraZoom"));
        press('2');
        press('2');
        assertEquals(0, num("cameraZoom"));
    }

    @Test
    public void helpAndAboutOpenAndGoBack() throws Exception {
        for (int entry = 2; entry <= 3; entry++) {
            while (num("cameraZoom") != entry) {
                press(DOWN);
            }
            press(SOFT_LEFT);
            final int screen = entry;
            waitFor("screen " + entry, () -> num("menuState") == screen && num("countdown") == -1 && canvas.canvasHeight == 104);
            waitForColour("its image", MENU, 36, 165);
            press(SOFT_LEFT);
            waitFor("the menu again", () -> num("menuState") == -1 && num("countdown") == -1 && canvas.canvasHeight == 104);
        }
    }
}
