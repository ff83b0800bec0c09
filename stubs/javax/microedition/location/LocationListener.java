/*
 * Stand-in for javax.microedition.location.LocationListener (JSR-179): the two callbacks a
 * LocationProvider makes to its registered listener.
 */
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
