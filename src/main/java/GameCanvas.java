/*
 * Runs the game's thread, input and screen output on a full-screen MIDP canvas, and hands each
 * task to Game according to a numeric mode. Mode 2 uses Game's title calls, 3 its menu calls, 4
 * its game calls and 6 its extra-screen calls. startGame creates the canvas and a thread; run
 * loads resources, enters mode 2, creates the back and transition buffers and passes control to
 * Game.mainLoop. Key and pointer events are queued to Game. handleKeyAction and handleTap send
 * them first to any dialog, panel, popup or text input, then to the current mode. updateGame
 * advances one frame and calls drawAndWait, which renders to the back buffer and waits until paint
 * has copied it; paintState 1 means ready, 2 presenting and 0 idle. Every method compares a check
 * seed with an Integrity.values entry and returns early when they differ.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * startGame passes it to Display.getDisplay and run calls notifyDestroyed on it, so it must be
     * set before startGame.
     */
    public static Midlet midlet;
    public static int paintState;
    /**
     * updateGame skips drawing while this is above 0 and lowers it by one on each skipped frame.
     */
    public static int pendingTicks;
    public static boolean overlayVisible;
    public static GameCanvas canvas;
    public static Display display;
    public static long startTime;
    public static long elapsedTime;
    public static long lastActionTime;
    public static int repeatDelay;
    public static boolean suspended;
    public static int frameCount;
    public static long lastKeyTime;
    public static Thread gameThread;
    /**
     * Holds two ints per scroll slot, the frame when scrolling began and how far the text
     * overflows. With 8 ints, only slots 0 to 3 are valid.
     */
    public static int[] scrollOffsets;
    public static int lastKey;
    public static int gameAction;
    /**
     * Bitwise OR of the mapKeyToAction bits of every key currently held.
     */
    public static int keyState;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX; // Screen center X
    public static int centerY; // Screen center Y
    public static boolean blinkOn;
    public static int contentTop;
    public static int contentHeight;

    public static Image backBuffer, transitionBuffer;
    public static Graphics backBufferGraphics, transitionGraphics;

    public static int mode;
    public static int previousMode;

    /**
     * Frames left in a transition; renderFrame lowers it by one per frame until it reaches 0.
     */
    public static byte fadeTimer;

    // Values compared against Integrity.values before each method runs
    public static int checkSeedP = 16019;
    public static int checkSeedQ = 50987;
    public static int checkSeedR = 4847;
    public static int checkSeedS = 17918;
    public static int checkSeedT = 597;
    public static int checkSeedU = 56826;

    static {
        mode = 0;
        previousMode = 0;
        // Seeded with the current time, so randomInt sequences differ between runs.
        random = new Random(System.currentTimeMillis());
        suspended = false;
    }

    /**
     * previousMode is recorded before the switch. The timer is reset, so the blink phase and
     * animation frame restart. Soft keys are refreshed last so they match the new mode and the
     * cleared state.
     */
    public static void setMode(int newMode) {
        if (checkSeedU != Integrity.values[13]) {
            return;
        }
        previousMode = mode;
        mode = newMode;
        resetTimer();
        Game.screenData = null;
        if (mode == 2) {
            Game.initTitle();
        }
        if (mode == 3) {
            Game.menuScroll = 0;
            Game.showHint = false;
            Game.menuOffset = 0;
            // Popup 44 opens on entering the menu with item 120 focused, unless the menu was
            // entered from mode 2.
            if (previousMode != 2 && Game.getMenuItemId(Game.menuFocus) == 120) {
                Game.openPopup(44);
            }
        } else {
            // Any mode other than 3 stops sound.
            Game.stopSound();
        }
        if (mode == 6) {
            Game.initExtraScreen();
        }
        if (mode > 2) {
            Game.resetPointer();
        }
        refreshSoftKeys();
    }

    public static void openScreen(int screen) {
        if (checkSeedP != Integrity.values[8]) {
            return;
        }
        // The menu is opened before setMode(3), so setMode's mode-3 check reads Game.menuFocus for
        // the new menu.
        Game.openMenu(screen, true);
        setMode(3);
    }

    /**
     * Called by the platform when the canvas becomes visible.
     */
    public void showNotify() {
        if (checkSeedS != Integrity.values[11]) {
            return;
        }
        resume();
    }

    /**
     * Called by the platform when the canvas is hidden.
     */
    public void hideNotify() {
        if (checkSeedR != Integrity.values[10]) {
            return;
        }
        suspendGame();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (checkSeedU != Integrity.values[13]) {
            return;
        }
    }

    /**
     * A zero start frame makes the next drawScrollingText call for this slot measure the text and
     * restart its timing. index must be 0 to 3.
     */
    public static void clearScrollOffset(int index) {
        if (checkSeedS != Integrity.values[11]) {
            return;
        }
        if (scrollOffsets != null) {
            scrollOffsets[index * 2] = 0;
        }
    }

    public static void drawScrollingText(Graphics g, String text, int index, int x, int y, int width, boolean scroll) {
        if (checkSeedR != Integrity.values[10]) {
            return;
        }
        if (scroll) {
            if (scrollOffsets == null) {
                scrollOffsets = new int[8];
            }
            int i = index * 2;
            // The first call for a slot stores the current frame and the text width minus the area
            // width. Slots 0 and 1 measure with largeFont, and slots 2 and 3 with smallFont.
            if (scrollOffsets[i] == 0) {
                scrollOffsets[i] = frameCount;
                scrollOffsets[i + 1] = (index < 2 ? BitmapFont.largeFont : BitmapFont.smallFont).measureString(text) - width;
            }
            int offset = 0;
            int maxScroll = scrollOffsets[i + 1];
            if (maxScroll > 0) {
                maxScroll++;
                int totalScrollDistance = 7 + maxScroll; // includes a 7-frame pause
                int cycleTime = totalScrollDistance * 2; // Full cycle (there and back)
                // Example: an overflow of 20 gives maxScroll 21, a distance of 28 and a 56-frame
                // cycle. Frames 0 to 6 hold at offset 0, and frames 7 to 27 scroll to 20. Frames
                // 28 to 35 hold at 21, and frames 36 to 55 scroll back from 20 to 1.
                int currentFrameInCycle = (frameCount - scrollOffsets[i]) % cycleTime;

                if (currentFrameInCycle < totalScrollDistance) {
                    // Scrolling forward after the pause
                    offset = Math.max(currentFrameInCycle - 7, 0);
                } else {
                    // Scrolling back
                    offset = Math.min(cycleTime - currentFrameInCycle, maxScroll);
                }
            }

            if (index < 2) {
                int textWidth = BitmapFont.largeFont.measureString(text);
                int startX;
                // Large text that fits is centered on x. Otherwise it starts half the width left
                // of x, so x is the middle of the area in both cases.
                if (textWidth < width) {
                    // Text fits: center it
                    startX = x - textWidth / 2;
                } else {
                    // Text is wider: start at the left edge of the area
                    startX = x - width / 2;
                }

                // The clip covers the whole area width from the top of the screen down to a fixed
                // 220 pixels.
                g.setClip(startX, 0, width, 220); // Clipping
                int drawX = startX - offset;
                g.setColor(2445952);
                // The shadow is drawn one pixel right and down, then the gradient text is drawn on
                // top of it. Anchor 20 is TOP | LEFT.
                BitmapFont.largeFont.drawText(g, text, drawX + 1, y + 1, 20); // Shadow
                BitmapFont.largeFont.drawGradientText(g, text, drawX, y, 16761674, 16776179, 20); // Gradient
                return;
            }
            // The clip starts 3 pixels left of x and is one small-font line high.
            g.setClip(x - 3, y, width + 3, BitmapFont.smallFont.getLineHeight()); // Clipping
            BitmapFont.smallFont.drawText(g, text, x - offset, y, 20);
            return;
        }
        // Static text fitted to the width
        BitmapFont.smallFont.drawText(g, Game.fitText(text, BitmapFont.smallFont, width), x, y, 20);
    }

    /**
     * Checks run in priority order: an open soft-key menu first, then any dialog, panel or popup
     * setter that returns true, and only then the current mode. In mode 4 the game soft keys are
     * set only while Game.isGameBusy returns false.
     */
    public static void refreshSoftKeys() {
        if (checkSeedU != Integrity.values[13]) {
            return;
        }
        if (Game.softKeyMenu != null && Game.softKeyMenuOpen) {
            Game.showSoftKeyMenu();
            return;
        }
        if (Game.setDialogSoftKeys() || Game.setPanelSoftKeys() || Game.setPopupSoftKeys()) {
            return;
        }
        if (mode == 0) {
            Game.setSoftKeys(0);
        }
        if (mode == 1) {
            Game.setSoftKeys(16);
        }
        if (mode == 2) {
            Game.setTitleSoftKeys();
        }
        if (mode == 3) {
            Game.setMenuSoftKeys();
        }
        if (mode == 4 && !Game.isGameBusy()) {
            Game.setGameSoftKeys();
        }
        if (mode == 6) {
            Game.setExtraSoftKeys();
        }
    }

    /**
     * paint calls this on its first run. Example: a width of 175 gives centerX 87.
     */
    public final void updateSize() {
        if (checkSeedT != Integrity.values[12]) {
            return;
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    public static void stopGame() {
        if (checkSeedU != Integrity.values[13]) {
            return;
        }
        // With gameThread null, the next startGame builds a new canvas and thread instead of
        // resuming.
        gameThread = null;
        if (mode == 4) {
            Game.onGameStopped();
        }
    }

    public static void resetTimer() {
        if (checkSeedQ != Integrity.values[9]) {
            return;
        }
        startTime = System.currentTimeMillis();
        elapsedTime = 0L;
    }

    /**
     * Setting suspended makes updateGame skip frames until resume runs. In mode 4 with nothing
     * shown over the game, menu screen 121 opens through openScreen, which also switches to mode
     * 3.
     */
    public static void suspendGame() {
        if (checkSeedT != Integrity.values[12]) {
            return;
        }
        suspended = true;
        Game.stopSound();
        if (mode == 4 && !hasPopup()) {
            openScreen(121);
        }
        Game.resetPointer();
    }

    /* Returns true if a panel, dialog, popup or text input is shown. */
    public static boolean hasPopup() {
        if (checkSeedS != Integrity.values[11]) {
            return false;
        }
        return Game.isPanelOpen() || Game.isDialogShown() || Game.activePopup != null || Game.textInput != null;
    }

    /**
     * The first call gets the Display, shows a new full-screen canvas and starts its thread. Later
     * calls resume while gameThread is still set. launchTime is updated on every call.
     */
    public static void startGame() {
        if (checkSeedS != Integrity.values[11]) {
            return;
        }
        if (gameThread == null) {
            display = Display.getDisplay(midlet);
            display.setCurrent(canvas = new GameCanvas(0));
            gameThread = new Thread(canvas);
            gameThread.start();
        } else {
            resume();
        }
        Game.launchTime = System.currentTimeMillis();
    }

    public static void releaseKey(int key) {
        if (checkSeedP != Integrity.values[8]) {
            return;
        }
        // Clearing lastKey stops repeatKey from repeating.
        gameAction = lastKey = 0;
        if (key == 0) {
            keyState = 0;
        } else {
            // Only the released key's action bits are cleared. Example: releasing KEY_NUM7 clears
            // bits 1 and 8 and leaves any other held direction set.
            keyState &= ~mapKeyToAction(key);
        }
        Game.onKeyReleased(key);
    }

    public static void clearInput() {
        if (checkSeedP != Integrity.values[8]) {
            return;
        }
        lastKey = -1;
        gameAction = 0;
        keyState = 0;
        Game.resetPointer();
    }

    /**
     * Bits are 1 left, 2 right, 4 up, 8 down, 16 fire, 32 star, 64 zero and 128 pound. The corner
     * digits combine two directions: 1 gives up+left (5), 3 gives up+right (6), 7 gives left+down
     * (9) and 9 gives right+down (10). Digits are tested before getGameAction, so their mapping
     * does not depend on the device.
     */
    public static int mapKeyToAction(int i) {
        if (checkSeedR != Integrity.values[10]) {
            return 0;
        }
        if (i == KEY_NUM1) {
            return 5;
        }
        if (i == KEY_NUM2) {
            return 4;
        }
        if (i == KEY_NUM3) {
            return 6;
        }
        if (i == KEY_NUM4) {
            return 1;
        }
        if (i == KEY_NUM5) {
            return 16;
        }
        if (i == KEY_NUM6) {
            return 2;
        }
        if (i == KEY_NUM7) {
            return 9;
        }
        if (i == KEY_NUM8) {
            return 8;
        }
        if (i == KEY_NUM9) {
            return 10;
        }
        if (i == KEY_STAR) {
            return 32;
        }
        if (i == KEY_NUM0) {
            return 64;
        }
        if (i == KEY_POUND) {
            return 128;
        }
        // Any exception from getGameAction, for example on an unknown key code, falls through to
        // 0.
        try {
            int gameAction = canvas.getGameAction(i);
            if (gameAction == RIGHT) {
                return 2;
            }
            if (gameAction == UP) {
                return 4;
            }
            if (gameAction == LEFT) {
                return 1;
            }
            if (gameAction == DOWN) {
                return 8;
            }
            if (gameAction == FIRE && i != KEY_NUM0) {
                return 16;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    public static int randomInt(int bound) {
        if (checkSeedP != Integrity.values[8]) {
            return 0;
        }
        if (bound > 0) {
            // The remainder lies strictly between -bound and bound, so its absolute value is 0 to
            // bound-1. Example: nextInt -17 with bound 5 gives -2, then 2.
            return Math.abs(random.nextInt() % bound);
        }
        return 0;
    }

    /**
     * Events are only queued here with type 0 for a press; Game handles them later.
     */
    public void keyPressed(int keyCode) {
        if (checkSeedP != Integrity.values[8]) {
            return;
        }
        Game.queueKeyEvent(0, keyCode);
    }

    /**
     * Example: with screenWidth 240, a tap at (10, 3) is queued as 730.
     */
    public void pointerPressed(int x, int y) {
        if (checkSeedR != Integrity.values[10]) {
            return;
        }
        // Taps are queued as type 2 with the position packed as y * screenWidth + x.
        Game.queueKeyEvent(2, y * screenWidth + x);
    }

    /**
     * Queued with type 1 for a release.
     */
    public void keyReleased(int keyCode) {
        if (checkSeedR != Integrity.values[10]) {
            return;
        }
        Game.queueKeyEvent(1, keyCode);
    }

    public static void handleKeyAction(int i) {
        if (checkSeedT != Integrity.values[12]) {
            return;
        }
        // repeatDelay 500 delays the first repeat by half a second; repeatKey then lowers it to
        // 100.
        lastKeyTime = lastActionTime = System.currentTimeMillis();
        repeatDelay = 500;
        lastKey = i;
        gameAction = mapKeyToAction(i);
        // The key is added to keyState before the altDigits check, so a held digit stays in
        // keyState even when its gameAction is cleared.
        keyState |= gameAction;
        if (Game.altDigits && i >= KEY_NUM0 && i <= KEY_NUM9) {
            gameAction = 0;
        }
        Game.onKeyPressed(i);
        // Dialog, panel, popup and text input are asked in that order, and the first that returns
        // true consumes the key. In mode 4 the game controls get the key only when Game.keyGame
        // returns false.
        if (!(Game.keyDialog(i) || Game.keyPanel(i) || Game.keyPopup(i) || Game.keyTextInput(i))) {
            if (mode == 2) {
                Game.keyTitle(i);
            } else if (mode == 3) {
                Game.keyMenu(i);
            } else if (mode == 4) {
                if (!Game.keyGame(i)) {
                    Game.keyGameControls(i);
                }
            } else if (mode == 6) {
                Game.keyExtraScreen(i);
            }
        }
    }

    public void run() {
        if (checkSeedU != Integrity.values[13]) {
            return;
        }
        Game.initDevice();
        Game.loadSettings();
        BitmapFont.initFonts();
        Game.loadTexts();
        Game.loadImages();
        Game.initSound();
        Game.initMenus();
        Game.softKeyIds = new int[2];
        // -1 marks both soft keys and the pressed soft key as none.
        Game.softKeyIds[0] = Game.softKeyIds[1] = -1;
        Game.pressedSoftKey = -1;
        Game.initState();

        // This makes paint run at least once. Its first call fills screenWidth and screenHeight
        // through updateSize, which the buffers below are sized from.
        drawAndWait();

        gameAction = 0;
        Game.showMessage(null);
        Game.prepareTitle();
        setMode(2);
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backBufferGraphics = backBuffer.getGraphics();
        transitionBuffer = Image.createImage(screenWidth, screenHeight);
        transitionGraphics = transitionBuffer.getGraphics();
        System.gc();
        // mainLoop blocks until the game ends; sound is then stopped, Game is shut down and the
        // MIDlet is destroyed.
        Game.mainLoop();
        Game.stopSound();
        Game.shutdown();
        midlet.notifyDestroyed();
    }

    public static void renderFrame(Graphics g) {
        if (checkSeedU != Integrity.values[13]) {
            return;
        }
        // elapsedTime is measured from the last resetTimer call, which setMode makes on every mode
        // change.
        elapsedTime = System.currentTimeMillis() - startTime;

        // Blinks on for the first half of every second
        blinkOn = (elapsedTime % 1000L) < 500L;

        // Area between the top and bottom bars
        Graphics drawGraphics = g;
        contentTop = Game.getTopBarHeight() + 1;
        // Example: screen height 320, top bar 20 and bottom bar 30 give contentTop 21 and
        // contentHeight 268.
        contentHeight = screenHeight - contentTop - Game.getBottomBarHeight() - 1;
        boolean dialogOrPopupShown = Game.isDialogShown() || Game.activePopup != null;
        // While a dialog or popup is shown without a panel, the mode screen is not redrawn. During
        // a transition it goes to transitionGraphics instead of the screen.
        if (dialogOrPopupShown && !Game.isPanelOpen()) {
            drawGraphics = null;
            // While a transition runs, draw the screen to the transition buffer
            if (fadeTimer > 0) {
                drawGraphics = transitionGraphics;
            }
        }

        if (drawGraphics != null) {
            switch (mode) {
                case 2:
                case 1:
                    Game.drawTitle(drawGraphics);
                    break;
                case 3:
                    drawMenuBackground(drawGraphics);
                    if (Game.activePopup == null) {
                        Game.drawMenu(drawGraphics);
                    }
                    break;
                case 4:
                    Game.drawGame(drawGraphics);
                    if (Game.showHint && blinkOn) {
                        Game.drawSprite(drawGraphics, 27, centerX, 46);
                    }
                    Game.drawHud(drawGraphics);
                    Game.drawGameOverlay(drawGraphics);
                    break;
                case 6:
                    Game.drawExtraScreen(drawGraphics);
                    break;
            }
        }

        // These layers are drawn on g after the mode screen in this fixed order, so later ones
        // paint over earlier ones.
        Game.drawBackground(g);
        Game.drawDialog(g);
        Game.drawPanel(g);
        Game.drawPopup(g);
        Game.drawTextInput(g);
        Game.drawNotices(g);
        if (mode > 2) {
            Game.drawStatusBar(g);
        }

        Game.drawSoftKeys(g);

        if (fadeTimer > 0) {
            fadeTimer--;
        }
    }

    public static void drawMenuBackground(Graphics g) {
        if (checkSeedQ != Integrity.values[9]) {
            return;
        }
        Game.drawBackground(g);
        // Image 5 is drawn at (0, 9) with anchor TOP | LEFT.
        g.drawImage(Game.getImage(5), 0, 9, 20);
    }

    public static void drawAndWait() {
        if (checkSeedU != Integrity.values[13]) {
            return;
        }
        try {
            paintState = 1;
            renderFrame(backBufferGraphics);
            canvas.repaint();
            canvas.serviceRepaints();
            // While paint has not set paintState back to 0, the thread yields and asks for another
            // repaint every 100 ms. Only paint or resume end the wait, and any exception leaves
            // the method.
            long spinEnd = System.currentTimeMillis() + 100L;
            while (paintState != 0) {
                Thread.yield();
                if (System.currentTimeMillis() > spinEnd) {
                    canvas.repaint();
                    spinEnd = System.currentTimeMillis() + 100L;
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void repeatKey() {
        if (checkSeedQ != Integrity.values[9]) {
            return;
        }
        // A lastKey of 0 means no key is held.
        if (lastKey == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first repeat comes 500 ms after the press, and later repeats come every 100 ms until
        // the key is released.
        if (now - lastActionTime < repeatDelay) {
            return;
        }
        lastActionTime = now;
        repeatDelay = 100;
        // The panel gets the repeat first; the game gets it only when the panel returns false.
        if (!Game.repeatPanelKey()) {
            Game.repeatGameKey();
        }
    }

    public static boolean handleTap(int i) {
        if (checkSeedT != Integrity.values[12]) {
            return false;
        }
        // Negative values are ignored and return false.
        if (i < 0) {
            return false;
        }

        if (!(Game.tapDialog(i) || Game.tapPanel(i) || Game.tapPopup(i) || Game.tapTextInput(i))) {
            int tapMode = mode;
            if (tapMode == 2) {
                Game.tapTitle(i);
            }
            if (tapMode == 3) {
                Game.tapMenu(i);
            }
            // In mode 4 the game controls get the tap first, and Game.tapGame runs only when they
            // return false.
            if (tapMode == 4 && !Game.tapGameControls(i)) {
                Game.tapGame(i);
            }
            if (tapMode == 6) {
                Game.tapExtraScreen(i);
            }
        }
        // Input is cleared after every tap that is not negative, whichever handler took it.
        clearInput();
        return true;
    }

    // Game logic and drawing in one method
    public static void updateGame() {
        if (checkSeedQ != Integrity.values[9]) {
            return;
        }

        // If suspended game - do not update state of game
        if (suspended) {
            return;
        }

        try {
            repeatKey();
            frameCount++;
            Game.updateKeys();
            Game.updateMessages();
            // Update animation frame
            if ((Game.animationActive != 0) && (Game.animationFrames != 0)) {
                // Whole seconds of elapsedTime wrap around the frame count. Example: elapsedTime
                // 7400 with 3 frames gives frame 1.
                Game.animationFrame = (int) ((elapsedTime / 1000L) % Game.animationFrames);
            }
            switch (mode) {
                case 2:
                    Game.updateTitle();
                    break;
                case 4:
                    Game.updateGameLogic();
                    Game.updateActors();
                    Game.updateEffects();
                    // Game.sendEvent(4, 0) runs once every 10 frames while in mode 4.
                    if ((frameCount % 10) == 0) {
                        Game.sendEvent(4, 0);
                    }
                    break;
                case 6:
                    Game.updateExtraScreen();
                    break;
            }
            // Move the scroll position halfway toward its target
            if (Game.scrollPos != Game.scrollTarget) {
                // Integer division makes the step 0 when the gap is 1 in either direction, so the
                // position then snaps to the target. Example: from 0 toward 9 the position goes 4,
                // 6, 7, 8, 9.
                int step = (Game.scrollTarget - Game.scrollPos) / 2;
                if (step == 0) {
                    Game.scrollPos = Game.scrollTarget;
                } else {
                    Game.scrollPos += step;
                }
            }
            Game.postUpdate();
            // Skip drawing while pending ticks remain
            if (pendingTicks <= 0) {
                drawAndWait();
            } else {
                pendingTicks--;
            }
        } catch (Throwable ignored) {
            // Errors in a frame are ignored so the loop keeps running
        }
    }

    public static void resume() {
        if (checkSeedT != Integrity.values[12]) {
            return;
        }
        // Key 0 clears every held key bit, so a key held while the canvas was hidden does not stay
        // pressed.
        releaseKey(0);
        Game.resetPointer();
        Game.stopSound();
        if (mode == 3) {
            if (Game.getMenuItemId(Game.menuFocus) == 120 && !hasPopup()) {
                Game.openPopup(44);
            }
        }
        if (mode == 6) {
            Game.resumeExtraScreen();
        }
        suspended = false;
        refreshSoftKeys();
        // Setting paintState to 0 ends any drawAndWait spin left waiting while the canvas was
        // hidden.
        paintState = 0;
    }

    /**
     * Paints the offscreen buffer, or the overlay sprite when the overlay is on.
     * Only paints when drawAndWait() has marked a frame as ready.
     */
    public void paint(Graphics g) {
        if (checkSeedU != Integrity.values[13]) {
            return;
        }
        try {
            // First paint: screen size not known yet
            if (screenWidth == 0) {
                g.setColor(16777215);
                g.fillRect(0, 0, 1, 1);
                canvas.updateSize();
            }

            // Only proceed when a frame is ready
            if (paintState != 1) {
                return;
            }
            // Mark as presenting
            paintState = 2;

            if (overlayVisible) {
                // While the overlay is on, sprite 112 is drawn at the screen center instead of the
                // back buffer.
                Game.drawSprite(g, 112, centerX, centerY);
                paintState = 0; // Reset state and exit.
                return;
            }

            g.drawImage(backBuffer, 0, 0, 20);
            g.fillRect(0, 0, 0, 0);
        } catch (Throwable ignored) {
        }
        // The frame has been presented, so set the state back to 'idle'.
        paintState = 0;
    }

    public GameCanvas() {
    }

    public static void pauseGame() {
        if (checkSeedQ != Integrity.values[9]) {
            return;
        }
        // Does the same as suspendGame.
        suspendGame();
    }

    public static void toggleOverlay() {
        if (checkSeedT != Integrity.values[12]) {
            return;
        }
        // While overlayVisible is true, paint shows sprite 112 in place of the back buffer.
        overlayVisible = !overlayVisible;
        if (overlayVisible) {
            drawAndWait(); // Draw the overlay immediately
        }
    }

    public GameCanvas(int screen) {
        this();
        // Full-screen mode, mode 0 and a cleared Game.cachedImage are set up before startGame
        // shows the canvas.
        setFullScreenMode(true);
        mode = 0;
        Game.cachedImage = null;
    }
}
