/*
 * Draws and drives a three-part soft key bar whose labels are refreshed from the parent shell's
 * navigator for the focused component. updateLayout rebuilds each label and lays the labels out
 * across the screen width. paint draws them either directly or through a cached image. Key presses
 * and taps both end in handleCommand, which turns a label's action into a popup menu or a queued
 * action. A label counts as visible only while it has text and either a non-zero action or
 * showZeroActionSoftkey is on.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuBar
        extends UiComponent {

    /**
     * Static, so it applies to every menu bar at once; when true, labels with action 0 are shown
     * and can be chosen.
     */
    public static boolean showZeroActionSoftkey = false;

    public static void loadSettings(Value list) {
        showZeroActionSoftkey = MiscUtils.getBooleanOrDefault(list,
                "touch_show_zero_action_softkey",
                showZeroActionSoftkey);
    }

    public static void saveSettings(Value list) {
        list.append(Value.pairWith(
                "touch_show_zero_action_softkey",
                Value.fromBoolean(
                showZeroActionSoftkey)));
    }

    private LabelItem leftItem;
    private LabelItem middleItem;
    private LabelItem rightItem;

    private Style leftSkin;
    private Style middleSkin;
    private Style rightSkin;

    protected final boolean[] getVisibleFlags() {
        boolean[] flags = new boolean[3];
        flags[0] = isItemVisible(leftItem);
        flags[1] = isItemVisible(middleItem);
        flags[2] = isItemVisible(rightItem);
        return flags;
    }

    public final boolean isFocusable() {
        boolean[] flags = getVisibleFlags();
        return super.isFocusable()
                && (flags[0]
                || flags[1]
                || flags[2]);
    }

    /**
     * Counts only visible items, so with the middle label hidden, index 1 returns the right item
     * and index 2 returns null.
     */
    public final UiComponent getChild(int index) {

        int pos = 0;

        if (isItemVisible(leftItem)) {
            if (pos++ == index) {
                return leftItem;
            }
        }
        if (isItemVisible(middleItem)) {
            if (pos++ == index) {
                return middleItem;
            }
        }
        if (isItemVisible(rightItem)) {
            if (pos++ == index) {
                return rightItem;
            }
        }
        return null;
    }

    protected final int softKeyCodeOf(UiComponent child) {
        if (child == leftItem) {
            return -6;
        } else if (child == middleItem) {
            return -5;
        } else if (child == rightItem) {
            return -7;
        }
        return 0;
    }

    /**
     * The bar takes its own style from the default stylesheet, while the labels use skins from the
     * given one; bit 0x800 enables the image cache in paint and bit 0x10000 is tested by
     * isTouchEnabled.
     */
    public MenuBar(Shell parent, StyleSheet stylesheet) {
        super(StyleSheet.getDefault());
        this.parent = parent;

        leftSkin = stylesheet.getStyle("s40cp.menubar.left");
        middleSkin = stylesheet.getStyle("s40cp.menubar.middle");
        rightSkin = stylesheet.getStyle("s40cp.menubar.right");

        leftItem = new LabelItem(leftSkin, null, null);
        middleItem = new LabelItem(middleSkin, null, null);
        rightItem = new LabelItem(rightSkin, null, null);

        flags |= 0x10800;
    }

    protected final String getTypeName() {
        return "MenuBar";
    }

    /**
     * Splits the screen content width, not the bar bounds. At 240 pixels with a middle label, each
     * item is 80 wide at x 0, 80 and 160. Without one, left and right are 120 wide at x 0 and 120,
     * and the middle gets width 0. Integer division can leave up to two pixels unused.
     */
    private int[] layoutItems() {

        int half = Screen.getContentBounds().width / 2;
        int third = Screen.getContentBounds().width / 3;

        int middleWidth = isItemVisible(middleItem) ? third : 0;

        int leftWidth = (middleWidth > 0) ? third : half;
        int rightWidth = (middleWidth > 0) ? third : half;

        leftItem.prefWidth =
                leftItem.bounds.width = leftWidth;
        leftItem.bounds.height = bounds.height;
        leftItem.bounds.y = bounds.y;
        leftItem.bounds.x = 0;

        if (middleWidth > 0) {
            middleItem.prefWidth =
                    middleItem.bounds.width = third;
            middleItem.bounds.height = bounds.height;
            middleItem.bounds.y = bounds.y;
            middleItem.bounds.x = third;
        } else {
            middleItem.prefWidth = middleItem.bounds.width = 0;
            middleItem.bounds.height = bounds.height;
            middleItem.bounds.y = bounds.y;
            middleItem.bounds.x = half;
        }

        rightItem.prefWidth =
                rightItem.bounds.width = rightWidth;
        rightItem.bounds.height = bounds.height;
        rightItem.bounds.y = bounds.y;
        rightItem.bounds.x = (middleWidth > 0) ? third * 2 : half;

        return new int[]{leftWidth, middleWidth, rightWidth};

    }

    private static boolean isItemVisible(LabelItem item) {
        if (item.text != null
                && (showZeroActionSoftkey
                || item.actionKey != 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false without a navigator or when the resolved action is 0, and a label action of 0
     * falls back to the focused component's action. Action -1 opens the navigator's menu for the
     * focus if it has children, and any other action is queued on the screen. A visible label
     * consumes the key even when the menu is empty.
     */
    protected final boolean handleCommand(int keyCode) {
        Shell shell = (Shell) this.parent;
        UiComponent focus = shell.focused;
        Resolver source = shell.navigator;
        if (source == null) {
            return false;
        } else {
            LabelItem item = null;
            switch (keyCode) {
                case -6:
                    if (!Screen.isLandscape || leftItem != null) {
                        item = this.leftItem;
                    } else {
                        item = this.middleItem;
                    }
                    break;
                case -5:
                    item = this.middleItem;
                    break;
                case -7:
                    item = this.rightItem;
                    break;
            }
            if (isItemVisible(item)) {
                short actionId = item.actionKey;
                if (actionId == 0 && focus != null) {
                    actionId = focus.actionKey;
                }
                if (actionId == 0) {
                    return false;
                } else if (actionId == -1) {
                    Menu menu = source.lookup(focus);
                    if (menu != null && menu.getChildCount() > 0) {
                        menu.show(shell);
                    }
                } else {
                    Screen.getInstance().queueAction(source,
                            focus, actionId);
                }
                return true;
            }
        }
        return false;
    }

    public final int getPreferredWidth() {
        return Screen.getContentBounds().width / 7;
    }

    /**
     * Each label's height is its preferred height, raised to font height plus vertical space when
     * a font is set, and the bar takes the largest; preferred 20 with a 16-pixel font and 6 of
     * space gives 22.
     */
    public final int getContentHeight(int width) {
        int heightLeft = leftItem.style.preferredHeight;
        int heightMiddle = middleItem.style.preferredHeight;
        int heightRight = rightItem.style.preferredHeight;

        if (leftItem.style.font != null) {
            heightLeft = Math.max(heightLeft,
                    leftItem.style.font.getHeight()
                    + leftItem.style.getVerticalSpace());
        }
        if (middleItem.style.font != null) {
            heightMiddle = Math.max(heightMiddle,
                    middleItem.style.font.getHeight()
                    + middleItem.style.getVerticalSpace());
        }
        if (rightItem.style.font != null) {
            heightRight = Math.max(heightRight,
                    rightItem.style.font.getHeight()
                    + rightItem.style.getVerticalSpace());
        }

        int height = heightLeft > heightMiddle
                ? heightLeft : heightMiddle;
        int otherHeight = heightMiddle > heightRight
                ? heightMiddle : heightRight;
        height = otherHeight > height ? otherHeight : height;
        return height;
    }

    /**
     * Blanks the item with the given skin and the shell as parent, then copies text, action, tag
     * and any style from the navigator's item for the focus and menuIndex. Returns true only when
     * the text or action differ; a style change alone does not count.
     */
    private boolean updateItem(
            LabelItem item, Style style, int menuIndex) {

        Shell shell = (Shell) this.parent;

        String oldText = item.text;
        short oldAction = item.actionKey;

        item.sizeCache = null;
        item.text = null;
        item.actionKey = 0;
        item.tag = null;
        item.style = style;
        item.pendingFocus = 0;
        item.focusRequested = false;
        item.parent = shell;
        item.flags &= ~1;
        item.deactivate(true);

        Resolver navigator = shell.navigator;
        if (navigator != null) {
            LabelItem override = navigator.findItem(shell.focused, menuIndex);
            if (override != null) {
                if (override.style != null) {
                    item.style = override.style;
                }
                item.text = override.text;
                item.actionKey = override.actionKey;
                item.tag = override.tag;
            }
        }

        String newText = item.text;
        boolean sameText = (newText == null && oldText == null)
                || (newText != null && oldText != null && newText.equals(oldText));
        boolean changed = !sameText
                || item.actionKey != oldAction;

        if (changed) {
            item.repaint();
            return true;
        }
        return false;
    }

    public final Style paint(Graphics g, Screen screen) {
        boolean[] visible = getVisibleFlags();
        if (visible[0] || visible[1] || visible[2]) {
            boolean itemsChanged = leftItem.isRepaintPending()
                    || middleItem.isRepaintPending()
                    || rightItem.isRepaintPending();
            // The cache is used only while caching is enabled, bit 0x800 is set and no label has a
            // repaint pending.
            if (Screen.isComponentCacheEnabled()
                    && (flags & 0x800) != 0
                    && !itemsChanged) {
                Object key = getIdentityKey();
                Image cache = Screen.getCachedImage(key);
                // A new image is rendered only when screen is null, and with a screen but no cache
                // the bar paints directly; the image is filled with ARGB 0, which is fully
                // transparent.
                if (cache == null && screen == null) {
                    cache = DirectUtils.createImage(
                            bounds.width, bounds.height, 0);
                    paintBar(visible, cache.getGraphics(), screen, true);
                    Screen.cacheImage(key, cache);
                    g.drawImage(cache, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else if (cache != null) {
                    g.drawImage(cache, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    paintBar(visible, g, screen, false);
                }
            } else {
                paintBar(visible, g, screen, false);
            }
        }
        return super.style;
    }

    private void paintBar(boolean[] flags, Graphics g,
            Screen screen, boolean withClip) {
        // Each label is painted at the current origin and the origin then moves right by its
        // width, with a hidden middle label skipped. When painting the cache, the clip is reset
        // after each move to keep drawing inside the bar.
        int[] widths = layoutItems();
        if (withClip) {
            g.setClip(0, 0, bounds.width, bounds.height);
        }

        Screen.paintTree(g, screen, leftItem);
        g.translate(widths[0], 0);
        if (withClip) {
            g.setClip(0, 0, bounds.width, bounds.height);
        }
        if (flags[1]) {
            Screen.paintTree(g, screen, middleItem);
            g.translate(widths[1], 0);
            if (withClip) {
                g.setClip(0, 0, bounds.width, bounds.height);
            }
        }
        Screen.paintTree(g, screen, rightItem);
    }

    public final void updateLayout() {
        boolean changed = false;

        boolean isTouch = isTouchEnabled();
        // When both skins report resolved, the left item gets the right skin and the right item
        // gets the left skin.
        boolean swapButtons = leftSkin.isResolved() && rightSkin.isResolved();

        // The navigator index also swaps: left asks for 2 and right for 1 in touch mode, the
        // reverse otherwise, and the middle label always asks for 3.
        changed |= updateItem(
                leftItem,
                swapButtons
                ? rightSkin
                : leftSkin,
                isTouch
                ? 2
                : 1);
        changed |= updateItem(middleItem, middleSkin, 3);
        changed |= updateItem(
                rightItem,
                swapButtons
                ? leftSkin
                : rightSkin,
                isTouch
                ? 1
                : 2);

        layoutItems();

        // Cached images are dropped only when a label changed, but a repaint is requested on every
        // call.
        if (changed) {
            invalidateCachedImages();
        }

        Screen.getInstance().requestRepaint();
    }

    /**
     * Only event type 4 is handled as a tap. Every other key is reported as consumed without doing
     * anything.
     */
    public final boolean handlePointer(int type, int x, int y) {
        if (type != 4) {
            return true;
        }

        Shell shell = (Shell) this.parent;

        // In portrait, the x position of the tap picks the key. With a middle label each side zone
        // is 35 percent, so at width 240, x below 84 is left, above 156 is right, and in between
        // is middle. Without one the split is at 120, and x exactly 120 still sends the middle
        // code.
        if (!Screen.isLandscape) {
            int totalWidth = bounds.width;
            int leftWidth = (isItemVisible(middleItem) ? 35 : 50) * totalWidth / 100;
            int part;
            if (x < leftWidth) {
                part = -6; // left
            } else if (x > (totalWidth - leftWidth)) {
                part = -7; // right
            } else {
                part = -5;
            }

            shell.handleKeyEvent(1, part);
        } else {
            // In landscape the upper half maps to the left key and the lower half to the right
            // key, and a tap exactly on the midline sends nothing.
            int middleY = (bounds.height / 2);

            if (y < middleY) {
                shell.handleKeyEvent(1, -6); // left
            } else if (y > middleY) {
                shell.handleKeyEvent(1, -7); // right
            }
        }
        return true;
    }

    /**
     * The constructor sets bit 0x10000, so the text-direction case applies only if that bit is
     * cleared later.
     */
    public final boolean isTouchEnabled() {
        return Logger.isFlag(7)
                || (
                Logger.textDirection == 1
                && (flags & 0x10000) == 0);
    }

}
