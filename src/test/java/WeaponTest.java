import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WeaponTest extends EmulatorHarness {

    @Before
    public void inPlay() throws Exception {
        playing();
    }

    /** Fires once the previous shot's animation is over and the 800 ms gap has passed. */
    private static void fire() throws Exception {
        waitFor("the weapon to be ready", () -> num("weaponPhase") == 0);
        // Waits 850 ms, 50 ms past the 800 ms gap, so the press is not taken while the gap is
        // still running.
        waitFor("the gap between shots", () -> System.currentTimeMillis() > num("lastShotTime") + 850);
        press('5');
    }

    @Test
    public void weaponZeroAnimatesAndNeverRunsOut() throws Exception {
        assertEquals(0, num("weapon"));
        fire();
        assertEquals(1, num("weaponPhase"));
        waitFor("the animation to end", () -> num("weaponPhase") == 0);
        fire();
        // Two shots leave weapon 0 at 8 rounds, both in the count and in its stats row.
        assertEquals(8, num("ammo"));
        assertEquals(8, ((byte[][]) get("weaponStats"))[0][1]);
    }

    @Test
    public void enemyAtCentreWithinReachLosesDamageAndDies() throws Exception {
        short[][] states = enemyStates();
        long eaten = num("mapKills"), score = num("mapScore");
        faceEnemy(800);
        fire();
        // From 800 away the shot must not hurt, so the enemy keeps all 60.
        assertEquals(60, states[0][0]);

        // The enemy walks about, so a shot at it may miss; every hit takes the weapon's damage.
        // Its own shots must not end the level meanwhile, so health is kept full.
        for (int shot = 0; shot < 15 && states[0][0] > 0; shot++) {
            set("health", (short) 100);
            int before = states[0][0];
            faceEnemy(300);
            fire();
            assertTrue(states[0][0] == before || states[0][0] == before - 20);
        }
        // At 20 per hit, 60 takes three hits. Fifteen shots leave room for misses while it walks.
        assertEquals(0, states[0][0]);
        // The kill counts below are checked only once the enemy is in mode 19.
        waitFor("the death", () -> ((byte[]) get("enemyModes"))[0] == 19);
        assertEquals(eaten + 1, num("mapKills"));
        // One kill adds 40 to the level score.
        assertEquals(score + 40, num("mapScore"));
        assertEquals(eaten + 1, num("totalKills"));
    }

    @Test
    public void ammoWeaponsUseAmmoRefillAndSwitchDownWhenEmpty() throws Exception {
        byte[][] ammo = (byte[][]) get("weaponStats");
        cheat('9', '5');
        press('7');
        waitFor("weapon 1", () -> num("weapon") == 1 && num("weaponPhase") == 0);
        assertEquals(1, num("ammo"));

        // One in the clip and five in reserve: the shot empties the clip, which refills.
        synchronized (canvas) {
            ammo[1][4] = 5;
            set("ammo", (short) 6);
        }
        fire();
        // Worked example: 1 in the clip and 5 in reserve make 6. The shot spends the clip's round,
        // the 5 reserve rounds refill the clip, and the reserve drops to 0.
        assertEquals(5, ammo[1][1]);
        assertEquals(0, ammo[1][4]);
        assertEquals(5, num("ammo"));

        // Both writes happen under the canvas lock, so code that holds it sees them together.
        synchronized (canvas) {
            ammo[1][1] = 1;
            set("ammo", (short) 1);
        }
        fire();
        assertEquals(0, num("ammo"));
        // Firing the last round empties weapon 1, and the game then falls back to weapon 0.
        waitFor("the switch down to weapon 0", () -> num("weapon") == 0 && num("weaponPhase") == 0);
    }
}
