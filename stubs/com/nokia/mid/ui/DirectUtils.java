// Stand-in for the Nokia UI API's DirectUtils: images, fonts and DirectGraphics over plain MIDP.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * Wraps a MIDP Graphics; drawing goes straight to it.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /**
     * A mutable image filled with the ARGB colour. MIDP mutable images are opaque, so a fully
     * transparent fill leaves the image as the platform creates it.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        if ((argb >>> 24) != 0) {
            Graphics g = image.getGraphics();
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(0, 0, width, height);
        }
        return image;
    }

    /**
     * A font of the given pixel height where MIDP has one: the largest of the three MIDP sizes
     * that is no taller than asked, else the small size.
     */
    public static Font getFont(int face, int style, int height) {
        int[] sizes = {Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL};
        Font font = null;
        for (int i = 0; i < sizes.length; i++) {
            font = Font.getFont(face, style, sizes[i]);
            if (font.getHeight() <= height) {
                break;
            }
        }
        return font;
    }
}
