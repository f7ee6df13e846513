package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 Renders a static picture or an animation with frame timing. Animated pictures cycle via the IntTransform
 interface. If no picture is set, nothing is drawn. The picture position is aligned by the style flags.
 */
public class PictureItem extends UiComponent implements IntTransform {

    /** The picture data being displayed. Null means no picture is set. */
    private Picture picture;

    /** Reference time for animation timing. Zero means animation hasn't started yet. */
    private int startTime;

    /** Current animation frame. Frames are drawn from index 0 to currentFrame inclusive. */
    private int currentFrame;

    /**
     Creates a picture item with the given style and initial picture.
     @param style the rendering style for this item
     @param picture the initial picture to display, or null
     */
    public PictureItem(final Style style, final Picture picture) {
        this(style, picture, 0, 0);
    }

    /**
     Internal constructor. Creates the picture item with the given style and initial picture.
     @param style the rendering style for this item
     @param picture the initial picture to display, or null
     @param dummy1 unused parameter
     @param dummy2 unused parameter
     */
    private PictureItem(final Style style, final Picture picture, int dummy1, int dummy2) {
        // The picture may be null; nothing is drawn and the content size is 0 until one is set.
        super(style, 0, 0);

        this.picture = picture;
    }

    protected final String getTypeName() {
        return "Picture";
    }

    public Picture getPicture() {
        return picture;
    }

    public final void setPicture(final Picture picture) {
        this.picture = picture;
        currentFrame = 0;
    }

    /** Returns the content width from the picture's width. */
    protected final int getContentWidth() {
        Picture pic = getPicture();
        return (pic != null) ? pic.getWidth() : 0;
    }

    /** Returns the content height from the picture's height. */
    protected final int getContentHeight(final int width) {
        Picture pic = getPicture();
        return (pic != null) ? pic.getHeight() : 0;
    }

    /**
     Draws the picture content aligned by the style flags. For animations, frames up to the current one are drawn
     at their offsets; earlier frames whose disposal code is 2 or 3 are skipped.
     */
    public void paintContent(final Graphics graphics, final Screen screen, final Style style, final int width,
            final int height) {
        Picture pic = getPicture();
        if (pic == null) {
            return;
        }

        int x = Screen.alignHorizontal(style.flags, width, pic.getWidth());
        int y = Screen.alignVertical(style.flags, height, pic.getHeight());

        if (pic.isAnimated()) {
            // A zero start time means the animation is not running, so the item registers itself
            // as an animator again on every paint until transform starts it.
            if (startTime == 0) {
                Screen.getInstance().addAnimator(this);
            }

            // per-frame info: 6 ints per frame, starting at index 2
            int[] frameInfo = pic.frameInfo;
            int frame;
            for (frame = 0; frame <= currentFrame; frame++) {
                // frameInfo holds 6 ints per frame from index 2: slots 2 and 3 are the frame
                // offset, slot 4 the disposal code, slot 5 the delay.
                int infoBase = 2 + frame * 6;
                int dx = frameInfo[infoBase + 2];
                int dy = frameInfo[infoBase + 3];

                // The current frame is always drawn; only earlier frames with disposal code 2 or 3
                // are skipped.
                if (frame < currentFrame) {
                    switch (frameInfo[infoBase + 4]) {
                        case 2:
                        case 3: 
                        continue;
                    }
                }

                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(pic.frames[frame], x + dx, y + dy, 20);
            }
        } else {
            Image image = pic.getImage();
            if (image != null) {
                graphics.drawImage(image, x, y, 20);
            }
        }
    }

    /**
     Advances the animation timer. Sets the current frame based on elapsed delay times. Returns 0 to stop,
     or the next frame delay in milliseconds to continue, with a minimum delay of 40ms.
     */
    public final int transform(int currentTime) {
        Screen screen = Screen.getInstance();

        Picture pic = getPicture();
        // Stopping clears the timer state, so a later paint restarts the animation from frame 0.
        if ((pic == null) || !pic.isAnimated() || (screen.getVisibility(this) == Screen.VISIBILITY_HIDDEN)) {
            startTime = 0;
            currentFrame = 0;

            return 0;
        }

        if (startTime == 0) {
            startTime = currentTime;
        }

        int[] frameInfo = pic.frameInfo;
        int numFrames = pic.frames.length;
        // Frames are chosen by cumulative delay. With delays 100, 100, 100 and 150 ms elapsed, the
        // running total first reaches 150 at frame 1 (200), and the next call is due in 200 - 150
        // = 50 ms.
        int frameSlot = currentTime - startTime;
        int infoTotal = 0;

        for (int frameIndex = 0; frameIndex < numFrames; frameIndex++) {
            int infoBase = 2 + frameIndex * 6;
            infoTotal += frameInfo[infoBase + 5];
            if (infoTotal >= frameSlot) {
                // now set to this new frame index
                currentFrame = frameIndex;
                repaint();
                // Delays under 40 ms are raised to 40.
                return Math.max((startTime + infoTotal) - currentTime, 40);
            }
        }

        // reset to first frame
        currentFrame = 0;
        startTime = currentTime;
        repaint();

        // Once the elapsed time passes the sum of all delays, the cycle restarts; frameInfo[7] is
        // frame 0's delay (2 + 5).
        return Math.max(frameInfo[7], 40);
    }

    public String toString() {
        return "Picture";
    }
}
