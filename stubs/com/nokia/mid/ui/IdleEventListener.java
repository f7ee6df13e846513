// Stand-in for the Nokia UI API's IdleEventListener: receives idle-screen events.
package com.nokia.mid.ui;

public interface IdleEventListener {
    void eventAction(int event);
}
