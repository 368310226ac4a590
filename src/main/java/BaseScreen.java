/*
 * Base for screens with key auto-repeat: a press of one of four mapped keys is remembered, and
 * tick replays it through handleKey after 700 ms, then every 100 ms, until any other key event
 * resets the state.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
	private int lastKey = NO_KEY;
	private int idleTime;
	private boolean fastMode;
	private static final int NO_KEY = -9999;

	public abstract void paint(Graphics g);

	public int tick(int dt) {
		if (this.lastKey != this.NO_KEY) {
			this.idleTime += dt;
			// The checks use >, so with dt 100 the first repeat comes at 800 ms and later ones
			// every 200 ms.
			if (this.idleTime > (this.fastMode ? 100 : 700)) {
				this.idleTime = 0;
				this.fastMode = true;
				this.handleKey(this.lastKey, 0);
			}
		}
		return 0;
	}

	protected final void reset() {
		this.idleTime = 0;
		this.lastKey = this.NO_KEY;
		this.fastMode = false;
	}

	public boolean handleKey(int keyCode, int type) {
		int key;
		// These keys auto-repeat while held (see tick)
		if (type == 0 && ((key = GameScreen.mapKeyCode(keyCode)) == 56 || key == 50 || key == 52
				|| key == 54)) {
			this.lastKey = keyCode;
			this.idleTime = 0;
			return false;
		}
		this.reset();
		return false;
	}

	public abstract void updateSoftKeys();

	public int getResult() {
		return 0;
	}
}
