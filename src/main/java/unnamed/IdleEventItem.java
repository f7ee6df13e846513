/*
 * Bridges a Nokia idle-screen item to its owning renderer's script handlers. Lifecycle, traversal,
 * pointer and command callbacks forward to RendererImpl.invokeHandlerFor with a fixed event code
 * from 1000 to 1008 and, where there is data, an array of named values. paint instead runs the
 * renderer's paint handler directly on a pooled interpreter.
 */
package unnamed;

import com.nokia.mid.ui.IdleItem;
import com.nokia.mid.ui.IdleItemCommandListener;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

final class IdleEventItem extends IdleItem implements IdleItemCommandListener {

	private final RendererImpl owner;

	IdleEventItem(RendererImpl owner) {
		this.owner = owner;
		// Registering itself routes the item's commands to commandAction.
		setIdleItemCommandListener(this);
	}

	final void requestRepaint() {
		repaint();
	}

	final int queryInteractionModes() {
		return getInteractionModes();
	}

	protected final void paint(Graphics g, int w, int h) {
		final QueuedTask paintHandler = RendererImpl.getPaintListener(owner);
		// With no runnable paint handler, nothing is drawn.
		if (!StackInterpreter.canRun(paintHandler)) {
			return;
		}
		// Slots 1 to 3 carry the graphics and size; the interpreter returns to the pool in finally
		// even if the script throws.
		StackInterpreter interp = RendererImpl.getPool(owner).obtainInterpreter();
		try {
			interp.setObject(1, g);
			interp.setInt(2, w);
			interp.setInt(3, h);
			interp.execute(paintHandler);
		} finally {
			RendererImpl.getPool(owner).releaseInterpreter(interp);
		}
	}

	protected final void addedToDisplay() {
		Logger.logInfo("IdleItem.addedToDisplay");
		// Codes 1003 to 1006 report added, removed, shown and hidden, each sent with Value.NULL.
		RendererImpl.invokeHandlerFor(owner, 1003, Value.NULL);
	}

	protected final void removedFromDisplay() {
		Logger.logInfo("IdleItem.removedFromDisplay");
		RendererImpl.invokeHandlerFor(owner, 1004, Value.NULL);
	}

	protected final void showNotify() {
		Logger.logInfo("IdleItem.showNotify");
		RendererImpl.invokeHandlerFor(owner, 1005, Value.NULL);
	}

	protected final void hideNotify() {
		Logger.logInfo("IdleItem.hideNotify");
		RendererImpl.invokeHandlerFor(owner, 1006, Value.NULL);
	}

	/**
	 * Size changes are only logged; no handler is told.
	 */
	protected final void sizeChanged(int w, int h) {
		Logger.logInfo("IdleItem.sizeChanged, w=" + w + ",h=" + h);
	}

	protected final boolean traverse(int direction, int viewportWidth, int viewportHeight) {
		Logger.logInfo("IdleItem.traverse, dir=" + direction + ", w=" + viewportWidth + ",h=" + viewportHeight);

		Value arg = Value.newArray();
		arg.append(Value.pairWith("w", Value.fromInt(viewportWidth)));
		arg.append(Value.pairWith("h", Value.fromInt(viewportHeight)));
		arg.append(Value.pairWith("dir", Value.fromInt(direction)));

		final Value retVal = RendererImpl.invokeHandlerFor(owner,
			1000,
			arg
		);
		Logger.logInfo("eventHandler returned " + retVal);
		// The handler's truthiness becomes the value traverse hands back to the platform.
		return retVal.isTrue();
	}

	protected final void traverseOut() {
		Logger.logInfo("IdleItem.traverseout");
		final Value retVal = RendererImpl.invokeHandlerFor(owner,
			1001,
			null
		);
		Logger.logInfo("eventHandler returned " + retVal);
	}

	protected final void pointerPressed(int x, int y) {
		Logger.logInfo("pointerPressed, x=" + x + ", y=" + y);
		Value arg = Value.newArray();
		arg.append(Value.pairWith("x", Value.fromInt(x)));
		arg.append(Value.pairWith("y", Value.fromInt(y)));

		RendererImpl.invokeHandlerFor(owner,
			1007,
			arg
		);
	}

	protected final void pointerReleased(int x, int y) {
		Logger.logInfo("pointerReleased, x=" + x + ", y=" + y);
		Value arg = Value.newArray();
		arg.append(Value.pairWith("x", Value.fromInt(x)));
		arg.append(Value.pairWith("y", Value.fromInt(y)));

		RendererImpl.invokeHandlerFor(owner,
			1008,
			arg
		);
	}

	public final void commandAction(Command cmd, IdleItem item) {
		Logger.logInfo("idle.commandAction: " + cmd);
		// Stays 0 when there is no command table or the command is not in it.
		int action = 0;
		if (RendererImpl.getCommands(owner) != null) {
			for (Enumeration e = RendererImpl.getCommands(owner).keys(); e.hasMoreElements(); ) {
				Integer key = (Integer) e.nextElement();
				// Commands are matched by identity, and the first matching key the enumeration
				// yields wins.
				if (cmd == RendererImpl.getCommands(owner).get(key)) {
					action = key.intValue();
					break;
				}
			}
		}
		Value arg = Value.newArray().append(Value.pairWith("action", Value.fromInt(action)));
		RendererImpl.invokeHandlerFor(owner, 1002, arg);
	}

}
