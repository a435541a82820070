/*
 * Holds a sprite sheet read by load from a resource stream: animations whose entries carry a
 * simple frame, an offset, a duration tag and a priority; simple frames made of Layer parts, each
 * with an offset and two flip bits; and per-frame rectangles with a type. AnimatedSprite reads
 * types, packed, counts and tags directly, while this class computes bounds, paints frames by
 * shifting each part and lists rectangles and part references. Bounds are cached as FrameItem
 * objects per simple frame and per animation, built on first request.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {

	private Layer[] parts;
	/**
	 * Per simple frame: first ref in the high 16 bits, rectangle count in bits 8 to 15, part count
	 * in the low 8 bits.
	 */
	private int[] spans;
	/**
	 * Per animation entry: the low six bits index tags for the duration, bits 6 and 7 hold the
	 * priority.
	 */
	byte[] types;
	/**
	 * Per entry: simple frame id in the top ten bits, signed ten-bit dx in bits 12 to 21 and dy in
	 * bits 2 to 11.
	 */
	int[] packed;
	/**
	 * Per animation: first entry in the high 16 bits, loop count in bits 10 to 15, entry count in
	 * the low ten bits.
	 */
	int[] counts;
	/**
	 * Laid out like packed, with a Layer index on top and the two flip bits at the bottom.
	 */
	private int[] refs;
	/**
	 * Per rectangle: signed x in the top 11 bits, signed y in bits 10 to 20, width in the low ten
	 * bits.
	 */
	private int[] coords;
	private char[] flags;
	char[] tags;
	private char[] firstRefs;
	private FrameItem[] frameCache;
	private FrameItem[] poseCache;
	private static DataInputStream input;
	private static int[] scratchBox = new int[4];

	final FrameItem getPose(int frameIndex) {
		if (poseCache == null) {
			poseCache = new FrameItem[counts.length];
		}
		FrameItem frame = poseCache[frameIndex];
		if (frame == null) {
			// scratchBox is shared, so it is filled right before each FrameItem is made;
			// computeCompositeRect writes it only after its getFrame calls.
			computeCompositeRect(frameIndex, scratchBox);
			frame = new FrameItem(this, frameIndex, scratchBox);
			poseCache[frameIndex] = frame;
		}
		return frame;
	}

	public final FrameItem getFrame(int frameIndex) {
		if (frameCache == null) {
			frameCache = new FrameItem[spans.length];
		}
		FrameItem frame = frameCache[frameIndex];
		if (frame == null) {
			computeBounds(frameIndex, 0, scratchBox);
			frame = new FrameItem(this, frameIndex, scratchBox);
			frameCache[frameIndex] = frame;
		}
		return frame;
	}

	private void computeCompositeRect(int frameIndex, int[] rect) {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int entryCount = this.getEntryCount(frameIndex);
		int startEntry = counts[frameIndex] >>> 16;
		for (int n = 0; n < entryCount; n++) {
			int entry = packed[startEntry + n];
			int frameId = entry >>> 22;
			int dx = entry << 10 >> 22;
			int dy = entry << 20 >> 22;
			FrameItem frame = this.getFrame(frameId);
			int x = frame.getOffsetX(0) + dx;
			int y = frame.getOffsetY(0) + dy;
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x + frame.getWidth(0));
			maxY = Math.max(maxY, y + frame.getHeight(0));
		}
		rect[0] = minX;
		rect[1] = minY;
		// An animation without entries keeps minX at Integer.MAX_VALUE and gets zero width and
		// height.
		rect[2] = (minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE) ? 0 : (maxX - minX);
		rect[3] = (minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE) ? 0 : (maxY - minY);
	}

	public final void computeBounds(int simpleIndex, int flags, int[] rect) {
		int info = this.spans[simpleIndex];
		int startAt = info >>> 16;
		int endAt = startAt + (info & 255);
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		while (startAt < endAt) {
			int entry = refs[startAt++];
			int f = (entry & 3) ^ flags;
			Layer part = parts[entry >>> 22];
			int x = part.offsetX + (entry << 10 >> 22);
			int y = part.offsetY + (entry << 20 >> 22);
			// Flip bit 2 mirrors around x = 0: a part at x 3 and 10 wide then spans -13 to -3; bit
			// 1 does the same for y.
			if ((f & 2) != 0) {
				x = -(x + part.width);
			}
			if ((f & 1) != 0) {
				y = -(y + part.height);
			}
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x + part.width);
			maxY = Math.max(maxY, y + part.height);
		}
		rect[0] = minX;
		rect[1] = minY;
		rect[2] = (minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE) ? 0 : (maxX - minX);
		rect[3] = (minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE) ? 0 : (maxY - minY);
	}

	public final int fillAllPrimitives(int simpleIndex, int flags, int[] out) {
		return this.fillPrimitives(simpleIndex, flags, out, -1);
	}

	public final int fillPrimitives(int simpleIndex, int flags, int[] out, int typeFilter) {
		int pos = this.firstRefs[simpleIndex];
		int end = pos + (this.spans[simpleIndex] >> 8 & 255);
		int count = 0;
		int outPos = 0;
		// Each rectangle takes five slots (x, y, w, h, type); filling stops when fewer than five
		// remain, and the return counts only rectangles written.
		while (pos < end && outPos + 4 < out.length) {
			int coord = this.coords[pos];
			int x = coord >> 21;
			int y = coord << 11 >> 21;
			int w = coord & 1023;
			int info = this.flags[pos++];
			int h = info >> 6;
			int type = info & 63;
			if (typeFilter < 0 || type == typeFilter) {
				++count;
				if ((flags & 2) != 0) {
					x = -(x + w);
				}
				if ((flags & 1) != 0) {
					y = -(y + h);
				}
				out[outPos++] = (short)x;
				out[outPos++] = (short)y;
				out[outPos++] = (short)w;
				out[outPos++] = (short)h;
				out[outPos++] = (short)type;
			}
		}
		return count;
	}

	public final int fillPartRefs(int simpleIndex, int flags, int[] out) {
		int info = this.spans[simpleIndex];
		int pos = info >>> 16;
		int partCount = info & 255;
		int end = pos + partCount;
		int outPos = 0;
		// Four slots per part: Layer index, dx and dy signed after flipping, and the combined flip
		// bits; the return is the full part count even if fewer fitted.
		while (pos < end && outPos + 3 < out.length) {
			int entry = this.refs[pos++];
			out[outPos++] = entry >>> 22;
			int f = entry & 3 ^ flags;
			out[outPos++] = ((f & 2) != 0 ? -1 : 1) * (entry << 10 >> 22);
			out[outPos++] = ((f & 1) != 0 ? -1 : 1) * (entry << 20 >> 22);
			out[outPos++] = f;
		}
		return partCount;
	}

	public final int getPartCount(int simpleIndex) {
		return this.spans[simpleIndex] & 255;
	}

	public final int getEntryCount(int frameIndex) {
		return this.counts[frameIndex] & 1023;
	}

	public final void paint(Graphics g, int simpleIndex, int x, int y, int extraFlags) {
		int info = this.spans[simpleIndex];
		int pos = info >>> 16;
		int end = pos + (info & 255);
		while (pos < end) {
			int entry = refs[pos];
			++pos;
			int dx = entry << 10 >> 22;
			int dy = entry << 20 >> 22;
			Layer part = parts[entry >>> 22];
			// the part is shifted temporarily so that its own paint places it
			part.offsetX += dx;
			part.offsetY += dy;
			// Part flip bits are XORed with the caller's, so two flips cancel.
			part.paint(g, x, y, (entry & 3) ^ extraFlags);
			part.offsetX -= dx;
			part.offsetY -= dy;
		}
	}

	public static int transformX(int dx, int dy, int a, int b, int flag) {
		int val = 0;
		// Bit 4 swaps the axes before bits 1 and 2 mirror. Example: flag 5, dx 3, dy 5 gives
		// transformX -5 and transformY 3.
		if ((flag & 4) != 0) {
			val = (flag &= 1) != 0 ? -dy : dy;
		} else {
			val = (flag &= 2) != 0 ? -dx : dx;
		}
		return val;
	}

	public final void setParts(Layer[] parts) {
		this.parts = parts;
	}

	public static int transformY(int dx, int dy, int a, int b, int flag) {
		int val = 0;
		if ((flag & 4) != 0) {
			val = (flag &= 2) != 0 ? -dx : dx;
		} else {
			val = (flag &= 1) != 0 ? -dy : dy;
		}
		return val;
	}

	// a byte of 255 is followed by the real value as a char
	private static int readUByte() throws IOException {
		int value = input.read();
		if (value == 255) {
			value = input.readChar();
		}
		return value;
	}

	// a byte of -128 is followed by the real value as a short
	private static int readByte() throws IOException {
		int value = input.readByte();
		if (value == -128) {
			value = input.readShort();
		}
		return value;
	}

	// stores the running start in the high half and the count in the low half
	private static int readOffsets(int[] target) throws IOException {
		// Example: counts 3, 0, 2 give words 3, 3<<16 and 3<<16|2 and return 5.
		int total = 0;
		int i = 0;
		int length = target.length;
		while (i < length) {
			int count = readUByte();
			target[i++] = total << 16 | count;
			total += count;
		}
		return total;
	}

	// adds an id in the top ten bits and two signed ten-bit offsets below it
	private static void readPacked(int[] target) throws IOException {
		int value = 0;
		int i = 0;
		int length = target.length;
		while (i < length) {
			value = readUByte();
			target[i++] |= value << 22;
		}
		i = 0;
		while (i < length) {
			value = readByte();
			target[i++] |= value << 22 >>> 10;
		}
		i = 0;
		while (i < length) {
			value = readByte();
			target[i++] |= value << 22 >>> 20;
		}
	}

	static SpriteSheet load(int resourceId) {
		SpriteSheet sheet = new SpriteSheet();
		try {
			input = ResourceLoader.getStream(resourceId);
			// The section order is fixed: a skipped byte, animations, entries, simple frames,
			// refs, rectangles, then duration tags.
			input.read();
			int animCount = input.readChar();
			sheet.counts = new int[animCount];
			int entryTotal = readOffsets(sheet.counts);
			int i = 0;
			while (i < animCount) {
				// Only six bits of the loop byte are kept; setModelIndex reads them back signed.
				sheet.counts[i++] |= (readByte() & 63) << 10;
			}
			sheet.types = new byte[entryTotal];
			sheet.packed = new int[entryTotal];
			int value = 0;
			i = 0;
			while (i < entryTotal) {
				value = readUByte();
				sheet.types[i] = (byte)value;
				// The type takes the low byte; an escaped high byte lands in the low bits of
				// packed before readPacked ORs in the id and offsets.
				sheet.packed[i++] = value >> 8;
			}
			readPacked(sheet.packed);
			int frameCount = input.readChar();
			sheet.firstRefs = new char[frameCount];
			sheet.spans = new int[frameCount];
			int refTotal = readOffsets(sheet.spans);
			sheet.refs = new int[refTotal];
			// the two flip bits of each ref are packed four to a byte
			int bitsLeft = 0;
			i = 0;
			while (i < refTotal) {
				if (bitsLeft == 0) {
					value = readUByte();
					bitsLeft = 8;
				}
				// Most significant pair first: a byte 0b11000110 gives 3, 0, 1, 2.
				bitsLeft -= 2;
				sheet.refs[i++] = 3 & value >> bitsLeft;
			}
			readPacked(sheet.refs);
			int primitiveTotal = 0;
			i = 0;
			while (i < frameCount) {
				int count = readUByte();
				// The rectangle count joins bits 8 to 15 of spans, and firstRefs records its
				// running start in coords and flags.
				sheet.spans[i] |= count << 8;
				sheet.firstRefs[i] = (char)primitiveTotal;
				primitiveTotal += count;
				++i;
			}
			sheet.coords = new int[primitiveTotal];
			sheet.flags = new char[primitiveTotal];
			i = 0;
			while (i < primitiveTotal) {
				sheet.coords[i++] = readByte() << 21;
			}
			i = 0;
			while (i < primitiveTotal) {
				sheet.coords[i++] |= readByte() << 21 >>> 11;
			}
			i = 0;
			while (i < primitiveTotal) {
				sheet.coords[i++] |= readUByte();
			}
			i = 0;
			while (i < primitiveTotal) {
				sheet.flags[i++] = (char)(readUByte() << 6);
			}
			i = 0;
			while (i < primitiveTotal) {
				sheet.flags[i++] |= (char)readUByte();
			}
			int tagCount = input.readChar();
			sheet.tags = new char[tagCount];
			i = 0;
			while (i < tagCount) {
				sheet.tags[i++] = (char)readUByte();
			}
		}
		catch (Exception exception) {
			// whatever was read before the failure is kept
		}
		input = null;
		return sheet;
	}
}
