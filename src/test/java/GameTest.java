/*
 * Starts a headless game once and checks the new world, cursor moves by keys, key repeat and taps,
 * and the region dialog opened by tapping the cursor. The tests run in name order on shared state,
 * so each one starts from the cursor position the one before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, the cursor and the region dialog, through the MIDlet running headless. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_newGameBuildsSixScannedRegionsAndRunsTheTick() throws Exception {
        assertEquals(4, GameCanvas.mode);
        assertEquals(3, Unit.gameMode);
        assertEquals(6, Unit.regions.length);
        for (int k = 0; k < 6; k++) {
            Region r = Unit.regions[k];
            assertEquals(k + 1, r.id);
            // newWorld makes each region 4 by 4 tiles, from minX to minX+3, which gives 16.
            assertEquals(16, r.area);
            assertTrue("every region owns a source", r.dominantKind > 0);
        }
        assertEquals(5, Game.cursorX);
        assertEquals(8, Game.cursorY);
        int time = Unit.currentTime;
        Phone.ticks(12);
        assertTrue(Unit.currentTime > time);
        assertTrue("event 4 drains the sources", Unit.regions[0].growth < 51200);
        // Both soft key ids are packed into one int for a single comparison.
        assertEquals(13 << 16 | 10, Game.softKeyIds[0] << 16 | Game.softKeyIds[1]);
    }

    @Test
    public void b_keysAndTapsMoveTheCursor() throws Exception {
        Phone.press(Phone.RIGHT);
        assertEquals(6, Game.cursorX);
        // Key '1' moves up and left, from (6,8) to (5,7).
        Phone.press('1');
        assertEquals(5, Game.cursorX);
        assertEquals(7, Game.cursorY);
        // Holding Down for 900 ms must repeat; from row 7, at least three steps are needed to
        // reach row 10.
        Phone.display().keyPressed(Phone.DOWN);
        Thread.sleep(900);
        Phone.display().keyReleased(Phone.DOWN);
        Phone.ticks(2);
        assertTrue("a held key repeats", Game.cursorY >= 10);
        Phone.ticks(10);
        int row = Game.cursorY - 1;
        tapTile(2, row);
        assertEquals(2, Game.cursorX);
        assertEquals(row, Game.cursorY);
    }

    /**
     * Tiles are 16 pixels, and the tap lands 3 pixels inside the tile, shifted by the content top
     * and the scroll; column 2 taps x 35.
     */
    static void tapTile(int x, int y) throws Exception {
        Phone.tap(x * 16 + 3, GameCanvas.contentTop + y * 16 - Game.scrollPos + 3);
    }

    @Test
    public void c_tapOnTheCursorOpensTheRegionDialogAndCloseReturns() throws Exception {
        // After b the cursor already sits on this tile, so this tap opens the dialog instead of
        // moving the cursor.
        tapTile(2, Game.cursorY);
        Region r = Unit.getRegionAt(2, Game.cursorY);
        assertSame(r, Unit.selectedRegion);
        String[] d = Unit.activeDialog;
        assertNotNull(d);
        assertEquals(Unit.getText(226), d[0]);
        assertEquals(r.getKindName() + " " + r.id, d[1]);
        assertEquals(Unit.getText(60) + ": " + r.getLevel(), d[2]);
        assertEquals(Unit.getText(62) + ": 0", d[4]);
        assertEquals(14 << 16 | 15, Game.softKeyIds[0] << 16 | Game.softKeyIds[1]);
        Phone.press(Phone.SOFT2);
        assertNull(Unit.activeDialog);
        assertEquals(4, GameCanvas.mode);
    }
}
