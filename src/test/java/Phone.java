import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game in MicroEmulator's headless emulator, as the phone runs it, sends it keys
 * and reads the running game's state by reflection.
 */
final class Phone {
    /**
     * The negative codes are the arrow, fire and soft key codes the emulator passes to the canvas;
     * 42 is MIDP's KEY_STAR.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            STAR = 42;

    private static Common emulator;

    /** A condition to wait for. */
    interface Check {
        boolean ok() throws Exception;
    }

    /** Start the MIDlet afresh, with no saved progress. */
    static void start() throws Exception {
        // The emulator boots once per test run; later starts reuse it and delete its in-memory
        // record stores, so no progress carries over.
        if (emulator == null) {
            Headless.main(new String[] {"AssetStore"});
            // Common keeps its instance in a static field.
            emulator = (Common) get(Common.class, "instance");
        } else {
            ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            restart();
        }
        // display is set only after startApp has loaded the progress and the font.
        waitFor("the game canvas", () -> canvas() != null);
    }

    /** Start the MIDlet again, keeping its record stores: its classes and their state are new. */
    static void restart() throws Exception {
        emulator.initMIDlet(true);
        waitFor("the game canvas", () -> canvas() != null);
    }

    /** Start afresh, set the progress while the intro plays, skip it with FIRE and wait for the menu. */
    static Object toMenu(int levelReached, int best) throws Exception {
        start();
        // Progress is set before FIRE, while the intro plays, so the menu sees it when it opens.
        waitFor("the intro", () -> page() == 2);
        set(type("AssetStore"), "levelCount", levelReached);
        set(type("AssetStore"), "highScore", best);
        press(FIRE);
        waitFor("the menu", () -> page() == 3 && integer(screen(), "state") == 2);
        return screen();
    }

    /** In the menu, move the highlight down to item n and open it. */
    static void open(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        // FIRE waits until the highlight is on n, so an earlier item is never opened.
        waitFor("item " + n, () -> integer(screen(), "selectedIndex") == n);
        press(FIRE);
    }

    /** From a fresh start, New game at level 1: the play screen, waiting at "Level 1". */
    static Object toGame() throws Exception {
        toMenu(1, 0);
        open(1);
        waitFor("play", () -> game() != null);
        return game();
    }

    /** From a fresh start into running play. */
    static Object play() throws Exception {
        Object game = toGame();
        press(FIRE);
        waitFor("running play", () -> integer(game, "gameState") == 2);
        return game;
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** A class of the game, as the running MIDlet's class loader holds it. */
    static Class<?> type(String name) throws Exception {
        // Each restart loads the classes anew, so they are looked up through the running MIDlet's
        // loader.
        return Class.forName(name, true, midlet().getClass().getClassLoader());
    }

    static Object canvas() throws Exception {
        // Null while another MIDlet is current, as during a restart.
        return midlet().getClass().getName().equals("AssetStore") ? get(type("AssetStore"), "display") : null;
    }

    /** The menu screen, null in play. */
    static Object screen() throws Exception {
        Object canvas = canvas();
        return canvas == null ? null : get(canvas, "gameScreen");
    }

    /** The play screen, null in the menus. */
    static Object game() throws Exception {
        Object canvas = canvas();
        return canvas == null ? null : get(canvas, "slotGame");
    }

    static int page() throws Exception {
        Object screen = screen();
        return screen == null ? 0 : integer(screen, "pageId");
    }

    /**
     * Each code is pressed and released at once, with no pause between.
     */
    static void press(int... codes) {
        for (int code : codes) {
            hold(code);
            release(code);
        }
    }

    static void hold(int code) {
        display().keyPressed(code);
    }

    static void release(int code) {
        display().keyReleased(code);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void waitFor(String what, Check check) throws Exception {
        // 40 s, polled every 20 ms; an exception from the check ends the wait at once.
        long end = System.currentTimeMillis() + 40000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A field, static when owner is a class. */
    static Object get(Object owner, String name) throws Exception {
        // A Class as owner means its static field, so a Class object's own fields can't be read
        // this way.
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static int integer(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    /** Call a method by name and argument count, static when owner is a class. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (Method method : type.getDeclaredMethods()) {
            // The first declared method with that name and argument count wins; inherited methods
            // are not searched.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(owner instanceof Class ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object owner, String name) throws Exception {
        // Only fields declared on that exact class; inherited ones throw NoSuchFieldException.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
