/*
 * Adapts a device canvas to its owning Screen. Key presses, releases and repeats reach the Screen
 * as action codes 1, 2 and 3, and pointer press, drag and release as 1, 3 and 2. Paint, show and
 * size changes are passed straight through. Gestures arrive through onEvent, are shifted into
 * content-rect coordinates, and go to the Screen's gesture handler before any fallback pointer
 * action.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class CanvasHost extends Canvas implements GestureTarget {
	private final Screen owner;

	public CanvasHost (Screen owner) {
		this.owner = owner;
	}

	protected final void keyPressed (int keyCode) {
		this.owner.onKeyAction (1, keyCode);
	}
	protected final void keyReleased (int keyCode) {
		this.owner.onKeyAction (2, keyCode);
	}
	protected final void keyRepeated (int keyCode) {
		this.owner.onKeyAction (3, keyCode);
	}

	protected final void pointerPressed(int x, int y) {
		Screen.handlePointerEvent (this.owner, 1, x, y);
		Screen.pressAt (this.owner, x, y);
		// With a highlight delay under 40, a press counts as a hold at once: action 6 goes out at
		// the press start relative to the content rect, and the hold time is stamped.
		if (Screen.getHighlightDelay() < 40) {
			Screen.markHolding (this.owner, 8);
			Screen.pointerActionStatic (this.owner, 6, Screen.getPressStartX (this.owner) - Screen.getContentRect().x, Screen.getPressStartY (this.owner) - Screen.getContentRect().y);
			Screen.setLastHoldTime (this.owner, Screen.getElapsedMillis());
		}
	}

	protected final void pointerDragged(int x, int y) {
		Screen.handlePointerEvent (this.owner, 3, x, y);
		Screen.handleHold (this.owner, x, y);
	}

	protected final void pointerReleased(int x, int y) {
		Screen.handlePointerEvent (this.owner, 2, x, y);
		this.owner.cancelPress();
	}

	public final void paint (Graphics graphics) {
		this.owner.onPaint (graphics);
	}

	public final void showNotify () {
		this.owner.refresh();
	}

	public final void sizeChanged (int width, int height) {
		Logger.logInfo ("sizeChanged: " + width + "x" + height);
		this.owner.onSizeChanged (width, height);
	}

	public final void hideNotify () {
	}

	public final void onEvent(GestureData event) {
		int type = event.type;
		// Rewrites the event in place, so the gesture handler and both fallbacks see
		// content-relative coordinates.
		event.startX -= (Screen.getContentRect().x);
		event.startY -= (Screen.getContentRect().y);
		int eventX = event.startX;
		int eventY = event.startY;
		if (Screen.gestureActionStatic(this.owner, event)) {
			return;
		}
		// Reached only when the gesture handler declines; types other than 1 and 2 are dropped.
		switch (type) {
			case 1:
				Screen.pointerActionStatic(this.owner, 4, eventX, eventY);
				return;
			case 2:
				Screen.startPressStatic(this.owner, eventX, eventY);
				break;
		}
	}
}
