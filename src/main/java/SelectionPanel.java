/*
 * Shows a grid picker of Building items whose cells are sized from a shared animation frame.
 * setItems picks the column and row counts, and relayout sizes the panel from them. paint draws
 * each cell and marks the selected one. handleKey moves selectedIndex with wraparound and confirms
 * via setState(0). selectedIndex is static, so every instance shares it and getSelected reads it.
 */
import javax.microedition.lcdui.Graphics;

public class SelectionPanel extends BasePanel {
	private Building[] items;
	public static int selectedIndex;
	private int columns;
	private int rows;
	private int cellWidth;
	private int cellHeight;

	public SelectionPanel(int kind) {
		super(kind);
	}

	public final void setItems(Building[] items) {
		selectedIndex = 0;
		this.items = items;
		if (this.items.length <= 3) {
			this.columns = this.items.length;
			this.rows = 1;
		} else {
			this.columns = 3;
			// Rows are the ceiling of n / 3, so 7 items give 2 + 1 = 3 rows.
			this.rows = (this.items.length / 3 + (this.items.length % 3 == 0 ? 0
					: 1));
		}
		relayout();
	}

	protected final void relayout() {
		// The panel has a 15 px margin on each side and 10 px gaps: three 40 px columns give 30 +
		// 120 + 20 = 170. When called from the base constructor, columns and rows are still 0,
		// giving 20.
		Animator cell = AnimationCache.getAnimation(786442);
		this.cellWidth = cell.getFrameWidth();
		this.cellHeight = cell.getFrameHeight();
		setBounds(
				15 * 2 + this.columns * this.cellWidth + (this.columns - 1)
						* 10,
						15 * 2 + this.rows * this.cellHeight + (this.rows - 1)
						* 10);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		if (this.panel.getState() != 2) {
			return;
		}
		int cellY = this.y + 15;

		for (int row = 0; row < this.rows; row++) {
			int cellX = this.x + 15;

			int index;
			// The loop stops at the last item, so a short final row draws only the cells that
			// exist.
			for (int column = 0; (column < this.columns)
			&& ((index = row * this.columns + column) < this.items.length); column++) {

				// The selected item gets an extra draw call before drawFull, and its marker is
				// painted one cell height above the cell's centre.
				if (this.selectedIndex == index) {
					this.items[index].draw(g, cellX + this.cellWidth / 2, cellY
							+ this.cellHeight / 2);
				}

				this.items[index].drawFull(g, cellX + this.cellWidth / 2, cellY
						+ this.cellHeight / 2);

				if (this.selectedIndex == index) {
					PizzaScreen.markerSprite.paintAt(g, cellX
							+ this.cellWidth / 2, cellY - this.cellHeight / 2);
				}
				cellX += this.cellWidth + 10;
			}
			cellY += this.cellHeight + 10;
		}
	}

	public final int tick(int dt) {
		int result = super.tick(dt);
		for (int i = 0; i < this.items.length; i++) {
			// Every item animates on each tick, whether or not the banner is ready.
			this.items[i].advance(dt);
		}
		return result;
	}

	public final void handleKey(int keyCode, int type) {
		super.handleKey(keyCode, type);
		if (this.panel.getState() != 2) {
			return;
		}
		if (type == 0)
			switch (GameScreen.mapKeyCode(keyCode)) {
			case 54:
				// Moving right wraps to the start of the row after the last column or the last
				// item: with 3 columns, index 5 becomes 5 - 2 = 3.
				this.selectedIndex = ((this.selectedIndex + 1) % this.columns == 0 || this.selectedIndex + 1 == this.items.length
						? this.selectedIndex - this.selectedIndex % this.columns : this.selectedIndex + 1);

				return;
			case 52:
				// Moving left from column 0 jumps to the row's end, capped at the last item: with
				// 7 items, index 6 gives min(8, 6) = 6.
				this.selectedIndex = (this.selectedIndex % this.columns == 0 ? Math.min(this.selectedIndex
						+ (this.columns - 1), this.items.length - 1) : this.selectedIndex - 1);

				return;
			case 50:
				// Moving up wraps by adding the length: with 7 items and 3 columns, 1 becomes -2,
				// then 5.
				this.selectedIndex -= this.columns;
				if (this.selectedIndex >= 0)
					break;
				this.selectedIndex += this.items.length;
				return;
			case 56:
				// Moving down wraps by subtracting the length: with 7 items, 5 becomes 8, then 1.
				this.selectedIndex += this.columns;
				if (this.selectedIndex < this.items.length)
					break;
				this.selectedIndex -= this.items.length;
				break;
			case 53:
				// Confirming stores result 0, so the banner finishes on the next tick.
				setState(0);
			}
	}

	public final Building getSelected() {
		return this.items[this.selectedIndex];
	}
}
