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
    private static final int[] EMPTY_INTS;
    private static final int[] NO_LIMIT;
    private static Frame[] sharedFrames;

    static {
        NO_LIMIT = new int[]{Integer.MAX_VALUE};
        EMPTY_INTS = new int[1];
    }

    public AnimationSet(int n, boolean bl) throws java.io.IOException {
        int n2;
        BitReader bitReader;
        if (n == -1) {
            if (sharedFrames == null) {
                sharedFrames = new Frame[1];
                sharedFrames[0] = new Frame(true, this);
            }
            this.frames = sharedFrames;
            this.durations = NO_LIMIT;
            this.frameLinks = EMPTY_INTS;
            this.startTimes = EMPTY_INTS;
            return;
        }
        Animator.resetPending();
        // header flags select the field sizes read below
        boolean bl2 = ((n2 = (bitReader = GameScreen.openResourceStream(n)).readByte()) & 1) == 0;
        bl = (n2 & 2) == 0;
        n2 = bitReader.readByte();
        this.durations = new int[n2];
        this.startTimes = new int[n2];
        if (n2 > 1) {
            this.frameLinks = new int[n2];
        }
        this.frames = new Frame[n2];
        this.looping = bitReader.readFlag();
        bitReader.readFlag();
        if (bl2) {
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
            int n3 = bitReader.readByte();
            if (n2 > 1) {
                this.frameLinks[n] = n3;
            }
            if (this.isLinked(n)) continue;
            this.frames[n] = new Frame(false, this);
        }
        int n4 = 0;
        int n5 = 0;
        for (n = 0; n < n2; ++n) {
            int n3 = bl ? bitReader.readByte() : bitReader.readShort() & 65535;
            // a zero duration means the frame never ends
            if (n3 == 0) {
                n3 = Integer.MAX_VALUE;
                n4 = 1;
            }
            this.durations[n] = n3;
            this.startTimes[n] = n5;
            n5 += n3;
        }
        if (n4 == 0) {
            this.totalDuration = this.startTimes[n2 - 1] + this.durations[n2 - 1];
        }
        bitReader.readFlag();
        for (n = 0; n < n2; ++n) {
            if (this.isLinked(n)) continue;
            this.frames[n].read(bitReader, bl2, false);
        }
        if (n2 > 1) {
            for (n = 0; n < n2; ++n) {
                n4 = this.frameLinks[n];
                if (!this.isLinked(n)) continue;
                this.frames[n] = this.frames[n4];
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

    public final int getStartTime(int n) {
        return this.startTimes[n];
    }

    public final int getDuration(int n) {
        return this.durations[n];
    }

    public final void drawAt(int n, int n2, int n3) {
        int n4 = this.totalDuration;
        if (n3 >= n4) {
            n3 %= n4;
        }
        // last frame whose start time has been reached
        n4 = this.durations.length;
        while (--n4 >= 0) {
            if (n3 >= this.startTimes[n4]) {
                break;
            }
        }
        this.frames[n4].draw(n, n2);
    }

    public final Frame getFrame(int n) {
        return this.frames[n];
    }

    public final boolean isLinked(int n) {
        if (this.frames.length > 1 && this.frameLinks[n] != 255) {
            return true;
        }
        return false;
    }

    public final void releaseFrames() {
        int n;
        for (n = this.frames.length; --n >= 0; ) {
            this.frames[n].release();
        }
        Animator.adjustSlotUsage(this, -1);
    }

    public final boolean isReady() {
        return this.ready;
    }
}
