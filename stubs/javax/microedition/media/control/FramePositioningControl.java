// Stand-in for the JSR-135 FramePositioningControl interface, which MicroEmulator's MMAPI leaves out.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface FramePositioningControl extends Control {

    int mapTimeToFrame(long mediaTime);
}
