/*
 * Holds the program's static state and the routines that GameCanvas calls for each screen. Setup
 * covers soft key codes, the sound setting in a record store, texts, images and a looping MIDI
 * player. The UI thread puts key and tap events into a locked queue, and updateKeys hands them to
 * GameCanvas handlers on the game thread. mainLoop runs GameCanvas.updateGame about every 50 ms.
 * The screens are title, menus, help crawl and the map, with layers drawn above the map: dialog,
 * actions panel, quantity input, popup and the soft key menu. Each layer's key, tap and soft-key
 * routine returns true when it takes the input.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The rest of the program around GameCanvas: resources, settings, sound, input queue, soft keys,
 * title, menus, popup, help, and the game screen with its dialog, panel and text input. All
 * state is static.
 */
public class Game {
    public static final int MAIN_MENU = 1;
    public static final int PAUSE_MENU = 121;
    public static final int TILE = 16;

    public static long launchTime;
    public static String[] texts;
    /**
     * Indexed directly by image id, so ids must be below 113. Slots that loadImages did not fill
     * stay null, and drawSprite skips them.
     */
    public static Image[] images = new Image[113];
    /**
     * Title picture that prepareTitle renders and drawTitle reuses, so the gradient text is not
     * redrawn every frame.
     */
    public static Image cachedImage;
    /**
     * Null when initSound failed. Every sound routine checks it before use.
     */
    public static Player player;
    public static boolean soundOn = true;
    /**
     * These defaults stay unless initDevice finds a key name containing SOFT1 or SOFT2.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;

    // Input queue: type, code pairs filled on the UI thread and drained on the game thread
    public static int[] keyQueue = new int[64];
    /**
     * Counts ints, not events. Each event takes two slots, so 64 slots hold 32 events. It is only
     * read or written while holding the keyQueue lock.
     */
    public static int keyQueueLength;

    // Soft keys: label text ids, -1 for none
    public static int[] softKeyIds = {-1, -1};
    /**
     * 0 means left is held and 1 means right; a release or resetPointer sets -1. drawSoftKeys uses
     * it to highlight the label.
     */
    public static int pressedSoftKey;
    /**
     * Text ids of the game screen's soft key menu. In keyGameControls, focus 0 opens the pause
     * menu and any other row toggles the overlay.
     */
    public static int[] softKeyMenu;
    public static boolean softKeyMenuOpen;
    public static int softKeyMenuFocus;

    // Clip stack of x, y, width, height
    public static int[] clips = new int[32];
    /**
     * Number of saved clips. Each takes four ints of clips, so eight saves can be nested.
     */
    public static int clipDepth;

    public static String message;
    /**
     * Ticks left before the notice clears. At 50 ms a tick, 60 ticks is three seconds.
     */
    public static int messageTicks;
    public static int titleTicks;

    // Menus: each is {screen id, title text id, item ids...}
    public static int[][] menus;
    /**
     * Points at one of the rows of menus. Its item ids start at index 2, so menuFocus 0 is
     * currentMenu[2].
     */
    public static int[] currentMenu;
    public static int menuFocus;
    /**
     * Index of the first visible menu item, moved by moveMenuFocus to keep the focus on screen.
     */
    public static int menuScroll;
    public static int menuOffset;

    /**
     * Text of the open popup, or null. It decides whether drawBackground, keyPopup and
     * setPopupSoftKeys act, and whether the dialog and panel take input.
     */
    public static String activePopup;

    // Help crawl
    public static String[] screenData;
    /**
     * Pixels the help text has risen since the crawl started.
     */
    public static int crawlOffset;

    // Game screen
    public static int cursorX;
    public static int cursorY;
    /**
     * Pixel row of the map drawn at the top of the view. selectMenuItem snaps it to scrollTarget
     * when a game starts.
     */
    public static int scrollPos;
    /**
     * Scroll position that followCursor computes so the cursor row is in view.
     */
    public static int scrollTarget;
    public static boolean showHint;
    public static int animationActive;
    public static int animationFrames;
    public static int animationFrame;
    /**
     * Sum of region upkeep shown in the status bar, recomputed by postUpdate only when stats
     * changed.
     */
    public static int totalUpkeep;

    // Region actions panel and the order quantity input
    public static Region panelRegion;
    /**
     * Focused panel row, 0 to 6.
     */
    public static int panelFocus;
    /**
     * Null when no quantity input is open and "" when it is open but empty. The panel stays open
     * under it.
     */
    public static String textInput;
    /**
     * Set when the quantity input opens and cleared by closePanel and onGameStopped.
     */
    public static boolean altDigits;

    // ---- Device, settings and resources

    /** Finds the soft key codes by their key names; -6 and -7 when none has a soft key name. */
    public static void initDevice() {
        // Candidate codes are tried in order, and a later match overwrites an earlier one, so the
        // last code whose name contains SOFT1 becomes the left key.
        int[] codes = {-6, -7, -21, -22, 21, 22};
        for (int k = 0; k < codes.length; k++) {
            String name;
            try {
                // getKeyName throws for a code the device does not know, and that code is skipped.
                name = GameCanvas.canvas.getKeyName(codes[k]);
            } catch (Exception e) {
                continue;
            }
            if (name != null && name.indexOf("SOFT1") >= 0) {
                leftSoftKey = codes[k];
            }
            if (name != null && name.indexOf("SOFT2") >= 0) {
                rightSoftKey = codes[k];
            }
        }
    }

    /** Byte 0 of record store "settings" is sound on or off; on when there is no record. */
    public static void loadSettings() {
        // Stays on if the store does not exist, because opening with false throws and the catch
        // keeps this default.
        soundOn = true;
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", false);
            // Record id 1 is the one saveSettings adds first to a new store.
            soundOn = rs.getRecord(1)[0] != 0;
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            byte[] data = {(byte) (soundOn ? 1 : 0)};
            // The first save adds the record, which gets id 1 in a fresh store. Later saves
            // overwrite id 1. Any failure is ignored and the setting is just not kept.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, 1);
            } else {
                rs.setRecord(1, data, 0, 1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the whole resource in 1 KB chunks. It returns null when the resource is missing, since
     * getResourceAsStream then gives null and the read throws, or when reading fails.
     */
    public static byte[] loadResource(String name) {
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] loadBytes(int id) {
        // For example, id 7 reads "/7.bin".
        return loadResource("/" + id + ".bin");
    }

    /** texts.txt holds one id=text a line; a \n in a text is a line break. */
    public static void loadTexts() {
        // Text ids must be 0 to 399. A larger or non-numeric id throws out of this method, because
        // that part is not inside the try.
        texts = new String[400];
        String all;
        try {
            // If texts.txt is missing, loadResource gives null, the String constructor throws and
            // every text stays null.
            all = new String(loadResource("/texts.txt"), "UTF-8");
        } catch (Exception e) {
            return;
        }
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            // trim also strips a trailing carriage return, so files with CRLF line ends parse the
            // same.
            String line = all.substring(start, end).trim();
            int eq = line.indexOf('=');
            // Lines with no '=' or starting with '=' are skipped, such as blank lines. Everything
            // after the first '=' is the text, even if it contains more '='.
            if (eq > 0) {
                StringBuffer text = new StringBuffer(line.substring(eq + 1));
                // Scans from the end so a deletion never shifts characters not yet checked. For
                // example, a, backslash, n, b becomes a, newline, b: at k=1 the 'n' is deleted and
                // the backslash becomes the line break.
                for (int k = text.length() - 2; k >= 0; k--) {
                    if (text.charAt(k) == '\\' && text.charAt(k + 1) == 'n') {
                        text.deleteCharAt(k + 1);
                        text.setCharAt(k, '\n');
                    }
                }
                texts[Integer.parseInt(line.substring(0, eq))] = text.toString();
            }
            start = end + 1;
        }
    }

    public static void loadImages() {
        // Only these five ids are loaded. A missing PNG leaves its slot null.
        int[] ids = {5, 24, 25, 27, 112};
        for (int k = 0; k < ids.length; k++) {
            try {
                images[ids[k]] = Image.createImage("/" + ids[k] + ".png");
            } catch (Exception e) {
            }
        }
    }

    public static Image getImage(int id) {
        return images[id];
    }

    /** Image id centred on x, y. */
    public static void drawSprite(Graphics g, int id, int x, int y) {
        if (images[id] != null) {
            g.drawImage(images[id], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // ---- Sound

    /** A failure leaves the game silent. */
    public static void initSound() {
        try {
            // Catches Throwable, so errors as well as exceptions leave player null and the game
            // silent.
            player = Manager.createPlayer(Game.class.getResourceAsStream("/music.mid"), "audio/midi");
            player.realize();
            // A loop count of -1 repeats the music until it is stopped.
            player.setLoopCount(-1);
        } catch (Throwable e) {
            player = null;
        }
    }

    public static void playSound() {
        // Skipped while the sound setting is off, while GameCanvas.suspended is set, or when there
        // is no player.
        if (player == null || !soundOn || GameCanvas.suspended) {
            return;
        }
        try {
            player.start();
        } catch (Throwable e) {
        }
    }

    public static void stopSound() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }

    // ---- State, loop and shutdown

    public static void initMenus() {
        // Each row is screen id, title text id, then item ids that selectMenuItem acts on. The
        // main menu has new game 1, sound 2, help 3 and exit 4. The pause menu has resume 120 and
        // quit to the menu 5.
        menus = new int[][] {
            {MAIN_MENU, 20, 1, 2, 3, 4},
            {PAUSE_MENU, 21, 120, 5}
        };
        // Starts at the main menu row.
        currentMenu = menus[0];
        softKeyMenu = new int[] {31, 32};
    }

    /** Builds the data tables and leaves an empty world. */
    public static void initState() {
        Unit.initTables();
        // Sets regions and units to empty arrays rather than null, so update and draw loops run
        // zero times before a game starts.
        onGameStopped();
    }

    public static void mainLoop() {
        // The loop ends once GameCanvas.gameThread is set to null.
        while (GameCanvas.gameThread != null) {
            long start = System.currentTimeMillis();
            GameCanvas.updateGame();
            // The wait tops each tick up to 50 ms, about 20 ticks a second. An update of 12 ms
            // sleeps 38 ms. An update that overruns still sleeps 1 ms so other threads get time.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void shutdown() {
        // Saves the sound setting before releasing the player.
        saveSettings();
        if (player != null) {
            player.close();
        }
    }

    /** Clears the world, the dialog, panel, input, soft key menu and the animation. */
    public static void onGameStopped() {
        // Empty arrays, not null, so loops over regions and units stay valid after a game ends.
        Unit.regions = new Region[0];
        Unit.list = new Unit[0];
        Unit.activeDialog = null;
        Unit.selectedRegion = null;
        panelRegion = null;
        textInput = null;
        altDigits = false;
        softKeyMenuOpen = false;
        animationActive = 0;
        animationFrame = 0;
        GameCanvas.overlayVisible = false;
    }

    // ---- Input

    public static void queueKeyEvent(int type, int code) {
        // Called from the UI thread. When the queue is full the event is dropped silently.
        synchronized (keyQueue) {
            if (keyQueueLength < keyQueue.length) {
                // The type is 0 for a press, 1 for a release and any other value for a tap, as
                // updateKeys reads it. A tap's code is a pixel index, y times screenWidth plus x.
                keyQueue[keyQueueLength++] = type;
                keyQueue[keyQueueLength++] = code;
            }
        }
    }

    /** Hands queued presses, releases and taps to GameCanvas on the game thread. */
    public static void updateKeys() {
        int[] events;
        // Copies and empties the queue under the lock, then dispatches outside it. Handlers never
        // hold the lock the UI thread needs, and events queued during dispatch wait for the next
        // tick.
        synchronized (keyQueue) {
            events = new int[keyQueueLength];
            System.arraycopy(keyQueue, 0, events, 0, keyQueueLength);
            keyQueueLength = 0;
        }
        for (int k = 0; k < events.length; k += 2) {
            if (events[k] == 0) {
                GameCanvas.handleKeyAction(events[k + 1]);
            } else if (events[k] == 1) {
                GameCanvas.releaseKey(events[k + 1]);
            } else {
                GameCanvas.handleTap(events[k + 1]);
            }
        }
    }

    public static void onKeyPressed(int i) {
        // Only records which soft key to highlight. Any other key leaves pressedSoftKey as it is.
        if (i == leftSoftKey) {
            pressedSoftKey = 0;
        } else if (i == rightSoftKey) {
            pressedSoftKey = 1;
        }
    }

    public static void onKeyReleased(int i) {
        pressedSoftKey = -1;
    }

    public static void resetPointer() {
        pressedSoftKey = -1;
    }

    /** The soft key whose corner of the bottom bar holds the tap, or 0. */
    public static int tapSoftKey(int i) {
        // Unpacks the tap index. With width 240, i = 76850 gives y = 320 and x = 50.
        int x = i % GameCanvas.screenWidth;
        int y = i / GameCanvas.screenWidth;
        // Clears the game action, so a handler given the returned code does not also see a fire or
        // direction left over from an earlier key.
        GameCanvas.gameAction = 0;
        if (y < GameCanvas.screenHeight - getBottomBarHeight()) {
            return 0;
        }
        // The bar is split in thirds. Taps in the middle third, or on a corner with no label,
        // return 0.
        if (x < GameCanvas.screenWidth / 3 && softKeyIds[0] >= 0) {
            return leftSoftKey;
        }
        if (x >= GameCanvas.screenWidth * 2 / 3 && softKeyIds[1] >= 0) {
            return rightSoftKey;
        }
        return 0;
    }

    // ---- Soft keys, bars, notices and clip

    /** Left label text id in the high 16 bits, right in the low 16; 0 is none. */
    public static void setSoftKeys(int packed) {
        // The unsigned shift reads the top 16 bits. For example, 13 << 16 | 10 gives a left label
        // of 13 and a right label of 10. Text id 0 can never be a label.
        softKeyIds[0] = packed >>> 16 == 0 ? -1 : packed >>> 16;
        softKeyIds[1] = (packed & 0xffff) == 0 ? -1 : packed & 0xffff;
    }

    public static int lineHeight() {
        return BitmapFont.smallFont.getLineHeight();
    }

    public static int getTopBarHeight() {
        // Only modes above 2 have a status bar.
        return GameCanvas.mode > 2 ? lineHeight() + 2 : 0;
    }

    public static int getBottomBarHeight() {
        // Zero when neither label is set. Then tapSoftKey finds every tap above the bar and
        // returns 0.
        return softKeyIds[0] >= 0 || softKeyIds[1] >= 0 ? lineHeight() + 4 : 0;
    }

    public static void drawSoftKeys(Graphics g) {
        int h = getBottomBarHeight();
        if (h == 0) {
            return;
        }
        int w = GameCanvas.screenWidth;
        int y = GameCanvas.screenHeight - h;
        g.setColor(0x202020);
        g.fillRect(0, y, w, h);
        for (int k = 0; k < 2; k++) {
            if (softKeyIds[k] < 0) {
                continue;
            }
            if (pressedSoftKey == k) {
                g.setColor(0x4070b0);
                // The highlight starts at 0 for left and at 2w/3 for right, each w/3 wide, the
                // same zones that tapSoftKey tests.
                g.fillRect(k * w * 2 / 3, y, w / 3, h);
            }
            g.setColor(0xffffff);
            // Anchor values 20 and 24 equal Graphics TOP|LEFT and TOP|RIGHT, so the labels hug the
            // outer edges.
            BitmapFont.smallFont.drawText(g, Unit.getText(softKeyIds[k]), k == 0 ? 3 : w - 3, y + 2, k == 0 ? 20 : 24);
        }
        if (!softKeyMenuOpen) {
            return;
        }
        int lh = lineHeight() + 4;
        int top = softKeyMenuTop();
        g.setColor(0x202020);
        // The menu box covers the right half, from softKeyMenuTop down to the bottom bar.
        g.fillRect(w / 2, top, w / 2, y - top);
        for (int k = 0; k < softKeyMenu.length; k++) {
            if (k == softKeyMenuFocus) {
                g.setColor(0x4070b0);
                g.fillRect(w / 2 + 1, top + 1 + k * lh, w / 2 - 2, lh);
            }
            g.setColor(0xffffff);
            BitmapFont.smallFont.drawText(g, Unit.getText(softKeyMenu[k]), w / 2 + 4, top + 3 + k * lh, 20);
        }
    }

    /** The top of the soft key menu's box, above the bottom bar; its rows start a pixel lower. */
    public static int softKeyMenuTop() {
        // With screen height 320, a bar of 14, two items and line height 10: 320 - 14 - 28 - 2 =
        // 276.
        return GameCanvas.screenHeight - getBottomBarHeight() - softKeyMenu.length * (lineHeight() + 4) - 2;
    }

    /** In the game the time and the total upkeep; elsewhere the game name. */
    public static void drawStatusBar(Graphics g) {
        g.setColor(0x202020);
        g.fillRect(0, 0, GameCanvas.screenWidth, getTopBarHeight());
        g.setColor(0xffffff);
        // Mode 4 is the game screen, the mode selectMenuItem sets for new game and resume.
        if (GameCanvas.mode == 4) {
            BitmapFont.smallFont.drawText(g, Unit.getText(66) + " " + Unit.currentTime, 3, 1, 20);
            BitmapFont.smallFont.drawText(g, Unit.getText(62) + " " + totalUpkeep, GameCanvas.screenWidth - 3, 1, 24);
        } else {
            BitmapFont.smallFont.drawText(g, Unit.getText(1), GameCanvas.centerX, 1, 17);
        }
    }

    /** A dialog or popup without a panel shows over the captured mode screen. */
    public static void drawBackground(Graphics g) {
        // && binds tighter than ||. It returns when neither a dialog nor a popup shows, when the
        // panel is open, or when drawing into transitionGraphics itself, which would copy the
        // buffer onto itself.
        if (Unit.activeDialog == null && activePopup == null || isPanelOpen() || g == GameCanvas.transitionGraphics) {
            return;
        }
        g.drawImage(GameCanvas.transitionBuffer, 0, 0, 20);
    }

    /** A notice shown for about three seconds; null clears it. */
    public static void showMessage(String s) {
        message = s;
        // 60 ticks at 50 ms a tick is about three seconds.
        messageTicks = 60;
    }

    public static void updateMessages() {
        // Clears the message only on the tick the count reaches zero. With a zero count nothing
        // changes.
        if (messageTicks > 0 && --messageTicks == 0) {
            message = null;
        }
    }

    public static void drawNotices(Graphics g) {
        if (message == null) {
            return;
        }
        int h = lineHeight() + 4;
        g.setColor(0x603000);
        g.fillRect(4, GameCanvas.contentTop + 2, GameCanvas.screenWidth - 8, h);
        g.setColor(0xffffff);
        // Fits the text to the box width less margins, so a long notice ends in "..".
        BitmapFont.smallFont.drawText(g, fitText(message, BitmapFont.smallFont, GameCanvas.screenWidth - 12), GameCanvas.centerX, GameCanvas.contentTop + 4, 17);
    }

    public static void saveClip(Graphics g) {
        // Pushes the current clip. Each saveClip must be matched by one endClip, and at most eight
        // can be open.
        int k = clipDepth++ * 4;
        clips[k] = g.getClipX();
        clips[k + 1] = g.getClipY();
        clips[k + 2] = g.getClipWidth();
        clips[k + 3] = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) {
        // Reapplies the top saved clip without popping it, so a caller can reset the clip between
        // several draws, as drawMenu does per row.
        int k = (clipDepth - 1) * 4;
        g.setClip(clips[k], clips[k + 1], clips[k + 2], clips[k + 3]);
    }

    public static void endClip(Graphics g) {
        restoreClip(g);
        clipDepth--;
    }

    /** The text cut with ".." to fit the width, or the text itself when it fits. */
    public static String fitText(String text, BitmapFont font, int width) {
        if (font.measureString(text) <= width) {
            return text;
        }
        // Example: width 50, ".." measuring 6, characters of 8. Characters are added while the
        // total stays within 50: 14, 22, 30, 38, 46. Five characters plus ".." are returned.
        int w = font.measureString("..");
        int n = 0;
        while (n < text.length() && w + font.charWidth(text.charAt(n)) <= width) {
            w += font.charWidth(text.charAt(n++));
        }
        return text.substring(0, n) + "..";
    }

    /** Word-wrapped lines of the text; a line break starts a new line. */
    public static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // Uses <=, so an empty text gives one empty line, and a text ending in a space or line
        // break gives an extra empty last line.
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A word is only moved down when the line already holds something, so a single word
            // wider than the width stays whole on its own line.
            if (line.length() > 0 && BitmapFont.smallFont.measureString(joined) > width) {
                lines.addElement(line.toString());
                joined = word;
            }
            // A new buffer holds the joined text, whether the word joined the line or began a
            // fresh one.
            line = new StringBuffer(joined);
            if (end >= text.length() || text.charAt(end) == '\n') {
                lines.addElement(line.toString());
                line = new StringBuffer();
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ---- Title

    /** The title picture, drawn once to the screen's size. */
    public static void prepareTitle() {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        cachedImage = Image.createImage(w, h);
        Graphics g = cachedImage.getGraphics();
        g.setColor(0x183048);
        g.fillRect(0, 0, w, h);
        g.setColor(0x2e5a3a);
        // Fills the lower third in a second colour under the sky colour.
        g.fillRect(0, h * 2 / 3, w, h / 3);
        g.setColor(0x254080);
        // Draws the name one pixel down and right in a dark colour, so the gradient text on top
        // gets a shadow.
        BitmapFont.largeFont.drawText(g, Unit.getText(1), w / 2 + 1, h / 3 + 1, 17);
        BitmapFont.largeFont.drawGradientText(g, Unit.getText(1), w / 2, h / 3, 0xffc04a, 0xfffbf3, 17);
    }

    public static void drawTitle(Graphics g) {
        if (cachedImage == null) {
            // Built on first use. Later draws only copy the image.
            prepareTitle();
        }
        g.drawImage(cachedImage, 0, 0, 20);
        // The start prompt shows on the blink phase only.
        if (GameCanvas.blinkOn) {
            g.setColor(0xffffff);
            BitmapFont.smallFont.drawText(g, Unit.getText(2), GameCanvas.centerX, GameCanvas.screenHeight * 2 / 3 + 8, 17);
        }
    }

    public static void initTitle() {
        titleTicks = 0;
    }

    /** The main menu opens after about three seconds. */
    public static void updateTitle() {
        // 60 ticks is about three seconds. keyTitle and tapTitle leave earlier on any key or tap.
        if (++titleTicks >= 60) {
            GameCanvas.openScreen(MAIN_MENU);
        }
    }

    public static void keyTitle(int i) {
        GameCanvas.openScreen(MAIN_MENU);
    }

    public static void tapTitle(int i) {
        GameCanvas.openScreen(MAIN_MENU);
    }

    public static void setTitleSoftKeys() {
        // Left label text 10, no right label.
        setSoftKeys(10 << 16);
    }

    // ---- Menus

    public static void openMenu(int screen, boolean reset) {
        // When no row matches the screen id, currentMenu is left unchanged.
        for (int k = 0; k < menus.length; k++) {
            if (menus[k][0] == screen) {
                currentMenu = menus[k];
            }
        }
        // A reset puts focus on the first item and clears scroll offsets 0 and 2, the slots
        // drawMenu uses for the title and the item labels.
        if (reset) {
            menuFocus = 0;
            GameCanvas.clearScrollOffset(0);
            GameCanvas.clearScrollOffset(2);
        }
        playSound();
    }

    public static int getMenuItemId(int index) {
        // The index counts items only. For the main menu row of length 6, indexes 0 to 3 are valid
        // and anything else gives -1.
        if (currentMenu == null || index < 0 || index >= currentMenu.length - 2) {
            return -1;
        }
        return currentMenu[index + 2];
    }

    public static String getItemLabel(int id) {
        switch (id) {
            case 1:
                return Unit.getText(22);
            case 2:
                // The sound item's label follows the current setting.
                return Unit.getText(soundOn ? 23 : 24);
            case 3:
                return Unit.getText(25);
            case 4:
                return Unit.getText(26);
            case 120:
                return Unit.getText(27);
        }
        return Unit.getText(28);
    }

    public static int menuTop() {
        // The list starts below image 5, which sits 9 pixels from the top, plus a 4 pixel gap.
        return 9 + getImage(5).getHeight() + 4;
    }

    public static int menuRowHeight() {
        return lineHeight() + 6;
    }

    public static int menuRows() {
        // Example: contentTop 14, contentHeight 292, menuTop 50, row height 16 gives (306 - 50) /
        // 16 = 16 rows.
        return (GameCanvas.contentTop + GameCanvas.contentHeight - menuTop()) / menuRowHeight();
    }

    public static void drawMenu(Graphics g) {
        int w = GameCanvas.screenWidth;
        int top = menuTop();
        int rowHeight = menuRowHeight();
        g.setColor(0x102030);
        g.fillRect(0, top - 4, w, GameCanvas.screenHeight - top + 4);
        // One saveClip for the whole menu. The restoreClip calls reset the clip after each
        // scrolling text, and endClip pops it at the end.
        saveClip(g);
        GameCanvas.drawScrollingText(g, Unit.getText(currentMenu[1]), 0, GameCanvas.centerX, 9 + (getImage(5).getHeight() - lineHeight()) / 2, w - 16, true);
        restoreClip(g);
        // Stops at the last visible row or the last item, whichever comes first.
        for (int row = 0; row < menuRows() && menuScroll + row < currentMenu.length - 2; row++) {
            int index = menuScroll + row;
            int y = top + row * rowHeight;
            if (index == menuFocus) {
                g.setColor(0x3060a0);
                g.fillRect(12, y, w - 24, rowHeight - 2);
            }
            g.setColor(0xffffff);
            GameCanvas.drawScrollingText(g, getItemLabel(getMenuItemId(index)), 2, 20, y + 3, w - 40, index == menuFocus);
            restoreClip(g);
        }
        endClip(g);
    }

    public static void moveMenuFocus(int step) {
        int count = currentMenu.length - 2;
        // Adding count keeps the sum non-negative, so stepping up from item 0 of 4 wraps to 3 and
        // stepping down from 3 wraps to 0.
        menuFocus = (menuFocus + step + count) % count;
        GameCanvas.clearScrollOffset(2);
        // After the move, the scroll is shifted just enough to keep the focus on a visible row.
        if (menuFocus < menuScroll) {
            menuScroll = menuFocus;
        }
        if (menuFocus >= menuScroll + menuRows()) {
            menuScroll = menuFocus - menuRows() + 1;
        }
    }

    public static void keyMenu(int i) {
        int action = GameCanvas.gameAction;
        // In the pause menu the right soft key resumes. In the main menu it does nothing.
        if (i == rightSoftKey) {
            if (currentMenu[0] == PAUSE_MENU) {
                selectMenuItem(120);
            }
        } else if (i == leftSoftKey || (action & 16) != 0) {
            selectMenuItem(getMenuItemId(menuFocus));
        } else if ((action & 4) != 0) {
            moveMenuFocus(-1);
        } else if ((action & 8) != 0) {
            moveMenuFocus(1);
        }
    }

    public static void tapMenu(int i) {
        int key = tapSoftKey(i);
        if (key != 0) {
            keyMenu(key);
            return;
        }
        int y = i / GameCanvas.screenWidth - menuTop();
        int index = menuScroll + y / menuRowHeight();
        // y is tested before dividing, because integer division rounds toward zero. y = -5 would
        // otherwise give row 0 and select the first item.
        if (y >= 0 && y / menuRowHeight() < menuRows() && getMenuItemId(index) >= 0) {
            menuFocus = index;
            selectMenuItem(getMenuItemId(index));
        }
    }

    public static void selectMenuItem(int id) {
        // New game: the cursor starts at the map centre, and scrollPos is snapped to the computed
        // target so the view does not start from an old position.
        if (id == 1) {
            Unit.newWorld();
            Unit.gameMode = 3;
            cursorX = Unit.MAP_WIDTH / 2;
            cursorY = Unit.MAP_HEIGHT / 2;
            followCursor();
            scrollPos = scrollTarget;
            showHint = true;
            animationActive = 1;
            animationFrames = 2;
            GameCanvas.setMode(4);
        } else if (id == 2) {
            // Toggled and saved at once. The label's scroll offset is cleared because the label
            // text changes.
            soundOn = !soundOn;
            saveSettings();
            GameCanvas.clearScrollOffset(2);
            if (soundOn) {
                playSound();
            } else {
                stopSound();
            }
        } else if (id == 3) {
            GameCanvas.setMode(6);
        } else if (id == 4) {
            GameCanvas.stopGame();
        } else if (id == 120) {
            GameCanvas.setMode(4);
        } else if (id == 5) {
            onGameStopped();
            GameCanvas.openScreen(MAIN_MENU);
        }
    }

    public static void setMenuSoftKeys() {
        // The right label 16 appears only in the pause menu, matching keyMenu's right soft
        // handling.
        setSoftKeys(11 << 16 | (currentMenu[0] == PAUSE_MENU ? 16 : 0));
    }

    // ---- Popup

    public static void openPopup(int textId) {
        activePopup = Unit.getText(textId);
        GameCanvas.fadeTimer = 2;
        // Refreshes the soft keys so the popup's label replaces the screen's.
        GameCanvas.refreshSoftKeys();
    }

    public static void closePopup() {
        activePopup = null;
        GameCanvas.refreshSoftKeys();
    }

    /** A filled box with a light border, the frame of popups, dialogs, the panel and the input. */
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x182838);
        g.fillRect(x, y, w, h);
        g.setColor(0xc0c0c0);
        // drawRect covers one pixel more than its width and height, so w - 1 and h - 1 keep the
        // border inside the filled area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawPopup(Graphics g) {
        if (activePopup == null) {
            return;
        }
        // Wraps 40 pixels narrower than the screen: a 12 pixel inset each side for the box plus
        // inner margin. The box height grows with the line count and stays centred.
        String[] lines = wrapText(activePopup, GameCanvas.screenWidth - 40);
        int h = lines.length * lineHeight() + 12;
        int y = GameCanvas.centerY - h / 2;
        drawBox(g, 12, y, GameCanvas.screenWidth - 24, h);
        g.setColor(0xffffff);
        for (int k = 0; k < lines.length; k++) {
            BitmapFont.smallFont.drawText(g, lines[k], GameCanvas.centerX, y + 6 + k * lineHeight(), 17);
        }
    }

    public static boolean keyPopup(int i) {
        // With no popup the key is left for other handlers. Otherwise any key closes the popup and
        // is taken.
        if (activePopup == null) {
            return false;
        }
        closePopup();
        return true;
    }

    public static boolean tapPopup(int i) {
        return keyPopup(i);
    }

    public static boolean setPopupSoftKeys() {
        if (activePopup == null) {
            return false;
        }
        setSoftKeys(12 << 16);
        return true;
    }

    // ---- Help screen (mode 6)

    public static void initExtraScreen() {
        crawlOffset = 0;
    }

    public static void drawExtraScreen(Graphics g) {
        if (screenData == null) {
            // Built on the first draw from help text 30 and kept afterwards.
            screenData = wrapText(Unit.getText(30), GameCanvas.screenWidth - 16);
        }
        int top = GameCanvas.contentTop;
        int h = GameCanvas.contentHeight;
        g.setColor(0x102030);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        saveClip(g);
        g.setClip(0, top, GameCanvas.screenWidth, h);
        g.setColor(0xffffff);
        for (int k = 0; k < screenData.length; k++) {
            // Line k starts at the content bottom plus k rows, moved up by crawlOffset. At offset
            // 0 the first line sits just below the clipped area.
            BitmapFont.smallFont.drawText(g, screenData[k], 8, top + h - crawlOffset + k * lineHeight(), 20);
        }
        endClip(g);
    }

    /** The crawl moves up a pixel a tick and starts over past the end. */
    public static void updateExtraScreen() {
        // Restarts once the last line has passed the top. With content 292, 40 lines and line
        // height 10, that is after 692 ticks, about 35 seconds.
        if (screenData != null && ++crawlOffset > GameCanvas.contentHeight + screenData.length * lineHeight()) {
            crawlOffset = 0;
        }
    }

    public static void keyExtraScreen(int i) {
        // Any key returns to the main menu.
        GameCanvas.openScreen(MAIN_MENU);
    }

    public static void tapExtraScreen(int i) {
        GameCanvas.openScreen(MAIN_MENU);
    }

    public static void resumeExtraScreen() {
        crawlOffset = 0;
    }

    public static void setExtraSoftKeys() {
        // Only a right label. Any key or tap leaves the screen anyway.
        setSoftKeys(16);
    }

    // ---- Game tick

    public static void updateGameLogic() {
        // The game clock advances one per tick, and then each region gets its tick.
        Unit.currentTime++;
        for (int k = 0; k < Unit.regions.length; k++) {
            Unit.regions[k].tickUpdate();
        }
    }

    /** Units walk toward a random tile of their region, and pick a new one on arrival. */
    public static void updateActors() {
        for (int k = 0; k < Unit.regions.length; k++) {
            Region r = Unit.regions[k];
            for (int n = 0; n < r.units.length; n++) {
                Unit u = r.units[n];
                if (u.x == u.targetX && u.y == u.targetY) {
                    // Positions are in 1/256 of a tile. A tile index shifted left by 8 plus 128 is
                    // the tile centre. + binds tighter than <<, so minX 3 and a random 2 give 5 <<
                    // 8 + 128 = 1408.
                    u.targetX = (r.minX + GameCanvas.randomInt(r.maxX - r.minX + 1) << 8) + 128;
                    u.targetY = (r.minY + GameCanvas.randomInt(r.maxY - r.minY + 1) << 8) + 128;
                } else {
                    // Each axis moves at most 16, one sixteenth of a tile, per tick. A unit goes
                    // diagonally until one axis matches, then straight.
                    u.setPosition(u.x + Math.max(-16, Math.min(16, u.targetX - u.x)), u.y + Math.max(-16, Math.min(16, u.targetY - u.y)));
                }
            }
        }
    }

    public static void updateEffects() {
        for (int k = 0; k < Unit.list.length; k++) {
            // Counts down timed indicators and clears each when its time reaches zero. An
            // indicator with time 0 is left as it is.
            if (Unit.list[k].indicatorTime > 0 && --Unit.list[k].indicatorTime == 0) {
                Unit.list[k].indicator = 0;
            }
        }
    }

    /** Event 4 lets every region adjust its sites; any other event shows its text as a notice. */
    public static void sendEvent(int id, int value) {
        // Any id except 4 is a text id, shown as a notice.
        if (id != 4) {
            showMessage(Unit.getText(id));
            return;
        }
        for (int k = 0; k < Unit.regions.length; k++) {
            Unit.regions[k].adjustSites();
        }
    }

    public static void postUpdate() {
        // Skips the sum unless Unit.statsChanged is set, and clears the flag once the total is
        // rebuilt.
        if (!Unit.statsChanged) {
            return;
        }
        totalUpkeep = 0;
        for (int k = 0; k < Unit.regions.length; k++) {
            totalUpkeep += Unit.regions[k].getUpkeep();
        }
        Unit.statsChanged = false;
    }

    // ---- Game screen (mode 4)

    public static int mapViewHeight() {
        // The content height less the HUD row, which is lineHeight() + 4, the height drawHud
        // fills.
        return GameCanvas.contentHeight - lineHeight() - 4;
    }

    /** scrollTarget keeps the cursor's row in view. */
    public static void followCursor() {
        int view = mapViewHeight();
        // Example: TILE 16, view 200, cursorY 20 covers pixels 320 to 336. With target 100, 336 >
        // 300, so the target becomes 136.
        if (cursorY * TILE < scrollTarget) {
            scrollTarget = cursorY * TILE;
        }
        if (cursorY * TILE + TILE > scrollTarget + view) {
            scrollTarget = cursorY * TILE + TILE - view;
        }
        // Clamped to the map. A map shorter than the view gives a negative upper bound, and max
        // makes the target 0.
        scrollTarget = Math.max(0, Math.min(scrollTarget, Unit.MAP_HEIGHT * TILE - view));
    }

    /**
     * Indexed by Unit.getTerrainType. Entry 7 is black.
     */
    public static int[] terrainColors = {
        0x000000, 0x909090, 0x70b848, 0x2a7a30, 0xa88858, 0x3868c8, 0x5090e8, 0, 0xd0c090, 0x7a5a3a, 0x685858
    };

    public static void drawGame(Graphics g) {
        // Screen y of map row 0. Scrolling down moves it up.
        int top = GameCanvas.contentTop - scrollPos;
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        saveClip(g);
        g.setClip(0, GameCanvas.contentTop, GameCanvas.screenWidth, mapViewHeight());
        // Every tile is drawn, and the clip set above trims those outside the map view.
        for (int x = 0; x < Unit.MAP_WIDTH; x++) {
            for (int y = 0; y < Unit.MAP_HEIGHT; y++) {
                int px = x * TILE;
                int py = top + y * TILE;
                g.setColor(terrainColors[Unit.getTerrainType(x, y)]);
                g.fillRect(px, py, TILE, TILE);
                int obj = Unit.getTileObject(x, y);
                int source = Unit.getSourceKind(obj);
                // Objects 12 to 18 are tested first, so they are drawn as a brown square even when
                // getSourceKind also gives a kind.
                if (obj >= 12 && obj <= 18) {
                    g.setColor(0x5a3418);
                    g.fillRect(px + 3, py + 3, 10, 10);
                } else if (source > 0) {
                    g.setColor(source == 1 ? 0x80e0ff : source == 2 ? 0x104010 : 0xe0e0e0);
                    g.fillArc(px + 2, py + 2, 12, 12, 0, 360);
                } else if (obj >= 47 && obj <= 55) {
                    g.setColor(0xffe040);
                    g.fillRect(px + 6, py + 6, 4, 4);
                }
            }
        }
        g.setColor(0xffffff);
        for (int k = 0; k < Unit.regions.length; k++) {
            Region r = Unit.regions[k];
            // Outlines each region's tile rectangle. The -1 keeps drawRect on the region's own
            // pixels.
            g.drawRect(r.minX * TILE, top + r.minY * TILE, (r.maxX - r.minX + 1) * TILE - 1, (r.maxY - r.minY + 1) * TILE - 1);
        }
        // Unit dots grow by 2 pixels per animation frame, from 6.
        int size = 6 + 2 * animationFrame;
        for (int k = 0; k < Unit.list.length; k++) {
            Unit u = Unit.list[k];
            // Shifting right by 4 turns 1/256 of a tile into pixels at 16 pixels a tile: 1408 >> 4
            // = 88, the centre of tile 5.
            int px = u.x >> 4;
            int py = top + (u.y >> 4);
            if (u.type == 8) {
                g.setColor(0xff8020);
                g.fillTriangle(px - 5, py - 1, px + 5, py - 1, px, py - 6);
                g.fillRect(px - 4, py - 1, 8, 6);
            } else {
                g.setColor(u.type == 0 ? 0xffff80 : u.type == 1 ? 0xc06020 : u.type == 2 ? 0x404040 : 0x80ffff);
                g.fillArc(px - size / 2, py - size / 2, size, size, 0, 360);
            }
            if (u.indicator != 0) {
                drawSprite(g, u.indicator, px, py - 10);
            }
        }
        endClip(g);
    }

    public static void drawGameOverlay(Graphics g) {
        int px = cursorX * TILE;
        int py = GameCanvas.contentTop - scrollPos + cursorY * TILE;
        saveClip(g);
        g.setClip(0, GameCanvas.contentTop, GameCanvas.screenWidth, mapViewHeight());
        g.setColor(0xffff00);
        // Two nested rectangles give a 2 pixel cursor frame inside the tile.
        g.drawRect(px, py, TILE - 1, TILE - 1);
        g.drawRect(px + 1, py + 1, TILE - 3, TILE - 3);
        endClip(g);
    }

    /** One line for the region at the cursor: kind name, level, and "!" when it has orders. */
    public static void drawHud(Graphics g) {
        // The HUD row sits just below the map view.
        int y = GameCanvas.contentTop + mapViewHeight();
        g.setColor(0x202020);
        g.fillRect(0, y, GameCanvas.screenWidth, lineHeight() + 4);
        Region r = Unit.getRegionAt(cursorX, cursorY);
        if (r == null) {
            return;
        }
        g.setColor(0xffffff);
        BitmapFont.smallFont.drawText(g, r.getKindName() + " " + r.id + "  " + Unit.getText(60) + " " + r.getLevel() + (r.hasFlags() ? " !" : ""), 3, y + 2, 20);
    }

    public static void moveCursor(int action) {
        // Bits 1 left, 2 right, 4 up, 8 down. Opposite bits cancel, two bits give a diagonal, and
        // the result is clamped to the map.
        cursorX = Math.max(0, Math.min(Unit.MAP_WIDTH - 1, cursorX + ((action & 2) != 0 ? 1 : 0) - ((action & 1) != 0 ? 1 : 0)));
        cursorY = Math.max(0, Math.min(Unit.MAP_HEIGHT - 1, cursorY + ((action & 8) != 0 ? 1 : 0) - ((action & 4) != 0 ? 1 : 0)));
        followCursor();
    }

    /** Fire on a region opens its dialog. */
    public static void fireAtCursor() {
        Region r = Unit.getRegionAt(cursorX, cursorY);
        if (r != null) {
            r.activate(226);
        }
    }

    /** The overlay on or off, with the soft keys to match. */
    public static void toggleOverlay() {
        GameCanvas.toggleOverlay();
        GameCanvas.refreshSoftKeys();
    }

    public static boolean keyGame(int i) {
        // While the overlay shows, any key hides it and is taken.
        if (GameCanvas.overlayVisible) {
            toggleOverlay();
            return true;
        }
        // Soft keys, and any key while the soft key menu is open, are left untaken here.
        if (softKeyMenuOpen || i == leftSoftKey || i == rightSoftKey) {
            return false;
        }
        showHint = false;
        int action = GameCanvas.gameAction;
        // Bit 128 toggles the overlay and takes priority over fire and directions. Bits 15 are the
        // four directions.
        if ((action & 128) != 0) {
            toggleOverlay();
        } else if ((action & 16) != 0) {
            fireAtCursor();
        } else if ((action & 15) != 0) {
            moveCursor(action);
        }
        return true;
    }

    /** Moves the cursor again while a direction is held. */
    public static boolean repeatGameKey() {
        // Uses the held key state, not the last action, and only on the game screen with no popup
        // or soft key menu over it.
        if (GameCanvas.mode != 4 || GameCanvas.hasPopup() || softKeyMenuOpen || (GameCanvas.keyState & 15) == 0) {
            return false;
        }
        moveCursor(GameCanvas.keyState);
        return true;
    }

    /** A map tap moves the cursor there; a tap on the cursor acts as fire. */
    public static void tapGame(int i) {
        if (GameCanvas.overlayVisible) {
            toggleOverlay();
            return;
        }
        int y = i / GameCanvas.screenWidth - GameCanvas.contentTop;
        if (y < 0 || y >= mapViewHeight()) {
            return;
        }
        showHint = false;
        // Columns past the map's width snap to the last column.
        int tx = Math.min(Unit.MAP_WIDTH - 1, i % GameCanvas.screenWidth / TILE);
        // Adds scrollPos to turn the screen row into a map pixel row.
        int ty = Math.min(Unit.MAP_HEIGHT - 1, (y + scrollPos) / TILE);
        if (tx == cursorX && ty == cursorY) {
            fireAtCursor();
            return;
        }
        cursorX = tx;
        cursorY = ty;
        followCursor();
    }

    public static boolean isGameBusy() {
        return GameCanvas.overlayVisible;
    }

    public static void setGameSoftKeys() {
        setSoftKeys(13 << 16 | 10);
    }

    /** Left soft opens the actions panel, right soft the soft key menu (Pause, Overlay). */
    public static boolean keyGameControls(int i) {
        if (softKeyMenuOpen) {
            int action = GameCanvas.gameAction;
            // While the menu is open: right closes it; left or fire runs the focused row; up or
            // down each move the focus forward by one. With two rows, either key switches rows.
            if (i == rightSoftKey) {
                softKeyMenuOpen = false;
            } else if (i == leftSoftKey || (action & 16) != 0) {
                softKeyMenuOpen = false;
                if (softKeyMenuFocus == 0) {
                    GameCanvas.openScreen(PAUSE_MENU);
                } else {
                    GameCanvas.toggleOverlay();
                }
            } else if ((action & 12) != 0) {
                softKeyMenuFocus = (softKeyMenuFocus + 1) % softKeyMenu.length;
            }
            // Refreshes the soft keys on every key while the menu is open, whether or not it
            // closed.
            GameCanvas.refreshSoftKeys();
            return true;
        }
        if (i == leftSoftKey) {
            openPanel(Unit.getRegionAt(cursorX, cursorY));
            return true;
        }
        if (i == rightSoftKey) {
            softKeyMenuOpen = true;
            softKeyMenuFocus = 0;
            GameCanvas.refreshSoftKeys();
            return true;
        }
        return false;
    }

    public static boolean tapGameControls(int i) {
        // While the overlay shows, taps are left for tapGame, which hides it.
        if (isGameBusy()) {
            return false;
        }
        int key = tapSoftKey(i);
        if (key != 0) {
            return keyGameControls(key);
        }
        if (!softKeyMenuOpen) {
            return false;
        }
        // The -1 matches rows drawn a pixel below the box top. The row height is lineHeight() + 4,
        // as in drawSoftKeys.
        int row = (i / GameCanvas.screenWidth - softKeyMenuTop() - 1) / (lineHeight() + 4);
        if (i % GameCanvas.screenWidth >= GameCanvas.screenWidth / 2 && row >= 0 && row < softKeyMenu.length) {
            softKeyMenuFocus = row;
            return keyGameControls(leftSoftKey);
        }
        // A tap outside the menu's rows closes it and is taken.
        softKeyMenuOpen = false;
        GameCanvas.refreshSoftKeys();
        return true;
    }

    public static void showSoftKeyMenu() {
        // Left label 11, right label 16.
        setSoftKeys(11 << 16 | 16);
    }

    // ---- Region dialog

    public static boolean isDialogShown() {
        return Unit.activeDialog != null;
    }

    /** The dialog has the keys, taps and soft keys while no popup shows above it. */
    public static boolean dialogOnTop() {
        return isDialogShown() && activePopup == null;
    }

    public static void closeDialog() {
        Unit.activeDialog = null;
        GameCanvas.refreshSoftKeys();
    }

    public static void drawDialog(Graphics g) {
        String[] d = Unit.activeDialog;
        if (d == null) {
            return;
        }
        int lh = lineHeight();
        int y = GameCanvas.contentTop + 4;
        // Room for the title and the lines, capped to the content height less an 8 pixel margin.
        int h = Math.min((d.length + 1) * lh + 10, GameCanvas.contentHeight - 8);
        int w = GameCanvas.screenWidth - 16;
        drawBox(g, 8, y, w, h);
        saveClip(g);
        GameCanvas.drawScrollingText(g, d[0], 1, GameCanvas.centerX, y + 4, w - 8, true);
        restoreClip(g);
        // Intersects the restored clip with the box, so lines beyond a capped height do not spill
        // below it.
        g.clipRect(8, y, w, h - 4);
        g.setColor(0xffffff);
        // d[0] is the title. Line k is drawn k rows down, so the first line sits one row under the
        // title.
        for (int k = 1; k < d.length; k++) {
            BitmapFont.smallFont.drawText(g, fitText(d[k], BitmapFont.smallFont, w - 12), 14, y + 6 + k * lh, 20);
        }
        endClip(g);
    }

    /** Next walks the region's orders, closing the dialog when none is left; Close closes. */
    public static boolean keyDialog(int i) {
        if (!dialogOnTop()) {
            return false;
        }
        if (i == rightSoftKey) {
            // The right soft key always closes the dialog. Keys other than soft keys and fire are
            // taken with no effect.
            closeDialog();
        } else if (i == leftSoftKey || (GameCanvas.gameAction & 16) != 0) {
            Region r = Unit.selectedRegion;
            // A negative cursor is set to -4 before advancing. A cursor still negative after
            // advanceCursor closes the dialog. Otherwise the dialog is rebuilt from
            // Unit.dialogLocation.
            if (r.cursor < 0) {
                r.cursor = -4;
            }
            r.advanceCursor();
            if (r.cursor < 0) {
                closeDialog();
            } else {
                Unit.activeDialog = Unit.buildDialog(Unit.dialogLocation);
            }
        }
        return true;
    }

    public static boolean tapDialog(int i) {
        if (!dialogOnTop()) {
            return false;
        }
        // A tap off the soft key corners passes 0 with the game action cleared, so it is taken
        // with no effect.
        return keyDialog(tapSoftKey(i));
    }

    public static boolean setDialogSoftKeys() {
        if (!dialogOnTop()) {
            return false;
        }
        // Left label 14, right label 15.
        setSoftKeys(14 << 16 | 15);
        return true;
    }

    // ---- Region actions panel

    public static boolean isPanelOpen() {
        return panelRegion != null;
    }

    public static void openPanel(Region r) {
        if (r == null) {
            return;
        }
        panelRegion = r;
        panelFocus = 0;
        GameCanvas.clearScrollOffset(3);
        GameCanvas.refreshSoftKeys();
    }

    public static void closePanel() {
        panelRegion = null;
        textInput = null;
        altDigits = false;
        GameCanvas.refreshSoftKeys();
    }

    public static int panelTop() {
        // Seven rows of lineHeight() + 2 plus 8 pixels of padding, sitting on the bottom of the
        // content area.
        return GameCanvas.contentTop + GameCanvas.contentHeight - 7 * (lineHeight() + 2) - 8;
    }

    public static void drawPanel(Graphics g) {
        if (!isPanelOpen()) {
            return;
        }
        int lh = lineHeight() + 2;
        int y = panelTop();
        int w = GameCanvas.screenWidth - 16;
        drawBox(g, 8, y, w, 7 * lh + 8);
        saveClip(g);
        for (int k = 0; k < 7; k++) {
            if (k == panelFocus) {
                g.setColor(0x3060a0);
                g.fillRect(10, y + 4 + k * lh, w - 4, lh);
            }
            g.setColor(0xffffff);
            // Row k shows text 50 + k, so the seven item labels are texts 50 to 56.
            GameCanvas.drawScrollingText(g, Unit.getText(50 + k), 3, 16, y + 5 + k * lh, w - 16, k == panelFocus);
            restoreClip(g);
        }
        endClip(g);
    }

    public static void movePanelFocus(int action) {
        // Adding 6 mod 7 steps up by one: from 0 it wraps to 6. When both bits are set, down wins.
        panelFocus = (panelFocus + ((action & 8) != 0 ? 1 : 6)) % 7;
        GameCanvas.clearScrollOffset(3);
    }

    /** The panel takes keys and taps while nothing shows above it. */
    public static boolean panelOnTop() {
        // The quantity input and popups draw over the panel and take its input first.
        return isPanelOpen() && activePopup == null && textInput == null;
    }

    public static boolean keyPanel(int i) {
        if (!panelOnTop()) {
            return false;
        }
        int action = GameCanvas.gameAction;
        if (i == rightSoftKey) {
            closePanel();
        } else if (i == leftSoftKey || (action & 16) != 0) {
            selectPanelItem(panelFocus);
        } else if ((action & 12) != 0) {
            movePanelFocus(action);
        }
        return true;
    }

    public static boolean tapPanel(int i) {
        if (!panelOnTop()) {
            return false;
        }
        int key = tapSoftKey(i);
        if (key != 0) {
            return keyPanel(key);
        }
        // Row height and the 4 pixel inset match drawPanel. Taps outside the rows are still taken.
        int row = (i / GameCanvas.screenWidth - panelTop() - 4) / (lineHeight() + 2);
        if (row >= 0 && row < 7) {
            panelFocus = row;
            selectPanelItem(row);
        }
        return true;
    }

    /** Moves the focus again while up or down is held. */
    public static boolean repeatPanelKey() {
        if (!panelOnTop() || (GameCanvas.keyState & 12) == 0) {
            return false;
        }
        movePanelFocus(GameCanvas.keyState);
        return true;
    }

    public static boolean setPanelSoftKeys() {
        if (!isPanelOpen() || activePopup != null) {
            return false;
        }
        // While the input is open the labels are 12 and 17; otherwise 11 and 16.
        setSoftKeys(textInput != null ? 12 << 16 | 17 : 11 << 16 | 16);
        return true;
    }

    /** Build one of the four unit types, Remove unit, Order, or Clear orders. */
    public static void selectPanelItem(int item) {
        Region r = panelRegion;
        if (item < 4) {
            // Items 0 to 3 build a unit of that type when its slot is free. On failure the unit,
            // which may be null, is passed to destroyUnit and popup 57 shows.
            Unit u = r.isSlotFree(item) ? Unit.createUnit(item) : null;
            if (u == null || !placeUnit(r, u)) {
                Unit.destroyUnit(u);
                openPopup(57);
                return;
            }
            r.addUnit(u);
        } else if (item < 6 && r.units.length == 0) {
            openPopup(58);
            return;
        } else if (item == 4) {
            // Picks the unit nearest the cursor by Manhattan distance in tiles. On a tie the first
            // one stays.
            int nearest = r.units[0].id;
            int best = Integer.MAX_VALUE;
            for (int k = 0; k < r.units.length; k++) {
                int d = Math.abs(r.units[k].tileX - cursorX) + Math.abs(r.units[k].tileY - cursorY);
                if (d < best) {
                    best = d;
                    nearest = r.units[k].id;
                }
            }
            Unit u = r.units[r.indexOfUnit(nearest)];
            r.removeUnit(u);
            Unit.destroyUnit(u);
        } else if (item == 5) {
            // Opens the quantity input and returns, so the panel stays open under it.
            textInput = "";
            altDigits = true;
            GameCanvas.refreshSoftKeys();
            return;
        } else {
            // Item 6 clears the region's orders.
            r.resetFlags();
        }
        // Build, remove and clear close the panel when they finish.
        closePanel();
    }

    /** Puts the unit on a tile of the region with no object, unit or site; false when none is free. */
    public static boolean placeUnit(Region r, Unit u) {
        int w = r.maxX - r.minX + 1;
        int count = w * (r.maxY - r.minY + 1);
        // Starts at a random tile and walks all tiles with wrap-around. For w 4 and 12 tiles with
        // start 10, n = 0 tests minX+2, minY+2 and n = 2 wraps to minX, minY.
        int start = GameCanvas.randomInt(count);
        search:
        for (int n = 0; n < count; n++) {
            int x = r.minX + (start + n) % count % w;
            int y = r.minY + (start + n) % count / w;
            if (Unit.getTileObject(x, y) != 0) {
                continue;
            }
            for (int k = 0; k < Unit.list.length; k++) {
                // A tile holding another unit is skipped. The unit being placed is ignored, since
                // it may already be in the list.
                if (Unit.list[k] != u && Unit.list[k].tileX == x && Unit.list[k].tileY == y) {
                    continue search;
                }
            }
            // The target is set equal to the position, so updateActors picks a new walk target on
            // the next tick.
            u.setPosition(u.targetX = (x << 8) + 128, u.targetY = (y << 8) + 128);
            return true;
        }
        return false;
    }

    // ---- Order quantity input

    public static void drawTextInput(Graphics g) {
        if (textInput == null) {
            return;
        }
        int lh = lineHeight();
        int y = GameCanvas.centerY - lh - 6;
        drawBox(g, 20, y, GameCanvas.screenWidth - 40, 2 * lh + 12);
        g.setColor(0xffffff);
        BitmapFont.smallFont.drawText(g, Unit.getText(33), GameCanvas.centerX, y + 4, 17);
        // The trailing underscore blinks as a cursor.
        BitmapFont.smallFont.drawText(g, textInput + (GameCanvas.blinkOn ? "_" : " "), GameCanvas.centerX, y + 6 + lh, 17);
    }

    /** Digits append (two at most); OK writes the order when a number is typed; Delete deletes or cancels. */
    public static boolean keyTextInput(int i) {
        if (textInput == null) {
            return false;
        }
        // KEY_NUM0 to KEY_NUM9 are the character codes of '0' to '9', so the cast appends the
        // digit. Two digits keep the quantity at 0 to 99, within a byte.
        if (i >= Canvas.KEY_NUM0 && i <= Canvas.KEY_NUM9) {
            if (textInput.length() < 2) {
                textInput += (char) i;
            }
        } else if (i == rightSoftKey) {
            // Delete on an empty input closes the panel and the input together.
            if (textInput.length() == 0) {
                closePanel();
            } else {
                textInput = textInput.substring(0, textInput.length() - 1);
            }
        } else if ((i == leftSoftKey || (GameCanvas.gameAction & 16) != 0) && textInput.length() > 0) {
            Region r = panelRegion;
            int quantity = Integer.parseInt(textInput);
            // The panel closes before the write, so it is closed whether or not a free slot is
            // found.
            closePanel();
            // Slots come in groups of four, and a group whose first byte is 0 is free. The first
            // free group gets the first unit's id and the quantity.
            for (int k = 0; k < r.slots.length; k += 4) {
                if (r.slots[k] == 0) {
                    r.slots[k] = (byte) r.units[0].id;
                    r.slots[k + 1] = 0;
                    r.slots[k + 2] = 1;
                    r.slots[k + 3] = (byte) quantity;
                    r.recalcUpkeep();
                    return true;
                }
            }
            // Every group is in use, so popup 59 shows instead.
            openPopup(59);
        }
        return true;
    }

    public static boolean tapTextInput(int i) {
        if (textInput == null) {
            return false;
        }
        // Digit keys cannot come from a tap. Taps work only on the soft key corners, and others
        // are taken with no effect.
        return keyTextInput(tapSoftKey(i));
    }
}
