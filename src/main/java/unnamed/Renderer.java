package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Renderer {

	public abstract void init(QueuedTask first, QueuedTask second);

	public abstract void reset();

	public abstract void draw(Graphics g, int x, int y, int width, int bottomLimit, int originEdgeX);

	public abstract void setLabel(int index, String s);

	public abstract int getWidth();

	public abstract int getCount();

	public abstract int measure(int flags);

	public abstract Font getFont(int flags);


	/**
	 * Loads the class RendererImpl by name; any failure, including a missing class or a failed init,
	 * returns null, so callers must handle null.
	 */
	public static final Renderer create(QueuedTask first, QueuedTask second) {
		Renderer renderer = null;
		try {
			Class clazz = Class.forName("unnamed.RendererImpl");
			if (clazz != null) {
				renderer = (Renderer) clazz.newInstance();
				renderer.init(first, second);
			}
		} catch (Throwable e) {
			renderer = null;
		}
		return renderer;
	}

}
