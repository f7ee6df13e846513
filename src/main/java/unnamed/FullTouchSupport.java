/*
 * Supplies at most one full-touch implementation, created by reflection on the first request. When
 * loading fails, getInstance returns null on every call, so callers must check for null before
 * using the abstract methods.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class FullTouchSupport {
	private static boolean initAttempted;
	private static FullTouchSupport instance;

	// the implementation is loaded by name once; without support the instance stays null
	public static FullTouchSupport getInstance() {
		if (!FullTouchSupport.initAttempted) {
			try {
				final Class implClass = Class.forName("unnamed.FullTouchSupport2");
				FullTouchSupport.instance = (FullTouchSupport) implClass.newInstance();
			} catch (Throwable t) {
				Logger.logError("fulltouch not supported", t);
			} finally {
				// This is set even after a failure, so a missing implementation is looked up and
				// logged only once.
				FullTouchSupport.initAttempted = true;
			}
		}
		return FullTouchSupport.instance;
	}

	public abstract void setStatusZoneVisible(final Screen screen, final boolean visible);

	public abstract Integer parseColor(final String key);

	public abstract Image loadImage(final String key);

	static {
		FullTouchSupport.initAttempted = false;
		FullTouchSupport.instance = null;
	}
}
