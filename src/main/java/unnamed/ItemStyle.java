/*
 * Styled text unit for HyperText; a non-null tag also creates a UiComponent carrying it, and the
 * other fields hold HyperText's layout state.
 */
package unnamed;

public final class ItemStyle {
	public Style style;
	public String text;
	public UiComponent component;
	public TextItem firstRun;
	public boolean broken;
	public int breakIndex;

	public ItemStyle (Style style, String text, Object tag) {
		this.style = style;
		this.text = text;
		if (tag != null) {
			this.component = new UiComponent (this.style);
			this.component.flags = 515;
			this.component.tag = tag;
			this.component.actionKey = -5;
		}
	}
}
