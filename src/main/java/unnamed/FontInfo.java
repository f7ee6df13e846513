/*
 * Groups a font with its ascent, descent and height values.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontInfo {

	Font font;
	int ascent;
	int descent;
	int height;

}
