package app.SCR;

import app.AppUtil;
import app.DateTime;
import app.DeviceInfo;
import app.GuiResources;
import app.Painter;
import app.Storage;
import app.ScreenRouter;
import app.StringResources;
import app.TimerCallback;
import app.TimerJob;
import app.ADR.PlaceRecord;
import app.GPS.GpsFix2;
import app.GPS.TrackingController;
import app.IO.HttpTransfer;
import app.MEDIA.AudioPlayer;
import app.NAV.NavItem;
import app.NAV.Navigator;
import app.NAV.RouteTracker;
import app.NAV.SymbolRenderer;
import app.UI.BacklightController;
import app.UI.BitmapFont;
import app.UI.Dialog;
import app.UI.ItemList;
import app.UI.MenuItem;
import app.UI.SpriteSheet;
import app.UI.UiScreen;
import math.IntPoint;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen2 extends UiScreen
        implements TimerCallback {
    // maneuver types cycled through in preview mode
    private static final int[] modeCodes = {38, 401, 42, 49, 48, 33, 34, 35, 36, 37};
    private int maxListScroll;
    private int listScroll;
    private int pendingAction;
    private int pendingDeadline;
    private int touchRegion;
    private int touchHighlight;
    private int menuState;
    private boolean overlayActive;
    private TrackingController gpsTracker;
    private int maxRow;
    private int selectedRow;
    private boolean skipNextPaint;
    private int lastAlertTime;
    private int refreshDelay;
    private int bannerStyle;
    private int mapHeight;
    private int mapRightEdge;
    private int mapBottomY;
    private int labelPlacement;
    private int mapWidth;
    private int mapX;
    private int mapY;
    private ItemList mainMenu;
    private ItemList subMenu;
    private ItemList offlineMenu;
    private boolean showBar;
    private int lineColor;
    private int accentColor;
    private int titleColor;
    private int titleHighlight;
    private int textColor2;
    private int bgColor;
    private int highlightBg;
    private int cursorColor;
    private int rowTextColor;
    private int iconBgColor;
    private int iconFgColor;
    private int panelBgColor;
    private int warnColor;
    private int themeIndex;
    private int circleFillColor;
    private int fgColor;
    private Navigator navModel;
    private boolean messageAlert;
    private int messageSize;
    private String messageText;
    private String messageSub;
    private int messageKind;
    private int alpha;
    private boolean showHints2;
    private SpriteSheet imageLoader;
    private GpsFix2 gpsFix;
    private int boxH;
    private int boxW;
    private int boxX;
    private int boxY;
    private int detailIndex;
    private Image thumbImage;
    private int routeListState;
    private int visibleRows;
    private ItemList navMenu;
    private NavItem[] rowPoints;
    private int[] rowBounds;
    private int topRow;
    private int firstRow;
    private int selectedIndex;
    private int baseRow;
    private Image panelImage;
    private Image placeImage;
    private int panelH;
    private int slotX;
    private int slotY;
    private int panelW;
    private int panelX;
    private int panelY;
    private StringBuffer requestBuffer;
    private int busyStart;
    private int viewMode;
    private boolean trackingOn;
    private Timer idleTimer;
    private int statusY;
    private int rowScale;
    private int bottomHeight;
    private int textPad;
    private int extraBottom;
    private int topOffset;
    private SymbolRenderer mapRenderer;
    private boolean showPanel;
    private int presetIndex;
    private int hintMode = 0;
    private int lastView;
    private Timer autoTimer;

    public MapScreen2() {
        this.showPanel = true;
        this.alpha = 192;
        this.mapRenderer = SymbolRenderer.getInstance();
        this.navModel = Navigator.getInstance();
        this.gpsTracker = TrackingController.getInstance();
        this.fullRedraw = true;
        this.acceptKeys = false;
        this.imageLoader = GuiResources.getMenuSprite();
    }

    public final boolean allowsInput() {
        return true;
    }

    private boolean canOpenMapViewer() {
        if ((Storage.lockMenusWhileDriving) && (this.gpsTracker.hasSpeedAbove(20000))) {
            Dialog.showSimple("Cannot start mapviewer while driving").setTimeout(3000);
            return false;
        }
        return true;
    }

    protected final void onCommand(int commandCode) {
        switch (commandCode) {
            case 2:
                ScreenRouter.tickScreen();
                return;
            case 3:
                if (this.lastView == 2) {
                    setViewMode(0);
                    return;
                }
                showRouteMenu();
                return;
            case 4:
                setViewMode(this.viewMode == 2 ? 3 : 2);
                return;
            case 11:
                openListMenu(false);
                return;
            case 16:
                executeAction(2);
                return;
            case 18:
                setViewMode(3);
                return;
            case 22:
                handleNumberKey(54);
                return;
            case 25:
                if (this.navModel.offlineRoute) {
                    showMenu();
                    return;
                }
                ScreenRouter.cancelCallback();
                return;
            default:
                return;
        }
    }

    private void computeLayout() {
        if ((getScreenWidth() >= 176) && (getScreenHeight() >= 220)) {
            this.textPad = 3;
            this.rowScale = 5;
        } else {
            this.textPad = 2;
            this.rowScale = 2;
        }
        this.bottomHeight = (GuiResources.getElementByType(8).getLineHeight() + this.textPad + this.rowScale);
        this.extraBottom = 0;
        if (this.messageText == null) {
            this.topOffset = (DeviceInfo.titleSize > 0 ? getRowHeight(19) : 0);
        } else {
            this.topOffset = (getRowHeight(this.messageSize) * lineCountFor(this.messageKind));
        }
        this.statusY = (this.scrollBoxH - (this.bottomHeight + this.topOffset));
    }

    private void layoutMap(boolean hasPanel) {
        int sideWidth = computeSideWidth();
        this.labelPlacement = (sideWidth != 0 ? 1 : 0);
        int width = this.contentW;
        int mapMaxSize = GuiResources.maxWidth;
        if ((DeviceInfo.isSmartphone) && (getScreenWidth() == 320) && (getScreenHeight() == 240)) {
            mapMaxSize = 85 * mapMaxSize / 100;
        }
        if ((getScreenWidth() == 176) && (getScreenHeight() == 220)) {
            mapMaxSize = 90 * mapMaxSize / 100;
        }

        int mapSize = GuiResources.milsToPixels(mapMaxSize);
        int mapMaxHeight = 9 * this.statusY / 10;
        if (mapSize > mapMaxHeight) {
            mapSize = mapMaxHeight;
        }

        int panelSize = !hasPanel ? sideWidth : GuiResources.milsToPixels(GuiResources.maxHeight);

        int mapW = mapSize;
        int mapH = mapSize;

        if ((getScreenWidth() <= 128) && (this.messageKind == 3) && (this.messageText.indexOf(10) >= 0)) {
            mapW = 9 * mapW / 10;
            mapH = 9 * mapH / 10;
        }
        if (mapH > 100 * this.statusY / 127 - 8) {
            mapH = 100 * this.statusY / 127 - 8;
        }

        int mapBaseY = this.topOffset + (this.statusY - mapH) / 2;
        int margin = GuiResources.milsToPixels(40);
        int mapBaseX;
        int rightEdge;
        if (((sideWidth == 0) && (!hasPanel)) || (DeviceInfo.isRotated)) {
            this.bannerStyle = 1;
            mapBaseX = (width - mapW) / 2;
            rightEdge = width;
        } else {
            mapBaseX = (width - panelSize - mapW) / 2;
            if ((width > mapSize + panelSize) && (mapBaseX >= margin)) {
                this.labelPlacement = 0;
                this.bannerStyle = 1;
            } else {
                this.bannerStyle = 4;
                mapBaseX = margin;
            }
            rightEdge = width - panelSize;
        }

        if ((this.trackingOn) && (!DeviceInfo.hasTouchScreen)) {
            if (width > this.statusY * 2) {
                mapBaseX = width - mapW - margin;
            } else {
                int hintH = GuiResources.getElementByType(19).getLineHeight();
                mapBaseY += hintH;
                mapH -= hintH;
            }
        }

        this.mapX = mapBaseX;
        this.mapY = mapBaseY;
        this.mapWidth = mapW;
        this.mapHeight = mapH;
        this.mapRightEdge = rightEdge;
        this.mapBottomY = (this.scrollBoxH - this.bottomHeight - 8);

        if (hasPanel) {
            int x = this.contentW - panelSize - 2;
            int y = this.topOffset + 2;
            if ((DeviceInfo.isRotated) && (this.navModel.offlineRoute)) {
                x -= panelSize;
            }
            this.panelX = x;
            this.panelY = y;
            this.panelW = panelSize;
            this.panelH = panelSize;
            this.slotX = (x + panelSize);
        }
    }

    private void moveSelection(int dir) {
        if (this.selectedIndex < 0) {
            return;
        }
        updateListScroll(true, dir);
        requestRepaintNow();
    }

    private void changeSimulationSpeed(int dir) {
        int speed = this.navModel.simulationSpeed;
        if (dir < 0) {
            if (speed < 200) {
                speed += 10;
            } else if (speed < 500) {
                speed += 50;
            } else {
                speed += 100;
            }
        } else if (speed > 500) {
            speed -= 100;
        } else if (speed > 200) {
            speed -= 50;
        } else {
            speed -= 10;
        }
        if (speed < 10) {
            speed = 10;
        }
        if (speed > 10000) {
            speed = 10000;
        }
        this.navModel.simulationSpeed = speed;
        this.idleTimer = TimerJob.scheduleOnce(this, 5000);
        requestRepaintNow();
    }

    private void changeVolume(int dir) {
        int volume = Storage.volume + dir * 10;
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        }
        Storage.volume = volume;
        Storage.saveSettings();
        startVolumeTimer();
    }

    private void clearMessage() {
        this.messageText = null;
        this.messageSub = null;
        this.messageSize = 25;
        this.messageKind = 0;
        this.messageAlert = false;
    }

    public final void handleEvent(MenuItem evt) {
        switch (evt.type) {
            case 1:
                ScreenRouter.cancelCallback();
                return;
            case 49:
                executeAction(1);
                return;
            case 64:
                setViewMode(this.navModel.offlineRoute ? 2 : 3);
                return;
            case 68:
                setViewMode(1);
                return;
            case 243:
                setViewMode(-2);
                return;
            case 250:
                executeAction(3);
                return;
            case 251:
                setViewMode(4);
                return;
            case 253:
                executeAction(2);
                return;
            case 359:
                ScreenRouter.routeEvent(12, 33);
                return;
            case 395:
            case 396:
            case 397:
            case 398:
            case 399:
            case 400:
            case 401:
                this.detailIndex = (evt.type - 395);
                requestRepaintNow();
                return;
            case 426:
                openSettings();
                return;
            case 702:
                ScreenRouter.routeUpdate(12, this.gpsFix, 28);
                updateIdleTimeout(3);
                return;
            case 782:
                openRouteMenuDetails();
                return;
            case 795:
                BacklightController.toggleSchedule();
                requestRepaintNow();
                return;
            case 800:
                ScreenRouter.showAbout();
                return;
            case 801:
                handleNumberKey(56);
                return;
            case 803:
                handleNumberKey(57);
                return;
            case 804:
                handleNumberKey(54);
                return;
            case 805:
                handleNumberKey(48);
                return;
            case 807:
                AudioPlayer.getInstance().toggleMute();
                requestRepaintNow();
                return;
            case 808:
                handleNumberKey(53);
                return;
            case 880:
            case 881:
            case 882:
            case 883:
            case 884:
            case 885:
                ScreenRouter.showAbout();
                return;
            case 1370:
                startVolumeTimer();
                this.navModel.notifyPlayer(false);
                return;
            case 1902:
                handleNumberKey(52);
                return;
            case 16001:
                if (this.menuState == 2) {
                    ScreenRouter.cancelCallback();
                    return;
                }
                break;
            default:
                handleDefaultEvent(evt);
                break;
        }
    }

    private boolean applyTimeShift(boolean confirmed) {
        if (confirmed) {
            this.navModel.checkLock();
        } else {
            this.navModel.resetCounters();
        }

        return true;
    }

    private boolean finishPending(int keyCode, boolean confirmed) {
        if (this.pendingAction == 0) {
            return false;
        }
        if ((confirmed) && (this.pendingAction == 2) && (keyCode != DeviceInfo.selectKey) && (keyCode != this.actionSoftKey)) {
            return true;
        }

        int action = this.pendingAction;
        this.pendingAction = 0;
        requestRepaintNow();

        switch (action) {
            case 1:
                applyTimeShift(confirmed);
                break;
            case 2:
                submitAddress(confirmed);
                break;
            default:
                break;
        }

        if ((action == 2) && (confirmed)) {
            startPending(3, 2000);
        }
        return true;
    }

    private void submitAddress(boolean confirmed) {
        if (confirmed) {
            new HttpTransfer("/j2me/J2MESetAddr.asp", this.requestBuffer.toString(), true, null).startRequest();
        }
    }

    private void handleDefaultEvent(MenuItem evt) {
        int index = MainScreen.indexOfCommand(evt.type);

        if (index >= 0) {
            selectRouteProfile(index);
        }
    }

    public final void onResult(int resultCode) {
        if (resultCode != 0) {
            startPending(3 + resultCode, 3000);
        }
    }

    private void drawProfileList(Graphics g) {
        drawTitle(g, StringResources.getString(373));

        BitmapFont font = GuiResources.getElementByType(21);
        int rowHeight = font.getLineHeight();
        int topY = getRowHeight(21) + 2;
        int availHeight = this.contentH - topY;
        int visibleCount = availHeight / rowHeight;

        this.maxListScroll = (9 - visibleCount);
        if (this.maxListScroll < 0) {
            this.maxListScroll = 0;
        }
        if (this.listScroll >= this.maxListScroll) {
            this.listScroll = this.maxListScroll;
        }
        if (this.listScroll < 0) {
            this.listScroll = 0;
        }

        g.setColor(this.fgColor);
        for (int row = 0; row < visibleCount; row++) {
            int itemIdx = row + this.listScroll;
            if (itemIdx >= 9) {
                break;
            }

            String timeStr;
            String distStr;

            if (itemIdx < this.navModel.profileCount) {
                timeStr = DateTime.formatClock(this.navModel.profileTimes[itemIdx], false);
                distStr = AppUtil.formatDistanceYards(this.navModel.profileDistances[itemIdx]);
            } else {
                timeStr = "---";
                distStr = "---";
            }
            String label = "F" + (itemIdx + 1) + ":  " + timeStr + " hrs    " + distStr;
            font.drawString(g, label, 4, topY, 20);
            topY += rowHeight;
        }

        drawListScroll(g, this.listScroll, this.maxListScroll);
        setScrollRange(this.listScroll, this.maxListScroll);
    }

    private boolean drawPendingScreen(Graphics g) {
        if (this.pendingAction == 0) {
            return false;
        }

        int screenW = this.contentW;
        int screenH = this.scrollBoxH;
        BitmapFont smallFont = GuiResources.getElementByType(19);
        BitmapFont labelFont = GuiResources.getElement(8, this.textColor2);

        paintFrameSimple(g, true, this.accentColor);
        g.setColor(this.textColor2);

        boolean styled = false;
        String primaryText;
        switch (this.pendingAction) {
            case 1: {
                int seconds = this.navModel.timeShift % 60;
                int minutes = this.navModel.timeShift / 60;
                String timerText = "+" + AppUtil.formatPadded(minutes, 2, 0) + ":" + AppUtil.formatPadded(seconds, 2, 0) + " H";
                labelFont.drawString(g, timerText, screenW / 2 - labelFont.measure(timerText) / 2, screenH / 2, 0);
                primaryText = StringResources.getString(354);
                break;
            }
            case 2:
                primaryText = StringResources.getString(764);
                styled = true;
                break;
            case 3:
                primaryText = StringResources.getString(763);
                break;
            default:
                primaryText = "ABORTED";
                break;
        }

        if (!styled) {
            smallFont.drawString(g, primaryText, screenW / 2, 20, 17);
        } else {
            smallFont.drawCentered(g, GuiResources.middleFront, primaryText, screenW / 2, 20);
        }
        if (this.pendingAction < 3) {
            int remainingSec = (this.pendingDeadline - AppUtil.currentTimeMillisInt() + 500) / 1000;
            if (remainingSec < 1) {
                remainingSec = 1;
            }
            labelFont.drawString(g, "" + remainingSec, 2 * GuiResources.padding, screenH - 2 * GuiResources.padding, 36);
            BitmapFont hintFont = GuiResources.getElementByType(21);
            hintFont.drawString(g, StringResources.getString(28), screenW - 2 * GuiResources.padding, screenH - 2 * GuiResources.padding, 40);
        }

        return true;
    }

    private void drawNavigationView(Graphics graphics) {
        NavItem nextStep = null;
        boolean showNext = false;
        NavItem currentStep;
        int maneuver;

        if (Storage.testNavSymbols) {
            currentStep = buildPreviewStep();
            maneuver = currentStep.angle;
            nextStep = buildPreviewPlace();
        } else {
            maneuver = this.navModel.getSpeedLimit();
            currentStep = this.navModel.getCurrentRoad();
        }

        if (maneuver == 5) {
            maneuver = 210;
        }
        boolean idle = (currentStep == null) || (maneuver == 0) || (this.navModel.isRecalcAllowed());
        boolean routeLost = (this.navModel.navState == 3) || (this.navModel.navState == 4);

        updateMessage(idle);
        computeLayout();

        if ((idle) && (!Storage.testNavSymbols)) {
            layoutMap(false);

            if ((!routeLost) && (this.navModel.isHasRoute())) {
                int bearing = this.navModel.getTargetBearing();
                drawDistanceBar(graphics, this.navModel.getRemainingDistance(), maneuver == 2);
                drawDirectionArrow(graphics, bearing);
            } else {
                drawDistanceBar(graphics, -1, false);
            }
            if (this.navModel.isRouteStateActive()) {
                drawBusyIndicator(graphics);
            }
        } else {
            int distance = this.navModel.getCurrentSpeed();
            if (nextStep == null) {
                nextStep = this.navModel.getRoadBehind();
            }
            showNext = (nextStep != null) && (this.hintMode == 0);

            layoutMap(showNext);

            if (!routeLost) {
                drawDistanceBar(graphics, distance, maneuver == 2);
            }

            drawManeuver(graphics, maneuver, currentStep);
            if (showNext) {
                drawNextStep(graphics, nextStep);
            }

            if (this.showHints2) {
                drawDirectionArrow(graphics, this.navModel.getTargetBearing());
            }
        }

        if ((!showNext) && (!drawSignPost(graphics)) && (!drawNavIcon(graphics)) && (!drawSpeedLimit(graphics))) {
            drawDestinationImage(graphics);
        }

        drawPanelText(graphics);
        drawWarningLights(graphics);
        drawDebugMark(graphics);
        drawMuteIcon(graphics);
        drawTrackingButton(graphics);
        drawStatusMessage(graphics, false);
    }

    private void drawRouteSummary(Graphics g, boolean tripTotals) {
        StringBuffer buf = new StringBuffer();
        String[] labels = new String[16];
        String[] values = new String[16];
        String title;
        if (this.navModel.offlineRoute) {
            title = StringResources.getString(371);
        } else if (!tripTotals) {
            title = StringResources.getString(372) + " (1)";
        } else {
            title = StringResources.getString(372) + " (2)";
        }

        drawTitle(g, title);

        int fontId = Storage.listFont != 0 ? Storage.listFont : getScreenWidth() <= 128 ? 23 : 21;
        BitmapFont elemFont = GuiResources.getElementByType(fontId);
        int lineHeight = elemFont.getLineHeight();
        int lineX = this.contentX + 4;
        int marginStart = this.contentY + getRowHeight(21) + 2;
        int lineY = marginStart;
        int lineW = this.contentW;
        int txtPos = this.contentH;
        int width = lineW - 2 * lineX;
        int lineAvail = txtPos - lineY;
        int marginEnd = lineW - GuiResources.maxCount;
        int maxRows = (lineAvail + 2) / lineHeight;
        if (this.selectedRow > this.maxRow) {
            this.selectedRow = this.maxRow;
        }
        if (this.selectedRow < 0) {
            this.selectedRow = 0;
        }
        g.setColor(this.fgColor);
        boolean inMessageMode = this.navModel.getNavStatus() != 20101;
        if (inMessageMode) {
            updateMessage(false);
        }
        int duration;
        int distance;
        int averageSpeed;
        int maxSpeed;
        if (tripTotals) {
            duration = this.navModel.getDuration();
            distance = this.navModel.getDistanceKm();
            averageSpeed = this.navModel.getHeading();
            maxSpeed = this.navModel.getBearing();
        } else {
            duration = this.navModel.getTollCost();
            distance = this.navModel.getTollDistance();
            averageSpeed = this.navModel.getTollCount();
            maxSpeed = -1;
        }

        labels[0] = StringResources.getString(403) + ": ";
        labels[1] = StringResources.getString(439 + this.navModel.routeId);
        int columnCount;
        if (this.navModel.hasDownloadPending()) {
            labels[2] = "";
            values[2] = "";
            labels[3] = StringResources.getString(307);
            values[3] = "";
            columnCount = 4;
        } else {
            labels[2] = StringResources.getString(404) + ": ";
            values[2] = (DateTime.formatClock(duration, false) + "h");
            labels[3] = StringResources.getString(405) + ": ";
            values[3] = AppUtil.formatDistanceYards(distance);
            labels[4] = StringResources.getString(406) + ": ";
            values[4] = AppUtil.formatSpeed(averageSpeed, true);
            columnCount = 5;
            if (maxSpeed >= 0) {
                labels[5] = StringResources.getString(407) + ": ";
                values[5] = AppUtil.formatSpeed(maxSpeed, true);
                columnCount++;
            }
        }
        int longest = 0;
        for (int i = 0; i < columnCount; i++) {
            if (i != 1) {
                int labelWidth = elemFont.measure(labels[i]);
                if (labelWidth > longest) {
                    longest = labelWidth;
                }
            }
        }
        int labelEnd = lineX + longest + elemFont.measure(" ");
        // merge the profile name into the first line when it fits
        if (lineX + elemFont.measure(labels[0]) + elemFont.measure(labels[1]) < this.contentX + this.contentW) {
            labels[0] = (labels[0] + labels[1]);
            for (int i = 2; i < columnCount; i++) {
                labels[(i - 1)] = labels[i];
                values[(i - 1)] = values[i];
            }
            columnCount--;
        }
        if (this.selectedRow == 0) {
            buf.append("\u0002");
            if (this.navModel.startPoint != null) {
                buf.append(StringResources.getString(169) + " " + this.navModel.startPoint.nameOrRegion() + "\n");
            }
            buf.append(StringResources.getString(170) + " " + this.navModel.endPoint.nameOrRegion());
            buf.append("\u0004");
            String text = buf.toString();
            BitmapFont layout = new BitmapFont(elemFont, elemFont, lineX, lineY, width, lineAvail, text.toCharArray(), false);
            lineY = layout.drawLines(g);

            if ((lineY + columnCount * lineHeight > marginStart + lineAvail) && (!inMessageMode)) {
                this.maxRow = 1;
            } else {
                this.maxRow = 0;
                this.selectedRow = 0;
            }
            if (this.maxRow == 0) {
                lineY += 2;
                g.drawLine(lineX, lineY, lineX + width, lineY);
                lineY += 2;
            }
        }
        if (((this.selectedRow == 1) || (this.maxRow == 0)) && (!inMessageMode)) {
            int index = 0;
            for (int r = 0; (r < maxRows) && (index < columnCount); r++, index++) {
                elemFont.drawString(g, labels[index], lineX, lineY, 20);
                if (values[index] != null) {
                    int labelWidth = elemFont.measure(labels[index]);
                    int valueWidth = elemFont.measure(values[index]);
                    int valueXPos;
                    if (labelEnd + valueWidth > marginEnd) {
                        valueXPos = marginEnd - valueWidth;
                        if (valueXPos < lineX + labelWidth) {
                            valueXPos = lineX + labelWidth;
                        }
                    } else {
                        valueXPos = labelEnd;
                    }
                    elemFont.drawString(g, values[index], valueXPos, lineY, 20);
                }
                lineY += lineHeight;
            }
        }

        if (inMessageMode) {
            drawWrappedText(g, this.messageText, null, this.messageAlert ? 16711680 : this.accentColor, this.messageAlert ? 16777215 : this.textColor2, -1, 21, 0, true);
            return;
        }
        drawListScroll(g, this.selectedRow, this.maxRow);
        setScrollRange(this.selectedRow, this.maxRow);
    }

    private void drawRouteList(Graphics g) {
        String valueText = null;
        drawTitle(g, StringResources.getString(357));

        int headerHeight = getRowHeight(21);
        RouteTracker data = this.navModel.getRouteData();
        if (data == null) {
            drawStatusMessage(g, false);
            return;
        }
        String prefix = StringResources.getString(580) + " ";

        int listWidth = this.contentW;
        int height = this.contentH - headerHeight;
        int boxSize = GuiResources.milsToPixels(35);
        BitmapFont timeFont = GuiResources.getElementByType(26);
        BitmapFont textFont = GuiResources.getElementByType(25);
        int spacing = textFont.getLineHeight() + 1;
        int nameSpacing = spacing;
        int timeWidth = timeFont.measure("999");
        int iconBox = boxSize + 2;
        int rowCount = height / (iconBox + nameSpacing + spacing);
        int rowHeight = height / rowCount;
        int subHeight = spacing + (rowHeight - iconBox - nameSpacing - spacing) / 2;
        int nameHeight = rowHeight - iconBox - subHeight;
        this.visibleRows = rowCount;
        this.rowBounds = new int[rowCount + 1];
        this.rowPoints = new NavItem[rowCount + 1];
        updateListScroll(false, 0);
        int totalCount = data.itemCount + 1;
        int startIndex = this.baseRow;
        int startOffset = this.firstRow - startIndex;
        int maxOffset = this.topRow - startIndex;
        int selectedOffset = this.selectedIndex - startIndex;
        int totalLength = totalCount - startIndex;

        int currentTop = headerHeight;
        if ((data.valid) && (!data.directMode)) {
            data.setBuffers(startOffset + startIndex, rowCount + 1);
        } else {
            g.setColor(this.bgColor);
            g.fillRect(0, currentTop, listWidth, rowHeight);
            String msg = StringResources.getString(!data.valid ? 392 : 307);
            g.setColor(this.fgColor);
            BitmapFont msgFont = GuiResources.getElementByType(25);
            msgFont.drawString(g, msg, 4, currentTop + 8, 20);
            rowCount = 0;
        }
        for (int local = 0; (local < rowCount) && (local + startOffset < totalLength); local++) {
            int iconTop = currentTop + 1;
            int nameTop = iconTop + iconBox + 1;
            int subTop = nameTop + nameHeight + 1;
            int index = local + startOffset + startIndex;
            boolean selected = local + startOffset == selectedOffset;
            Image thumb = null;
            int segmentType;
            NavItem step;
            int routeDistance;
            int stepDistance;
            int routeTime;
            int elapsedTime;
            boolean marked;
            String name;
            String subText;
            if (index >= data.itemCount) {
                segmentType = 308;
                step = data.pointerSegment();
                routeDistance = 0;
                stepDistance = 0;
                routeTime = 0;
                elapsedTime = 0;
                marked = false;
                name = StringResources.getString(408);
                subText = null;
            } else {
                step = data.itemWindow[local];
                segmentType = step.angle;
                if ((index == startIndex) && (!this.navModel.offlineRoute)) {
                    routeDistance = data.lastSegment;
                    routeTime = data.endDist;
                    stepDistance = this.navModel.getCurrentSpeed();
                    elapsedTime = this.navModel.getRemainingSeconds();
                } else {
                    routeDistance = step.reach - step.distance;
                    routeTime = step.total;
                    stepDistance = step.distance;
                    elapsedTime = 0;
                }
                marked = step.marked;
                name = step.buildLabel(true, false, prefix, false);
                if (AppUtil.isNotEmpty(step.primaryText)) {
                    String direction = step.getModePrefix();
                    subText = textFont.measure(step.primaryText) + textFont.measure(direction) < this.contentW ? direction + step.primaryText : step.primaryText;
                } else {
                    subText = step.secondaryText;
                }
                if ((name == null) && (step.extraLabel != null) && (step.extraLabel.length() > 0)) {
                    name = step.extraLabel;
                }
                PlaceRecord place;
                if ((step.angle == 5) && ((place = this.navModel.viaPoint) != null)) {
                    name = place.formatRole();
                    subText = place.formatSummary();
                    if (place.category != 0) {
                        int iconId;
                        if ((this.thumbImage == null) && (this.imageLoader != null) && ((iconId = StringResources.getNodeParent(place.category)) > 0)) {
                            this.thumbImage = this.imageLoader.scaleImage(boxSize, boxSize, iconId, this.bgColor, true);
                        }
                        thumb = this.thumbImage;
                    }
                }
            }

            if (name == null) {
                name = "";
            }
            if (subText == null) {
                subText = "";
            }
            this.rowPoints[local] = step;
            this.rowBounds[local] = currentTop;
            this.rowBounds[(local + 1)] = (currentTop + rowHeight);

            switch (this.detailIndex) {
                case 0:
                    valueText = AppUtil.formatDistanceYards(stepDistance);
                    break;
                case 1:
                    valueText = DateTime.formatClock(elapsedTime, false);
                    break;
                case 2:
                    valueText = AppUtil.formatDistanceYards(data.totalLength / 10 - routeDistance);
                    break;
                case 3:
                    valueText = DateTime.formatClock(data.totalTime - (routeTime - elapsedTime), false);
                    break;
                case 4:
                    valueText = AppUtil.formatDistanceYards(routeDistance);
                    break;
                case 5:
                    valueText = DateTime.formatClock(routeTime - elapsedTime, false);
                    break;
                case 6:
                    valueText = DateTime.formatClock(data.totalTime - routeTime, true);
                    break;
                default:
                    break;
            }

            int effectiveBgColor;
            int effectiveTextColor;
            if (selected) {
                effectiveBgColor = marked ? 16748688 : this.highlightBg;
                effectiveTextColor = this.rowTextColor;
            } else {
                effectiveBgColor = marked ? 16736352 : this.bgColor;
                effectiveTextColor = this.fgColor;
            }
            g.setColor(effectiveBgColor);
            g.fillRect(0, currentTop, listWidth, rowHeight + 1);

            int iconFg;
            int iconBg;
            if ((selected) && (this.cursorColor >= 0)) {
                effectiveTextColor = this.cursorColor;
                iconFg = this.cursorColor;
                iconBg = effectiveBgColor;
            } else {
                iconFg = this.iconFgColor;
                iconBg = this.iconBgColor;
            }

            g.setColor(iconBg);
            g.fillRect(timeWidth, iconTop, boxSize + 2, boxSize + 2);
            this.mapRenderer.drawSymbol(g, segmentType, step, timeWidth + 1, iconTop + 1, boxSize, boxSize, 0, -1, 0, iconFg, iconBg, 3);
            if (thumb != null) {
                g.drawImage(thumb, timeWidth + boxSize + 2, iconTop + 1, 20);
            }

            g.setColor(effectiveTextColor);
            textFont.drawString(g, name, 2, nameTop + (nameHeight - textFont.getLineHeight()) / 2 - 1, 20);
            textFont.drawString(g, subText, 2, subTop + (subHeight - textFont.getLineHeight()) / 2 - 1, 20);
            timeFont.drawString(g, valueText, listWidth - GuiResources.maxCount - 8, iconTop + iconBox - 1, 40);
            timeFont.drawString(g, "" + (local + startOffset + 1), 2, iconTop + 1, 20);
            if (local + 1 < rowCount) {
                g.setColor(this.fgColor);
                g.drawLine(0, currentTop + rowHeight - 1, listWidth - 1, currentTop + rowHeight - 1);
            }

            if ((selected) && (this.cursorColor >= 0)) {
                g.setColor(this.cursorColor);
                g.drawRect(0, currentTop, listWidth - 1, rowHeight - 1);
            }
            currentTop += rowHeight;
        }

        drawListScroll(g, startOffset, maxOffset);
        setScrollRange(selectedOffset, totalCount - 1);
        drawStatusMessage(g, true);
    }

    private void handleNumberKey(int keyCode) {
        boolean arrived = this.navModel.getNavStatus() == 20109;

        if (this.viewMode == 0) {
            if (Storage.testNavSymbols) {
                switch (keyCode) {
                    case 49:
                        cyclePreset(-1);
                        return;
                    case 50:
                        cyclePreset(1);
                        return;
                    case 51:
                        this.showPanel = (!this.showPanel);
                        requestRepaintNow();
                        return;
                    case 52:
                        cycleHintMode(-1);
                        return;
                    case 53:
                        cycleHintMode(1);
                        return;
                    default:
                        break;
                }
            }
            switch (keyCode) {
                case 49:
                    if (!arrived) {
                        postCommand(68);
                    }
                    break;
                case 50:
                    if (!arrived) {
                        postCommand(250);
                    }
                    break;
                case 51:
                    if (!arrived) {
                        postCommand(64);
                    }
                    break;
                case 52:
                    if (!arrived) {
                        ScreenRouter.routeEvent(12, 40);
                        updateIdleTimeout(2);
                    }
                    break;
                case 53:
                    if (!arrived) {
                        toggleRouteProfile();
                    }
                    break;
                case 54:
                    if ((!arrived) && (!this.navModel.tryReroute())) {
                        this.busyStart = AppUtil.currentTimeMillisInt();
                        requestRepaintNow();
                    }
                    break;
                case 55:
                    ScreenRouter.routeUpdate(12, null, 28);
                    updateIdleTimeout(3);
                    break;
                case 56:
                    BacklightController.toggleFlipped();
                    break;
                case 57:
                    if (!arrived) {
                        if ((!Storage.useFakeData) && (!Storage.replayMode) && (!this.navModel.offlineRoute)) {
                            this.navModel.toggleNavPaused();
                            requestRepaintNow();
                            break;
                        }
                        this.navModel.toggleSimulation();
                    }
                    break;
                default:
                    break;
            }
        }

        switch (keyCode) {
            case 35:
                if (this.viewMode == 1) {
                    if (++this.detailIndex > 6) {
                        this.detailIndex = 0;
                    }
                    requestRepaintNow();
                }
                return;
            case 42:
                switch (this.viewMode) {
                    case 0:
                        this.showHints2 = (!this.showHints2);
                        requestRepaintNow();
                        return;
                    case 1:
                        openListMenu(true);
                        break;
                    default:
                        break;
                }
                return;
            case 48:
                if (this.viewMode == 1) {
                    executeAction(2);
                    return;
                }
                executeAction(0);
                return;
            default:
                break;
        }
    }

    private void drawDistanceBar(Graphics g, int distance, boolean arriving) {
        int primaryColor = this.textColor2;
        g.setColor(this.accentColor);
        g.fillRect(0, this.scrollBoxH - this.bottomHeight, this.contentW, this.bottomHeight - this.extraBottom);

        if (distance >= 0) {
            String text = (this.navModel.getNavStatus() != 20109) && (this.navModel.getNavStatus() != 20110) ? AppUtil.formatDistanceShort(distance) : AppUtil.formatDistanceLong(distance);
            int iSpace = text.indexOf(32);
            if (iSpace < 0) {
                return;
            }
            String subLabel = text.substring(iSpace + 1);
            String headline = text.substring(0, iSpace);

            g.setColor(primaryColor);
            BitmapFont elemFont = GuiResources.getElement(8, primaryColor);
            BitmapFont typeFont = GuiResources.getElement(8, primaryColor);
            int headlineWidth = elemFont.measure(headline);
            int subLabelWidth = typeFont.measure(subLabel);
            int lineHeight = elemFont.getLineHeight();

            int bannerLeft = (this.contentW - (headlineWidth + subLabelWidth)) / 2;
            int bannerBaseY = this.scrollBoxH - this.bottomHeight + this.textPad + lineHeight;
            elemFont.drawString(g, headline, bannerLeft, bannerBaseY, 36);
            typeFont.drawString(g, subLabel, bannerLeft + headlineWidth, bannerBaseY, 36);
        }

        boolean arrived = this.navModel.getNavStatus() == 20109;
        if (((!this.showBar) || (this.softBarHeight == 0)) && (!this.navModel.hasDownloadPending()) && (!arrived)) {
            String label = "F" + (this.navModel.routeId + 1);
            BitmapFont statusFont = GuiResources.getElementByType(19);
            g.setColor(primaryColor);
            int centerY = this.scrollBoxH - (this.bottomHeight + this.extraBottom) / 2;
            int rightX = GuiResources.milsToPixels(this.contentW > this.contentH ? 6 : 2);
            statusFont.drawString(g, label, this.contentW - 1 - rightX, centerY, 10);
        }
    }

    private void drawStatusMessage(Graphics graphics, boolean compact) {
        String description = null;
        char[] descChars = null;
        int descLines = 0;
        int textColor = 16711680;
        String statusText;
        if ((this.navModel.isPaused()) && (!compact)) {
            statusText = StringResources.getString(837);
            description = "9 = " + StringResources.getString(838);
        } else if ((this.trackingOn) && (!compact)) {
            statusText = StringResources.getString(898);
            textColor = this.warnColor;
        } else if ((this.busyStart != 0) && (this.navModel.getNavStatus() == 20101)) {
            statusText = "Recalc aborted";
        } else if ((statusText = HttpTransfer.errorMessageForCode(this.navModel.getNavStatus())).length() == 0) {
            statusText = null;
        }
        if (statusText == null) {
            if ((this.navModel.isOnTollRoad()) || (this.navModel.offlineRoute) || (compact)) {
                return;
            }
            if ((this.navModel.navState == 3) || (this.navModel.navState == 4)) {
                statusText = this.gpsTracker.currentFix.getStatusText();
                description = null;
            }
        }
        if (statusText == null) {
            return;
        }
        int baseWidth = this.contentW - this.boxW;
        int maxBoxWidth = (DeviceInfo.isRotated ? 25 : 75) * baseWidth / 100;

        GuiResources.getElementByType(21);
        BitmapFont descFont = GuiResources.getElementByType(25);
        BitmapFont messageFont = GuiResources.getElementByType(19);
        int fontHeight = messageFont.getLineHeight();
        int descFontH = descFont.getLineHeight();

        char[] textChars = statusText.toCharArray();
        int lines = BitmapFont.countLines(textChars, messageFont, maxBoxWidth);
        int textWidth = lines > 1 ? maxBoxWidth : messageFont.measure(textChars);
        if (description != null) {
            descChars = description.toCharArray();
            descLines = BitmapFont.countLines(descChars, descFont, maxBoxWidth);
            int descW = descLines > 1 ? maxBoxWidth : descFont.measure(descChars);
            if (descW > textWidth) {
                textWidth = descW;
            }
        }

        int boxWidth = textWidth + descFontH;
        int boxHeight = lines * fontHeight + descLines * descFontH + 4;
        int left = this.contentX + 2;
        int top = this.contentY + 2 + this.topOffset;
        if ((this.topOffset == 0) && (DeviceInfo.iconSize > 0)) {
            top += DeviceInfo.fontSize;
        }
        graphics.setColor(textColor);
        BitmapFont.wrapText(textChars, graphics, messageFont, left + boxWidth / 2, top + (boxHeight - descLines * descFontH) / 2 - lines * fontHeight / 2, boxWidth, 0, 0, null, 17, false);
        if (descChars != null) {
            graphics.setColor(textColor);
            BitmapFont.wrapText(descChars, graphics, descFont, left + boxWidth / 2, top + boxHeight - descFontH * descLines - 2, boxWidth, 0, 0, null, 17, false);
        }
    }

    private boolean drawNavIcon(Graphics graphics) {
        NavItem entry = this.navModel.getCurrentRoad();
        if (entry == null) {
            return false;
        }
        if ((!entry.isFlagged) && (this.hintMode != 1)) {
            return false;
        }

        Image img = GuiResources.getImage17();
        if (img == null) {
            return false;
        }
        int iconSize = GuiResources.milsToPixels(5);
        graphics.drawImage(img, this.contentX + this.contentW - iconSize, this.contentY + this.scrollBoxH - iconSize - this.bottomHeight, 40);

        return true;
    }

    private void drawWarningLights(Graphics graphics) {
        if (this.navModel.isOnTollRoad()) {
            return;
        }
        if (this.navModel.offlineRoute) {
            return;
        }

        int indicatorColor;
        boolean twoLights;
        switch (this.navModel.navState) {
            case 1:
                indicatorColor = 255;
                twoLights = false;
                break;
            case 2:
                indicatorColor = 16711680;
                twoLights = false;
                break;
            case 5:
                indicatorColor = 16711680;
                twoLights = true;
                if (this.navModel.getSpeedLimit() == 210) {
                    return;
                }
                break;
            default:
                return;
        }

        int size = GuiResources.milsToPixels(30);
        int margin = size / 4;
        int startY = this.scrollBoxH - this.bottomHeight - size - margin;

        graphics.setColor(indicatorColor);
        graphics.fillArc(margin, startY, size, size, 0, 360);
        if (twoLights) {
            graphics.fillArc(margin + size + margin, startY, size, size, 0, 360);
        }
    }

    private void drawDirectionArrow(Graphics graphics, int bearing) {
        this.mapRenderer.drawAngleSet(graphics, false, bearing, this.mapX + this.mapWidth / 2, this.mapY + this.mapHeight / 2, this.mapWidth / 2, this.lineColor);
    }

    private void drawManeuver(Graphics graphics, int maneuver, NavItem step) {
        boolean alert = this.navModel.isOnTollRoad();
        int symbolColor = alert ? 16711680 : this.fgColor;
        this.mapRenderer.drawSymbol(graphics, maneuver, step, this.mapX, this.mapY, this.mapWidth, this.mapHeight, this.mapRightEdge, this.mapBottomY, this.bannerStyle, symbolColor, this.bgColor, this.labelPlacement);
    }

    private void drawMuteIcon(Graphics graphics) {
        AudioPlayer.getInstance();
        if (!AudioPlayer.isMuted()) {
            return;
        }
        int padding = GuiResources.milsToPixels(7);
        int size = GuiResources.milsToPixels(40);
        int x = this.contentX + this.contentW - size - padding;
        int y = this.topOffset + padding;

        graphics.setColor(this.bgColor);
        graphics.fillRect(x - 1, y - 1, size + 3, size + 3);
        Painter.drawLineGraph(graphics, x, y, size, size, this.fgColor, true);
    }

    private void drawPanelText(Graphics graphics) {
        if (this.messageText != null) {
            drawWrappedText(graphics, this.messageText, this.messageSub, this.messageAlert ? 16711680 : this.titleColor, this.messageAlert ? 16777215 : this.textColor2, this.titleHighlight, this.messageSize, this.messageKind, false);
        }
    }

    private void drawNextStep(Graphics graphics, NavItem road) {
        int type = this.navModel.getRouteStep(road);
        BitmapFont infoFont = GuiResources.getElement(8, this.textColor2);
        int textHeight = infoFont.getLineHeight();
        graphics.setColor(this.panelBgColor);
        graphics.fillRect(this.panelX - 1, this.panelY - 1, this.panelW + 2, this.panelH + 2);
        graphics.setColor(this.accentColor);
        graphics.drawRect(this.panelX - 1, this.panelY - 1, this.panelW + 1, this.panelH + 1);
        graphics.setColor(this.accentColor);
        graphics.fillRect(this.panelX - 1, this.panelY + this.panelH + 1, this.panelW + 2, textHeight + 3);
        graphics.setColor(this.textColor2);
        String distStr = AppUtil.formatSpeedRounded(road.distance);
        infoFont.drawString(graphics, distStr, this.panelX + this.panelW / 2 - infoFont.measure(distStr) / 2, this.panelY + this.panelH + 2, 20);

        PlaceRecord place;
        if ((type == 5) && ((place = this.navModel.getViaPoint()) != null)) {
            int iconId;
            if ((this.panelImage == null) && (this.imageLoader != null) && ((iconId = StringResources.getNodeParent(place.category)) > 0)) {
                this.panelImage = this.imageLoader.scaleImage(this.panelW, this.panelH, iconId, this.bgColor, true);
            }

            if (this.panelImage != null) {
                graphics.drawImage(this.panelImage, this.panelX, this.panelY, 20);
                return;
            }
        }
        this.mapRenderer.drawSymbol(graphics, type, road, this.panelX, this.panelY, this.panelW, this.panelH, this.slotX, this.slotY, 0, this.fgColor, this.panelBgColor, 2);
    }

    private void drawTrackingButton(Graphics graphics) {
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        if ((DeviceInfo.hasTouchScreen) && (this.trackingOn)) {
            h = w = (this.contentW < this.contentH ? this.contentW : this.contentH) / 4;
            String label = StringResources.getString(22);
            BitmapFont font = GuiResources.getElementByType(19);
            int minW = font.measure(label) + 4;
            int minH = font.getLineHeight() + 4;
            if (w < minW) {
                w = minW;
            }
            if (h < minH) {
                h = minH;
            }
            x = this.contentX + this.contentW - w - 4;
            y = this.contentY + this.topOffset + 4;
            int fillColor = this.touchHighlight == 1 ? UiScreen.colorHighlightFill : UiScreen.colorBackground;
            int labelColor = UiScreen.colorText;
            drawFramedBox(graphics, fillColor, UiScreen.colorText, UiScreen.colorBorderDim, 0, x, y, w, h);
            graphics.setColor(labelColor);
            font.drawString(graphics, label, x + w / 2, y + h / 2 + 1, 3);
        }
        this.boxX = x;
        this.boxY = y;
        this.boxW = w;
        this.boxH = h;
    }

    private void drawListScroll(Graphics graphics, int position, int maxPosition) {
        this.scrollY = getRowHeight(21);
        this.trackLength = (this.contentH - this.scrollY);
        paintScrollBar(graphics, position, maxPosition);
    }

    private boolean drawSignPost(Graphics graphics) {
        Image laneImage = null;
        int[] sign = this.navModel.getRouteNodes();
        if ((this.hintMode == 5) || (this.hintMode == 6)) {
            sign = new int[6];
            sign[1] = 120;
            sign[2] = 1;
            sign[3] = 5;
            sign[4] = 300;
            if (this.hintMode == 6) {
                sign[3] = 7;
            }
        }
        if (sign == null) {
            return false;
        }
        int speed = sign[1];
        int iconIndex = sign[2];
        int flags = sign[3];
        int distance = sign[4];
        if (((flags & 2) == 0) && (!Storage.testNavWarnings)) {
            iconIndex = 0;
        }
        if (((flags & 4) == 0) && (!Storage.testNavWarnings)) {
            distance = 0;
        }
        Image signImage = GuiResources.getImage11();
        if (signImage == null) {
            return false;
        }
        SpriteSheet digits = GuiResources.getSprite2();
        if (digits == null) {
            return false;
        }
        if ((flags & 1) != 0) {
            laneImage = GuiResources.getImage16();
        }
        int margin = GuiResources.milsToPixels(5);
        int x = this.contentX + this.contentW - margin;
        int y = this.contentY + this.scrollBoxH - margin - this.bottomHeight;
        if (laneImage != null) {
            graphics.drawImage(laneImage, this.contentX + margin, y, 36);
        }
        if ((iconIndex > 0) || (distance > 0)) {
            int usedHeight = 0;
            int offset = 0;
            if (iconIndex > 0) {
                digits.drawFrame(graphics, x, y, iconIndex - 1, false, 40);
                usedHeight = digits.frameHeight;
                offset = digits.frameWidth + margin * 2;
            }
            if (distance > 0) {
                String text = AppUtil.formatDistanceYards(distance);
                BitmapFont font;
                if ((iconIndex == 0) && (!Storage.testNavWarnings)) {
                    font = GuiResources.getElement(13, 0);
                    int space = text.indexOf(32);
                    if (space >= 0) {
                        text = text.substring(0, space);
                    }
                } else {
                    font = GuiResources.getElementByType(19);
                }
                graphics.setColor(0);
                font.drawString(graphics, text, x - offset, y, 40);
                int textHeight = font.getLineHeight() + 2;
                if (usedHeight < textHeight) {
                    usedHeight = textHeight;
                }
            }
            y -= usedHeight;
        }
        graphics.drawImage(signImage, x, y - 2 * drawSpeedCircle(graphics, x, y, speed, 0), 40);
        return true;
    }

    private int drawSpeedCircle(Graphics graphics, int right, int bottom, int limit, int current) {
        int digitGap = 0;
        boolean negative = false;
        if (limit < 0) {
            negative = true;
            limit = -limit;
        }
        String text = AppUtil.formatSpeed(1000 * limit, false);
        BitmapFont font = GuiResources.getElement(13, 0);
        if (text.length() > 2) {
            digitGap = 4 * font.getGap();
        }
        int textWidth = font.measure(text) - digitGap;
        if (text.length() == 1) {
            textWidth *= 2;
        }
        int ring = GuiResources.milsToPixels(10);
        int inner = textWidth / 2 + ring;
        int outer = inner + ring + inner / 5;
        int centerX = right - outer;
        int centerY = bottom - outer;
        graphics.setColor(16711680);
        graphics.fillArc(centerX - outer, centerY - outer, 2 * outer, 2 * outer, 0, 360);
        graphics.setColor(this.circleFillColor);
        graphics.fillArc(centerX - inner, centerY - inner, 2 * inner, 2 * inner, 0, 360);
        font.setColors(0, this.circleFillColor);
        graphics.setColor(0);
        font.drawString(graphics, text, centerX - digitGap / 2 + 1, centerY, 3);
        if (current > 0) {
            BitmapFont currentFont = GuiResources.getElement(13, 16711680);
            graphics.setColor(16711680);
            currentFont.drawString(graphics, AppUtil.formatSpeed(1000 * current, false), centerX + outer, centerY - outer - ring, 40);
        }
        if (negative) {
            graphics.setColor(16711680);
            int square = ring * 2;
            graphics.fillRect(centerX + outer - square + 2, centerY + outer - square + 2, square, square);
        }
        return outer;
    }

    private boolean drawSpeedLimit(Graphics graphics) {
        int limit = this.navModel.getRouteId();
        int excess = this.navModel.getTimeToArrival();
        if ((this.hintMode >= 2) && (this.hintMode <= 4)) {
            excess = 10;
            switch (this.hintMode) {
                case 2:
                    limit = 120;
                    break;
                case 3:
                    limit = -50;
                    break;
                case 4:
                    limit = 8;
                    break;
                default:
                    break;
            }
        }
        if (limit == 0) {
            return false;
        }
        if ((Storage.speedDisplayMode != 1) && ((Storage.speedDisplayMode != 0) || (excess > 0))) {
            int size = GuiResources.milsToPixels(5);
            drawSpeedCircle(graphics, this.contentX + this.contentW - size, this.contentY + this.scrollBoxH - size - this.bottomHeight, limit, excess);
            return true;
        }
        return false;
    }

    private void drawTitle(Graphics graphics, String title) {
        drawWrappedText(graphics, title, null, this.titleColor, this.textColor2, this.titleHighlight, 21, 0, false);
    }

    private void drawDebugMark(Graphics graphics) {
        if (!Storage.showDebugMarker) {
            return;
        }
        int size = GuiResources.milsToPixels(5);

        // odd line width
        int lineWidth = size + (1 - (size & 1));
        int length = 3 * lineWidth;
        int xx = length;
        int yy = this.topOffset + length;

        graphics.setColor(16711680);
        Painter.drawThickLine(graphics, lineWidth, xx, yy, xx + length, yy);
        Painter.drawThickLine(graphics, lineWidth, xx + length / 2, yy, xx + length / 2, yy + length);
    }

    private boolean drawDestinationImage(Graphics graphics) {
        PlaceRecord place = this.navModel.getViaPoint();
        if (place == null) {
            return false;
        }
        int margin = GuiResources.milsToPixels(5);
        int x = this.contentX + this.contentW - margin;
        int y = this.contentY + this.scrollBoxH - margin - this.bottomHeight;
        int size = GuiResources.milsToPixels(100);
        int iconId;
        if ((this.placeImage == null) && (this.imageLoader != null) && ((iconId = StringResources.getNodeParent(place.category)) > 0)) {
            this.placeImage = this.imageLoader.scaleImage(size, size, iconId, this.bgColor, true);
        }

        if (this.placeImage != null) {
            graphics.drawImage(this.placeImage, x, y, 40);
        } else {
            this.mapRenderer.drawSymbol(graphics, 5, null, x - size, y - size, size, size, 0, -1, 0, this.fgColor, this.bgColor, 0);
        }

        return true;
    }

    private void paintOverlay(Graphics graphics) {
        if (this.overlayActive) {
            drawBusyIndicator(graphics);
        }
    }

    private void drawBusyIndicator(Graphics graphics) {
        Dialog.drawStyled(graphics, 1280, this.contentX + this.contentW / 2, this.contentY + this.contentH / 2, 3);
    }

    private int hitTestPanel(int x, int y) {
        if ((this.viewMode == 0) && (this.trackingOn) && (x > this.boxX) && (x < this.boxX + this.boxW) && (y > this.boxY) && (y < this.boxY + this.boxH)) {
            return 1;
        }
        return 0;
    }

    private static int mapViewMode(int mode) {
        if (mode == 2) {
            return 3;
        }
        return 4;
    }

    public final int getRefreshDelay() {
        if ((!this.navModel.offlineRoute) && (this.viewMode == 0) && (this.navModel.getNavStatus() == 20101)) {
            updateBacklight(false, false);
            return this.refreshDelay;
        }
        return 0;
    }

    private ItemList getMainMenu() {
        if (this.mainMenu == null) {
            this.mainMenu = new ItemList(834, this);
            this.mainMenu.setFlag(Integer.MIN_VALUE, true);
            this.mainMenu.setFontType(21);
            this.mainMenu.setFlag(256, true);
            this.mainMenu.addItem(new MenuItem(68, '1'));
            this.mainMenu.addItem(new MenuItem(250, '2'));
            this.mainMenu.addItem(new MenuItem(64, '3', 524288));

            app.ADR.MenuItem addrNode = StringResources.getNodeById(102);
            if (addrNode != null) {
                this.mainMenu.addItem(new MenuItem(1902, addrNode.name, '4'));
                this.mainMenu.getItemByCode(1902).index = addrNode.index;
            }
            this.mainMenu.addItem(new MenuItem(808, '5'));
            this.mainMenu.addItem(new MenuItem(804, '6'));
            this.mainMenu.addItem(new MenuItem(702, '7'));
            this.mainMenu.addItem(new MenuItem(801, '8'));
            this.mainMenu.addItem(new MenuItem(803, StringResources.getString(251), '9'));
            this.mainMenu.addItem(new MenuItem(795, '*'));
            this.mainMenu.addItem(new MenuItem(805, StringResources.getString(710), '0', 524288));
            this.mainMenu.addItem(new MenuItem(807, '#', 1048576));
            this.mainMenu.addItem(new MenuItem(426, ' '));
            this.mainMenu.addItem(new MenuItem(1370, StringResources.getString(370), ' '));
            this.mainMenu.addItem(new MenuItem(1, ' '));
            this.mainMenu.setShortLabel(359, "?");
            this.mainMenu.setShortLabel(805, "GPS");
            this.mainMenu.setShortLabel(64, "Info");
            this.mainMenu.setIconSheet(this.imageLoader);
        }

        return this.mainMenu;
    }

    private ItemList getRouteMenu() {
        if (this.subMenu == null) {
            this.subMenu = new ItemList(835, this);
            this.subMenu.addItem(new MenuItem(68, 0, StringResources.getString(68) + "\t(->)", 0));
            this.subMenu.addItem(new MenuItem(64, 0, StringResources.getString(64) + "\t(->)", 0));
            this.subMenu.addItem(new MenuItem(250, 0, StringResources.getString(250) + "\t(<-)", 0));
            this.subMenu.addItem(new MenuItem(49));
            this.subMenu.addItem(new MenuItem(800));
        }

        return this.subMenu;
    }

    private ItemList getListMenu() {
        if (this.navMenu == null) {
            this.navMenu = new ItemList(252, this);
            this.navMenu.addItem(new MenuItem(253));

            ItemList detailMenu = new ItemList(254, this);
            detailMenu.addItem(new MenuItem(395, 268435458));
            detailMenu.addItem(new MenuItem(396, 268435490));
            detailMenu.addItem(new MenuItem(397, 268435458));
            detailMenu.addItem(new MenuItem(398, 268435490));
            detailMenu.addItem(new MenuItem(399, 268435458));
            detailMenu.addItem(new MenuItem(400, 268435490));
            detailMenu.addItem(new MenuItem(401, 268435506));

            this.navMenu.addItem(new MenuItem(detailMenu));
        }

        return this.navMenu;
    }

    private ItemList getOfflineMenu() {
        if (this.offlineMenu == null) {
            this.offlineMenu = new ItemList(60, this);

            this.offlineMenu.addItem(new MenuItem(64));
            this.offlineMenu.addItem(new MenuItem(68));
            this.offlineMenu.addItem(new MenuItem(250));
            this.offlineMenu.addItem(new MenuItem(49));
            this.offlineMenu.addItem(new MenuItem(243));
            this.offlineMenu.addItem(new MenuItem(251, 1024));
            this.offlineMenu.addItem(new MenuItem(800));
            this.offlineMenu.addItem(new MenuItem(1));
        }

        return this.offlineMenu;
    }

    private void updateMessage(boolean idle) {
        clearMessage();

        if ((!showVolumeText())
                && (!showSimulationSpeedText())
                && (!showStatusText())
                && (!showDestinationText(idle))
                && (!showHazardText())
                && (!showRoadText())) {
            showEtaText();
        }

        if (this.messageText == null) {
            this.messageText = "";
        }
    }

    private NavItem selectedRouteItem() {
        if (this.selectedIndex < 0) {
            return null;
        }
        RouteTracker data = this.navModel.getRouteData();
        if (data == null) {
            return null;
        }
        if (this.routeListState != RouteTracker.frameCounter) {
            return null;
        }
        int localIndex = this.selectedIndex - this.firstRow;
        if ((localIndex >= 0) && (localIndex < this.rowPoints.length)) {
            return this.rowPoints[localIndex];
        }
        return null;
    }

    private void showEtaText() {
        if (this.navModel.offlineRoute) {
            return;
        }

        RouteTracker data = this.navModel.getRouteData();
        if (data == null) {
            return;
        }

        int distance;
        int time;
        if (this.navModel.getViaPoint() != null) {
            distance = data.lastOffset;
            time = data.nextDist;
        } else {
            distance = data.lastSegment;
            time = data.endDist;
        }

        if (time < 0) {
            return;
        }

        String timeText = DateTime.formatClock(time, true);
        String distText = distance >= 100 ? AppUtil.formatDistanceCoarse(distance) : "";
        int spacePos = distText.indexOf(32);
        if (spacePos >= 0) {
            distText = distText.substring(0, spacePos);
        }

        this.messageText = timeText;
        this.messageSub = distText;
        this.messageSize = 13;
    }

    private boolean showDestinationText(boolean idle) {
        if ((!idle) && (!this.navModel.isOffRoute()) && (this.navModel.getNavStatus() != 20109) && (this.navModel.getNavStatus() != 20110)) {
            return false;
        }

        this.messageText = this.navModel.endPoint.dialogText();
        this.messageSize = 19;
        this.messageKind = 1;

        return true;
    }

    private boolean showStatusText() {
        int status = this.navModel.getNavStatus();

        if (status == 20101) {
            return false;
        }
        if ((status == 20104) && ((this.navModel.navState == 3) || (this.navModel.navState == 4))) {
            status = 20105;
        }
        switch (status) {
            case 20001:
            case 20002:
            case 20003:
                this.messageText = StringResources.getString(78);
                this.messageAlert = true;
                break;
            case 20004:
                this.messageText = StringResources.getString(307);
                this.messageAlert = true;
                break;
            case 20102:
            case 20103:
            case 20104:
            case 20106:
            case 20108:
                this.messageText = StringResources.getString(350);
                break;
            case 20105:
            case 20107:
                this.messageText = StringResources.getString(351);
                break;
            case 20109:
            case 20110:
                showDestinationText(false);
                break;
            case 20111:
                this.messageText = StringResources.getString(578) + " (" + this.navModel.getSpeedPercent() + "%)";
                break;
            default:
                break;
        }

        this.messageSize = 19;

        return true;
    }

    private boolean showRoadText() {
        NavItem upcoming = this.navModel.getRoadAhead();
        if (upcoming == null) {
            return false;
        }
        String label = upcoming.buildLabel(this.navModel.showsRoadNumbers(), this.navModel.showsStreetNames(), "", true);
        if (label == null) {
            return false;
        }
        this.messageText = label;
        this.messageSize = 27;
        this.messageKind = 3;

        return true;
    }

    private boolean showSimulationSpeedText() {
        if (this.idleTimer == null) {
            return false;
        }
        this.messageText = (StringResources.getString(336) + "  " + this.navModel.simulationSpeed + " %");
        this.messageSize = 19;

        return true;
    }

    private boolean showHazardText() {
        String hazardText = null;
        if (!this.navModel.isOnTollRoad()) {
            return false;
        }

        NavItem road = this.navModel.getCurrentRoad();
        if ((road != null) && (road.sideCount > 0)) {
            if (road.isBlocked) {
                hazardText = StringResources.getString(74);
            } else if (road.isHighlighted) {
                hazardText = StringResources.getString(75);
            }

            if (hazardText == null) {
                return false;
            }
            this.messageText = hazardText;
            this.messageAlert = true;
            this.messageSize = 19;
            return true;
        }
        return false;
    }

    private boolean showVolumeText() {
        if (this.autoTimer == null) {
            return false;
        }

        this.messageText = (StringResources.getString(352) + " " + Storage.volume + " %");
        this.messageSize = 19;

        return true;
    }

    private NavItem buildPreviewStep() {
        NavItem road = new NavItem();
        road.angle = modeCodes[this.presetIndex];
        road.mode = 2;
        road.countA = 2;
        road.countD = 2;
        road.countB = 2;
        road.countC = 2;
        road.stepValue = 2;
        road.status = 11;
        return road;
    }

    private NavItem buildPreviewPlace() {
        if (!this.showPanel) {
            return null;
        }
        NavItem road = new NavItem();
        road.angle = 5;
        return road;
    }

    protected final void onLayoutChanged() {
        TrackingController.wakeUp();
        this.navModel.setActive(true);
        this.navModel.clearTiming();
        updateBacklight(true, false);
    }

    public final boolean isMainView() {
        if (this.viewMode == 0) {
            return true;
        }
        return false;
    }

    private int computeSideWidth() {
        int size = GuiResources.milsToPixels(25) + GuiResources.getElementByType(13).measure("999");
        if (((Storage.speedDisplayMode == 0) && (this.navModel.hasFreshRoute()))
                || ((Storage.speedDisplayMode == 2) && (this.navModel.getRouteId() > 0))
                || ((this.hintMode >= 2) && (this.hintMode <= 4))) {
            return size;
        }
        NavItem road = this.navModel.getCurrentRoad();
        if ((road != null) && ((road.isFlagged) || (this.hintMode == 1))) {
            return size;
        }
        if ((this.navModel.getRouteNodes() == null) && (this.hintMode != 5) && (this.hintMode != 6)) {
            if (this.navModel.getViaPoint() != null) {
                return size;
            }
            return 0;
        }
        return size;
    }

    protected final void onKeyAction(int keyCode, boolean repeated) {
        this.navModel.clearTiming();

        if (finishPending(keyCode, true)) {
            return;
        }

        switch (keyToAction(keyCode)) {
            case 1:
                scrollVertical(-1);
                return;
            case 2:
                switchView(-1);
                return;
            case 5:
                switchView(1);
                return;
            case 6:
                scrollVertical(1);
                return;
            default:
                if (repeated) {
                    return;
                }
                if ((mapKey(keyCode) == 35) && (this.viewMode == 0)) {
                    AudioPlayer.getInstance().toggleMute();
                    this.navModel.notifyPlayer(false);
                    requestRepaintNow();
                }
                if ((keyCode == DeviceInfo.selectKey) || (keyCode == this.actionSoftKey)) {
                    switch (this.viewMode) {
                        case 0:
                            showMenu();
                            return;
                        case 1:
                            toggleSelectedFlag();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (keyCode == this.backSoftKey) {
                    if (this.viewMode == 0) {
                        ScreenRouter.cancelCallback();
                        return;
                    }
                } else {
                    handleNumberKey(mapKey(keyCode));
                }
                return;
        }
    }

    private boolean needsSoftKeyBar() {
        if (((this.leftActionId == 0) && (this.backAction == 0))
                || ((this.viewMode == 0) && (!this.navModel.offlineRoute) && (this.backAction == 0))
                || ((this.backAction == 22) && (DeviceInfo.hasTouchScreen))) {
            return false;
        }
        return true;
    }

    private boolean needsCommandUpdate() {
        if ((this.viewMode == 0) && (this.trackingOn)) {
            if (this.backAction != 22) {
                return true;
            }
        } else if (this.backAction == 22) {
            return true;
        }
        return false;
    }

    private void scrollVertical(int dir) {
        if (this.autoTimer != null) {
            changeVolume(-dir);
            return;
        }
        switch (this.viewMode) {
            case 0:
                if (this.navModel.offlineRoute) {
                    if (this.navModel.isSimulating()) {
                        changeSimulationSpeed(dir);
                    }
                    break;
                }
                startVolumeTimer();
                this.navModel.notifyPlayer(false);
                break;
            case 1:
                moveSelection(dir);
                break;
            case 2:
            case 3:
                this.selectedRow += dir;
                if (this.selectedRow < 0) {
                    this.selectedRow = this.maxRow;
                }
                if (this.selectedRow > this.maxRow) {
                    this.selectedRow = 0;
                }
                break;
            case 4:
                this.listScroll += dir;
                if (this.listScroll < 0) {
                    this.listScroll = this.maxListScroll;
                }
                if (this.listScroll > this.maxListScroll) {
                    this.listScroll = 0;
                }
                break;
            default:
                break;
        }

        requestRepaintNow();
    }

    private void switchView(int dir) {
        boolean wrapped = false;
        boolean arrived = this.navModel.getNavStatus() == 20109;

        if (dir > 0) {
            switch (++this.viewMode) {
                case 1:
                    if (!arrived) {
                        break;
                    }
                    this.viewMode++;
                case 2:
                    if (!arrived) {
                        break;
                    }
                    this.viewMode++;
                case 3:
                    if ((!arrived) && (!this.navModel.offlineRoute)) {
                        break;
                    }
                    this.viewMode++;
                case 4:
                    if (this.navModel.offlineRoute) {
                        break;
                    }
                    this.viewMode++;
                    wrapped = true;
                    break;
                case 5:
                    wrapped = true;
                    break;
                case 6:
                    this.viewMode = 0;
                    break;
                default:
                    break;
            }
        } else {
            switch (--this.viewMode) {
                case -1:
                    this.viewMode = 5;
                    wrapped = true;
                    break;
                case 4:
                    if (this.navModel.offlineRoute) {
                        break;
                    }
                    this.viewMode--;
                case 3:
                    if ((!arrived) && (!this.navModel.offlineRoute)) {
                        break;
                    }
                    this.viewMode--;
                case 2:
                    if (!arrived) {
                        break;
                    }
                    this.viewMode--;
                case 1:
                    if (!arrived) {
                        break;
                    }
                    this.viewMode--;
                    break;
                case 5:
                    wrapped = true;
                    break;
                default:
                    break;
            }
        }

        if (wrapped) {
            this.viewMode = (this.navModel.offlineRoute ? 2 : 0);
        }
        updateIdleTimeout(0);
        if (wrapped) {
            executeAction(3);
        }
        updateCommands();
        resetScroll();
        requestRepaintNow();
    }

    private void cyclePreset(int dir) {
        this.presetIndex += dir;
        if (this.presetIndex < 0) {
            this.presetIndex = (modeCodes.length - 1);
        }
        if (this.presetIndex >= modeCodes.length) {
            this.presetIndex = 0;
        }
        requestRepaintNow();
    }

    private void cycleHintMode(int dir) {
        this.hintMode += dir;
        if (this.hintMode < 0) {
            this.hintMode = 6;
        }
        if (this.hintMode >= 7) {
            this.hintMode = 0;
        }
        requestRepaintNow();
    }

    protected final void onResume() {
        if (this.viewMode != 0) {
            setViewMode(0);
        }
        if (ScreenRouter.getCurrentScreen() != this) {
            ScreenRouter.showScreen(this);
        }
    }

    public final void onDataChanged(boolean changed) {
        if (!isShown()) {
            return;
        }
        if (changed) {
            requestRepaintNow();
        }
    }

    public final void onNavigationUpdate(int events) {
        if (isShown()) {
            updateTrackingState();
            updateBacklight(true, (events & 0x1000) != 0);
            if ((events & 0x2000) != 0) {
                requestRepaintNow();
                BacklightController.dispatchEvent(-1);
                return;
            }
            if ((events & 0x400) != 0) {
                setViewMode(3);
            }
            if ((events & 0x800) != 0) {
                ScreenRouter.dismissCurrent();
            }
            if ((events & 0x100) != 0) {
                startTimeShiftPrompt();
            }
            if ((events != 0) || (this.navModel.isRecalcAllowed())) {
                requestRepaintNow();
            }
        }
    }

    protected final void paintContent(Graphics graphics) {
        if ((!this.navModel.offlineRoute) && (this.viewMode == 0)) {
            this.themeDark = BacklightController.isScheduleActive();
        } else {
            this.themeDark = BacklightController.isOn();
        }
        int theme = this.themeDark ? 2 : 1;
        if (theme != this.themeIndex) {
            this.themeIndex = theme;
            this.panelImage = null;
            this.placeImage = null;
            this.thumbImage = null;
            if (this.themeDark) {
                int themeColor = this.alpha << 8;
                this.bgColor = 0;
                this.fgColor = themeColor;
                this.lineColor = 8421631;
                this.panelBgColor = 2109472;
                this.iconBgColor = 0;
                this.iconFgColor = themeColor;
                this.highlightBg = 2109472;
                this.rowTextColor = themeColor;
                this.cursorColor = 65280;
                this.textColor2 = themeColor;
                this.titleHighlight = 32768;
                this.titleColor = 0;
                this.accentColor = 2109472;
                this.circleFillColor = 11579568;
                this.warnColor = themeColor;
            } else {
                this.bgColor = 16777215;
                this.fgColor = 0;
                this.lineColor = 8421631;
                this.panelBgColor = 13684991;
                this.iconBgColor = 128;
                this.iconFgColor = 16777215;
                this.highlightBg = 8421616;
                this.rowTextColor = 16777215;
                this.cursorColor = -1;
                this.textColor2 = 16777215;
                this.titleHighlight = -1;
                this.titleColor = 160;
                this.accentColor = 160;
                this.circleFillColor = 16777215;
                this.warnColor = 255;
            }
        }
        if (!this.skipNextPaint) {
            this.showBar = needsSoftKeyBar();
            graphics.setColor(this.bgColor);
            graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            if (!drawPendingScreen(graphics)) {
                switch (this.viewMode) {
                    case 0:
                        drawNavigationView(graphics);
                        break;
                    case 1:
                        drawRouteList(graphics);
                        break;
                    case 2:
                        drawRouteSummary(graphics, false);
                        break;
                    case 3:
                        drawRouteSummary(graphics, true);
                        break;
                    case 4:
                        drawProfileList(graphics);
                        break;
                    default:
                        break;
                }
            }
            if ((DeviceInfo.isRotated) && (this.viewMode != 0)) {
                graphics.setColor(this.fgColor);
                graphics.drawLine(this.contentX + this.contentW, this.contentY, this.contentX + this.contentW, this.contentY + this.contentH);
            }

            if (this.showBar) {
                paintChrome(graphics, this.viewMode == 0 ? this.textColor2 : -1);
                if ((this.viewMode != 0) && (!DeviceInfo.isLandscape)) {
                    graphics.setColor(this.fgColor);
                    graphics.drawLine(0, this.contentH, this.contentW, this.contentH);
                }
            }
        }

        this.skipNextPaint = false;

        paintOverlay(graphics);
    }

    protected final void onRepeatKey(int dir) {
        if (this.viewMode == 1) {
            moveSelection(dir);
        }
    }

    protected final void onPointerDrag(int x, int y) {
        if (this.touchRegion == 0) {
            if (this.viewMode == 1) {
                selectRowAt(y);
                return;
            }
        } else {
            int region = hitTestPanel(x, y);
            if (region != this.touchRegion) {
                region = 0;
            }
            if (region != this.touchHighlight) {
                this.touchHighlight = region;
                requestRepaintNow();
            }
        }
    }

    private void selectRowAt(int y) {
        if (this.visibleRows < 1) {
            return;
        }
        if (y < this.rowBounds[0]) {
            startHold(-1);
            return;
        }
        if (y > this.rowBounds[this.visibleRows]) {
            startHold(1);
            return;
        }
        startHold(0);

        for (int i = 0; i < this.visibleRows; i++) {
            if ((y >= this.rowBounds[i]) && (y <= this.rowBounds[(i + 1)])) {
                this.selectedIndex = (this.firstRow + i);
                updateListScroll(true, 0);
                requestRepaintNow();
                return;
            }
        }
    }

    protected final void onPress(int x, int y) {
        this.touchRegion = (this.touchHighlight = hitTestPanel(x, y));
    }

    protected final void onSelect(int x, int y) {
        if (this.touchRegion == 0) {
            if (this.viewMode == 0) {
                showMenu();
                return;
            }
        } else {
            switch (this.touchHighlight) {
                case 1:
                    handleNumberKey(54);
                    this.trackingOn = false;
                    ScreenRouter.showFullCanvas();
                    requestRepaintNow();
                    break;
                default:
                    break;
            }
            this.touchHighlight = 0;
            this.touchRegion = 0;
            requestRepaintNow();
        }
    }

    protected final void onScrollTick(int position) {
        switch (this.viewMode) {
            case 1:
                this.firstRow = (this.baseRow + position);
                updateListScroll(false, 0);
                break;
            case 2:
            case 3:
                this.selectedRow = position;
                break;
            case 4:
                this.listScroll = position;
                break;
            default:
                break;
        }

        requestRepaintNow();
    }

    public final void resetView() {
        this.viewMode = (this.navModel.offlineRoute ? 2 : 0);
        this.detailIndex = 0;
        this.lastView = 2;
        this.navModel.resetInstruction();
        updateCommands();
        resetScroll();
    }

    private void resetScroll() {
        this.selectedRow = 0;
        this.maxRow = 0;
        this.listScroll = 0;
        this.maxListScroll = 0;
    }

    private void selectRouteProfile(int index) {
        if (this.navModel.offlineRoute) {
            return;
        }
        this.navModel.setRouteId(index);
        requestRepaintNow();
    }

    private void setViewMode(int mode) {
        boolean repeat = false;
        // -2 opens the main view and repeats the last instruction
        if (mode == -2) {
            repeat = true;
            mode = 0;
        }
        if (mode == 0) {
            this.lastView = 2;
        }
        if (mode >= 0) {
            this.viewMode = mode;
            updateCommands();
            ScreenRouter.showScreen(this);
        }
        if (repeat) {
            if (Storage.soundEnabled) {
                AudioPlayer.getInstance().restart();
            }
            this.navModel.repeatInstruction();
            requestRepaintNow();
        } else {
            this.navModel.resetInstruction();
            requestRepaintNow();
        }
        resetScroll();
        updateIdleTimeout(0);
        if (mode == -1) {
            executeAction(3);
        }
    }

    protected final void onHide() {
        this.gpsTracker.suspend();
        setIdleTimeout(0);
        this.navModel.setActive(false);
        this.navModel.clearTiming();
        updateBacklight(true, false);
        updateTrackingState();
        this.skipNextPaint = false;
    }

    private void executeAction(int action) {
        setOverlay(true);
        try {
            switch (action) {
                case 0:
                    if (canOpenMapViewer()) {
                        ScreenRouter.routeEvent(12, mapViewMode(this.lastView));
                    }
                    break;
                case 1:
                    ScreenRouter.showAddress(this.navModel.endPoint, 1001, true, this.lastView);
                    break;
                case 2: {
                    NavItem entry = selectedRouteItem();
                    if (entry == null) {
                        break;
                    }
                    ScreenRouter.showPoint(new IntPoint(entry.column, entry.row), -1, false, 2);
                    break;
                }
                case 3:
                    ScreenRouter.showNavigationTo(this.lastView);
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
        }
        setOverlay(false);
        updateIdleTimeout(4);
    }

    public final void showRouteMenu() {
        this.lastView = 1;
        ItemList menu = getRouteMenu();
        applyMenuVisibility(menu);
        this.menuState = 2;
        menu.show();
    }

    public final void showOfflineMenu() {
        ItemList menu = getOfflineMenu();
        applyMenuVisibility(menu);
        this.menuState = 1;
        menu.show(1);
    }

    private void openSettings() {
        updateIdleTimeout(1);
        this.menuState = 7;
        MainScreen.open(2, this).show();
    }

    private void openListMenu(boolean showDetails) {
        ItemList menu = getListMenu();
        menu.setChecked(395 + this.detailIndex, true);
        this.menuState = 6;
        if (showDetails) {
            menu.findListById(254).show(3);
        } else {
            menu.show(1);
        }
    }

    private void openRouteMenuDetails() {
        ItemList menu = getRouteMenu();
        applyMenuVisibility(menu);
        this.menuState = 3;
        menu.show(3);
    }

    public final boolean showMenu() {
        this.menuState = 8;
        ItemList menu = this.navModel.offlineRoute ? getOfflineMenu() : getMainMenu();
        refreshMenuLabels();
        applyMenuVisibility(menu);
        this.gpsFix = this.gpsTracker.copyCurrentFix();
        menu.show();
        return true;
    }

    private void startVolumeTimer() {
        if (this.autoTimer != null) {
            this.autoTimer.cancel();
        }
        this.autoTimer = TimerJob.scheduleOnce(this, 5000);
        requestRepaintNow();
    }

    private void setOverlay(boolean active) {
        this.overlayActive = active;
        this.skipNextPaint = true;
        requestFullRepaint();
    }

    private void startTimeShiftPrompt() {
        startPending(1, 8000);
    }

    private void startPending(int code, int delay) {
        this.pendingDeadline = (AppUtil.currentTimeMillisInt() + delay);
        this.pendingAction = code;
        requestRepaintNow();
    }

    private void updateIdleTimeout(int reason) {
        setIdleTimeout(0);
        if ((this.navModel.getNavStatus() != 20109) && (!this.navModel.offlineRoute)) {
            if ((reason == 0) && (this.viewMode == 0)) {
                return;
            }
            if (!Storage.screenTimeouts) {
                return;
            }
            setIdleTimeout(reason == 2 ? 20000 : 10000);
        }
    }

    public final void attachTimer(Timer timer) {
        super.attachTimer(timer);
        if (timer == this.autoTimer) {
            this.autoTimer = null;
            requestRepaintNow();
        }
        if (timer == this.idleTimer) {
            this.idleTimer = null;
            requestRepaintNow();
        }
    }

    public final void onTick() {
        if (this.pendingAction != 0) {
            if (this.pendingDeadline - AppUtil.currentTimeMillisInt() < 0) {
                finishPending(0, false);
            } else {
                requestRepaintNow();
            }
        }
        if ((this.busyStart != 0) && (AppUtil.currentTimeMillisInt() - this.busyStart > 3000)) {
            this.busyStart = 0;
            requestRepaintNow();
        }
    }

    private void toggleSelectedFlag() {
        if (Storage.lockRouteEdits) {
            return;
        }
        NavItem item = selectedRouteItem();
        if (item == null) {
            return;
        }
        item.marked = (!item.marked);
        requestRepaintNow();
    }

    private void toggleRouteProfile() {
        selectRouteProfile(this.navModel.routeId == 3 ? 0 : 3);
    }

    private void updateCommands() {
        this.backActionDimmed = false;
        if (this.navModel.offlineRoute) {
            this.leftActionId = 25;
            this.backAction = 0;
        } else {
            this.leftActionId = 0;
            this.backAction = 0;
            if ((this.viewMode == 0) && (this.trackingOn)) {
                this.backAction = 22;
                this.backActionDimmed = true;
            }
            if (this.viewMode != 0) {
                this.leftActionId = 3;
            }
            if (this.navModel.isArrived()) {
                if (this.viewMode == 0) {
                    this.backAction = 18;
                    this.leftActionId = 25;
                }
                if (this.viewMode == 3) {
                    this.backAction = 2;
                }
            } else if ((this.viewMode == 2) || (this.viewMode == 3)) {
                this.backAction = 4;
            }
        }
        if (this.viewMode == 1) {
            this.backAction = 16;
        }
        this.busyState = (this.viewMode != 0);
        this.stackDepth = (this.viewMode == 0 ? 3 : 2);
        updateSoftKeys();
    }

    private void updateBacklight(boolean apply, boolean force) {
        int duration = 0;
        int lightMode;
        if (((!isShown()) && (apply)) || (this.viewMode != 0)) {
            lightMode = 3;
            this.refreshDelay = 4000;
        } else if ((this.pendingAction == 0)
                && ((Storage.mapSource != 2) || (!this.navModel.hasFreshRoute()))
                && (!this.navModel.offlineRoute)) {
            boolean locked = this.navModel.isSpeakingEnabled();
            int maneuver = this.navModel.getSpeedLimit();
            boolean important = this.navModel.getRoadType() != 500;
            int distance = this.navModel.getCurrentSpeed();
            int lightTime = 120000;
            if (maneuver != 210) {
                important |= (Storage.routeType != 4) && (Storage.routeType != 3);
                important |= (maneuver == 53) || (maneuver == 54) || (distance < 700);
                important |= (this.navModel.isNearTurn()) && (this.navModel.getPoiDistance() <= 2000);
                if ((distance < 2000) && ((maneuver == 41) || (maneuver == 42) || (maneuver == 50) || (maneuver == 51)
                        || (maneuver == 48) || (maneuver == 49) || (maneuver == 55) || (maneuver == 56))) {
                    important = true;
                }
            }
            // on motorways light up at most once a minute
            if ((important) && (Storage.routeType == 3) && (distance > 700) && (this.navModel.isRouteOk()) && (this.navModel.distanceOnRoad < 40000)) {
                if ((this.lastAlertTime != 0) && (AppUtil.currentTimeMillisInt() - this.lastAlertTime < 60000)) {
                    important = false;
                } else {
                    lightTime = 4000;
                    this.lastAlertTime = AppUtil.currentTimeMillisInt();
                }
            }
            if ((DeviceInfo.lightNearTurns) && (distance < 4500)) {
                important = true;
            }
            important |= (this.navModel.getSpeedLimit() == 2) || (this.navModel.isOffRoute());
            if (this.navModel.isOnTollRoad()) {
                important = true;
                force = true;
            }
            if (important) {
                lightMode = (!locked) && (!force) && ((!Storage.useFakeData) || (!this.navModel.isSimulationActive())) ? 3 : 1;
                duration = lightTime;
                this.refreshDelay = lightTime;
            } else {
                lightMode = 3;
                duration = 5000;
                this.refreshDelay = 4000;
            }
        } else {
            lightMode = 2;
            this.refreshDelay = 4000;
        }
        if ((lightMode != 0) && (apply)) {
            BacklightController.requestLight(lightMode, duration);
        }
    }

    private void applyMenuVisibility(ItemList menu) {
        boolean noRoute = this.navModel.hasDownloadPending();
        boolean noNavigation = !this.navModel.isNavigating();
        boolean arrived = this.navModel.getNavStatus() == 20109;
        boolean driving = (Storage.lockMenusWhileDriving) && (this.gpsTracker.hasSpeedAbove(20000));

        menu.setEnabled(68, (!noNavigation) && (!noRoute) && (!arrived) && (!driving));
        menu.setEnabled(250, (!noNavigation) && (!driving));
        menu.setEnabled(64, (!noNavigation) && (!noRoute) && (!arrived) && (!driving));
        menu.setEnabled(1902, !arrived);
        menu.setEnabled(808, !arrived);
        menu.setEnabled(804, !arrived);
        menu.setEnabled(52, !arrived);
        menu.setEnabled(805, !driving);
        menu.setEnabled(807, !arrived);
        menu.setEnabled(426, (!arrived) && (!driving));
        menu.setEnabled(1370, !arrived);
        menu.setEnabled(49, !noNavigation);
        menu.setEnabled(800, !noNavigation);
        menu.setEnabled(243, (!noNavigation) && (!noRoute));
        menu.setEnabled(251, (!noNavigation) && (!noRoute));
    }

    private void refreshMenuLabels() {
        if (this.mainMenu == null) {
            return;
        }
        this.mainMenu.setItemText(803, this.navModel.isPaused() ? 829 : 828);
        this.mainMenu.setItemText(801, BacklightController.getSetting() == 1 ? 831 : 830);
        this.mainMenu.setItemText(795, BacklightController.isScheduleActive() ? 833 : 832);
        this.mainMenu.setItemText(808, this.navModel.routeId == 3 ? 808 : 811);
        ItemList menu = this.mainMenu;
        AudioPlayer.getInstance();
        menu.updateChecked(807, !AudioPlayer.isMuted());
        this.mainMenu.setIdleCloseDelay(Storage.screenTimeouts ? 10000 : 0);
    }

    private void updateListScroll(boolean keepVisible, int moveDelta) {
        if (this.visibleRows <= 0) {
            return;
        }

        RouteTracker data = this.navModel.getRouteData();
        if (data == null) {
            return;
        }
        int newFirstRow = this.firstRow;
        int newSelectedIndex = this.selectedIndex;
        // a new route invalidates the list position
        if (this.routeListState != RouteTracker.frameCounter) {
            newFirstRow = 0;
            newSelectedIndex = 0;
            this.baseRow = 0;
            this.routeListState = RouteTracker.frameCounter;
        }
        if (data.currentIndex >= 0) {
            this.baseRow = data.currentIndex;
        }
        if (this.navModel.offlineRoute) {
            this.baseRow = 0;
        }
        int localBase = this.baseRow;
        int totalRows = data.itemCount + 1;
        int visibleRowCount = this.visibleRows;
        int maxFirstRow = totalRows - visibleRowCount;
        if (maxFirstRow < 0) {
            maxFirstRow = 0;
        }
        if ((newSelectedIndex >= 0) || (moveDelta != 0)) {
            newSelectedIndex += moveDelta;
            if (newSelectedIndex > totalRows - 1) {
                newSelectedIndex = moveDelta != 0 ? localBase : totalRows - 1;
            }
            if (newSelectedIndex < localBase) {
                newSelectedIndex = (moveDelta != 0) && (totalRows > 0) ? totalRows - 1 : localBase;
            }
            if (keepVisible) {
                if (newSelectedIndex < newFirstRow) {
                    newFirstRow = newSelectedIndex;
                }
                if (newSelectedIndex > newFirstRow + visibleRowCount - 1) {
                    newFirstRow = newSelectedIndex - visibleRowCount + 1;
                }
            }
        }
        if (newFirstRow >= maxFirstRow) {
            newFirstRow = maxFirstRow;
        }
        if (newFirstRow < localBase) {
            newFirstRow = localBase;
        }
        this.firstRow = newFirstRow;
        this.topRow = maxFirstRow;
        this.selectedIndex = newSelectedIndex;
    }

    private void updateTrackingState() {
        boolean active = this.navModel.isRerouteFlagSet();
        if (this.trackingOn != active) {
            this.trackingOn = active;
            if (!active) {
                ScreenRouter.showFullCanvas();
            }
        }
        if (needsCommandUpdate()) {
            updateCommands();
        }
    }
}
