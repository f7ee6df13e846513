package unnamed;

import javax.microedition.lcdui.Display;

/**
 * The device's lights (service 21). MIDP reaches only the display backlight: a level above 0
 * keeps it lit, 0 turns it off.
 */
public class LightControl {

	/**
	 * The light index is ignored; only whether level is above 0 matters.
	 */
	public void setLevel(int light, int level) {
		Suite suite = Suite.instance;
		Display display = suite != null ? suite.getDisplay() : null;
		if (display != null) {
			// MIDP reads the argument as milliseconds, so Integer.MAX_VALUE keeps the light on as
			// long as it can, and 0 stops it.
			display.flashBacklight(level > 0 ? Integer.MAX_VALUE : 0);
		}
	}
}
