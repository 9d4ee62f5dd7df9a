// Builds the data table resource "res64" from res/gamedata/data.txt (see that file for the layout).
import java.io.*;
import java.nio.file.*;
import java.util.*;

public class MakeGameData {
    // Section order and field types: b = 8 bit, h = 16 bit, i = 32 bit; "[..]" repeats to the line end
    // (u8 count first); "/.." is the schema of the "+" lines below a record (u8 count first).
    static final String[][] SECTIONS = {
        {"motives", "hhhh"}, {"skills", "hhhhhhh"}, {"relations", "hb"}, {"actions", "hihh[bbh]"},
        {"jobs", "hbhh/hhihhbbbb"}, {"characters", "hbbbbbbbbbbbbbbbb[b]"}, {"events", "hbbh"},
        {"goals", "hbhbbh"}, {"towns", "h"}, {"shifttexts", "h"}, {"presets", "bbbbbbbbbbbb"},
        {"traits", "hh"}, {"interests", "h"}, {"menus", "h[hhb]"}};

    public static void main(String[] a) throws IOException {
        // a[0] is the project root and a[1] the output directory.
        byte[] out = build(Files.readAllLines(Paths.get(a[0], "res", "gamedata", "data.txt")));
        Files.createDirectories(Paths.get(a[1]));
        Files.write(Paths.get(a[1], "res64"), out);
    }

    public static byte[] build(List<String> lines) throws IOException {
        // Records are grouped by the name inside "[...]"; each record is a list whose first array
        // is its main row and whose later arrays are its "+" sub-rows. A repeated section header
        // replaces the earlier one.
        Map<String, List<List<String[]>>> recs = new HashMap<>();
        List<List<String[]>> cur = null;
        for (String raw : lines) {
            String l = raw.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            if (l.startsWith("[")) {
                recs.put(l.substring(1, l.indexOf(']')), cur = new ArrayList<>());
            } else if (l.startsWith("+")) {
                // A "+" line adds a sub-row to the latest record, so it must come after one.
                cur.get(cur.size() - 1).add(l.substring(1).trim().split("\\s+"));
            } else {
                List<String[]> r = new ArrayList<>();
                r.add(l.split("\\s+"));
                cur.add(r);
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        // Sections are written in SECTIONS order, not file order; a missing section is written as
        // a count of 0 and unlisted names are dropped.
        for (String[] s : SECTIONS) {
            List<List<String[]>> list = recs.getOrDefault(s[0], new ArrayList<>());
            String[] sch = s[1].split("/");
            // writeByte keeps only the low 8 bits, so counts range from 0 to 255.
            d.writeByte(list.size());
            for (List<String[]> r : list) {
                write(d, sch[0], r.get(0), s[0]);
                if (sch.length > 1) {
                    // Only schemas with "/" (jobs) write a sub-row count and then each sub-row
                    // under the second schema.
                    d.writeByte(r.size() - 1);
                    for (int k = 1; k < r.size(); k++) write(d, sch[1], r.get(k), s[0]);
                }
            }
        }
        return bo.toByteArray();
    }

    static void write(DataOutputStream d, String sch, String[] f, String sec) throws IOException {
        // fixed counts the fields before '['. Without a group, extra fields are ignored; with
        // "hihh[bbh]" and 10 fields, 4 are fixed and the 6 left make n = 2 groups of 3.
        int br = sch.indexOf('['), fixed = br < 0 ? sch.length() : br;
        if (f.length < fixed) throw new IOException(sec + ": too few fields in " + String.join(" ", f));
        for (int k = 0; k < fixed; k++) put(d, sch.charAt(k), f[k]);
        if (br < 0) return;
        String g = sch.substring(br + 1, sch.length() - 1);
        int n = (f.length - fixed) / g.length();
        if ((f.length - fixed) % g.length() != 0) throw new IOException(sec + ": bad group in " + String.join(" ", f));
        d.writeByte(n);
        // Group field types repeat cyclically over the trailing fields.
        for (int k = fixed; k < f.length; k++) put(d, g.charAt((k - fixed) % g.length()), f[k]);
    }

    static void put(DataOutputStream d, char t, String v) throws IOException {
        int c = v.indexOf(':');
        // "m:s" values become m * 60 + s ("1:30" gives 90); "0x" hex goes through Long so
        // 0xFFFFFFFF fits, becoming -1 as an int.
        int x = c > 0 ? Integer.parseInt(v.substring(0, c)) * 60 + Integer.parseInt(v.substring(c + 1))
                : v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v);
        // Every letter other than b and h is written as 32 bits.
        if (t == 'b') d.writeByte(x); else if (t == 'h') d.writeShort(x); else d.writeInt(x);
    }
}
