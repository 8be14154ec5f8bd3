/*
 * Drives a headless game with simulated key presses and checks the actions panel, orders, soft key
 * menu, overlay, pause and the return to the main menu. Setup starts one game and keeps the region
 * under the starting cursor. The tests run in name order on shared static state, so each one
 * starts where the last left off: the unit built in a is ordered in c and removed in d, and h ends
 * the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** The actions panel, orders, soft key menu, overlay and pause, through the MIDlet running headless. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionsTest {
    /**
     * Region under the starting cursor; GameTest checks that cursor is (5,8), which getRegionAt
     * finds first in regions[2], whose grown rectangle spans x 0 to 5 and y 5 to 10.
     */
    static Region region;

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        // Two Fire presses go from the title to a running game, as GameTest's first test checks.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        region = Unit.getRegionAt(Game.cursorX, Game.cursorY);
    }

    /**
     * Opens the panel with the left soft key, steps down item times from the top entry and picks
     * it; the tests use 0 and 2 to build, 4 to remove, 5 to order and 6 to clear orders.
     */
    static void panelItem(int item) throws Exception {
        Phone.press(Phone.SOFT1);
        assertSame(region, Game.panelRegion);
        for (int k = 0; k < item; k++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_buildPutsAUnitInTheRegionAndItsDialogShowsTheUpkeep() throws Exception {
        panelItem(0);
        assertFalse(Game.isPanelOpen());
        assertEquals(1, region.units.length);
        Unit u = region.units[0];
        assertSame(region, Unit.getRegionAt(u.tileX, u.tileY));
        Phone.press(Phone.FIRE);
        assertEquals(Unit.getText(64) + ": 1", Unit.activeDialog[6]);
        assertEquals(Unit.getText(62) + ": 5", Unit.activeDialog[4]);
        Phone.press(Phone.SOFT2);
        assertEquals(5, Game.totalUpkeep);
    }

    @Test
    public void b_buildWithoutItsStructureIsRefusedWithAPopup() throws Exception {
        // Zeroing this scan entry makes the item-2 build fail, with popup text 57, and leaves the
        // unit count at 1.
        region.scanData[4] = 0;
        panelItem(2);
        assertEquals(Unit.getText(57), Game.activePopup);
        assertEquals(1, region.units.length);
        Phone.press(Phone.FIRE);
        assertNull(Game.activePopup);
        assertTrue("the panel stays open under the popup", Game.isPanelOpen());
        Phone.press(Phone.SOFT2);
        assertFalse(Game.isPanelOpen());
    }

    @Test
    public void c_orderTakesTwoDigitsAddsItsCostAndComesBackAsADialog() throws Exception {
        panelItem(5);
        assertEquals("", Game.textInput);
        // Both soft key ids are packed into one int, so one assert checks them together.
        assertEquals(12 << 16 | 17, Game.softKeyIds[0] << 16 | Game.softKeyIds[1]);
        Phone.press(Phone.SOFT1);
        assertEquals("empty input stays open", "", Game.textInput);
        // Input keeps only two digits, so the 3 is dropped; the right soft key then drops the 5,
        // and '2' makes 12.
        Phone.press('1');
        Phone.press('5');
        Phone.press('3');
        assertEquals("15", Game.textInput);
        Phone.press(Phone.SOFT2);
        Phone.press('2');
        Phone.press(Phone.SOFT1);
        assertNull(Game.textInput);
        assertFalse(Game.altDigits);
        assertEquals(region.units[0].id, region.slots[0]);
        assertEquals(1, region.slots[2]);
        assertEquals(12, region.slots[3]);
        // Upkeep is the build's 5 plus 12 times 3 for the order, which is 41 both for the region
        // and for the game total.
        assertEquals(5 + 12 * 3, region.getUpkeep());
        assertEquals(5 + 12 * 3, Game.totalUpkeep);

        // Backdating the start by 600 ticks makes the order due, so two ticks bring it back as
        // dialog 225, ending with the order line that buildDialog writes for cursor 0.
        region.startTick = Unit.currentTime - 600;
        Phone.ticks(2);
        assertNotNull(Unit.activeDialog);
        assertEquals(Unit.getText(225), Unit.activeDialog[0]);
        assertEquals(Unit.getText(48), Game.message);
        assertEquals(Unit.getText(55) + ": 12, " + Unit.getText(65) + " " + region.units[0].id, Unit.activeDialog[Unit.activeDialog.length - 1]);
        Phone.press(Phone.FIRE);
        assertNull("Next past the last order closes the dialog", Unit.activeDialog);
    }

    @Test
    public void d_clearOrdersDropsTheirCostAndRemoveTakesTheUnitAway() throws Exception {
        panelItem(6);
        assertEquals(5, region.getUpkeep());
        Unit u = region.units[0];
        // Removing the unit also drops it from Unit.list; a second remove on the now empty region
        // shows popup 58.
        panelItem(4);
        assertEquals(0, region.units.length);
        for (int k = 0; k < Unit.list.length; k++) {
            assertTrue(Unit.list[k] != u);
        }
        panelItem(4);
        assertEquals(Unit.getText(58), Game.activePopup);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT2);
    }

    @Test
    public void e_pauseFromTheSoftKeyMenuAndResume() throws Exception {
        // The right soft key opens the menu and Fire picks its first entry, which pauses into mode
        // 3 with popup 44; one Fire closes the popup and the next one resumes.
        Phone.press(Phone.SOFT2);
        assertTrue(Game.softKeyMenuOpen);
        Phone.press(Phone.FIRE);
        assertEquals(3, GameCanvas.mode);
        assertEquals(Game.PAUSE_MENU, Game.currentMenu[0]);
        assertEquals(Unit.getText(44), Game.activePopup);
        Phone.press(Phone.FIRE);
        assertNull(Game.activePopup);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameCanvas.mode);
        assertSame(region, Unit.getRegionAt(Game.cursorX, Game.cursorY));
    }

    @Test
    public void f_hidingTheMidletPausesAndRightSoftResumes() throws Exception {
        // Calls the life cycle directly: pauseApp suspends into the pause menu, and startApp
        // resumes with the world kept, as the six regions checked below show.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(GameCanvas.suspended);
        assertEquals(Game.PAUSE_MENU, Game.currentMenu[0]);
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(GameCanvas.suspended);
        assertEquals(Unit.getText(44), Game.activePopup);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT2);
        assertEquals(4, GameCanvas.mode);
        assertEquals(6, Unit.regions.length);
    }

    @Test
    public void g_overlayFromTheMenuOrHashAndAnyKeyHidesIt() throws Exception {
        // The menu entry below pause shows the overlay; the next key only hides it, and '#' shows
        // it directly.
        Phone.press(Phone.SOFT2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT1);
        assertTrue(GameCanvas.overlayVisible);
        Phone.press(Phone.SOFT1);
        assertFalse(GameCanvas.overlayVisible);
        assertFalse("the key only hid the overlay", Game.isPanelOpen());
        Phone.press('#');
        assertTrue(GameCanvas.overlayVisible);
        Phone.press('5');
        assertFalse(GameCanvas.overlayVisible);
    }

    @Test
    public void h_mainMenuFromPauseStopsTheGame() throws Exception {
        // In the pause menu, the second entry leads back to the main menu, which empties the
        // regions and stops the animation.
        Phone.press(Phone.SOFT2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Game.MAIN_MENU, Game.currentMenu[0]);
        assertEquals(0, Unit.regions.length);
        assertEquals(0, Game.animationActive);
    }
}
