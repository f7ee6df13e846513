// Stand-in for the Nokia theme API's Element: one themed item, its kind ("color", "image", ...) and content.
package com.nokia.mid.ui.theme;

public interface Element {
    String getKind();

    Object getContent();
}
