/*
 * Receives JSR-179 location updates into a shared GpsState while a background loop keeps a
 * location provider registered. run() obtains the default provider, registers this object, then
 * idles until the inherited listener field becomes non-null; on failure it waits up to ten seconds
 * and retries, and finally calls onStopped(). locationUpdated writes all fields while holding the
 * lock on the state object.
 */
package app.GPS;

import game.GameUtils;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Internal thread that receives location updates from GPS device.
 */
final class GpsListener extends NmeaReaderThread implements LocationListener {

    /**
     * Construct new instance
     */
    public GpsListener(GpsState state) {
        this.state = state;
    }

    /**
     * Invoked when location providers state changes
     */
    public void providerStateChanged(LocationProvider locProvider, int newState) {
    }

    /**
     * Invoked when location information are updated
     */
    public void locationUpdated(LocationProvider locProvider, Location location) {
        synchronized (state) {
            location.getLocationMethod();
            final int gpsstate = locProvider.getState();
            // Any provider state other than AVAILABLE (1) clears active but still stamps
            // lastFixTime.
            if (gpsstate != 1) {
                state.active = false;
                state.lastFixTime = GameUtils.currentTimeMillisInt();
            } else if (location.isValid()) {
                state.active = true;
                state.lastFixTime = GameUtils.currentTimeMillisInt();
                // Course in degrees scaled by 100 and truncated, e.g. 123.456 becomes 12345.
                state.timeSince = (int) (100.0 * location.getCourse());
                // Speed in metres per second times 3600, e.g. 2.5 becomes 9000.
                state.speed = (int) ((location.getSpeed() * 3600.0));

                state.refresh();
                state.setTime(location.getTimestamp());
                state.markFix();

                QualifiedCoordinates qc = location.getQualifiedCoordinates();
                float horizontal = qc.getHorizontalAccuracy();
                float vertical = qc.getVerticalAccuracy();
                // unknown accuracy is reported as NaN
                state.heading = (!Float.isNaN(horizontal) ? (int) (horizontal * 1000.0) : 99999);
                state.zone = (!Float.isNaN(vertical) ? (int) (vertical * 1000.0) : 99999);
                // Mean of the two scaled accuracies, e.g. 5 m horizontal and unknown vertical
                // gives (5000 + 99999) / 2 = 52499.
                state.rawA = (state.heading + state.zone) / 2;
                state.satelliteCount = (int) ((qc.getAltitude() * 1000.0));
                // Degrees scaled by 100000 and truncated, e.g. 12.345678 becomes 1234567.
                state.positionA.setLongitude((int) (qc.getLongitude() * 100000.0));
                state.positionA.setLatitude((int) (qc.getLatitude() * 100000.0));
                // The copy is taken before applyOffset runs on positionA.
                state.positionA.copyTo(state.positionB);
                state.positionA.applyOffset();
            }
            location.getExtraInfo("application/X-jsr179-location-nmea");
            // Both branches above refresh lastFixTime, so this clears active only when invalid
            // fixes keep arriving for over 15 seconds after the last valid one.
            if (state.active && GameUtils.currentTimeMillisInt() - state.lastFixTime > 15000) {
                state.active = false;
            }
            state.hasTrack = true;
        }
    }

    /**
     * Thread start entry point
     */
    public void run() {
        LocationProvider locProvider;

        locProvider = null;
        state.noFix = true;
        state.errorMessage = null;
        state.status = 6;
        while (listener == null) {
            try {
                locProvider = LocationProvider.getInstance(null);
                // Requests updates every second, with -1 selecting the provider's default timeout
                // and maximum age.
                locProvider.setLocationListener(this, 1, -1, -1);
                state.status = 1;
            } catch (Exception ex) {
                locProvider = null;
                state.errorMessage = ex.toString();
            }
            if (locProvider != null) {
                connected = true;
                state.status = 2;
                while (listener == null) {
                    GameUtils.sleep(1000);
                }
                connected = false;
                try {
                    // Failures while unregistering are ignored so the retry loop continues.
                    locProvider.setLocationListener(null, -1, -1, -1);
                    locProvider.reset();
                } catch (Exception ex) {
                }
            }
            locProvider = null;
            state.status = 7;
            // wait up to ten seconds before the next attempt
            int stopTime = GameUtils.currentTimeMillisInt();
            // The wait ends early once listener is set.
            while (GameUtils.currentTimeMillisInt() - stopTime <= 10000 && listener == null) {
                GameUtils.sleep(100);
            }
        }
        onStopped();
    }
}
