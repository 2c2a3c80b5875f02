import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Playing field. Keeps track of ball counts in the cells of the field, decreases these counts
 * as balls are eaten, and draws the field over a copy of its background.
 */
public final class Board {
    /**
     * Initial ball counts per cell.
     */
    public final static int[] defaultCounts = {4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 4};

    /**
     * Copy of the background under the field.
     */
    public Image backBuffer;

    /**
     * Graphics of the background copy.
     */
    public Graphics backGraphics;

    /**
     * Ball counts in corresponding board cells.
     */
    public int[] cellCounts = new int[defaultCounts.length];

    /** Bound box. */
    public int leftBound,
    /** Bound box. */
    topBound,
    /** Bound box. */
    rightBound,
    /** Bound box. */
    bottomBound;
    /** Board position on screen. */
    public int originY,
            /** Board position on screen. */
            originX;
    /** Ball sprites for the board. */
    public Sprite spriteA,
            /** Ball sprites for the board. */
            spriteB;

    /** Do I need to be repainted? */
    public boolean dirty = true;

    /**
     * The back buffer takes the size of spriteA's bound box only. If creation fails, the exception
     * is dropped and backBuffer stays null.
     */
    public Board(Sprite spriteA, Sprite spriteB) {
        try {
            this.spriteA = spriteA;
            this.spriteB = spriteB;
            int w = spriteA.width;
            int h = spriteA.height;
            backBuffer = Image.createImage(w, h);
            backGraphics = backBuffer.getGraphics();
        } catch (Exception e) {
        }
    }

    /** Eat a ball from the cell at X,Y in screen coordinates, if there is one.
    @param X   horizontal position.
    @param Y   vertical position.
    @param mu  unused.
     * @return true if a ball was eaten, false if nothing happened.
     */
    public final boolean tryConsume(int X, int Y, boolean mu) {
        boolean eaten = false;
        if (X >= leftBound && X < rightBound) {
            if (Y >= topBound && Y < bottomBound) {
                // 5x5 pixel cells, 4 per row
                int cell = ((X - leftBound) / 5 + ((Y - topBound) / 5) * 4);
                // Cells 9 and 10 start at 0 in defaultCounts and are never drawn, so after
                // resetCounts they never yield a ball.
                int cnt = cellCounts[cell];
                if (cnt > 0) {
                    eaten = true;
                    cellCounts[cell] = cnt - 1;
                    dirty = true;
                }
            }
        }
        return eaten;
    }

    /**
     * Place the board: copy the background under it and set up the bound box.
     * @param X screen coordinate of the board.
     * @param Y screen coordinate of the board.
     * @param back background image.
     */
    final public void placeBackground(int X, int Y, Image back) {
        // Drawing the background at -X,-Y puts its region at X,Y into the buffer's origin. Anchor
        // 20 is TOP|LEFT. This must run before paint, which draws the buffer at the origin.
        backGraphics.drawImage(back, -X, -Y, 20);
        originX = X;
        originY = Y;

        // bound box
        leftBound = originX + 1;
        // The bound box is inset by one pixel on each side of the sprite box.
        rightBound = originX + spriteA.width - 1;
        topBound = originY + 1;
        bottomBound = originY + spriteA.height - 1;
        dirty = true;
    }

    public final void paint(Graphics g) {
        if (dirty) {
            // The flag is cleared before drawing, so a change made while drawing is still shown on
            // the next paint.
            dirty = false;
            g.drawImage(backBuffer, originX, originY, 20);
            // There are two passes: frame blocks from 0, then the same layout shifted by 20
            // frames, drawn over the first.
            paintSprites(g, 0);
            paintSprites(g, 20);
        }
    }

    /** Render balls on the field. */
    final public void paintSprites(Graphics g, int firstFrame) {
        // Each cell owns a block of 4 frames starting at its offset. Cells 9 and 10 are not drawn.
        paintCell(g, spriteA, cellCounts[0], firstFrame + 0);
        paintCell(g, spriteA, cellCounts[1], firstFrame + 12);
        paintCell(g, spriteB, cellCounts[2], firstFrame + 12);
        paintCell(g, spriteB, cellCounts[3], firstFrame + 0);
        paintCell(g, spriteA, cellCounts[4], firstFrame + 4);
        paintCell(g, spriteA, cellCounts[5], firstFrame + 16);
        paintCell(g, spriteB, cellCounts[6], firstFrame + 16);
        paintCell(g, spriteB, cellCounts[7], firstFrame + 4);
        paintCell(g, spriteA, cellCounts[8], firstFrame + 8);
        paintCell(g, spriteB, cellCounts[11], firstFrame + 8);
    }

    /**
     * Draw the balls of a cell, if it has any; the frame is chosen by the ball count.
     * @param frameoffset first frame of the cell in the sprite.
     */
    final public void paintCell(Graphics g, Sprite spriteX, int cellcount, int frameoffset) {
        if (cellcount > 0) {
            // Count 4 selects frameoffset + 0 and count 1 selects + 3. For example, 3 balls at
            // offset 12 give frame 13, or 33 in the second pass. Every frame is drawn from the
            // board origin plus the frame's own offset.
            spriteX.drawFrame(g, frameoffset + (4 - cellcount), originX, originY);
        }
    }

    /**
     * Empty cells depending on the level: cells 0-3 always, 4-7 above level 1, 8 and 11 above level 2.
     * @param n level number.
     */
    public final void resetForLevel(int n) {
        // This only clears counts and never restores them. Cells outside the level's range keep
        // their current values.
        cellCounts[0] = 0;
        cellCounts[1] = 0;
        cellCounts[2] = 0;
        cellCounts[3] = 0;
        if (n > 1) {
            cellCounts[4] = 0;
            cellCounts[5] = 0;
            cellCounts[6] = 0;
            cellCounts[7] = 0;
            if (n > 2) {
                cellCounts[8] = 0;
                cellCounts[11] = 0;
            }
        }
        dirty = true;
    }

    /** Copy the default ball counts to the array of ball counts. */
    public final void resetCounts() {
        // This requires cellCounts to be at least as long as defaultCounts, which holds because it
        // is sized from it. The dirty flag is left unchanged.
        System.arraycopy(defaultCounts, 0, cellCounts, 0, defaultCounts.length);
    }
}
