/*
 * Plays the game through the player's paths in the emulator. Each test begins from a fresh start
 * through Phone, presses keys, polls until the state it needs appears, then asserts on fields read
 * by reflection. The menu screen's pageId tells screens apart: 2 intro, 3 menu, 6 gallery, 7 help
 * and 9 the New game question. In play, gameState tells states apart: 0 waiting at a level, 2
 * running, 3 paused, 4 cleared, 5 picture and 8 game over. Phone.restart loads new classes but
 * keeps the record stores, so a value read after it shows that the value was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * What the player does, each in a test, run in MicroEmulator as the phone runs it.
 */
public class GameTest {
    /**
     * The splash delay is read from MenuScreen's static splashDelayMs. The menu must not appear
     * until that delay has run since the intro was first seen, with 200 ms of slack.
     */
    @Test
    public void startShowsTheSplashThenTheIntroThenTheMenu() throws Exception {
        Phone.start();
        Phone.waitFor("the intro", () -> Phone.page() == 2);
        long introSeen = System.currentTimeMillis();
        Object intro = Phone.screen();
        Phone.waitFor("the menu", () -> Phone.page() == 3);
        long splash = (Long) Phone.get(Phone.type("MenuScreen"), "splashDelayMs");
        assertTrue(splash > 0 && System.currentTimeMillis() - introSeen >= splash - 200);
        // Positions are compared after a shift right by 5, so any difference below 32 is ignored;
        // RulesTest.fireSkipsTheIntro expects the opposite when FIRE cuts the intro short.
        assertEquals("header slid in", Phone.integer(intro, "targetPosA") >> 5, Phone.integer(intro, "currentPosA") >> 5);
    }

    @Test
    public void menuClampsTheHighlightGreysWhatIsNotReachedAndArmsTheCheat() throws Exception {
        // With level 1 reached, New game is the only one of the first three items that is enabled;
        // Continue and Gallery are greyed.
        Object menu = Phone.toMenu(1, 0);
        boolean[] enabled = (boolean[]) Phone.get(menu, "labelEnabled");
        assertFalse(enabled[0]);
        assertTrue(enabled[1]);
        assertFalse(enabled[2]);
        // UP on the first item stays on it, and FIRE on the greyed Continue opens nothing. Six
        // DOWNs from 0 stop on the last item, 4.
        Phone.press(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Class<?> type = Phone.type("MenuScreen");
        // cheatDone is static on MenuScreen, so it is read from the class; a fresh start has it
        // false.
        assertFalse((Boolean) Phone.get(type, "cheatDone"));
        // This key sequence, which starts and ends with STAR, arms the cheat; the menu then
        // flashes while cheatActivated is set.
        Phone.press(42, 54, 57, 54, 57, 42);
        Phone.waitFor("the cheat", () -> (Boolean) Phone.get(type, "cheatDone"));
        Phone.waitFor("the white flash", () -> !(Boolean) Phone.get(menu, "cheatActivated"));
        assertEquals(4, Phone.integer(menu, "selectedIndex"));
        assertEquals("greyed Continue not opened", 2, Phone.integer(menu, "state"));
    }

    @Test
    public void continueStartsPlayAtTheLevelReached() throws Exception {
        // With level 3 reached, Continue is enabled and is the item highlighted, so FIRE alone
        // opens it.
        Phone.toMenu(3, 1234);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> Phone.game() != null);
        assertEquals(3, Phone.integer(Phone.game(), "level"));
    }

    @Test
    public void newGameAsksThenStartsAgainFromLevelOneAndSavesIt() throws Exception {
        // With progress past level 1, New game asks first. The right soft key answers no and
        // returns to the settled menu with the level kept. FIRE then reopens the question because
        // the highlight is still on New game.
        Phone.toMenu(3, 0);
        Phone.open(1);
        Phone.waitFor("the question", () -> Phone.page() == 9);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", () -> Phone.page() == 3 && Phone.integer(Phone.screen(), "state") == 2);
        assertEquals(3, Phone.integer(Phone.type("AssetStore"), "levelCount"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the question", () -> Phone.page() == 9);
        // The left soft key answers yes, which starts play at level 1.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("play", () -> Phone.game() != null);
        assertEquals(1, Phone.integer(Phone.game(), "level"));
        Phone.restart();
        assertEquals(1, Phone.integer(Phone.type("AssetStore"), "levelCount"));
    }

    @Test
    public void galleryShowsTheClearedLevelsWrappingBothWays() throws Exception {
        // levelCount 4 means three levels are cleared, so the pictures are /k01.hex to /k03.hex.
        // RIGHT and the right soft key both step forward, wrapping from the last picture to the
        // first, and LEFT wraps from the first back to the last.
        Phone.toMenu(4, 0);
        Phone.open(2);
        Phone.waitFor("the gallery", () -> Phone.page() == 6);
        Object gallery = Phone.screen();
        int[] keys = {Phone.RIGHT, Phone.RIGHT_SOFT, Phone.RIGHT, Phone.LEFT};
        int[] shown = {2, 3, 1, 3};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            waitForPicture(gallery, "/k0" + shown[i] + ".hex");
        }
        // with 11 levels cleared: 3, 2, 1, 11, 10, then back to 11, whose picture is level 1's as in play
        Phone.set(Phone.type("AssetStore"), "levelCount", 12);
        // Starting from picture 3 with 11 levels cleared, four LEFTs step to 2, 1, 11 and then 10.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        waitForPicture(gallery, "/k10.hex");
        Phone.press(Phone.RIGHT);
        waitForPicture(gallery, "/k01.hex");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> Phone.page() == 3);
    }

    /** Wait until the gallery shows the picture of the resource named. */
    private static void waitForPicture(Object gallery, String picture) throws Exception {
        // The picture shown is checked by identity: the gallery's first sprite slot must be the
        // very sprite cached under that resource name with loading flags 64.
        Phone.waitFor(picture, () -> ((Object[]) Phone.get(gallery, "spriteSlots"))[0]
                == Phone.call(Phone.type("AssetStore"), "findCached", picture, 64));
    }

    @Test
    public void helpIsWrappedWithPlaysPointsAndScrolls() throws Exception {
        Phone.toMenu(1, 0);
        Phone.open(3);
        // Help counts as shown once it reaches state 2, and its text is already wrapped into
        // itemTexts.
        Phone.waitFor("help slid in", () -> Phone.page() == 7 && Phone.integer(Phone.screen(), "state") == 2);
        Object help = Phone.screen();
        String[] lines = (String[]) Phone.get(help, "itemTexts");
        int charWidth = Phone.integer(Phone.get(Phone.type("AssetStore"), "currentFont"), "width");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // The font has a fixed width, so a line's width is its character count times the font
            // width, and it must fit in 176 pixels.
            assertTrue(lines[i], lines[i].length() * charWidth <= 176);
            // Wrap breaks only at single spaces, so joining the lines with spaces rebuilds the
            // whole text.
            text.append(i == 0 ? "" : " ").append(lines[i]);
        }
        assertTrue(text.toString(), text.toString().endsWith("1000, 2000 and every 4000 points."));
        // A positive maxScroll means the text is taller than the view, so holding DOWN must move
        // scrollY below 0.
        assertTrue(Phone.integer(help, "maxScroll") > 0);
        Phone.hold(Phone.DOWN);
        Phone.waitFor("scrolled down", () -> Phone.integer(help, "scrollY") < 0);
        Phone.release(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> Phone.page() == 3);
    }

    @Test
    public void playMovesTheCannonShootsAndScoresHits() throws Exception {
        Object game = Phone.play();
        // The first column's x is kept so the end of the test can show that the block has moved.
        Object column = ((Object[]) Phone.get(game, "reels"))[0];
        int columnX = Phone.integer(column, "posX");
        Phone.hold(Phone.RIGHT);
        // RIGHT is held until cameraPixelX is at least 48 and then released, so the cannon stops
        // there.
        Phone.waitFor("the cannon between the bunkers", () -> Phone.integer(game, "cameraPixelX") >= 48);
        Phone.release(Phone.RIGHT);
        // FIRE is pressed only while fallOffset is 0, and the loop repeats until a hit raises the
        // score.
        Phone.waitFor("a hit", () -> {
            if (Phone.integer(game, "fallOffset") == 0) {
                Phone.press(Phone.FIRE);
            }
            return Phone.integer(game, "score") > 0;
        });
        // An invader scores 10, 20 or 30 by its row, so a score made of such hits is a multiple of
        // 10.
        assertEquals(0, Phone.integer(game, "score") % 10);
        assertNotEquals("the block marches", columnX, Phone.integer(column, "posX"));
        assertTrue("faster with fewer invaders", Phone.integer(game, "spawnDelay") < 8192);
    }

    @Test
    public void clearingALevelSavesItShowsItsPictureThenLoadsTheNext() throws Exception {
        // Setting every column's activeMask to 0 leaves no invaders, and the game must then reach
        // Level cleared on its own.
        Object game = Phone.play();
        for (Object column : (Object[]) Phone.get(game, "reels")) {
            Phone.set(column, "activeMask", 0);
        }
        Phone.waitFor("Level cleared", () -> Phone.integer(game, "gameState") == 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the picture", () -> Phone.integer(game, "gameState") == 5);
        // The picture shown after level 1 must be the very sprite cached for /k01.hex with flags
        // 64.
        assertSame(Phone.call(Phone.type("AssetStore"), "findCached", "/k01.hex", 64), Phone.get(game, "bannerSprite"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 2", () -> Phone.integer(game, "gameState") == 0 && Phone.integer(game, "level") == 2);
        Phone.restart();
        assertEquals(2, Phone.integer(Phone.type("AssetStore"), "levelCount"));
    }

    @Test
    public void gameOverSavesABetterScoreAndFireStartsAgain() throws Exception {
        // A fresh start has a best of 0, so a score of 500 with no cannons left ends the game with
        // a better score.
        Object game = Phone.play();
        Phone.set(game, "score", 500);
        Phone.set(game, "ballsLeft", 0);
        Phone.waitFor("Game over", () -> Phone.integer(game, "gameState") == 8);
        Phone.press(Phone.FIRE);
        // FIRE starts a new game with score 0 and three cannons, and the restart shows that 500
        // was saved as the best.
        Phone.waitFor("a new game", () -> Phone.integer(game, "gameState") == 0);
        assertEquals(0, Phone.integer(game, "score"));
        assertEquals(3, Phone.integer(game, "ballsLeft"));
        Phone.restart();
        assertEquals(500, Phone.integer(Phone.type("AssetStore"), "highScore"));
    }

    @Test
    public void pauseResumesGoesToTheMenuAndTheArmedCheatClearsTheLevel() throws Exception {
        // The cheat is armed in the menu first; with level 1 reached, New game opens play without
        // a question.
        Phone.toMenu(1, 0);
        Phone.press(42, 54, 57, 54, 57, 42);
        Phone.open(1);
        Phone.waitFor("play", () -> Phone.game() != null);
        Object game = Phone.game();
        Phone.press(Phone.FIRE);
        Phone.waitFor("running play", () -> Phone.integer(game, "gameState") == 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("paused", () -> Phone.integer(game, "gameState") == 3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("resumed", () -> Phone.integer(game, "gameState") == 2);
        // Pausing through the emulator calls pauseApp, which sets AssetStore.pausePressed; play
        // must then enter the same paused state that the soft key gives.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor("paused by the phone", () -> Phone.integer(game, "gameState") == 3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("resumed", () -> Phone.integer(game, "gameState") == 2);
        // With the cheat armed, STAR clears the level at once, and levelCount is already 2 on the
        // Level cleared screen.
        Phone.press(Phone.STAR);
        Phone.waitFor("Level cleared", () -> Phone.integer(game, "gameState") == 4);
        assertEquals(2, Phone.integer(Phone.type("AssetStore"), "levelCount"));
        // Two FIREs pass the cleared screen and the picture, and play then waits at level 2.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("level 2", () -> Phone.integer(game, "gameState") == 0);
        // The left soft key pauses, and the right soft key then leaves play for the menu.
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", () -> Phone.page() == 3);
    }

    @Test
    public void progressSurvivesRestartingTheMidlet() throws Exception {
        Phone.start();
        Class<?> store = Phone.type("AssetStore");
        assertEquals(1, Phone.integer(store, "levelCount"));
        assertEquals(0, Phone.integer(store, "highScore"));
        // persist runs twice: the first call adds record 1 and the second overwrites it, so only
        // level 5 should survive.
        for (int level = 4; level <= 5; level++) {
            Phone.set(store, "levelCount", level);
            Phone.set(store, "highScore", 777);
            Phone.call(store, "persist");
        }
        Phone.restart();
        // restart loads the classes through a new class loader, so the values read after it come
        // from the record store.
        assertNotEquals(store, Phone.type("AssetStore"));
        assertEquals(5, Phone.integer(Phone.type("AssetStore"), "levelCount"));
        assertEquals(777, Phone.integer(Phone.type("AssetStore"), "highScore"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.toMenu(1, 0);
        MIDlet game = Phone.midlet();
        Phone.open(4);
        // Exit counts as done once the emulator's current MIDlet is no longer the one that was
        // running.
        Phone.waitFor("the MIDlet ended", () -> Phone.midlet() != game);
    }
}
