package unnamed;

/**
 * The effect layer over a platform CanvasGraphicsItem: CanvasPainter paints paintTarget with
 * owner as its screen and clears owner afterwards.
 */
final class ItemView extends EffectLayer {
	final UiComponent paintTarget;
	Screen owner;
	private final CanvasPainter painter;

	ItemView(UiComponent paintTarget) {
		this.paintTarget = paintTarget;
		// Starts at the component's size; updateBounds resizes it later.
		this.painter = new CanvasPainter(this, paintTarget.bounds.width, paintTarget.bounds.height);
		this.painter.setParent(Screen.getInstance().getCanvas());
	}

	public final void setVisible(boolean visible) {
		painter.setVisible(visible);
	}

	/**
	 * Moves the layer to the component's current place and size on the screen.
	 */
	public final void updateBounds() {
		Rect content = Screen.getContentBounds();
		Rect bounds = Screen.getAbsoluteBounds(paintTarget);
		// The painter is resized only when the bounds differ.
		if (bounds.width != painter.getWidth() || bounds.height != painter.getHeight()) {
			painter.setSize(bounds.width, bounds.height);
		}
		// Absolute bounds are relative to the content area, so the content origin is added.
		painter.setPosition(content.x + bounds.x, content.y + bounds.y);
	}

	/**
	 * Shows the layer and asks the platform to paint it for the given screen.
	 */
	public final void setScreen(Screen screen) {
		// owner is set before repaint so the paint sees this screen.
		owner = screen;
		painter.setVisible(true);
		painter.repaint();
	}
}
