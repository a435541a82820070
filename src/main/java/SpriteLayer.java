/*
 * Renders a scrollable tile map with sprites through a view-sized off-screen image used as a ring,
 * where world point (x, y) lives at buffer (x mod viewWidth, y mod viewHeight). On scroll, paint
 * redraws only the newly exposed stripes, then copies the buffer out in up to four pieces so the
 * wrap seam lands at the screen edges. Sprites sit in fixed arrays linked as a doubly linked list
 * plus a free list, and addSprite returns the slot index that setSprite and removeSprite take.
 * setTile and initSprites force a full redraw on the next paint; sprite changes repaint the old
 * box and the sprites from dirtyHead on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLayer {
	/**
	 * The constructor sets this true whatever is passed, so paint always works through the buffer.
	 */
	private final boolean buffered;

	private final int viewWidth;

	private final int viewHeight;

	private int scrollX;

	private int scrollY;

	public static SpriteLayer create(int viewWidth, int viewHeight) {
		return new SpriteLayer(true, false, viewWidth, viewHeight);

	}

	private Image buffer;

	private Graphics bufferGraphics;

	/**
	 * lastX and lastY hold the world position the buffer contents currently match; paint compares
	 * them with the scroll to find the exposed stripes.
	 */
	private int lastX;

	private int lastY;

	/**
	 * Set by setTile and initSprites; the next paint then redraws the whole view instead of
	 * stripes.
	 */
	private boolean dirty;

	private int cols;

	/**
	 * The map is stored row-major, cols wide; the low 12 bits of a value are the sheet cell number
	 * plus one, and 0 means no tile.
	 */
	private short[] tiles;

	private final boolean external;

	private Image tileSheet;

	/**
	 * cellX and cellY hold the top-left pixel of each sheet cell.
	 */
	private char[] cellX;

	private char[] cellY;

	private int tileWidth;

	private int tileHeight;

	private Widget[] sprites;

	/**
	 * Each entry holds the sprite's box corner, which is the requested point plus the frame
	 * offset, packed as setSprite describes.
	 */
	private int[] spritePos;

	/**
	 * For listed slots this is the next slot in the list, and for free slots the next free slot;
	 * -1 ends either chain.
	 */
	private short[] nextIndex;

	private short[] prevIndex;

	private int head;

	private int tail;

	private int freeHead;

	/**
	 * The slot from which, following the list, sprites are repainted over the buffer on the next
	 * paint; -1 means none is pending.
	 */
	private int dirtyHead;

	/**
	 * Slot indices, in list order, whose boxes overlapped the view at the last collect; buffered
	 * drawing paints sprites from this array rather than walking the list.
	 */
	private char[] visible;

	/**
	 * Set when a visible sprite is moved; the next paint cuts the visible list at dirtyHead's
	 * entry and collects again from there.
	 */
	private boolean visibleStale;

	private int visibleCount;

	/**
	 * True during paint's sprite-only pass; drawRegion then skips tiles and walks the list from
	 * dirtyHead.
	 */
	private boolean rendering;

	/**
	 * Both flag arguments are ignored and fixed by the fields below; there are no sprite slots
	 * until initSprites is called with a positive count.
	 */
	private SpriteLayer(boolean buffered, boolean external, int viewWidth, int viewHeight) {
		this.buffered = true;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		if (buffer == null) {
			this.buffer = Image.createImage(viewWidth, viewHeight);
			bufferGraphics = buffer.getGraphics();
		}
		this.external = false;
		initSprites(0);
	}

	public final void setScroll(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	public final int getScrollX() {
		return this.scrollX;
	}

	public final int getScrollY() {
		return this.scrollY;
	}

	public final void paint(Graphics graphics) {
		if (buffered) {
			int index;
			// Unless a full redraw is due, sprites from dirtyHead on are painted over the whole
			// buffer window without tiles, so added or moved sprites appear. index keeps that slot
			// for the re-collection below.
			if ((index = this.dirtyHead) >= 0) {
				if (!this.dirty) {
					this.rendering = true;
					redrawRegion(this.lastX, this.lastY, this.viewWidth, this.viewHeight);
					this.rendering = false;
				}
				this.dirtyHead = -1;
			}
			if (this.dirty) {
				this.dirty = false;
				// Placing the last position one view before the scroll makes both stripes span the
				// full view below; e.g. scrollX 50 with viewWidth 176 gives lastX -126 and a
				// stripe width of 176.
				this.lastX = this.scrollX - this.viewWidth;
				this.lastY = this.scrollY - this.viewHeight;
			}
			if (this.visibleStale) {
				for (int i = 0; i < this.visibleCount; i++)
					if (this.visible[i] == index) {
						this.visibleCount = i;
						break;
					}
				this.visibleStale = false;
			}
			int dstX;
			int dstY;
			int stripeX;
			int stripeY;
			if ((this.lastX != this.scrollX) || (this.lastY != this.scrollY)) {
				dstX = this.scrollX;
				// Moving right exposes the right edge; e.g. with viewWidth 176, lastX 0 and
				// scrollX 10, the stripe is 10 wide at world x 176 to 185.
				stripeX = Math.min(this.viewWidth, Math.abs(this.lastX - this.scrollX));
				if (this.lastX < this.scrollX) {
					dstX += this.viewWidth - stripeX;
				}
				this.lastX = this.scrollX;
				dstY = this.scrollY;
				stripeY = Math.min(this.viewHeight, Math.abs(this.lastY - this.scrollY));
				if (this.lastY < this.scrollY) {
					dstY += this.viewHeight - stripeY;
				}
				this.lastY = this.scrollY;
				// A scroll can change any sprite's visibility, so the whole list is collected
				// again from head.
				this.visibleCount = 0;
				collectVisible(this.head);
				// A full-view jump is drawn once. Otherwise a full-height column stripe and a
				// full-width row stripe are drawn, and their shared corner is drawn twice.
				if ((stripeX == this.viewWidth) && (stripeY == this.viewHeight)) {
					redrawRegion(this.scrollX, this.scrollY, stripeX, stripeY);
				} else {
					if (stripeX > 0) {
						redrawRegion(dstX, this.scrollY, stripeX, this.viewHeight);
					}
					if (stripeY > 0)
						redrawRegion(this.scrollX, dstY, this.viewWidth, stripeY);
				}
			} else {
				collectVisible(index);
			}
			// This is the buffer position of the view's top-left. E.g. scrollX 200 with viewWidth
			// 176 gives 24, so buffer columns 24 to 175 go to screen 0 to 151 and columns 0 to 23
			// go to 152 to 175. In these branches stripeX and stripeY are reused and may hold the
			// other axis's size.
			dstX = this.scrollX % this.viewWidth;
			dstY = this.scrollY % this.viewHeight;
			if (dstX == 0) {
				if (dstY == 0) {
					GameEngine.drawImageRegion(this.buffer, 0, 0, this.viewWidth, this.viewHeight, graphics, 0, 0);
				} else {
					stripeX = this.viewHeight - dstY;
					GameEngine.drawImageRegion(this.buffer, 0, dstY, this.viewWidth, stripeX, graphics, 0, 0);
					GameEngine.drawImageRegion(this.buffer, 0, 0, this.viewWidth, dstY, graphics, 0, stripeX);
				}
			} else if (dstY == 0) {
				stripeY = this.viewWidth - dstX;
				GameEngine.drawImageRegion(this.buffer, dstX, 0, stripeY, this.viewHeight, graphics, 0, 0);
				GameEngine.drawImageRegion(this.buffer, 0, 0, dstX, this.viewHeight, graphics, stripeY, 0);
			} else {
				stripeY = this.viewHeight - dstY;
				stripeX = this.viewWidth - dstX;
				GameEngine.drawImageRegion(this.buffer, dstX, dstY, stripeX, stripeY, graphics, 0, 0);
				GameEngine.drawImageRegion(this.buffer, 0, dstY, dstX, stripeY, graphics, stripeX, 0);
				GameEngine.drawImageRegion(this.buffer, dstX, 0, stripeX, dstY, graphics, 0, stripeY);
				GameEngine.drawImageRegion(this.buffer, 0, 0, dstX, dstY, graphics, stripeX, stripeY);
			}
		}
	}

	/**
	 * Appends to visible, without resetting the count, each slot from index onward along the list
	 * whose box overlaps the view.
	 */
	private void collectVisible(int index) {
		int right = this.scrollX + this.viewWidth;
		int bottom = this.scrollY + this.viewHeight;
		while (index >= 0) {
			int pos;
			int x2 = (pos = this.spritePos[index]) >> 17;
			// y sits in bits 2 to 16; shifting once, cutting to a short and shifting again gives
			// it as a signed 15-bit value, while x >> 17 keeps its sign.
			int y2 = (short) (pos >> 1) >> 1;
			if ((x2 < right) && (y2 < bottom)) {
				Widget sprite = this.sprites[index];
				int frame = this.spritePos[index] & 0x3;
				if ((this.scrollX < x2 + sprite.getWidth(frame)) && (this.scrollY < y2
						+ sprite.getHeight(frame)))this.visible[(this.visibleCount++)] = ((char) index);
			}
			index = this.nextIndex[index];
		}
	}

	/**
	 * Paints a world rectangle into the buffer at its ring position, splitting it where it crosses
	 * the buffer's right or bottom edge into pieces that wrap to 0. E.g. with viewWidth 176, x 170
	 * and w 20, world 170 to 175 goes to buffer 170 and world 176 to 189 to buffer 0. Expects w
	 * and h no larger than the view.
	 */
	private void redrawRegion(int x, int y, int w, int h) {
		int offX = x;
		int offY;
		offX %= this.viewWidth;
		offY = y;
		offY %= this.viewHeight;
		int spillX = offX + w;
		int spillY;
		spillX -= this.viewWidth;
		spillY = offY + h;
		spillY -= this.viewHeight;
		if (spillX <= 0) {
			if (spillY <= 0) {
				drawRegion(this.bufferGraphics, x, y, offX, offY, w, h);
			} else {
				int barH = h - spillY;
				drawRegion(this.bufferGraphics, x, y, offX, offY, w, barH);
				drawRegion(this.bufferGraphics, x, y + barH, offX, 0, w, spillY);
			}
		} else {
			int barW = w - spillX;
			if (spillY <= 0) {
				drawRegion(this.bufferGraphics, x, y, offX, offY, barW, h);
				drawRegion(this.bufferGraphics, x + barW, y, 0, offY, spillX, h);
			} else {
				int barH = h - spillY;
				drawRegion(this.bufferGraphics, x, y, offX, offY, barW, barH);
				int y2 = y + barH;
				drawRegion(this.bufferGraphics, x, y2, offX, 0, barW, spillY);
				int x2 = x + barW;
				drawRegion(this.bufferGraphics, x2, y2, 0, 0, spillX, spillY);
				// This is the top-right piece: it wraps horizontally only, so its world y is the
				// original y again.
				drawRegion(this.bufferGraphics, x2, y2 - barH, 0, offY, spillX, barH);
			}
		}
	}

	/**
	 * Draws world rectangle (x, y, w, h) into graphics with its top-left at (offsetX, offsetY):
	 * tiles first, then the sprites clipped to that rectangle.
	 */
	private void drawRegion(Graphics graphics, int x, int y, int offsetX, int offsetY, int w, int h) {
		if ((!this.rendering) && (this.tiles != null)) {
			int lastCol;
			// spanX and spanY are the counts of covered tile columns and rows minus one. Tiles are
			// walked from bottom-right backwards, so index just decrements within a row.
			int spanX = (lastCol = (x + w - 1) / this.tileWidth) - x / this.tileWidth;
			int lastRow = (y + h - 1) / this.tileHeight;
			int index = lastCol + lastRow * this.cols;
			int spanY = lastRow - y / this.tileHeight;
			int startX = x % this.tileWidth;
			int startY = y % this.tileHeight;
			int firstX = startX;
			int firstY = startY;
			int rightPad;
			// rightPad is how far the last column's tile reaches past the rectangle, made
			// non-negative because Java's % can be negative. E.g. with tile width 16, x 20 and w
			// 30, tiles cover 16 to 63 and the rectangle 20 to 49, so the left crop is 4 and the
			// right crop 14.
			if ((rightPad = -(startX + w) % this.tileWidth) < 0) {
				rightPad += this.tileWidth;
			}
			int bottomPad;
			if ((bottomPad = -(startY + h) % this.tileHeight) < 0) {
				bottomPad += this.tileHeight;
			}
			// These are the destinations of the bottom-right tile's uncropped top-left corner.
			int dstX = offsetX - startX + this.tileWidth * spanX;
			int dstY = offsetY - startY + this.tileHeight * spanY;
			int row = spanY;
			while (row >= 0) {
				int col = spanX;
				while (col >= 0) {
					short tileValue;
					int tileId;
					if ((tileId = (tileValue = this.tiles[(index--)]) & 0xFFFF & 0xFFF) > 0) {
						tileId--;
						int srcOffX = 0;
						int srcOffY = 0;
						int clipR = 0;
						int clipB = 0;
						// Only tiles on the rectangle's edges are cropped.
						if (col == 0) {
							srcOffX = firstX;
						}
						if (col == spanX) {
							clipR = rightPad;
						}
						if (row == 0) {
							srcOffY = firstY;
						}
						if (row == spanY) {
							clipB = bottomPad;
						}
						if (!this.external) {
							graphics.drawRegion(this.tileSheet, this.cellX[tileId] + srcOffX, this.cellY[tileId] + srcOffY,
									this.tileWidth - srcOffX - clipR, this.tileHeight - srcOffY - clipB, 0, dstX
											+ srcOffX, dstY + srcOffY, 20);
						}
					}
					dstX -= this.tileWidth;
					col--;
				}
				// After the row's spanX + 1 decrements, this moves to the last covered column of
				// the row above.
				index = index + spanX + 1 - this.cols;
				dstX += this.tileWidth * (spanX + 1);
				dstY -= this.tileHeight;
				row--;
			}
		}
		if (this.head >= 0) {
			boolean wasRendering = this.rendering;
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			// Clipping to the destination keeps sprites that cross the edge from spilling into
			// neighbouring buffer pixels.
			graphics.setClip(offsetX, offsetY, w, h);
			int cursor = 0;
			boolean useVisible = false;
			if (wasRendering) {
				cursor = this.dirtyHead;
			} else if (this.buffered) {
				useVisible = true;
			}
			int right = w + x;
			int bottom = h + y;
			// relX and relY turn world coordinates into destination ones. Subtracting the frame
			// offset from the stored box corner gives back the requested point, so paint receives
			// that point.
			int relX = x - offsetX;
			int relY = y - offsetY;
			while (true) {
				int index;
				if (useVisible) {
					if (cursor == this.visibleCount) {
						break;
					}
					index = this.visible[(cursor++)];
				} else {
					if (cursor < 0) {
						break;
					}
					index = cursor;
					cursor = this.nextIndex[cursor];
				}
				int pos;
				int x2 = (pos = this.spritePos[index]) >> 17;
				int y2 = (short) (pos >> 1) >> 1;
				if ((x2 < right) && (y2 < bottom)) {
					int frame = pos & 0x3;
					Widget sprite;
					if (((sprite = this.sprites[index]) != null) && (x < x2 + sprite.getWidth(frame))
							&& (y < y2 + sprite.getHeight(frame))) {
						sprite.paint(graphics, x2 - sprite.getOffsetX(frame) - relX, y2 - sprite.getOffsetY(frame) - relY,
								frame);
					}
				}
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Starts a fresh all-zero, hence empty, map of cols by rows and numbers the sheet cells
	 * row-major. E.g. a 64 by 32 sheet with 16 by 16 tiles gives 8 cells, and cell 5, at (16, 16),
	 * is shown by tile value 6.
	 */
	public final void setTileSheet(int cols, int rows, Image tileSheet, int tileWidth, int tileHeight) {
		this.tiles = null;
		if (!this.external) {
			this.tileSheet = null;
			this.cellX = null;
			this.cellY = null;
		}
		this.cols = cols;
		this.tiles = new short[cols * rows];
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		int width = tileSheet.getWidth();
		int height = tileSheet.getHeight();
		// Partial cells at the sheet's right and bottom edges get no number.
		int count = width / this.tileWidth * (height / this.tileHeight);
		int maxX = width - this.tileWidth;
		int maxY = height - this.tileHeight;
		if (!this.external) {
			this.tileSheet = tileSheet;
			this.cellX = new char[count];
			this.cellY = new char[count];
			int index = 0;
			for (int y = 0; y <= maxY; y += this.tileHeight) {
				for (int x = 0; x <= maxX; x += this.tileWidth) {
					this.cellX[index] = ((char) x);
					this.cellY[index] = ((char) y);
					index++;
				}
			}
		}
	}

	public final void setTile(int column, int row, int tile) {
		this.tiles[(row * this.cols + column)] = ((short) tile);
		// Any tile change forces the next paint to redraw the whole view.
		this.dirty = true;
	}

	/**
	 * Clears the list and allocates count slots, all chained on the free list 0, 1, up to count -
	 * 1; a count of 0 leaves no slots.
	 */
	public final void initSprites(int count) {
		this.sprites = null;
		this.spritePos = null;
		this.nextIndex = null;
		this.prevIndex = null;
		this.head = -1;
		this.tail = -1;
		this.freeHead = -1;
		this.dirty = true;
		this.dirtyHead = -1;
		this.visible = null;
		this.visibleCount = 0;
		this.visibleStale = false;
		if (count > 0) {
			this.sprites = new Widget[count];
			this.spritePos = new int[count];
			this.nextIndex = new short[count];
			int index = 0;
			while (index < count - 1) {
				this.nextIndex[(index++)] = ((short) index);
			}
			this.nextIndex[(count - 1)] = -1;
			this.prevIndex = new short[count];
			this.freeHead = 0;
			if (this.buffered) {
				this.visible = new char[count];
			}
		}
	}

	/**
	 * Changes no links, so only a slot that addSprite placed in the list gets drawn. sprite must
	 * be non-null, since its frame offsets are read.
	 */
	public final void setSprite(Widget sprite, int x, int y, int frame, int index) {
		int pos;
		int oldX = (pos = this.spritePos[index]) >> 17;
		int oldY = (short) (pos >> 1) >> 1;
		int oldFrame = pos & 0x3;
		Widget old = this.sprites[index];
		int oldW = 0;
		int oldH = 0;
		if (old != null) {
			oldW = old.getWidth(oldFrame);
			oldH = old.getHeight(oldFrame);
		}
		this.sprites[index] = sprite;
		int px = x + sprite.getOffsetX(frame);
		int py = y + sprite.getOffsetY(frame);
		// x goes into bits 17 and up, y into bits 2 to 16, the frame into bits 0 and 1
		this.spritePos[index] = (px << 17 | py << 17 >>> 15 | frame);
		// dirtyHead keeps the lowest slot index changed since the last paint.
		if ((this.dirtyHead < 0) || (this.dirtyHead > index)) {
			this.dirtyHead = index;
		}
		if (this.buffered) {
			for (int k = 0; k < this.visibleCount; k++) {
				if (this.visible[k] == index) {
					this.visibleStale = true;
					if (this.dirty) {
						return;
					}
					// The old box, cut to the buffer's world window, is repainted with tiles and
					// the visible sprites to erase the old image.
					int maxX = Math.max(oldX, this.lastX);
					int maxY = Math.max(oldY, this.lastY);
					redrawRegion(maxX, maxY, Math.min(oldX + oldW, this.lastX + this.viewWidth) - maxX, Math.min(oldY + oldH,
							this.lastY + this.viewHeight)
							- maxY);

					return;
				}
			}
		}
	}

	/**
	 * Takes the first free slot and appends it at the tail, so later sprites paint over earlier
	 * ones. With no free slot, freeHead is -1 and the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final int addSprite(Widget sprite, int x, int y, int frame) {
		int index = this.freeHead;
		this.freeHead = this.nextIndex[index];
		if (this.head < 0) {
			this.head = index;
		} else {
			this.nextIndex[this.tail] = ((short) index);
		}
		this.nextIndex[index] = -1;
		this.prevIndex[index] = ((short) this.tail);
		this.tail = index;
		if (this.dirtyHead < 0) {
			this.dirtyHead = index;
		}
		this.sprites[index] = sprite;
		int px = x + sprite.getOffsetX(frame);
		int py = y + sprite.getOffsetY(frame);
		this.spritePos[index] = (px << 17 | py << 17 >>> 15 | frame);
		return index;
	}

	public final void removeSprite(int index) {
		short prev = this.prevIndex[index];
		short next = this.nextIndex[index];
		// Moving dirtyHead to the next slot keeps paint's sprite pass from starting at a freed
		// slot.
		if (this.dirtyHead == index) {
			this.dirtyHead = next;
		}
		if (prev >= 0) {
			this.nextIndex[prev] = next;
		} else {
			this.head = next;
		}
		if (next >= 0) {
			this.prevIndex[next] = prev;
		} else {
			this.tail = prev;
		}
		this.nextIndex[index] = ((short) this.freeHead);
		this.freeHead = index;
		if (this.buffered) {
			for (int k = 0; k < this.visibleCount; k++) {
				if (this.visible[k] == index) {
					this.visibleCount -= 1;
					// Later entries shift down one place, which keeps the list order.
					System.arraycopy(this.visible, k + 1, this.visible, k, this.visibleCount - k);
					// Unless a full redraw is pending, the old box is repainted now that the
					// sprite is out of the visible list.
					if (!this.dirty) {
						int pos;
						int oldX = (pos = this.spritePos[index]) >> 17;
						int oldY = (short) (pos >> 1) >> 1;
						int oldFrame = pos & 0x3;
						int maxX = Math.max(oldX, this.lastX);
						int maxY = Math.max(oldY, this.lastY);
						Widget sprite = this.sprites[index];
						redrawRegion(maxX, maxY, Math.min(oldX + sprite.getWidth(oldFrame), this.lastX + this.viewWidth)
								- maxX, Math.min(oldY + sprite.getHeight(oldFrame), this.lastY + this.viewHeight) - maxY);
					}

					break;
				}
			}
		}
		// This is cleared last because the repaint above still reads the sprite's size.
		this.sprites[index] = null;
	}
}
