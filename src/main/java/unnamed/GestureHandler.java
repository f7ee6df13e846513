package unnamed;

import com.nokia.mid.ui.gestures.GestureEvent;
import com.nokia.mid.ui.gestures.GestureInteractiveZone;
import com.nokia.mid.ui.gestures.GestureListener;
import com.nokia.mid.ui.gestures.GestureRegistrationManager;

/**
 * Bridges platform gestures to the app listener, reusing one event object for every dispatch.
 */
public class GestureHandler extends Gesture implements GestureListener {
    private GestureListener2 target;
    private GestureData gestureData = new GestureData(this);
    // each gesture type in an event is dispatched on its own
    private int[] gestureMasks = {16, 4, 8, 1, 2, 32};

    public final void attach(GestureListener2 gestureTarget) {
        target = gestureTarget;

        // Zone mask 63 covers all six gesture bits listed in gestureMasks.
        GestureInteractiveZone zone = new GestureInteractiveZone(63);
        try {
            // The listener is set only if registration succeeds; a failure is logged and attach
            // just returns.
            if(GestureRegistrationManager.register(gestureTarget, zone)) {
                Logger.logMessage("gesture registered");
                GestureRegistrationManager.setListener(gestureTarget, this);
                Logger.logMessage("gesture listener set");
            }
        }
        catch(Exception e) {
            Logger.logError("gesture registration failed " + e, e);
        }

    }

    public void gestureAction(Object container, GestureInteractiveZone hitZone, GestureEvent event) {
        try {
            int  gestures = event.getType();
            // Mask order sets dispatch order: flick first, then the drag pair, then the rest.
            for( int i = 0; i < gestureMasks.length; i++) {
                int gesture;
                if((gesture = (gestures & gestureMasks[i])) != 0) {
                    GestureEvent gestureEvent = event;
                    int gestureType = gesture;
                    GestureHandler handler = this;
                    int startX = gestureEvent.getStartX();
                    int startY = gestureEvent.getStartY();
                    // Shared event fields are overwritten each time, so fields from an earlier
                    // gesture, such as flick speed, may remain set.
                    handler.gestureData.type = gestureType;
                    handler.gestureData.startX = startX;
                    handler.gestureData.startY = startY;

                    switch (gestureType) {
                        case 16: {
                            handler.gestureData.flickDirection = gestureEvent.getFlickDirection();
                            handler.gestureData.flickSpeed = gestureEvent.getFlickSpeed();
                            handler.gestureData.flickSpeedX = gestureEvent.getFlickSpeedX();
                            handler.gestureData.flickSpeedY = gestureEvent.getFlickSpeedY();
                            handler.target.onEvent(handler.gestureData);
                            break;
                        }
                        case 4:
                        case 8: {
                            handler.gestureData.dragX = gestureEvent.getDragDistanceX();
                            handler.gestureData.dragY = gestureEvent.getDragDistanceY();
                            handler.target.onEvent(handler.gestureData);
                            break;
                        }
                        case 1:
                        case 2:
                        case 32:
                            handler.target.onEvent(handler.gestureData);
                            break;
                        default:
                            Logger.logLine("unknown gesture event " + gestureType);
                    }

                }
            }
        }
        catch(Exception e) {
            Logger.logError("gesture event " + e, e);
        }
    }
}
