/*
 * Plays frame-based sprite animations and keeps a shared, usage-counted table of decoded images
 * for them. An instance holds either one AnimationSet or a table of them. advance moves a
 * fixed-point tick clock through the current sprite's frame durations and loop count, and the
 * paint methods draw the current frame through the shared TransformRenderer, either directly or by
 * way of an offscreen buffer. Static state holds the image slots (parallel arrays matched on
 * resource id, format and scale), the slot usage counts raised by adjustSlotUsage, and a queue of
 * deferred decodes that loadNextPending drains one entry per call. Paletted frames read the table
 * filled by loadPalettes, so loadPalettes has to run before any of them decode.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animator {
    private AnimationSet[] sprites; // table of sprites for the animation
    private AnimationSet currentSprite; // current sprite
    private int frameIndex; // frame index
    private int frameTick; // tick counter for frame advance
    private boolean wrapFrames; // drop the remaining ticks when moving to the next frame
    private int playMode; // -2 = sprite default, -1 = forever, > 0 = limited number of loops
    /**
     * Loops still to play. -1 never reaches zero, so the animation loops forever; a positive value
     * counts down each time advance wraps past the last frame; 0 means finished, as isFinished
     * reports.
     */
    private int loopsLeft;
    /**
     * When true, and the sprite reports isReady, renderFrame draws into each frame's own cached
     * image instead of a pooled buffer.
     */
    private static boolean cacheEnabled = true;
    // image data temporary object pool
    private static Vector activeBuffers;
    /**
     * Pooled offscreen buffers not in use by renderFrame. A buffer sits in activeBuffers only
     * while a frame is being drawn into it and drawn out of it.
     */
    private static Vector freeBuffers;
    /**
     * The tick clock and scale factors are fixed point with 10 fractional bits, so fixedOne (1024)
     * stands for 1.0.
     */
    private static final int fixedShift = 10;
    private static final int fixedOne = 1 << fixedShift;
    // speed shifting (fixed point)
    private int speed = fixedOne;
    /**
     * Raised each time advance wraps back to frame 0; cleared by resetToFrame.
     */
    private int loopCount;
    // ids of the images already converted for caching
    private static Vector loadedImages;
    /**
     * CRC-32 lookup table, built on the first crc32 call.
     */
    private static int[] crcTable;
    /**
     * Maps "flags.scale.scale.resId" strings to the images produced by decodeImage.
     */
    private static Hashtable imageCache;
    /**
     * Deferred decode queue, five ints per entry (slot, resource id, format, flip, scale), kept
     * sorted by resource id; pendingCount counts the entries and loadCursor is the next one to
     * decode.
     */
    private static int[] pendingLoads;
    private static int pendingCount;
    private static int loadCursor;

    /**
     * A one-element table is stored as a single sprite, so sprites stays null and getSprites
     * builds a fresh array. loop selects play mode -1 (forever); otherwise mode 1 plays once.
     */
    public Animator(AnimationSet[] sprites, boolean loop) {
        if (sprites.length == 1) {
            assign(null, sprites[0], loop ? -1 : 1);
        } else assign(sprites, null, loop ? -1 : 1);
    }

    public Animator(AnimationSet sprite, boolean loop) {
        assign(null, sprite, loop ? -1 : 1);
    }

    public Animator() {
    }

    /**
     * Exactly one of table and single is expected. The animator first lets go of what it held
     * before, then raises the usage count of every image slot the new sprites draw, so
     * releaseUnused will not free those images. Finally it selects entry 0 and restarts the clock
     * with the given mode and frame wrapping on.
     */
    private void assign(AnimationSet[] table, AnimationSet single, int mode) {
        if (sprites != null) release();
        else if (currentSprite != null) currentSprite.releaseFrames();
        // affect array
        sprites = table;
        if (sprites != null) {
            int i = sprites.length;
            while (--i >= 0) adjustSlotUsage(sprites[i], 1);
        } else {
            adjustSlotUsage(single, 1);
            currentSprite = single;
        }
        select(0, mode, true);
    }

    public final int getFrameCount() {
        return currentSprite.getFrameCount();
    }

    public final int getTotalDuration() {
        return currentSprite.getTotalDuration();
    }

    public final AnimationSet getCurrentSprite() {
        return currentSprite;
    }

    public final AnimationSet[] getSprites() {
        if (sprites == null) {
            AnimationSet[] ss = new AnimationSet[1];
            ss[0] = currentSprite;
            return ss;
        }
        return sprites;
    }

    public final Rect[] getCurrentShapes() {
        return currentSprite.getFrame(frameIndex).getRects();
    }

    public final Rect getShape(int id) {
        return currentSprite.getFrame(frameIndex).getRect(id);
    }

    // advance
    public void advance(int delta) {
        // Ticks are scaled by speed into 1/1024 units. At the default speed of 1024, a delta of 3
        // adds 3072, which is three whole duration units. A positive delta whose product comes out
        // zero while speed is positive still adds one sub-tick.
        if (delta > 0 && (delta *= speed) == 0 && speed > 0) delta = 1;
        // next frame
        int d = currentSprite.getDuration(frameIndex), lim = d << fixedShift;
        frameTick += delta; // shift clock
        // More than one frame can pass in a single call. With d = 2 and 3072 ticks, the loop
        // removes 2048, steps to the next frame and keeps the remaining 1024, unless wrapFrames
        // clears it.
        while ((frameTick >> fixedShift) >= d) {
            // out of range
            frameTick -= lim;
            if (wrapFrames) frameTick = 0;
            int count = currentSprite.getFrameCount();
            frameIndex += 1;
            if (frameIndex >= count) {
                // -1 is never decremented, so endless play never reaches the finish branch.
                if (loopsLeft > 0) loopsLeft -= 1;
                if (loopsLeft == 0) {
                    // On finishing, the clock is pinned to the last tick of the last frame. A
                    // later advance runs past the end again and lands back here, so a finished
                    // animation stays on its final frame.
                    frameIndex = count - 1;
                    frameTick = lim - 1;
                    break;
                }
                // begin next loop
                frameIndex = 0;
                // Counts only wraps that restart play, not the final one.
                loopCount += 1;
            }
            // recalculate limits
            d = currentSprite.getDuration(frameIndex);
            lim = d << fixedShift;
        }
    }

    /**
     * Draws with a clean transform: rotation, scale and blend are reset and color becomes the
     * tint. The renderer state is saved first and restored afterwards, so callers' transforms are
     * left as they were.
     */
    public final void paint(Graphics g, ImageBuffer tmp, int x, int y, int color) {
        TransformRenderer renderer = GameScreen.getRenderer();
        renderer.saveState();
        renderer.setGraphics(g);
        renderer.setTint(color);
        renderer.resetRotation();
        renderer.resetScale();
        renderer.clearBlend();
        renderFrame(x, y);
        renderer.restoreState();
    }

    // private call
    private void renderFrame(int x, int y) {

        AnimationSet spr = currentSprite;
        Frame frame = spr.getFrame(frameIndex);
        // render each draw operation
        int[][] ops = frame.getDrawOps();
        // A frame with no draw operations draws nothing.
        if (ops.length == 0) return;
        TransformRenderer renderer = GameScreen.getRenderer();
        int argb = renderer.getTint();
        // Animation time handed to drawAt: the frame's start time plus the whole units already
        // spent in it.
        int time = currentSprite.getStartTime(frameIndex) + (frameTick >> fixedShift);
        // fully transparent tint => nothing to draw
        if ((argb & 0xFF000000) == 0) return;

        // i and j are scratch variables. They hold the image slot, then the frame size, then the
        // saved translation.
        int i = 0;
        int j;
        int flip = 0;
        int originX = spr.getOriginX();
        int originY = spr.getOriginY();
        boolean drawFrame = false;
        // the frame is a single image copy
        boolean single = false;
        ImageBuffer image = null;
        // A frame made of one copy operation (kind 1) draws its image straight from the slot.
        // op[1] and op[2] give the offset, op[3] the slot index and the low two bits of op[4] the
        // horizontal and vertical flip.
        if (ops.length == 1) {
            int[] op = ops[0];
            if (op[0] == 1) {
                if ((op[4] & 1) != 0) flip = 1;
                if ((op[4] & 2) != 0) flip |= 2;
                i = op[3];
                image = getImage(i);
                // The copy offset becomes the origin, so drawing at -origin restores the offset
                // later.
                originX = -op[1];
                originY = -op[2];
                drawFrame = true;
                single = true;
            }
        }
        // Several operations are drawn directly only with the opaque 0x808080 tint (what
        // paintWithAlpha and paintSprite pass at alpha 255), no blur beyond 1 and no blend. Even
        // then, a scale or rotation forces the offscreen route if any operation is of kind 1, 5, 7
        // or 9. Any other tint, blur or blend always goes offscreen.
        if (!drawFrame) {
            // pre-screen
            if (argb == 0xFF808080 && (renderer.getBlurX() <= 1) && (renderer.getBlurY() <= 1) && (renderer.getBlend() == 0)) {
                // transformed images need to be drawn through an offscreen frame
                if (renderer.getScaleX() != fixedOne || renderer.getScaleY() != fixedOne || renderer.getAngle() != 0) {
                    for (int k = 0; k < ops.length; k++) {
                        switch (ops[k][0]) {
                            case 1:
                            case 5:
                            case 7:
                            case 9:
                                drawFrame = true;
                                // Setting k past the end stops the scan; the break only leaves the
                                // switch.
                                k = ops.length;
                                break;
                        }
                    }
                }

            } else drawFrame = true;
        }
        if (drawFrame) {
            // tint color is not the one used for drawing
            boolean useCache = cacheEnabled && spr.isReady();
            ImageBuffer buffer = null;
            boolean upToDate = false;
            if (!single) {
                i = spr.getFrameWidth();
                j = spr.getFrameHeight();
                // Pool path: buffers are created lazily. A free buffer is reused when it is at
                // least the frame size.
                if (!useCache) {
                    // use image pool
                    if (activeBuffers == null) {
                        activeBuffers = new Vector();
                        freeBuffers = new Vector();
                    }
                    boolean found = false;
                    int n = freeBuffers.size();

                    while (--n >= 0) {
                        buffer = (ImageBuffer) freeBuffers.elementAt(n);
                        // The clip is cleared before the size test and set again further down if
                        // the buffer is larger than the frame.
                        buffer.setClip(0, 0);
                        if (i <= buffer.getWidth() && j <= buffer.getHeight()) {
                            freeBuffers.removeElementAt(n);
                            found = true;
                            break;
                        }
                    }
                    // A new buffer is made 20% larger than the frame (50x40 gives 60x48), so
                    // slightly larger frames drawn later can reuse it.
                    if (!found) {
                        // create image [+20%]
                        buffer = new ImageBuffer(i * 12 / 10, j * 12 / 10);
                    }
                    // A larger reused buffer is clipped to the frame's width and height.
                    if (i != buffer.getWidth() || j != buffer.getHeight()) buffer.setClip(i, j);
                    activeBuffers.addElement(buffer);
                } else {
                    // use frame cache feature => draw on the back buffer the image.
                    buffer = frame.getCachedImage();
                    // A cached image is redrawn only when the renderer reports that its state does
                    // not match what the image was last drawn with.
                    upToDate = renderer.matchesState(buffer);
                }
                if (!upToDate) {
                    // draw
                    renderer.saveState();
                    // Only the renderer flags survive the reset. The frame is drawn into the
                    // buffer with no inherited transform or translation, at the sprite origin, so
                    // its content lands inside the buffer's bounds.
                    int flags = renderer.getFlags();
                    renderer.reset();
                    renderer.setFlags(flags);
                    renderer.fillWithMask(buffer, i, j);
                    renderer.setTranslation(0, 0);
                    renderer.setTarget(buffer);
                    spr.drawAt(originX, originY, time);
                    renderer.restoreState();
                }
            } else buffer = image;
            // back up translation
            i = renderer.getTranslationX();
            j = renderer.getTranslationY();
            renderer.setTranslation(x, y);
            renderer.drawSprite(buffer, -originX, -originY, flip, 20);
            renderer.setTranslation(i, j);
            // release
            if (!useCache && !single) {
                // remove buffer from list
                activeBuffers.removeElement(buffer);
                // Pooled buffers go back to the free list once drawn. Cached frame images and
                // single-copy slot images stay where they belong.
                freeBuffers.addElement(buffer);
            }
        } else spr.drawAt(x, y, time);
    }

    /**
     * Draws with whatever transform, tint and blend the shared renderer currently holds; only the
     * Graphics target is set.
     */
    public final void paintAt(Graphics g, int x, int y) {
        GameScreen.getRenderer().setGraphics(g);
        renderFrame(x, y);
    }

    /**
     * Previews the frame that delta ticks from now would show. Frame, tick and both loop counters
     * are restored afterwards, so the animation's own clock does not move.
     */
    public final void paintAfterAdvance(Graphics g, int x, int y, int delta) {
        int oldFrame = frameIndex;
        int oldTick = frameTick;
        int oldLoops = loopsLeft;
        int oldCount = loopCount;
        advance(delta);
        paintAt(g, x, y);
        frameTick = oldTick;
        frameIndex = oldFrame;
        loopsLeft = oldLoops;
        loopCount = oldCount;
    }

    /**
     * Draws another frame index without changing the current one. The index is not range-checked
     * here.
     */
    public final void paintAtFrame(Graphics g, int x, int y, int frame) {
        int oldFrame = frameIndex;
        frameIndex = frame;
        paintAt(g, x, y);
        frameIndex = oldFrame;
    }

    // select the sprite to render
    public final void select(int index, int mode, boolean wrap) {
        if (sprites != null) currentSprite = sprites[index];
        playMode = mode;
        wrapFrames = wrap;
        // reset
        resetToFrame(0);
    }

    // get sprite index
    public final int getSpriteIndex() {

        // Identity search. currentSprite is taken from the table by select whenever a table is
        // held.
        if (sprites == null) return 0;

        int i = 0;
        while (currentSprite != sprites[i]) i++;
        return i;
    }

    public final int getSpriteCount() {

        if (sprites == null) {
            if (currentSprite != null) return 1;
            return 0;
        }
        return sprites.length;
    }

    /**
     * Mode -2 reads the sprite's own looping flag (forever or once). Any other mode is used as the
     * loop count directly.
     */
    public final void resetToFrame(int frame) {
        frameIndex = frame;
        loopCount = 0;
        if (playMode == -2) {
            // forever or once
            if (currentSprite.isLooping()) loopsLeft = -1;
            else loopsLeft = 1;
        } else loopsLeft = playMode;
        frameTick = 0;
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    public final boolean isFinished() {
        if (loopsLeft == 0) return true;
        return false;
    }

    public final int getOffsetX() {
        return currentSprite.getX();
    }

    public final int getOffsetY() {
        return currentSprite.getY();
    }

    public final int getFrameWidth() {
        return currentSprite.getWidth();
    }

    public final int getFrameHeight() {
        return currentSprite.getHeight();
    }

    /**
     * Frames are released and unused slots freed, but the usage counts raised in assign are not
     * changed here.
     */
    public final void release() {
        // release sprites
        if (sprites != null) {
            int i = sprites.length;
            while (--i >= 0) sprites[i].releaseFrames();
            releaseUnused();
            sprites = null;
        } else if (currentSprite != null) {
            currentSprite.releaseFrames();
            releaseUnused();
        }
        currentSprite = null;
    }

    public final void paintWithAlpha(Graphics g, int x, int y, int a) {
        // a is the alpha byte (0-255). It is combined with the 0x808080 color to form the tint for
        // paint.
        paint(g, null, x, y, (a << 24) | 0x00808080);
    }

    /**
     * Unlike paint, this draws the frame's cached image directly, offset by the sprite's position,
     * with flip value 1. It never draws the separate operations.
     */
    public final void paintSprite(Graphics g, int x, int y, int alpha) {
        TransformRenderer renderer = GameScreen.getRenderer();
        renderer.saveState();
        renderer.setGraphics(g);
        renderer.setTint((alpha << 24) | 0x00808080);
        renderer.resetRotation();
        renderer.resetScale();
        renderer.clearBlend();
        AnimationSet spr = currentSprite;
        Frame frame = spr.getFrame(frameIndex);
        if (frame.getDrawOps().length != 0) {
            // draw the cached frame image directly
            GameScreen.getRenderer().drawSprite(frame.getCachedImage(), x - spr.getX(), y - spr.getY(), 1, 20);
        }
        renderer.restoreState();
    }

    ///
    /// CREATE PNG from a MIDP Image as a zlib non compressed deflate file
    ///
    private static Image toPng(Image img) {
        // Re-encodes an image as PNG bytes using stored (uncompressed) deflate blocks, then
        // decodes those bytes back into an Image.
        int srcW = img.getWidth();
        int srcH = img.getHeight();

        int[] rgbArray = new int[srcW * srcH];
        byte raw[] = new byte[4 * srcW * srcH];
        img.getRGB(rgbArray, 0, srcW, 0, 0, srcW, srcH);
        // getRGB gives ARGB ints, which are rewritten as R, G, B, A bytes to match PNG colour type
        // 6.
        for (int i = 0; i < 4 * srcW * srcH; i += 4) {
            // ARGB pixel to the PNG's R, G, B, A bytes
            raw[i] = (byte) (rgbArray[i >> 2] >> 16);
            raw[i + 1] = (byte) (rgbArray[i >> 2] >> 8);
            raw[i + 2] = (byte) rgbArray[i >> 2];
            raw[i + 3] = (byte) (rgbArray[i >> 2] >>> 24);
        }
        int width = srcW;
        int height = srcH;
        // Width and height are clamped to at least 1 for the size arithmetic.
        if (width <= 0) width = 1;
        if (height <= 0) height = 1;
        // Stored deflate blocks hold at most 65535 bytes. maxBlockSize rounds 65531 down to whole
        // scanlines, each being one filter byte plus 4 bytes per pixel. Width 100 gives 401-byte
        // scanlines and 163 * 401 = 65363-byte blocks.
        int buff_size = 65531;
        int bytesPerScanline = (width * 4) + 1;
        int maxBlockSize = (buff_size / bytesPerScanline) * bytesPerScanline;
        // Height 200 at width 100 gives rawSize 80200, two blocks (65363 and then 14837 bytes),
        // and a zlib stream of 80200 + 6 + 10 = 80216 bytes.
        int rawSize = (height * width * 4) + height;
        int blockCount = ((rawSize - 1) / maxBlockSize) + 1;
        int compressedSize = rawSize + 6 + blockCount * 5;// zlib header and adler32, plus the 5-bytes overhead per block
        int size;
        // 57 extra bytes cover the 8-byte signature, the 25-byte IHDR chunk, the IDAT length, type
        // and CRC (12 bytes) and the 12-byte IEND chunk.
        byte[] b = new byte[compressedSize + 57];

        // create headers
        int offset = 0;
        //PNG signature
        b[offset++] = (byte) 137;
        // Standard PNG signature bytes.
        b[offset++] = (byte) 80;
        b[offset++] = (byte) 78;
        b[offset++] = (byte) 71;
        b[offset++] = (byte) 13;
        b[offset++] = (byte) 10;
        b[offset++] = (byte) 26;
        b[offset++] = (byte) 10;
        //IHDR chunk length
        b[offset++] = 0;
        b[offset++] = 0;
        b[offset++] = 0;
        b[offset++] = 13;
        //IHDR chunk type
        b[offset++] = 73;
        b[offset++] = 72;
        b[offset++] = 68;
        b[offset++] = 82;
        //IHDR data
        b[offset++] = 0;
        b[offset++] = 0;
        // Only the low 16 bits of each dimension are written; the two high bytes stay zero.
        b[offset++] = (byte) (width >> 8);
        b[offset++] = (byte) width;
        b[offset++] = 0;
        b[offset++] = 0;
        b[offset++] = (byte) (height >> 8);
        b[offset++] = (byte) height;
        b[offset++] = 8;// 8bit depth
        b[offset++] = 6;//color type
        b[offset++] = 0;//compression method
        b[offset++] = 0;//filter method
        b[offset++] = 0;//interlace method
        //IHDR CRC
        size = offset;
        // The PNG CRC covers the chunk type and data, which start at byte 12, just after the
        // signature and the length field.
        int crc = crc32(b, 12, size - 12);
        b[offset++] = (byte) (crc >> 24);
        b[offset++] = (byte) (crc >> 16);
        b[offset++] = (byte) (crc >> 8);
        b[offset++] = (byte) (crc);
        //IDAT chunk length
        b[offset++] = (byte) (compressedSize >> 24);
        // The IDAT length is the whole zlib stream: 2 header bytes, the blocks and the 4-byte
        // Adler-32.
        b[offset++] = (byte) (compressedSize >> 16);
        b[offset++] = (byte) (compressedSize >> 8);
        b[offset++] = (byte) (compressedSize);
        //IDAT chunk type
        b[offset++] = 73;
        b[offset++] = 68;
        b[offset++] = 65;
        b[offset++] = 84;

        ///ZLIB header
        b[offset++] = (byte) 0x78;
        // zlib header for deflate with a 32K window. 0x7801 = 30721 = 31 * 991, which satisfies
        // the header check.
        b[offset++] = (byte) 0x01;

        int bufferSize = maxBlockSize;
        int scanline = 0;
        int rawIndex;
        int rowBytes = (width * 4);
        int adler32 = 1;
        // Each block is a 1-byte header, LEN and NLEN, then whole scanlines. After each block, the
        // Adler-32 is updated over exactly the bufferSize bytes just written, filter bytes
        // included.
        for (int block = 0; block < blockCount; block++) // loop thru data and write blocks
        {
            if (block == blockCount - 1)// write last block
            {
                b[offset] = 1;// set last block true
                bufferSize = ((rawSize - 1) % maxBlockSize) + 1;// write last block with leftover bytes
            }
            // Skipping the header byte leaves it 0 (not last, stored) for every block but the
            // final one.
            offset++;
            // LEN is little-endian, and NLEN is its one's complement.
            b[offset++] = (byte) bufferSize;
            b[offset++] = (byte) (bufferSize >> 8);
            b[offset++] = (byte) ((bufferSize) ^ 65535);
            b[offset++] = (byte) (((bufferSize) ^ 65535) >> 8);
            // loop thru the scanlines of the block we are writing
            for (int written = 0; (scanline < height) && (written < bufferSize); written += rowBytes, scanline++) {
                // filter type 0 (none) at the start of each scanline
                written++;
                // Skipping this byte leaves filter type 0 (none) before each scanline.
                offset++;
                // loop thru scanline data
                rawIndex = scanline * (srcW * 4);
                // Rows are read from raw using the source width.
                for (int z = 0; z < width; z++) {
                    b[offset++] = raw[rawIndex++];
                    b[offset++] = raw[rawIndex++];
                    b[offset++] = raw[rawIndex++];
                    b[offset++] = raw[rawIndex++];
                }
            }
            // update adler32 checksum with the block data
            adler32 = adler32(b, offset - bufferSize, bufferSize, adler32);
        }
        // write adler32 checksum to IDAT
        b[offset++] = (byte) (adler32 >> 24);
        // The Adler-32 is stored big-endian after the last block.
        b[offset++] = (byte) (adler32 >>> 16);
        b[offset++] = (byte) (adler32 >>> 8);
        b[offset++] = (byte) (adler32);
        // IDAT crc
        crc = crc32(b, 37, (size = offset) - 37);
        // Byte 37 is where the IDAT type starts (8 + 25 + 4), so this CRC covers the type and the
        // whole zlib stream.
        b[offset++] = (byte) (crc >> 24);
        b[offset++] = (byte) (crc >>> 16);
        b[offset++] = (byte) (crc >>> 8);
        b[offset++] = (byte) crc;

        // write IEND
        b[offset++] = 0;
        // IEND has zero length; the last four bytes are that empty chunk's fixed CRC.
        b[offset++] = 0;
        b[offset++] = 0;
        b[offset++] = 0;
        b[offset++] = 73;
        b[offset++] = 69;
        b[offset++] = 78;
        b[offset++] = 68;
        b[offset++] = (byte) 0xAE;
        b[offset++] = (byte) 0x42;
        b[offset++] = (byte) 0x60;
        b[offset++] = (byte) 0x82;

        //return the PNG as an Image object
        return Image.createImage(b, 0, b.length);
    }

    // caching an image
    public final void cacheImages() {
        // Only frame 0 is examined. Each copy operation's image slot is re-encoded once through
        // toPng and replaced with the result. loadedImages remembers converted slot indices across
        // calls and animators.
        if (loadedImages == null) loadedImages = new Vector(10);

        int i, j;
        int[][] ops = currentSprite.getFrame(0).getDrawOps();

        i = ops.length;
        while (--i >= 0) {
            int[] op = ops[i];
            Image png;
            ImageBuffer b;
            switch (op[0]) {
                // copy
                case 1:
                    // image ID
                    j = op[3];
                    // Slots not loaded yet are skipped and can be converted by a later call.
                    if ((b = getImage(j)) != null) {
                        Integer key = new Integer(j);

                        if (!loadedImages.contains(key)) {
                            // create the corresponding PNG
                            png = toPng(b.image);
                            loadedImages.addElement(key);
                            // The slot is replaced by a new ImageBuffer, so animators that share
                            // the slot see the converted image.
                            imageSlots.setElementAt(new ImageBuffer(png), j);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Fills palettes from a list resource, one palette per entry, each read from its own resource
     * as 3-byte R, G, B triples turned into opaque ARGB. A palette whose read fails stays null.
     */
    public static void loadPalettes() {
        // allocate palettes
        BitReader r = GameScreen.openResourceStream(5570568);
        // The entry count is taken as the list's size divided by 4.
        int count = r.size() >> 2;
        palettes = new int[count][];
        for (int k = 0; k < count; k++) {
            try {
                int paletteId = r.readShort();
                BitReader r2 = GameScreen.openResourceStream(paletteId);
                int n = r2.size() / 3;
                palettes[k] = new int[n];
                for (int i = 0; i < n; i++) {
                    int red = r2.readByte();
                    int green = r2.readByte();
                    int blue = r2.readByte();
                    // Index 0 is then forced to 0, fully transparent, so index 0 in paletted
                    // frames draws nothing.
                    palettes[k][i] = (red << 16) | (green << 8) | blue | 0xFF000000;
                }
                // first entry is transparent
                palettes[k][0] = 0;
            } catch (IOException ioe) {
            }
        }
    }

    public static void resetPending() {
        // Rewinds the pending-load cursor without emptying the queue.
        loadCursor = 0;
    }

    /**
     * A failed load returns null. The pending-load cursor is rewound before every sprite load.
     */
    private static AnimationSet createSprite(int id, boolean pr) {
        loadCursor = 0;
        AnimationSet spr = null;
        try {
            // load & create private sprite
            spr = new AnimationSet(id, false);
        } catch (IOException ioe) {
        }
        return spr;
    }

    public static AnimationSet loadSprite(int id) {
        return createSprite(id, false);
    }

    /**
     * Entries whose load failed are null in the returned array.
     */
    public static AnimationSet[] loadSprites(int[] ids, boolean preload) {
        AnimationSet[] ss = new AnimationSet[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ss[i] = (createSprite(ids[i], false));
        }
        return ss;
    }

    /**
     * Decodes at scale 1.0 with flags 0.
     */
    public static Image loadImage(int resId) {
        return decodeImage(resId, 0, fixedOne).image;
    }

    /**
     * The resource starts with a header. The high nibble of the first byte plus one gives an
     * integer scale (0x20 gives 3, so the scale factor is 3072), followed by the frame's resource
     * id and format. The frame is decoded without flip. An id of -1 returns null without reading
     * anything.
     */
    private static ImageBuffer decodeImage(int resId, int flags, int scale) {
        ImageBuffer result;

        result = null;

        if (resId != -1) {
            BitReader r = GameScreen.openResourceStream(resId);
            int i = 0;
            try {
                i = (r.readByte() >> 4) + 1;
                result = decodeFrame(r.readShort(), r.readByte(), 0, (i << fixedShift));
            } catch (IOException ex) {
            }
            i = resId;
            if (imageCache == null) imageCache = new Hashtable();
            String s;

            // Both scale fields in the key come from the scale argument, not from the header scale
            // used for decoding.
            s = "" + flags + "." + scale + "." + scale + "." + i;
            // content in the cache
            imageCache.put(s, result);
        }
        return result;
    }

    /**
     * Finds or creates the image slot for (resId, format, scale) and returns it in result[0], with
     * flags in result[1]. A new slot reuses a freed slot before appending one. Its image is then
     * either decoded now (preload) or queued for loadNextPending.
     */
    public static void registerImage(int resId, int format, int flags, int scale, boolean preload, int[] result) {
        result[1] = 0;
        int position;

        // Scale is stored as (scale - 1) << 8, so scale 1 matches key 0 and scale 2 matches key
        // 256.
        int key = ((scale - 1) << 8);
        if ((position = findSlot(resId, format, key)) == -1) {
            // need allocate spare slot
            if ((position = findSlot(-1, 0, 0)) == -1) {
                // No free slot: append one. When full, all four parallel arrays double, for
                // example from 588 to 1176 entries.
                position = imageSlots.size();
                // expand
                if (position == slotKeys.length) {
                    int[] newKeys = new int[position << 1];
                    byte[] newSubIndex = new byte[position << 1];
                    short[] newUsage = new short[position << 1];
                    short[] newScale = new short[position << 1];
                    System.arraycopy(slotKeys, 0, newKeys, 0, position);
                    System.arraycopy(slotSubIndex, 0, newSubIndex, 0, position);
                    System.arraycopy(slotUsage, 0, newUsage, 0, position);
                    System.arraycopy(slotScale, 0, newScale, 0, position);
                    slotKeys = newKeys;
                    slotSubIndex = newSubIndex;
                    slotUsage = newUsage;
                    slotScale = newScale;
                }
                // Only a freshly appended slot has its usage count cleared here.
                slotUsage[position] = 0;
            }
            // set
            int pos = position;
            // set image index
            slotKeys[pos] = resId;
            slotSubIndex[pos] = (byte) format;
            slotScale[pos] = (short) key;
            // create place for allocation
            if (position == imageSlots.size()) {
                // A null placeholder keeps imageSlots the same length as the slots in use, so
                // getImage(position) works before decoding.
                imageSlots.addElement(null);
            }
            if (preload) {
                // preload into the vector
                ImageBuffer b = decodeFrame(resId, format, 0, (scale << fixedShift));
                // The decode uses scale << 10, an integer factor in fixed point.
                imageSlots.setElementAt(b, position);
            } else {
                int s = scale;
                int i = format;
                int j = resId;
                int k = position;
                // load later
                if (pendingLoads == null) pendingLoads = new int[5 * 588];
                int v;
                // The queue doubles when its ints are all used; v is the int offset of the new
                // entry.
                if ((v = pendingCount * 5) == pendingLoads.length) {
                    int[] ii = new int[pendingLoads.length << 1];
                    System.arraycopy(pendingLoads, 0, ii, 0, v);
                    pendingLoads = ii;
                }
                // Entries always queue flip 0.
                pendingLoads[v] = k;
                pendingLoads[v + 1] = j;
                pendingLoads[v + 2] = i;
                pendingLoads[v + 3] = 0;
                pendingLoads[v + 4] = s;
                pendingCount++;

                // sort by resource id
                while (v > 0 && pendingLoads[v + 1] < pendingLoads[v + 1 - 5]) {
                    // swap both
                    int[] ii = pendingLoads;
                    // Insertion step: the new entry swaps five ints at a time with earlier entries
                    // that have a larger resource id. Queued ids 10 and 30 plus a new 20 end up as
                    // 10, 20, 30.
                    int n = 5;
                    k = v - 5;
                    i = v;
                    while (--n >= 0) {
                        j = ii[i];
                        ii[i] = ii[k];
                        ii[k] = j;
                        i++;
                        k++;
                    }
                    // previous entry
                    v -= 5;
                }
            }
            // An existing match returns the same slot, so the same image is shared.
            result[0] = position;
            result[1] = flags;
        } else {
            result[0] = position;
            result[1] = flags;
        }
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    /**
     * Needs a queued entry at loadCursor. A slot that already holds an image, from a preload or
     * cacheImages, is left as it is. Calling this getPendingCount() times drains the queue, since
     * the count stays the same until the last entry is processed.
     */
    public static void loadNextPending() {
        int k = 5 * loadCursor;
        int position = pendingLoads[k++];
        ImageBuffer b = getImage(position);
        int resId = pendingLoads[k++];
        int format = pendingLoads[k++];
        int flip = pendingLoads[k++];
        int scale = pendingLoads[k];
        if (b == null) {
            b = decodeFrame(resId, format, flip, (scale << fixedShift));
            imageSlots.setElementAt(b, position);
        }

        loadCursor++;
        // After the last entry the queue array is dropped and both counters return to zero.
        if (loadCursor == pendingCount) {
            // wipe out
            pendingLoads = null;
            loadCursor = 0;
            pendingCount = 0;
        }
    }

    ///
    /// *** UNIFIED FRAME LOADER ***
    ///
    private static ImageBuffer decodeFrame(int resId, int format, int flip, int scaleFactor) {
        // Format 253 builds an ImageBuffer straight from the resource id. 254 is packed RGB and
        // 255 packed RGBA, each after a 2-byte width. Any other value indexes palettes, with one
        // index byte per pixel after a 10-byte header.
        if (format == 253) return new ImageBuffer(resId);
        byte[] data = GameScreen.loadResource(resId);
        // Big-endian 16-bit width; the height comes from the data length.
        int w = (data[0] << 8) | (data[1] & 0xFF);
        int h;
        int dataOffset;
        int[] palette = null;
        int fmt;
        int pixelSize;
        if (format == 254 || format == 255) {
            fmt = format;
            dataOffset = 2;
            // For example, width 16 in RGBA with 512 pixel bytes gives 512 / 16 = 32, then 32 >> 2
            // = 8 rows.
            h = (data.length - dataOffset) / w;
            // RGB or RGBA
            if (format == 254) {
                pixelSize = 3;
                h = h / 3;
            } else {
                pixelSize = 4;
                h = h >> 2;
            }
        } else {
            pixelSize = 1;
            dataOffset = 10;
            h = (data.length - dataOffset) / w;
            fmt = -1;
            palette = palettes[format];
        }
        int[] rgb;
        int sw, sh, offset, dst;
        int a, r, g, b;
        // source size
        sw = w;
        sh = h;
        // resize
        w = scaled(sw, scaleFactor);
        // Nearest-neighbour scaling: each destination row and column is mapped back through (dst
        // << 10) / scaleFactor. At factor 2048 (x2), row 5 reads source row 5120 / 2048 = 2.
        h = scaled(sh, scaleFactor);
        rgb = new int[w * h];
        dst = 0;
        for (int j = 0; j < h; j++) {
            int sch = j;
            if (scaleFactor != fixedOne) sch = (sch << fixedShift) / scaleFactor;
            // copy point
            offset = dataOffset + sch * sw * pixelSize;
            // format without scaling => copy array
            if (fmt == -1 && scaleFactor == fixedOne) {
                // An unscaled paletted row is copied one index at a time, since its width equals
                // the source width.
                int k = w;
                while (--k >= 0) rgb[dst++] = palette[data[offset++] & 0xff];
            } else {
                int pos;
                for (int k = 0; k < w; k++) {
                    int scw = k;
                    if (scaleFactor != fixedOne) scw = (scw << fixedShift) / scaleFactor;
                    // coordinate
                    pos = offset + scw * pixelSize;

                    if (fmt == -1) {
                        rgb[dst++] = palette[data[pos] & 0xff];
                    } else {
                        // RGB(A)....
                        r = ((data[pos] & 0xff) << 16);
                        g = ((data[pos + 1] & 0xff) << 8);
                        b = (data[pos + 2] & 0xff);
                        // Only format 255 keeps per-pixel alpha; RGB pixels are made opaque.
                        if (fmt == 255) {
                            a = (data[pos + 3] & 0xff) << 24;
                            rgb[dst++] = a | r | g | b;
                        } else rgb[dst++] = 0xFF000000 | r | g | b;
                    }
                }
            }
        }
        // flip
        if (flip != 0) {
            // Flip bits: 3 reverses the whole pixel array, which turns the image 180 degrees; bit
            // 1 alone mirrors each row; any other non-zero value mirrors top to bottom.
            if ((flip & 3) == 3) {
                // swap all (rotate 180 degrees)
                offset = 0;
                // Swapping ends toward the middle. For 5 pixels it swaps 4 with 0 and 3 with 1,
                // then swaps the middle pixel with itself.
                int i = w * h;
                int x = i >> 1;
                i -= 1;
                int n;
                while (i >= x) {
                    n = rgb[i];
                    rgb[i--] = rgb[offset];
                    rgb[offset++] = n;
                }
            } else if ((flip & 1) != 0) {
                // horizontal
                int k;
                int x = w >> 1;
                int n;
                offset = 0;
                // After swapping half a row, offset is at row start + x, so adding w - x reaches
                // the next row.
                for (int y = h; --y >= 0; ) {
                    int last = offset + w - 1;
                    k = offset + x;
                    while (offset < k) {
                        n = rgb[offset];
                        rgb[offset++] = rgb[last];
                        rgb[last--] = n;
                    }
                    offset += (w - x);
                }
            } else {
                // vertical
                int k, m;
                // For each column, pixels step down from the top by w and up from the bottom until
                // half the rows are swapped.
                int x = h >> 1, y = (h - 1) * w;
                int n;
                for (int col = w; --col >= 0; ) {
                    // top to bottom
                    m = col;
                    n = m + y;
                    k = m + x * w;
                    while (m < k) {
                        int i = rgb[m];
                        rgb[m] = rgb[n];
                        rgb[n] = i;
                        m += w;
                        n -= w;
                    }
                }
            }
        }
        // Alpha is processed for every format except 254, so palette index 0 and RGBA alpha stay
        // transparent.
        return new ImageBuffer(Image.createRGBImage(rgb, w, h, fmt != 254));
    }

    // scale a dimension (fixed point), at least 1
    private static int scaled(int size, int scaleFactor) {
        // Result of size * factor in fixed point, never below 1. Size 3 at factor 256 (0.25) gives
        // 0, which is raised to 1.
        int s;
        if ((s = size * scaleFactor >> fixedShift) > 0) return s;
        return 1;
    }

    /**
     * Adds delta to the usage count of each image slot drawn by a copy operation in the sprite's
     * frames, with counts not allowed below zero. A slot used by several operations is counted
     * once per operation. Frames for which isLinked is true are skipped.
     */
    public static void adjustSlotUsage(AnimationSet spr, int delta) {
        if (spr != null) {
            int j = spr.getFrameCount();
            int k;
            int[][] ops;
            while (--j >= 0) {
                if (!spr.isLinked(j)) {
                    // affect slot
                    ops = spr.getFrame(j).getDrawOps();
                    k = ops.length;
                    int idx, usage;
                    while (--k >= 0) {
                        int[] op = ops[k];
                        switch (op[0]) {
                            // copy image
                            case 1:
                                idx = op[3];
                                usage = slotUsage[idx] + delta;
                                if (usage < 0) usage = 0;
                                slotUsage[idx] = (short) usage;
                                break;
                        }
                    }
                }
            }
        }
    }

    // get slot index
    private static int findSlot(int resource, int format, int scale) {
        // Scans from the last slot, so the highest matching index wins. Resource -1 matches any
        // freed slot whatever its format and scale.
        int i = imageSlots.size();
        while (--i >= 0) {
            if (slotKeys[i] == resource) {
                // res found
                if (resource == -1 || (format == (slotSubIndex[i] & 0xff) && scale == slotScale[i])) return i;
            }
        }
        return -1;
    }

    /**
     * Table-driven CRC-32 with the reflected 0xEDB88320 polynomial, starting value -1 and final
     * complement, as PNG chunks require.
     */
    private static int crc32(byte[] data, int offset, int len) {
        int i, l;

        if (crcTable == null) {
            crcTable = new int[256];
            for (i = 0; i < 256; i++) {
                int c = i;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0)
                        c = 0xEDB88320 ^ (c >>> 1);
                    else
                        c = c >>> 1;
                }
                crcTable[i] = c;
            }
        }
        i = -1;
        l = (offset + len);
        while (offset < l)
            i = crcTable[(i ^ data[offset++]) & 0xFF] ^ (i >>> 8);
        i = ~i;
        return i;
    }

    /**
     * Adler-32 continued from adler, so it can be called block by block.
     */
    private static int adler32(byte[] buf, int off, int len, int adler) {
        int s1 = adler & 0xffff;
        int s2 = (adler >> 16) & 0xffff;
        int n;

        while (len > 0) {
            // Sums are reduced every 3800 bytes. In the worst case s2 reaches about 65520 * 3801 +
            // 255 * 3800 * 3801 / 2, roughly 2.09e9, which is still under the signed int limit.
            n = 3800;
            if (n > len) n = len;
            len -= n;
            while (--n >= 0) {
                s1 = s1 + (buf[off++] & 0xFF);
                s2 = s2 + s1;
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        return (s2 << 16) | s1;
    }
    /**
     * Decoded images by slot index; null means the slot's image is not loaded (not yet decoded, or
     * freed).
     */
    private static Vector imageSlots = new Vector(588, 588);
    /**
     * Per-slot usage counts kept by adjustSlotUsage; a count of 0 lets releaseUnused free the
     * slot.
     */
    private static short[] slotUsage = new short[588];

    /**
     * Per-slot resource id. -1 marks a slot freed by releaseUnused and open to reuse.
     */
    private static int[] slotKeys = new int[588];

    /**
     * Per-slot format, read back as an unsigned byte.
     */
    private static byte[] slotSubIndex = new byte[588];

    /**
     * ARGB palettes indexed by frame format number, filled by loadPalettes.
     */
    private static int[][] palettes;

    /**
     * Per-slot scale key, (scale - 1) << 8.
     */
    private static short[] slotScale = new short[588];

    /**
     * Remove unused images
     */
    private static void releaseUnused() {
        // Only slots with an image loaded are freed. A zero-usage slot still waiting in the
        // pending queue keeps its key.
        int v = imageSlots.size();
        while (--v >= 0) {
            // no more used => remove image
            if (slotUsage[v] == 0 && getImage(v) != null) {
                imageSlots.setElementAt(null, v);
                slotKeys[v] = -1;
            }
        }
    }

    /**
     * Vector.elementAt throws for an index at or beyond the number of slots.
     */
    public static ImageBuffer getImage(int index) {
        return (ImageBuffer) imageSlots.elementAt(index);
    }
}
// End of class
