// Stand-in for the Nokia UI API's CanvasItem: an item laid over a Canvas, keeping its parent, place, size and visibility.
package com.nokia.mid.ui;

public abstract class CanvasItem {
    private Object parent;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean visible;

    CanvasItem(int width, int height) {
        setSize(width, height);
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public void setSize(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getPositionX() {
        return x;
    }

    public int getPositionY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
