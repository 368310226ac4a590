import javax.microedition.lcdui.Graphics;

public class SelectionPanel extends BasePanel {
	private Building[] items;
	public static int selectedIndex;
	private int columns;
	private int rows;
	private int cellWidth;
	private int cellHeight;

	public SelectionPanel(int paramInt) {
		super(paramInt);
	}

	public final void setItems(Building[] paramArrayOfBuilding) {
		selectedIndex = 0;
		this.items = paramArrayOfBuilding;
		if (this.items.length <= 3) {
			this.columns = this.items.length;
			this.rows = 1;
		} else {
			this.columns = 3;
			this.rows = (this.items.length / 3 + (this.items.length % 3 == 0 ? 0
					: 1));
		}
		relayout();
	}

	protected final void relayout() {
		Animator localAnimator = AnimationCache.getAnimation(786442);
		this.cellWidth = localAnimator.getFrameWidth();
		this.cellHeight = localAnimator.getFrameHeight();
		setBounds(
				15 * 2 + this.columns * this.cellWidth + (this.columns - 1)
						* 10,
						15 * 2 + this.rows * this.cellHeight + (this.rows - 1)
						* 10);
	}

	public final void paint(Graphics paramGraphics) {
		super.paint(paramGraphics);
		if (this.panel.getState() != 2) {
			return;
		}
		int i = this.y + 15;

		for (int j = 0; j < this.rows; j++) {
			int k = this.x + 15;

			int n;
			for (int m = 0; (m < this.columns)
			&& ((n = j * this.columns + m) < this.items.length); m++) {

				if (this.selectedIndex == n) {
					this.items[n].draw(paramGraphics, k + this.cellWidth / 2, i
							+ this.cellHeight / 2);
				}

				this.items[n].drawFull(paramGraphics, k + this.cellWidth / 2, i
						+ this.cellHeight / 2);

				if (this.selectedIndex == n) {
					PizzaScreen.markerSprite.paintAt(paramGraphics, k
							+ this.cellWidth / 2, i - this.cellHeight / 2);
				}
				k += this.cellWidth + 10;
			}
			i += this.cellHeight + 10;
		}
	}

	public final int tick(int paramInt) {
		int i = super.tick(paramInt);
		for (int j = 0; j < this.items.length; j++) {
			this.items[j].advance(paramInt);
		}
		return i;
	}

	public final void handleKey(int paramInt1, int paramInt2) {
		super.handleKey(paramInt1, paramInt2);
		if (this.panel.getState() != 2) {
			return;
		}
		if (paramInt2 == 0)
			switch (GameScreen.mapKeyCode(paramInt1)) {
			case 54:
				this.selectedIndex = ((this.selectedIndex + 1) % this.columns == 0 || this.selectedIndex + 1 == this.items.length
						? this.selectedIndex - this.selectedIndex % this.columns : this.selectedIndex + 1);

				return;
			case 52:
				this.selectedIndex = (this.selectedIndex % this.columns == 0 ? Math.min(this.selectedIndex
						+ (this.columns - 1), this.items.length - 1) : this.selectedIndex - 1);

				return;
			case 50:
				this.selectedIndex -= this.columns;
				if (this.selectedIndex >= 0)
					break;
				this.selectedIndex += this.items.length;
				return;
			case 56:
				this.selectedIndex += this.columns;
				if (this.selectedIndex < this.items.length)
					break;
				this.selectedIndex -= this.items.length;
				break;
			case 53:
				setState(0);
			}
	}

	public final Building getSelected() {
		return this.items[this.selectedIndex];
	}
}
