/*
 * Turns JSR-179 location callbacks into fields of a shared GpsFix2 record and keeps the provider
 * connected from a background loop. run registers this object as the listener, waits, tears the
 * provider down and, unless notifyOnExit is set, reconnects after a 10 s pause. locationUpdated
 * converts each update into scaled integers inside a lock on the state object. When the provider
 * gives no course or speed, estimateMotion derives them from a short window of recent position
 * changes. Both static describe methods turn provider method and state codes into display text.
 */
package app.GPS;

import app.AppUtil;
import app.ScreenRouter;
import math.Geodesy;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class GpsTracker extends GpsSession implements LocationListener {
    /**
     * Window of up to four recorded displacements: deltaX and deltaY in position units and
     * deltaTimes in milliseconds. The first sampleCount entries are valid, with the oldest at
     * index 0.
     */
    private long[] deltaX = new long[4];
    private long[] deltaY = new long[4];
    private long[] deltaTimes = new long[4];
    /**
     * True once lastX, lastY and lastSampleTime hold a sample from the current run of valid fixes.
     * It is cleared when the provider is not available and on every reconnect, which restarts the
     * window.
     */
    private boolean hasFix;
    private int lastX;
    private int lastY;
    private long lastSampleTime;
    private int sampleCount;
    private boolean speedEstimateEnabled = true;

    public GpsTracker(boolean notifyOnExit, GpsFix2 state) {
        this.notifyOnExit = notifyOnExit;
        this.state = state;
    }

    /**
     * Records a displacement only after a clear move or a long gap. With hadFix set, dx=30, dy=20
     * and dt=1000 pass none of the tests, so nothing changes; dx=60 records a sample. Course and
     * speed are written only when the provider left them unset.
     */
    private void estimateMotion(long timestamp) {
        if (!this.hasFix) {
            // After the fix was lost, the old window is dropped so displacements across the gap
            // are not mixed with new ones.
            this.sampleCount = 0;
        }

        int x = this.state.position.getX();
        int y = this.state.position.getY();
        int time = (int)timestamp;
        boolean hadFix = this.hasFix;
        long dx = x - this.lastX;
        long dy = y - this.lastY;
        long dt = time - this.lastSampleTime;
        if (dx < -50L || dx > 50L || dy < -50L || dy > 50L || dt > 3000L || !hadFix) {
            this.lastX = x;
            this.lastY = y;
            this.lastSampleTime = time;
            this.hasFix = true;
            // The first sample after a fix only seeds lastX, lastY and lastSampleTime. Requiring
            // dt > 0 keeps every stored time span positive, so sumTime below can never be zero.
            if (hadFix && dt > 0L) {
                int i;
                // When the window is full, entries shift left by one to drop the oldest, freeing
                // the last slot for the new sample.
                if (this.sampleCount >= this.deltaX.length) {
                    for(i = 1; i < this.sampleCount; ++i) {
                        this.deltaX[i - 1] = this.deltaX[i];
                        this.deltaY[i - 1] = this.deltaY[i];
                        this.deltaTimes[i - 1] = this.deltaTimes[i];
                    }

                    --this.sampleCount;
                }

                this.deltaX[this.sampleCount] = dx;
                this.deltaY[this.sampleCount] = dy;
                this.deltaTimes[this.sampleCount] = dt;
                ++this.sampleCount;
                if (this.sampleCount >= 2) {
                    // derive speed and heading from the recent displacements
                    long sumX = 0L;
                    long sumY = 0L;
                    long sumTime = 0L;

                    for(i = 0; i < this.sampleCount; ++i) {
                        sumX += this.deltaX[i];
                        sumY += this.deltaY[i];
                        sumTime += this.deltaTimes[i];
                    }

                    // Speed is the length of the summed displacement divided by the summed time.
                    // The factor 1000 turns milliseconds into seconds, giving position units per
                    // second.
                    int speed = (int)(1000L * Geodesy.squareRoot(sumX * sumX + sumY * sumY) / sumTime);
                    long firstY = 0L;
                    long firstX = 0L;

                    // Heading uses only the two oldest displacements in the window, while speed
                    // uses all of them.
                    for(i = 0; i < 2; ++i) {
                        firstX += this.deltaX[i];
                        firstY += this.deltaY[i];
                    }

                    // Subtracting from 9000 turns the atan2 angle, measured from the x axis, into
                    // a bearing measured from the y axis in the opposite sense. The loops below
                    // then wrap it into 0..35999.
                    int heading = 9000 - Geodesy.atan2Centideg((int)firstY, (int)firstX);

                    while(heading < 0) {
                        heading += 36000;
                    }

                    while(heading >= 36000) {
                        heading -= 36000;
                    }

                    // Provider values take precedence: the estimate fills rawCourse and speed only
                    // when the provider left the matching flag unset.
                    if (!this.state.courseAvailable) {
                        this.state.rawCourse = heading;
                        this.state.courseAvailable = true;
                    }

                    // speedEstimateEnabled gates only the speed estimate; the heading estimate is always
                    // allowed.
                    if (!this.state.speedAvailable && this.speedEstimateEnabled) {
                        // The 4000 factor puts the estimate into the same speed field that
                        // locationUpdated fills with 3600 × getSpeed().
                        this.state.speed = 4000 * speed;
                        this.state.speedAvailable = true;
                    }

                }
            }
        }
    }

    /**
     * Decodes the technique from the low byte, then appends the type and assistance bits. For
     * example, 65537 gives "Satellite, TerminalBased", and a low byte with no single known bit
     * gives "Unknown".
     */
    public static String describeMethod(int method) {
        StringBuffer buffer = new StringBuffer();
        switch(method & 255) {
            case 1:
                buffer.append("Satellite");
                break;
            case 2:
                buffer.append("TimeDifference");
                break;
            case 4:
                buffer.append("TimeOfArrival");
                break;
            case 8:
                buffer.append("CellID");
                break;
            case 16:
                buffer.append("ShortRange");
                break;
            case 32:
                buffer.append("AngleOfArrival");
                break;
            default:
                buffer.append("Unknown");
        }

        switch(method & 196608) {
            case 65536:
                buffer.append(", TerminalBased");
                break;
            case 131072:
                buffer.append(", NetworkBased");
                break;
            default:
                break;
        }

        switch(method & 786432) {
            case 262144:
                buffer.append(", Assisted");
                break;
            case 524288:
                buffer.append(", Unassisted");
                break;
            default:
                break;
        }
        return buffer.toString();
    }

    /**
     * Codes 1 to 3 match the JSR-179 LocationProvider constants AVAILABLE, TEMPORARILY_UNAVAILABLE
     * and OUT_OF_SERVICE.
     */
    public static String describeState(int state) {
        switch(state) {
            case 1:
                return "Available";
            case 2:
                return "TempUnavail";
            case 3:
                return "OutOfService";
            default:
                return "Unknown";
        }
    }

    /**
     * Called by the provider. All writes happen under the state object's monitor, so code that
     * also locks state sees a whole update at once.
     */
    public final void locationUpdated(LocationProvider locationProvider, Location location) {
        QualifiedCoordinates coordinates = null;
        synchronized(this.state) {
            this.state.fixType = location.getLocationMethod();
            this.state.providerState = locationProvider.getState();
            // Any state other than AVAILABLE marks the position lost and clears hasFix, so the
            // next valid fix starts a new motion window.
            if (locationProvider.getState() != 1) {
                this.state.hasPosition = false;
                this.state.lastUpdateTime = AppUtil.currentTimeMillisInt();
                this.hasFix = false;
            } else if (location.isValid()) {
                coordinates = location.getQualifiedCoordinates();
                float horizontalAccuracy = coordinates.getHorizontalAccuracy();
                float verticalAccuracy = coordinates.getVerticalAccuracy();
                double longitude = coordinates.getLongitude();
                double latitude = coordinates.getLatitude();
                long timestamp = location.getTimestamp();
                float altitude = coordinates.getAltitude();
                float course = location.getCourse();
                float speed = location.getSpeed();
                // An update where latitude, longitude and both accuracies are all zero is treated
                // as having no position.
                if (longitude != 0.0D || latitude != 0.0D || horizontalAccuracy != 0.0F || verticalAccuracy != 0.0F) {
                    this.state.hasPosition = true;
                    this.state.lastUpdateTime = AppUtil.currentTimeMillisInt();
                    this.state.setTime(timestamp);
                    // Accuracy in metres is stored times 1000, so 4.5 becomes 4500. NaN is stored
                    // as 99999. pdop is then the integer mean of the two values.
                    this.state.hdop = isNumber(horizontalAccuracy)?(int)(1000.0D * horizontalAccuracy):99999;
                    this.state.vdop = isNumber(verticalAccuracy)?(int)(1000.0D * verticalAccuracy):99999;
                    this.state.pdop = (this.state.hdop + this.state.vdop) / 2;
                    // Degrees are scaled by 100000 and truncated, so longitude 12.345678 becomes
                    // 1234567; estimateMotion's 50-unit step works in these units.
                    this.state.position.setX((int)(100000.0D * longitude));
                    this.state.position.setY((int)(100000.0D * latitude));
                    boolean validAltitude = isNumber(altitude);
                    boolean validCourse = isNumber(course);
                    boolean validSpeed = isNumber(speed);
                    if (validAltitude) {
                        this.state.altitude = (int)(1000.0D * altitude);
                    }

                    if (validCourse) {
                        this.state.rawCourse = (int)(100.0D * course);
                    }

                    if (validSpeed) {
                        // The metres-per-second value is scaled by 3600, so 2.5 becomes 9000.
                        // Course above is stored in hundredths of a degree.
                        this.state.speed = (int)(3600.0D * location.getSpeed());
                    }

                    // Each flag tracks the value stored above: altitudeAvailable marks altitude,
                    // courseAvailable marks rawCourse (course), and speedAvailable marks speed.
                    this.state.altitudeAvailable = validAltitude;
                    this.state.courseAvailable = validCourse;
                    this.state.speedAvailable = validSpeed;
                    // Estimation runs after the flags are set, so it fills only the values the
                    // provider left invalid.
                    if (!validCourse || !validSpeed) {
                        this.estimateMotion(timestamp);
                    }
                } else {
                    this.state.hasPosition = false;
                }
            }

            location.getExtraInfo("application/X-jsr179-location-nmea");
            // lastUpdateTime is refreshed only by updates that carry a position. A run of invalid
            // locations therefore drops hasPosition once more than 15 s pass.
            if (this.state.hasPosition && AppUtil.currentTimeMillisInt() - this.state.lastUpdateTime > 15000) {
                this.state.hasPosition = false;
            }

            this.state.updated = true;
        }
    }

    /**
     * Left empty because locationUpdated reads getState() itself on every update.
     */
    public final void providerStateChanged(LocationProvider provider, int newState) {
    }

    /**
     * With notifyOnExit set, this makes one attempt with 50 m accuracy criteria and waits at most
     * 3 s for the first update. Otherwise it keeps the listener until stopped or reconnectRequested is
     * set, then retries every 10 s.
     */
    public final void run() {
        // These values are set before the first connection attempt; fixType and providerState at
        // -1 mean no update has arrived yet.
        this.state.estimated = true;
        this.state.differential = true;
        this.state.name = null;
        this.state.state = 10;
        this.state.fixType = -1;
        this.state.providerState = -1;

        LocationProvider locationProvider;
        while(this.stopSignal == null) {
            boolean listenerSet = false;
            Criteria criteria = null;
            ScreenRouter.lockUi();
            locationProvider = null;

            // A failure in setup leaves the labelled block early, so listenerSet stays false and
            // the listening phase is skipped. unlockUi still runs on both paths.
            setup: {
                try {
                	this.reconnectRequested = false;
                    if (this.notifyOnExit) {
                        criteria = new Criteria();
                        criteria.setHorizontalAccuracy(50);
                        criteria.setVerticalAccuracy(50);
                    }

                    locationProvider = LocationProvider.getInstance(criteria);
                    // Asks for updates every second; -1 for timeout and maximum age selects the
                    // provider defaults.
                    locationProvider.setLocationListener(this, 1, -1, -1);
                    this.state.state = 1;
                } catch (Exception e) {
                    // State becomes 8 for a SecurityException and 9 for any other failure, and the
                    // exception message is kept in name.
                    this.state.state = e instanceof SecurityException?8:9;
                    this.state.name = e.getMessage();
                    break setup;
                }

                listenerSet = true;
            }

            ScreenRouter.unlockUi();
            if (listenerSet && locationProvider != null) {
            	this.opened = true;
                this.state.state = 2;
                // Reset so positions from an earlier connection are never compared with the first
                // fix of this one.
                this.hasFix = false;
                int deadline;
                if (this.notifyOnExit) {
                    deadline = AppUtil.currentTimeMillisInt() + 3000;

                    // The loop ends at the first update, after 3 s, or on stop, checking once a
                    // second.
                    while(this.stopSignal == null && deadline - AppUtil.currentTimeMillisInt() > 0) {
                        if (this.state.fixType != -1) {
                            // The first update ends the wait. Only a satellite-based fix sets
                            // started and succeeded.
                            if ((this.state.fixType & 255) == 1) {
                            	this.started = true;
                            	this.succeeded = true;
                            }
                            break;
                        }

                        AppUtil.sleep(1000);
                    }
                } else {
                    while(true) {
                        if (this.stopSignal != null || this.reconnectRequested) {
                            break;
                        }

                        AppUtil.sleep(1000);
                    }
                }

                this.opened = false;

                // Errors during teardown are ignored, so the state still reaches 11 and the loop
                // can retry.
                try {
                    locationProvider.reset();
                    locationProvider.setLocationListener(null, -1, -1, -1);
                } catch (Exception e) {
                }

                this.state.state = 11;
            }

            if (this.notifyOnExit) {
                break;
            }

            int retrySeconds = 10;
            // Empty loop body: it waits 10 s before reconnecting, polling every 100 ms so a stop
            // request ends the wait early.
            for(int start = AppUtil.currentTimeMillisInt(); AppUtil.currentTimeMillisInt() - start <= retrySeconds * 1000 && this.stopSignal == null; AppUtil.sleep(100)) {
            }
        }

        this.finish();
    }

    /**
     * Returns false only for NaN; infinities count as numbers.
     */
    private static boolean isNumber(float value) {
        if (Float.isNaN(value)) {
            return false;
        } else if (value == Float.NaN) {
            return false;
        } else {
            return !Float.toString(value).equals("NaN");
        }
    }
}
