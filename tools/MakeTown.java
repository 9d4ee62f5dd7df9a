// Builds the town resources from res/town: maps res57-res62, colours res63, scenes res65, world tables res67.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class MakeTown {
    /**
     * Tile chars map to their index in [tiles] order, walk holds each tile's walk flag by that
     * index, and maps keeps map rows by resource number; main fills them in order: tiles, then
     * maps, then scenes, which read both.
     */
    static Map<Character, Integer> kinds = new LinkedHashMap<>();
    static List<Boolean> walk = new ArrayList<>();
    static Map<Integer, List<String[]>> maps = new HashMap<>();

    public static void main(String[] a) throws IOException {
        Path src = Paths.get(a[0], "res", "town"), out = Paths.get(a[1]);
        Files.createDirectories(out);
        // true turns on the tile-line comment handling in sections.
        Map<String, List<String>> w = sections(src.resolve("world.txt"), true);
        DataOutputStream d;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        d.writeByte(w.get("tiles").size());
        for (String l : w.get("tiles")) {
            String[] f = l.split("\\s+");
            kinds.put(l.charAt(0), kinds.size());
            // Field 2 is the walk flag; any nonzero value counts as walkable.
            walk.add(num(f[2]) != 0);
            d.writeByte(num(f[1]));
            d.writeByte(num(f[2]));
        }
        List<String[]> types = rows(w.get("types"));
        d.writeByte(types.size());
        for (int i = 0; i < types.size(); i++) {
            String[] f = types.get(i);
            // Type ids must equal their position, so type lines must be in order from 0.
            check(num(f[0]) == i, "type ids must run 0,1,2...: " + f[0]);
            d.writeInt(num(f[1]));
            d.writeInt(num(f[2]));
            for (int k = 3; k <= 6; k++) d.writeShort(num(f[k]));
            d.writeByte(num(f[7]));
            d.writeByte(num(f[8]));
            d.writeShort(num(f[9]));
            d.writeInt(num(f[10]));
            // This runs after the type is written; a line with fewer than 11 fields fails earlier
            // with an index error.
            check(f.length == 11, "type " + f[0] + ": action menus belong in res/gamedata/data.txt [menus]");
        }
        List<String[]> locs = rows(w.get("locations"));
        d.writeByte(locs.size());
        // Only the second field of each location is written.
        for (String[] f : locs) d.writeShort(num(f[1]));
        List<String[]> items = rows(w.get("items"));
        d.writeByte(items.size());
        for (String[] f : items) {
            d.writeShort(num(f[1]));
            d.writeShort(num(f[2]));
            d.writeByte(num(f[3]));
            d.writeShort(num(f[4]));
            d.writeShort(num(f[5]));
            d.writeByte(num(f[6]));
            d.writeShort(num(f[7]));
            d.writeByte(num(f[8]));
            d.writeByte(num(f[9]));
        }
        // Shops and collections share one layout: id byte, value count, then one byte per value.
        for (String s : new String[]{"shops", "collections"}) {
            List<String[]> r = rows(w.get(s));
            d.writeByte(r.size());
            for (String[] f : r) {
                d.writeByte(num(f[0]));
                d.writeByte(f.length - 1);
                for (int k = 1; k < f.length; k++) d.writeByte(num(f[k]));
            }
        }
        // Only the first line of [towns] is read.
        d.writeByte(num(w.get("towns").get(0)));
        Files.write(out.resolve("res67"), b.toByteArray());

        for (int n = 57; n <= 62; n++) {
            List<String[]> list = new ArrayList<>();
            b = new ByteArrayOutputStream();
            d = new DataOutputStream(b);
            List<List<String>> ms = new ArrayList<>();
            for (String l : Files.readAllLines(src.resolve("maps/map" + n + ".txt"), StandardCharsets.UTF_8)) {
                // Only "# " with a space is a comment, so a map row starting with a '#' tile is
                // kept.
                if (l.startsWith("# ") || l.isEmpty()) continue;
                if (l.equals("[map]")) ms.add(new ArrayList<>());
                else ms.get(ms.size() - 1).add(l);
            }
            d.writeByte(ms.size());
            for (List<String> m : ms) {
                // The first row sets the width and every other row must match it.
                int cols = m.get(0).length();
                d.writeByte(cols);
                d.writeByte(m.size());
                for (String row : m) {
                    check(row.length() == cols, "ragged map row in map" + n + ": " + row);
                    for (char c : row.toCharArray()) {
                        check(kinds.containsKey(c), "unknown tile '" + c + "' in map" + n);
                        d.writeByte(kinds.get(c));
                    }
                }
                // Map rows are kept so scene entities can be checked against tiles.
                list.add(m.toArray(new String[0]));
            }
            maps.put(n, list);
            Files.write(out.resolve("res" + n), b.toByteArray());
        }

        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        // Each scene header line holds its fields inside the brackets; positions 1, 3, 5, 6, 8 and
        // 10 onward are read. A repeated header replaces the earlier scene.
        Map<String, List<String>> sc = sections(src.resolve("scenes.txt"), false);
        d.writeByte(sc.size());
        for (Map.Entry<String, List<String>> e : sc.entrySet()) {
            String[] h = e.getKey().split("\\s+");
            int res = num(h[5]), idx = num(h[6]);
            // h[5] picks the map file (57 to 62) and h[6] the map inside it.
            String[] map = maps.get(res).get(idx);
            d.writeByte(num(h[1]));
            d.writeByte(num(h[3]));
            d.writeByte(res);
            d.writeByte(idx);
            d.writeByte(num(h[8]));
            d.writeByte(h.length - 10);
            for (int k = 10; k < h.length; k++) d.writeByte(num(h[k]));
            List<String[]> ents = rows(e.getValue());
            d.writeByte(ents.size());
            for (String[] f : ents) {
                int tx = num(f[1]), ty = num(f[2]);
                // An entity's tile x and y (fields 1 and 2) must fall on a walkable tile of the
                // scene's map.
                check(ty < map.length && tx < map[0].length() && walk.get(kinds.get(map[ty].charAt(tx))),
                        "entity off the walkable map in " + e.getKey() + ": " + String.join(" ", f));
                for (int k = 0; k < 4; k++) d.writeByte(num(f[k]));
                d.writeShort(num(f[4]));
                // The sixth field is optional and defaults to 0.
                d.writeShort(f.length > 5 ? num(f[5]) : 0);
            }
        }
        Files.write(out.resolve("res65"), b.toByteArray());

        Map<String, List<String>> c = sections(src.resolve("colours.txt"), false);
        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        for (String s : new String[]{"entries", "banks", "overview"}) {
            List<String[]> r = rows(c.get(s));
            d.writeByte(r.size());
            for (String[] f : r) {
                if (s.equals("banks")) {
                    d.writeByte(num(f[0]));
                    d.writeByte(f.length - 1);
                    for (int k = 1; k < f.length; k++) d.writeByte(num(f[k]));
                } else {
                    // Entry and overview rows are a value count followed by each hex value as a
                    // 32-bit int.
                    d.writeByte(f.length);
                    for (String v : f) d.writeInt(Integer.parseInt(v, 16));
                }
            }
        }
        Files.write(out.resolve("res63"), b.toByteArray());
    }

    /**
     * Lines are split into "[name]" sections kept in file order, and lines before any header fail.
     * '#' starts a comment, except in the tiles section of world.txt, where a tile line may itself
     * begin with '#' and only text from a '#' after whitespace is dropped: "# 4 0 # wall" keeps "#
     * 4 0".
     */
    static Map<String, List<String>> sections(Path p, boolean tiles) throws IOException {
        Map<String, List<String>> m = new LinkedHashMap<>();
        List<String> cur = null;
        for (String l : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            // cur != null is needed because before any header both cur and m.get("tiles") are
            // null.
            boolean tileLine = tiles && cur == m.get("tiles") && cur != null && l.matches(". \\d+ [01].*");
            if (!tileLine) {
                int h = l.indexOf('#');
                if (h >= 0) l = l.substring(0, h);
            }
            l = l.trim();
            if (tileLine) l = l.replaceAll("\\s+#.*", "");
            if (l.isEmpty()) continue;
            if (l.startsWith("[")) m.put(l.substring(1, l.length() - 1).trim(), cur = new ArrayList<>());
            else cur.add(l);
        }
        return m;
    }

    static List<String[]> rows(List<String> ls) {
        List<String[]> r = new ArrayList<>();
        for (String l : ls) r.add(l.split("\\s+"));
        return r;
    }

    static int num(String s) {
        // Plain ints and 0x hex are accepted; hex must fit in a positive int.
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    static void check(boolean ok, String msg) {
        if (!ok) throw new IllegalArgumentException(msg);
    }
}
