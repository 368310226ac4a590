/*
 * Holds one Building in a slot drawn by the IdTables base; after the base paint it draws the item
 * at the sprite's shape-2 offset, skipping this when there is no sprite or the slot is empty.
 */
import javax.microedition.lcdui.Graphics;

final class ItemSlot extends IdTables
{
	public final Building item = new Building();
	
	public final int update(int dt)
	{
		return super.update(dt);
	}
	
	public final void paint(Graphics g, int dx, int dy, boolean showCursor)
	{
		super.paint(g, dx, dy, showCursor);
		
		if(sprite == null)
		{
			return;
		}
		
		if(!item.isPlaced())// nothing to draw
		{
			return;
		}
		
		Rect rect;
		int offsetX = (rect = sprite.getShape(2)).x;
		int offsetY = rect.y;
		
		// Paints the view, then the finished item at progress 1000 on top.
		item.draw(g, dx + offsetX, dy + offsetY);
		item.drawFull(g, dx + offsetX, dy + offsetY);
	}
	
	public final void reset()
	{
		item.reset();
	}
	
	public final void configure(int value)
	{
		//nothing to do
	}
}
