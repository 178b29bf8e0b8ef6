import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NewGameTest extends EmulatorHarness {

    @Test
    public void newGameShowsMapZeroWithHudAndLevelMessage() throws Exception {
        newGame();
        assertEquals(0, num("mapIndex"));
        assertEquals(12, num("mapWidth"));
        // A new game starts at cell (10, 5) facing north (90).
        assertEquals(cell(10, 5), num("playerCell"));
        assertEquals(90, num("angle"));
        int[] tiles = tileTypes();
        assertEquals(-15, tiles[cell(6, 5)]);
        assertEquals(-3, tiles[cell(8, 4)]);
        assertTrue(tiles[cell(6, 4)] >= 0);

        // The centre rays hit the door (texture 17 for kind 0), the outer ones the walls (texture 1).
        byte[] textures = (byte[]) get("columnTextures");
        assertEquals(17, textures[52]);
        assertEquals(1, textures[0]);

        // Walls, the health item ahead on the left, the weapon and the HUD panel are painted.
        waitForColour("walls", WALL, 46, 150);
        waitForColour("the item", HEALTH_ITEM, 46, 150);
        waitForColour("the weapon", WEAPON, 100, 165);
        waitForColour("the weapon panel", PANEL, 36, 46);
        waitForColour("the health bar", PANEL, 150, 165);
        // The enemy, once the player faces it.
        int[] enemy = enemyPosition();
        // atan2 gives the heading in degrees, with 0 east and 90 north, as angle uses; adding 360
        // before % 360 keeps negative headings in 0 to 359.
        double heading = Math.toDegrees(Math.atan2(enemy[1] - num("playerY"), enemy[0] - num("playerX")));
        set("angle", (int) (heading + 360) % 360);
        waitForColour("the enemy", ENEMY, 46, 150);

        // The level message shows for five seconds while the level clock runs.
        assertNotNull(((byte[][]) get("hudTexts"))[1]);
        long clock = num("playTime");
        // The clock advances while the message shows.
        Thread.sleep(300);
        assertTrue(num("playTime") > clock);
        waitFor("the message to go", () -> ((byte[][]) get("hudTexts"))[1] == null);
        // The message goes only after 5000 ms of play time.
        assertTrue(num("playTime") >= 5000);
        assertNull(((byte[][]) get("hudTexts"))[1]);
    }
}
