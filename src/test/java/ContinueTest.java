/*
 * Writes a saved game into the record store before the menu opens, then checks that the menu
 * starts on entry 1 and that choosing it restores the map, weapon, ammo, health, lives and running
 * totals.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContinueTest extends EmulatorHarness {

    @Test
    public void savedGameIsChosenAndContinued() throws Exception {
        // A game saved on map 3 with weapon 1, as an earlier run of the MIDlet leaves it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Values go in the order the game reads them: map 3, total time 65000, score 120, kills 2
        // and items 4, then the lives, health 70, weapon and nine weapon bytes, 1+8+2+2+2+1+2+1+9
        // = 28 bytes in all.
        out.writeByte(3);
        out.writeLong(65000);
        out.writeShort(120);
        out.writeShort(2);
        out.writeShort(4);
        out.writeByte(1);
        out.writeShort(70);
        out.writeByte(1);
        out.write(new byte[] { 0, 8, 0, 1, 5, 3, -1, 1, 0 });
        byte[] record = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("amoreLevelInfo", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();

        toMenu();
        // With a saved record present, the menu opens with its cursor on entry 1, the Continue
        // entry.
        assertEquals(1, num("menuCursor"));
        enterPlay();
        assertEquals(3, num("mapIndex"));
        assertEquals(-3, tileTypes()[cell(8, 4)]);
        assertEquals(1, num("weapon"));
        assertEquals(8, num("ammo"));
        assertEquals(70, num("health"));
        assertEquals(1, num("attemptsLeft"));
        assertEquals(2, num("totalKills"));
        assertEquals(4, num("totalItems"));
        assertEquals(120, num("totalScore"));
        assertEquals(65000, num("totalTime"));
    }
}
