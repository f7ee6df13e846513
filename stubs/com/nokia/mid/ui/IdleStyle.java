// Stand-in for the Nokia UI API's IdleStyle: the idle screen's colours and fonts, taken from the MIDP defaults.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Font;

public class IdleStyle {

    /**
     * The stand-in idle screen uses one colour for every element: opaque black.
     */
    public static int getIdleScreenColour(int element) {
        return 0xFF000000;
    }

    public static Font getIdleScreenFont(int element) {
        return Font.getDefaultFont();
    }
}
