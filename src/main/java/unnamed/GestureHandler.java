/*
 * Registers a target with the gesture API and turns each incoming gesture event into calls to
 * target.onEvent. An event type may combine several bits. gestureAction tests them in the order of
 * gestureMasks and sends one call per set bit. Every call carries the same reused GestureData
 * object, refilled for that bit. Fields a gesture does not set keep the values from an earlier
 * event.
 */
package unnamed;

import com.nokia.mid.ui.gestures.GestureEvent;
import com.nokia.mid.ui.gestures.GestureInteractiveZone;
import com.nokia.mid.ui.gestures.GestureListener;
import com.nokia.mid.ui.gestures.GestureRegistrationManager;

public class GestureHandler extends Gesture implements GestureListener {
    private GestureTarget target;
    /**
     * One object is shared by all calls, so a target that keeps it sees later changes.
     */
    private GestureData gestureData = new GestureData(this);
    // each gesture type in an event is dispatched on its own
    private int[] gestureMasks = {16, 4, 8, 1, 2, 32};

    public final void attach(GestureTarget gestureTarget) {
        target = gestureTarget;

        // 63 is 1+2+4+8+16+32, the same six bits listed in gestureMasks.
        GestureInteractiveZone zone = new GestureInteractiveZone(63);
        try {
            // The listener is set only when register returns true. A thrown exception is logged
            // and leaves the target unregistered.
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
            for( int i = 0; i < gestureMasks.length; i++) {
                int gesture;
                // For example, type 5 (4|1) sends the 4 event first with drag fields filled, then
                // the 1 event with those drag values still in place.
                if((gesture = (gestures & gestureMasks[i])) != 0) {
                    int startX = event.getStartX();
                    int startY = event.getStartY();
                    gestureData.type = gesture;
                    gestureData.startX = startX;
                    gestureData.startY = startY;

                    switch (gesture) {
                        // Only this bit reads the flick direction and speeds.
                        case 16: {
                            gestureData.flickDirection = event.getFlickDirection();
                            gestureData.flickSpeed = event.getFlickSpeed();
                            gestureData.flickSpeedX = event.getFlickSpeedX();
                            gestureData.flickSpeedY = event.getFlickSpeedY();
                            target.onEvent(gestureData);
                            break;
                        }
                        case 4:
                        // Bits 4 and 8 both copy the drag distances.
                        case 8: {
                            gestureData.dragX = event.getDragDistanceX();
                            gestureData.dragY = event.getDragDistanceY();
                            target.onEvent(gestureData);
                            break;
                        }
                        case 1:
                        case 2:
                        case 32:
                            target.onEvent(gestureData);
                            break;
                        default:
                            Logger.logLine("unknown gesture event " + gesture);
                    }

                }
            }
        }
        catch(Exception e) {
            // An exception here ends the loop, so any bits not yet sent are dropped.
            Logger.logError("gesture event " + e, e);
        }
    }
}
