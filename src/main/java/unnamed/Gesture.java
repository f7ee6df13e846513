/*
 * Creates gesture handlers by reflection: the first create call loads GestureHandler and logs any
 * failure, then each call builds a new instance attached to the listener, or returns null when
 * unavailable.
 */
package unnamed;

public abstract class Gesture {
 private static boolean loaded;
 private static Class gestureClass;
 
 public static Gesture create(GestureTarget listener) {
 	Gesture gesture;
 	if (!Gesture.loaded) {
 		try {
 			// Set before loading so a failure is logged once and not retried.
 			Gesture.loaded = true;
 			Gesture.gestureClass = Class.forName("unnamed.GestureHandler");
 			Gesture.gestureClass.newInstance();
 		} catch (Throwable t) {
 			Logger.logInfo("S40 Gesture not available: " + t);
 		}
 	}
 	
 	if (Gesture.gestureClass != null) {
 		try {
 			gesture = (Gesture)Gesture.gestureClass.newInstance();
 		} catch (Throwable t) {
 			gesture = null;
 		}
 	} else {
 		gesture = null;
 	}
 	
 	if (gesture != null) {
 		gesture.attach(listener);
 	}
 	
 	return gesture;
 }
 
 public abstract void attach(GestureTarget listener);
}
