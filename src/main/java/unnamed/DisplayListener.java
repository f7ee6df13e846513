package unnamed;

import javax.microedition.lcdui.Display;

import com.nokia.mid.ui.lcdui.DisplayStateListener;

/**
 * Passes the device's display state to a ForegroundDisplay: coming to the foreground reaches its
 * state listener as onShow, leaving it as onHide.
 */
final class DisplayListener implements DisplayStateListener {

    private final ForegroundDisplay controller;

    DisplayListener(ForegroundDisplay controller) {
        this.controller = controller;
    }

    public final void displayStateChanged(Display display, boolean active) {
        // Set before the listener runs, so onShow and onHide see the new state.
        controller.active = active;
        if (active) {
            // Becoming active clears the request. Becoming inactive leaves it as it was.
            controller.foregroundRequested = false;
        }
        StateListener listener = controller.listener;
        if (listener != null) {
            if (active) {
                listener.onShow();
            } else {
                listener.onHide();
            }
        }
    }
}
