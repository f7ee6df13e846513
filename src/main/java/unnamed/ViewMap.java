/*
 * Lays out children at positions described by strings stored alongside each child. addChild
 * appends a row whose index 0 is an id and whose indices 1 to 4 give top, right, bottom and left
 * dimensions. computeExtent resolves these through Screen.parseDimension against the container
 * size. Rows stay aligned with child indices as long as every child is added through addChild.
 */
package unnamed;

public final class ViewMap extends FlowContainer {
    /**
     * Starts with room for 8 rows and doubles when full.
     */
    private String[][] info;


    public ViewMap(String name, Style style) {
        super(style, -100, -100);
        info = new String[8][];
    }


    protected final String getTypeName() {
        return "View";
    }


    /**
     * The first row whose id matches wins; null when none does.
     */
    public final UiComponent getChild(String id) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (info[i][0].equals(id)) {
                return getChild(i);
            }
        }
        return null;
    }


    /**
     * An unknown id changes nothing and requests no redraw.
     */
    public final void setChild(String id, UiComponent component) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (info[i][0].equals(id)) {
                setChild(i, component);
                requestRedrawRoot();
                return;
            }
        }
    }


    public final void addChild(String[] data, UiComponent comp) {
        int count;
        if ((count = getChildCount()) >= info.length) {
            String[][] newInfo = new String[count << 1][];
            System.arraycopy(info, 0, newInfo, 0, count);
            info = newInfo;
        }
        info[count] = data;
        appendChild(comp);
    }


    /**
     * Height is bottom minus top and width is right minus left. If top resolves to 20 and bottom
     * to 120, the child gets height 100. The given height is returned unchanged.
     */
    protected final int computeExtent(int x, int y, int w, int h) {
        int elementCount = getChildCount();
        for (int i = 0; i < elementCount; i++) {
            String[] currentInfo = info[i];
            UiComponent currentComp = getChild(i);

            int top = Screen.parseDimension(h, currentInfo[1]);
            int right = Screen.parseDimension(w, currentInfo[2]);
            int height = Screen.parseDimension(h, currentInfo[3]) - top;
            int left = Screen.parseDimension(w, currentInfo[4]);

            // mirror the horizontal position for right-to-left text
            if ((Logger.textDirection == 1)
                    && ((this.flags & 0x10000) == 0)) {
                // Right-to-left text measures from the far edge: if "100%" resolves to 240, with
                // right 200 and left 150, the child starts at x + 40 with width 50.
                currentComp.layout(x + (Screen.parseDimension(w, "100%") - right), y + top, right - left, height);
            } else {
                currentComp.layout(x + left, y + top, right - left, height);
            }
        }
        return h;
    }


    /**
     * Notifies only the focusable children that layout is done.
     */
    public final void onLayoutDone() {
        int elementCount = getChildCount();
        for (int i = 0; i < elementCount; i++) {
            UiComponent child;
            if ((child = getChild(i)).isFocusable()) {
                child.onLayoutDone();
            }
        }
    }


}
