package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Multi-line text component (the script's "Text" type): breaks its text into lines that fit the
 * laid-out width, at newlines, after whitespace, or before the character that overflows, and
 * paints them with the style's font. A line limit (setMaxLines) keeps only the first lines.
 */
public class TextBlock extends UiComponent {
	/** Characters other than whitespace after which a line may break once it is half full. */
	private static String breakChars = "-/";

	protected String text;
	protected int lineCount;
	/**
	 * Line i spans lineStarts[i] to lineEnds[i] within getContent(), and setLine grows both arrays
	 * together.
	 */
	private int[] lineStarts = new int[4];
	private int[] lineEnds = new int[4];
	private int maxLines;
	private boolean overflow;
	/** The width lines are broken for; -1 until laid out, which breaks at newlines only. */
	private int layoutWidth = -1;
	private int indent;

	public static void loadSettings(Value config) {
		// Keeps the current characters when the setting is absent.
		breakChars = MiscUtils.getStringOrDefault(config, "text_break_chars", breakChars);
	}

	public static void saveSettings(Value config) {
		config.append(Value.pairWith("text_break_chars", Value.fromString(breakChars)));
	}

	public static boolean isNewline(char c) {
		return c == '\n';
	}

	public static boolean isCarriageReturn(char c) {
		return c == '\r';
	}

	public static boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || isNewline(c) || isCarriageReturn(c);
	}

	/**
	 * A line may break after whitespace; after one of breakChars only when the line, c included,
	 * already fills half the width, so a short prefix such as "e-" is not left alone on a line.
	 */
	public static boolean canBreakAt(char c, int x, int width) {
		// With width 100, a '-' that brings x to 40 gives no break, while one that brings x to 50
		// does (2 * 50 >= 100).
		return isWhitespace(c) || (breakChars.indexOf(c) >= 0 && x * 2 >= width);
	}

	public TextBlock(Style style, String text) {
		super(style);
		this.text = text == null ? "" : text;
		// layoutWidth is still -1 here, so this first pass splits only at newlines.
		this.breakLines(0);
	}

	protected String getTypeName() {
		return "Text";
	}

	/**
	 * Hook for subclasses that limit the text: it returns true when the text was changed.
	 */
	protected boolean limitText() {
		return false;
	}

	/**
	 * The text as it is broken and painted.
	 */
	protected String getContent() {
		return this.text;
	}

	public final String getText() {
		return this.text;
	}

	public void setText(String s) {
		this.text = s == null ? "" : s;
		// The result is ignored, because the full layout below runs in either case.
		this.limitText();
		this.layout(0, true);
	}

	public final void appendText(String s) {
		if (s != null) {
			this.text = this.text + s;
			this.limitText();
			// Appending can only change the last line and those after it, so breaking restarts
			// there.
			this.layout(this.lineCount - 1, true);
		}
	}

	public final int length() {
		return this.text.length();
	}

	public final char charAt(int index) {
		return this.text.charAt(index);
	}

	/**
	 * Sets the most lines kept; 0 or less keeps all.
	 */
	public final void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
		this.layout(0, true);
	}

	public final boolean hasOverflowText() {
		return this.overflow;
	}

	public final int getLineCount() {
		return this.lineCount;
	}

	public final String getLine(int line) {
		return this.text.substring(this.lineStarts[line], this.lineEnds[line]);
	}

	public final int lineStart(int line) {
		return this.lineStarts[line];
	}

	public final int lineEnd(int line) {
		return this.lineEnds[line];
	}

	/**
	 * The line holding the offset: the last one starting at or before it.
	 */
	public final int lineForOffset(int offset) {
		int line = this.lineCount - 1;
		while (line > 0 && this.lineStarts[line] > offset) {
			--line;
		}
		return line;
	}

	public final int getLineHeight() {
		return this.style.font.getHeight() + this.style.speed;
	}

	/**
	 * Height of the laid-out lines; the spacing after the last line is not counted.
	 */
	public int getTextHeight() {
		// Example: 3 lines with font height 12 and speed 2 give 3 * 14 - 2 = 40.
		return this.lineCount == 0 ? 0 : this.lineCount * this.getLineHeight() - this.style.speed;
	}

	public final void setLayoutWidth(int width) {
		this.layoutWidth = width;
		this.breakLines(0);
	}

	/**
	 * Keeps width pixels free at the end of the lines (at the left in right-to-left layout).
	 */
	public final void setIndent(int width) {
		// Only a changed indent breaks the lines again.
		if (width != this.indent) {
			this.indent = width;
			this.breakLines(0);
		}
	}

	public final int measureMaxLineWidth() {
		String s = this.getContent();
		Font font = this.style.font;
		int max = 0;
		for (int i = 0; i < this.lineCount; ++i) {
			// Measures the lines as last broken, so the result depends on the last layout width.
			max = Math.max(max, font.substringWidth(s, this.lineStarts[i], this.lineEnds[i] - this.lineStarts[i]));
		}
		return max;
	}

	/**
	 * The width of the widest paragraph, unbroken.
	 */
	protected int getContentWidth() {
		String s = this.getContent();
		Font font = this.style.font;
		int max = 0;
		int start = 0;
		// i reaches len, so the last paragraph is measured even without a trailing newline.
		for (int i = 0, len = s.length(); i <= len; ++i) {
			if (i == len || isNewline(s.charAt(i))) {
				max = Math.max(max, font.substringWidth(s, start, i - start));
				start = i + 1;
			}
		}
		return max;
	}

	protected int getContentHeight(int width) {
		// Asking for the height also sets the width and breaks the lines.
		this.layoutWidth = width;
		this.breakLines(0);
		return this.getTextHeight();
	}

	protected int computeExtent(int x, int y, int width, int height) {
		this.layoutWidth = width;
		this.breakLines(0);
		// A height of 0 lets the text decide; any other height is kept.
		return height == 0 ? this.getTextHeight() : height;
	}

	/**
	 * Breaks the lines again from the given line on (the ones before it are kept). With repaint
	 * set, an attached block is redrawn, and its parent laid out again when the line count
	 * changed.
	 */
	public final void layout(int fromLine, boolean repaint) {
		int oldCount = this.lineCount;
		this.breakLines(fromLine);
		if (repaint && this.parent != null) {
			// A different line count changes the block's height, so the layout from the root is
			// done again.
			if (this.lineCount != oldCount) {
				this.requestRedrawRoot();
			}
			this.repaint();
		}
	}

	private void breakLines(int fromLine) {
		String s = this.getContent();
		Font font = this.style.font;
		// No layout width means no width breaks. Otherwise at least 1 pixel remains after the
		// indent, so each line still takes one character.
		int width = this.layoutWidth < 0 ? 0 : Math.max(1, this.layoutWidth - this.indent);
		int len = s.length();
		// Only lines already set have a known start, so a restart past the last line begins at the
		// last line.
		if (fromLine >= this.lineCount) {
			fromLine = this.lineCount - 1;
		}
		if (fromLine < 0) {
			fromLine = 0;
		}
		int line = fromLine;
		int pos = line > 0 ? Math.min(this.lineStarts[line], len) : 0;
		this.overflow = false;
		while (true) {
			// Reaching maxLines sets overflow and stops, leaving the rest of the text unbroken.
			if (this.maxLines > 0 && line >= this.maxLines) {
				this.overflow = true;
				break;
			}
			int i = pos;
			int w = 0;
			int candidate = -1;
			boolean full = false;
			while (i < len) {
				char c = s.charAt(i);
				if (isNewline(c)) {
					break;
				}
				if (!isCarriageReturn(c)) {
					// Carriage returns take no width.
					w += font.charWidth(c);
				}
				// at least one character on each line
				if (width > 0 && w > width && i > pos) {
					full = true;
					break;
				}
				++i;
				// The candidate is the index after c, so c stays on the current line.
				if (width > 0 && canBreakAt(c, w, width)) {
					candidate = i;
				}
			}
			int end;
			int next;
			if (!full) {
				end = i;
				// The newline is skipped. At the end of the text next is -1, so "ab\n" gives "ab"
				// followed by an empty last line.
				next = i < len ? i + 1 : -1;
			} else if (isWhitespace(s.charAt(i))) {
				// a space that does not fit ends the line and is dropped
				end = i;
				next = i + 1;
			} else if (candidate > pos) {
				// Otherwise the line breaks at the last allowed point, or inside the word when the
				// line has none.
				end = candidate;
				next = candidate;
			} else {
				end = i;
				next = i;
			}
			// the whitespace or carriage return where a line breaks is not drawn
			if (end > pos && isWhitespace(s.charAt(end - 1)) && (full || isCarriageReturn(s.charAt(end - 1)))) {
				--end;
			}
			this.setLine(line++, pos, end);
			if (next < 0) {
				break;
			}
			pos = next;
		}
		this.lineCount = line;
	}

	private void setLine(int line, int start, int end) {
		if (line >= this.lineStarts.length) {
			int[] starts = new int[line * 2];
			int[] ends = new int[line * 2];
			System.arraycopy(this.lineStarts, 0, starts, 0, line);
			System.arraycopy(this.lineEnds, 0, ends, 0, line);
			this.lineStarts = starts;
			this.lineEnds = ends;
		}
		this.lineStarts[line] = start;
		this.lineEnds[line] = end;
	}

	protected void paintContent(Graphics g, Screen screen, Style resolved, int width, int height) {
		this.paintText(g, resolved, width, height, resolved.flags);
	}

	/**
	 * Draws the lines in the given style inside width by height, placed by the anchor's
	 * horizontal and vertical bits; left and right swap in right-to-left layout.
	 */
	public final void paintText(Graphics g, Style style, int width, int height, int anchor) {
		if (this.layoutWidth < 0) {
			// A block that was never laid out takes the paint width.
			this.setLayoutWidth(width);
		}
		String s = this.getContent();
		Font font = style.font;
		int lineHeight = font.getHeight() + style.speed;
		int y = Screen.alignVertical(anchor, height, this.lineCount * lineHeight - style.speed);
		// Flag 0x10000 keeps left-to-right order even when the text direction is right-to-left.
		boolean rtl = Logger.textDirection == 1 && (this.flags & 0x10000) == 0;
		int align = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		if (rtl && align != Graphics.HCENTER) {
			// Centre stays as it is; left and right swap.
			align = align == Graphics.RIGHT ? Graphics.LEFT : Graphics.RIGHT;
		}
		g.setFont(font);
		Screen.setColor(g, style.colorNormal);
		int clipY = g.getClipY();
		int clipBottom = clipY + g.getClipHeight();
		boolean force = Screen.hasClipNode(this);
		for (int i = 0; i < this.lineCount; ++i, y += lineHeight) {
			// Only lines overlapping the clip are drawn.
			if (y + lineHeight > clipY && y < clipBottom) {
				String line = s.substring(this.lineStarts[i], this.lineEnds[i]);
				// In right-to-left layout the indent space sits at the left, so lines start after
				// it.
				int x = (rtl ? this.indent : 0) + Screen.alignHorizontal(align, width - this.indent, font.stringWidth(line));
				Screen.drawText(g, line, font, style.colorNormal, x, y + Logger.layoutMode, Graphics.TOP | Graphics.LEFT, force);
			}
		}
	}
}
