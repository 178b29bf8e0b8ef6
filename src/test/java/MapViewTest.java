/*
 * Opens the overhead map with key 0 in play and checks that its 11 x 11 window scrolls one cell
 * per key, stops at the map's edges and closes again with 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MapViewTest extends EmulatorHarness {

    private static final int PLAYER_ON_MAP = 0xff6600;

    @Test
    public void mapViewOpensScrollsWithinMapAndCloses() throws Exception {
        newGame();
        press('0');
        assertEquals(1, num("mapView"));
        // The 11 x 11 window around cell (10, 5) of the 12 x 12 map starts at row 1, column 0.
        assertEquals(cell(1, 0), num("mapViewCell"));
        waitForColour("the player on the map", PLAYER_ON_MAP, 36, 165);

        // From row 1, UP reaches row 0 and a second UP is clamped there; 8 twice gets back only to
        // row 1, since 1 + 11 = 12 rows.
        press(UP);
        assertEquals(cell(0, 0), num("mapViewCell"));
        press(UP);
        assertEquals(cell(0, 0), num("mapViewCell"));
        press('8');
        press('8');
        assertEquals(cell(1, 0), num("mapViewCell"));
        // LEFT does nothing at column 0; 6 reaches column 1, where RIGHT is clamped because 1 + 11
        // = 12 columns.
        press(LEFT);
        assertEquals(cell(1, 0), num("mapViewCell"));
        press('6');
        press(RIGHT);
        assertEquals(cell(1, 1), num("mapViewCell"));
        press('4');
        assertEquals(cell(1, 0), num("mapViewCell"));

        press('0');
        assertEquals(0, num("mapView"));
        waitFor("the view without map", () -> count(screen(), PLAYER_ON_MAP, 36, 165) == 0);

        press('0');
        press(SOFT_LEFT);
        waitForMenu();
    }
}
