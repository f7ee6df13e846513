// Stand-in for the Nokia theme API's ThemeManager: this phone has no device theme, so there is no active theme.
package com.nokia.mid.ui.theme;

public class ThemeManager {
    private static final ThemeManager instance = new ThemeManager();
    private Theme activeTheme;

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        return instance;
    }

    public Theme getActiveTheme() {
        return activeTheme;
    }
}
