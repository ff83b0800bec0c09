package map.NAV;

import game.AppController;
import game.DateStamp;
import game.GameUtils;
import game.PlatformInfo;
import game.RecordStorage;
import game.ScheduledTask;
import game.SoundManager;
import game.StringResources;
import game.ThreadStarter;
import game.TimerCallback;
import game.ADR.Waypoint;
import game.GPS.GpsManager;
import game.GPS.GpsState;
import game.IO.ServerRequest;
import game.IO.SmsListener;
import game.UI.Dialog;
import game.UI.DialogListener;

import java.util.Timer;

import math.GeoMath;
import math.GeoPoint;
import math.LongPoint;
import math.PlanetPosition;

/*
 * Coordinates route planning, in-route navigation and track recording.
 * The recorded track can be uploaded or replayed as a simulation.
 */
public final class RouteNavigator implements SmsListener, DialogListener, TimerCallback, Runnable
{
    private Object lock = new Object();

    public int progress;

    public int startX;
    public int startTime;
    public int elapsedSeconds;

    public int waypointCount;

    public int[] waypointX = new int[16];
    public int[] waypointY = new int[16];

    public int routeCode;

    private SoundManager analytics;

    public int lastFixTime;

    private boolean reroutePending;
    private int rerouteFixTime;
    private int rerouteX;
    private int rerouteY;
    private boolean rerouteFlag;
    private int rerouteStart;

    public boolean offRoute;
    public int nextWarnTime;

    private int routeFromX;
    private int routeFromY;
    private int routeMode;

    public int routeIndex;

    private int uploadCount;
    private int[] uploadXs;
    private int[] uploadYs;

    public Waypoint origin;
    public Waypoint destination;

    public int currentSpeed;
    public LongPoint position;
    public LongPoint simPosition = new LongPoint();

    public int distanceTravelled;
    public int warningLevel;

    private boolean downloadOk;
    private ServerRequest routeRequest = null;
    private boolean startAfterDownload;

    private int endX;
    private int endY;

    public boolean gpsTimedOut;

    private boolean routePending;
    public int travelType;
    private GpsState gpsState;

    private boolean hasPosition;
    private boolean remainingCached;
    private boolean timeCached;
    private boolean routeReady;

    private boolean moving;

    public boolean isSimulated;

    public int stopTime;
    public int stationaryStart;
    public int lastWarning;

    private int cameraCheckTime;
    private int lastCheckX;
    private int lastCheckY;

    public long lastMoveTime;

    public long lastUpdateTime;

    public int lastSpeedWarning;
    private Dialog dialog;
    private int dialogType;
    private static RouteNavigator instance;
    private byte[] routeBytes;
    private int routeLength;
    public int routeStartTime;
    private int lastNetTime;

    public RouteTracker tracker = new RouteTracker();

    // Recorded track buffer
    private byte[] routeBuffer;
    private boolean bufferPrimed;
    private int lastAltitude;
    private int lastSend;
    private int lastTime;
    private int lastX;
    private int lastY;

    private int bufferPos;

    private ServerRequest cmdRequest;
    private boolean simAllowed;
    private boolean speedUp;
    private GpsState simState;
    private long simElapsed;
    private boolean simDone;
    private LongPoint simPoint = new LongPoint();

    public long tickDelay;
    public int simSpeed;

    private int simStage;

    private boolean directionFlag;

    public int simStepCount;
    private boolean rerouteQueued;
    private int readPos;
    private int batchSize;
    private boolean inSimulation;
    private int decodedSpeed;
    private int decodedTime;
    private int decodedX;
    private int decodedY;
    private int timeOffset;

    private Timer simTimer;
    public int state;

    private Dialog uploadDialog;
    private int cachedMeters;
    private long cachedRemainingTime;
    public int nearRouteIndex;
    private ServerRequest uploadRequest;

    // -------------------------------------------------------------------------

    public RouteNavigator()
    {
        new LongPoint();
        position = new LongPoint();
        state = 0;

        simSpeed = 250;

        simState = new GpsState();
        simStage = 0;

        if (PlatformInfo.hasNativeGps) {
            analytics = SoundManager.getInstance();
        }

        gpsState = GpsManager.getInstance().gpsState;
    }

    public final boolean isActive()
    {
        return state != 0;
    }

    // Appends a one-byte marker to the recorded track.
    private void writeMarker(int flag)
    {
        if (!RecordStorage.is_eval)
            return;

        if (bufferPos == 0 || inSimulation)
            return;

        if (bufferPos + 32 > routeBuffer.length)
            return;

        routeBuffer[bufferPos++] = (byte)flag;
    }

    // Appends a fix to the recorded track, as deltas where they fit in a short.
    private void recordFix(GpsState state)
    {
        if (!RecordStorage.is_eval)
            return;

        if (bufferPos == 0 || inSimulation)
            return;

        if (bufferPos + 32 > routeBuffer.length)
            return;

        int nextX = state.positionA.getX();
        int nextY = state.positionA.getY();

        int nextAltitude = state.speed;
        int nextTime = GameUtils.currentTimeMillisInt();

        int dX = nextX - lastX;
        int dY = nextY - lastY;
        int dAltitude = nextAltitude - lastAltitude;
        int dTime = nextTime - lastTime;

        if (dX < -32768 || dX > 32767 ||
            dY < -32768 || dY > 32767 ||
            dAltitude < -32768 || dAltitude > 32767 ||
            dTime < -32768 || dTime > 32767 ||
            !bufferPrimed)
        {
            bufferPrimed = false;
            dTime = 0;
            dAltitude = 0;
            dY = 0;
            dX = 0;
        }

        // Low bits carry the visible count, 0x10 the fix flag.
        int flags = state.visibleCount + (state.hasFix() ? 16 : 0);

        if (!bufferPrimed) {
            // Absolute record
            routeBuffer[bufferPos] = (byte)0xfa;
            ServerRequest.writeInt(routeBuffer, bufferPos + 1, nextX);
            ServerRequest.writeInt(routeBuffer, bufferPos + 5, nextY);
            ServerRequest.writeInt(routeBuffer, bufferPos + 9, nextAltitude);
            ServerRequest.writeInt(routeBuffer, bufferPos + 13, nextTime);
            bufferPos += 17;
        }

        routeBuffer[bufferPos + 0] = (byte)flags;

        ServerRequest.writeShort(routeBuffer, bufferPos + 1, dAltitude);
        ServerRequest.writeShort(routeBuffer, bufferPos + 3, state.getHeading());
        ServerRequest.writeShort(routeBuffer, bufferPos + 5, dX);
        ServerRequest.writeShort(routeBuffer, bufferPos + 7, dY);
        ServerRequest.writeShort(routeBuffer, bufferPos + 9, dTime);

        bufferPos += 11;

        lastX = nextX;
        lastY = nextY;
        lastAltitude = nextAltitude;
        lastTime = nextTime;

        bufferPrimed = true;

        ServerRequest.writeInt(routeBuffer, 2, bufferPos);

        if (lastSend == 0 || (GameUtils.currentTimeMillisInt() - lastSend) > 5000) {
            saveTrackBuffer();
            lastSend = GameUtils.currentTimeMillisInt();
        }
    }

    private void voiceNav()
    {
        writeMarker(254);
    }

    private void separateVoice()
    {
        writeMarker(252);
    }

    private void clock()
    {
        writeMarker(251);
    }

    private void voiceNav2()
    {
        writeMarker(255);
    }

    private void altitudeChanges()
    {
        writeMarker(253);
    }

    // Shows the route confirmation dialog.
    private void longDistanceRoutes()
    {
        if (inSimulation)
            return;

        StringBuffer fromToken = new StringBuffer();

        if (state == 10) {
            String bearing = StringResources.getLabel(587);
            fromToken.append("\u0005").append(bearing).append("\u0006\n");
        }

        if (origin != null) {
            String fromPrompt = StringResources.getLabel(169);
            String toPrompt = StringResources.getLabel(170);

            fromToken.append("\u0002")
                .append(fromPrompt).append("\u0004 ").append(origin.getFullText())
                .append("\n")
                .append("\u0002").append(toPrompt).append("\u0004 ");
        } else {
            fromToken.append("\u0002\n");
        }

        fromToken.append(destination.getFullText());

        String acceptMessage = StringResources.getLabel(origin != null ? 174 : 157);

        dialogType = 2;
        dialog = Dialog.create(fromToken.toString(), acceptMessage, 2058, this);
    }

    private void checkCameras()
    {
        if (!PlatformInfo.isN7x)
            return;

        if (distanceTravelled <= 0)
            return;

        int rawSpeedLimit = tracker.lastLimit;

        if (rawSpeedLimit < 0)
            return;

        int averageSpeed = 3600 * rawSpeedLimit / distanceTravelled;

        if (averageSpeed < 10 || averageSpeed > 30)
            return;

        if (cameraCheckTime != 0 && (GameUtils.currentTimeMillisInt() - cameraCheckTime) < 180000)
            return;

        cameraCheckTime = GameUtils.currentTimeMillisInt();
        GpsManager.getInstance().requestFix(1000);
    }

    private void markForReroute(int flags)
    {
        if (!moving || tracker.isNavigating()) {
            if (reroutePending)
                rerouteStart = GameUtils.currentTimeMillisInt();

            reroutePending = false;
            return;
        }

        if (reroutePending)
            return;

        if (rerouteFlag && !shouldReroute()) {
            reroutePending = true;
            return;
        }

        rerouteStart = GameUtils.currentTimeMillisInt();
        rerouteFixTime = tracker.tickDelay2;
        rerouteX = (int)position.x;
        rerouteY = (int)position.y;
        rerouteFlag = true;
        reroutePending = true;

        if ((flags & 2) == 0)
            playGuidance(true);
    }

    public final void requestManualRoute(int mode)
    {
        if (state == 0)
            return;

        cancelRouteRequest();

        this.routeMode = mode;
        state = 7;
    }

    public final boolean cancelLastRouteSegment()
    {
        if (state == 0)
            return false;

        cancelRouteRequest();

        int activeCount = 0;

        for (int segmentIndex = 0; segmentIndex < tracker.segmentCount; segmentIndex++)
            if (tracker.segments[segmentIndex].highlighted)
                activeCount++;

        if (activeCount == 0)
            return false;

        uploadXs = new int[2 * activeCount];
        uploadYs = new int[2 * activeCount];

        int writeIndex = 0;

        for (int segmentIndex = 0; segmentIndex < tracker.segmentCount; segmentIndex++) {
            if (!tracker.segments[segmentIndex].highlighted)
                continue;

            int startIndex = tracker.segments[segmentIndex].offsetY;
            int endIndex = tracker.segments[segmentIndex + 1].offsetY;

            if (segmentIndex == 0 || !tracker.segments[segmentIndex - 1].highlighted) {
                uploadXs[writeIndex] = tracker.rawX[startIndex];
                uploadYs[writeIndex] = tracker.rawY[startIndex];
                writeIndex += 2;
            }

            uploadXs[writeIndex - 1] = tracker.rawX[endIndex];
            uploadYs[writeIndex - 1] = tracker.rawY[endIndex];
        }

        uploadCount = writeIndex;
        state = 7;
        return true;
    }

    public final void cancelManualRoute()
    {
        routeMode = 0;
        uploadCount = 0;

        if (state == 7 || state == 8) {
            cancelRouteRequest();
            state = 1;
            refreshUi(128);
        }
    }

    private void cancelGenerateRoute()
    {
        if (state == 3) {
            cancelRouteRequest();
            state = 1;
            refreshUi(128);
        }
    }

    private void cancelRouteRequest()
    {
        if (cmdRequest != null) {
            cmdRequest.cancel();
            voiceNav();

            recordRequestStats(2, cmdRequest);
            cmdRequest = null;
        }
    }

    private void updateArrivalState()
    {
        if (!tracker.isArrived())
            return;

        if (stationaryStart == 0) {
            stationaryStart = GameUtils.currentTimeMillisInt();
            elapsedSeconds = (stationaryStart - startTime) / 1000;

            saveTripStats();
        } else if (!gpsTimedOut && (GameUtils.currentTimeMillisInt() - stationaryStart) >= 5000) {
            gpsTimedOut = true;

            if (!isSimulated)
                refreshUi(1024);
        }

        if (RecordStorage.recordIndex != 0) {
            if (distanceTravelled >= 20000) {
                stopTime = 0;
                return;
            }

            if (stopTime == 0) {
                stopTime = GameUtils.currentTimeMillisInt();
                return;
            }

            if (!offRoute && (GameUtils.currentTimeMillisInt() - stopTime) >= (RecordStorage.recordIndex * 60000)) {
                offRoute = true;
                refreshUi(2048);
            }
        }
    }

    private void checkSpeeding()
    {
        if (!RecordStorage.realtime)
            return;

        if (tracker.status != 500)
            return;

        boolean shouldUpdate = isSpeeding();

        if (shouldUpdate && (lastSpeedWarning == 0 || (GameUtils.currentTimeMillisInt() - lastSpeedWarning) > 60000)) {
            refreshUi(8192);
            if (analytics != null) analytics.playTrack(991);
            lastSpeedWarning = GameUtils.currentTimeMillisInt();
        }
    }

    public final void cancelReroute()
    {
        if (state == 8) {
            synchronized (lock) {
                applyRouteResult(0);
            }
        }
    }

    public final void relocateToRecord()
    {
        if (RecordStorage.currentRecord != null &&
            (state == 0 || isSimulated || state == 12))
        {
            clearRoute();
            startRoute(null, RecordStorage.currentRecord, true, false, false);
        } else {
            AppController.showNavigation();
        }
    }

    public final void downloadRoute(boolean start)
    {
        if (routeRequest != null && uploadDialog != null) {
            uploadDialog.resetCursor();
            return;
        }

        downloadOk = false;
        startAfterDownload = start;

        uploadDialog = Dialog.create(StringResources.getLabel(187), StringResources.getLabel(186), 354, this);

        String url = "/uploadroute/route.dat";
        routeRequest = new ServerRequest(url, null, false, this);
        routeRequest.start2();
    }

    public final boolean isSpeeding()
    {
        if (!isRouteAvailable())
            return false;

        if (tracker.speedLimit <= 0)
            return false;

        // Allow a small margin above the limit.
        int margin = tracker.speedLimit > 30 ? 10 : tracker.speedLimit > 10 ? 2 : 0;
        int distance = distanceTravelled / 1000;

        return distance > (tracker.speedLimit + margin);
    }

    private void notifyRouteUpdate()
    {
        refreshUi(256);
    }

    // Applies a route response; returns whether a usable route state resulted.
    private boolean applyRouteResult(int status)
    {
        boolean updateNeeded = false;

        try {
            if (status == 0)
                tracker.load(routeBytes, routeLength);

            if (status == 0 && tracker.active) {
                updateNeeded = routeReady;
                routeReady = false;

                if (!updateNeeded)
                    lastFixTime = GameUtils.currentTimeMillisInt();

                state = (tracker.segmentCount <= 0 ? 22 : 1);

                if (state == 1 && tracker.fullRefresh && !isSimulated)
                    saveRoute();

                if (updateNeeded && dialogType == 0 && !showSpecialWarning())
                    showLoopWarning();

                if (progress == 0) {
                    progress = tracker.checkpointA;
                    saveTripStats();
                }
            } else {
                lastNetTime = GameUtils.currentTimeMillisInt();

                if (tracker.data != null && !tracker.fullRefresh)
                    RecordStorage.bonusEnabled++;

                switch (status) {
                    case 30:
                    case 31:
                    case 32:
                        state = 22;
                        break;
                    case 33:
                        state = 25;
                        break;
                    case 34:
                        state = 23;
                        break;
                    case 100:
                        state = 19;
                        break;
                    case 500:
                        state = 24;
                        break;
                    case 10001:
                        state = 13;
                        break;
                    case 10003:
                        state = 20;
                        break;
                    case 10004:
                        state = 18;
                        break;
                    case 10005:
                        state = 14;
                        break;
                    case 10006:
                        state = 15;
                        break;
                    case 10007:
                        state = 16;
                        break;
                    case 10010:
                        state = 17;
                        break;
                    case 10011:
                        state = 21;
                        break;
                    default:
                        state = 26;
                        break;
                }
            }

            refreshUi(0x10 | (updateNeeded ? 4096 : 0));
            updatePosition(true);
        } catch (Throwable t) {
            state = 27;
        }

        return (state == 1 || state == 22);
    }

    private void onRouteDownloaded(int success)
    {
        if (success == 0) {
            downloadOk = true;

            if (startAfterDownload)
                startReplay();
            else
                Dialog.create(
                    StringResources.getLabel(188),
                    StringResources.getLabel(186),
                    48, this);
        } else {
            Dialog.showWithListener(StringResources.getLabel(199), this);
        }

        if (uploadDialog != null) {
            uploadDialog.cancelScrollTimer();
            uploadDialog = null;
        }

        routeRequest = null;
    }

    private void onRouteResponse(int status)
    {
        if (status == 10002)
            return;

        synchronized (lock) {
            clock();

            cmdRequest = null;

            boolean requestFailed = (status == 30);

            if (state == 8 && status == 0 && !requestFailed)
                notifyRouteUpdate();
            else
                applyRouteResult(status);
        }
    }

    private void onUploadFinished(ServerRequest request, int status)
    {
        String message = null;

        if (request == null)
            message = StringResources.getLabel(99);
        else if (status == 0)
            message = null;
        else
            message = new StringBuffer()
                    .append(StringResources.getLabel(182))
                    .append(" ")
                    .append(request.fullErrorMessage()).toString();

        if (message == null)
            Dialog.create(StringResources.getLabel(183), StringResources.getLabel(97), 48, this);
        else
            Dialog.showWithListener(message, this);

        if (uploadDialog != null) {
            uploadDialog.cancelScrollTimer();
            uploadDialog = null;
        }

        uploadRequest = null;
    }

    private void requestReroute()
    {
        routePending = true;
        updatePosition(true);
    }

    public final int getAverageSpeed()
    {
        if (!isRouteAvailable())
            return -1;

        if (elapsedSeconds <= 0)
            return -1;

        return (360 * progress) / elapsedSeconds;
    }

    public final int getMaxSpeed()
    {
        if (!isRouteAvailable())
            return -1;

        return startX;
    }

    public final int getDistance()
    {
        if (!isRouteAvailable())
            return -1;

        return progress / 10;
    }

    public final int getElapsedSeconds()
    {
        if (!isRouteAvailable())
            return -1;

        return elapsedSeconds;
    }

    public final int getRouteStatus()
    {
        if (!isRouteAvailable())
            return 0;

        return tracker.status;
    }

    // Appends the current time, GPS status and the last route points.
    private void appendStatus(StringBuffer out)
    {
        String now = DateStamp.currentStamp(false).compactStamp();
        out.append("&lt=").append(ServerRequest.urlEncode(now));

        String gpsClock = gpsState.clock.compactStamp();
        out.append("&gt=").append(ServerRequest.urlEncode(gpsClock));

        if (gpsState.dirty) {
            int remainingKm = gpsState.remainingAltitude() / 100;
            out.append("&hc=").append(1);
            out.append("&cs=").append(remainingKm);
        }

        out.append("&sp=").append(gpsState.speed);

        GpsManager.getInstance().appendStatus(out);

        if (!isRouteAvailable())
            return;

        int previousX = 0;
        int previousY = 0;
        int windowSize = 3;

        synchronized (tracker) {
            int index = tracker.lastIndex;
            int limit = tracker.pointLimit;

            if (windowSize > limit)
                windowSize = limit;

            if (index + 1 < windowSize)
                windowSize = index + 1;

            for (int i = 0; i < windowSize; i++) {
                int raw_x = tracker.rawX[index];
                int raw_y = tracker.rawY[index];

                if (i == 0) {
                    out.append("&rx").append(i).append("=").append(raw_x);
                    out.append("&ry").append(i).append("=").append(raw_y);
                } else {
                    out.append("&rx").append(i).append("=").append(raw_x - previousX);
                    out.append("&ry").append(i).append("=").append(raw_y - previousY);
                }

                previousX = raw_x;
                previousY = raw_y;
                index--;
            }

            out.append("&rxyn=").append(windowSize);
        }
    }

    public final int getBearing()
    {
        if (!remainingCached) {
            // Bearing towards the destination
            cachedMeters = GeoMath.bearingBetween(position,
                    simPosition, currentSpeed);

            remainingCached = true;
        }

        return cachedMeters;
    }

    public final long getDistanceToDestination()
    {
        if (!timeCached) {
            // Distance to the destination
            cachedRemainingTime = GeoMath.distance(simPosition, position);

            timeCached = true;
        }

        return cachedRemainingTime;
    }

    public final int getRemainingMeters()
    {
        if (!isRouteAvailable())
            return 0;

        return tracker.remainingMeters;
    }

    public final long getDistanceToNext()
    {
        if (!isRouteAvailable())
            return -1L;

        if (nearRouteIndex != 0 && tracker.currentItem != null)
            return tracker.currentItem.laneWidths[routeIndex];

        return tracker.distanceToNext();
    }

    public final int getDistanceTo(NavItem point)
    {
        if (!isRouteAvailable())
            return -1;

        return tracker.distanceTo(point);
    }

    public final int getManeuver(boolean nextPoint)
    {
        if (!isRouteAvailable())
            return 0;

        return tracker.getManeuver(nextPoint);
    }

    public final NavItem getCurrentItem()
    {
        if (!isRouteAvailable())
            return null;

        return tracker.currentItem;
    }

    public final NavItem getNextItem()
    {
        if (!isRouteAvailable())
            return null;

        return tracker.nextItem();
    }

    public final int getSpeedLimit()
    {
        if (!isRouteAvailable())
            return 0;

        return tracker.speedLimit;
    }

    public static synchronized RouteNavigator getInstance()
    {
        if (instance == null)
            instance = new RouteNavigator();

        return instance;
    }

    public final NavItem getSecondItem()
    {
        if (!isRouteAvailable())
            return null;

        return tracker.secondItem();
    }

    public final int getSecondDistance()
    {
        if (!isRouteAvailable())
            return 0;

        return tracker.secondDistance();
    }

    public final NavItem getLastItem()
    {
        if (!isRouteAvailable())
            return null;

        return tracker.lastItem();
    }

    public final int getRouteAverageSpeed()
    {
        if (!isRouteAvailable())
            return -1;

        if (tracker.checkpointB <= 0)
            return -1;

        return (int)((360L * tracker.checkpointA) / tracker.checkpointB);
    }

    public final int getRouteDistance()
    {
        if (!isRouteAvailable())
            return -1;

        return tracker.checkpointA / 10;
    }

    public final int getRouteDuration()
    {
        if (!isRouteAvailable())
            return -1;

        return tracker.checkpointB;
    }

    public final RouteTracker getTracker()
    {
        if (!isRouteAvailable())
            return null;

        return tracker;
    }

    public final GeoPoint getLimits()
    {
        if (!isRouteAvailable())
            return null;

        return new GeoPoint(tracker.limitLow, tracker.limitHigh);
    }

    public final GeoPoint getCutoff()
    {
        if (!isRouteAvailable())
            return null;

        return new GeoPoint(tracker.cutoffA, tracker.cutoffB);
    }

    private void startAutoRoute(int startX, int startY)
    {
        cancelRouteRequest();

        state = 2;
        routeFromX = startX;
        routeFromY = startY;

        stationaryStart = 0;
        stopTime = 0;
        gpsTimedOut = false;
        offRoute = false;
        travelType = RecordStorage.limitCount;
        routePending = false;

        resetTrackBuffer();
        refreshUi(16);
        upload();
    }

    public final boolean isPositionKnown()
    {
        return hasPosition;
    }

    public final boolean isRouteAvailable()
    {
        if (state != 1
         && state != 3
         && state != 7
         && state != 8
         && state != 4
         && state != 12)
            return false;

        if (!tracker.active)
            return false;

        return true;
    }

    public final boolean isRouteUpdated()
    {
        return (isRouteAvailable() && tracker.updated);
    }

    private boolean timerActive()
    {
        return (simTimer != null);
    }

    public final boolean isNearRoute()
    {
        return (nearRouteIndex > 0);
    }

    public final boolean isNavigating()
    {
        if (!isRouteAvailable())
            return false;

        return tracker.isNavigating();
    }

    public final boolean isArrived()
    {
        if (!isRouteAvailable())
            return false;

        return tracker.isArrived();
    }

    public final boolean isMoving()
    {
        return moving;
    }

    public final boolean isCalculating()
    {
        return state == 2
            || state == 5
            || state == 7
            || state == 8;
    }

    public final boolean isSimulationRunning()
    {
        return (simTimer != null);
    }

    public final void dialogEvent(Dialog source, int eventCode)
    {
        // The progress dialog cancels the running transfers.
        if (source == uploadDialog) {
            if (uploadRequest != null)
                uploadRequest.cancel();

            if (routeRequest != null)
                routeRequest.cancel();

            return;
        }

        if (source == dialog) {
            Dialog sourceDialog = dialog;

            switch (dialogType) {
            case 1:
                if (eventCode == 22) {
                    clearRoute();
                    AppController.showMainMenu();
                }

                break;
            case 2:
                switch (eventCode) {
                case 4:
                    if (!showLoopWarning() && !showSpecialWarning())
                        AppController.showNavigation();

                    break;
                case 21:
                    clearRoute();
                    AppController.showMainMenu();
                    break;
                default:
                    break;
                }

                break;
            case 3:
                AppController.showNavigation();
                break;
            case 4:
                AppController.showMainMenu();
                break;
            default:
                break;
            }

            if (dialog == sourceDialog) {
                dialogType = 0;
                dialog = null;
            }
        }
    }

    // Check if it really is a good idea to re-request a route right now.
    private boolean shouldReroute()
    {
        int delay = GameUtils.currentTimeMillisInt() - rerouteStart;
        int dx = (int)position.x - rerouteX;
        int dy = (int)position.y - rerouteY;
        int dist = (dx * dx) + (dy * dy);

        if (delay < 30000)
            return false;

        if (tracker.tickDelay2 == rerouteFixTime) {
            if (tracker.getManeuver(true) == 11)
                return false;

            int minDelay = tracker.isHighway() ? 300000 : 60000;

            if (delay < minDelay)
                return false;

            if (dist < 10000)
                return false;
        }

        return true;
    }

    public final void startRoute(Waypoint sourcePOI, Waypoint targetPOI,
         boolean reverseRoute, boolean generateNew, boolean sim)
    {
        boolean isNearby = false;

        if (!inSimulation && sourcePOI == null &&
            !RecordStorage.checkRegistration((DialogListener)null))
            return;

        GpsManager.getInstance().stop();

        if (!reverseRoute) {
            clearRoute();

            startX = 0;
            progress = 0;
            elapsedSeconds = 0;
            startTime = GameUtils.currentTimeMillisInt();

            saveTripStats();
        } else {
            routeStartTime = GameUtils.currentTimeMillisInt();
            loadTripStats();
        }

        uploadCount = 0;
        routeMode = 0;

        travelType = RecordStorage.limitCount;

        rerouteFlag = false;
        reroutePending = false;
        lastUpdateTime = 0;
        lastMoveTime = 0;
        destination = targetPOI;
        origin = sourcePOI;
        isSimulated = sim;
        endX = targetPOI.position.getX();
        endY = targetPOI.position.getY();

        PlanetPosition pp = new PlanetPosition(targetPOI.position);

        simPosition.x = pp.getX() / 10;
        simPosition.y = pp.getY() / 10;

        remainingCached = false;
        timeCached = false;
        routeReady = true;

        // Resuming close to the destination needs no new route.
        if (reverseRoute && hasPosition && getDistanceToDestination() <= 20L) {
            isNearby = true;
            if (analytics != null) analytics.playTrack(308);
        }

        if (!generateNew && !isNearby) {
            if (reverseRoute) {
                // Restore the stored route in the background
                routeReady = false;
                state = 11;
                ThreadStarter.newThread(this).start();
            } else
                if (sourcePOI != null)
                    startAutoRoute(sourcePOI.position.getX(), sourcePOI.position.getY());
                else
                    if (gpsState.hasFix())
                        startAutoRoute(gpsState.positionA.getX(), gpsState.positionA.getY());
                    else {
                        state = 5;

                        refreshUi(16);
                    }
        } else {
            state = isNearby ? 10 : 9;

            refreshUi(4112);
        }

        if (isSimulated)
            AppController.showNavigation();
        else
            longDistanceRoutes();
    }

    private void startRouteBetween(int sourcePOI, int sourceY, int targetPOI, int targetY)
    {
        startRoute(new Waypoint(sourcePOI, sourceY),
          new Waypoint(targetPOI, targetY), false, false, false);
    }

    public final void startDemoRoute()
    {
        startRouteBetween(601870, 5219426, 602058, 5219028);
    }

    // Advances the simulated position along the route.
    private void stepSimulation()
    {
        if (!tracker.advanceSimulation(simElapsed, simPoint))
            simDone = true;
    }

    // Reads the next sample of a recorded track for replay.
    private boolean replayStep(boolean scanOnly)
    {
        int headingRadians = 0;
        byte flags = 0;

        if (readPos == 0) {
            int magic = ServerRequest.readUnsignedShort(routeBuffer, 0);
            int destX = ServerRequest.readInt(routeBuffer, 14);
            int destY = ServerRequest.readInt(routeBuffer, 18);
            int prefixLen = ServerRequest.readUnsignedByte(routeBuffer, 22);
            int nameLen = ServerRequest.readUnsignedByte(routeBuffer, 23);

            String prefix = ServerRequest.readString(routeBuffer, 24, prefixLen);
            String name = ServerRequest.readString(routeBuffer, 24 + prefixLen, nameLen);

            if (magic != 258)
                return false;

            readPos += 24 + prefixLen + nameLen;

            destination = new Waypoint();
            destination.prefix = prefix;
            destination.displayName = name;
            destination.position.set(destX, destY);
        } else {
            int now = GameUtils.currentTimeMillisInt() + timeOffset;

            if (decodedTime - now > 0 && !scanOnly)
                return false;
        }

        int targetX = decodedX;
        int targetY = decodedY;
        int targetSpeed = decodedSpeed;
        int targetTime = decodedTime;
        boolean found = false;

        while (!found && readPos < routeBuffer.length) {
            int prefixChar = ServerRequest.readUnsignedByte(routeBuffer, readPos);

            // Markers
            if (prefixChar > 250) {
                readPos++;
                continue;
            }

            // Absolute record
            if (prefixChar == 250) {
                targetX = ServerRequest.readInt(routeBuffer, readPos + 1);
                targetY = ServerRequest.readInt(routeBuffer, readPos + 5);
                targetSpeed = ServerRequest.readInt(routeBuffer, readPos + 9);
                targetTime = ServerRequest.readInt(routeBuffer, readPos + 13);

                readPos += 17;
                continue;
            }

            flags = routeBuffer[readPos + 0];

            targetSpeed += ServerRequest.readShort(routeBuffer, readPos + 1);
            headingRadians = ServerRequest.readShort(routeBuffer, readPos + 3);
            targetX += ServerRequest.readShort(routeBuffer, readPos + 5);
            targetY += ServerRequest.readShort(routeBuffer, readPos + 7);
            targetTime += ServerRequest.readShort(routeBuffer, readPos + 9);

            readPos += 11;
            found = true;
        }

        if (!found) {
            simDone = true;
        } else {
            decodedX = targetX;
            decodedY = targetY;
            decodedSpeed = targetSpeed;
            decodedTime = targetTime;

            simStepCount++;
            simState.positionA.set(targetX, targetY);
            simState.speed = targetSpeed;
            simState.visibleCount = flags & 0x0f;
            simState.setHeading(headingRadians);
            simState.setFixed((flags & 0x10) != 0);

            if (scanOnly) {
                timeOffset = targetTime - GameUtils.currentTimeMillisInt();
            } else if (!rerouteQueued) {
                rerouteQueued = true;

                timeOffset = targetTime - GameUtils.currentTimeMillisInt();

                AppController.showNavigation();
                startRoute(null, destination, false, false, false);
            }
        }

        return true;
    }

    public final void updatePosition(boolean noRetries)
    {
        if (timerActive() || isSimulated || state == 12)
            return;

        processFix(gpsState, noRetries);
    }

    public final void setDirectionFlag(boolean delta)
    {
        directionFlag = delta;
    }

    private boolean readDownloadedRoute()
    {
        routeBuffer = routeRequest.readAll();

        if (routeBuffer == null)
            return false;

        bufferPos = routeBuffer.length;
        return true;
    }

    // Reads the route response in parts, applying each part as it arrives.
    private boolean readRouteResponse(ServerRequest request)
    {
        request.readTextLine();
        request.readTextLine();
        request.readIntFrom(0);

        routeCode = request.readIntFrom(0);
        int count = request.readIntFrom(0);

        if (count < 0 || count > waypointX.length || count > waypointY.length)
            return false;

        waypointCount = count;

        for (int i = 0; i < waypointCount; i++) {
            waypointX[i] = request.readIntFrom(0);
            waypointY[i] = request.readIntFrom(0);
        }

        for (int i = 0; i < 9; i++)
            request.readTextLine();

        int totalSize = request.remaining();

        if (totalSize <= 0)
            return false;

        byte[] bytes = new byte[totalSize];
        int magic_size = 135;

        if (totalSize < magic_size)
            return false;

        if (!request.readFully(bytes, 0, magic_size))
            return false;

        if (!tracker.checkHeader(bytes)) {
            if (!tracker.headerOk)
                request.setCommandError(100);

            return false;
        }

        if (tracker.sectionOffset < magic_size || tracker.sectionOffset > totalSize)
            return false;

        routeBytes = bytes;

        if (!request.readFully(bytes, magic_size, tracker.sectionOffset - magic_size))
            return false;

        recordRequestStats(0, request);

        routeLength = tracker.sectionOffset;

        if (state != 8) {
            synchronized (lock) {
                separateVoice();

                if (!applyRouteResult(0))
                    return false;
            }
        }

        if (tracker.sectionEnd > tracker.sectionOffset) {
            if (tracker.sectionEnd > totalSize)
                return false;

            if (!request.readFully(bytes, routeLength, tracker.sectionEnd - routeLength))
                return false;

            routeLength = tracker.sectionEnd;

            if (state != 8) {
                synchronized (lock) {
                    if (!applyRouteResult(0))
                        return false;
                }
            }
        }

        if (!request.readFully(bytes, routeLength, totalSize - routeLength)) {
            return false;
        }

        recordRequestStats(1, request);

        routeLength = totalSize;
        RecordStorage.extraCount += totalSize;

        return true;
    }

    private static boolean uploadAccepted()
    {
        return true;
    }

    private void startReroute(int state, int position)
    {
        this.state = routePending ? 4 : 3;
        refreshUi(16);

        routeFromX = state;
        routeFromY = position;

        upload();
    }

    private void startReloadRoute(int state, int position)
    {
        this.state = 8;
        refreshUi(16);

        routeFromX = state;
        routeFromY = position;

        upload();
    }

    // Loads the stored route into the tracker.
    private boolean loadStoredRoute()
    {
        byte[] bytes = RecordStorage.readRecord(5, 0);

        if (bytes == null)
            return false;

        tracker.load(bytes, bytes.length);
        return tracker.active;
    }

    public final void playGuidance(boolean force)
    {
        if (analytics != null)
            analytics.playMedia(force);
    }

    // Requests a route from the server.
    private void upload()
    {
        StringBuffer params = new StringBuffer();

        cancelRouteRequest();
        voiceNav2();

        String endpoint = "/j2me/J2MERoute.asp";

        params.append("bx=").append(routeFromX)
              .append("&by=").append(routeFromY);

        params.append("&ex=").append(endX)
              .append("&ey=").append(endY);

        params.append("&as=").append(ServerRequest.urlEncode(destination.prefix))
              .append("&ap=").append(ServerRequest.urlEncode(destination.displayName));

        params.append("&vt=").append(RecordStorage.startDay);

        params.append("&bd=").append(routeMode);
        params.append("&brn=").append(uploadCount);
        for (int i = 0; i < uploadCount; i++) {
            params.append("&brx").append(i).append("=").append(uploadXs[i])
                  .append("&bry").append(i).append("=").append(uploadYs[i]);
        }

        routeMode = 0;
        appendStatus(params);

        int requestFlags = RecordStorage.requestFlags;

        if (state == 3 || state == 4)
            requestFlags |= 0x80040;

        int flags = requestFlags | 0x10000;

        if (RecordStorage.gameOver)
            flags |= 0x20000;

        if (isSimulated)
            flags |= 0x20;

        params.append("&tt=").append(travelType);
        params.append("&f=").append(Integer.toString(flags, 16));

        cmdRequest = new ServerRequest(endpoint, params.toString(), true, this);
        cmdRequest.start2();
    }

    private void resetTrackBuffer()
    {
        lastSend = 0;
        bufferPos = 0;
        bufferPrimed = false;
        lastX = 0;
        lastY = 0;
        lastAltitude = 0;
        lastTime = 0;

        if (!RecordStorage.is_eval || inSimulation)
            return;

        RecordStorage.clearRecord(5, 1);

        if (routeBuffer == null)
            routeBuffer = new byte[40000];

        int prefixLen = destination.prefix.length();
        int nameLen = destination.displayName.length();

        // Header: magic 258, length, start, end and destination names
        ServerRequest.writeShort(routeBuffer, 0, 258);
        ServerRequest.writeInt(routeBuffer, 2, 0);
        ServerRequest.writeInt(routeBuffer, 6, routeFromX);
        ServerRequest.writeInt(routeBuffer, 10, routeFromY);
        ServerRequest.writeInt(routeBuffer, 14, endX);
        ServerRequest.writeInt(routeBuffer, 18, endY);

        routeBuffer[22] = (byte)prefixLen;
        routeBuffer[23] = (byte)nameLen;

        ServerRequest.copyString(routeBuffer, 24, destination.prefix, prefixLen);
        ServerRequest.copyString(routeBuffer, 24 + prefixLen, destination.displayName, nameLen);

        bufferPos = 24 + prefixLen + nameLen;

        saveTrackBuffer();
    }

    public final void resetArrival()
    {
        stationaryStart = 0;
        stopTime = 0;
    }

    private void loadTripStats()
    {
        RecordStorage rs = new RecordStorage();
        rs.beginRead(5, 2, false);

        startX = rs.readInt();
        progress = rs.readInt();
        elapsedSeconds = rs.readInt();
        startTime = rs.readInt();

        rs.commitWrite();
    }

    private void startRetryRoute(int state, int position)
    {
        this.state = 6;
        refreshUi(16);

        routeFromX = state;
        routeFromY = position;

        upload();
    }

    // Restores the stored route in the background.
    public final void run()
    {
        synchronized (lock) {
            byte[] bytes = RecordStorage.readRecord(5, 0);

            if (state != 11)
                return;

            if (bytes == null) {
                state = 5;
                return;
            }

            tracker.load(bytes, bytes.length);

            if (!tracker.active) {
                state = 5;
                return;
            }

            tracker.refreshBuffer(true);

            state = tracker.segmentCount <= 0 ? 22 : 1;

            refreshUi(4112);
        }
    }

    public final void setTravelType(int seconds)
    {
        if (seconds == travelType)
            return;

        if (tracker.isNavigating())
            return;

        travelType = seconds;

        requestReroute();
    }

    public final boolean isPassed(NavItem point)
    {
        if (!isRouteAvailable())
            return false;

        return tracker.isPassed(point);
    }

    public final void reloadRoute()
    {
        if (state == 0 || isSimulated) {
            if (!loadStoredRoute() || RecordStorage.currentRecord == null) {
                Dialog.showMessage("Fout bij het terugladen van de route.");
                return;
            }

            destination = RecordStorage.currentRecord;
            origin = null;

            isSimulated = false;
            PlanetPosition pp = new PlanetPosition(destination.position);

            simPosition.x = pp.getX() / 10;
            simPosition.y = pp.getY() / 10;

            state = 12;
        }

        AppController.showRouteView();
    }

    public final void startFastSimulation()
    {
        cancelTimer();

        if (!isRouteAvailable())
            return;

        simStage = 0;
        simAllowed = true;

        startSimulation();

        tickDelay = 100L;
        simSpeed = 250;
        speedUp = true;
    }

    // Replays the downloaded track.
    public final void startReplay()
    {
        cancelTimer();

        if (!downloadOk)
            return;

        showLoopWarning();

        gpsState = simState;
        speedUp = false;
        simDone = false;
        directionFlag = false;
        tickDelay = 1L;
        simStage = 2;
        readPos = 0;
        simStepCount = 0;
        rerouteQueued = false;
        inSimulation = true;

        batchSize = 0;

        batchSize = 560;

        simTimer = ScheduledTask.startRepeating(this, 100, 100);
    }

    // Starts simulated driving along the loaded route.
    private void startSimulation()
    {
        speedUp = false;
        simDone = false;
        directionFlag = false;

        simElapsed = 0L;
        tickDelay = 400L;
        simStage = 0;

        inSimulation = false;

        tracker.prepareSimulation();
        tracker.rewind();

        tickDelay = 133L;

        simTimer = ScheduledTask.startRepeating(this, 500, 500);
    }

    public final void stopSimulation()
    {
        cancelTimer();
    }

    private void clearRoute()
    {
        if (state != 0)
        {
            state = 0;

            cancelRouteRequest();
        }

        tracker.reset();
        routeStartTime = 0;
    }

    private void cancelTimer()
    {
        if (simTimer != null) {
            simTimer.cancel();
            simTimer = null;
        }

        inSimulation = false;
        gpsState = GpsManager.getInstance().gpsState;
    }

    public final void back()
    {
        if (state == 0) {
            AppController.showMainMenu();
            return;
        }

        // Once arrived, leave without asking.
        if (isArrived()) {
            clearRoute();
            AppController.showMainMenu();
            return;
        }

        dialogType = 1;
        dialog = Dialog.create(
                StringResources.getLabel(156),
                StringResources.getLabel(155), 65, this);
    }

    private void saveTripStats()
    {
        RecordStorage rs = new RecordStorage();

        if (rs.beginRead(5, 2, true)) {
            rs.writeInt(startX);
            rs.writeInt(progress);
            rs.writeInt(elapsedSeconds);
            rs.writeInt(startTime);
            rs.commitWrite();
        }
    }

    private boolean saveRoute()
    {
        RecordStorage.currentRecord = destination;
        RecordStorage.saveMainProfile();

        return RecordStorage.writeRecord(5, 0, tracker.data);
    }

    private void saveTrackBuffer()
    {
        RecordStorage.writeBytesAt(5, 1, routeBuffer, 0, bufferPos);
    }

    // Produces one simulated or replayed fix.
    public final void onTimer(Timer timer)
    {
        if (directionFlag && simAllowed) {
            return;
        }

        if (!simDone) {
            if (simStage == 2) {
                if (simStepCount == 0) {
                    // Fast-forward through the first samples.
                    for (int i = 0; i < batchSize; i++)
                        replayStep(true);
                }

                if (!replayStep(false) && !simDone)
                    return;
            } else {
                int delay = (int)tickDelay * simSpeed / 100;

                if (delay < 10)
                    delay = 10;

                if (delay > 1650)
                    delay = 1650;

                int remaining = (int)instance.getDistanceToNext();

                // Use shorter steps when close to the next item.
                if (speedUp && tickDelay > 20L) {
                    if (remaining - 2 * delay / 10 < 1000 && delay > 300)
                        delay = 300;

                    if (remaining - delay < 100 && delay > 50)
                        delay = 100;

                    if (remaining - delay < 100 && delay > 50)
                        delay = 50;
                    else if (instance.getRouteStatus() != 500 && delay > 150)
                        delay = 150;
                }

                simElapsed += (long)delay;
                stepSimulation();

                simState.positionA.setDegreesRaw((int)simPoint.x, (int)simPoint.y);
                simState.setFixed(true);

                if (simElapsed <= delay) {
                    simState.speed = 0;
                } else {
                    simState.speed = 7200 * delay / 10;

                    if (remaining > 100)
                        simState.speed *= 2;

                    if (simState.speed > 105000) {
                        simState.speed = 105000;
                    }
                }
            }

            if (simDone)
                System.out.println("end of simulation");
        }

        processFix(simState, true);
    }

    public final void toggleSimulation()
    {
        if (simTimer == null) {
            if (simStage != 2 && !isRouteAvailable())
                return;

            simAllowed = false;
            startSimulation();
        } else {
            cancelTimer();
        }
    }

    private void updateWarning(GpsState state)
    {
        int newWarningLevel = state.getWarningLevel();
        int oldWarningLevel = warningLevel;

        if (newWarningLevel == 0 || newWarningLevel == 5) {
            warningLevel = newWarningLevel;
        } else if (lastWarning != 0) {
            // Raise the warning once its delay has passed.
            if (warningLevel == 0 && nextWarnTime < GameUtils.currentTimeMillisInt()) {
                warningLevel = lastWarning;
            }
        } else {
            int minSeconds;

            if (newWarningLevel == 4) {
                minSeconds = 5;
            } else if (!isRouteAvailable()) {
                minSeconds = 10;
            } else {
                int limit = tracker.warningInterval;
                if (limit > 60)
                    limit = 60;

                minSeconds = limit;
            }

            nextWarnTime = GameUtils.currentTimeMillisInt() + minSeconds * 1000;
        }

        lastWarning = newWarningLevel;

        if (oldWarningLevel != warningLevel)
            refreshUi(32);
    }

    // Counts requests and response times: 2 cancelled, 0 first part, 1 complete.
    private void recordRequestStats(int requestType, ServerRequest request)
    {
        int timeBucket;
        int elapsed = (GameUtils.currentTimeMillisInt() - request.startTime) / 1000;

        // Sort response times into five buckets.
        if (elapsed <= 1) {
            timeBucket = 0;
        } else if (elapsed <= 3) {
            timeBucket = 1;
        } else if (elapsed <= 5) {
            timeBucket = 2;
        } else if (elapsed <= 10) {
            timeBucket = 3;
        } else {
            timeBucket = 4;
        }

        int[] params;

        if (requestType == 2) {
            RecordStorage.groupId++;
            params = RecordStorage.slotStates;
        } else if (state != 3 && state != 4) {
            if (requestType == 0) {
                RecordStorage.bestScore++;
                RecordStorage.musicVolumes[timeBucket]++;
                RecordStorage.lastScore += request.contentLength;
                return;
            }

            params = RecordStorage.sfxVolumes;
        } else {
            if (requestType == 0) {
                RecordStorage.soundA++;
                RecordStorage.keyDurations[timeBucket]++;
                RecordStorage.soundB += request.contentLength;
                return;
            }

            params = RecordStorage.keyStates;
        }

        params[timeBucket]++;
    }

    private void refreshUi(int flags)
    {
        try {
            AppController.notifyUpdate(flags);

            if (dialog == null &&
                (lastFixTime == 0 || GameUtils.currentTimeMillisInt() - lastFixTime >= 2000))
            {
                lastFixTime = 0;

                if (analytics != null && (flags & 2) != 0) {
                    analytics.replayIfDue();
                }
            }
        } catch (Throwable t) {
        }
    }

    private void processFix(GpsState fix, boolean noRetries)
    {
        synchronized (lock) {
            if (state != 0)
                recordFix(fix);

            distanceTravelled = fix.speed;
            updateArrivalState();

            boolean isNearRouting = checkNearRoute(fix);

            if (!isNearRouting)
                updateWarning(fix);

            if (!fix.hasFix()) {
                lastUpdateTime = GameUtils.currentTimeMillisInt();
                return;
            }

            if (fix.isDegraded())
                lastMoveTime = GameUtils.currentTimeMillisInt();

            if (fix.fixQuality < RecordStorage.timeLimit) {
                lastMoveTime = GameUtils.currentTimeMillisInt();
                return;
            }

            if (lastUpdateTime == 0L)
                lastUpdateTime = GameUtils.currentTimeMillisInt();

            if (lastMoveTime == 0L)
                lastMoveTime = GameUtils.currentTimeMillisInt();

            long timeSinceCheckin = GameUtils.currentTimeMillisInt() - lastUpdateTime;
            long timeSinceMoved = GameUtils.currentTimeMillisInt() - lastMoveTime;

            int gridX = fix.positionA.getX();
            int gridY = fix.positionA.getY();
            int positionX = fix.positionA.getFineX();
            int positionY = fix.positionA.getFineY();
            int heading = fix.getHeading();

            position.x = positionX / 10L;
            position.y = positionY / 10L;

            hasPosition = true;
            remainingCached = false;
            timeCached = false;
            currentSpeed = heading;

            if (tracker.active && (state == 1 || state == 3)) {
                if (distanceTravelled > startX) {
                    startX = distanceTravelled;
                    saveTripStats();
                }

                if (noRetries) {
                    if (routeStartTime != 0 && (GameUtils.currentTimeMillisInt() - routeStartTime) >= 60000)
                        routeStartTime = 0;

                    int uiFlags = tracker.update(gridX, gridY, positionX,
                        positionY, heading, distanceTravelled, routeStartTime != 0,
                        timeSinceCheckin, timeSinceMoved);

                    checkNearRoute(fix);

                    boolean wasMoving = moving;
                    moving = distanceTravelled >= 5000;

                    if (wasMoving != moving) {
                        uiFlags |= 0x200;
                    }

                    refreshUi(uiFlags);

                    checkCameras();
                    markForReroute(uiFlags);
                    checkSpeeding();
                }

                if (!tracker.needsReroute() && !routePending) {
                    if (state == 3 && tracker.fullRefresh)
                        cancelGenerateRoute();
                } else if (state == 1) {
                    altitudeChanges();

                    if (RecordStorage.keyRepeat && origin == null) {
                        startReroute(gridX, gridY);
                        routePending = false;
                    }
                }
            } else if (state == 9 || state == 10 || state == 1) {
                refreshUi(8);
            }

            if (state == 7)
                startReloadRoute(gridX, gridY);

            if (state == 5)
                startAutoRoute(gridX, gridY);

            // Retry failed requests after a delay; moving on resets the delay.
            int threshold = 10000;

            switch (state) {
                case 22:
                    threshold = 10000 + 90000;
                case 18:
                case 19:
                case 27:
                    threshold += 20000;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 21:
                case 25:
                case 26:
                    if (Math.abs(positionX - lastCheckX) > 100 || Math.abs(positionY - lastCheckY) > 100)
                        threshold = 10000;

                    if (GameUtils.currentTimeMillisInt() - lastNetTime >= threshold) {
                        lastCheckX = positionX;
                        lastCheckY = positionY;

                        startRetryRoute(gridX, gridY);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    // Tracks whether the position lies within one of the current item's sections.
    private boolean checkNearRoute(GpsState state)
    {
        if (this.state != 1 || !tracker.active)
            return false;

        if (tracker.currentItem == null || tracker.currentItem.extra == 0) {
            nearRouteIndex = 0;
            return false;
        }

        int distance = tracker.currentItem.distance - (int) tracker.travelledDistance;
        boolean isNearRoute = false;
        int segment;

        for (segment = 0; segment < tracker.currentItem.extra; segment++)
            if (distance > tracker.currentItem.laneTypes[segment] &&
                distance < (tracker.currentItem.laneTypes[segment] + tracker.currentItem.mapIds[segment]))
            {
                isNearRoute = true;
                break;
            }

        // Without a fix, allow a margin around the sections.
        if (!isNearRoute && !state.hasFix())
            for (segment = 0; segment < tracker.currentItem.extra; segment++)
                if (distance > (tracker.currentItem.laneTypes[segment] - 1000) &&
                    distance < (tracker.currentItem.laneTypes[segment] + tracker.currentItem.mapIds[segment] + 1000))
                {
                    isNearRoute = true;
                    break;
                }

        if (nearRouteIndex == 0 && isNearRoute) {
            nearRouteIndex++;
            routeIndex = segment;

            refreshUi(64);
        }

        if (!isNearRoute && nearRouteIndex == 1 && state.hasFix())
            nearRouteIndex = 0;

        if (nearRouteIndex != 0)
            return true;

        return false;
    }

    // Uploads the recorded track, optionally addressed to a recipient.
    public final void uploadTrack(String replacementEmail)
    {
        if (uploadRequest != null && uploadDialog != null) {
            uploadDialog.resetCursor();
            return;
        }

        if (routeBuffer == null) {
            routeBuffer = RecordStorage.readRecord(5, 1);

            if (routeBuffer == null || routeBuffer.length == 0) {
                onUploadFinished(null, -1);
                return;
            } else {
                bufferPos = routeBuffer.length;
            }
        }

        if (bufferPos == 0) {
            onUploadFinished(null, -1);
            return;
        }

        uploadDialog = Dialog.create(
                new StringBuffer().append(StringResources.getLabel(98)).append(" (").append(bufferPos).append(" byte)").toString(),
                StringResources.getLabel(97),
                354, this);

        String command = "cmd=0";

        if (replacementEmail != null) {
            command = new StringBuffer()
                    .append("cmd=1&to=")
                    .append(ServerRequest.urlEncode(replacementEmail)).toString();

            if (RecordStorage.mainProfile != null)
                command = new StringBuffer()
                        .append(command)
                        .append("&from=")
                        .append(ServerRequest.urlEncode(RecordStorage.mainProfile.notes))
                        .toString();
        }

        uploadRequest = new ServerRequest("/j2me/J2MEUploadRoute2.asp",
                                          command, true, this);
        uploadRequest.setPostBody(routeBuffer, bufferPos);
        uploadRequest.start2();
    }

    private boolean showLoopWarning()
    {
        if (!tracker.active || !tracker.isLoop)
            return false;

        dialogType = 3;
        dialog = Dialog.create(
                StringResources.getLabel(180),
                StringResources.getLabel(37),
                32, this);

        return true;
    }

    private boolean showSpecialWarning()
    {
        if (!tracker.active || !tracker.hasSpecial)
            return false;

        dialogType = 4;
        dialog = Dialog.create(
                new StringBuffer()
                        .append(StringResources.getLabel(588))
                        .append(tracker.specialDistance / 1000)
                        .append(" km").toString(),
                StringResources.getLabel(37),
                32, this);

        return true;
    }

    public final void requestFinished(ServerRequest request, int status)
    {
        if (request == uploadRequest) {
            onUploadFinished(request, status);
            return;
        }

        if (request == routeRequest) {
            onRouteDownloaded(status);
            return;
        }

        if (request == cmdRequest)
            onRouteResponse(status);
    }

    public final boolean requestDataReady(ServerRequest request)
    {
        if (request == uploadRequest)
            return uploadAccepted();

        if (request == routeRequest)
            return readDownloadedRoute();

        if (request == cmdRequest)
            return readRouteResponse(request);

        return false;
    }

    public final boolean requestProgress(ServerRequest request, int totalSize, int readSize)
    {
        if (uploadDialog != null)
            uploadDialog.setProgress(totalSize, readSize);

        return true;
    }
}
