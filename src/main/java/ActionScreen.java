/*
 * Models a timed production slot that holds one item while it is worked on and then one finished
 * item waiting to be collected. State 0 is idle, and startItem or startWith moves it to state 1.
 * In state 1, update compares elapsedTime with turnDelay, which comes from TIMER_TABLE[type][stage
 * - 1], then switches to state 4 and moves workItem into readyItem. take hands out a copy of the
 * ready item and returns the slot to state 0. paint draws the progress animation during state 1
 * and the blinking ready item during state 4.
 */
import javax.microedition.lcdui.Graphics;

public class ActionScreen
extends IdTables {

	private Building workItem;
    Building readyItem;
    private int turnDelay;

	public ActionScreen() {
		readyItem = new Building();
		workItem = new Building();
	}

	/**
	 * Resets stage to 0 without setting turnDelay, so upgrade must run before TIMER_TABLE can be
	 * indexed with stage - 1.
	 */
	public void init(int type) {
		super.init(type);
		stage = 0;
		reset();
	}

	public void upgrade() {
		super.upgrade();
		turnDelay =
			GameConstants.TIMER_TABLE[type][stage - 1];
	}
	
	/**
	 * Intentionally empty.
	 */
	public void configure(int value) {
	}

	public final void paint( Graphics g, int x, int y, boolean showCursor )
    {
        if(state == 4)
            super.paint(g, x, y, false);
        else
            super.paint(g, x, y, showCursor);
        if(sprite == null)
            return;
        int screenX = (x - gauge.getOffsetX()) + gauge.getFrameWidth() / 2;
        int screenY = (y - gauge.getOffsetY()) + gauge.getFrameHeight() / 2;
        int slotIndex = stage - 1;
        int shapeOffset = getShapeOffset();

        Animator anim = AnimationCache.getAnimationById(frameIds[type][slotIndex]);
        Rect rects[];
        
        rects = anim.getCurrentShapes();
        // Takes the shape two past the current offset as the anchor for the ready item, wrapping
        // to 0 when that index runs past the frame's shapes.
        int nextIdx = shapeOffset + 2;
        if(nextIdx >= rects.length)
            nextIdx = 0;
        int offsetX = rects[nextIdx].x;
        int offsetY = rects[nextIdx].y;
        // Blinks during the first 900 units of state 4 and shows the item only in the last 200 of
        // each 300 window. For example, 50 hides it and 150 shows it; from 900 on it stays
        // visible.
        if(state == 4 && (elapsedTime >= 900 || elapsedTime % 300 > 100))
        {
            readyItem.drawView(g, x + offsetX, y + offsetY);
            readyItem.drawFull(g, x + offsetX, y + offsetY);
        }
        if(type == 7)
        {
            Animator anim1 = AnimationCache.getAnimation(852036);
            if(hideTransition != 255)
                anim1.paintWithAlpha(g, x, y, hideTransition);
            else
                anim1.paintAt(g, x, y);
        } else
        if(type == 6)
        {
            Animator anim1 = AnimationCache.getAnimation(852037);
            if(hideTransition != 255)
                anim1.paintWithAlpha(g, x, y, hideTransition);
            else
                anim1.paintAt(g, x, y);
        }
        if(state == 1 && getProgress() >= 0)
        {
            Animator anim1;
            // Types 1, 9 and 10 change the work animation at stage 5, while every other type
            // changes it at stages 1 and 2.
            if(getType() == 1 || getType() == 9 || getType() == 10)
            {
                if(stage < 5)
                    anim1 = AnimationCache.getAnimation(786507);
                else
                if(stage == 5)
                    anim1 = AnimationCache.getAnimation(786508);
                else
                    anim1 = AnimationCache.getAnimation(786509);
            } else
            if(stage == 1)
                anim1 = AnimationCache.getAnimation(786507);
            else
            if(stage == 2)
                anim1 = AnimationCache.getAnimation(786508);
            else
                anim1 = AnimationCache.getAnimation(786509);
            anim1.select(0, -1, false);
            anim1.paintAfterAdvance(g, screenX, screenY, elapsedTime);
            workItem.drawWithProgress(g, screenX, screenY, getProgress());
        }
        if(state == 4)
            if(isSelected())
                PizzaScreen.markerSprite.paintAt(g, x + offsetX,
                        y + offsetY - readyItem.getSpriteHeight());
	}

	public int update( int timeDelta )
    {
        super.update(timeDelta);
        // For type 8 the sprite is held on frame 0 until playAnimation moves it to frame 1. It
        // then plays through and is parked on frame 0 again once finished.
        if(getType() == 8)
            if(sprite.getFrameIndex() == 0)
                sprite.resetToFrame(0);
            else
            if(sprite.isFinished())
                sprite.resetToFrame(0);
        switch(getState())
        {
        case 1: // '\001'
            // With a zero turnDelay, as under frenzy, this completes on the first update in state
            // 1.
            if(elapsedTime >= turnDelay)
            {
                setState(4);
                // Every type enters state 4, but only the listed types fill readyItem. Types 1, 2,
                // 6, 7, 9 and 10 copy the work item only if it was placed, and types 3, 6 and 7
                // cap the upgrade level at 1 beyond stage 2.
                switch(type)
                {
                case 0: // '\0'
                    readyItem.copyFrom(workItem);
                    readyItem.setUpgradeLevel(stage - 1);
                    workItem.reset();
                    break;

                default:
                    break;

                case 9: // '\t'
                case 10: // '\n'
                case 1: // '\001'
                case 2: // '\002'
                    if(workItem.isPlaced())
                        readyItem.copyFrom(workItem);
                    workItem.reset();
                    break;

                case 6: // '\006'
                case 7: // '\007'
                    if(workItem.isPlaced())
                    {
                        readyItem.copyFrom(workItem);
                        if(stage > 2)
                            readyItem.setUpgradeLevel(1);
                    }
                    workItem.reset();
                    break;

                case 3: // '\003'
                    readyItem.copyFrom(workItem);
                    if(stage > 2)
                        readyItem.setUpgradeLevel(1);
                    workItem.reset();
                    break;
                }
            }
            break;

        default:
            break;

        case 4: // '\004'
            readyItem.advance(timeDelta);
            break;
        }
        return 0;
    }

	public final void startItem( int type )
    {
        if(getState() == 0)
        {
            workItem.reset();
            workItem.setType(type);
            setState(1);
        }
    }

	public final Building take()
    {
        if(getState() == 4)
        {
            setState(0);
            Building result;
            (result = new Building()).copyFrom(readyItem);
            readyItem.reset();
            return result;
        } else
        {
            return null;
        }
    }

	public final boolean startWith( Building item )
    {
        // Unlike startItem, this does not check for state 0 and discards any work already in
        // progress.
        setState(1);
        workItem.reset();
        if(item != null)
            workItem.copyFrom(item);
        return true;
    }

	/**
	 * Returns progress in thousandths, for example elapsedTime 1500 with turnDelay 3000 gives 500.
	 * It returns -1 outside state 1 or when turnDelay is 0, which suppresses the progress drawing.
	 */
	private int getProgress()
    {
        if(getState() == 1 && turnDelay > 0)
            return (1000 * elapsedTime) / turnDelay;
        else
            return -1;
    }

	public final void reset()
	{
		workItem.reset();
		readyItem.reset();
		elapsedTime = 0;
	}

	public final void setFrenzy( boolean frenzy )
    {
        // Frenzy makes the delay 0, and stage must already be at least 1 for the table lookup.
        turnDelay = !frenzy ? GameConstants.TIMER_TABLE[type][stage - 1] : 0;
	}
	
	public final void playAnimation() {
		sprite.resetToFrame(1);
	}
}
