/*
 * Walks into map 0's exit and checks the statistics, then that going on saves a 28-byte record and
 * loads map 1. On map 5, the sixth, going on returns to the main menu instead.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LevelExitTest extends EmulatorHarness {

    /**
     * Starts at cell (3, 5) facing north (90) and holds forward until stage 2 shows that the level
     * is over.
     */
    private static void walkIntoExit() throws Exception {
        place(3, 5, 90);
        hold('2');
        waitFor("the exit", () -> num("stage") == 2);
        release('2');
    }

    @Test
    public void exitShowsStatisticsThenSavesAndLoadsNextMap() throws Exception {
        newGame();
        walkIntoExit();
        assertEquals(1, num("outcome"));
        waitForStatistics();
        assertEquals(0xff000000, (int) num("overlayColor"));
        // While the statistics show, stage is back to 0 and the map index is still 0; it becomes 1
        // only after the soft key.
        assertEquals(0, num("stage"));
        assertEquals(0, num("mapIndex"));
        assertNotNull(get("resultTexts"));

        press(SOFT_LEFT);
        waitFor("map 1", () -> num("mapIndex") == 1 && num("stage") == 1 && num("transition") == -1);
        assertEquals(-15, tileTypes()[cell(6, 5)]);
        RecordStore store = RecordStore.openRecordStore("amoreLevelInfo", false);
        // One record, whose first byte is the map index to continue from, here 1.
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(28, record.length);
        assertEquals(1, record[0]);
    }

    @Test
    public void exitOfSixthMapReturnsToMenu() throws Exception {
        playing();
        jumpTo(5);
        walkIntoExit();
        waitForStatistics();
        press(SOFT_LEFT);
        waitForMenu();
        assertEquals(0, num("mapIndex"));
    }
}
