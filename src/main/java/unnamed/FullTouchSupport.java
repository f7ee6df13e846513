package unnamed;

import javax.microedition.lcdui.Image;

public abstract class FullTouchSupport {
	private static boolean initAttempted;
	private static FullTouchSupport instance;

	// the implementation is loaded by name once; without support the instance stays null
	public static FullTouchSupport getInstance() {
		// One load attempt only; a failure is not retried and leaves null for later calls.
		if (!FullTouchSupport.initAttempted) {
			try {
				final Class t = Class.forName("unnamed.FullTouchSupport2");
				FullTouchSupport.instance = (FullTouchSupport) t.newInstance();
			} catch (Throwable t2) {
				Logger.logError("fulltouch not supported", t2);
			} finally {
				FullTouchSupport.initAttempted = true;
			}
		}
		return FullTouchSupport.instance;
	}

	public abstract void setFullTouch(final Screen p0, final boolean p1);

	public abstract Integer parseColor(final String p0);

	public abstract Image loadImage(final String p0);

	static {
		FullTouchSupport.initAttempted = false;
		FullTouchSupport.instance = null;
	}
}
