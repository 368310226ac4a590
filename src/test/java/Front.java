import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import org.junit.After;

/** Shared steps of the front-end tests: the game's own paths by keys, read-backs of menus and records. */
abstract class Front {
    @After
    public void tearDown() throws Exception { Emu.stop(); }

    /** First start with props: English from the language list, sound off, splash screens skipped; at the main menu. */
    static void menu(String... props) throws Exception {
        Emu.start(props);
        english();
    }

    /** From the first-start language list (English) to the main menu. */
    static void english() throws Exception {
        Emu.at(8);
        Emu.key(Emu.FIRE);
        toMenu();
    }

    /** From the sound prompt to the main menu (through the demo's info page when there is one). */
    static void toMenu() throws Exception {
        Emu.at(7);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.at(16);
        Emu.key(Emu.FIRE);
        Emu.at(17);
        Emu.key(Emu.FIRE);
        Emu.until(3000, () -> Emu.node() == 0 || Emu.node() == 21);
        if (Emu.node() == 21) { Emu.at(21); Emu.key(Emu.SOFT_LEFT); }
        Emu.at(0);
    }

    /** From the main menu by Play (the intro story skipped) to the map, then the first day: the kitchen; returns its screen. */
    static Object kitchen() throws Exception {
        choose(2);
        Emu.until(3000, () -> Emu.node() == 30 || Emu.node() == 29);
        if (Emu.node() == 30) { Emu.at(30); Emu.key(Emu.SOFT_RIGHT); }
        Emu.at(29);
        for (int i = 0; i < 50 && Emu.node() == 29; i++) { Emu.key(Emu.FIRE); Emu.waitFrames(10); } // closes the first visit's message, plays
        Emu.at(24);
        return Kit.screen();
    }

    /** The kitchen's level won by the secret's key 9 (the secret entered on the main menu first); at the results card. */
    static void win(Object screen) throws Exception {
        for (int i = 0; i < 50 && Emu.get(screen, "PizzaScreen.statusBanner") != null; i++) { Emu.key(Emu.FIRE); Emu.waitFrames(5); }
        Emu.key('9');
        assertEquals(3, Emu.get(screen, "PizzaScreen.gameState"));
    }

    /** The menu shown by the current node. */
    static Object shown() throws Exception { return Emu.state()[16]; }

    static int selected(Object menu) throws Exception { return (Integer) Emu.call(menu, "Menu.getSelectedIndex"); }

    /** Moves the focus of the current menu down to item i and fires it. */
    static void choose(int i) throws Exception {
        Object m = shown();
        for (int k = 0; k < 20 && selected(m) != i; k++) Emu.key(Emu.DOWN);
        assertEquals(i, selected(m));
        Emu.key(Emu.FIRE);
    }

    /** The texts of a menu's items (null where an item is not set, i.e. hidden). */
    static List<String> items(Object menu) throws Exception {
        int[] kinds = (int[]) Emu.get(menu, "Menu.itemKind");
        String[] texts = (String[]) Emu.get(menu, "Menu.itemText");
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < kinds.length; i++) out.add(kinds[i] < 0 ? null : texts[i]);
        return out;
    }

    /** The record 1 of a store, or null. */
    static byte[] record(String store) throws Exception {
        byte[][] r = Emu.rms(store);
        return r == null ? null : r[1];
    }

    static int[] ints(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        int[] out = new int[b.length / 4];
        for (int i = 0; i < out.length; i++) out[i] = in.readInt();
        return out;
    }

    static byte[] bytes(int... ints) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (int i : ints) out.writeInt(i);
        return b.toByteArray();
    }

    /** A Choco record (MapScreen.saveGame's layout): 48 bests, level, month, 41 counters, 29 unlocked, intro seen, 15 tips, tutorial, 2 times. */
    static byte[] choco(int[] best, int level, int[] counters, boolean introSeen) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (int i = 0; i < 48; i++) out.writeInt(i < best.length ? best[i] : -1);
        out.writeByte(level);
        out.writeByte(0);
        for (int i = 0; i < 41; i++) out.writeInt(i < counters.length ? counters[i] : 0);
        out.write(new byte[29]);
        out.writeBoolean(introSeen);
        out.write(new byte[16]);
        out.writeInt(0);
        out.writeInt(0);
        return b.toByteArray();
    }

    /** A text of the current language (l<lang>_0 / _1), as the game reads it. */
    static String text(int id) throws Exception { return (String) Emu.call("GameScreen.readString", id); }
}
