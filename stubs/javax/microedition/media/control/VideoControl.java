// Stand-in for the JSR-135 VideoControl interface, which MicroEmulator's MMAPI leaves out (its players have no video).
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {

    int getSourceWidth();

    int getSourceHeight();

    int getDisplayX();

    int getDisplayY();

    int getDisplayWidth();

    int getDisplayHeight();
}
