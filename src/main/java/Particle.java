/*
 * Keeps a fixed pool of falling particles in two singly linked lists, free and active. initPool
 * fills the free list, spawn moves the free head onto the active list, and updateAll walks the
 * active list each frame. updateAll calls step to move and draw each particle, and returns
 * finished ones to the free list. The y value is fixed point with 14 fractional bits. Mirrored
 * particles fall twice as fast and use an alternating frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Particle {
	public Sprite sprite;
	public boolean mirrored;
	public int originX;
	public int originY;
	// y position, fixed point with 14 fractional bits
	public int fixedY;
	public Particle next;
	public static Particle freeHead;
	public static Particle activeHead;
	public static int frameIndex;
	/**
	 * SlotGame.statusY in the same fixed point; a particle below this line is recycled.
	 */
	public static final int maxFixed = SlotGame.statusY << 14;

	public Particle(Sprite sprite) {
		try {
			this.sprite = sprite;
		}
		catch (Exception e) {
		}
	}

	public final void setup(boolean mirrored, int originX, int originY) {
		this.mirrored = mirrored;
		this.originX = originX;
		fixedY = originY << 14;
	}

	public static final void initPool(int count, Sprite sprite) {
		activeHead = null;
		freeHead = null;
		for (int i = 0; i < count; i++) {
			Particle particle = new Particle(sprite);
			particle.next = freeHead;
			freeHead = particle;
		}
	}

	/**
	 * When the pool is empty, the spawn is dropped.
	 */
	public static final void spawn(boolean mirrored, int originX, int originY) {
		Particle particle = freeHead;
		if (particle != null) {
			freeHead = particle.next;
			particle.next = activeHead;
			activeHead = particle;
			particle.setup(mirrored, originX, originY);
		}
	}

	public static final void updateAll(Graphics graphics, SlotGame slotGame, long elapsed) {
		Particle particle = activeHead;
		Particle previous = null;
		// Alternates between frames 3 and 4 every 64 ms, shared by all mirrored particles.
		frameIndex = 3 + ((int) (System.currentTimeMillis() >> 6) & 1);
		while (particle != null) {
			// Saved before step because recycling rewrites particle.next.
			Particle nextParticle = particle.next;
			if (particle.step(graphics, slotGame, elapsed)) {
				if (previous == null) {
					activeHead = particle.next;
				}
				else {
					previous.next = particle.next;
				}
				particle.next = freeHead;
				freeHead = particle;
			}
			else {
				previous = particle;
			}
			particle = nextParticle;
		}
	}

	public final boolean step(Graphics graphics, SlotGame slotGame, long elapsed) {
		// For example, elapsed 100 adds 3600 units, or 7200 when mirrored; 16384 units equal one
		// pixel.
		fixedY += (mirrored ? elapsed * 72L : elapsed * 36L);
		if (fixedY > maxFixed) {
			return true;
		}
		originY = fixedY >> 14;
		sprite.drawFrame(graphics, mirrored ? frameIndex : 2, originX, originY);
		// Also finishes when SlotGame.hitTest reports a hit at the point (2, 4) from the
		// particle's origin.
		return slotGame.hitTest(originX + 2, originY + 4);
	}
}
