// Stand-in for the Series 40 shared image: an offscreen image shared over a local connection, drawn with MIDP Graphics.
package com.nokia.mid.s40.lcdui;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SharedLocalProtocolImage {
    private static int lastId;

    private final String uri;
    private Image image;

    private SharedLocalProtocolImage(String uri, Image image) {
        this.uri = uri;
        this.image = image;
    }

    public static SharedLocalProtocolImage create(Connection connection, int width, int height) {
        if (connection == null) {
            throw new IllegalArgumentException("no connection");
        }
        synchronized (SharedLocalProtocolImage.class) {
            return new SharedLocalProtocolImage("localimage://" + (++lastId), Image.createImage(width, height));
        }
    }

    public String getURI() {
        return uri;
    }

    public void drawImage(Graphics g, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    public void dispose() {
        image = null;
    }
}
