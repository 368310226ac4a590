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

	public void enterState(int delay) {
		super.enterState(delay);
		slotA = 0;
		clearActions();
	}

	public void updateDelay() {
		super.updateDelay();
		turnDelay =
			GameConstants.TIMER_TABLE[actionType][slotA - 1];
	}
	
	public void onSelect(int selected) {
	}

	public final void paintSprite( Graphics g, int x, int y, boolean selected )
    {
        if(phase == 4)
            super.paintSprite(g, x, y, false);
        else
            super.paintSprite(g, x, y, selected);
        if(banner == null)
            return;
        int screenX = (x - pendingSlot.getOffsetX()) + pendingSlot.getFrameWidth() / 2;
        int screenY = (y - pendingSlot.getOffsetY()) + pendingSlot.getFrameHeight() / 2;
        int slotIndex = slotA - 1;
        int frame = currentFrame();

        Animator anim = AnimationCache.getAnimationById(tileSprites[actionType][slotIndex]);
        Rect rects[];
        
        Object placeholder = null;
        rects = anim.getCurrentShapes();
        int nextIdx = frame + 2;
        if(nextIdx >= rects.length)
            nextIdx = 0;
        int offsetX = rects[nextIdx].x;
        int offsetY = rects[nextIdx].y;
        if(phase == 4 && (elapsedTime >= 900 || elapsedTime % 300 > 100))
        {
            pendingActions.drawView(g, x + offsetX, y + offsetY);
            pendingActions.drawFull(g, x + offsetX, y + offsetY);
        }
        if(actionType == 7)
        {
            Animator anim1 = AnimationCache.getAnimation(852036);
            if(alpha != 255)
                anim1.paintWithAlpha(g, x, y, alpha);
            else
                anim1.paintAt(g, x, y);
        } else
        if(actionType == 6)
        {
            Animator anim1 = AnimationCache.getAnimation(852037);
            if(alpha != 255)
                anim1.paintWithAlpha(g, x, y, alpha);
            else
                anim1.paintAt(g, x, y);
        }
        if(phase == 1 && getProgress() >= 0)
        {
            Animator anim1;
            if(getKind() == 1 || getKind() == 9 || getKind() == 10)
            {
                if(slotA < 5)
                    anim1 = AnimationCache.getAnimation(786507);
                else
                if(slotA == 5)
                    anim1 = AnimationCache.getAnimation(786508);
                else
                    anim1 = AnimationCache.getAnimation(786509);
            } else
            if(slotA == 1)
                anim1 = AnimationCache.getAnimation(786507);
            else
            if(slotA == 2)
                anim1 = AnimationCache.getAnimation(786508);
            else
                anim1 = AnimationCache.getAnimation(786509);
            anim1.select(0, -1, false);
            anim1.paintAfterAdvance(g, screenX, screenY, elapsedTime);
            currentActions.drawWithProgress(g, screenX, screenY, getProgress());
        }
        if(phase == 4)
            if(pizzaCarrierA())
                PizzaScreen.renderer.draw(g, x + offsetX,
                        y + offsetY - pendingActions.getSpriteWidth());
	}

	public int updateFrame( int timeDelta )
    {
        super.updateFrame(timeDelta);
        if(getKind() == 8)
            if(banner.getFrameIndex() == 0)
                banner.resetToFrame(0);
            else
            if(banner.isFinished())
                banner.resetToFrame(0);
        switch(getState())
        {
        case 1: // '\001'
            if(elapsedTime >= turnDelay)
            {
                setState(4);
                switch(actionType)
                {
                case 0: // '\0'
                    pendingActions.copyFrom(currentActions);
                    pendingActions.setUseCount(slotA - 1);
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
                        if(slotA > 2)
                            pendingActions.setUseCount(1);
                    }
                    currentActions.reset();
                    break;

                case 3: // '\003'
                    pendingActions.copyFrom(currentActions);
                    if(slotA > 2)
                        pendingActions.setUseCount(1);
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

	public final Building extractActions()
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

	public final void clearActions()
	{
		currentActions.reset();
		pendingActions.reset();
		elapsedTime = 0;
	}

	public final void setDelay( boolean enabled )
    {
        turnDelay = !enabled ? GameConstants.TIMER_TABLE[actionType][slotA - 1] : 0;
	}
	
	public final void playAnimation() {
		banner.resetToFrame(1);
	}
}
