/**
 * A named rectangle inside an animation frame, in sprite-local coordinates, as read by
 * Frame.read. offsetX is the left inset (the same value as x).
 */
public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;
	public int id;
	public int offsetX;

	public Rect(int x, int y, int w, int h, int id) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.id = id;
		this.offsetX = x;
	}
}
