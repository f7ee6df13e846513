// Stand-in for the Nokia gestures API's GestureInteractiveZone: an area and the gesture types it takes.
package com.nokia.mid.ui.gestures;

public class GestureInteractiveZone {
    private final int gestures;

    public GestureInteractiveZone(int gestures) {
        this.gestures = gestures;
    }
}
