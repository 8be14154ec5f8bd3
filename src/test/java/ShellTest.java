/*
 * Drives the real MIDlet through Phone, which starts it once for the whole class and feeds it keys
 * and taps. Tests run in name order because they share that one running game and each begins in
 * the state the previous one left. a opens the menu from the title, b and d enter help and come
 * back, c flips sound and checks its stored record, and e draws text off-screen. z exits last, so
 * nothing runs after the game thread ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Title, main menu, help, sound setting and exit, through the MIDlet running headless. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_titleKeyOpensMenuAndFocusedLabelScrolls() throws Exception {
        assertEquals(2, GameCanvas.mode);
        assertEquals(10, Game.softKeyIds[0]);
        // A plain character key on the title opens the main menu.
        Phone.press('1');
        assertEquals(3, GameCanvas.mode);
        assertEquals(Game.MAIN_MENU, Game.currentMenu[0]);
        assertNull("no pause popup when coming from the title", Game.activePopup);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two DOWN presses from the top put focus on index 2, whose item id is 3, the help entry.
        assertEquals(3, Game.getMenuItemId(Game.menuFocus));
        Phone.ticks(30);
        assertTrue("the help label overflows its row and scrolls", GameCanvas.scrollOffsets[5] > 0);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("focus wraps to the last item", 4, Game.getMenuItemId(Game.menuFocus));
    }

    @Test
    public void b_helpCrawlsAndAKeyReturnsToTheMenu() throws Exception {
        // Focus index 2 is the help item reached in the first test, and FIRE opens it as mode 6.
        Game.menuFocus = 2;
        Phone.press(Phone.FIRE);
        assertEquals(6, GameCanvas.mode);
        int offset = Game.crawlOffset;
        Phone.ticks(10);
        assertTrue(Game.screenData.length > 5);
        assertTrue(Game.crawlOffset > offset);
        // SOFT2 returns from help to the main menu.
        Phone.press(Phone.SOFT2);
        assertEquals(3, GameCanvas.mode);
        assertEquals(Game.MAIN_MENU, Game.currentMenu[0]);
    }

    @Test
    public void c_soundToggleIsSavedAndReadBack() throws Exception {
        Game.menuFocus = 1;
        boolean before = Game.soundOn;
        Phone.press(Phone.SOFT1);
        assertEquals(!before, Game.soundOn);
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        // The first byte of record 1 is 1 for sound on and 0 for off.
        assertEquals(before ? 0 : 1, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        // Restoring the old flag and reloading shows the toggled value came from the store, and
        // sound stays toggled for later tests.
        Game.soundOn = before;
        Game.loadSettings();
        assertEquals(!before, Game.soundOn);
    }

    @Test
    public void d_tapOnARowSelectsItAndTapInTheBarActsAsTheSoftKey() throws Exception {
        // Rows start at menuTop and are menuRowHeight tall, so this point falls 3 pixels into row
        // 2, the help item, and a single tap opens it.
        Phone.tap(40, Game.menuTop() + 2 * Game.menuRowHeight() + 3);
        assertEquals(6, GameCanvas.mode);
        // A tap 5 pixels from the right edge and 3 from the bottom lands in the soft-key bar and
        // leaves help, just as the soft key did in b.
        Phone.tap(GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 3);
        assertEquals(3, GameCanvas.mode);
    }

    @Test
    public void e_gradientTextShowsInTheSmallFontToo() throws Exception {
        // A new mutable image starts all white, so any pixel that isn't white shows the small font
        // drew something.
        Image image = Image.createImage(60, 20);
        BitmapFont.smallFont.drawGradientText(image.getGraphics(), "Regions", 2, 2, 0xffc04a, 0xfffbf3, 20);
        int[] rgb = new int[60 * 20];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 20);
        boolean drawn = false;
        for (int i = 0; i < rgb.length; i++) {
            drawn |= (rgb[i] & 0xffffff) != 0xffffff;
        }
        assertTrue(drawn);
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        Thread thread = GameCanvas.gameThread;
        // Focus 3 is the exit item, and the thread is saved first because exiting clears the
        // static reference.
        Game.menuFocus = 3;
        Phone.press(Phone.FIRE);
        // Waits up to 5 seconds for the game thread to finish.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(GameCanvas.gameThread);
    }
}
