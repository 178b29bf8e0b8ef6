/*
 * Plays two rooms of a new game, destroying the kind-3 enemy in each, then checks the map index,
 * kills, score and elapsed-time digits in the first result text. Leaving that screen with the left
 * soft key must reach the menu with no record stores left.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VictoryTest extends EmulatorHarness {

    /** Fires in the bonus from the north room, where the kind-3 enemy waits. */
    private static void destroyKindThree(int row, int column) throws Exception {
        place(row, column, 90);
        cheat('9', '8');
        press('5');
    }

    @Test
    public void secondKindThreeEnemyEndsGameInVictory() throws Exception {
        newGame();
        jumpTo(1);
        destroyKindThree(4, 3);
        // The test moves to room 2 only once the first kill is counted.
        waitFor("the first kind-3 enemy's death", () -> num("bossesLeft") == 1);
        assertEquals(1, num("stage"));

        jumpTo(2);
        destroyKindThree(4, 8);
        waitForStatistics();
        assertEquals(6, num("mapIndex"));
        assertEquals(2, num("totalKills"));
        assertEquals(200, num("totalScore"));
        int seconds = (int) (num("totalTime") / 1000);
        assertTrue(seconds > 0);
        byte[] clock = ((byte[][]) get("resultTexts"))[0];
        // Each digit is offset by 30. For 3725 seconds the bytes are 31, 28, 30, 32, 28, 30, 35.
        byte[] expected = { (byte) (30 + seconds / 3600 % 10), 28, (byte) (30 + seconds % 3600 / 60 / 10),
                (byte) (30 + seconds % 3600 / 60 % 10), 28, (byte) (30 + seconds % 60 / 10), (byte) (30 + seconds % 10) };
        assertArrayEquals(expected, java.util.Arrays.copyOfRange(clock, 11, 18));

        press(SOFT_LEFT);
        waitForMenu();
        // MIDP's listRecordStores gives null when there are no stores, so null counts as zero.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
    }
}
