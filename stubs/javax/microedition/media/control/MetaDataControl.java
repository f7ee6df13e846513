// Stand-in for the JSR-135 MetaDataControl interface, which MicroEmulator's MMAPI leaves out (its players carry no metadata).
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {

    String TITLE_KEY = "title";

    String[] getKeys();

    String getKeyValue(String key);
}
