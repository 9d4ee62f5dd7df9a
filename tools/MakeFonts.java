// Renders res/fonts pixel-art glyphs into the glyph sheets fnt<N>.png and their metrics fnt<N>.rff.
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class MakeFonts {
    /**
     * Each glyph cell is ROWS source rows tall; the header's second byte is the ROWS - BASE rows
     * below row BASE, scaled, plus one (with s = 2 that is 2 * 2 + 1 = 5).
     */
    static final int ROWS = 9, BASE = 7;

    public static void main(String[] a) throws IOException {
        Path dir = Paths.get(a[0], "res", "fonts"), out = Paths.get(a[1]);
        Files.createDirectories(out);
        for (String line : Files.readAllLines(dir.resolve("fonts.txt"))) {
            if (line.isBlank() || line.startsWith("//")) continue;
            // Fields are sheet name, glyph file, scale, fill RGB hex, edge RGB hex and an optional
            // line height; OR-ing in 0xFF000000 makes the colours opaque so they compare equal to
            // what getRGB returns on the ARGB sheet.
            String[] f = line.trim().split("\\s+");
            make(out, f[0], glyphs(dir.resolve(f[1])), Integer.parseInt(f[2]),
                    0xFF000000 | Integer.parseInt(f[3], 16), 0xFF000000 | Integer.parseInt(f[4], 16), f.length > 5 ? Integer.parseInt(f[5]) : 0);
        }
    }

    /**
     * A "=X" line opens a glyph keyed by X's first char ("=space" gives ' '), and the lines after
     * it are that glyph's rows, so every row line must follow a header; the TreeMap orders glyphs
     * by char code, which fixes their layout order on the sheet.
     */
    static TreeMap<Character, List<String>> glyphs(Path p) throws IOException {
        TreeMap<Character, List<String>> g = new TreeMap<>();
        List<String> cur = null;
        for (String line : Files.readAllLines(p)) {
            if (line.startsWith("//") || line.isEmpty()) continue;
            if (line.startsWith("=")) {
                String n = line.substring(1);
                g.put(n.equals("space") ? ' ' : n.charAt(0), cur = new ArrayList<>());
            } else {
                cur.add(line);
            }
        }
        return g;
    }

    static void make(Path out, String name, TreeMap<Character, List<String>> g, int s, int fill, int edge, int lineHeight) throws IOException {
        // Cells get a one-pixel border on every side for the outline, so with s = 2 a cell is 9 *
        // 2 + 2 = 20 high and the sheet is 256 wide; a cell that would pass the right edge starts
        // a new row.
        int ch = ROWS * s + 2, sheetW = 128 * s, x = 0, y = 0;
        Map<Character, int[]> pos = new LinkedHashMap<>();
        for (Map.Entry<Character, List<String>> e : g.entrySet()) {
            // Width comes from the first row only, so a 5-column glyph at s = 2 gets a cell 12
            // pixels wide.
            int cw = e.getValue().get(0).length() * s + 2;
            if (x + cw > sheetW) { x = 0; y += ch; }
            pos.put(e.getKey(), new int[] {x, y, cw});
            x += cw;
        }
        // The sheet is just tall enough for the last row of cells.
        BufferedImage img = new BufferedImage(sheetW, y + ch, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Header: line height (the given one, else cell height + 1), the below-baseline value, 4 *
        // s, then the glyph count.
        d.writeByte(lineHeight > 0 ? lineHeight : ch + 1);
        d.writeByte((ROWS - BASE) * s + 1);
        d.writeByte(3 * s + s);
        d.writeShort(g.size());
        for (Map.Entry<Character, List<String>> e : g.entrySet()) {
            int[] p = pos.get(e.getKey());
            List<String> rows = e.getValue();
            boolean blank = e.getKey() == ' ';
            // The space glyph is laid out and listed but never drawn.
            for (int r = 0; r < rows.size() && !blank; r++)
                for (int c = 0; c < rows.get(r).length(); c++)
                    if (rows.get(r).charAt(c) == '#')
                        for (int py = 0; py < s; py++)
                            for (int px = 0; px < s; px++) {
                                // The +1 steps past the cell border so the outline below always
                                // stays inside the cell.
                                int gx = p[0] + 1 + c * s + px, gy = p[1] + 1 + r * s + py;
                                // Each lit pixel paints its 3x3 neighbourhood with the edge colour
                                // except where fill is already set, then sets itself to fill, so
                                // fill always wins over outline whatever order pixels are visited
                                // in.
                                for (int oy = -1; oy <= 1; oy++)
                                    for (int ox = -1; ox <= 1; ox++)
                                        if (img.getRGB(gx + ox, gy + oy) != fill) img.setRGB(gx + ox, gy + oy, edge);
                                img.setRGB(gx, gy, fill);
                            }
            d.writeChar(e.getKey());
            d.writeShort(p[0]);
            d.writeShort(p[1]);
            d.writeByte(blank ? 0 : p[2]);
            // A zero width and height mark the space as having nothing to draw.
            d.writeByte(blank ? 0 : ch);
            // Vertical offset centres the cell in a taller line, e.g. line height 24 and cell 20
            // give 2; otherwise 0.
            d.writeByte(lineHeight > ch + 1 ? (lineHeight - ch) / 2 : 0);
            // Advance is the glyph's pixel width plus one scaled pixel: 12 - 2 + 2 = 12 for a
            // 5-column glyph at s = 2.
            d.writeByte(p[2] - 2 + s);
        }
        ImageIO.write(img, "png", out.resolve(name + ".png").toFile());
        Files.write(out.resolve(name + ".rff"), b.toByteArray());
    }
}
