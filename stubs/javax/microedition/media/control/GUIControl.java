// Stand-in for the phone's video engine (MMAPI, JSR-135) display control base, for running under
// MicroEmulator, whose media library has no video controls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
