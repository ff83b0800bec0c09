/*
 * Keeps a session with a tracking server on a background thread: run() connects a socket, logs in
 * with message 16, sends the followed name as message 17, then polls for incoming messages and
 * sends the own position (message 18) and the navigation target (message 23) when due. Other
 * threads steer the loop only through the public methods, which set flags and notify this object's
 * monitor, where run() waits at most one second per poll. Fixes of other trackers arriving as
 * messages 21 and 22 are stored in the owner's tracker table through findTracker(). Between
 * sessions run() waits 5, 10 or 60 seconds, and wake() cuts that wait short. All reads and writes
 * are private, called only from run(), and share the one 512-byte buffer.
 */
package app.GPS;

import app.AppUtil;
import app.DateTime;
import app.DeviceInfo;
import app.Storage;
import app.ADR.PlaceRecord;
import app.IO.HttpTransfer;
import app.NAV.Navigator;

public final class GpsClient extends HttpTransfer implements Runnable
{
    /**
     * Set by setHost() and sent UTF-8 encoded at the end of the next position report.
     */
    private String       host;
    /**
     * Cleared only after a position report has gone out, so the host name is sent exactly once per
     * setHost() call.
     */
    private boolean      hasPendingHost;
    /**
     * Set by requestReport() and cleared after each report; it counts only for reportTrigger 1 and
     * 2.
     */
    private boolean      positionRequested;
    /**
     * Set by requestTargetUpdate() and at each login, it makes run() call sendTarget() and makes
     * isReportDue() send a position as well. Writes from other threads happen under lock.
     */
    private boolean      forceUpdate;
    /**
     * run() leaves its outer loop and waits no longer in the back-off once this is true.
     */
    private volatile boolean      stopped;

    /**
     * Ends the session loops and holds the back-off wait open; allowReport() and wake() clear it.
     */
    private volatile boolean      stopRequested;
    /**
     * requestTargetUpdate() sets forceUpdate under this lock, and run() sends and clears it under
     * the same lock. A request arriving during sendTarget() therefore waits and lands after the
     * clear, so it is not lost.
     */
    private Object  lock = new Object();
    /**
     * Ends the current session's loops; run() resets it at the start of each connection attempt.
     */
    private boolean     closing;
    /**
     * Gates interval-based reports: cleared after every report and set again only by allowReport()
     * or a new login.
     */
    private boolean     readyToSend;
    /**
     * Set by wake() to end the back-off wait early; run() clears it after each wait.
     */
    private volatile boolean     wakeUp;
    private TrackingController     owner;

    /**
     * Long enough for the fixed message bodies; readTrackerInfo() allocates a larger array when
     * its strings exceed it.
     */
    private byte[] buffer = new byte[512];

    /**
     * Milliseconds counter value of the last report, compared in isReportDue() with int
     * subtraction.
     */
    int lastUpdateTime;
    int lastReportSpeed;


  
    /**
     * The owner supplies the tracker table, the own current fix and the setState() target for
     * connection states.
     */
    public GpsClient(TrackingController tc)
    {
        owner = tc;
    }

    /**
     * Opens the socket only when reporting is on, an own name is set and reportMode is 0. Any
     * failure in connect() yields false, so run() reports state 5 and retries later.
     */
    private boolean connectToServer()
    {
        if (Storage.reportingEnabled && Storage.ownName.length() != 0 && Storage.reportMode == 0)
        {
            // An empty server name falls back to localhost.
            String server = Storage.trackingServer.length() == 0
                            ? "localhost"
                            : Storage.trackingServer;

            // Without a port the default 8500 is added, so "tracker" becomes "tracker:8500".
            if (server.indexOf(':') < 0)
            {
                server += ":8500";
            }

            String transport = "socket://";
            try
            {
                connectSocket(transport + server);
                return true;
            }
            catch (Throwable e)
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Clearing stopRequested releases a held back-off wait. readyToSend lets the next interval
     * report go, and notify() ends run()'s one-second poll wait so the change is seen at once.
     */
    public final void allowReport()
    {
        stopRequested = false;
        readyToSend = true;
        synchronized (this)
        {
            notify();
        }
    }

    public final void requestTargetUpdate() 
    {
        synchronized (lock)
        {
            forceUpdate = true;
            // notify() needs this object's monitor, which is also the one run() waits on.
            synchronized (this)
            {
                notify();
            }
        }
    }

    private void disconnect() 
    {
        closeConnections();
    }

    /**
     * closing ends the current session after the running pass, and wake() cuts the reconnect
     * delay short so a new connection starts at once.
     */
    public final void restartSession()
    {
        closing = true;
        wake();
    }

    /**
     * The host name goes out with the next position report (message 18). hasPendingHost also makes
     * isReportDue() send that report right away.
     */
    public final void setHost(String host)
    {
        this.host = host;
        hasPendingHost = true;
        // Wakes the poll wait so isReportDue() is checked now rather than up to a second later.
        synchronized (this)
        {
            notify();
        }
    }

    /* Returns the fix registered for the given tracker id, adding a new one if there is room */
    private GpsFix2 findTracker(int trackerId)
    {
        // The table has 100 slots and is created on first use. Slots below trackerCount are always
        // filled.
        GpsFix2[] fxs = owner.trackers;
        int trackerCount = owner.trackerCount;
        if (fxs == null)
        {
            fxs = owner.trackers = new GpsFix2[100];
        }
        int i;
        // Linear search by id: with ids {7, 9} and trackerCount 2, searching 9 stops at i = 1.
        for (i = 0; i < trackerCount && fxs[i].trackerId != trackerId; i++) 
        {
            ;
        }
        // Not found, so i equals trackerCount and the new fix takes the next free slot. With all
        // 100 slots used, null is returned.
        if (i >= trackerCount)
        {
            if (i >= fxs.length)
            {
                return null;
            }
            fxs[i] = new GpsFix2();
            fxs[i].place = new PlaceRecord();
            fxs[i].reportTime = new DateTime();
            fxs[i].trackerId = trackerId;
            // Raising the count last keeps every slot below trackerCount filled.
            owner.trackerCount = i + 1;
        }
        return fxs[i];
    }

    /**
     * Decides whether a position report is due. A forced update or a pending host always sends.
     * With reportTrigger 0 only a forced update counts, and with 1 only an explicit request. With 2
     * an explicit request or the interval rules below apply, and any other value uses the interval
     * rules only.
     */
    private boolean isReportDue()
    {
        if (forceUpdate)
        {
            return true;
        }
        if (hasPendingHost)
        {
            return true;
        }
        // Without a ready route this blocks every report except forced ones and pending host
        // names.
        if (Storage.reportOnlyOnRoute && !Navigator.getInstance().isReady())
        {
            return false;
        }
        // reportSeconds is in seconds, so 30 gives 30000 ms. The int subtraction below still works
        // across wrap-around of the millisecond counter.
        int updateInterval = 1000 * Storage.reportSeconds;
        boolean intervalPassed = AppUtil.currentTimeMillisInt() - lastUpdateTime > updateInterval;
        // lastReportSpeed holds the speed sent with the last report. So "moving" means moving faster
        // than 3000 (3 km/h) now or at that report.
        boolean moving = owner.currentFix.speed > 3000 || lastReportSpeed > 3000;
        switch (Storage.reportTrigger)
        {
            case 0:
                return forceUpdate;
            case 1:
                return positionRequested;
            case 2:
                if (positionRequested)
                {
                    return true;
                }
                break;
            default:
        }
        // After each report, interval reports stay off until allowReport() or a new login sets
        // readyToSend again.
        if (!readyToSend)
        {
            return false;
        }
        // Standing still suppresses reports only when reportOnlyMoving is set.
        if (!moving && Storage.reportOnlyMoving)
        {
            return false;
        }
        return intervalPassed;
    }

    /**
     * stopRequested ends the session loop and also holds run()'s reconnect wait until
     * allowReport() or wake() clears it or the thread stops.
     */
    public final void requestStop()
    {
        stopRequested = true;
        // timedOut is inherited from HttpTransfer; run() clears it again at the start of each
        // connection attempt.
        timedOut = true;
    }

    /* Reads one incoming message and dispatches it by its type byte */
    private boolean readMessage()
    {
        // The type byte is read with a 1000 ms timeout. A false result from here or any handler
        // makes run() end the session.
        if (readRaw(1000, false, buffer, 1) != 1)
        {
            return false;
        }
        switch (buffer[0])
        {
            // Type 1 has no body and only confirms the link.
            case 1:
                return true;
            case 17: /* 0x11 */
                return readAck();
            case 19:
                return readNack();
            case 21:
                return readTrackerFix();
            case 22:
                return readTrackerInfo();
            // An unknown type has no known body length, so the session is ended rather than
            // misreading the stream.
            default:
                return false;
        }
    }

    /**
     * Message 21: a 41-byte body with another tracker's fix. Altitude and speed are scaled back up
     * by 100 and 10, the inverse of sendPosition().
     */
    private boolean readTrackerFix()
    {
        // Body layout: id 0-3, x 4-7, y 8-11, altitude 12-13, course 14-15, speed 16-17,
        // satellites used 18, in view 19, signal 20-21, fix type 22. The rest of the 41 bytes is
        // read so the stream stays aligned.
        if (readRaw(1000, false, buffer, 41) != 41)
        {
            return false;
        }
        GpsFix2 fix;
        // With the table full the body is already consumed, so true keeps the session going and
        // drops only this fix.
        if ((fix = findTracker(readIntLE(buffer, 0))) == null)
        {
            return true;
        }
        fix.position.setX(readIntLE(buffer, 4));
        fix.position.setY(readIntLE(buffer, 8));
        fix.altitude = 100 * readUnsignedShort(buffer, 12);
        fix.course = readUnsignedShort(buffer, 14);
        // A received speed of 500 becomes 5000, which formatSpeed() shows as 5 km/h.
        fix.speed = 10 * readUnsignedShort(buffer, 16);
        fix.satellitesUsed = readUnsignedByte(buffer, 18);
        fix.satellitesInView = readUnsignedByte(buffer, 19);
        fix.signalStrength = readUnsignedShort(buffer, 20);
        fix.fixType = readUnsignedByte(buffer, 22);
        // State 2 makes isOnline() true for this tracker's fix.
        fix.state = 2;
        fix.hasPosition = true;
        return true;
    }

    private boolean readTrackerInfo()
    {
        if (readRaw(1000, false, buffer, 28) != 28)
        {
            return false;
        }
        // Header layout: type 0, id 1-4, five string lengths 5-9, time 10-13, date 14-17. Bytes
        // 18-27 are read but not used.
        int type = buffer[0] & 255;
        int trackerId = readIntLE(buffer, 1);
        int time = readIntLE(buffer, 10);
        int date = readIntLE(buffer, 14);
        int sl1 = buffer[5] & 255;
        int sl2 = buffer[6] & 255;
        int sl3 = buffer[7] & 255;
        int sl4 = buffer[8] & 255;
        int sl5 = buffer[9] & 255;
        // Each length is at most 255, so up to 1275 bytes may follow. With lengths 10, 0, 20, 0, 0
        // the 30 bytes fit in the shared buffer.
        int total = sl1 + sl2 + sl3 + sl4 + sl5;
        byte[] data = total <= buffer.length ? buffer : new byte[total];
        if (readRaw(1000, false, data, total) != total)
        {
            return false;
        }
        GpsFix2 fix;
        // The string body is read before the lookup, so the stream stays aligned even when the
        // tracker cannot be stored.
        if ((fix = findTracker(trackerId)) == null)
        {
            return true;
        }
        fix.primaryType = type == 0;
        fix.reportTime.setHhmmss(time);
        fix.reportTime.setYyyymmdd(date);
        // The strings lie back to back; the fourth and fifth lengths count toward total but are
        // not decoded.
        String s = readString(data, 0, sl1);
        int pos = 0 + sl1;
        String t = readString(data, pos, sl2);
        pos += sl2;
        String u = readString(data, pos, sl3);
        if (t.length() > 0)
        {
            // A name "A" with second string "B" becomes "A (B)".
            s = s + " (" + t + ")";
        }
        fix.place.name = s;
        fix.place.note = u;
        return true;
    }

    private boolean readAck() 
    {
        // Reads the one status byte that follows and discards it; only a short read fails.
        if (readRaw(1000, false, buffer, 1) != 1)
        {
            return false;
        } 
        return true; 
    }

    private boolean readNack()
    {
        if (readRaw(1000, false, buffer, 1) != 1)
        {
            return false;
        }
        return true;
    }

    private void wake()
    {
        // Clearing stopRequested matters because it otherwise keeps the back-off wait running past
        // its deadline.
        stopRequested = false;
        wakeUp = true;
    }

    public final void run()
    {
        int streamTries = 0;
        while (!stopped)
        {
            // Flags from the last session are reset before each connection attempt.
            closing = false;
            timedOut = false;
            owner.setState(1);
            if (!connectToServer())
            {
                owner.setState(5);
            }
            else
            {
                owner.setState(2);
                // register() waits up to 30 seconds for the reply; a rejected login gives state 6.
                if (!register())
                {
                    owner.setState(6);
                }
                else
                {
                    try
                    {
                        owner.setState(3);
                        // Its result is ignored, and with an empty followed name nothing is sent.
                        sendCredentials();
                        // After login the navigation target goes out at once and the first report
                        // is allowed. A lastReportSpeed of 10000 (above 3000) lets that first report pass
                        // the moving check. Resetting streamTries restarts the back-off.
                        forceUpdate = true;
                        readyToSend = true;
                        lastReportSpeed = 10000;
                        streamTries = 0;
                        AppUtil.currentTimeMillisInt();
                        lastUpdateTime = AppUtil.currentTimeMillisInt();
                        while (!closing && !stopRequested)
                        {
                            boolean hasInput = false;
                            boolean sendRequest = false;
                            boolean forceOutput = false;
                            // Polls until there is input, a report is due or a target update is
                            // pending, checking at most once a second.
                            while (!closing && !stopRequested)
                            {
                                sendRequest = isReportDue();
                                forceOutput = forceUpdate;
                                int avail;
                                // A negative count means the stream has closed, which ends the
                                // session.
                                if ((avail = available()) < 0)
                                {
                                    closing = true;
                                    break;
                                }
                                hasInput = avail > 0;
                                if (hasInput || sendRequest || forceOutput)
                                {
                                    break;
                                }
                                synchronized (this)
                                {
                                    try
                                    {
                                        // Ends early on notify() from setHost(), requestReport(),
                                        // allowReport() or requestTargetUpdate().
                                        wait(1000);
                                    }
                                    catch (Throwable e)
                                    {
                                    }
                                }
                            }
                            if (hasInput)
                            {
                                if (!readMessage())
                                {
                                    break;
                                }
                                AppUtil.currentTimeMillisInt();
                            }
                            // sendPosition() returns true without sending when the own fix is
                            // invalid, so these one-shot flags are cleared even then.
                            if (sendRequest)
                            {
                                // A false result means the send failed, which ends the session.
                                if (!sendPosition())
                                {
                                    break;
                                }
                                lastUpdateTime = AppUtil.currentTimeMillisInt();
                                lastReportSpeed = owner.currentFix.speed;
                                readyToSend = false;
                                positionRequested = false;
                                hasPendingHost = false;
                            }
                            if (forceOutput)
                            {
                                // The lock is held across sending and clearing; see
                                // requestTargetUpdate().
                                synchronized (lock)
                                {
                                    if (!sendTarget())
                                    {
                                        break;
                                    }
                                    forceUpdate = false;
                                }
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        System.out.println(e);
                    }
                    // State 0 after a requested stop, otherwise 4 for a session that ended on its
                    // own.
                    owner.setState(stopRequested
                                   ? 0
                                   : 4
                                  );
                }
                try
                {
                    // A ping is attempted before closing, and its failure is ignored.
                    sendPing();
                }
                catch (Throwable e) {}
                disconnect();
            }

            // Tries 1-9 wait 5 s, 10-14 wait 10 s and from 15 on 60 s. A successful login resets
            // the count, so the wait after such a session is 5 s.
            streamTries++;
            int wakeUpTime;
            if (streamTries < 10)
            {
                wakeUpTime = 5000;
            }
            else
            {
                if (streamTries < 15)
                {
                    wakeUpTime = 10000;
                }
                else
                {
                    wakeUpTime = 60000;
                }
            }
            int wakeUpTimeout = AppUtil.currentTimeMillisInt() + wakeUpTime;

            // Waits until the deadline or a wake() call, but stays in the loop past the deadline
            // while stopRequested is set, and leaves only when stopped is set. The subtraction
            // stays correct across counter wrap-around.
            while (((wakeUpTimeout - AppUtil.currentTimeMillisInt()) > 0
                    && !wakeUp) || stopRequested)
            {
                if (stopped)
                {
                    break;
                }
                AppUtil.sleep(100);
            }

            // Cleared so the next back-off is not skipped by an old wake() call.
            wakeUp = false;
        }

        // Reached only after stopped is set; state 0 marks the client as idle.
        owner.setState(0);
    }

    /* Sends the own position (message 18) */
    private boolean sendPosition()
    {
        boolean validLocation = true;
        GpsFix2 me;
        if (!(me = owner.currentFix).isValid())
        {
            return validLocation;
        }
        byte[] hostName = null;
        int hostNameLength = 0;
        if (hasPendingHost)
        {
            hostName = AppUtil.stringToUtf8Bytes(host);
            hostNameLength = hostName.length;
        }
        // Layout: type 18, x 1-4, y 5-8, altitude 9-10, course 11-12, speed 13-14, satellites
        // 15-16, signal 17-18, fix type 19, time 20-23, date 24-27, host length 28, route 29-37,
        // host from 38.
        buffer[0] = (byte)18;
        writeIntLE(buffer, 1, me.position.getX());
        writeIntLE(buffer, 5, me.position.getY());
        // Sent at reduced scale: an altitude of 123456 goes out as 1234, which readTrackerFix() on
        // the receiving side turns back into 123400.
        writeShortLE(buffer, 9, me.altitude / 100);
        writeShortLE(buffer, 11, me.course);
        // A speed of 54000 (54 km/h) goes out as 5400.
        writeShortLE(buffer, 13, me.speed / 10);
        writeByteLow(buffer, 15, me.satellitesUsed);
        writeByteLow(buffer, 16, me.satellitesInView);
        writeShortLE(buffer, 17, me.signalStrength);
        writeByteLow(buffer, 19, me.fixType);
        writeIntLE(buffer, 20, me.time.getTimeInt());
        writeIntLE(buffer, 24, me.time.getDateInt());
        writeByteLow(buffer, 28, hostNameLength);
        Navigator nw = Navigator.getInstance();
        // Without a route, the route status, quality and route count bytes are all zero.
        if (!nw.isReady())
        {
            for (int i = 29; i < 38; i++)
            {
                buffer[i] = 0;
            }
        }
        else
        {
            // The route status byte is 1 while on route and 2 once arrived.
            writeByteLow(buffer, 29, nw.isArrived() ? 2 : 1);
            writeIntLE(buffer, 30, nw.getQuality());
            writeIntLE(buffer, 34, nw.getRouteCount());
        }
        if (hostNameLength != 0)
        {
            writeBytes(buffer, 38, hostName);
        }
        System.out.println("me: " + me.position.getX() + " " + me.position.getY() + " " + me.course + " " + buffer[28]);
        if (!sendBytes(buffer, 0, 38 + hostNameLength))
        {
            validLocation = false;
        }
        return validLocation;
    }

    /* Sends the navigation target (message 23) */
    private boolean sendTarget()
    {
        int totalLength;
        Navigator nw;
        // Layout: type 23, status 1, seven string lengths 2-8, end point x 9-12 and y 13-16, toll
        // distance 17-20, toll cost 21-24, zeros 25-40, strings from 41.
        if ((nw = Navigator.getInstance()).isReady())
        {
            PlaceRecord pr = nw.endPoint;
            byte[] name = AppUtil.stringToUtf8Bytes(pr.name);
            byte[] phone = AppUtil.stringToUtf8Bytes(pr.phoneTypeFull());
            byte[] email = AppUtil.stringToUtf8Bytes(pr.firstName);
            byte[] photo = AppUtil.stringToUtf8Bytes(pr.nickname);
            byte[] extension = AppUtil.stringToUtf8Bytes(pr.displayName);
            byte[] categoryKey = AppUtil.stringToUtf8Bytes(pr.key);
            byte[] categoryLabel = AppUtil.stringToUtf8Bytes(pr.company);
            buffer[0] = (byte)23;
            writeByteLow(buffer, 1, nw.isArrived() ? 2 : 1);
            writeByteLow(buffer, 2, name.length);
            writeByteLow(buffer, 3, phone.length);
            writeByteLow(buffer, 4, email.length);
            writeByteLow(buffer, 5, photo.length);
            writeByteLow(buffer, 6, extension.length);
            writeByteLow(buffer, 7, categoryKey.length);
            writeByteLow(buffer, 8, categoryLabel.length);
            writeIntLE(buffer, 9, pr.location.getX());
            writeIntLE(buffer, 13, pr.location.getY());
            writeIntLE(buffer, 17, nw.getTollDistance());
            writeIntLE(buffer, 21, nw.getTollCost());
            int pos;
            for (pos = 25; pos < 41; pos++)
            {
                buffer[pos] = 0;
            } /* fill this part with zeroes only */

            writeBytes(buffer, pos, name);
            pos += name.length;
            writeBytes(buffer, pos, phone);
            pos += phone.length;
            writeBytes(buffer, pos, email);
            pos += email.length;
            writeBytes(buffer, pos, photo);
            pos += photo.length;
            writeBytes(buffer, pos, extension);
            pos += extension.length;
            writeBytes(buffer, pos, categoryKey);
            pos += categoryKey.length;
            writeBytes(buffer, pos, categoryLabel);
            pos += categoryLabel.length;
            totalLength = pos;
        }
        else
        {
            // Without a route a 41-byte message goes out with status 0 and every field zero.
            buffer[0] = 23;
            buffer[1] = 0;
            totalLength = 41;
            for (int i = 2; i < 41; i++)
            {
                buffer[i] = 0;
            } 
        }
        sendBytes(buffer, 0, totalLength);
        return true;
    }

    private boolean sendPing()
    {
        // Type 2 with no body.
        buffer[0] = 2;
        return sendBytes(buffer, 0, 1);
    }

    private boolean sendCredentials()
    {
        // An empty followed name sends nothing and returns false.
        if (Storage.followedName.length() == 0)
        {
            return false;
        }
        byte[] server = AppUtil.stringToUtf8Bytes(Storage.followedName);
        // Layout: type 17, name length 1, zeros 2-15, name from 16.
        buffer[0] = (byte)17;
        buffer[1] = (byte)server.length;
        int pos;
        for (pos = 2; pos < 16; pos++)
        {
            buffer[pos] = 0;
        }
        writeBytes(buffer, pos, server);
        pos += server.length;
        return sendBytes(buffer, 0, pos);
    }

    /* Sends the login (message 16) and waits for the server's reply */
    private boolean register()
    {
        // The own name goes first; all five strings are sent as UTF-8, one length byte each.
        byte[] passCode = AppUtil.stringToUtf8Bytes(Storage.ownName);
        byte[] email = AppUtil.stringToUtf8Bytes(Storage.mailEmail);
        byte[] password = AppUtil.stringToUtf8Bytes(Storage.mailPassword);
        byte[] imei = AppUtil.stringToUtf8Bytes(DeviceInfo.deviceId);
        byte[] model = AppUtil.stringToUtf8Bytes(DeviceInfo.platform != null ? DeviceInfo.platform : "");
        // Layout: constants 5 and 1 (bytes 1-2), five string lengths (3-7), reportTrigger (8), zeros
        // (9-15), then the strings from byte 16.
        buffer[0] = (byte)16;
        buffer[1] = 5;
        buffer[2] = 1;
        buffer[3] = (byte)passCode.length;
        buffer[4] = (byte)email.length;
        buffer[5] = (byte)password.length;
        buffer[6] = (byte)imei.length;
        buffer[7] = (byte)model.length;
        buffer[8] = (byte)Storage.reportTrigger;
        int pos;
        for (pos = 9; pos < 16; pos++)
        {
            buffer[pos] = 0;
        }
        writeBytes(buffer, pos, passCode);
        pos += passCode.length;
        writeBytes(buffer, pos, email);
        pos += email.length;
        writeBytes(buffer, pos, password);
        pos += password.length;
        writeBytes(buffer, pos, imei);
        pos += imei.length;
        writeBytes(buffer, pos, model);
        pos += model.length;
        if (!sendBytes(buffer, 0, pos))
        {
            return false;
        }
        // The reply is two bytes: type 16 and a result code.
        if (readRaw(30000, false, buffer, 2) != 2)
        {
            return false;
        }
        // A reply of another type counts as failure, and only result 0 means the login was
        // accepted.
        byte result = buffer[0] != 16
                      ? 1
                      : buffer[1];
        return result == 0;
    }

    public final void requestReport()
    {
        // reportTrigger modes 1 and 2 send a report on this request.
        positionRequested = true;
        // Wakes the poll wait so the request is handled without waiting out the second.
        synchronized (this)
        {
            notify();
        }
    }
}
