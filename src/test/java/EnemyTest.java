/*
 * Stands the player in line with enemy 0 of map 0 and checks the enemy's behaviour. It chases from
 * 300 units and backs away from 80, its sprite frames are whole, and its shots cost 20 health with
 * a red flash. Death leads through the statistics to the lives menu, which restarts the level
 * while attempts remain and otherwise leads only to the main menu.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EnemyTest extends EmulatorHarness {

    @Before
    public void inPlay() throws Exception {
        playing();
    }

    private static double distanceToEnemy() throws Exception {
        int[] enemy = enemyPosition();
        return Math.hypot(enemy[0] - num("playerX"), enemy[1] - num("playerY"));
    }

    @Test
    public void enemiesChaseFromAfarAndFleeFromClose() throws Exception {
        faceEnemy(300);
        double start = distanceToEnemy();
        // Passes once the enemy has closed more than 60 units of the 300 gap.
        waitFor("the enemy to come closer", () -> distanceToEnemy() < start - 60);

        faceEnemy(80);
        waitFor("the enemy to back away", () -> distanceToEnemy() > 120);
    }

    /** Waits for a shot of the enemy to reach the player, and sees the red flash start. */
    private static void waitForHit() throws Exception {
        // A flash still fading from an earlier hit would end the loop below at once, so that flash
        // must finish first.
        waitFor("the last flash to end", () -> num("hitFlash") <= 0);
        long end = System.currentTimeMillis() + 30000;
        // Polls every 2 ms so the flash is seen as it starts; leaving stage 1 also ends the wait,
        // since a fatal hit ends play.
        while (num("hitFlash") <= 0 && num("stage") == 1) {
            assertTrue("no shot reached the player", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    @Test
    public void firstEnemySetHoldsWholeFrames() throws Exception {
        // Slot 1 is 31 x 32 and copied in full from the opaque placeholder sheet.
        short[] frame = ((short[][][]) get("enemyFrames"))[0][1];
        assertEquals(31 * 32, frame.length);
        for (short pixel : frame) {
            assertTrue(pixel != 0);
        }
    }

    @Test
    public void shotsFlyAtPlayerAndHurtWithRedFlash() throws Exception {
        set("health", (short) 100);
        faceEnemy(110);
        waitFor("a shot", () -> {
            for (short[] shot : (short[][]) get("shots")) {
                if (shot != null) {
                    return true;
                }
            }
            return false;
        });
        waitForHit();
        assertEquals(100 - 20, num("health"));
        // Only the low 24 bits are compared, so the overlay's alpha is ignored here.
        assertEquals(0xff0000, (int) num("overlayColor") & 0xffffff);
    }

    @Test
    public void deathLeadsToStatisticsThenLivesMenu() throws Exception {
        set("health", (short) 1);
        faceEnemy(110);
        waitForHit();
        assertEquals(0, num("health"));
        assertEquals(2, num("stage"));
        waitForStatistics();
        // After death the overlay is opaque red and the outcome is -1.
        assertEquals(0xffff0000, (int) num("overlayColor"));
        assertEquals(-1, num("outcome"));

        press(SOFT_LEFT);
        waitFor("the lives menu", () -> num("menuState") == -4 && num("transition") == -1);
        // One attempt is left fewer, at 2, and entry 0 restarts map 0 with full health at cell
        // (10, 5).
        assertEquals(2, num("attemptsLeft"));
        assertEquals(0, num("menuCursor"));
        press(SOFT_LEFT);
        waitFor("the level again", EmulatorHarness::running);
        assertEquals(0, num("mapIndex"));
        assertEquals(100, num("health"));
        assertEquals(cell(10, 5), num("playerCell"));

        // With no lives left, the lives menu only leads back to the main menu.
        set("attemptsLeft", (byte) 0);
        set("health", (short) 1);
        faceEnemy(110);
        waitForHit();
        waitForStatistics();
        press(SOFT_LEFT);
        waitFor("the lives menu", () -> num("menuState") == -4 && num("transition") == -1);
        // With no attempts left, DOWN keeps the cursor on 0: the menu's single entry leads to the
        // main menu.
        press(DOWN);
        assertEquals(0, num("menuCursor"));
        press(SOFT_LEFT);
        waitForMenu();
        assertEquals(0, num("stage"));
    }
}
