// Stand-in for the Nokia gestures API's GestureListener: receives gestures in a registered zone.
package com.nokia.mid.ui.gestures;

public interface GestureListener {
    void gestureAction(Object container, GestureInteractiveZone zone, GestureEvent event);
}
