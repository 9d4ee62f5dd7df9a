// Builds color.bin, animdata.bin, image.bin, the UI layout rows and blank placeholder PNGs from res/data/*.txt.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class MakeData {
    static Path data, out;

    /**
     * Argument 0 is the project root that holds res/data; argument 1 is the output directory,
     * created if missing.
     */
    public static void main(String[] a) throws Exception {
        data = Paths.get(a[0], "res", "data");
        out = Files.createDirectories(Paths.get(a[1]));
        palette();
        anim();
        // images must run before the PNG loop below, because it returns the width and height for
        // each of the 54 placeholder images.
        int[][] sizes = images();
        ui();
        for (int r = 0; r < 54; r++) write("res" + r, png(sizes[r][0], sizes[r][1]));
    }

    static List<String> lines(String f) throws IOException {
        List<String> l = new ArrayList<>();
        // Each line is trimmed; blank lines and lines starting with # are dropped.
        for (String s : Files.readAllLines(data.resolve(f))) {
            s = s.trim();
            if (!s.isEmpty() && !s.startsWith("#")) l.add(s);
        }
        return l;
    }

    static void write(String n, byte[] b) throws IOException { Files.write(out.resolve(n), b); }

    // color.bin = res55: 128 RGB triplets
    static void palette() throws IOException {
        // 128 entries of 3 bytes. Any entry that palette.txt leaves unset keeps 0x80 in all three
        // channels.
        byte[] b = new byte[384];
        Arrays.fill(b, (byte) 0x80);
        for (String s : lines("palette.txt")) {
            String[] t = s.split("\\s+");
            // Each line is an index and a hex RGB value: "5 FF8000" writes bytes 15, 16 and 17 as
            // FF, 80 and 00. An index of 128 or more throws.
            int i = Integer.parseInt(t[0]), c = Integer.parseInt(t[1], 16);
            b[3 * i] = (byte) (c >> 16); b[3 * i + 1] = (byte) (c >> 8); b[3 * i + 2] = (byte) c;
        }
        write("res55", b);
    }

    /**
     * A group's kind byte is its name's position in this array: tile is 0, col 10 and tilem 11.
     */
    static final String[] KINDS = {"tile", "box", "anchor", "rect", "fill", "disc", "ring", "mark", "line", "", "col", "tilem"};

    // animdata.bin = res54: 345 rows; row = u8 cells; cell = s16 value, u8 groups, groups (u8 kind + s16/s8 fields)
    static void anim() throws IOException {
        // def is the cell count used for rows that no line sets; each row's value starts at 100.
        int def = 1;
        int[] count = new int[345], value = new int[345];
        // Cells are keyed by row * 100 + cell, so a cell index must stay below 100 or it would
        // take another row's key.
        Map<Integer, String> cells = new HashMap<>();
        Arrays.fill(value, 100);
        for (String s : lines("anim.txt")) {
            String[] t = s.split("\\s+");
            if (t[0].equals("default")) def = Integer.parseInt(t[1]);
            else if (t[0].equals("row")) {
                int f = Integer.parseInt(t[1]);
                count[f] = Integer.parseInt(t[2]);
                if (t.length > 3) value[f] = Integer.parseInt(t[3]);
            } else if (t[0].equals("frame9")) {
                int f = Integer.parseInt(t[1]), c = Integer.parseInt(t[2]);
                // Builds eight cells from the templates below. C becomes the size c and E becomes
                // c - 1 followed by a space, so with c = 10 the text "fill E0 1 C" becomes "fill 9
                // 0 1 10". The replacement is case-sensitive, so col and fill are left unchanged.
                String b = "col " + t[3] + "; ", i = "col " + t[4] + "; ", e = (c - 1) + " ";
                String[] p = {
                    i + "fill 0 0 C C; " + b + "fill 0 0 C 1; fill 0 0 1 C",
                    i + "fill 0 0 176 C; " + b + "fill 0 0 176 1",
                    i + "fill 0 0 C C; " + b + "fill 0 0 C 1; fill E0 1 C",
                    i + "fill 0 0 C 220; " + b + "fill E0 1 220",
                    i + "fill 0 0 C C; " + b + "fill 0 EC 1; fill E0 1 C",
                    i + "fill 0 0 176 C; " + b + "fill 0 E176 1",
                    i + "fill 0 0 C C; " + b + "fill 0 EC 1; fill 0 0 1 C",
                    i + "fill 0 0 C 220; " + b + "fill 0 0 1 220"};
                // A frame9 row has at least eight cells; a larger count set earlier is kept.
                count[f] = Math.max(count[f], 8);
                for (int k = 0; k < 8; k++) cells.put(f * 100 + k, p[k].replace("E", e).replace("C", "" + c));
            } else {
                // Any other line has the form "row.cell [value] = groups". A value given in the
                // header is stored as a leading "@value;" part so that it can override the row's
                // value when the row is written.
                int eq = s.indexOf('='), dot = s.indexOf('.');
                String[] h = s.substring(0, eq).trim().split("\\s+");
                int f = Integer.parseInt(h[0].substring(0, dot)), c = Integer.parseInt(h[0].substring(dot + 1));
                count[f] = Math.max(count[f], c + 1);
                cells.put(f * 100 + c, (h.length > 1 ? "@" + h[1] + ";" : "") + s.substring(eq + 1));
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        for (int f = 0; f < 345; f++) {
            // Rows with no cells defined get def cells, each written with the row's value and no
            // groups.
            int n = count[f] > 0 ? count[f] : def;
            o.writeByte(n);
            for (int c = 0; c < n; c++) {
                String spec = cells.get(f * 100 + c);
                int v = value[f];
                List<String[]> g = new ArrayList<>();
                if (spec != null) for (String part : spec.split(";")) {
                    part = part.trim();
                    if (part.startsWith("@")) v = Integer.parseInt(part.substring(1));
                    else if (!part.isEmpty()) g.add(part.split("\\s+"));
                }
                // Example: "12.3 50 = tile 1 2 3; col 7" writes value 50 and two groups for cell 3
                // of row 12: kind 0 with shorts 1, 2 and 3, then kind 10 with byte 7.
                o.writeShort(v);
                o.writeByte(g.size());
                for (String[] t : g) {
                    int k = Arrays.asList(KINDS).indexOf(t[0]);
                    if (k < 0) throw new IllegalArgumentException("frame " + f + ": unknown group " + t[0]);
                    // Field counts by kind: col takes one byte, mark two shorts, tile and tilem
                    // three shorts, and every other kind four shorts. A group with the wrong
                    // number of fields stops the build.
                    int need = k == 10 ? 1 : k == 7 ? 2 : k == 0 || k == 11 ? 3 : 4;
                    if (t.length != need + 1) throw new IllegalArgumentException("frame " + f + ": " + String.join(" ", t));
                    o.writeByte(k);
                    if (k == 10) o.writeByte(Integer.parseInt(t[1]));
                    else for (int i = 1; i <= need; i++) o.writeShort(Integer.parseInt(t[i]));
                }
            }
        }
        write("res54", bo.toByteArray());
    }

    // image.bin = res56: 760 records u8 bank, s16 x, y, w, h; returns the placeholder size per PNG resource
    static int[][] images() throws IOException {
        int[][] rec = new int[760][5];
        int[] ids = null;
        for (String s : lines("image.txt")) {
            String[] t = s.split("\\s+");
            // The ids line maps each of the 47 banks to a PNG resource number. Every other line is
            // "record bank x y w h", and records that no line sets stay all zero.
            if (t[0].equals("ids")) {
                ids = new int[t.length - 1];
                for (int i = 0; i < ids.length; i++) ids[i] = Integer.parseInt(t[i + 1]);
            } else for (int i = 0; i < 5; i++) rec[Integer.parseInt(t[0])][i] = Integer.parseInt(t[i + 1]);
        }
        if (ids == null || ids.length != 47) throw new IllegalStateException("image.txt needs 47 ids");
        int[][] size = new int[54][];
        for (int r = 0; r < 54; r++) size[r] = new int[]{1, 1};
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        for (int[] r : rec) {
            o.writeByte(r[0]);
            for (int i = 1; i < 5; i++) o.writeShort(r[i]);
            // Only records with positive width and height widen their bank's image. For example,
            // bank 3 mapped to resource 12 with x 10, y 0, w 20, h 8 makes res12 at least 30 by 8.
            // Each image starts at 1 by 1.
            if (r[3] > 0 && r[4] > 0) {
                int[] z = size[ids[r[0]]];
                z[0] = Math.max(z[0], r[1] + r[3]);
                z[1] = Math.max(z[1], r[2] + r[4]);
            }
        }
        write("res56", bo.toByteArray());
        return size;
    }

    // UI layout rows = res66: u8 row count; per row u8 n, then n s16 values (kind, arg pairs)
    static void ui() throws IOException {
        List<String> kinds = Arrays.asList(("fill0 button button2 button3 button4 bars frame border - textL textR textC textL1 textR1 textC1 nl"
            + " lines linesFill rule footer bar framedText spacer inset insetH padV gap list scroll sub note slots header slots5 stat detail charSlots - skillHead").split(" "));
        TreeMap<Integer, short[]> rows = new TreeMap<>();
        for (String s : lines("ui.txt")) {
            int c = s.indexOf(':');
            String[] els = s.substring(c + 1).split(",");
            short[] row = new short[els.length * 2];
            for (int i = 0; i < els.length; i++) {
                String[] t = els[i].trim().split("\\s+");
                // A kind can be written as a name or as a number; a number is used as given.
                int k = t[0].matches("\\d+") ? Integer.parseInt(t[0]) : kinds.indexOf(t[0]);
                if (k < 0) throw new IllegalArgumentException("ui.txt: unknown kind " + t[0]);
                row[2 * i] = (short) k;
                // Short.parseShort throws if an argument is outside the signed 16-bit range.
                row[2 * i + 1] = Short.parseShort(t[1]);
            }
            // A row's line starts with its number before the colon; if the number repeats, the
            // later line replaces the earlier one.
            rows.put(Integer.parseInt(s.substring(0, c).trim()), row);
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // Rows are written from 0 to the highest number used, and any row with no line is written
        // as an empty row. An empty ui.txt makes lastKey throw NoSuchElementException.
        int n = rows.lastKey() + 1;
        o.writeByte(n);
        for (int r = 0; r < n; r++) {
            short[] row = rows.getOrDefault(r, new short[0]);
            // The count byte holds the number of shorts, which is two per element.
            o.writeByte(row.length);
            for (short v : row) o.writeShort(v);
        }
        write("res66", bo.toByteArray());
    }

    // Blank w x h PNG, 8-bit indexed, one transparent palette entry (IHDR first, PLTE present).
    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // The eight-byte PNG file signature.
        o.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream hd = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(hd);
        // IHDR fields after the size are bit depth 8, colour type 3 (palette), and compression,
        // filter and interlace methods 0.
        d.writeInt(w); d.writeInt(h); d.write(new byte[]{8, 3, 0, 0, 0});
        chunk(o, "IHDR", hd.toByteArray());
        chunk(o, "PLTE", new byte[]{(byte) 255, 0, (byte) 255});
        // Gives palette entry 0 an alpha of 0, so every pixel is fully transparent.
        chunk(o, "tRNS", new byte[]{0});
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // Each of the h scanlines is a filter byte 0 followed by w index bytes of 0, so all pixels
        // use the transparent entry.
        try (DeflaterOutputStream df = new DeflaterOutputStream(z)) { df.write(new byte[(w + 1) * h]); }
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return bo.toByteArray();
    }

    static void chunk(DataOutputStream o, String type, byte[] b) throws IOException {
        CRC32 c = new CRC32();
        // The CRC covers the chunk type and its data but not the length, as PNG requires.
        c.update(type.getBytes("ISO-8859-1"));
        c.update(b);
        o.writeInt(b.length);
        o.writeBytes(type);
        o.write(b);
        o.writeInt((int) c.getValue());
    }
}
