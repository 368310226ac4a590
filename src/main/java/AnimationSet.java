/**
 * Loads a timed sequence of frames from a numbered resource and draws whichever frame is due at a
 * given time. For id -1 it instead uses a single placeholder frame that every such set shares. The
 * constructor reads the stream in a fixed order: header, per-frame link bytes, durations, then
 * frame data. Frames whose link byte is not 255 reuse another frame's object instead of being
 * read. Start times are running sums of the durations, and drawAt wraps the time by the total
 * length and picks the last frame already started.
 */
public final class AnimationSet {
    private int originX;
    private int originY;
    private int frameWidth;
    private int frameHeight;
    private Frame[] frames;
    private int[] durations;
    private int[] startTimes;
    private int[] frameLinks;
    private int totalDuration = Integer.MAX_VALUE;
    private boolean looping;
    private boolean ready = true;
    private static final int[] SINGLE_ZERO;
    private static final int[] NO_LIMIT;
    private static Frame[] sharedFrames;

    static {
        NO_LIMIT = new int[]{Integer.MAX_VALUE};
        SINGLE_ZERO = new int[1];
    }

    public AnimationSet(int n, boolean bl) throws java.io.IOException {
        int n2;
        BitReader bitReader;
        // Id -1 skips the stream entirely. totalDuration stays at Integer.MAX_VALUE, so drawAt
        // never wraps and always shows the placeholder frame.
        if (n == -1) {
            if (sharedFrames == null) {
                sharedFrames = new Frame[1];
                sharedFrames[0] = new Frame(true, this);
            }
            this.frames = sharedFrames;
            this.durations = NO_LIMIT;
            this.frameLinks = SINGLE_ZERO;
            this.startTimes = SINGLE_ZERO;
            return;
        }
        Animator.resetPending();
        // header flags select the field sizes read below
        boolean compact = ((n2 = (bitReader = GameScreen.openResourceStream(n)).readByte()) & 1) == 0;
        bl = (n2 & 2) == 0;
        n2 = bitReader.readByte();
        this.durations = new int[n2];
        this.startTimes = new int[n2];
        // The link table exists only for multi-frame sets. isLinked checks frames.length first, so
        // a single frame never touches the null array.
        if (n2 > 1) {
            this.frameLinks = new int[n2];
        }
        this.frames = new Frame[n2];
        this.looping = bitReader.readFlag();
        bitReader.readFlag();
        if (compact) {
            this.originX = bitReader.readShort();
            this.originY = bitReader.readShort();
            this.frameWidth = bitReader.readByte();
            this.frameHeight = bitReader.readByte();
        } else {
            this.originX = bitReader.readShort();
            this.originY = bitReader.readShort();
            this.frameWidth = bitReader.readShort();
            this.frameHeight = bitReader.readShort();
        }
        bitReader.readByte();
        for (n = 0; n < n2; ++n) {
            // 255 marks a frame with its own data. Any other value is the index of the frame it
            // shares, and such entries get no Frame of their own here.
            int link = bitReader.readByte();
            if (n2 > 1) {
                this.frameLinks[n] = link;
            }
            if (this.isLinked(n)) continue;
            this.frames[n] = new Frame(false, this);
        }
        int endless = 0;
        int startTime = 0;
        for (n = 0; n < n2; ++n) {
            // Short durations are masked to 0..65535, so a set high bit cannot make them negative.
            int duration = bl ? bitReader.readByte() : bitReader.readShort() & 65535;
            // a zero duration means the frame never ends
            if (duration == 0) {
                duration = Integer.MAX_VALUE;
                endless = 1;
            }
            this.durations[n] = duration;
            this.startTimes[n] = startTime;
            // Example: durations 100 and 200 give start times 0 and 100 and a total of 300.
            startTime += duration;
        }
        if (endless == 0) {
            this.totalDuration = this.startTimes[n2 - 1] + this.durations[n2 - 1];
        }
        bitReader.readFlag();
        for (n = 0; n < n2; ++n) {
            if (this.isLinked(n)) continue;
            this.frames[n].read(bitReader, compact, false);
        }
        if (n2 > 1) {
            // Aliasing waits until every own frame has been read, so linked entries point at
            // loaded Frame objects.
            for (n = 0; n < n2; ++n) {
                if (!this.isLinked(n)) continue;
                this.frames[n] = this.frames[this.frameLinks[n]];
            }
        }
    }

    public final int getOriginX() {
        return this.originX;
    }

    public final int getOriginY() {
        return this.originY;
    }

    public final int getFrameWidth() {
        return this.frameWidth;
    }

    public final int getFrameHeight() {
        return this.frameHeight;
    }

    public final int getX() {
        return this.originX;
    }

    public final int getY() {
        return this.originY;
    }

    public final int getWidth() {
        return this.frameWidth;
    }

    public final int getHeight() {
        return this.frameHeight;
    }

    public final int getFrameCount() {
        return this.frames.length;
    }

    public final boolean isLooping() {
        return this.looping;
    }

    public final int getTotalDuration() {
        return this.totalDuration;
    }

    public final int getStartTime(int index) {
        return this.startTimes[index];
    }

    public final int getDuration(int index) {
        return this.durations[index];
    }

    public final void drawAt(int x, int y, int time) {
        // Example with durations 100 and 200: time 350 wraps to 50 and shows frame 0, and time 150
        // shows frame 1. Time must not be negative, as the search would then end at index -1.
        if (time >= this.totalDuration) {
            time %= this.totalDuration;
        }
        // last frame whose start time has been reached
        int frame = this.durations.length;
        while (--frame >= 0) {
            if (time >= this.startTimes[frame]) {
                break;
            }
        }
        this.frames[frame].draw(x, y);
    }

    public final Frame getFrame(int index) {
        return this.frames[index];
    }

    public final boolean isLinked(int index) {
        if (this.frames.length > 1 && this.frameLinks[index] != 255) {
            return true;
        }
        return false;
    }

    public final void releaseFrames() {
        int n;
        // Linked entries hold the same Frame object, so such a frame receives release once per
        // entry that refers to it.
        for (n = this.frames.length; --n >= 0; ) {
            this.frames[n].release();
        }
        Animator.adjustSlotUsage(this, -1);
    }

    public final boolean isReady() {
        return this.ready;
    }
}
