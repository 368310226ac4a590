import javax.microedition.lcdui.Graphics;

// Cycles through a fixed set of images.
public final class Carousel extends ActionScreen
{
	private int frameCount;// number of images in the cycle
	private static final int[]
		frameIds = {786487,786488,786489,786490,786491,786492};// image resource id list
	
	private int elapsed = 0;// frame timer
	private int frameIndex = -1;// the frame currently being shown
	
	Carousel()
	{
	}
	
	public final void init(int type)
	{
		super.init(type);
	}
	
	public final void upgrade()
	{
		super.upgrade();
	}
	
	public final void paintSprite(Graphics g, int dx, int dy)
	{
		Rect rect;
		int offsetX = (rect = sprite.getShape(3)).x;
		int offsetY = rect.y;
		int width = rect.width;
		int height = rect.height;
		
		super.paintSprite(g, dx, dy);
		
		g.setClip(dx + offsetX, dy + offsetY, width, height);

		int xOffset = elapsed < 0 ? 0 : 30 * elapsed / 1500; // graphics slide horizontally
			
		Animator anim;
		//draw current
		if(frameIndex >= 0)
		{
			anim = AnimationCache.getAnimation(frameIds[frameIndex]);
			anim.paintAt(g, dx + offsetX + xOffset + 15, dy + offsetY + (height / 2));
		}

		//draw the following frame, wrapping to the first
		int nextIndex = 0;
		if(frameIndex < frameIds.length - 1 && frameIndex < frameCount - 1)
		{
			nextIndex = frameIndex + 1;
		}

		anim = AnimationCache.getAnimation(frameIds[nextIndex]);
		anim.paintAt(g, dx + offsetX + xOffset - 15, dy + offsetY + (height / 2));

		g.setClip(0, 0, DCPizza.savedWidth, DCPizza.savedHeight);
	}
	
	public final int update(int dt)
	{
		if(hideTransition == 255)
		{
			elapsed += dt;

			if(elapsed > 1500)//switch image every 1500 msec
			{
				elapsed = 0;
				//wrap around
				if(frameIndex++ >= frameIds.length - 1 || frameIndex >= frameCount)
				{
					frameIndex = 0;
				}
			}
		}
		
		return super.update(dt);
	}
	
	public final void configure(int frameCount)
	{
		this.frameCount = frameCount;
	}
}
