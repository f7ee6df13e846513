/*
 * Gives screens the device's theme colors and images and control over the status zone, when the
 * platform theme API is present. Construction throws if the ThemeManager class cannot be loaded.
 * parseColor and loadImage both go through getThemeElement, which reads the active theme on its
 * first successful call, keeps it in the theme field, and resolves "group.id" keys against it.
 */
package unnamed;

import com.nokia.mid.ui.LCDUIUtil;
import com.nokia.mid.ui.theme.Element;
import com.nokia.mid.ui.theme.Theme;
import com.nokia.mid.ui.theme.ThemeManager;

import javax.microedition.lcdui.Image;

public class FullTouchSupport2 extends FullTouchSupport {
    private Theme theme = null;

    /**
     * Throws a RuntimeException when the theme API class is absent, so a successful construction
     * shows the API is available.
     */
    public FullTouchSupport2() {
        try {
            Class.forName("com.nokia.mid.ui.theme.ThemeManager");
        } catch (Throwable ex) {
            throw new RuntimeException("FullTouch not supported");
        }
    }

    public final void setStatusZoneVisible(Screen screen, boolean visible) {
        Boolean status = visible ? Boolean.TRUE : Boolean.FALSE;

        // The direct setter is tried first. If it throws, the same visibility is set through the
        // generic object-trait call, and each failure is only logged.
        try {
            LCDUIUtil.setStatusZoneVisibility(screen.getCanvas(), status);
        } catch (Throwable ex) {
            Logger.logError("FullTouch/setStatusZoneVisibility(" + screen + "," + visible + "): " + ex.toString(), ex);

            try {
                LCDUIUtil.setObjectTrait(screen.getCanvas(), "nokia.ui.canvas.status_zone", status);
            } catch (Throwable exec) {
                Logger.logError("FullTouch/setStatusZoneVisibility(" + screen + "," + visible + ") setObjectTrait: " + exec.toString(), exec);
            }
        }
    }

    private Element getThemeElement(String key) {
        Element el = null;
        String group;
        String id;
        try {
            ThemeManager themeManager;
            // The theme is read once and kept; while ThemeManager returns null, the lookup is
            // tried again on the next call.
            if (this.theme == null && (themeManager = ThemeManager.getInstance()) != null) {
                this.theme = themeManager.getActiveTheme();
            }
            if (this.theme != null) {
                RingList ids = MiscUtils.splitString(key, ".");

                // A key must split into exactly two parts, the group and the id; any other count,
                // or a failure inside the lookup, yields null.
                if (ids.size == 2) {
                    group = (String) ids.get(0);
                    id = (String) ids.get(1);
                    el = this.theme.getElement(group, id);
                }
            }
        } catch (Exception exec) {
            Logger.logError("Fulltouch.getElement " + exec, exec);
        }

        return el;
    }

    public final Integer parseColor(String key) {
        Element el = getThemeElement(key);
        // Returns null unless the element exists and is of kind color, so the caller gets either a
        // color or nothing.
        return ((el != null) && (el.getKind() == "color")) ? (Integer) el.getContent() : null;
    }

    public final Image loadImage(String key) {
        Element el = getThemeElement(key);
        return ((el != null) && (el.getKind() == "image")) ? (Image) el.getContent() : null;
    }
}
