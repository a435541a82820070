/*
 * Keeps a fixed ring of slots, each holding a Spawner, a cell position and an id, where -1 marks
 * an empty slot. add writes into the next slot and skips an id that is already present, update
 * steps every spawner with its slot's position, and reset empties all slots so the set can be
 * reused.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationSet {
	private Spawner[] spawners;
	private int[] ids;
	private int[] xs;
	private int[] ys;
	private int[] frameIds;
	private int nextSlot = 0; // next spawnable item

	public AnimationSet(SpriteSheet animSet, int[] frames, int count, int w, int h, int totalStagger) {
		int limit = count;
		this.spawners = new Spawner[limit];

		this.xs = new int[limit];
		this.ys = new int[limit];
		this.ids = new int[limit];

		this.frameIds = new int[frames.length];
		for (int i = 0; i < frames.length; i++)
			this.frameIds[i] = frames[i];

		for (int i = 0; i < limit; i++) {
			this.ids[i] = -1;
			// All spawners share the one frameIds copy made above.
			this.spawners[i] = new Spawner(animSet, this.frameIds, w, h, totalStagger, true);
		}
	}

	public final void paint(Graphics graphics) {
		for (int i = 0; i < this.spawners.length; ++i)
			this.spawners[i].paint(graphics);
	}

	public final void update(int progress, boolean active) {
		for (int i = 0; i < this.ids.length; ++i)
			this.spawners[i].update(progress, this.xs[i], this.ys[i], active && (this.ids[i] != -1));
	}

	// reset allows an AnimationSet to be recycled without having to destroy and reconstruct it
	public final void reset() {
		this.nextSlot = 0;
		for (int i = 0; i < this.ids.length; ++i)
			this.ids[i] = -1;
	}

	public final void add(int id, int cellCol, int cellRow) {
		// check if there is a particle with the same id
		boolean exists = false;
		for (int i = 0; (!exists) && (i < this.ids.length); ++i)
			if (this.ids[i] == id)
				exists = true;

		if (exists) // can't spawn two such particles
			return;

		// Once full, the oldest slot is overwritten: with count 3, the fourth add reuses slot 0.
		this.ids[this.nextSlot] = id;
		this.xs[this.nextSlot] = cellCol;
		this.ys[this.nextSlot] = cellRow;
		++this.nextSlot;

		if (this.nextSlot >= this.ids.length)
			this.nextSlot = 0;
	}
};
