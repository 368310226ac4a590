import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Packs the plain-text data sources into the game's data packs.
 * Run as: java tools/Pack.java src/main/data <outdir>
 *
 * Pack file (read by GameScreen.loadResourceFile/readChunk): s32 total length, s32 entry count,
 * one s32 absolute offset per entry, then the entries.
 *
 * Sources: <pack>.txt or <pack>.<part>.txt. A '#' line is a comment. "@<n> <kind> <args>" starts
 * entry n; entries not defined below the highest are empty. Kinds:
 *   utf <text>      DataOutputStream.writeUTF of the rest of the line, as written
 *   data            the following lines, each a type and values: u8/s8 (one byte), s16 (big-endian),
 *                   le16 (little-endian), s32 (big-endian), utf <text>. Numbers are decimal or 0x hex.
 *                   "noimg <n>" writes n empty image slots of the navigation graph (s32 -1, u8 0 each).
 *                   A line "label <name>" names the offset (within the entry) where it stands; a value
 *                   written <name>, <name>+<n> or <name>-<n> is that offset plus or minus n.
 *   hex <bytes>     the bytes, written in hex (spaces allowed)
 *   png <w> <h>     a blank (transparent) w x h PNG
 *   midi            the smallest valid MIDI file: one track holding only its end
 *   wav             the smallest valid WAV: PCM mono 8 bit 8000 Hz, two silent samples
 *   anim [frames=<n>]
 *                   a blank placeholder animation of n frames (default 1), 100 ms each, read by
 *                   AnimationSet and Frame: a grey 16 x 16 box outline centred on the anchor, with 16
 *                   rects (ids 0-15) that are the box itself. Wide layout: u8 flags 3 (wide, u16
 *                   durations), u8 frames, u8 looping 0, u8 0, s16 originX 8, originY 8, width 16,
 *                   height 16, u8 0, u8 link per frame (255, then 0 = reuse frame 0), u16 100 per
 *                   frame, u8 0; one frame body: le16 0 0, u8 16 rects (u8 id, le16 -8 -8 16 16),
 *                   le16 4 ops (u8 4 line, s32 colour, le16 x1 y1 x2 y2).
 */
public class Pack {
    public static void main(String[] args) throws Exception {
        Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
        File[] files = new File(args[0]).listFiles();
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".txt")) continue;
            String pack = name.substring(0, name.indexOf('.'));
            TreeMap<Integer, byte[]> entries = packs.computeIfAbsent(pack, k -> new TreeMap<>());
            List<String> lines = Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (!line.startsWith("@")) throw new IOException(name + ":" + (i + 1) + ": expected @<n>");
                String[] head = line.split("\\s+", 3);
                int n = Integer.parseInt(head[0].substring(1));
                String kind = head[1];
                String rest = head.length > 2 ? head[2] : "";
                List<String> body = new ArrayList<>();
                while (i + 1 < lines.size() && !lines.get(i + 1).trim().startsWith("@")) {
                    String b = lines.get(++i).trim();
                    if (!b.isEmpty() && !b.startsWith("#")) body.add(b);
                }
                if (entries.containsKey(n)) throw new IOException(name + ": entry " + n + " defined twice");
                entries.put(n, entry(kind, rest, body));
            }
        }
        new File(args[1]).mkdirs();
        for (Map.Entry<String, TreeMap<Integer, byte[]>> p : packs.entrySet()) {
            TreeMap<Integer, byte[]> entries = p.getValue();
            int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int[] offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = 8 + 4 * count + data.size();
                byte[] e = entries.get(i);
                if (e != null) data.write(e);
            }
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(args[1], p.getKey())));
            out.writeInt(8 + 4 * count + data.size());
            out.writeInt(count);
            for (int i = 0; i < count; i++) out.writeInt(offsets[i]);
            data.writeTo(out);
            out.close();
        }
    }

    static byte[] entry(String kind, String rest, List<String> body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (kind.equals("utf")) {
            out.writeUTF(rest);
        } else if (kind.equals("data")) {
            Map<String, Integer> labels = new HashMap<>();
            List<Object[]> refs = new ArrayList<>();
            for (String line : body) {
                String[] t = line.split("\\s+", 2);
                if (t[0].equals("utf")) {
                    out.writeUTF(t.length > 1 ? t[1] : "");
                    continue;
                }
                if (t[0].equals("noimg")) {
                    for (int i = number(t[1]); i > 0; i--) { out.writeInt(-1); out.writeByte(0); }
                    continue;
                }
                if (t[0].equals("label")) {
                    labels.put(t[1], out.size());
                    continue;
                }
                for (String v : t[1].split("\\s+")) {
                    if (Character.isLetter(v.charAt(0))) {
                        refs.add(new Object[] {out.size(), t[0], v});
                        v = "0";
                    }
                    write(out, t[0], number(v));
                }
            }
            byte[] b = bytes.toByteArray();
            bytes.reset();
            for (Object[] r : refs) {
                String[] ref = ((String) r[2]).split("(?=[+-])");
                if (!labels.containsKey(ref[0])) throw new IOException("unknown label " + ref[0]);
                int x = labels.get(ref[0]) + (ref.length > 1 ? number(ref[1].replace("+", "")) : 0);
                ByteArrayOutputStream one = new ByteArrayOutputStream();
                write(new DataOutputStream(one), (String) r[1], x);
                System.arraycopy(one.toByteArray(), 0, b, (Integer) r[0], one.size());
            }
            out.write(b);
        } else if (kind.equals("hex")) {
            String h = rest.replaceAll("\\s", "");
            for (int i = 0; i < h.length(); i += 2) out.writeByte(Integer.parseInt(h.substring(i, i + 2), 16));
        } else if (kind.equals("png")) {
            String[] t = rest.split("\\s+");
            png(out, number(t[0]), number(t[1]));
        } else if (kind.equals("midi")) {
            out.writeBytes("MThd");
            out.writeInt(6); out.writeShort(0); out.writeShort(1); out.writeShort(96);
            out.writeBytes("MTrk");
            out.writeInt(4); out.writeInt(0x00FF2F00);
        } else if (kind.equals("wav")) {
            out.writeBytes("RIFF"); le32(out, 38); out.writeBytes("WAVEfmt ");
            le32(out, 16); le16(out, 1); le16(out, 1); le32(out, 8000); le32(out, 8000); le16(out, 1); le16(out, 8);
            out.writeBytes("data"); le32(out, 2); out.writeShort(0x8080);
        } else if (kind.equals("anim")) {
            int frames = rest.startsWith("frames=") ? number(rest.substring(7)) : 1;
            out.writeByte(3); out.writeByte(frames); out.writeByte(0); out.writeByte(0);
            out.writeShort(8); out.writeShort(8); out.writeShort(16); out.writeShort(16);
            out.writeByte(0);
            for (int i = 0; i < frames; i++) out.writeByte(i == 0 ? 255 : 0);
            for (int i = 0; i < frames; i++) out.writeShort(100);
            out.writeByte(0);
            le16(out, 0); le16(out, 0);
            out.writeByte(16);
            for (int i = 0; i < 16; i++) {
                out.writeByte(i); le16(out, -8); le16(out, -8); le16(out, 16); le16(out, 16);
            }
            int[][] lines = {{-8, -8, 7, -8}, {7, -8, 7, 7}, {-8, 7, 7, 7}, {-8, -8, -8, 7}};
            le16(out, lines.length);
            for (int[] l : lines) {
                out.writeByte(4); out.writeInt(0xFF808080);
                for (int v : l) le16(out, v);
            }
        } else {
            throw new IOException("unknown kind " + kind);
        }
        return bytes.toByteArray();
    }

    static void write(DataOutputStream out, String type, int x) throws IOException {
        switch (type) {
            case "u8": case "s8": out.writeByte(x); break;
            case "s16": out.writeShort(x); break;
            case "le16": le16(out, x); break;
            case "s32": out.writeInt(x); break;
            default: throw new IOException("unknown type " + type);
        }
    }

    static int number(String v) {
        boolean neg = v.startsWith("-");
        String s = neg ? v.substring(1) : v;
        int x = s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
        return neg ? -x : x;
    }

    static void le16(DataOutputStream out, int v) throws IOException {
        out.writeByte(v); out.writeByte(v >> 8);
    }

    static void le32(DataOutputStream out, int v) throws IOException {
        le16(out, v); le16(out, v >> 16);
    }

    static void png(DataOutputStream out, int w, int h) throws IOException {
        out.writeLong(0x89504E470D0A1A0AL);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w); d.writeInt(h); d.writeByte(8); d.writeByte(6); d.writeByte(0); d.writeByte(0); d.writeByte(0);
        chunk(out, "IHDR", ihdr.toByteArray());
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(pixels);
        z.write(new byte[h * (1 + 4 * w)]);
        z.close();
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
