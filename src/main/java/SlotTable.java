/**
 * Keeps groups of int slots, each with a byte flag, all starting at EMPTY. allocate or load must
 * run before set, isSet, insert or serialize. insert keeps a group in descending order, shifting
 * lower entries down and dropping the last. serialize and load share one format: a group count
 * byte, one size byte per group, then five bytes per slot, a big-endian int followed by its flag.
 * The static bytes EMPTY to SOLVED also serve elsewhere as state codes.
 */
public final class SlotTable {
    public static byte EMPTY = (byte)-1;
    public static byte CLOSED = 0;
    public static byte OPEN = 1;
    public static byte LOCKED = 2;
    public static byte SOLVED = 3;
    /**
     * Computed from SOLVED at class initialisation, giving 4.
     */
    public static byte COUNT = (byte)(SlotTable.SOLVED + 1);
    public static int[][] values;
    public static byte[][] flags;
    private static byte[] sizes;

    public static void allocate(byte[] groups) {
        values = new int[groups.length][];
        flags = new byte[groups.length][];
        sizes = new byte[groups.length];
        for (int g = 0; g < groups.length; ++g) {
            SlotTable.values[g] = new int[groups[g]];
            SlotTable.flags[g] = new byte[groups[g]];
            sizes[g] = groups[g];
            for (int s = 0; s < groups[g]; ++s) {
                SlotTable.values[g][s] = EMPTY;
                SlotTable.flags[g][s] = EMPTY;
            }
        }
    }

    /**
     * Stores 1 or 0 with flag EMPTY; isSet is true only for a value above zero, so both 0 and the
     * initial -1 read as unset.
     */
    public static void set(int group, int slot, boolean on) {
        SlotTable.store(group, slot, on ? 1 : 0, EMPTY);
    }

    public static boolean isSet(int group, int slot) {
        if (SlotTable.values[group][slot] > 0) {
            return true;
        }
        return false;
    }

    public static void load(byte[] data) {
        // data[0] is the group count and the next bytes are the group sizes; allocate resets every
        // slot before the stored values overwrite them.
        byte[] lens = new byte[data[0]];
        for (int i = 0; i < lens.length; ++i) {
            lens[i] = data[i + 1];
        }
        SlotTable.allocate(lens);
        int offset = 1 + sizes.length;
        for (int g = 0; g < sizes.length; ++g) {
            for (int s = 0; s < sizes[g]; ++s) {
                // Each byte is masked with 0xFF so sign extension does not spill into the higher
                // bits.
                SlotTable.values[g][s] = (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
                SlotTable.flags[g][s] = data[offset + 4];
                offset += 5;
            }
        }
    }

    /**
     * Places value at the first slot holding a strictly smaller value, so ties land after equal
     * entries; returns that slot, or -1 when nothing is smaller or no table exists. E.g. [50, 30,
     * 10] with 30 becomes [50, 30, 30], returns 2 and drops 10.
     */
    public static int insert(int group, int value, byte flag) {
        int result = -1;
        if (SlotTable.values != null) {
            int[] vals = SlotTable.values[group];
            byte[] fbuf = flags[group];
            for (int i = 0; i < vals.length && result < 0; ++i) {
                if (value <= vals[i]) continue;
                for (int j = vals.length - 1; j >= i + 1; --j) {
                    SlotTable.store(group, j, vals[j - 1], fbuf[j - 1]);
                }
                SlotTable.store(group, i, value, flag);
                result = i;
            }
        }
        return result;
    }

    private static void store(int group, int slot, int value, byte flag) {
        SlotTable.values[group][slot] = value;
        SlotTable.flags[group][slot] = flag;
    }

    public static byte[] serialize() {
        // One count byte, one size byte per group and five bytes per slot; two groups of five give
        // 1 + 2 + 50 = 53 bytes.
        int size = 1 + sizes.length;
        for (int g = 0; g < sizes.length; ++g) {
            size += sizes[g] * 5;
        }
        byte[] data = new byte[size];
        data[0] = (byte)sizes.length;
        for (int g = 0; g < sizes.length; ++g) {
            data[g + 1] = sizes[g];
        }
        int offset = 1 + sizes.length;
        for (int g = 0; g < sizes.length; ++g) {
            for (int s = 0; s < sizes[g]; ++s) {
                data[offset] = (byte)(SlotTable.values[g][s] >>> 24);
                data[offset + 1] = (byte)(SlotTable.values[g][s] >> 16);
                data[offset + 2] = (byte)(SlotTable.values[g][s] >> 8);
                data[offset + 3] = (byte)SlotTable.values[g][s];
                data[offset + 4] = flags[g][s];
                offset += 5;
            }
        }
        return data;
    }
}
