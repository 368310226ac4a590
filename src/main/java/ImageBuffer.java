/*
 * Wraps an LCDUI Image with an optional logical size. Once setClip gives w and h, they override
 * the image's own width and height in the getters and bound the drawing clip. A Graphics is kept
 * only for mutable images, so setClip changes clipping only for those.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer
{
  Image image;
  Graphics g;
  int[] cachedAttrs;
  int[][] pixelBuffers;
  int w;
  int h;
  
  public ImageBuffer(Image image)
  {
    this.image = image;
    if (image.isMutable()) {
      // Immutable images get no Graphics, so g stays null for them.
      this.g = image.getGraphics();
    }
  }
  
  public ImageBuffer(int width, int height)
  {
    this.image = Image.createImage(width, height);
    this.g = this.image.getGraphics();
  }
  
  public ImageBuffer(int resId)
  {
    this(GameScreen.loadImage(resId));
  }
  
  public final void setClip(int width, int height)
  {
    this.w = width;
    this.h = height;
    if (this.image.isMutable()) {
      // A zero in either dimension means no clip, and the whole image becomes drawable again.
      if (hasClip()) {
        this.g.setClip(0, 0, width, height);
      } else {
        this.g.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
      }
    }
  }
  
  public final boolean hasClip()
  {
    if ((this.w == 0) || (this.h == 0)) {
      return false;
    }
    return true;
  }
  
  public final int getHeight()
  {
    if (this.h != 0) {
      return this.h;
    }
    return this.image.getHeight();
  }
  
  public final void getRgb(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height)
  {
    this.image.getRGB(rgbData, offset, scanlength, x, y, width, height);
  }
  
  public final int getWidth()
  {
    // A w of 0 means no logical width is set, so the image's real width is used.
    return this.w == 0 ? this.image.getWidth() : this.w;
  }
}
