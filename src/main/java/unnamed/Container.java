package unnamed;

/**
 Surface container: sizes its children at their current positions and keeps a copy of the children
 sorted by extraFlags.
 */
public final class Container extends FlowContainer implements Comparator {

    /** Children sorted by extraFlags; rebuilt by refreshChildren. */
    private RingList sortedChildren;

    /**
     Creates a new instance of Container.
     * @param style the resolved item style
     */
    public Container(final Style style) {
        super(style, 0, 0);
        sortedChildren = new RingList();
    }

    protected final String getTypeName() {
        return "Surface";
    }

    /**
     Sizes each focusable child from its preferred size against the given width and height, keeping its current
     position, and returns the given height.
     */
    protected final int computeExtent(final int x, final int y, final int maxWidth, final int maxHeight) {
        // Only focusable children are sized; the rest keep their current bounds.
        int numChildren = getChildCount();
        for (int i = 0; i < numChildren; i++) {
            UiComponent child = getChild(i);
            if (child.isFocusable()) {
                // A preferred width that resolves to 0 is rejected, since a surface child needs a
                // width.
                int w = Screen.resolveSize(child.getPreferredWidth(), maxWidth);
                if (w == 0) {
                    throw new RuntimeException("Surface child components must have preferredWidth != 0");
                }

                // Height is asked for after the width is known because it may depend on it.
                int h = Screen.resolveSize(child.getHeightFor(w), maxHeight);
                child.layout(child.bounds.x, child.bounds.y, w, h);
            }
        }

        // The container always takes the full height it was given.
        return maxHeight;
    }

    /** Rebuilds the children list and sorts it by extraFlags. */
    protected final void refreshChildren() {
        // The sorted copy is valid only until the children change; call this again after any
        // change.
        sortedChildren.clear();

        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            sortedChildren.add(getChild(i));
        }

        MiscUtils.sortList(this, sortedChildren);
    }

    /** Returns the child at the given index of the sorted list. */
    protected final UiComponent getSortedChild(final int index) {
        // The index must be below the child count at the last refresh.
        return (UiComponent) sortedChildren.get(index);
    }

    /**
     * Orders ascending by extraFlags.
     */
    public final int compare(final Object a, final Object b) {
        return ((UiComponent) a).extraFlags - ((UiComponent) b).extraFlags;
    }
}
