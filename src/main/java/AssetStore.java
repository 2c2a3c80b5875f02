import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the game and keeps what every screen reads -- texts, the config table,
 * the sprite cache, the font and the saved progress.
 */
public final class AssetStore extends MIDlet {
    /**
     * The game canvas, created on the first start.
     */
    public static GameCanvas display;

    /**
     * Font used by textUtil.
     */
    public static Sprite currentFont;

    /**
     * Text drawing and word wrap.
     */
    public static final TextUtil textUtil = new TextUtil();

    /**
     * Level reached, saved.
     */
    public static int levelCount = 1;

    /**
     * Best score, saved.
     */
    public static int highScore;

    /**
     * Set when the phone pauses the MIDlet.
     */
    public static boolean pausePressed;

    /**
     * Sprite cache: resource names, sprites and loading flags, one entry each.
     */
    public static String[] names = new String[0];

    /**
     * @see #names
     */
    public static Sprite[] sprites = new Sprite[0];

    /**
     * @see #names
     */
    public static int[] cacheKeys = new int[0];

    /**
     * PNG pieces for Sprite.decode: signature and IHDR, tRNS (index 0 transparent),
     * IDAT type with zlib and stored block headers, IEND, PLTE length and type.
     */
    public static final byte[] pngChunks = {
        (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R',
        0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0,
        0, 0, 0, 1, 't', 'R', 'N', 'S', 0, 0x40, (byte) 0xE6, (byte) 0xD8, 0x66,
        'I', 'D', 'A', 'T', 0x78, 0x01, 0x01,
        0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82,
        0, 0, 0, 0, 'P', 'L', 'T', 'E'
    };

    /**
     * Record store holding the level reached and the best score.
     */
    private static final String STORE = "progress";

    /**
     * The running MIDlet.
     */
    private static AssetStore midlet;

    private static final Random random = new Random();

    private static final String[] texts = {
        "Continue", "New game", "Gallery", "Help", "Exit", "Level", "Press FIRE", "Level cleared",
        "Game over", "Loading...", "Best", "Score", "Back", "Next", "Menu", "Yes", "No",
        "Start again from level 1?", "",
        "Stop the invaders before they land. LEFT and RIGHT move your cannon, FIRE shoots; "
        + "one shot flies at a time. The invaders march from side to side and step down at "
        + "each edge, faster as their columns fall. Their bullets wear the bunkers away and "
        + "cost a cannon when they hit yours. The top row scores 30, the next two 20, the "
        + "bottom two 10. The saucer that crosses the top now and then scores 50 to 300. "
        + "Clear all the invaders to reach the next level and add its picture to the "
        + "Gallery. The left soft key pauses. An extra cannon at 1000, 2500 and every "
        + "5000 points."
    };

    /**
     * Only the first start loads progress, the font and the canvas; later starts, as after a
     * pause, just show the canvas again.
     */
    protected void startApp() {
        if (display == null) {
            midlet = this;
            try {
                // Created if absent. Record 1 holds levelCount then highScore, as persist writes
                // them, and any failure here leaves the defaults, level 1 and score 0.
                RecordStore store = RecordStore.openRecordStore(STORE, true);
                if (store.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    levelCount = in.readInt();
                    highScore = in.readInt();
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }
            // Loaded before the canvas is made, so currentFont is set before the loop starts.
            currentFont = Sprite.load("/k13.hex");
            display = new GameCanvas(1);
            display.startLoop();
        }
        // Runs on every start, so the canvas is made current again when the phone resumes the
        // MIDlet.
        Display.getDisplay(this).setCurrent(display);
    }

    protected void pauseApp() {
        // Only sets the flag; nothing here stops the loop.
        pausePressed = true;
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * End the MIDlet.
     */
    public static void exitApp() {
        // Valid only after startApp has run, since that sets midlet.
        midlet.notifyDestroyed();
    }

    /**
     * Save the level reached and the best score.
     */
    public static void persist() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Order and width must match startApp: two ints, 8 bytes, level first.
            out.writeInt(levelCount);
            out.writeInt(highScore);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                // Overwrites record 1 once it exists, so the store keeps a single record however
                // often this runs.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                // Closed even when the write fails; any failure leaves the old record and is
                // ignored.
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * @return a random number, 0 .. n-1.
     */
    public static int random(int n) {
        // n must be positive, or nextInt throws IllegalArgumentException.
        return random.nextInt(n);
    }

    public static String getText(int i) {
        // An index outside the table throws ArrayIndexOutOfBoundsException.
        return texts[i];
    }

    /**
     * @return the config table, "/k00.hex".
     */
    public static byte[] loadTable() {
        // Null when the resource is missing or unreadable.
        return readResource("/k00.hex");
    }

    /**
     * Read a resource: two-byte little-endian length, then the data.
     * @return the data, null if it can't be read.
     */
    public static byte[] readResource(String name) {
        byte[] data = null;
        try {
            InputStream is = AssetStore.class.getResourceAsStream(name);
            // The low byte is read first: bytes 0x10, 0x02 give 0x0210 = 528. A stream at its end
            // reads -1, which makes the size negative, and that also ends in null.
            data = new byte[is.read() & 0xFF | (is.read() << 8)];
            Sprite.readFully(is, data);
            is.close();
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * @return the PNG CRC-32 of data[from..to).
     */
    public static int crc(int from, int to, byte[] data) {
        // Starts from all ones and ends inverted, as PNG CRC-32 requires; an empty range, from ==
        // to, gives 0.
        int c = -1;
        for (int i = from; i < to; i++) {
            c ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // -(c & 1) is all ones when the low bit is set and zero otherwise, so the
                // polynomial is XORed in only then, without a branch.
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
            }
        }
        return ~c;
    }

    /**
     * Grow the sprite cache to n + 1 entries, keeping the entries it has.
     */
    public static void growCache(int n) {
        // n is the index of the new last slot; n + 1 must be at least the current length or the
        // copies below throw.
        String[] newNames = new String[n + 1];
        Sprite[] newSprites = new Sprite[n + 1];
        int[] newKeys = new int[n + 1];
        // New slots stay null and 0 until the caller fills them.
        System.arraycopy(names, 0, newNames, 0, names.length);
        System.arraycopy(sprites, 0, newSprites, 0, sprites.length);
        System.arraycopy(cacheKeys, 0, newKeys, 0, cacheKeys.length);
        // All three are swapped together so one index names the same entry in each.
        names = newNames;
        sprites = newSprites;
        cacheKeys = newKeys;
    }

    /**
     * @return the sprite cached under both name and loading flags, null if none.
     */
    public static Sprite findCached(String name, int key) {
        // An unfilled slot never matches, since name.equals(null) is false; name itself must be
        // non-null. The same resource under other flags is a separate entry.
        for (int i = 0; i < names.length; i++) {
            if (cacheKeys[i] == key && name.equals(names[i])) {
                return sprites[i];
            }
        }
        return null;
    }

    /**
     * Empty the sprite cache.
     */
    public static void clearCache() {
        // Drops the cache's references only; sprites a screen still holds stay alive.
        names = new String[0];
        sprites = new Sprite[0];
        cacheKeys = new int[0];
    }

    /**
     * Empty the sprite cache and free the memory.
     */
    public static void trimMemory() {
        clearCache();
        // Runs after the cache is emptied so its sprites can be freed; System.gc is only a
        // request.
        System.gc();
    }

    public static void flush() {
        // Unlike trimMemory, keeps the cache.
        System.gc();
    }
}
