// Builds the text resources from res/text/*.txt: "hdr" (set count + builtins) and "lang<N>" (strings by id).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class MakeText {
    public static void main(String[] a) throws IOException {
        Path out = Paths.get(a[1]);
        Files.createDirectories(out);
        List<Path> sets = new ArrayList<>();
        // The directory listing order is unspecified; sorting makes the N in lang<N> follow
        // file-name order.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(a[0], "res", "text"), "*.txt")) {
            ds.forEach(sets::add);
        }
        Collections.sort(sets);
        // Key "B<k>" is stored at slot k + 2, so B-2 through B3 fill the six slots (B0 goes to
        // slot 2); only the first set's keys are kept.
        String[] builtins = new String[6];
        Arrays.fill(builtins, "");
        for (int s = 0; s < sets.size(); s++) {
            TreeMap<Integer, String> t = new TreeMap<>();
            for (String line : Files.readAllLines(sets.get(s), StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                int sp = line.indexOf(' ');
                // A line with no space gives its key an empty text.
                String key = sp < 0 ? line : line.substring(0, sp), text = sp < 0 ? "" : line.substring(sp + 1);
                if (key.startsWith("B")) {
                    if (s == 0) builtins[Integer.parseInt(key.substring(1)) + 2] = text;
                } else {
                    t.put(Integer.parseInt(key), text);
                }
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // Ids are written densely from 0 to the largest id, gaps as empty strings, so ids 0
            // and 3 give 4 entries.
            int n = t.isEmpty() ? 0 : t.lastKey() + 1;
            d.writeShort(n);
            for (int i = 0; i < n; i++) {
                String text = t.getOrDefault(i, "");
                // Length is in UTF-16 chars and each char takes 2 bytes, unlike hdr, which uses
                // modified UTF-8 via writeUTF.
                d.writeShort(text.length());
                d.writeChars(text);
            }
            Files.write(out.resolve("lang" + s), b.toByteArray());
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(sets.size());
        d.writeByte(builtins.length);
        for (String s : builtins) d.writeUTF(s);
        Files.write(out.resolve("hdr"), b.toByteArray());
    }
}
