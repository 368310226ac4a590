import javax.microedition.lcdui.Graphics;

public final class MathUtil {
    private static long seed;
    private static short[] sinTable;
    public static Animator hintSprite;

    static {
        sinTable = null;
    }

    public static void seedRandom() {
        int n = 0;
        int n2 = 1024;
        seed = (System.currentTimeMillis() ^ 25214903917L) & 281474976710655L;
        if (sinTable == null) {
            // 256-step sine table scaled by 1024, built by incremental rotation
            sinTable = new short[256];
            for (int i = 0; i < 256; ++i) {
                sinTable[i] = (short) n;
                n2 -= n * 25 >> 10;
                n += n2 * 25 >> 10;
            }
        }
    }

    public static final int sin(int n) {
        return sinTable[n & 255];
    }

    public static final int cos(int n) {
        return sinTable[n + 64 & 255];
    }

    public static final int nextRandom() {
        MathUtil.seed = (seed * 25214903917L + 11L) & 281474976710655L;
        int n = (int) (seed >>> 16);
        return n & 16777215;
    }

    public static final boolean chance(int n) {
        if (MathUtil.nextRandom() % 100 < n) {
            return true;
        }
        return false;
    }

    // approximates the euclidean distance as max + ~0.41 * min
    public static final int approxDistance(int n, int n2, int n3, int n4) {
        n = Math.abs(n - n2);
        n2 = Math.abs(n3 - n4);
        n3 = Math.min(n, n2);
        return Math.max(n, n2) + (n3 + (n3 << 2) + (n3 << 4) + (n3 << 5) >> 7);
    }

    public static final void sortAscending(int[] arrn) {
        for (int i = 0; i < arrn.length - 1; ++i) {
            for (int j = arrn.length - 1; j > i; --j) {
                if (arrn[j - 1] <= arrn[j]) continue;
                int n = arrn[j - 1];
                arrn[j - 1] = arrn[j];
                arrn[j] = n;
            }
        }
    }

    public static int arctan(int n, int n2) {
        long l;
        long l2 = 536870912L;
        long l3 = 1610612736L;
        long l4 = Math.abs(n);
        if (n2 >= 0) {
            l = l2 - (l2 * (((long) n2 - l4 << 32) / ((long) n2 + l4)) >> 32);
        } else {
            l = l3 - (l2 * (((long) n2 + l4 << 32) / (l4 - (long) n2)) >> 32);
        }
        if (n < 0) {
            l = -l;
        }
        return (int) ((l >> 16) + 65536L) & 65535;
    }

    public static final int blendColor(int n, int n2, int n3) {
        return ((n2 >> 8 & 255) * n3 + (n >> 8 & 255) * (255 - n3) & 65280) + ((n2 & 16711935) * n3 + (n & 16711935) * (255 - n3) >> 8 & 16711935);
    }

    public static final void drawHint(Graphics graphics, int n, int n2, int n3) {
        n2 += 5 * MathUtil.sin((n3 << 8) / 1000) >> 10;
        Animator animator = hintSprite;
        int n4 = n2 - animator.getFrameHeight();
        animator.paintAt(graphics, n, n2);
        int n5 = Menu.measureString(DCPizza.fontSet, DCPizza.hintText);
        if ((n = Math.max(0, n - (n5 >> 1))) + n5 >= DCPizza.savedWidth) {
            n = DCPizza.savedWidth - n5;
        }
        Menu.drawString(DCPizza.fontSet, graphics, DCPizza.hintText, n, n4, 36);
    }

    public static void drawGradientBar(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6) {
        if (n3 <= 1) {
            return;
        }
        for (int i = 0; i < n3; i += n6) {
            if (i + n6 > n3) {
                n6 = n3 - i;
            }
            graphics.setColor(255 + -i / (n3 - 1), 255 + i * -141 / (n3 - 1), 0 + 0 / (n3 - 1));
            graphics.fillRect(n + i, n2, n6, n4);
        }
    }
}
