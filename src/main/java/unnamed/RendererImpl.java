/*
 * Connects script callbacks to the device idle-screen item. init stores the event and paint
 * callbacks, registers this object as the IdleItem event listener and creates an IdleEventItem
 * only when the midlet mode property is "active". Labels are kept as Commands keyed by index so
 * createIdleItem can reapply them whenever the item is rebuilt.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.IdleEventListener;
import com.nokia.mid.ui.IdleItem;
import com.nokia.mid.ui.IdleStyle;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RendererImpl extends Renderer implements IdleEventListener {

    /**
     * Placeholder command shown only while no labels have been set.
     */
    private static final Command placeholderCommand = new Command("", Command.SCREEN, 0);
    private ModuleManager pool;
    private IdleEventItem idleItem;
    private QueuedTask eventListener;
    private QueuedTask paintListener;
    /**
     * Last value from queryInteractionModes; it is kept after the item is dropped, so
     * getInteractionModes still returns it.
     */
    private int interactionModes = 0;
    /**
     * Null until the first setLabel; while null, the placeholder command stands in for labels.
     */
    private Hashtable commands;

    public final void init(final QueuedTask eventListener, final QueuedTask paintListener) {
        Logger.logInfo("S40IdleItemImpl.init");

        // Fields are assigned before the listener is registered, so any event arriving afterwards
        // finds them set.
        pool = Suite.instance.getModuleManager();

        this.eventListener = eventListener;
        this.paintListener = paintListener;

        // receive idle item events
        IdleItem.setIdleItemEventListener(this);
        createIdleItem();
    }

    /**
     * Passes the event type in slot 1 and data in slot 2, then reads the result from slot 0;
     * returns Value.NULL when the listener can't run.
     */
    private Value invokeHandler(int eventType, Value data) {
        Value result = Value.NULL;

        QueuedTask listener = this.eventListener;
        if (StackInterpreter.canRun(listener)) {
            StackInterpreter inv = pool.obtainInterpreter();
            try {
                inv.setInt(1, eventType);
                inv.setObject(2, data);
                inv.execute(listener);

                result = (Value) inv.getObject(0);
            } finally {
                // Releasing in finally returns the interpreter to the pool even when the script
                // throws.
                pool.releaseInterpreter(inv);
            }
        }

        return result;
    }

    // idempotently create idle item (if it does not yet exist)
    private void createIdleItem() {
        if (idleItem != null) {
            return;
        }

        // only active midlets create the idle item
        final String mode = System.getProperty("com.nokia.mid.midlet.mode");
        Logger.logInfo("createIdleItem, mode=" + mode);
        // With the property absent, mode is null and equalsIgnoreCase returns false, so no item is
        // created.
        if (!"active".equalsIgnoreCase(mode)) {
            return;    
        }

        Logger.logInfo("Creating IdleItem, mem=" + Logger.getUsedMemory(true));
        idleItem = new IdleEventItem(this);

        interactionModes = idleItem.queryInteractionModes();

        Logger.logInfo("Created IdleItem, mem=" + Logger.getUsedMemory(true));
        // Rebuilds the command set: the placeholder if no label exists yet, otherwise every stored
        // label, in Hashtable enumeration order rather than index order.
        if (commands == null) {
            idleItem.addCommand(placeholderCommand);
        } else {
            Enumeration enumeration = commands.keys();
            while (enumeration.hasMoreElements()) {
                Integer n = (Integer) enumeration.nextElement();
                Command command = (Command) commands.get(n);

                idleItem.addCommand(command);
            }
        }
    }

    public final void repaint() {
        if (idleItem != null) {
            idleItem.requestRepaint();
        }
    }

    public final void drawHighlight(final Graphics graphics, final int x, final int y, int width, int height, final int flags) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);       
        directGraphics.drawHighlight(x, y, width, height, flags);
    }

    public final void setLabel(final int index, final String label) {
        if (commands == null) {
            commands = new Hashtable();
            if (idleItem != null) {
                idleItem.removeCommand(placeholderCommand);
            }
        }

        Integer n = new Integer(index);
        Command command = new Command(label, Command.SCREEN, 0);
        // put returns the command previously stored at this index, which is taken off the item
        // before the new one is added, so setLabel(1, "Menu") then setLabel(1, "Back") leaves only
        // "Back". Without an item, the label is only stored for createIdleItem.
        final Command prev = (Command) commands.put(n, command);
        if (idleItem != null) {
            if (prev != null) {
                idleItem.removeCommand(prev);
            }

            idleItem.addCommand(command);
        }
    }

    public final int getInteractionModes() {
        if (idleItem != null) {
            interactionModes = idleItem.queryInteractionModes();
        }

        return interactionModes;
    }

    /**
     * Returns 0, not active, when no item exists.
     */
    public final int getActiveState() {
        return idleItem != null ? idleItem.getActiveIdleItemState() : 0;
    }

    public final int getColour(final int element) {
        return IdleStyle.getIdleScreenColour(element);
    }

    public final Font getFont(final int element) {
        return IdleStyle.getIdleScreenFont(element);
    }


    /**
     * Event 0 makes the item current and logs a failure; 1 forgets the item so a later 2 can
     * rebuild it through createIdleItem's null guard; other codes are only logged.
     */
    public void eventAction(int event) {

        Logger.logInfo("idle.eventAction: " + event);

        switch (event) {
            case 0: {
            	final IdleEventItem item = idleItem;
                if (item == null) {
                    return;
                }

                if (!IdleItem.setCurrentIdleItem(item)) {
                    Logger.logLine("Setting idle item current failed");
                }
            }
            return;
            case 1: 
            idleItem = null;
            return;
            case 2: 
            createIdleItem();
            return;
        }
    }

    /**
     * Static accessors giving other code in the package the private fields and invokeHandler.
     */
    final static QueuedTask getPaintListener(RendererImpl r) {
        return r.paintListener;
    }

    final static ModuleManager getPool(RendererImpl r) {
        return r.pool;
    }

    final static Value invokeHandlerFor(RendererImpl r, int eventType, Value data) {
        return r.invokeHandler(eventType, data);
    }

    final static Hashtable getCommands(RendererImpl r) {
        return r.commands;
    }

}
