import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BackToMenuTest extends EmulatorHarness {

    @Test
    public void softKeyAndHidingReturnToMenuAndContinueResumes() throws Exception {
        newGame();
        holdFor('2', 300);
        long x = num("centerX"), y = num("centerY"), angle = num("angle");

        press(SOFT_LEFT);
        waitForMenu();
        press(DOWN);
        enterPlay();
        assertEquals(0, num("attemptCount"));
        assertEquals(x, num("centerX"));
        assertEquals(y, num("centerY"));
        assertEquals(angle, num("angle"));

        display().setCurrent(new Form("elsewhere"));
        waitForMenu();
        display().setCurrent(canvas);
        Thread.sleep(200);
        enterPlay();
        assertEquals(x, num("centerX"));
        assertEquals(y, num("centerY"));
    }
}
