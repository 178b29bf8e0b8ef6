import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MovingTest extends EmulatorHarness {

    @Before
    public void inPlay() throws Exception {
        playing();
    }

    @Test
    public void walkTurnStrafeAndWallsStop() throws Exception {
        place(10, 5, 90);
        long x = num("playerX"), y = num("playerY");
        // Facing north, 2 raises y and leaves x alone; DOWN walks back.
        holdFor('2', 150);
        assertEquals(x, num("playerX"));
        assertTrue(num("playerY") > y);
        y = num("playerY");
        holdFor(DOWN, 150);
        assertTrue(num("playerY") < y);

        // 4 turns left, raising the angle; RIGHT lowers it.
        holdFor('4', 100);
        long angle = num("angle");
        assertTrue(angle > 90);
        holdFor(RIGHT, 100);
        assertTrue(num("angle") < angle);
        place(10, 5, 90);

        x = num("playerX");
        // Facing north, 1 strafes west and 3 east.
        holdFor('1', 150);
        assertTrue(num("playerX") < x);
        x = num("playerX");
        holdFor('3', 150);
        assertTrue(num("playerX") > x);

        // Walking speeds up while the key is held, and the south wall stops the player 46 units
        // short of it.
        place(10, 5, 90);
        hold('8');
        // The speed passes 30 while held and drops to 0 on release.
        waitFor("a faster walk", () -> num("moveSpeed") > 30);
        Thread.sleep(600);
        release('8');
        Thread.sleep(100);
        assertEquals(0, num("moveSpeed"));
        assertEquals(cell(10, 5), num("playerCell"));
        // -640 is the south edge of row 10: (6 - 11) * 128.
        assertEquals(-640 + 46, num("playerY"));
    }

    @Test
    public void walkingIntoDoorOpensItAndItClosesLater() throws Exception {
        // Full health, so that the enemy's shots cannot end the level while the door waits.
        set("health", (short) 100);
        place(7, 5, 90);
        byte[] states = (byte[]) get("doorStates");
        // 8 marks the door closed; the waits below show 2 open and 4 closing.
        assertEquals(8, states[0]);
        hold('2');
        waitFor("the door to open", () -> states[0] == 2);
        release('2');
        Thread.sleep(100);
        // The closed door stopped the player until it opened.
        assertTrue(num("playerCell") == cell(7, 5));
        // The door stays open for 120 frames, which a slow machine takes long over: shorten it.
        synchronized (canvas) {
            ((byte[]) get("doorTimers"))[0] = 10;
        }
        waitFor("the door to start closing", () -> states[0] == 4);
        // A fully closed door has inset 64.
        waitFor("the door to close", () -> states[0] == 8 && ((byte[]) get("doorInsets"))[0] == 64);
    }
}
