import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer
{
  Image image;
  Graphics g;
  int[] pixels;
  int[][] rows;
  int w;
  int h;
  
  public ImageBuffer(Image paramImage)
  {
    this.image = paramImage;
    if (paramImage.isMutable()) {
      this.g = paramImage.getGraphics();
    }
  }
  
  public ImageBuffer(int paramInt1, int paramInt2)
  {
    this.image = Image.createImage(paramInt1, paramInt2);
    this.g = this.image.getGraphics();
  }
  
  public ImageBuffer(int paramInt)
  {
    this(GameScreen.loadImage(paramInt));
  }
  
  public final void setClip(int paramInt1, int paramInt2)
  {
    this.w = paramInt1;
    this.h = paramInt2;
    if (this.image.isMutable()) {
      if (hasClip()) {
        this.g.setClip(0, 0, paramInt1, paramInt2);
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
  
  public final void getRgb(int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    this.image.getRGB(paramArrayOfInt, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6);
  }
  
  public final int getWidth()
  {
    int i = this.w == 0 ? this.image.getWidth() : this.w;
    return i;
  }
}
