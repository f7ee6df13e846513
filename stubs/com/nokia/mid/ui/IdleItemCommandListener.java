// Stand-in for the Nokia UI API's IdleItemCommandListener: receives commands chosen on an idle-screen item.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Command;

public interface IdleItemCommandListener {
    void commandAction(Command command, IdleItem item);
}
