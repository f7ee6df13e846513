/*
 * Holds the look of a UI component: margin, border, fill and padding insets, an optional rounded
 * gradient box, per-state fonts, colors and images, and animation parameters read by ticker-like
 * items. The state getters all use index 0 to 3 for normal, focused, pressed and disabled.
 * resolve() rewrites flags and insets once per reset(), and getTotalInsets caches the summed
 * insets until reset() clears them. paint draws the layers from the outside in, moving the
 * graphics origin inward at each step. Several methods walk the focusStyle chain, each stopping at
 * a null or self-referencing link.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Style
{
    public String name;
    public int preferredWidth;
    public int preferredHeight;
    /**
     * Bit 0x40 makes resolve() skip this style; bits 0x1, 0x4 and 0x8 are rewritten by
     * normalizeFlags.
     */
    public int flags;
    public Insets margin;
    public RoundedBox cornerBox;
    public Border border;
    public Background fill;
    public Insets padding;
    /**
     * Script run by dispatchPaint; removeCallback clears it when it belongs to a module being
     * removed.
     */
    public QueuedTask action;
    public Font font;
    public Font fontFocused;
    public Font fontPressed;
    public Font fontDisabled;
    public int colorNormal;
    public int colorFocused;
    public int colorPressed;
    public int colorDisabled;
    public Picture imageNormal;
    public Picture imageFocused;
    public Picture imagePressed;
    public Picture imageDisabled;
    public int speed;
    public int reversed;
    public int delay;
    public int pause;
    /**
     * Style used while focused, chosen by resolveFocus; it may point back to this style, which
     * every chain walk here treats as the end.
     */
    public Style focusStyle;
    /**
     * Cached sum of margin, border and padding, built lazily by getTotalInsets and cleared only by
     * reset.
     */
    Insets totalInsets;
    /**
     * Set by resolve so its one-time rewrites of flags and insets are not repeated.
     */
    private boolean resolved;
    /**
     * When true, paint outlines each style's outer box.
     */
    public static boolean showBounds = false;
    /**
     * When false, touch screens ignore focusStyle in resolveFocus.
     */
    static boolean touchShowFocus = false;
    
    public static void loadSettings(final Value value) {
        // Passes the current value as the default for the touch_show_focus key.
        Style.touchShowFocus = MiscUtils.getBooleanOrDefault(value, "touch_show_focus", Style.touchShowFocus);
    }
    
    public static void saveSettings(final Value value) {
        // Writes the same key that loadSettings reads.
        value.append(Value.pairWith("touch_show_focus", Value.fromBoolean(Style.touchShowFocus)));
    }
    
    public Style(final String name) {
        this.margin = Insets.ZERO;
        this.cornerBox = null;
        this.border = Border.EMPTY;
        this.fill = Background.EMPTY;
        this.padding = Insets.ZERO;
        // Every state color starts as 0xFF000000; reset() does not touch colors, so they keep
        // their values across it.
        this.colorNormal = -16777216;
        this.colorFocused = -16777216;
        this.colorPressed = -16777216;
        this.colorDisabled = -16777216;
        this.resolved = false;
        this.name = name;
        // reset() repeats the inset and fill defaults above and also sets all four fonts to the
        // platform default font, so a new style never starts with a null font.
        this.reset();
    }
    
    public Style(final String s, final Style style) {
        // Copies field references, not objects, so margin, border, fill, padding and pictures are
        // shared with the source; name, action, focusStyle and the resolved mark are not copied,
        // and a null source gives a plain default style.
        this(s);
        if (style != null) {
            this.preferredWidth = style.preferredWidth;
            this.preferredHeight = style.preferredHeight;
            this.flags = style.flags;
            this.margin = style.margin;
            this.cornerBox = style.cornerBox;
            this.border = style.border;
            this.fill = style.fill;
            this.padding = style.padding;
            this.font = style.font;
            this.fontFocused = style.fontFocused;
            this.fontPressed = style.fontPressed;
            this.fontDisabled = style.fontDisabled;
            this.colorNormal = style.colorNormal;
            this.colorFocused = style.colorFocused;
            this.colorPressed = style.colorPressed;
            this.colorDisabled = style.colorDisabled;
            this.imageNormal = style.imageNormal;
            this.imageFocused = style.imageFocused;
            this.imagePressed = style.imagePressed;
            this.imageDisabled = style.imageDisabled;
            this.speed = style.speed;
            this.reversed = style.reversed;
            this.delay = style.delay;
            this.pause = style.pause;
        }
    }
    
    /**
     * Restores insets, fill, fonts and images to defaults and drops focusStyle, the inset cache
     * and the resolved mark, so resolve() will run again; colors, sizes, flags, action and
     * animation parameters stay as they are.
     */
    public final void reset() {
        this.margin = Insets.ZERO;
        this.cornerBox = null;
        this.border = Border.EMPTY;
        this.fill = Background.EMPTY;
        this.padding = Insets.ZERO;
        final Font defaultFont = Font.getDefaultFont();
        this.fontDisabled = defaultFont;
        this.fontPressed = defaultFont;
        this.fontFocused = defaultFont;
        this.font = defaultFont;
        final Picture picture = null;
        this.imagePressed = picture;
        this.imageDisabled = picture;
        this.imageFocused = picture;
        this.imageNormal = picture;
        this.focusStyle = null;
        this.totalInsets = null;
        this.resolved = false;
    }
    
    /**
     * Index order matches getFont and getImage; any other index returns 0.
     */
    public final int getColor(final int n) {
        switch (n) {
            case 0: {
                return this.colorNormal;
            }
            case 1: {
                return this.colorFocused;
            }
            case 2: {
                return this.colorPressed;
            }
            case 3: {
                return this.colorDisabled;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Index 0 to 3 maps to speed, reversed, delay and pause; any other index gives 0.
     */
    public final int getParam(final int n) {
        switch (n) {
            case 0: {
                return this.speed;
            }
            case 1: {
                return this.reversed;
            }
            case 2: {
                return this.delay;
            }
            case 3: {
                return this.pause;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * An out-of-range index gives null.
     */
    public final Font getFont(final int n) {
        switch (n) {
            case 0: {
                return this.font;
            }
            case 1: {
                return this.fontFocused;
            }
            case 2: {
                return this.fontPressed;
            }
            case 3: {
                return this.fontDisabled;
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * An out-of-range index gives null.
     */
    public final Picture getImage(final int n) {
        switch (n) {
            case 0: {
                return this.imageNormal;
            }
            case 1: {
                return this.imageFocused;
            }
            case 2: {
                return this.imagePressed;
            }
            case 3: {
                return this.imageDisabled;
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Sums each side of margin, border and padding; a left margin of 2, border of 1 and padding of
     * 3 give 6. Because the result is cached, replacing those fields later has no effect here
     * until reset() clears the cache.
     */
    public final Insets getTotalInsets() {
        if (this.totalInsets == null) {
            this.totalInsets = new Insets(this.margin.left + this.border.left + this.padding.left, this.margin.right + this.border.right + this.padding.right, this.margin.top + this.border.top + this.padding.top, this.margin.bottom + this.border.bottom + this.padding.bottom);
        }
        return this.totalInsets;
    }
    
    public final int getLeft() {
        return this.getTotalInsets().left;
    }
    
    public final int getTop() {
        return this.getTotalInsets().top;
    }
    
    public final int getRight() {
        return this.getTotalInsets().right;
    }
    
    public final int getBottom() {
        return this.getTotalInsets().bottom;
    }
    
    public final int getHorizontalSpace() {
        return this.getTotalInsets().getHorizontal();
    }
    
    public final int getVerticalSpace() {
        return this.getTotalInsets().getVertical();
    }
    
    /**
     * Returns focusStyle only when b is true, focusStyle is set, and the device is not a touch
     * screen with touchShowFocus off; every other case returns this style.
     */
    public final Style resolveFocus(final boolean b) {
        if (b) {
            final Style focusStyle = this;
            if (this.focusStyle == null || (Screen.getInstance().isTouchScreen() && !Style.touchShowFocus)) {
                return focusStyle;
            }
            return this.focusStyle;
        }
        else {
            return this;
        }
    }
    
    /**
     * n and n2 are the outer width and height. Each layer translates the origin inward and shrinks
     * n3 and n4, so the method returns with graphics translated to the content's top-left and does
     * not undo that. When b is true it also clips to the content area.
     */
    public final void paint(final UiComponent uiComponent, final Graphics graphics, final int n, final int n2, final boolean b) {
        int n3 = n - this.margin.getHorizontal();
        int n4 = n2 - this.margin.getVertical();
        graphics.translate(this.margin.left, this.margin.top);
        if (this.cornerBox != null) {
            final RoundedBox cornerBox = this.cornerBox;
            final int x = cornerBox.x;
            final int y = cornerBox.y;
            // Length of the straight part between two corners: with n3 of 100, cornerBox.width of
            // 0 and radius 8 it is 84.
            final int n5 = n3 + cornerBox.width - cornerBox.radius - cornerBox.radius;
            final int n6 = n4 + cornerBox.height - cornerBox.radius - cornerBox.radius;
            if (cornerBox.radius > 0) {
                if (cornerBox.image == null) {
                    // build the corner image once: a radial blend from colorStart to colorEnd
                    final RoundedBox roundedBox = cornerBox;
                    final Style style = this;
                    // One quarter-circle tile, radius by radius pixels, zero at first so pixels
                    // beyond the radius stay transparent.
                    final int[] array = new int[cornerBox.radius * cornerBox.radius];
                    for (int i = 0; i < style.cornerBox.radius; ++i) {
                        for (int j = 0; j < style.cornerBox.radius; ++j) {
                            final float sqrt = (float)Math.sqrt(j * j + i * i);
                            // Rows are flipped, so i of 0 lands on the bottom row and the blend
                            // grows outward from the bottom-left pixel.
                            final int n7 = j + (style.cornerBox.radius - i - 1) * style.cornerBox.radius;
                            if (sqrt <= style.cornerBox.radius) {
                                array[n7] = Background.blendColor(style.cornerBox.colorStart, style.cornerBox.colorEnd, sqrt / (style.cornerBox.radius - 1));
                            }
                        }
                    }
                    // Stored on the RoundedBox, so every style sharing that box reuses the tile.
                    roundedBox.image = Image.createRGBImage(array, style.cornerBox.radius, style.cornerBox.radius, true);
                }
                // The tile is drawn four times with Sprite transforms 6, 0, 5 and 3 (rotations of
                // 270, 0, 90 and 180 degrees) and a TOP|LEFT anchor, giving the top-left,
                // top-right, bottom-right and bottom-left corners.
                graphics.drawRegion(cornerBox.image, 0, 0, cornerBox.radius, cornerBox.radius, 6, x, y, 20);
                graphics.drawRegion(cornerBox.image, 0, 0, cornerBox.radius, cornerBox.radius, 0, x + cornerBox.radius + n5, y, 20);
                graphics.drawRegion(cornerBox.image, 0, 0, cornerBox.radius, cornerBox.radius, 5, x + cornerBox.radius + n5, y + cornerBox.radius + n6, 20);
                graphics.drawRegion(cornerBox.image, 0, 0, cornerBox.radius, cornerBox.radius, 3, x, y + cornerBox.radius + n6, 20);
                // Top and left strips pass the two colors in the opposite order to the bottom and
                // right strips, mirroring them across the box.
                Background.fillGradient(graphics, x + cornerBox.radius, y, n5, cornerBox.radius, cornerBox.colorEnd, cornerBox.colorStart, false);
                Background.fillGradient(graphics, x + cornerBox.radius, y + n6 + cornerBox.radius, n5, cornerBox.radius, cornerBox.colorStart, cornerBox.colorEnd, false);
                Background.fillGradient(graphics, x, y + cornerBox.radius, cornerBox.radius, n6, cornerBox.colorEnd, cornerBox.colorStart, true);
                Background.fillGradient(graphics, x + n5 + cornerBox.radius, y + cornerBox.radius, cornerBox.radius, n6, cornerBox.colorStart, cornerBox.colorEnd, true);
            }
            // The centre is filled with colorStart even when radius is 0, so a zero-radius box is
            // a plain rectangle.
            Screen.setColor(graphics, cornerBox.colorStart);
            graphics.fillRect(x + cornerBox.radius, y + cornerBox.radius, n5, n6);
        }
        // The border gets the size inside the margin; the fill then gets the size inside the
        // border.
        this.border.paint(uiComponent, this, graphics, n3, n4);
        graphics.translate(this.border.left, this.border.top);
        n3 -= this.border.getHorizontal();
        n4 -= this.border.getVertical();
        this.fill.paint(graphics, n3, n4);
        graphics.translate(this.padding.left, this.padding.top);
        if (Style.showBounds) {
            // The outline is blue and covers the whole outer box, found by undoing the three
            // translations.
            graphics.setColor(255);
            graphics.setStrokeStyle(0);
            graphics.drawRect(-(this.margin.left + this.border.left + this.padding.left), -(this.margin.top + this.border.top + this.padding.top), n - 1, n2 - 1);
            graphics.setStrokeStyle(0);
        }
        if (b) {
            // The clip is relative to the content origin set by the last translate.
            graphics.clipRect(0, 0, n3 - this.padding.getHorizontal(), n4 - this.padding.getVertical());
        }
    }
    
    /**
     * Walks the focusStyle chain and calls getImage on every picture; like removeCallback it stops
     * at a style that points to itself.
     */
    public final void loadImages() {
        Style focusStyle = this;
        do {
            if (focusStyle.imageNormal != null) {
                focusStyle.imageNormal.getImage();
            }
            if (focusStyle.imageFocused != null) {
                focusStyle.imageFocused.getImage();
            }
            if (focusStyle.imagePressed != null) {
                focusStyle.imagePressed.getImage();
            }
            if (focusStyle.imageDisabled != null) {
                focusStyle.imageDisabled.getImage();
            }
            if (focusStyle.border.image != null) {
                focusStyle.border.image.getImage();
            }
            if (focusStyle.fill.image != null) {
                focusStyle.fill.image.getImage();
            }
            if (focusStyle.focusStyle == focusStyle) {
                break;
            }
            focusStyle = focusStyle.focusStyle;
        } while (focusStyle != null);
    }
    
    // mirrors the horizontal alignment bits; a value of 1 is left unchanged
    public static int normalizeFlags(final int n) {
        // Bits 0x1, 0x4 and 0x8 are tested together: 0x8 alone becomes 0x4, and any other mix
        // except exactly 0x1 becomes 0x8, so 0x4, 0x0 and 0x9 all become 0x8. Bit 0x2 and all bits
        // above 0xF pass through unchanged.
        final int n2 = n & 0xFFFFFFF2;
        switch (n & 0xD) {
            case 1: {
                return n;
            }
            case 8: {
                return n2 | 0x4;
            }
            default: {
                return n2 | 0x8;
            }
        }
    }
    
    public final boolean isResolved() {
        return this.resolved;
    }
    
    /**
     * Normalizes flags, calls swap on the three insets and prepare on the fill, then resolves the
     * focus chain. resolved is set before recursing, so a focusStyle that points back here ends
     * the recursion. Styles with flag 0x40 are never changed here and stay unresolved.
     */
    public final void resolve() {
        if (this.resolved || (this.flags & 0x40) != 0x0) {
            return;
        }
        this.flags = normalizeFlags(this.flags);
        this.margin.swap();
        this.padding.swap();
        this.border.swap();
        this.fill.prepare();
        this.resolved = true;
        if (this.focusStyle != null) {
            this.focusStyle.resolve();
        }
    }
    
    public final void setBorderAction(final QueuedTask script) {
        // The shared Border.EMPTY is replaced rather than changed, so other styles using it are
        // unaffected; an existing border is switched to kind 3 in place.
        if (this.border == Border.EMPTY) {
            this.border = new Border(3);
        }
        else {
            this.border.kind = 3;
        }
        this.border.script = script;
        this.fill.type = 0;
    }
    
    public final void setAction(final QueuedTask action) {
        this.action = action;
    }
    
    public final void dispatchPaint(final UiComponent uiComponent, final Style style, final Graphics graphics, final int n, final int n2) {
        // The script receives the style argument, not this style.
        runPaintScript(this.action, uiComponent, style, graphics, n, n2);
    }

    /**
     * Does nothing when canRun rejects the action. Component, graphics, style and size go into
     * interpreter slots 1 to 5, and the interpreter is released in finally even if execute throws.
     */
    static void runPaintScript(final QueuedTask action, final UiComponent uiComponent, final Style style, final Graphics graphics, final int n, final int n2) {
        if (!StackInterpreter.canRun(action)) {
            return;
        }
        final ModuleManager instance = Suite.instance.getModuleManager();
        final StackInterpreter screen = instance.obtainInterpreter();
        try {
            screen.setObject(1, uiComponent);
            screen.setObject(2, graphics);
            screen.setObject(3, style);
            screen.setInt(4, n);
            screen.setInt(5, n2);
            screen.execute(action);
        }
        finally {
            instance.releaseInterpreter(screen);
        }
    }
    
    /**
     * Walks the focus chain, clearing the paint action and border script of each style whose
     * script belongs to scriptModule.
     */
    public final void removeCallback(final ScriptModule scriptModule) {
        Style focusStyle = this;
        while (true) {
            if (focusStyle.action != null && focusStyle.action.module == scriptModule) {
                focusStyle.action.clearFields();
            }
            if (focusStyle.border.script != null && focusStyle.border.script.module == scriptModule) {
                focusStyle.border.script.clearFields();
            }
            if (focusStyle.focusStyle == null || focusStyle.focusStyle == focusStyle) {
                return;
            }
            focusStyle = focusStyle.focusStyle;
        }
    }
}
