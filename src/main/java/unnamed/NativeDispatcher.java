/*
 * Bridges script code to the host platform. callNative decodes a native operation number and works
 * directly on the interpreter's parallel int, long, float and object stacks: it reads arguments
 * from the top slots, writes results back in place, and returns how far the stack top moves.
 * Before a module's natives run, resolveTarget records that module's loader, which the theme,
 * window, resource and logging natives later rely on; clearObjectStack forgets it again.
 * isInstance maps script type indices to Java type tests. formatString implements the printf-like
 * formatting used by the string, log and date natives, and compare lets a pooled dispatcher act as
 * the comparator for list sorting by running a script callback.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import mango.client.Client;

/**
 * Dispatcher for native calls made by scripts.
 **/
public final class NativeDispatcher extends StackInterpreter implements Comparator {
	/**
	 * Loader of the module whose script is running. resolveTarget sets it, native 4 copies it into
	 * the pooled sorter, and clearObjectStack resets it to null. Natives that reach the theme,
	 * resource cache, resources or log prefix dereference it, so they need resolveTarget to have
	 * run first.
	 */
	private ModuleLoader module;
	/**
	 * Taken from suite service 0 and used only for platformRequest in natives 388 and 433.
	 */
	private MIDlet midlet;
	private Suite suite;
	/**
	 * Random source from suite service 4, consumed by nextRandom for native 13.
	 */
	private Random random;
	/**
	 * Runs ScriptTask callbacks: native 325 uses schedule with one long, and native 326 uses
	 * scheduleRepeating with two.
	 */
	private TaskScheduler scheduler;
	/**
	 * Screen manager of the suite. resolveTarget returns it on success, and the push, pop,
	 * message, repaint, transition and animator natives call it.
	 */
	private Screen screen;
	/**
	 * Suite service 16. It may be null, which native 468 checks before asking it for a new
	 * connection.
	 */
	private ServerConnection serverConnection;

	/**
	 * Callback descriptor whose address and argument count compare runs. It is set only on the
	 * pooled sorter during native 4 and is cleared in a finally block, so a released interpreter
	 * keeps no reference to it.
	 */
	private QueuedTask scope;

	/**
	 * Class of the platform push registry, loaded on first use and shared by all dispatchers.
	 * Native 526 pushes this exact object, and isInstance index 51 matches it by identity.
	 */
	private static Class pushRegistryClass;
	/**
	 * Class of the client midlet, loaded on first use. Natives 521 and 522 register its name with
	 * the push registry.
	 */
	private static Class clientClass;

	/**
	 * Create new native dispatcher.
	 *
	 * @param manager module manager.
	 * @param suite host suite.
	 */
	public NativeDispatcher(ModuleManager manager, Suite suite) {
		// Services are looked up by fixed index. Each cast throws ClassCastException if the suite
		// holds an object of another type at that index.
		super(manager);

		this.suite = suite;
		this.screen = suite.getScreenManager();
		this.midlet = (MIDlet) suite.getService(0);
		this.random = (Random) suite.getService(4);
		this.scheduler = suite.getScheduler();
		this.serverConnection = (ServerConnection) suite.getService(16);
	}

	/**
	 * Validates the module of a script before its natives run. A missing loader, or one that has
	 * not started, is logged and yields null; otherwise the loader becomes the current module and
	 * the screen is returned.
	 */
	protected final Object resolveTarget(ScriptModule script) {
		ModuleLoader loader;

		if ((loader = (ModuleLoader) script.loader) == null) {
			Logger.logLine("Module does not exist");
			return null;
		}

		if (!loader.isStarted()) {
			Logger.logLine("Module not started: " + loader.getModuleName());
			return null;
		}

		// Recording the loader here is what lets later natives call getThemeFor(module),
		// module.getResourceCache() and module.getModuleName() without the module being passed on
		// the stack.
		this.module = loader;
		return screen;
	}

	/**
	 * Forgets the current module together with the object stack, so a pooled interpreter does not
	 * carry a stale loader into its next run.
	 */
	public final void clearObjectStack() {
		super.clearObjectStack();
		this.module = null;
	}

	/**
	 * Answers a script type check by index. Null never matches, index 0 matches any non-null
	 * value, and an index with no case here, such as 52, gives false.
	 */
	protected final boolean isInstance(int typeIdx, Object val) {
		if (val == null) {
			return false;
		}

		switch (typeIdx) {
		case 0:
			return true;
		case 1:
			return (val instanceof String);
		case 2:
			return (val instanceof StringBuffer);
		case 3:
			return (val instanceof RingList);
		case 4:
			return (val instanceof Hashtable);
		case 5:
			return (val instanceof Calendar);
		case 6:
			return (val instanceof Value);
		case 7:
			return (val instanceof int[]);
		case 8:
			return (val instanceof byte[]);
		case 9:
			// Both the project's reader type and a plain DataInputStream satisfy index 9.
			return (val instanceof DataReader || val instanceof DataInputStream);
		case 10:
			return (val instanceof DataOutputStream);
		case 11:
			return (val instanceof TimerTask);
		case 12:
			return (val instanceof Picture);
		case 13:
			return (val instanceof Font);
		case 14:
			return (val instanceof Graphics);
		case 15:
			return (val instanceof Style);
		case 16:
			return (val instanceof UiComponent);
		case 17:
			return (val instanceof ScrollPane);
		case 18:
			return (val instanceof LabelItem);
		case 19:
			return (val instanceof TextBlock);
		case 20:
			return (val instanceof InputField);
		case 21:
			return (val instanceof PictureItem);
		case 22:
			return (val instanceof FlowContainer);
		case 23:
			// Indices 23 and 24 split shells by their first child: a PopupWindow there makes the
			// shell type 24, and any other child makes it type 23.
			return (val instanceof Shell && !(((Shell) val).getChild(0) instanceof PopupWindow));
		case 24:
			return (val instanceof Shell && (((Shell) val).getChild(0) instanceof PopupWindow));
		case 25:
			return (val instanceof CanvasRenderer);
		case 26:
			return (val instanceof Menu);
		case 27:
			// Index 27 tests the same class as index 18.
			return (val instanceof LabelItem);
		case 28:
			return (val instanceof ProgressWindow);
		case 29:
			return (val instanceof RmsStore);
		case 30:
			return (val instanceof ProgressBar);
		case 31:
			return (val instanceof MessageService);
		case 32:
			return (val instanceof ResourceManager);
		case 33:
			return (val instanceof TimeZone);
		case 34:
			return (val instanceof ChoiceItem);
		case 35:
			return (val instanceof TickerItem);
		case 36:
			return (val instanceof ModuleManager);
		case 37:
			return (val instanceof ResourceProvider);
		case 38:
			return (val instanceof Equalizer);
		case 39:
			return (val instanceof ViewMap);
		case 40:
			return (val instanceof HyperText);
		case 41:
			return (val instanceof MediaPlayer);
		case 42:
			return (val instanceof HttpRequest);
		case 43:
			return (val instanceof Store);
		case 44:
			return (val instanceof ImageSource);
		case 45:
			return (val instanceof Container);
		case 46:
			return (val instanceof Interpolator);
		case 47:
			return (val instanceof Session);
		case 48:
			return (val instanceof ItemInfo);
		case 49:
			return (val instanceof ServerConnection);
		case 50:
			return (val instanceof DataCipher);
		case 51:
			// Matches only the Class object itself, the same one native 526 pushes, and not an
			// instance of it. The first check loads the class and caches it.
			return (val == (pushRegistryClass == null ? (pushRegistryClass = loadClass("javax.microedition.io.PushRegistry")) : pushRegistryClass));
		case 53:
			return (val instanceof SharedImageBase);
		case 54:
			return (val instanceof VideoItem);
		case 55:
			// A media player counts as type 55 only when isVideo reports true; any player still
			// matches type 41.
			return (val instanceof MediaPlayer && ((MediaPlayer) val).isVideo());
		case 56:
			return (val instanceof float[]);
		case 57:
			return (val instanceof Renderer);
		case 58:
			return (val instanceof AudioControl);
		case 59:
			return (val instanceof RemoteImageItem);
		case 60:
			return (val instanceof ByteStream);
		case 61:
			return (val instanceof SharedMemoryBase);
		case 62:
			return (val instanceof FullTouchSupport);
		case 63:
			return (val instanceof CellLocationProvider);
		default:
			return false;
		}
	}

	/**
	 * Dispatch call to native.
	 *
	 * @param stkPos stack pointer.
	 * @param intStk integer stack.
	 * @param objStk object stack.
	 * @param longStk long stack.
	 * @param number native operation number.
	 * @param script script module of the call.
	 *
	 * @return delta to update stack pointer.
	 **/
	protected final int callNative(int stkPos, int[] intStk, Object[] objStk, long[] longStk, final int number, ScriptModule script) {
		// Every native reads its arguments from the top of the stacks and returns a delta, so the
		// new top is stkPos minus the returned value. A return of 1 collapses two arguments into
		// one result at stkPos - 1, and -1 pushes one value at stkPos + 1 without consuming
		// anything.
		try {
			switch (number) {
			case 1:
				longStk[stkPos + 1] = System.currentTimeMillis();
				return -1;
			case 2:
				// Case-insensitive equality of two strings. The boolean lands in the first
				// operand's slot.
				setBoolean(stkPos - 1, MiscUtils.compareIgnoreCase((String) objStk[stkPos - 1], (String) objStk[stkPos]) == 0);
				return 1;
			case 3:
				intStk[stkPos - 1] = MiscUtils.compareIgnoreCase((String) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 1;
			case 4: {
				RingList list = (RingList) objStk[stkPos - 1];

				// compare writes slots 1 and 2 and runs code over the stacks of the interpreter it
				// is called on. Using a pooled interpreter keeps that work away from this
				// interpreter's stacks, which still hold the sort's own arguments.
				final NativeDispatcher sorter = (NativeDispatcher) moduleManager.obtainInterpreter();
				// The sorter needs the module because compare takes the script from it.
				sorter.module = module;
				// The object above the list is the callback descriptor; compare takes its address
				// and argument count.
				sorter.scope = (QueuedTask) objStk[stkPos];

				try {
					MiscUtils.sortList(sorter, list);
				} finally {
					// The callback is cleared before the interpreter goes back to the pool, and
					// the release runs even if the sort throws.
					sorter.scope = null;
					moduleManager.releaseInterpreter(sorter);
				}

				// Both the list and the callback are popped. The list is reordered in place and
				// nothing is pushed.
				return 2;
			}
			case 5:
				// Width goes one slot above the top and height two above, which pushes two ints.
				// Native 317 pushes the cached bounds the same way.
				intStk[stkPos + 1] = Screen.getScreenBounds().width;
				intStk[stkPos + 2] = Screen.getScreenBounds().height;
				return -2;
			case 6:
				objStk[stkPos - 1] = MiscUtils.bytesToString((byte[]) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 1;
			case 7:
				objStk[stkPos - 1] = MiscUtils.stringToBytes((String) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 1;
			case 8:
				intStk[stkPos - 1] = Screen.parseDimension(intStk[stkPos], (String) objStk[stkPos - 1]);
				return 1;
			case 9: {
				// The pane sits at stkPos - 2 with x and y above it. x is applied before y, and
				// all three slots are popped.
				ScrollPane pane = (ScrollPane) objStk[stkPos - 2];
				pane.scrollToX(intStk[stkPos - 1]);
				pane.scrollToY(intStk[stkPos]);
				return 3;
			}
			case 10: {
				// The first int overwrites the pane's slot and the second goes one above it, so
				// one object in yields two ints out (delta -1). Natives 11, 12, 208, 354 and 594
				// use the same shape.
				ScrollPane pane = (ScrollPane) objStk[stkPos];
				intStk[stkPos] = pane.getViewWidth();
				intStk[stkPos + 1] = pane.getViewHeight();
				return -1;
			}
			case 11: {
				ScrollPane pane = (ScrollPane) objStk[stkPos];
				intStk[stkPos] = pane.getScrollWidth();
				intStk[stkPos + 1] = pane.getContentHeight();
				return -1;
			}
			case 12: {
				ScrollPane pane = (ScrollPane) objStk[stkPos];
				intStk[stkPos] = pane.getTargetX();
				intStk[stkPos + 1] = pane.getTargetY();
				return -1;
			}
			case 13:
				// Replaces the limit on top with a random value; nextRandom covers the zero and
				// negative limits.
				intStk[stkPos] = nextRandom(intStk[stkPos]);
				return 0;
			case 14: {
				// Starts an int[] loop. The int on top names a loop slot: that slot's int cell
				// becomes the cursor, set to 0, and its object cell receives the array from stkPos
				// - 1. Natives 22, 72, 197 and 595 set up loops the same way for other
				// collections.
				int slot = intStk[stkPos];
				intStk[slot] = 0;
				objStk[slot] = objStk[stkPos - 1];
				return 2;
			}
			case 15: {
				int slot = intStk[stkPos];
				int[] intArr = (int[]) objStk[slot];
				int cursor;

				// One step of an int[] loop. While the cursor is below the array length, it writes
				// true and the element, then advances the cursor; at the end it writes false and
				// 0. Example: the array {7, 9} yields true/7, then true/9, then false/0.
				if ((cursor = intStk[slot]) < intArr.length) {
					setBoolean(stkPos - 1, true);
					intStk[stkPos] = intArr[cursor];
					intStk[slot] = cursor + 1;
					return 0;
				}

				setBoolean(stkPos - 1, false);
				intStk[stkPos] = 0;
				return 0;
			}
			case 16:
				intStk[stkPos] = ((int[]) objStk[stkPos]).length;
				return 0;
			case 17:
				// A negative length throws NegativeArraySizeException, which the outer catch
				// passes on to the caller.
				objStk[stkPos] = new int[intStk[stkPos]];
				return 0;
			case 18:
				intStk[stkPos - 1] = ((int[]) objStk[stkPos - 1])[intStk[stkPos]];
				return 1;
			case 19: {
				// The stored value also remains as the expression result in stkPos - 2, so chained
				// assignments see it.
				final int intValue = intStk[stkPos];
				((int[]) objStk[stkPos - 2])[intStk[stkPos - 1]] = intValue;
				intStk[stkPos - 2] = intValue;
				return 2;
			}
			case 20:
				objStk[stkPos + 1] = Value.newArray();
				return -1;
			case 21:
				objStk[stkPos - 1] = Value.pair((Value) objStk[stkPos - 1], (Value) objStk[stkPos]);
				return 1;
			case 22: {
				// Same loop setup as native 14, here for a Value; native 23 steps through it.
				int slot = intStk[stkPos];
				intStk[slot] = 0;
				objStk[slot] = objStk[stkPos - 1];
				return 2;
			}
			case 23: {
				int slot = intStk[stkPos];
				Value val = (Value) objStk[slot];
				int cursor;

				// Steps through a Value by position using getAt. When the loop is exhausted it
				// yields false and Value.NULL rather than a Java null.
				if ((cursor = intStk[slot]) < val.size()) {
					setBoolean(stkPos - 1, true);
					objStk[stkPos] = val.getAt(cursor);
					intStk[slot] = cursor + 1;
					return 0;
				}

				setBoolean(stkPos - 1, false);
				objStk[stkPos] = Value.NULL;
				return 0;
			}
			case 24:
				objStk[stkPos] = MiscUtils.bytesToHex((byte[]) objStk[stkPos]);
				return 0;
			case 25:
				objStk[stkPos] = MiscUtils.hexToBytes((String) objStk[stkPos]);
				return 0;
			case 26: {
				// Sums the Style insets selected by the mask on top: 0x10 right, 0x20 bottom, 4
				// left, 8 top. Example: mask 0x14 gives right + left. Other bits are ignored.
				int padding = 0;
				Style style = (Style) objStk[stkPos - 1];
				int sides;

				if (((sides = intStk[stkPos]) & 0x10) != 0) {
					padding = style.getRight();
				}

				if ((sides & 0x20) != 0) {
					padding += style.getBottom();
				}

				if ((sides & 4) != 0) {
					padding += style.getLeft();
				}

				if ((sides & 8) != 0) {
					padding += style.getTop();
				}

				intStk[stkPos - 1] = padding;
				return 1;
			}
			case 27:
				// The result of sendEvent replaces the first string's slot, and the two slots
				// above it are popped.
				objStk[stkPos - 2] = moduleManager.sendEvent((String) objStk[stkPos - 2], (String) objStk[stkPos - 1], objStk[stkPos]);
				return 2;
			case 28:
				objStk[stkPos + 1] = moduleManager.getActiveModules();
				return -1;
			case 29:
				objStk[stkPos - 2] = ((ResourceManager) objStk[stkPos - 2]).getModuleProperties(
					(String) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 2;
			case 30:
				objStk[stkPos] = suite.getService(17);
				return 0;
			case 31:
				// Integer.toString falls back to radix 10 when the radix is outside the supported
				// range; native 32 behaves the same way for longs.
				objStk[stkPos - 1] = Integer.toString(intStk[stkPos - 1], intStk[stkPos]);
				return 1;
			case 32:
				objStk[stkPos - 1] = Long.toString(longStk[stkPos - 1], intStk[stkPos]);
				return 1;
			case 33:
				try {
					// Text that does not parse, null included, yields 0, the same result the
					// string "0" gives.
					intStk[stkPos - 1] = Integer.parseInt((String) objStk[stkPos - 1], intStk[stkPos]);
				} catch (NumberFormatException ex) {
					intStk[stkPos - 1] = 0;
				}
				return 1;
			case 34:
				try {
					longStk[stkPos - 1] = Long.parseLong((String) objStk[stkPos - 1], intStk[stkPos]);
				} catch (NumberFormatException ex) {
					longStk[stkPos - 1] = 0L;
				}
				return 1;
			case 35: {
				// Variable-argument format. The count is on top, the arguments occupy the count
				// slots below it, and the template sits just under them. Example: count 2 at
				// stkPos 10 puts the arguments at 8 and 9 and the template at 7; the formatted
				// text replaces the template, and returning 3 leaves slot 7 as the top.
				final int argc = intStk[stkPos];
				final int argcPos = stkPos - argc;

				objStk[argcPos - 1] = formatString(((String) objStk[argcPos - 1]), argc, argcPos);
				return argc + 1;
			}
			case 36: {
				// Same layout as native 35, but the formatted text is logged with the module name
				// between # marks, and returning argc + 2 also drops the template slot.
				final int argc = intStk[stkPos];
				final int argcPos = stkPos - argc;

				Logger.logMessage(new StringBuffer().append("#").append(module.getModuleName()).
					append("#").append(formatString(((String) objStk[argcPos - 1]), argc, argcPos)).toString());
				return argc + 2;
			}
			case 37:
				// Pushes the character code at the index; native 47 repeats this lookup unchanged.
				intStk[stkPos - 1] = ((String) objStk[stkPos - 1]).charAt(intStk[stkPos]);
				return 1;
			case 38:
				setBoolean(stkPos - 1, ((String) objStk[stkPos - 1]).endsWith((String) objStk[stkPos]));
				return 1;
			case 39:
				intStk[stkPos - 2] = ((String) objStk[stkPos - 2]).indexOf((String) objStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 40:
				// Searches backwards for a character code, starting at the given index.
				intStk[stkPos - 2] = ((String) objStk[stkPos - 2]).lastIndexOf((char) intStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 41:
				intStk[stkPos] = ((String) objStk[stkPos]).length();
				return 0;
			case 42:
				setBoolean(stkPos - 1, ((String) objStk[stkPos - 1]).startsWith((String) objStk[stkPos]));
				return 1;
			case 43:
				objStk[stkPos - 2] = ((String) objStk[stkPos - 2]).substring(intStk[stkPos - 1],
					intStk[stkPos]);
				return 2;
			case 44:
				objStk[stkPos] = ((String) objStk[stkPos]).toLowerCase();
				return 0;
			case 45:
				objStk[stkPos] = ((String) objStk[stkPos]).toUpperCase();
				return 0;
			case 46:
				objStk[stkPos] = ((String) objStk[stkPos]).trim();
				return 0;
			case 47:
				intStk[stkPos - 1] = ((String) objStk[stkPos - 1]).charAt(intStk[stkPos]);
				return 1;
			// Pops both Values and leaves nothing. Native 54 performs the same append but leaves
			// the target Value on the stack as its result.
			case 48:
				((Value) objStk[stkPos - 1]).append((Value) objStk[stkPos]);
				return 2;
			case 49:
				intStk[stkPos] = ((Value) objStk[stkPos]).getType();
				return 0;
			case 50:
				setBoolean(stkPos - 1, ((Value) objStk[stkPos - 1]).indexOfKey((String) objStk[stkPos]) >= 0);
				return 1;
			case 51:
				setBoolean(stkPos - 1, ((Value) objStk[stkPos - 1]).indexOfValue((Value) objStk[stkPos]) >= 0);
				return 1;
			case 52:
				intStk[stkPos] = ((Value) objStk[stkPos]).size();
				return 0;
			case 53:
				objStk[stkPos] = ((Value) objStk[stkPos]).copy(false);
				return 0;
			case 54:
				((Value) objStk[stkPos - 1]).append((Value) objStk[stkPos]);
				return 1;
			case 55:
				objStk[stkPos - 1] = ((Value) objStk[stkPos - 1]).getAt(intStk[stkPos]);
				return 1;
			case 56:
				objStk[stkPos - 1] = ((Value) objStk[stkPos - 1]).getByValue((Value) objStk[stkPos]);
				return 1;
			case 57:
				objStk[stkPos - 1] = ((Value) objStk[stkPos - 1]).getByKey((String) objStk[stkPos]);
				return 1;
			case 58: {
				// Storing by index leaves the stored Value as the expression result; natives 59
				// and 60 do the same for keyed stores.
				Value val = (Value) objStk[stkPos];
				((Value) objStk[stkPos - 2]).set(intStk[stkPos - 1], val);
				objStk[stkPos - 2] = val;
				return 2;
			}
			case 59: {
				Value val = (Value) objStk[stkPos];
				((Value) objStk[stkPos - 2]).put((Value) objStk[stkPos - 1], val);
				objStk[stkPos - 2] = val;
				return 2;
			}
			case 60: {
				// The string key is wrapped with Value.fromString, so it goes through the same put
				// as native 59.
				Value val = (Value) objStk[stkPos];
				((Value) objStk[stkPos - 2]).put(Value.fromString((String) objStk[stkPos - 1]), val);
				objStk[stkPos - 2] = val;
				return 2;
			}
			case 61:
				setBoolean(stkPos, suite.isLoaded((String) objStk[stkPos]));
				return 0;
			case 62:
				// Float results go to the float stack at the same index the argument came from.
				floatStack[stkPos] = (float) Math.sin(floatStack[stkPos]);
				return 0;
			case 63:
				floatStack[stkPos] = (float) Math.cos(floatStack[stkPos]);
				return 0;
			case 64: {
				final TextBlock textBlock = new TextBlock((Style) objStk[stkPos - 2], (String) objStk[stkPos - 1]);
				textBlock.setMaxLines(intStk[stkPos]);

				objStk[stkPos - 2] = textBlock;
				return 2;
			}
			case 65:
				intStk[stkPos - 1] = Math.min(intStk[stkPos - 1], intStk[stkPos]);
				return 1;
			case 66:
				longStk[stkPos - 1] = Math.min(longStk[stkPos - 1], longStk[stkPos]);
				return 1;
			// Replaces a handler field on the shell's navigator. The cast requires a
			// ViewDispatcher navigator, which natives 180 and 188 install.
			case 67:
				((ViewDispatcher) ((Shell) objStk[stkPos - 1]).getNavigator()).traverseHandlers = (QueuedTask) objStk[stkPos];
				return 2;
			case 68:
				intStk[stkPos - 1] = Math.max(intStk[stkPos - 1], intStk[stkPos]);
				return 1;
			case 69:
				longStk[stkPos - 1] = Math.max(longStk[stkPos - 1], longStk[stkPos]);
				return 1;
			case 70:
				intStk[stkPos] = Math.abs(intStk[stkPos]);
				return 0;
			case 71:
				longStk[stkPos] = Math.abs(longStk[stkPos]);
				return 0;
			case 72: {
				// Loop setup for a RingList; native 74 steps through it by index up to getSize.
				int slot = intStk[stkPos];
				intStk[slot] = 0;
				objStk[slot] = objStk[stkPos - 1];
				return 2;
			}
			case 73:
				// Stores a key enumeration of the table directly in the loop slot named by the top
				// int. Unlike the other loop setups, it leaves that slot's int cell alone; native
				// 75 steps through it.
				objStk[intStk[stkPos]] = ((Hashtable) objStk[stkPos - 1]).keys();
				return 2;
			case 74: {
				int slot = intStk[stkPos];
				final RingList ringList = (RingList) objStk[slot];
				int cursor;

				if ((cursor = intStk[slot]) < ringList.getSize()) {
					setBoolean(stkPos - 1, true);
					objStk[stkPos] = ringList.get(cursor);
					intStk[slot] = cursor + 1;
					return 0;
				}

				setBoolean(stkPos - 1, false);
				objStk[stkPos] = null;
				return 0;
			}
			case 75: {
				// Enumeration loop. The slot holds the Enumeration itself, so there is no cursor;
				// exhaustion yields false and null.
				final Enumeration enumeration = (Enumeration) objStk[intStk[stkPos]];
				if (enumeration.hasMoreElements()) {
					setBoolean(stkPos - 1, true);
					objStk[stkPos] = enumeration.nextElement();
					return 0;
				}

				setBoolean(stkPos - 1, false);
				objStk[stkPos] = null;
				return 0;
			}
			case 76:
				// Boxes the boolean on top into a Value; natives 77 to 79 do the same for int,
				// long and String.
				objStk[stkPos] = Value.fromBoolean(isSet(stkPos));
				return 0;
			case 77:
				objStk[stkPos] = Value.fromInt(intStk[stkPos]);
				return 0;
			case 78:
				objStk[stkPos] = Value.fromLong(longStk[stkPos]);
				return 0;
			case 79:
				objStk[stkPos] = Value.fromString((String) objStk[stkPos]);
				return 0;
			case 80:
				setBoolean(stkPos, ((Value) objStk[stkPos]).isTrue());
				return 0;
			case 81:
				intStk[stkPos] = ((Value) objStk[stkPos]).asInt();
				return 0;
			case 82:
				longStk[stkPos] = ((Value) objStk[stkPos]).asLong();
				return 0;
			case 83:
				intStk[stkPos] = ((Hashtable) objStk[stkPos]).size();
				return 0;
			case 84: {
				// Copies the table's values into a new RingList in whatever order the Hashtable
				// enumeration gives; native 87 does the same for keys.
				RingList list = new RingList();
				final Enumeration elements = ((Hashtable) objStk[stkPos]).elements();

				while (elements.hasMoreElements()) {
					list.add(elements.nextElement());
				}

				objStk[stkPos] = list;
				return 0;
			}
			case 85:
				objStk[stkPos - 1] = ((Hashtable) objStk[stkPos - 1]).remove(objStk[stkPos]);
				return 1;
			case 86:
				((Hashtable) objStk[stkPos]).clear();
				return 1;
			case 87: {
				RingList list = new RingList();
				final Enumeration keys = ((Hashtable) objStk[stkPos]).keys();

				while (keys.hasMoreElements()) {
					list.add(keys.nextElement());
				}

				objStk[stkPos] = list;
				return 0;
			}
			case 88:
				setBoolean(stkPos - 1, ((Hashtable) objStk[stkPos - 1]).containsKey(objStk[stkPos]));
				return 1;
			case 89:
				setBoolean(stkPos - 1, ((Hashtable) objStk[stkPos - 1]).contains(objStk[stkPos]));
				return 1;
			case 90:
				objStk[stkPos + 1] = new Hashtable();
				return -1;
			case 91:
				objStk[stkPos - 1] = ((Hashtable) objStk[stkPos - 1]).get(objStk[stkPos]);
				return 1;
			case 92: {
				// Like the other store natives, put leaves the stored value as the result. A null
				// key or value makes Hashtable.put throw NullPointerException, which is passed on.
				final Object value = objStk[stkPos];
				((Hashtable) objStk[stkPos - 2]).put(objStk[stkPos - 1], value);
				objStk[stkPos - 2] = value;
				return 2;
			}
			case 93: {
				Calendar calendar = (Calendar) objStk[stkPos];
				// Only the time zone and the instant are copied into a new calendar; other state
				// of the source calendar is not carried over.
				final Calendar clone = Calendar.getInstance(calendar.getTimeZone());
				clone.setTime(calendar.getTime());

				objStk[stkPos] = clone;
				return 0;
			}
			case 94: {
				Calendar calendar = (Calendar) objStk[stkPos - 3];
				// MONTH follows Calendar's zero-based numbering, so January is 0. Native 376 adds
				// 1 when it formats dates.
				calendar.set(Calendar.YEAR, intStk[stkPos - 2]);
				calendar.set(Calendar.MONTH, intStk[stkPos - 1]);
				calendar.set(Calendar.DAY_OF_MONTH, intStk[stkPos]);
				return 4;
			}
			case 95: {
				Calendar calendar = (Calendar) objStk[stkPos - 5];
				calendar.set(Calendar.YEAR, intStk[stkPos - 4]);
				calendar.set(Calendar.MONTH, intStk[stkPos - 3]);
				calendar.set(Calendar.DAY_OF_MONTH, intStk[stkPos - 2]);

				// HOUR_OF_DAY takes the 24-hour value, so 0 to 23.
				calendar.set(Calendar.HOUR_OF_DAY, intStk[stkPos - 1]);
				calendar.set(Calendar.MINUTE, intStk[stkPos]);
				return 6;
			}
			case 96: {
				Calendar calendar = (Calendar) objStk[stkPos - 6];
				calendar.set(Calendar.YEAR, intStk[stkPos - 5]);
				calendar.set(Calendar.MONTH, intStk[stkPos - 4]);
				calendar.set(Calendar.DAY_OF_MONTH, intStk[stkPos - 3]);

				calendar.set(Calendar.HOUR_OF_DAY, intStk[stkPos - 2]);
				calendar.set(Calendar.MINUTE, intStk[stkPos - 1]);
				calendar.set(Calendar.SECOND, intStk[stkPos]);
				return 7;
			}
			case 97:
				objStk[stkPos + 1] = Calendar.getInstance();
				return -1;
			case 98:
				// The field id on top is a raw Calendar constant such as Calendar.YEAR; native 99
				// uses the same ids for setting.
				intStk[stkPos - 1] = ((Calendar) objStk[stkPos - 1]).get(intStk[stkPos]);
				return 1;
			case 99: {
				final int fieldValue = intStk[stkPos];
				((Calendar) objStk[stkPos - 2]).set(intStk[stkPos - 1], fieldValue);
				intStk[stkPos - 2] = fieldValue;
				return 2;
			}
			case 100:
				setBoolean(stkPos - 1, ((Calendar) objStk[stkPos - 1]).after((Calendar) objStk[stkPos]));
				return 1;
			case 101:
				setBoolean(stkPos - 1, ((Calendar) objStk[stkPos - 1]).before((Calendar) objStk[stkPos]));
				return 1;
			case 102:
				// Milliseconds since the epoch, the inverse of native 103.
				longStk[stkPos] = ((Calendar) objStk[stkPos]).getTime().getTime();
				return 0;
			case 103:
				((Calendar) objStk[stkPos - 1]).setTime(new Date(longStk[stkPos]));
				return 2;
			case 104:
				intStk[stkPos - 1] = ((RingList) objStk[stkPos - 1]).indexOf(objStk[stkPos]);
				return 1;
			case 105:
				intStk[stkPos - 1] = ((RingList) objStk[stkPos - 1]).lastIndexOf(objStk[stkPos]);
				return 1;
			case 106:
				((RingList) objStk[stkPos - 2]).insert(intStk[stkPos - 1], objStk[stkPos]);
				return 2;
			case 107:
				intStk[stkPos] = ((RingList) objStk[stkPos]).getSize();
				return 0;
			case 108:
				objStk[stkPos] = ((RingList) objStk[stkPos]).removeLast();
				return 0;
			case 109:
				((RingList) objStk[stkPos - 1]).add(objStk[stkPos]);
				return 2;
			case 110:
				try {
					// An out-of-range index or any other failure is logged and turns into a null
					// result instead of failing the script.
					objStk[stkPos - 1] = ((RingList) objStk[stkPos - 1]).removeAt(intStk[stkPos]);
				} catch (Exception ex) {
					Logger.logLine("List.remove: " + ex);
					objStk[stkPos - 1] = null;
				}
				return 1;
			case 111:
				((RingList) objStk[stkPos]).clear();
				return 1;
			case 112:
				objStk[stkPos + 1] = new RingList();
				return -1;
			case 113:
				objStk[stkPos] = ((UiComponent) objStk[stkPos]).getParentForm();
				return 0;
			case 114:
				objStk[stkPos - 1] = ((RingList) objStk[stkPos - 1]).get(intStk[stkPos]);
				return 1;
			case 115: {
				final Object value = objStk[stkPos];
				((RingList) objStk[stkPos - 2]).set(intStk[stkPos - 1], value);
				objStk[stkPos - 2] = value;
				return 2;
			}
			case 116:
				intStk[stkPos] = objStk[stkPos].hashCode();
				return 0;
			case 117:
				// A null receiver makes equals throw NullPointerException, which the outer catch
				// passes on.
				setBoolean(stkPos - 1, objStk[stkPos - 1].equals(objStk[stkPos]));
				return 1;
			case 118:
				objStk[stkPos] = objStk[stkPos].toString();
				return 0;
			case 119:
				intStk[stkPos] = ((StringBuffer) objStk[stkPos]).length();
				return 0;
			case 120:
				MiscUtils.deleteRange((StringBuffer) objStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 121:
				((StringBuffer) objStk[stkPos - 2]).insert(intStk[stkPos - 1], isSet(stkPos));
				return 2;
			case 122:
				((StringBuffer) objStk[stkPos - 2]).insert(intStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 123:
				((StringBuffer) objStk[stkPos - 2]).insert(intStk[stkPos - 1], longStk[stkPos]);
				return 2;
			case 124:
				((StringBuffer) objStk[stkPos - 2]).insert(intStk[stkPos - 1], objStk[stkPos]);
				return 2;
			case 125:
				((StringBuffer) objStk[stkPos - 1]).setLength(intStk[stkPos]);
				return 2;
			case 126:
				objStk[stkPos + 1] = new StringBuffer();
				return -1;
			case 127:
				objStk[stkPos] = new StringBuffer(intStk[stkPos]);
				return 0;
			case 128:
				((StringBuffer) objStk[stkPos - 1]).append(isSet(stkPos));
				return 1;
			case 129:
				((StringBuffer) objStk[stkPos - 1]).append(intStk[stkPos]);
				return 1;
			case 130:
				((StringBuffer) objStk[stkPos - 1]).append(longStk[stkPos]);
				return 1;
			case 131:
				((StringBuffer) objStk[stkPos - 1]).append(objStk[stkPos]);
				return 1;
			case 132:
				intStk[stkPos - 1] = ((StringBuffer) objStk[stkPos - 1]).charAt(intStk[stkPos]);
				return 1;
			case 133:
				((StringBuffer) objStk[stkPos - 2]).setCharAt(intStk[stkPos - 1], (char) intStk[stkPos]);
				return 2;
			case 134:
				// Style names are resolved in the current module's theme, so resolveTarget must
				// have set module first.
				objStk[stkPos] = moduleManager.getThemeFor(module).getStyle((String) objStk[stkPos]);
				return 0;
			case 135:
				// Pushes the shell with the flag fixed to true, and native 136 pops with true.
				// Natives 637 and 638 take the flag from the stack.
				screen.pushItem((Shell) objStk[stkPos], true);
				return 1;
			case 136:
				screen.popItem((Shell) objStk[stkPos], true);
				return 1;
			case 137:
				objStk[stkPos - 1] = new PictureItem((Style) objStk[stkPos - 1], (Picture) objStk[stkPos]);
				return 1;
			case 138:
				intStk[stkPos] = ((Picture) objStk[stkPos]).getHeight();
				return 0;
			case 139:
				intStk[stkPos] = ((Picture) objStk[stkPos]).getWidth();
				return 0;
			case 140:
				objStk[stkPos] = new FlowContainer((Style) objStk[stkPos], 0, 0);
				return 0;
			case 141:
				setBoolean(stkPos, moduleManager.isModuleRunning((String) objStk[stkPos]));
				return 0;
			case 142:
				intStk[stkPos - 1] = ((UiComponent) objStk[stkPos - 1]).indexOfChild((UiComponent) objStk[stkPos]);
				return 1;
			case 143: {
				UiComponent elem;

				// Only a FlowContainer accepts new children; for any other component the call is
				// ignored without error. Natives 147 to 151 follow the same rule.
				if ((elem = (UiComponent) objStk[stkPos - 1]) instanceof FlowContainer) {
					((FlowContainer) elem).appendChild((UiComponent) objStk[stkPos]);
				}

				return 1;
			}
			case 144:
			case 206: {
				UiComponent elem = (UiComponent) objStk[stkPos - 1];
				int idx = intStk[stkPos];

				// index 1 of a shell is its command strip, later children are shifted by one
				if (elem instanceof Shell && idx > 0) {
					// Example: index 3 on a shell returns getChild(2), while index 0 and any
					// negative index go straight to getChild.
					if (idx == 1) {
						objStk[stkPos - 1] = ((Shell) elem).getCommandStrip();
					} else {
						objStk[stkPos - 1] = elem.getChild(idx - 1);
					}
				} else {
					objStk[stkPos - 1] = elem.getChild(idx);
				}

				return 1;
			}
			case 145:
				intStk[stkPos] = ((UiComponent) objStk[stkPos]).getChildCount();
				return 0;
			case 146:
				objStk[stkPos] = ((UiComponent) objStk[stkPos]).parent;
				return 0;
			case 147: {
				UiComponent elem;

				if ((elem = (UiComponent) objStk[stkPos - 1]) instanceof FlowContainer) {
					((FlowContainer) elem).removeChildAt(intStk[stkPos]);
				}

				return 1;
			}
			case 148: {
				UiComponent elem;

				if ((elem = (UiComponent) objStk[stkPos - 1]) instanceof FlowContainer) {
					((FlowContainer) elem).removeChild((UiComponent) objStk[stkPos]);
				}

				return 1;
			}
			case 149: {
				UiComponent elem;

				if ((elem = (UiComponent) objStk[stkPos]) instanceof FlowContainer) {
					((FlowContainer) elem).removeAll();
				}

				return 1;
			}
			case 150: {
				UiComponent elem;

				if ((elem = (UiComponent) objStk[stkPos - 2]) instanceof FlowContainer) {
					((FlowContainer) elem).setChild(intStk[stkPos - 1], (UiComponent) objStk[stkPos]);
				}

				return 2;
			}
			case 151: {
				UiComponent elem;

				if ((elem = (UiComponent) objStk[stkPos - 2]) instanceof FlowContainer) {
					((FlowContainer) elem).insertChild(intStk[stkPos - 1], (UiComponent) objStk[stkPos]);
				}

				return 2;
			}
			case 152:
				objStk[stkPos] = ((UiComponent) objStk[stkPos]).getFirstChild();
				return 0;
			case 153:
				objStk[stkPos] = ((UiComponent) objStk[stkPos]).getLastChild();
				return 0;
			case 154: {
				UiComponent elem;

				// Text exists only on TextBlock and LabelItem; any other component yields null.
				if ((elem = (UiComponent) objStk[stkPos]) instanceof TextBlock) {
					objStk[stkPos] = ((TextBlock) elem).getText();
				} else if (elem instanceof LabelItem) {
					objStk[stkPos] = ((LabelItem) elem).getText();
				} else {
					objStk[stkPos] = null;
				}

				return 0;
			}
			case 155: {
				UiComponent elem = (UiComponent) objStk[stkPos - 1];
				final String text = (String) objStk[stkPos];

				if (elem instanceof TextBlock) {
					((TextBlock) elem).setText(text);
				} else if (elem instanceof LabelItem) {
					((LabelItem) elem).setText(text);
				}

				// onActivated runs for every component, even when its type took no text.
				elem.onActivated();
				return 1;
			}
			case 156:
				objStk[stkPos] = ((UiComponent) objStk[stkPos]).style;
				return 0;
			case 157:
				objStk[stkPos] = ((UiComponent) objStk[stkPos]).tag;
				return 0;
			case 158: {
				UiComponent elem;
				(elem = (UiComponent) objStk[stkPos - 1]).style = (Style) objStk[stkPos];
				// The style field is assigned directly, so onActivated is called here to let the
				// component react. The component stays on the stack as the result.
				elem.onActivated();

				objStk[stkPos - 1] = elem;
				return 1;
			}
			case 159:
				intStk[stkPos] = ((UiComponent) objStk[stkPos]).actionKey;
				return 0;
			case 160: {
				UiComponent elem;
				(elem = (UiComponent) objStk[stkPos - 1]).actionKey = (short) intStk[stkPos];
				// The action key is stored as a short, so values outside -32768 to 32767 wrap. The
				// component stays as the result.
				objStk[stkPos - 1] = elem;
				return 1;
			}
			case 161:
				setBoolean(stkPos, ((UiComponent) objStk[stkPos]).isAccessible());
				return 0;
			case 162: {
				UiComponent elem;

				if ((elem = (UiComponent) objStk[stkPos]) instanceof PictureItem) {
					objStk[stkPos] = ((PictureItem) elem).getPicture();
				} else if (elem instanceof LabelItem) {
					objStk[stkPos] = ((LabelItem) elem).getIcon();
				} else {
					objStk[stkPos] = null;
				}

				return 0;
			}
			case 163: {
				UiComponent elem = (UiComponent) objStk[stkPos - 1];
				final Picture pic = (Picture) objStk[stkPos];

				if (elem instanceof PictureItem) {
					((PictureItem) elem).setPicture(pic);
				} else if (elem instanceof LabelItem) {
					((LabelItem) elem).setIcon(pic);
				}

				objStk[stkPos - 1] = elem;
				return 1;
			}
			case 164:
				objStk[stkPos] = new UiComponent((Style) objStk[stkPos]);
				return 0;
			case 165:
				setBoolean(stkPos, ((UiComponent) objStk[stkPos]).isSelectable());
				return 0;
			case 166:
				setBoolean(stkPos, ((UiComponent) objStk[stkPos]).isFocusable());
				return 0;
			case 167:
				setBoolean(stkPos, ((UiComponent) objStk[stkPos]).isShowing());
				return 0;
			case 168:
				((UiComponent) objStk[stkPos - 1]).tag = objStk[stkPos];
				return 1;
			case 169:
				((UiComponent) objStk[stkPos - 1]).flags = intStk[stkPos];
				return 1;
			case 170:
				intStk[stkPos] = ((UiComponent) objStk[stkPos]).flags;
				return 0;
			case 171:
				((UiComponent) objStk[stkPos - 1]).setWidth(intStk[stkPos]);
				return 1;
			case 172:
				((UiComponent) objStk[stkPos - 1]).setHeight(intStk[stkPos]);
				return 1;
			case 173:
				((UiComponent) objStk[stkPos - 2]).setSize(intStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 174: {
				UiComponent elem = (UiComponent) objStk[stkPos - 1];

				// A set flag requests a root redraw before the component's own repaint.
				if (isSet(stkPos)) {
					elem.requestRedrawRoot();
				}

				elem.repaint();
				return 2;
			}
			case 175: {
				Object elem;

				if ((elem = objStk[stkPos - 1]) instanceof TextBlock) {
					((TextBlock) elem).appendText((String) objStk[stkPos]);
				}

				return 1;
			}
			case 176:
				objStk[stkPos - 1] = new TextBlock((Style) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 1;
			case 177:
				objStk[stkPos - 1] = new LabelItem((Style) objStk[stkPos - 1], null, (String) objStk[stkPos]);
				return 1;
			case 178:
				objStk[stkPos - 2] = new InputField((Style) objStk[stkPos - 2], (String) objStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 179:
				objStk[stkPos - 1] = new ScrollPane((Style) objStk[stkPos - 1], (UiComponent) objStk[stkPos]);
				return 1;
			case 180: {
				// Windows, and forms from native 188, get a ViewDispatcher navigator bound to the
				// current module. Natives 67, 327, 328 and 329 later cast the navigator back to
				// that class to set its handlers.
				final Shell window = Shell.createWindow((UiComponent) objStk[stkPos], moduleManager.getThemeFor(module));
				window.setNavigator(new ViewDispatcher(moduleManager, window, module));
				objStk[stkPos] = window;
				return 0;
			}
			case 181:
				((Menu) objStk[stkPos - 2]).addItem(intStk[stkPos - 1], (String) objStk[stkPos], moduleManager.getThemeFor(module));
				return 2;
			case 182:
				((Menu) objStk[stkPos]).updateLabels();
				return 0;
			case 183:
				((Menu) objStk[stkPos - 2]).setItemSelected(intStk[stkPos - 1], isSet(stkPos));
				return 2;
			case 184:
				objStk[stkPos] = ((Menu) objStk[stkPos]).back();
				return 0;
			case 185:
				objStk[stkPos - 2] = ((Menu) objStk[stkPos - 2]).addSubmenu(intStk[stkPos - 1], (String) objStk[stkPos]);
				return 2;
			case 186:
				objStk[stkPos + 1] = new Menu(moduleManager.getThemeFor(module));
				return -1;
			case 187:
				objStk[stkPos - 1] = Menu.createItem(intStk[stkPos - 1], (String) objStk[stkPos]);
				return 1;
			case 188: {
				final Shell form = Shell.createForm((UiComponent) objStk[stkPos], moduleManager.getThemeFor(module));
				form.setNavigator(new ViewDispatcher(moduleManager, form, module));
				objStk[stkPos] = form;
				return 0;
			}
			case 189:
				intStk[stkPos - 2] = ((String) objStk[stkPos - 2]).indexOf((char) intStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 190:
				intStk[stkPos - 1] = ((String) objStk[stkPos - 1]).compareTo((String) objStk[stkPos]);
				return 1;
			case 191:
				objStk[stkPos - 2] = ((String) objStk[stkPos - 2]).replace((char) intStk[stkPos - 1], (char) intStk[stkPos]);
				return 2;
			case 192:
				((RingList) objStk[stkPos - 1]).add(objStk[stkPos]);
				return 1;
			case 193:
				((Hashtable) objStk[stkPos - 2]).put(objStk[stkPos - 1], objStk[stkPos]);
				return 2;
			case 194:
				setBoolean(stkPos, ((Value) objStk[stkPos]).isNull());
				return 0;
			case 195:
				objStk[stkPos] = ((Shell) objStk[stkPos]).getFocused();
				return 0;
			// Moves focus with the fixed mode 6. Native 361 passes 6 only when its flag is set and
			// -1 otherwise.
			case 196:
				((Shell) objStk[stkPos - 1]).setFocused((UiComponent) objStk[stkPos], 6);
				return 2;
			case 197: {
				int slot = intStk[stkPos];
				intStk[slot] = 0;
				objStk[slot] = objStk[stkPos - 1];
				return 2;
			}
			case 198: {
				int slot = intStk[stkPos];
				final UiComponent parent = (UiComponent) objStk[slot];
				int cursor;

				// Child loop of a component by index, stepping with getChild up to getChildCount.
				// The count is read again on each step, so the loop sees children added while it
				// runs.
				if ((cursor = intStk[slot]) < parent.getChildCount()) {
					setBoolean(stkPos - 1, true);
					objStk[stkPos] = parent.getChild(cursor);
					intStk[slot] = cursor + 1;
					return 0;
				}

				setBoolean(stkPos - 1, false);
				objStk[stkPos] = null;
				return 0;
			}
			case 199:
				objStk[stkPos] = moduleManager.getThemeFor(module).getResource((String) objStk[stkPos]);
				return 0;
			case 200:
				screen.showMessage((Picture) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 2;
			case 201:
				objStk[stkPos + 1] = new Object();
				return -1;
			case 202:
				((ProgressWindow) objStk[stkPos]).hide();
				return 1;
			case 203:
				((ProgressWindow) objStk[stkPos]).show();
				return 1;
			case 204: {
				// Progress window with a fresh dispatcher bound to the module and to no shell.
				// Native 367 later sets its key handlers, and native 375 builds the same window
				// with a third label.
				final StyleSheet context = moduleManager.getThemeFor(module);

				objStk[stkPos - 3] = new ProgressWindow(context, (Picture) objStk[stkPos - 3],
					(String) objStk[stkPos - 2], (LabelItem) objStk[stkPos - 1], (LabelItem) objStk[stkPos],
					new ViewDispatcher(moduleManager, null, module));

				return 3;
			}
			case 205:
				// A zero in the top int leaves the progress bar untouched. Both paths pop all
				// three slots.
				if (intStk[stkPos] == 0) {
					return 3;
				}

				((ProgressWindow) objStk[stkPos - 2]).getProgress().setProgress(intStk[stkPos - 1], intStk[stkPos]);
				return 3;
			case 207: {
				UiComponent elem = (UiComponent) objStk[stkPos];
				((UiComponent) objStk[stkPos - 2]).setChild(intStk[stkPos - 1], elem);

				objStk[stkPos - 2] = elem;
				return 2;
			}
			case 208: {
				UiComponent elem = (UiComponent) objStk[stkPos];
				intStk[stkPos] = elem.getWidth();
				intStk[stkPos + 1] = elem.getHeight();
				return -1;
			}
			case 209:
				floatStack[stkPos] = ((UiComponent) objStk[stkPos]).getAlpha();
				return 0;
			case 210: {
				Value config;

				// Passes one settings Value to each subsystem in turn. Native 545 collects from
				// the same classes in the same order, except PictureManager.
				Client.loadSettings(config = (Value) objStk[stkPos]);
				Screen.loadSettings(config);
				ScrollPane.loadSettings(config);
				MenuBar.loadSettings(config);
				Style.loadSettings(config);
				StyleSheet.loadSettings(config);
				TextBlock.loadSettings(config);
				HttpRequest.loadConfig(config);

				// PictureManager receives the settings only once an instance exists.
				if (PictureManager.instance != null) {
					PictureManager.instance.applySettings(config);
				}

				return 2;
			}
			case 211:
				// Store names from scripts get an @ prefix before opening, as they do in native
				// 651.
				objStk[stkPos] = RmsStore.open("@" + objStk[stkPos]);
				return 0;
			case 212:
				((TimerTask) objStk[stkPos]).cancel();
				return 1;
			case 213:
				objStk[stkPos] = moduleManager.getProperty((String) objStk[stkPos]);
				return 0;
			case 214:
				setBoolean(stkPos, ((TextBlock) objStk[stkPos]).hasOverflowText());
				return 0;
			case 215:
				((Picture) objStk[stkPos - 7]).copyPixels((byte[]) objStk[stkPos - 6], intStk[stkPos - 5],
					intStk[stkPos - 4], intStk[stkPos - 3], intStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 8;
			case 216: {
				Object elem;

				if ((elem = objStk[stkPos - 1]) instanceof ViewMap) {
					objStk[stkPos - 1] = ((ViewMap) elem).getChild((String) objStk[stkPos]);
				} else {
					objStk[stkPos - 1] = null;
				}

				return 1;
			}
			case 217:
				objStk[stkPos] = ((ResourceManager) objStk[stkPos]).getModulesJson();
				return 0;
			case 218:
				objStk[stkPos - 1] = ((ResourceManager) objStk[stkPos - 1]).modulesToJson((String) objStk[stkPos]);
				return 1;
			case 219:
				// A set flag refreshes the screen at once; otherwise only a repaint is requested.
				if (isSet(stkPos)) {
					screen.refresh();
				} else {
					screen.requestRepaint();
				}

				return 1;
			case 221:
				setBoolean(stkPos - 1, ((ResourceManager) objStk[stkPos - 1]).uninstallModule((Value) objStk[stkPos]));
				return 1;
			case 222:
				suite.restart();
				return 1;
			case 223:
				moduleManager.unloadModule((String) objStk[stkPos]);
				return 1;
			case 224:
				// Pushes the current module's resource cache, which needs resolveTarget to have
				// set module.
				objStk[stkPos + 1] = module.getResourceCache();
				return -1;
			case 225:
				intStk[stkPos] = ((byte[]) objStk[stkPos]).length;
				return 0;
			case 226:
				objStk[stkPos] = new byte[intStk[stkPos]];
				return 0;
			case 227:
				// Bytes come back sign-extended, so 0xFF reads as -1. Native 263 reads unsigned
				// bytes from a reader.
				intStk[stkPos - 1] = ((byte[]) objStk[stkPos - 1])[intStk[stkPos]];
				return 1;
			case 228: {
				// The array keeps only the low 8 bits, but the full int stays as the result.
				// Example: storing 300 writes 44 and leaves 300 on the stack.
				final int value = intStk[stkPos];
				((byte[]) objStk[stkPos - 2])[intStk[stkPos - 1]] = (byte) value;
				intStk[stkPos - 2] = value;
				return 2;
			}
			case 229:
				((DataOutputStream) objStk[stkPos - 1]).write((byte[]) objStk[stkPos]);
				return 2;
			case 230:
				((DataOutputStream) objStk[stkPos - 3]).write((byte[]) objStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 4;
			case 231:
				((DataOutputStream) objStk[stkPos - 1]).write(intStk[stkPos]);
				return 2;
			case 232:
				((DataOutputStream) objStk[stkPos - 1]).writeInt(intStk[stkPos]);
				return 2;
			case 233:
				setBoolean(stkPos - 2, ((UiComponent) objStk[stkPos - 2]).handleKeyEvent(intStk[stkPos - 1], intStk[stkPos]));
				return 2;
			case 234:
				((DataOutputStream) objStk[stkPos - 1]).writeByte(intStk[stkPos]);
				return 2;
			case 235:
				((DataOutputStream) objStk[stkPos - 1]).writeLong(longStk[stkPos]);
				return 2;
			case 236:
				((DataOutputStream) objStk[stkPos - 1]).writeShort(intStk[stkPos]);
				return 2;
			case 237:
				((DataOutputStream) objStk[stkPos - 1]).writeUTF((String) objStk[stkPos]);
				return 2;
			case 238:
				((DataOutputStream) objStk[stkPos - 1]).writeChar(intStk[stkPos]);
				return 2;
			case 239:
				objStk[stkPos] = ((UiComponent) objStk[stkPos]).getAnchor();
				return 0;
			case 240:
				((DataOutputStream) objStk[stkPos - 1]).writeBoolean(isSet(stkPos));
				return 2;
			case 241:
				((RmsStore) objStk[stkPos - 2]).store((String) objStk[stkPos - 1], (byte[]) objStk[stkPos]);
				return 3;
			case 242:
				((RmsStore) objStk[stkPos - 2]).store((String) objStk[stkPos - 1], (Value) objStk[stkPos]);
				return 3;
			case 243:
				objStk[stkPos] = ((UiComponent) objStk[stkPos]).getMatrix();
				return 0;
			case 244:
				objStk[stkPos - 1] = ((RmsStore) objStk[stkPos - 1]).readJson((String) objStk[stkPos]);
				return 1;
			case 245:
				objStk[stkPos - 1] = ((RmsStore) objStk[stkPos - 1]).getBytes((String) objStk[stkPos]);
				return 1;
			case 246:
				((RmsStore) objStk[stkPos - 1]).remove((String) objStk[stkPos]);
				return 2;
			case 247:
				objStk[stkPos] = ((RmsStore) objStk[stkPos]).copyKeys();
				return 0;
			case 248:
				objStk[stkPos - 1] = ((RmsStore) objStk[stkPos - 1]).openStream((String) objStk[stkPos]);
				return 1;
			case 249:
				intStk[stkPos] = ((DataReader) objStk[stkPos]).readInt();
				return 0;
			case 250:
				intStk[stkPos] = ((DataReader) objStk[stkPos]).readByte();
				return 0;
			case 251:
				longStk[stkPos] = ((DataReader) objStk[stkPos]).readLong();
				return 0;
			case 252:
				intStk[stkPos] = ((DataReader) objStk[stkPos]).readShort();
				return 0;
			case 253:
				objStk[stkPos] = ((DataReader) objStk[stkPos]).readUTF();
				return 0;
			case 254:
				intStk[stkPos] = ((DataReader) objStk[stkPos]).available();
				return 0;
			case 255:
				intStk[stkPos] = ((DataReader) objStk[stkPos]).read();
				return 0;
			case 256:
				intStk[stkPos - 1] = ((DataReader) objStk[stkPos - 1]).read((byte[]) objStk[stkPos]);
				return 1;
			case 257:
				intStk[stkPos - 3] = ((DataReader) objStk[stkPos - 3]).read((byte[]) objStk[stkPos - 2], intStk[stkPos - 1],
					intStk[stkPos]);
				return 3;
			case 258:
				// skip returns a long, which is narrowed to int here.
				intStk[stkPos - 1] = (int) ((DataReader) objStk[stkPos - 1]).skip(intStk[stkPos]);
				return 1;
			case 259:
				intStk[stkPos] = ((DataReader) objStk[stkPos]).readChar();
				return 0;
			case 260:
				((DataReader) objStk[stkPos - 1]).readFully((byte[]) objStk[stkPos]);
				return 2;
			case 261:
				((DataReader) objStk[stkPos - 3]).readFully((byte[]) objStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 4;
			case 262:
				setBoolean(stkPos, ((DataReader) objStk[stkPos]).readBoolean());
				return 0;
			case 263:
				intStk[stkPos] = ((DataReader) objStk[stkPos]).readUnsignedByte();
				return 0;
			case 264:
				intStk[stkPos] = ((DataReader) objStk[stkPos]).readUnsignedShort();
				return 0;
			case 265:
				objStk[stkPos] = DataReader.wrap(new ByteArrayInputStream((byte[]) objStk[stkPos]));
				return 0;
			case 266: {
				// Resizes by copying into a new array: growing pads with zeros and shrinking
				// truncates. Example: 5 bytes resized to 3 keep the first 3. Natives 267 and 600
				// do the same for int and float arrays.
				final byte[] resized = new byte[intStk[stkPos]];
				final int copySize = Math.min(((byte[]) objStk[stkPos - 1]).length, resized.length);

				System.arraycopy(objStk[stkPos - 1], 0, resized, 0, copySize);
				objStk[stkPos - 1] = resized;
				return 1;
			}
			case 267: {
				final int[] resized = new int[intStk[stkPos]];
				final int count = Math.min(resized.length, ((int[]) objStk[stkPos - 1]).length);

				System.arraycopy(objStk[stkPos - 1], 0, resized, 0, count);
				objStk[stkPos - 1] = resized;
				return 1;
			}
			case 268:
				((Graphics) objStk[stkPos - 1]).setColor(intStk[stkPos]);
				return 2;
			case 269:
				((Graphics) objStk[stkPos - 4]).drawImage(((Picture) objStk[stkPos - 3]).getImage(),
					intStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 5;
			case 270:
				intStk[stkPos] = ((Graphics) objStk[stkPos]).getColor();
				return 0;
			case 271:
				((Graphics) objStk[stkPos - 4]).drawLine(intStk[stkPos - 3], intStk[stkPos - 2],
					intStk[stkPos - 1], intStk[stkPos]);
				return 5;
			case 272:
				((Graphics) objStk[stkPos - 4]).drawRect(intStk[stkPos - 3], intStk[stkPos - 2],
					intStk[stkPos - 1], intStk[stkPos]);
				return 5;
			case 273:
				((Graphics) objStk[stkPos - 4]).fillRect(intStk[stkPos - 3], intStk[stkPos - 2],
					intStk[stkPos - 1], intStk[stkPos]);
				return 5;
			case 274:
				intStk[stkPos - 1] = ((Style) objStk[stkPos - 1]).getColor(intStk[stkPos]);
				return 1;
			case 275:
				intStk[stkPos - 1] = ((Style) objStk[stkPos - 1]).getParam(intStk[stkPos]);
				return 1;
			case 276:
				objStk[stkPos - 1] = ((Style) objStk[stkPos - 1]).getImage(intStk[stkPos]);
				return 1;
			case 277:
				objStk[stkPos - 1] = ((Style) objStk[stkPos - 1]).getFont(intStk[stkPos]);
				return 1;
			case 278:
				objStk[stkPos] = ((Graphics) objStk[stkPos]).getFont();
				return 0;
			case 279:
				((Graphics) objStk[stkPos - 1]).setFont((Font) objStk[stkPos]);
				return 2;
			case 280:
				setBoolean(stkPos, moduleManager.ensureModule((String) objStk[stkPos]));
				return 0;
			case 281:
				setBoolean(stkPos, moduleManager.restartModule((String) objStk[stkPos]));
				return 0;
			case 282:
				((UiComponent) objStk[stkPos - 1]).setAttribute(3, (QueuedTask) objStk[stkPos]);
				return 2;
			case 283:
				((UiComponent) objStk[stkPos - 1]).setAttribute(0, (QueuedTask) objStk[stkPos]);
				return 2;
			case 284:
				objStk[stkPos + 1] = Value.NULL;
				return -1;
			case 285:
				intStk[stkPos] = ((MediaPlayer) objStk[stkPos]).getState();
				return 0;
			case 286:
				intStk[stkPos - 1] = ((MediaPlayer) objStk[stkPos - 1]).start();
				return 1;
			case 287:
				objStk[stkPos] = Value.fromTable((RingList) objStk[stkPos]);
				return 0;
			case 288:
				// setBit may return a larger array, so the result replaces the array slot and the
				// script has to keep using the returned array.
				objStk[stkPos - 2] = setBit((byte[]) objStk[stkPos - 2], intStk[stkPos - 1], isSet(stkPos));
				return 2;
			case 289:
				setBoolean(stkPos - 1, isBitSet((byte[]) objStk[stkPos - 1], intStk[stkPos]));
				return 1;
			case 290:
				objStk[stkPos] = moduleManager.getThemeFor(module).getImage((String) objStk[stkPos]);
				return 0;
			case 291:
				objStk[stkPos - 2] = StyleSheet.getFont(intStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 292:
				objStk[stkPos] = ((UiComponent) objStk[stkPos]).getScreen();
				return 0;
			case 293: {
				Object elem;

				if ((elem = objStk[stkPos - 2]) instanceof ViewMap) {
					((ViewMap) elem).setChild((String) objStk[stkPos - 1], (UiComponent) objStk[stkPos]);
				}

				return 2;
			}
			case 294:
				objStk[stkPos - 1] = ((Menu) objStk[stkPos - 1]).findItem(intStk[stkPos]);
				return 1;
			case 295:
				objStk[stkPos - 4] = Picture.crop(((Picture) objStk[stkPos - 4]), intStk[stkPos - 3],
					intStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 4;
			case 296:
				((StringBuffer) objStk[stkPos - 1]).append((char) intStk[stkPos]);
				return 1;
			case 297:
				((StringBuffer) objStk[stkPos - 2]).insert(intStk[stkPos - 1], (char) intStk[stkPos]);
				return 2;
			case 298:
				objStk[stkPos] = ((Value) objStk[stkPos]).asBytes();
				return 0;
			case 299:
				objStk[stkPos] = Value.fromBytes((byte[]) objStk[stkPos]);
				return 0;
			case 300:
				objStk[stkPos] = Picture.fromBytes((byte[]) objStk[stkPos]);
				return 0;
			case 301:
				setBoolean(stkPos - 1, ((RmsStore) objStk[stkPos - 1]).hasKey((String) objStk[stkPos]));
				return 1;
			case 302:
				objStk[stkPos] = ((UiComponent) objStk[stkPos]).getRotation();
				return 0;
			case 303:
				((UiComponent) objStk[stkPos - 1]).setAttribute(2, (QueuedTask) objStk[stkPos]);
				return 2;
			case 304:
				((UiComponent) objStk[stkPos - 1]).setAttribute(1, (QueuedTask) objStk[stkPos]);
				return 2;
			case 305:
				((ChoiceItem) objStk[stkPos]).openPopup();
				return 1;
			case 306:
				intStk[stkPos] = RmsStore.getTotalSize();
				return 0;
			case 307:
				moduleManager.openUrl((String) objStk[stkPos]);
				return 1;
			case 308: {
				// The optional collection runs first. Total memory then replaces the flag slot,
				// and used memory, total minus free, is pushed above it.
				final boolean hasGc = isSet(stkPos);
				final Runtime runtime = Runtime.getRuntime();

				if (hasGc) {
					System.gc();
				}

				final long total = runtime.totalMemory();
				final long free = runtime.freeMemory();

				longStk[stkPos] = total;
				longStk[stkPos + 1] = total - free;
				return -1;
			}
			case 309:
				((ProgressBar) objStk[stkPos - 2]).setProgress(intStk[stkPos - 1], intStk[stkPos]);
				return 3;
			case 310:
				objStk[stkPos - 2] = new ProgressBar((Style) objStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 311:
				objStk[stkPos - 1] = ((Value) objStk[stkPos - 1]).removeAt(intStk[stkPos]);
				return 1;
			case 312:
				objStk[stkPos - 1] = ((Value) objStk[stkPos - 1]).remove((Value) objStk[stkPos]);
				return 1;
			case 313:
				objStk[stkPos - 1] = ((UiComponent) objStk[stkPos - 1]).findChildByTag(objStk[stkPos]);
				return 1;
			case 314: {
				// Draws with the Graphics' current font and color. The y coordinate is shifted by
				// Logger.layoutMode before drawing.
				final Graphics g = (Graphics) objStk[stkPos - 4];

				Screen.drawText(g, (String) objStk[stkPos - 3], g.getFont(), g.getColor(),
					intStk[stkPos - 2], intStk[stkPos - 1] + Logger.layoutMode, intStk[stkPos], false);
				return 5;
			}
			case 315:
				((Graphics) objStk[stkPos - 6]).fillTriangle(intStk[stkPos - 5], intStk[stkPos - 4], intStk[stkPos - 3], intStk[stkPos - 2],
					intStk[stkPos - 1], intStk[stkPos]);
				return 7;
			case 316:
				Screen.dumpTree((UiComponent) objStk[stkPos]);
				return 1;
			case 317: {
				final Rect rect = Screen.getCachedBounds();

				intStk[stkPos + 1] = rect.width;
				intStk[stkPos + 2] = rect.height;
				return -2;
			}
			case 318:
				((ScrollPane) objStk[stkPos - 1]).setMaxStep(intStk[stkPos]);
				return 2;
			// Lays the shell out from the origin across the full content bounds.
			case 319:
				((Shell) objStk[stkPos]).layout(0, 0, Screen.getContentBounds().width, Screen.getContentBounds().height);
				return 1;
			case 320:
				objStk[stkPos] = new String((byte[]) objStk[stkPos]);
				return 0;
			case 321:
				objStk[stkPos - 3] = new InputField((Style) objStk[stkPos - 3], (String) objStk[stkPos - 2],
					(String) objStk[stkPos - 1], intStk[stkPos]);
				return 3;
			case 322: {
				final InputField tf = (InputField) objStk[stkPos];
				// Uses the navigator of the field's shell as listener. When the field has no
				// shell, or the shell has no navigator, a new ViewDispatcher for the module takes
				// its place.
				Resolver listener = null;

				if (tf.getScreen() != null) {
					listener = tf.getScreen().getNavigator();
				}

				if (listener == null) {
					listener = new ViewDispatcher(moduleManager, tf.getScreen(), module);
				}

				tf.setListener(listener);
				return 1;
			}
			case 323:
				objStk[stkPos - 1] = Picture.fromBytes(((RmsStore) objStk[stkPos - 1]).getBytes((String) objStk[stkPos]));
				return 1;
			case 324: {
				final String str = (String) objStk[stkPos];
				// Only the exact lowercase string "true" yields true; null and every other
				// spelling yield false.
				setBoolean(stkPos, str != null && "true".equals(str));
				return 0;
			}
			case 325: {
				// Schedules a one-shot ScriptTask after the delay in longStk[stkPos - 1]. The task
				// object replaces the delay's slot as the result.
				final ScriptTask task = new ScriptTask(moduleManager, (QueuedTask) objStk[stkPos], false);
				scheduler.schedule(task, longStk[stkPos - 1]);

				objStk[stkPos - 1] = task;
				return 1;
			}
			case 326: {
				// Repeating variant: the two longs, starting at stkPos - 2, go to
				// scheduleRepeating, and the task replaces the first of them.
				final ScriptTask task = new ScriptTask(moduleManager, (QueuedTask) objStk[stkPos], true);
				scheduler.scheduleRepeating(task, longStk[stkPos - 2], longStk[stkPos - 1]);

				objStk[stkPos - 2] = task;
				return 2;
			}
			case 327:
				((ViewDispatcher) ((Shell) objStk[stkPos - 1]).getNavigator()).keyHandlers = (QueuedTask) objStk[stkPos];
				return 2;
			case 328:
				((ViewDispatcher) ((Shell) objStk[stkPos - 1]).getNavigator()).focusHandlers = (QueuedTask) objStk[stkPos];
				return 2;
			case 329:
				((ViewDispatcher) ((Shell) objStk[stkPos - 1]).getNavigator()).itemHandlers = (QueuedTask) objStk[stkPos];
				return 2;
			case 330:
				objStk[stkPos - 1] = new CanvasRenderer(moduleManager, (Style) objStk[stkPos - 1], (QueuedTask) objStk[stkPos]);
				return 1;
			case 331:
				intStk[stkPos] = ((Font) objStk[stkPos]).getHeight();
				return 0;
			case 332:
				intStk[stkPos - 1] = ((Font) objStk[stkPos - 1]).stringWidth((String) objStk[stkPos]);
				return 1;
			case 333:
				intStk[stkPos - 3] = ((Font) objStk[stkPos - 3]).substringWidth((String) objStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 3;
			case 334:
				((Shell) objStk[stkPos]).updateCommandStrip();
				return 1;
			case 335:
				screen.setScroll(intStk[stkPos]);
				return 2;
			case 336:
				Screen.setSoftKeys((String) objStk[stkPos - 3], (String) objStk[stkPos - 2],
					(String) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 4;
			case 337: {
				final Rect rect = ((UiComponent) objStk[stkPos]).bounds;

				intStk[stkPos] = rect.x;
				intStk[stkPos + 1] = rect.y;
				return -1;
			}
			case 338:
				objStk[stkPos - 1] = MiscUtils.splitString((String) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 1;
			// Natives 339 and 340 differ only in the first startTransition argument, 0 versus 2.
			// Four ints and the shell are popped.
			case 339:
				screen.startTransition(0, intStk[stkPos - 4],
					intStk[stkPos - 3], intStk[stkPos - 2], intStk[stkPos - 1], (Shell) objStk[stkPos]);
				return 5;
			case 340:
				screen.startTransition(2, intStk[stkPos - 4],
					intStk[stkPos - 3], intStk[stkPos - 2], intStk[stkPos - 1], (Shell) objStk[stkPos]);
				return 5;
			case 341:
				objStk[stkPos + 1] = TimeZone.getDefault();
				return -1;
			case 342: {
				final String[] ids = TimeZone.getAvailableIDs();
				final RingList list = new RingList(ids.length);

				for (String id : ids) {
					list.add(id);
				}

				objStk[stkPos + 1] = list;
				return -1;
			}
			case 343:
				// The ID "Z" gets a zone from MiscUtils.createUtcTimeZone; any other ID goes to
				// TimeZone.getTimeZone.
				if ("Z".equals(objStk[stkPos])) {
					objStk[stkPos] = MiscUtils.createUtcTimeZone();
				} else {
					objStk[stkPos] = TimeZone.getTimeZone((String) objStk[stkPos]);
				}

				return 0;
			case 344:
				intStk[stkPos] = ((TimeZone) objStk[stkPos]).getRawOffset();
				return 0;
			case 345:
				objStk[stkPos] = ((TimeZone) objStk[stkPos]).getID();
				return 0;
			case 346:
				objStk[stkPos] = Calendar.getInstance((TimeZone) objStk[stkPos]);
				return 0;
			case 347:
				objStk[stkPos] = ((Calendar) objStk[stkPos]).getTimeZone();
				return 0;
			case 348:
				((Calendar) objStk[stkPos - 1]).setTimeZone((TimeZone) objStk[stkPos]);
				return 2;
			case 349:
				objStk[stkPos - 1] = new ChoiceItem((Style) objStk[stkPos - 1], (Style) objStk[stkPos], moduleManager.getThemeFor(module));
				return 1;
			case 350:
				intStk[stkPos] = ((ChoiceItem) objStk[stkPos]).getSelectedIndex();
				return 0;
			case 351:
				((ChoiceItem) objStk[stkPos - 1]).setSelectedIndex(intStk[stkPos], false, false);
				return 2;
			case 352:
				((ChoiceItem) objStk[stkPos - 2]).setItems((RingList) objStk[stkPos - 1], intStk[stkPos]);
				return 3;
			case 353:
				objStk[stkPos - 1] = new TickerItem((Style) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 1;
			case 354: {
				final ScrollPane pane = (ScrollPane) objStk[stkPos];

				intStk[stkPos] = pane.getMinWidth();
				intStk[stkPos + 1] = pane.getMinHeight();
				return -1;
			}
			case 355:
				intStk[stkPos] = ((InputField) objStk[stkPos]).getMaxSize();
				return 0;
			case 356:
				((InputField) objStk[stkPos - 1]).setMaxSize(intStk[stkPos]);
				return 2;
			// Builds a listener bound to no shell whose key handlers are the callback on top, and
			// attaches it to the input field below.
			case 357: {
				final ViewDispatcher listener = new ViewDispatcher(moduleManager, null, module);

				listener.keyHandlers = (QueuedTask) objStk[stkPos];

				((InputField) objStk[stkPos - 1]).setListener(listener);
				return 2;
			}
			case 358:
				objStk[stkPos + 1] = moduleManager;
				return -1;
			case 359: {
				UiComponent elem = (UiComponent) objStk[stkPos - 1];
				screen.queueItemAction(elem, intStk[stkPos]);
				return 3;
			}
			case 360:
				intStk[stkPos] = ((RmsStore) objStk[stkPos]).getSize();
				return 0;
			case 361:
				((Shell) objStk[stkPos - 2]).setFocused(
					(UiComponent) objStk[stkPos - 1], isSet(stkPos) ? 6 : -1);
				return 3;
			case 362:
				// Packs the debug switches into bits: 1 memory, 2 bounds, 4 outlines, 8 fps, 16
				// forced gc, 32 trace. Native 363 reads the same layout, so a value read here can
				// be written back unchanged.
				intStk[stkPos] = (Screen.showMemory ? 1 : 0) |
								(Style.showBounds ? 2 : 0) |
								(UiComponent.debugOutline ? 4 : 0) |
								(Screen.showFps ? 8 : 0) |
								(Screen.runGc ? 16 : 0) |
								(StackInterpreter.traceEnabled ? 32 : 0);
				return 0;
			case 363: {
				final int flags = intStk[stkPos];

				// Every switch is overwritten, so any bit left clear turns its switch off.
				Screen.showMemory = (flags & 1) != 0;
				Style.showBounds = (flags & 2) != 0;
				UiComponent.debugOutline = (flags & 4) != 0;
				Screen.showFps = (flags & 8) != 0;
				Screen.runGc = (flags & 0x10) != 0;
				StackInterpreter.traceEnabled = (flags & 0x20) != 0;

				return 2;
			}
			case 364:
				objStk[stkPos] = Logger.logBuffer;
				return 0;
			case 365:
				((ScrollPane) objStk[stkPos - 2]).setOffset(intStk[stkPos - 1], intStk[stkPos]);
				return 3;
			case 366: {
				final Runtime r = Runtime.getRuntime();
				// Reports the bytes freed by one collection: used memory before minus used memory
				// after, narrowed to int. Example: 921600 bytes used before and 716800 after gives
				// 204800.
				final long used = r.totalMemory() - r.freeMemory();

				r.gc();
				intStk[stkPos] = (int) (used - (r.totalMemory() - r.freeMemory()));
				return 0;
			}
			case 367:
				((ProgressWindow) objStk[stkPos - 1]).listener.keyHandlers = (QueuedTask) objStk[stkPos];
				return 2;
			case 368:
				setBoolean(stkPos, suite.getScreenController().isActive());
				return 0;
			case 369:
				objStk[stkPos] = ((UiComponent) objStk[stkPos]).getScale();
				return 0;
			case 370:
				try {
					objStk[stkPos] = Value.readFrom((DataReader) objStk[stkPos]);
				} catch (Exception ex) {
					Logger.logError("readValue", ex);
					objStk[stkPos] = null;
				}

				return 0;
			// The stream sits below the Value here, the reverse of the receiver-first order most
			// natives use.
			case 371:
				((Value) objStk[stkPos]).write((DataOutputStream) objStk[stkPos - 1]);
				return 2;
			case 372:
				objStk[stkPos] = MiscUtils.urlEncode((String) objStk[stkPos]);
				return 0;
			case 373:
				objStk[stkPos] = new ViewMap("", (Style) objStk[stkPos]);
				return 0;
			case 374:
				((ViewMap) objStk[stkPos - 6]).addChild(new String[]{
					(String) objStk[stkPos - 5], (String) objStk[stkPos - 4], (String) objStk[stkPos - 3],
					(String) objStk[stkPos - 2], (String) objStk[stkPos - 1] }, (UiComponent) objStk[stkPos]);
				return 6;
			case 375: {
				final StyleSheet context = moduleManager.getThemeFor(module);

				objStk[stkPos - 4] = new ProgressWindow(context, (Picture) objStk[stkPos - 4],
					(String) objStk[stkPos - 3], (LabelItem) objStk[stkPos - 2], (LabelItem) objStk[stkPos - 1],
					(LabelItem) objStk[stkPos], new ViewDispatcher(moduleManager, null, module));

				return 4;
			}
			case 376:
				try {
					Calendar cal = (Calendar) objStk[stkPos - 1];
					String mask = MiscUtils.convertDatePattern((String) objStk[stkPos]);

					// the date fields are pushed as the 12 arguments of the format
					int pos = stkPos + 1;
					// Writes 12 format arguments above the top, in this order as 1-based
					// positions: 1 year, 2 month counted from 1, 3 day, 4 hour 0 to 23, 5 minute,
					// 6 second, 7 hour 0 to 11, 8 am/pm text, 9 two-digit year, 10 hour with 0
					// shown as 24, 11 milliseconds, 12 hour with 0 shown as 12.
					int h = cal.get(Calendar.HOUR_OF_DAY);
					int h2 = cal.get(Calendar.HOUR);

					intStk[pos++] = cal.get(Calendar.YEAR);
					intStk[pos++] = cal.get(Calendar.MONTH) + 1;
					intStk[pos++] = cal.get(Calendar.DATE);

					intStk[pos++] = h;
					intStk[pos++] = cal.get(Calendar.MINUTE);
					intStk[pos++] = cal.get(Calendar.SECOND);
					intStk[pos++] = h2;

					// Argument 8 is the only one on the object stack, so the pattern has to read
					// it with an s conversion; all the others are ints.
					objStk[pos++] = cal.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm";
					intStk[pos++] = cal.get(Calendar.YEAR) % 100;

					// Example: at 00:30, argument 4 holds 0 and argument 10 holds 24, and argument
					// 12 below turns the twelve-hour 0 into 12.
					intStk[pos++] = (h == 0) ? 24 : h;
					intStk[pos++] = cal.get(Calendar.MILLISECOND);
					intStk[pos] = (h2 == 0) ? 12 : h2;

					objStk[stkPos - 1] = formatString(mask, 12, stkPos + 1);
				} catch (Throwable ex) {
					// Any Throwable, such as one from a bad pattern or a null calendar, gives a
					// null result in the calendar's slot.
					objStk[stkPos - 1] = null;
				}

				return 1;
			case 377:
				objStk[stkPos] = new HyperText((Style) objStk[stkPos]);
				return 0;
			case 378:
				((HyperText) objStk[stkPos - 2]).appendText((Style) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 3;
			case 379:
				((HyperText) objStk[stkPos - 2]).parse((Hashtable) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 3;
			case 380:
				((HyperText) objStk[stkPos]).clear();
				return 1;
			case 381:
				((HyperText) objStk[stkPos - 3]).appendObject((Style) objStk[stkPos - 2], (String) objStk[stkPos - 1], objStk[stkPos]);
				return 4;
			case 382: {
				// Styles from the module's theme whose names start with the given prefix become
				// the tag table for parsing; native 379 takes the table from the stack instead.
				final Hashtable table = moduleManager.getThemeFor(module).getStylesWithPrefix((String) objStk[stkPos - 1]);
				((HyperText) objStk[stkPos - 2]).parse(table, (String) objStk[stkPos]);
				return 3;
			}
			// no-op natives: they only drop their arguments
			case 383:
				return 2;
			case 384:
				// Like 383, this only drops its argument; the other natives that return a count
				// without doing anything behave the same way.
				return 1;
			case 385:
				return 1;
			case 386:
				intStk[stkPos] = ((MediaPlayer) objStk[stkPos]).getVolume();
				return 0;
			case 387:
				return 1;
			case 388: {
				// The result becomes platformRequest's return value, or false when the platform
				// reports that no handler exists for the URL.
				boolean success = true;

				try {
					final String url = (String) objStk[stkPos];
					success = midlet.platformRequest(url);
				} catch (ConnectionNotFoundException ex) {
					success = false;
				}

				setBoolean(stkPos - 1, success);
				return 1;
			}
			case 389: {
				// 1 when truncate succeeds and -1 for any Throwable; the status replaces the
				// session's slot.
				int status;

				try {
					((Session) objStk[stkPos - 1]).truncate(longStk[stkPos]);
					status = 1;
				} catch (Throwable th) {
					status = -1;
				}

				intStk[stkPos - 1] = status;
				return 1;
			}
			case 390:
				longStk[stkPos] = ((MediaPlayer) objStk[stkPos]).getMediaTime();
				return 0;
			case 391:
				longStk[stkPos - 1] = ((MediaPlayer) objStk[stkPos - 1]).getDuration();
				return 1;
			case 392:
				((Graphics) objStk[stkPos - 6]).fillArc(intStk[stkPos - 5], intStk[stkPos - 4],
					intStk[stkPos - 3], intStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 7;
			case 393:
				((Graphics) objStk[stkPos - 6]).drawArc(intStk[stkPos - 5], intStk[stkPos - 4],
					intStk[stkPos - 3], intStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 7;
			case 394:
				longStk[stkPos] = ((MediaPlayer) objStk[stkPos]).getPosition();
				return 0;
			case 395:
				objStk[stkPos - 1] = ((MediaPlayer) objStk[stkPos - 1]).getContentType();
				return 1;
			case 396:
				((Menu) objStk[stkPos - 1]).show((Shell) objStk[stkPos]);
				return 2;
			case 397:
				longStk[stkPos] = ((HttpRequest) objStk[stkPos]).getDate();
				return 0;
			case 398: {
				final int[] array = (int[]) objStk[stkPos - 1];
				final int fill = intStk[stkPos];

				// Fills every element with the value on top, and the array stays as the result.
				for (int i = array.length - 1; i >= 0; i--) {
					array[i] = fill;
				}

				return 1;
			}
			case 399: {
				// copies the pushed values into the array, starting at the given offset
				final int count = intStk[stkPos];
				// Copies count values pushed after the array and the offset into the array,
				// starting at that offset; writes outside the array are skipped.
				final int base = stkPos - count;
				// The array sits two below the first value and the offset one below it. Returning
				// count + 2 moves the top back to the array slot, which stays as the result.
				final int[] array = (int[]) objStk[base - 2];

				final int length = array.length;
				int offset = intStk[base - 1];
				int from = Math.max(offset, 0);
				final int end = Math.min(length, offset + count);
				// Example: array length 4, offset -1, count 3 with values v0 v1 v2 gives from 0,
				// end 2 and reading from base + 1, so array[0] = v1, array[1] = v2 and v0 is
				// dropped. An offset past the end writes nothing.
				int fieldIdx = base + (from - offset);

				for (int k = from; k < end; k++) {
					array[k] = intStk[fieldIdx++];
				}

				return count + 2;
			}
			case 400: {
				final byte[] bytes = (byte[]) objStk[stkPos - 1];
				final byte fill = (byte) intStk[stkPos];

				for (int i = bytes.length - 1; i >= 0; i--) {
					bytes[i] = fill;
				}

				return 1;
			}
			case 401: {
				// Same clipped copy as native 399, for byte arrays.
				final int count = intStk[stkPos];
				final int base = stkPos - count;
				final byte[] bytes = (byte[]) objStk[base - 2];

				final int length = bytes.length;
				int offset = intStk[base - 1];
				int from = Math.max(offset, 0);
				final int end = Math.min(length, offset + count);
				int fieldIdx = base + (from - offset);

				for (int k = from; k < end; k++) {
					// Each int is narrowed to its low 8 bits.
					bytes[k] = (byte) intStk[fieldIdx++];
				}

				return count + 2;
			}
			case 402:
				try {
					// Text that does not parse yields 0.0.
					floatStack[stkPos] = Float.parseFloat((String) objStk[stkPos]);
				} catch (NumberFormatException ex) {
					floatStack[stkPos] = 0.0F;
				}
				return 0;
			case 403:
				objStk[stkPos] = module.readResource((String) objStk[stkPos]);
				return 0;
			case 404:
				// Blank mutable image of the given width and height, wrapped as a Picture.
				objStk[stkPos - 1] = Picture.fromImage(Image.createImage(intStk[stkPos - 1], intStk[stkPos]));
				return 1;
			case 405:
				// The flag on top is passed as createRGBImage's alpha-processing switch.
				objStk[stkPos - 3] = Picture.fromImage(Image.createRGBImage((int[]) objStk[stkPos - 3],
						intStk[stkPos - 2], intStk[stkPos - 1], isSet(stkPos)));
				return 3;
			case 406:
				// Image.getGraphics throws IllegalStateException for an immutable image, for
				// example one decoded from bytes.
				objStk[stkPos] = ((Picture) objStk[stkPos]).getImage().getGraphics();
				return 0;
			case 407:
				((Picture) objStk[stkPos - 7]).getImage().getRGB((int[]) objStk[stkPos - 6],
						intStk[stkPos - 5], intStk[stkPos - 4], intStk[stkPos - 3], intStk[stkPos - 2], intStk[stkPos - 1],
						intStk[stkPos]);
				return 8;
			case 408:
				((Graphics) objStk[stkPos - 2]).translate(intStk[stkPos - 1], intStk[stkPos]);
				return 3;
			case 409: {
				final Graphics g = (Graphics) objStk[stkPos];

				intStk[stkPos] = g.getTranslateX();
				intStk[stkPos + 1] = g.getTranslateY();
				return -1;
			}
			case 410: {
				final Graphics g = (Graphics) objStk[stkPos];

				// Pushes the clip as four ints, x, y, width and height. The first overwrites the
				// Graphics slot and three go above it, hence -3.
				intStk[stkPos] = g.getClipX();
				intStk[stkPos + 1] = g.getClipY();
				intStk[stkPos + 2] = g.getClipWidth();
				intStk[stkPos + 3] = g.getClipHeight();
				return -3;
			}
			case 411: {
				final Graphics g = (Graphics) objStk[stkPos - 5];
				// A set flag replaces the clip; otherwise the rectangle is intersected with the
				// current clip.
				if (isSet(stkPos)) {
					g.setClip(intStk[stkPos - 4], intStk[stkPos - 3],
						intStk[stkPos - 2], intStk[stkPos - 1]);
				} else {
					g.clipRect(intStk[stkPos - 4], intStk[stkPos - 3],
						intStk[stkPos - 2], intStk[stkPos - 1]);
				}

				return 6;
			}
			case 412:
				objStk[stkPos + 1] = screen.getItemsIntersecting(moduleManager.getModules());
				return -1;
			case 413:
				objStk[stkPos] = ((Style) objStk[stkPos]).focusStyle;
				return 0;
			case 414:
				((Style) objStk[stkPos - 1]).setBorderAction((QueuedTask) objStk[stkPos]);
				return 2;
			case 415:
				MiscUtils.closeQuietly((DataReader) objStk[stkPos]);
				return 1;
			// Sends with the int argument fixed to -1; native 535 takes that value from the stack.
			case 416:
				((MessageService) objStk[stkPos - 3]).sendMessage((String) objStk[stkPos - 2],
					-1, (String) objStk[stkPos - 1], (QueuedTask) objStk[stkPos]);
				return 4;
			case 417:
				screen.postRunnable((QueuedTask) objStk[stkPos]);
				return 1;
			case 418:
				intStk[stkPos - 2] = Background.blendColorSteps(intStk[stkPos - 2], intStk[stkPos - 1],
					intStk[stkPos], 1000);
				return 2;
			case 419:
				objStk[stkPos] = new Container((Style) objStk[stkPos]);
				return 0;
			case 420:
				setBoolean(stkPos, screen.getVisibility((UiComponent) objStk[stkPos]) != 0);
				return 0;
			case 421:
				((UiComponent) objStk[stkPos - 2]).moveTo(intStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 422:
				setBoolean(stkPos, ((Session) objStk[stkPos]).isHidden());
				return 0;
			case 423:
				((Session) objStk[stkPos - 1]).setHidden(isSet(stkPos));
				return 2;
			case 424: {
				Interpolator transition;

				(transition = new Interpolator(intStk[stkPos - 3])).start(intStk[stkPos - 5], intStk[stkPos - 4]);
				// Starts an Interpolator from the values at stkPos - 5 and - 4, with the
				// constructor argument from stkPos - 3, then sets frame delay and mode from the
				// next two slots.
				transition.frameDelay = intStk[stkPos - 2];
				transition.mode = (byte) intStk[stkPos - 1];

				// The animator is a ViewDispatcher that carries the interpolator as its state and
				// the callback as its key handlers. The interpolator replaces the first argument,
				// and the five slots above it are popped.
				final ViewDispatcher listener = new ViewDispatcher(moduleManager, null, module);
				listener.keyHandlers = (QueuedTask) objStk[stkPos];
				listener.state = transition;

				screen.addAnimator(listener);

				objStk[stkPos - 5] = transition;
				return 5;
			}
			case 425:
				intStk[stkPos] = ((Interpolator) objStk[stkPos]).duration;
				return 0;
			case 426:
				suite.getScreenController().showOverlay();
				return 1;
			case 427:
				suite.getScreenController().hide();
				return 1;
			case 428:
				intStk[stkPos] = ((Interpolator) objStk[stkPos]).startTime;
				return 0;
			case 429:
				intStk[stkPos] = ((Interpolator) objStk[stkPos]).targetValue;
				return 0;
			case 430:
				intStk[stkPos] = ((Interpolator) objStk[stkPos]).startValue;
				return 0;
			case 431:
				((Interpolator) objStk[stkPos]).mode = -1;
				return 1;
			case 432: {
				// SHA-1 over the whole byte array; the digest bytes replace the input.
				final Sha1Digest sha = new Sha1Digest();
				sha.update((byte[]) objStk[stkPos]);

				objStk[stkPos] = sha.getDigest();
				return 0;
			}
			case 433: {
				final String uri = (String) objStk[stkPos];
				// tel: and file: URIs are refused with -1 without calling the platform. Otherwise
				// the status is 0 when platformRequest returns true, 1 when it returns false, and
				// -1 when no handler exists; native 388 maps the same call to a boolean.
				if (!uri.startsWith("tel:") && !uri.startsWith("file:")) {
					int status = 1;

					try {
						if (midlet.platformRequest(uri)) {
							status = 0;
						}
					} catch (ConnectionNotFoundException ex) {
						status = -1;
					}

					intStk[stkPos] = status;
					return 0;
				}

				intStk[stkPos] = -1;
				return 0;
			}
			case 434:
				objStk[stkPos] = ((Session) objStk[stkPos]).getName();
				return 0;
			case 435: {
				final Session session = (Session) objStk[stkPos];
				// Status codes: 1 deleted, -1 IOException, -2 SecurityException, -3 any other
				// exception.
				int status = 1;

				try {
					if (false) {
						throw (IOException) null;
					}
					session.delete();
				} catch (IOException ex) {
					status = -1;
				} catch (SecurityException ex) {
					status = -2;
				} catch (Exception ex) {
					status = -3;
				}

				intStk[stkPos] = status;
				return 0;
			}
			case 436:
				// A listing failure is logged and yields null.
				try {
					objStk[stkPos - 2] = ((Session) objStk[stkPos - 2]).list(
						(String) objStk[stkPos - 1], isSet(stkPos));
				} catch (Exception ex) {
					objStk[stkPos - 2] = null;
					Logger.logLine("File error: " + ex);
				}

				return 2;
			case 437: {
				// Same status codes as native 435.
				int status = 1;

				try {
					if (false) {
						throw (IOException) null;
					}
					((Session) objStk[stkPos]).create();
				} catch (IOException ex) {
					status = -1;
				} catch (SecurityException ex) {
					status = -2;
				} catch (Exception ex) {
					status = -3;
				}

				intStk[stkPos] = status;
				return 0;
			}
			case 438:
				objStk[stkPos] = ((Session) objStk[stkPos]).getPath();
				return 0;
			case 439:
				setBoolean(stkPos, ((Session) objStk[stkPos]).isDirectory());
				return 0;
			case 440: {
				// 1 when the file exists and 0 when it does not. Errors use -2, -3 and -4, each
				// one lower than the codes of natives 435 and 437.
				int status;

				try {
					if (false) {
						throw (IOException) null;
					}
					status = ((Session) objStk[stkPos]).exists() ? 1 : 0;
				} catch (IOException ex) {
					status = -2;
				} catch (SecurityException ex) {
					status = -3;
				} catch (Exception ex) {
					status = -4;
				}

				intStk[stkPos] = status;
				return 0;
			}
			case 441: {
				// Same codes as native 440, with isOpen in place of exists.
				int status;

				try {
					if (false) {
						throw (IOException) null;
					}
					status = ((Session) objStk[stkPos]).isOpen() ? 1 : 0;
				} catch (IOException ex) {
					status = -2;
				} catch (SecurityException ex) {
					status = -3;
				} catch (Exception ex) {
					status = -4;
				}

				intStk[stkPos] = status;
				return 0;
			}
			case 442: {
				// 1 on success, with the error codes of native 440.
				int status = 1;

				try {
					if (false) {
						throw (IOException) null;
					}
					((Session) objStk[stkPos]).mkdir();
				} catch (IOException ex) {
					status = -2;
				} catch (SecurityException ex) {
					status = -3;
				} catch (Exception ex) {
					status = -4;
				}

				intStk[stkPos] = status;
				return 0;
			}
			case 443: {
				// The size on success, or -2, -3 or -4 as a long on failure, so any negative
				// result signals an error.
				long size;

				try {
					if (false) {
						throw (IOException) null;
					}
					size = ((Session) objStk[stkPos]).fileSize();
				} catch (IOException ex) {
					size = -2L;
				} catch (SecurityException ex) {
					size = -3L;
				} catch (Exception ex) {
					size = -4L;
				}

				longStk[stkPos] = size;
				return 0;
			}
			case 444:
				// IOException and SecurityException yield null; any other exception still reaches
				// the outer rethrow.
				try {
					if (false) {
						throw (IOException) null;
					}
					objStk[stkPos] = ((Session) objStk[stkPos]).openInputStream();
				} catch (IOException | SecurityException ex) {
					objStk[stkPos] = null;
				}

				return 0;
			case 445:
				try {
					if (false) {
						throw (IOException) null;
					}
					objStk[stkPos] = ((Session) objStk[stkPos]).openOutputStream();
				} catch (IOException | SecurityException ex) {
					objStk[stkPos] = null;
				}

				return 0;
			case 446: {
				// Close reports 1, -2 for an IOException and -4 for anything else; there is no
				// separate security code.
				int status = 1;

				try {
					if (false) {
						throw (IOException) null;
					}
					((Session) objStk[stkPos]).close();
				} catch (IOException ex) {
					status = -2;
				} catch (Exception ex) {
					status = -4;
				}

				intStk[stkPos] = status;
				return 0;
			}
			case 447:
				objStk[stkPos] = ((Session) objStk[stkPos]).list();
				return 0;
			case 448:
				objStk[stkPos] = Picture.fromStream((InputStream) objStk[stkPos]);
				return 0;
			case 449:
				// Scales the picture's underlying Image, and the scaled Picture replaces the
				// source.
				objStk[stkPos - 2] = Picture.scale(((Picture) objStk[stkPos - 2]).getImage(),
						intStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 450:
				try {
					// Failures of any kind are logged and yield null.
					objStk[stkPos - 1] = ((Session) objStk[stkPos - 1]).openOutputStream(longStk[stkPos]);
				} catch (final Exception ex) {
					Logger.logError("openOutputStream: " + ex, ex);
					objStk[stkPos - 1] = null;
				}

				return 1;
			case 451:
				MiscUtils.closeQuietly((DataOutputStream) objStk[stkPos]);
				return 1;
			case 452:
				setBoolean(stkPos, ((MediaPlayer) objStk[stkPos]).isMuted());
				return 0;
			case 453:
				return 2;
			case 454:
				objStk[stkPos] = ((ItemInfo) objStk[stkPos]).getLabel();
				return 0;
			case 455:
				setBoolean(stkPos, ((ItemInfo) objStk[stkPos]).isChecked());
				return 0;
			case 456:
				setBoolean(stkPos, ((ItemInfo) objStk[stkPos]).isSelectable());
				return 0;
			case 457:
				objStk[stkPos] = Picture.fromImage(((ItemInfo) objStk[stkPos]).getIcon());
				return 0;
			case 458:
				objStk[stkPos] = ((ItemInfo) objStk[stkPos]).getTarget();
				return 0;
			case 459:
				screen.queueAction(((Shell) objStk[stkPos - 2]).getNavigator(),
					(UiComponent) objStk[stkPos - 1], intStk[stkPos]);
				return 3;
			case 460:
				objStk[stkPos - 1] = ((UiComponent) objStk[stkPos - 1]).findChildByTagEqual(objStk[stkPos]);
				return 1;
			case 461:
				// The top array goes first and the one below it second; the result replaces the
				// lower slot.
				objStk[stkPos - 1] = Sha1Digest.hmac((byte[]) objStk[stkPos], (byte[]) objStk[stkPos - 1]);
				return 1;
			case 462:
				// The Base64 output bytes become a String through UTF-8; native 463 reverses the
				// step.
				objStk[stkPos] = new String(Base64.encode((byte[]) objStk[stkPos], false), "UTF-8");
				return 0;
			case 463:
				objStk[stkPos] = Base64.decode(((String) objStk[stkPos]).getBytes("UTF-8"));
				return 0;
			case 464: {
				final Value value = (Value) objStk[stkPos];
				String json = null;

				try {
					// Serialization errors are logged and give null instead of failing the script.
					json = value.toText();
				} catch (Exception ex) {
					Logger.logError("valueToJson", ex);
				}

				objStk[stkPos] = json;
				return 0;
			}
			case 465: {
				final String json = (String) objStk[stkPos];
				Value value = null;

				try {
					// Parse errors are logged and give null, so the result is null for bad JSON.
					value = Value.parseJson(json);
				} catch (Exception ex) {
					Logger.logError("jsonToValue", ex);
				}

				objStk[stkPos] = value;
				return 0;
			}
			case 466:
				objStk[stkPos] = MiscUtils.urlDecode((String) objStk[stkPos]);
				return 0;
			case 467:
				objStk[stkPos] = ((ServerConnection) objStk[stkPos]).connect();
				return 0;
			case 468:
				// Without the suite's server connection service the result is null.
				if (this.serverConnection != null) {
					objStk[stkPos - 1] = this.serverConnection.newConnection((String) objStk[stkPos - 1], (String) objStk[stkPos]);
				} else {
					objStk[stkPos - 1] = null;
				}

				return 1;
			case 469:
				((ServerConnection) objStk[stkPos - 1]).setListener((QueuedTask) objStk[stkPos]);
				return 2;
			case 470:
				((ServerConnection) objStk[stkPos]).close();
				return 1;
			case 471:
				((ServerConnection) objStk[stkPos - 1]).send((Value) objStk[stkPos]);
				return 2;
			case 472:
				objStk[stkPos] = ((ItemInfo) objStk[stkPos]).getValue();
				return 0;
			case 473:
				objStk[stkPos] = suite.getService(13);
				return 0;
			case 474:
				((ResourceProvider) objStk[stkPos - 6]).install((String) objStk[stkPos - 5], (String) objStk[stkPos - 4], (String) objStk[stkPos - 3],
						(String) objStk[stkPos - 2], isSet(stkPos - 1), (QueuedTask) objStk[stkPos]);
				return 7;
			case 475:
				((ResourceProvider) objStk[stkPos - 4]).download((String) objStk[stkPos - 3], (String) objStk[stkPos - 2], isSet(stkPos - 1),
						(QueuedTask) objStk[stkPos]);
				return 5;
			case 476:
				setBoolean(stkPos - 1, ((ResourceProvider) objStk[stkPos - 1]).handleContent((String) objStk[stkPos]));
				return 1;
			case 477:
				objStk[stkPos - 2] = ((ResourceProvider) objStk[stkPos - 2]).findSuite((String) objStk[stkPos - 1],
					(String) objStk[stkPos]);
				return 2;
			case 478:
				objStk[stkPos] = ((ResourceProvider) objStk[stkPos]).listSuites();
				return 0;
			case 479:
				objStk[stkPos] = ((ResourceManager) objStk[stkPos]).getLocalizationsJson();
				return 0;
			case 480: {
				final ResourceManager manager = (ResourceManager) objStk[stkPos - 1];
				final DataReader reader = (DataReader) objStk[stkPos];

				// The reader from the stack is closed once installLocalizations returns.
				objStk[stkPos - 1] = manager.installLocalizations(reader);
				MiscUtils.closeQuietly(reader);
				return 1;
			}
			case 481:
				setBoolean(stkPos - 2, ((ResourceManager) objStk[stkPos - 2]).deleteLocalization(
					(String) objStk[stkPos - 1], (String) objStk[stkPos]));
				return 2;
			case 482: {
				final String url = (String) objStk[stkPos - 1];
				final String method = (String) objStk[stkPos];

				// The URL sits below the method on the stack, while the constructor takes the
				// method first.
				objStk[stkPos - 1] = new HttpRequest(method, url);
				return 1;
			}
			case 483:
				((HttpRequest) objStk[stkPos - 1]).setOutputStream((DataOutputStream) objStk[stkPos]);
				return 2;
			case 484:
				setBoolean(stkPos - 1, ((HttpRequest) objStk[stkPos - 1]).hasResponseHeader((String) objStk[stkPos]));
				return 1;
			case 485:
				objStk[stkPos - 1] = ((HttpRequest) objStk[stkPos - 1]).getResponseHeader((String) objStk[stkPos]);
				return 1;
			case 486:
				objStk[stkPos] = ((HttpRequest) objStk[stkPos]).getResponseBody();
				return 0;
			case 487:
				objStk[stkPos - 1] = ((HttpRequest) objStk[stkPos - 1]).getBodyText((String) objStk[stkPos]);
				return 1;
			case 488:
				objStk[stkPos] = ((HttpRequest) objStk[stkPos]).getBodyText();
				return 0;
			case 489:
				objStk[stkPos] = ((HttpRequest) objStk[stkPos]).getBodyJson();
				return 0;
			case 490:
				((HttpRequest) objStk[stkPos]).cancel();
				return 1;
			case 491:
				((HttpRequest) objStk[stkPos - 2]).send((QueuedTask) objStk[stkPos - 1],
					(QueuedTask) objStk[stkPos]);
				return 3;
			// Same as native 491, with null as the second callback.
			case 492:
				((HttpRequest) objStk[stkPos - 1]).send((QueuedTask) objStk[stkPos], null);
				return 2;
			case 493:
				((HttpRequest) objStk[stkPos - 4]).sendBody((byte[]) objStk[stkPos - 3], (String) objStk[stkPos - 2],
					(QueuedTask) objStk[stkPos - 1], (QueuedTask) objStk[stkPos]);
				return 5;
			case 494:
				((HttpRequest) objStk[stkPos - 2]).setRequestHeader((String) objStk[stkPos - 1],
					(String) objStk[stkPos]);
				return 3;
			case 495:
				intStk[stkPos] = ((HttpRequest) objStk[stkPos]).getResultCode();
				return 0;
			case 496:
				objStk[stkPos] = ((HttpRequest) objStk[stkPos]).getContentType();
				return 0;
			case 497:
				objStk[stkPos] = ((HttpRequest) objStk[stkPos]).getResponseHeaders();
				return 0;
			case 498:
				objStk[stkPos] = ((HttpRequest) objStk[stkPos]).getStatusText();
				return 0;
			case 499:
				longStk[stkPos] = MiscUtils.parseIso8601((String) objStk[stkPos]);
				return 0;
			case 500:
				objStk[stkPos] = ((HttpRequest) objStk[stkPos]).getUrl();
				return 0;
			case 501:
				objStk[stkPos] = suite.getService(12);
				return 0;
			case 502: {
				final Store store = (Store) objStk[stkPos - 2];
				final String name = (String) objStk[stkPos - 1];
				final int mode = intStk[stkPos];
				Session connection = null;

				try {
					// Open failures are swallowed and leave null as the result; natives 505, 511
					// and 513 handle read errors the same way.
					connection = store.open(name, mode);
				} catch (Exception ex) {
				}

				objStk[stkPos - 2] = connection;
				return 2;
			}
			case 503: {
				final Store store = (Store) objStk[stkPos - 1];
				boolean result = false;

				// A null store gives false rather than an exception; native 504 likewise gives
				// null.
				if (store != null) {
					result = store.exists((String) objStk[stkPos]);
				}

				setBoolean(stkPos - 1, result);
				return 1;
			}
			case 504: {
				Store store;

				if ((store = (Store) objStk[stkPos]) != null) {
					objStk[stkPos] = store.listRoots();
				} else {
					objStk[stkPos] = null;
				}

				return 0;
			}
			case 505: {
				final Store store = (Store) objStk[stkPos - 1];
				final String path = (String) objStk[stkPos];
				Session connection = null;

				try {
					connection = store.open(path);
				} catch (Exception ex) {
				}

				objStk[stkPos - 1] = connection;
				return 1;
			}
			case 506:
				longStk[stkPos - 1] = ((Store) objStk[stkPos - 1]).getLength((String) objStk[stkPos]);
				return 1;
			case 507:
				objStk[stkPos - 1] = ((Store) objStk[stkPos - 1]).getFolderUrl(intStk[stkPos]);
				return 1;
			case 508:
				objStk[stkPos] = suite.getService(11);
				return 0;
			case 509:
				((ResourceManager) objStk[stkPos - 1]).setDefaultLanguage((String) objStk[stkPos]);
				return 2;
			case 510:
				objStk[stkPos] = ((ResourceManager) objStk[stkPos]).getDefaultLanguage();
				return 0;
			case 511: {
				final Store store = (Store) objStk[stkPos - 2];
				final String group = (String) objStk[stkPos - 1];
				final String key = (String) objStk[stkPos];
				String text = null;

				try {
					text = store.readText(group, key);
				} catch (Exception ex) {
				}

				objStk[stkPos - 2] = text;
				return 2;
			}
			case 512:
				objStk[stkPos + 1] = Logger.getLocale();
				return -1;
			case 513: {
				final Store store = (Store) objStk[stkPos - 1];
				final String path = (String) objStk[stkPos];
				byte[] data = null;

				try {
					data = store.readBytes(path);
				} catch (Exception ex) {
				}

				objStk[stkPos - 1] = data;
				return 1;
			}
			case 514: {
				// Cipher service 18 may be absent, and the result is then null.
				final DataCipher cipher = (DataCipher) suite.getService(18);
				objStk[stkPos] = cipher != null ? cipher.getInstance((String) objStk[stkPos]) : null;
				return 0;
			}
			case 515:
				objStk[stkPos - 3] = ((DataCipher) objStk[stkPos - 3])
					.decrypt((byte[]) objStk[stkPos - 2], (byte[]) objStk[stkPos - 1], (byte[]) objStk[stkPos]);
				return 3;
			case 516:
				objStk[stkPos - 3] = ((DataCipher) objStk[stkPos - 3]).encrypt((byte[]) objStk[stkPos - 2],
					(byte[]) objStk[stkPos - 1], (byte[]) objStk[stkPos]);
				return 3;
			case 517: {
				final RingList keys = new RingList();
				final MediaPlayer player = (MediaPlayer) objStk[stkPos];
				String[] types;

				// A null type list gives an empty RingList rather than null.
				if ((types = player.getSupportedTypes()) != null) {
					for (int i = 0; i < types.length; i++) {
						keys.add(types[i]);
					}
				}

				objStk[stkPos] = keys;
				return 0;
			}
			case 518:
				return 3;
			case 519:
				objStk[stkPos] = suite.getService(14);
				return 0;
			case 520: {
				final boolean available = isSet(stkPos);

				// Connection strings from the push registry, with the flag choosing only available
				// ones. The list replaces the slot below the flag.
				final String[] connections = PushRegistry.listConnections(available);
				final RingList list = new RingList();

				for (int i = 0; i < connections.length; i++) {
					list.add(connections[i]);
				}

				objStk[stkPos - 1] = list;
				return 1;
			}
			case 521: {
				final long time = longStk[stkPos];

				// Registers an alarm for the client class by name. The long returned by
				// registerAlarm, the previously registered time, replaces the slot below.
				longStk[stkPos - 1] = PushRegistry.registerAlarm((clientClass == null ? (clientClass =
						loadClass("mango.client.Client")) : clientClass).getName(), time);
				return 1;
			}
			case 522: {
				final String connection = (String) objStk[stkPos - 1];
				final String filter = (String) objStk[stkPos];

				// Registers the connection with the client class name and the filter; a failed
				// registration throws and reaches the outer rethrow.
				PushRegistry.registerConnection(connection, (clientClass == null ?
					(clientClass = loadClass("mango.client.Client")) : clientClass).getName(), filter);
				return 3;
			}
			case 523:
				setBoolean(stkPos - 1, PushRegistry.unregisterConnection((String) objStk[stkPos]));
				return 1;
			case 524:
				setBoolean(stkPos - 1, PushRegistry.getMIDlet((String) objStk[stkPos]) != null);
				return 1;
			case 525:
				objStk[stkPos - 1] = PushRegistry.getFilter((String) objStk[stkPos]);
				return 1;
			case 526:
				// Replaces the top with the registry Class object itself, which isInstance index
				// 51 recognises.
				objStk[stkPos] = pushRegistryClass == null ? (pushRegistryClass =
						loadClass("javax.microedition.io.PushRegistry")) : pushRegistryClass;
				return 0;
			case 527: {
				final int index = intStk[stkPos];

				objStk[stkPos - 1] = ((Picture) objStk[stkPos - 1]).transform(index);
				return 1;
			}
			case 528:
				((Style) objStk[stkPos - 1]).setAction((QueuedTask) objStk[stkPos]);
				return 2;
			case 529:
				setBoolean(stkPos - 2, ((MessageService) objStk[stkPos - 2]).listen(
						intStk[stkPos - 1], (QueuedTask) objStk[stkPos]));
				return 2;
			case 530:
				((MessageService) objStk[stkPos - 1]).stopListening(intStk[stkPos]);
				return 2;
			case 531:
				objStk[stkPos] = ((UiComponent) objStk[stkPos]).getTranslation();
				return 0;
			case 532:
				objStk[stkPos] = ((PanelHost) objStk[stkPos]).getSelection();
				return 0;
			case 533:
				objStk[stkPos] = suite.getService(15);
				return 0;
			case 534:
				((MessageService) objStk[stkPos - 2]).receiveMessage((String) objStk[stkPos - 1], (QueuedTask) objStk[stkPos]);
				return 3;
			case 535:
				((MessageService) objStk[stkPos - 4]).sendMessage((String) objStk[stkPos - 3], intStk[stkPos - 2],
					(String) objStk[stkPos - 1], (QueuedTask) objStk[stkPos]);
				return 5;
			case 536:
				return 1;
			case 537:
				objStk[stkPos] = ((ImageSource) objStk[stkPos]).getSecond();
				return 0;
			case 538:
				setBoolean(stkPos - 1, ((PanelHost) objStk[stkPos - 1]).accepts((QueuedTask) objStk[stkPos]));
				return 1;
			case 539:
				objStk[stkPos - 4] = ((ImageSource) objStk[stkPos - 4]).getKey();
				return 4;
			case 540:
				return 2;
			case 541:
				objStk[stkPos - 1] = ((ResourceProvider) objStk[stkPos - 1]).getContentType((String) objStk[stkPos]);
				return 1;
			case 542:
				try {
					objStk[stkPos] = new GzipInflater((byte[]) objStk[stkPos]).inflate();
				} catch (Throwable th) {
					Logger.logError("inflateGZIP", th);
					objStk[stkPos] = null;
				}

				return 0;
			case 543:
				((UiComponent) objStk[stkPos - 4]).drawComponent((Graphics) objStk[stkPos - 5],
					intStk[stkPos - 3], intStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 6;
			case 544:
				((PanelHost) objStk[stkPos]).reset();
				return 1;
			case 545: {
				Value config;

				// Collects each subsystem's settings into one new array Value, the counterpart of
				// native 210.
				Client.saveSettings(config = Value.newArray());
				Screen.saveSettings(config);
				ScrollPane.saveSettings(config);
				MenuBar.saveSettings(config);
				Style.saveSettings(config);
				StyleSheet.saveSettings(config);
				TextBlock.saveSettings(config);
				HttpRequest.saveConfig(config);

				objStk[stkPos] = config;
				return 0;
			}
			case 546:
				((UiComponent) objStk[stkPos - 1]).setAttribute(4, (QueuedTask) objStk[stkPos]);
				return 2;
			case 547:
				objStk[stkPos] = ((ResourceManager) objStk[stkPos]).getThemesJson();
				return 0;
			case 548:
				objStk[stkPos - 3] = ((ResourceManager) objStk[stkPos - 3]).addThemeFromZip(
						(String) objStk[stkPos - 2], (String) objStk[stkPos - 1],
						(InputStream) objStk[stkPos]);
				return 3;
			case 549:
				setBoolean(stkPos - 2, ((ResourceManager) objStk[stkPos - 2]).deleteTheme(
						(String) objStk[stkPos - 1], (String) objStk[stkPos]));
				return 2;
			case 550:
				floatStack[stkPos] = (float) Math.tan(floatStack[stkPos]);
				return 0;
			case 551:
				floatStack[stkPos] = (float) Math.sqrt(floatStack[stkPos]);
				return 0;
			case 552:
				floatStack[stkPos] = (float) Math.floor(floatStack[stkPos]);
				return 0;
			case 553:
				floatStack[stkPos] = (float) Math.ceil(floatStack[stkPos]);
				return 0;
			case 554:
				floatStack[stkPos] = Math.abs(floatStack[stkPos]);
				return 0;
			case 555:
				floatStack[stkPos - 1] = Math.min(floatStack[stkPos - 1], floatStack[stkPos]);
				return 1;
			case 556:
				floatStack[stkPos - 1] = Math.max(floatStack[stkPos - 1], floatStack[stkPos]);
				return 1;
			case 557:
				floatStack[stkPos] = (float) Math.toDegrees(floatStack[stkPos]);
				return 0;
			case 558:
				floatStack[stkPos] = (float) Math.toRadians(floatStack[stkPos]);
				return 0;
			case 559:
				objStk[stkPos] = Value.fromFloat(floatStack[stkPos]);
				return 0;
			case 560:
				floatStack[stkPos] = ((Value) objStk[stkPos]).asFloat();
				return 0;
			case 561:
				((UiComponent) objStk[stkPos - 1]).resetTransform(isSet(stkPos));
				return 2;
			case 562:
				((UiComponent) objStk[stkPos - 3]).setTranslation(floatStack[stkPos - 2], floatStack[stkPos - 1], floatStack[stkPos]);
				return 4;
			case 563:
				((UiComponent) objStk[stkPos - 2]).setScale(floatStack[stkPos - 1], floatStack[stkPos]);
				return 3;
			case 564:
				((UiComponent) objStk[stkPos - 3]).setRotation(floatStack[stkPos - 2], floatStack[stkPos - 1], floatStack[stkPos]);
				return 4;
			case 565:
				((UiComponent) objStk[stkPos - 1]).setAlpha(floatStack[stkPos]);
				return 2;
			case 566:
				Screen.setAlphaColor((Graphics) objStk[stkPos - 2], intStk[stkPos - 1], floatStack[stkPos]);
				return 2;
			case 567:
				// A non-zero flag routes the color through Screen.setColor; zero sets it directly
				// on the Graphics.
				if (intStk[stkPos] != 0) {
					Screen.setColor((Graphics) objStk[stkPos - 2], intStk[stkPos - 1]);
				} else {
					((Graphics) objStk[stkPos - 2]).setColor(intStk[stkPos - 1]);
				}

				return 2;
			case 568:
				Background.fillGradient((Graphics) objStk[stkPos - 7], intStk[stkPos - 6],
					intStk[stkPos - 5], intStk[stkPos - 4], intStk[stkPos - 3], intStk[stkPos - 2],
					intStk[stkPos - 1], isSet(stkPos));
				return 8;
			case 569:
				objStk[stkPos] = ((ImageSource) objStk[stkPos]).getFirst();
				return 0;
			case 570:
				objStk[stkPos - 2] = SharedImageBase.create((ServerConnection) objStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 571:
				((SharedImageBase) objStk[stkPos - 4]).draw((Graphics) objStk[stkPos - 3], intStk[stkPos - 2],
					intStk[stkPos - 1], intStk[stkPos]);
				return 5;
			case 572:
				((SharedImageBase) objStk[stkPos]).dispose();
				return 1;
			case 573:
				objStk[stkPos] = ((SharedImageBase) objStk[stkPos]).getUri();
				return 0;
			case 574:
				objStk[stkPos - 1] = MediaPlayer.create((byte[]) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 1;
			case 575:
				objStk[stkPos] = MediaPlayer.create((String) objStk[stkPos]);
				return 0;
			case 576:
				setBoolean(stkPos, ((MediaPlayer) objStk[stkPos]).isVideo());
				return 0;
			case 577:
				objStk[stkPos - 1] = ((MediaPlayer) objStk[stkPos - 1]).getTitle();
				return 1;
			case 578: {
				final Style style = (Style) objStk[stkPos];
				objStk[stkPos] = new VideoItem(style);
				return 0;
			}
			case 579:
				objStk[stkPos] = ((VideoItem) objStk[stkPos]).getPlayer();
				return 0;
			case 580:
				((VideoItem) objStk[stkPos - 1]).setPlayer((MediaPlayer) objStk[stkPos]);
				return 2;
			case 581: {
				final MediaPlayer player = (MediaPlayer) objStk[stkPos];

				// Passes the player through only when it is video and yields null otherwise,
				// matching isInstance index 55.
				if (player.isVideo()) {
					objStk[stkPos] = player;
				} else {
					objStk[stkPos] = null;
				}

				return 0;
			}
			case 582:
				((UiComponent) objStk[stkPos - 1]).setMatrix((float[]) objStk[stkPos]);
				return 2;
			case 583:
				return 2;
			case 584:
				intStk[stkPos - 1] = ((MediaPlayer) objStk[stkPos - 1]).stop();
				return 1;
			case 585:
				return 1;
			case 586:
				return 1;
			case 587:
				objStk[stkPos] = ((MediaPlayer) objStk[stkPos]).getMetadata();
				return 0;
			case 588:
				((UiComponent) objStk[stkPos - 2]).setAnchor(intStk[stkPos - 1], intStk[stkPos]);
				return 3;
			case 589:
				intStk[stkPos] = ((UiComponent) objStk[stkPos]).extraFlags;
				return 0;
			case 590:
				((UiComponent) objStk[stkPos - 1]).extraFlags = intStk[stkPos];
				return 2;
			case 591: {
				final float[] matrix = new float[16];
				// Sixteen floats at stkPos - 15 through stkPos are copied into a new matrix, and
				// the component sits on the object stack just below them; returning 17 pops all of
				// it.
				System.arraycopy(floatStack, stkPos - 15, matrix, 0, 16);

				((UiComponent) objStk[stkPos - 16]).setMatrix(matrix);
				return 17;
			}
			case 592:
				objStk[stkPos] = ((MediaPlayer) objStk[stkPos]).getPoster();
				return 0;
			case 593:
				return 2;
			case 594: {
				final MediaPlayer player = (MediaPlayer) objStk[stkPos];
				intStk[stkPos] = player.getVideoWidth();
				intStk[stkPos + 1] = player.getVideoHeight();
				return -1;
			}
			case 595: {
				int slot = intStk[stkPos];
				intStk[slot] = 0;
				objStk[slot] = objStk[stkPos - 1];
				return 2;
			}
			case 596: {
				final int slot = intStk[stkPos];
				final float[] floatArr = (float[]) objStk[slot];
				int cursor;

				// Float-array loop step, set up by native 595. The element goes to the float
				// stack, and exhaustion yields false and 0.0.
				if ((cursor = intStk[slot]) < floatArr.length) {
					setBoolean(stkPos - 1, true);
					floatStack[stkPos] = floatArr[cursor];
					intStk[slot] = cursor + 1;
					return 0;
				}

				setBoolean(stkPos - 1, false);
				floatStack[stkPos] = 0.0F;
				return 0;
			}
			case 597:
				objStk[stkPos] = new float[intStk[stkPos]];
				return 0;
			case 598: {
				final float[] floatArr = (float[]) objStk[stkPos - 1];
				final float fVal = floatStack[stkPos];

				for (int i = floatArr.length - 1; i >= 0; i--) {
					floatArr[i] = fVal;
				}

				return 1;
			}
			case 599:
				intStk[stkPos] = ((float[]) objStk[stkPos]).length;
				return 0;
			case 600: {
				final float[] resized = new float[intStk[stkPos]];
				int n = Math.min(resized.length, ((float[]) objStk[stkPos - 1]).length);

				System.arraycopy(objStk[stkPos - 1], 0, resized, 0, n);
				objStk[stkPos - 1] = resized;
				return 1;
			}
			case 601:
				floatStack[stkPos - 1] = ((float[]) objStk[stkPos - 1])[intStk[stkPos]];
				return 1;
			case 602: {
				final float fVal = floatStack[stkPos];
				((float[]) objStk[stkPos - 2])[intStk[stkPos - 1]] = fVal;
				floatStack[stkPos - 2] = fVal;
				return 2;
			}
			case 603: {
				final int count = intStk[stkPos];
				// Same clipped copy as natives 399 and 401, reading its values from the float
				// stack.
				final int base = stkPos - count;
				final float[] floatArr = (float[]) objStk[base - 2];

				final int length = floatArr.length;
				int offset = intStk[base - 1];
				int from = Math.max(offset, 0);
				final int end = Math.min(length, offset + count);
				int fieldIdx = base + (from - offset);

				for (int k = from; k < end; k++) {
					floatArr[k] = floatStack[fieldIdx++];
				}

				return count + 2;
			}
			case 604:
				objStk[stkPos] = Picture.fromImage(((UiComponent) objStk[stkPos]).createSnapshot());
				return 0;
			case 605:
				objStk[stkPos + 1] = Equalizer.getInstance();
				return -1;
			case 606:
				intStk[stkPos] = ((Equalizer) objStk[stkPos]).getBandCount();
				return 0;
			case 607:
				intStk[stkPos - 1] = ((Equalizer) objStk[stkPos - 1]).getMinLevel();
				return 1;
			case 608:
				return 3;
			case 609:
				intStk[stkPos] = ((Equalizer) objStk[stkPos]).getMaxLevel();
				return 0;
			case 610:
				intStk[stkPos] = ((Equalizer) objStk[stkPos]).getCurrentLevel();
				return 0;
			case 611:
				((ScrollPane) objStk[stkPos - 1]).setDisabled(!isSet(stkPos));
				return 2;
			case 612:
				return 2;
			case 613:
				((UiComponent) objStk[stkPos - 1]).setEffectsEnabled(isSet(stkPos));
				return 2;
			case 614:
				setBoolean(stkPos - 1, ((Equalizer) objStk[stkPos - 1]).isSupported());
				return 1;
			case 615: {
				boolean vibrate = false;

				try {
					// Vibration failures are swallowed and report false.
					vibrate = suite.getDisplay().vibrate(intStk[stkPos]);
				} catch (Exception ex) {
				}

				setBoolean(stkPos, vibrate);
				return 0;
			}
			case 616: {
				Interpolator transition;

				(transition = new Interpolator(intStk[stkPos - 2])).start(intStk[stkPos - 5], intStk[stkPos - 4]);
				// Bezier variant of native 424. The control points come from a float array at
				// stkPos - 3, the constructor argument from stkPos - 2, and no mode is set.
				transition.setBezier((float[]) objStk[stkPos - 3]);
				transition.frameDelay = intStk[stkPos - 1];

				final ViewDispatcher listener = new ViewDispatcher(moduleManager, null, module);
				listener.keyHandlers = (QueuedTask) objStk[stkPos];

				listener.state = transition;
				screen.addAnimator(listener);

				objStk[stkPos - 5] = transition;
				return 5;
			}
			case 617:
				((TextBlock) objStk[stkPos - 1]).setMaxLines(intStk[stkPos]);
				return 2;
			case 618:
				objStk[stkPos - 1] = Renderer.create((QueuedTask) objStk[stkPos - 1],
					(QueuedTask) objStk[stkPos]);
				return 1;
			case 619:
				((Renderer) objStk[stkPos]).repaint();
				return 1;
			case 620:
				((Renderer) objStk[stkPos - 6]).drawHighlight((Graphics) objStk[stkPos - 5], intStk[stkPos - 4],
					intStk[stkPos - 3], intStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 7;
			case 621:
				((Renderer) objStk[stkPos - 2]).setLabel(intStk[stkPos - 1], (String) objStk[stkPos]);
				return 3;
			case 622:
				intStk[stkPos] = ((Renderer) objStk[stkPos]).getInteractionModes();
				return 0;
			case 623:
				intStk[stkPos - 1] = ((Renderer) objStk[stkPos - 1]).getColour(intStk[stkPos]);
				return 1;
			case 624:
				objStk[stkPos - 1] = ((Renderer) objStk[stkPos - 1]).getFont(intStk[stkPos]);
				return 1;
			case 625:
				intStk[stkPos] = ((Renderer) objStk[stkPos]).getActiveState();
				return 0;
			case 626:
				((UiComponent) objStk[stkPos - 1]).setAttribute(5, (QueuedTask) objStk[stkPos]);
				return 2;
			case 627:
				objStk[stkPos + 1] = AudioControl.getInstance();
				return -1;
			case 628:
				intStk[stkPos] = ((AudioControl) objStk[stkPos]).getSampleRate();
				return 0;
			case 629:
				objStk[stkPos] = ((AudioControl) objStk[stkPos]).getSupportedRates();
				return 0;
			case 630:
				objStk[stkPos] = ((AudioControl) objStk[stkPos]).getSupportedFormats();
				return 0;
			case 631:
				intStk[stkPos] = ((AudioControl) objStk[stkPos]).getChannelCount();
				return 0;
			case 632:
				intStk[stkPos - 1] = ((AudioControl) objStk[stkPos - 1]).getBitDepth();
				return 1;
			case 633:
				longStk[stkPos - 1] = ((MediaPlayer) objStk[stkPos - 1]).setMediaTime(longStk[stkPos]);
				return 1;
			case 634:
				intStk[stkPos - 1] = ((MediaPlayer) objStk[stkPos - 1]).pause();
				return 1;
			case 635:
				intStk[stkPos - 1] = ((MediaPlayer) objStk[stkPos - 1]).resume();
				return 1;
			case 636:
				intStk[stkPos - 1] = ((MediaPlayer) objStk[stkPos - 1]).reset();
				return 1;
			case 637:
				// Push with the animation flag taken from the stack; native 638 pops the same way.
				screen.pushItem((Shell) objStk[stkPos - 1], isSet(stkPos));
				return 2;
			case 638:
				screen.popItem((Shell) objStk[stkPos - 1], isSet(stkPos));
				return 2;
			case 639:
				intStk[stkPos - 1] = ((MediaPlayer) objStk[stkPos - 1]).setVolume(intStk[stkPos]);
				return 1;
			case 640:
				intStk[stkPos] = ((MediaPlayer) objStk[stkPos]).getLoopCount();
				return 0;
			case 641: {
				final MediaPlayer player = (MediaPlayer) objStk[stkPos];
				intStk[stkPos] = player.getDisplayX();
				intStk[stkPos + 1] = player.getDisplayY();
				return -1;
			}
			case 642:
				return 2;
			case 643:
				intStk[stkPos - 1] = ((MediaPlayer) objStk[stkPos - 1]).realize();
				return 1;
			case 644:
				intStk[stkPos] = ((MediaPlayer) objStk[stkPos]).prefetch();
				return 0;
			case 645: {
				final MediaPlayer player = (MediaPlayer) objStk[stkPos];
				intStk[stkPos] = player.getDisplayWidth();
				intStk[stkPos + 1] = player.getDisplayHeight();
				return -1;
			}
			case 646:
				objStk[stkPos - 2] = StyleSheet.createFont(intStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 647:
				objStk[stkPos - 2] = new RemoteImageItem((Style) objStk[stkPos - 2], (Picture) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 2;
			case 648:
				objStk[stkPos] = ((RemoteImageItem) objStk[stkPos]).getPicture();
				return 0;
			case 649:
				objStk[stkPos] = ((RemoteImageItem) objStk[stkPos]).getUrl();
				return 0;
			case 650:
				((ResourceManager) objStk[stkPos - 2]).setTheme((String) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 3;
			case 651:
				// Uses the same @ prefix as native 211, and the flag on top is passed to
				// getInstance.
				objStk[stkPos - 1] = RmsStore.getInstance("@" + objStk[stkPos - 1], isSet(stkPos));
				return 1;
			case 652:
				screen.setFullScreen(isSet(stkPos));
				return 1;
			case 653:
				objStk[stkPos] = ((Equalizer) objStk[stkPos]).getPresetNames();
				return 0;
			case 654:
				return 2;
			case 655:
				objStk[stkPos] = ((Equalizer) objStk[stkPos]).getPreset();
				return 0;
			case 656: {
				final Session session = (Session) objStk[stkPos - 1];
				// Rename status: 1 on success, -1 IOException, -2 SecurityException, -3 any other
				// exception.
				int status = 1;

				try {
					if (false) {
						throw (IOException) null;
					}
					session.rename((String) objStk[stkPos]);
				} catch (IOException ex) {
					status = -1;
				} catch (SecurityException ex) {
					status = -2;
				} catch (Exception ex) {
					status = -3;
				}

				intStk[stkPos - 1] = status;
				return 1;
			}
			case 657: {
				Value result = null;
				ResourceProvider provider;
				InputStream stream;

				// Installs a module from a stream opened through provider service 13. If the
				// service is missing or opens no stream, the result is null.
				if ((provider = (ResourceProvider) suite.getService(13)) != null
						&& (stream = provider.openStreamFromMidlet((String) objStk[stkPos - 2], (String) objStk[stkPos - 1], (String) objStk[stkPos], 32)) != null) {
					result = ((ResourceManager) objStk[stkPos - 3]).installModule(stream);
				}

				objStk[stkPos - 3] = result;
				return 3;
			}
			case 658:
				intStk[stkPos] = ((MediaPlayer) objStk[stkPos]).getBufferLevel();
				return 0;
			case 659:
				intStk[stkPos - 1] = ((MediaPlayer) objStk[stkPos - 1]).deallocate();
				return 1;
			case 660: {
				final ByteStream streams = (ByteStream) suite.getService(19);
				// Stream service 19 may be missing, in which case the result is null.
				objStk[stkPos] = streams != null ? streams.open((String) objStk[stkPos]) : null;
				return 0;
			}
			case 661:
				intStk[stkPos - 3] = ((ByteStream) objStk[stkPos - 3]).read((byte[]) objStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 3;
			case 662:
				((ByteStream) objStk[stkPos - 3]).write((byte[]) objStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]);
				return 4;
			case 663: {
				final DeviceControl control = (DeviceControl) suite.getService(20);
				// Without device control service 20 the result is -1; native 664 does the same.
				intStk[stkPos - 2] = control != null ? control.configure(intStk[stkPos - 2], intStk[stkPos - 1], isSet(stkPos)) : -1;
				return 2;
			}
			case 664: {
				final DeviceControl control = (DeviceControl) suite.getService(20);
				intStk[stkPos] = control != null ? control.query(intStk[stkPos]) : -1;
				return 0;
			}
			case 665:
				objStk[stkPos - 1] = MediaPlayer.create((InputStream) objStk[stkPos - 1], (String) objStk[stkPos]);
				return 1;
			case 666:
				((InputField) objStk[stkPos - 1]).setEditorHint((String) objStk[stkPos]);
				return 2;
			case 667: {
				final SharedMemoryBase memory = SharedMemoryBase.forConnection((ServerConnection) objStk[stkPos - 1]);
				// The shared memory object is returned only when one exists for the connection and
				// create succeeds; otherwise null.
				objStk[stkPos - 1] = memory != null && memory.create(intStk[stkPos]) ? memory : null;
				return 1;
			}
			case 668: {
				final SharedMemoryBase memory = SharedMemoryBase.forConnection((ServerConnection) objStk[stkPos - 2]);
				objStk[stkPos - 2] = memory != null && memory.open((String) objStk[stkPos - 1], intStk[stkPos]) ? memory : null;
				return 2;
			}
			case 669:
				setBoolean(stkPos - 3, ((SharedMemoryBase) objStk[stkPos - 3]).write((byte[]) objStk[stkPos - 2], intStk[stkPos - 1], intStk[stkPos]));
				return 3;
			case 670:
				((SharedMemoryBase) objStk[stkPos]).close();
				return 1;
			case 671:
				intStk[stkPos] = ((SharedMemoryBase) objStk[stkPos]).size();
				return 0;
			case 672:
				objStk[stkPos - 2] = ((SharedMemoryBase) objStk[stkPos - 2]).read(intStk[stkPos - 1], intStk[stkPos]);
				return 2;
			case 673:
				objStk[stkPos] = ((SharedMemoryBase) objStk[stkPos]).getUri();
				return 0;
			case 674:
				// The memory object sits at stkPos - 1 and the connection below it; the boolean
				// replaces the connection slot.
				setBoolean(stkPos - 2, ((SharedMemoryBase) objStk[stkPos - 1]).attach((ServerConnection) objStk[stkPos - 2], intStk[stkPos]));
				return 2;
			case 675:
				objStk[stkPos] = ((ServerConnection) objStk[stkPos]).openInput();
				return 0;
			case 676:
				objStk[stkPos] = ((ServerConnection) objStk[stkPos]).openOutput();
				return 0;
			case 677: {
				// swaps the context's handler with the one on the stack
				QueuedTask previous = script.errorHandler;
				// The previous handler takes the new one's slot, so the script can put it back
				// later.
				script.errorHandler = (QueuedTask) objStk[stkPos];
				objStk[stkPos] = previous;
				return 0;
			}
			case 678: {
				LightControl light;

				// Without light service 21 the call is skipped; all three slots are popped either
				// way.
				if ((light = (LightControl) suite.getService(21)) != null) {
					light.setLevel(intStk[stkPos - 1], intStk[stkPos]);
				}

				return 3;
			}
			case 679:
				setBoolean(stkPos - 3, ((PanelHost) objStk[stkPos - 3]).validate((RingList) objStk[stkPos - 2], (RingList) objStk[stkPos - 1], (RingList) objStk[stkPos]));
				return 3;
			case 680:
				setBoolean(stkPos, ((PanelHost) objStk[stkPos]).isActive());
				return 0;
			case 681:
				((ScrollPane) objStk[stkPos - 2]).setOverscroll(intStk[stkPos - 1], intStk[stkPos]);
				return 3;
			case 682: {
				final FullTouchSupport touch = (FullTouchSupport) objStk[stkPos - 1];
				final boolean enabled = isSet(stkPos);
				touch.setStatusZoneVisible(screen, enabled);
				return 2;
			}
			case 683:
				objStk[stkPos + 1] = FullTouchSupport.getInstance();
				return -1;
			case 684:
				objStk[stkPos - 1] = ((ItemInfo) objStk[stkPos - 1]).resolveKey((String) objStk[stkPos]);
				return 1;
			case 685:
				((DataOutputStream) objStk[stkPos]).flush();
				return 1;
			case 686:
				objStk[stkPos - 1] = ((RmsStore) objStk[stkPos - 1]).setListener((QueuedTask) objStk[stkPos]);
				return 1;
			case 687:
				intStk[stkPos] = ((RmsStore) objStk[stkPos]).size();
				return 0;
			case 688:
				intStk[stkPos] = ((TextBlock) objStk[stkPos]).getLineCount();
				return 0;
			case 689:
				objStk[stkPos - 1] = ((TextBlock) objStk[stkPos - 1]).getLine(intStk[stkPos]);
				return 1;
			case 690:
				objStk[stkPos + 1] = CellLocationProvider.getInstance();
				return -1;
			case 691:
				return 2;
			case 692:
				return 2;
			case 693:
				objStk[stkPos] = ((ItemInfo) objStk[stkPos]).getHint();
				return 0;
			default:
				// An unknown number fails with that number in the message.
				throw new RuntimeException("Invalid native #" + number);
			}
		} catch (Throwable th) {
			// Every Throwable, checked ones included, leaves through rethrow unchanged, so the
			// caller of callNative receives the original exception type.
			throw rethrow(th);
		}
	}

	/**
	 * Sets or clears one bit, counting from bit 0 of byte 0 upward, and returns the array to use
	 * from then on. Example: index 10 gives byte 1 and mask 1 << 2 = 4; with a 1-byte array a
	 * 2-byte copy is made first, so the caller must keep the returned array.
	 */
	private static byte[] setBit(byte[] array, int index, boolean val) {
		int byteIdx = index / 8;
		int mask = 1 << index % 8;

		// Grows to exactly byteIdx + 1 bytes, and the added bytes start at zero.
		if (byteIdx >= array.length) {
			final byte[] temp = new byte[byteIdx + 1];
			System.arraycopy(array, 0, temp, 0, array.length);

			array = temp;
		}

		if (val) {
			array[byteIdx] |= mask;
		} else {
			array[byteIdx] &= ~mask;
		}

		return array;
	}

	/**
	 * Reads the same bit layout as setBit. A byte index outside the array reads as false instead
	 * of throwing. Example: index 10 tests bit 2 of byte 1.
	 */
	private static boolean isBitSet(byte[] array, int index) {
		int byteIdx = index / 8;

		if (byteIdx < 0 || byteIdx >= array.length) {
			return false;
		}

		return (array[byteIdx] & 1 << index % 8) != 0;
	}

	/**
	 * A limit of zero or below yields 0 without touching the generator; otherwise the absolute
	 * value of nextInt is reduced modulo the limit. Example: limit 6 and nextInt -17 give 17 % 6 =
	 * 5.
	 */
	private int nextRandom(int limit) {
		if (limit <= 0) {
			return 0;
		}

		return Math.abs(random.nextInt()) % limit;
	}

	/**
	 * Expands a printf-like template using argCount values read from stack slots starting at
	 * argStart. Each % spec is a run of flags, width and modifiers ended by a conversion letter,
	 * and that letter decides whether the next argument comes from the int, long, float or object
	 * stack. "%%" gives a percent sign, and a % at the very end is kept as text.
	 */
	private String formatString(String template, int argCount, int argStart) {
		final int tLen = template.length();
		// Capacity starts at twice the template length to limit regrowth.
		final StringBuffer out = new StringBuffer(tLen << 1);
		int tPos = 0;
		// Shared across specs: a spec without a position takes the argument after the last one
		// used, even when the last one was positional.
		int argPos = 0;

		while (tPos < tLen) {
			final char ch = template.charAt(tPos++);

			// A % in the last position has nothing after it, so it is copied as plain text.
			if (ch != '%' || tPos >= tLen) {
				out.append(ch);
				continue;
			}

			char c = template.charAt(tPos++);

			if (c == '%') {
				out.append('%');
				continue;
			}

			String param = null;

			boolean leftAlign = false;
			int padChar = ' ';
			boolean showSign = false;
			boolean negative = false;

			int formatWidth = 0;
			int radix = 10;
			int mode = 0;

			// Each pass handles one spec character. Modifiers update the state and read on;
			// conversions pick the argument and leave the loop.
			conversion:
			while (true) {
				switch (c) {
				case '$':
				case ':':
					// A position ends with $ or :, turning the digits read so far from a width
					// into a 1-based argument index. Example: "%2$s %1$s" with arguments A and B
					// yields "B A".
					argPos = formatWidth - 1;
					formatWidth = 0;
					break;
				case '+':
					showSign = true;
					break;
				case '-':
					leftAlign = true;
					break;
				case '0':
					// A 0 before any other width digit selects zero padding and then falls into
					// the digit case, where it adds nothing to the width; later zeros are ordinary
					// width digits. Example: "%05d" sets zero padding and width 5, while "%10d"
					// sets width 10 with spaces.
					if (formatWidth == 0) {
						padChar = '0';
					}
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					formatWidth = formatWidth * 10 + (c - '0');
					break;
				case '_':
					padChar = '_';
					break;
				// digit shifts: Arabic-Indic, Extended Arabic-Indic and Devanagari digits
				case 'a':
					// The shift is added to each ASCII digit by shiftDigits. Example: '5', code
					// 53, becomes code 1637.
					mode = 1584;
					break;
				case 'b':
					// Radix letters only modify a following d, i, j or l; on their own they
					// convert nothing. Example: "%xd" prints 255 as ff, while "%x" at the end of
					// the template prints nothing.
					radix = 2;
					break;
				case 'c':
					// Prints the int argument as one UTF-16 code unit; with no argument left, the
					// spec prints nothing.
					if (argPos < argCount) {
						param = new String(new char[] {(char) getInt(argStart + argPos++)});
						break conversion;
					}

					param = null;
					break conversion;
				case 'd':
				case 'i':
					if (argPos < argCount) {
						int val = getInt(argStart + argPos++);
						// The magnitude is formatted and the sign is printed separately, so
						// padding can go between the sign and the digits.
						if (val < 0) {
							val = -val;
							negative = true;
						}

						param = Integer.toString(val, radix);
					}

					break conversion;
				case 'e':
					mode = 1728;
					break;
				case 'f':
					if (argPos < argCount) {
						// Float arguments come from the float stack, and Float.toString decides
						// the digits; radix letters have no effect here.
						float val = getFloat(argStart + argPos++);
						if (val < 0.0F) {
							val = -val;
							negative = true;
						}

						param = Float.toString(val);
					}

					break conversion;
				case 'h':
					mode = 2358;
					break;
				case 'j':
				case 'l':
					if (argPos < argCount) {
						// Long arguments come from the long stack and honour the radix like d
						// does.
						long val = getLong(argStart + argPos++);
						if (val < 0L) {
							val = -val;
							negative = true;
						}

						param = Long.toString(val, radix);
					}

					break conversion;
				case 'o':
					radix = 8;
					break;
				case 's':
					if (argPos < argCount) {
						// Any object prints through toString, and a null argument prints the text
						// null.
						Object o = getObject(argStart + argPos++);
						param = o != null ? o.toString() : "null";
					}

					break conversion;
				case 'x':
					radix = 16;
					break;
				case 'z':
					if (argPos < argCount) {
						// Reads an int and prints false for 0 and true for any other value.
						param = getInt(argStart + argPos++) == 0 ? "false" : "true";
						break conversion;
					}

					param = null;
					break conversion;
				default:
					// An unknown character ends the spec without output and is pushed back, so the
					// outer loop copies it as text while the % and the modifiers before it are
					// dropped. Example: "%5q" prints q.
					tPos--;
					break conversion;
				}

				// A template that ends in the middle of a spec leaves param null, so nothing is
				// printed for it.
				if (tPos >= tLen) {
					break;
				}

				c = template.charAt(tPos++);
			}

			// A spec with no argument left prints nothing at all, not even padding.
			if (param == null) {
				continue;
			}

			if (mode != 0) {
				// Digits are shifted before padding is added, so zero padding stays ASCII '0' and
				// hex letters keep their Latin form.
				param = shiftDigits(param, mode);
			}

			// each byte, lowest first, is one output step: 1 sign, 2 padding, 4 text
			int steps = 1025;
			// Example: without a width, 1025 is 0x401, sign then text. Zero padding uses 0x40201,
			// sign, padding, text, so %05d of -42 gives -0042. Left alignment with spaces uses
			// 0x20401, sign, text, padding, so %-5d of 42 gives 42 and three spaces. Right
			// alignment uses 0x40102, padding, sign, text, so %5d of -42 gives two spaces and -42.
			// Zero padding wins over left alignment.
			if (formatWidth > 0) {
				if (leftAlign) {
					steps = padChar == '0' ? 262657 : 132097;
				} else {
					steps = padChar == '0' ? 262657 : 262402;
				}
			}

			// A printed sign takes one column of the width. A negative padding means the text is
			// already wider, and no pad characters are added.
			int padding = formatWidth - param.length();
			if (showSign || negative) {
				padding--;
			}

			// Runs the step in the low byte of steps, then shifts it away, until no steps remain.
			for (; steps > 0; steps >>= 8) {
				switch ((byte) steps) {
				case 1:
					if (showSign || negative) {
						out.append(negative ? '-' : '+');
					}

					break;
				case 2:
					for (; padding > 0; padding--) {
						out.append((char) padChar);
					}

					break;
				case 4:
					out.append(param);
					break;
				default:
					break;
				}
			}
		}

		return out.toString();
	}

	/**
	 * Execute script callback.
	 *
	 * @param first first argument.
	 * @param second second argument.
	 *
	 * @return result of the callback.
	 */
	public final int compare(Object first, Object second) {
		// This runs the module script with the two arguments in object slots 1 and 2, using the
		// address and argument count of the current scope. The int left in slot 0 is the result.
		// Both module and scope must be set, as native 4 sets them for sorting.
		ScriptModule script = module.getScript();
		setObject(1, first);
		setObject(2, second);

		interpret(scope.address, script.code, scope.argCount, script, 0);
		// Only the int left in slot 0 is read back; anything else the callback leaves on the
		// stacks is ignored.
		return getInt(0);
	}

	/**
	 * Adds the shift to each character from '0' to '9' and leaves every other character, such as a
	 * minus sign, a dot or a hex letter, unchanged.
	 */
	private static String shiftDigits(final String s, final int shift) {
		final char[] out = s.toCharArray();

		for (int digit = 0; digit < out.length; digit++) {
			if (out[digit] >= '0' && out[digit] <= '9') {
				out[digit] += shift;
			}
		}

		return new String(out);
	}

	/**
	 * Resolves a class by name for the lazy caches. A missing class becomes NoClassDefFoundError,
	 * an Error that the catch in callNative passes on unchanged.
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Throws any Throwable without declaring it: the unchecked cast to T lets a checked exception
	 * escape as if it were unchecked. The RuntimeException return type only lets callers write
	 * throw rethrow(th); the method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}
}
