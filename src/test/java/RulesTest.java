/*
 * Checks lower-level rules that the menu and map tests rely on. These are the byte layout of the
 * Choco save record, the back stack kept in the midlet state, key and soft-key mapping, the pack
 * reader behind resource and text ids, animation parsing and playback, and image caching. Most
 * checks call game methods through Emu by name. Pack files are also parsed here by entries(), so
 * the game's reads can be compared with the raw bytes.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Rules the front-end jobs rest on: the Choco layout, the graph's back stack, key mapping, the pack reader, the sprite layer. */
public class RulesTest extends Front {
    @Test
    public void chocoIsReadAndWrittenInOneLayout() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Levels 0 to 6 get bests 100 to 106, level 7 gets 0 and the rest -1. So the map opens on
        // level 7, and the total is 700 + 21.
        for (int i = 0; i < 48; i++) out.writeInt(i < 7 ? 100 + i : i == 7 ? 0 : -1); // bests
        out.writeByte(7); // day
        out.writeByte(1); // month
        // Counter i holds 3 * i, so counter 10 reads 30.
        for (int i = 0; i < 41; i++) out.writeInt(3 * i); // counters
        // That makes 46 booleans, every third one true. Achievement 3 is unlocked and 4 is not.
        for (int i = 0; i < 29 + 1 + 15 + 1; i++) out.writeBoolean(i % 3 == 0); // unlocked, intro seen, tips, tutorial
        out.writeInt(123456); // play time
        out.writeInt(7890); // bonus time
        byte[] choco = b.toByteArray();
        Emu.start();
        Emu.put("Choco", choco);
        Emu.restart();
        Emu.at(8);
        Object map = Emu.data()[4];
        assertEquals(7, Emu.call(map, "MapScreen.getCurrentLevel"));
        assertEquals(7 * 100 + 21, Emu.call(map, "MapScreen.getTotalScore"));
        assertEquals(123456, Emu.call(map, "MapScreen.getPlayTime"));
        Object tracker = Emu.call("AchievementTracker.getInstance");
        assertEquals(30, Emu.call(tracker, "AchievementTracker.getCounterValue", 10));
        assertEquals(true, Emu.call(tracker, "AchievementTracker.isUnlocked", 3));
        assertEquals(false, Emu.call(tracker, "AchievementTracker.isUnlocked", 4));
        // The record is emptied first, so the comparison sees only what saveGame writes.
        // Byte-for-byte equality shows reading and writing use one layout.
        Emu.put("Choco", new byte[0]);
        Emu.call(map, "MapScreen.saveGame");
        assertArrayEquals(choco, record("Choco"));
    }

    @Test
    public void backGoesToThePreviousMenuWithItsFocus() throws Exception {
        menu();
        // counters[6] is the depth of the back stack.
        int[] counters = (int[]) Emu.state()[13];
        assertEquals(0, counters[6]); // language list, sound prompt and splash screens are not kept
        // Back on an empty stack must leave the depth at 0.
        Emu.call("DCPizza.handleEvent", Emu.state(), -3); // back with nothing to go back to
        assertEquals(0, counters[6]);
        choose(8); // help
        Emu.at(3);
        choose(0); // how to play
        Emu.at(1);
        assertEquals(2, counters[6]);
        // The stack in state slot 11 now holds node 0 (menu) and then node 3 (help).
        assertEquals(0, ((short[]) Emu.state()[11])[0]);
        assertEquals(3, ((short[]) Emu.state()[11])[1]);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.at(3);
        assertEquals(1, counters[6]);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.at(0);
        assertEquals(0, counters[6]);
        // Back restores the focus the menu had, item 8 (Help).
        assertEquals(8, selected(shown()));
        choose(4);
        Emu.at(4);
        choose(3);
        Emu.at(9);
        Emu.key(Emu.FIRE); // event 19 leads to the options it came from: taken off the stack
        Emu.at(4);
        assertEquals(1, counters[6]);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.at(0);
        assertEquals(0, counters[6]);
    }

    @Test
    public void keysMapToDigitsAndSoftKeysToTheirRegisteredActions() throws Exception {
        Emu.start();
        Emu.at(8);
        // Pairs a key code with the code it maps to. Arrows become phone digits, and -8 maps to 0.
        int[][] map = {{Emu.FIRE, '5'}, {Emu.UP, '2'}, {Emu.DOWN, '8'}, {Emu.LEFT, '4'}, {Emu.RIGHT, '6'}, {'0', '0'}, {'7', '7'}, {'*', '*'}, {'#', '#'}, {-8, 0}};
        for (int[] m : map) assertEquals("key " + m[0], m[1], Emu.call("GameScreen.mapKeyCode", m[0]));
        // Pairs a soft key index with the action the game has registered for it.
        int[][] actions = {{0, 0}, {1, 0}, {2, 0}, {3, 3}, {4, 0}, {5, 2}, {6, 3}, {9, 4}, {13, 3}, {14, 3}, {32, 0}};
        for (int[] a : actions) assertEquals("soft key " + a[0], a[1], Emu.call("GameScreen.getKeyAction", a[0]));
    }

    @Test
    public void packReaderReturnsEveryEntry() throws Exception {
        Emu.start();
        Emu.at(8);
        for (String pack : new String[] {"r1", "r9", "r85", "l0_0", "l0_1"}) {
            byte[][] entries = entries(pack);
            // The file number comes from the name: r85 gives 85, and l0_1 gives 1 (read after the
            // third character).
            int file = Integer.parseInt(pack.substring(pack.startsWith("r") ? 1 : 3));
            List<Object> read = Emu.onUi(() -> { // on the event thread, in one go
                List<Object> r = new ArrayList<Object>();
                // An id is file << 16 | entry, so file 1, entry 2 is 65538. r packs are read as
                // raw bytes and l packs as text.
                for (int i = 0; i < entries.length; i++) r.add(pack.startsWith("r") ? Emu.call("GameScreen.loadResource", file << 16 | i) : text(file << 16 | i));
                return r;
            });
            for (int i = 0; i < entries.length; i++)
                if (pack.startsWith("r")) assertArrayEquals(pack + " " + i, entries[i], (byte[]) read.get(i));
                else assertEquals(pack + " " + i, entries[i].length == 0 ? null : new DataInputStream(new ByteArrayInputStream(entries[i])).readUTF(), read.get(i));
        }
        // 65536 is file 1, entry 0.
        assertEquals(49, ((byte[]) Emu.call("GameScreen.loadResource", 65536))[0]); // the graph's event count
        assertEquals("Pizza Kitchen", text(22));
        assertEquals("en", text(65546));
        assertNull(text(-1));
        assertEquals("", text(-2));
    }

    @Test
    public void animationsReadTheCompactLayoutAndPreviewWithoutEnding() throws Exception {
        Emu.start();
        Emu.at(8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The header is total length, entry count 1, and the entry's offset 12, the layout that
        // entries() reads.
        out.writeInt(12 + 30); out.writeInt(1); out.writeInt(12); // a pack of one entry
        out.write(new byte[] {0, 1, 0, 0}); // flags 0: compact, byte durations; one frame, not looping
        out.writeShort(3); out.writeShort(4); out.write(new byte[] {16, 12, 0, (byte) 255, 100, 0}); // origin, size, frame 0 own, 100 ms
        out.write(new byte[] {0, 0, 1, 0}); out.writeShort(-8); out.writeShort(-6); out.write(new byte[] {16, 12, 0, 0}); // one rect, no ops
        Emu.set("GameScreen.resourceData", b.toByteArray());
        // Names the bytes just set as pack r200, the file the id 200 << 16 points at. The name is
        // cleared right after the set is built.
        Emu.set("GameScreen.currentResource", "r200");
        Object set = Kit.make("AnimationSet", 200 << 16, false);
        Emu.set("GameScreen.currentResource", null);
        assertArrayEquals(new int[] {3, 4, 16, 12}, new int[] {Kit.i(set, "originX"), Kit.i(set, "originY"), Kit.i(set, "frameWidth"), Kit.i(set, "frameHeight")});
        Object rect = Kit.inv(Kit.inv(set, "getFrame", 0), "getRect", 0);
        assertArrayEquals(new int[] {-8, -6, 16, 12}, new int[] {Kit.i(rect, "x"), Kit.i(rect, "y"), Kit.i(rect, "width"), Kit.i(rect, "height")});
        Object once = Kit.make("Animator", set, false); // plays once
        Graphics g = Emu.onUi(() -> Image.createImage(20, 20).getGraphics());
        // Painting 500 ms ahead, past the single 100 ms frame, must not end the animation. Only
        // advance does that.
        Kit.inv(once, "paintAfterAdvance", g, 0, 0, 500); // a preview past the end
        assertEquals(false, Kit.inv(once, "isFinished"));
        Kit.inv(once, "advance", 500);
        assertEquals(true, Kit.inv(once, "isFinished"));
    }

    @Test
    public void cachedImagesKeepTheirColours() throws Exception {
        Emu.start();
        Emu.at(8);
        int[] argb = {0xFF112233, 0x00000000, 0xFFFFFFFF, 0xFF804020};
        // The image has alpha, including a fully transparent pixel, so the round trip checks that
        // transparency survives toPng.
        Image png = (Image) Emu.call("Animator.toPng", Emu.onUi(() -> Image.createRGBImage(argb, 2, 2, true)));
        int[] back = new int[4];
        Emu.onUi(() -> { png.getRGB(back, 0, 2, 0, 0, 2, 2); return null; });
        assertArrayEquals(argb, back);
    }

    /** A pack's entries as its file lays them out: s32 length, s32 count, count x s32 offset, the data. */
    static byte[][] entries(String pack) throws Exception {
        byte[] file;
        try (InputStream in = Emu.midlet.getClass().getResourceAsStream("/" + pack)) { file = in.readAllBytes(); }
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(file));
        // The first int must equal the file's size.
        assertEquals(file.length, d.readInt());
        // One extra slot, set to the file length below, gives the last entry its end. A count of 3
        // makes 4 slots.
        int[] at = new int[d.readInt() + 1];
        for (int i = 0; i < at.length - 1; i++) at[i] = d.readInt();
        at[at.length - 1] = file.length;
        byte[][] out = new byte[at.length - 1][];
        for (int i = 0; i < out.length; i++) out[i] = Arrays.copyOfRange(file, at[i], at[i + 1]);
        return out;
    }
}
