/*
 * Draws one run of text at its own offset inside a HyperText by choosing a style, painting that
 * style's background, and then placing the text vertically according to the style's alignment
 * flags.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends Rect {
	public ItemStyle itemStyle;
	public Style textStyle;
	private String text;
	private final HyperText owner;

	public TextItem(final HyperText owner, final ItemStyle itemStyle, int x, int y, int width, final Style textStyle, final String text) {
		super(x, y, width, 0);
		this.owner = owner;
		this.itemStyle = itemStyle;
		this.textStyle = textStyle;
		this.text = text;
	}

	public final void paint(final UiComponent component, final Graphics g, boolean focused) {
		// A component attached to the item style overrides the text style; otherwise the text
		// style is picked by focus state.
		Style style = (itemStyle.component != null) ?
				itemStyle.component.getActiveStyle() : textStyle.resolveFocus(focused);

		g.translate(x, y);
		style.paint(component, g, width, height, false);
		Font font = style.font;
		Screen.setColor(g, style.colorNormal);
		g.setFont(font);
		int dy = 0;

		// Only a single vertical flag gives an offset, and TOP, no flag or a mix of flags leaves
		// dy at 0. Example: height 30, vertical space 6 and font height 14 give 5 for VCENTER and
		// 10 for BOTTOM.
		switch (style.flags & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
			case Graphics.VCENTER:
				dy = (height - style.getVerticalSpace() - font.getHeight()) / 2;
				break;
			case Graphics.BOTTOM:
				dy = height - style.getVerticalSpace() - font.getHeight();
				break;
		}
		Screen.drawText(g, text, style.font, style.colorNormal, 0, Logger.layoutMode + dy, Graphics.TOP | Graphics.LEFT, Screen.hasClipNode(owner));

		// Undoes translate(x, y) and the insets that style.paint translated by.
		g.translate(-x - style.getLeft(), -y - style.getTop());
	}
}
