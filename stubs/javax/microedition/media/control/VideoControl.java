// Stand-in for the phone's video engine (MMAPI, JSR-135) video control, for running under
// MicroEmulator, whose media library has no video controls. The stand-in player's control only
// records these settings and draws nothing.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    int USE_DIRECT_VIDEO = 1;

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);
}
