/*
 * Draws a horizontal bar whose mode depends on maxValue. With a nonzero maximum, setProgress
 * clamps the value and painting fills the left share in the focused colour and the rest in the
 * normal colour. With a zero maximum, each paint registers the bar as an animator and tiles the
 * normal image, shifted by a value that transform advances one pixel per 25 ms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ProgressBar extends UiComponent implements IntTransform 
{
    private int maxValue;
    private int value, startTime;

    public ProgressBar(Style style, int layoutId, int initFlags)
    {
        super(style, layoutId, initFlags);
    }

    protected final String getTypeName() { return "Progress"; }

    /**
     * The value is clamped to 0..maxValue, so a zero maxValue always stores 0 and switches the bar
     * to indeterminate mode.
     */
    public final void setProgress(int value, int maxValue)
    {
        if (value < 0)
            this.value = 0;
        else if (value > maxValue)
            this.value = maxValue;
        else 
            this.value = value;
        this.maxValue = maxValue;
        repaint();
    }

    protected final int getContentHeight(int width)
    {
        // The height ignores the width and is read from style.speed.
        return style.speed;
    }

    public final int transform(int timeMillis)
    {
        // Returning 0 for a hidden or determinate bar stops it being animated. Painting it again
        // in indeterminate mode adds it back.
        if (Screen.getInstance().getVisibility(this) == Screen.VISIBILITY_HIDDEN || maxValue != 0)
            return 0;

        if (startTime == 0)
            startTime = timeMillis;
        // The first tick seeds startTime, so 500 ms later value is 20 and the pattern has moved 20
        // pixels.
        value = (timeMillis - startTime) / 25;
        repaint();
        return 200;
    }

    public final void paintContent(Graphics gc, Screen owner, Style style, int width, int height)
    {
        int value = this.value;
        int maxValue = this.maxValue;

        if (maxValue == 0)
        {
            if (style.imageNormal != null)
            {
                // indeterminate mode keeps animating
                Screen.getInstance().addAnimator(this);

                Image image = style.imageNormal.getImage();
                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();
                int tileWidth = imageWidth;
                // The first tile starts partway into the image: imageWidth 40 and value 10 give
                // offset 30, so a 10-pixel slice is drawn at x 0 and full tiles follow from x 10.
                int offset = imageWidth - value % tileWidth;
                for (int x = 0; x < width; x += tileWidth)
                {
                    tileWidth = imageWidth - offset;
                    gc.drawRegion(image, offset, 0, tileWidth, imageHeight, Sprite.TRANS_NONE, x, 0, Graphics.TOP | Graphics.LEFT);
                    offset = 0;
                }
            }
        }
        else
        {
            // The long multiply avoids overflow, for example value 3, maxValue 10 and width 200
            // give stop 60.
            int stop = (int)((value * (long)width) / maxValue);
            Screen.setColor(gc, style.colorFocused);
            gc.fillRect(0, 0, stop, height);

            Screen.setColor(gc, style.colorNormal);
            gc.fillRect(stop, 0, width - stop, height);
        }
    }
}
