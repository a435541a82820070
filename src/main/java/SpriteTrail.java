/*
 * Draws a chain of animated sprites along the recent path of a moving point. addPoint stores each
 * position with its time step in a ring buffer and passes every sprite to
 * GameScreen.advanceOrRestart; paint walks back from the newest point and draws each sprite where
 * the summed times since the previous sprite first reach its offset.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteTrail {

	private AnimatedSprite[] parts;
	private int[] offsets;
	private int[] xs;
	private int[] ys;
	private int[] lifes;
	private int head;

	public SpriteTrail(SpriteSheet model, int[] frames, int[] offsets) {
		this.parts = new AnimatedSprite[frames.length];
		for (int i = 0; i < frames.length; i++) {
			this.parts[i] = new AnimatedSprite(model);
			this.parts[i].setModelIndex(frames[i]);
		}

		int maxOffset = 0;
		this.offsets = new int[offsets.length];
		for (int i = 0; i < offsets.length; i++) {
			if (maxOffset < offsets[i]) {
				maxOffset = offsets[i];
			}
			this.offsets[i] = offsets[i];
		}
		// Example: offsets 60 and 120 give 120 * 3 / 30 + 1 = 13 slots.
		int size = maxOffset * (offsets.length + 1) / 30 + 1;
		this.xs = new int[size];
		this.ys = new int[size];
		this.lifes = new int[size];
	}

	public final void reset(int x, int y) {
		head = 0;
		for (int i = 0; i < parts.length; i++) {
			parts[i].setModelIndex(parts[i].getModelIndex());
		}
		for (int i = 0; i < lifes.length; i++) {
			xs[i] = x;
			ys[i] = y;
			lifes[i] = 30;
		}
	}

	public final void paint(Graphics g) {
		int index = head - 1;
		if (index < 0) {
			index = lifes.length - 1;
		}
		int partIndex = 0;
		int offset = 0;
		while (partIndex < parts.length) {
			while (offset < offsets[partIndex]) {
				offset += lifes[index];
				if (--index < 0) {
					index = lifes.length - 1;
				}
			}
			parts[partIndex].paint(g, Battlefield.toScreenX(xs[index]), Battlefield.toScreenY(ys[index]), 0);
			partIndex++;
			// offset restarts at zero but index does not, so each offset is measured from the
			// previous sprite's point.
			offset = 0;
		}
	}

	public final void addPoint(int dt, int x, int y) {
		xs[head] = x;
		ys[head] = y;
		lifes[head] = dt;
		if (++head >= lifes.length) {
			head = 0;
		}
		for (int i = 0; i < parts.length; i++) {
			GameScreen.advanceOrRestart(parts[i], dt);
		}
	}
}
