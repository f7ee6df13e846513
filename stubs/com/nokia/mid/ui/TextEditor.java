// Stand-in for the Nokia UI API's TextEditor: a plain editor model (text, caret, look, listener); it raises no events itself.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Font;

/**
 * Holds text, caret and look as plain fields. Unlike the device editor, it draws nothing and takes
 * no key input, so the content changes only through the constructor and delete.
 */
public class TextEditor extends CanvasItem {
    private final StringBuffer content = new StringBuffer();
    private final int maxSize;
    private final int constraints;
    private int caret;
    private TextEditorListener listener;
    private String inputMode;
    private boolean focus;
    private boolean multiline;
    private Font font = Font.getDefaultFont();
    private int foreground;
    private int background;

    protected TextEditor(String text, int maxSize, int constraints, int width, int height) {
        super(width, height);
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize " + maxSize);
        }
        this.maxSize = maxSize;
        this.constraints = constraints;
        if (text != null) {
            if (text.length() > maxSize) {
                throw new IllegalArgumentException("text longer than " + maxSize);
            }
            content.append(text);
        }
        caret = content.length();
    }

    public static TextEditor createTextEditor(String text, int maxSize, int constraints, int width, int height) {
        return new TextEditor(text, maxSize, constraints, width, height);
    }

    public void setTextEditorListener(TextEditorListener listener) {
        this.listener = listener;
    }

    public void setInitialInputMode(String mode) {
        this.inputMode = mode;
    }

    public String getContent() {
        return content.toString();
    }

    public int getCaretPosition() {
        return caret;
    }

    /**
     * Removes length characters at offset; a caret behind the removed part moves back with the
     * text.
     */
    public void delete(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > content.length()) {
            throw new StringIndexOutOfBoundsException("delete " + offset + "," + length);
        }
        content.delete(offset, offset + length);
        if (caret > offset + length) {
            caret -= length;
        } else if (caret > offset) {
            caret = offset;
        }
    }

    public boolean hasFocus() {
        return focus;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    public boolean isMultiline() {
        return multiline;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public int getForegroundColor() {
        return foreground;
    }

    public void setForegroundColor(int color) {
        this.foreground = color;
    }

    public int getBackgroundColor() {
        return background;
    }

    public void setBackgroundColor(int color) {
        this.background = color;
    }
}
