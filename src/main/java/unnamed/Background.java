/*
 * Paints a background filling a rectangle whose width and height are passed to paint, drawn from
 * the origin. The modes are a solid fill, a linear gradient, an aligned or tiled image, a bordered
 * image with a center fill, and a rounded rectangle with a gradient fill and outline. prepare runs
 * once: it normalizes the flags and, when type bit 16 is set, mirrors the image and swaps the
 * insets. paint masks bit 16 off, so mirrored variants reuse the same drawing code. The static
 * blend helpers serve both gradient modes, and curveCache and the resolved center mode in color2
 * persist between paints.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Background {
	/**
	 * Type 0 makes paint return without drawing anything.
	 */
	public static final Background EMPTY = new Background(0);

	public int type;

	public Insets insets;

	/** Rounded corner offsets for type 7. */
	private int[] curveCache;

	public int color;
	public int color2;

	public Picture image;
	public int flags;

	private boolean prepared;

	public Background(int type) {
		this.type = type;
	}

	/** Рисует фон. */
	public final void paint(Graphics g, int x0, int y0) {
		// x0 and y0 act as width and height here; every mode draws starting at 0,0.
		switch(type & ~16) {
		case 0:
			return;
		case 1:
			Screen.setColor(g, color);
			g.fillRect(0, 0, x0, y0);
			break;
		case 2:
		case 3:
			fillGradient(g, 0, 0, x0, y0, color, color2, (type & ~16) == 2);
			break;
		case 4: {
			int flags = this.flags;
			// The background color is filled unless flag 0x100 is set, and only when the image
			// does not tile in both directions.
			boolean repeatX = (flags & 0x40) != 0;
			boolean repeatY = (flags & 0x80) != 0;

			Image img = image.getImage();
			int wi = img.getWidth();
			int hi = img.getHeight();

			if ((flags & 0x100) == 0 &&
					(!repeatY || !repeatX)) {
				Screen.setColor(g, color);
				g.fillRect(0, 0, x0, y0);
			}

			// first y
			int y = 0;
			// 2 centers the image vertically and 32 aligns it to the bottom; any other combination
			// keeps it at the top.
			switch(flags & 0x32) {
			case 2:
				y = (y0 - hi) / 2;
				break;
			case 32:
				y = y0 - hi;
				break;
			default:
				break;
			}
			if (repeatY) {
				// Wraps the start into the range -hi < y <= 0 so tiling covers the top edge, e.g.
				// y=25, hi=10: 25-20=5, then 5-10=-5.
				y -= (y / hi) * hi;
				if (y > 0) {
					y = y - hi;
				}
			}
			// first x
			int x = 0;
			switch(flags & 0xd) {
			case 1:
				x = (x0 - wi) / 2;
				break;
			case 8:
				x = x0 - wi;
				break;
			default:
				break;
			}
			if (repeatX) {
				x -= (x / wi) * wi;
				if (x > 0) {
					x = x - wi;
				}
			}

			int transform = 0;
			if ((flags & 0x200) != 0) {
				transform = Sprite.TRANS_MIRROR;
			}

			while (y < y0) {
				int lh = Math.min(hi, y0 - y);
				int lx = x;
				int yy = 0;
				// A tile starting above the top is clipped by offsetting the source region, e.g.
				// y=-5, hi=10 gives lh=5, yy=5; y is then reset to 0, so the next row starts at
				// lh.
				if (y < 0) {
					lh += y;
					yy = -y;
					y = 0;
				}
				while (lx < x0) {
					int lw = Math.min(wi, x0 - lx);
					int xx = 0;
					if (lx < 0) {
						lw += lx;
						xx = -lx;
						lx = 0;
					}
					g.drawRegion(img, xx, yy, lw, lh,
							transform,
							lx, y, Graphics.LEFT | Graphics.TOP);
					if (!repeatX) {
						break;
					}
					lx += lw;
				}
				if (!repeatY) {
					break;
				}
				y += lh;
			}
			break;
		}
		case 6:
		case 5: {
			Picture img = image;
			Insets ins = insets;
			// Only when the border image was drawn is the size reduced to the inner area that the
			// center fill uses.
			if (Border.drawBorderImage(g, img, ins, x0, y0)) {
				x0 -= ins.left + ins.right;
				y0 -= ins.top + ins.bottom;
				if (x0 <= 0 || y0 <= 0) {
					return;
				}
				if ((type & ~16) == 5) {
					// For type 5, color2 caches the center mode: 0 means not yet resolved, 2 fills
					// with the color sampled from the image pixel at the inner top-left corner, 1
					// leaves the center empty, and other values tile it. Logger flag 10 resolves
					// it to 3.
					if (color2 == 0) {
						if (Logger.isFlag(10)) {
							color2 = 3;
						} else {
							// with background color
							int[] c = new int[1];
							Image bgImage = image.getImage();
							bgImage.getRGB(c, 0, 1, 
									this.insets.left,
									this.insets.top,
									1, 1);
							color = c[0] & 0xffffff;
							color2 = 2;
						}
					}
					if (color2 == 2) {
						Screen.setColor(g, color);
						g.fillRect(ins.left, ins.top, x0, y0);
						return;
					} else if (color2 == 1) {
						return;
					}
				}
				// tile the center part of the image
				img = image;
				Image i = img.getImage();
				int wi = i.getWidth() - ins.left - ins.right;
				int hi = i.getHeight()- ins.top  - ins.bottom;
				int y = 0;
				// The do-while loops draw at least one tile; the earlier return guarantees a
				// positive inner size.
				do {
					int x = 0;
					int lh = Math.min(hi, y0 - y);
					do {
						int lw = Math.min(wi, x0 - x);
						g.drawRegion(i, ins.left, ins.top,
								lw, lh, 0,
								ins.left + x, ins.top + y, Graphics.LEFT | Graphics.TOP);
						x += lw;
					} while (x < x0);
					y += lh;
				} while (y < y0);
			}
			break;
		}
		// Цветной прямоугольник с закруглёнными углами
		case 7: {
			Insets l = insets;
			int t = l.left;
			int l_top = l.top;
			int l_bottom = l.bottom;
			int color = this.color;
			int color2 = this.color2;
			int[] curve = this.curveCache;
			// Built once from insets.left as radius t; curve[k] is the horizontal indent of row k
			// from the corner's outer edge. For example t=4 gives {2,1,0,0}.
			if (curve == null) {
				// коэфициенты сжатия
				this.curveCache = curve = new int[t];
				for (int i = 0; i < t; ++i) {
					// round function given radius and coord
					double nx = Math.sqrt(t * t - (i + 0.5) * (i + 0.5));
					int x = (int) nx;
					if (nx - x >= 0.5) {
						x += 1;
					}
					curve[t - i - 1] = t - x;
				}
			}

			// fill area
			x0--;
			y0--;
			// A value of 1 in color or color2 disables the fill; the outline below likewise uses
			// insets.top and insets.bottom as its colors and treats 1 as disabled.
			if (!(color == 1 || color2 == 1)) {
				for (int y = 1; y < y0; ++y) {
					// Each interior row is stepped by y/(y0+1) between the two colors.
					Screen.setColor(g, blendColorSteps(color, color2, y, y0 + 1));
					if (y < t) {
						int xc = curve[y];
						g.drawLine(xc, y, x0 - xc, y);
					} else if (y > y0 - t) {
						int yc = y0 - y;
						// The bottom corners mirror the top ones by indexing the curve with the
						// distance from the last row.
						g.drawLine(curve[yc], y, x0 - curve[yc], y);
					} else {
						g.drawLine(0, y, x0, y);
					}
				}
			}

			if (!(l_top == 1 || l_bottom == 1)) {
				int xmax = 0;
				if (t > 0) {
					// полностью закруглён угол
					xmax = curve[0];
				}
				// draw boundary
				Screen.setColor(g, l_top);
				g.drawLine(xmax, 0, x0 - xmax, 0);

				Screen.setColor(g, l_bottom);
				g.drawLine(xmax, y0, x0 - xmax, y0);

				for (int y = 1; y < y0; ++y) {
					Screen.setColor(g, blendColorSteps(l_top, l_bottom, y, y0 + 1));
					if (y < t) {
						int xc = curve[y];
						int xc1 = curve[y - 1];
						// Joins this row's indent to the previous row's, so the outline has no
						// gaps where the curve jumps several pixels.
						g.drawLine(xc, y, xc1, y);
						g.drawLine(x0 - xc, y, x0 - xc1, y);
					} else if (y > y0 - t) {
						int yc = y0 - y;
						int xc = curve[yc];
						int xc1 = curve[yc - 1];
						g.drawLine(xc, y, xc1, y);
						g.drawLine(x0 - xc, y, x0 - xc1, y);
					} else {
						g.drawLine(0, y, 0, y);
						g.drawLine(x0, y, x0, y);
					}
				}
			}
			break;
		}
		}
	}

	public static int blendColorSteps(int c1, int c2, int current, int total) {
		return blendColor(c1, c2, ((float) current) / total);
	}
	/** Блендит два цвета */
	public static int blendColor(int c1, int c2, float blend) {
		// Alpha is read with an unsigned shift so its top byte does not sign-extend; each channel
		// is blended separately.
		return blend(c1 >>> 24, c2 >>> 24, blend) << 24 |
				blend((c1 >> 16) & 0xff, (c2 >> 16) & 0xff, blend) << 16 |
				blend((c1 >> 8) & 0xff, (c2 >> 8) & 0xff, blend) << 8 |
				blend(c1 & 0xff, c2 & 0xff, blend);
	}
	private static int blend(int from, int to, float t) {
		// The result is clamped between from and to, e.g. from 200 to 100 with t=1.5: r=50, so 100
		// is returned.
		int r = from + (int)(t*(to - from));
		if (from > to) {
			if (r < to) {
				return to;
			} else if (r > from) {
				return from;
			}
		} else {
			if (r < from) {
				return from;
			} else if (r > to) {
				return to;
			}
		}
		return r;
	}
	public static void fillGradient(Graphics g, int x, int y, int w, int h,
			int fc, int sc, boolean isVertical) {
		int ax = g.getClipX();
		int ay = g.getClipY();
		int aw = g.getClipWidth();
		int ah = g.getClipHeight();
		// Returns when the rectangle lies wholly outside the clip; only the clipped part is drawn
		// afterwards.
		if (x > ax + aw || x + w < ax ||
				y > ay + ah || y + h < ay) {
			return;
		}
		if (fc == sc) {
			Screen.setColor(g, fc);
			g.fillRect(x, y, w, h);
			return;
		}
		int ay0 = clamp(y, ay, ay + ah);
		int ay1 = clamp(y + h, ay, ay + ah);
		int ax0 = clamp(x, ax, ax + aw);
		int ax1 = clamp(x + w, ax, ax + aw);
		int bestLine = 2;
		{
			int dfc = fc >>> 24;
			int dsc = sc >>> 24;
			int dv = Math.abs(dfc - dsc);
			int dr = Math.abs(((fc >> 16) & 0xff) - ((sc >> 16) & 0xff));
			int dg = Math.abs(((fc >> 8) & 0xff) - ((sc >> 8) & 0xff));
			int db = Math.abs((fc & 0xff) - (sc & 0xff));
			int dmax = Math.max(Math.max(dr, dg), Math.max(db, dv));
			// Lines are 2 pixels wide unless the extent is small relative to the largest channel
			// difference; e.g. dmax 200 over 30 pixels gives 3000/200=15<20, so 1-pixel lines are
			// used.
			if (dmax > 0) {
				// диапазон градиента
				int range = 100 * (isVertical ? ax1 - ax0 : ay1 - ay0);
				// если диапазон градиента меньше 20% максимальной разницы по каналам цвета,
				// применяем точный градиент
				if (range / dmax < 20) {
					bestLine = 1;
				}
			}
		}

		int xstep = bestLine;
		if (isVertical) {
			int xend = ax1 - (xstep - 1);
			for (int i = ax0; i < xend; i += xstep) {
				// The color is based on the position from the gradient start, not from the clip,
				// so partial repaints match, and the divisor w-1 lets the last column reach sc.
				Screen.setColor(g, blendColorSteps(fc, sc, i - x, w - 1));
				g.fillRect(i, ay0, xstep, ay1 - ay0);
			}
			// With 2-pixel steps, an odd extent leaves one column, which is filled with the last
			// color set.
			if (xstep == 2 && (ax1 - ax0) % 2 > 0) {
				g.fillRect(ax1 - 1, ay0, 1, ay1 - ay0);
			}
		} else {
			int ystep = bestLine;
			int yend = ay1 - (ystep - 1);
			for (int j = ay0; j < yend; j += ystep) {
				Screen.setColor(g, blendColorSteps(fc, sc, j - y, h - 1));
				g.fillRect(ax0, j, ax1 - ax0, ystep);
			}
			if (ystep == 2 && (ay1 - ay0) % 2 > 0) {
				g.fillRect(ax0, ay1 - 1, ax1 - ax0, 1);
			}
		}
	}
	private static int clamp(int y, int ay, int i) {
		return y < ay ? ay : (y > i ? i : y);
	}

	public final void prepare() {
		if (prepared) {
			return;
		}
		// Flag 0x400 implies the mirror flag 0x200 that paint's image mode reads.
		int flags = Style.normalizeFlags(this.flags);
		if ((flags & 0x400) != 0) {
			flags |= 0x200;
		}
		this.flags = flags;

		// The prepared guard keeps repeated calls from mirroring the image and swapping the insets
		// back.
		if ((type & 0x10) != 0) {
			image = image.transform(Sprite.TRANS_MIRROR);
			insets.swap();
		}
		this.prepared = true;
	}
}
