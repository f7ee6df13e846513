package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Field-only holder with no behaviour; callers read and write the public fields directly.
 */
public final class RoundedBox {

    public Image image;

    public int frameX;

    public int frameY;

    public int frameWidth;

    public int frameHeight;

    public int offsetX;

    public int offsetY;

    public int duration;
}
