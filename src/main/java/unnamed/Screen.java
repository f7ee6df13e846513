/*
 * Drives a single full-screen canvas UI. It keeps a stack of Shell screens, lays them out inside a
 * content area framed by thin edge bars, and paints them. Callers queue gesture actions, hold
 * events, popup positioning and runnables into actionQueue. onPaint drains that queue, paints
 * either every shell or only the dirty components in paintQueue, then schedules remote image
 * loads. A background thread started in onStart repeatedly calls the registered IntTransform
 * animators, including this object, whose transform drives the message bubble, shell transitions
 * and press timing. Most shared state is guarded by this object's monitor, and sizing reads
 * canvas, which only onStart creates.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class Screen implements SuiteService, IntTransform, Runnable {
	/**
	 * Pixel heights of the three proportional font sizes, read once at class load; parseDimension
	 * uses them for the es, em and el units.
	 */
	private static int smallFontHeight = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL).getHeight();
	private static int mediumFontHeight = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_MEDIUM).getHeight();
	private static int largeFontHeight = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_LARGE).getHeight();

	/**
	 * Thickness in pixels of the bars around the content area; contentBounds is inset by it on
	 * every side. updateBarSize replaces it with the top shell's style speed minus one, and the
	 * bars are painted only when it is at least 2.
	 */
	private static int barSize = 3;
	/**
	 * Reference point for getElapsedMillis; onStart resets it, so elapsed times restart from zero
	 * on each start.
	 */
	private static long startTime = System.currentTimeMillis();

	/**
	 * Last constructed Screen; the constructor sets it and getInstance returns it.
	 */
	private static Screen instance;

	private static boolean isSmallScreen;

	/**
	 * Percentage scale chosen in onSizeChanged from the smaller canvas side: 50 up to 140 px, 75
	 * up to 200 px, else 100. It stays 0 until the first sizing, and getScale replaces that 0 with
	 * 100.
	 */
	private static int scale;

	/**
	 * screenBounds is the whole canvas, contentBounds is the canvas minus barSize on each side,
	 * and cachedBounds is the bounds of a probe component laid out inside a full-content shell by
	 * onSizeChanged.
	 */
	private static Rect screenBounds = new Rect();
	private static Rect contentBounds = new Rect();
	private static Rect cachedBounds = new Rect();

	/**
	 * Debug overlay switches read by paintOverlays and run: showFps also makes the animation loop
	 * wait only 1 ms and repaint everything each pass, and runGc forces a collection before the
	 * memory figures are read.
	 */
	public static boolean showFps = false;
	public static boolean showMemory = false;
	public static boolean runGc = false;

	public static boolean isLandscape = false;

	/**
	 * Optional LRU caches, created when enabled in onStart or loadSettings and dropped in
	 * onFinish: textCache maps TextFragment keys to prerendered text images, componentCache stores
	 * images under caller-supplied keys.
	 */
	private static LruCache textCache;
	private static LruCache componentCache;

	private ModuleManager root;
	private CanvasHost canvas;
	private Gesture gestureDetector;
	private Background desktopBackground;
	private Background dimOverlay;
	/**
	 * items is the Shell stack with the top at the highest index. actionQueue holds Slot events
	 * drained by processAndPaint, paintQueue lists components to repaint on the next paint,
	 * pressQueue lists components to be moved into paintQueue by flushHoldItems, and animators
	 * holds the IntTransforms driven by run.
	 */
	private RingList items = new RingList();
	private RingList actionQueue = new RingList();
	private RingList paintQueue = new RingList();
	private RingList pressQueue = new RingList();
	private RingList animators = new RingList();
	private Thread thread;
	/**
	 * wakeFlag is set by addAnimator so run skips its next wait; fullRepaint makes the next paint
	 * redraw every visible shell instead of only paintQueue.
	 */
	private boolean wakeFlag;
	private boolean fullRepaint;

	private Picture message;
	private TextBlock messageView;
	private int messageWidth;

	/**
	 * Bubble visibility in percent, 0 to 100, animated over 1000 ms. transform sets startValue to
	 * -1 once it has handled a settle at 0 or 100, so that handling runs only once per settle.
	 */
	private Interpolator messageTimer = new Interpolator(1000);

	/**
	 * How long the bubble stays fully shown, in ms; showMessage scales it with the text length.
	 */
	private int messageDelay = 2000;

	/**
	 * Progress 0 to 100 of a shell transition over 400 ms; paintNode interpolates the transition
	 * rectangle with it.
	 */
	private Interpolator transitionTimer = new Interpolator(400);

	/**
	 * The shell being animated, its direction and the source rectangle it grows from or shrinks
	 * to. transitionIn means the shell was popped and paintOverlays keeps drawing it on top until
	 * transform clears transitionItem.
	 */
	private Shell transitionItem;
	private boolean transitionIn;
	private int transitionX;
	private int transitionY;
	private int transitionWidth;
	private int transitionHeight;

	/**
	 * Percentage shown in the bottom bar; setScroll sets it and paintOverlays tiles the busy image
	 * across that share of the width.
	 */
	private int scrollOffset;

	private int frameCounter;

	/**
	 * Bar components around the content area, built by loadSkin and positioned by onSizeChanged;
	 * paintOverlays draws them after the shells.
	 */
	private UiComponent leftEdge;
	private UiComponent topEdge;
	private UiComponent rightEdge;
	private UiComponent progressBar;

	/**
	 * Partial-repaint state shared by paintNode and paintTree: the dirty component, the next node
	 * on the path down from its shell toward it, and how many levels remain.
	 */
	private UiComponent paintingNode;
	private UiComponent paintingItem;
	private int depth;

	private Style bubbleStyle;
	private Style scrollbarStyle;
	private Style dimStyle;
	private Style busyStyle;
	private Style desktopStyle;

	private boolean skinsLoaded = false;

	private boolean fullScreen = true;

	private int orientation = 0;

	private boolean repaintPending;

	/**
	 * Scratch array filled by the top shell's handleInputArray: indexes 0 to 2 and 7 feed the top
	 * bar indicator, 3 to 5 and 8 the right bar, and bits 0x800 and 0x1000 of index 6 suppress the
	 * top and right indicator.
	 */
	private static int[] scrollState = new int[9];

	/**
	 * Reused character buffer and a ring of the last ten frame timestamps for the memory and FPS
	 * overlay.
	 */
	private char[] memoryText = new char[32];
	private long[] frameTimes = new long[10];
	private int frameIndex;

	/**
	 * Last pointer position, event type and time, in content coordinates, used by
	 * handlePointerEvent to recognize taps.
	 */
	private int pressX;
	private int pressY;
	private int pressKind;
	private int pressTime;

	/**
	 * Touch tuning in ms and pixels, read by loadSettings and written by saveSettings. A tap must
	 * last from tapTime to just under longPressTime and move at most tapPos; highlightDelay is the
	 * wait before the hold highlight, and highlightTime the wait after it before pressed
	 * components are flushed once the press is cancelled.
	 */
	private static int tapTime = 0;
	static int tapPos = 20;
	private static int longPressTime = 600;
	private static int longPressPos = 20;
	private static int highlightTime = 500;
	private static int highlightDelay = 50;

	private static boolean allowGestures = true;

	static boolean allowTextEditor = true;

	static boolean textCacheEnabled = false;
	private static int textCacheSize = 40;

	static boolean componentCacheEnabled = false;
	private static int componentCacheSize = 25;

	/**
	 * Press tracking for the animation-driven hold logic, set in beginPress and cleared by
	 * cancelPress or when longPressTime passes. The start coordinates are canvas coordinates,
	 * which transform converts to content coordinates.
	 */
	private boolean pointerDown = false;

	private int pressStartX = 0;
	private int pressStartY = 0;
	private int pressStartTime = 0;
	private int lastHoldTime = 0;

	/**
	 * Bits of gestureState: CAPTURING while startPress dispatches a press, TENTATIVE when that
	 * dispatch queued a -9 action still awaiting its listener, COMMITTED once the press is
	 * accepted, HOLDING once the hold highlight was sent.
	 */
	private static final int GESTURE_CAPTURING = 0x01;
	private static final int GESTURE_TENTATIVE = 0x02;
	private static final int GESTURE_COMMITTED = 0x04;
	private static final int GESTURE_HOLDING = 0x08;

	/**
	 * Kinds of Slot events in actionQueue, dispatched by processAndPaint.
	 */
	private static final int EVENT_GESTURE = 1;
	private static final int EVENT_HOLD = 2;
	private static final int EVENT_ITEM = 3;
	private static final int EVENT_RUNNABLE = 4;

	/**
	 * Results of getVisibility, ordered from fully hidden to topmost.
	 */
	static final int VISIBILITY_HIDDEN = 0;
	static final int VISIBILITY_HIDDEN_PARTIALLY = 1;
	static final int VISIBILITY_VISIBLE = 2;

	private int gestureState = 0;

	/**
	 * Component under the pointer and the top shell when the press began; handleHold compares
	 * against them to cancel or restart the press.
	 */
	private UiComponent pressNode;
	private UiComponent pressItem;

	public static Screen getInstance() {
		return instance;
	}

	public static int getScale() {
		if (scale == 0) {
			Logger.logLine("Scale not set yet, using 100");
			scale = 100;
		}

		return scale;
	}

	public static boolean isSmallScreen() {
		return isSmallScreen;
	}

	/**
	 * Milliseconds since startTime, truncated to int; all press and animation timings use this
	 * clock.
	 */
	public static int getElapsedMillis() {
		return (int)(System.currentTimeMillis() - startTime);
	}

	/**
	 * Returns the shared Rect itself, so callers see later updates and any change made through it
	 * alters the screen's layout area.
	 */
	public static Rect getContentBounds() {
		return contentBounds;
	}

	public static Rect getScreenBounds() {
		return screenBounds;
	}

	public static Rect getCachedBounds() {
		return cachedBounds;
	}

	/**
	 * Registers this object as the global instance; a later construction replaces it.
	 */
	public Screen() {
		instance = this;
	}

	@Override
	public final void onCreate(Suite creator) {
		// Full-screen mode is on unless the app property fullscreen is exactly "false", so a
		// missing property keeps it on.
		fullScreen = !"false".equals(((MIDlet)Suite.instance.getClient()).getAppProperty("fullscreen"));

		messageTimer.startValue = -1;
	}

	/**
	 * Creates the canvas, computes the layout, optionally creates the gesture detector and loads
	 * the skin, then starts the animation thread. onSizeChanged runs before loadSkin, and loadSkin
	 * sizes again once the bar components exist.
	 */
	@Override
	public final void onStart(Suite controller) {
		if (PictureManager.instance == null) {
			PictureManager.instance = new PictureManager();
		}

		setSoftKeys("ok", "cancel", "select", "back");

		IntSupplier orientationSource;
		// Service 22 is optional; when present its value seeds orientation, so updateOrientation
		// reacts only to later changes.
		if ((orientationSource = (IntSupplier)controller.getService(22)) != null) {
			orientation = orientationSource.getAsInt();
		}

		root = controller.getModuleManager();

		canvas = new CanvasHost(this);

		canvas.setFullScreenMode(fullScreen);
		MenuBar.showZeroActionSoftkey = !isTouchScreen();

		onSizeChanged(canvas.getWidth(), canvas.getHeight());

		if (allowGestures) {
			gestureDetector = Gesture.create(canvas);
		}

		if (gestureDetector != null) {
			Logger.logMessage("registered gestures");
		}

		if (!skinsLoaded) {
			loadSkin(root.theme);
		}

		// Restarting the clock here means times taken before a restart cannot be compared with
		// later getElapsedMillis values.
		startTime = System.currentTimeMillis();

		frameCounter = 0;
		scrollOffset = 0;

		// The thread keeps running while it is the one stored in thread and the suite state is at
		// least 4; onFinish nulls the field to stop it.
		thread = new Thread(this);
		thread.start();

		if (textCacheEnabled) {
			textCache = new LruCache(textCacheSize);
		}

		if (componentCacheEnabled) {
			componentCache = new LruCache(componentCacheSize);
		}
	}

	/**
	 * Before onStart only the flag is stored and onStart applies it; afterwards the mode changes
	 * at once and the layout is recomputed for the new canvas size.
	 */
	public final void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;

		if (canvas != null) {
			canvas.setFullScreenMode(this.fullScreen);

			onSizeChanged(canvas.getWidth(), canvas.getHeight());
		}
	}

	/**
	 * Does nothing unless the sheet is loaded. Each style is looked up by name and its images
	 * loaded before the bar components, backgrounds and bubble view are built from it; skinsLoaded
	 * then lets onSizeChanged position those components. It reads canvas, so it runs after onStart
	 * has created it.
	 */
	public final void loadSkin(StyleSheet styleSheet) {
		if (styleSheet != null && styleSheet.isLoaded()) {
			busyStyle = styleSheet.getStyle("s40cp.busy");
			desktopStyle = styleSheet.getStyle("s40cp.desktop");
			dimStyle = styleSheet.getStyle("s40cp.dim");

			bubbleStyle = styleSheet.getStyle("s40cp.bubble");
			scrollbarStyle = styleSheet.getStyle("s40cp.scrollbar");

			busyStyle.loadImages();
			desktopStyle.loadImages();
			dimStyle.loadImages();
			bubbleStyle.loadImages();
			scrollbarStyle.loadImages();

			progressBar = new UiComponent(busyStyle);

			leftEdge = new UiComponent(scrollbarStyle);
			topEdge = new UiComponent(scrollbarStyle);
			rightEdge = new UiComponent(scrollbarStyle);

			desktopBackground = desktopStyle.fill;
			dimOverlay = dimStyle.fill;

			messageView = new TextBlock(bubbleStyle, "");
			messageDelay = 2000;

			skinsLoaded = true;

			onSizeChanged(canvas.getWidth(), canvas.getHeight());
			refreshAll();
		}
	}

	@Override
	public final void onUpdate(Suite creator) {
	}

	@Override
	public synchronized final void onFinish(Suite controller) {
		transitionItem = null;

		progressBar = null;

		topEdge = null;
		leftEdge = null;
		rightEdge = null;

		desktopBackground = null;
		dimOverlay = null;

		bubbleStyle = null;
		messageView = null;

		skinsLoaded = false;

		thread = null;

		// Resets the bubble to hidden and idle so a later start shows no stale message.
		messageTimer.value = 0;
		messageTimer.targetValue = 0;
		messageTimer.startValue = -1;

		// Shells are deactivated before items is cleared, since afterwards they could no longer be
		// reached.
		setItemsVisible(false);

		items.clear();
		actionQueue.clear();
		animators.clear();

		paintQueue.clear();
		pressQueue.clear();

		notify();

		canvas = null;

		textCache = null;
		componentCache = null;

		if (PictureManager.instance != null) {
			// Locks the manager, the same monitor processAndPaint holds while scanning its cache.
			synchronized (PictureManager.instance) {
				PictureManager.instance.picsDirectory.close();
				PictureManager.instance.cache.clear();

				PictureManager.instance.picsDirectory = null;
				PictureManager.instance.cache = null;

				PictureManager.instance = null;
			}
		}

		orientation = 0;

		pressNode = null;
		pressItem = null;
	}

	/**
	 * Calls deactivate(visible) on every shell from top to bottom and hides any active text
	 * editor; refreshAll passes true and onFinish passes false.
	 */
	private void setItemsVisible(boolean visible) {
		for (int i = items.size - 1; i >= 0; i--) {
			((Shell)items.get(i)).deactivate(visible);
		}

		TextInput.hideActiveEditor();
	}

	@Override
	public final boolean supports(String service) {
		// Reports only the "touch" service, and only when the canvas delivers both pointer and
		// pointer-motion events.
		if ("touch".equals(service) && isTouchScreen()) {
			return true;
		}

		return false;
	}

	public final Canvas getCanvas() {
		return canvas;
	}

	/**
	 * Replaces the shared OK and Cancel commands used by InputField and the right and left Menu
	 * soft key items; onStart installs the default labels.
	 */
	public static void setSoftKeys(String ok, String cancel, String select, String back) {
		InputField.sharedOkCommand = new Command(ok, Command.OK, 1);
		InputField.sharedCancelCommand = new Command(cancel, Command.CANCEL, 2);

		Menu.rightSoftKey = Menu.createItem(null, 0, select, null);
		Menu.leftSoftKey = Menu.createItem(null, 2, back, null);
	}

	/**
	 * Only the bottom bar is queued; processAndPaint skips progressBar when painting dirty
	 * components, and paintOverlays draws it after every partial or full paint.
	 */
	public final void setScroll(int scroll) {
		scrollOffset = scroll;

		addToPaintQueue(progressBar);
		requestRepaint();
	}

	/**
	 * The progress bar and the shell in transition count as visible. Otherwise it scans the stack
	 * from the top: the component's shell is VISIBLE when topmost and HIDDEN_PARTIALLY when only
	 * non-form shells lie above it; a form above it, no shell, or a shell not on the stack gives
	 * HIDDEN. Example: with [formA, dialog], a component of formA is HIDDEN_PARTIALLY.
	 */
	public final synchronized int getVisibility(UiComponent item) {
		if (item == progressBar) {
			return Screen.VISIBILITY_VISIBLE;
		}

		Shell screenItem;

		if ((screenItem = item.getScreen()) == null) {
			return Screen.VISIBILITY_HIDDEN;
		}

		if (screenItem == transitionItem) {
			return Screen.VISIBILITY_VISIBLE;
		}

		for (int i = items.size - 1; i >= 0; i--) {
			Shell obj;

			if ((obj = (Shell)items.get(i)) == screenItem) {
				if (i == items.size - 1) {
					return Screen.VISIBILITY_VISIBLE;
				}

				return Screen.VISIBILITY_HIDDEN_PARTIALLY;
			} else if (obj.isForm()) {
				return Screen.VISIBILITY_HIDDEN;
			}
		}

		return Screen.VISIBILITY_HIDDEN;
	}

	/**
	 * Does nothing before loadSkin. Text over 200 chars is cut to 196 plus " ...", keeping it at
	 * 200. The bubble width is the wider of the longest text line and the picture, and display
	 * time is 2000 ms per 50 chars with 2000 as minimum; 125 chars give 5000 ms. The timer is
	 * aimed at 100 and this object registered so transform animates it.
	 */
	public final synchronized void showMessage(Picture message, String text) {
		if (messageView == null) {
			return;
		}

		if (text != null && text.length() > 200) {
			text = text.substring(0, 196) + " ...";
		}

		messageView.setText(text);

		messageWidth = messageView.measureMaxLineWidth();

		this.message = message;

		if (this.message != null && this.message.getWidth() > messageWidth) {
			messageWidth = this.message.getWidth();
		}

		if (text != null && text.length() > 50) {
			messageDelay = 2000 * text.length() / 50;
		} else {
			messageDelay = 2000;
		}

		messageTimer.setTarget(100);
		addAnimator(this);
	}

	/**
	 * Makes the canvas current, then places the shell: normally on top, but a non-modal shell
	 * pushed while a modal one is on top goes just below the run of modal shells at the top.
	 * Example: with [A, M1, M2] where M1 and M2 are modal, pushing plain B gives [A, B, M1, M2].
	 */
	public final synchronized void pushItem(Shell item, boolean paint) {
		if (canvas != null) {
			Suite.instance.getScreenController().setCurrentScreen(canvas);
		}

		Shell prev = getTopItem();

		if (item.isModal() || prev == null || !prev.isModal()) {
			items.add(item);
		} else {
			int index = items.size - 1;
			Shell next;
			while (index >= 0) {
				next = (Shell)items.get(index);

				if (!next.isModal()) {
					break;
				}

				index--;
			}

			items.insert(index + 1, item);
		}

		// The bar size can depend on the new top shell's style, so it is updated before the layout
		// below reads contentBounds.
		updateBarSize();
		// The navigator hears about the push with code -6 through actionQueue, so it reacts on the
		// next paint, not during this call.
		queueAction(item.navigator, item, -6);

		// Bounds are reset so the layout below starts afresh at the full content size.
		item.bounds.reset();

		setNodeBounds(item, 0, 0, contentBounds.width, contentBounds.height);

		// The cache is emptied under its own lock, clearing the table and both list ends together.
		if (componentCache != null && item.isForm()) {
			// empty the component cache when a form is shown
			LruCache cache = componentCache;
			synchronized (cache.lock) {
				cache.table.clear();
				cache.head = null;
				cache.tail = null;
			}
		}

		if (paint) {
			refresh();
		}
	}

	/**
	 * Only a top shell whose style speed is greater than 0 sets the bar size, to speed minus 1;
	 * speed 4 gives 3. A change re-runs onSizeChanged so contentBounds and every shell are laid
	 * out again.
	 */
	private void updateBarSize() {
		UiComponent node;
		if ((node = getTopItem()) != null) {
			if (node.style != null && node.style.speed > 0 && node.style.speed - 1 != barSize) {
				barSize = node.style.speed - 1;

				Logger.logMessage("changed BAR_SIZE to " + barSize);

				onSizeChanged(canvas.getWidth(), canvas.getHeight());
			}
		}
	}

	/**
	 * Mode 2 pops the target and runs the timer from 100 down to 0 with transitionIn set, so
	 * paintOverlays keeps drawing it shrinking over the stack. Mode 1 animates a target already on
	 * the stack from 0 upward, and any other mode pushes it first. x, y, width and height give the
	 * source rectangle relative to the content area.
	 */
	public final synchronized void startTransition(int mode, int x, int y, int width, int height, Shell target) {
		transitionItem = target;

		transitionX = x;
		transitionY = y;
		transitionWidth = width;
		transitionHeight = height;

		if (mode == 2) {
			transitionTimer.start(100, 0);

			transitionIn = true;

			popItem(target, false);
		} else {
			transitionTimer.start(0, 100);

			transitionIn = false;

			if (mode != 1) {
				pushItem(target, false);
			}
		}

		addAnimator(this);
	}

	/**
	 * Does nothing if the shell is not on the stack. Otherwise it deactivates it, hides any text
	 * editor, recomputes the bar size, queues code -7 for its navigator and lets the new top shell
	 * refresh its command strip.
	 */
	public final synchronized void popItem(Shell item, boolean repaint) {
		if (items.removeObject(item) != null) {
			item.deactivate(false);

			TextInput.hideActiveEditor();

			updateBarSize();

			queueAction(item.navigator, item, -7);

			if (repaint) {
				refresh();
			}

			Shell top;
			if ((top = getTopItem()) != null) {
				top.updateCommandStrip();
			}
		}
	}

	/**
	 * Returns, in stack order from the bottom, each shell whose navigator matches at least one of
	 * the given nodes; a shell appears once even if several nodes match.
	 */
	public final synchronized RingList getItemsIntersecting(RingList nodes) {
		RingList shared = new RingList();

		for (int i = 0; i < items.size; i++) {
			Shell shell = (Shell)items.get(i);

			Resolver n;
			if ((n = shell.navigator) != null) {
				for (int j = 0; j < nodes.size; j++) {
					if (n.matches(nodes.get(j))) {
						shared.add(shell);
						break;
					}
				}
			}
		}

		return shared;
	}

	private synchronized Shell getTopItem() {
		return (Shell)(items.isEmpty() ? null : items.get(items.size - 1));
	}

	/**
	 * Appends a gesture Slot; a null listener is ignored. A -9 code queued while startPress is
	 * dispatching marks the press TENTATIVE, so it is committed later only if the listener allows
	 * it.
	 */
	public final synchronized void queueAction(Resolver listener, UiComponent payload, int code) {
		if (listener != null) {
			Slot action = new Slot(Screen.EVENT_GESTURE);

			action.listener = listener;
			action.payload = payload;
			action.state = code;

			actionQueue.add(action);

			if ((gestureState & Screen.GESTURE_CAPTURING) != 0 && code == -9) {
				gestureState |= Screen.GESTURE_TENTATIVE;
			}
		}
	}

	/**
	 * Routes the action to the navigator of the component's shell; components without a shell are
	 * ignored.
	 */
	public final synchronized void queueItemAction(UiComponent item, int action) {
		Shell component;

		if ((component = item.getScreen()) != null) {
			queueAction(component.navigator, item, action);
		}
	}

	/**
	 * Matches on Slot kind and payload identity. Both callers are synchronized, which this
	 * unsynchronized scan of actionQueue relies on.
	 */
	private boolean hasQueuedEvent(int action, UiComponent item) {
		for (int index = actionQueue.size - 1; index >= 0; index--) {
			Slot event;

			if ((event = (Slot)actionQueue.get(index)).index == action && event.payload == item) {
				return true;
			}
		}

		return false;
	}

	/**
	 * At most one pending hold per component; components without a shell, or whose shell has flag
	 * 0x400, are ignored.
	 */
	public final synchronized void queueHold(UiComponent child) {
		if (hasQueuedEvent(Screen.EVENT_HOLD, child)) {
			return;
		}

		UiComponent parent;
		if ((parent = child.getScreen()) == null || (parent.flags & 0x400) != 0) {
			return;
		}

		Slot action = new Slot(Screen.EVENT_HOLD);

		action.payload = child;

		actionQueue.add(action);
	}

	/**
	 * At most one pending event per shell; the int passed as delay reaches positionPopup when the
	 * event is processed.
	 */
	public final synchronized void queueItemEvent(Shell item, int delay) {
		if (hasQueuedEvent(Screen.EVENT_ITEM, item)) {
			return;
		}

		Slot event = new Slot(Screen.EVENT_ITEM);

		event.payload = item;
		event.state = delay;

		actionQueue.add(event);
	}

	/**
	 * The runnable runs inside a paint, after events queued before it, and is dropped while the
	 * suite state is below 4. It only runs once a paint happens, and requestRepaint triggers one
	 * only when the canvas is the current screen.
	 */
	public final synchronized void postRunnable(Runnable r) {
		if (Suite.instance.state < 4) {
			return;
		}

		Slot runner = new Slot(Screen.EVENT_RUNNABLE);

		runner.payload = r;

		actionQueue.add(runner);
		requestRepaint();
	}

	/**
	 * Every layout this class performs, on shells or held components, goes through this call.
	 */
	private static void setNodeBounds(UiComponent node, int x, int y, int width, int height) {
		node.layout(x, y, width, height);
	}

	/**
	 * Coalesces requests: repaintPending stays set until onPaint clears it, so repeated calls
	 * before a paint issue one canvas.repaint. Nothing happens while another displayable is
	 * current.
	 */
	public final void requestRepaint() {
		if (canvas != null && Suite.instance.getScreenController().getCurrentScreen() == canvas) {
			if (!repaintPending) {
				repaintPending = true;
				canvas.repaint();
			}
		}
	}

	public final void refresh() {
		refreshAll();
		requestRepaint();
	}

	/**
	 * Marks all shells visible and makes the next paint redraw everything; it does not request a
	 * paint itself.
	 */
	private synchronized void refreshAll() {
		setItemsVisible(true);
		fullRepaint = true;
	}

	/**
	 * Returns false when the component is already queued; this method never adds a duplicate.
	 */
	public final synchronized boolean addToPaintQueue(UiComponent item) {
		if (!paintQueue.contains(item)) {
			paintQueue.add(item);
			return true;
		}

		return false;
	}

	/**
	 * Components stay here until transform or beginPress calls flushHoldItems, which moves them
	 * into paintQueue.
	 */
	public final synchronized void addToPressQueue(UiComponent item) {
		if (!pressQueue.contains(item)) {
			pressQueue.add(item);
		}
	}

	public final synchronized boolean isInPressQueue(UiComponent obj) {
		return pressQueue.contains(obj);
	}

	public final synchronized boolean isInPaintQueue(UiComponent obj) {
		return paintQueue.contains(obj);
	}

	/**
	 * Recomputes everything tied to the canvas size: landscape flag, scale, small-screen flag,
	 * contentBounds, bar positions, bubble width, cachedBounds and each shell's layout, then
	 * refreshes. A 240 or 400 px wide size with a height of 200 or less is ignored. The arguments
	 * drive only that check and the landscape flag; all sizes are read from the canvas.
	 */
	protected final void onSizeChanged(int width, int height) {
		try {
			if (width == 240 || width == 400) {
				if (height <= 200) {
					return;
				}
			}

			// Landscape detection applies only with logger flag 6, and flag 5 inverts the
			// comparison; without flag 6 the screen is treated as portrait.
			if (Logger.isFlag(6)) {
				if (Logger.isFlag(5)) {
					isLandscape = (height > width);
				} else {
					isLandscape = (width > height);
				}
			} else {
				isLandscape = false;
			}

			int w = canvas.getWidth();
			int h = canvas.getHeight();

			Logger.logInfo("Screen.updateSize(): w=" + w + " h=" + h);

			screenBounds.setBounds(0, 0, w, h);

			// Examples: a 240x320 canvas has smaller side 240, giving scale 100; 176x208 gives 75;
			// 128x160 gives 50.
			int size = Math.min(screenBounds.width, screenBounds.height);

			if (size <= 140) {
				scale = 50;
			} else if (size <= 200) {
				scale = 75;
			} else {
				scale = 100;
			}

			isSmallScreen = w <= 128;

			// size becomes twice barSize, the total inset over both sides; with barSize 3 a
			// 240x320 canvas gives contentBounds (3, 3, 234, 314).
			size = barSize;
			size += size;

			contentBounds.setBounds(barSize, barSize, w - size, h - size);

			if (skinsLoaded) {
				w = canvas.getWidth();
				h = canvas.getHeight();

				size = barSize;
				size += size;

				// Top and bottom bars span the full width; the left and right bars fill the height
				// between them.
				topEdge.bounds.setBounds(0, 0, w, barSize);
				rightEdge.bounds.setBounds(w - barSize, barSize, barSize, h - size);
				progressBar.bounds.setBounds(0, h - barSize, w, barSize);
				leftEdge.bounds.setBounds(0, barSize, barSize, h - size);

				messageView.setLayoutWidth(contentBounds.width - bubbleStyle.getHorizontalSpace());

				// Lays out a throwaway shell holding one component sized -100 by -100 and keeps
				// that component's bounds as cachedBounds.
				Style temp = StyleSheet.getDefault();

				UiComponent component = new UiComponent(temp);

				component.setSize(-100, -100);

				Shell shadow = new Shell(temp, root.theme, component);

				shadow.layout(0, 0, contentBounds.width, contentBounds.height);

				cachedBounds = component.bounds;
			}

			// Orientation and shell layout are updated under the monitor, the lock every method
			// that changes items holds.
			synchronized (this) {
				updateOrientation();

				for (int i = 0, j = items.size; i < j; i++) {
					Shell control = (Shell)items.get(i);

					control.layout(0, 0, contentBounds.width, contentBounds.height);
				}
			}

			refresh();
		} catch (Throwable t) {
			Logger.logError("sizeChanged", t);
		}
	}

	/**
	 * Reads service 22 again and, only when its value changed, passes each shell and the new
	 * orientation to its navigator's isAllowed. It iterates over a copy, so changes to items made
	 * by the navigators do not disturb the loop.
	 */
	private void updateOrientation() {
		IntSupplier orientationSource;
		if ((orientationSource = (IntSupplier)Suite.instance.getService(22)) != null) {
			int prev = orientation;

			orientation = orientationSource.getAsInt();

			if (prev != orientation) {
				RingList copy = new RingList(items);
				for (int index = 0, count = copy.size; index < count; index++) {
					Shell control = (Shell)copy.get(index);

					control.navigator.isAllowed(control, orientation);
				}
			}
		}
	}

	/**
	 * Clears repaintPending first so requests made during this paint schedule another one; errors
	 * are logged, not rethrown.
	 */
	protected final synchronized void onPaint(Graphics g) {
		repaintPending = false;

		try {
			processAndPaint(g);
		} catch (Throwable t) {
			Logger.logError("paint", t);
		}
	}

	/**
	 * Runs three phases under the monitor: drain actionQueue, paint, then manage remote images.
	 * While the suite state is below 4 every queue is discarded and nothing is painted.
	 */
	private synchronized void processAndPaint(Graphics g) {
		if (Suite.instance.state < 4) {
			actionQueue.clear();
			paintQueue.clear();
			pressQueue.clear();

			return;
		}

		try {
			// Events are removed one at a time, so events queued while handling one are processed
			// in the same pass; an error in one event is logged and the loop goes on.
			while (!actionQueue.isEmpty()) {
				try {
					Slot node;

					switch ((node = (Slot)actionQueue.removeAt(0)).index) {
					// A -9 answer resolves a TENTATIVE press: the bit is cleared and COMMITTED is
					// set only if the listener allowed it.
					case EVENT_GESTURE:
						if (node.listener != null) {
							boolean allowed = node.listener.isAllowed((UiComponent)node.payload, node.state);

							if ((gestureState & Screen.GESTURE_TENTATIVE) != 0 && node.state == -9) {
								gestureState &= ~Screen.GESTURE_TENTATIVE;

								if (allowed) {
									gestureState |= Screen.GESTURE_COMMITTED;
								}
							}
						}

						break;
					// Relays out the held component in place and repaints it. In a form its direct
					// ScrollPane parent is used instead when it has one; outside forms the whole
					// shell is relaid out and refreshAll forces a full repaint. Zero-size bounds
					// are skipped.
					case EVENT_HOLD:
						UiComponent source = (UiComponent)node.payload;

						Shell item;

						if ((item = source.getScreen()) != null) {
							if (item.isForm()) {
								if (source.parent instanceof ScrollPane) {
									source = source.parent;
								}

								Rect bounds = source.bounds;
								if (bounds.width > 0 && bounds.height > 0) {
									setNodeBounds(source, bounds.x, bounds.y, bounds.width, bounds.height);
									source.repaint();
								}
							} else {
								Rect bounds = item.bounds;
								if (bounds.width > 0 && bounds.height > 0) {
									setNodeBounds(item, bounds.x, bounds.y, bounds.width, bounds.height);
									refreshAll();
								}
							}
						}

						break;
					case EVENT_ITEM:
						Shell control = (Shell)node.payload;

						control.positionPopup(node.state);

						break;
					case EVENT_RUNNABLE:
						((Runnable)node.payload).run();

						break;
					}
				} catch (Throwable t) {
					Logger.logError("events", t);
				}
			}

			if (canvas != null) {
				RingList dirty = paintQueue;

				paint: try {
					// With fullRepaint set everything is painted; otherwise only the queued
					// components are.
					if (dirty.size > 0 || fullRepaint) {
						if (fullRepaint) {
							paintItems(g);
						} else {
							for (int i = 0, j = dirty.size; i < j; i++) {
								UiComponent node;

								// A null entry or flag 0x8000 cannot be painted on its own, so the
								// whole stack is painted instead and the rest of the queue is
								// abandoned.
								if ((node = (UiComponent)dirty.get(i)) == null || (node.flags & 0x8000) != 0) {
									paintItems(g);
									break paint;
								}

								// Hidden components are nulled out; a partly covered one needs the
								// shells above it painted too, so again everything is painted.
								switch (getVisibility(node)) {
								case Screen.VISIBILITY_HIDDEN:
									dirty.set(i, null);
									break;
								case Screen.VISIBILITY_HIDDEN_PARTIALLY:
									paintItems(g);
									break paint;
								}
							}

							// For each ordinary component, child 1 of its shell is queued too;
							// shells, menu bars and the progress bar are skipped. The loop runs
							// backwards from the old size, so entries appended here are not
							// revisited.
							for (int i = dirty.size - 1; i >= 0; i--) {
								UiComponent node;

								if ((node = (UiComponent)dirty.get(i)) == null || node == progressBar || node instanceof Shell
										|| node instanceof MenuBar) {
									continue;
								}

								addToPaintQueue(node.getScreen().getChild(1));
							}

							int i, j;
							// Nulls every entry that is a descendant of another queued entry,
							// since painting the ancestor covers it. Example: [list, row] with
							// row.parent == list becomes [list, null]. j is the size including the
							// entries appended above.
							for (j = dirty.size, i = 0; i < j; i++) {
								UiComponent node;

								if ((node = (UiComponent)dirty.get(i)) == null) {
									continue;
								}

								for (int k = 0; k < j; k++) {
									if (k != i) {
										for (UiComponent parent = (UiComponent)dirty.get(k); parent != null; parent = parent.parent) {
											if (parent == node) {
												dirty.set(k, null);
												break;
											}
										}
									}
								}
							}

							// Painted from a copy, so components queued during painting do not
							// change this loop.
							RingList clone = new RingList(dirty);

							for (i = 0, j = clone.size; i < j; i++) {
								UiComponent node;

								if ((node = (UiComponent)clone.get(i)) == null || node == progressBar) {
									continue;
								}

								paintNode(g, node, this);
							}

							// Overlays are drawn after the partial paint so bars, bubble and a
							// popping transition stay on top.
							paintOverlays(g);
						}
					}
				} finally {
					// The queue is emptied even after an error or a full repaint; if pressed
					// components remain, this object is registered again so transform can flush
					// them later.
					dirty.clear();

					if (pressQueue.size > 0) {
						addAnimator(this);
					}
				}
			}

			// Items in state 2 that are not visible go back to state 1; items in state 5 that are
			// not visible go back to state 1 with their image dropped and their request cancelled.
			if (PictureManager.instance != null) {
				synchronized (PictureManager.instance) {
					RingList cache = PictureManager.instance.cache;
					int count = cache.size;

					for (int idx = 0; idx < count; idx++) {
						RemoteImageItem item = (RemoteImageItem)cache.get(idx);

						switch (item.state) {
						case 2:
							if (!instance.isVisibleInScreen(item)) {
								if (item.state == 2) {
									item.state = 1;
								}
							}
							break;
						case 5:
							if (!instance.isVisibleInScreen(item)) {
								if (item.state == 5) {
									item.state = 1;
									item.image = null;
									item.cancelRequest();
									PictureManager.instance.log("UNLOAD", item.url);
								}
							}
							break;
						}
					}

					// Then starts loader threads: each round picks the state-2 item with the
					// smallest lastUsed, sets it to 3 and runs it on a new thread. It stops when
					// no state-2 item is left, when items in state 3 or 4 plus the new one reach
					// maxConcurrent, or when the round counted at most one state-2 item. Example:
					// maxConcurrent 2, one item in state 3 and three in state 2 starts one thread.
					while (true) {
						RemoteImageItem nearest = null;
						RemoteImageItem item;

						int unread = 0;
						int waiting = 0;
						for (int idx = 0, c = PictureManager.instance.cache.size; idx < c; idx++) {
							item = (RemoteImageItem)PictureManager.instance.cache.get(idx);
							switch (item.state) {
							case 2:
								waiting++;
								// Ties keep the first item found, since only a strictly smaller
								// lastUsed replaces it.
								if (nearest != null && item.lastUsed >= nearest.lastUsed) {
									break;
								}
								nearest = item;
								break;
							case 3:
							case 4:
								unread++;
								break;
							}
						}

						if (nearest == null) {
							break;
						}

						nearest.state = 3;
						new Thread(nearest).start();
						unread++;

						if (unread >= PictureManager.instance.maxConcurrent || waiting <= 1) {
							break;
						}
					}
				}
			}
		} catch (Throwable t) {
			Logger.logError("paint", t);
		}
	}

	/**
	 * Undoes any translation and clips to the whole canvas, the common starting point for each
	 * painting step.
	 */
	private void resetClip(Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/**
	 * Fills the content area and leaves the graphics translated to its corner.
	 */
	private void paintBackground(Graphics g) {
		if (desktopBackground != null) {
			Rect bounds = contentBounds;

			g.translate(bounds.x, bounds.y);
			desktopBackground.paint(g, bounds.width, bounds.height);
		}
	}

	/**
	 * Paints from the topmost form upward, since a form hides what lies below it; with no form on
	 * the stack the desktop background goes first and every shell from the bottom follows.
	 * Example: [formA, dialog] paints formA then dialog; [dialog1, dialog2] paints the background
	 * then both.
	 */
	private void paintItems(Graphics g) {
		fullRepaint = false;

		try {
			int i, count;

			if ((count = items.size) > 0) {
				for (i = count - 1; i > 0; i--) {
					Shell control = (Shell)items.get(i);

					if (control.isForm()) {
						break;
					}
				}

				if (i == 0 && !((Shell)items.get(0)).isForm()) {
					paintBackground(g);
				}

				while (i < count) {
					paintNode(g, (Shell)items.get(i++), null);
				}
			} else {
				paintBackground(g);
			}

			paintOverlays(g);
		} catch (Throwable t) {
			Logger.logError("Screen.paint", t);
		}
	}

	/**
	 * Sets up the graphics in content coordinates, draws the dim overlay under a non-form shell
	 * with flag 0x40, and applies the transition rectangle. With controller null the node is
	 * painted whole. With this controller it is a partial repaint: the clip is narrowed to the
	 * node inside every enclosing ScrollPane and paintTree walks down from the shell along the
	 * path to the node.
	 */
	private void paintNode(Graphics g, UiComponent node, Screen controller) {
		if (node == null) {
			return;
		}

		resetClip(g);

		g.translate(contentBounds.x, contentBounds.y);

		Shell item;

		if ((item = node.getScreen()) == node && dimOverlay != null && !item.isForm()) {
			if ((item.flags & 0x40) != 0) {
				dimOverlay.paint(g, node.bounds.width, node.bounds.height);
			}
		}

		// During a transition the item grows from the source rectangle to its full size as
		// transitionTimer goes from 0 to 100; at 100 the offset is zero and the clip is the whole
		// item.
		if (item == transitionItem) {
			int progress = transitionTimer.value;

			int x = transitionX;
			x = x * (100 - progress) / 100;

			int y = transitionY;
			y = y * (100 - progress) / 100;

			int width = transitionWidth;
			width += ((item.getWidth() - width) * progress) / 100;

			int height = transitionHeight;
			height += ((item.getHeight() - height) * progress) / 100;

			g.translate(x, y);
			g.setClip(0, 0, width, height);
		}

		if (controller != null) {
			paintingNode = node;
			paintingItem = item;
			depth = 0;

			int x = node.bounds.x;
			int y = node.bounds.y;
			int width = node.bounds.width;
			int height = node.bounds.height;

			// Walks up to the shell, counting levels in depth and moving the node's bounds into
			// shell coordinates: each parent's getMinWidth and getMinHeight is subtracted, and
			// each ScrollPane's position and insets added while clipping to that pane.
			UiComponent ancestor = node;
			while (ancestor != null) {
				depth++;
				if ((ancestor = ancestor.parent) != null) {
					x -= ancestor.getMinWidth();
					y -= ancestor.getMinHeight();
				}

				if (ancestor instanceof ScrollPane) {
					ScrollPane parent = (ScrollPane)ancestor;

					Insets separators = parent.getInsets();

					x += parent.bounds.x + separators.left;
					y += parent.bounds.y + separators.top;

					g.clipRect(parent.bounds.x, parent.bounds.y, parent.bounds.width, parent.bounds.height);
				}
			}

			g.clipRect(x, y, width, height);

			paintTree(g, controller, item);

			paintingNode = null;
			paintingItem = null;
		} else {
			paintTree(g, controller, node);
		}
	}

	/**
	 * Draws after the shells, in order: a popping transition shell, the top and right bars with
	 * scroll indicators, the bottom progress bar, the left bar, the debug memory and FPS box, and
	 * last the message bubble. Each bar is drawn only once loadSkin has built it and while barSize
	 * is at least 2.
	 */
	private void paintOverlays(Graphics g) {
		if (transitionItem != null && transitionIn) {
			paintNode(g, transitionItem, this);
		}

		int[] scrollParams = null;

		Shell screen;
		// A true result means scrollState now holds the top shell's scroll figures; its command
		// strip images are then invalidated.
		if ((screen = getTopItem()) != null && screen.handleInputArray(scrollState)) {
			scrollParams = scrollState;
			screen.commandStrip.invalidateCachedImages();
		}

		if (topEdge != null && barSize >= 2) {
			resetClip(g);

			Rect bounds = topEdge.bounds;

			g.translate(bounds.x, bounds.y);
			topEdge.style.fill.paint(g, bounds.width, bounds.height);

			if (scrollParams != null && (scrollParams[6] & 0x800) == 0) {
				int scrollY = scrollParams[0];
				int viewY = scrollParams[1];
				int contentY = scrollParams[2];
				int viewX = scrollParams[7];

				// The indicator length is the visible share of the track, at least 6 px, and its
				// start follows the scroll position. Example: 100 at index 1, 400 at index 2 and
				// 150 at index 0 give length 25 starting 37 px after the index 7 value.
				if (contentY > viewY && contentY > 0) {
					int barHeight = (viewY * viewY) / contentY;

					if (barHeight < 6) {
						barHeight = 6;
					}

					int barX = viewX + ((viewY * scrollY) / contentY);

					g.setColor(topEdge.style.colorNormal);
					g.drawLine(barX, 1, barX + barHeight, 1);

					g.setColor(topEdge.style.colorFocused);
					g.drawLine(barX + 1, 0, barX + barHeight - 1, 0);
				}
			}
		}

		if (rightEdge != null && barSize >= 2) {
			resetClip(g);

			Rect bounds = rightEdge.bounds;

			g.translate(bounds.x, bounds.y);
			rightEdge.style.fill.paint(g, bounds.width, bounds.height);

			// Same computation for the right bar using indexes 4, 5, 3 and 8.
			if (scrollParams != null && (scrollParams[6] & 0x1000) == 0) {
				int scrollX = scrollParams[3];
				int viewX = scrollParams[4];
				int contentX = scrollParams[5];
				int viewY = scrollParams[8];

				if (contentX > viewX && contentX > 0) {
					int barWidth = (viewX * viewX) / contentX;

					if (barWidth < 6) {
						barWidth = 6;
					}

					int barY = viewY + ((viewX * scrollX) / contentX);

					g.setColor(rightEdge.style.colorNormal);
					g.drawLine(1, barY, 1, barY + barWidth);

					g.setColor(rightEdge.style.colorFocused);
					g.drawLine(2, barY + 1, 2, barY + barWidth - 1);
				}
			}
		}

		if (progressBar != null && barSize >= 2) {
			resetClip(g);

			Rect bounds = progressBar.bounds;
			int width = bounds.width;
			int height = bounds.height;

			g.translate(bounds.x, bounds.y);
			progressBar.style.fill.paint(g, width, height);

			Style style = progressBar.style;

			// Tiles the busy image from the left over scrollOffset percent of the width, cropping
			// the last tile. Example: width 240, offset 50 and a 16 px image give 7 full tiles and
			// an 8 px piece.
			if (scrollOffset > 0) {
				int scroll = scrollOffset * width / 100;
				Image image = style.imageNormal.getImage();

				int strip = image.getWidth();
				for (int x = 0; x < scroll; x += strip) {
					if (scroll >= x + strip) {
						g.drawImage(image, x, height, Graphics.BOTTOM | Graphics.LEFT);
					} else {
						g.drawRegion(image, 0, 0, scroll - x, image.getHeight(), Sprite.TRANS_NONE, x, height,
								Graphics.BOTTOM | Graphics.LEFT);
					}
				}
			}
		}

		if (leftEdge != null && barSize >= 2) {
			resetClip(g);

			Rect bounds = leftEdge.bounds;

			g.translate(bounds.x, bounds.y);
			leftEdge.style.fill.paint(g, bounds.width, bounds.height);
		}

		resetClip(g);

		// Debug box in the top right of the content area: used and total heap in KB, with ':'
		// instead of '/' after a forced collection, and with showFps the average frame rate.
		if (Screen.showMemory || Screen.showFps) {
			Runtime runtime = Runtime.getRuntime();

			boolean gc = runGc;

			if (gc) {
				runtime.gc();
			}

			long max = runtime.totalMemory();
			long free = runtime.freeMemory();
			long used = max - free;

			int length = 0;

			char[] buffer = memoryText;
			buffer[length++] = ' ';
			length = Screen.writeInt(buffer, length, (int)(used / 1024));
			buffer[length++] = (gc) ? ':' : '/';
			length = Screen.writeInt(buffer, length, (int)(max / 1024));

			if (showFps) {
				int size = frameTimes.length;

				long now = System.currentTimeMillis();
				frameTimes[frameIndex++ % size] = now;

				if (frameIndex > 10) {
					// The rate is 1000 over the mean gap across the ten stored stamps; if they
					// span 450 ms the gap is 50 ms and 20 is shown. It appears only after more
					// than ten frames.
					int avg = (int)(1000f / ((now - frameTimes[(frameIndex - size) % size]) / (float)(size - 1)));

					buffer[length++] = ' ';
					buffer[length++] = ' ';

					length = Screen.writeInt(buffer, length, avg);
				}
			}

			Font font = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);

			int memoryWidth = font.charsWidth(buffer, 0, length) + 2;
			int memoryHeight = font.getHeight() + 2;

			int x = contentBounds.width - memoryWidth;

			g.setColor(0xffffff);
			g.fillRect(x, 0, memoryWidth, memoryHeight);

			g.setColor(0);
			g.setFont(font);
			g.drawChars(buffer, 0, length, x + 1, 1 + Logger.layoutMode, Graphics.LEFT | Graphics.TOP);

			if (componentCacheEnabled && componentCache != null) {
				g.setColor(0xffffff);
				g.fillRect(x, memoryHeight, memoryWidth, memoryHeight);

				g.setColor(0);
				g.drawChars(buffer, 0, length, x + 1, 1 + Logger.layoutMode, Graphics.LEFT | Graphics.TOP);

				String stats = componentCache.stats();

				g.drawString(stats, x + 1, memoryHeight + 1, Graphics.LEFT | Graphics.TOP);
			}
		}

		// The bubble is absent while messageTimer is at 0; between 0 and 100 the value acts as a
		// slide factor.
		int alpha = messageTimer.value;

		TextBlock text = messageView;

		if (alpha <= 0 || messageView == null) {
			return;
		}

		Picture message = this.message;

		Style style = bubbleStyle;
		int width = contentBounds.width;

		int borderWidth = style.getHorizontalSpace();
		int borderHeight = style.getVerticalSpace();

		int outerWidth = borderWidth + messageWidth;
		int outerHeight = borderHeight + text.getTextHeight();

		if (message != null) {
			outerHeight += message.getHeight() + 4;
		}

		// Width is capped at the content width, matching the text layout width set in
		// onSizeChanged.
		if (outerWidth > width) {
			outerWidth = width;
		}

		// The bubble slides down from above: it is painted at full height but shifted up by the
		// hidden part. Example: height 60 at value 25 is shifted up by 45.
		int oldHeight = outerHeight;
		outerHeight = alpha * outerHeight / 100;

		// x is the inner horizontal center, the anchor for both the style image and the picture.
		int x = (outerWidth - borderWidth) / 2;
		int y = 0;

		g.translate((width - outerWidth) / 2, outerHeight - oldHeight);
		style.paint(null, g, outerWidth, oldHeight, false);

		if (style.imageNormal != null) {
			g.drawImage(style.imageNormal.getImage(), x, style.reversed, Graphics.BOTTOM | Graphics.HCENTER);
		}

		if (message != null) {
			g.drawImage(message.getImage(), x, y, Graphics.TOP | Graphics.HCENTER);
			y += message.getHeight() + 4;
		}

		g.translate(0, y);
		text.paintText(g, style, outerWidth - borderWidth, oldHeight - borderHeight - y, 1);
	}

	/**
	 * Writes the decimal digits of number at offset and returns the position after them; it counts
	 * the digits first, then fills them from the last position backwards. Example: 305 at offset 1
	 * fills indexes 1 to 3 and returns 4.
	 */
	private static int writeInt(char[] buffer, int offset, int number) {
		int digits = 1;

		int n = number;
		while (n >= 10) {
			digits++;
			n /= 10;
		}

		offset += digits;
		digits = 1;

		n = number;
		while (n > 0) {
			buffer[offset - digits++] = (char)('0' + n % 10);
			n /= 10;
		}

		return offset;
	}

	/**
	 * Delivers the key to the top shell under the monitor and requests a repaint afterwards, even
	 * after an error.
	 */
	protected final void onKeyAction(int action, int code) {
		try {
			try {
				synchronized (this) {
					Shell item;

					if ((item = getTopItem()) != null) {
						item.handleKeyEvent(action, code);
					}
				}
			} catch (Throwable t) {
				Logger.logError("Screen.keyAction", t);
			} finally {
				requestRepaint();
			}
		} catch (Throwable t) {
			Logger.logError("keyAction", t);
		}
	}

	/**
	 * Absent keys keep their current values. Caches are created, resized or dropped at once to
	 * match the new settings; a size change only resizes an existing cache.
	 */
	public static void loadSettings(Value config) {
		tapTime = MiscUtils.getIntOrDefault(config, "tap_time", tapTime);
		tapPos = MiscUtils.getIntOrDefault(config, "tap_pos", tapPos);
		longPressTime = MiscUtils.getIntOrDefault(config, "long_press_time", longPressTime);
		longPressPos = MiscUtils.getIntOrDefault(config, "long_press_pos", longPressPos);
		highlightTime = MiscUtils.getIntOrDefault(config, "highlight_time", highlightTime);
		highlightDelay = MiscUtils.getIntOrDefault(config, "highlight_delay", highlightDelay);

		allowGestures = MiscUtils.getBooleanOrDefault(config, "allow_gestures", allowGestures);

		allowTextEditor = MiscUtils.getBooleanOrDefault(config, "allow_texteditor", allowTextEditor);

		textCacheEnabled = MiscUtils.getBooleanOrDefault(config, "text_cache", textCacheEnabled);

		int oldTextCacheSize = textCacheSize;
		textCacheSize = MiscUtils.getIntOrDefault(config, "text_cache_size", textCacheSize);

		if (textCacheEnabled) {
			if (textCache == null) {
				textCache = new LruCache(textCacheSize);
			} else {
				if (textCacheSize != oldTextCacheSize) {
					textCache.setMaxSize(textCacheSize);
				}
			}
		} else {
			textCache = null;
		}

		componentCacheEnabled = MiscUtils.getBooleanOrDefault(config, "component_cache", componentCacheEnabled);

		int oldComponentCacheSize = componentCacheSize;
		componentCacheSize = MiscUtils.getIntOrDefault(config, "component_cache_size", componentCacheSize);

		if (componentCacheEnabled) {
			if (componentCache == null) {
				componentCache = new LruCache(componentCacheSize);
			} else {
				if (componentCacheSize != oldComponentCacheSize) {
					componentCache.setMaxSize(componentCacheSize);
				}
			}
		} else {
			componentCache = null;
		}
	}

	/**
	 * Writes the same keys loadSettings reads, so a saved config loads back to the same values.
	 */
	public static void saveSettings(Value config) {
		config.append(Value.pairWith("tap_time", Value.fromInt(tapTime)));
		config.append(Value.pairWith("tap_pos", Value.fromInt(tapPos)));
		config.append(Value.pairWith("long_press_time", Value.fromInt(longPressTime)));
		config.append(Value.pairWith("long_press_pos", Value.fromInt(longPressPos)));
		config.append(Value.pairWith("highlight_time", Value.fromInt(highlightTime)));
		config.append(Value.pairWith("highlight_delay", Value.fromInt(highlightDelay)));

		config.append(Value.pairWith("allow_gestures", Value.fromBoolean(allowGestures)));

		config.append(Value.pairWith("allow_texteditor", Value.fromBoolean(allowTextEditor)));

		config.append(Value.pairWith("text_cache", Value.fromBoolean(textCacheEnabled)));
		config.append(Value.pairWith("text_cache_size", Value.fromInt(textCacheSize)));

		config.append(Value.pairWith("component_cache", Value.fromBoolean(componentCacheEnabled)));
		config.append(Value.pairWith("component_cache_size", Value.fromInt(componentCacheSize)));
	}

	/**
	 * Passes the event in content coordinates to the top shell under the monitor and requests a
	 * repaint even after an error. handlePointerEvent sends type 4 after a short, still press and
	 * release, startPress sends 5, and the hold logic sends 6.
	 */
	private void pointerAction(int type, int x, int y) {
		try {
			synchronized (this) {
				Shell item;

				if ((item = getTopItem()) != null) {
					item.handlePointer(type, x, y);
				}
			}
		} catch (Throwable t) {
			Logger.logError("Screen.pointerAction", t);
		} finally {
			requestRepaint();
		}
	}

	/**
	 * Returns the top shell's handleEvent result, or false when the stack is empty or the call
	 * throws.
	 */
	private boolean gestureAction(GestureData event) {
		boolean result = false;

		try {
			synchronized (this) {
				UiComponent item;

				if ((item = getTopItem()) != null) {
					result = item.handleEvent(event);
				}
			}
		} catch (Throwable t) {
			Logger.logError("Screen.gestureAction", t);
		} finally {
			requestRepaint();
		}

		return result;
	}

	public final boolean isTouchScreen() {
		if (canvas != null && canvas.hasPointerEvents() && canvas.hasPointerMotionEvents()) {
			return true;
		}

		return false;
	}

	public final boolean hasGestureDetector() {
		if (gestureDetector != null) {
			return true;
		}

		return false;
	}

	/**
	 * Animator step called by run with the current elapsed time; it returns the ms until it wants
	 * the next call, or 0 to be removed. It handles the bubble timer, the shell transition, press
	 * timing and the flush of pressed components, each active part asking for 40 ms.
	 */
	@Override
	public final int transform(int time) {
		int delay = 0;

		Interpolator timer = messageTimer;

		if (timer.startTime == 0) {
			timer.startTime = time;
		}

		// While the bubble timer moves it repaints every 40 ms. The first step settled at 0 or 100
		// sets startValue to -1 so the settle is handled once; at 100 startTime is reset, so
		// display time counts from full appearance. Example: messageDelay 2000 after 500 ms shown
		// asks again in 1500 ms, then the timer is aimed back at 0.
		if (timer.advance(2, time)) {
			delay = 40;
			refreshAll();
		} else {
			if (timer.value == 0) {
				if (timer.startValue != -1) {
					timer.startValue = -1;

					refreshAll();
				}
			} else if (timer.value == 100) {
				if (timer.startValue != -1) {
					timer.startValue = -1;
					timer.startTime = time;

					refreshAll();
				}

				int diff = time - timer.startTime;

				if (diff >= messageDelay) {
					timer.setTarget(0);

					delay = 40;
				} else {
					delay = Math.max(40, messageDelay - diff);
				}
			}
		}

		// An active transition forces full repaints each step; when its timer ends transitionItem
		// is cleared, which also stops paintOverlays drawing a popped shell.
		if (transitionItem != null) {
			refreshAll();

			if (transitionTimer.startTime == 0) {
				transitionTimer.startTime = time;
			}

			if (transitionTimer.advance(2, time)) {
				delay = 40;
			} else {
				transitionItem = null;
			}
		}

		// During a press the hold highlight, type 6, is sent once after highlightDelay and marked
		// HOLDING. At longPressTime the press ends, and without a gesture detector startPress
		// dispatches it. With the defaults: highlight at 50 ms, long press at 600 ms.
		if (pointerDown) {
			int duration = getElapsedMillis() - pressStartTime;

			if (gestureState == 0 && duration > highlightDelay) {
				gestureState = Screen.GESTURE_HOLDING;

				pointerAction(6, pressStartX - contentBounds.x, pressStartY - contentBounds.y);

				lastHoldTime = getElapsedMillis();
			}

			if (duration >= longPressTime) {
				pointerDown = false;

				if (gestureDetector == null) {
					startPress(pressStartX - contentBounds.x, pressStartY - contentBounds.y);
				}
			}

			delay = 40;
		}

		// Pressed components are flushed once the press was cancelled, leaving pressStartTime 0,
		// and highlightTime has passed since the hold highlight.
		if (pressQueue.size > 0) {
			int duration = getElapsedMillis() - lastHoldTime;

			if (pressStartTime == 0 && duration > highlightTime) {
				flushHoldItems();
			}

			delay = 40;
		}

		return delay;
	}

	/**
	 * Dispatches type 5 with CAPTURING set; if no -9 action was queued during the dispatch the
	 * press is committed at once, otherwise processAndPaint commits it after asking the listener.
	 */
	private void startPress(int x, int y) {
		gestureState = Screen.GESTURE_CAPTURING;

		pointerAction(5, x, y);

		if ((gestureState & Screen.GESTURE_TENTATIVE) == 0) {
			gestureState |= Screen.GESTURE_COMMITTED;
		}
	}

	/**
	 * Moves pressed components into paintQueue, keeping only those that have focus or that their
	 * shell's command strip does not map to a soft key, then clears the queue, requests a paint
	 * and resets lastHoldTime.
	 */
	private synchronized void flushHoldItems() {
		for (int i = 0, n = pressQueue.size; i < n; i++) {
			UiComponent component = (UiComponent)pressQueue.get(i);
			Shell cmp = component.getScreen();

			if (component.isFocusOwner() || (cmp != null && cmp.getCommandStrip().softKeyCodeOf(component) < 0)) {
				paintQueue.add(component);
			}
		}

		pressQueue.clear();

		requestRepaint();

		lastHoldTime = 0;
	}

	public final synchronized boolean hasAnimator(IntTransform animator) {
		return animators.contains(animator);
	}

	/**
	 * Adds the animator once and wakes the loop; wakeFlag makes run process animators even when
	 * notify came before it started waiting.
	 */
	public final synchronized void addAnimator(IntTransform r) {
		if (!animators.contains(r)) {
			animators.add(r);
		}

		notify();

		wakeFlag = true;
	}

	/**
	 * True only on the thread onStart created and while the suite state is at least 4; onFinish
	 * clearing thread ends the loop.
	 */
	private boolean isRunning() {
		boolean matchingThread = (Thread.currentThread() == thread);
		boolean live = (Suite.instance.state >= 4);

		return (matchingThread && live);
	}

	/**
	 * Animation loop: it waits until woken or delay ms pass, 1 ms with showFps, then calls each
	 * animator's transform with one shared timestamp and takes the smallest positive result as the
	 * next delay, minus the time spent but at least 5 ms. After each pass it repaints the canvas
	 * synchronously. Finished animators are nulled in place so indexes stay valid, and removed at
	 * the start of the next pass.
	 */
	@Override
	public void run() {
		try {
			int defaultDelay = 10000;
			int delay = defaultDelay;

			while (isRunning()) {
				Thread.yield();

				synchronized (this) {
					for (int i = animators.size - 1; i >= 0; i--) {
						if (animators.get(i) == null) {
							animators.removeAt(i);
						}
					}

					if (!wakeFlag) {
						try {
							wait((showFps) ? 1 : delay);
						} catch (InterruptedException e) {
						}

						if (showFps) {
							refreshAll();
						} else if (animators.size == 0) {
							delay = defaultDelay;
							continue;
						}
					}

					wakeFlag = false;
				}

				Thread.yield();

				int time = getElapsedMillis();
				delay = defaultDelay;

				synchronized (this) {
					for (int i = 0; i < animators.size; i++) {
						if (!isRunning()) {
							return;
						}

						IntTransform animator = (IntTransform)animators.get(i);
						int result = 0;

						try {
							if ((result = animator.transform(time)) == 0) {
								animators.set(i, null);
							} else if (result < delay) {
								delay = result;
							}
						} catch (Throwable t) {
							Logger.logError("animate", t);
						}
					}
				}

				Canvas canvas;
				if ((canvas = this.canvas) != null) {
					canvas.repaint();
					canvas.serviceRepaints();
				}

				if ((delay = (delay - (getElapsedMillis() - time))) < 5) {
					delay = 5;
				}
			}
		} catch (Throwable t) {
			Logger.logError("Screen.run", t);
		}
	}

	/**
	 * Clamps alpha to 0 to 1 and sets an ARGB color through DirectUtils; alpha 0.5 gives alpha
	 * byte 127.
	 */
	public static void setAlphaColor(Graphics g, int rgb, float alpha) {
		if (alpha < 0) {
			alpha = 0;
		} else if (alpha > 1) {
			alpha = 1;
		}

		DirectUtils.getDirectGraphics(g).setARGBColor((((int)(0xff * alpha)) << 24) | rgb);
	}

	/**
	 * rgb is passed as a full ARGB value, so its top byte is the alpha.
	 */
	public static void setColor(Graphics g, int rgb) {
		DirectUtils.getDirectGraphics(g).setARGBColor(rgb);
	}

	/**
	 * True when getVisibility does not say HIDDEN and the component's bounds, shifted through its
	 * ScrollPane ancestors, overlap the canvas rectangle.
	 */
	public final boolean isVisibleInScreen(UiComponent item) {
		if (getVisibility(item) == Screen.VISIBILITY_HIDDEN) {
			return false;
		}

		Rect bounds = getAbsoluteBounds(item);

		return bounds.intersects(screenBounds.x, screenBounds.y, screenBounds.width, screenBounds.height);
	}

	/**
	 * Returns a new Rect; for each ScrollPane ancestor it adds the pane's position and insets and
	 * subtracts its getMinWidth and getMinHeight, while other ancestors add nothing.
	 */
	public static Rect getAbsoluteBounds(UiComponent item) {
		Rect r = item.bounds;
		Rect bounds = new Rect(r.x, r.y, r.width, r.height);

		UiComponent parent = item;
		while (parent != null) {
			if ((parent = parent.parent) instanceof ScrollPane) {
				ScrollPane control = (ScrollPane)parent;

				Insets insets = control.getInsets();

				bounds.x += control.bounds.x + insets.left - control.getMinWidth();
				bounds.y += control.bounds.y + insets.top - control.getMinHeight();
			}
		}

		return bounds;
	}

	/**
	 * True when the component cache is enabled and the component, or an ancestor that is not a
	 * ScrollPane, has flag 0x800.
	 */
	public static boolean hasClipNode(UiComponent child) {
		if (componentCacheEnabled && child != null) {
			for (UiComponent node = child; node != null; node = node.parent) {
				if (!(node instanceof ScrollPane) && (node.flags & 0x800) != 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Without force and with the text cache on, the string is rendered once into an image keyed by
	 * text, font and color, and later calls draw that image. Otherwise it draws directly, skipping
	 * the call when the clip is empty. Null or empty text draws nothing.
	 */
	public static void drawText(Graphics g, String text, Font font, int color, int x, int y, int anchor, boolean force) {
		if (text == null || text.length() == 0) {
			return;
		}

		if (!force && textCacheEnabled && textCache != null) {
			TextFragment token = new TextFragment(text, font, color);

			Image image = (Image)textCache.get(token);

			if (image == null) {
				image = DirectUtils.createImage(token.font.stringWidth(token.text), token.font.getHeight(), 0);

				Graphics g2 = image.getGraphics();

				g2.setFont(token.font);

				Screen.setColor(g2, token.flags);
				g2.drawString(Logger.wrapBidi(token.text), 0, 0, Graphics.LEFT | Graphics.TOP);

				textCache.put(token, image);
			}

			g.drawImage(image, x, y, anchor);
		} else {
			if (g.getClipHeight() > 0 && g.getClipWidth() > 0) {
				g.drawString(Logger.wrapBidi(text), x, y, anchor);
			}
		}
	}

	/**
	 * These cache helpers return null or do nothing while the component cache is disabled.
	 */
	public static Image getCachedImage(Object key) {
		if (componentCache != null) {
			return (Image)componentCache.get(key);
		}

		return null;
	}

	public static void cacheImage(Object key, Image image) {
		if (componentCache != null) {
			componentCache.put(key, image);
		}
	}

	public static void evictCachedImage(Object key) {
		if (componentCache != null) {
			componentCache.remove(key);
		}
	}

	public static boolean isComponentCacheEnabled() {
		return componentCacheEnabled;
	}

	/**
	 * Draws text cut to fit size pixels with "..." appended, placed by anchor in a size by height
	 * box, and returns info as a memo: the font, size, number of characters kept in height, and
	 * drawn width in descent. A later call with the same font and size reuses those figures
	 * instead of measuring again.
	 */
	public static FontInfo drawTruncatedText(Graphics g, String text, FontInfo info, int size, int height, int anchor, int x,
			int y, boolean force) {
		if (text == null) {
			return info;
		}

		Font font = g.getFont();

		int len = text.length();
		if (len == 0) {
			return info;
		}

		int best;
		int width;

		if (info == null || (info.ascent > 0 && size != info.ascent) || font != info.font || (info.ascent == 0 && info.descent > size)) {
			int defaultStep;
			if ((defaultStep = font.charWidth('a')) <= 0) {
				defaultStep = 1;
			}

			int start = len;
			int found = -1;
			int delta = 0;
			int cursor = start;

			// The first guess removes overflow divided by the width of 'a', plus 3, characters;
			// text 100 px wide in 60 px with 'a' at 5 px drops 11. Then it steps down while too
			// wide, by the overflow estimate or half the gap to the last fitting length, and up
			// while it fits with room after a large step. It ends on a fitting length or at zero
			// characters.
			if ((width = font.stringWidth(text)) > size) {
				delta = (width - size) / defaultStep + 3;

				if (delta > 1) {
					cursor -= delta;

					if (cursor < 0) {
						cursor = 0;
					}
				} else {
					cursor--;
				}

				do {
					width = font.stringWidth(text.substring(0, cursor) + "...");

					if (width > size) {
						if (cursor > 0) {
							start = cursor;

							if (found == -1) {
								delta = (width - size) / defaultStep;
							} else {
								delta = (start - found) / 2;
							}

							if (delta > 1) {
								cursor -= delta;

								if (cursor < 0) {
									cursor = 0;
								}
							} else {
								cursor--;
							}
							continue;
						}
					} else {
						found = cursor;

						if (delta > 1 && width < size - 1 && cursor < len) {
							int step = (start - found) / 2;

							if (step > 1) {
								cursor += step;

								if (cursor > len) {
									cursor = len;
								}
							} else {
								cursor++;
							}
							continue;
						}
					}

					break;
				} while (true);

				best = cursor;
			} else {
				best = len;
			}
		} else {
			best = info.height;
			width = info.descent;
		}

		// Alignment uses the drawn width horizontally and the font height plus Logger.layoutMode
		// vertically.
		x += alignHorizontal(anchor, size, width);
		y += alignVertical(anchor, height, font.getHeight()) + Logger.layoutMode;

		String substring = text;
		if (best < len) {
			substring = text.substring(0, best) + "...";
		}

		drawText(g, substring, font, g.getColor(), x, y, Graphics.LEFT | Graphics.TOP, force);

		if (info == null) {
			info = new FontInfo();
		}

		info.font = font;
		info.ascent = size;
		info.height = best;
		info.descent = width;

		return info;
	}

	/**
	 * Offset of a child within a parent span for the horizontal anchor bits: half the free space
	 * for HCENTER, all of it for RIGHT, none otherwise. Example: parent 100, child 30 and HCENTER
	 * give 35.
	 */
	public static int alignHorizontal(int anchor, int parent, int child) {
		switch (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) {
		case Graphics.HCENTER:
			return (parent - child) / 2;
		case Graphics.RIGHT:
			return parent - child;
		default:
			break;
		}

		return 0;
	}

	/**
	 * Vertical counterpart; parent 50, child 20 and BOTTOM give 30.
	 */
	public static int alignVertical(int anchor, int parent, int child) {
		switch (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
		case Graphics.VCENTER:
			return (parent - child) / 2;
		case Graphics.BOTTOM:
			return parent - child;
		default:
			break;
		}

		return 0;
	}

	/**
	 * Negative sizes are percentages of fullSize, so -50 of 240 gives 120; zero and positive sizes
	 * pass through.
	 */
	public static int resolveSize(int size, int fullSize) {
		if (size < 0) {
			return (-size * fullSize) / 100;
		}

		return size;
	}

	/**
	 * Sums signed terms such as "10px+50%-1.5em" in fixed point with three decimals: px is pixels,
	 * % a share of fullSize, es, em and el multiples of the small, medium and large font height,
	 * sp a percentage of getScale. A term without a recognized unit, such as a bare number, or
	 * with a stray character counts as 0; null gives 0. Example with fullSize 200: "50%-4px" gives
	 * 100 minus 4, so 96.
	 */
	public static int parseDimension(int fullSize, String input) {
		if (input == null) {
			return 0;
		}

		int sum = 0;
		int sign = 1;
		int result = 0;

		int index = 0;
		int length = input.length();

		while (index < length) {
			int start = index;
			int end = length;

			int s = 1;
			char c;

			while (index < length) {
				if ((c = input.charAt(index++)) == '-') {
					s = -1;
					end = index - 1;
					break;
				} else if (c == '+') {
					s = 1;
					end = index - 1;
					break;
				}
			}

			result = 0;

			item: {
				end--;

				if (end - start > 0) {
					// unit: 1 = px, 2 = %, 3 = es, 4 = em, 5 = el, 6 = sp
					int multiplier = 0;

					char unit1 = input.charAt(end - 1);
					char unit2 = input.charAt(end);

					if (unit2 == '%') {
						multiplier = 2;
						end--;
					} else if (unit1 == 'p' && unit2 == 'x') {
						multiplier = 1;
						end -= 2;
					} else if (unit1 == 'e') {
						if (unit2 == 'm') {
							multiplier = 4;
							end -= 2;
						} else if (unit2 == 's') {
							multiplier = 3;
							end -= 2;
						} else if (unit2 == 'l') {
							multiplier = 5;
							end -= 2;
						} else {
							break item;
						}
					} else if (unit1 == 's' && unit2 == 'p') {
						multiplier = 6;
						end -= 2;
					} else {
						break item;
					}

					int offset = 0;
					int unit = end;
					int digit = 1;

					int decimals = 0;

					while (end >= start) {
						c = input.charAt(end--);

						if ('0' <= c && c <= '9') {
							offset += digit * (c - '0');
							digit *= 10;
						} else if (c == '.') {
							// Digits are read right to left, so on reaching '.' decimals becomes
							// the number of digits already read, and the switch below rescales the
							// value to exactly three decimals.
							decimals = unit - end - 1;
						} else {
							break item;
						}
					}

					switch (decimals) {
					case 0:
						offset *= 1000;
						break;
					case 1:
						offset *= 100;
						break;
					case 2:
						offset *= 10;
						break;
					case 3:
						break;
					default:
						while (decimals > 3) {
							offset /= 10;
							decimals--;
						}
						break;
					}

					switch (multiplier) {
					case 1:
						result = offset / 1000;
						break;
					case 2:
						result = (offset * fullSize) / 100000;
						break;
					case 3:
						result = (offset * smallFontHeight) / 1000;
						break;
					case 4:
						result = (offset * mediumFontHeight) / 1000;
						break;
					case 5:
						result = (offset * largeFontHeight) / 1000;
						break;
					case 6:
						result = (offset * Screen.getScale()) / 100000;
						break;
					}
				}
			}

			sum += sign * result;
			sign = s;
		}

		return sum;
	}

	/**
	 * Paints root clipped to its size, then restores the caller's translation and clip. Without a
	 * controller it paints fully. With one it acts only when root is the next node on the
	 * partial-repaint path: it moves paintingItem one level toward paintingNode and paints root
	 * with the controller, or without it once depth reaches 0 at the dirty node. It returns
	 * whether it painted, and a returned style with an action gets dispatchPaint.
	 */
	public static boolean paintTree(Graphics g, Screen controller, UiComponent root) {
		if (root == null) {
			return false;
		}

		boolean painted = false;

		int x = g.getTranslateX();
		int y = g.getTranslateY();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		Style resources = null;

		g.clipRect(0, 0, root.getWidth(), root.getHeight());

		if (controller != null) {
			if (controller.paintingItem == root) {
				controller.depth--;

				UiComponent current = controller.paintingNode;

				int depth = controller.depth;
				while (current != null) {
					depth--;

					if (depth == 0) {
						controller.paintingItem = current;
						break;
					}

					current = current.parent;
				}

				if (current == null) {
					controller.paintingItem = null;
				}

				if (controller.depth == 0) {
					resources = root.paint(g, null);
				} else {
					resources = root.paint(g, controller);
				}

				painted = true;
			}
		} else {
			resources = root.paint(g, null);
			painted = true;
		}

		if (resources != null && resources.action != null) {
			g.translate(x - g.getTranslateX(), y - g.getTranslateY());
			g.setClip(clipX, clipY, clipWidth, clipHeight);

			resources.dispatchPaint(root, resources, g, root.getWidth(), root.getHeight());
		}

		g.translate(x - g.getTranslateX(), y - g.getTranslateY());
		g.setClip(clipX, clipY, clipWidth, clipHeight);

		return painted;
	}

	/**
	 * Prints the component tree to standard output, one line per node.
	 */
	public static void dumpTree(UiComponent root) {
		dumpNode("", true, root);
	}

	/**
	 * Preferred sizes fall back to the style's when the node's own is 0. Letters are added for
	 * isFocusable, isShowing, isAccessible, isSelectable and flag 0x800 on a non-ScrollPane; the
	 * last child gets a blank indent so the tree lines stop there.
	 */
	private static void dumpNode(String indent, boolean last, UiComponent node) {
		if (node == null) {
			return;
		}

		StringBuffer text = new StringBuffer();

		text.append(indent);
		text.append("\\_ ");
		text.append(node);
		text.append(" [");
		text.append(node.style.name);
		text.append("] [pw=");

		if (node.prefWidth != 0) {
			text.append(node.prefWidth);
		} else {
			text.append(node.style.preferredWidth);
		}

		text.append(", ph=");

		if (node.prefHeight != 0) {
			text.append(node.prefHeight);
		} else {
			text.append(node.style.preferredHeight);
		}

		text.append("]=>");
		text.append(node.bounds);
		text.append(" [");
		if (node.isFocusable()) {
			text.append("V");
		}
		if (node.isShowing()) {
			text.append("F");
		}
		if (node.isAccessible()) {
			text.append("W");
		}
		if (node.isSelectable()) {
			text.append("L");
		}
		if ((node.flags & 0x800) != 0 && !(node instanceof ScrollPane)) {
			text.append("B");
		}
		text.append("] [");
		switch (node.style.flags & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) {
		case Graphics.HCENTER:
			text.append("HCENTER");
			break;
		case Graphics.RIGHT:
			text.append("RIGHT");
			break;
		default:
			text.append("LEFT");
			break;
		}

		switch (node.style.flags & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
		case Graphics.VCENTER:
			text.append(" VCENTER");
			break;
		case Graphics.BOTTOM:
			text.append(" BOTTOM");
			break;
		default:
			text.append(" TOP");
			break;
		}
		text.append(']');

		System.out.println(text.toString());

		String subIndent;

		if (last) {
			subIndent = indent + "   ";
		} else {
			subIndent = indent + "|  ";
		}

		int size = node.getChildCount();
		for (int i = 0; i < size; i++) {
			dumpNode(subIndent, i + 1 == size, node.getChild(i));
		}
	}

	/**
	 * Starts tracking a press at canvas coordinates: a leftover highlight from the previous press
	 * is flushed first, then the hit component and top shell are recorded and this object is
	 * registered so transform times the highlight and long press.
	 */
	private void beginPress(int targetX, int targetY) {
		if (lastHoldTime > 0 && pressQueue.size > 0) {
			flushHoldItems();
		}

		pressStartTime = getElapsedMillis();
		pressStartX = targetX;
		pressStartY = targetY;
		pressNode = findNodeAt(targetX, targetY);
		pressItem = getTopItem();
		pointerDown = true;
		gestureState = 0;
		lastHoldTime = 0;

		addAnimator(this);
	}

	/**
	 * Converts canvas to content coordinates and asks the top shell for the component there; null
	 * when the stack is empty.
	 */
	private UiComponent findNodeAt(int x, int y) {
		synchronized (this) {
			UiComponent screen;

			if ((screen = getTopItem()) != null) {
				return screen.findComponentAt(x - contentBounds.x, y - contentBounds.y);
			}

			return null;
		}
	}

	/**
	 * Stops press timing; pressStartTime 0 is also the condition that lets transform flush pressed
	 * components.
	 */
	public final void cancelPress() {
		pointerDown = false;
		pressStartTime = 0;
		pressNode = null;
		pressItem = null;
	}

	/**
	 * Stores each event in content coordinates and forwards it, then checks for a tap: a type 2
	 * right after a type 1, with a press tracked, lasting tapTime to under longPressTime and
	 * moving at most tapPos, is also sent as type 4. Type 3 only updates the stored point after
	 * moving more than tapPos. With gestureState exactly CAPTURING the duration check passes, and
	 * with a gesture detector only that state allows the tap. Example: a release after 300 ms, 10
	 * px away, sends 4.
	 */
	static void handlePointerEvent(Screen controller, int eventType, int x, int y) {
		x -= contentBounds.x;
		y -= contentBounds.y;

		int previousX = controller.pressX;
		int previousY = controller.pressY;
		int previousKind = controller.pressKind;
		int previousTime = controller.pressTime;

		if (eventType == 3) {
			if (Math.abs(controller.pressX - x) > Screen.tapPos || Math.abs(controller.pressY - y) > Screen.tapPos) {
				controller.pressX = x;
				controller.pressY = y;
				controller.pressTime = getElapsedMillis();
			}
		} else {
			controller.pressX = x;
			controller.pressY = y;
			controller.pressKind = eventType;
			controller.pressTime = getElapsedMillis();
		}

		try {
			controller.pointerAction(eventType, x, y);

			if (eventType == 2 && previousKind == 1 && controller.pressStartTime != 0) {
				int elapsed;
				if (controller.gestureState == Screen.GESTURE_CAPTURING) {
					elapsed = Screen.tapTime;
				} else {
					elapsed = Math.abs(controller.pressTime - previousTime);
				}

				if (elapsed >= Screen.tapTime && elapsed < Screen.longPressTime) {
					if (Math.abs(previousX - x) <= Screen.tapPos && Math.abs(previousY - y) <= Screen.tapPos) {
						if (controller.gestureDetector == null || controller.gestureState == Screen.GESTURE_CAPTURING) {
							controller.pointerAction(4, x, y);
						}
					}
				}
			}
		} catch (Throwable t) {
			Logger.logError("pointerAction", t);
		}
	}

	/**
	 * If the top shell changed since the press began, the press is cancelled. A point within 5 px
	 * of the screen edge or over another component restarts the press there, and with
	 * highlightDelay under 40 ms the hold highlight is sent at once instead of on a later
	 * transform step.
	 */
	static void handleHold(Screen controller, int x, int y) {
		if (controller.pressItem != controller.getTopItem()) {
			controller.cancelPress();
		} else if (x < 5 || y < 5 || (screenBounds.width - x) < 5 || (screenBounds.height - y) < 5
				|| (controller.pressNode != controller.findNodeAt(x, y))) {
			controller.cancelPress();
			controller.beginPress(x, y);

			if (Screen.highlightDelay < 40) {
				controller.gestureState = Screen.GESTURE_HOLDING;

				controller.pointerAction(6, controller.pressStartX - contentBounds.x,
						controller.pressStartY - contentBounds.y);

				controller.lastHoldTime = getElapsedMillis();
			}
		}
	}

	/**
	 * Static bridges that let other classes in the package reach the private press state and
	 * actions of a given Screen.
	 */
	static void pressAt(Screen controller, int x, int y) {
		controller.beginPress(x, y);
	}

	static void pointerActionStatic(Screen controller, int eventType, int x, int y) {
		controller.pointerAction(eventType, x, y);
	}

	static int getHighlightDelay() {
		return Screen.highlightDelay;
	}

	static int markHolding(Screen controller, int state) {
		controller.gestureState = Screen.GESTURE_HOLDING;
		return Screen.GESTURE_HOLDING;
	}

	static int getPressStartX(Screen controller) {
		return controller.pressStartX;
	}

	static Rect getContentRect() {
		return contentBounds;
	}

	static int getPressStartY(Screen controller) {
		return controller.pressStartY;
	}

	static int setLastHoldTime(Screen controller, int value) {
		controller.lastHoldTime = value;
		return value;
	}

	static boolean gestureActionStatic(Screen controller, GestureData event) {
		return controller.gestureAction(event);
	}

	static void startPressStatic(Screen controller, int x, int y) {
		controller.startPress(x, y);
	}

}
