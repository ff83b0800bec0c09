/*
 * Stand-in for javax.microedition.location.LocationException (JSR-179): no provider can serve.
 */
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException() {
    }

    public LocationException(String message) {
        super(message);
    }
}
