/*
 * Drives three device-bound pieces through the same calls the phone would make: the suite adds
 * service 22 only when the orientation version property is set, Renderer.create returns a labelled
 * item in active mode, and a gesture listener turns one combined event into separate callbacks.
 * The tests use system properties and the shared emulator, so each sets what it needs before the
 * object is made.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.nokia.mid.ui.gestures.GestureEvent;
import com.nokia.mid.ui.gestures.GestureInteractiveZone;
import com.nokia.mid.ui.gestures.GestureListener;
import com.nokia.mid.ui.orientation.Orientation;

/** The device-bound UI parts as the program joins them: orientation (service 22), gestures, the idle-screen item. */
public class DeviceUiTest {

    @Test
    public void orientationServiceGivesTheScreenItsCodeAndFollowsTurns() {
        Suite suite = new Suite();
        // Cleared first because system properties outlive a test; a value left by another test
        // would make the service appear.
        System.clearProperty("com.nokia.mid.ui.orientation.version");
        assertFalse("no orientation API: the service is left out", suite.addInstanceOfClass(2, 22));
        assertNull(suite.getService(22));

        System.setProperty("com.nokia.mid.ui.orientation.version", "1.0");
        assertTrue(suite.addInstanceOfClass(2, 22));
        IntSupplier service = (IntSupplier) suite.getService(22);
        assertTrue(service instanceof OrientationHandler);
        OrientationHandler handler = (OrientationHandler) service;
        handler.onStart(suite);
        // After onStart the supplier reports -10; the turn to orientation 2 changes it to -11 and
        // sets the app orientation to match.
        assertEquals(-10, service.getAsInt());
        handler.displayOrientationChanged(2);
        assertEquals(-11, service.getAsInt());
        assertEquals(2, Orientation.getAppOrientation());
    }

    @Test
    public void idleItemKeepsOneCommandPerLabelBecomesCurrentAndMayBeDropped() {
        Emulator.start();
        new Suite();
        // Set before Renderer.create, whose result the next assertion expects to be the
        // idle-screen implementation.
        System.setProperty("com.nokia.mid.midlet.mode", "active");
        Renderer renderer = Renderer.create(null, null);
        assertTrue(renderer instanceof RendererImpl);
        RendererImpl idle = (RendererImpl) renderer;

        idle.setLabel(1, "Open");
        idle.setLabel(1, "Close");
        // Commands are kept per id, so setting id 1 again replaces the command instead of adding a
        // second.
        assertEquals(1, RendererImpl.getCommands(idle).size());
        assertEquals("Close", ((Command) RendererImpl.getCommands(idle).get(new Integer(1))).getLabel());

        assertEquals(0, idle.getActiveState());
        idle.eventAction(0);
        assertEquals(1, idle.getActiveState());

        idle.eventAction(1); // the phone drops the item
        // The state is checked only after a repaint that follows the drop.
        idle.repaint();
        assertEquals(0, idle.getActiveState());
    }

    @Test
    public void gestureSplitsFlickAndDragIntoTheFieldsTheViewsRead() {
        final List<String> seen = new ArrayList<String>();
        Gesture gesture = Gesture.create(new GestureTarget() {
            public void onEvent(GestureData e) {
                seen.add(e.type + "@" + e.startX + "," + e.startY + " drag " + e.dragX + ","
                        + e.dragY + " flick " + e.flickSpeedX + "," + e.flickSpeedY);
            }
        });
        assertTrue(gesture instanceof GestureHandler);
        ((GestureListener) gesture).gestureAction(null, new GestureInteractiveZone(63), new GestureEvent() {
            // Bits 16 and 4 together: the target receives two events, 16 first with its drag
            // zeroed, then 4 with the drag distances, both with the same start point and flick
            // speeds.
            public int getType() { return 16 | 4; }
            public int getStartX() { return 10; }
            public int getStartY() { return 20; }
            public int getDragDistanceX() { return 3; }
            public int getDragDistanceY() { return -4; }
            public float getFlickDirection() { return 0f; }
            public int getFlickSpeed() { return 500; }
            public int getFlickSpeedX() { return 300; }
            public int getFlickSpeedY() { return -400; }
        });
        assertEquals("16@10,20 drag 0,0 flick 300,-400", seen.get(0));
        assertEquals("4@10,20 drag 3,-4 flick 300,-400", seen.get(1));
    }
}
