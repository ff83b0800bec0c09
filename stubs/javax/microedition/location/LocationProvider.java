/*
 * Stand-in for javax.microedition.location.LocationProvider (JSR-179): one provider whose
 * locations come from a Source set with setSource (a stand-in hook, not part of the real API;
 * a later phase plugs in a source read from an NMEA file). While no source is set, or the source
 * has nothing, the provider is TEMPORARILY_UNAVAILABLE and reports no location.
 */
package javax.microedition.location;

public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    /** Where the stand-in's locations come from: null means none at the moment. */
    public interface Source {
        Location nextLocation();
    }

    private static Source source;

    private volatile int state = TEMPORARILY_UNAVAILABLE;
    private volatile Thread updater;

    public static synchronized void setSource(Source newSource) {
        source = newSource;
    }

    private static synchronized Source getSource() {
        return source;
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return new LocationProvider();
    }

    public int getState() {
        return state;
    }

    /** Aborts pending getLocation requests; the stand-in serves none, so nothing is pending. */
    public void reset() {
    }

    /**
     * Registers the listener (null removes it): every interval seconds (-1: 1 s) it gets the
     * source's location, and providerStateChanged when the state changes. Interval 0 means
     * state changes only.
     */
    public synchronized void setLocationListener(final LocationListener listener, int interval,
                                                 int timeout, int maxAge) {
        if (updater != null) {
            updater.interrupt();
            updater = null;
        }
        if (listener == null) {
            return;
        }
        final long period = interval < 0 ? 1000L : Math.max(1, interval) * 1000L;
        final boolean sendLocations = interval != 0;
        final LocationProvider provider = this;
        updater = new Thread() {
            public void run() {
                while (updater == this) {
                    Source current = getSource();
                    Location location = current == null ? null : current.nextLocation();
                    int newState = location == null ? TEMPORARILY_UNAVAILABLE : AVAILABLE;
                    if (newState != state) {
                        state = newState;
                        listener.providerStateChanged(provider, newState);
                    }
                    if (location != null && sendLocations && updater == this) {
                        listener.locationUpdated(provider, location);
                    }
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        updater.setDaemon(true);
        updater.start();
    }
}
