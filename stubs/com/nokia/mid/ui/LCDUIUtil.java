// Stand-in for the Nokia UI API's LCDUIUtil: keeps the traits set on LCDUI objects.
package com.nokia.mid.ui;

import java.util.Hashtable;

public class LCDUIUtil {
    private static final Hashtable traits = new Hashtable();

    public static void setObjectTrait(Object object, String trait, Object value) {
        if (object == null || trait == null) {
            throw new NullPointerException();
        }
        synchronized (traits) {
            Hashtable own = (Hashtable) traits.get(object);
            if (own == null) {
                own = new Hashtable();
                traits.put(object, own);
            }
            if (value == null) {
                own.remove(trait);
            } else {
                own.put(trait, value);
            }
        }
    }

    /**
     * The status zone shown over a Canvas: kept as its status-zone trait.
     */
    public static void setStatusZoneVisibility(Object canvas, Boolean visible) {
        setObjectTrait(canvas, "nokia.ui.canvas.status_zone", visible);
    }
}
