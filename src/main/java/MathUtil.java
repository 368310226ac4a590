/*
 * Shared math helpers: a 48-bit linear congruential generator, a 256-entry sine table where 64
 * entries make a quarter turn, a cheap distance estimate, a fixed-point arctangent and colour
 * blending. It also draws the bobbing hint sprite and a horizontal colour gradient. seedRandom
 * must run before sin or cos, since it builds the table they read.
 */
import javax.microedition.lcdui.Graphics;

public final class MathUtil {
    private static long seed;
    private static short[] sinTable;
    public static Animator hintSprite;

    static {
        sinTable = null;
    }

    public static void seedRandom() {
        int sinValue = 0;
        int cosValue = 1024;
        seed = (System.currentTimeMillis() ^ 25214903917L) & 281474976710655L;
        if (sinTable == null) {
            // 256-step sine table scaled by 1024, built by incremental rotation
            sinTable = new short[256];
            for (int i = 0; i < 256; ++i) {
                sinTable[i] = (short) sinValue;
                // A step of 25/1024, about 0.0244, is close to a 256th of a full turn. sin is
                // advanced with the cos value just updated.
                cosValue -= sinValue * 25 >> 10;
                sinValue += cosValue * 25 >> 10;
            }
        }
    }

    public static final int sin(int angle) {
        return sinTable[angle & 255];
    }

    public static final int cos(int angle) {
        return sinTable[angle + 64 & 255];
    }

    public static final int nextRandom() {
        MathUtil.seed = (seed * 25214903917L + 11L) & 281474976710655L;
        // Returns bits 16 to 39 of the state, so results lie in 0..16777215 and are never
        // negative.
        return (int) (seed >>> 16) & 16777215;
    }

    public static final boolean chance(int percent) {
        // The remainder lies in 0..99, so percent 0 never succeeds and 100 always does.
        if (MathUtil.nextRandom() % 100 < percent) {
            return true;
        }
        return false;
    }

    // approximates the euclidean distance as max + ~0.41 * min
    public static final int approxDistance(int n, int n2, int n3, int n4) {
        n = Math.abs(n - n2);
        n2 = Math.abs(n3 - n4);
        n3 = Math.min(n, n2);
        // The min term is scaled by 53/128, about 0.414. Example: approxDistance(0, 3, 0, 4) gives
        // 4 + (159 >> 7) = 5.
        return Math.max(n, n2) + (n3 + (n3 << 2) + (n3 << 4) + (n3 << 5) >> 7);
    }

    public static final void sortAscending(int[] values) {
        for (int i = 0; i < values.length - 1; ++i) {
            for (int j = values.length - 1; j > i; --j) {
                if (values[j - 1] <= values[j]) continue;
                int swap = values[j - 1];
                values[j - 1] = values[j];
                values[j] = swap;
            }
        }
    }

    /**
     * Angles here use 2^32 per turn, so eighthTurn is 45 degrees, before the shift to a 16-bit
     * result. x and y must not both be zero, as the divisor would be zero. Example: y equal to a
     * positive x gives 8192, an eighth of 65536.
     */
    public static int arctan(int y, int x) {
        long angle;
        long eighthTurn = 536870912L;
        long threeEighthTurns = 1610612736L;
        long absY = Math.abs(y);
        if (x >= 0) {
            angle = eighthTurn - (eighthTurn * (((long) x - absY << 32) / ((long) x + absY)) >> 32);
        } else {
            angle = threeEighthTurns - (eighthTurn * (((long) x + absY << 32) / (absY - (long) x)) >> 32);
        }
        if (y < 0) {
            angle = -angle;
        }
        // Adding 65536 before masking wraps negative angles; y -1 and x 1 give -8192, returned as
        // 57344.
        return (int) ((angle >> 16) + 65536L) & 65535;
    }

    public static final int blendColor(int from, int to, int alpha) {
        // Green is blended in place and masked to bits 8 to 15. Red and blue are blended together,
        // since their products fit in separate 16-bit lanes before the shift.
        return ((to >> 8 & 255) * alpha + (from >> 8 & 255) * (255 - alpha) & 65280) + ((to & 16711935) * alpha + (from & 16711935) * (255 - alpha) >> 8 & 16711935);
    }

    public static final void drawHint(Graphics graphics, int x, int y, int time) {
        // sin spans about ±1024, so the sprite bobs up to five pixels, one cycle per 1000 time
        // units.
        y += 5 * MathUtil.sin((time << 8) / 1000) >> 10;
        Animator animator = hintSprite;
        int textY = y - animator.getFrameHeight();
        animator.paintAt(graphics, x, y);
        int textWidth = Menu.measureString(DCPizza.yellowFont, DCPizza.hintText);
        // Centres the text over x, then clamps it to the left edge and to savedWidth on the right.
        if ((x = Math.max(0, x - (textWidth >> 1))) + textWidth >= DCPizza.savedWidth) {
            x = DCPizza.savedWidth - textWidth;
        }
        Menu.drawString(DCPizza.yellowFont, graphics, DCPizza.hintText, x, textY, 36);
    }

    public static void drawGradientBar(Graphics graphics, int x, int y, int width, int height, int color, int step) {
        if (width <= 1) {
            return;
        }
        for (int i = 0; i < width; i += step) {
            if (i + step > width) {
                step = width - i;
            }
            // Green falls from 255 at the left toward 114 at column width-1, and blue stays 0.
            // Width 1 or less has already returned, so the divisor is never zero.
            graphics.setColor(255 + -i / (width - 1), 255 + i * -141 / (width - 1), 0 + 0 / (width - 1));
            graphics.fillRect(x + i, y, step, height);
        }
    }
}
