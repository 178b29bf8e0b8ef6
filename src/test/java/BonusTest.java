import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BonusTest extends EmulatorHarness {

    /**
     * The plain ceiling's colour, looked for in rows 52 to 99; the bonus tint replaces all of it.
     */
    private static final int CEILING = 0x858585;

    @Test
    public void bonusTintsViewAndFiringDestroysReachableEnemies() throws Exception {
        playing();
        waitForColour("the plain ceiling", CEILING, 52, 100);
        cheat('9', '8');
        long left = num("bonusEndTime") - System.currentTimeMillis();
        // The bonus lasts 15 seconds, so just after the cheat between 14 and 15 seconds remain.
        assertTrue(left > 14000 && left <= 15000);
        waitFor("the tint", () -> count(screen(), CEILING, 52, 100) == 0);

        // Enemy 0 shares the south room with the player; enemy 1 waits behind the closed door.
        press('5');
        waitFor("the shake", () -> num("shakeX") != 0);
        waitFor("the shake to end", () -> num("shakeTicks") == 0);
        byte[] modes = (byte[]) get("enemyModes");
        // Only the enemy the shot can reach has its mode raised to 18 or above.
        assertTrue(modes[0] >= 18);
        assertTrue(modes[1] < 18);
        waitFor("the death", () -> num("mapKills") == 1);
        // The bonus is over by the time the kill is counted.
        assertEquals(-1, num("bonusEndTime"));
    }

    @Test
    public void bonusEndsWhenItsTimeIsUp() throws Exception {
        playing();
        cheat('9', '8');
        set("bonusEndTime", System.currentTimeMillis() + 300);
        waitFor("the bonus to end", () -> num("bonusEndTime") == -1);
        waitForColour("the plain ceiling", CEILING, 52, 100);
    }

    @Test
    public void shiftedViewFillsTheEdgeItUncovers() throws Exception {
        playing();
        set("health", (short) 100);
        // Close before the south wall, which then fills the view from edge to edge. The shake's
        // leftmost shift leaves the two right columns to the strip's own edge; the step repaints.
        place(10, 5, 270);
        set("shakeX", (byte) -2);
        try {
            step();
            Thread.sleep(300);
            int[] screen = screen();
            int walls = 0;
            for (int y = 46; y < 100; y++) {
                // Column 207 is the rightmost of the 208-pixel rows; a pixel is at y * 208 + x.
                if (screen[y * 208 + 207] == WALL) {
                    walls++;
                }
            }
            assertTrue(walls > 0);
        } finally {
            set("shakeX", (byte) 0);
        }
    }
}
