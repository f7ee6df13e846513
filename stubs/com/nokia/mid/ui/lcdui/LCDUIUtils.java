// Stand-in for the Nokia UI API's LCDUIUtils: display state and foreground requests over plain MIDP Display; tells the registered listener, on the display's event thread, when the MIDlet leaves the foreground and when it comes back.
package com.nokia.mid.ui.lcdui;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class LCDUIUtils {
    private static final Hashtable listeners = new Hashtable();
    /** Displays whose MIDlet asked to go to the background. */
    private static final Hashtable background = new Hashtable();

    /**
     * A MIDlet starts in the foreground, leaves it when it asks to show nothing and comes back
     * when it shows something.
     */
    public static boolean isDisplayActive(Display display) {
        return !background.containsKey(display);
    }

    public static void setDisplayStateListener(Display display, DisplayStateListener listener) {
        if (listener == null) {
            listeners.remove(display);
        } else {
            listeners.put(display, listener);
        }
    }

    /**
     * Shows the displayable; with none, the application goes to the background. The options are
     * the device's own and are not used here.
     */
    public static void setCurrent(Display display, Displayable displayable, Object options) {
        setActive(display, displayable != null);
        display.setCurrent(displayable);
    }

    public static void setCurrentNoWaitForForeground(Display display, Displayable displayable) {
        setActive(display, displayable != null);
        display.setCurrent(displayable);
    }

    /**
     * As the platform does, a change of state reaches the listener later, in order, on the
     * display's event thread, not in the caller's.
     */
    private static void setActive(final Display display, final boolean active) {
        if (isDisplayActive(display) == active) {
            return;
        }
        if (active) {
            background.remove(display);
        } else {
            background.put(display, display);
        }
        final DisplayStateListener listener = (DisplayStateListener) listeners.get(display);
        if (listener != null) {
            display.callSerially(new Runnable() {
                public void run() {
                    listener.displayStateChanged(display, active);
                }
            });
        }
    }
}
