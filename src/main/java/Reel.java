/*
 * Models one column of up to five stacked rows that a point can knock out one at a time. Each row
 * is a bit in activeMask, and the mask is also the sprite frame index, so drawing and the bottom
 * edge follow the rows still standing. The static remaining counter is shared by all instances
 * and, through the hitBoxes tables, shortens the random gap between particles as reels are
 * cleared.
 */
import javax.microedition.lcdui.Graphics;

public final class Reel {
	
    /**
     * Shared by every reel: reset sets it to 7 and it drops by one each time a reel loses its last
     * row.
     */
    public static int remaining;
    public int posX;
    public int posY;
    /**
     * Bit n set means row n, 11 px tall, still stands; 31 means all five.
     */
    public int activeMask;
    public int spawnTimer;
    public int hitTimer;
    public int hitX;
    public int hitY;
    public Sprite upSprite;
    public Sprite downSprite;
    public Sprite markerSprite;
    // per row: hit box (left, top, right, bottom); then row points, spawn delay ranges and base delays
    public static final int[] hitBoxes;

    public Reel(final Sprite sprite1, final Sprite sprite2, final Sprite sprite3) {
        super();
        try {
            this.upSprite = sprite1;
            this.downSprite = sprite2;
            this.markerSprite = sprite3;
        }
        catch (Exception ex) {}
    }

    /**
     * Example: y = posY + 25 gives row 2 and dy = 3; with box 1,1,10,7 any dx from 1 to 10 scores
     * hitBoxes[22] = 20. A cleared row or a point outside its box returns 0.
     */
    public final int checkTap(final int x, final int y) {
        if (y <= this.posY + this.upSprite.height && x >= this.posX && x <= this.posX + this.upSprite.width && y >= this.posY) {
            final int row = (y - this.posY) / 11;
            final int dx = x - this.posX;
            final int dy = y - this.posY - row * 11;
            final int off = row << 2;
            if ((this.activeMask & 1 << row) == 0x0) {
                return 0;
            }
            if (dy <= Reel.hitBoxes[off + 3] && dy >= Reel.hitBoxes[off + 1] && dx >= Reel.hitBoxes[off] && dx <= Reel.hitBoxes[off + 2]) {
                // The bit is known to be set here, so XOR clears it.
                this.activeMask ^= (1 << row);
                this.hitX = this.posX;
                this.hitY = this.posY + row * 11 + Reel.hitBoxes[off + 1] - 2;
                // About 0.2 s in 14-bit fixed point; drawStep shows the marker until it runs out.
                this.hitTimer = 3276;
                if (this.activeMask == 0) {
                    --Reel.remaining;
                }
                return Reel.hitBoxes[20 + row];
            }
            return 0;
        }
        return 0;
    }

    /**
     * Offset and height come from the frame matching the rows left; a cleared reel reports 0, so
     * SlotGame.checkLanding never counts it.
     */
    public final int getBottomY() {
        if (this.activeMask > 0) {
            return this.posY + this.upSprite.offsetY[this.activeMask] + this.upSprite.frames[this.activeMask].getHeight();
        }
        return 0;
    }

    public final void reset(final int x, final int y) {
        this.posX = x;
        this.posY = y;
        this.activeMask = 31;
        Reel.remaining = 7;
        this.hitTimer = 0;
        this.spawnTimer = AssetStore.random(163840);
    }

    /**
     * Returns true only for a reel with rows left within 4 px of either screen edge.
     */
    public final boolean move(final int dx, final int dy) {
        this.posX += dx;
        this.posY += dy;
        this.hitX += dx;
        this.hitY += dy;
        if (this.activeMask == 0) {
            return false;
        }
        if (this.posX < 4) {
            return true;
        }
        return this.posX > SlotGame.screenWidth - this.upSprite.width - 4;
    }

    /**
     * dt runs down the hit marker and dt2 the particle timer, so passing 0 as dt2 pauses spawning
     * but not the marker.
     */
    public final boolean drawStep(final Graphics graphics, final boolean b, final long dt, final long dt2) {
        boolean handled = false;
        if (this.hitTimer > 0) {
            this.hitTimer = (int)(this.hitTimer - dt);
            this.markerSprite.drawFrame(graphics, 0, this.hitX, this.hitY);
            handled = true;
        }
        if (this.activeMask > 0) {
            this.spawnTimer = (int)(this.spawnTimer - dt2);
            if (this.spawnTimer < 0) {
                Particle.spawn(AssetStore.random(3) == 0, this.posX + (this.upSprite.width - this.markerSprite.frames[2].getWidth() >> 1), this.getBottomY());
                // Addition binds before the shift, so with remaining 7 this is (2 + random(14)) <<
                // 13, in half-second units.
                this.spawnTimer = Reel.hitBoxes[34 + Reel.remaining] + AssetStore.random(Reel.hitBoxes[25 + Reel.remaining]) << 13;
            }
            (b ? this.upSprite : this.downSprite).drawFrame(graphics, this.activeMask, this.posX, this.posY);
            handled = true;
        }
        return handled;
    }

    static {
        hitBoxes = new int[] { 2, 1, 9, 7, 1, 1, 10, 7, 1, 1, 10, 7, 1, 1, 10, 7, 1, 1, 10, 7, 30, 20, 20, 10, 10, 1, 1, 3, 5, 8, 10, 12, 14, 16, 1, 1, 1, 2, 2, 2, 2, 2, 2 };
    }
}
