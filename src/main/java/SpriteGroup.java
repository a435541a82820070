/*
 * Runs a fixed set of animations from one sheet, each with its own world position and visibility.
 * advance steps sprites that have loops left and are not stale; the others are either placed at
 * the given point and handed to GameScreen.restartAnimation, or hidden. paint draws the visible
 * ones through the Battlefield screen mapping.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteGroup {

	private AnimatedSprite[] sprites;
	private int[] xs;
	private int[] ys;
	private boolean[] visible;
	private boolean[] stale;

	public SpriteGroup(SpriteSheet model, int[] parts) {
		this.stale = new boolean[parts.length];
		this.sprites = new AnimatedSprite[parts.length];
		this.xs = new int[parts.length];
		this.ys = new int[parts.length];
		this.visible = new boolean[parts.length];
		for (int i = 0; i < parts.length; i++) {
			this.sprites[i] = new AnimatedSprite(model);
			this.sprites[i].setModelIndex(parts[i]);
		}
	}

	public final void restart() {
		for (int i = 0; i < this.sprites.length; i++) {
			this.sprites[i].setModelIndex(this.sprites[i].getModelIndex());
			// Marked stale, each sprite is placed again on the next advance, although its loops
			// were just reloaded.
			this.stale[i] = true;
		}
	}

	public final void paint(Graphics g) {
		for (int i = 0; i < this.sprites.length; i++) {
			if (!this.visible[i]) continue;
			this.sprites[i].paint(g, Battlefield.toScreenX(this.xs[i]), Battlefield.toScreenY(this.ys[i]), 0);
		}
	}

	public final void advance(int dt, int x, int y, boolean showWhenDone) {
		for (int i = 0; i < this.sprites.length; i++) {
			if (this.sprites[i].getLoopsLeft() != 0 && !this.stale[i]) {
				this.sprites[i].advance(dt);
				continue;
			}
			if (showWhenDone) {
				this.xs[i] = x;
				this.ys[i] = y;
				GameScreen.restartAnimation(this.sprites[i]);
				this.stale[i] = false;
				this.visible[i] = true;
				continue;
			}
			this.visible[i] = false;
		}
	}
}
