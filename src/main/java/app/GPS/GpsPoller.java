/*
 * Simulates a GPS receiver by filling a shared GpsFix2 with a fixed position, speed and
 * availability flags, then refreshing its time once a second until stopSignal is set. Updates run
 * inside synchronized(state), so readers locking the same object see time and position change
 * together; finish is called after the loop ends.
 */
package app.GPS;

import app.AppUtil;
import app.DateTime;

public final class GpsPoller extends GpsSession {

    /**
     * Static, so every poller starts at the same coordinates, which can be changed before run.
     */
    public static int targetLat = 598663;
    public static int targetLon = 5236771;
    private boolean waiting;

    public GpsPoller(GpsFix2 position) {
        state = position;
    }

    // Simulated receiver: reports a fixed position once a second.
    public final void run() {
        state.estimated = false;
        state.differential = false;
        state.courseAvailable = false;
        state.speedAvailable = true;
        state.altitudeAvailable = true;
        state.position.set(targetLat, targetLon);
        state.setManual(true);
        state.speed = 19000;
        opened = true;
        int toggle = 0;
        int waitCount = 0;
        AppUtil.currentTimeMillisInt();
        while (stopSignal == null) {
            synchronized(state){
                state.setTime(DateTime.nowMillis());
                state.lastUpdateTime = AppUtil.currentTimeMillisInt();
                // While waiting, jump between two positions every few ticks
                if (waiting && waitCount++ > 4) {
                    waitCount = 0;
                    int lat, lon;
                    toggle = toggle == 0 ? 1 : 0;
                    if (toggle != 0) {
                        lat = 684675;
                        lon = 5224240;
                    } else {
                        lat = targetLat;
                        lon = targetLon;
                    }
                    state.position.set(lat, lon);
                }               
            }
            // Sleeps outside the lock so readers aren't blocked between ticks.
            AppUtil.sleep(1000);
        }
        finish();
    }
}
