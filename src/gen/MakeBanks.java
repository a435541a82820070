/*
 * Turns a line-based script into bank files. main reads the script with its includes expanded, and
 * each line starts a bank, adds an entry built by entry or map, or repeats the last entry. The
 * static lists data and tags hold the current bank until write flushes it to disk. Entries are
 * built in memory as big-endian byte arrays: solid-color PNGs, layer and sheet tables, string
 * tables, a silent WAV, or a bit-packed map. map shares main's iterator, consuming lines up to its
 * end line, and packs bits through put into the static bit buffer.
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Writes the resource banks /RP1../RP7 from the readable sources in src/main/banks (banks.txt, the string
 * tables, the level data). Run by the build: java src/gen/MakeBanks.java src/main/banks target/classes
 */
public class MakeBanks {
    /**
     * Base directory against which banks.txt, its includes and the text tables are resolved.
     */
    static Path dir;
    /**
     * Entries of the bank being built, in script order; null until the first bank line, which is
     * how main knows there is no earlier bank to write.
     */
    static List<byte[]> data;
    /**
     * One tag per entry, at the same index as data: 1 for a wav entry, 0 for all others.
     */
    static List<Integer> tags;
    /**
     * Number of the bank being built; it names the output file and forms the high bits of a png
     * entry's id.
     */
    static int bank;

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        List<String> lines = new ArrayList<>();
        // Comments are stripped, includes are inlined in place and blank lines are dropped, so
        // every line here starts with a keyword.
        read("banks.txt", lines);
        Iterator<String> it = lines.iterator();
        while (it.hasNext()) {
            String[] w = it.next().split("\\s+");
            switch (w[0]) {
                case "bank":
                    // On the first bank line data is still null, so nothing is written; later bank
                    // lines first write the finished bank.
                    if (data != null) write(out);
                    bank = Integer.parseInt(w[1]);
                    data = new ArrayList<>();
                    tags = new ArrayList<>();
                    break;
                case "repeat":
                    // Adds N more references to the last entry's array with its tag, so at least
                    // one entry must precede it in the bank; an entry followed by "repeat 2" gives
                    // three equal entries.
                    for (int i = Integer.parseInt(w[1]); i > 0; i--) add(data.get(data.size() - 1), tags.get(tags.size() - 1));
                    break;
                case "map":
                    // map reads its own lines up to end from the same iterator, so this loop
                    // resumes after the map block.
                    add(map(it), 0);
                    break;
                default:
                    add(entry(w), w[0].equals("wav") ? 1 : 0);
            }
        }
        // The last bank has no following bank line, so it is written here.
        write(out);
    }

    static void read(String file, List<String> lines) throws IOException {
        for (String l : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8)) {
            int hash = l.indexOf('#');
            // Anything from # onward is dropped, wherever it stands on the line.
            l = (hash >= 0 ? l.substring(0, hash) : l).trim();
            // The included file is resolved against dir, not against the including file, and its
            // lines are inserted at this point.
            if (l.startsWith("include ")) read(l.substring(8).trim(), lines);
            else if (!l.isEmpty()) lines.add(l);
        }
    }

    static void add(byte[] b, int tag) {
        data.add(b);
        tags.add(tag);
    }

    static int n(String s) {
        // Integer.decode also accepts 0x and # for hex and a leading 0 for octal, so "0x20" gives
        // 32 and "010" gives 8.
        return Integer.decode(s);
    }

    static byte[] entry(String[] w) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        switch (w[0]) {
            case "empty":
                break;
            case "png": {
                // data.size() is the index this entry will take, so the id holds the bank above
                // the low ten bits; bank 3, index 4 gives 3076.
                int id = (bank << 10) | data.size();
                BufferedImage img = new BufferedImage(n(w[1]), n(w[2]), BufferedImage.TYPE_INT_RGB);
                // A given hex color is used as is; otherwise the hue moves 0.137 of a turn per id,
                // so neighbouring ids get different colors.
                int rgb = w.length > 3 ? Integer.parseInt(w[3], 16) : java.awt.Color.HSBtoRGB(id * 0.137f, 0.7f, 0.9f);
                for (int y = 0; y < img.getHeight(); y++)
                    for (int x = 0; x < img.getWidth(); x++)
                        img.setRGB(x, y, rgb);
                ImageIO.write(img, "png", o);
                break;
            }
            case "layers": {
                // layers <image id> <parts> <w> <h> <dx> <dy> [<dx of odd parts> <dy of odd parts>] [part <p> <w> <h> <dx> <dy>]...
                int count = n(w[2]);
                // Per-part overrides in the same ten-value order as the default: dx, dy, two
                // zeros, w, h, four zeros.
                Map<Integer, int[]> own = new HashMap<>();
                // Scanning from index 7 finds part clauses whether or not the odd-part offsets are
                // present.
                for (int i = 7; i < w.length; i++)
                    if (w[i].equals("part")) own.put(n(w[i + 1]), new int[] { n(w[i + 4]), n(w[i + 5]), 0, 0, n(w[i + 2]), n(w[i + 3]), 0, 0, 0, 0 });
                o.writeChar(n(w[1]));
                o.writeByte(0);
                // Size of what follows: two chars (4 bytes) plus ten shorts per part (20 bytes),
                // so 3 parts give 64.
                o.writeShort(20 * count + 4);
                o.writeChar(0);
                o.writeChar(count);
                // Written column by column: field 0 of every part, then field 1 of every part, and
                // so on.
                for (int field = 0; field < 10; field++)
                    for (int p = 0; p < count; p++) {
                        // The odd offsets apply only to odd part indexes, and only when w[7] is a
                        // number and not the start of a part clause.
                        boolean odd = (p & 1) == 1 && w.length > 7 && !w[7].equals("part");
                        // Without an override, a part takes the shared size and offset; "layers 12
                        // 2 16 16 0 0 4 0" gives part 0 dx 0 and part 1 dx 4.
                        int[] v = own.getOrDefault(p, new int[] { n(w[odd ? 7 : 5]), n(w[odd ? 8 : 6]), 0, 0, n(w[3]), n(w[4]), 0, 0, 0, 0 });
                        o.writeShort(v[field]);
                    }
                break;
            }
            case "sheet": {
                // sheet <animations> <frames> <loops> [refs <parts cycled>] [ref <frame> <part>]... [prim <x> <y> <w> <h> <type>]...
                int anims = n(w[1]), frames = n(w[2]), refs = 1;
                List<int[]> prims = new ArrayList<>();
                Map<Integer, Integer> part = new HashMap<>();
                for (int i = 4; i < w.length; i++) {
                    // After refs, i points at its value, which matches none of the keywords and is
                    // passed over.
                    if (w[i].equals("refs")) refs = n(w[++i]);
                    if (w[i].equals("ref")) part.put(n(w[i + 1]), n(w[i + 2]));
                    if (w[i].equals("prim")) prims.add(new int[] { n(w[i + 1]), n(w[i + 2]), n(w[i + 3]), n(w[i + 4]), n(w[i + 5]) });
                }
                o.writeByte(0);
                o.writeChar(anims);
                // Per-animation tables go one column at a time; the first-frame column is a modulo
                // frames, so 3 animations over 2 frames start at 0, 1, 0.
                for (int a = 0; a < anims; a++) o.writeByte(1);
                for (int a = 0; a < anims; a++) o.writeByte(n(w[3]));
                for (int a = 0; a < anims; a++) o.writeByte(0);
                for (int a = 0; a < anims; a++) o.writeByte(a % frames);
                for (int a = 0; a < 2 * anims; a++) o.writeByte(0);
                o.writeChar(frames);
                for (int f = 0; f < frames; f++) o.writeByte(1);
                // One zero byte per started group of four frames: 5 frames give 2 bytes.
                for (int f = 0; f < (frames + 3) / 4; f++) o.writeByte(0);
                // Frames cycle through refs unless a ref clause names the part: refs 2 gives 0, 1,
                // 0, 1, and "ref 2 5" makes frame 2 use 5.
                for (int f = 0; f < frames; f++) o.writeByte(part.getOrDefault(f, f % refs));
                for (int f = 0; f < 2 * frames; f++) o.writeByte(0);
                for (int f = 0; f < frames; f++) o.writeByte(prims.size());
                // Primitives go field by field, and within a field the whole prim list repeats
                // once per frame; writeByte keeps only the low 8 bits of each value.
                for (int k = 0; k < 5; k++)
                    for (int f = 0; f < frames; f++)
                        for (int[] prim : prims) o.writeByte(prim[k]);
                o.writeChar(1);
                o.writeByte(100);
                break;
            }
            case "text": {
                List<String> text = new ArrayList<>();
                for (String l : Files.readAllLines(dir.resolve(w[1]), StandardCharsets.UTF_8)) {
                    int eq = l.indexOf('=');
                    // Only a # at the start skips a line here; a # later in the line is kept as
                    // text.
                    if (eq < 0 || l.startsWith("#")) continue;
                    int id = Integer.parseInt(l.substring(0, eq).trim());
                    while (text.size() <= id) text.add(null);
                    // The text is not trimmed, and each \s becomes a space.
                    text.set(id, l.substring(eq + 1).replace("\\s", " "));
                }
                // The count is the highest id plus one, gaps included.
                o.writeShort(text.size());
                for (String t : text) {
                    // Ids with no line are written as "-", and each length is the UTF-8 byte
                    // count, not the char count.
                    byte[] b = (t == null ? "-" : t).getBytes(StandardCharsets.UTF_8);
                    o.writeShort(b.length);
                    o.write(b);
                }
                break;
            }
            case "wav": {
                // Only bytes 0 to 3 and 8 to 15 of this string are written.
                byte[] h = "RIFF....WAVEfmt ".getBytes(StandardCharsets.US_ASCII);
                o.write(h, 0, 4);
                // WAV fields are little-endian and DataOutputStream writes big-endian, hence
                // reverseBytes; the RIFF size is the file size minus 8: 44 + 80 - 8 = 116.
                o.writeInt(Integer.reverseBytes(36 + 80));
                o.write(h, 8, 8);
                // A 16-byte fmt chunk: PCM format 1, one channel, 8000 samples per second, byte
                // rate 8000 × 1 × 1, block align 1, 8 bits per sample.
                o.writeInt(Integer.reverseBytes(16));
                o.writeShort(Short.reverseBytes((short) 1));
                o.writeShort(Short.reverseBytes((short) 1));
                o.writeInt(Integer.reverseBytes(8000));
                o.writeInt(Integer.reverseBytes(8000));
                o.writeShort(Short.reverseBytes((short) 1));
                o.writeShort(Short.reverseBytes((short) 8));
                o.writeBytes("data");
                o.writeInt(Integer.reverseBytes(80));
                // 8-bit PCM is unsigned with 128 as the zero level, so these 80 samples are 10 ms
                // of silence.
                for (int i = 0; i < 80; i++) o.writeByte(128);
                break;
            }
            default:
                throw new IOException("unknown entry " + w[0]);
        }
        return bytes.toByteArray();
    }

    // a map bitstream for GameEngine.decodeMap, see the block syntax in banks.txt
    static long bits;
    /**
     * Bits waiting in bits, 0 to 7 between put calls, because a full byte is flushed at once.
     */
    static int bitCount;
    /**
     * Output of the map being built, replaced on each map call.
     */
    static ByteArrayOutputStream mapBytes;

    /**
     * Appends the low n bits of value, most significant first, and drops higher bits: put(3, 5)
     * appends 101 and put(2, 5) appends 01.
     */
    static void put(int n, int value) {
        for (int i = n - 1; i >= 0; i--) {
            bits = (bits << 1) | ((value >> i) & 1);
            if (++bitCount == 8) {
                mapBytes.write((int) bits);
                bits = 0;
                bitCount = 0;
            }
        }
    }

    /**
     * Each bits:value token goes through n, so "4:9" and "4:0x9" both append 1001.
     */
    static void fields(String[] w, int from) {
        for (int i = from; i < w.length; i++) {
            String[] f = w[i].split(":");
            put(n(f[0]), n(f[1]));
        }
    }

    /**
     * Smallest bit count that holds max, at least 1: width(0) is 1, width(5) is 3, width(8) is 4.
     */
    static int width(int max) {
        int b = 0;
        while (max > 0) { b++; max >>= 1; }
        return Math.max(b, 1);
    }

    static byte[] map(Iterator<String> it) {
        // The bit state is static, so it is reset here, or bits left over from the previous map
        // would lead this one.
        mapBytes = new ByteArrayOutputStream();
        bits = 0;
        bitCount = 0;
        put(8, 0);
        put(1, 0);
        List<int[]> objects = new ArrayList<>();
        List<String[]> payloads = new ArrayList<>();
        int stride = 0, ox = 0, oy = 0;
        boolean hasTiles = false;
        // A block with no end line makes next throw once the script runs out.
        for (String l; !(l = it.next()).equals("end"); ) {
            String[] w = l.split("\\s+");
            switch (w[0]) {
                case "tiles": // tiles <tiles per set> <offset> <tile w> <tile h> <record kind or -1>
                    hasTiles = true;
                    // A 1 bit marks the tiles block; the record kind and its 10 bits follow the
                    // flag only when the kind is not negative.
                    put(1, 1);
                    put(8, 0);
                    put(12, n(w[1]));
                    put(17, n(w[2]));
                    put(10, n(w[3]));
                    put(10, n(w[4]));
                    put(1, n(w[5]) < 0 ? 0 : 1);
                    if (n(w[5]) >= 0) put(10, n(w[5]));
                    break;
                case "ids": { // ids <first> <last>: the tiles used, numbered from 1
                    // The width comes from the last id: "ids 1 5" writes count 5, width 3, then 1
                    // to 5 in three bits each.
                    int first = n(w[1]), last = n(w[2]), idBits = width(last);
                    put(12, last - first + 1);
                    put(4, idBits);
                    for (int v = first; v <= last; v++) put(idBits, v);
                    break;
                }
                case "rec": // one record per id: <bits>:<value> ...
                    fields(w, 1);
                    break;
                case "grid": // grid <w> <h> <bits per cell> [fill <value>], else rows of cell values
                    put(12, n(w[1]));
                    put(12, n(w[2]));
                    for (int y = 0; y < n(w[2]); y++) {
                        // With a sixth token (fill and its value) every row is that value;
                        // otherwise each row is the next script line, and a one-token row fills
                        // the whole row.
                        String[] row = w.length > 5 ? new String[] { w[5] } : it.next().trim().split("\\s+");
                        for (int x = 0; x < n(w[1]); x++) put(n(w[3]), n(row[row.length == 1 ? 0 : x]));
                    }
                    break;
                case "objects": // objects <stride> <ox> <oy>
                    // Applies to the obj lines that follow, so it must come before them.
                    stride = n(w[1]);
                    ox = n(w[2]);
                    oy = n(w[3]);
                    break;
                case "obj": // obj <type> <x> <y> <bits>:<value> ...
                    // Keeps the type, the cell index from the origin and the input order for
                    // tie-breaks; stride 40, origin 0,0, x 5, y 2 gives 85.
                    objects.add(new int[] { n(w[1]), (n(w[3]) - oy) * stride + n(w[2]) - ox, objects.size() });
                    payloads.add(w);
                    break;
                default:
                    throw new IllegalArgumentException(l);
            }
        }
        // Without a tiles line, its 0 flag is written here, after any other blocks.
        if (!hasTiles) put(1, 0);
        put(1, objects.isEmpty() ? 0 : 1);
        if (!objects.isEmpty()) {
            List<Integer> order = new ArrayList<>();
            // Types are ranked by first appearance, not by value.
            for (int[] o : objects) if (!order.contains(o[0])) order.add(o[0]);
            // Sorted by that rank, then by cell index, then by input order, so each type's objects
            // are together and ascending.
            objects.sort((a, b) -> a[0] != b[0] ? order.indexOf(a[0]) - order.indexOf(b[0]) : a[1] != b[1] ? a[1] - b[1] : a[2] - b[2]);
            List<List<int[]>> groups = new ArrayList<>();
            int maxDelta = 0;
            for (int[] o : objects) {
                List<int[]> g = groups.isEmpty() ? null : groups.get(groups.size() - 1);
                if (g == null || g.get(0)[0] != o[0]) groups.add(g = new ArrayList<>());
                // Deltas run from the previous object in the group, and from 0 for the first:
                // positions 3, 10, 12 give 3, 7, 2, so maxDelta is 7.
                maxDelta = Math.max(maxDelta, o[1] - (g.isEmpty() ? 0 : g.get(g.size() - 1)[1]));
                g.add(o);
            }
            // One width for all deltas in all groups: width(7) is 3.
            int delBits = width(maxDelta);
            put(16, stride);
            put(10, ox);
            put(10, oy);
            put(10, groups.size());
            put(5, delBits);
            for (List<int[]> g : groups) {
                put(10, g.get(0)[0]);
                put(12, g.size());
                int prev = 0;
                for (int[] o : g) {
                    put(delBits, o[1] - prev);
                    prev = o[1];
                }
                // Each object's own fields, from its obj line after the coordinates, follow all of
                // the group's deltas in sorted order.
                for (int[] o : g) fields(payloads.get(o[2]), 4);
            }
        }
        while (bitCount != 0) put(1, 0);
        return mapBytes.toByteArray();
    }

    static void write(Path out) throws IOException {
        // newOutputStream replaces any existing file of that name.
        DataOutputStream o = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(out.resolve("RP" + bank))));
        int total = 0;
        // Layout: byte 1, entry count as a char, all lengths as ints, one tag byte each, their
        // total, then the entries back to back; entries of 3 and 5 bytes give a 25-byte file.
        o.writeByte(1);
        o.writeChar(data.size());
        for (byte[] b : data) {
            o.writeInt(b.length);
            total += b.length;
        }
        for (int t : tags) o.writeByte(t);
        o.writeInt(total);
        for (byte[] b : data) o.write(b);
        o.close();
    }
}
