/*
 * Places a native text editor over an InputField and keeps it in line with the drawn field. It
 * copies text back into the field when the editor reports actions or when a delete key is pressed.
 * init must run before show, handleKey or setActive, because they all use the editor it creates.
 * show works out position and size from the field's screen bounds and style, clips them to the
 * visible view, and then changes only the editor properties that differ.
 */
package unnamed;

import com.nokia.mid.ui.TextEditor;
import com.nokia.mid.ui.TextEditorListener;

public class TextEditorItem extends TextInput implements TextEditorListener {
    private TextEditor editor;

    public final void init(InputField owner, String defaultMode) {
        super.init(owner, defaultMode);
        int maxSize = owner.maxSize;
        String content = owner.getText();
        // A size of zero or less gets at least 1000 characters, or the content length if that is
        // longer. For example, 1500 characters of content give 1500.
        if (maxSize <= 0) {
            maxSize = Math.max(1000, content.length());
        }
        editor = TextEditor.createTextEditor(content, maxSize, owner.getConstraintFlags(), owner.getWidth(), owner.getHeight());
        editor.setParent(Screen.getInstance().getCanvas());
        editor.setTextEditorListener(this);
        editor.setInitialInputMode(defaultMode);
        // Places the editor at once so it matches the field.
        show();
    }

    public final void show() {
        Rect contentBounds = Screen.getContentBounds();
        Rect bounds = Screen.getAbsoluteBounds(super.owner);
        Rect viewBounds = Screen.getAbsoluteBounds(super.owner.getScreen().getChild(0));
        Style style = super.owner.style;
        boolean focused = super.owner.isFocusOwner();

        // The editor also counts as focused when the field's parent holds focus.
        if(!focused && super.owner.parent.isFocusOwner()) {
            focused = true;
        }

        style = style.resolveFocus(focused);

        // The one pixel left shift lines the native editor up with the drawn field.
        int posX = bounds.x + contentBounds.x + style.getLeft() - 1;
        int posY = bounds.y + contentBounds.y + style.getTop();

        // Size is the field's bounds minus the style's horizontal and vertical space.
        int width = bounds.width - style.getHorizontalSpace();
        int height = bounds.height - style.getVerticalSpace();

        // clip the editor to the visible view area
        if(posX + width  > viewBounds.x + contentBounds.x + viewBounds.width) {
            width = viewBounds.x + contentBounds.x + viewBounds.width - posX;
        }

        if(posY + height > viewBounds.y + contentBounds.y + viewBounds.height) {
            height = viewBounds.y + contentBounds.y + viewBounds.height - posY;
        }

        // When clipping leaves no width or height, the editor is hidden instead.
        if(width > 0 && height > 0) {
            int currentX = editor.getPositionX();
            int currentY = editor.getPositionY();
            int currentWidth = editor.getWidth();
            int currentHeight = editor.getHeight();
            if(width != currentWidth || height != currentHeight) {
                editor.setSize(width, height);
            }

            if(posX != currentX || posY != currentY) {
                editor.setPosition(posX, posY);
            }

            // Focus and visibility are reapplied on every call while focused, and once when focus
            // is lost. A focused editor becomes the current TextInput instance.
            if(focused != editor.hasFocus() || focused) {
                editor.setFocus(focused);
                editor.setVisible(focused);
                if(focused) {
                    TextInput.instance = this;
                }
            }

            // The editor is multiline unless flag bit 2097152 is set on the field.
            boolean multiline = (super.owner.flags & 2097152) == 0;
            if(multiline != editor.isMultiline()) {
                editor.setMultiline(multiline);
            }

            // Fonts are compared by reference.
            if(style.font != editor.getFont()) {
                editor.setFont(style.font);
            }

            if(style.colorNormal != editor.getForegroundColor()) {
                editor.setForegroundColor(style.colorNormal);
            }

            if(style.fill.color != editor.getBackgroundColor()) {
                editor.setBackgroundColor(style.fill.color);
            }
        } else {
            editor.setVisible(false);
        }

    }

    public void inputAction(TextEditor editor, int action) {
        // Bits 0x10 and 8 each send a type-1 key event to the screen, with codes -2 and -1. They
        // then hide the editor and copy its text into the field.
        if ((action & 0x10) != 0) {
            super.owner.getScreen().handleKeyEvent(1, -2);
            this.editor.setVisible(false);
            super.owner.setText(editor.getContent());
            super.owner.repaint();
        }
        if ((action & 8) != 0) {
            super.owner.getScreen().handleKeyEvent(1, -1);
            this.editor.setVisible(false);
            super.owner.setText(editor.getContent());
            super.owner.repaint();
        }
        if ((action & 0x20) != 0) {
            super.owner.repaint();
        }
        // Bit 1 copies the text, repaints, refreshes the command strip and queues item action -3
        // for the field.
        if ((action & 1) != 0) {
            super.owner.setText(editor.getContent());
            super.owner.repaint();
            super.owner.getScreen().updateCommandStrip();
            Screen.getInstance().queueItemAction(super.owner, -3);
        }
    }

    public final boolean handleKey(int type, int keyCode) {
        // Type 2 events are not handled and return false.
        if (type == 2) {
            return false;
        }
        switch (keyCode) {
            case -8:
            case -7:
            case -6:
            case 8: {
                int pos;
                // For example, with the caret at 5, the character at index 4 is removed. At 0
                // nothing changes, but the key still counts as handled.
                if ((pos = editor.getCaretPosition()) > 0) {
                    editor.delete(pos - 1, 1);
                    super.owner.setText(editor.getContent());
                    Screen.getInstance().queueItemAction(super.owner, -3);
                    super.owner.repaint();
                }
                return true;
            }
        }
        return false;

    }

    public final void setActive(boolean active) {
        // The editor is hidden whatever flag is passed.
        editor.setVisible(false);
    }

}
