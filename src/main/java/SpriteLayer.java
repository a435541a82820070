import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLayer {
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

	private int lastX;

	private int lastY;

	private boolean dirty;

	private int cols;

	private short[] tiles;

	private final boolean external;

	private Image tileSheet;

	private char[] cellX;

	private char[] cellY;

	private int tileWidth;

	private int tileHeight;

	private Widget[] sprites;

	private int[] spritePos;

	private short[] nextIndex;

	private short[] prevIndex;

	private int head;

	private int tail;

	private int freeHead;

	private int dirtyHead;

	private char[] visible;

	private boolean visibleStale;

	private int visibleCount;

	private boolean rendering;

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
			SpriteLayer self = this;
			int index;
			if ((index = self.dirtyHead) >= 0) {
				if (!self.dirty) {
					self.rendering = true;
					redrawRegion(self.lastX, self.lastY, self.viewWidth, self.viewHeight);
					self.rendering = false;
				}
				self.dirtyHead = -1;
			}
			if (self.dirty) {
				self.dirty = false;
				self.lastX = self.scrollX - self.viewWidth;
				self.lastY = self.scrollY - self.viewHeight;
			}
			if (self.visibleStale) {
				for (int i = 0; i < self.visibleCount; i++)
					if (self.visible[i] == index) {
						self.visibleCount = i;
						break;
					}
				self.visibleStale = false;
			}
			int dstX;
			int dstY;
			int stripeX;
			int stripeY;
			if ((self.lastX != self.scrollX) || (self.lastY != self.scrollY)) {
				dstX = self.scrollX;
				stripeX = Math.min(self.viewWidth, Math.abs(self.lastX - self.scrollX));
				if (self.lastX < self.scrollX) {
					dstX += self.viewWidth - stripeX;
				}
				self.lastX = self.scrollX;
				dstY = self.scrollY;
				stripeY = Math.min(self.viewHeight, Math.abs(self.lastY - self.scrollY));
				if (self.lastY < self.scrollY) {
					dstY += self.viewHeight - stripeY;
				}
				self.lastY = self.scrollY;
				self.visibleCount = 0;
				collectVisible(self.head);
				if ((stripeX == self.viewWidth) && (stripeY == self.viewHeight)) {
					redrawRegion(self.scrollX, self.scrollY, stripeX, stripeY);
				} else {
					if (stripeX > 0) {
						redrawRegion(dstX, self.scrollY, stripeX, self.viewHeight);
					}
					if (stripeY > 0)
						redrawRegion(self.scrollX, dstY, self.viewWidth, stripeY);
				}
			} else {
				collectVisible(index);
			}
			dstX = self.scrollX % self.viewWidth;
			dstY = self.scrollY % self.viewHeight;
			if (dstX == 0) {
				if (dstY == 0) {
					GameEngine.drawImageRegion(self.buffer, 0, 0, self.viewWidth, self.viewHeight, graphics, 0, 0);
				} else {
					stripeX = self.viewHeight - dstY;
					GameEngine.drawImageRegion(self.buffer, 0, dstY, self.viewWidth, stripeX, graphics, 0, 0);
					GameEngine.drawImageRegion(self.buffer, 0, 0, self.viewWidth, dstY, graphics, 0, stripeX);
				}
			} else if (dstY == 0) {
				stripeY = self.viewWidth - dstX;
				GameEngine.drawImageRegion(self.buffer, dstX, 0, stripeY, self.viewHeight, graphics, 0, 0);
				GameEngine.drawImageRegion(self.buffer, 0, 0, dstX, self.viewHeight, graphics, stripeY, 0);
			} else {
				stripeY = self.viewHeight - dstY;
				stripeX = self.viewWidth - dstX;
				GameEngine.drawImageRegion(self.buffer, dstX, dstY, stripeX, stripeY, graphics, 0, 0);
				GameEngine.drawImageRegion(self.buffer, 0, dstY, dstX, stripeY, graphics, stripeX, 0);
				GameEngine.drawImageRegion(self.buffer, dstX, 0, stripeX, dstY, graphics, 0, stripeY);
				GameEngine.drawImageRegion(self.buffer, 0, 0, dstX, dstY, graphics, stripeX, stripeY);
			}
		}
	}

	private void collectVisible(int index) {
		int right = this.scrollX + this.viewWidth;
		int bottom = this.scrollY + this.viewHeight;
		while (index >= 0) {
			int pos;
			int x2 = (pos = this.spritePos[index]) >> 17;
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
				drawRegion(this.bufferGraphics, x2, y2 - barH, 0, offY, spillX, barH);
			}
		}
	}

	private void drawRegion(Graphics graphics, int x, int y, int offsetX, int offsetY, int w, int h) {
		SpriteLayer self;
		if ((!this.rendering) && (this.tiles != null)) {
			self = this;
			int lastCol;
			int spanX = (lastCol = (x + w - 1) / self.tileWidth) - x / self.tileWidth;
			int lastRow = (y + h - 1) / self.tileHeight;
			int index = lastCol + lastRow * self.cols;
			int spanY = lastRow - y / self.tileHeight;
			int startX = x % self.tileWidth;
			int startY = y % self.tileHeight;
			int firstX = startX;
			int firstY = startY;
			int rightPad;
			if ((rightPad = -(startX + w) % self.tileWidth) < 0) {
				rightPad += self.tileWidth;
			}
			int bottomPad;
			if ((bottomPad = -(startY + h) % self.tileHeight) < 0) {
				bottomPad += self.tileHeight;
			}
			int dstX = offsetX - startX + self.tileWidth * spanX;
			int dstY = offsetY - startY + self.tileHeight * spanY;
			int row = spanY;
			while (row >= 0) {
				int col = spanX;
				while (col >= 0) {
					short tileValue;
					int tileId;
					if ((tileId = (tileValue = self.tiles[(index--)]) & 0xFFFF & 0xFFF) > 0) {
						tileId--;
						int srcOffX = 0;
						int srcOffY = 0;
						int clipR = 0;
						int clipB = 0;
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
						if (!self.external) {
							graphics.drawRegion(self.tileSheet, self.cellX[tileId] + srcOffX, self.cellY[tileId] + srcOffY,
									self.tileWidth - srcOffX - clipR, self.tileHeight - srcOffY - clipB, 0, dstX
											+ srcOffX, dstY + srcOffY, 20);
						}
					}
					dstX -= self.tileWidth;
					col--;
				}
				index = index + spanX + 1 - self.cols;
				dstX += self.tileWidth * (spanX + 1);
				dstY -= self.tileHeight;
				row--;
			}
		}
		if (this.head >= 0) {
			boolean wasRendering = this.rendering;
			Graphics graphics1 = graphics;
			self = this;
			int clipX = graphics1.getClipX();
			int clipY = graphics1.getClipY();
			int clipWidth = graphics1.getClipWidth();
			int clipHeight = graphics1.getClipHeight();
			graphics1.setClip(offsetX, offsetY, w, h);
			int cursor = 0;
			boolean useVisible = false;
			if (wasRendering) {
				cursor = self.dirtyHead;
			} else if (self.buffered) {
				useVisible = true;
			}
			int right = w + x;
			int bottom = h + y;
			int relX = x - offsetX;
			int relY = y - offsetY;
			while (true) {
				int index;
				if (useVisible) {
					if (cursor == self.visibleCount) {
						break;
					}
					index = self.visible[(cursor++)];
				} else {
					if (cursor < 0) {
						break;
					}
					index = cursor;
					cursor = self.nextIndex[cursor];
				}
				int pos;
				int x2 = (pos = self.spritePos[index]) >> 17;
				int y2 = (short) (pos >> 1) >> 1;
				if ((x2 < right) && (y2 < bottom)) {
					int frame = pos & 0x3;
					Widget sprite;
					if (((sprite = self.sprites[index]) != null) && (x < x2 + sprite.getWidth(frame))
							&& (y < y2 + sprite.getHeight(frame))) {
						sprite.paint(graphics1, x2 - sprite.getOffsetX(frame) - relX, y2 - sprite.getOffsetY(frame) - relY,
								frame);
					}
				}
			}
			graphics1.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public final void setTileSheet(int cols, int rows, Image tileSheet, int tileWidth, int tileHeight) {
		SpriteLayer self = this;
		self.tiles = null;
		if (!self.external) {
			self.tileSheet = null;
			self.cellX = null;
			self.cellY = null;
		}
		self.cols = cols;
		self.tiles = new short[cols * rows];
		self.tileWidth = tileWidth;
		self.tileHeight = tileHeight;
		int width = tileSheet.getWidth();
		int height = tileSheet.getHeight();
		int count = width / self.tileWidth * (height / self.tileHeight);
		int maxX = width - self.tileWidth;
		int maxY = height - self.tileHeight;
		if (!self.external) {
			self.tileSheet = tileSheet;
			self.cellX = new char[count];
			self.cellY = new char[count];
			int index = 0;
			for (int y = 0; y <= maxY; y += self.tileHeight) {
				for (int x = 0; x <= maxX; x += self.tileWidth) {
					self.cellX[index] = ((char) x);
					self.cellY[index] = ((char) y);
					index++;
				}
			}
		}
	}

	public final void setTile(int column, int row, int tile) {
		this.tiles[(row * this.cols + column)] = ((short) tile);
		this.dirty = true;
	}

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
					System.arraycopy(this.visible, k + 1, this.visible, k, this.visibleCount - k);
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
		this.sprites[index] = null;
	}
}
