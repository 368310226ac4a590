/*
 * Runs a modal panel's life cycle around a StatusBanner. Subclasses size it through setBounds,
 * which the constructor reaches via the overridable relayout. tick advances the banner and an
 * optional countdown that finishes it. handleKey or setState records a result code. tick returns
 * -1 while the banner's state is non-zero, then the stored state, or 2 when none has been set.
 */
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

	protected BasePanel(int kind)
	{
		this.kind = kind;
		this.width = (this.height = 0);
		// A timer of -1 means no countdown is running, and a state of -1 means no result yet.
		this.timer = (this.state = -1);
		relayout();
	}

	protected final void setBounds(int width, int height)
	{
		this.width = width;
		this.height = height;
		// Subtraction binds before the shift, so this centres the box: a 240 wide screen and a 168
		// wide panel give x = 72 >> 1 = 36.
		this.x = (GameScreen.getScreenWidth() - this.width >> 1);
		this.y = (GameScreen.getScreenHeight() - this.height >> 1);
		// A new banner object replaces the old one on every call, so calling resize drops the
		// current banner.
		this.panel = new StatusBanner(this.width, this.height, 0);
	}

	protected void relayout()
	{
		// The default size is 70% of the screen in each direction.
		setBounds(GameScreen.getScreenWidth() * 7 / 10, 
				GameScreen.getScreenHeight() * 7 / 10);
	}

	protected final void resize(int width, int height)
	{
		setBounds(width, height);
	}

	public void paint(Graphics g)
	{
		if (this.panel != null)
			this.panel.paint(g);
	}

	public int tick(int dt)
	{
		this.panel.advance(dt);
		// The countdown is clamped at 0 and then set back to -1, so finish is called once per
		// countdown. setState sets timer to 0, which makes the next tick finish the banner at
		// once.
		if (this.timer >= 0)
		{
			this.timer = Math.max(this.timer - dt, 0);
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

	public final void setState(int state)
	{
		this.timer = 0;
		this.state = state;
	}

	public void handleKey(int keyCode, int type)
	{
		// Key 5 with type 3 records result 9999 and, through timer 0, finishes the banner on the
		// next tick.
		if ((keyCode == 5) && (type == 3))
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
