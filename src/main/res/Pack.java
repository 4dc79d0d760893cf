// Resource packer (build step): turns the text sources in src/main/res into the game's
// resource files, as described in FORMAT.md. Usage: java Pack.java <resdir> <outdir>
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Packs the resource sources into binary files: main turns the optional p.txt into the file "p",
 * then hands each subdirectory to pack, which writes one indexed file named after that directory.
 * pack reads every *.txt line as "index kind rest" and encodes its bytes via data, png or the MIDI
 * constant. Aliases made by "same" are resolved only after all files are read. The output is a
 * header with the total size, the entry count and the offset of each entry, followed by the
 * entries in index order.
 */
public class Pack {
    public static void main(String[] a) throws Exception {
        // Two arguments are required: the source directory and the output directory.
        Path in = Paths.get(a[0]), out = Paths.get(a[1]);
        Files.createDirectories(out);
        Path p = in.resolve("p.txt");
        if (Files.exists(p)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            for (String l : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                if (l.trim().isEmpty() || l.trim().startsWith("#")) continue;
                String[] f = l.split(" ", 2);
                // writeByte keeps only the low 8 bits, so an id of 300 is stored as 44; the text
                // follows as length-prefixed modified UTF-8.
                d.writeByte(Integer.parseInt(f[0]));
                d.writeUTF(f.length > 1 ? f[1] : "");
            }
            Files.write(out.resolve("p"), b.toByteArray());
        }
        // Only subdirectories are packed; plain files other than p.txt are ignored.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(in, Files::isDirectory)) {
            for (Path dir : ds) pack(dir, out.resolve(dir.getFileName().toString()));
        }
    }

    static void pack(Path dir, Path dst) throws Exception {
        TreeMap<Integer, byte[]> e = new TreeMap<>();
        Map<Integer, Integer> same = new HashMap<>();
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.txt")) { ds.forEach(files::add); }
        // Sorting fixes the reading order, and the duplicate check spans all files of the
        // directory.
        Collections.sort(files);
        for (Path f : files) {
            List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i++) {
                String l = lines.get(i).replace("\r", "");
                if (l.trim().isEmpty() || l.trim().startsWith("#")) continue;
                String where = f + ":" + (i + 1);
                // A limit of 3 keeps any spaces inside the rest of the line.
                String[] t = l.split(" ", 3);
                int idx = Integer.parseInt(t[0]);
                // Plain entries and aliases share one index space, so a clash between them is also
                // rejected.
                if (e.containsKey(idx) || same.containsKey(idx)) throw new Exception(where + ": index " + idx + " given twice");
                String kind = t.length > 1 ? t[1] : "", rest = t.length > 2 ? t[2] : "";
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                switch (kind) {
                    case "str": d.writeUTF(rest); break;
                    // The arguments are width, height and an optional colour; Integer.decode
                    // accepts forms like 0xRRGGBB, and -1 selects the bordered default.
                    case "png": { String[] s = rest.trim().split("\\s+"); png(b, Integer.parseInt(s[0]), Integer.parseInt(s[1]), s.length > 2 ? Integer.decode(s[2]) : -1); break; }
                    case "mid": d.write(MIDI); break;
                    // continue skips the store below; the alias is resolved after every file is
                    // read, so it may come before its target.
                    case "same": same.put(idx, Integer.parseInt(rest.trim())); continue;
                    case "data": {
                        StringBuilder sb = new StringBuilder(rest);
                        // Following lines that start with whitespace continue the same data entry,
                        // with i advanced past them.
                        while (i + 1 < lines.size() && !lines.get(i + 1).isEmpty() && Character.isWhitespace(lines.get(i + 1).charAt(0)))
                            sb.append(' ').append(lines.get(++i));
                        data(d, sb.toString(), where);
                        break;
                    }
                    default: throw new Exception(where + ": unknown kind " + kind);
                }
                e.put(idx, b.toByteArray());
            }
        }
        for (Map.Entry<Integer, Integer> s : same.entrySet()) {
            byte[] v = e.get(s.getValue());
            // The target must already hold bytes in e.
            if (v == null) throw new Exception(dir + ": same " + s.getValue() + " is not a plain entry");
            // The alias shares the target's byte array rather than a copy.
            e.put(s.getKey(), v);
        }
        // Indices are dense from 0 to the highest one, so entries 0 and 5 give a count of 6 with
        // four gaps.
        int count = e.isEmpty() ? 0 : e.lastKey() + 1;
        boolean text = dir.getFileName().toString().startsWith("l");
        byte[][] all = new byte[count][];
        int total = 8 + 4 * count;
        for (int i = 0; i < count; i++) {
            all[i] = e.get(i);
            if (all[i] == null) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // In directories whose name starts with "l", a gap holds the text "#3" for index
                // 3; elsewhere it is empty.
                if (text) new DataOutputStream(b).writeUTF("#" + i);
                all[i] = b.toByteArray();
            }
            total += all[i].length;
        }
        DataOutputStream o = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(dst)));
        o.writeInt(total);
        o.writeInt(count);
        // Offsets count from the start of the file: with entries of 5 and 3 bytes, the header is
        // 16 bytes, the offsets are 16 and 21, and the total is 24.
        for (int i = 0, off = 8 + 4 * count; i < count; off += all[i++].length) o.writeInt(off);
        for (byte[] x : all) o.write(x);
        o.close();
    }

    // Tokens: type words u8 s8 u16 s16 s32, numbers (decimal or 0x hex), utf "text".
    static void data(DataOutputStream d, String s, String where) throws Exception {
        String type = null;
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            int j = i;
            while (j < n && !Character.isWhitespace(s.charAt(j))) j++;
            String tok = s.substring(i, j);
            if (tok.equals("utf")) {
                // The quoted text is searched after the token, so it may contain spaces but no
                // quote character.
                int q = s.indexOf('"', j), r = s.indexOf('"', q + 1);
                if (q < 0 || r < 0) throw new Exception(where + ": bad utf");
                d.writeUTF(s.substring(q + 1, r));
                i = r + 1;
                continue;
            }
            i = j;
            // A type word stays in effect for all later numbers until another one appears.
            if (tok.matches("[us](8|16|32)")) { type = tok; continue; }
            if (type == null) throw new Exception(where + ": number before type: " + tok);
            boolean neg = tok.startsWith("-");
            String m = neg ? tok.substring(1) : tok;
            // The value is truncated to the current width: "u16 0x1234 -1" writes 12 34 FF FF,
            // with no range check.
            long v = m.startsWith("0x") ? Long.parseLong(m.substring(2), 16) : Long.parseLong(m);
            if (neg) v = -v;
            switch (type) {
                case "u8": case "s8": d.writeByte((int) v); break;
                case "u16": case "s16": d.writeShort((int) v); break;
                default: d.writeInt((int) v);
            }
        }
    }

    // Light fill with a dark border, or a plain fill in the given colour.
    static void png(OutputStream o, int w, int h, int rgb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb < 0 ? 0xE8E8F0 : rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x404060));
        // The border is drawn only for the default fill.
        if (rgb < 0) g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ImageIO.write(im, "png", o);
    }

    // Format 0, one track, one short note.
    static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0x90, 60, 80, 96, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};
}
