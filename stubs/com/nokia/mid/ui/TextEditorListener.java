// Stand-in for the Nokia UI API's TextEditorListener: receives a TextEditor's input actions.
package com.nokia.mid.ui;

public interface TextEditorListener {
    void inputAction(TextEditor editor, int actions);
}
