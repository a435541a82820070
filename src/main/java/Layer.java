/*
 * Holds one rectangular piece of a shared image with its placement offsets, and paints it mirrored
 * by the transform bits after trimming it to the current clip. setValues fills the geometry from
 * ten shorts and setImage gives a whole array of layers one image, so both must run before paint
 * draws anything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Layer extends Widget {
	public short offsetX;
	public short offsetY;
	public short width;
	public short height;
	public short frameX;
	public short frameY;
	public short frameW;
	public short frameH;
	private short srcX;
	private short srcY;
	private Image image;

	public Layer() {
		super();
	}

	/**
	 * Bit 2 mirrors horizontally: the piece flips about the anchor, so its left edge lands at
	 * minus (offsetX + width); offsetX 3 and width 10 give -13.
	 */
	public final int getOffsetX(int flags) {
		if ((flags & 2) != 0)
			return -(this.offsetX + this.width);
		return this.offsetX;
	}

	public final int getOffsetY(int flags) {
		if ((flags & 1) != 0)
			return -(this.offsetY + this.height);
		return this.offsetY;
	}

	public final int getWidth(int flags) {
		return this.width;
	}

	public final int getHeight(int flags) {
		return this.height;
	}

	public final void paint(Graphics g, int x, int y, int transform) {
		int drawX = x + (((transform & 0x2) != 0) ? (-(this.offsetX + this.width)) : this.offsetX);
		int drawY = y + (((transform & 0x1) != 0) ? (-(this.offsetY + this.height)) : this.offsetY);
		
		int w = this.width;
		int h = this.height;
		int sx = this.srcX;
		int sy = this.srcY;
		
		// trim the region to the current clip, shifting the source offset as needed
		int clip = g.getClipX();
		// A left overflow drops screen-left columns; unmirrored they are the source's first
		// columns, so sx moves right, but mirrored they come from the source's right end and sx
		// stays. Example: clip 10, drawX 4, w 20 gives w 14, sx plus 6, drawX 10.
		int overflowX = clip - drawX;
		if (overflowX > 0) {
			w -= overflowX;
			if ((transform & 0x2) == 0)
				sx += overflowX;
			drawX = clip;
		}
		
		// On the right side the roles swap: only a mirrored piece must skip source columns,
		// because its screen-right edge comes from the source's start.
		overflowX = drawX + w - (clip + g.getClipWidth());
		if (overflowX > 0) {
			w -= overflowX;
			if ((transform & 0x2) != 0)
				sx += overflowX;
		}
		
		clip = g.getClipY();
		int overflowY = clip - drawY;
		if (overflowY > 0) {
			h -= overflowY;
			if ((transform & 0x1) == 0)
				sy += overflowY;
			drawY = clip;
		}
		
		overflowY = drawY + h - (clip + g.getClipHeight());
		if (overflowY > 0) {
			h -= overflowY;
			if ((transform & 0x1) != 0)
				sy += overflowY;
		}
		
		// Nothing is drawn when the piece lies wholly outside the clip; anchor 20 is top plus
		// left.
		if ((w > 0) && (h > 0)) {
			g.drawRegion(this.image, sx, sy, w, h, transform, drawX, drawY, 20);
		}
	}

	/**
	 * The image is loaded once for the given id and data and then shared by every layer in the
	 * array.
	 */
	static void setImage(Layer[] layers, int id, byte[] data) {
		Image image = ResourceLoader.loadImageWith(id, data);
		for (int i = 0; i < layers.length; i++)
			layers[i].image = image;
	}

	final void setValues(short[] values) {
		this.offsetX = values[0];
		this.offsetY = values[1];
		this.srcX = values[2];
		this.srcY = values[3];
		this.width = values[4];
		this.height = values[5];
		this.frameX = values[6];
		this.frameY = values[7];
		this.frameW = values[8];
		this.frameH = values[9];
	}
}
