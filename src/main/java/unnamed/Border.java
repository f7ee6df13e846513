package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Border of a style; the Insets are its widths. Kinds: 0 space only, 1 solid sides in the colours
 * held by inner, 2 sides cut from an image, 3 painted by a script.
 */
public final class Border extends Insets {
	public static final Border EMPTY = new Border(0);

	public int kind;
	public Insets inner;
	public Picture image;
	public QueuedTask script;

	public Border(final int kind) {
		this.kind = kind;
	}

	public final void paint(final UiComponent component, final Style owner, final Graphics g, final int w, final int h) {
		switch (this.kind) {
		case 1: {
			final Insets c = this.inner;
			// Left and right are drawn only between the top and bottom bands, so the corners take
			// the top and bottom colours. middle is 0 or less when those bands fill the height.
			final int middle = h - this.top - this.bottom;
			if (this.top > 0) {
				Screen.setColor(g, c.top);
				g.fillRect(0, 0, w, this.top);
			}
			if (this.bottom > 0) {
				Screen.setColor(g, c.bottom);
				g.fillRect(0, h - this.bottom, w, this.bottom);
			}
			if (this.left > 0 && middle > 0) {
				Screen.setColor(g, c.left);
				g.fillRect(0, this.top, this.left, middle);
			}
			if (this.right > 0 && middle > 0) {
				Screen.setColor(g, c.right);
				g.fillRect(w - this.right, this.top, this.right, middle);
			}
			break;
		}
		case 2:
			drawBorderImage(g, this.image, this, w, h);
			break;
		case 3:
			Style.runPaintScript(this.script, component, owner, g, w, h);
			break;
		}
	}

	/**
	 * Draws the corners and the tiled edges of a nine-part image whose edge widths are the insets,
	 * over w by h; the centre is left to the caller. Returns false when there is no image.
	 */
	public static boolean drawBorderImage(final Graphics g, final Picture pic, final Insets ins, final int w, final int h) {
		if (pic == null) {
			return false;
		}
		final Image img = pic.getImage();
		final int iw = img.getWidth();
		final int ih = img.getHeight();
		final int l = ins.left;
		final int r = ins.right;
		final int t = ins.top;
		final int b = ins.bottom;
		final int cw = iw - l - r;
		final int ch = ih - t - b;
		// An image smaller than its own edges has no centre slice, so nothing is drawn.
		if (cw < 0 || ch < 0) {
			return false;
		}
		final int anchor = Graphics.LEFT | Graphics.TOP;
		if (l > 0 && t > 0) {
			g.drawRegion(img, 0, 0, l, t, 0, 0, 0, anchor);
		}
		if (r > 0 && t > 0) {
			g.drawRegion(img, iw - r, 0, r, t, 0, w - r, 0, anchor);
		}
		if (l > 0 && b > 0) {
			g.drawRegion(img, 0, ih - b, l, b, 0, 0, h - b, anchor);
		}
		if (r > 0 && b > 0) {
			g.drawRegion(img, iw - r, ih - b, r, b, 0, w - r, h - b, anchor);
		}
		// A zero-wide centre would never advance the loop, so the edges are skipped.
		if (cw > 0) {
			// Edges are tiled with the centre slice, and the last tile is cut to fit. For example,
			// w 50, l and r 5, cw 12 give tiles at 5, 17, 29 and 41, the last one 4 wide.
			for (int x = l; x < w - r; x += cw) {
				final int lw = Math.min(cw, w - r - x);
				if (t > 0) {
					g.drawRegion(img, l, 0, lw, t, 0, x, 0, anchor);
				}
				if (b > 0) {
					g.drawRegion(img, l, ih - b, lw, b, 0, x, h - b, anchor);
				}
			}
		}
		if (ch > 0) {
			for (int y = t; y < h - b; y += ch) {
				final int lh = Math.min(ch, h - b - y);
				if (l > 0) {
					g.drawRegion(img, 0, t, l, lh, 0, 0, y, anchor);
				}
				if (r > 0) {
					g.drawRegion(img, iw - r, t, r, lh, 0, w - r, y, anchor);
				}
			}
		}
		return true;
	}
}
