// Stand-in for the phone's backlight control (Nokia UI API, com.nokia.mid.ui.DeviceControl), for
// running under MicroEmulator. It only records the level it is set to; getLights() reads it back.
package com.nokia.mid.ui;

public class DeviceControl {
    private static int lights = 100;

    private DeviceControl() {
    }

    /** num is the light (0 is the display backlight); level is 0 (off) to 100 (brightest). */
    public static void setLights(int num, int level) {
        if (level < 0 || level > 100) throw new IllegalArgumentException("level " + level);
        lights = level;
    }

    /** For tests and inspection: the last level set, 100 before any call. */
    public static int getLights() {
        return lights;
    }
}
