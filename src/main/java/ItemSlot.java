import javax.microedition.lcdui.Graphics;

final class ItemSlot extends IdTables
{
	public final Building item = new Building();
	
	public final void updateTimer(int dt)
	{
		super.updateTimer(dt);
	}
	
	public final void drawItem(Graphics g, int dx, int dy, boolean destroyedItem)
	{
		super.drawItem(g, dx, dy, destroyedItem);
		
		if(banner == null)
		{
			return;
		}
		
		if(!item.isPlaced())// nothing to draw
		{
			return;
		}
		
		Rect rect;
		int offsetX = (rect = banner.getRect(2)).x;
		int offsetY = rect.y;
		
		item.draw(g, dx + offsetX, dy + offsetY);
		item.drawFull(g, dx + offsetX, dy + offsetY);
	}
	
	public final void clearItem()
	{
		item.reset();
	}
	
	public final void onSelect(int input)
	{
		//nothing to do
	}
}
