/*
 * Plays one animation of a SpriteSheet. advance spends elapsed time on the animation's entries by
 * their tag durations, counts down loops and moves posX/posY by each change in entry offset,
 * turned by the transform flags. Entries passed in one step compete by a two-bit priority, and the
 * winner, kept in lastFrame, is the frame that paint and the bounds, rectangle and part queries
 * look up. Until setModelIndex loads a nonzero loop count, advance returns false at once.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Widget {
	private SpriteSheet model;
	private short modelIndex;
	private byte flags;
	private byte loopCount;
	private short frameIndex;
	private short elapsed;
	private short curX;
	private short curY;
	private short lastFrame;
	private short posX;
	private short posY;

	public AnimatedSprite() {
	}

	public AnimatedSprite(SpriteSheet model) {
		this.model = model;
	}

	public final void fillPosition(int[] out) {
		if (this.model.getEntryCount(this.modelIndex) > 0) {
			this.model.computeBounds(this.getFrameId(), this.flags, out);
			out[0] += this.posX;
			out[1] += this.posY;
		}
	}

	public final int countPrimitives(int[] out) {
		int count = 0;
		if (this.model.getEntryCount(this.modelIndex) > 0) {
			count = this.model.fillPrimitives(this.getFrameId(), this.flags, out, -1);
		}
		return count;
	}

	public final int fillPartRefs(int[] out) {
		int count = 0;
		if (this.model.getEntryCount(this.modelIndex) > 0) {
			count = this.model.fillPartRefs(this.getFrameId(), this.flags, out);
		}
		return count;
	}

	public final void setModelIndex(int modelIndex) {
		this.modelIndex = (short)modelIndex;
		this.frameIndex = 0;
		// Bits 10 to 15 of the animation's counts word, sign-extended: a stored 63 gives -1, which
		// getLoopsLeft reports as endless, while 0 stops advance before it starts.
		this.loopCount = (byte)(this.model.counts[modelIndex] << 16 >> 26);
		this.elapsed = 0;
		this.curX = 0;
		this.curY = 0;
		this.lastFrame = 0;
	}

	public final int getModelIndex() {
		return this.modelIndex;
	}

	public final int getFrameIndex() {
		return this.frameIndex;
	}

	public final int getLoopsLeft() {
		return this.loopCount >= 0 ? this.loopCount : -1;
	}

	public final boolean advance(int dt) {
		if (this.loopCount == 0) {
			return false;
		}
		int elapsedWithDt = dt + (this.elapsed & 65535);
		int cmd = this.model.counts[this.modelIndex];
		int comp = cmd >>> 16;
		int frames = cmd & 1023;
		if (frames == 0) {
			return false;
		}

		int bestIdx = this.frameIndex;
		int bestPrio = 0;
		// The current entry keeps its own priority only while it has not been shown yet; once it
		// is lastFrame, any entry reached in this step may take over.
		if (this.frameIndex != this.lastFrame) {
			bestPrio = this.model.types[comp + bestIdx] >> 6 & 3;
		}
		char dtTarget = 0;
		// Spends whole entry durations from tags, indexed by the low six bits of types. Example: 5
		// carried plus dt 40 against durations 30 and 30 leaves 15 on the second entry.
		while (elapsedWithDt >= (dtTarget = this.model.tags[this.model.types[comp + this.frameIndex] & 63])) {
			elapsedWithDt -= dtTarget;
			if (++this.frameIndex == frames) {
				// Finishing the last finite loop parks on the final entry with its full duration
				// elapsed; negative counts never decrement.
				if (this.loopCount > 0 && --this.loopCount == 0) {
					--this.frameIndex;
					elapsedWithDt = dtTarget;
					break;
				}
				this.frameIndex = 0;
				// Wrapping removes the last entry's offset from curX/curY, so the next loop's
				// offsets build on the distance already added to posX.
				int lastPart = this.model.packed[comp + (frames - 1)];
				this.curX -= lastPart << 10 >> 22;
				this.curY -= lastPart << 20 >> 22;
			}
			// The highest priority among the entries passed wins, a later entry winning ties, and
			// priority 3 ends the step at once.
			int nextPrio = this.model.types[comp + this.frameIndex] >> 6 & 3;
			if (nextPrio < bestPrio) continue;
			bestPrio = nextPrio;
			bestIdx = this.frameIndex;
			if (nextPrio != 3) continue;
			break;
		}

		int curPart = this.model.packed[comp + this.frameIndex];
		int dx = curPart << 10 >> 22;
		int dy = curPart << 20 >> 22;
		// The low two bits ask for smooth movement toward the next entry's offset; this is skipped
		// once the animation ended or on the final entry of the final loop.
		if ((curPart & 3) > 0 && this.loopCount != 0 && (this.frameIndex + 1 != frames || this.loopCount != 1)) {
			int fromX;
			int fromY;
			int toIdx;
			// From the final entry the target is entry 0 plus this entry's offset, matching the
			// shift done on wrap.
			if (this.frameIndex + 1 == frames) {
				int fromPart = this.model.packed[comp + this.frameIndex];
				fromX = fromPart << 10 >> 22;
				fromY = fromPart << 20 >> 22;
				toIdx = 0;
			} else {
				fromY = fromX = 0;
				toIdx = this.frameIndex + 1;
			}
			int nextPart = this.model.packed[comp + toIdx];
			fromX += nextPart << 10 >> 22;
			fromY += nextPart << 20 >> 22;
			// Elapsed share of dtTarget in 1/4096 units. Example: offset 0, target 8, 5 of 10 ms
			// gives 2048 and dx 4.
			int lerp = (elapsedWithDt << 12) / dtTarget;
			dx += (fromX - dx) * lerp >> 12;
			dy += (fromY - dy) * lerp >> 12;
		}

		// Only the change since the last call is added, so a position set through setX is kept and
		// moved relatively.
		int deltaX = (short)(dx - this.curX);
		int deltaY = (short)(dy - this.curY);
		this.elapsed = (short)elapsedWithDt;
		this.curX = (short)dx;
		this.curY = (short)dy;
		this.lastFrame = (short)bestIdx;
		this.posX = (short)(this.posX + SpriteSheet.transformX(deltaX, deltaY, 0, 0, this.flags));
		this.posY = (short)(this.posY + SpriteSheet.transformY(deltaX, deltaY, 0, 0, this.flags));
		return this.loopCount != 0;
	}

	@Override
	public final void paint(Graphics g, int x, int y, int extraFlags) {
		this.posX += x;
		this.posY += y;
		this.flags ^= (byte)extraFlags;
		if (this.model.getEntryCount(this.modelIndex) != 0) {
			this.model.paint(g, this.getFrameId(), this.posX, this.posY, this.flags);
		}
		this.posX -= x;
		this.posY -= y;
		this.flags ^= (byte)extraFlags;
	}

	private int getFrameId() {
		// Uses lastFrame, the priority winner of the last advance, not frameIndex; the entry's top
		// ten bits name the simple frame.
		int idx = (this.model.counts[this.modelIndex] >>> 16) + this.lastFrame;
		int comp = this.model.packed[idx];
		return comp >>> 22;
	}

	@Override
	public final int getOffsetX(int transform) {
		// Sizes come from the cached union of all entries of the animation, not from the frame now
		// shown.
		return this.model.getPose(this.modelIndex).getOffsetX(transform);
	}

	@Override
	public final int getOffsetY(int transform) {
		return this.model.getPose(this.modelIndex).getOffsetY(transform);
	}

	@Override
	public final int getWidth(int transform) {
		return this.model.getPose(this.modelIndex).getWidth(transform);
	}

	@Override
	public final int getHeight(int transform) {
		return this.model.getPose(this.modelIndex).getHeight(transform);
	}

	public final int getX() {
		return this.posX;
	}

	public final void setX(int x) {
		this.posX = (short)x;
	}

	public final int getY() {
		return this.posY;
	}

	public final void setY(int y) {
		this.posY = (short)y;
	}

	public final int getFlags() {
		return this.flags;
	}

	public final void setFlags(int flags) {
		this.flags = (byte)flags;
	}

	public final void setModel(SpriteSheet model) {
		this.model = model;
	}
}
