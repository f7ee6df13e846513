// Stand-in for the Nokia UI API's IdleStyle: the idle screen's colours and fonts; one colour, opaque black, and MIDP's default font.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Font;

public class IdleStyle {

    public static int getIdleScreenColour(int element) {
        return 0xFF000000;
    }

    public static Font getIdleScreenFont(int element) {
        return Font.getDefaultFont();
    }
}
