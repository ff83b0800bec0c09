package app.screens;

import game.AppConfig;
import game.AppController;
import game.DateStamp;
import game.GameUtils;
import game.GuiResources;
import game.RecordStorage;
import game.ScheduledTask;
import game.SoundManager;
import game.StringResources;
import game.TimerCallback;
import game.GPS.GpsManager;
import game.NAV.NavItem;
import game.NAV.RouteNavigator;
import game.NAV.RouteTracker;
import game.NAV.SignRenderer;
import game.UI.BacklightController;
import game.UI.BitmapText;
import game.UI.Dialog;
import game.UI.InputScreen;
import game.UI.ItemList;
import game.UI.MenuItem;
import math.GeoPoint;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NavigationScreen
extends InputScreen
implements TimerCallback {
    private GpsManager gpsState;
    private RouteNavigator navState;
    private int refreshDelay;
    private Timer pendingTimer;
    private Timer noticeTimer;
    private SignRenderer mapRenderer;
    private boolean messageIsWarning;
    private int messageStyle;
    private String messageText;
    private String messageSubText;
    private boolean messageWide;
    private boolean tracking;
    private int trackEndTime;
    private Timer trackTimer;
    private int mapHeight;
    private int mapWidth;
    private int mapX;
    private int mapY;
    private int mapCellWidth;
    private int mapMode;
    private int mapColor;
    private int mapAlpha;
    private int mapIndex;
    private int rowLimit;
    private int rowScroll;
    private boolean compactView = false;
    private int[] rowBounds;
    private int listTotal;
    private int listTop;
    private int listSelected;
    private int listBase;
    private int listContext;
    private int listVisibleRows;
    private int routeStamp;
    private int detailRowCount;
    private int detailScroll;
    private boolean showExtras;
    private int viewIndex;
    private int backgroundColor = 16777215;
    private int bannerColor = 160;
    private int textTopPad;
    private int textBottomPad;
    private int bottomBarHeight;
    private int headerHeight;
    private int textAreaHeight;
    private int trackWidth;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int boxTextX;
    int overlayState;
    public ItemList settingsMenu;
    private ItemList mainMenu;
    public ItemList actionMenu;
    private ItemList rightMenu;

    public NavigationScreen() {
        this.buildRouteMenu();
        this.buildSettingsMenu();
        this.buildMainMenu();
        this.buildRightMenu();
        this.currentMenu = this.mainMenu;
        this.mapRenderer = new SignRenderer();
        this.navState = RouteNavigator.getInstance();
        this.gpsState = GpsManager.getInstance();
        this.persistent = true;
    }

    private void startTracking() {
        this.tracking = true;
        this.trackEndTime = GameUtils.currentTime() + 8000;
        this.trackTimer = ScheduledTask.startRepeating(this, 500, 500);
        this.requestRepaint();
    }

    private void showNoRouteAlert() {
        if (!this.navState.tryReroute()) {
            Dialog.showAlert(StringResources.get(279));
        }
    }

    private void toggleRouting() {
        if (this.navState.trackMode) {
            return;
        }
        this.navState.loadRoute(RecordStorage.homeTarget);
    }

    @Override
    protected final void onCommand(int cmd) {
        switch (cmd) {
            case 3: {
                this.switchView(0);
                break;
            }
            case 18: {
                this.switchView(5);
                break;
            }
            case 11: {
                this.refreshRightMenu();
                break;
            }
            case 25: {
                this.openMenu();
            }
        }
    }

    private void layoutMetrics() {
        boolean largeScreen = this.getScreenWidth() >= 176 && this.getScreenHeight() >= 220;
        this.textTopPad = largeScreen ? 3 : 2;
        this.textBottomPad = largeScreen ? 5 : 2;
        this.bottomBarHeight = GuiResources.font(5).getHeight() + this.textTopPad + this.textBottomPad;
        this.headerHeight = this.messageText == null ? (AppConfig.headerStyle > 0 ? this.textWidthOf(2) : 0) : this.textWidthOf(this.messageStyle);
        this.textAreaHeight = this.screenHeight - (this.bottomBarHeight + this.headerHeight);
        this.trackWidth = this.screenHeight - this.bottomBarHeight * 2;
        if (this.messageWide) {
            this.textAreaHeight -= this.headerHeight;
            this.trackWidth -= this.headerHeight;
        }
    }

    private void layoutMapArea(boolean hasSubView) {
        int mapW;
        int mapH;
        int baseY;
        int left = this.screenWidth;
        int widOff = this.trackWidth;
        if (RecordStorage.mapScale > 0) {
            mapW = RecordStorage.mapScale * left / 100;
            mapH = RecordStorage.mapScale * widOff / 100;
        } else {
            mapW = mapH = GuiResources.scale(GuiResources.mapSize);
        }
        int mw = mapW;
        int mh = mapH;
        if (mw > mh) {
            mw = mh;
        } else {
            mh = mw;
        }
        int centeredY = this.screenHeight - this.bottomBarHeight - this.trackWidth;
        centeredY += (this.trackWidth - mh) / 2;
        if (hasSubView && !AppConfig.landscape) {
            this.mapMode = 4;
            baseY = 3;
        } else {
            this.mapMode = 1;
            baseY = (left - mw) / 2;
        }
        this.mapX = baseY;
        this.mapY = centeredY;
        this.mapCellWidth = mw;
        this.mapHeight = mh;
        this.mapWidth = left;
        if (hasSubView) {
            int width = this.screenWidth;
            int height = this.textAreaHeight;
            if (RecordStorage.signScale > 0) {
                width = RecordStorage.signScale * width / 100;
                mapH = height - this.bottomBarHeight - height / 10;
            } else {
                width = GuiResources.scale(GuiResources.signSize);
            }
            int bw = width;
            int bh = mapH;
            if (bw > bh) {
                bw = bh;
            } else {
                bh = bw;
            }
            int bx = this.screenWidth - bw - 2;
            int by = this.headerHeight + 2;
            if (AppConfig.landscape && this.navState.trackMode) {
                bx -= bw;
            }
            this.boxX = bx;
            this.boxY = by;
            this.boxWidth = bw;
            this.boxHeight = bh;
            this.boxTextX = bx + bw;
        }
    }

    private void scrollList(int delta) {
        if (this.listSelected < 0) {
            return;
        }
        this.listSelected += delta;
        if (this.listSelected < 0) {
            this.listSelected = 0;
        }
        this.refreshSelection(true);
        this.requestRepaint();
    }

    private void adjustZoom(int zoom) {
        int val = this.navState.zoom;
        if (zoom < 0) {
            val = val < 200 ? (val += 10) : (val < 500 ? (val += 50) : (val += 100));
        } else if (val > 500) {
            val -= 100;
        } else if (val > 200) {
            val -= 50;
        } else {
            val -= 10;
        }
        if (val < 10) {
            val = 10;
        }
        if (val > 10000) {
            val = 10000;
        }
        this.navState.zoom = val;
        this.pendingTimer = ScheduledTask.startOnce(this, 5000);
        this.requestRepaint();
    }

    private void adjustVolume(int delta) {
        int volume = RecordStorage.volume + delta * 10;
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        }
        RecordStorage.volume = volume;
        RecordStorage.save();
        this.startNoticeTimer();
    }

    private void resetMessage() {
        this.messageText = null;
        this.messageSubText = null;
        this.messageStyle = 0;
        this.messageWide = false;
        this.messageIsWarning = false;
    }

    @Override
    protected final void onRepaintRequested() {
        GpsManager.start();
        this.navState.setActive(true);
        this.navState.resetIdle();
        this.updateRefreshRate(true, false);
    }

    @Override
    protected final void paint(Graphics g) {
        this.mapAlpha = AppConfig.dimmable && !this.navState.trackMode && this.viewIndex == 0 ? BacklightController.getLevel() : 100;
        this.mapColor = NavigationScreen.applyAlpha(this.backgroundColor, this.mapAlpha);
        g.setColor(this.mapColor);
        g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
        this.updateLayout();
        if (this.titleHeight > 0) {
            this.titleHeight += 3;
        }
        if (this.viewIndex == 0) {
            this.layoutLeftLabel();
        } else {
            this.layoutCenterLabel();
        }
        if (!this.drawTracking(g)) {
            switch (this.viewIndex) {
                case 0: {
                    this.drawNavigation(g);
                    break;
                }
                case 1: {
                    this.drawRouteList(g);
                    break;
                }
                case 2: {
                    this.drawTripInfo(g);
                    break;
                }
                case 3: {
                    this.drawMap(g);
                    break;
                }
                case 4: {
                    this.drawForecast(g);
                    break;
                }
                case 5: {
                    this.drawDetails(g);
                    break;
                }
            }
        }
        if (AppConfig.landscape && this.viewIndex != 0) {
            g.setColor(0);
            g.drawLine(this.originX + this.screenWidth, this.originY, this.originX + this.screenWidth, this.originY + this.contentHeight);
        }
        if (this.leftSoftKey != 0 || this.rightSoftKey != 0) {
            if (this.viewIndex != 0 || this.navState.trackMode || this.rightSoftKey != 0) {
                this.drawSoftKeys(g);
                if (this.viewIndex != 0 && !AppConfig.softKeysOverlay) {
                    g.setColor(0);
                    g.drawLine(0, this.contentHeight, this.screenWidth, this.contentHeight);
                }
            }
        }
    }

    @Override
    protected final void onScroll(int delta) {
        if (this.viewIndex == 1) {
            this.scrollList(delta);
        }
    }

    @Override
    protected final void onTouch(int x, int y) {
        if (this.viewIndex == 1) {
            int i;
            if (this.listVisibleRows < 1) {
                return;
            }
            if (y < this.rowBounds[0]) {
                this.scrollBy(-1);
                return;
            }
            if (y > this.rowBounds[this.listVisibleRows]) {
                this.scrollBy(1);
                return;
            }
            this.scrollBy(0);
            for (i = 0; i < this.listVisibleRows; ++i) {
                if (y < this.rowBounds[i] || y > this.rowBounds[i + 1]) continue;
                this.listSelected = this.listBase + this.listTop + i;
                this.refreshSelection(true);
                this.requestRepaint();
                return;
            }
        }
    }

    @Override
    protected final void onPointerReleased(int x, int y) {
        if (this.viewIndex == 0) {
            this.openMenu();
        }
    }

    @Override
    protected final void setViewValue(int val) {
        switch (this.viewIndex) {
            case 1: {
                this.listTop = val;
                this.refreshSelection(false);
                break;
            }
            case 2: {
                this.detailScroll = val;
                break;
            }
            case 4: {
                this.rowScroll = val;
            }
        }
        this.requestRepaint();
    }

    @Override
    public final void onEnter() {
        if (this.navState.trackMode) {
            this.viewIndex = 2;
            this.listContext = 0;
            this.currentMenu = this.settingsMenu;
        } else {
            this.viewIndex = 0;
            this.listContext = 0;
            this.currentMenu = this.mainMenu;
        }
        this.navState.refresh();
        this.updateFlags();
        this.detailScroll = 0;
        this.detailRowCount = 0;
        this.rowScroll = 0;
        this.rowLimit = 0;
    }

    @Override
    public final void onAlarm(boolean alarm) {
        if (!this.isShowing()) {
            return;
        }
        if (!alarm) {
            return;
        }
        this.requestRepaint();
    }

    @Override
    public final void onStatusFlags(int flags) {
        if (this.isShowing()) {
            this.updateRefreshRate(true, (flags & 0x1000) != 0);
            if ((flags & 0x2000) != 0) {
                BacklightController.onInput(-1);
                return;
            }
        }
        if ((flags & 0x400) != 0) {
            this.switchView(5);
        }
        if ((flags & 0x800) != 0) {
            AppController.refreshDisplay();
        }
        if ((flags & 0x100) != 0) {
            this.startTracking();
        }
        if (flags != 0) {
            this.requestRepaint();
        }
    }

    @Override
    public final int getSoftFlags() {
        if (this.navState.trackMode) {
            return 0;
        }
        if (this.viewIndex != 0 || this.navState.status != 1) {
            return 0;
        }
        this.updateRefreshRate(false, false);
        return this.refreshDelay;
    }

    @Override
    public final void schedule(Timer t) {
        if (t == this.noticeTimer) {
            this.noticeTimer = null;
            this.requestRepaint();
        }
        if (t == this.pendingTimer) {
            this.pendingTimer = null;
            this.requestRepaint();
        }
        if (t == this.trackTimer) {
            if (this.trackEndTime - GameUtils.currentTime() < 0) {
                this.stopTracking(false);
            } else {
                this.requestRepaint();
            }
        }
        super.schedule(t);
    }

    @Override
    protected final void refreshMenu() {
        this.updateMenuState(this.currentMenu, this.navState.trackMode);
    }

    @Override
    public final boolean isFullScreen() {
        return true;
    }

    @Override
    public final void onSelect(MenuItem item) {
        switch (item.itemId) {
            case 612: {
                this.switchView(0);
                break;
            }
            case 67: {
                AppController.openScreen(14, 1);
                break;
            }
            case 60: {
                this.showMainMenu();
                break;
            }
            case 68: {
                this.switchView(1);
                break;
            }
            case 49: {
                AppController.showPlace(this.navState.destination, true, 1001);
                break;
            }
            case 277: 
            case 278: {
                this.compactView = item.itemId == 277;
                this.requestRepaint();
                break;
            }
            case 79: {
                if (AppController.isBusy()) break;
                this.toggleRouting();
                break;
            }
            case 52: {
                if (AppController.isBusy()) break;
                this.showNoRouteAlert();
                break;
            }
            case 64: {
                this.switchView(this.navState.trackMode ? 2 : 5);
                break;
            }
            case 251: {
                this.switchView(4);
                break;
            }
            case 243: {
                this.switchView(-2);
                break;
            }
            case 250: {
                this.switchView(-1);
                break;
            }
            case 253: {
                this.switchView(-1);
                break;
            }
            case 1: {
                AppController.goBack();
                break;
            }
            case 66: {
                this.navState.recalculate();
                break;
            }
            case 395: 
            case 396: 
            case 397: 
            case 398: 
            case 399: 
            case 400: 
            case 401: {
                this.listContext = item.itemId - 395;
                this.requestRepaint();
            }
        }
    }

    // Scales each RGB channel of the colour by alpha percent.
    private static int applyAlpha(int color, int alpha) {
        if (alpha == 100) {
            return color;
        }
        int r = color / 65536 & 255;
        int g = color / 256 & 255;
        int b = color & 255;
        return alpha * r / 100 * 65536 + alpha * g / 100 * 256 + alpha * b / 100;
    }

    private void drawForecast(Graphics g) {
        this.drawTitle(g, StringResources.get(373), 1);
        BitmapText f = GuiResources.font(12);
        int rowHeight = f.getHeight();
        int yStart = this.textWidthOf(1) + 2;
        int yEnd = this.contentHeight - yStart;
        int contentHeight = yEnd / rowHeight;
        int maxScroll = 9 - contentHeight;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        if (this.rowLimit != maxScroll) {
            this.rowLimit = maxScroll;
            this.rowScroll = 0;
        }
        if (this.rowScroll >= this.rowLimit) {
            this.rowScroll = this.rowLimit;
        }
        if (this.rowScroll < 0) {
            this.rowScroll = 0;
        }
        g.setColor(0);
        int y = yStart;
        for (int i = 0; i < contentHeight; ++i) {
            int idx = i + this.rowScroll;
            if (idx >= 9) break;
            String time = "---";
            String dist = "---";
            if (idx < this.navState.forecastCount) {
                time = DateStamp.formatTime(this.navState.forecastTimes[idx], false);
                dist = NavigationScreen.formatDistance(this.navState.forecastDistances[idx]);
            }
            f.drawString(g, "F" + (idx + 1) + ":  " + time + " hrs    " + dist, 4, y, 20);
            y += rowHeight;
        }
        this.drawListFrame(g, this.rowScroll, this.rowLimit);
        this.drawDetailBars(g, this.rowScroll, this.rowLimit);
    }

    private boolean drawTracking(Graphics g) {
        if (!this.tracking) {
            return false;
        }
        int width = this.screenWidth;
        int height = this.screenHeight;
        BitmapText largeFont = GuiResources.font(10);
        BitmapText smallFont = GuiResources.font(6);
        this.drawDimmer(g, true, this.bannerColor);
        g.setColor(16777215);
        BitmapText.drawStringCentered(largeFont, g, 2, StringResources.get(354), width / 2, 20);
        int duration = this.navState.timeOffset;
        int sec = duration % 60;
        int min = duration / 60;
        String durationText = "+" + GameUtils.padNumber(min, 2, 0) + ":" + GameUtils.padNumber(sec, 2, 0) + " H";
        smallFont.drawString(g, durationText, width / 2 - smallFont.measureString(durationText) / 2, height / 2, 0);
        int remaining = (this.trackEndTime - GameUtils.currentTime() + 500) / 1000;
        if (remaining < 1) {
            remaining = 1;
        }
        largeFont.drawString(g, "" + remaining, 10, height - 10, 36);
        return true;
    }

    private void drawTripInfo(Graphics g) {
        this.drawTitle(g, StringResources.get(this.navState.trackMode ? 371 : 355), 1);
        BitmapText font = GuiResources.font(12);
        int lineHeight = font.getHeight();
        int yStart = this.textWidthOf(1) + 2;
        int width = this.screenWidth;
        int height = this.contentHeight;
        int contentLeft = 4;
        int contentRight = width - contentLeft * 2;
        int tableTop = yStart;
        int tableHeight = height - tableTop;
        if (this.detailScroll > this.detailRowCount) {
            this.detailScroll = this.detailRowCount;
        }
        if (this.detailScroll < 0) {
            this.detailScroll = 0;
        }
        g.setColor(0);
        boolean gpsLost = this.navState.status != 1;
        if (gpsLost) {
            this.updateMessage();
        }
        if (this.detailScroll == 0) {
            StringBuffer text = new StringBuffer();
            text.append("\u0002");
            if (this.navState.start != null) {
                text.append(StringResources.get(169) + " " + this.navState.start.getTitle() + "\n");
            }
            text.append(StringResources.get(170) + " " + this.navState.destination.getTitle());
            text.append("\u0004");
            BitmapText block = new BitmapText(font, font, contentLeft, yStart, contentRight, tableHeight, text.toString(), false);
            yStart = block.drawLines(g);
            if (yStart + lineHeight * 4 > tableTop + tableHeight && !gpsLost) {
                this.detailRowCount = 1;
            } else {
                this.detailRowCount = 0;
                this.detailScroll = 0;
            }
            if (this.detailRowCount == 0) {
                g.drawLine(contentLeft, yStart += 2, contentLeft + contentRight, yStart);
                yStart += 2;
            }
        }
        if (this.detailScroll == 1 || this.detailRowCount == 0) {
            if (!gpsLost) {
                int labelWidth;
                String traveledText = NavigationScreen.formatDistance(this.navState.getTripDistance());
                String timeText = DateStamp.formatTime(this.navState.getTripTime(), false) + "h";
                String remainingText = NavigationScreen.selectWord(this.navState.getTripSpeed());
                String traveledLabel = StringResources.get(374) + ":";
                String timeLabel = StringResources.get(389) + ":";
                String remainingLabel = StringResources.get(391) + ":";
                int labelTotalWidth = font.measureString(traveledLabel);
                int labelTimeW = font.measureString(timeLabel);
                int labelRemW = font.measureString(remainingLabel);
                if (labelTotalWidth < labelTimeW) {
                    labelTotalWidth = labelTimeW;
                }
                if (labelTotalWidth < labelRemW) {
                    labelTotalWidth = labelRemW;
                }
                labelWidth = labelTotalWidth;
                int textLeft = contentLeft + labelWidth + font.measureString(" ");
                font.drawString(g, traveledLabel, contentLeft, yStart, 20);
                font.drawString(g, traveledText, textLeft, yStart, 20);
                int y2 = yStart + lineHeight;
                font.drawString(g, timeLabel, contentLeft, y2, 20);
                font.drawString(g, timeText, textLeft, y2, 20);
                int y3 = y2 + lineHeight;
                font.drawString(g, remainingLabel, contentLeft, y3, 20);
                font.drawString(g, remainingText, textLeft, y3, 20);
            }
        }
        if (gpsLost) {
            if (this.messageIsWarning) {
                this.drawColoredBox(g, this.messageText, null, 16711680, 16777215, 1, false, true);
                return;
            }
            this.drawColoredBox(g, this.messageText, null, 160, 16777215, 1, false, true);
            return;
        }
        this.drawListFrame(g, this.detailScroll, this.detailRowCount);
        this.drawDetailBars(g, this.detailScroll, this.detailRowCount);
    }

    private void drawNavigation(Graphics g) {
        int dist;
        NavItem item;
        int icon = 0;
        boolean draw = false;
        boolean clearMessage = false;
        this.updateMessage();
        this.layoutMetrics();
        this.drawBottomBar(g);
        if (this.navState.isGuiding()) {
            icon = this.navState.getManeuver();
            switch (icon) {
                case 2: 
                case 208: 
                case 308: {
                    draw = true;
                    break;
                }
                default: {
                    clearMessage = true;
                }
            }
        } else if ((this.navState.status == 22 || this.navState.status == 23 || this.navState.status == 9 || this.navState.status == 10) && this.navState.hasPosition()) {
            draw = true;
        }
        if (!draw && !clearMessage) {
            if (this.navState.isPaused()) {
                this.drawPausedNotice(g);
            }
        } else if (draw) {
            dist = this.navState.getHeading();
            int dist2 = (int)this.navState.getDirectDistance();
            this.layoutMapArea(false);
            this.drawDistanceLabel(g, dist2, icon == 2);
            this.drawMapArrow(g, dist);
        } else {
            dist = (int)this.navState.getDistanceToTurn();
            if (dist >= 10 && dist < 300) {
                dist -= 10;
            }
            item = this.navState.getCurrentItem();
            if (item == null) {
                return;
            }
            NavItem next = this.navState.getNextItem();
            this.layoutMapArea(next != null);
            this.drawDistanceLabel(g, dist, icon == 2);
            this.drawMapSymbol(g, icon, item);
            if (next != null) {
                this.drawRouteItem(g, next);
            }
            if (RecordStorage.showHeading) {
                this.drawHeading(g);
            }
            if (this.showExtras) {
                this.drawMapArrow(g, this.navState.getHeading());
            }
        }
        if (!this.drawOffRouteIcon(g)) {
            this.drawSpeedBadge(g);
        }
        this.drawMessage(g);
        this.drawWarningDots(g);
        this.drawCenterBanner(g);
    }

    private void drawRouteList(Graphics g) {
        BitmapText numberFont = null;
        BitmapText nameFont = null;
        BitmapText compactFont = null;
        BitmapText roadFont = null;
        String text = null;
        this.drawTitle(g, StringResources.get(357), 1);
        int headerHeight = this.textWidthOf(1);
        RouteTracker route = this.navState.getRoute();
        if (route == null) {
            this.drawCenterBanner(g);
            return;
        }
        String prefix = StringResources.get(580) + " ";
        int width = this.screenWidth;
        int bodyHeight = this.contentHeight - headerHeight;
        int iconSize;
        int padX;
        int nameHeight;
        BitmapText widthFont;
        String widestStr;
        if (this.compactView) {
            iconSize = 16;
            compactFont = GuiResources.font(3);
            roadFont = GuiResources.font(4);
            padX = 0;
            nameHeight = 0;
            widthFont = compactFont;
            widestStr = "999999";
        } else {
            iconSize = 19;
            numberFont = GuiResources.font(15);
            nameFont = GuiResources.font(14);
            padX = 2;
            nameHeight = nameFont.getHeight() + 3;
            widthFont = numberFont;
            widestStr = "999";
        }
        int numberWidth = widthFont.measureString(widestStr);
        int iconBox = iconSize + 2 * padX;
        int rows = bodyHeight / (iconBox + nameHeight);
        int rowHeight = bodyHeight / rows;
        int nameSpace = rowHeight - iconBox;
        if (this.compactView) {
            iconSize = rowHeight;
        }
        this.listVisibleRows = rows;
        this.rowBounds = new int[rows + 1];
        this.refreshSelection(false);
        int itemTotal = route.count + 1;
        int base = this.listBase;
        int top = this.listTop - base;
        int maxTop = this.listTotal - base;
        int selected = this.listSelected - base;
        int end = itemTotal - base;
        int y = headerHeight;
        int textLeft = numberWidth + iconSize + 4 * padX;
        if (!route.valid) {
            g.setColor(16777215);
            g.fillRect(0, y, width, rowHeight);
            g.setColor(0);
            BitmapText msg = GuiResources.font(14);
            msg.drawString(g, StringResources.get(392), 4, y + 8, 20);
            rows = 0;
        }
        for (int i = 0; i < rows && i + top < end; ++i) {
            int iconY = y + 1;
            int nameY = iconY + iconBox + 1;
            if (this.compactView) {
                --iconY;
            }
            this.rowBounds[i] = y;
            this.rowBounds[i + 1] = y + rowHeight;
            int index = i + top + base;
            int type;
            NavItem item;
            int routeDist;
            int legDist;
            int elapsed;
            int legTime;
            boolean pin;
            String name;
            String roadCode;
            if (index >= route.count) {
                type = 308;
                item = null;
                routeDist = 0;
                legDist = 0;
                elapsed = 0;
                legTime = 0;
                pin = false;
                name = StringResources.get(408);
                roadCode = null;
            } else {
                item = route.items[index];
                type = item.type;
                routeDist = item.routeDistance;
                legDist = item.legDistance;
                elapsed = item.elapsedTime;
                legTime = item.legTime;
                pin = item.marked;
                if (this.compactView) {
                    name = item.getLabel(prefix);
                    roadCode = item.getRoadCode();
                } else {
                    name = item.getFullLabel(true, prefix);
                    roadCode = null;
                }
                if (name == null && (item.type == 53 || item.type == 54) && index > 0) {
                    if (this.compactView) {
                        name = route.items[index - 1].getLabel(prefix);
                        roadCode = route.items[index - 1].getRoadCode();
                    } else {
                        name = route.items[index - 1].getFullLabel(true, prefix);
                    }
                }
                if (name == null) {
                    name = item.streetName != null && item.streetName.length() > 0 ? item.streetName : "";
                }
            }
            switch (this.listContext) {
                case 0: {
                    text = NavigationScreen.formatDistance(legDist);
                    break;
                }
                case 1: {
                    text = DateStamp.formatTime(legTime, false);
                    break;
                }
                case 2: {
                    text = NavigationScreen.formatDistance(route.totalDistance - routeDist);
                    break;
                }
                case 3: {
                    text = DateStamp.formatTime(route.totalTime - (elapsed - legTime), false);
                    break;
                }
                case 4: {
                    text = NavigationScreen.formatDistance(routeDist);
                    break;
                }
                case 5: {
                    text = DateStamp.formatTime(elapsed - legTime, false);
                    break;
                }
                case 6: {
                    text = DateStamp.formatTime(route.endTime - elapsed, true);
                    break;
                }
            }
            boolean selectedRow = i + top == selected;
            g.setColor(selectedRow ? (pin ? 16748688 : 8421616) : (pin ? 16736352 : 16777215));
            g.fillRect(0, y, width, rowHeight + 1);
            g.setColor(128);
            g.fillRect(numberWidth, iconY, iconSize + 2 * padX, iconSize + 2 * padX);
            this.mapRenderer.drawSymbol(g, type, item, numberWidth + padX, iconY + padX, iconSize, iconSize, 0, 16777215, 128, 0, 2);
            g.setColor(0);
            if (this.compactView) {
                int lineHeight = compactFont.getHeight();
                int cursorX = textLeft + 6;
                int cursorY = iconY + rowHeight / 2;
                if (roadCode != null && roadCode.length() > 0) {
                    int bgColor;
                    switch (roadCode.charAt(0)) {
                        case 'A': {
                            bgColor = 12582912;
                            break;
                        }
                        case 'E': {
                            bgColor = 49152;
                            break;
                        }
                        default: {
                            bgColor = 192;
                        }
                    }
                    int roadLabelWidth = roadFont.measureString(roadCode) + 8;
                    int roadLabelHeight = iconSize - 4;
                    g.setColor(bgColor);
                    g.fillRoundRect(cursorX, cursorY - roadLabelHeight / 2, roadLabelWidth, roadLabelHeight, 4, 4);
                    roadFont.drawString(g, roadCode, cursorX + 4, cursorY - lineHeight / 2 + 1, 0);
                    cursorX += roadLabelWidth + 4;
                }
                compactFont.drawString(g, name, cursorX, cursorY - lineHeight / 2 + 1, 0);
                compactFont.drawString(g, text, 2, cursorY - lineHeight / 2 + 1, 0);
            } else {
                nameFont.drawString(g, name, numberWidth, nameY + (nameSpace - nameFont.getHeight()) / 2 - 1, 20);
                numberFont.drawString(g, text, width - GuiResources.scrollBarWidth - 8, iconY + iconBox - 1, 40);
                numberFont.drawString(g, "" + (i + top + 1), 2, iconY + 1, 20);
                if (i + 1 < rows) {
                    g.drawLine(0, y + rowHeight - 1, width - 1, y + rowHeight - 1);
                }
            }
            y += rowHeight;
        }
        this.drawListFrame(g, top, maxTop);
        this.drawDetailBars(g, selected, itemTotal - 1);
        this.drawCenterBanner(g);
    }

    private void drawDetails(Graphics g) {
        int[] lengths = new int[6];
        this.drawTitle(g, StringResources.get(372), 1);
        BitmapText font = GuiResources.font(14);
        int lineH = font.getHeight();
        int y = this.textWidthOf(1) + 2;
        int xl = 4;
        int xt = 8;
        String name = this.navState.destination.getName();
        String desc = this.navState.destination.getDescription();
        String transport = StringResources.get(439 + this.navState.profile);
        String startTime = DateStamp.formatTime(this.navState.getTotalTime(), false) + "h";
        String startPos = NavigationScreen.formatDistance(this.navState.getTotalDistance());
        String totalLength = NavigationScreen.selectWord(this.navState.getAverageSpeed());
        String totalTime = NavigationScreen.selectWord(this.navState.getMaxSpeed());
        String sTotalTime = StringResources.get(402) + ":";
        String sTimeLabel = StringResources.get(403) + ":";
        String sTotalLength = StringResources.get(404) + ":";
        String sLengthLabel = StringResources.get(405) + ":";
        String sTotalMeanSpeed = StringResources.get(406) + ":";
        String sMeanSpeedLabel = StringResources.get(407) + ":";
        lengths[0] = font.measureString(sTotalTime);
        lengths[1] = font.measureString(sTimeLabel);
        lengths[2] = font.measureString(sTotalLength);
        lengths[3] = font.measureString(sLengthLabel);
        lengths[4] = font.measureString(sTotalMeanSpeed);
        lengths[5] = font.measureString(sMeanSpeedLabel);
        for (int i = 1; i < 6; ++i) {
            if (lengths[0] >= lengths[i]) continue;
            lengths[0] = lengths[i];
        }
        int tab = xl + lengths[0] + font.measureString(" ");
        g.setColor(0);
        font.drawString(g, sTotalTime, xl, y, 20);
        y += lineH;
        font.drawString(g, name, xt, y, 20);
        y += lineH;
        font.drawString(g, desc, xt, y, 20);
        y += lineH;
        font.drawString(g, sTimeLabel, xl, y, 20);
        y += lineH;
        font.drawString(g, transport, xt, y, 20);
        y += lineH;
        font.drawString(g, sTotalLength, xl, y, 20);
        font.drawString(g, startTime, tab, y, 20);
        y += lineH;
        font.drawString(g, sLengthLabel, xl, y, 20);
        font.drawString(g, startPos, tab, y, 20);
        y += lineH;
        font.drawString(g, sTotalMeanSpeed, xl, y, 20);
        font.drawString(g, totalLength, tab, y, 20);
        y += lineH;
        font.drawString(g, sMeanSpeedLabel, xl, y, 20);
        font.drawString(g, totalTime, tab, y, 20);
    }

    private void drawMap(Graphics g) {
        this.resetMessage();
        this.layoutMetrics();
        this.layoutMapArea(false);
        this.mapRenderer.reset();
        this.mapRenderer.drawSymbolFromData(g, this.mapIndex, 0, null, this.mapX, this.mapY, this.mapCellWidth, this.mapHeight, this.mapMode, 0);
    }

    private void drawDistanceLabel(Graphics g, int distance, boolean clear) {
        if (distance >= 0) {
            String str = this.navState.status != 9 && this.navState.status != 10 ? NavigationScreen.formatDistanceDetailed(distance) : NavigationScreen.formatKmOrMeters(distance);
            BitmapText font = GuiResources.font(clear ? 7 : 6);
            int measureStr = font.measureString(str);
            int x = (this.screenWidth - measureStr) / 2;
            int y = this.screenHeight - this.bottomBarHeight + this.textTopPad;
            font.drawString(g, str, x, y, 0);
            if (this.navState.profile != 0) {
                String s = "F" + (this.navState.profile + 1);
                g.setColor(16777215);
                BitmapText smallFont = GuiResources.font(10);
                smallFont.drawString(g, s, this.screenWidth - 1, y + 4, 24);
            }
        }
    }

    private void drawBottomBar(Graphics g) {
        g.setColor(this.bannerColor);
        g.fillRect(0, this.screenHeight - this.bottomBarHeight, this.screenWidth, this.bottomBarHeight);
    }

    private void drawCenterBanner(Graphics g) {
        int code = 0;
        String str = null;
        switch (this.navState.status) {
            case 17: {
                code = 276;
                str = StringResources.get(code);
                break;
            }
            case 25: {
                code = 275;
                str = StringResources.get(code);
                break;
            }
            case 26: {
                code = 274;
                str = StringResources.get(code);
                break;
            }
            case 18: {
                code = 209;
                str = StringResources.get(code);
                break;
            }
            case 24: {
                str = StringResources.get(276) + "*";
                break;
            }
            case 13: {
                code = 76;
                str = StringResources.get(code);
                break;
            }
            case 19: {
                code = 77;
                str = StringResources.get(code);
                break;
            }
            case 21: {
                code = 585;
                str = StringResources.get(code);
                break;
            }
            case 20: {
                str = StringResources.get(274) + "*";
                break;
            }
            case 14: {
                str = StringResources.get(76) + " 1";
                break;
            }
            case 15: {
                str = StringResources.get(76) + " 2";
                break;
            }
            case 16: {
                str = StringResources.get(76) + " 3";
            }
        }
        if (str == null) {
            if (this.navState.messageLevel != 0) {
                return;
            }
            if ((this.navState.gpsStatus == 3 || this.navState.gpsStatus == 4) && !this.navState.trackMode) {
                str = this.gpsState.status.getMessage();
            }
        }
        if (str == null) {
            return;
        }
        int width = this.screenWidth;
        int height = this.screenHeight;
        int bannerWidth = 75 * width / 100;
        int bannerHeight = 75 * height / 100;
        if (AppConfig.landscape) {
            bannerWidth = 25 * width / 100;
        }
        if (bannerHeight > bannerWidth / 2) {
            bannerHeight = bannerWidth / 2;
        }
        int xx = (width - bannerWidth) / 2;
        int yy = (height - bannerHeight) / 2;
        int arcMax = bannerWidth / 6;
        int arcWidth = arcMax;
        int arcHeight = arcMax;
        g.setColor(16711680);
        g.fillRoundRect(xx, yy, bannerWidth, bannerHeight, arcWidth, arcHeight);
        g.setColor(0);
        g.drawRoundRect(xx, yy, bannerWidth, bannerHeight, arcWidth, arcHeight);
        BitmapText font = GuiResources.font(10);
        int lineHeight = font.getHeight();
        int numLines = BitmapText.countLines(str, font, bannerWidth);
        int textY = yy + bannerHeight / 2 - numLines * lineHeight / 2;
        int textWidth = xx + bannerWidth / 2;
        g.setColor(16777215);
        BitmapText.wrapText(str, g, font, textWidth, textY, bannerWidth, 0, 0, null, 17, false);
    }

    private boolean drawOffRouteIcon(Graphics g) {
        NavItem item = this.navState.getCurrentItem();
        if (item == null) {
            return false;
        }
        if (!item.showWarning && this.overlayState != 1) {
            return false;
        }
        Image img = GuiResources.warningImage();
        if (img == null) {
            return false;
        }
        int margin = GuiResources.scale(5);
        g.drawImage(img, this.originX + this.screenWidth - margin, this.originY + this.screenHeight - margin - this.bottomBarHeight, 40);
        return true;
    }

    private void drawWarningDots(Graphics g) {
        if (this.navState.messageLevel != 0) {
            return;
        }
        if (this.navState.trackMode) {
            return;
        }
        boolean drawDouble = false;
        int colour = 0;
        switch (this.navState.gpsStatus) {
            case 1: {
                colour = 255;
                break;
            }
            case 2: {
                colour = 16711680;
                break;
            }
            case 5: {
                colour = 16711680;
                drawDouble = true;
                if (this.navState.getManeuver() == 210) {
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
        int size = GuiResources.scale(30);
        int margin = size / 4;
        int y = this.screenHeight - this.bottomBarHeight - size - margin;
        g.setColor(colour);
        g.fillArc(margin, y, size, size, 0, 360);
        if (drawDouble) {
            g.fillArc(margin + size + margin, y, size, size, 0, 360);
        }
    }

    private void drawMapArrow(Graphics g, int dir) {
        this.mapRenderer.drawArrow(g, false, dir, this.mapX + this.mapCellWidth / 2, this.mapY + this.mapHeight / 2, this.mapCellWidth / 2, NavigationScreen.applyAlpha(8421631, this.mapAlpha));
    }

    private void drawMapSymbol(Graphics g, int location, NavItem item) {
        int selectedColor = this.navState.hasWarning() ? 16711680 : 0;
        this.mapRenderer.drawSymbol(g, location, item, this.mapX, this.mapY, this.mapCellWidth, this.mapHeight, this.mapWidth, selectedColor, this.mapColor, this.mapMode, 0);
    }

    private void drawMessage(Graphics g) {
        if (this.messageText != null) {
            if (this.messageIsWarning) {
                this.drawColoredBox(g, this.messageText, this.messageSubText, 16711680, 16777215, this.messageStyle, this.messageWide, false);
                return;
            }
            this.drawBox(g, this.messageText, this.messageSubText, this.messageStyle, this.messageWide);
        }
    }

    private void drawHeading(Graphics g) {
        int yy = 16 + this.headerHeight + 2;
        int angle = this.navState.getCompassHeading();
        this.mapRenderer.drawArrow(g, true, angle, 18, yy, 16, 0);
    }

    private void drawRouteItem(Graphics g, NavItem item) {
        int margin = 1;
        int location = this.navState.iconFor(item);
        BitmapText font = GuiResources.font(6);
        int strH = font.getHeight();
        int bgColour = NavigationScreen.applyAlpha(13684991, this.mapAlpha);
        g.setColor(bgColour);
        g.fillRect(this.boxX - margin, this.boxY - margin, this.boxWidth + 2 * margin, this.boxHeight + 2 * margin);
        g.setColor(this.bannerColor);
        g.drawRect(this.boxX - margin, this.boxY - margin, this.boxWidth + margin, this.boxHeight + margin);
        g.fillRect(this.boxX - margin, this.boxY + this.boxHeight + margin, this.boxWidth + 2 * margin, strH + 3);
        String distance = NavigationScreen.roundToFive(item.getDistance());
        font.drawString(g, distance, this.boxX + this.boxWidth / 2 - font.measureString(distance) / 2, this.boxY + this.boxHeight + 2, 20);
        this.mapRenderer.drawSymbol(g, location, item, this.boxX, this.boxY, this.boxWidth, this.boxHeight, this.boxTextX, 0, bgColour, 0, 1);
    }

    private void drawListFrame(Graphics g, int top, int total) {
        this.topOffset = this.textWidthOf(1);
        this.bodyHeight = this.contentHeight - this.topOffset;
        this.drawMessageLines(g, top, total);
    }

    private boolean drawSpeedBadge(Graphics g) {
        int speed = this.navState.getSpeedLimit();
        boolean fast = this.navState.isSpeeding();
        if (this.overlayState == 2) {
            speed = 120;
            fast = true;
        }
        if (speed <= 0) {
            return false;
        }
        if (RecordStorage.speedDisplay == 1) {
            return false;
        }
        if (RecordStorage.speedDisplay == 0 && !fast) {
            return false;
        }
        BitmapText font = GuiResources.font(10);
        String speedStr = "" + speed;
        int speedWidth = font.measureString(speedStr);
        int speedHeight = font.getHeight();
        int border = GuiResources.scale(10);
        int innerRadius = speedWidth / 2 + border;
        int radius = innerRadius + border + innerRadius / 5;
        int margin = GuiResources.scale(5);
        int badgeX = this.originX + this.screenWidth - radius - margin;
        int badgeY = this.originY + this.screenHeight - radius - margin - this.bottomBarHeight;
        g.setColor(16711680);
        g.fillArc(badgeX - radius, badgeY - radius, 2 * radius, 2 * radius, 0, 360);
        g.setColor(16777215);
        g.fillArc(badgeX - innerRadius, badgeY - innerRadius, 2 * innerRadius, 2 * innerRadius, 0, 360);
        g.setColor(0);
        font.drawString(g, speedStr, badgeX - speedWidth / 2, badgeY - speedHeight / 2, 20);
        return true;
    }

    private void drawPausedNotice(Graphics g) {
        Dialog.drawIcon(g, 80, this.screenWidth / 2, this.contentHeight / 2, 3);
    }

    private boolean stopTracking(boolean simulate) {
        if (!this.tracking) {
            return false;
        }
        this.tracking = false;
        this.trackTimer.cancel();
        this.requestRepaint();
        if (simulate) {
            this.navState.confirmDelay();
        } else {
            this.navState.dismissDelay();
        }
        return true;
    }

    private static String formatDistance(int dist) {
        String s = dist < 1000 ? dist + " m" : (dist < 2000 ? (dist + 50) / 1000 + "." + (dist + 50) % 1000 / 100 + " km" : (dist + 500) / 1000 + " km");
        return s;
    }

    private static String formatShortDistance(int dist) {
        String s = dist < 950 ? "0." + (dist + 50) / 100 + " km" : (dist + 500) / 1000 + " km";
        return s;
    }

    private static String formatKmOrMeters(int meters) {
        String s = meters >= 2000 ? (meters + 500) / 1000 + " km" : meters + " m";
        return s;
    }

    private static String formatDistanceDetailed(int dist) {
        String s = dist < 1000 ? dist + " m" : (dist < 4000 ? (dist + 50) / 1000 + "." + (dist + 50) % 1000 / 100 + " km" : (dist + 500) / 1000 + " km");
        return s;
    }

    private static String roundToFive(int dist) {
        dist = 5 * ((dist + 5) / 5);
        return "" + dist;
    }

    private static String selectWord(int speed) {
        String s = speed < 0 ? "---" : "" + (speed + 500) / 1000 + " kmh";
        return s;
    }

    private void updateMessage() {
        this.resetMessage();
        if (this.hasPendingNotice()) {
            return;
        }
        if (this.showSimulationMessage()) {
            return;
        }
        if (this.navState.status != 1) {
            this.showStatusMessage();
            return;
        }
        if (this.showArrivalMessage()) {
            return;
        }
        if (this.showRoadWarning()) {
            return;
        }
        if (this.showNextRouteMessage()) {
            return;
        }
        this.showStopInfo();
    }

    private NavItem openHelper() {
        if (this.listSelected < 0) {
            return null;
        }
        RouteTracker route = this.navState.getRoute();
        if (route == null) {
            return null;
        }
        if (this.routeStamp != RouteTracker.version) {
            return null;
        }
        if (this.listSelected >= route.count) {
            return null;
        }
        return route.items[this.listSelected];
    }

    private void showStopInfo() {
        if (RecordStorage.infoMode != 1 || this.navState.trackMode) {
            return;
        }
        RouteTracker route = this.navState.getRoute();
        if (route == null || !route.valid) {
            return;
        }
        int dist = (int)route.remainingDistance;
        int time = route.arrivalTime;
        if (time < 0) {
            return;
        }
        String timeStr = DateStamp.formatTime(time, true);
        String distStr = dist >= 100 ? NavigationScreen.formatShortDistance(dist) : "";
        this.messageText = timeStr;
        this.messageSubText = distStr;
        this.messageStyle = 2;
    }

    private boolean showArrivalMessage() {
        if (this.navState.isArrived() || this.navState.status == 9 || this.navState.status == 10) {
            this.messageText = this.navState.destination.getArrivalText();
            this.messageStyle = 2;
            this.messageWide = true;
            return true;
        }
        return false;
    }

    private void showStatusMessage() {
        switch (this.navState.status) {
            case 5: 
            case 7: {
                this.messageText = StringResources.get(351);
                break;
            }
            case 2: 
            case 3: 
            case 4: 
            case 6: 
            case 8: {
                this.messageText = StringResources.get(350);
                break;
            }
            case 22: {
                this.messageText = StringResources.get(78);
                this.messageIsWarning = true;
                break;
            }
            case 23: {
                this.messageText = StringResources.get(307);
                this.messageIsWarning = true;
                break;
            }
            case 11: {
                this.messageText = StringResources.get(578);
                break;
            }
            case 9: 
            case 10: {
                this.showArrivalMessage();
            }
        }
    }

    private boolean showNextRouteMessage() {
        NavItem next = this.navState.getUpcomingItem();
        if (next == null) {
            return false;
        }
        String text = next.getInstruction(this.navState.indexOf(next), "");
        if (text == null) {
            return false;
        }
        this.messageText = text;
        this.messageStyle = 2;
        return true;
    }

    private boolean showSimulationMessage() {
        if (this.pendingTimer == null) {
            return false;
        }
        this.messageText = StringResources.get(336) + "  " + this.navState.zoom + " %";
        this.messageStyle = 2;
        return true;
    }

    private boolean showRoadWarning() {
        String text = null;
        if (!this.navState.hasWarning()) {
            return false;
        }
        NavItem item = this.navState.getCurrentItem();
        if (item == null || item.hazardLevel <= 0) {
            return false;
        }
        if (item.firstWarning) {
            text = StringResources.get(74);
        } else if (item.secondWarning) {
            text = StringResources.get(75);
        }
        if (text == null) {
            return false;
        }
        this.messageText = text;
        this.messageIsWarning = true;
        this.messageStyle = 2;
        return true;
    }

    private boolean hasPendingNotice() {
        if (this.noticeTimer == null) {
            return false;
        }
        this.messageText = StringResources.get(352) + " " + RecordStorage.volume + " %";
        this.messageStyle = 2;
        return true;
    }

    private void buildMainMenu() {
        this.actionMenu = new ItemList(60, this);
        this.actionMenu.dispatchCommand(new MenuItem(612));
        this.actionMenu.dispatchCommand(new MenuItem(64));
        this.actionMenu.dispatchCommand(new MenuItem(68));
        this.actionMenu.dispatchCommand(new MenuItem(243));
        this.actionMenu.dispatchCommand(new MenuItem(250));
        this.actionMenu.dispatchCommand(new MenuItem(251, 1024));
    }

    private void buildRouteMenu() {
        this.mainMenu = new ItemList(65, this);
        this.mainMenu.dispatchCommand(new MenuItem(66));
        this.mainMenu.dispatchCommand(new MenuItem(60, 64));
        this.mainMenu.dispatchCommand(new MenuItem(67));
        this.mainMenu.dispatchCommand(new MenuItem(49));
        this.mainMenu.dispatchCommand(new MenuItem(79));
        this.mainMenu.dispatchCommand(new MenuItem(52));
        this.mainMenu.dispatchCommand(new MenuItem(1));
    }

    private void buildSettingsMenu() {
        this.settingsMenu = new ItemList(60, this);
        this.settingsMenu.dispatchCommand(new MenuItem(64));
        this.settingsMenu.dispatchCommand(new MenuItem(68));
        this.settingsMenu.dispatchCommand(new MenuItem(243));
        this.settingsMenu.dispatchCommand(new MenuItem(250));
        this.settingsMenu.dispatchCommand(new MenuItem(251, 1024));
        this.settingsMenu.dispatchCommand(new MenuItem(1));
    }

    private void buildRightMenu() {
        this.rightMenu = new ItemList(252, this);
        this.rightMenu.dispatchCommand(new MenuItem(253));
        ItemList sortMenu = new ItemList(254);
        sortMenu.dispatchCommand(new MenuItem(395, 32770));
        sortMenu.dispatchCommand(new MenuItem(396, 32802));
        sortMenu.dispatchCommand(new MenuItem(397, 32770));
        sortMenu.dispatchCommand(new MenuItem(398, 32802));
        sortMenu.dispatchCommand(new MenuItem(399, 32770));
        sortMenu.dispatchCommand(new MenuItem(400, 32802));
        sortMenu.dispatchCommand(new MenuItem(401, 32818));
        sortMenu.dispatchCommand(new MenuItem(277, 32770));
        sortMenu.dispatchCommand(new MenuItem(278, 32770));
        this.rightMenu.dispatchCommand(new MenuItem(sortMenu));
    }

    private void moveSelection(int delta) {
        if (this.noticeTimer != null) {
            this.adjustVolume(-delta);
            return;
        }
        switch (this.viewIndex) {
            case 0: {
                if (!this.navState.trackMode) {
                    RecordStorage.infoMode += delta;
                    if (RecordStorage.infoMode > 1) {
                        RecordStorage.infoMode = 0;
                    }
                    if (RecordStorage.infoMode < 0) {
                        RecordStorage.infoMode = 1;
                    }
                    RecordStorage.save();
                    break;
                }
                if (this.navState.isZoomable()) {
                    this.adjustZoom(delta);
                }
                break;
            }
            case 1: {
                this.scrollList(delta);
                break;
            }
            case 2: {
                this.detailScroll += delta;
                if (this.detailScroll < 0) {
                    this.detailScroll = this.detailRowCount;
                }
                if (this.detailScroll <= this.detailRowCount) break;
                this.detailScroll = 0;
                break;
            }
            case 3: {
                this.moveMapSelection(delta);
                break;
            }
            case 4: {
                this.rowScroll += delta;
                if (this.rowScroll < 0) {
                    this.rowScroll = this.rowLimit;
                }
                if (this.rowScroll <= this.rowLimit) break;
                this.rowScroll = 0;
            }
        }
        this.requestRepaint();
    }

    private void moveTab(int dir) {
        if (this.noticeTimer != null) {
            this.adjustVolume(dir);
            return;
        }
        if (dir > 0) {
            switch (++this.viewIndex) {
                case 3: {
                    if (RecordStorage.signViewEnabled) break;
                    ++this.viewIndex;
                }
                case 4: {
                    if (this.navState.trackMode || RecordStorage.signViewEnabled) break;
                    ++this.viewIndex;
                }
                case 5: {
                    if (!this.navState.trackMode) break;
                    ++this.viewIndex;
                    this.viewIndex = 0;
                    break;
                }
                case 6: {
                    this.viewIndex = 0;
                }
            }
        } else {
            switch (--this.viewIndex) {
                case -1: {
                    this.viewIndex = 5;
                }
                case 5: {
                    if (!this.navState.trackMode) {
                        this.updateFlags();
                        this.requestRepaint();
                        return;
                    }
                    --this.viewIndex;
                }
                case 4: {
                    if (this.navState.trackMode || RecordStorage.signViewEnabled) {
                        this.updateFlags();
                        this.requestRepaint();
                        return;
                    }
                    --this.viewIndex;
                    break;
                }
                case 3: {
                    break;
                }
                default: {
                    this.updateFlags();
                    this.requestRepaint();
                    return;
                }
            }
            if (!RecordStorage.signViewEnabled) {
                --this.viewIndex;
            }
        }
        this.updateFlags();
        this.requestRepaint();
    }

    private void toggleFlag() {
        NavItem helperItem = this.openHelper();
        if (helperItem == null) {
            return;
        }
        helperItem.marked = !helperItem.marked;
        this.requestRepaint();
    }

    private void moveMapSelection(int dir) {
        this.mapIndex += dir;
        if (this.mapIndex < 0) {
            this.mapIndex = this.mapRenderer.symbolCount - 1;
        }
        if (this.mapIndex >= this.mapRenderer.symbolCount) {
            this.mapIndex = 0;
        }
    }

    private void updateFlags() {
        if (this.navState.trackMode) {
            this.leftSoftKey = 25;
            this.rightSoftKey = 0;
        } else {
            this.leftSoftKey = 0;
            this.rightSoftKey = 0;
            if (this.viewIndex != 0) {
                this.leftSoftKey = 25;
            }
            if (this.viewIndex == 0 && this.navState.hasDetails()) {
                this.rightSoftKey = 18;
            }
        }
        if (this.viewIndex == 1) {
            this.rightSoftKey = 11;
        }
        this.pagedView = this.viewIndex != 0 || this.navState.trackMode;
    }

    @Override
    protected final void onScrollKey(int code, boolean up) {
        this.navState.resetIdle();
        if (this.stopTracking(true)) {
            return;
        }
        if (code <= 0) {
            switch (this.gameActionOf(code)) {
                case 1: {
                    this.moveSelection(-1);
                    break;
                }
                case 2: {
                    this.moveTab(-1);
                    break;
                }
                case 5: {
                    this.moveTab(1);
                    break;
                }
                case 6: {
                    this.moveSelection(1);
                }
            }
        }
        if (up) {
            return;
        }
        if (this.consumeKey(code)) {
            return;
        }
        switch (code) {
            case 35: {
                if (this.viewIndex == 1) {
                    if (++this.listContext > 6) {
                        this.listContext = 0;
                    }
                    this.requestRepaint();
                    break;
                }
                this.startNoticeTimer();
                this.navState.repeatInstruction(false);
                break;
            }
            case 42: {
                if (this.viewIndex == 1) {
                    this.compactView = !this.compactView;
                    this.requestRepaint();
                    break;
                }
                this.showExtras = !this.showExtras;
                this.requestRepaint();
                break;
            }
            case 48: {
                this.runCommand(67);
                break;
            }
            case 57: {
                this.navState.nextDisplayMode();
                break;
            }
            case 49: {
                this.setRouteOption(0);
                break;
            }
            case 50: {
                this.setRouteOption(1);
                break;
            }
            case 51: {
                this.setRouteOption(2);
                break;
            }
            case 52: {
                this.setRouteOption(3);
                break;
            }
            case 53: {
                this.setRouteOption(4);
                break;
            }
            case 54: {
                this.setRouteOption(5);
                break;
            }
            case 55: {
                this.runCommand(49);
                break;
            }
            case 56: {
                if (AppController.isBusy()) break;
                switch (this.viewIndex) {
                    case 0: {
                        this.runCommand(79);
                        break;
                    }
                    case 1: {
                        this.runCommand(52);
                    }
                }
                break;
            }
            default: {
                if (code != AppConfig.selectKey || this.viewIndex != 1) break;
                this.toggleFlag();
            }
        }
    }

    @Override
    protected final void onPause() {
        if (!this.navState.trackMode) {
            this.navState.repeatInstruction(true);
        }
    }

    @Override
    protected final void onCancel() {
        this.gpsState.stop();
        this.navState.setActive(false);
        this.navState.resetIdle();
        this.updateRefreshRate(true, false);
    }

    private void setRouteOption(int option) {
        if (this.navState.trackMode) {
            return;
        }
        this.navState.setOption(option);
        this.requestRepaint();
    }

    public final void showMainMenu() {
        this.updateMenuState(this.actionMenu, false);
        this.actionMenu.show();
    }

    public final void openRouteMenu() {
        this.updateMenuState(this.settingsMenu, true);
        this.settingsMenu.popup();
    }

    private void updateMenuState(ItemList menu, boolean showSide) {
        boolean compactExists = this.navState.hasRoute();
        menu.setItemEnabled(612, compactExists);
        menu.setItemEnabled(64, compactExists);
        menu.setItemEnabled(68, compactExists);
        menu.setItemEnabled(243, compactExists);
        menu.setItemEnabled(250, compactExists);
        menu.setItemEnabled(251, compactExists);
        if (!showSide) {
            menu.setItemEnabled(243, false);
            menu.setItemEnabled(251, false);
        } else {
            menu.setItemEnabled(612, false);
        }
    }

    private void refreshRightMenu() {
        this.rightMenu.setItemChecked(395 + this.listContext, true);
        this.rightMenu.setItemChecked(this.compactView ? 277 : 278, true);
        this.rightMenu.popup();
    }

    private void startNoticeTimer() {
        this.noticeTimer = ScheduledTask.startOnce(this, 5000);
        this.requestRepaint();
    }

    private void switchView(int viewIndex) {
        boolean stopSound = false;
        if (viewIndex == -2) {
            stopSound = true;
            viewIndex = 0;
        }
        if (viewIndex >= 0) {
            this.viewIndex = viewIndex;
            this.updateFlags();
            AppController.show(this);
        }
        if (stopSound) {
            if (RecordStorage.soundEnabled) {
                SoundManager.getInstance().stop();
            }
            this.navState.stopGuidance();
            this.requestRepaint();
        } else {
            this.navState.refresh();
            this.requestRepaint();
        }
        this.detailScroll = 0;
        this.detailRowCount = 0;
        this.rowScroll = 0;
        this.rowLimit = 0;
        if (viewIndex == -1) {
            if (this.viewIndex == 1) {
                NavItem item = this.openHelper();
                if (item == null) {
                    return;
                }
                GeoPoint p = new GeoPoint(item.latitude, item.longitude);
                AppController.showOnMap(p, -1);
                return;
            }
            AppController.showMap();
        }
    }

    private void refreshSelection(boolean moveTop) {
        if (this.listVisibleRows <= 0) {
            return;
        }
        RouteTracker tracker = this.navState.getRoute();
        if (tracker == null) {
            return;
        }
        int top = this.listTop;
        int sel = this.listSelected;
        // A different route was loaded since the list was last laid out.
        if (this.routeStamp != RouteTracker.version) {
            top = 0;
            sel = 0;
            this.listBase = 0;
            this.routeStamp = RouteTracker.version;
        }
        if (tracker.currentIndex >= 0) {
            this.listBase = tracker.currentIndex;
        }
        if (this.navState.trackMode) {
            this.listBase = 0;
        }
        int base = this.listBase;
        int nItem = tracker.count + 1;
        int nVisible = this.listVisibleRows;
        int nMax = nItem - nVisible;
        if (nMax < 0) {
            nMax = 0;
        }
        if (sel >= 0) {
            if (sel > nItem - 1) {
                sel = nItem - 1;
            }
            if (sel < base) {
                sel = base;
            }
            if (moveTop) {
                if (sel < top) {
                    top = sel;
                }
                if (sel > top + nVisible - 1) {
                    top = sel - nVisible + 1;
                }
            }
        }
        if (top >= nMax) {
            top = nMax;
        }
        if (top < base) {
            top = base;
        }
        this.listTop = top;
        this.listTotal = nMax;
        this.listSelected = sel;
    }

    private void updateRefreshRate(boolean updateBacklight, boolean repeatedEnter) {
        int priority;
        int duration = 0;
        if (!this.isShowing() && updateBacklight || this.viewIndex != 0) {
            priority = 4;
            this.refreshDelay = 4000;
        } else if (!this.tracking && this.navState.getManeuver() != 2 && !this.navState.isArrived() && !this.navState.trackMode) {
            boolean changedDirectionCompass = this.navState.isMoving();
            boolean changedSpeed = this.navState.getScale() != 500;
            int standardCompassRate;
            if (RecordStorage.refreshMode == 1) {
                standardCompassRate = 10000;
            } else {
                standardCompassRate = 120000;
                changedSpeed |= this.navState.getManeuver() != 210;
            }
            if (AppConfig.closeRangeRefresh && this.navState.getDistanceToTurn() < 4500L) {
                changedSpeed = true;
            }
            if (changedSpeed) {
                priority = !changedDirectionCompass && !repeatedEnter ? 4 : 1;
                duration = standardCompassRate;
                this.refreshDelay = standardCompassRate;
            } else {
                priority = 4;
                duration = 5000;
                this.refreshDelay = 4000;
            }
        } else {
            priority = 3;
            this.refreshDelay = 4000;
        }
        if (priority != 0 && updateBacklight) {
            BacklightController.requestLevel(priority, duration);
        }
    }
}
