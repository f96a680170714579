/*
 * Runs a thread that sets the lights to level 100, waits 10 seconds, then every 20 seconds sets
 * them to 0 and straight back to 100 until it is interrupted; startFlashing and stopFlashing do
 * nothing unless feature flag bit 2 or 4 is set.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

public final class LightFlasher extends Thread {
    public final void run() {
        try {
            DeviceControl.setLights(0, 100);
            Thread.sleep(10000);
            for (;;) {
                DeviceControl.setLights(0, 0);
                DeviceControl.setLights(0, 100);
                Thread.sleep(20000);
            }
        } catch (InterruptedException e) {
        }
    }

    public final void stopFlashing() {
        if ((AppContext.getFeatureFlags() & 6) == 0) {
            return;
        }
        if (isAlive()) {
            try {
                // The interrupt ends a sleep with InterruptedException, which leaves run and ends
                // the thread.
                interrupt();
            } catch (Exception e) {
            }
        }
    }

    public final void startFlashing() {
        if ((AppContext.getFeatureFlags() & 6) == 0) {
            return;
        }
        if (!isAlive()) {
            start();
        }
    }
}
