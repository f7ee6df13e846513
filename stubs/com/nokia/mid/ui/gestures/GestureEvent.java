// Stand-in for the Nokia gestures API's GestureEvent: the data of one recognised gesture.
package com.nokia.mid.ui.gestures;

public interface GestureEvent {
    int getType();

    int getStartX();

    int getStartY();

    int getDragDistanceX();

    int getDragDistanceY();

    float getFlickDirection();

    int getFlickSpeed();

    int getFlickSpeedX();

    int getFlickSpeedY();
}
