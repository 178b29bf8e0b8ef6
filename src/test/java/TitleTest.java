import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TitleTest extends EmulatorHarness {

    @Test
    public void opensOnTitleThenLeftSoftKeyShowsMenu() throws Exception {
        assertEquals(-2, num("menuState"));
        press(-6);
        waitFor("the main menu", () -> num("menuState") == -1 && num("countdown") == -1);
        assertEquals(0, num("cameraZoom"));
    }
}
