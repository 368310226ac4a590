import javax.microedition.lcdui.Graphics;

public class ActionScreen
extends IdTables {

	private Building currentActions;
    Building pendingActions;
    private int turnDelay;

	public ActionScreen() {
		pendingActions = new Building();
		currentActions = new Building();
	}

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
        
        Object placeholder = null;
        rects = anim.getCurrentShapes();
        int nextIdx = shapeOffset + 2;
        if(nextIdx >= rects.length)
            nextIdx = 0;
        int offsetX = rects[nextIdx].x;
        int offsetY = rects[nextIdx].y;
        if(state == 4 && (elapsedTime >= 900 || elapsedTime % 300 > 100))
        {
            pendingActions.drawView(g, x + offsetX, y + offsetY);
            pendingActions.drawFull(g, x + offsetX, y + offsetY);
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
            currentActions.drawWithProgress(g, screenX, screenY, getProgress());
        }
        if(state == 4)
            if(isSelected())
                PizzaScreen.markerSprite.paintAt(g, x + offsetX,
                        y + offsetY - pendingActions.getSpriteHeight());
	}

	public int update( int timeDelta )
    {
        super.update(timeDelta);
        if(getType() == 8)
            if(sprite.getFrameIndex() == 0)
                sprite.resetToFrame(0);
            else
            if(sprite.isFinished())
                sprite.resetToFrame(0);
        switch(getState())
        {
        case 1: // '\001'
            if(elapsedTime >= turnDelay)
            {
                setState(4);
                switch(type)
                {
                case 0: // '\0'
                    pendingActions.copyFrom(currentActions);
                    pendingActions.setUpgradeLevel(stage - 1);
                    currentActions.reset();
                    break;

                default:
                    break;

                case 9: // '\t'
                case 10: // '\n'
                case 1: // '\001'
                case 2: // '\002'
                    if(currentActions.isPlaced())
                        pendingActions.copyFrom(currentActions);
                    currentActions.reset();
                    break;

                case 6: // '\006'
                case 7: // '\007'
                    if(currentActions.isPlaced())
                    {
                        pendingActions.copyFrom(currentActions);
                        if(stage > 2)
                            pendingActions.setUpgradeLevel(1);
                    }
                    currentActions.reset();
                    break;

                case 3: // '\003'
                    pendingActions.copyFrom(currentActions);
                    if(stage > 2)
                        pendingActions.setUpgradeLevel(1);
                    currentActions.reset();
                    break;
                }
            }
            break;

        default:
            break;

        case 4: // '\004'
            pendingActions.setProgress(timeDelta);
            break;
        }
        return 0;
    }

	public final void queueAction( int type )
    {
        if(getState() == 0)
        {
            currentActions.reset();
            currentActions.setType(type);
            setState(1);
        }
    }

	public final Building take()
    {
        if(getState() == 4)
        {
            setState(0);
            Building result;
            (result = new Building()).copyFrom(pendingActions);
            pendingActions.reset();
            return result;
        } else
        {
            return null;
        }
    }

	public final boolean setActions( Building building )
    {
        setState(1);
        currentActions.reset();
        if(building != null)
            currentActions.copyFrom(building);
        return true;
    }

	private int getProgress()
    {
        ActionScreen activeActions = this;
        if(activeActions.getState() == 1 && activeActions.turnDelay > 0)
            return (1000 * activeActions.elapsedTime) / activeActions.turnDelay;
        else
            return -1;
    }

	public final void reset()
	{
		currentActions.reset();
		pendingActions.reset();
		elapsedTime = 0;
	}

	public final void setFrenzy( boolean frenzy )
    {
        turnDelay = !frenzy ? GameConstants.TIMER_TABLE[type][stage - 1] : 0;
	}
	
	public final void playAnimation() {
		sprite.resetToFrame(1);
	}
}
