/*
 * Serves packed resources by id: id >> 10 names a bank read from the classpath file "/RP<bank>",
 * and the low 10 bits index an entry whose bytes start at the sum of the sizes of the earlier
 * entries. Only one bank is held in memory, so loading another replaces the shared tables. Bank 0
 * never triggers a load, so those ids read from whichever bank is current. On top of this it
 * returns raw copies, streams, images with optional palette bytes swapped in, and Layer arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
	// vars
	private static ResourceLoader instance;
	/**
	 * -1 means no bank is loaded.
	 */
	private static int currentBank = -1;
	static int sizes[];
	private static byte buffer[];
	protected static byte tags[];
	private static boolean flags[];
	private static byte types[];
	private static short values[];
	private static int position;
	private static StringBuffer builder = new StringBuffer(8);
	
	// methods
	private ResourceLoader() {}
	
	public static Layer[] loadLayers(int id)
	{
		return loadLayersWith(id, null);
	}
	
	public static Layer[] loadLayersWith(int id, byte data[])
	{
		try
		{
			DataInputStream d;
			// The header holds the image id, one skipped byte, a length from which 4 is subtracted
			// to get the packed data size, a word of field flags, and a count whose low 12 bits
			// give the number of layers.
			char imageId = (d = getStream(id)).readChar();
			d.readByte();
			byte model[] = new byte[(int) (d.readShort() - 4)];
			char flagHi = d.readChar();
			char count = d.readChar();
			d.readFully(model);
			if (flags == null) {
				flags = new boolean[17];
				types = new byte[10];
				values = new short[10];
			}
			int instances = count & 0xFFF;
			for (int i = 0; i < 16; i++)
				flags[i] = (((flagHi >> i) & 1) == 0);
			int i = 0, fi = 5;
			// Ten fields come in groups of 2, 4 and 4. A group is present when flags[n] is set,
			// and each field of a present group then takes the next flag from index 5 on to choose
			// 2 bytes over 1.
			for (int n = 0; n < 3; n++) {
				for (int m = 0; m < 2 + (n != 0 ? 2 : 0); m++) {
					types[i++] = (flags[n] ? (byte) (flags[fi++] ? 2 : 1)
							: 0);
				}
			}
			Layer[] parts = new Layer[instances];
			for (int n = 0; n < instances; n++)
				parts[n] = new Layer();
			Layer.setImage(parts, imageId, data);
			// Data is stored as one column per field, spanning all layers: t is this layer's slot
			// in the column, and read moves to the start of the next column. E.g. with 3 layers, a
			// byte field and then a short field, layer 1 reads byte 1, then bytes 5 and 6.
			for (int x = 0; x < instances; x++) {
				int read = 0;
				for (int y = 0; y < values.length; y++) {
					int type = types[y] - 1;
					int value = 0;
					if (type >= 0) {
						int t = read + (x << type);
						if (type != 0) {
							value = (int) (((int) (model[t] & 0xFF) << 8) | (int) (model[t + 1] & 0xFF));
						} else {
							value = model[t];
							// Single-byte fields are unsigned, except fields 0, 1, 6 and 7, which
							// keep their sign.
							if (y>=2 && y!=6 && y!=7)
								value&=0xFF;
						}
						read = t + ((instances - x) << type);
					}
					values[y] = (short) value;
				}
				parts[x].setValues(values);
			}
			return parts;
		} catch (Exception e11) {
			return null;
		}
	}
	
	public static Image loadImage(int id)
	{
		return loadImageWith(id, null);
	}
	
	public static Image loadImageWith(int id, byte data[])
	{
		selectBank(id);
		int index = id & 0x3FF;
		int offset = getOffset(index);
		// swap the replacement bytes in, decode, then swap them back out
		applyPatch(buffer, offset, data);
		Image image = Image.createImage(buffer, offset, sizes[index]);
		applyPatch(buffer, offset, data);
		return image;
	}
	
	private static void applyPatch(byte target[], int targetOffset, byte patch[])
	{
		if (patch == null)
			return;
		DataInputStream in = createStream(target, targetOffset,
				target.length - targetOffset);
		try {
			int found = -1;
			// skip the PNG signature, then walk the chunks
			in.skip(8);
			// position ends as the offset, from the start of the image, of the first byte after
			// the palette chunk header.
			position = 8;
			do {
				int chunkLength = in.readInt();
				int chunkType = in.readInt();
				position += 8;
				// PLTE chunk
				if (1347179589 == chunkType) {
					found = chunkLength;
					break;
				}
				// IEND chunk
				if (1229278788 == chunkType) {
					break;
				}
				in.skip(chunkLength + 4);
				position += chunkLength + 4;
			} while (true);
			if (found != -1) {
				int i = 0;
				int offset = targetOffset + position;
				// Bytes are swapped rather than copied, so a second call with the same array
				// restores both the buffer and the array.
				for (; i < patch.length; i++) {
					byte tmp = target[offset];
					target[offset++] = patch[i];
					patch[i] = tmp;
				}
			}
		} catch (Exception e) {}
	}
	
	public static byte[] getBytes(int id)
	{
		selectBank(id);
		int index = id & 0x3FF;
		byte[] result = new byte[sizes[index]];
		System.arraycopy(buffer, getOffset(index), result, 0, result.length);
		return result;
	}
	
	public static DataInputStream getStream(int id)
	{
		selectBank(id);
		int index = id & 0x3FF;
		return createStream(buffer, getOffset(index), sizes[index]);
	}
	
	private static int getOffset(int end)
	{
		// E.g. sizes 10, 20 and 5 put entry 2 at 10 + 20 = 30.
		int offset = 0;
		while (--end >= 0)
			offset += sizes[end];
		return offset;
	}
	
	private static void selectBank(int id)
	{
		// E.g. id 3 * 1024 + 5 is entry 5 of bank 3.
		int bank = id >> 10;
		if (bank == 0 || bank == currentBank)
			return;
		// The old bank is released before the new file is read.
		readHeader(null);
		if (bank > 0) {
			try {
				StringBuffer buf = builder;
				buf.setLength(0);
				buf.append('/');
				buf.append("RP");
				buf.append(bank);
				String path = buf.toString();
				if (instance == null)
					instance = new ResourceLoader();
				DataInputStream is = new DataInputStream(instance.getClass().getResourceAsStream(path));
				readHeader(is);
				is.close();
			} catch (Exception ex) {}
		}
		currentBank = bank;
	}
	
	private static boolean readHeader(DataInputStream in)
	{
		sizes = null;
		tags = null;
		buffer = null;
		if (in == null) {
			currentBank = -1;
			return false;
		}
		currentBank = 0;
		boolean success = true;
		try
		{
			// + binds before <<, so each size takes 2 or 4 bytes depending on the low bit of the
			// first byte; sizes are big-endian, e.g. 0x01, 0x2C gives 300.
			int sizeStep = 1 + (in.read() & 1) << 1;
			char count = in.readChar();
			byte[] sizeTable = new byte[sizeStep * count];
			in.readFully(sizeTable);
			sizes = new int[count];
			int i = 0;
			for (int n = 0; n < count; n++) {
				for (int c = sizeStep - 1; c >= 0; c--)
					sizes[n] |= (0xFF & sizeTable[i++]) << (c << 3);
			}
			// After the sizes come one tag byte per entry, then an int length and the concatenated
			// entry data.
			tags = new byte[count];
			in.readFully(tags);
			buffer = new byte[in.readInt()];
			in.readFully(buffer);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
	
	public static void reset()
	{
		readHeader(null);
	}
	
	public static SpriteSheet loadSheet(int id)
	{
		return SpriteSheet.load(id);
	}
	
	// helpers
	private static DataInputStream createStream(
		byte[] data, int offset, int length)
	{
		return new DataInputStream(new ByteArrayInputStream(data, offset, length));
	}
	
}
