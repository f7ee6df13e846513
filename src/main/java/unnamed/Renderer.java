package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The program's item on the phone's idle screen (an IdleItem): its commands, colours, fonts and
 * highlight. create loads the implementation, RendererImpl, by name.
 */
public abstract class Renderer {

	public abstract void init(QueuedTask eventListener, QueuedTask paintListener);

	public abstract void repaint();

	public abstract void drawHighlight(Graphics g, int x, int y, int width, int height, int flags);

	public abstract void setLabel(int index, String label);

	public abstract int getInteractionModes();

	public abstract int getActiveState();

	public abstract int getColour(int element);

	public abstract Font getFont(int element);


	/**
	 * Loads the class RendererImpl by name; any failure, including a missing class or a failed init,
	 * returns null, so callers must handle null.
	 */
	public static final Renderer create(QueuedTask eventListener, QueuedTask paintListener) {
		Renderer renderer = null;
		try {
			Class clazz = Class.forName("unnamed.RendererImpl");
			if (clazz != null) {
				renderer = (Renderer) clazz.newInstance();
				renderer.init(eventListener, paintListener);
			}
		} catch (Throwable e) {
			renderer = null;
		}
		return renderer;
	}

}
