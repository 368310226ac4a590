import java.awt.image.RenderedImage;
import java.io.*;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.*;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.log.*;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs the MIDlet in MicroEmulator headless in the test JVM, as org.microemu.app.Headless does; one at a time. */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7; // default device
    static String main = "DCPizza";
    static final List<String> urls = new ArrayList<String>(); // what the MIDlet asked platformRequest to open
    static boolean refuseUrls; // platformRequest throws ConnectionNotFoundException, as a phone that cannot open the URL
    static MIDlet midlet;
    private static MIDletAccess access;
    private static MemoryRecordStoreManager rms;
    private static Displayable hidden;
    private static Thread thread;
    private static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();
    private static final EmulatorContext CONTEXT = new EmulatorContext() {
        final DisplayComponent component = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final DeviceDisplay display = new J2SEDeviceDisplay(this);
        final FontManager fonts = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return component; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return display; }
        public FontManager getDeviceFontManager() { return fonts; }
        public InputStream getResourceAsStream(String name) { return midlet.getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) { urls.add(url); if (refuseUrls) Emu.<RuntimeException>sneak(new javax.microedition.io.ConnectionNotFoundException(url)); return false; }
    };
    static { // err() sees what the game prints (ex.printStackTrace()) and the emulator's errors (its Logger)
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() { public void write(int b) { ERR.write(b); err.write(b); } }, true));
        Logger.addAppender(e -> { if (e.getLevel() == LoggingEvent.ERROR) { System.err.println(e.getMessage()); if (e.getThrowable() != null) e.getThrowable().printStackTrace(); } });
    }

    /** Starts the MIDlet with no record stores; props are descriptor lines such as "DCHOC-5: a!.!b". */
    static void start(String... props) throws Exception { rms = new MemoryRecordStoreManager(); restart(props); }

    /** (Stops and) starts the MIDlet in a new class loader (fresh statics), keeping the record stores. */
    static void restart(String... props) throws Exception {
        stop();
        urls.clear();
        refuseUrls = false;
        ERR.reset();
        File jad = File.createTempFile("emu", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), Arrays.asList(props));
        Common common = new Common(CONTEXT) { // on notifyDestroyed destroy the MIDlet as the emulator does, but show no launcher
            public void notifyDestroyed(MIDletContext c) { try { c.getMIDletAccess().destroyApp(true); } catch (Exception e) { throw new RuntimeException(e); } }
        };
        common.setRecordStoreManager(rms);
        common.initParams(new ArrayList<String>(Arrays.asList("--quiet", main, "--propertiesjad", jad.getPath())),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        MIDletContext context = MIDletBridge.getMIDletContext(midlet = MIDletBridge.getCurrentMIDlet());
        if (context == null || !main.equals(midlet.getClass().getName())) throw new AssertionError("MIDlet did not start\n" + err());
        access = context.getMIDletAccess();
        FutureTask<Thread> t = new FutureTask<Thread>(Thread::currentThread); // the MIDlet's event thread
        display().getDisplay().callSerially(t);
        thread = t.get(10, TimeUnit.SECONDS);
        waitFrames(2);
    }

    /** destroyApp(true) as the emulator does, and waits for the end of the MIDlet's event thread. */
    static void stop() throws Exception {
        Callable<Object> destroy = () -> { access.destroyApp(true); return null; };
        if (midlet != null && !exited()) if (thread.isAlive()) onUi(destroy); else destroy.call();
        if (thread != null) thread.join(10000);
    }

    /** True once the MIDlet is destroyed: it called notifyDestroyed (or stop() ran). */
    static boolean exited() { return display() == null; }

    static String err() { return ERR.toString(); }

    static DisplayAccess display() { return access.getDisplayAccess(); }

    /** Runs code on the MIDlet's event thread between two passes of its callSerially loop (directly once it exited). */
    static <T> T onUi(Callable<T> code) throws Exception {
        FutureTask<T> task = new FutureTask<T>(code);
        if (exited() || Thread.currentThread() == thread) task.run(); else display().getDisplay().callSerially(task);
        for (int i = 0; i < 2000 && !task.isDone() && thread.isAlive(); i++) Thread.sleep(5);
        if (!task.isDone() && !exited()) throw new AssertionError("event thread " + (thread.isAlive() ? "stuck\n" : "died\n") + err());
        if (!task.isDone()) task.run();
        return task.get();
    }

    /** Waits for n passes of the game loop: each pass requeues itself behind our marker. */
    static void waitFrames(int n) throws Exception { for (int i = 0; i < n; i++) onUi(() -> null); }

    /** Waits at most max frames until cond holds. */
    static void until(int max, Callable<Boolean> cond) throws Exception {
        for (int i = 0; !cond.call(); i++) if (i < max) waitFrames(1); else throw new AssertionError("not reached in " + max + " frames\n" + err());
    }

    /** Presses and releases each key (codes of MicroEmulator's default device; digits '0'..'9', '*', '#'). */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            display().keyPressed(code);
            waitFrames(2);
            if (!exited()) display().keyReleased(code);
            waitFrames(2);
        }
    }

    /** Another screen (a call) covers the game: hideNotify; show() puts the game back: showNotify. */
    static void hide() throws Exception { hidden = display().getCurrent(); display().setCurrent(new Canvas() { protected void paint(Graphics g) { } }); waitFrames(2); }

    static void show() throws Exception { display().setCurrent(hidden); waitFrames(2); }

    /** A static field ("GameScreen.languageIndex"), or of a target object an instance field (private, inherited). */
    static Object get(String classDotField) throws Exception { return get(null, classDotField); }

    static Object get(Object target, String name) throws Exception { Field f = field(target, name); return onUi(() -> f.get(target)); }

    /** Sets a static field ("DCPizza.secretUnlocked"), or of a target object an instance field, on the event thread. */
    static void set(String classDotField, Object value) throws Exception { set(null, classDotField, value); }

    static void set(Object target, String name, Object value) throws Exception { Field f = field(target, name); onUi(() -> { f.set(target, value); return null; }); }

    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target != null ? target.getClass() : load(name.substring(0, name.lastIndexOf('.')));
        for (String n = name.substring(name.lastIndexOf('.') + 1); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) if (f.getName().equals(n)) { f.setAccessible(true); return f; }
        throw new NoSuchFieldException(name);
    }

    /** Calls a static method ("GameScreen.getLanguageIndex") on the event thread. */
    static Object call(String classDotMethod, Object... args) throws Exception { return call(null, classDotMethod, args); }

    /** Calls a method of a target object (found in its class or a superclass), or a static one if target is null. */
    static Object call(Object target, String classDotMethod, Object... args) throws Exception {
        String n = classDotMethod.substring(classDotMethod.lastIndexOf('.') + 1);
        for (Class<?> c = target != null ? target.getClass() : load(classDotMethod.substring(0, classDotMethod.lastIndexOf('.'))); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(n) && m.getParameterCount() == args.length) {
                    m.setAccessible(true); // through a method handle: Method.invoke would define accessor classes in the MIDlet's class loader
                    java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
                    return onUi(() -> { try { return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args); } catch (Throwable e) { sneak(e); return null; } });
                }
        throw new NoSuchMethodException(classDotMethod);
    }

    /** A class of the running MIDlet, as the emulator's class loader loaded it. */
    static Class<?> load(String name) throws Exception { return midlet.getClass().getClassLoader().loadClass(name); }

    /** The records of a store by id (index 0 unused, null where deleted), or null if there is no such store. */
    static byte[][] rms(String name) throws Exception {
        return onUi(() -> {
            RecordStore rs;
            try { rs = RecordStore.openRecordStore(name, false); } catch (RecordStoreNotFoundException e) { return null; }
            byte[][] records = new byte[rs.getNextRecordID()][];
            for (int id = 1; id < records.length; id++) try { records[id] = rs.getRecord(id); } catch (InvalidRecordIDException deleted) { }
            rs.closeRecordStore();
            return records;
        });
    }

    /** Replaces a record store by one holding the given record (id 1), as the game's writeRecord leaves it. */
    static void put(String name, byte[] record) throws Exception {
        onUi(() -> {
            try { RecordStore.deleteRecordStore(name); } catch (RecordStoreNotFoundException e) { }
            RecordStore rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
            return null;
        });
    }

    /** DCPizza's navigation state: [13] counters ([0] node shown, [1] node pending, [6] back-stack depth), [11] back stack, [14] game data. */
    static Object[] state() throws Exception { return (Object[]) get(midlet, "DCPizza.state"); }

    static Object[] data() throws Exception { return (Object[]) state()[14]; }

    static int node() throws Exception { return state() == null ? -1 : ((int[]) state()[13])[0]; }

    /** Waits until node n is shown and takes keys: no switch pending, not loading, no fade. */
    static void at(int n) throws Exception {
        try {
            until(1500, () -> onUi(() -> { Object[] s = state(); int[] c = s == null ? null : (int[]) s[13]; // read at one instant
                return c != null && c[0] == n && c[1] == -1 && c[12] < 0 && c[13] <= 0 && !(Boolean) get("DCPizza.busy"); }));
        } catch (AssertionError e) { throw new AssertionError("node " + n + " not reached; at node " + node() + "\n" + err()); }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneak(Throwable e) throws E { throw (E) e; }

    /** Saves the phone's screen as last painted, as PNG. */
    static void screenshot(String file) throws Exception { ImageIO.write((RenderedImage) ((J2SEMutableImage) CONTEXT.getDisplayComponent().getDisplayImage()).getImage(), "png", new File(file)); }
}
