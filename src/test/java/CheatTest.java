/*
 * Types each cheat code in play and checks its effect: a map jump, gaining weapons 1 and 2,
 * refilling each weapon's ammo, restoring health, and an entry broken off by a key that fits no
 * code.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CheatTest extends EmulatorHarness {

    @Test
    public void cheatCodes() throws Exception {
        newGame();
        jumpTo(3);
        assertEquals(-3, tileTypes()[cell(8, 4)]);

        byte[] held = (byte[]) get("weaponOwned");
        cheat('9', '5');
        assertEquals(1, held[1]);
        cheat('9', '6');
        assertEquals(1, held[2]);

        byte[][] ammo = (byte[][]) get("weaponStats");
        // Both ammo counts are zeroed under the canvas lock, so no game step runs between the two
        // writes.
        synchronized (canvas) {
            ammo[1][1] = 0;
            ammo[2][1] = 0;
        }
        // Cheat 94 fills weapon 1's columns 1 and 4 to 8 and leaves weapon 2's at 0; cheat 97 then
        // fills weapon 2's.
        cheat('9', '4');
        assertEquals(8, ammo[1][1]);
        assertEquals(8, ammo[1][4]);
        assertEquals(0, ammo[2][1]);
        cheat('9', '7');
        assertEquals(8, ammo[2][1]);

        set("health", (short) 10);
        cheat('9', '9');
        assertEquals(100, num("health"));

        // A key that does not fit ends the entry and does its usual job: 5 fires.
        press(STAR);
        press(HASH);
        press('5');
        assertEquals(0, num("cheatIndex"));
        assertEquals(1, num("weaponPhase"));
    }
}
