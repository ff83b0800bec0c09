/*
 * Stand-in for javax.microedition.location.Location (JSR-179): one location report. Built by the
 * stand-in's location source (see LocationProvider.setSource); speed in m/s and course in degrees
 * are NaN when unknown; the NMEA sentences that gave it are served as extra info.
 */
package javax.microedition.location;

public class Location {
    private static final String NMEA_MIME = "application/X-jsr179-location-nmea";

    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final long timestamp;
    private final int method;
    private final boolean valid;
    private final String nmea;

    public Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp,
                    int method, boolean valid, String nmea) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
        this.method = method;
        this.valid = valid && coordinates != null;
        this.nmea = nmea;
    }

    public boolean isValid() {
        return valid;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return valid ? coordinates : null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public int getLocationMethod() {
        return method;
    }

    public String getExtraInfo(String mimeType) {
        return NMEA_MIME.equals(mimeType) ? nmea : null;
    }
}
