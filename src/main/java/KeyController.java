/*
 * Drives one directional on-screen key whose sprite has three states: 0 released, 1 pressed, 2
 * paused. onKey accepts only the keypad key matching direction (0 with 4, 1 with 6, 2 with 2, 3
 * with 8), shows the press, and on release queues an action that pollResult hands out once as {1,
 * direction, 1}. Input and polling count only within 250 ms of the last paint, so paint must run
 * every frame for the key to stay live.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeyController
{
	private Animator sprite = null;//handle to a contextual sprite with cached size
	private int originX;//start point
	private int prevX;
	private int originY;
	private int prevY;
	private int direction;
	private int maxWidth;
	private int maxHeight;//bounds
	private int frameWidth;
	private int lastAction;
	private long lastPaintTime = 0L;
	private boolean active;
	private boolean paused;// input is enabled/inert
	private boolean pendingAction; //whether there is an unclaimed action to return
	/**
	 * Reused on every poll, so a caller must read it before the next pollResult call.
	 */
	private final int[] result; //the non-null return value
	
	
	public KeyController(int x, int y, int direction, int id0, int id1, int id2)
	{
		result = new int[3];
		this.sprite = null;
		
		originX = x;
		originY = y;
		
		initSprite(id0, id1, id2);
		
		prevX = originX;
		prevY = originY;
		
		// Set to -1 right after the origin, so the first paint sees a change.
		prevX = -1;
		prevY = -1;
		
		this.direction = direction;
		setPaused(false);
		
		setActive(false);
	}
	
	/**
	 * Builds the sprite from the three ids once, scans every frame for the largest width and
	 * height, then shows sprite 0 and takes frameWidth from its current frame.
	 */
	private void initSprite(int id0, int id1, int id2)
	{
		if(this.sprite == null)
		{
			this.sprite = AnimationCache.buildAnimation(new int[]{id0, id1, id2});
		}
		
		int count = this.sprite.getFrameCount();// number of frames
		
		//iterate over frames to make size assumptions
		for(int i = 0; i < count; i++)
		{
			this.sprite.resetToFrame(i);
			int w = this.sprite.getFrameWidth();
			int h = this.sprite.getFrameHeight();
			if(w > maxWidth)
			{
				maxWidth = w;
			}
			if(h > maxHeight)
			{
				maxHeight = h;
			}
		}
		
		this.sprite.select(0, -1, false);
		
		frameWidth = 0;
		if(frameWidth == 0)
		{
			frameWidth = this.sprite.getFrameWidth();
		}
	}
	
	public final void paint(Graphics g)
	{
		int x = originX;
		int y = originY;
		
		if(prevX != x || prevY != y)
		{
			prevX = x;
			prevY = y;
		}
		
		// Painting refreshes lastPaintTime, which opens the 250 ms window that onKey and
		// pollResult check.
		setActive(true);
		if(paused)
		{
			sprite.select(2, -1, false);
		}
		
		sprite.paintAt(g, x, y);
	}
	
	public final void onKey(int keyCode, int type)
	{
		if(!paused)
		{
			if(active)
			{
				if(!isWithinWindow())
				{
					return;
				}
				
				//map key
				int key = GameScreen.mapKeyCode(keyCode);
				
				//key pressed
				if(type == 0)
				{
					switch(key)
					{
						case Canvas.KEY_NUM2:
							if(direction == 2)
							{
								showPressed();
							}
							break;
						case Canvas.KEY_NUM8:
							if(direction == 3)
							{
								showPressed();
							}
							break;
						case Canvas.KEY_NUM4:
							if(direction == 0)
							{
								showPressed();
							}
							break;
						case Canvas.KEY_NUM6:
							if(direction == 1)
							{
								showPressed();
							}
							break;
						case Canvas.KEY_NUM5:
							//ignore
							break;
					}
				}
				//key released
				else if(type == 1)
				{
					switch(key)
					{
						case Canvas.KEY_NUM2:
							if(direction == 2)
							{
								showReleased();
								// type is 1 in this branch, so result[2] is 1 for every reported
								// action.
								lastAction = type;
								pendingAction = true;
							}
							break;
						case Canvas.KEY_NUM8:
							if(direction == 3)
							{
								showReleased();
								lastAction = type;
								pendingAction = true;
							}
							break;
						case Canvas.KEY_NUM4:
							if(direction == 0)
							{
								showReleased();
								lastAction = type;
								pendingAction = true;
							}
							break;
						case Canvas.KEY_NUM6:
							if(direction == 1)
							{
								showReleased();
								lastAction = type;
								pendingAction = true;
							}
							break;
						case Canvas.KEY_NUM5:
							//ignore
							break;
					}
				}
			}
		}
	}
	
	private boolean isWithinWindow()
	{
		// E.g. painted at 1000 ms and keyed at 1300 ms gives 300 > 250, so the key is ignored and
		// the control stays inactive until the next paint.
		long tDelta = Math.abs(System.currentTimeMillis()) - lastPaintTime;
		if(tDelta > 250L)
		{
			setActive(false);// expires 250 ms after the last paint
			return false;
		}
		
		return true;
	}
	
	/**
	 * Clears pendingAction when reporting, so each release is returned once; the sprite advances
	 * only while inside the window.
	 */
	public final int[] pollResult(int dt)
	{
		//determine if key action should be sent
		if(active)
		{
			if(!isWithinWindow())
			{
				return null;
			}
			
			sprite.advance(dt);
			//handle input actions
			if(pendingAction)
			{
				pendingAction = false;
				
				result[0] = 1;
				result[1] = direction;
				result[2] = lastAction;
				
				return result;
			}
		}
		
		return null;
	}
	
	private void setActive(boolean active)
	{
		this.active = active;
		if(active)
		{
			lastPaintTime = Math.abs(System.currentTimeMillis());
		}
	}
	
	public final void setPaused(boolean paused)
	{
		// Restores sprite 0 only if the paused pose is showing.
		if(!paused && sprite.getSpriteIndex() == 2)
		{
			sprite.select(0, -1, false);
		}
		
		this.paused = paused;
	}
	
	private void showPressed()
	{
		// Selects only when sprite 1 is not already showing, so repeated presses do not reselect
		// it.
		if(!paused && sprite.getSpriteIndex() != 1)
		{
			sprite.select(1, -1, true);
		}
	}
	
	private void showReleased()
	{
		if(!paused && sprite.getSpriteIndex() != 0)
		{
			sprite.select(0, -1, true);
		}
	}
}
