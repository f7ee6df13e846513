// Stand-in for the Nokia theme API's Theme: the device theme's elements by group and id.
package com.nokia.mid.ui.theme;

public interface Theme {
    Element getElement(String group, String id);
}
