/*
 * Draws a label whose text scrolls horizontally when it is wider than its area. paintContent
 * measures the text, sets the Interpolator's range and duration and registers this item as a
 * screen animator. The animator then calls transform, which repaints, advances the Interpolator
 * and either restarts a pass or stops; paintContent draws the text at the interpolated x offset.
 * setText and computeExtent set state back to 0, so the next paint measures again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TickerItem extends LabelItem implements IntTransform
{
    /**
     * Its value is the current x offset of the text.
     */
    private Interpolator scroller;
    // 0 = not measured yet, 1 = scrolling, 2 = text fits without scrolling
    private byte state;
    
    public TickerItem(Style style, String text) {
        super(style, null, text);
        this.scroller = new Interpolator(0);
    }
    
    protected final String getTypeName() {
        return "Ticker";
    }
    
    public final void setText(final String text) {
        super.setText(text);
        this.state = 0;
    }
    
    protected final int computeExtent(final int x, final int y, final int width, final int height) {
        this.state = 0;
        return super.computeExtent(x, y, width, height);
    }
    
    protected final void paintContent(final Graphics graphics, final Screen screen, final Style style, final int width, final int height) {
        // Falls back to static drawing when scrolling is off, the text fits, or a delay countdown
        // has finished (frameDelay of -1); frameDelay goes back to 0 so a later countdown starts
        // fresh.
        if (style.speed <= 0 || this.state == 2 || (style.delay > 0 && this.scroller.frameDelay == -1)) {
            this.scroller.frameDelay = 0;
            super.paintContent(graphics, screen, style, width, height);
            return;
        }
        final String text = this.text;
        final boolean reversed = style.reversed != 0;
        // Measures again after new text or a new size, or when the animator was dropped, so
        // scrolling restarts after transform returned 0.
        if (this.state == 0 || !Screen.getInstance().hasAnimator(this)) {
            final int stringWidth = style.font.stringWidth(text);
            if (stringWidth <= width) {
                this.state = 2;
            }
            else {
                if (reversed) {
                    final int overflow = stringWidth - width;
                    // Reversed mode moves only by the overflow: with stringWidth 300, width 100,
                    // an 'x' width of 6 and speed 50, duration is 50 × (200 / 6) = 50 × 33 = 1650.
                    this.scroller.duration = style.speed * (overflow / style.font.charWidth('x'));
                    if ((this.flags & 0x10000) == 0x0 && Logger.textDirection == 1) {
                        this.scroller.start(-overflow, 0);
                    }
                    else {
                        this.scroller.start(0, -overflow);
                    }
                }
                else {
                    // Normal mode moves the whole string out: 50 × (300 / 6) = 2500 for the same
                    // numbers.
                    this.scroller.duration = style.speed * (stringWidth / style.font.charWidth('x'));
                    if ((this.flags & 0x10000) == 0x0 && Logger.textDirection == 1) {
                        // With flag 0x10000 clear and Logger.textDirection of 1, the text moves
                        // right from its end-aligned position until it has left the right edge;
                        // otherwise it moves left from 0 until it has left the area.
                        this.scroller.start(width - stringWidth, width);
                    }
                    else {
                        this.scroller.start(0, -stringWidth);
                    }
                }
                Screen.getInstance().addAnimator(this);
                this.state = 1;
            }
        }
        if (this.state == 2) {
            super.paintContent(graphics, screen, style, width, height);
            return;
        }
        if (graphics.getClipHeight() > 0 && graphics.getClipWidth() > 0) {
            Screen.setColor(graphics, style.colorNormal);
            graphics.setFont(style.font);
            // Drawn at the Interpolator's current value with a TOP|LEFT anchor, and only when the
            // clip is not empty.
            graphics.drawString(Logger.wrapBidi(text), this.scroller.value, 0, 20);
        }
    }
    
    /**
     * Animator callback: time is the current time, and the returned value is the delay before the
     * next call, with 0 stopping the animation.
     */
    public final int transform(final int time) {
        // Repaints on every tick before checking visibility; a hidden item returns 0 and stops.
        this.repaint();
        if (Screen.getInstance().getVisibility(this) == Screen.VISIBILITY_HIDDEN) {
            return 0;
        }
        Style style = this.style;
        if (this.parent != null) {
            if (style.focusStyle != null && this.isRepaintPending()) {
                style = style.focusStyle;
            }
            else {
                style = style.resolveFocus(this.isFocusOwner());
            }
        }
        if (style.speed <= 0 || this.state == 2) {
            return 0;
        }
        // The first tick sets startTime.
        if (this.scroller.startTime == 0) {
            this.scroller.startTime = time;
        }
        // Returns a 200 delay before the next tick while a pass is still running.
        if (this.scroller.advance(0, time)) {
            return 200;
        }
        // At the end of a pass, frameDelay counts finished passes: delay 2 gives 2 passes, or 4
        // when reversed. At zero it becomes -1 and the animation stops, which paintContent reads
        // as a signal to draw statically.
        if (style.delay > 0) {
            if (this.scroller.frameDelay == 0) {
                this.scroller.frameDelay = style.delay;
                if (style.reversed != 0) {
                    this.scroller.frameDelay += this.scroller.frameDelay;
                }
            }
            --this.scroller.frameDelay;
            if (this.scroller.frameDelay <= 0) {
                this.scroller.frameDelay = -1;
                return 0;
            }
        }
        // Normal mode queues item action -3 and replays the same range; reversed mode swaps start
        // and target to run back.
        if (style.reversed == 0) {
            Screen.getInstance().queueItemAction(this, -3);
            this.scroller.start(this.scroller.startValue, this.scroller.targetValue);
        }
        else {
            this.scroller.start(this.scroller.targetValue, this.scroller.startValue);
        }
        return 200;
    }
}
