/*
 * Tracks the display orientation through the Nokia orientation API while the suite runs, and
 * exposes it as a negative code through getAsInt. The constructor throws a RuntimeException when
 * the version property or the Orientation class is missing, so creating the service is also the
 * support check. onStart reads the current orientation and registers the listener; onFinish
 * removes it and resets the stored value to 0.
 */
package unnamed;

import com.nokia.mid.ui.orientation.Orientation;
import com.nokia.mid.ui.orientation.OrientationListener;

public class OrientationHandler implements SuiteService, IntSupplier, OrientationListener {
	private int orientation;

	public OrientationHandler() {
		final String support = System.getProperty("com.nokia.mid.ui.orientation.version");
		if (support == null) {
			throw new RuntimeException("Orientation version not supported");
		}
		Logger.logMessage(new StringBuffer().append("orientation version ").append(support).toString());
		try {
			Class.forName("com.nokia.mid.ui.orientation.Orientation");
		} catch (Throwable t) {
			throw new RuntimeException("Orientation class not supported");
		}
		Logger.logMessage("orientation api supported");
	}

	public final void onCreate(final Suite midlet) {
	}

	public final void onStart(final Suite midlet) {
		this.orientation = Orientation.getDisplayOrientation();
		Orientation.getAppOrientation();
		Orientation.addOrientationListener(this);
	}

	public final void onFinish(final Suite midlet) {
		Orientation.removeOrientationListener(this);
		this.orientation = 0;
	}

	public final void onUpdate(final Suite midlet) {
	}

	public final boolean supports(final String name) {
		return "orientation".equals(name);
	}

	// converts the Orientation constant into the application's negative code
	public final int getAsInt() {
		// The result is -9 minus the stored constant, so the value 0 left by onFinish yields -9.
		return -10 - this.orientation + 1;
	}

	public void displayOrientationChanged(final int orient) {
		Logger.logMessage(new StringBuffer().append("orintation changed to ").append(orient).toString());
		this.orientation = orient;
		// Orient 1 gives -10 and orient 2 gives -11; only these make the app orientation follow
		// the display, since -10 - oldConstant + 1 maps them back to 1 and 2. Every other value
		// only triggers a repaint.
		final int oldConstant = -10 - orient + 1;
		if (oldConstant == -10 || oldConstant == -11) {
			try {
				Orientation.setAppOrientation(-10 - oldConstant + 1);
			} catch (Throwable t) {
				Logger.logError(new StringBuffer().append("setAppOrientation throws ").append(t).toString(), t);
			}
		} else {
			Suite.instance.getScreenManager().requestRepaint();
		}
	}
}
