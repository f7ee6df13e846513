// Stand-in for the Nokia UI API's display-state listener: told when a Display goes to or leaves the foreground.
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;

public interface DisplayStateListener {
    void displayStateChanged(Display display, boolean active);
}
