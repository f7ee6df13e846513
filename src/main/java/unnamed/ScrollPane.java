/*
 * Scrolls a single child inside the pane's padded view using two Interpolator offsets. Keys and
 * programmatic calls retarget an offset through scrollToX or scrollToY and register the pane as an
 * animator. Pointer drags and gesture events set the offsets directly, and a release or flick
 * leaves a velocity that transform applies and decays on each tick, after which clampPosition
 * pulls any overscroll back inside the content. Offset changes are reported through notifyMoved,
 * and pointer events and hit tests are passed to the child in content coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollPane extends UiComponent implements IntTransform
{
    /**
     * Percentage of the view moved per key step; 0 makes scrollToX, scrollToY and key scrolling do
     * nothing.
     */
    private int stepPercent;
    /**
     * Percentage of the view size that drags and flicks may go past each content edge before
     * clampPosition pulls back.
     */
    private int overscrollX;
    private int overscrollY;
    private int contentWidth;
    private int contentHeight;
    private Interpolator offsetX;
    private Interpolator offsetY;
    /**
     * Offsets last reported by notifyMoved; -1 ensures the first real position counts as a move.
     */
    private int lastX;
    private int lastY;

    /**
     * Pointer position at the previous press or drag event; pressX and pressY keep the press point
     * for tap detection.
     */
    private int dragX;
    private int dragY;
    private int pressX;
    private int pressY;

    /**
     * Current scroll speed in pixels per second, while flickX and flickY keep the speed at
     * release, which sets the rate of decay.
     */
    private int velocityX;
    private int velocityY;
    private int flickX;
    private int flickY;
    private long flickTime;
    private long lastEventTime;
    /**
     * Set when a flick starts, or on press if the pane was already animating; pointer types other
     * than press, release and drag are then swallowed when eatEvents is on.
     */
    private boolean flicking;

    private UiComponent child;
    private boolean dragging;
    private boolean disabled;

    /**
     * Friction in milliseconds: a flick loses its whole starting speed after this much elapsed
     * time in total, for example 600 px/s drops by 12 px/s per 40 ms tick.
     */
    private static int frictionFactor = 2000;
    /**
     * Longest gap in ms between the last drag event and the release that still starts a flick.
     */
    private static int flickTimeLimit = 200;
    private static int maxVelocity = 600;
    /**
     * A drag step shorter than this on both axes resets the velocity to zero.
     */
    private static int flickMinDistance = 5;
    private static boolean eatEvents = true;

    /**
     * Shared by all panes, so idle panes call System.gc at most once per 2000 ms.
     */
    private static long lastGcTime = 0;

    /**
     * Each setting keeps its current value when the key is absent, since that value is passed as
     * the default.
     */
    public static void loadSettings(Value settings)
    {
        frictionFactor = MiscUtils.getIntOrDefault(settings, "scroll_friction",  frictionFactor);
        flickTimeLimit = MiscUtils.getIntOrDefault(settings, "scroll_limit",     flickTimeLimit);
        maxVelocity =    MiscUtils.getIntOrDefault(settings, "scroll_velocity",  maxVelocity);
        flickMinDistance = MiscUtils.getIntOrDefault(settings, "scroll_flick_limit", flickMinDistance);
        eatEvents =      MiscUtils.getBooleanOrDefault(settings, "scroll_eat",        eatEvents);
    }

    /**
     * Appends under the same keys that loadSettings reads, so saved settings load back unchanged.
     */
    public static void saveSettings(Value settings)
    {
        settings.append(Value.pairWith("scroll_friction", Value.fromInt(frictionFactor)));
        settings.append(Value.pairWith("scroll_limit", Value.fromInt(flickTimeLimit)));
        settings.append(Value.pairWith("scroll_velocity", Value.fromInt(maxVelocity)));
        settings.append(Value.pairWith("scroll_flick_limit", Value.fromInt(flickMinDistance)));
        settings.append(Value.pairWith("scroll_eat", Value.fromBoolean(eatEvents)));
    }

    public ScrollPane(Style style, UiComponent child)
    {
        this(style, child, -100, -100);
    }

    public ScrollPane(Style style, UiComponent child, int dragX, int dragY)
    {
        super(style, dragX, dragY);

        stepPercent = 50;
        overscrollX = overscrollY = 0;
        offsetX = new Interpolator(300);
        offsetY = new Interpolator(300);
        // -1 makes the first notifyMoved report a move even at offset 0.
        lastX = lastY = -1;
        setChild(0, child);
    }

    protected final String getTypeName() { return "Scrollable"; }

    /**
     * A negative step is stored as 0, which disables scrolling by key and by scrollToX or
     * scrollToY.
     */
    public final void setMaxStep(int maxStepPercent)
    {
        if (maxStepPercent < 0) maxStepPercent = 0;
        stepPercent = maxStepPercent;
    }

    /**
     * A negative argument leaves that axis unchanged.
     */
    public final void setOverscroll(int overscrollX, int overscrollY)
    {
        if (overscrollX >= 0) this.overscrollX = overscrollX;
        if (overscrollY >= 0) this.overscrollY = overscrollY;
    }

    /**
     * Fills nine slots, so the array must hold at least nine elements; the result is always true.
     */
    public final boolean handleInputArray(int[] array)
    {
        array[0] = offsetX.value;
        array[1] = getViewWidth();
        array[2] = contentWidth;

        array[3] = offsetY.value;
        array[4] = getViewHeight();
        array[5] = contentHeight;

        array[6] = flags;
        array[7] = bounds.x;
        array[8] = bounds.y;
        return true;
    }

    public final int getScrollWidth() { return contentWidth; }
    public final int getContentHeight() { return contentHeight; }

    public final int getViewWidth() { return getWidth() - style.getHorizontalSpace(); }
    public final int getViewHeight() { return getHeight() - style.getVerticalSpace(); }
    /**
     * These return the current animated offsets, not sizes.
     */
    public final int getMinWidth() { return offsetX.value; }
    public final int getMinHeight() { return offsetY.value; }

    public final int getTargetX() { return offsetX.targetValue; }
    public final int getTargetY() { return offsetY.targetValue; }

    /**
     * Tests against the target viewport, so an area the pane is animating toward already counts as
     * visible.
     */
    public final boolean isVisibleIn(Rect rect)
    {
        return rect.intersects(offsetX.targetValue, offsetY.targetValue, getViewWidth(), getViewHeight());
    }

    /**
     * Allowed range is -overscroll to max(content, view) + overscroll - view: view 100, content
     * 300 and overscrollY 20 give -20..220, while content shorter than the view gives -20..20.
     */
    private int clampY(int y)
    {
        int height = getViewHeight();
        int overscroll = height * overscrollY / 100;
        if (y + height > Math.max(contentHeight, height) + overscroll)
            y = Math.max(contentHeight, height) + overscroll - height;
        if (y < -overscroll)
            y = -overscroll;
        return y;
    }

    private int clampX(int x)
    {
        int width = getViewWidth();
        int overscroll = width * overscrollX / 100;
        if (x + width > Math.max(contentWidth, width) + overscroll)
            x = Math.max(contentWidth, width) + overscroll - width;
        if (x < -overscroll)
            x = -overscroll;
        return x;
    }

    /**
     * Expects a non-negative maxValue.
     */
    private static int clampSymmetric(int value, int maxValue)
    {
        if (value < -maxValue)
            value = -maxValue;
        else if (value > maxValue)
            value = maxValue;
        return value;
    }

    /**
     * Cancels any flick velocity, then animates only when the clamped target differs; true means a
     * scroll began.
     */
    public final boolean scrollToY(int y)
    {
        if (stepPercent > 0) 
        {
            velocityY = velocityX = 0;
            y = clampY(y); 
            if (offsetY.targetValue != y)
            {
                offsetY.retarget(y);
                notifyMoved();
                Screen.getInstance().addAnimator(this);
                return true;
            }
        }
        return false;
    }

    /**
     * Fires only when an offset really changed since the last report, then cancels the pending
     * press and queues item action -8.
     */
    private void notifyMoved()
    {
        int x = offsetX.value;
        int y = offsetY.value;
        if (lastX != x || lastY != y) 
        {
            lastX = x;
            lastY = y;
            Screen.getInstance().cancelPress();
            Screen.getInstance().queueItemAction(this, -8);
        }
    }

    public final boolean scrollToX(int x)
    {
        if (stepPercent > 0) 
        {
            velocityY = velocityX = 0;
            x = clampX(x); 
            if (offsetX.targetValue != x)
            {
                offsetX.retarget(x);
                notifyMoved();
                Screen.getInstance().addAnimator(this);
                return true;
            }
        }
        return false;
    }

    /**
     * When x is 1 or 6, the codes handleKey uses for vertical steps, the margin is allowed only on
     * the vertical axis, otherwise only on the horizontal one.
     */
    protected final void onPaintChanged(int x, int y, int height, int total, int width)
    {
        if (stepPercent > 0)
        {
            boolean vertical = (x == 1 || x == 6);
            scrollToVisible(true,  vertical, width, height);
            scrollToVisible(false, !vertical, y, total);
        }
    }

    /**
     * y and height are the start and end of a range in content coordinates. A range longer than
     * the view scrolls only when neither end is visible, aligning its end or start with the view.
     * A shorter range is brought fully into view with a margin of a quarter view when
     * allowTwoLines is false: view 100, range 250..280 and position 0 give margin 25 and scroll to
     * 205.
     */
    private boolean scrollToVisible(boolean horizontal, boolean allowTwoLines, int y, int height)
    {
        int viewSize = horizontal ? getViewWidth() : getViewHeight();
        int expandLine = !allowTwoLines && (height - y) < viewSize? viewSize / 4 : 0;
        int scrollPos = horizontal ? offsetX.value : offsetY.value;
        int scrollEnd = scrollPos + viewSize;
        if (height - y - expandLine > viewSize)
        {
            if (scrollPos <= y && y < scrollEnd)
                return false;
            if (scrollPos <= height && height < scrollEnd)
                return false;
            else 
            if (height < scrollPos) 
                return horizontal ? scrollToX(height - viewSize) : scrollToY(height - viewSize);
            else 
            if (y >= scrollEnd)
                return horizontal ? scrollToX(y) : scrollToY(y);
        } 
        else if (y - expandLine < scrollPos)
            return horizontal ? scrollToX(y - expandLine) : scrollToY(y - expandLine);
        else if (height + expandLine >= scrollEnd)
            return horizontal ? scrollToX(height - viewSize + expandLine) : scrollToY(height - viewSize + expandLine);
        return false;
    }

    /**
     * Exactly one child slot; the index is ignored.
     */
    public final int getChildCount()
    {
        return 1;
    }

    public final UiComponent getChild(int index)
    {
        return child;
    }

    /**
     * The old child is detached and the new one taken even if another parent still refers to it,
     * which is only logged.
     */
    public final void setChild(int index, UiComponent child)
    {
        if (this.child != null) {
            this.child.parent = null;
            this.child.deactivate(true);
        }
        if (child != null) {
            if (child.parent != null && child.parent != this)
                Logger.logLine("Component " + child + " already belongs to parent " + child.parent);
            child.parent = this;
            child.deactivate(true);
        }
        this.child = child;
    }

    protected final int getContentWidth()
    {
        if (child != null)
            return child.getPreferredWidth();
        return 0;
    }

    protected final int getContentHeight(int w)
    {
        if (child != null)
            return child.getHeightFor(w);
        return 0;
    }

    /**
     * A FlowContainer child is laid out at the available size unless it declares its own width or
     * height, and the content size is read back from its bounds. Other children are sized through
     * resolveSize first. Targets are then clamped to 0..content minus the given size, with no
     * overscroll, and applied at once. lastX and lastY are reset so a relayout reports no move.
     * The result is the previous contentHeight when there is no child.
     */
    public final int computeExtent(int x, int y, int width, int height)
    {
        UiComponent child = this.child;
        if (child != null)
        {
            if (child instanceof FlowContainer) {
                int layoutWidth = width;
                int layoutHeight = height;
                if (child.hasWidth())
                    layoutWidth = Screen.resolveSize(child.getPreferredWidth(), width);
                if (child.hasHeight())
                    layoutHeight = Screen.resolveSize(child.getHeightFor(0), height);
                child.layout(0, 0, layoutWidth, layoutHeight);
                contentWidth = child.bounds.width;
                contentHeight = child.bounds.height;
            } else {
                contentWidth = Screen.resolveSize(child.getPreferredWidth(), width);
                contentHeight = Screen.resolveSize(child.getHeightFor(contentWidth), height);
                child.layout(0, 0, contentWidth, contentHeight);
            }
            int targetX = offsetX.targetValue;
            if (targetX + width > contentWidth) targetX = contentWidth - width;
            if (targetX < 0) targetX = 0;
            int targetY = offsetY.targetValue;
            if (targetY + height > contentHeight) targetY = contentHeight - height;
            if (targetY < 0) targetY = 0;
            offsetX.setValue(targetX);
            offsetY.setValue(targetY);

            lastX = offsetX.value;
            lastY = offsetY.value;
        }
        return contentHeight;
    }

    protected final void paintContent(Graphics gc, Screen owner, Style style, int clipX, int clipY)
    {
        // Shifting the origin by the negative offsets lets the child paint in content coordinates;
        // the second translate restores the origin for later painting.
        gc.translate(-offsetX.value, -offsetY.value);
        if (child != null)
            Screen.paintTree(gc, owner, child);
        gc.translate(offsetX.value, offsetY.value);
    }

    /**
     * Codes 2 and 5 step the x offset down and up, 1 and 6 the y offset, each by stepPercent of
     * the view (view 200 at 50% moves 100 pixels). At an edge the result is false, so the key is
     * left to other handlers.
     */
    public final boolean handleKey(int keyCode)
    {
        switch (keyCode)
        {
            case 2:
            {
                int currentX = offsetX.targetValue;
                if (currentX > 0)
                    return scrollToX(currentX - getViewWidth() * stepPercent / 100);
                break;
            }
            case 5:
            {
                int currentX = offsetX.targetValue;
                int viewWidth = getViewWidth();
                if ((currentX + viewWidth) < contentWidth)
                    return scrollToX(currentX + viewWidth * stepPercent / 100);
                break;
            }
            case 1:
            {
                int currentY = offsetY.targetValue;
                if (currentY > 0)
                    return scrollToY(currentY - getViewHeight() * stepPercent / 100);
                break;
            }
            case 6:
            {
                int currentY = offsetY.targetValue;
                int viewHeight = getViewHeight();
                if ((currentY + viewHeight) < contentHeight)
                    return scrollToY(currentY + viewHeight * stepPercent / 100);
                break;
            }
        }
        return false;
    }

    /**
     * A nonzero input never yields 0: 10 * 40 / 1000 rounds to 0 but returns 1, so slow flicks
     * still move and decay still reaches zero.
     */
    private static int scaleFraction(int baseValue, int numerator, int denom)
    {
        int result = baseValue * numerator / denom;
        if (result == 0) {
            if (baseValue < 0) 
                result = -1;
            else if (baseValue > 0)
                result = 1;
        }
        return result;
    }

    /**
     * Subtracts initial * elapsed / frictionFactor, so decay is linear and reaches zero after
     * frictionFactor ms in total.
     */
    private int decay(int value, int initial, int elapsed)
    {
        int result = value;
        if (value != 0 && initial != 0)
        {
            result = value - scaleFraction(initial, elapsed, frictionFactor);
            // never let friction reverse the direction
            if (value < 0)
            {
                if (result > 0) result = 0;
            }
            else
            {
                if (result < 0) result = 0;
            }
        }
        return result;
    }

    /**
     * A result of 0 ends the animation, any other keeps it running. While either interpolator is
     * moving the pane stays at 40 ms ticks. When both are settled, an active drag only clamps, no
     * velocity means clampPosition either starts a bounce back or stops, and otherwise the flick
     * moves the offsets by velocity times elapsed wall time, for example 600 px/s over 40 ms moves
     * 24 pixels.
     */
    public final int transform(int timeMillis)
    {
        repaint();

        // A startTime of 0 marks an interpolator not yet started, so it is seeded with this tick.
        if (offsetX.startTime == 0)
            offsetX.startTime = timeMillis;
        if (offsetY.startTime == 0)
            offsetY.startTime = timeMillis;
        boolean changingX = offsetX.advance(2, timeMillis);
        boolean changingY = offsetY.advance(2, timeMillis);
        if (!changingX && !changingY)
        {
            if (dragging) {
                clampPosition();
                return 0;
            }
            if (velocityX == 0 && velocityY == 0)
                return clampPosition();

            long curTime = System.currentTimeMillis();
            int elapsed = (int)(curTime - flickTime);
            int initialX = offsetX.value;
            int initialY = offsetY.value;
            offsetX.setValue(clampX(offsetX.value + scaleFraction(velocityX, elapsed, 1000)));
            offsetY.setValue(clampY(offsetY.value + scaleFraction(velocityY, elapsed, 1000)));

            // The flick stops once clamping holds both offsets still.
            if (initialX == offsetX.value && initialY == offsetY.value) {
                velocityY = velocityX = 0;
                return clampPosition();
            }

            velocityX = decay(velocityX, flickX, elapsed);
            velocityY = decay(velocityY, flickY, elapsed);
            flickTime = curTime;
            notifyMoved();
            return 40;
        }
        return 40;
    }

    /**
     * Retargets any offset outside 0..content minus view with no overscroll and returns 1 to keep
     * animating. When nothing needs correcting and the component cache is on, it may run System.gc
     * before returning 0.
     */
    private int clampPosition()
    {
        int contentHeight = Math.max(this.contentHeight, getViewHeight());
        int contentWidth = Math.max(this.contentWidth, getViewWidth());
        int maxY = contentHeight - getViewHeight();
        int maxX = contentWidth - getViewWidth();
        boolean changed = false;

        if (offsetY.value < 0) 
        {
            changed = true;
            offsetY.retarget(0);
        }
        else if (offsetY.value > maxY) 
        {
            changed = true;
            offsetY.retarget(maxY);
        }

        if (offsetX.value < 0)
        {
            changed = true;
            offsetX.retarget(0);
        }
        else if (offsetX.value > maxX)
        {
            changed = true;
            offsetX.retarget(maxX);
        }

        if (changed) {
            Screen.getInstance().addAnimator(this);
            notifyMoved();
            return 1;
        }

        if (Screen.isComponentCacheEnabled())
        {
            long current = System.currentTimeMillis();
            if (current > lastGcTime + 2000) {
                System.gc();
                lastGcTime = System.currentTimeMillis();
            }
        }

        return 0;
    }

    public final boolean handlePointer(int type, int x, int y)
    {
        // postPointerEvent gets the first chance at the event; true ends handling here.
        if (postPointerEvent(type, x, y))
            return true;

        if (!disabled) {
            switch (type)
            {
                case 1: // press
                    // Records whether a flick or bounce was running, so the tap that stops it can
                    // swallow later events.
                    flicking = Screen.getInstance().hasAnimator(this);
                    dragX = x;
                    pressX = x;
                    dragY = y;
                    pressY = y;
                    velocityX = velocityY = 0;
                    // Snapping both interpolators ends any running animation, so a press freezes
                    // the content where it is.
                    offsetX.snapToTarget();
                    offsetY.snapToTarget();
                    lastEventTime = System.currentTimeMillis();
                    break;
                case 2: // release
                    if (dragging)
                    {
                        dragging = false;
                        flickTime = System.currentTimeMillis();
                        long elapsed = flickTime - lastEventTime;
                        // Releases that come too long after the last drag event, or stay within
                        // Screen.tapPos of the press on both axes, count as taps and only clamp;
                        // others flick at the last drag velocity capped at maxVelocity.
                        if (elapsed > flickTimeLimit ||
                                (Math.abs(pressX - x) <= Screen.tapPos && Math.abs(pressY - y) <= Screen.tapPos))
                            clampPosition();
                        else {
                            flickX = velocityX = clampSymmetric(velocityX, maxVelocity);
                            flickY = velocityY = clampSymmetric(velocityY, maxVelocity);
                            offsetX.snapToTarget();
                            offsetY.snapToTarget();
                            Screen.getInstance().addAnimator(this);
                            flicking = true;
                        }
                    }
                    break;
                case 3: // drag
                {
                    long currentTime = System.currentTimeMillis();
                    // drags are ignored while a gesture detector is active
                    if (!Screen.getInstance().hasGestureDetector()) 
                    {
                        dragging = true;
                        // Previous minus current position, so the content follows the finger:
                        // moving up 10 pixels raises the offset by 10.
                        int deltaX = dragX - x;
                        int deltaY = dragY - y;
                        offsetX.setValue(clampX(offsetX.value + deltaX));
                        offsetY.setValue(clampY(offsetY.value + deltaY));
                        notifyMoved();
                        repaint();
                        // At least 1 ms avoids division by zero; a 20-pixel step over 16 ms gives
                        // 1250 px/s, capped to 600 on release.
                        int elapsed = Math.max(1, (int)(currentTime - lastEventTime));
                        if (Math.abs(deltaX) < flickMinDistance && Math.abs(deltaY) < flickMinDistance)
                        {
                            velocityX = velocityY = 0;
                        } else {
                            velocityX = 1000 * clampSymmetric(deltaX, getViewWidth()) / elapsed;
                            velocityY = 1000 * clampSymmetric(deltaY, getViewHeight()) / elapsed;
                        }
                        dragX = x;
                        dragY = y;
                    }
                    // Updated even while a gesture detector suppresses the drag, so the flick
                    // timing stays current.
                    lastEventTime = currentTime;
                    break;
                }
                default:
                    if (flicking && eatEvents)
                        return true;
            }
        }

        // The child gets coordinates in content space: the pane origin and left inset are removed
        // and the scroll offset is added.
        return child != null && child.handlePointer(type,
                x - bounds.x - style.getLeft()  + offsetX.value,
                y - bounds.y - style.getTop() + offsetY.value);
    }

    /**
     * Uses the same content-space translation as handlePointer.
     */
    public final UiComponent findComponentAt(int x, int y)
    {
        return child == null ? null : child.findComponentAt(
                x - bounds.x - style.getLeft()  + offsetX.value,
                y - bounds.y - style.getTop() + offsetY.value);
    }

    public final boolean handleEvent(GestureData evt)
    {
        if (postEvent(evt))
            return true;

        if (!disabled) {
            switch (evt.type)
            {
                // Type 8 moves like type 4 and then clamps back into range.
                case 4:
                case 8:
                    offsetX.setValue(clampX(offsetX.value - evt.dragX));
                    offsetY.setValue(clampY(offsetY.value - evt.dragY));
                    notifyMoved();
                    repaint();
                    if (evt.type == 8) clampPosition();
                    break;
                // Gesture flick speeds are negated because the offset moves opposite to the
                // finger.
                case 16:
                    flickTime = System.currentTimeMillis();
                    flickX = velocityX = clampSymmetric(-evt.flickSpeedX, maxVelocity);
                    flickY = velocityY = clampSymmetric(-evt.flickSpeedY, maxVelocity);
                    offsetX.snapToTarget();
                    offsetY.snapToTarget();
                    Screen.getInstance().addAnimator(this);
                    flicking = true;
                    break;
            }
        }
        // The event's start point is rewritten in place into content coordinates, so the caller's
        // object is changed.
        evt.startX = evt.startX - bounds.x - style.getLeft() + offsetX.value;
        evt.startY = evt.startY - bounds.y - style.getTop() + offsetY.value;
        return child != null && child.handleEvent(evt);
    }

    /**
     * Sets both offsets at once with no clamping and no move report.
     */
    public final void setOffset(int x, int y)
    {
        offsetX.setValue(x);
        offsetY.setValue(y);
    }

    /**
     * A disabled pane ignores scrolling input but still forwards events to its child.
     */
    public final void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }
}
