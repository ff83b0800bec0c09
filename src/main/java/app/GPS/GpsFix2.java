package app.GPS;

import app.AppUtil;
import app.DateTime;
import app.Storage;
import app.StringResources;
import app.ADR.PlaceRecord;
import app.IO.HttpTransfer;
import math.GeoPoint;
import math.IntPoint;

/**
 * A single fix. GpsClient also uses it for remote trackers through trackerId, place and
 * reportTime.
 */
public final class GpsFix2
{
    public int         altitude;          /* displayed in m after division by 1000 */
    public int         course;            /* 1/100 degrees */
    public String      name;
    public int         fixType;
    public boolean     manualFix;
    public GeoPoint    position;
    public GeoPoint    prevPosition;
    public GeoPoint    targetPosition;
    public GeoPoint    rawPosition;
    public GeoPoint    smoothedPosition;
    public boolean     courseSet;
    public int         vdop;
    public boolean     differential;
    public boolean     simulated;
    public int         fixCount;
    public int         providerState;
    public int         heldCourse;        /* course kept while standing still */
    public boolean     updated;
    public boolean     estimated;
    public int         rawCourse;
    public int         pdop;
    public int         signalStrength;
    public int         satellitesUsed;
    public int[]       satelliteIds;
    public int         satellitesInView;
    public SatelliteInfo[] signals;
    public int         speed;             /* displayed in km/h after division by 1000 */
    /**
     * isOnline() accepts states 2 and 12, and isAcquiring() covers 3-9.
     */
    public int         state = 0;
    public boolean     courseAvailable;
    public boolean     altitudeAvailable;
    public boolean     speedAvailable;
    public DateTime    time = new DateTime();
    public int         lastUpdateTime;
    public int         age;
    public boolean     primaryType;
    public PlaceRecord place;
    public int         trackerId;
    public DateTime    reportTime;
    public boolean     hasPosition;
    public boolean     timeValid;
    public int         hdop;

    /**
     *  Creates a fix placed at the given location.
     */
    public GpsFix2(IntPoint location)
    {
        this();
        location.plot(position);
        setManual(true);
        setTime(DateTime.nowMillis());
    }

    /**
     *  Copy Constructor.
     */
    public GpsFix2(GpsFix2 copyFix)
    {
        this();
        if (copyFix != null)
        {
            // Copies copyFix into the new fix. A null copyFix leaves the defaults.
            copyFix.copyAllTo(this);
        }
    }

    /**
     *  Constructor.
     */
    public GpsFix2()
    {
        // Every availability flag starts true.
        satelliteIds = new int[12];
        signals = new SatelliteInfo[12];
        courseAvailable = true;
        speedAvailable = true;
        altitudeAvailable = true;
        rawPosition = new GeoPoint();
        smoothedPosition = new GeoPoint();
        targetPosition = new GeoPoint();
        prevPosition = new GeoPoint();
        position = new GeoPoint();
    }

    public final boolean hasUsableFix()
    {
        return isValid() && (fixType >= 2 || estimated);
    }

    private boolean hasValidHeading()
    {
        if (courseSet && courseAvailable)
        {
            return true;
        }
        return false;
    }

    public final boolean isOnline()
    {
        return state == 2 || state == 12;
    }

    public final boolean isWeak()
    {
        if (satellitesUsed <= 3 && !estimated)
        {
            return true;
        }
        return false;
    }

    /**
     *  Copies all values including the positions into the given fix.
     */
    private void copyAllTo(GpsFix2 target)
    {
        copyTo(target);
        targetPosition.copyTo(target.targetPosition);
        prevPosition.copyTo(target.prevPosition);
        position.copyTo(target.position);
    }

    /**
     *  Copies the member variables to the given GpsFix2.
     *
     *@param  target  Point to copy to.
     */
    public final void copyTo(GpsFix2 target)
    {
        // Not copied: manualFix, altitudeAvailable, simulated, updated, primaryType, place,
        // trackerId and reportTime. Any new field that must travel has to be added here.
        target.state = state;
        target.name = name;
        target.differential = differential;
        target.fixCount = fixCount;
        target.providerState = providerState;
        target.lastUpdateTime = lastUpdateTime;    
        target.hasPosition = hasPosition;
        target.fixType = fixType;
        target.pdop = pdop;    
        target.vdop = vdop;
        target.hdop = hdop;
        target.altitude = altitude;
        target.rawCourse = rawCourse;
        target.course = course;
        target.heldCourse = heldCourse;
        target.courseSet = courseSet;
        target.speed = speed;
        target.age = age;
        target.timeValid = timeValid;
        target.satellitesUsed = satellitesUsed;
        target.satellitesInView = satellitesInView;
        target.signalStrength = signalStrength;
        target.estimated = estimated;
        target.speedAvailable = speedAvailable;
        target.courseAvailable = courseAvailable;
        rawPosition.copyTo(target.rawPosition);
        smoothedPosition.copyTo(target.smoothedPosition);
        time.copyTo(target.time);

        // Copy Arrays
        if (target.satelliteIds.length < satelliteIds.length)
        {
            target.satelliteIds = new int[satelliteIds.length];
        }
        for (int i = 0; i < satelliteIds.length; i++)
        {
            target.satelliteIds[i] = satelliteIds[i];
        }
        if (target.signals.length < signals.length)
        {
            target.signals = new SatelliteInfo[signals.length];
        }
        for (int i = 0; i < signals.length; i++)
        {
            target.signals[i] = signals[i];
        }
    }

    /**
     *  Marks this fix as a manually set position or clears that mark.
     *
     *@param  manual  True to set a manual position.
     */
    public final void setManual(boolean manual)
    {
        // false clears only the position and manual marks, leaving state, fixType and
        // satellitesUsed unchanged.
        if (manual)
        {
            hasPosition = true;
            this.state = 2;
            fixType = 3;
            satellitesUsed = 12;
            manualFix = true;
        }
        else
        {
            hasPosition = false;
            manualFix = false;
        }
    }

    public final int getMathAngle()
    {
        // In hundredths of a degree: course 0 gives 9000 and course 4500 gives 4500. setMathAngle()
        // applies the inverse.
        return 9000 - course;
    }

    /**
     *  Formats the course as a degree string.
     *
     *@param  simple  Only whole degrees of the held course.
     *@return         Formatted course.
     */
    public final String formatCourse(boolean simple)
    {
        if (!courseAvailable)
        {
            return "n/a";
        }

        // Below 1500 (1.5 km/h) the held course is not shown in simple form.
        if (simple && speed < 1500)
        {
            return "-";
        }

        if (simple)
        {
            return AppUtil.formatScaled(heldCourse, 100, 0) + "\u00b0";
        }
        else
        {
            return AppUtil.formatScaled(course, 100, 2) + "\u00b0 (" + AppUtil.formatScaled(heldCourse, 100, 2) + "\u00b0)";
        }
    }

    /**
     *  Gets formatted altitude.
     *
     *@param  simple  Format without decimals.
     *@return         formatted altitude
     */
    public final String formatAltitude(boolean simple)
    {
        if (!altitudeAvailable)
        {
            return "n/a";
        }
        // altitude counts 1000 units per metre.
        return AppUtil.formatScaled(altitude, 1000, simple ? 0 : 3) + " m";
    }

    private int getHeldMathAngle()
    {
        return 9000 - heldCourse;
    }

    /**
     *  Appends URL query parameters for this fix into the given
     *  string buffer.
     *
     *@param  appendMapPosition Append current map position?
     *@param  res               String buffer to write into.
     *@return                   True if fix is usable
     */
    public final boolean appendQuery(boolean appendMapPosition, StringBuffer res)
    {
        DateTime currentTime = DateTime.fromTimeInt(2);
        res.append("&lt=" + HttpTransfer.urlEncodeAll(currentTime.formatDateTime()) + "&gt=" + HttpTransfer.urlEncodeAll(time.formatDateTime()) + "&sp=" + speed);
        if (hasValidHeading())
        {
            // Divided by 100 to give whole degrees, so heldCourse 4500 sends cs=45.
            res.append("&hc=1" + "&cs=" + (getHeldMathAngle() / 100));
        }
        if (appendMapPosition)
        {
            res.append("&x=" + (position.getX()) + "&y=" + (position.getY()));
        }
        // The parameters are appended even when the result is false.
        return hasUsableFix();
    }

    /**
     *  Gets the status code for this fix.
     *
     *@return    the status code
     */
    public final int getStatusCode()
    {
        // Codes: 6 for no state, 4 for states 3-9 and 11, 5 for 12. Otherwise 3 for no usable fix,
        // 2 for under 4 satellites, 1 for 4 satellites, and 0 for 5 or more or an estimated fix.
        if (state == 0)
        {
            return 6;
        }
        switch (state)
        {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
                return 4;
            case 12:
                return 5;
            default:
                if (!hasUsableFix())
                {
                    return 3;
                }
                if (satellitesUsed < 4 && !estimated)
                {
                    return 2;
                }
                if (satellitesUsed < 5 && !estimated)
                {
                    return 1;
                }
                return 0;
        }
    }

    /**
     *  Gets formatted speed.
     *
     *@param  simple  Format without decimals.
     *@return         formatted speed
     */
    public final String formatSpeed(boolean simple)
    {
        if (!speedAvailable)
        {
            return "n/a";
        }

        if (simple && speed < 1500)
        {
            return "-";
        }

        return AppUtil.formatScaled(speed, 1000, simple ? 0 : 3) + " km/h";
    }

    /**
     *  Gets textual description of this fix's state.
     *
     * @return formatted status or null
     */
    public final String getStatusText()
    {
        // Returns null for state 2, and for state 12 that has not timed out, when a usable fix
        // exists, and for unlisted states.
        switch (state)
        {
            case 1:
                return StringResources.getString(143);
            case 12:
                if (isTimedOut())
                {
                    return StringResources.getString(848);
                }
                /* falls through */
            case 2:
                if (!hasUsableFix())
                {
                    return StringResources.getString(143);
                }
                break;
            case 3:
                return StringResources.getString(141);
            case 4:
                return StringResources.getString(607);
            case 5:
                return StringResources.getString(140);
            case 6:
                return StringResources.getString(850);
            case 7:
                return StringResources.getString(849);
            case 8:
                if (Storage.gpsMode == 2)
                {
                    return StringResources.getString(888) + ": " + StringResources.getString(879);
                }
                return StringResources.getString(888) + ": " + "GPS";
            case 9:
                return StringResources.getString(142);
            case 11:
                return StringResources.getString(142);
            default:
                break;
        }
        return null;
    }

    /**
     *  Gets the time of the fix as a string.
     *
     *@return   fix-time as a string
     */
    public final String getTimeString()
    {
        return timeValid
               ? time.formatIsoDateTime() + " GMT+0"
               : "---";
    }

    public final boolean isValid()
    {
        // A manual fix is always valid. Otherwise the fix needs a position, state 2 or 12, and an
        // update less than 10 s old.
        return manualFix || (hasPosition && isOnline() && !isWarning() && state != 1);
    }

    /**
     *  Returns true if no update came for 20 seconds.
     */
    public final boolean isTimedOut()
    {
        return AppUtil.currentTimeMillisInt() - lastUpdateTime >= 20000;
    }

    /**
     *  Returns true if no update came for 10 seconds.
     */
    private boolean isWarning()
    {
        return AppUtil.currentTimeMillisInt() - lastUpdateTime >= 10000;
    }

    public final boolean isAcquiring()
    {
        switch (state)
        {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return true;
            default:
                return false;
        }
    }

    public final void setMathAngle(int angle)
    {
        // Both are set so a held course is available at once.
        course = heldCourse = 9000 - angle;
        courseSet = true;
    }

    /**
     *  Sets time of the fix from epoch milliseconds.
     *
     *@param  millis  Time to set
     */
    public final void setTime(long millis)
    {
        timeValid = time.setFromMillis(millis, 1);
    }

    /**
     *  Sets time of the fix from time and date values.
     *
     *@param  timeOfDay  Time to set
     *@param  date       Date to set
     */
    public final void setDateTime(int timeOfDay,
                                  int date)
    {
        timeValid = time.setDateTime(timeOfDay, date);
    }

    /**
     *  Takes over the raw course and keeps it as held course while moving.
     */
    public final void update()
    {
        // With zero speed and zero raw course, the last course is kept.
        if (speed != 0 || rawCourse != 0)
        {
            course = rawCourse;
        }
        // The held course follows only above 800 (0.8 km/h), or when speed is unknown, so it stays
        // steady at a standstill.
        if (hasUsableFix() && (speed > 800 || !speedAvailable))
        {
            heldCourse = course;
        }
        courseSet = true;
    }

    /**
     *  Updates the age from the current time and the fix time.
     */
    public final void updateAge()
    {
        if (hasUsableFix())
        {
            // In milliseconds. The age is left unchanged while the fix is not usable.
            age = (int)(DateTime.nowMillis() - time.getEpochMillis());
        }
    }
}
