/*
 * Draws sprites, rectangles and lines onto an LCDUI Graphics, applying tint, scaling, rotation,
 * box blur, translation, additive or subtractive blending and anti-aliasing held in one int
 * attribute array. drawSprite either hands the image straight to Graphics when no effect is
 * active, or runs a pixel pipeline: read and flip the sprite's RGB, tint, rotate or scale, blur,
 * then clip and draw in drawPixels. Each sprite stores the attributes it was last drawn with, so
 * unchanged stages reuse the sprite's own cached buffers. saveState and restoreState push and pop
 * the attributes together with the Graphics and target buffer. Static scratch arrays are shared by
 * every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TransformRenderer {
   /**
    * Scratch arrays shared by all instances: slot 0 for transformPixels' copy and fillRect's
    * rasters, slot 2 for blend read-back, slot 3 for anti-aliased lines; contents are only
    * meaningful within one call.
    */
   static private int[][] buffers = new int[4][];
   /**
    * Working size of the image at the current drawSprite stage; swapped after 90-degree flags,
    * replaced by the scaled or rotated size, and read by computeBounds.
    */
   private int srcWidth;
   private int srcHeight;

   /**
    * Live state; saveState swaps in a copy of this array, so no other object should keep a
    * reference to it.
    */
   private int[] attributes;

   // slots of a sprite's cached pixel buffers
   private static final int BUFFER_RAW = 0;
   private static final int BUFFER_FILTERED = 1;
   private static final int BUFFER_ROTATED = 2;
   /**
    * The blur writes its result into TMP1, which is reused unchanged when nothing is dirty, and
    * builds its summed-area table in TMP2.
    */
   private static final int BUFFER_BLUR_TMP1 = 3;
   private static final int BUFFER_BLUR_TMP2 = 4;

   // layout of the attribute array
   private static final int ATTR_COUNT = 13;
   /**
    * 0xff808080 is the neutral tint: each colour channel is offset by twice its distance from
    * 0x80.
    */
   private static final int ATTR_TINT = 0;
   /**
    * Bit 1 selects bilinear sampling when rotating or scaling sprites; bit 2 turns on
    * anti-aliasing for rotated fillRect and drawLine.
    */
   private static final int ATTR_FLAGS = 1;
   private static final int ATTR_ANGLE = 2;
   /**
    * Scale factors are in 1/1024 units, so 1024 means unscaled and 512 halves a size.
    */
   private static final int ATTR_SCALE_X = 3;
   private static final int ATTR_SCALE_Y = 4;
   /**
    * Zero in the live attributes after every sprite draw; setTarget increments the copy cached on
    * a buffer, so that buffer's pixels are re-read the next time it is drawn as a sprite.
    */
   private static final int ATTR_FILTER_DIRTY = 5;
   /**
    * Holds the flags of the last drawSprite call, so a cached sprite drawn with other flags
    * re-reads and re-flips its raw pixels.
    */
   private static final int ATTR_TRANSFORM_FLAGS = 6;
   private static final int ATTR_TRANS_X = 7;
   private static final int ATTR_TRANS_Y = 8;
   /**
    * 0 draws normally, 1 adds to the target's pixels, any other value subtracts (see drawPixels).
    */
   private static final int ATTR_BLEND_MODE = 9;
   /**
    * Blur radii in pixels; blur only runs when one of them is above 1.
    */
   private static final int ATTR_BLUR_X = 10;
   private static final int ATTR_BLUR_Y = 11;
   /**
    * Read only by fillRect and drawLine, which is why the sprite cache comparisons skip it.
    */
   private static final int ATTR_COLOR = 12;

   /**
    * Number of fraction bits in the 24.8 positions given to sampleBilinear; also turns a 16-bit
    * alpha ramp into an 8-bit alpha in fillAlphaRun.
    */
   private static final int SUB_DIV_SHIFT = 8;

   /**
    * Fraction bits of the 1/1024 scale factors; multiplying by a scale and shifting right by this
    * applies it.
    */
   private static final int DIVIDE_SHIFT = 10;

   /**
    * Results of computeBounds: size of the rotated box, and its top-left corner relative to the
    * sprite centre.
    */
   private int destWidth;
   private int destHeight;
   private int originX;
   private int originY;
   /**
    * Corner scratch for computeBounds, allocated on the first rotated render.
    */
   private int[] cornerX;
   private int[] cornerY;

   /**
    * The buffer being drawn into when set through setTarget; blending reads its pixels back, and
    * blending draws nothing while this is null.
    */
   private ImageBuffer target;

   /**
    * Parallel stacks: the same index in each holds one saveState's attributes, Graphics and
    * target; freeArrays recycles popped attribute arrays.
    */
   private Vector attributeStack;
   private Vector graphicsStack;
   private Vector targetStack;
   private Vector freeArrays;

   /**
    * Caches the device's stored form of the mask colour once getMaskColor has computed it.
    */
   private static int[] maskColorBuffer;
   private static Graphics scratchGraphics;
   private static Image scratchImage;

   private Graphics graphics;

   /**
    * reset leaves every effect neutral; setGraphics or setTarget has to be called before drawing,
    * since the draw paths go through graphics.
    */
   public TransformRenderer() {
      attributes = new int[ATTR_COUNT];
      reset();
   }

   /**
    * Grows a slot only when it is missing or too small, replacing it with a new zero-filled array;
    * overalloc adds 20%, so asking for 1000 ints gives 1200, which spares reallocation when sizes
    * creep up.
    */
   private static void ensureBuffer(int index, int minSize, boolean overalloc, int[][] bufs) {
      if (bufs[index] == null || minSize > bufs[index].length) {
         if (overalloc) minSize = (minSize * 120) / 100;
         bufs[index] = new int[minSize];
      }
   }

   public final void resetRotation() {
      attributes[ATTR_ANGLE] = 0;
   }

   /**
    * Returns the tinted slot 1 when the tint is not neutral, else the raw slot 0, so the tint
    * stage must have filled slot 1 first.
    */
   private int[] selectBuffer(int[][] bufs) {
      int sel = (attributes[ATTR_TINT] != 0xff80_8080) ? 1 : 0;
      return bufs[sel];
   }

   // Bounding box of the scaled and rotated source rectangle (16.16 fixed point corners).
   private void computeBounds(int theta, int sx, int sy) {
      int sin = TrigTable.sin(theta);
      int cos = TrigTable.cos(theta);
      // left and right are minus and plus the full scaled width, i.e. the half-width doubled, and
      // that extra factor of two is what puts the products with sin and cos in the 16.16 form the
      // comment above names; e.g. width 40 at scale 512 gives left -20 and right 20.
      int left = -srcWidth * sx >> DIVIDE_SHIFT;
      int right = left + ((srcWidth << 1) * sx >> DIVIDE_SHIFT);
      int top = -srcHeight * sy >> DIVIDE_SHIFT;
      int bottom = top + ((srcHeight << 1) * sy >> DIVIDE_SHIFT);
      // Each corner (x, y) is rotated to (x cos - y sin, y cos + x sin).
      cornerX[0] = left * cos - top * sin;
      cornerY[0] = top * cos + left * sin;
      cornerX[1] = right * cos - top * sin;
      cornerY[1] = top * cos + right * sin;
      cornerX[2] = right * cos - bottom * sin;
      cornerY[2] = bottom * cos + right * sin;
      cornerX[3] = left * cos - bottom * sin;
      cornerY[3] = bottom * cos + left * sin;
      int minX = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxY = Integer.MIN_VALUE;
      for (int i = 4; --i >= 0;) {
         if (cornerX[i] > maxX) maxX = cornerX[i];
         if (cornerX[i] < minX) minX = cornerX[i];
         if (cornerY[i] > maxY) maxY = cornerY[i];
         if (cornerY[i] < minY) minY = cornerY[i];
      }
      // The minimum is floored and the maximum rounded up past any partial pixel: corners at
      // -0x50000 and 0x50000 give minX -5 and maxX 6, so destWidth is 11.
      minX >>= 16;
      minY >>= 16;
      maxX = (maxX >> 16) + 1;
      maxY = (maxY >> 16) + 1;
      destWidth = maxX - minX;
      if (destWidth == 0) destWidth = 1;
      destHeight = maxY - minY;
      if (destHeight == 0) destHeight = 1;
      originX = minX;
      originY = minY;
   }

   public final int getBlurX() {
      return attributes[ATTR_BLUR_X];
   }

   public final int getBlurY() {
      return attributes[ATTR_BLUR_Y];
   }

   /**
    * x and y are the sprite's top-left corner. Each stage below writes into the sprite's own
    * pixelBuffers and is skipped when its inputs match the cached attributes, so an unchanged
    * sprite costs one drawPixels.
    */
   public final void drawSprite(ImageBuffer sprite, int x, int y, int transformFlags, int anchor) {
      // no effects active: draw straight through the Graphics object
      if (attributes[ATTR_TINT] == 0xff80_8080 && attributes[ATTR_SCALE_X] == 1024 && attributes[ATTR_SCALE_Y] == 1024
         && attributes[ATTR_ANGLE] == 0 && attributes[ATTR_BLEND_MODE] == 0 && attributes[ATTR_BLUR_X] <= 1
         && attributes[ATTR_BLUR_Y] <= 1) {
         Image srcImage = sprite.image;
         int dx = x + attributes[ATTR_TRANS_X];
         int dy = y + attributes[ATTR_TRANS_Y];
         boolean hasClip = sprite.hasClip();
         // Flag bits map onto the MIDP Sprite transform constants: bit 1 to TRANS_MIRROR (2), bit
         // 2 to TRANS_MIRROR_ROT180 (1), bit 4 adds TRANS_ROT90 (5), bit 8 gives TRANS_ROT180 (3),
         // bit 16 adds TRANS_ROT270 (6); bits 1 and 2 together yield 3, a 180-degree turn. Anchor
         // 20 is TOP|LEFT.
         if (transformFlags != 0) {
            int trans = 0;
            if ((transformFlags & 1) != 0) trans = 2;
            if ((transformFlags & 2) != 0) trans |= 1;
            if ((transformFlags & 4) != 0) trans |= 5;
            else if ((transformFlags & 8) != 0) trans = 3;
            else if ((transformFlags & 16) != 0) trans |= 6;
            // Without a clip the whole image is drawn; with one, the region is limited to the
            // sprite's w and h.
            if (!hasClip) graphics.drawRegion(srcImage, 0, 0, sprite.getWidth(), sprite.getHeight(), trans, dx, dy, 20);
            else graphics.drawRegion(srcImage, 0, 0, sprite.w, sprite.h, trans, dx, dy, 20);
         } else {
            int clipX = 0;
            int clipY = 0;
            int clipW = 0;
            int clipH = 0;
            if (hasClip) {
               clipX = graphics.getClipX();
               clipY = graphics.getClipY();
               clipW = graphics.getClipWidth();
               clipH = graphics.getClipHeight();
               int w, h;
               if ((transformFlags & 4) == 0 && (transformFlags & 16) == 0) {
                  w = sprite.w;
                  h = sprite.h;
               } else {
                  w = sprite.h;
                  h = sprite.w;
               }
               // A sprite wholly outside the current clip returns at once; otherwise the clip is
               // narrowed to the sprite's w by h area for drawImage and restored afterwards.
               if (dx + w <= clipX || dy + h <= clipY || dx >= clipX + clipW || dy >= clipY + clipH) return;
               graphics.clipRect(dx, dy, w, h);
            }
            if (transformFlags == 0) {
               graphics.drawImage(srcImage, dx, dy, 20);
            }
            if (hasClip) graphics.setClip(clipX, clipY, clipW, clipH);
         }
         return;
      }
      // the sprite caches the attributes it was last rendered with
      boolean dirty = true;
      int[] cachedAttrs = sprite.cachedAttrs;
      if (cachedAttrs != null) {
         dirty = false;
         // Any attribute other than colour that differs, translation and blend included, marks
         // every stage dirty.
         for (int i = ATTR_COUNT; --i >= 0;) {
            if (i != ATTR_COLOR && cachedAttrs[i] != attributes[i]) {
               dirty = true;
               break;
            }
         }
      }
      // Five slots, indexed by the BUFFER_ constants, created on the sprite's first effected draw.
      int[][] bufs = sprite.pixelBuffers;
      if (bufs == null) {
         bufs = sprite.pixelBuffers = new int[5][];
      }
      srcWidth = sprite.getWidth();
      srcHeight = sprite.getHeight();
      // Raw pixels are re-read only with no cache, after the sprite has been a render target
      // (FILTER_DIRTY bumped by setTarget), or when the flags changed; otherwise slot 0 still
      // holds the flipped pixels.
      if (cachedAttrs == null || cachedAttrs[ATTR_FILTER_DIRTY] != 0 || (transformFlags != cachedAttrs[ATTR_TRANSFORM_FLAGS])) {
         ensureBuffer(BUFFER_RAW, srcWidth * srcHeight, false, bufs);
         sprite.getRgb(bufs[BUFFER_RAW], 0, srcWidth, 0, 0, srcWidth, srcHeight);
         if (sprite.image.isMutable()) {
            // mutable images mark transparency with the mask color
            int colorMask = getMaskColor();
            int[] pixels = bufs[BUFFER_RAW];
            int size = srcWidth * srcHeight;
            while (--size >= 0)
               if (pixels[size] == colorMask) pixels[size] = 0;
         }
         // Flips and turns the pixels in place, so slot 0 holds them in final orientation for
         // every later stage.
         transformPixels(bufs[BUFFER_RAW], srcWidth, srcHeight, transformFlags);
         dirty = true;
      }
      // Flags 4 and 16 transpose the image, so width and height trade places for the rest of the
      // pipeline.
      if ((transformFlags & 4) != 0 || (transformFlags & 16) != 0) {
         int tmp = srcWidth;
         srcWidth = srcHeight;
         srcHeight = tmp;
      }
      // Scaled size: 40 pixels at scale 512 give 20; a scale that rounds the size below 1 returns
      // without drawing or updating the cache.
      int dstW = srcWidth * attributes[ATTR_SCALE_X] >> DIVIDE_SHIFT;
      if (dstW < 1) return;
      int dstH = srcHeight * attributes[ATTR_SCALE_Y] >> DIVIDE_SHIFT;
      if (dstH < 1) return;
      int angle = attributes[ATTR_ANGLE];
      int tint = attributes[ATTR_TINT];
      // Tinting reruns when anything upstream changed or the tint differs from the cached one; a
      // neutral tint writes nothing and selectBuffer then reads slot 0.
      if (dirty || cachedAttrs == null || tint != cachedAttrs[ATTR_TINT]) {
         if (tint != 0xff80_8080) {
            int[] src = bufs[BUFFER_RAW];
            ensureBuffer(BUFFER_FILTERED, srcWidth * srcHeight, false, bufs);
            int[] dst = bufs[BUFFER_FILTERED];
            int tintAlpha = tint & 0xFF000000;
            // Subtraction binds tighter than the shift, so each offset is (channel - 0x80) * 2: a
            // red of 0xC0 adds 0x80, 0x00 subtracts a full 0x100 (blacking the channel), and
            // 0xFF's 0xFE is raised to 0xFF.
            int tintR = (tint & 0x00FF0000) - 0x00800000 << 1;
            if (tintR == 0x00FE0000) tintR = 0x00FF0000;
            int tintG = (tint & 0x0000FF00) - 0x00008000 << 1;
            if (tintG == 0x0000FE00) tintG = 0x0000FF00;
            int tintB = (tint & 0x000000FF) - 0x00000080 << 1;
            if (tintB == 0x000000FE) tintB = 0x000000FF;
            // For mutable images, fully transparent pixels stay 0 and every other pixel takes the
            // tint's alpha instead of its own.
            if (sprite.image.isMutable()) {
               if (tintR == 0 && tintG == 0 && tintB == 0) {
                  int i = srcWidth * srcHeight;
                  while (--i >= 0) {
                     int c;
                     if (((c = src[i]) & 0xFF000000) == 0) dst[i] = 0;
                     else dst[i] = tintAlpha | (c & 0x00FFFFFF);
                  }
               } else {
                  int i = srcWidth * srcHeight;
                  while (--i >= 0) {
                     int c;
                     if (((c = src[i]) & 0xFF000000) == 0) dst[i] = 0;
                     else {
                        // Each channel is shifted by its offset and clamped: red 0x90 plus 0x80
                        // gives 0x110, clamped to 0xFF.
                        int r = (c & 0x00FF0000) + tintR;
                        if (r > 0x00FF0000) r = 0x00FF0000;
                        else if (r < 0) r = 0;
                        int g = (c & 0x0000FF00) + tintG;
                        if (g > 0x0000FF00) g = 0x0000FF00;
                        else if (g < 0) g = 0;
                        int b = (c & 0x000000FF) + tintB;
                        if (b > 0x000000FF) b = 0x000000FF;
                        else if (b < 0) b = 0;
                        dst[i] = tintAlpha | r | g | b;
                     }
                  }
               }
            } else {
               // An opaque tint keeps each pixel's own alpha and only shifts the colour channels.
               if (tintAlpha == 0xFF000000) {
                  int i = srcWidth * srcHeight;
                  while (--i >= 0) {
                     int c = src[i];
                     int r = (c & 0x00FF0000) + tintR;
                     if (r > 0x00FF0000) r = 0x00FF0000;
                     else if (r < 0) r = 0;
                     int g = (c & 0x0000FF00) + tintG;
                     if (g > 0x0000FF00) g = 0x0000FF00;
                     else if (g < 0) g = 0;
                     int b = (c & 0x000000FF) + tintB;
                     if (b > 0x000000FF) b = 0x000000FF;
                     else if (b < 0) b = 0;
                     dst[i] = (c & 0xFF000000) | r | g | b;
                  }
               } else {
                  // With the tint alpha moved to bits 16 to 23, pixel alpha times it leaves their
                  // product over 256 in the top byte: 255 and 0x80 give 0x7F800000, kept as alpha
                  // 0x7F.
                  tintAlpha >>>= 8;
                  if (tintR == 0 && tintG == 0 && tintB == 0) {
                     int i = srcWidth * srcHeight;
                     while (--i >= 0) {
                        int c = src[i];
                        dst[i] = ((c >>> 24) * tintAlpha & 0xFF000000) | (c & 0x00FFFFFF);
                     }
                  } else {
                     int i = srcWidth * srcHeight;
                     while (--i >= 0) {
                        int c = src[i];
                        int r = (c & 0x00FF0000) + tintR;
                        if (r > 0x00FF0000) r = 0x00FF0000;
                        else if (r < 0) r = 0;
                        int g = (c & 0x0000FF00) + tintG;
                        if (g > 0x0000FF00) g = 0x0000FF00;
                        else if (g < 0) g = 0;
                        int b = (c & 0x000000FF) + tintB;
                        if (b > 0x000000FF) b = 0x000000FF;
                        else if (b < 0) b = 0;
                        dst[i] = (((c >>> 24) * tintAlpha) & 0xFF000000) | r | g | b;
                     }
                  }
               }
            }
         }
         dirty = true;
      }
      int[] pixels = selectBuffer(bufs);
      // Rotation and scaling also rerun when the angle or either scale changed.
      dirty = dirty || (cachedAttrs == null) || angle != cachedAttrs[ATTR_ANGLE] || attributes[ATTR_SCALE_X] != cachedAttrs[ATTR_SCALE_X] || attributes[ATTR_SCALE_Y] != cachedAttrs[ATTR_SCALE_Y];
      if (angle != 0) {
         if (dirty) {
            int sX = attributes[ATTR_SCALE_X];
            int sY = attributes[ATTR_SCALE_Y];
            int theta = angle;
            if (cornerX == null) {
               cornerX = new int[4];
               cornerY = new int[4];
            }
            int[] source = selectBuffer(bufs);
            int srcW1 = srcWidth;
            int srcH1 = srcHeight;
            computeBounds(theta, sX, sY);
            // The rotated box is larger than the source for most angles; the 20% slack avoids
            // regrowing as the angle varies.
            ensureBuffer(BUFFER_ROTATED, this.destWidth * this.destHeight, true, bufs);
            int[] dst = bufs[BUFFER_ROTATED];
            int rowW = this.destWidth;
            int sin = TrigTable.sin(-theta);
            int cos = TrigTable.cos(-theta);
            // Inverse mapping: these are the source-space steps per destination pixel, in 17.15,
            // the rotation by -theta divided by the scale, so scale 512 doubles each step and a
            // halved sprite skips every other source pixel.
            int sinX = (sin << DIVIDE_SHIFT) / sX;
            int sinY = (sin << DIVIDE_SHIFT) / sY;
            int cosX = (cos << DIVIDE_SHIFT) / sX;
            int cosY = (cos << DIVIDE_SHIFT) / sY;
            // source position of the destination's top-left pixel, 17.15 fixed point
            int hPos = this.originX * cosX - this.originY * sinX + (srcW1 << 14);
            int vPos = this.originY * cosY + this.originX * sinY + (srcH1 << 14);
            // Bilinear sampling lets positions reach -1.0 (-32768 in 17.15) so the border pixels
            // blend towards transparent instead of cutting off.
            boolean bilinear = hasFlag(1);
            int subOffset = bilinear ? -32768 : 0;
            int offset = 0;
            int rowsLeft = this.destHeight;
            while (--rowsLeft >= 0) {
               int srcX = hPos;
               int srcY = vPos;
               // Moving one destination row down advances the source position along the rotated
               // vertical axis.
               hPos -= sinX;
               vPos += cosY;
               // pixels at the start and end of the row that map outside the source
               int start = 0;
               int end = 0;
               for (int i = 0; i < 2; ++i) {
                  int startSkip = 0;
                  int endSkip = 0;
                  int v = srcX;
                  int u = cosX;
                  int sz = srcW1;
                  if (i == 1) {
                     v = srcY;
                     u = sinY;
                     sz = srcH1;
                  }
                  // limit is the axis size in 17.15. A start below range that moves inwards skips
                  // the rounded-up number of steps to enter, e.g. v at -3.0 (-98304) with step 1.0
                  // (32768) skips 3; one moving away skips the whole row. The same holds above the
                  // limit.
                  int limit = sz << 15;
                  if (v < subOffset) {
                     startSkip = rowW;
                     if (u > 0) {
                        startSkip = -(v - subOffset) / u;
                        if (v + startSkip * u < subOffset) ++startSkip;
                     }
                  } else if (v >= limit) {
                     startSkip = rowW;
                     if (u < 0) {
                        startSkip = (v - limit) / (-u);
                        if (v + startSkip * u >= limit) ++startSkip;
                     }
                  }
                  // v now sits at the row's last pixel, and end skips are counted backwards from
                  // there the same way.
                  v += rowW * u - u;
                  if (v < subOffset) {
                     endSkip = rowW;
                     if (u < 0) {
                        endSkip = (v - subOffset) / u;
                        if (v - endSkip * u < subOffset) ++endSkip;
                     }
                  } else if (v >= limit) {
                     endSkip = rowW;
                     if (u > 0) {
                        endSkip = (v - limit) / u;
                        if (v - endSkip * u >= limit) ++endSkip;
                     }
                  }
                  // The larger skip of the two axes wins, and once one covers the whole row the
                  // search stops.
                  if (endSkip > end) {
                     if ((end = endSkip) >= rowW) {
                        end = rowW;
                        break;
                     }
                  }
                  if (startSkip > start) {
                     if ((start = startSkip) >= rowW) {
                        start = rowW;
                        break;
                     }
                  }
               }
               // A fully outside row is zero-filled below; otherwise the source position jumps to
               // the first visible pixel.
               if (start + end >= rowW) {
                  start = 0;
                  end = rowW;
               } else if (start != 0) {
                  srcX += start * cosX;
                  srcY += start * sinY;
               }
               int rowEnd = offset + rowW;
               int opStart = start + offset;
               int opEnd = rowEnd - end;
               while (offset < opStart) {
                  dst[offset++] = 0;
               }
               if (!bilinear) {
                  while (offset < opEnd) {
                     // Nearest sampling: shifting 17.15 right by 15 gives the integer source
                     // column and row.
                     dst[offset++] = source[(srcX >> 15) + (srcY >> 15) * srcW1];
                     srcX += cosX;
                     srcY += sinY;
                  }
               } else {
                  while (offset < opEnd) {
                     // Shifting right by 7 turns 17.15 into the 24.8 form sampleBilinear takes.
                     dst[offset++] = sampleBilinear(source, srcX >> 7, srcY >> 7, srcW1, srcH1);
                     srcX += cosX;
                     srcY += sinY;
                  }
               }
               while (offset < rowEnd) {
                  dst[offset++] = 0;
               }
            }
         } else {
            // The rotated pixels in slot 2 are still valid; only the box size and origin are
            // needed to place them.
            computeBounds(angle, attributes[ATTR_SCALE_X], attributes[ATTR_SCALE_Y]);
         }
         int sin = TrigTable.sin(angle);
         int cos = TrigTable.cos(angle);
         // Scale and rotation apply about the coordinate origin, so the sprite centre moves with
         // them: cx and cy are the negated centre in doubled units (x 0 and width 10 give cx -10),
         // rotated and offset by half the box so the box centre lands on it.
         int cx = (-2 * x - srcWidth) * attributes[ATTR_SCALE_X] >> DIVIDE_SHIFT;
         int cy = (-2 * y - srcHeight) * attributes[ATTR_SCALE_Y] >> DIVIDE_SHIFT;
         x = -((cx * cos - cy * sin + (this.destWidth << 15)) >> 16);
         y = -((cy * cos + cx * sin + (this.destHeight << 15)) >> 16);
         // Later stages and drawPixels now see the rotated box size and buffer.
         srcWidth = this.destWidth;
         srcHeight = this.destHeight;
         pixels = bufs[BUFFER_ROTATED];
      } else if (attributes[ATTR_SCALE_X] != 1024 || attributes[ATTR_SCALE_Y] != 1024) {
         ensureBuffer(BUFFER_ROTATED, dstW * dstH, true, bufs);
         int[] dst = bufs[BUFFER_ROTATED];
         if (dirty) {
            // Source step per destination pixel in 22.10: 40 pixels scaled to 20 give 2048, every
            // second source pixel.
            int dx = (srcWidth << DIVIDE_SHIFT) / dstW;
            int dy = (srcHeight << DIVIDE_SHIFT) / dstH;
            int offset = 0;
            int hPos = 0;
            int vPos = 0;
            if (!hasFlag(1)) {
               int yi = dstH;
               while (--yi >= 0) {
                  // Row start index, the source row times srcWidth, kept in 22.10 so the column
                  // steps can be added to it.
                  hPos = (vPos >> DIVIDE_SHIFT) * srcWidth << DIVIDE_SHIFT;
                  int xi = dstW;
                  while (--xi >= 0) {
                     dst[offset++] = pixels[hPos >> DIVIDE_SHIFT];
                     hPos += dx;
                     // After the first pixel of a pass, when more than 8 remain, 8 more are
                     // written and the counter drops by 8, so each pass writes up to 9.
                     if (xi > 8) {
                        dst[offset++] = pixels[hPos >> DIVIDE_SHIFT];
                        dst[offset++] = pixels[(hPos + dx) >> DIVIDE_SHIFT];
                        dst[offset++] = pixels[(hPos + (dx << 1)) >> DIVIDE_SHIFT];
                        dst[offset++] = pixels[(hPos + 3 * dx) >> DIVIDE_SHIFT];
                        dst[offset++] = pixels[(hPos + (dx << 2)) >> DIVIDE_SHIFT];
                        dst[offset++] = pixels[(hPos + 5 * dx) >> DIVIDE_SHIFT];
                        dst[offset++] = pixels[(hPos + 6 * dx) >> DIVIDE_SHIFT];
                        dst[offset++] = pixels[(hPos + 7 * dx) >> DIVIDE_SHIFT];
                        hPos += 8 * dx;
                        xi -= 8;
                     }
                  }
                  vPos += dy;
               }
            } else {
               int yi = dstH;
               while (--yi >= 0) {
                  hPos = 0;
                  // Shifting right by 2 turns the 22.10 positions into the 24.8 ones
                  // sampleBilinear expects.
                  int v = vPos >> 2;
                  int xi = dstW;
                  while (--xi >= 0) {
                     dst[offset++] = sampleBilinear(pixels, hPos >> 2, v, srcWidth, srcHeight);
                     hPos += dx;
                  }
                  vPos += dy;
               }
            }
         }
         pixels = dst;
         srcWidth = dstW;
         srcHeight = dstH;
         // The position scales about the origin as the size does: x 100 at scale 512 becomes 50.
         x = (x * attributes[ATTR_SCALE_X]) >> DIVIDE_SHIFT;
         y = (y * attributes[ATTR_SCALE_Y]) >> DIVIDE_SHIFT;
      }
      if (attributes[ATTR_BLUR_X] > 1 || attributes[ATTR_BLUR_Y] > 1) {
         if (dirty) {
            int blurX = attributes[ATTR_BLUR_X];
            int blurY = attributes[ATTR_BLUR_Y];
            int h = srcHeight;
            int w = srcWidth;
            int[] src = pixels;
            if (blurX < 1) blurX = 1;
            if (blurY < 1) blurY = 1;
            int size = w * h;
            ensureBuffer(BUFFER_BLUR_TMP1, size, true, bufs);
            ensureBuffer(BUFFER_BLUR_TMP2, size, true, bufs);
            int[] dst = bufs[BUFFER_BLUR_TMP1];
            int[] integralTable = bufs[BUFFER_BLUR_TMP2];
            // fact is the reciprocal of the box area in 16.16: radii 2 and 2 give a 25-pixel box
            // and fact 2621, so multiplying a sum by fact and shifting by 16 divides it by 25.
            int boxSize = (2 * blurX + 1) * (2 * blurY + 1);
            int fact = 65536 / boxSize;
            int i = size;
            // Cleared because each channel is ORed into place below.
            while (--i >= 0)
               dst[i] = 0;
            // box blur per channel using a summed-area table
            for (int shift = 0; shift <= 24; shift += 8) {
               int n = 1;
               int end = w;
               // Each table entry ends up holding the channel's sum over the rectangle from the
               // top-left pixel to itself; the first row is a running sum and later rows add the
               // entry above.
               integralTable[0] = (src[0] >>> shift) & 0xFF;
               for (; n < end; ++n)
                  integralTable[n] = ((src[n] >>> shift) & 0xFF) + integralTable[n - 1];
               i = h - 1;
               while (--i >= 0) {
                  integralTable[n++] = ((src[n] >>> shift) & 0xFF) + integralTable[n - w];
                  int n2 = n + w - 1;
                  for (; n < n2; ++n)
                     integralTable[n] = ((src[n] >>> shift) & 0xFF) + integralTable[n - 1] - integralTable[n - w - 1] + integralTable[n - w];
               }
               n = 0;
               for (int yi = 0; yi < h; ++yi) {
                  // The window is clamped at the image edges, and the four-corner difference of
                  // the table gives the window's sum.
                  int top = yi - blurY;
                  if (top < 0) top = 0;
                  int bottom = yi + blurY;
                  if (bottom >= h) bottom = h - 1;
                  int t = top * w;
                  int b = bottom * w;
                  for (int xi = 0; xi < w; ++xi) {
                     int l = xi - blurX;
                     if (l < 0) l = 0;
                     int r = xi + blurX;
                     if (r >= w) r = w - 1;
                     dst[n++] |= (((integralTable[r + b] + integralTable[l + t] - integralTable[l + b] - integralTable[r + t]) * fact) >> 16) << shift;
                  }
               }
            }
            pixels = dst;
         } else {
            // Nothing changed since the last draw, so slot 3 still holds the blurred pixels.
            pixels = bufs[BUFFER_BLUR_TMP1];
         }
      }
      // Translation is added last, after scale and rotation have moved the position.
      x += attributes[ATTR_TRANS_X];
      y += attributes[ATTR_TRANS_Y];
      drawPixels(pixels, x, y, srcWidth, srcHeight);
      // Recorded in the live attributes before copying, so the next draw's comparison sees a clean
      // filter state and this call's flags.
      attributes[ATTR_FILTER_DIRTY] = 0;
      attributes[ATTR_TRANSFORM_FLAGS] = transformFlags;
      if (attributes != null) {
         int n = attributes.length;
         // The cache array is allocated on the first effected draw and overwritten in place after
         // that.
         if (sprite.cachedAttrs == null) sprite.cachedAttrs = new int[n];
         while (--n >= 0)
            sprite.cachedAttrs[n] = attributes[n];
      } else sprite.cachedAttrs = null;
   }

   // Applies flip and rotation flags to the pixel array in place.
   private static void transformPixels(int[] pixels, int width, int height, int flags) {
      if (flags == 0) return;
      // Bits 1 and 2 together are a 180-degree turn, done by reversing the whole array; for an odd
      // size the middle element swaps with itself, e.g. size 5 swaps 4 with 0, 3 with 1, then 2
      // with 2.
      if ((flags & 3) == 3) {
         int front = 0;
         int size = width * height;
         int half = size >> 1;
         int back = size - 1;
         while (back >= half) {
            int tmp = pixels[back];
            pixels[back--] = pixels[front];
            pixels[front++] = tmp;
         }
      } else if ((flags & 1) != 0) {
         // Bit 1 alone mirrors each row by swapping its ends towards the middle.
         int half = width >> 1;
         int pos = 0;
         int row = height;
         while (--row >= 0) {
            int back = pos + width - 1;
            int stop = pos + half;
            while (pos < stop) {
               int tmp = pixels[pos];
               pixels[pos++] = pixels[back];
               pixels[back--] = tmp;
            }
            pos += width - half;
         }
      } else if ((flags & 2) != 0) {
         // Bit 2 alone flips the image vertically, swapping rows column by column.
         int lastRow = (height - 1) * width;
         int halfRows = (height >> 1) * width;
         int col = width;
         while (--col >= 0) {
            int top = col;
            int bottom = lastRow + col;
            int stop = top + halfRows;
            while (top < stop) {
               int tmp = pixels[top];
               pixels[top] = pixels[bottom];
               pixels[bottom] = tmp;
               top += width;
               bottom -= width;
            }
         }
      }
      // Bit 8 reverses the array again, a further 180 degrees.
      if ((flags & 8) != 0) {
         int front = 0;
         int size = width * height;
         int half = size >> 1;
         int back = size - 1;
         while (back >= half) {
            int tmp = pixels[back];
            pixels[back--] = pixels[front];
            pixels[front++] = tmp;
         }
      } else if ((flags & 4) != 0 || (flags & 16) != 0) {
         // The quarter turns read from a copy in the shared scratch slot 0; the output is
         // transposed, so the caller must swap width and height.
         ensureBuffer(0, width * height, true, buffers);
         int[] copy = buffers[0];
         int i = width * height;
         while (--i >= 0)
            copy[i] = pixels[i];
         int pos = 0;
         // Bit 4: each output row is one input column read bottom to top, leftmost column first;
         // bit 16 takes columns from the rightmost, read top to bottom.
         if ((flags & 4) != 0) {
            for (int col = 0; col < width; col++) {
               int src = (height - 1) * width + col;
               int row = height;
               while (--row >= 0) {
                  pixels[pos++] = copy[src];
                  src -= width;
               }
            }
         } else {
            int col = width;
            while (--col >= 0) {
               int src = col;
               int row = height;
               while (--row >= 0) {
                  pixels[pos++] = copy[src];
                  src += width;
               }
            }
         }
      }
   }

   /**
    * pixels is row-major with stride srcWidth; only the part inside the clip is drawn, located by
    * an offset into the array.
    */
   private void drawPixels(int[] pixels, int x, int y, int srcWidth, int srcHeight) {
      if (srcWidth <= 0 || srcHeight <= 0) return;
      int clipX = graphics.getClipX();
      int clipRight = clipX + graphics.getClipWidth();
      if (clipRight <= 0) return;
      int clipY = graphics.getClipY();
      int clipBottom = clipY + graphics.getClipHeight();
      if (clipBottom <= 0) return;
      // Clip edges are clamped at 0, so parts at negative target coordinates are trimmed too.
      if (clipY < 0) clipY = 0;
      if (clipX < 0) clipX = 0;
      int tx = x;
      int ty = y;
      if (tx >= clipRight) return;
      if (ty >= clipBottom) return;
      if (tx + srcWidth <= clipX) return;
      if (ty + srcHeight <= clipY) return;
      int offsetX = 0;
      int offsetY = 0;
      int width = srcWidth;
      int height = srcHeight;
      // Trimming example: x -3 with width 10 and clip left 0 gives offsetX 3, width 7, drawn at 0.
      if (tx + srcWidth > clipRight) width -= (tx + srcWidth) - clipRight;
      if (tx < clipX) {
         offsetX -= (tx - clipX);
         width += (tx - clipX);
         tx = clipX;
      }
      if (ty + srcHeight > clipBottom) height -= (ty + srcHeight) - clipBottom;
      if (ty < clipY) {
         offsetY -= (ty - clipY);
         height += (ty - clipY);
         ty = clipY;
      }
      int blendMode = attributes[ATTR_BLEND_MODE];
      // processAlpha true lets Graphics blend the pixels by their alpha.
      if (blendMode == 0) graphics.drawRGB(pixels, offsetY * srcWidth + offsetX, srcWidth, tx, ty, width, height, true);
      else {
         // additive or subtractive blending against the target's pixels
         if (target == null) return;
         // The target region is read into the scratch slot at the same offset and stride, so
         // buf[k] lines up with pixels[k].
         ensureBuffer(2, srcWidth * srcHeight, true, buffers);
         int[] buf = buffers[2];
         target.getRgb(buf, offsetY * srcWidth + offsetX, srcWidth, tx, ty, width, height);
         // Additive: the source colour is scaled by its alpha and added with saturation; dest red
         // 0xC0 plus source 0xFF at alpha 0x80 (0x7F) gives 0x13F, clamped to 0xFF.
         if (blendMode == 1) {
            int k = srcWidth * srcHeight;
            while (--k >= 0) {
               int c = buf[k];
               int pixel = pixels[k];
               int ia = pixel >>> 24;
               // Red and blue are multiplied in one int; the mask drops the bits that spill
               // between and past the two lanes.
               int scaledRB = (((pixel & 0xff00ff) * ia) >> 8) & 0xff00ff;
               int aR = (c & 0xff0000) + (scaledRB & 0xff0000);
               if (aR > 0x00FF0000) aR = 0x00FF0000;
               int aG = (c & 0x00FF00) + (((((pixel & 0x00FF00) * ia) >> 8) & 0x00FF00));
               if (aG > 0x00FF00) aG = 0x00FF00;
               int aB = (c & 0xFF) + (scaledRB & 0xFF);
               if (aB > 0x00FF) aB = 0x00FF;
               buf[k] = aR | aG | aB;
            }
         } else {
            // Any other nonzero mode subtracts the alpha-scaled source instead, clamping each
            // channel at 0.
            int k = srcWidth * srcHeight;
            while (--k >= 0) {
               int c = buf[k];
               int pixel = pixels[k];
               int ia = pixel >>> 24;
               int scaledRB = (((pixel & 0xff00ff) * ia) >> 8) & 0xff00ff;
               int aR = (c & 0xff0000) - (scaledRB & 0xff0000);
               if (aR < 0) aR = 0;
               int aG = (c & 0x00FF00) - (((((pixel & 0x00FF00) * ia) >> 8) & 0x00FF00));
               if (aG < 0) aG = 0;
               int aB = (c & 0xFF) - (scaledRB & 0xFF);
               if (aB < 0) aB = 0;
               buf[k] = aR | aG | aB;
            }
         }
         // The blended pixels carry zero alpha bits and are drawn with processAlpha false, so they
         // replace the target region outright.
         graphics.drawRGB(buf, offsetY * srcWidth + offsetX, srcWidth, tx, ty, width, height, false);
      }
   }

   /**
    * Clears target, so blend modes draw nothing until setTarget is used.
    */
   public final void setGraphics(Graphics g) {
      graphics = g;
      target = null;
   }

   /**
    * Drawing into this buffer makes its cached sprite pixels stale; bumping its FILTER_DIRTY
    * forces drawSprite to re-read them.
    */
   public final void setTarget(ImageBuffer buffer) {
      setGraphics(buffer.g);
      target = buffer;
      int[] cachedAttrs = buffer.cachedAttrs;
      if (cachedAttrs != null) ++cachedAttrs[ATTR_FILTER_DIRTY];
   }

   /**
    * The alpha byte is kept for fillRect and drawLine, which use it for translucency.
    */
   public final void setColor(int color) {
      attributes[ATTR_COLOR] = color;
      graphics.setColor(color);
   }

   public final void setTint(int color) {
      attributes[ATTR_TINT] = color;
   }

   public final int getTint() {
      return attributes[ATTR_TINT];
   }

   public final int getAngle() {
      return attributes[ATTR_ANGLE];
   }

   public final int getScaleX() {
      return attributes[ATTR_SCALE_X];
   }

   public final int getScaleY() {
      return attributes[ATTR_SCALE_Y];
   }

   public final void resetScale() {
      attributes[ATTR_SCALE_X] = 1024;
      attributes[ATTR_SCALE_Y] = 1024;
   }

   public final void clearBlend() {
      attributes[ATTR_BLEND_MODE] = 0;
   }

   public final int getBlend() {
      return attributes[ATTR_BLEND_MODE];
   }

   /**
    * Leaves translation and colour untouched.
    */
   public final void reset() {
      attributes[ATTR_TINT] = 0xff80_8080;
      attributes[ATTR_ANGLE] = 0;
      resetScale();
      clearBlend();
      attributes[ATTR_BLUR_X] = attributes[ATTR_BLUR_Y] = 0;
      attributes[ATTR_FLAGS] = 0;
   }

   private static int[] edgeIndices;
   private static int[] edgeStartY;
   private static int[] edgeEndY;
   private static int[] edgeX;
   private static int[] edgeStepX;
   private static int[] spanPrev;
   private static int[] scanYs;
   private int[] vertexX;
   private int[] vertexY;
   /**
    * Scales, rotates and translates the rectangle like drawLine; a colour with alpha 0 draws
    * nothing.
    */
   public final void fillRect(int x, int y, int width, int height) {
      int color = attributes[ATTR_COLOR];
      int alpha = color >>> 24;
      if (alpha == 0) return;
      if (attributes[ATTR_ANGLE] != 0) {
         // rotated: scan-convert the transformed quad
         ensureBuffer(0, 4 + 4, false, buffers);
         int[] buf;
         (buf = buffers[0])[0] = x;
         buf[1] = y;
         buf[2] = x + width - 1;
         buf[3] = y;
         buf[4] = buf[2];
         buf[5] = y + height - 1;
         buf[6] = x;
         buf[7] = buf[5];
         int scaleX = attributes[ATTR_SCALE_X];
         int scaleY = attributes[ATTR_SCALE_Y];
         int offsetX = attributes[ATTR_TRANS_X];
         int offsetY = attributes[ATTR_TRANS_Y];
         if (vertexX == null || vertexX.length < 4) {
            vertexX = new int[4];
            vertexY = new int[4];
         }
         int sin = TrigTable.sin(attributes[ATTR_ANGLE]);
         int cos = TrigTable.cos(attributes[ATTR_ANGLE]);
         int p = 0;
         for (int i = 0; i < 4; ++i) {
            // Scale, then rotate with TrigTable values shifted by 15, then translate; rotation is
            // about the coordinate origin, not the rectangle.
            int a = buf[p++] * scaleX >> DIVIDE_SHIFT;
            int b = buf[p++] * scaleY >> DIVIDE_SHIFT;
            vertexX[i] = ((a * cos - b * sin) >> 15) + offsetX;
            vertexY[i] = ((b * cos + a * sin) >> 15) + offsetY;
         }
         boolean aa = hasFlag(2);
         if (edgeIndices == null || 4 > edgeIndices.length) {
            edgeIndices = new int[4];
            edgeStartY = new int[4];
            edgeEndY = new int[4];
            edgeX = new int[4];
            edgeStepX = new int[4];
            scanYs = new int[4];
         }
         if (aa && (spanPrev == null || 4 > spanPrev.length)) spanPrev = new int[4];
         int minX = Integer.MAX_VALUE;
         int minY = Integer.MAX_VALUE;
         int maxX = Integer.MIN_VALUE;
         int maxY = Integer.MIN_VALUE;
         int aaW = 0;
         int aaH = 0;
         int color32 = aa ? (attributes[ATTR_COLOR] | 0xFF000000) : 0;
         int[] rasterized = null;
         // Anti-aliasing rasterises into a buffer spanning the corners' bounding box and draws it
         // in one drawPixels call.
         if (aa) {
            for (int i = 0; i < 4; ++i) {
               if (vertexX[i] > maxX) maxX = vertexX[i];
               if (vertexX[i] < minX) minX = vertexX[i];
               if (vertexY[i] > maxY) maxY = vertexY[i];
               if (vertexY[i] < minY) minY = vertexY[i];
            }
            aaH = maxY - minY + 1;
            // Slot 0 held the corners, already copied into vertexX and vertexY, so it can serve as
            // the raster; leftover contents are cleared row by row below.
            ensureBuffer(0, (aaW = maxX - minX + 1) * aaH, true, buffers);
            rasterized = buffers[0];
         }
         for (int i = 0; i < 4; ++i) {
            if (aa) {
               // Edge x is kept in 16.16, relative to the box when anti-aliasing.
               edgeX[i] = vertexX[i] - minX << 16;
               edgeStartY[i] = vertexY[i] - minY;
            } else {
               edgeX[i] = vertexX[i] << 16;
               edgeStartY[i] = vertexY[i];
            }
         }
         // Edge i runs from vertex i to vertex i + 1, wrapping to 0; edgeStepX briefly holds the
         // end x.
         for (int i = 0; i < 4; ++i) {
            int j = i + 1;
            if (j == 4) j = 0;
            edgeEndY[i] = edgeStartY[j];
            edgeStepX[i] = edgeX[j];
         }
         int scanCount = 0;
         for (int i = 0; i < 4; ++i) {
            int dy = edgeEndY[i] - edgeStartY[i];
            if (dy != 0) {
               // Edges are turned to run downward, and the step becomes x change per row in 16.16:
               // x 0 to 10 over 5 rows gives 2 << 16.
               if (dy < 0) {
                  int tmp = edgeStartY[i];
                  edgeStartY[i] = edgeEndY[i];
                  edgeEndY[i] = tmp;
                  tmp = edgeX[i];
                  edgeX[i] = edgeStepX[i];
                  edgeStepX[i] = tmp;
                  dy = -dy;
               }
               edgeStepX[i] -= edgeX[i];
               edgeStepX[i] /= dy;
            }
            // Collects the distinct vertex y values that bound the horizontal bands; every edge
            // endpoint is a vertex y.
            int ys = edgeStartY[i];
            int ye = edgeEndY[i];
            boolean foundYs = false;
            boolean foundYe = false;
            int j = scanCount;
            while (--j >= 0) {
               if (scanYs[j] == ys) foundYs = true;
               if (scanYs[j] == ye) foundYe = true;
            }
            if (!foundYs) scanYs[scanCount++] = ys;
            if (!foundYe) scanYs[scanCount++] = ye;
         }
         for (int i = 0; i < scanCount; ++i)
            for (int j = i + 1; j < scanCount; ++j)
               if (scanYs[i] > scanYs[j]) {
                  int tmp = scanYs[i];
                  scanYs[i] = scanYs[j];
                  scanYs[j] = tmp;
               }
         // The fill walks band by band between consecutive y values; lastCount resets the
         // previous-row spans when the number of active edges changes.
         int lastCount = -1;
         int sy = scanYs[0];
         int iSY = 1;
         do {
            // edges active in this band, sorted left to right
            int idx = 0;
            int edge = 4;
            while (--edge >= 0) {
               if (edgeStartY[edge] <= sy && edgeEndY[edge] > sy) edgeIndices[idx++] = edge;
            }
            if (aa && idx != lastCount) {
               int i = idx;
               while (--i >= 0)
                  spanPrev[i] = Integer.MAX_VALUE;
               lastCount = idx;
            }
            // Active edges are ordered by x, ties by step, so consecutive pairs bound the filled
            // spans.
            for (int i = 0; i < idx; ++i)
               for (int j = i + 1; j < idx; ++j) {
                  int ei1 = edgeIndices[i];
                  int ei1x = edgeX[ei1];
                  int ei2 = edgeIndices[j];
                  int ei2x = edgeX[ei2];
                  if (ei1x > ei2x || (ei1x == ei2x && edgeStepX[ei1] > edgeStepX[ei2])) {
                     edgeIndices[j] = ei1;
                     edgeIndices[i] = ei2;
                  }
               }
            int osy = sy;
            sy = scanYs[iSY++];
            // The last band is extended by one row so the bottom vertex row is filled.
            if (iSY == scanCount) ++sy;
            for (; osy < sy; ++osy) {
               int lx = Integer.MIN_VALUE;
               if (aa) {
                  int si = osy * aaW;
                  int len = si + aaW;
                  while (si < len)
                     rasterized[si++] = 0;
               }
               for (int i = 0; i < idx;) {
                  int ei1 = edgeIndices[i++];
                  int x1 = edgeX[ei1];
                  int ei2 = edgeIndices[i++];
                  int x2 = edgeX[ei2];
                  // Converts 16.16 to pixels, rounding halves up; x2 gains one to make the span
                  // end exclusive, and lx keeps a pair's span from starting before the previous
                  // pair's end.
                  x1 = (x1 >> 16) + ((x1 & 0xFFFF) >> 15);
                  x2 = (x2 >> 16) + ((x2 & 0xFFFF) >> 15) + 1;
                  if (x1 < lx) x1 = lx;
                  lx = x2;
                  if (aa) {
                     int start = osy * aaW + x1;
                     int len = x2 - x1;
                     int end = start + len;
                     // Each pair owns two spanPrev slots recording its span's left and right ends
                     // on the previous row.
                     int leftSlot = i - 2;
                     int rightSlot = i - 1;
                     while (start < end)
                        rasterized[start++] = color32;
                     // fade the step between this span and the previous row's span
                     if (spanPrev[leftSlot] != Integer.MAX_VALUE) {
                        // Example: previous left 5 and current 3 give dx -2, so a 2-pixel ramp is
                        // added on the row above starting at 3.
                        int dx = x1 - spanPrev[leftSlot];
                        if (dx < 0) fillAlphaRun(rasterized, (osy - 1) * aaW + x1, -dx, color32, true);
                        else if (dx > 0) fillAlphaRun(rasterized, osy * aaW + spanPrev[leftSlot], dx, color32, true);
                     }
                     if (spanPrev[rightSlot] != Integer.MAX_VALUE) {
                        int dx = x2 - spanPrev[rightSlot];
                        if (dx < 0) fillAlphaRun(rasterized, osy * aaW + x2, -dx, color32, false);
                        else if (dx > 0) fillAlphaRun(rasterized, (osy - 1) * aaW + spanPrev[rightSlot], dx, color32, false);
                     }
                     spanPrev[leftSlot] = x1;
                     spanPrev[rightSlot] = x2;
                  } else graphics.fillRect(x1, osy, x2 - x1, 1);
                  // Both edges step to the next row.
                  edgeX[ei1] += edgeStepX[ei1];
                  edgeX[ei2] += edgeStepX[ei2];
               }
            }
         } while (iSY < scanCount);
         // The whole bounding box goes through drawPixels, so blending and the colour's alpha
         // apply.
         if (aa) drawPixels(rasterized, minX, minY, aaW, aaH);
         return;
      }
      int scaleX = attributes[ATTR_SCALE_X];
      int scaleY = attributes[ATTR_SCALE_Y];
      // Unrotated: position and size scale about the origin, then translate; x 10 and width 20 at
      // scale 2048 with translation 5 give x 25 and width 40.
      x = ((x * scaleX) >> DIVIDE_SHIFT) + attributes[ATTR_TRANS_X];
      y = ((y * scaleY) >> DIVIDE_SHIFT) + attributes[ATTR_TRANS_Y];
      width = (width * scaleX) >> DIVIDE_SHIFT;
      height = (height * scaleY) >> DIVIDE_SHIFT;
      // Opaque colours use Graphics.fillRect; translucent ones fill scratch slot 0 with the ARGB
      // colour and go through drawPixels so alpha is applied.
      if (alpha == 0xFF) graphics.fillRect(x, y, width, height);
      else {
         int size = width * height;
         ensureBuffer(0, size, true, buffers);
         int[] buf = buffers[0];
         while (--size >= 0)
            buf[size] = color;
         drawPixels(buf, x, y, width, height);
      }
   }

   public final int getFlags() {
      return attributes[ATTR_FLAGS];
   }

   private boolean hasFlag(int mask) {
      // True only when every bit of mask is set.
      return (attributes[ATTR_FLAGS] & mask) == mask;
   }

   public final void setFlags(int flags) {
      attributes[ATTR_FLAGS] = flags;
   }

   /**
    * Must pair with an earlier saveState, as there is nothing to pop otherwise. setGraphics clears
    * target, so target is restored after it, and setColor then reapplies the restored colour to
    * Graphics.
    */
   public final void restoreState() {
      int index = attributeStack.size() - 1;
      int[] tmp = (int[])attributeStack.elementAt(index);
      attributeStack.removeElementAt(index);
      for (int i = ATTR_COUNT; --i >= 0;)
         attributes[i] = tmp[i];
      // The popped array is kept for reuse by the next saveState.
      freeArrays.addElement(tmp);
      setGraphics((Graphics)graphicsStack.elementAt(index));
      graphicsStack.removeElementAt(index);
      target = (ImageBuffer)targetStack.elementAt(index);
      targetStack.removeElementAt(index);
      setColor(attributes[ATTR_COLOR]);
   }

   /**
    * Pushes the live array itself and carries on with a copy, taken from freeArrays when one is
    * available.
    */
   public final void saveState() {
      if (attributeStack == null) {
         attributeStack = new Vector();
         freeArrays = new Vector();
         graphicsStack = new Vector();
         targetStack = new Vector();
      }
      attributeStack.addElement(attributes);
      graphicsStack.addElement(graphics);
      targetStack.addElement(target);
      int[] dupAttrs = null;
      if (freeArrays.size() > 0) {
         dupAttrs = (int[])freeArrays.elementAt(0);
         freeArrays.removeElementAt(0);
      } else dupAttrs = new int[ATTR_COUNT];
      for (int i = ATTR_COUNT; --i >= 0;)
         dupAttrs[i] = attributes[i];
      attributes = dupAttrs;
   }

   /**
    * Compares tint, flags, angle, scales, filter state and transform flags with the sprite's
    * cached attributes, ignoring translation, blend, blur and colour; a sprite never drawn with
    * effects returns false.
    */
   public final boolean matchesState(ImageBuffer sprite) {
      int[] cachedAttrs = sprite.cachedAttrs;
      if (cachedAttrs == null) return false;
      for (int i = ATTR_COUNT; --i >= 0;)
         switch (i) {
         case ATTR_TRANS_X:
         case ATTR_TRANS_Y:
         case ATTR_BLEND_MODE:
         case ATTR_BLUR_X:
         case ATTR_BLUR_Y:
         case ATTR_COLOR:
            break;
         default:
            if (attributes[i] != cachedAttrs[i]) return false;
            break;
         }
      return true;
   }

   public final int getClipHeight() {
      return graphics.getClipHeight();
   }

   public final int getClipWidth() {
      return graphics.getClipWidth();
   }

   public final int getClipX() {
      return graphics.getClipX();
   }

   public final int getClipY() {
      return graphics.getClipY();
   }

   public final void setClipRect(int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   /**
    * Intersects the current clip with the rectangle: clip (0, 0, 100, 100) and rectangle (90, -10,
    * 20, 20) give (90, 0, 10, 10); no overlap leaves a zero-size clip at the old origin.
    */
   public final void clipToRect(int x, int y, int width, int height) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipW = graphics.getClipWidth();
      int clipH = graphics.getClipHeight();
      if (x + width > clipX && y + height > clipY && x < clipX + clipW && y < clipY + clipH) {
         int clipRight = x + width;
         if (clipRight > clipX + clipW) clipRight = clipX + clipW;
         if (x < clipX) x = clipX;
         int clipBottom = y + height;
         if (clipBottom > clipY + clipH) clipBottom = clipY + clipH;
         if (y < clipY) y = clipY;
         width = clipRight - x;
         height = clipBottom - y;
         graphics.setClip(x, y, width, height);
      } else graphics.setClip(clipX, clipY, 0, 0);
   }

   // ORs a run of the color with linearly rising (forward) or falling alpha into dst.
   private static void fillAlphaRun(int[] dst, int dstOffset, int count, int color32, boolean forward) {
      int rgb = color32 & 0xFFFFFF;
      // A one-pixel step gets half alpha, 0x80.
      if (count == 1) dst[dstOffset] |= 0x80000000 | rgb;
      else {
         // The ramp splits 65535 into count + 1 steps: count 3 gives step 16383 and alphas 63,
         // 127, 191 forward, or 191, 127, 63 backward.
         int a = 65535 / (count + 1);
         int e = 0;
         if (!forward) {
            e = 65535;
            a = -a;
         }
         e += a;
         int i = dstOffset;
         int l = count + dstOffset;
         while (i < l) {
            // ORed into the raster so it merges with what the span fill already wrote.
            dst[i++] |= ((e >> SUB_DIV_SHIFT) << 24) | rgb;
            e += a;
         }
      }
   }

   /**
    * Restores the Graphics colour afterwards, so the caller's colour is unchanged.
    */
   public final void fillWithMask(ImageBuffer dst, int width, int height) {
      Graphics g = dst.g;
      int oldColor = g.getColor();
      g.setColor(getMaskColor());
      g.fillRect(0, 0, width, height);
      g.setColor(oldColor);
   }

   // The mask color as the device actually stores it after a round trip through an image.
   private int getMaskColor() {
      // Computed once: the mask colour is painted into a 1x1 mutable image and read back, giving
      // the exact value getRGB reports on this device.
      if (maskColorBuffer == null) {
         int maskColor = 0xffff00ff;
         if (maskColorBuffer == null) {
            maskColorBuffer = new int[1];
            scratchGraphics = (scratchImage = Image.createImage(1, 1)).getGraphics();
         }
         scratchGraphics.setColor(maskColor);
         scratchGraphics.fillRect(0, 0, 1, 1);
         scratchImage.getRGB(maskColorBuffer, 0, 1, 0, 0, 1, 1);
      }
      return maskColorBuffer[0];
   }

   public final void setTranslation(int x, int y) {
      attributes[ATTR_TRANS_X] = x;
      attributes[ATTR_TRANS_Y] = y;
   }

   public final int getTranslationX() {
      return attributes[ATTR_TRANS_X];
   }

   public final int getTranslationY() {
      return attributes[ATTR_TRANS_Y];
   }

   // x and y are in 24.8 fixed point; a coordinate of -1 samples the border as transparent.
   private static int sampleBilinear(int[] buf, int x, int y, int srcWidth, int srcHeight) {
      // Integer cell of the sample; neighbours past the right or bottom edge reuse the nearest
      // pixel's colour with zero alpha, so edges fade out.
      int xt = x >> SUB_DIV_SHIFT;
      int yt = y >> SUB_DIV_SHIFT;
      int off = yt * srcWidth + xt;
      int topLeft;
      int topRight;
      int bottomRight;
      int bottomLeft;
      if (xt != -1 && yt != -1) {
         topLeft = buf[off];
         if (xt < srcWidth - 1) topRight = buf[off + 1];
         else topRight = topLeft & 0xFFFFFF;
         bottomRight = topRight & 0xFFFFFF;
         bottomLeft = topLeft & 0xFFFFFF;
         if (yt < srcHeight - 1) {
            int below = off + srcWidth;
            if (xt < srcWidth - 1) bottomRight = buf[below + 1];
            bottomLeft = buf[below];
         }
      } else if (xt == -1) {
         ++off;
         if (yt == -1) {
            bottomRight = buf[off + srcWidth];
            int rgb = bottomRight & 0xFFFFFF;
            bottomLeft = rgb;
            topRight = rgb;
            topLeft = rgb;
         } else {
            topRight = buf[off];
            topLeft = bottomRight = topRight & 0xFFFFFF;
            if (yt < srcHeight - 1) bottomRight = buf[off + srcWidth];
            bottomLeft = bottomRight & 0xFFFFFF;
         }
      } else {
         int below = off + srcWidth;
         bottomLeft = buf[below];
         topLeft = bottomRight = bottomLeft & 0xFFFFFF;
         if (xt < srcWidth - 1) bottomRight = buf[below + 1];
         topRight = bottomRight & 0xFFFFFF;
      }
      // 8-bit fractions: alpha and colours are blended down each column by fy, then across by fx;
      // fx 128 lands halfway between the two columns.
      int fy = y & 0xFF;
      int fx = x & 0xFF;
      int alphaTL = topLeft >>> 24;
      int alphaL = alphaTL + (((bottomLeft >>> 24) - alphaTL) * fy >> 8);
      int alphaTR = topRight >>> 24;
      int alpha = alphaL + ((alphaTR + (((bottomRight >>> 24) - alphaTR) * fy >> 8) - alphaL) * fx >> 8) << 24;
      // Red and blue are interpolated in one int, masked so each stays in its own lane; green is
      // done separately.
      int rbTL = topLeft & 0xFF00FF;
      int rbL = rbTL + (((bottomLeft & 0xFF00FF) - rbTL) * fy >> 8) & 0xFF00FF;
      int rbTR = topRight & 0xFF00FF;
      int rbR = rbTR + (((bottomRight & 0xFF00FF) - rbTR) * fy >> 8) & 0xFF00FF;
      int argb = alpha | rbL + ((rbR - rbL) * fx >> 8) & 0xFF00FF;
      int gTL = topLeft & 0xFF00;
      int gL = gTL + (((bottomLeft & 0xFF00) - gTL) * fy >> 8);
      int gTR = topRight & 0xFF00;
      return argb | gL + ((gTR + (((bottomRight & 0xFF00) - gTR) * fy >> 8) - gL) * fx >> 8) & 0xFF00;
   }

   /**
    * Scales, rotates and translates both ends in the same order as fillRect, then draws plainly or
    * anti-aliased by flag bit 2.
    */
   public final void drawLine(int x1, int y1, int x2, int y2) {
      int scaleX = attributes[ATTR_SCALE_X];
      int scaleY = attributes[ATTR_SCALE_Y];
      if (scaleX != 1024 || scaleY != 1024) {
         x1 = (x1 * scaleX) >> DIVIDE_SHIFT;
         x2 = (x2 * scaleX) >> DIVIDE_SHIFT;
         y1 = (y1 * scaleY) >> DIVIDE_SHIFT;
         y2 = (y2 * scaleY) >> DIVIDE_SHIFT;
      }
      if (attributes[ATTR_ANGLE] != 0) {
         int cos = TrigTable.cos(attributes[ATTR_ANGLE]);
         int sin = TrigTable.sin(attributes[ATTR_ANGLE]);
         // tx1 holds the new x so the y formula still reads the unrotated x1.
         int tx1 = (x1 * cos - y1 * sin) >> 15;
         y1 = (y1 * cos + x1 * sin) >> 15;
         x1 = tx1;
         int tx2 = (x2 * cos - y2 * sin) >> 15;
         y2 = (y2 * cos + x2 * sin) >> 15;
         x2 = tx2;
      }
      x1 += attributes[ATTR_TRANS_X];
      x2 += attributes[ATTR_TRANS_X];
      y1 += attributes[ATTR_TRANS_Y];
      y2 += attributes[ATTR_TRANS_Y];
      if (!hasFlag(2)) graphics.drawLine(x1, y1, x2, y2);
      else {
         // anti-aliased line: plot into a pixel buffer with coverage as alpha
         int startX = x1;
         int startY = y1;
         int offX = 0;
         int offY = 0;
         // The buffer spans the line's extent plus a margin for the second pixel of each coverage
         // pair; the major axis is trimmed by one below.
         int w = Math.abs(x2 - x1) + 3;
         int h = Math.abs(y2 - y1) + 3;
         ensureBuffer(3, w * h, true, buffers);
         int[] dst = buffers[3];
         int argb = attributes[ATTR_COLOR];
         // Alpha 255 becomes 256 so full coverage reaches 255: (0xFFFF * 256) >> 16 is 255.
         int mul = argb >>> 24;
         if (mul == 0xFF) mul = 0x100;
         argb &= 0xFFFFFF;
         // Mostly horizontal: one column per x step, with coverage split between two vertical
         // pixels.
         if (w >= h) {
            --w;
            // Endpoints are swapped so the walk goes left to right.
            if (x2 < x1) {
               int tmp = x1;
               x1 = x2;
               x2 = tmp;
               tmp = y1;
               y1 = y2;
               y2 = tmp;
               startX = x1;
               startY = y1;
            }
            int d = 0;
            int len = x2 - x1;
            // Slope in 16.16: from (0, 0) to (10, 5), d is 32768, half a row per column.
            if (len != 0) d = ((y2 - y1) << 16) / len;
            // A rising line starts near the buffer bottom, and the buffer is drawn shifted up by
            // the same amount.
            if (d < 0) offY = h - 2;
            int p = offY << 16;
            if (d <= 65535) p += d;
            int origOff = p;
            for (int i = 0; i <= len; ++i) {
               int point = i + (p >> 16) * w;
               // The 16-bit fraction gives the lower pixel's share; the upper pixel gets the rest.
               int alpha = p & 0xFFFF;
               dst[point] = ((((0xFFFF - alpha) * mul) >> 16) << 24) | argb;
               if (alpha != 0) dst[point + w] = ((((alpha * mul) >> 16) << 24)) | argb;
               p += d;
            }
            drawPixels(dst, startX, startY - offY, w, h);
            // Only the written pixels are cleared, which keeps slot 3, used only here, all zero
            // for the next call.
            p = origOff;
            for (int i = 0; i <= len; ++i) {
               int point = i + (p >> 16) * w;
               dst[point] = 0;
               dst[point + w] = 0;
               p += d;
            }
         } else {
            // Mostly vertical: the same scheme with the axes exchanged, one row per y step and
            // coverage split between two horizontal pixels.
            --h;
            if (y2 < y1) {
               int tmp = x1;
               x1 = x2;
               x2 = tmp;
               tmp = y1;
               y1 = y2;
               y2 = tmp;
               startX = x1;
               startY = y1;
            }
            int d = 0;
            int len = y2 - y1;
            // Slope in 16.16 of x change per row; a negative slope starts near the buffer's right
            // edge.
            if (len != 0) d = ((x2 - x1) << 16) / len;
            if (d < 0) offX = w - 2;
            int p = offX << 16;
            if (d <= 65535) p += d;
            int end = len * w;
            int origOff = p;
            for (int i = 0; i <= end; i += w) {
               int point = (p >> 16) + i;
               int alpha = p & 0xFFFF;
               dst[point] = (((0xFFFF - alpha) * mul) >> 16) << 24 | argb;
               if (alpha != 0) dst[point + 1] = ((alpha * mul) >> 16) << 24 | argb;
               p += d;
            }
            drawPixels(dst, startX - offX, startY, w, h);
            p = origOff;
            // Clears the written pixels again so the scratch slot stays zeroed.
            for (int i = 0; i <= end; i += w) {
               int point = (p >> 16) + i;
               dst[point] = 0;
               dst[point + 1] = 0;
               p += d;
            }
         }
      }
   }

}
