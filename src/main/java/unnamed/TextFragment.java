/*
 * Immutable, hashable key for a piece of text drawn with one font and one set of flags.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextFragment {

    /** Text */
    public final String text;
    /** Font */
    public final Font font;
    public final int flags;

    private final int hash;

    /**
     * Constructor
     */
    public TextFragment(String text, Font font, int flags) {
        this.text = text;
        this.font = font;
        this.flags = flags;
        // The hash is computed once from the text, font face, size, style and flags, using
        // multiplier 31. equals compares the same five values, so fonts match by attributes rather
        // than identity and equal fragments always share a hash. A null text or font throws here.
        this.hash = (((((this.text.hashCode() * 31 + this.font.getFace()) * 31 +
                        this.font.getSize()) * 31 +
                       this.font.getStyle()) * 31) +
                     this.flags);
    }

    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final TextFragment that = (TextFragment) obj;
        if (this.flags != that.flags) return false;
        if (this.font.getFace() != that.font.getFace()) return false;
        if (this.font.getSize() != that.font.getSize()) return false;
        if (this.font.getStyle() != that.font.getStyle()) return false;
        return this.text.equals(that.text);
    }

    public final int hashCode() {
        return this.hash;
    }

    public final String toString() {
        return "TextFragment{" +
               "'" + text + '\'' +
               ", " + font.getFace() +
               ", " + font.getSize() +
               ", " + font.getStyle() +
               ", " + flags +
               ", " + hash +
               '}';
    }

}
