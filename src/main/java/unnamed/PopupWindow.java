/*
 * Frame that holds one child and places it in the area it is given, either aligned by style flags
 * or pinned to an anchor point and kept inside the area. layout picks the style, sizes the child,
 * lays it out inside the style's insets and stores its offset. paint then translates by that
 * offset, has the style paint the frame at the child's size plus insets, and draws the child tree.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PopupWindow extends UiComponent {
	private UiComponent child;
	boolean anchored;
	int anchorX;
	int anchorY;
	private int offsetX;
	private int offsetY;

	public PopupWindow (UiComponent child, Style style, Style style2) {
		super (style, -100, -100);
		this.normalStyle = style;
		this.altStyle = style2;
		this.setChild (0, child);
	}

	protected final String getTypeName() { return "Frame"; }

	public final int getChildCount()                   { return 1; }
	public final UiComponent getChild (int index)      { return this.child; }

	private Style normalStyle;
	private Style altStyle;

	public final void setChild (int index, UiComponent child) {
		if (child != null) {
			child.parent = this;
			child.deactivate (true);
		}
		this.child = child;
	}

	/**
	 * A size of 0 stays 0. A negative size is a percentage of the parent, with anything below -100
	 * meaning the whole parent. A positive size gets the padding added and is capped at the
	 * parent. With parent 240: -50 gives 120, 200 with padding 10 gives 210, and 235 gives 240.
	 */
	private static int clampSize (int parentSize, int childSize, int padding) {
		if (childSize == 0) {
			return 0;
		} else if (childSize < 0) {
			return childSize < -100 ? parentSize : (parentSize * (-childSize)) / 100;
		} else {
			return (childSize + padding) > parentSize ? parentSize : childSize + padding;
		}
	}

	private static int clampPosition (int child, int parent, int size) {
		// Moves the span back so it ends inside the parent, then never below 0; with parent 240
		// and size 50, 230 becomes 190.
		int position = (child + size) > parent ? (parent - size) : child;
		return position < 0 ? 0 : position;
	}

	public final void layout (int clientX, int clientY, int width, int height) {
		// Swaps between the two styles by orientation only while one of them is current, so any
		// other style set later is kept.
		if (this.style == this.normalStyle || this.style == this.altStyle) {
			this.style = (Logger.isFlag (8) && Screen.isLandscape) ? this.altStyle : this.normalStyle;
		}
		this.bounds.setBounds (clientX, clientY, width, height);

		if (this.child == null) return;

		Style style = this.style;
		int insetH = style.getHorizontalSpace();
		int insetV = style.getVerticalSpace();
		int childWidth = style.preferredWidth;
		int childHeight = style.preferredHeight;

		if (childWidth == 0) {
			childWidth = this.child.getPreferredWidth();
		}

		// Height is measured at the child's inner width: the frame's width as clampSize gives it,
		// minus the horizontal insets (never below 0).
		if (childHeight == 0) {
			int availW = childWidth;
			if (availW < -100) {
				availW = width;
			} else if (availW < 0) {
				availW = (width * (-availW)) / 100;
			} else {
				availW = PopupWindow.clampSize (width, availW, insetH);
			}
			int availHeight = availW - insetH;
			if (availHeight < 0) {
				availHeight = 0;
			}
			childHeight = this.child.getHeightFor (availHeight);
		}
		childWidth = PopupWindow.clampSize (width, childWidth, insetH);
		childHeight = PopupWindow.clampSize (height, childHeight, insetV);

		int alignedX;
		int alignedY;
		if (this.anchored) {
			// A masked value of 1 centres the frame on the anchor and 8 puts its right edge there;
			// for y, 2 centres and 32 puts the bottom edge there. Any other value keeps the anchor
			// as the top-left corner.
			switch (style.flags & 13) {
				case 1: alignedX = this.anchorX - childWidth / 2; break;
				case 8: alignedX = this.anchorX - childWidth; break;
				default: alignedX = this.anchorX; break;
			}
			switch (style.flags & 50) {
				case 2: alignedY = this.anchorY - childHeight / 2; break;
				case 32: alignedY = this.anchorY - childHeight; break;
				default: alignedY = this.anchorY; break;
			}
			alignedX = clampPosition (alignedX, width, childWidth);
			alignedY = clampPosition (alignedY, height, childHeight);
		} else {
			alignedX = Screen.alignHorizontal (style.flags, width, childWidth);
			alignedY = Screen.alignVertical (style.flags, height, childHeight);
		}

		this.child.layout (alignedX + style.getLeft(), alignedY + style.getTop(), childWidth - insetH, childHeight - insetV);
		this.offsetX = alignedX;
		this.offsetY = alignedY;
	}

	public final Style paint (Graphics graphics, Screen owner) {
		if (this.child == null) return this.style;
		graphics.translate (this.offsetX, this.offsetY);
		Style style = this.style;
		style.paint (this, graphics, this.child.getWidth() + style.getHorizontalSpace(), this.child.getHeight() + style.getVerticalSpace(), true);
		Screen.paintTree (graphics, owner, this.child);
		return this.style;
	}
}
