/*
 * Drives the game loop: run is queued with Display.callSerially and requeues itself each pass
 * while the app is neither paused nor exiting, and running records whether such a chain exists.
 * The first pass loads data; later passes measure elapsed time, call update with a smoothed step,
 * flush keys, repaint and check a timed game state. startApp, pauseApp and destroyApp mostly set
 * flags and tell the subclass through onStateChange, and run acts on those flags.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet owning the frame loop (Display.callSerially) and lifecycle.
 */
public abstract class MainMidlet extends MIDlet implements Runnable {
    private long lastTick;
    private int frameIndex;
    /**
     * Ring of the last 8 raw frame durations; frameTimeSum holds their sum with each value capped
     * at 500 ms.
     */
    private int[] frameTimes;
    private int frameTimeSum;
    private boolean started;
    private boolean initialized;
    protected boolean exiting;
    private boolean destroyed;
    private boolean paused;
    private boolean resumePending;
    private boolean running;
    static MainMidlet instance;
    /**
     * When set, the next pass skips the timed-state check and clears the flag.
     */
    static boolean skipUpdate;

    protected MainMidlet() {
        instance = this;
        GameScreen.setMidlet(this);
    }

    public void run() {
        boolean handled = false;
        try {
            try {
                if (!this.initialized) {
                    this.frameTimes = new int[8];
                    this.initTimer();
                    GameScreen.loadGameData();
                    this.onStateChange(2);
                    this.initialized = true;
                }
                // Set by startApp and handled on the loop thread, after which the pass goes on as
                // a normal frame.
                if (this.resumePending) {
                    this.onStateChange(1);
                    GameScreen.handleKeyQueue(1);
                    this.paused = false;
                    this.resumePending = false;
                    GameScreen.repaintNow();
                }
                if (!this.paused && !this.exiting) {
                    int idx;
                    int dt;
                    long now = System.currentTimeMillis();
                    dt = (int) (now - this.lastTick);
                    this.lastTick = now;
                    // The 500 cap is applied both when a value enters and when it leaves the sum,
                    // keeping it consistent: from the seed of eight 40s, a 900 ms frame makes the
                    // sum 320 - 40 + 500 = 780 and the step 97.
                    this.frameTimeSum -= Math.min(this.frameTimes[this.frameIndex], 500);
                    this.frameTimeSum += Math.min(dt, 500);
                    this.frameTimes[this.frameIndex] = dt;
                    this.frameIndex = this.frameIndex + 1 & 7;
                    dt = this.frameTimeSum >> 3;
                    if (!skipUpdate) {
                        Trial spell = GameScreen.getGameState();
                        // The timer adds the raw last frame time (slot frameIndex - 1, wrapping to
                        // 7), not the smoothed step; once past delayMs the state becomes 1, and
                        // clearing shown makes onStateChange(5) fire once.
                        if (spell.shown && spell.delayMs != 0 && (spell.lockedTimer += this.frameTimes[(idx = this.frameIndex - 1) < 0 ? 7 : idx]) > spell.delayMs) {
                            spell.state = 1;
                            spell.shown = false;
                            instance.onStateChange(5);
                        }
                    }
                    skipUpdate = false;
                    this.update(dt);
                    GameScreen.handleKeyQueue(2);
                    GameScreen.repaintNow();
                    GameScreen.keepBacklightOn();
                }
                // Holds the thread 10 ms before the pass ends and the next one is queued.
                Thread.sleep(10L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                handled = true;
                // After an error the loop still goes on unless paused or exiting; handled stops
                // the finally block from queueing a second pass.
                if (!this.exiting && !this.paused) {
                    Display.getDisplay(this).callSerially(this);
                    return;
                }
                synchronized (this) {
                    // A resume that found running still set queued no pass, so this chain goes on.
                    this.running = this.resumePending && !this.exiting;
                    if (this.running) {
                        Display.getDisplay(this).callSerially(this);
                    }
                }
            }
        }
        finally {
            if (!handled) {
                if (!this.exiting && !this.paused) {
                    Display.getDisplay(this).callSerially(this);
                } else {
                    synchronized (this) {
                        this.running = this.resumePending && !this.exiting;
                        if (this.running) {
                            Display.getDisplay(this).callSerially(this);
                        }
                    }
                }
            }
        }
        // Reached on a pass that sees exiting when destroyApp was not unconditional; sound is
        // released and the subclass told before notifyDestroyed.
        if (this.exiting && !this.destroyed) {
            GameScreen.releaseMusic();
            GameScreen.releaseCurrentPlayer();
            this.onStateChange(3);
            this.notifyDestroyed();
        }
    }

    protected void destroyApp(boolean uncond) {
        GameScreen.releaseMusic();
        GameScreen.releaseCurrentPlayer();
        // With uncond true the subclass is told here and the loop's exit block is skipped.
        this.destroyed = uncond;
        this.exiting = true;
        if (uncond) {
            this.onStateChange(3);
        }
    }

    protected void pauseApp() {
        // Repeated pause calls are ignored. handleKeyQueue gets 0 on pause, 1 on resume and 2
        // every frame.
        if (!this.paused) {
            GameScreen.stopMusic();
            GameScreen.releaseMusic();
            this.onStateChange(0);
            GameScreen.handleKeyQueue(0);
            this.paused = true;
        }
    }

    protected void startApp() {
        // lastTick is reset so the paused time is not counted as a frame; a new chain is queued
        // only when none is running.
        if (this.started && this.paused) {
            this.lastTick = System.currentTimeMillis();
            this.resumePending = true;
            synchronized (this) {
                if (this.paused && !this.running) {
                    this.running = true;
                    Display.getDisplay(this).callSerially(this);
                }
                return;
            }
        }
        if (!this.started) {
            GameScreen.showScreen(true);
            synchronized (this) {
                if (!this.running) {
                    this.running = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            this.started = true;
        }
    }

    public abstract void render(Graphics g);

    public abstract void update(int dt);

    public abstract void onKeyEvent(int keyCode, int action);

    public abstract void onStateChange(int state);

    public abstract String[][] getScoreTables();

    public abstract String formatScore(int score);

    public final void initTimer() {
        this.lastTick = System.currentTimeMillis();
        this.frameIndex = 0;
        // Seeds the ring with 40 ms frames so the first smoothed steps are 40.
        for (int i = 0; i < 8; ++i) {
            this.frameTimes[i] = 40;
        }
        this.frameTimeSum = 320;
    }

    /**
     * Returns false only when platformRequest throws. A true result means MIDP wants the MIDlet to
     * exit before serving the request, so destroyApp(false) sets exiting and the loop then calls
     * notifyDestroyed.
     */
    public static boolean platformOpen(String url) {
        boolean asked = true;
        try {
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
        }
        catch (Exception ex) {
            asked = false;
        }
        return asked;
    }
}
