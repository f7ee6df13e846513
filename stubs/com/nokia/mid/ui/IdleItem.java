// Stand-in for the Nokia UI API's IdleItem: an item for the phone's idle screen; keeps its commands and listeners, raises no events.
package com.nokia.mid.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class IdleItem {
    private static IdleEventListener eventListener;
    private static IdleItem current;

    private final Vector commands = new Vector();
    private IdleItemCommandListener commandListener;

    protected IdleItem() {
    }

    public static void setIdleItemEventListener(IdleEventListener listener) {
        eventListener = listener;
    }

    /**
     * Makes the item the one shown on the idle screen.
     */
    public static boolean setCurrentIdleItem(IdleItem item) {
        current = item;
        return true;
    }

    /**
     * 1 while this item is the current idle-screen item, else 0.
     */
    public int getActiveIdleItemState() {
        return current == this ? 1 : 0;
    }

    public void setIdleItemCommandListener(IdleItemCommandListener listener) {
        this.commandListener = listener;
    }

    public void addCommand(Command command) {
        if (command == null) {
            throw new NullPointerException();
        }
        if (!commands.contains(command)) {
            commands.addElement(command);
        }
    }

    public void removeCommand(Command command) {
        commands.removeElement(command);
    }

    /**
     * The stand-in idle screen takes no input.
     */
    protected int getInteractionModes() {
        return 0;
    }

    /**
     * The device would call paint later; there is no idle screen here to paint.
     */
    protected void repaint() {
    }

    protected abstract void paint(Graphics g, int width, int height);

    protected void addedToDisplay() {
    }

    protected void removedFromDisplay() {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

    protected void sizeChanged(int width, int height) {
    }

    protected boolean traverse(int direction, int viewportWidth, int viewportHeight) {
        return false;
    }

    protected void traverseOut() {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }
}
