// Packs every generated resource file into head.bfc (CRC-16 index) and 0.bfc (raw bytes), as GameGraphics reads them.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class Pack {
    public static void main(String[] a) throws Exception {
        // a[0] is the project root, a[1] the directory of generated files and a[2] the output
        // directory.
        Path proj = Paths.get(a[0]), in = Paths.get(a[1]), out = Paths.get(a[2]);
        String src = Files.readString(proj.resolve("src/main/java/unnamed/GameGraphics.java"));
        // The names array literal in GameGraphics is scanned, and its index names each "resN"
        // file: res57 takes entry 57, while names like lang0 or hdr are keyed by themselves.
        Matcher m = Pattern.compile("resourceNames\\s*=\\s*new\\s+String\\[\\]\\s*\\{(.*?)\\}", Pattern.DOTALL).matcher(src);
        if (!m.find()) throw new IllegalStateException("resourceNames initializer not found");
        List<String> names = new ArrayList<>();
        Matcher s = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(m.group(1));
        while (s.find()) names.add(s.group(1));
        File[] files = in.toFile().listFiles(File::isFile);
        // Sorting fixes the entry and data order no matter how the directory lists them.
        Arrays.sort(files);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(Files.createDirectories(out).resolve("head.bfc"))));
        // head.bfc holds the entry count, then 8 bytes per entry: 16-bit key, 0, 24-bit offset
        // into 0.bfc, 0, 24-bit length.
        head.writeShort(files.length);
        Map<Integer, String> seen = new HashMap<>();
        for (File f : files) {
            String n = f.getName();
            if (n.matches("res\\d+")) n = names.get(Integer.parseInt(n.substring(3)));
            int key = crc(n);
            // Two names with the same 16-bit key are rejected, since the key alone finds an entry.
            String prev = seen.put(key, f.getName());
            if (prev != null) throw new IllegalStateException("CRC clash: " + prev + " / " + f.getName());
            byte[] b = Files.readAllBytes(f.toPath());
            head.writeShort(key);
            head.writeByte(0);
            u24(head, data.size());
            head.writeByte(0);
            u24(head, b.length);
            data.write(b);
        }
        head.close();
        // Offsets are stored in 24 bits, so the data can be at most 0xFFFFFF bytes.
        if (data.size() > 0xFFFFFF) throw new IllegalStateException("archive over 16 MiB");
        Files.write(out.resolve("0.bfc"), data.toByteArray());
        System.out.println("Pack: " + files.length + " entries, " + data.size() + " bytes");
    }

    static void u24(DataOutputStream o, int v) throws IOException {
        // Writes the low 24 bits big-endian, since writeByte keeps only each value's low 8 bits.
        o.writeByte(v >> 16); o.writeByte(v >> 8); o.writeByte(v);
    }

    // CRC-16, poly 0x1021, init 0xFFFF, over each char as high then low byte (GameGraphics.crcOf).
    static int crc(String k) {
        int c = 0xFFFF;
        for (int i = 0; i < k.length(); i++) {
            char ch = k.charAt(i);
            c = step(c, ch >> 8 & 255);
            c = step(c, ch & 255);
        }
        return c;
    }

    static int step(int c, int b) {
        // One byte is folded in MSB-first, and masking after each shift keeps c within 16 bits.
        c ^= b << 8;
        for (int i = 0; i < 8; i++) c = (c & 0x8000) != 0 ? (c << 1 ^ 0x1021) & 0xFFFF : c << 1 & 0xFFFF;
        return c;
    }
}
