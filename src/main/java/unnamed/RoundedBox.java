package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Field-only holder with no behaviour; callers read and write the public fields directly. The
 * corner image is built from radius and the two colours on first paint (Style.paint).
 */
public final class RoundedBox {

    public Image image;

    public int radius;

    public int x;

    public int y;

    public int width;

    public int height;

    public int colorStart;

    public int colorEnd;
}
