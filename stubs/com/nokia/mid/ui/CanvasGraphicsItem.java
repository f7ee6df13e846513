// Stand-in for the Nokia UI API's CanvasGraphicsItem: a CanvasItem that the device paints on request.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public abstract class CanvasGraphicsItem extends CanvasItem {

    public CanvasGraphicsItem(int width, int height) {
        super(width, height);
    }

    protected abstract void paint(Graphics g);

    /**
     * The device would call paint later; this stand-in has no overlay layer to paint.
     */
    public void repaint() {
    }
}
