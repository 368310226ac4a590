import javax.microedition.lcdui.Graphics;

public abstract class BasePanel
{
	protected StatusBanner panel;
	public int timer;
	protected int y;
	protected int state;
	protected int x;
	private int width;
	private int height;
	int kind;

	protected BasePanel(int paramInt)
	{
		this.kind = paramInt;
		this.width = (this.height = 0);
		this.timer = (this.state = -1);
		relayout();
	}

	protected final void setBounds(int paramInt1, int paramInt2)
	{
		this.width = paramInt1;
		this.height = paramInt2;
		this.x = (GameScreen.getScreenWidth() - this.width >> 1);
		this.y = (GameScreen.getScreenHeight() - this.height >> 1);
		this.panel = new StatusBanner(this.width, this.height, 0);
	}

	protected void relayout()
	{
		setBounds(GameScreen.getScreenWidth() * 7 / 10, 
				GameScreen.getScreenHeight() * 7 / 10);
	}

	protected final void resize(int paramInt1, int paramInt2)
	{
		setBounds(paramInt1, paramInt2);
	}

	public void paint(Graphics paramGraphics)
	{
		if (this.panel != null)
			this.panel.paint(paramGraphics);
	}

	public int tick(int paramInt)
	{
		this.panel.advance(paramInt);
		if (this.timer >= 0)
		{
			this.timer = Math.max(this.timer - paramInt, 0);
			if (this.timer == 0)
			{
				this.timer = -1;
				this.panel.finish();
			}
		}
		if (this.panel.getState() != 0) {
			return -1;
		}
		if (this.state == -1) {
			return 2;
		}
		return this.state;
	}

	public final int getState()
	{
		return this.state;
	}

	public final void setState(int paramInt)
	{
		this.timer = 0;
		this.state = paramInt;
	}

	public void handleKey(int paramInt1, int paramInt2)
	{
		if ((paramInt1 == 5) && (paramInt2 == 3))
		{
			this.timer = 0;
			this.state = 9999;
		}
	}

	public final int getProgress()
	{
		return this.panel.getProgress();
	}

	public void showSoftKeys()
	{
		GameScreen.setDisplayedItem(5, 0);
	}
}
