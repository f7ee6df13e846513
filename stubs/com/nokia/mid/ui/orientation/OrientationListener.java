// Stand-in for the Nokia orientation API's OrientationListener: told when the display orientation changes.
package com.nokia.mid.ui.orientation;

public interface OrientationListener {
    void displayOrientationChanged(int orientation);
}
