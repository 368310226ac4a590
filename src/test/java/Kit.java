import java.io.*;
import java.lang.invoke.*;
import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Ways into the map, a kitchen level and a bonus level for MapTest, KitchenTest, StoryTest, BonusTest, GameRulesTest. */
final class Kit {
    static final char SECRET_MAP = '9';

    static Object[] state() throws Exception { return Emu.state(); }
    static int node() throws Exception { return Emu.node(); }
    static Object[] data() throws Exception { return Emu.data(); }
    static Object map() throws Exception { return data()[4]; }
    static Object screen() throws Exception { return ((Object[]) data()[1])[0]; }
    /** screenData[1]: [3] section, [5] level code, [6] best of the level, [7] 1 for a bonus level. */
    static int[] args() throws Exception { return (int[]) ((Object[]) data()[1])[1]; }
    static Object f(Object o, String field) throws Exception { return Emu.get(o, "x." + field); }
    static int i(Object o, String field) throws Exception { return (Integer) f(o, field); }
    static int i(String field) throws Exception { return i(screen(), field); }

    /** Sets a field the code reads, where only chance or art sets it (a random draw, a walking distance). */
    static void set(Object o, String name, Object v) throws Exception { Emu.set(o, "x." + name, v); }

    /** Calls a (private) method of the game on its event thread. */
    static Object inv(Object o, String name, Object... args) throws Exception { return Emu.call(o, "x." + name, args); }

    static Object make(String cls, Object... args) throws Exception {
        for (Constructor<?> c : Emu.load(cls).getDeclaredConstructors())
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                MethodHandle h = MethodHandles.lookup().unreflectConstructor(c);
                return Emu.onUi(() -> { try { return h.invokeWithArguments(args); } catch (Throwable e) { throw new Exception(e); } });
            }
        throw new NoSuchMethodException(cls);
    }

    static void until(int frames, String what, Callable<Boolean> c) throws Exception {
        try { Emu.until(frames, c); } catch (AssertionError e) { throw new AssertionError(what + " not reached (node " + node() + ")\n" + Emu.err()); }
    }

    /** From the main menu: Play, the intro story skipped, the map's messages closed. */
    static void toMap() throws Exception {
        Emu.key(Emu.FIRE);
        for (int i = 0; i < 600 && node() != 29; i++) if (node() == 30) Emu.key(Emu.SOFT_RIGHT); else Emu.waitFrames(1);
        idleMap();
    }

    static void idleMap() throws Exception {
        Emu.at(29);
        for (int i = 0; i < 900 && !mapIdle(); i++) if (f(map(), "messageBox") != null) Emu.key(Emu.SOFT_LEFT); else Emu.waitFrames(1);
        until(1, "map idle", Kit::mapIdle);
    }

    /** The map takes keys: no scroll, highlight or message (read at one instant, on the event thread). */
    static boolean mapIdle() throws Exception {
        Object m = map();
        return Emu.onUi(() -> i(m, "highlightType") == -1 && i(m, "scrollTime") < 0 && f(m, "messageBox") == null);
    }

    static int[] stars() throws Exception { return ((int[]) f(map(), "levelBests")).clone(); }

    /** The secret code on the main menu (needs DCHOC-16); the focus goes back to Play. */
    static void secret() throws Exception {
        Emu.key('7', '4', '9', '9', '2');
        if (!(Boolean) Emu.get("DCPizza.secretUnlocked")) throw new AssertionError("secret not taken");
        for (int i = 0; i < 12 && (Integer) inv(state()[16], "getSelectedIndex") != 2; i++) Emu.key(Emu.DOWN);
    }

    /** Moves the map cursor forward to level n (map index): months with '8', then steps with '6'. */
    static void goLevel(int n) throws Exception {
        for (int k = i(map(), "currentWorld"); k < n / 4; k++) Emu.key('8');
        until(300, "month", () -> mapIdle() && i(map(), "currentWorld") == n / 4);
        for (int k = 0; k < 4 && i(map(), "currentLevel") < n; k++) Emu.key('6');
        if (i(map(), "currentLevel") != n) throw new AssertionError("map level " + i(map(), "currentLevel"));
    }

    /** FIRE on the map, then waits until the level's screen runs. */
    static Object play() throws Exception {
        until(300, "map idle", Kit::mapIdle);
        Emu.key(Emu.FIRE);
        return running();
    }

    static Object running() throws Exception {
        Emu.at(24);
        return screen();
    }

    /** A fresh start with the secret and every level open, then level n (map index) played. */
    static Object level(int n) throws Exception {
        Front.menu("DCHOC-16: 1");
        secret();
        toMap();
        Emu.key(SECRET_MAP);
        goLevel(n);
        return play();
    }

    private static Object ticked;
    private static MethodHandle tick, paint;
    private static Graphics g;

    /** Runs game time on the current screen through its own tick (100 ms frames) and paint (every 500 ms), until
     *  cond holds (checked on the event thread before each frame) or ms have passed; returns whether cond held. */
    static boolean run(int ms, Callable<Boolean> cond) throws Exception {
        Object s = screen();
        if (s != ticked) {
            tick = MethodHandles.publicLookup().unreflect(s.getClass().getMethod("tick", int.class)).bindTo(s);
            paint = MethodHandles.publicLookup().unreflect(s.getClass().getMethod("paint", Graphics.class)).bindTo(s);
            int w = (Integer) Emu.call("GameScreen.getScreenWidth"), h = (Integer) Emu.call("GameScreen.getScreenHeight");
            g = Emu.onUi(() -> Image.createImage(w, h).getGraphics());
            ticked = s;
        }
        int[] done = {0};
        for (;;) {
            Boolean held = Emu.onUi(() -> {
                for (int n = 0; n < 50; n++, done[0] += 100) {
                    if (cond != null && cond.call()) return true;
                    if (done[0] >= ms) return false;
                    try {
                        int r = (int) tick.invoke(Math.min(100, ms - done[0]));
                        if (done[0] % 500 == 0) paint.invoke(g);
                    } catch (Throwable e) { throw new Exception(e); }
                }
                return null;
            });
            if (held != null) return held;
        }
    }

    /** Runs ms of game time. */
    static void ff(int ms) throws Exception { run(ms, null); }

    /** Runs game time until cond holds, at most ms. */
    static void ffUntil(int ms, String what, Callable<Boolean> cond) throws Exception {
        if (!run(ms, cond)) throw new AssertionError(what + " not reached in " + ms + " ms of game time\n" + Emu.err());
    }

    /** Presses keys, each followed by 100 ms of game time. */
    static void keys(int... codes) throws Exception { for (int c : codes) { Emu.key(c); ff(100); } }

    static DataInputStream choco() throws Exception {
        byte[] r = Front.record("Choco");
        return r == null ? null : new DataInputStream(new ByteArrayInputStream(r));
    }
}
