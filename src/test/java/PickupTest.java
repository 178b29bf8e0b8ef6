/*
 * Walks onto item cells of maps reached by cheat and checks what each item does. Health items heal
 * up to 100, weapon items give a weapon and ammo and switch to it, and the bonus item starts a
 * bonus of about 15 seconds. Decorations animate and stay where they are.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PickupTest extends EmulatorHarness {

    @Before
    public void inPlay() throws Exception {
        playing();
    }

    /** Walks north from the cell below until the player stands in the item's cell. */
    private static void walkInto(int row, int column) throws Exception {
        // Starts one row south and walks north (heading 90) until the player's cell index becomes
        // the target.
        place(row + 1, column, 90);
        int target = cell(row, column);
        hold('2');
        waitFor("the item's cell", () -> num("playerCell") == target);
        release('2');
        Thread.sleep(100);
    }

    @Test
    public void healthItemsHealUnlessHealthIsFull() throws Exception {
        jumpTo(3);
        long items = num("mapItems");
        set("health", (short) 100);
        walkInto(8, 4);
        // At full health the item is not taken, so the tile stays -3 and mapItems does not rise.
        assertEquals(-3, tileTypes()[cell(8, 4)]);
        assertEquals(100, num("health"));
        assertEquals(items, num("mapItems"));

        set("health", (short) 60);
        walkInto(8, 4);
        assertEquals(100, num("health"));
        assertEquals(-1, tileTypes()[cell(8, 4)]);
        assertEquals(items + 1, num("mapItems"));

        // The jump reloads map 3, putting the item back; here it heals 50, from 20 to 70, while 60
        // + 50 was capped at 100 above.
        jumpTo(3);
        set("health", (short) 20);
        walkInto(8, 4);
        assertEquals(70, num("health"));

        // Map 4's item at (8, 6) lifts health from 10 to 100 and is taken.
        jumpTo(4);
        set("health", (short) 10);
        walkInto(8, 6);
        assertEquals(100, num("health"));
        assertEquals(-1, tileTypes()[cell(8, 6)]);
    }

    @Test
    public void weaponItemsGiveWeaponAndAmmoAndSwitchUp() throws Exception {
        jumpTo(5);
        byte[] held = (byte[]) get("weaponOwned");
        assertEquals(-1, held[1]);
        walkInto(8, 4);
        assertEquals(1, held[1]);
        waitFor("the switch to weapon 1", () -> num("weapon") == 1 && num("weaponPhase") == 0);
        // Weapon 1's item leaves 9 ammo for it, and weapon 2's item below leaves 8.
        assertEquals(9, num("ammo"));

        walkInto(8, 6);
        assertEquals(1, held[2]);
        waitFor("the switch to weapon 2", () -> num("weapon") == 2 && num("weaponPhase") == 0);
        assertEquals(8, num("ammo"));

        // Weapon 0 is always held, so its item stays.
        jumpTo(2);
        walkInto(8, 4);
        assertEquals(-3, tileTypes()[cell(8, 4)]);
    }

    @Test
    public void bonusItemStartsBonus() throws Exception {
        jumpTo(1);
        assertEquals(-1, num("bonusEndTime"));
        walkInto(8, 4);
        // Measured just after pickup, the time left lies between 14 and 15 seconds.
        long left = num("bonusEndTime") - System.currentTimeMillis();
        assertTrue(left > 14000 && left <= 15000);
        assertEquals(-1, tileTypes()[cell(8, 4)]);
    }

    @Test
    public void decorationsAnimateAndStay() throws Exception {
        jumpTo(2);
        // Decorations are tile type -40; a change in frames[0] shows their animation running, and
        // walking into one leaves its tile as it was.
        assertEquals(-40, tileTypes()[cell(8, 7)]);
        assertEquals(-40, tileTypes()[cell(7, 3)]);
        byte[] frames = (byte[]) get("frameIndices");
        byte first = frames[0];
        waitFor("the decoration to animate", () -> frames[0] != first);
        walkInto(8, 7);
        assertEquals(-40, tileTypes()[cell(8, 7)]);
    }
}
