/*
 * Places one sprite on a Config cell grid and moves it between cells. startMove sets a one-cell
 * move (modes 5–8, vertical steps of 8 cells), draw derives the position from index, target and
 * the externally advanced timer and sets finished once the target is reached, and finish returns
 * to the stationary mode 4. Modes 1–3 drop the sprite toward target with a timer-squared offset.
 */
import javax.microedition.lcdui.Graphics;

/** Slot/SlideAnimator for scrolling animation */
public final class SlideAnimator// animated snippet
{
	public boolean visible;
	public int slot;
	public int mode;
	public int timer;
	public int index;
	public int target;
	public int selected = -1;
	boolean finished;
	Config layout;
	
	public final void reset()
	{
		visible = false;
		slot = 0;//index into cache of sprites
		mode = 0;
		timer = 0;
		index = 0;//current cell
		target = 0;// cell to which to scroll
		selected = -1;
		finished = false;
	}
	
	public final void draw(Graphics g)
	{
		if(!visible)
		{
			return;
		}
		
		int x, y;
		
		switch(mode)
		{
			case 1:
				
				x = Config.cellX(target);
				y = ((2 * index + 1) * 28) - (224 * (x - Config.OFFSET_X) / 224);
				// Falls with the square of timer, e.g. timer 600 adds 360000 / 4500 = 80 pixels,
				// clamped at the target row.
				y += (timer * timer) / 4500;// timer squared
				
				if(y >= Config.cellY(target))
				{
					y = Config.cellY(target);
					finished = true;
				}
				
				break;
			case 2:
			
				x = Config.cellX(target);
				y = Config.cellY(index);
				
				y += (timer * timer) / 4500;// timer squared
				if(y >= Config.cellY(target))
				{
					y = Config.cellY(target);
					finished = true;
				}
				
				break;
			case 3:
			
				x = Config.cellX(target);
				y = ((2 * index + 1) * 28) + (timer * timer) / 4500;// timer squared
				if(y >= Config.cellY(target))
				{
					y = Config.cellY(target);
					finished = true;
				}
			
				break;
			case 5:// decreasing x
				
				y = Config.cellY(index);
				x = Config.cellX(index);
				
				// Moves one pixel per 10 timer units, e.g. timer 250 is 25 pixels left, clamped at
				// the target column.
				x -= timer / 10;
				if(x <= Config.cellX(target))
				{
					x = Config.cellX(target);
					finished = true;
				}
				
				break;
			case 6:// increasing x
				
				y = Config.cellY(index);
				x = Config.cellX(index);
				
				x += timer / 10;
				if(x >= Config.cellX(target))
				{
					x = Config.cellX(target);
					finished = true;
				}
				
				break;
			case 7:// decreasing y
			
				x = Config.cellX(index);
				y = Config.cellY(index);
				
				y -= timer / 10;
				if(y <= Config.cellY(target))
				{
					y = Config.cellY(target);
					finished = true;
				}
				
				break;
			case 8:// increasing y
			
				x = Config.cellX(index);
				y = Config.cellY(index);
				
				y += timer / 10;
				if(y >= Config.cellY(target))
				{
					y = Config.cellY(target);
					finished = true;
				}
				
				break;
			case 4:// stationary
				x = Config.cellX(index);
				y = Config.cellY(index);
				break;
			default:
				x = Config.cellX(index);
				y = Config.cellY(index);
		}
		
		if(mode != 4)
		{
			// Slots 0–5 map to animations 0–5 and later slots to 13 onward, e.g. slot 7 uses
			// animations[14].
			if(slot < 6)
			{
				layout.animations[0 + slot].paintAt(g, x, y);
			}
			else
			{
				layout.animations[13 + (slot - 6)].paintAt(g, x, y);
			}
		}
		else// base sprite
		{
			// The stationary base sprite follows the cell's state: state 2 uses animations[6], any
			// other state 19.
			layout.animations[layout.cellStates[index] == 2 ? 6 : 19].paintAfterAdvance(g, x, y, timer);
		}
	}
	
	public final void drawSelection(Graphics g)
	{
		if(selected >= 0)
		{
			layout.animations[11].paintAt(g, Config.cellX(index), Config.cellY(index));
		}
	}
	
	public final void startMove(int targetDirection)// animator position
	{
		timer = 0;
		// Direction 0 gives mode 5 (left, index - 1), 1 mode 6 (right, index + 1), 2 mode 7 (up,
		// index - 8), 3 mode 8 (down, index + 8).
		mode = 5 + targetDirection;// begin move
		
		switch(targetDirection)
		{
			case 0:
				target = index - 1;
				break;
			case 1:
				target = index + 1;
				break;
			case 2:
				target = index - 8;
				break;
			case 3:
				target = index + 8;
				break;
		}
	}
	
	/**
	 * Stops the move without changing index; with floorEffect only a cell in state 0 becomes state
	 * 1.
	 */
	public final void finish(boolean floorEffect)// ends the move
	{
		timer = 0;
		selected = -1;
		mode = 4;// stationary
		
		if(floorEffect)//mark a state-0 cell as state 1
		{
			if(this.layout.cellStates[index] == 0)
			{
				this.layout.cellStates[index] = 1;
			}
		}
	}
}
