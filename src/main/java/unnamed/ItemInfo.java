/*
 * Read-only accessors for an item's icon, label, hint, checked state, value, target and key
 * lookup.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ItemInfo {

    Image getIcon();

    boolean isSelectable();

    String getLabel();

    String getHint();

    boolean isChecked();

    String getValue();

    String getTarget();

    String resolveKey(String key);

}
