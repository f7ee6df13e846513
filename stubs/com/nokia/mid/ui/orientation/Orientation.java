// Stand-in for the Nokia orientation API's Orientation: keeps the app orientation and the listeners; the display never turns, so no events are raised.
package com.nokia.mid.ui.orientation;

import java.util.Vector;

public class Orientation {
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    private static int appOrientation = ORIENTATION_PORTRAIT;
    private static final Vector listeners = new Vector();

    /**
     * The display shows the app in the orientation it asked for.
     */
    public static int getDisplayOrientation() {
        return appOrientation;
    }

    public static int getAppOrientation() {
        return appOrientation;
    }

    public static void setAppOrientation(int orientation) {
        if (orientation != ORIENTATION_PORTRAIT && orientation != ORIENTATION_LANDSCAPE) {
            throw new IllegalArgumentException("orientation " + orientation);
        }
        appOrientation = orientation;
    }

    public static void addOrientationListener(OrientationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public static void removeOrientationListener(OrientationListener listener) {
        listeners.removeElement(listener);
    }
}
