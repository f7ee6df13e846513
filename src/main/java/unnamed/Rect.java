package unnamed;

/**
 * A rectangle: position and size, with the hit tests that layout and input use.
 */
public class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect() {
	}

	public Rect(final int x, final int y, final int width, final int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void setBounds(final int x, final int y, final int width, final int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void reset() {
		this.x = 0;
		this.y = 0;
		this.width = 0;
		this.height = 0;
	}

	public final boolean intersects(final int x, final int y, final int width, final int height) {
		// Edges are exclusive, so rectangles that only touch do not intersect.
		return x < this.x + this.width && this.x < x + width && y < this.y + this.height && this.y < y + height;
	}

	public final boolean contains(final int px, final int py) {
		// Right and bottom edges are excluded: x 0 with width 10 holds 0 to 9, and a width of 0
		// holds no point.
		return px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
	}

	/**
	 * Tests the point against this rectangle less the given insets (the margin around a component).
	 */
	public final boolean containsInset(final int px, final int py, final Insets in) {
		// Each side shrinks by its own inset, so insets wider than the box leave no point inside.
		return px >= this.x + in.left && px < this.x + this.width - in.right && py >= this.y + in.top && py < this.y + this.height - in.bottom;
	}

	public String toString() {
		return new StringBuffer().append("[").append(this.x).append(",").append(this.y).append(" ").append(this.width).append("x").append(this.height).append("]").toString();
	}
}
