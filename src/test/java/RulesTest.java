/*
 * Checks the rules that play and the menus rest on, using live objects inside the emulator. Each
 * test reaches a fresh start, or the play screen waiting at Level 1, through Phone. It then calls
 * methods by name and reads fields by reflection. Phone.call matches a method by name and argument
 * count only, and passes the arguments boxed. The helpers at the end wrap the calls that return
 * bunker wear, row scores and bullet hits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules that play and the menus rest on, tried on the running game's own objects. Play waits at
 * "Level 1" in these tests, so that nothing moves but what a test moves.
 */
public class RulesTest {
    /**
     * FIRE during the intro must reach the menu before the header gets to its target, the reverse
     * of GameTest's start test.
     */
    @Test
    public void fireSkipsTheIntro() throws Exception {
        Phone.start();
        Phone.waitFor("the intro", () -> Phone.page() == 2);
        Object intro = Phone.screen();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> Phone.page() == 3);
        assertNotEquals("header still on its way", Phone.integer(intro, "targetPosA") >> 5,
                Phone.integer(intro, "currentPosA") >> 5);
    }

    @Test
    public void bunkerCellsWearAwayAndAreEmptiedByDepth() throws Exception {
        // Bunker 0's top-left cell takes four hits and is then gone. A hit at +4,+4 still falls in
        // that eaten cell, while +5 is the next cell. +5,+10 is the arch, and rightBound lies
        // outside the bunker.
        Object bunker = ((Object[]) Phone.get(Phone.toGame(), "panels"))[0];
        int left = Phone.integer(bunker, "leftBound");
        int top = Phone.integer(bunker, "topBound");
        for (int i = 0; i < 4; i++) {
            assertTrue(consume(bunker, left, top));
        }
        assertFalse("cell eaten", consume(bunker, left + 4, top + 4));
        assertTrue("next cell", consume(bunker, left + 5, top));
        assertFalse("the arch", consume(bunker, left + 5, top + 10));
        assertFalse("beside the bunker", consume(bunker, Phone.integer(bunker, "rightBound"), top));
        // counts is fetched before the resets and checked after them, so resetCounts and
        // resetForLevel must refill this same array. Higher levels leave fewer of the twelve
        // cells, and level 3 leaves none.
        int[] counts = (int[]) Phone.get(bunker, "cellCounts");
        Phone.call(bunker, "resetCounts");
        Phone.call(bunker, "resetForLevel", 1);
        assertArrayEquals(new int[] {0, 0, 0, 0, 4, 4, 4, 4, 4, 0, 0, 4}, counts);
        Phone.call(bunker, "resetForLevel", 2);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 4}, counts);
        Phone.call(bunker, "resetForLevel", 3);
        assertArrayEquals(new int[12], counts);
    }

    @Test
    public void invadersEatIntoTheBunkersAndLandOnTheGround() throws Exception {
        Object game = Phone.toGame();
        Object column = ((Object[]) Phone.get(game, "reels"))[0];
        Object bunker = ((Object[]) Phone.get(game, "panels"))[2];
        int bottom = (Integer) Phone.call(column, "getBottomY");
        // Adding target minus getBottomY to posY shifts the block so that its bottom lies 5 below
        // bunker 2's originY.
        Phone.set(column, "posY", Phone.integer(column, "posY") + Phone.integer(bunker, "originY") + 5 - bottom);
        // Eating into the bunker is not a landing, and the cells it passed through are left as
        // resetForLevel(2) leaves them.
        assertFalse((Boolean) Phone.call(game, "checkLanding"));
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 4}, (int[]) Phone.get(bunker, "cellCounts"));
        // A bottom one pixel below landingY counts as landed.
        Phone.set(column, "posY", Phone.integer(column, "posY") + Phone.integer(game, "landingY") + 1
                - (Integer) Phone.call(column, "getBottomY"));
        assertTrue("landed", (Boolean) Phone.call(game, "checkLanding"));
    }

    @Test
    public void columnsTurnTheBlockAtTheScreenEdgesWhileAlive() throws Exception {
        // For column 6, move reports a turn at x 3 and at x 161, near the screen edges, and none
        // at x 100.
        Object column = ((Object[]) Phone.get(Phone.toGame(), "reels"))[6];
        int[] positions = {3, 100, 161};
        boolean[] turns = {true, false, true};
        for (int i = 0; i < positions.length; i++) {
            Phone.set(column, "posX", positions[i]);
            assertEquals("x " + positions[i], turns[i], Phone.call(column, "move", 0, 0));
        }
        Phone.set(column, "activeMask", 0);
        // A column with no invaders left does not turn the block.
        assertFalse("a dead column", (Boolean) Phone.call(column, "move", 0, 0));
    }

    @Test
    public void invaderRowsScoreByRowOnceAndTheLastRowEndsTheColumn() throws Exception {
        // Taps are placed relative to column 6's posX and posY. x+1 misses, while x+5 hits: 30 for
        // the top row, 20 for the next and 10 for the bottom, each only once.
        Object column = ((Object[]) Phone.get(Phone.toGame(), "reels"))[6];
        int x = Phone.integer(column, "posX");
        int y = Phone.integer(column, "posY");
        assertEquals("beside the top invader", 0, tap(column, x + 1, y + 4));
        assertEquals(30, tap(column, x + 5, y + 4));
        assertEquals("a dead row", 0, tap(column, x + 5, y + 4));
        assertEquals(20, tap(column, x + 5, y + 15));
        assertEquals(10, tap(column, x + 5, y + 48));
        Class<?> reel = Phone.type("Reel");
        // With Reel.remaining at 1 and only the row at bit 3 alive, the hit at y+37 clears that
        // row. This leaves the mask at 0 and takes remaining to 0.
        Phone.set(reel, "remaining", 1);
        Phone.set(column, "activeMask", 1 << 3);
        assertEquals(10, tap(column, x + 5, y + 37));
        assertEquals(0, Phone.integer(column, "activeMask"));
        assertEquals(0, Phone.integer(reel, "remaining"));
    }

    @Test
    public void extraCannonsAt1000And2000AndEvery4000Points() throws Exception {
        Object game = Phone.toGame();
        // Each case holds the score, the points added and the extra cannons expected. 990+20
        // crosses 1000, 1990+20 crosses 2000, and 3990+20 and 7990+20 cross 4000 and 8000.
        // 1500+20, 2500+600 (ending at 3100) and 8500+100 cross nothing.
        int[][] cases = {{990, 20, 1}, {1500, 20, 0}, {1990, 20, 1}, {2500, 600, 0}, {3990, 20, 1}, {7990, 20, 1},
            {8500, 100, 0}};
        for (int[] c : cases) {
            Phone.set(game, "score", c[0]);
            // lastScore is set equal to score, so only the added points can cross a threshold.
            Phone.set(game, "lastScore", c[0]);
            int lives = Phone.integer(game, "ballsLeft");
            Phone.call(game, "addScore", c[1]);
            assertEquals(c[0] + " + " + c[1], lives + c[2], Phone.integer(game, "ballsLeft"));
        }
    }

    @Test
    public void bulletsHitABunkerFirstThenCostTheCannonOneLife() throws Exception {
        Object game = Phone.toGame();
        Object bunker = ((Object[]) Phone.get(game, "panels"))[1];
        // A bullet at bunker 1's top-left corner takes one of its first cell's four hits, leaving
        // 3.
        assertTrue(hit(game, Phone.integer(bunker, "leftBound"), Phone.integer(bunker, "topBound")));
        assertEquals(3, ((int[]) Phone.get(bunker, "cellCounts"))[0]);
        // A bullet one pixel inside the cannon at reelY costs a cannon, from 3 to 2. A second
        // bullet straight after it is ignored while the cannon flashes.
        int x = Phone.integer(game, "cameraPixelX") + 1;
        int y = Phone.integer(game, "reelY");
        assertTrue(hit(game, x, y));
        assertEquals(2, Phone.integer(game, "ballsLeft"));
        assertFalse("the cannon flashes", hit(game, x, y));
        assertEquals(2, Phone.integer(game, "ballsLeft"));
    }

    @Test
    public void theSaucerScoresBy50sWith100MoreOnTheFourthShot() throws Exception {
        Object game = Phone.toGame();
        // Each case holds a bumps count and the award expected: 4 gives 50, and 7 gives 300.
        int[][] cases = {{4, 50}, {7, 300}};
        for (int[] c : cases) {
            Phone.set(game, "score", 0);
            Phone.set(game, "lastScore", 0);
            Phone.set(game, "bumps", c[0]);
            Phone.set(game, "wheelX", 60 << 14);
            Phone.set(game, "wheelOffset", 65);
            Phone.set(game, "phase", 1);
            // + binds tighter than <<, so this sets (wheelTop + 2) << 14; like wheelX, it is a
            // position with 14 fraction bits.
            Phone.set(game, "fallOffset", Phone.integer(game, "wheelTop") + 2 << 14);
            Phone.waitFor(c[1] + " points", () -> Phone.integer(game, "score") == c[1]);
            // After the award, phase has moved from 1 to 3.
            assertEquals(3, Phone.integer(game, "phase"));
        }
    }

    @Test
    public void wrapFillsEachLineGreedilyUpToTheWidth() throws Exception {
        Phone.start();
        Class<?> store = Phone.type("AssetStore");
        // The width is five characters. "aa bb" is 5 and fits, but adding "cc" would make 8, so
        // "cc" starts a new line. "dddddddd" is wider than the width yet is kept whole on a line
        // of its own, and "e" comes last.
        int width = 5 * Phone.integer(Phone.get(store, "currentFont"), "width");
        assertArrayEquals(new String[] {"aa bb", "cc", "dddddddd", "e"},
                (String[]) Phone.call(Phone.get(store, "textUtil"), "wrap", "aa bb cc dddddddd e", width));
    }

    @Test
    public void mirroredSpritesFlipTheirFramesInsideTheBoundBox() throws Exception {
        Phone.start();
        Class<?> sprite = Phone.type("Sprite");
        // The resource loaded with flags 32 is checked as a horizontal mirror of the plain load,
        // and with 1024 as a vertical one.
        assertMirrored(Phone.call(sprite, "load", "/k20.hex"), Phone.call(sprite, "loadCached", "/k20.hex", 32), true);
        assertMirrored(Phone.call(sprite, "load", "/k15.hex"), Phone.call(sprite, "loadCached", "/k15.hex", 1024), false);
    }

    /**
     * For each drawn frame, the mirrored offset must equal bound minus offset minus size; with
     * bound 16, offset 2 and size 5 it is 9. Null frames are skipped, and at least one frame must
     * be compared.
     */
    private static void assertMirrored(Object plain, Object mirrored, boolean horizontal) throws Exception {
        Image[] frames = (Image[]) Phone.get(plain, "frames");
        Image[] flipped = (Image[]) Phone.get(mirrored, "frames");
        byte[] offsets = (byte[]) Phone.get(plain, horizontal ? "offsetX" : "offsetY");
        byte[] flippedOffsets = (byte[]) Phone.get(mirrored, horizontal ? "offsetX" : "offsetY");
        int bound = Phone.integer(plain, horizontal ? "width" : "height");
        int drawn = 0;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null) {
                assertNotNull("frame " + i, flipped[i]);
                int size = horizontal ? frames[i].getWidth() : frames[i].getHeight();
                assertEquals("frame " + i, bound - offsets[i] - size, flippedOffsets[i]);
                drawn++;
            }
        }
        assertTrue(drawn > 0);
    }

    /**
     * Returns true when the bunker cell at x, y took the hit, and false when the cell is already
     * gone or the point is outside any cell.
     */
    private static boolean consume(Object bunker, int x, int y) throws Exception {
        return (Boolean) Phone.call(bunker, "tryConsume", x, y, true);
    }

    /**
     * Returns the points the tap at x, y wins, or 0 when it hits no live invader.
     */
    private static int tap(Object column, int x, int y) throws Exception {
        return (Integer) Phone.call(column, "checkTap", x, y);
    }

    /**
     * Returns true when a bullet at x, y hits a bunker cell or the cannon.
     */
    private static boolean hit(Object game, int x, int y) throws Exception {
        return (Boolean) Phone.call(game, "hitTest", x, y);
    }
}
