package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Simple splash screen class
 */
public class SplashCanvas extends Canvas implements Runnable {

	/**
	 * Screen background color.
	 */
	private int bgColor = 0xffffff;

	/**
	 * Start time of the fading.
	 */
	long startTime;

	private static Class cachedClass;

	/**
	 * Simple constructor. Will set fullscreen mode where available and load resources if available.
	 * 
	 * @param loadResources if true, loads the splash image and splash properties, else loads nothing
	 */
	public SplashCanvas(boolean loadResources) {
		// fullscreen
		String isFs = ((MIDlet)Suite.instance.getClient()).getAppProperty("fullscreen");
		// Full screen is on unless the "fullscreen" property is exactly "false".
		super.setFullScreenMode(!"false".equals(isFs));
		if (loadResources) {
			try { // theme splash
				// The theme image is tried first; if both loads fail, splash stays null and only
				// the background is drawn.
				splash = Image.createImage("/t/theme/res/splash.png");
			} catch (Throwable t) {
				try { // default splash
					splash = Image.createImage("/splash.png");
				} catch (Throwable tt) {
					// nothing to do
				}
			}

			Hashtable p = null;
			p = MiscUtils.readProperties((cachedClass == null ? (cachedClass = classForName("unnamed.SplashCanvas")) : cachedClass)
					.getResourceAsStream("/t/theme/res/splash.properties"), true);
			// The default properties are read only when the theme file yields null.
			if (p == null) {
				p = MiscUtils.readProperties((cachedClass == null ? (cachedClass = classForName("unnamed.SplashCanvas")) : cachedClass)
						.getResourceAsStream("/splash.properties"), true);
			}

			if (p != null) {
				// Fading is on only when "fade" equals "true", ignoring case.
				fade = Boolean.TRUE.toString().equalsIgnoreCase((String)p.get("fade"));

				String bc = (String)p.get("bgcolor");
				if (bc != null) {
					try {
						// bgcolor is read as hex, e.g. "ff0000" gives 0xff0000; unparsable values
						// keep white.
						this.bgColor = Integer.parseInt(bc, 16);
					} catch (Throwable t) {
						// pass
					}
				}
			}
		}
	}

	/**
	 * Ignore all keystrokes.
	 * @param keyCode - presumed key code
	 */
	protected void keyPressed(int keyCode) {
		/* ignore */
	}

	/**
	 * Ignore all pointer touches.
	 * @param x presumed X-coordinate
	 * @param y presumed Y-coordinate
	 */
	protected void pointerPressed(int x, int y) {
		/* ignore */
	}

	/**
	 * Paint screen elements (background and image)
	 * @param g
	 */
	protected void paint(Graphics g) {
		final int w = super.getWidth();
		final int h = super.getHeight();

		g.setColor(this.bgColor);
		g.fillRect(0, 0, w, h);

		if (splash != null) {
			// center image
			final int x = (w - splash.getWidth()) / 2;
			final int y = (h - splash.getHeight()) / 2;

			g.drawImage(splash, x, y, Graphics.TOP | Graphics.LEFT);

			if (this.fadeBuffer != null) {
				// fade
				final int dt = (int)(System.currentTimeMillis() - this.startTime);
				if (dt <= 1000) { // XXX Fading interval (1 s)
					// Alpha falls linearly from 255 at dt=0 to 0 at 1000 ms, e.g. dt=250 gives
					// 191.
					final int ratio = 255 * (1000 - dt) / 1000; // XXX fading interval
					// This assumes bgColor has no alpha bits, otherwise they mix with the ratio.
					final int color = (ratio << 24) | this.bgColor;
					for (int i = this.fadeBuffer.length - 1; i >= 0; i--) {
						this.fadeBuffer[i] = color;
					}
					// The buffer must hold at least splash width times height entries.
					g.drawRGB(this.fadeBuffer, 0, splash.getWidth(), x, y, splash.getWidth(), splash.getHeight(), true);
				} else {
					// Dropping the buffer after 1 s stops any further fading.
					this.fadeBuffer = null;
				}
			}
		}
	}

	/**
	 * Controls timing of fading. Each 100 ms, screen will be repainted. 
	 * Also, at the 1s time the painting will stop.
	 */
	public void run() {
		while (true) {
			repaint();
			// The loop ends once more than 1 s has passed since startTime, giving about ten
			// repaints.
			if (System.currentTimeMillis() - this.startTime > 1000) { // XXX Fading interval
				break;
			}

			try {
				Thread.sleep(100);
			} catch (Throwable t) {
			}
		}
	}

	private static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	Image splash = null;

	boolean fade = false;

	int[] fadeBuffer;
}
