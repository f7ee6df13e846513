/*
 * Drop-down choice control: a label shows the text of the selected entry, and a select key opens a
 * popup list of the same entries. The control also acts as that popup's Resolver. setItems copies
 * the entries in and fixes the selection. openPopup moves the entries into a FlowContainer shown
 * in a Shell window whose navigator is this object, so keys, soft keys and commands from the popup
 * come back through handleKeyEvent, findItem and isAllowed. The popup field is set by openPopup
 * and cleared by closePopup, and it decides which key handling applies. selectedItem tracks the
 * entry last seen focused, which wrap-around needs.
 */
package unnamed;

public final class ChoiceItem extends LabelItem implements Resolver {

    private static final LabelItem[] EMPTY_ITEMS = new LabelItem[0];

    /**
     * A shared empty array, so a new choice has zero children and an empty label rather than a
     * null array.
     */
    private LabelItem[] items = EMPTY_ITEMS;
    private int selectedIndex;
    private Shell popup;
    private Style popupStyle;
    private StyleSheet loader;
    /**
     * The entry last seen holding popup focus; wrapFocus compares against it to tell a first key
     * press on an entry from a repeated one at a list end.
     */
    private UiComponent selectedItem = null;

    public ChoiceItem(Style style, Style popupStyle, StyleSheet loader) {
        super(style, style.imageNormal, "");
        this.popupStyle = popupStyle;
        this.loader = loader;
    }

    protected final String getTypeName() {
        return "Choice";
    }

    public final int getChildCount() {
        return items.length;
    }

    public final UiComponent getChild(int i) {
        return items[i];
    }

    /**
     * Copies the list back to front into an array of its size, then forces a refresh so the label
     * shows the entry at index even when the index is unchanged; no action is queued.
     */
    public final void setItems(RingList list, int index) {
        int size;
        LabelItem[] newItems = new LabelItem[size = list.size];

        while(--size >= 0) {
            newItems[size] = (LabelItem)list.get(size);
        }

        this.items = newItems;
        this.setSelectedIndex(index, true, false);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Clamps index into the item range: with 5 items, 9 becomes 4 and -2 becomes 0; with no items
     * it ends at 0 and the label is cleared. force redraws even when the index is unchanged, and
     * notify queues item action -3 for this control.
     */
    public final void setSelectedIndex(int index, boolean force, boolean notify) {
        int length = this.items.length;
        if (index >= length) index = length - 1;
        if (index < 0) index = 0;

        if (force || this.selectedIndex != index) {
            this.selectedIndex = index;
            if (this.items.length > 0) {
                this.setText(this.items[this.selectedIndex].getText());
            } else {
                this.setText("");
            }

            this.repaint();
            if (notify) {
                Screen.getInstance().queueItemAction(this, -3);
            }
        }
    }

    public final void openPopup() {
        FlowContainer list = new FlowContainer(StyleSheet.getDefault(), -100, 0);

        int length = this.items.length;

        for(int i = 0; i < length; i++) {
            // The popup holds the entries themselves; actionKey 1 makes Fire pick one (isAllowed).
            list.appendChild(this.items[i].setActionKey(1));
        }

        // Assumes at least one item; handleKeyEvent opens the popup only when items is non-empty.
        int index = this.selectedIndex;
        selectedItem = this.items[index];
        this.popup = Shell.createWindow(list, this.loader);
        // Only the window's first child gets the custom style; without popupStyle it keeps the
        // style Shell.createWindow gave it.
        if (this.popupStyle != null) {
            this.popup.getChild(0).style = popupStyle;
        }

        // Routing through this object lets isAllowed turn a pick into a selection and lets
        // wrapFocus see navigation keys.
        this.popup.setNavigator(this);
        Screen.getInstance().pushItem(this.popup, true);
    }

    private void closePopup() {
        // Clearing popup sends handleKeyEvent back to its closed-state handling.
        Screen.getInstance().popItem(popup, true);
        popup = null;
        int length = items.length;

        for(int i = 0; i < length; i++) {
            // Deactivates each item after the popup is removed.
            items[i].deactivate(true);
        }
    }

    // Moves focus past the first or last entry to the other end of the list
    private boolean wrapFocus(int step) {
        Shell popup = this.popup;
        int length = this.items.length;
        UiComponent focused;
        if ((focused = popup.focused) == null) {
            return false;
        } else if (focused != this.selectedItem) {
            this.selectedItem = focused;
            return false;
        } else {
            int current;
            int index;
            int wrapped;
            // With 4 items, index 3 and step 1 give 4, past the end, so focus wraps to 0; index 0
            // and step -1 give -1, so it wraps to 3.
            if ((current = (index = this.indexOfChild(focused))+step) < 0) {
                wrapped = length - 1;
            } else {
                if (current < length) {
                    return false;
                }
                wrapped = 0;
            }

            LabelItem item;
            // If the target entry is not showing, the key stays unconsumed.
            if ((item = this.items[wrapped]).isShowing()) {
                popup.setFocused(item, 6);
                this.selectedItem = item;
                return true;
            } else {
                return false;
            }
        }
    }

    public final boolean handleKeyEvent(UiComponent item, int type, int code) {
        return handleKeyEvent(type, code);
    }

    public final boolean handleKeyEvent(int type, int code) {
        boolean consumed = false;
        // Closed: a non-type-2 event with code -5 or 10 opens the popup and is reported consumed
        // even when there are no items to show.
        if (popup == null) {
            if (type != 2 && (code == -5 || code == 10)) {
                if (this.items.length > 0) {
                    this.openPopup();
                }

                return true;
            }
        } else {
            // Open: type-2 events with code -1 or -2 try a wrap with step -1 or +1; anything left
            // unconsumed falls to the label's own handling.
            if (type == 2) {
                if (code == -1) {
                    consumed = this.wrapFocus(-1);
                } else if (code == -2) {
                    consumed = this.wrapFocus(1);
                }
            }
        }

        if (!consumed) {
            consumed = super.handleKeyEvent(type, code);
        }

        return consumed;
    }

    public final Menu lookup(UiComponent item) {
        return null;
    }

    /**
     * Only soft keys 3 and 2 get items, the shared right and left soft key items of Menu; other
     * ids get null.
     */
    public final LabelItem findItem(UiComponent item, int softKeyId) {
        return softKeyId == 3 ? Menu.rightSoftKey : (softKeyId == 2 ? Menu.leftSoftKey : null);
    }

    /**
     * Defers to the navigator of this control's screen, and gives false when there is none.
     */
    public final boolean matches(Object o) {
        Resolver controller;
        return (controller = getScreen().navigator) != null && controller.matches(o);
    }

    public final boolean isAllowed(UiComponent item, int command) {
        boolean handled = true;
        // Command -6 puts popup focus back on the current selection and is still reported
        // unhandled.
        if (command == -6) {
            popup.setFocused(items[selectedIndex], 1);
        }

        if (command == 1) {
            // The chosen entry's index comes from its parent, the popup list, which was filled in
            // items order. The change is notified before the popup closes.
            setSelectedIndex(item.parent.indexOfChild(item), false, true);
            closePopup();
        } else if (command == 2) {
            closePopup();
        } else {
            handled = false;
        }

        return handled;
    }
}
