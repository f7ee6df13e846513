// Stand-in for the Nokia UI API's DirectGraphics: draws through the wrapped MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * MIDP Graphics has no alpha channel, so only the RGB part is used.
     */
    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }

    /**
     * Marks the area as highlighted with a frame in the current colour; the flags select the
     * platform's highlight style, which this stand-in does not have.
     */
    public void drawHighlight(int x, int y, int width, int height, int flags) {
        if (width > 0 && height > 0) {
            g.drawRect(x, y, width - 1, height - 1);
        }
    }
}
