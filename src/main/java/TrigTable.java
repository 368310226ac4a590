/**
 * Sine/cosine lookup: quarter-wave table built by recursive rotation on first use.
 */
public final class TrigTable {
   /**
    * 256 entries cover a full turn in a scale where 32768 is one; the first sin call builds it.
    */
   private static int[] table;

   public static final int sin(int angle) {
      if (table == null) {
         table = new int[256];
         int vel = 0;
         int pos = 32768;
         int i = 0;

         // 804/32768 is close to a 256th of a turn in radians, so the coupled updates trace the
         // first quarter wave in 64 steps; entry 64 is then set to exactly 32768.
         while(i < 64) {
            table[i] = vel;
            pos -= vel * 804 >> 15;
            vel += pos * 804 >> 15;
            ++i;
         }

         table[i++] = 32768;

         while(i <= 128) {
            table[i] = table[64 - (i - 64)];
            ++i;
         }

         while(i < 256) {
            table[i] = -table[i - 128];
            ++i;
         }
      }

      // Angles run 65536 per turn: the high part picks an entry and the low 8 bits interpolate to
      // the next, e.g. 16384 gives entry 64, i.e. 32768. & 255 wraps negative and large angles.
      int frac = angle & 255;
      int off = angle >> 8;
      return (table[off + 1 & 255] * frac + table[off & 255] * (256 - frac)) >> 8;
   }

   public static final int cos(int angle) {
      return sin(angle + 16384);
   }
}
