import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main canvas: key dispatch, screen switching and the main loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Frame delay, ms.
     */
    private static int frameDelayMs = 25;

    /**
     * Main loop thread.
     */
    private volatile Thread loopThread = null;

    /**
     * Current screen id.
     */
    private int screenId;

    /**
     * Config table.
     */
    public static byte[] table;

    /**
     * Set until the first screen is created on the first paint.
     */
    private boolean needsInit = true;

    /**
     * MenuScreen or slotGame -- one is always null.
     */
    private MenuScreen gameScreen = null;

    /**
     * Slot game screen, used for screen id 5.
     */
    private SlotGame slotGame = null;

    /**
     * Time of the current and the previous loop pass.
     */
    private long t,
            /**
             * Time of the current and the previous loop pass.
             */
            paintTimer = 0;

    /**
     * Values from config table offset 0x14 and 0x15.
     */
    public static final int leftSoftKey = readTableByte(20),
            /**
             * Values from config table offset 0x14 and 0x15.
             */
            rightSoftKey = readTableByte(21);

    /**
     * Delay, ms.
     */
    public final static int getFrameDelay() {
        return frameDelayMs;
    }

    /**
     * Read a byte from the config table, loading the table on first use.
     */
    public final static int readTableByte(int offs) {
        // The table loads lazily on first use. The static soft key fields here and the colour
        // coefficients in Sprite call this during class initialization.
        if (table == null) {
            table = AssetStore.loadTable();
        }
        // This returns a signed byte, -128..127. Callers that need 0..255 mask it with 0xFF.
        return table[offs];
    }

    /**
     * Creates a canvas.
     * @param superID initial screen id.
     */
    public GameCanvas(int superID) {
        screenId = superID;
        setFullScreenMode(true);
    }

    private void dispatchKey(boolean pressed, int keyCode) {
        int action;

        try {
            // getGameAction throws IllegalArgumentException for key codes that are not valid. 0 is
            // no game action, so such keys still reach the screen.
            action = getGameAction(keyCode);
        } catch (Exception e) {
            action = 0;
        }

        // After switchScreen at most one screen is non-null, so a key goes to a single screen.
        if (slotGame != null) {

            if (pressed) {
                slotGame.handleKeyPress(keyCode, action);
            } else {
                slotGame.handleKeyRelease(keyCode, action);
            }
        }
        if (gameScreen != null) {
            if (pressed) {
                gameScreen.onKeyDown(keyCode, action);
            } else {
                gameScreen.onKeyUp(keyCode, action);
            }
        }
    }

    /**
     * Set the frame delay.
     * @param delay delay, ms.
     */
    public final static void setFrameDelay(int delay) {
        frameDelayMs = delay;
    }

    /**
     * Switch to a new screen: clear the cache, reset the frame delay and create
     * the slot game for id 5 or a menu screen otherwise.
     * @param screen screen id; 0 keeps the current screen.
     */
    final protected void switchScreen(int screen) {
        if (screen != 0) {
            // References are dropped before System.gc so the old screen can be collected before
            // the new one allocates.
            AssetStore.clearCache();
            slotGame = null;
            gameScreen = null;
            System.gc();
            setFrameDelay(25);
            screenId = screen;
            if (screenId == 5) {
                slotGame = new SlotGame();
            } else {
                gameScreen = new MenuScreen(screenId);
            }
            // Resetting t makes the loop's wait after this paint count from now, so the time spent
            // building the screen does not shorten the next frame.
            t = System.currentTimeMillis();
        }
    }

    protected final void hideNotify() {
        AssetStore.trimMemory();
    }

    protected final void keyPressed(int keyCode) {
        dispatchKey(true, keyCode);
    }

    protected final void keyReleased(int keyCode) {
        dispatchKey(false, keyCode);
    }

    /**
     * Update the current screen, switch screens if it asks for it, then draw.
     */
    protected final void paint(Graphics g) {
        int nextScreen;

        // The first screen is created on the first paint rather than in the constructor.
        if (needsInit) {
            needsInit = false;
            switchScreen(screenId);
        }

        try {
            nextScreen = 0;
            if (gameScreen != null) {
                gameScreen.frameCounter++;
            }
            if (gameScreen != null) {
                nextScreen = gameScreen.getNextAction();
            }
            if (slotGame != null) {
                // When both are set, the slot game's answer wins. 0 keeps the current screen.
                nextScreen = slotGame.getNextScreen();
            }

            // The switch happens before drawing, so a new screen draws in the same paint.
            switchScreen(nextScreen);

            // Exactly one of the two screens is expected to be non-null. Exceptions from updating
            // or drawing are dropped and the frame is skipped.
            if (gameScreen == null) {
                slotGame.paint(g);
            }
            if (slotGame == null) {
                gameScreen.render(g);
            }
        } catch (Exception a) {
        }
    }

    /**
     * Main loop: repaint, then wait for the rest of the frame delay.
     */
    public final void run() {
        try {
            // Assigning a new loopThread ends this loop after its current pass. The field is
            // volatile so the change is seen here.
            while (Thread.currentThread() == loopThread) {
                t = System.currentTimeMillis();

                // clock went back by more than 3 s
                if (paintTimer != 0 && paintTimer - t > 3000) {
                    AssetStore.trimMemory();
                }
                paintTimer = t;

                repaint();
                serviceRepaints();
                // Example: a 25 ms delay with a 10 ms pass waits 15 ms. An overrun waits 2 ms,
                // because wait(0) would block until notified.
                long sleep = t + GameCanvas.getFrameDelay() - System.currentTimeMillis();
                if (sleep <= 0) {
                    sleep = 2;
                }
                synchronized (this) {
                    // wait() needs this monitor and releases it while waiting.
                    this.wait(sleep);
                }
            }
        } catch (InterruptedException ie) {
            // An interrupt ends the loop.
            ie.printStackTrace();
        }
    }

    /**
     * Start the main loop thread.
     */
    public synchronized final void startLoop() {
        (loopThread = new Thread(this)).start();
    }
}
