/*
 * Switches the display's current screen through the platform's LCDUIUtils calls: it reads whether
 * the display is active, registers a DisplayListener at construction, clears the screen on hide,
 * and on show sets foregroundRequested before setting the screen without waiting for foreground.
 */
package unnamed;

import com.nokia.mid.ui.lcdui.LCDUIUtils;

import javax.microedition.lcdui.Displayable;

/**
 * Handles initial requests for foreground
 */
public class ForegroundDisplay extends ScreenController {
	protected boolean foregroundRequested = false;


	public ForegroundDisplay() {
		active = LCDUIUtils.isDisplayActive(display);
		
		try {
			Class.forName("com.nokia.mid.ui.lcdui.LCDUIUtils");
			LCDUIUtils.setDisplayStateListener(display, new DisplayListener(this));
		} catch (Throwable t) {
			Logger.logInfo("Could not register display listener: " + t.getMessage());
		}
	}

	public final boolean allowsBackground() {return true;}
	
	public final boolean isActive() {
		// Re-reads the display state on every query and caches it in active, rather than relying
		// on the value taken at construction.
		active = LCDUIUtils.isDisplayActive(display);
		return active;
	}

	public final void hide() {
		LCDUIUtils.setCurrent(display, null, null);
		currentScreen = null;
	}
	
	public final void show(Displayable screen) {
		try {
			foregroundRequested = true;
			LCDUIUtils.setCurrentNoWaitForForeground(display, screen);
		} catch (Throwable t) {
			Logger.logError("requestForeground: " + t, t);
		}
	}
}
