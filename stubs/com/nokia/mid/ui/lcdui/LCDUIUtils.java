// Stand-in for the Nokia UI API's LCDUIUtils: display state and foreground requests over plain MIDP Display; raises no events.
package com.nokia.mid.ui.lcdui;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class LCDUIUtils {
    private static final Hashtable listeners = new Hashtable();

    /**
     * Active while the display shows something.
     */
    public static boolean isDisplayActive(Display display) {
        Displayable current = display.getCurrent();
        return current != null && current.isShown();
    }

    public static void setDisplayStateListener(Display display, DisplayStateListener listener) {
        if (listener == null) {
            listeners.remove(display);
        } else {
            listeners.put(display, listener);
        }
    }

    /**
     * Shows the displayable; with none, the application would go to the background, which MIDP's
     * Display leaves to the device. The options are the device's own and are not used here.
     */
    public static void setCurrent(Display display, Displayable displayable, Object options) {
        display.setCurrent(displayable);
    }

    public static void setCurrentNoWaitForForeground(Display display, Displayable displayable) {
        display.setCurrent(displayable);
    }
}
