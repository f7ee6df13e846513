// Stand-in for the Nokia gestures API's GestureRegistrationManager: keeps zones and listeners per container; recognises no gestures itself.
package com.nokia.mid.ui.gestures;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Any non-null object is accepted as a container here, whereas the device API takes only a Canvas
 * or CustomItem.
 */
public class GestureRegistrationManager {
    private static final Hashtable zones = new Hashtable();
    private static final Hashtable listeners = new Hashtable();

    public static synchronized boolean register(Object container, GestureInteractiveZone zone) {
        if (container == null || zone == null) {
            throw new IllegalArgumentException();
        }
        Vector own = (Vector) zones.get(container);
        if (own == null) {
            own = new Vector();
            zones.put(container, own);
        }
        if (!own.contains(zone)) {
            own.addElement(zone);
        }
        return true;
    }

    public static synchronized void setListener(Object container, GestureListener listener) {
        if (container == null) {
            throw new IllegalArgumentException();
        }
        if (listener == null) {
            listeners.remove(container);
        } else {
            listeners.put(container, listener);
        }
    }
}
