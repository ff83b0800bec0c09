/*
 * Simulates a GPS reader: stores a fixed position as a fix, reports itself connected, waits in 100
 * ms steps for a listener, then stops.
 */
package app.GPS;

import game.GameUtils;

final class StartupTask extends NmeaReaderThread {
    public StartupTask(GpsState gps) {
        state = gps;
    }

    public final void run() {
        // Fixed position for the test mode
        state.position.set(12148055, 3123432);
        state.setFixed(true);

        connected = true;
        while (listener == null) {
            GameUtils.sleep(100);
        }

        onStopped();
    }
}
