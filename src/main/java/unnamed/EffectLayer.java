package unnamed;

/**
 * Effect layer of a component: the component is drawn in a platform canvas item laid over the
 * screen rather than into the screen's own graphics.
 */
public abstract class EffectLayer {

	/**
	 * Returns null when the platform has no canvas graphics items; the component then paints as
	 * usual.
	 */
	public static EffectLayer create(UiComponent component) {
		try {
			return new ItemView(component);
		} catch (Throwable t) {
			Logger.logInfo("CanvasItem not available: " + t);
			return null;
		}
	}

	public abstract void setVisible(boolean visible);

	public abstract void updateBounds();

	public abstract void setScreen(Screen screen);
}
