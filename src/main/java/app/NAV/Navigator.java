package app.NAV;

import app.AppUtil;
import app.CMidlet;
import app.DeviceInfo;
import app.Storage;
import app.ScreenRouter;
import app.StringResources;
import app.TimerCallback;
import app.TimerJob;
import app.TrackedThread;
import app.ADR.PlaceRecord;
import app.GPS.GpsFix2;
import app.GPS.TrackingController;
import app.IO.HttpTransfer;
import app.IO.SmsListener;
import app.KRT.MapView;
import app.MEDIA.AudioPlayer;
import app.SCR.MainScreen;
import app.UI.BacklightController;
import app.UI.DialogListener;
import app.UI.Dialog;
import math.Geodesy;
import math.GeoPoint;
import math.GeoPoint2;
import math.IntPoint;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

public final class Navigator implements SmsListener, DialogListener, TimerCallback, Runnable
{


    public int totalDistance;
    public int averageSpeed;
    public int startTime;

    // time in seconds
    public int durationSeconds;
    public int waypointCount;
    public int[] waypointX;
    public int[] waypointY;
    public int lastUpdateTime;
    private AudioPlayer audioPlayer;
    private boolean wasSpeaking;
    private int lastCurrentIndex;
    private GeoPoint2 lastSpeakPoint;
    private boolean hasSpoken;
    private int lastSpeakTime;
    public boolean timeLimitReached;
    public int nextAlertTime;
    private int burnedDistance;
    public int routeType;
    private int burnedRoadCount;
    private int[] burnedRoadX;
    private int[] burnedRoadY;
    private boolean speakingPending;
    public PlaceRecord startPoint;
    public PlaceRecord endPoint;
    public PlaceRecord viaPoint;
    public int heading;
    public GeoPoint currentPosition;
    public int currentSpeed;
    private boolean pendingRouteCheck;
    private boolean offRouteWarned;
    private boolean tollWarned;
    public int navState;
    private boolean recalcPending;
    private int lastRequestTime;
    public boolean arrivedFlag;
    private boolean rerouteRequested;
    private int rerouteDelayUntil;
    public GeoPoint lastPosition;
    public int routeId;
    public int savedRouteId;
    private GpsFix2 routeTracker;
    private TrackingController gpsController;
    public boolean simulationMode;
    private boolean hasRoute;
    private boolean routeComputed;
    private boolean routeRequestPending;
    private boolean speakingEnabled;
    public boolean offlineRoute;
    public int stopTime;
    public int stopStartTime;
    public int lastState;
    public int lastRouteLength;
    private int lastFetchTime;
    private GeoPoint2 simulatedPosition;
    public int lastWeakFixTime;
    public int lastUnusableFixTime;
    public int lastRecalcTime;
    public boolean wasOnRoute;
    private Dialog dialogView;
    private int dialogType;
    private static Navigator instance;
    private boolean busyFlag;
    private boolean paused;
    public int lastOnlineTime;
    public int previousQuality;
    public int speedLimit ;
    private boolean downloadActive;
    private boolean rerouteFlag;
    public RouteTracker routeData;
    private HttpTransfer downloader;
    private boolean simulationRunning;
    private boolean simulationReady;
    private GpsFix2 simulationTracker;
    private int simulationElapsed;
    private boolean simulationDone;
    private GeoPoint2 simulationOrigin;
    public int simulationStep;
    public int simulationSpeed;
    private int simulationState;
    private boolean simulationPaused;
    public int fetchCount;
    private byte[] routeBytes;
    private boolean routeFetched;
    private int routeOffset;
    private int prefetchCount;
    private boolean loadingRoute;
    private int parseX;
    private int parseY;
    private int parseLat;
    private int parseLon;
    private int parseDelay;
    private Timer simulationTimer;
    public int navStatus;
    private boolean hasCachedRoute;
    public GeoPoint routeBounds;
    private boolean syncFlag;
    private Object lock;

    public Navigator()
    {
        lock = new Object();
        lastSpeakPoint = new GeoPoint2();
        simulatedPosition = new GeoPoint2();
        lastPosition = new GeoPoint();
        routeBounds = new GeoPoint();
        currentPosition = new GeoPoint();
      
        navStatus = 0;
        routeData = new RouteTracker(this);
        waypointY = new int[16];
        waypointX = new int[16];
        
        simulationSpeed = 250;
        
        simulationOrigin = new GeoPoint2();
        simulationTracker = new GpsFix2();
        simulationState = 0;
        
        hasCachedRoute = false;
        gpsController = TrackingController.getInstance();
        routeTracker = gpsController.currentFix;
    }

	/**
	Checks whether the navigation state is not inactive.
	@return true if there is an active navigation state, otherwise false.
	*/
    public final boolean isNavigating()
    {
        if (navStatus != 0){
           return true;
        }
        return false;
    }
    
    
    private void sendGpsCommand(int cmd)
    {
        if (!loadingRoute)
            gpsController.writeByte(cmd);
    }

    private void sendStopGps()
    {
        sendGpsCommand(254);
    }

    private void sendStartGps()
    {
        sendGpsCommand(252);
    }

    private void sendPauseGps()
    {
        sendGpsCommand(251);
    }

    private void sendResumeGps()
    {
        sendGpsCommand(255);
    }

    private void sendMuteGps()
    {
        sendGpsCommand(253);
    }

    private void showErrorDialog()
    {
        if (loadingRoute)
        {
            return;
        } else
        {
         
        	StringBuffer temp;
            String s;
            temp = new StringBuffer();
            if(navStatus == 20110)
            {
            	temp.append(new StringBuffer().append("\u0005").append(StringResources.getString(587)).append("\u0006\n").toString());
            }
            if(startPoint!=null)
            {
            	temp.append(new StringBuffer().append("\u0002").append(StringResources.getString(169)).append("\u0004 ").append(startPoint.formatShortRich()).append("\n").append(
                        "\u0002").append(StringResources.getString(170)).append("\u0004 ").toString());
            }else
            	temp.append("\u0002\n");
            
            temp.append(endPoint.formatShortRich());
            
           
            s = StringResources.getString(startPoint != null ? 174 : 157);
            dialogType = 2;
            dialogView = Dialog.createFromString(temp.toString(), s, 8388618, this);
            return;
        }
    }

	/**
	Sends a GPS command when the remaining cost at the current speed is between 10 and 30 units,
	at most once every three minutes.
	*/  
	private void checkTimeAlert()
    {
        if (!DeviceInfo.isN9Like)
        { 
            return;
        }
        if (currentSpeed <= 0)
        { 
            return;
        }
        
        int i;
        if ( (i = routeData.turnDist) < 0)
        { 
            return;
        }
        
        i = ((3600 * i) / currentSpeed);
        if (i < 10 || i > 30)
        { 
            return;
        }
        
        if (lastFetchTime != 0 && AppUtil.currentTimeMillisInt()-lastFetchTime < 0x2bf20)
        { 
            return;
        } else
        {
            lastFetchTime = AppUtil.currentTimeMillisInt();
            gpsController.requestReconnect(1000);
            return;
        }
 
    }

	/**
	@param a flags returned by the route update
	Remembers the position and time of the last spoken announcement while speaking is enabled.
	*/
    private void updateSpeakState(int flags)
    { 
        if (speakingEnabled && !routeData.isRouteHighway())
        {
            if (wasSpeaking)
            {    
                return;
            }
            if (hasSpoken && !isTimeToReroute())
            {  
                wasSpeaking = true;
                return;
            }
            
            lastSpeakTime = AppUtil.currentTimeMillisInt();
            lastCurrentIndex = routeData.currentIndex;
            
            lastSpeakPoint.x = currentPosition.getX();
            lastSpeakPoint.y = currentPosition.getY();
            
            hasSpoken = true;
            wasSpeaking = true;
            if ((flags & 2) == 0)
            {   
                notifyPlayer(true);
                return;
            }
        } else
        {
            if (wasSpeaking)
            {     
                lastSpeakTime = AppUtil.currentTimeMillisInt();
            }
            wasSpeaking = false;
            return;
        }
     
    }

	
	/**
	@return the delay before an automatic reroute, 0 if none is due
	*/
    private int checkAutoReroute()
    {
        if (offlineRoute)
        {
            return 0;
        }
        if (!rerouteRequested && !routeRequestPending)
        {
            if (Storage.autoReroute)
            {
               return 4000;
            }
            if (rerouteFlag)
            {
                return 1;
            }
            if (downloadActive)
            {
                return 0;
            }
            if (dialogType != 0)
            {
                return 0;
            }
            downloadActive = true;
            speakingPending = true;
            sendFlags(32768);
            return 0;
        } else
        {
            return 1;
        }
    }

	/**
	Resets the burned road counters and cancels a pending route download.
	*/
	public final void resetCounters()
    {
        burnedDistance = 0;
        burnedRoadCount = 0;
     
        if(navStatus == 20107 ||navStatus == 20108 )
        {
            cancelDownload();
            navStatus = 20101;
            sendFlags(128);
        }
        return;
    }

	private void rerouteIfStopped()
    {
        if (navStatus == 20103)
        {
            cancelDownload();
            navStatus = 20101;
            sendFlags(128);
        }
    }

	/**
	Cancels the running route download.
	*/
	private void cancelDownload()
    {
        if (downloader != null)
        {
            downloader.cancel();
            sendStopGps();
            downloader = null;
            routeId = savedRouteId;
        }
    }

	/**
	Marks user activity once the last segment value reaches 2000.
	*/
    private void checkOnlineState()
    {  
        if (routeData.lastSegment >= 2000) 
            BacklightController.markUserActivity();
        return;     
    }

	private void updateTracking()
    {  
        if (!routeData.isMotorway())
        {  
            return;
        }
        if (!syncFlag)
        {  
            syncFlag = true;
            BacklightController.markUserActivity();
            gpsController.notifyRecorder();
        }
        if (stopStartTime == 0)
        {
            stopStartTime = AppUtil.currentTimeMillisInt();
            durationSeconds = (stopStartTime - startTime) / 1000;
            saveState();
        } else
        if (!arrivedFlag && AppUtil.currentTimeMillisInt()-stopStartTime >= 5000)
        {
            arrivedFlag = true;
            if (!offlineRoute)
                sendFlags(1024);
        }
        
        if (Storage.screenTimeout == 0)
        {   
            return;
        }
        if (currentSpeed >= 20000)
        {
            stopTime = 0;
            return;
        }
        if (stopTime == 0)
        {   
            stopTime = AppUtil.currentTimeMillisInt();
            return;
        }
        if (!timeLimitReached && AppUtil.currentTimeMillisInt()-stopTime >= Storage.screenTimeout * 60000)
        {
              timeLimitReached = true;
              sendFlags(2048);
        }
         
    }

    private void updateTollState()
    {   
        if (!Storage.alertSound && Storage.alertMode != 1)
        {
            return;
        }
        if (lastRouteLength != routeData.speedLimit)
        {
            lastRouteLength = routeData.speedLimit;
            lastRecalcTime = 0;
            sendFlags(16384);
        }
        boolean onRoute;
        if ((onRoute = hasFreshRoute()) && (lastRecalcTime == 0 || AppUtil.currentTimeMillisInt()-lastRecalcTime > 60000))
        {
            if (Storage.alertMode == 1)
                    sendFlags(8192);
            if (Storage.alertSound && hasPlayer() && (!wasOnRoute || Storage.alertMode != 2))
                    audioPlayer.playIndex(991);
            lastRecalcTime = AppUtil.currentTimeMillisInt();
        }
        wasOnRoute = onRoute;
    }

	/**
	Clears stored record 10.
	*/
    private static void resetGps()
    {
        Storage.clearRecord(10, 0);
    }
    
    public final void checkLock()
    {
        if (navStatus == 20108)
        {
            synchronized(lock)
            {
                return;
            }
        }
    }

	private void setRerouteFlag(boolean value)
    {
        rerouteFlag = value;
        speakingPending = false;
    }

	public final void startRouteOrInfo()
    {
        BacklightController.markUserActivity();
        if (Storage.homeAddress != null && (navStatus == 0 || offlineRoute || navStatus == 20112))
        {
            stopNavigation();
            viaPoint = Storage.workAddress;
            startNavigation((PlaceRecord)null, Storage.homeAddress, true, false, false);
            return;
        }
        if (hasDownloadPending())
        {
            showCostDialog(true);
            return;
        } else
        {
           ScreenRouter.setGuidanceMode(true);
            return;
        }
    }

	public final void draw(Graphics graphics, MapView map, boolean full)
    {
        if (!isReady())
        {
            return;
        }
        routeData.draw(graphics, map, full);
        drawPoint(graphics, map, 16711680, endPoint, true);
        if (offlineRoute && startPoint != null)
        {
            drawPoint(graphics, map, 255, startPoint, true);
        }
        if (viaPoint != null)
        {
            drawPoint(graphics, map, 49152, viaPoint, false);
        }
    }

    private static void drawPoint(Graphics graphics, MapView map, int color, PlaceRecord place, boolean dot)
    {
        boolean zoomed = map.isSpecial();
   
        GeoPoint point = new GeoPoint(place.location);
        int x = map.toScreenX(point.getXOrStored(zoomed));
        int y = map.toScreenY(point.getYOrStored(zoomed));
        
        if (dot)
        {
            graphics.setColor(color);
            graphics.fillArc(x - 4, y - 4, 8, 8, 0, 360);
        } else
        {
            SymbolRenderer.getInstance().drawPointer(graphics, x, y, color);
        }
    }

	public final boolean hasFreshRoute()
    {
        if (getTimeToArrival() > 0)
        {
            return true;
        }
        return false;
    }

	private void clearFlags()
    {
        rerouteFlag = false;
        downloadActive = false;
        if (speakingPending)
        {
            speakingPending = false;
            sendFlags(0x8000);
        }
    }
	
	private void scheduleRedraw()
	    {
	        sendFlags(256);
	    }

    public final void onDone(HttpTransfer http, int reason)
    {
        if (reason == 10002)
        {
            return;
        }
        synchronized (this.lock)
        {
         
            this.downloader = null;
            boolean retryWithSms = false;
            if (reason == 30)
            {
                retryWithSms = true;
            }
            
            if (this.navStatus == 20108 && reason == 0 && !retryWithSms)
            {
                scheduleRedraw();
                return;
            }
            
            handleDownloadResult(http, reason);
        }
    }

    private void handleDownloadResult(HttpTransfer http, int reason)
    {
        try
        {
            lastRequestTime = AppUtil.currentTimeMillisInt();
            
            if (reason == 0 && routeData.directMode)
            {
                reason = 20004;
            }
            
            if (reason != 0)
            {
                recalcPending = savedRouteId != routeId && routeData.valid;
                if (recalcPending)
                {
                    AppUtil.beep();
                }
                
                http.getFullErrorText();
                
                switch (reason)
                {
                    case 30:
                        navStatus = 20001;
                        break;
                        
                    case 31:
                        navStatus = 20002;
                        break;
                        
                    case 32:
                        navStatus = 20003;
                        break;
                        
                    case 33:
                        navStatus = 10020;
                        break;
                        
                    default:
                        navStatus = reason;
                        break;
                }
            }
            
            sendFlags(0x10);
            requestRouteUpdate(true);
        }
        catch (Throwable e)
        {
            navStatus = (e instanceof OutOfMemoryError) ? 10015 : 10019;
        }
        
        if (dialogType == 0)
        {
            handleStartDialogs();
        }
    }
    
    private void scheduleReroute(boolean force)
    {
        if (force)
        {
            rerouteDelayUntil = AppUtil.currentTimeMillisInt() + 500;
        } else
        {
            rerouteRequested = true;
            rerouteDelayUntil = 0;
        }
        requestRouteUpdate(true);
    }

	public final int getHeading()
    { 
        if (!isReady())
            return -1;
        if (durationSeconds <= 0)
        {
            return -1;
        } else
        {
            return (int)((360L * (long)totalDistance) / (long)durationSeconds);
        }
    }

	public final int getBearing()
    { 
        if (!isReady())
            return -1;
        if (durationSeconds <= 0)
        {
            return -1;
        } else
        {
            return averageSpeed;
        }
    }

	public final int getDistanceKm()
    { 
        if (!isReady())
            return -1;
        else
            return totalDistance / 10;
    }

	public final int getDuration()
    { 
        if (!isReady())
            return -1;
        else
            return durationSeconds;
    }

	public final int getWaypointIndex()
    { 
        if (!isReady())
            return 0;
        else
            return routeData.navStatus;
    }

	public final void appendStatusParams(StringBuffer out)
    {
        int j;
        
        j = Storage.gpsDeviceClass;
       
        if (navStatus == 20103 || navStatus == 20104)
            j |= 0x80040;
        
        j |= 0x2000000;
       
        if (Storage.avoidHighways)
            j |= 0x800000;
        if (!offlineRoute)
            j |= 0x200000;
      
        if (Storage.showTolls)
            j |= 0x20000;
        
        if (offlineRoute)
            j |= 0x20;
        
        if (Storage.showSpeedCams)
            j |= 0x1000000;
       
        out.append(new StringBuffer().append("&tt=").append(routeId).toString());
        out.append(new StringBuffer().append("&f=").append(Integer.toString(j, 16)).toString());
      
        out.append("&vf=000000BE");
     
        out.append(new StringBuffer().append("&tn=").append(HttpTransfer.urlEncodeAll(Storage.profilePhone)).toString());
       
    }

	
    public final int getTargetBearing()
    {    
        if (offlineRoute)
        {
           return routeBounds.relativeBearing(lastPosition, 0);
        }    
        if (routeData.scale.x != 0L)
        {
            return Geodesy.relativeBearing(currentPosition.toGeo(), routeBounds.toGeo(), routeData.scale, heading);
        } else
        {
            return routeBounds.relativeBearing(currentPosition, heading);
        }
        
    }

	public final int getRemainingDistance()
    {
        if (offlineRoute)
            return routeBounds.distanceTo(lastPosition);
        if (routeData.scale.x != 0L)
            return (int)Geodesy.distance(currentPosition.toGeo(), routeBounds.toGeo(), routeData.scale) / 10;
        else
            return routeBounds.distanceTo(currentPosition);
    }

	public final int getSpeedLimit()
    {
        
        if (!isReady())
            return 0;
        else      
            return routeData.routeState();
    }

	public final int getQuality()
    {
        if (!isReady())
            return -1;
        else
            return routeData.lastSegment;
    }

	public final int getCurrentSpeed()
    {
        if (!isReady())
            return -1;
        else
            return routeData.currentTurn();
    }

	public final int getRouteStep(NavItem road)
    {
    
        if (!isReady())
            return -1;
        else
            return routeData.classifyDistance(road);
    }

	public final int getPosition(boolean full)
    {
        if (!isReady())
            return 0;
        else
            return routeData.computeIcon(full);
    }

	public final NavItem getCurrentRoad()
    {
        if (!isReady())
            return null;
        else
            return routeData.currentSeg;
    }

	public final int getRoadType()
    {
        NavItem road = getCurrentRoad();
        return road != null ? road.rank : 0;
    }

	public final NavItem getNextRoad()
    {
        if (!isReady())
            return null;
        else
            return routeData.alternateSegment();
    }

	public final int getRouteId()
    {
        if (!isReady())
            return 0;
        else
            return routeData.speedLimit;
    }

	public final int getTimeToArrival()
    {
        if (Storage.legacyState)
        {
            return 15;
        }
        if (!isReady())
        {
            return 0;
        }
        if (routeData.isMotorway())
        {
            return 0;
        }
        if (isOnTollRoad())
        {
            return 0;
        }
        if (routeData.speedLimit == 0)
        {
            return 0;
        }
        
        int i;
        if ( (i = routeData.speedLimit) < 0)
            i = -i;
        int minSpeed = (currentSpeed + 500) / 1000;
  
        int gpsInRoute = (i <= 50) ? 0 : (minSpeed * Storage.speedTolerancePercent + 50) / 100;
         
        return minSpeed - gpsInRoute - i;
       
    }
    
	
	/**
	@return the shared Navigator instance, created on first use
	*/
    public static synchronized Navigator getInstance()
    {
        if (instance == null)
        {
            instance = new Navigator();
        }
        return instance;
    }

	
    public final NavItem getRoadAhead()
    {
        if (!isReady())
            return null;
        else
            return routeData.nextSegment();
    }

	public final NavItem getRoadBehind()
    {
        if (!isReady())
            return null;
        else
            return routeData.nextSegmentGated();
    }

	public final PlaceRecord getViaPoint()
    {
        if (!isReady())
            return null;
        if (routeData.pendingIdx < 0)
            return null;
        else
            return viaPoint;
    }

	public final int getTollCount() 
    {
      
        if (!isReady())
            return -1;
        if (routeData.totalTime <= 0)
           return -1;
        else
            return (int)((360L * (long)routeData.totalLength) / (long)routeData.totalTime);
    }

	public final int getTollDistance()
    {
        if (!isReady())
            return -1;
        else
            return routeData.totalLength / 10;
    }

	public final int getTollCost()
    {
        if (!isReady())
            return -1;
        else
            return routeData.totalTime;
    }

	public final int getSpeedPercent()
    {
        return (speedLimit * 100) / 7;
    }

	public final RouteTracker getRouteData()
    {
        if (!isReady())
            return null;
        else
            return routeData;
    }

	public final IntPoint getStartPoint()
    {
        if (!isReady())
            return null;
        else
            return new IntPoint(routeData.trailMaxX, routeData.trailMaxY);
    }

	public final IntPoint getEndPoint()
    {
        if (!isReady())
            return null;
        else
            return new IntPoint(routeData.trailMinX, routeData.trailMinY);
    }

	public final boolean appendRouteParams(StringBuffer out)
    {
        int startX = 0;
        int startY = 0;
        if (startPoint != null)
        {
            startX = startPoint.location.getX();
            startY = startPoint.location.getY();
        } else
        {
            startX = currentPosition.getX();
            startY = currentPosition.getY();
        }
        
        int endX = endPoint.location.getX();
        int endY = endPoint.location.getY();
      
        out.append("bx=");
        out.append(startX);
        out.append("&by=");
        out.append(startY);
        out.append("&ex=");
        out.append(endX);
        out.append("&ey=");
        out.append(endY);
        
        out.append("&as=");
        out.append(HttpTransfer.urlEncodeAll(endPoint.displayName));
        out.append("&ap=");
        out.append(HttpTransfer.urlEncodeAll(endPoint.firstName));
        
        out.append("&vt=");
        out.append(Storage.mapDetail);
        out.append("&bd=");
        out.append(burnedDistance);
        out.append("&brn=");
        out.append(burnedRoadCount);
        
        out.append("&kw=");
        out.append(DeviceInfo.scaledWidth);
        out.append("&kh=");
        out.append(DeviceInfo.scaledHeight);
        
         out.append("&krw=");
        out.append(DeviceInfo.screenWidthRaw);
        out.append("&krh=");
        out.append(DeviceInfo.screenHeightRaw);
       
       
        for (int i = 0; i < burnedRoadCount; i++)
        {
            out.append("&brx");
            out.append(i);
            out.append("=");
            out.append(burnedRoadX[i]);
           
            out.append("&bry");
            out.append(i);
            out.append("=");
            out.append(burnedRoadY[i]);
           
        }

        if (viaPoint != null && !routeData.matchesRoute(viaPoint))
        {
            out.append("&vxyn=1");
            out.append(new StringBuffer().append("&vx0=").append(viaPoint.location.getX()).toString());
            out.append(new StringBuffer().append("&vy0=").append(viaPoint.location.getY()).toString());
        }
        
        if (!offlineRoute || (hasCachedRoute && Storage.serviceUnlocked))
        {
           
            routeTracker.appendQuery(false, out);
            gpsController.appendHistory(out);
        }
              
        if (navStatus == 20103 || navStatus == 20104)
            routeData.appendRoute(out);
        
        int dx = startX - endX;
        int dy = startY - endY;
    
        // start and end closer than 10 units in both directions need no route
        if (dx >= -10 && dx <= 10 && dy >= -10 && dy <= 10)
        {
           return false;
        }
        
        return true;
    }

	
    public final int[] getRouteNodes()
    {
        if (!isReady())
            return null;
        if (routeData.activeZone < 0)
            return null;
        
        if (routeData.turnDist < 0)
        {
            int scr [] = routeData.scratch;
            scr[4] = -1;
            
        } else
        {
          
            routeData.scratch[4] = routeData.offsetDist + routeData.turnDist;
                    
        }
        return  routeData.scratch;
            
    }

	
	public final int getNavStatus()
    {
        if (!rerouteRequested && rerouteDelayUntil == 0)
        {
            return navStatus;
        } else
        {
            return 20104;
        }
    }

	
	public final int getRouteCount()
    {
        if (!isReady())
            return -1;
        else
            return routeData.endDist;
    }

	public final int getRemainingSeconds()
    { 
        if (!isReady())
            return 0;
        if (currentSpeed <= 0)
        {         
            return routeData.progress;
        } else
        {         
            return (int)((3600L * (long)getCurrentSpeed()) / (long)currentSpeed);
        }
    }

	
	private void restartRoute()
    {
        cancelDownload();
        navStatus = 20102;
        stopStartTime = stopTime = 0;
        arrivedFlag = false;
        timeLimitReached = false;
        syncFlag = false;
        routeId = savedRouteId = Storage.routeType;
        rerouteRequested = false;
        rerouteDelayUntil = 0;
        sendFlags(16);
        requestRoute();
        return;
    }

	public final boolean isHasRoute()
    {
        return hasRoute;
    }
	/**
	@return true if the route data is prepared and the state shows a usable route; in other states the
	pending recalculation flag decides.
	*/
    public final boolean isReady()
    {   
        if (!routeData.valid)
        {
            return false;
        }
        switch (navStatus)
        {
            case 20004: 
            case 20101: 
            case 20103: 
            case 20104: 
            case 20107: 
            case 20108: 
            case 20112: 
                return true;

            default:
                return recalcPending;
        }
    }

	private boolean isTollPending()
    {
        if (isReady() && routeData.started)
        {
            return true;
        }
        return false;
    }

	public final boolean isSimulating()
    {
        if (simulationTimer != null)
        {
            return true;
        }
        return false;
    }

	public final boolean isOnTollRoad()
    {   
        if (!isReady())
        {
            return false;
        }
        return routeData.isOnTurn();
    }

	public final boolean isOffRoute()
    {
        if (!isReady())
            return false;
        else
            return routeData.isRouteHighway();
    }

	public final boolean isArrived()
    {
        if (!isReady())
            return false;
        else
            return routeData.isMotorway();
    }

	public final boolean isSpeakingEnabled()
    {
        return speakingEnabled;
    }

	public final boolean isPaused()
    {
        return paused;
    }

	
    private boolean isRouteActive()
    {    
        if (rerouteRequested || rerouteDelayUntil != 0)
        {  
            return true;
        }
        switch (navStatus)
        {
            case 20102:
            case 20103:
            case 20104:
            case 20105:
            case 20106:
                return true;
        }

        return false;
    }

	public final boolean isRouteStateActive()
    {
        switch (navStatus)
        {
            case 20102:
            case 20103:
            case 20104:
            case 20105:
            case 20106:
            case 20107:
            case 20108:
            case 20111:
                return true;        
        }

        return false;
    }

	public final boolean isSimulationActive()
    {
        if (simulationTimer != null)
        {
           return true;
           
        }
        else
            return false;
    }

	public final boolean isTollRoute()
    {
        if (!isReady())
            return false;
        else
            return routeData.hasWarning();
    }

	public final boolean isRerouteNeeded()
    {
        if(gpsController.averageSpeed() > 10000)
            return false;
                
        if (gpsController.currentFix.state != 20101)
            return false;
       
        if (!isReady())
            return false; 
        
        if (!routeComputed)
            return false;
        
        if (!routeData.isMotorway() && getQuality() >= 1000)
        {
            
            if (routeData.segmentId() != 4)
            {    
                return true;
            } else
            {
                return false;
            }
        }
        return false;
    }

	public final boolean isNearTurn()
    {
        if (!isReady())
            return false;
        else
            return routeData.isPending();
    }

	public final boolean isRecalcAllowed()
    {
        if (isRouteActive())
        {
            return true;
        }
        if (!gpsController.currentFix.hasUsableFix())
        {
            return true;
        } else
        {
            return false;
        }
    }

	public final void onDialogResult(Dialog d, int result)
    {
        if (d != dialogView)
            return;
        Dialog old = dialogView;
        
        switch (dialogType)
        {
        case 2:
            switch (result)
            {
            case 4:
                if (!handleStartDialogs())
                    ScreenRouter.setGuidanceMode(true);
                break;
            case 21:
                stopNavigation();
                ScreenRouter.dismissCurrent();
                break;
            default:
                break;
            }
            break;

        case 4:
        case 3:
            if (result == 21)
            {
                stopNavigation();
                ScreenRouter.dismissCurrent();
            } else 
            if(dialogType == 4 ){
            	 ScreenRouter.showNavigationTo(4);
            }else if (!handleStartDialogs())
            {
                ScreenRouter.setGuidanceMode(true);
            }
            break;

        case 5:
            if (result == 2)
                CMidlet.exit();
            else
                ScreenRouter.setGuidanceMode(true);
            break;

        default:
            break;
        }
        if (dialogView == old)
        {
            dialogType = 0;
            dialogView = null;
        }
    }

	
    public final boolean isRerouteFlagSet()
    {
        if (speakingPending)
        {
            if (!offlineRoute)
            {
                return true;
            }
        } else
        {
           return false;
        }
        return false;
    }

	private boolean isTimeToReroute()
    {
        int d = AppUtil.currentTimeMillisInt()-lastSpeakTime;
      
        int d2 = (int)routeData.scaledSquaredDistance(currentPosition.toGeo(), lastSpeakPoint);
      
        if (d < 30000)
            return false;
       
        if (routeData.currentIndex == lastCurrentIndex)
        {
           
            if (routeData.computeIcon(true) == 11)
                return false;
            
            if (d < (!routeData.hasWarning() ? 60000 : 300000))
                return false;
            
            if (d2 < 10000)
                return false;
        }
       
        return true;
    }

	public final boolean isSpeakAllowed()
    {
        if (!instance.simulationMode)
            return true;
        if (!isTollPending() || isRouteActive())
            return true;
        switch (getSpeedLimit())
        {
        case 0:
        case 2:
        case 208:
        case 308:
            return true;

        default:
            break;
        }
        return false;
    }

  
    private boolean hasPlayer()
    {
        if (DeviceInfo.canPlayAudio && audioPlayer == null)
        {
            audioPlayer = AudioPlayer.getInstance();
        }
        if (audioPlayer != null)
        {
            return true;
        }
        return false;
    }

	
    public final void startNavigation(PlaceRecord startAddress, PlaceRecord endAddress, boolean resume, boolean silentStart, boolean offline) 
    {
        gpsController.enabled = false;
        
        if (!loadingRoute && startAddress == null)
        { 
            if (!Storage.checkGpsConfigured((DialogListener) null))
            {    
                return;
            }  
        }
        
        BacklightController.markUserActivity();
        gpsController.connectAndPoll();
          
        boolean hasNearRoute;                
         if(!resume){
        	 stopNavigation();
        	 routeData.prepare((PlaceRecord) null);
             resetGps(); 
             
             averageSpeed = -1;
             totalDistance = durationSeconds = 0;
             startTime = AppUtil.currentTimeMillisInt();
             saveState();
             viaPoint = null;
        }else{
        	 lastOnlineTime = AppUtil.currentTimeMillisInt();
             loadSavedState();
        }
         
        clearFlags();
        hasNearRoute = false;
        pendingRouteCheck = false;
        offRouteWarned = false;
        tollWarned = false;
        paused = false;
    	burnedRoadCount = burnedDistance = 0;
    	routeId = savedRouteId = Storage.routeType;
    	hasSpoken = false;
    	wasSpeaking = false;
    	lastUnusableFixTime = 0;
        lastWeakFixTime = 0;
        endPoint = endAddress;
        startPoint = startAddress;
        offlineRoute = offline;
        routeBounds.copyFrom2(endAddress.location);  
        if (startAddress != null)
        {
            lastPosition.copyFrom2(startAddress.location);
        }
        
        routeRequestPending = true;
        routeComputed = false;
        simulationMode = false;
      
        if (hasRoute)
        {
            
            int rDist ;
            if((rDist= getRemainingDistance()) <= 20)
            {
                hasNearRoute = true;
                if(hasPlayer())
                audioPlayer.playIndex(308);
            }
        }
        gpsController.startRouteFile(endAddress);
       
        publishRoute();
        if (silentStart || hasNearRoute)
        {
            navStatus = hasNearRoute ? 20110 : 20109;

            sendFlags(4112);
        } else
        if (resume)
        {
            routeRequestPending = false;
            speedLimit = 0;
            navStatus = 20111;
            TrackedThread.create(this).start();
        } else
        if (startAddress != null)        
        	restartRoute();                  
        else
        if (routeTracker.hasUsableFix())
        {
            routeTracker.position.plot(currentPosition);
            restartRoute();
        } else
        {
           
            navStatus = 20105;
            sendFlags(16);
            
        }
        if(offlineRoute)
            ScreenRouter.setGuidanceMode(true);
	    else
	        showErrorDialog();
    }
    
    
    private void startNavigationCoords(int startX, int startY, int endX, int endY)
    {
    	startNavigation(new PlaceRecord(startX, startY), new PlaceRecord(endX, endY), false, false, false);
    }
    
    public final void startDemoRoute()
    {  
        startNavigationCoords(598663, 5236771, 490638, 5237274);
        
    }
    
	/**
	Advances the simulated position along the route; marks the simulation done at the route end.
	*/
   private void checkRouteProgress()
    {
       
        if (!routeData.positionAt(simulationElapsed, simulationOrigin))
        {    
            simulationDone = true;
        }
    }

	private boolean parseRouteData(boolean discard)
    {
        int soruceStateIndex = 0;
        byte stateType = 0;
      
        if (routeOffset == 0)
        {
            routeBytes = MainScreen.routeBytes;
            if (routeBytes == null || routeBytes.length < 24)
                return false;
            int version = HttpTransfer.readUnsignedShort(routeBytes, 0);
            int endX = HttpTransfer.readIntLE(routeBytes, 14);
            int endY = HttpTransfer.readIntLE(routeBytes, 18);
           
            int a = HttpTransfer.readUnsignedByte(routeBytes, 22);
            
            int b = HttpTransfer.readUnsignedByte(routeBytes, 23);

            String endAddress = HttpTransfer.readString(routeBytes, 24, a);
            
            String cityName = HttpTransfer.readString(routeBytes, 24 + a, b);
           
            if (version != 258)
                return false;
          routeOffset += 24 + a + b;
          endPoint = new PlaceRecord();
          endPoint.displayName = endAddress;
          endPoint.firstName = cityName;
          endPoint.location.set(endX, endY);
        } else
        {
            int step = AppUtil.currentTimeMillisInt() + parseDelay;
            if((parseY - step) > 0 && !discard)
                return false;
        }
        int lat = parseLat;
        int lon = parseLon;
        int speed = parseX;
        int time = parseY;
        boolean found = false;
        while (!found && routeOffset < routeBytes.length)
        {
            int flags = HttpTransfer.readUnsignedByte(routeBytes, routeOffset);
            if (flags > 250)
            {
                routeOffset++;
                continue;
            }
            // 250 marks an absolute record, other values a delta record
            if (flags == 250)
            {
                lat = HttpTransfer.readIntLE(routeBytes, routeOffset + 1);
                lon = HttpTransfer.readIntLE(routeBytes, routeOffset + 5);
                speed = HttpTransfer.readIntLE(routeBytes, routeOffset + 9);
                time = HttpTransfer.readIntLE(routeBytes, routeOffset + 13);
                routeOffset += 17;
                continue;
            }
            stateType = routeBytes[routeOffset + 0];
            speed += HttpTransfer.readShortSigned(routeBytes, routeOffset + 1);
            soruceStateIndex = HttpTransfer.readShortSigned(routeBytes, routeOffset + 3);
            lat += HttpTransfer.readShortSigned(routeBytes, routeOffset + 5);
            lon += HttpTransfer.readShortSigned(routeBytes, routeOffset + 7);
            time += HttpTransfer.readShortSigned(routeBytes, routeOffset + 9);
            routeOffset += 11;
            found = true;
        }
      
        if (!found)
        {
            simulationDone = true;
        } else
        {
            parseLat = lat;
            parseLon = lon;
            parseX = speed;
            parseY = time;
            
            fetchCount++;
            
            simulationTracker.position.set(lat, lon);
            simulationTracker.speed = speed;
            simulationTracker.fixType = stateType & 0xf;
          
            simulationTracker.setMathAngle(soruceStateIndex);
            simulationTracker.setManual((stateType & 0x10) != 0);
            if (discard)
            {
                parseDelay = time - AppUtil.currentTimeMillisInt();
            } else
            if (!routeFetched)
            {
                routeFetched = true;
                parseDelay = time - AppUtil.currentTimeMillisInt();
                ScreenRouter.setGuidanceMode(true);
                
                startNavigation(null, endPoint, false, false, false);
            }
        }
        return true;
    }

	
	/**
	@return true if the prepared route is on a highway, otherwise false.
	*/
	public final boolean hasDownloadPending()
    {
        if (!isReady())
        {
            return false;
        } else
        {
            return routeData.directMode;
        }
    }

	
	public final void requestRouteUpdate(boolean erFlag)
    {
        if (isSimulating() || offlineRoute || navStatus == 20112)
        {			
			return;
		}
		else
		{
			processFix(routeTracker, erFlag);
		}
    }

	public final void setSimulationPaused(boolean value)
    {
        simulationPaused = value;
    }

	
	public final void setEndPoint(PlaceRecord place)
    {
        viaPoint = place;
        publishRoute();
        scheduleReroute(true);
    }

	
	public final boolean isRouteValid()
    {
        if (!isReady())
            return false;
        else
            return routeData.hasAlternateRoadFlag();
    }

	
	public final boolean isRouteOk()
    {
        if (!isReady())
            return false;
        else
            return routeData.hasAlternateRoad();
    }

	
	private boolean handleStartDialogs()
    {
      if (showStopDialog())
      {
         return true;
      }
       if (showCostDialog(false))
      {
         return true;
      }
       if (showTollDialog())
      {
         return true;
      }
       return false;
    }
	
	/**
	Cancels the running timer and, if a route is ready, starts the route simulation.
	*/
	public final void startSimulation()
	{
        cancelTimer();
        if (isReady())
        {
            simulationState = 0;
            simulationRunning = true;
            startSimulationTimer();
            simulationStep = 100;
            simulationSpeed = 250;
            simulationReady = true;
            return;
        } else
        {
            return;
        }
    }

	public final void startPrefetch()
    {
        cancelTimer();
        if (MainScreen.routeBytes == null)
        {
            return;
        }
        else
        {
        showTollDialog();
        routeTracker = simulationTracker;
        simulationReady = false;
        simulationDone = false;
        simulationPaused = false;
        simulationStep = 1;
        simulationState = 2;
        routeOffset = 0;
        fetchCount = 0;
        loadingRoute = true;
        routeFetched = false;
        prefetchCount = 0;
        prefetchCount = 5000;
        simulationTimer = TimerJob.scheduleRepeating(this, 100, 100);
        return;
        }
       
        
    }

	
	/**
	Resets the simulation state and starts its repeating timer.
	*/
	private void startSimulationTimer()
    {
        
        simulationReady  = false;
        simulationDone = false;
        simulationPaused = false;
        simulationElapsed = 0;
        simulationStep = 400;
        simulationState = 0;
        loadingRoute = false;
        routeData.resetState();
        routeData.refresh();
        simulationStep = 50;
        if (Storage.useFakeData)
        {
            simulationElapsed = 0;
            simulationStep = 50;
        }
        simulationTimer = TimerJob.scheduleRepeating(this, 500, 500);
        
    }

	public final void stopPrefetch()
    {
        if (simulationRunning)
        {
           
        	cancelTimer();
        }
    }

	/**
	Clears the navigation state, cancels the route download and resets the route data.
	*/
	private void stopNavigation()
    {
        if (navStatus != 0)
        {
            navStatus = 0;
            cancelDownload();
        }
        routeData.reset();
        lastOnlineTime = 0;
        
    }

	/**
	Cancels the running timer and sets it to null.
	*/
    private void cancelTimer() 
    {
        if (simulationTimer != null)
        {
            simulationTimer.cancel();
            simulationTimer = null;
        }
        loadingRoute = false;
        routeTracker = gpsController.currentFix;
    }

	
	private void saveState()
    {
        Storage db;
        if ( (db = new Storage()).restore(10, 2, true))
        {
            db.writeInt(averageSpeed);
            db.writeInt(totalDistance);
            db.writeInt(durationSeconds);
            db.writeInt(startTime);
            db.flushWrites();
        }
    }

	
	private boolean publishRoute()
    {
       
        Storage.homeAddress = endPoint;
        Storage.workAddress = viaPoint;
        Storage.saveHomeWork();
        return true;
    }

	
	/**
	@param timer
	Advances the simulation by one step and feeds the simulated fix into the navigation.
	*/
	public final void attachTimer(Timer timer)
    {
    	
        if (simulationPaused && simulationRunning)
        {           
            
            return;
        }
        if (!simulationDone)
        {

            if (simulationState == 2)
            {
                if (fetchCount == 0)
                {
                    for (int i = 0; i < prefetchCount; i++)
                    {
                        parseRouteData(true);
                    }

                }
                if (!parseRouteData(false) && !simulationDone)
                {
                    return;
                }
            } else
            {
                int step = 0;
                if ( (step = simulationStep * simulationSpeed / 100) < 10)
                {
                    step = 10;
                }
                if (step > 1650)
                {
                    step = 1650;
                }
                int speedNow = getCurrentSpeed();
                if (simulationReady && simulationStep > 20)
                {

                    if (speedNow - 2 * step / 10 < 1000 && step > 300)
                    {
                        step = 300;

                    }
                    if (speedNow - step < 100 && step > 50)
                    {
                        step = 100;

                    }

                    if (speedNow - step < 100 && step > 50)
                    {
                        step = 50;

                    } else
                    {
                        if (getWaypointIndex() != 500 && step > 150)
                        {
                            step = 150;
                        }
                    }

                }
                simulationElapsed += step;
                checkRouteProgress();
                simulationTracker.position.set( (int)simulationOrigin.x,  (int)simulationOrigin.y);
                simulationTracker.setManual(true);
                if (simulationElapsed <= step)
                {
                    simulationTracker.speed = 0;
                } else
                {
                    simulationTracker.speed = 7200 * step / 10;
                    if (speedNow > 100)
                    {
                        simulationTracker.speed *= 2;
                    }
                    if (simulationTracker.speed > 105000)
                    {
                        simulationTracker.speed = 105000;
                    }

                }
            }
            if (simulationDone)
            {
                System.out.println("end of simulation");
            }
        }

        processFix(simulationTracker, true);      
    }

	public final void toggleNavPaused()
    {
        paused = !paused;
    }

	public final void toggleSimulation()
    {
        if (simulationTimer == null)
        {
            if (simulationState == 2 || isReady())
            {
                simulationRunning = false;
                startSimulationTimer();
                return;
            }
        } else
        {
            cancelTimer();
        }
    }

	private void updateFromFix(GpsFix2 fix)
    {
        int i = fix.getStatusCode();
        int j = navState;
       
        if (i != 0 && i != 5)
        {
            if (lastState == 0 || lastState == 5)
            {
                int d;               
                if (i == 4)
                {               
                    d = 5;
                } else
                if (isReady())
                {
                    d = routeData.progress;
                    if (d > 60)
                        d = 60;
                    if (d < 10)
                        d = 10;
                } else
                {
                    d = 10;
                }
                
                if (getNavStatus() != 20101)
                        d = 0;
                
                nextAlertTime = AppUtil.currentTimeMillisInt() + d * 1000;
            }
            if (nextAlertTime - AppUtil.currentTimeMillisInt() < 0 || isSpeakAllowed())            
            	navState = i;
        } else
        {          
            navState = i;
        }
        
        lastState = i;
       
        if (j != navState)
        {
            sendFlags(32);
        }
    }

	/**
	@param fixUsable
	@return the route's blocked state when a route is active and ready, otherwise false.
	*/
    private boolean checkTollQuery(boolean fixUsable)
    {   
        if (navStatus == 20101 && routeData.valid)
        {     
            return routeData.setFixUsable(fixUsable);
        } else
        {
            return false;
        }
    }

	private void sendFlags(int flags)
    {
        try
        {           
           ScreenRouter.notifyGuidance(flags);
            if (dialogType == 0 && (lastUpdateTime == 0 || AppUtil.currentTimeMillisInt() - lastUpdateTime >= 2000))
            {
                lastUpdateTime = 0;            
                if ((flags & 2) != 0 && hasPlayer()){
                    audioPlayer.onRefreshTick();
                	}
            }
        }
        catch(Throwable e)
        { 
           
        }
    }
    /**
	@param fix
	@param allowServerActions
	Updates the navigation from a GPS fix and requests a new route when one is due.
   */
    private void processFix(GpsFix2 fix, boolean allowServerActions)
    {
        boolean routeActive = false;
        if (!busyFlag && !paused) 
        {		
            if (rerouteDelayUntil != 0 && AppUtil.currentTimeMillisInt() - rerouteDelayUntil > 0)
            {
                scheduleReroute(false);
            }

            synchronized (lock)
            {
                previousQuality = currentSpeed;
                currentSpeed = fix.speed;

                updateTracking();
                checkOnlineState();
                boolean fixUsable = fix.hasUsableFix();
                if (!checkTollQuery(fixUsable))
                {
                    updateFromFix(fix);
                } else if (!fixUsable)
                {
                    sendFlags(routeData.update());
                }

                if (!fixUsable)
                {
                    lastUnusableFixTime = AppUtil.currentTimeMillisInt();
                    return;
                }

                if (fix.isWeak())
                {
                    lastWeakFixTime = AppUtil.currentTimeMillisInt();
                }

                if (lastUnusableFixTime == 0)
                {
                    lastUnusableFixTime = AppUtil.currentTimeMillisInt();
                }

                if (lastWeakFixTime == 0)
                {
                    lastWeakFixTime = AppUtil.currentTimeMillisInt();
                }

                int sinceUnusableFix = AppUtil.currentTimeMillisInt() - lastUnusableFixTime;
                int sinceWeakFix = AppUtil.currentTimeMillisInt() - lastWeakFixTime;
                fix.position.plot(currentPosition);
                hasRoute = true;
                int x = fix.position.getX();
                int y = fix.position.getY();
                int fixHeading = fix.getMathAngle();
                heading = fixHeading;
                if (routeData.valid && (navStatus == 20101 || navStatus == 20103))
                {
                    if (currentSpeed > averageSpeed && fix.speedAvailable)
                    {
                        averageSpeed = currentSpeed;
                        saveState();
                    }

                    if (allowServerActions)
                    {
                        simulationMode = true;
                        if (lastOnlineTime != 0 && AppUtil.currentTimeMillisInt() - lastOnlineTime >= 60000)
                        {
                            lastOnlineTime = 0;
                        }

                        int flags = routeData.start(x, y, fixHeading, currentSpeed, lastOnlineTime != 0, hasPlayer() && audioPlayer.playing, fix.hasUsableFix(), sinceUnusableFix, sinceWeakFix);
                        boolean prevSpeaking = speakingEnabled;
                        speakingEnabled = fix.manualFix || !fix.speedAvailable;
                        if (prevSpeaking != speakingEnabled)
                        {
                            flags |= 0x200;
                        }

                        sendFlags(flags);
                        checkTimeAlert();
                        updateSpeakState(flags);
                        updateTollState();
                        if ((flags & 4) != 0)
                        {
                            gpsController.resumeRecorder();
                        }

                        if (!routeComputed && (flags & 4) != 0)
                        {
                            routeComputed = true;
                        }
                    }
                    routeActive = true;
                } else if (navStatus != 0)
                {
                    sendFlags(8);
                }

                if (navStatus == 20107)
                {
                    setStateRecalc();
                }

                if (navStatus == 20105)
                {
                    restartRoute();
                }

                if (routeData.isMotorway())
                {
                    gpsController.enabled = true;
                }

                // delay before the next route request, 0 for none
                int requestDelay = 0;
                int rerouteDelay = 0;
                if (!routeData.isMotorway())
                {
                    switch (navStatus)
                    {
                        case 100:
                        case 10004:
                        case 10014:
                        case 10017:
                        case 10018:
                        case 10019:
                            requestDelay = 30000;
                            break;
                        case 20001:
                        case 20002:
                            requestDelay = 100000;
                            break;
                        case 20003:
                        case 20004:
                            break;
                        default:
                            if (navStatus != 0 && navStatus < 20000)
                            {
                                requestDelay = 10000;
                            }
                            break;
                    }
                }
                if (routeActive)
                {
                    if (!routeData.isOffRoute() && !rerouteRequested)
                    {
                        if (navStatus == 20103 && routeData.loaded)
                        {
                            rerouteIfStopped();
                        }
                        clearFlags();
                    } else if (navStatus == 20101 && (currentSpeed >= (fix.isWeak() ? 10000 : 2000) || rerouteRequested || !fix.speedAvailable))
                    {
                        sendMuteGps();
                        if ((rerouteDelay = checkAutoReroute()) > 0 && requestDelay == 0)
                        {
                            requestDelay = rerouteDelay;
                        }
                    }
                }

                if (requestDelay > 0)
                {
                    if (recalcPending)
                    {
                        if (AppUtil.currentTimeMillisInt() - lastRequestTime >= 4000)
                        {
                            recalcPending = false;
                            resumeRoute();
                        }
                    } else
                    {
                        if (routeData.scaledSquaredDistance(currentPosition.toGeo(), simulatedPosition) > 100L && rerouteDelay == 0)
                        {
                            requestDelay = 10000;
                        }

                        if (AppUtil.currentTimeMillisInt() - lastRequestTime >= requestDelay || rerouteDelay == 1)
                        {
                            simulatedPosition.x = x;
                            simulatedPosition.y = y;
                            chooseNextState();
                            rerouteRequested = false;
                            rerouteDelayUntil = 0;
                            clearFlags();
                        }
                    }
                }
                return;
            }
        }
        updateFromFix(fix);
    }

	public final boolean tryReroute()
    {
        if (routeData.distanceRemaining() <= 10 && navStatus == 20101 && !speakingPending)
        {
            return false;
        }
        if (speakingPending)
        {
            setRerouteFlag(true);
        }
        scheduleReroute(true);
        return true;
    }

	private boolean showTollDialog()
    {
        if (routeData.valid && routeData.secondaryFlag)
        {
            if (pendingRouteCheck)
            {
                return false;
            } else
            {
                pendingRouteCheck = true;
                dialogType = 3;
                dialogView = Dialog.createFromString(StringResources.getString(180), StringResources.getString(37), 522, this);
                return true;
            }
        } else
        {
            return false;
        }
    }
    /**
	@param forceShow
	@return true if the highway dialog was shown
	*/
    private boolean showCostDialog(boolean forceShow)
    {
        if (routeData.valid && routeData.directMode)
        {
            if (offRouteWarned && !forceShow)
            {
                return false;
            } else
            {
                offRouteWarned = true;
                dialogType = 4;
                int d = getRemainingDistance();
                dialogView = Dialog.createFromString(new StringBuffer().append(StringResources.getString(588)).append(" ").append(d / 1000).append(" km").toString(), StringResources.getString(37), 529, this);
                return true;
            }
        } else
        {
            return false;
        }
    }

	private boolean showStopDialog()
    {
        if (navStatus != 10012)
        {
            return false;
        }
        if (tollWarned)
        {
            return false;
        } else
        {
            tollWarned = true;
            dialogType = 5;
            dialogView = Dialog.showId(878, this);
            
            return true;
        }
    }

	
	
	public final boolean onProgress(HttpTransfer http, int reason, int delay)
    {
        return true;
    }

	
	public final int processResponse(HttpTransfer http)
    {
        http.readLineText();
        http.readLineText();
        http.readIntN(0);
        routeType = http.readIntN(0);
        int count = http.readIntN(0);
        
        for (int i = 0; i < count; i++)
        {
        	
            int wx = http.readIntN(0);
            int wy = http.readIntN(0);
            if (i < waypointX.length && i < waypointY.length)
            {
                waypointX[i] = wx;
                waypointY[i] = wy;
            }
        }
        int capacity = Math.min(waypointX.length, waypointY.length);
        waypointCount = count < capacity ? count : capacity;
      
        for (int j = 0; j < 9; j++)
        {
           
            http.readLineText();
        }
                
        int size;
        if ( (size = http.getRemaining()) <= 0)
        {
           return 10016;
        }
             
        byte internalBuffer[];
        try
        {
            internalBuffer = new byte[4096];
        }
        catch (OutOfMemoryError e)
        {
          return 10015;
        }
        
        
        if (!http.readFully(internalBuffer, 0, 135))
        {
            return 10016;
        }
        
     
        if (!routeData.parseHeader(internalBuffer))
        {
          
            
            if (!routeData.formatOk)
            {
               return 10014;  
            } else
            {
               return 10021;
            }
        }
        
        if (routeData.headerSize > internalBuffer.length)
        {
            byte newBuffer[];
            try
            {
                newBuffer = new byte[routeData.headerSize];
            }
            catch (OutOfMemoryError e)
            { 
               return 10015;
            }
            
            System.arraycopy(internalBuffer, 0, newBuffer, 0, 135);
            internalBuffer = newBuffer;
        }
        
       
        if (!http.readFully(internalBuffer, 135, routeData.headerSize - 135))
        { 
           return 10016;
        }
       
        sendStartGps();
     
        synchronized (lock)
        {
        	
            applyRouteBytes(internalBuffer, routeData.headerSize);
            if (navStatus != 20101)
            {        
               return navStatus;
            }
        }
           
        int trailSize = routeData.trailEnd - routeData.headerSize;
       
        
        if (trailSize > internalBuffer.length)
        { 
            CMidlet.collectGarbage();
           
            try
            {
                internalBuffer = new byte[trailSize];
            }
            catch (OutOfMemoryError e)
            {
             return 10015;
            }
           
        }
        if (!http.readFully(internalBuffer, 0, trailSize))
        {
           return 10016;
        }
        
        synchronized (lock)
        {
            
            if (!routeData.setTrailBlock(internalBuffer, trailSize))
            { 
               return 10021;        
            }
        }
    
        int itemsSize;
        
        if ((itemsSize = routeData.itemsEnd - routeData.trailEnd) > 0)
        {        
            int buffered = 0;
            int received = 0;
            // read in chunks of at most 1280 bytes, keeping the tail past 768 for the next chunk
            for (int l = 0; l < itemsSize; l += 768)
            {
                int chunk;
                if ((chunk = itemsSize - received) > 1280 - buffered)
                {
                    chunk = 1280 - buffered;
                }
                if (!http.readFully(internalBuffer, buffered, chunk))
                {
                   return 10016;
                }
                received += chunk;
                buffered += chunk;
              
                synchronized (lock)
                {
                    if (!routeData.appendItemBlock(internalBuffer, buffered))
                    {
                       return 10021;
                    }
                }
                if (buffered > 768)
                {
                    buffered -= 768;
                    System.arraycopy(internalBuffer, 768, internalBuffer, 0, buffered);
                } else
                {
                    buffered = 0;
                }
            }

            synchronized (lock)
            {
                if (!routeData.reactivate())
                {
                    return 10021;                
                }
               
                handleDownloadResult(http, 0);
            }
        }
        

        int pointIndex = routeData.headerPoints;
        do
        {
            if (pointIndex >= routeData.pointCount)
            {
                break;
            }
            int blockPoints;
            if ((blockPoints = routeData.pointCount - pointIndex) > 125)
            {
                blockPoints = 125;
            }
            int firstGroup = (pointIndex - 1) / 20 + 1;
            int groupCount = (pointIndex + blockPoints - 1) / 20 + 1 - firstGroup;
            int blockBytes = blockPoints * routeData.stride + groupCount * 4;
            
            if (!http.readFully(internalBuffer, 0, blockBytes))
            { 
              return 10016;
            }
          
            if (!routeData.appendPointBlock(internalBuffer, blockBytes))
            { 
              return 10021;
            }
          
            pointIndex += blockPoints;
         
        } while (true);

        synchronized (lock)
        {
            
            if (!routeData.activate())
            {
               
               return 10021;
            }
        }
       
        Storage.routeBytesLoaded += size;
        sendPauseGps();
       
        return 0;
    }
   
	public final boolean ensureRoute()
    {
        if (navStatus == 0 || offlineRoute)
        {
            if (!loadRouteFromStore() || Storage.homeAddress == null)
            {
                Dialog.showSimple("Error loading route.");
                return false;
            }
            
            endPoint = Storage.homeAddress;
            viaPoint = Storage.workAddress;
            startPoint = null;
            offlineRoute = false;       
            routeBounds.copyFrom2(endPoint.location);
            navStatus = 20112;      
        }
        return true;

    }

	/**
	@return true if the stored route could be prepared; on an error the route is marked not ready.
    */
	private boolean loadRouteFromStore()
    {               	 
        try
        {
            routeData.restore(Storage.workAddress);
           
        }
        catch (Throwable e)
        {
             routeData.valid = false;
        }
      
        return routeData.valid;
    }

	public final void notifyPlayer(boolean playWarning)
    {
        if (hasPlayer())
            audioPlayer.playNav(playWarning);
    }

	private void requestRoute()
    {
       
        StringBuffer params = new StringBuffer();
        cancelDownload();
        sendResumeGps();
       
        String route = "/j2me/J2MERoute.asp";
       
        boolean hasParams = !appendRouteParams(params);
        appendStatusParams(params);
       
        
        if (hasParams)
        {
           navStatus = 20110;
           if (hasPlayer())
                audioPlayer.playIndex(308);
           sendFlags(16);
           return;
        }
        
        burnedDistance = 0;
        downloader = new HttpTransfer(route, params.toString(), true, this);      
        downloader.startRequest();
    }

	
    public final void clearTiming()
    {
        stopStartTime = stopTime = 0;
    }

	private void loadSavedState()
    {
        Storage db;
       
        (db = new Storage()).restore(10, 2, false);
        averageSpeed = db.readInt();
        totalDistance = db.readInt();
        durationSeconds = db.readInt();
        startTime = db.readInt();
        db.flushWrites();
       
    }

	
	private void resumeRoute()
    {
        if (!routeData.valid)
        {
           return;
        }
        cancelDownload();
        navStatus = 20101;
        routeId = savedRouteId;
    }

	
	/**
	Prepares the stored route, sets the navigation state from it and shows the start dialogs.
	*/
	public final void run()
    {
        synchronized (lock)
        {
            try
            {
                if (!routeData.restore(Storage.workAddress))
                {
                    navStatus = 20105;                   
                    return;
                }
                navStatus = routeData.directMode ? 20004 : routeData.itemCount <= 0 ? 20001 : 20101;
                
                gpsController.notifyRecorder();
                if (dialogType == 0)
                {
                    handleStartDialogs();

                }
            }
            catch (Throwable e)
            {

                navStatus = (e instanceof OutOfMemoryError) ? 10015 : 10017;
            }
            sendFlags(4112);
            return;
        }
    }
    /**
	@param routeId_
	Switches to another route id and schedules a reroute.
	*/
	public final void setRouteId(int routeId_)
    {
        if (routeId_ == routeId)
        {
           return;
        }
      
        if (!routeData.isRouteHighway())
        {
          
            if (recalcPending || routeId_ == savedRouteId)
            {
                resumeRoute();
                recalcPending = false;
                rerouteRequested = false;
                rerouteDelayUntil = 0;
                if (routeId_ == routeId)
                    return;
            }
       
            routeId = routeId_;
            scheduleReroute(true);            
        }
    }

    /**
	@param b
	@param size_
	Loads the received route bytes and sets the navigation state from the result.
	*/
    private void applyRouteBytes(byte b[], int size_)
    {
        try
        {
            lastRequestTime = AppUtil.currentTimeMillisInt();
            boolean routeWasPending = routeRequestPending;
            routeRequestPending = false;
            if (!routeData.loadRoute(b, size_, viaPoint))
            {
                navStatus = 10021;
            } else
            {        
                savedRouteId = routeId;
                if (!routeWasPending)
                {
                    lastUpdateTime = AppUtil.currentTimeMillisInt();
                }
                
                navStatus = !routeData.directMode &&   routeData.itemCount <= 0 ? 20001 : 20101;
                if (dialogType == 0)
                    handleStartDialogs();
                
                if (totalDistance == 0)
                {
                    totalDistance = routeData.totalLength;
                    saveState();
                }
                gpsController.notifyRecorder();
            }
            
            sendFlags(16 | (routeWasPending ? 4096 : 0));
            requestRouteUpdate(true);
            return;
        }
        catch (Throwable e)
        {
            navStatus = (e instanceof OutOfMemoryError) ? 10015 : 10018;
            System.out.println(new StringBuffer().append("navexc2 ").append(e).toString());
            return;
        }
    }
    
    private void chooseNextState()
    {
        if (navStatus == 20101)
        {
           navStatus = rerouteRequested ? 20104 : 20103;
        } else
        {
        navStatus = 20106;
        }
        sendFlags(16);
        requestRoute();
        
    }

	
    private void setStateRecalc()
    {
        
	    navStatus = 20108;
	    sendFlags(16);
	    requestRoute();
	    
    }

	/*
	 * Members the guidance screen (MapScreen2) reads. The route answer's nine profile lines
	 * (F1 to F9) are still skipped in processResponse, and no code yet computes timeShift or
	 * distanceOnRoad, so these keep their initial values.
	 */
	/** Route profiles F1 to F9 of the last route answer: count, times (s) and distances (m). */
	public int profileCount;
	public int[] profileTimes = new int[9];
	public int[] profileDistances = new int[9];
	/** Minutes a recalculated route differs from the current one, shown while it awaits confirmation. */
	public int timeShift;
	/** Meters driven on the current road. */
	public int distanceOnRoad;
	/** Whether the guidance screen shows. */
	public boolean guidanceShown;

	/** Records whether the guidance screen shows; a demo simulation pauses while it does not. */
	public final void setActive(boolean active)
	{
		guidanceShown = active;
		setSimulationPaused(!active);
	}

	/** Announces the current instruction again. */
	public final void repeatInstruction()
	{
		notifyPlayer(false);
	}

	/** Brings the guidance up to date with the last fix, without server requests. */
	public final void resetInstruction()
	{
		requestRouteUpdate(false);
	}

	/** Whether road labels show their exit and road number texts (Storage.showExits). */
	public final boolean showsRoadNumbers()
	{
		return Storage.showExits;
	}

	/** Whether road labels mark the road ahead with an arrow (Storage.showStreetNames). */
	public final boolean showsStreetNames()
	{
		return Storage.showStreetNames;
	}

	/** Meters from the position to the signposted segment ahead (getNextRoad), -1 when none. */
	public final int getPoiDistance()
	{
		NavItem target = getNextRoad();
		if (target == null || routeData.lastSegment < 0)
			return -1;
		return routeData.lastSegment - target.reach;
	}
}
