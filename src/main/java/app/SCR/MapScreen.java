/*
 * Shows a tile map through MapView with overlays drawn on top: route, point sets, GPS fix, scale
 * bar, labels, a touch toolbar and a zoom edit pad. Keys, touches and menu items are turned into
 * cursor moves, map pans, zoom changes and address lookups. The cursor lives in screen pixels in
 * cursorX/cursorY. moveViewTo either moves the cursor or asks mapView to pan, and mapView reports
 * back through onLoadState, setProgressStatus and onRequestEnd. onTick drives the timers for
 * status expiry, dwell actions, edit-pad auto-close, blinking, label timeout and GPS follow. Touch
 * hit tests read geometry that paintToolbar and paintEditPad store, so they follow the most recent
 * paint.
 */
package app.SCR;

import app.AppUtil;
import app.CMidlet;
import app.DeviceInfo;
import app.GuiResources;
import app.Painter;
import app.Storage;
import app.ScreenRouter;
import app.StringResources;
import app.ADR.AddressSearch;
import app.ADR.PlaceRecord;
import app.GPS.GpsFix2;
import app.GPS.TrackingController;
import app.IO.HttpTransfer;
import app.KRT.MapEntity;
import app.KRT.MapView;
import app.NAV.Navigator;
import app.NAV.SymbolRenderer;
import app.UI.BacklightController;
import app.UI.BitmapFont;
import app.UI.DialogListener;
import app.UI.Dialog;
import app.UI.ItemList;
import app.UI.MenuItem;
import app.UI.UiScreen;
import math.GeoPoint;
import math.IntPoint;

import javax.microedition.lcdui.DisplayExt;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends UiScreen implements DialogListener {
  /**
   * Screen mode set by setMapMode; handleModeBack uses it to pick the back target, and modes other
   * than 0 hide the "A" toolbar button until routeDone is set.
   */
  private int mode;
  /**
   * Set together with selectedPoint only by setAddress, which copies the record's location into
   * selectedPoint for drawing and hit tests.
   */
  private PlaceRecord selectedItem;
  private GeoPoint selectedPoint;
  private boolean keepNearby;
  /**
   * Set by onLoadState and cleared by onRequestEnd; while set, the compass image is painted and
   * checkGpsTarget makes no follow moves.
   */
  private boolean messageShown;
  /**
   * Set while a load runs or after one fails; checkGpsTarget does nothing until resetTimer or
   * updateGpsPending clears it.
   */
  private boolean dirty2;
  private TrackingController gpsTracker;
  /**
   * Set when a load starts so onKeyAction drops key repeats until the next fresh press.
   */
  private boolean suppressKeys;
  /**
   * Set by setMapMode when the navigator reports a pending download; it drives the end-point
   * label, the remaining-distance box and the navigator's draw mode.
   */
  private boolean schematicOn;
  private String schematicText;
  private GeoPoint schematicPoint;
  /**
   * Chosen in the constructor from the device model; when set, the cursor is a display sprite
   * moved with DisplayExt instead of an image drawn on each paint.
   */
  boolean spriteMode;
  /**
   * While above zero, paintContent only redraws the cursor; requestRepaint sets it back to zero so
   * the next paint is a full one.
   */
  private int paintCounter;
  /**
   * Set by pollGps so the blink repaint skips the map layers and redraws only the selected dot and
   * cursor; paintContent clears it afterwards.
   */
  private boolean skipPaint;
  /**
   * Time setStatus stored; onTick clears statusText more than 5000 ms later.
   */
  private int statusTime;
  /**
   * A deferred repaint is due at repaintAt; scheduleRepaint keeps the earliest due time and
   * finishRepaint fires it from onTick.
   */
  private boolean repaintPending;
  private int repaintAt;
  /**
   * Time of the last paint, the base that scheduleRepaint adds its delay to.
   */
  private int lastPaint;
  /**
   * Error or retry dialog from onRequestEnd or showNoRoute; onDialogResult acts only on this
   * dialog or activeDialog.
   */
  private Dialog confirmDialog;
  private boolean cursorEnabled;
  /**
   * Progress or lookup title shown in the top text line; it takes priority over errorText and the
   * other labels in paintContent.
   */
  private String titleText;
  private AddressSearch addressBook;
  /**
   * anchorX/anchorY hold the cursor position saved before a map request; clearAnchor recentres the
   * cursor only if it is still at this spot when the request ends.
   */
  private int anchorX;
  private int anchorY;
  /**
   * Height of the top text line drawn in the last paint; the status box, toolbar and scale bar are
   * placed below it, and a nonzero value stops the name and route-list boxes.
   */
  private int textHeight;
  private boolean anchored;
  /**
   * Timed label state: searchActive, searchText and searchResult are changed under searchLock,
   * which showText creates on first use.
   */
  private boolean searchActive;
  private String searchText;
  private int searchDeadline;
  private PlaceRecord searchResult;
  private Object searchLock;
  private String statusText;
  /**
   * When set, showText gives labels a 3000 ms lifetime instead of 5000 ms.
   */
  private boolean hasRouteSearch;
  /**
   * Dwell time after the cursor stops before checkKeyHold runs handleMapAction(false); any key
   * press pushes keyHoldDeadline out by this much again.
   */
  private int dwellMs;
  private int keyHoldDeadline;
  /**
   * Enables the blink cycle in pollGps; updateFollowFlags sets it only with a selection, outside
   * the point-search case and not on low-resolution devices.
   */
  private boolean canFollow;
  /**
   * Follow the current GPS fix; gpsFollowAlt instead follows the predicted fix, and the two
   * setters keep at most one of them on.
   */
  private boolean gpsFollow;
  /**
   * touchMode is the control code under the finger at press time; touchHit is the control
   * currently highlighted, cleared when a drag leaves the pressed control.
   */
  private int touchMode;
  private int touchHit;
  /**
   * Zoom edit pad state: editValue is the zoom level being chosen and editDeadline the time when
   * onTick applies it and closes the pad, with zero meaning no timeout.
   */
  private boolean editMode;
  private int editValue;
  private int editDeadline;
  /**
   * Set while the schematic mode is active; the next zoom or edit action is consumed by
   * handlePendingReset to move to the route end point instead.
   */
  private boolean pendingReset;
  /**
   * Recomputed after each successful load; gates the map-type menu and the "M" and "L" toolbar
   * buttons.
   */
  private boolean adrAvailable;
  private ItemList menuHelp;
  private ItemList commandMenu;
  private ItemList editMenu;
  /**
   * When true, the step actions zoom in and out; otherwise they move through the map view's
   * history.
   */
  private boolean zoomStepping;
  private boolean routeDone;
  /**
   * Successful loads since the last setMapMode; after the fourth, the schematic mode is turned
   * off.
   */
  private int pressCount;
  /**
   * Direction and time of the last cursor nudge, used by nudgeView to tell a held direction from a
   * new press.
   */
  private int lastDragX;
  private int lastDragY;
  private int dragStep;
  private int lastDragTime;
  /**
   * Finger y on the zoom slider during a drag; paintEditPad draws the knob there, clamped to the
   * track.
   */
  private int dragSlideY;
  private boolean hadMove;
  // Cursor step multipliers, growing while the same direction key is repeated.
  private static final int[] cursorSteps = new int[] { 1, 1, 2, 3, 4, 5 };
  /**
   * Map point under the cursor when the fire key started an address lookup; used as the fallback
   * location when the result has none.
   */
  private IntPoint routeStart;
  private boolean wasNavigating;
  private boolean gpsFollowAlt;
  /**
   * gpsPending is true while either follow mode is on; gpsRequest asks for one immediate move,
   * which may also change zoom, when following starts.
   */
  private boolean gpsPending;
  private boolean gpsRequest;
  private int gpsStartTime;
  private int gpsLastTime;
  /**
   * Cursor position in screen pixels; cursorWorldX/cursorWorldY convert it to map coordinates
   * through mapView.
   */
  private int cursorX;
  private int cursorY;
  /**
   * Edit pad geometry stored by paintEditPad and read by hitTestControls and onPointerDrag.
   */
  private int editUpY;
  private int editDownY;
  private int editBtnH;
  private int editLeft;
  private int editWidth;
  private int editBarTop;
  private int editBarLen;
  /**
   * Toolbar buttons from the last paint: hitCodes[i] is the control code and hitX[i] the left edge
   * of button i, with hitCount entries in use.
   */
  private int[] hitCodes;
  private int[] hitX;
  private int hitCount;
  private int toolbarY;
  private int toolbarW;
  private int toolbarH;
  /**
   * Set when following starts and by requestGpsRefresh; plain follow moves only while it is set,
   * and a move with a usable fix clears it.
   */
  private boolean gpsPulse;
  /**
   * True after driving faster than the threshold for a while in follow mode; minZoom then returns
   * 3.
   */
  private boolean gpsAtTop;
  /**
   * Kept set while a direction key is held so nudgeView keeps accelerating; onHoldKey clears it.
   */
  private boolean dragActive;
  private PlaceRecord pendingItem;
  private Navigator navigator;
  private Dialog pendingDialog;
  private int editRepeatMs;
  /**
   * Progress dialog created by onLoadState when returnPending is set; onRequestEnd closes it.
   */
  private Dialog activeDialog;
  private boolean returnPending;
  private String errorText;
  /**
   * When nonzero, lookups report errors in the top line instead of a dialog, the result is handed
   * to pickAddress, and the value becomes the title id of the result menu.
   */
  public int altMode;
  /**
   * Alternates between 0 and 1 in pollGps to switch the selected dot between its two colours.
   */
  private int blinkPhase;
  private int tickCounter;
  boolean gpsWaiting;
  private boolean readOnly;
  private boolean showTimeLabel;

  /**
   * Point sets to draw and hit-test; when both are set, showLeftPoints wins.
   */
  public boolean showRightPoints;
  public boolean showLeftPoints;
  public MapView mapView;

  public MapScreen() {
    this.showTimeLabel = false;
    this.dwellMs = 400;
    this.zoomStepping = true;
    this.hadMove = false;
    // One slot for each of the seven toolbar labels in paintToolbar.
    this.hitCodes = new int[7];
    this.hitX = new int[7];
    this.editRepeatMs = 1000;
    this.cursorEnabled = true;
    this.dragStep = 0;
    this.hasRouteSearch = false;
    this.gpsWaiting = false;

    SymbolRenderer.getInstance();

    buildMenu();

    this.gpsTracker = TrackingController.getInstance();
    this.navigator = Navigator.getInstance();
    this.mapView = MapView.getInstance();
    // Registers this screen as the map view's listener, so it receives the load callbacks below.
    this.mapView.setListener(this);
    this.addressBook = AddressSearch.getInstance();

    // mapView must already be assigned here: updateMenuState reads it outside edit mode.
    refreshLabel();
    saveAnchor();
    updateMenuState();
    this.lastPaint = AppUtil.currentTimeMillisInt();
    this.hidden = true;
    this.secondaryFlag = true;
    this.interactive = true;
    this.acceptKeys = false;
    this.layoutMode = 3;
    // Sprite mode is tied to one device model value from DeviceInfo.
    this.spriteMode = DeviceInfo.deviceModel == 901;
    Image palette;
    // The palette image becomes the sprite with its hotspot at the image centre, the same anchor
    // paintSoftKeysCompact uses when it draws the image itself.
    if (this.spriteMode && (palette = GuiResources.getPaletteImage()) != null) {
      DisplayExt.setSpriteImage(palette, palette.getWidth() / 2, palette.getHeight() / 2);
    }
  }

  /**
   * Closes the pad without applying editValue, unlike cancelEdit; it returns true whenever the pad
   * was open, even if handlePendingReset consumed the close.
   */
  private boolean closeEditIfOpen() {
    if (!this.editMode) {
      return false;
    }
    setEditOpen(false);
    return true;
  }

  /**
   * Keeps the cursor from covering the selected point's marker. If the cursor is within
   * GuiResources.scale pixels of the point on both axes, it is pushed down by twice that. With
   * scale 10, point (120,160) and cursor (115,158), cursorY becomes 178.
   */
  private void updateCursorTarget() {
    if (this.selectedPoint == null || !this.mapView.isTileValid()) {
      return;
    }
    if (!this.hadMove) {
      return;
    }
    boolean wgs84 = this.mapView.isSpecial();
    int tx = this.mapView.toScreenX(this.selectedPoint.getXOrStored(wgs84));
    int ty = this.mapView.toScreenY(this.selectedPoint.getYOrStored(wgs84));
    if (Math.abs(tx - this.cursorX) < GuiResources.scale && Math.abs(ty - this.cursorY) < GuiResources.scale) {
      this.cursorY += 2 * GuiResources.scale;
    }
  }

  /**
   * Follow helper that returns true when it issued a map request. A point inside the edge margins
   * with an unchanged zoom needs no request. An in-range point is reached by an offset pan with dy
   * negated; a zoom change or a point more than a screen beyond the edges needs a full scaled
   * request. On a 240 px wide screen, screenX 500 is past 480, so requestScaled is used.
   */
  private boolean panOrZoomAt(int worldX, int worldY, int minZoom, boolean GPS_request) {
    int scale = 0;
    int screenX = this.mapView.toScreenX(worldX);
    int screenY = this.mapView.toScreenY(worldY);
    int dx = edgeDirX(screenX);
    int dy = edgeDirY(screenY);
    int newZoom = this.mapView.getZoomLevel();
    // When starting to follow, the zoom jumps to the view's limit unless the view is already at
    // its minimum zoom.
    if (GPS_request && !this.mapView.isAtMinZoom()) {
      newZoom = this.mapView.getZoomLimit();
    }
    if (newZoom < minZoom) {
      newZoom = minZoom;
    }
    boolean zoomChanged = newZoom != this.mapView.getZoomLevel();
    if (dx == 0 && dy == 0 && !zoomChanged) {
      return false;
    }
    boolean isFailEvent = isOffScreen(screenX, screenY);
    if (!zoomChanged && !isFailEvent) {
      this.mapView.requestOffset(worldX, worldY, dx, -dy);
    } else {
      this.mapView.requestScaled(worldX, worldY, newZoom);
    }
    return true;
  }

  /**
   * Moves the view so the point can be seen. If hardSet is given and the point is already near the
   * centre, only the cursor is recentred. A point in or beyond the edge margin, or a change of
   * type or zoom, or hardSet, starts a new request with the anchor saved. Otherwise the point is
   * already well inside the view, so the cursor jumps onto it without loading.
   */
  private void centerOnPoint(int worldX, int worldY, int newZoom, int tileFlags, boolean hardSet) {
    int screenX = this.mapView.toScreenX(worldX);
    int screenY = this.mapView.toScreenY(worldY);
    if (hardSet && isCentered(worldX, worldY)) {
      refreshLabel();
      requestRepaint();
      return;
    }
    if (isOnScreen(screenX, screenY) || this.mapView.getType() != tileFlags
      || this.mapView.getZoomLevel() != newZoom || hardSet) {
      saveAnchor();
      this.mapView.requestWithMode(worldX, worldY, newZoom, tileFlags, 2);
    } else {
      this.cursorX = screenX;
      this.cursorY = screenY;
      updateCursorTarget();
      this.returnPending = false;
      requestRepaint();
    }
  }

  /**
   * Always true when the isWindowsPc device flag is clear. With it set, only at zoom level 0 or
   * below and when isRouteUnlinked holds.
   */
  private boolean canEditRoute() {
    if (!DeviceInfo.isWindowsPc) {
      return true;
    }
    if (this.mapView.getZoomLevel() > 0) {
      return false;
    }
    return isRouteUnlinked();
  }

  private void markDirty() {
    this.dirty2 = true;
  }

  /**
   * Soft-key commands. Their codes are the backAction and leftActionId values set by
   * updateMenuState, so the two must stay in step.
   */
  protected final void onCommand(int key) {
    switch (key) {
      default:
        break;
      // Back closes the edit pad first and only otherwise follows the mode.
      case 3:
        if (this.editMode) {
          closeEditIfOpen();
          break;
        }
        handleModeBack();
        break;
      case 19:
        showPendingDialog();
        break;
      // Cancels the pending load, then goes back or reshows this screen.
      case 21:
      case 5:
        checkHold();
        break;
      // Applies the edit value as a new zoom level and closes the pad.
      case 6:
        cancelEdit();
        break;
      case 24:
        showNoRoute();
        break;
      case 29:
        showEditMenu();
        break;
      case 11:
        dismissSubmenu();
    }
  }

  /**
   * Only a visible label that came from a record with a phone number gets the dialog;
   * onDialogResult shows the contact when the dialog returns code 19.
   */
  private void showPendingDialog() {
    if (!this.searchActive) {
      return;
    }
    this.pendingItem = this.searchResult;
    if ((this.pendingItem == null) || (!AppUtil.isNotEmpty(this.pendingItem.phone))) {
      return;
    }
    this.pendingDialog = Dialog.createFromString(this.pendingItem.formatMinimal(),
      StringResources.getString(510), 8388619, this);
  }

  /**
   * True when the map point under the cursor is not near the screen centre; it enables the
   * recentre item 886 in the submenu.
   */
  private boolean isCursorOffSpot() {
    if (!isCentered(cursorWorldX(), cursorWorldY())) {
      return true;
    }
    return false;
  }

  /**
   * True when the view has tiles, none of them targeted, and the overlay enabled; it gates the
   * overlay query item 1839.
   */
  private boolean isRouteUnlinked() {
    if (this.mapView.getTileCount() == 0) {
      return false;
    }
    if (this.mapView.targetTile == null && this.mapView.enabled) {
      return true;
    }
    return false;
  }

  /**
   * Cancels any running load, then goes back when a return is pending, otherwise brings this
   * screen to the front.
   */
  private void checkHold() {
    this.mapView.cancelRequest();
    if (this.returnPending) {
      handleModeBack();
      return;
    }
    ScreenRouter.showScreen(this);
  }

  /**
   * Puts the cursor at the raw screen centre.
   */
  private void refreshLabel() {
    this.cursorX = DeviceInfo.screenWidthRaw / 2;
    this.cursorY = DeviceInfo.screenHeightRaw / 2;
    updateCursorTarget();
  }

  /**
   * Requests the map again centred on the cursor at the current zoom and type; forceMove makes it
   * recentre even when the point is already on screen.
   */
  private void updateCaptionIme() {
    routeToPoint(cursorPoint(), this.mapView.getZoomLevel(), this.mapView.getType(), true);
  }

  private void applyImeMode() {
    this.selectedItem = null;
    this.selectedPoint = null;
  }

  /**
   * Menu dispatch. Ids 280 to 285 select map types, 614 and 615 step the edit value, and 710 to
   * 712 pick a follow mode. Ids the switch does not name go to moveCursor, which handles the
   * overlay picks from showPipeMenu.
   */
  public final void handleEvent(MenuItem item) {
    switch (item.type) {
      case 1:
        ScreenRouter.dismissCurrent();
        return;
      case 29:
        showEditMenu();
        return;
      case 53:
        showSearch();
        return;
      case 55:
        showRouteMenu();
        return;
      case 101:
        // Outside mode 0 the item works only after routeDone; otherwise the break leaves the
        // switch and nothing happens.
        if (this.mode != 0 && !this.routeDone) {
          break;
        }
        ScreenRouter.routeEvent(0, 1);
        return;
      case 214:
        setEditMode(false);
        return;
      case 215:
        setEditMode(true);
        return;
      case 231:
        ScreenRouter.routeEvent(12, 1);
        return;
      case 280:
        changeMapType(8);
        return;
      case 281:
        changeMapType(5);
        return;
      case 282:
        changeMapType(0);
        return;
      case 283:
        changeMapType(4);
        return;
      case 284:
        changeMapType(2);
        return;
      case 285:
        changeMapType(6);
        return;
      case 292:
        openAddress();
        return;
      case 410:
        ScreenRouter.showFavorite(0);
        return;
      case 411:
        ScreenRouter.showAddress(Storage.pinnedAddress, 1001, true, 0);
        return;
      case 570:
        showEditMenu();
        return;
      case 572:
        showHelpMenu();
        return;
      case 591:
        ScreenRouter.showNavigationTo(0);
        return;
      case 614:
        adjustEditValue(-1);
        return;
      case 615:
        adjustEditValue(1);
        return;
      case 620:
        ScreenRouter.refreshNavScreen();
        return;
      case 703:
        ScreenRouter.showSearchResults(-1);
        return;
      case 710:
        setRouteSearch(true, 0);
        return;
      case 711:
        setRouteSearch(true, 1);
        return;
      case 712:
        setRouteSearch(true, 2);
        return;
      case 810:
        openSelectedItem();
        return;
      case 839:
        showPipeMenu();
        return;
      case 886:
        if (!this.readOnly) {
          updateCaptionIme();
          return;
        }
        break;
      case 889:
        toggleEdit();
        return;
      case 897:
        setAddress(null, false, false, 0);
        requestRepaint();
        return;
      case 1804:
        stepBack();
        return;
      case 1805:
        stepForward();
        return;
      case 1839:
        handleMapAction(true);
        return;
      case 1920:
        this.gpsTracker.resetSampleCount();
        this.gpsTracker.enabled = true;
        requestRepaintNow();
        return;
      default:
        moveCursor(item.type);
        break;
    }
  }

  /**
   * Decodes overlay menu ids. 6000 turns the overlay off, 6001 turns it on with no target tile,
   * and 6002+n targets tile n, so 6004 targets tile 2. A view that is not fixed is reloaded.
   */
  private void moveCursor(int code) {
    if ((code < 6000) || (code > 6100)) {
      return;
    }
    if (code == 6000) {
      this.mapView.targetTile = null;
      this.mapView.enabled = false;
    } else {
      this.mapView.enabled = true;
      this.mapView.targetTile = ((code == 6001) ? null : this.mapView.getTile(code - 6002));

      if (!this.mapView.isFixed()) {
        this.mapView.reload();
      }
    }
    requestRepaintNow();
  }

  private void openSelectedItem() {
    if (this.altMode != 0) {
      ScreenRouter.getMapScreen().pickAddress(this.selectedItem);
      return;
    }

    ScreenRouter.getMapScreen().showAddressAction(this.selectedItem, 38);
  }

  /**
   * Closes the pad and, if the chosen level differs from the current one, requests that zoom
   * around the cursor's map point. Returns false when the pad was closed.
   */
  private boolean cancelEdit() {
    if (!this.editMode) {
      return false;
    }
    setEditOpen(false);
    if (this.editValue != this.mapView.getZoomLevel()) {
      saveAnchor();
      this.mapView.requestType(this.editValue, cursorWorldX(), cursorWorldY());
    }
    return true;
  }

  /**
   * Stamps the follow clock at a successful load, so checkGpsTarget waits 5000 ms before the next
   * follow move.
   */
  private void resetTimer() {
    this.gpsLastTime = AppUtil.currentTimeMillisInt();
    this.dirty2 = false;
  }

  /**
   * Builds the main submenu. onSubmenuClose later enables or hides entries by these ids. The
   * pipeline items appear only in pipeline mode and the extras submenu only on devices that
   * support it.
   */
  private void buildMenu()
  {
    ItemList gpsMenu = new ItemList(50, this);
    gpsMenu.addItem(new MenuItem(53));
    gpsMenu.addItem(new MenuItem(292, 64));
    gpsMenu.addItem(new MenuItem(886));
    ItemList editGlyphMenu = new ItemList(887);
    editGlyphMenu.setFlag(512, true);
    editGlyphMenu.addItem(new MenuItem(214, 2));
    editGlyphMenu.addItem(new MenuItem(215, 2));
    gpsMenu.addItem(new MenuItem(editGlyphMenu));
    gpsMenu.addItem(new MenuItem(572, 64));
    gpsMenu.addItem(new MenuItem(55, 64));
    if (Storage.pipelineMode) {
      gpsMenu.addItem(new MenuItem(839, 0, "Kies leiding", 64));
      gpsMenu.addItem(new MenuItem(1839, "Opvraag leiding (8)"));
    }
    if (DeviceInfo.supportsExtras) {
      ItemList extendedGpsMenu = new ItemList(224);
      extendedGpsMenu.addItem(new MenuItem(710));
      extendedGpsMenu.addItem(new MenuItem(711));
      extendedGpsMenu.addItem(new MenuItem(712));
      gpsMenu.addItem(new MenuItem(extendedGpsMenu));
    }
    gpsMenu.addItem(new MenuItem(29, 64));
    gpsMenu.addItem(new MenuItem(1920, 0, "Reset gps average", 0));
    gpsMenu.addItem(new MenuItem(1));
    this.submenu = gpsMenu;
  }

  /**
   * True when not on the isWindowsPc device, canEditRoute holds and the zoom level is above -2.
   */
  private boolean canSelect() {
    if (DeviceInfo.isWindowsPc) {
      return false;
    }
    if (canEditRoute()) {
      return this.mapView.getZoomLevel() > -2;
    }
    return false;
  }

  /**
   * Draws the point as a dot whose colour alternates with blinkPhase; it does nothing when the
   * view has no valid tile.
   */
  private void paintPoint(Graphics graphics, GeoPoint gp, int color1, int color2) {
    if (!this.mapView.isTileValid() || gp == null) {
      return;
    }

    boolean wgs84 = this.mapView.isSpecial();
    int sx = this.mapView.toScreenX(gp.getXOrStored(wgs84));
    int sy = this.mapView.toScreenY(gp.getYOrStored(wgs84));
    paintDotByMode(graphics, sx, sy, color1, color2);
  }

  /**
   * Draws the cursor's longitude and latitude in a shaded box at the bottom left, above the
   * soft-key bar. The box is the wider line plus 8 wide and two lines plus 8 high: widths 60 and
   * 70 with line height 12 give a 78 by 32 box.
   */
  private void paintCursorCoords(Graphics g) {
    if (!Storage.showCursorCoordinates) {
      return;
    }
    IntPoint cursor = cursorPoint();
    String lonText = cursor.longitudeText();
    String latText = cursor.latitudeText();
    BitmapFont renderFont = GuiResources.getElementByType(26);
    int lonWidth = renderFont.measure(lonText);
    int latWidth = renderFont.measure(latText);
    int renderHeight = renderFont.getLineHeight();
    int boxHeight = 2 * renderHeight + 8;
    int boxWidth = (lonWidth < latWidth ? latWidth : lonWidth) + 8;
    int boxX = contentX + 4;
    int boxY = contentY + contentH - softBarHeight - boxHeight;
    drawBoxShaded(g, boxX, boxY, boxWidth, boxHeight, UiScreen.colorCaret, UiScreen.themeAlpha, 192);
    g.setColor(UiScreen.themeAlpha);
    renderFont.drawString(g, lonText, boxX + 4, boxY + 4, 20);
    renderFont.drawString(g, latText, boxX + 4, boxY + 4 + renderHeight, 20);
  }

  /**
   * The dot's rotation is 9000 minus the fix course, so a course of 4500 gives 4500. raw chooses
   * the raw position instead of the filtered one.
   */
  private void paintFix(Graphics graphics, GpsFix2 fix, boolean raw, int color) {
    int rot = -fix.course + 9000;
    boolean wgs84 = this.mapView.isSpecial();
    GeoPoint gp = raw ? fix.rawPosition : fix.position;
    int dx = this.mapView.toScreenX(gp.getXOrStored(wgs84));
    int dy = this.mapView.toScreenY(gp.getYOrStored(wgs84));
    Painter.drawDot(graphics, dx, dy, rot, color, true);
  }

  /**
   * In sprite mode with a non-empty stack, the display sprite is only moved; otherwise the sprite
   * is disabled and, if the cursor should be visible, the image is drawn.
   */
  private void paintSoftKeysNew(Graphics graphics) {
    if (this.spriteMode) {
      if (this.stackDepth != 0) {
        DisplayExt.setSpriteEnable(spriteVisible());
        DisplayExt.setSpritePos(cursorX, cursorY);
        return;
      }
      DisplayExt.setSpriteEnable(false);
    }
    if (spriteVisible()) {
      paintSoftKeysCompact(graphics);
    }
  }

  private void paintSoftKeysCompact(Graphics graphics) {
    Image image = GuiResources.getPaletteImage();
    if ((image == null)) {
      return;
    }
    graphics.drawImage(image, cursorX, cursorY, 3);
  }

  /**
   * Draws the route end label only while its point is on screen; it returns the height used so
   * paintContent can set textHeight.
   */
  private int paintSchematic(Graphics g) {
    if ((this.schematicText == null)) {
      return 0;
    }
    boolean wgs84 = this.mapView.isSpecial();
    int x = this.mapView.toScreenX(this.schematicPoint.getXOrStored(wgs84));
    int y = this.mapView.toScreenY(this.schematicPoint.getYOrStored(wgs84));
    boolean isFailEvent = MapView.isOnScreen(x, y, x, y);
    if (!isFailEvent) {
      return 0;
    }
    return drawWrappedText(g, this.schematicText, null, UiScreen.colorCaret, UiScreen.themeAlpha, UiScreen.themeAlpha, 26, 2, false);
  }

  /**
   * While the schematic mode is on and a route exists, shows the remaining distance in a box
   * centred above the soft-key bar.
   */
  private void paintTime(Graphics g) {
    if (!this.schematicOn) {
      return;
    }
    if (!this.navigator.isHasRoute()) {
      return;
    }
    int remaining = this.navigator.getRemainingDistance();
    String label = AppUtil.formatDistanceShort(remaining);
    BitmapFont font = GuiResources.getElementByType(19);
    int width = 4 + font.measure(label);
    int height = 2 + font.getLineHeight();
    int x = contentX + (contentW - width) / 2;
    int y = contentY + contentH - softBarHeight - height - 2;
    g.setColor(UiScreen.colorMenuFill);
    g.fillRect(x, y, width, height);
    g.setColor(UiScreen.colorMenuText);
    font.drawString(g, label, x + width / 2, y + height / 2, 3);
  }

  /**
   * Filled 9 px disc with a black outline.
   */
  private static void paintDot(Graphics graphics, int x, int y, int color) {
    graphics.setColor(color);
    graphics.fillArc(x - 5, y - 5, 9, 9, 0, 360);
    graphics.setColor(0);
    graphics.drawArc(x - 5, y - 5, 9, 9, 0, 360);
  }

  private void paintDotByMode(Graphics graphics, int x, int y, int colorA, int colorB)
  {
    paintDot(graphics, x, y, blinkPhase == 0 ? colorA : colorB);
  }

  /**
   * A valid fix is drawn blue. An invalid one is drawn red only if GPS is not waiting and a target
   * position exists, and is otherwise not drawn. While the tracker is enabled, its previous
   * position gets a filled magenta disc of diameter a plus a ring of radius a.
   */
  private void paintGps(Graphics g) {
    int markerRadius;
    if (!Storage.gpsConfigured) {
      return;
    }
    GpsFix2 fix = this.gpsTracker.currentFix;

    int color = 0;
    if (fix.isValid()) {
      color = 255;
    } else {
      if ((this.gpsWaiting)) {
        return;
      }
      if (TrackingController.getTargetPosition() == null) {
        return;
      }
      color = 16711680;
    }

    paintFix(g, fix, true, color);
    if (this.gpsTracker.enabled) {
      boolean wgs84 = this.mapView.isSpecial();
      int prevX = this.mapView.toScreenX(fix.prevPosition.getXOrStored(wgs84));
      int prevY = this.mapView.toScreenY(fix.prevPosition.getYOrStored(wgs84));
      int a = GuiResources.milsToPixels(20);
      g.setColor(16711935);
      g.fillArc(prevX - a / 2, prevY - a / 2, a, a, 0, 360);
      markerRadius = a;
      int r = markerRadius;
      g.drawArc(prevX - r, prevY - r, 2 * r, 2 * r, 0, 360);
    }
  }

  /**
   * Red status text in a white box below the top text line, or below the toolbar when one was
   * painted. Text that fits on one line shrinks the box to the text width plus 8.
   */
  private void paintStatus(Graphics g) {
    if ((this.statusText == null)) {
      return;
    }
    BitmapFont renderFont = GuiResources.getElementByType(21);
    char[] arr = this.statusText.toString().toCharArray();
    int boxWidth = this.contentW - 8;
    int lines = BitmapFont.countLines(arr, renderFont, boxWidth - 4);
    if (lines <= 1) {
      boxWidth = renderFont.measure(arr) + 8;
    }
    int lineHeight = renderFont.getLineHeight();
    int boxHeight = lines * lineHeight + 4;
    int dx = contentX + 4;
    int dy = contentY + 4 + this.textHeight;
    if (this.toolbarH != 0) {
      dy = this.toolbarY + this.toolbarH + 4;
    }
    fillBox(g, 16777215, 0, dx, dy, boxWidth, boxHeight);
    g.setColor(16711680);
    BitmapFont.wrapText(arr, g, renderFont, dx + boxWidth / 2, dy + boxHeight / 2, boxWidth - 4, 0, 0, null, 3, false);
  }

  /**
   * Shows the view's label, or the target tile's label, at the top edge, on the right when
   * buttonPosition is positive. It returns the box height; a nonzero height makes paintContent
   * skip the route list.
   */
  private int paintName(Graphics g) {
    String str = this.mapView.getLabel();
    if ((str == null) && (this.mapView.targetTile != null)) {
      str = this.mapView.targetTile.getLabel();
    }
    if (str == null) {
      return 0;
    }
    BitmapFont font = GuiResources.getElementByType(26);
    int boxH = font.getLineHeight() + 4;
    int boxW = font.measure(str) + 4;
    int boxX = contentX;
    if (DeviceInfo.buttonPosition > 0) {
      boxX = contentX + contentW - boxW - 1;
    }
    int boxY = 0;
    if (this.toolbarH != 0) {
      boxY = this.toolbarY + this.toolbarH + 4;
    }
    g.setColor(UiScreen.colorCaret);
    g.fillRect(boxX, boxY, boxW, boxH);
    g.setColor(UiScreen.themeAlpha);
    g.drawRect(boxX, boxY, boxW, boxH);
    g.setColor(UiScreen.themeAlpha);
    font.drawString(g, str, boxX + 2, boxY + 2, 20);
    return boxH;
  }

  /**
   * Lists the labels of locked tiles, each in that tile's index colour. The first pass measures
   * the widest label and counts entries in ip; the second pass draws them.
   */
  private int paintRouteList(Graphics g) {
    if (this.mapView.visibleCount == 0)
    {
      return 0;
    }

    MapEntity[] arrayTile = this.mapView.getTiles();
    int tileCount = this.mapView.getTileCount();
    BitmapFont font = GuiResources.getElementByType(26);
    String[] str = new String[tileCount];
    int maxWidth = 0;
    int ip = 0;
    for (int idx = 0; idx < tileCount; idx++) {
      if (arrayTile[idx].locked) {
        str[ip] = arrayTile[idx].getLabel();
        int width = font.measure(str[ip]);
        if (maxWidth < width) {
          maxWidth = width;
        }
        ip++;
      }
    }

    int iLineHeight = font.getLineHeight() * ip + 4;
    int iStrWidth = maxWidth + 4;
    int iOffsetX = contentX;
    if (DeviceInfo.buttonPosition > 0) {
      iOffsetX = contentX + contentW - iStrWidth - 1;
    }

    int iOffsetY = 0;
    if (this.toolbarH != 0) {
      iOffsetY = this.toolbarY + this.toolbarH + 4;
    }

    g.setColor(UiScreen.colorCaret);
    g.fillRect(iOffsetX, iOffsetY, iStrWidth, iLineHeight);
    g.setColor(UiScreen.themeAlpha);
    g.drawRect(iOffsetX, iOffsetY, iStrWidth, iLineHeight);
    ip = 0;
    for (int idx = 0; idx < tileCount; idx++) {
      if (arrayTile[idx].locked) {
        g.setColor(arrayTile[idx].index);
        font.drawString(g, str[ip], iOffsetX + 2, iOffsetY + 2 + ip * font.getLineHeight(), 20);
        ip++;
      }
    }
    return iLineHeight;
  }

  /**
   * Draws one dot for each on-screen point of the active set.
   */
  private void paintPoints(Graphics g) {
    if (!this.mapView.isTileValid()) {
      return;
    }

    GeoPoint[] points;
    int count;
    if (this.showLeftPoints) {
      points = this.addressBook.getRoutes();
      count = this.addressBook.getRouteCount();
    } else if (this.showRightPoints) {
      points = this.addressBook.getPois();
      count = this.addressBook.getPoiCount();
    } else {
      return;
    }

    if (points == null) {
      return;
    }

    boolean wgs84 = this.mapView.isSpecial();
    for (int idx = 0; idx < count; idx++) {
      int x = this.mapView.toScreenX(points[idx].getXOrStored(wgs84));
      int y = this.mapView.toScreenY(points[idx].getYOrStored(wgs84));
      if (MapView.isOnScreen(x, y, x, y)) {
        paintDot(g, x, y, 255);
      }
    }
  }

  /**
   * Touch-only button row. Buttons are square, 1.5 times the larger of the widest label and the
   * line height plus 2, with half a button of gap. A widest label of 8 and line height 12 give 14,
   * so buttons are 21 px, one every 31 px. Each drawn button records code 5+index for
   * hitTestControls.
   */
  private void paintToolbar(Graphics g)
  {
    String[] arr = new String[7];
    if (!DeviceInfo.hasTouchScreen) {
      return;
    }
    if (this.editMode || this.readOnly) {
      return;
    }
    arr[0] = "Z";
    arr[1] = "M";
    arr[2] = "L";
    arr[3] = "A";
    arr[4] = "?";
    arr[5] = "<";
    arr[6] = ">";
    boolean hasRoute = this.mapView.isFixed();
    BitmapFont font = GuiResources.getElementByType(26);
    int x = contentX + 4;
    int y = contentY + this.textHeight + 4;
    int textWidth = 0;
    for (int idx = 0; idx < arr.length; idx++) {
      int strWidth = font.measure(arr[idx]);
      if (strWidth > textWidth) {
        textWidth = strWidth;
      }
    }

    int textHeight = font.getLineHeight() + 2;
    if (textHeight >= textWidth) {
      textWidth = textHeight;
    }

    int buttonSize = 150 * textWidth / 100;
    int buttonHeight = buttonSize;
    int hitCount = 0;

    for (int idx = 0; idx < arr.length; idx++) {
      // Hidden buttons take no slot, so later buttons move left and hitX stays in step with what
      // is drawn.
      if (((idx == 1) || (idx == 2)) && (!this.adrAvailable)) {
        continue;
      }
      if ((idx == 2) && (!Storage.pipelineMode)) {
        continue;
      }
      if ((idx == 3) && (this.mode != 0) && (!this.routeDone)) {
        continue;
      }
      if ((idx == 3) && (hasRoute)) {
        continue;
      }
      if ((idx == 4) && (!hasRoute)) {
        continue;
      }

      boolean capBg = false;
      int textColor = 0;
      int fill;
      // The history arrows stay drawn and hittable but are greyed when there is no previous or
      // next view.
      if (((idx == 5) && (!this.mapView.hasPrevious())) || ((idx == 6) && (!this.mapView.hasNext()))) {
        capBg = true;
      }

      if (capBg) {
        textColor = 8421504;
        fill = 16777215;
      } else {
        if (this.touchHit == 5 + idx) {
          fill = UiScreen.colorHighlightFill;
        } else {
          fill = 16777215;
        }
        textColor = 0;
      }

      drawFramedBox(g, fill, 0, 8421504, 0, x, y, buttonSize, buttonHeight);
      g.setColor(textColor);

      int halfHeight = buttonSize / 4;
      if (idx == 5) {
        drawArrow(g, x + halfHeight, y + halfHeight * 2, halfHeight, halfHeight, true);
      } else if (idx == 6) {
        drawArrow(g, x + halfHeight * 3, y + halfHeight * 2, -halfHeight, halfHeight, true);
      } else {
        font.drawString(g, arr[idx], x + buttonSize / 2 + 1, y + buttonHeight / 2 + 1, 3);
      }

      this.hitCodes[hitCount] = 5 + idx;
      this.hitX[hitCount] = x;
      hitCount++;
      x += buttonSize + buttonSize / 2;
    }

    this.hitCount = hitCount;
    this.toolbarY = y;
    this.toolbarW = buttonSize;
    this.toolbarH = buttonHeight;
  }

  private void paintRoute(Graphics g) {
    this.navigator.draw(g, this.mapView, this.schematicOn);
  }

  /**
   * Picks a round scale length under the map distance that getScrollStep returns for screenWidth
   * pixels. Candidates run 1, 2, 3, 5, 10, 20, 30, 50, 100 and so on. With 400 the search stops at
   * 300, because 500 is too large. With screenWidth 80 the bar is 300*80/400 = 60 px in 3 segments
   * of 20.
   */
  private void paintScale(Graphics g) {
    BitmapFont sizeFont = null;
    String scaleText = null;
    int[] scaleWeights = { 1, 2, 3, 5 };
    int[] scaleCounts = { 5, 4, 3, 5 };
    int screenWidth = GuiResources.milsToPixels(78);
    int mapDistance = this.mapView.getScrollStep(screenWidth);

    boolean scaleAvailable = mapDistance > 0;
    int scaleMeters = 0;
    int markCount = 0;
    int unitWidth = 0;
    int barWidth = 0;
    int textWidth = 0;
    int barHeight = 0;

    if (scaleAvailable) {
      int magnitude = 1;
      int idx = 0;
      boolean found = false;

      while (!found) {
        int pick;
        int level;
        if (1 + idx < scaleWeights.length) {
          pick = idx + 1;
          level = magnitude;
        } else {
          pick = 0;
          level = magnitude * 10;
        }

        // Stops when the next candidate would exceed mapDistance and keeps the current one, which
        // is at least 1.
        if (scaleWeights[pick] * level > mapDistance) {
          scaleMeters = scaleWeights[idx] * magnitude;
          int rawWidth = scaleMeters * screenWidth / mapDistance;
          markCount = scaleCounts[idx];
          // The width is trimmed to a multiple of the segment count, and one pixel is added when
          // the count is even.
          barWidth = (rawWidth - rawWidth % markCount);

          if ((markCount & 1) == 0) {
            barWidth++;
          }

          unitWidth = barWidth / markCount;
          scaleText = AppUtil.formatDistanceSimple(scaleMeters);
          sizeFont = GuiResources.getElementByType(3);
          barHeight = sizeFont.getLineHeight();
          textWidth = sizeFont.measure(scaleText);
          barHeight -= sizeFont.getAscent();
          found = true;
        }
        idx = pick;
        magnitude = level;
      }
    }

    String zoomText = Integer.toString(this.mapView.getZoomLevel());
    BitmapFont zoomFont = GuiResources.getElementByType(25);
    int zoomHeight = zoomFont.getLineHeight();
    int zoomWidth = zoomFont.measure(zoomText);
    int zoomTextHeight = zoomHeight - zoomFont.getAscent();
    if (barHeight < zoomTextHeight) {
      barHeight = zoomTextHeight;
    }

    int panelWidth = barWidth + 2;
    int panelHeight = barHeight + 7;
    if (textWidth + 2 > panelWidth) {
      panelWidth = textWidth + 2;
    }

    int totalWidth = panelWidth + zoomWidth + 4;
    int marginX = 0;
    int baseX = this.contentX + this.contentW - totalWidth;
    int baseY = this.contentY + this.contentH - panelHeight;

    // Landscape puts the panel at the bottom left; portrait puts it at the top right, below the
    // text line, and drops it below the toolbar when the last button reaches the panel.
    if (DeviceInfo.isLandscape) {
      baseX = this.contentX;
    } else {
      baseY = this.contentY + this.textHeight;
      if ((DeviceInfo.iconSize > 0) && (baseY < DeviceInfo.fontSize)) {
        baseY = DeviceInfo.fontSize;
      }
      if ((DeviceInfo.isTouchUiq)) {
        baseX -= GuiResources.maxCount;
        marginX = GuiResources.maxCount;
      }
      if ((this.hitCount > 0) && (this.hitX[(this.hitCount - 1)] + this.toolbarW >= baseX)) {
        baseY = this.toolbarY + this.toolbarH + 4;
      }

    }

    drawBoxShaded(g, baseX, baseY, totalWidth + marginX, panelHeight, 16777215, -1, 128);
    if (scaleAvailable) {
      g.setColor(0);
      g.fillRect(baseX + (totalWidth - barWidth - zoomWidth - 4) / 2, baseY + panelHeight - 5, barWidth, 4);

      g.setColor(16777215);
      // Every second segment is painted white over the black bar, giving the alternating scale
      // pattern.
      for (int i1 = 1; i1 < markCount; i1 += 2) {
        g.fillRect(baseX + (totalWidth - barWidth - zoomWidth - 4) / 2 + i1 * unitWidth, baseY + panelHeight - 4, unitWidth, 2);
      }

      g.setColor(0);
      sizeFont.drawString(g, scaleText, baseX + (totalWidth - textWidth - zoomWidth - 4) / 2, baseY + 1, 20);
    }

    g.setColor(0);
    zoomFont.drawString(g, zoomText, baseX + totalWidth - 2, baseY + 1, 24);

    if (this.showTimeLabel) {
      int h = GuiResources.milsToPixels(30);
      int top = DeviceInfo.isLandscape
              ? baseY - (h * 2 + h / 2)
              : baseY + (panelHeight + h + h / 2);
      Painter.drawDualMarker(g, baseX + totalWidth / 2, top, h, 9000);
    }
  }

  /**
   * Returns the height of the timed label, or 0 when none is active.
   */
  private int paintSearch(Graphics g)
  {
    if ((!this.searchActive) || (this.searchText == null)) {
      return 0;
    }
    return drawWrappedText(g, this.searchText, null, UiScreen.colorCaret, UiScreen.themeAlpha,
            UiScreen.themeAlpha, 26, 2, false);
  }

  private void paintCompass(Graphics g) {
    if (!this.messageShown)
      return;
    Image img = GuiResources.getImage13();
    if ((img == null)) {
      return;
    }
    g.drawImage(img, getScreenWidth() - DeviceInfo.iconSize - GuiResources.bufferCount, 0, 24);
  }

  /**
   * Draws the zoom pad as a "*" button at the top, a "#" button at the bottom, a ticked track
   * between them with a knob, and a box showing editValue. The knob is grey when editValue equals
   * the current zoom.
   */
  private void paintEditPad(Graphics g)
  {
    if (!this.editMode) {
      return;
    }
    BitmapFont font = GuiResources.getElementByType(26);
    int btnHeight = font.getLineHeight() + 1;
    int areaHeight = this.contentH - this.softBarHeight - 4;
    String starLabel = "*";
    String hashLabel = "#";
    int starWidth = 2 * font.measure(starLabel) + 4;
    int hashWidth = 2 * font.measure(hashLabel) + 4;
    int btnSize = starWidth > hashWidth ? starWidth : hashWidth;
    if (btnSize < btnHeight + 4) {
      btnSize = btnHeight + 4;
    }
    int cx = btnSize / 2 + btnSize / 4;
    int lx = cx - btnSize / 2;
    int btnH = btnSize;
    int btnY = this.contentY + 2;
    int bot = this.contentY + areaHeight - 2 - btnH;
    // Button and track geometry is stored for hitTestControls, so touch hit areas follow the last painted
    // layout.
    this.editLeft = lx;
    this.editWidth = btnSize;
    this.editUpY = btnY;
    this.editDownY = bot;
    this.editBtnH = btnH;
    int fillUp = this.touchHit == 1 ? UiScreen.colorHighlightFill : 16777215;
    drawFramedBox(g, fillUp, 0, 8421504, 0, lx, btnY, btnSize, btnH);
    g.setColor(0);

    font.drawString(g, starLabel, cx, btnY + btnH / 2, 3);

    int fillDown = this.touchHit == 2 ? UiScreen.colorHighlightFill : 16777215;
    drawFramedBox(g, fillDown, 0, 8421504, 0, lx, bot, btnSize, btnH);
    g.setColor(0);

    font.drawString(g, hashLabel, cx, bot + btnH / 2, 3);

    int trackHalf = btnSize / 2;
    int innerPad = btnSize / 4;
    // There is one tick per zoom level in range unless that puts ticks closer than 6 px. A 120 px
    // track with range 30 gives 4 px, so 20 ticks 6 px apart are used instead.
    int trackLen = areaHeight - 2 * btnH - 4 - trackHalf - 4;
    int trackY = this.contentY + 2 + btnH + trackHalf / 2 + 2;
    int range = this.mapView.getScaleStep() - this.mapView.getPanLimit();
    int steps = range;
    int tickH = trackLen / steps;
    if (tickH < 6) {
      steps = trackLen / 6;
      tickH = trackLen / steps;
    }
    int tickStart = trackY + (trackLen - tickH * (steps - 1)) / 2;
    int tickW = tickH / 3;
    if (tickW < 1) tickW = 1;
    int tickTW = 3 * btnSize / 4;
    int tickX = cx - tickTW / 2;

    for (int ip = 0; ip < steps; ip++) {
      fillBox(g, 16777215, 0, tickX, tickStart - tickW / 2, tickTW, tickW);
      tickStart += tickH;
    }

    drawFramedBox(g, 16777215, 0, 8421504, 0, cx - innerPad / 2, trackY, innerPad, trackLen);
    clampEditValue();
    int sliderCY;
    if (this.touchMode == 3) {
      sliderCY = this.dragSlideY;
      if (sliderCY < trackY) {
        sliderCY = trackY;
      }
      if (sliderCY > trackY + trackLen) {
        sliderCY = trackY + trackLen;
      }
    } else {
      // The knob sits in proportion to editValue within the range: a pan limit of 0, range 20,
      // editValue 5 and a 100 px track put it 25 px below the track top.
      sliderCY = trackY + trackLen * (this.editValue - this.mapView.getPanLimit()) / range;
    }

    int sliderTop = sliderCY - trackHalf / 2;
    int sliderFill = this.editValue == this.mapView.getZoomLevel() ? 12632256 : 16777215;
    drawFramedBox(g, this.touchHit == 3 ? UiScreen.colorHighlightFill : sliderFill, 0, 8421504, 0, lx, sliderTop, btnSize, trackHalf);
    g.setColor(0);

    g.drawLine(lx + btnSize / 4, sliderTop + trackHalf / 2, lx + btnSize - btnSize / 4, sliderTop + trackHalf / 2);
    this.editBarTop = trackY;
    this.editBarLen = trackLen;

    String zoomLabel = Integer.toString(this.editValue);
    int zx = lx + btnSize * 2;
    int zy = btnY;
    int zh = btnH;
    int zTW = font.measure("999") + 4;
    drawFramedBox(g, sliderFill, 0, 8421504, 0, zx, zy, zTW, zh);
    g.setColor(0);
    font.drawString(g, zoomLabel, zx + zTW / 2, zy + zh / 2, 3);
  }

  /**
   * Back target for each mode: 0 and 4 dismiss, 1 starts guidance, 2 returns to guidance or leaves
   * guidance mode, and 3 returns to the list.
   */
  private void handleModeBack() {
    switch (this.mode) {
      default:
        break;
      case 0:
      case 4:
        ScreenRouter.dismissCurrent();
        break;
      case 1:
        ScreenRouter.startGuidance();
        break;
      case 2:
        if (this.navigator.offlineRoute) {
          ScreenRouter.showGuidanceScreen();
          break;
        }
        ScreenRouter.setGuidanceMode(false);
        break;
      case 3:
        ScreenRouter.getMapScreen().returnToList();
    }
  }

  /**
   * Shows a lookup result. With no record and a nonzero routeStatus, the error is shown and the
   * bare lookup point is selected; otherwise addressBook.detailRecord is used. A record without a
   * valid location gets routeStart. A one-entry action menu follows, closing after 8000 ms idle.
   */
  private void showAddress(PlaceRecord item) {
    PlaceRecord local = new PlaceRecord();
    this.titleText = null;
    if (item == null) {
      if (this.addressBook.routeStatus != 0) {
        if (this.altMode != 0) {
          this.errorText = StringResources.getString(377);
        } else {
          Dialog.showSimple(HttpTransfer.formatErrorDetail(this.addressBook.routeStatus, this.addressBook.infoText));
        }
        this.routeStart.copyTo(local.location);
        setAddress(local, false, true, 0);
      } else {
        item = this.addressBook.detailRecord;
      }
    }

    if (item != null) {
      local.copyAll(item);
      if (!new GeoPoint(local.location).isValid()) {
        this.routeStart.copyTo(local.location);
      }
      setAddress(local, false, true, 0);
    }

    updateFollowFlags();

    ItemList menu = new ItemList(null, this);
    menu.setFlag(16, false);
    menu.alignMode = 32;
    menu.setIdleCloseDelay(8000);

    int titleId = this.altMode != 0 ? this.altMode : 292;
    menu.addItem(new MenuItem(810, 0, StringResources.getString(titleId), 262208));
    menu.show(3);
  }

  /**
   * Shows the address book's current lookup result.
   */
  public final void showSearchResult() {
    showAddress((PlaceRecord)null);
  }

  /**
   * Prefers the current selection if it lies within radius of the position, then the nearest point
   * of the active set.
   */
  private PlaceRecord findAddressAt(int x, int y, int radius) {
    if (isNear(x, y, radius, this.selectedPoint)) {
      return this.selectedItem;
    }
    return findNearest(x, y, radius);
  }

  /**
   * Returns a control code for a touch: 1, 2 or 3 for the pad button, pad button or track in the
   * pad column while editing, otherwise a toolbar code from the row, with 0 for no control. When
   * columns overlap, the last matching button wins.
   */
  private int hitTestControls(int x, int y) {
    if (this.editMode) {
      if ((x < this.editLeft) || (x > this.editLeft + this.editWidth)) {
        if (x >= this.editLeft + 2 * this.editWidth) {
          return 0;
        }
        return 0;
      }
      if ((y < this.editUpY) || (y > this.editUpY + this.editBtnH)) {
        if ((y < this.editDownY) || (y > this.editDownY + this.editBtnH)) {
          if ((y < this.editBarTop) || (y > this.editBarTop + this.editBarLen)) {
            return 0;
          }
          return 3;
        }
        return 2;
      }

      return 1;
    }

    if ((y < this.toolbarY) || (y > this.toolbarY + this.toolbarH)) {
      return 0;
    }

    int code = 0;
    for (int i1 = 0; i1 < this.hitCount; i1++) {
      if ((x >= this.hitX[i1]) && (x <= this.hitX[i1] + this.toolbarW)) {
        code = this.hitCodes[i1];
      }
    }

    return code;
  }

  /**
   * The cursor's map position, stored as a point or as stored coordinates depending on the view's
   * coordinate mode.
   */
  private IntPoint cursorPoint() {
    int worldX = cursorWorldX();
    int worldY = cursorWorldY();
    GeoPoint out = new GeoPoint();
    if (this.mapView.isSpecial()) {
      out.setPoint(worldX, worldY);
    } else {
      out.setStored(worldX, worldY);
    }
    return out;
  }

  private int cursorWorldX() {
    return this.mapView.toWorldX(this.cursorX);
  }

  private int cursorWorldY() {
    return this.mapView.toWorldY(this.cursorY);
  }

  /**
   * The lowest allowed zoom: 3 while driving fast in follow mode, otherwise the view's pan limit.
   */
  private int minZoom() {
    if (this.gpsAtTop) {
      return 3;
    }
    return this.mapView.getPanLimit();
  }

  /**
   * A cursor the user moved while a request ran keeps its position; only an untouched cursor is
   * recentred.
   */
  private void clearAnchor() {
    if (!this.anchored) {
      return;
    }
    this.anchored = false;
    if ((this.anchorX != this.cursorX) || (this.anchorY != this.cursorY)) {
      return;
    }
    refreshLabel();
  }

  /**
   * Retries the GPS connection, clears visible overlay items, and turns the sprite off, since it
   * is no longer managed by paintContent.
   */
  protected final void onHide() {
    if (Storage.gpsConfigured) {
      TrackingController.retryConnection();
    }
    this.mapView.clearVisible();
    if (this.spriteMode) {
      DisplayExt.setSpriteEnable(false);
    }
  }

  /**
   * Removes the timed label; returning while inactive also avoids touching searchLock before
   * showText has created it.
   */
  private void clearSearch() {
    if (!this.searchActive) {
      return;
    }
    synchronized (this.searchLock) {
      this.searchActive = false;
      this.searchResult = null;
      this.searchText = null;
      this.mapView.clearVisible();
      requestRepaint();
    }
  }

  /**
   * Square test: true when the point's screen position is within distPx on both axes, so (x1,y1) =
   * (100,100) with distPx 10 matches (108,92).
   */
  private boolean isNear(int x1, int y1, int distPx, GeoPoint gp) {
    if (!this.mapView.isTileValid() || gp == null) {
      return false;
    }

    boolean wgs84 = this.mapView.isSpecial();
    int x2 = this.mapView.toScreenX(gp.getXOrStored(wgs84));
    int y2 = this.mapView.toScreenY(gp.getYOrStored(wgs84));
    if ((x1 < x2 - distPx) || (x1 > x2 + distPx) || (y1 < y2 - distPx) || (y1 > y2 + distPx)) {
      return false;
    }

    return true;
  }

  /**
   * Finds the closest point of the active set. Points 100 px or more away on either axis are
   * skipped, then squared distance decides, and the winner must lie within pixelRadius: dx 6 and
   * dy 8 give 100, accepted for radius 10. The point's flagCount is the id looked up as a
   * favourite or a place.
   */
  private PlaceRecord findNearest(int screenX, int screenY, int pixelRadius) {
    GeoPoint[] points;
    int count;
    if (this.showLeftPoints) {
      points = this.addressBook.getRoutes();
      count = this.addressBook.getRouteCount();
    } else if (this.showRightPoints) {
      points = this.addressBook.getPois();
      count = this.addressBook.getPoiCount();
    } else {
      return null;
    }

    if (points == null) {
      return null;
    }

    boolean wgs84 = this.mapView.isSpecial();
    int bestIdx = -1;
    int bestDist2 = -1;
    for (int idx = 0; idx < count; idx++) {
      int x2 = this.mapView.toScreenX(points[idx].getXOrStored(wgs84));
      int y2 = this.mapView.toScreenY(points[idx].getYOrStored(wgs84));
      int x3 = x2 - screenX;
      int y3 = y2 - screenY;

      if (Math.abs(x3) >= 100) {
        continue;
      }
      if (Math.abs(y3) >= 100) {
        continue;
      }

      int dist2 = x3 * x3 + y3 * y3;
      if ((bestDist2 < 0) || (dist2 < bestDist2)) {
        bestDist2 = dist2;
        bestIdx = idx;
        continue;
      }
    }

    if ((bestDist2 < 0) || (bestDist2 > pixelRadius * pixelRadius)) {
      return null;
    }

    if (this.showLeftPoints) {
      return Storage.getFavoriteById(points[bestIdx].flagCount);
    }

    return Storage.getPlace(points[bestIdx].flagCount);
  }

  /**
   * The cursor is shown when enabled, not read-only, and the device has no soft input.
   */
  private boolean spriteVisible() {
    if ((this.cursorEnabled) && (!this.readOnly) && (!DeviceInfo.hasSoftInput)) {
      return true;
    }

    return false;
  }

  /**
   * True when the position is more than a full screen width or height beyond any edge.
   */
  private boolean isOffScreen(int screenX, int screenY) {
    if ((screenX >= -getScreenWidth()) && (screenX <= 2 * getScreenWidth()) && (screenY >= -getScreenHeight())
      && (screenY <= 2 * getScreenHeight())) {
      return false;
    }

    return true;
  }

  /**
   * True when the map point's screen position is within a twentieth of the scaled size of the
   * centre; on a 240 px wide screen, within 12 px of x = 120.
   */
  private boolean isCentered(int x1, int y1) {
    int x2 = this.mapView.toScreenX(x1);
    int y2 = this.mapView.toScreenY(y1);

    int tX1 = DeviceInfo.scaledWidth / 2;
    int tY1 = DeviceInfo.scaledHeight / 2;
    int tX2 = DeviceInfo.scaledWidth / 20;
    int tY2 = DeviceInfo.scaledHeight / 20;

    if ((Math.abs(tX1 - x2) <= tX2) && (Math.abs(tY1 - y2) <= tY2)) {
      return true;
    }

    return false;
  }

  /**
   * True when the position lies in or beyond the edge margin on either axis.
   */
  private boolean isOnScreen(int screenX, int screenY) {
    if ((edgeDirX(screenX) == 0) && (edgeDirY(screenY) == 0)) {
      return false;
    }
    return true;
  }

  /**
   * Returns -1 inside the left margin of gridRows pixels, 1 inside the right margin, and 0
   * otherwise. With gridRows 16 and width 240, x 10 gives -1 and x 230 gives 1.
   */
  private int edgeDirX(int x) {
    if (x < GuiResources.gridRows) {
      return -1;
    }
    if (x > getScreenWidth() - GuiResources.gridRows) {
      return 1;
    }
    return 0;
  }

  private int edgeDirY(int y) {
    if (y < GuiResources.gridRows) {
      return -1;
    }
    if (y > getScreenHeight() - GuiResources.gridRows) {
      return 1;
    }
    return 0;
  }

  /**
   * Called when a map request ends. It clears transient labels and the anchor first. A failure
   * marks the follow state dirty and may record an error and open a dialog; a success updates load
   * counters and availability and re-snaps the cursor. The screen is brought back unless an error
   * dialog is open.
   */
  public final void onRequestEnd(boolean silent) {
    this.messageShown = false;
    this.titleText = null;
    clearSearch();
    clearAnchor();
    this.errorText = null;
    this.confirmDialog = null;
    if (!this.mapView.isTileValid()) {
      markDirty();
      String message = this.mapView.getMessage();
      if (!this.mapView.markReady()) {
        this.errorText = message;
      }
      // An error dialog appears only when not silent and this screen or its progress dialog is on
      // display. Status 10012 gets its own message.
      if ((!silent) && ((isShown()) || (this.activeDialog != null))) {
        if (this.mapView.getStatus() == 10012) {
          this.confirmDialog = Dialog.showId(878, this);
        } else {
          this.confirmDialog = Dialog.createFromString(HttpTransfer.formatErrorDetail(0, message), StringResources.getString(202), 270, this);
        }
      }
    } else {
      this.returnPending = false;
      // The schematic mode ends on the fourth successful load after setMapMode.
      this.pressCount += 1;
      if (this.pressCount > 3) {
        if (this.schematicOn) {
          this.schematicOn = false;
          requestRepaint();
        }
      }
      this.adrAvailable = (this.mapView.hasContent() || this.mapView.getType() != 8);
      resetTimer();
      snapCursor();
    }

    if (this.confirmDialog == null) {
      ScreenRouter.showScreen(this);
    }
    if (this.activeDialog != null) {
      this.activeDialog.close();
      this.activeDialog = null;
    }
    updateMenuState();
    requestRepaint();
  }

  /**
   * Progress text for the top line and the progress dialog; 3 of 12 reads 25%, and a total of 0
   * shows 0% so there is no division.
   */
  public final void setProgressStatus(int state, int count, int total) {
    String str;
    MapScreen mapScreen;
    if (state == 3) {
      mapScreen = this;
      str = StringResources.getString(58);
    } else {
      int pct = 0;
      if (total > 0) {
        pct = 100 * count / total;
      }
      mapScreen = this;
      str = StringResources.getString(59) + " (" + pct + "%)";
    }
    mapScreen.titleText = str;
    if (this.activeDialog != null) {
      this.activeDialog.replaceText(this.titleText);
      this.activeDialog.setProgress(count, total);
    }
    requestRepaint();
  }

  /**
   * Called when a load starts. It closes the pad without applying it, sets the title for the load
   * state, and opens a progress dialog only when a return is pending.
   */
  public final void onLoadState(int state) {
    this.messageShown = true;
    this.suppressKeys = true;
    closeEditIfOpen();
    MapScreen mapScreen;
    int msgId;
    switch (state) {
      case 2:
        mapScreen = this;
        msgId = 841;
        break;
      case 3:
        mapScreen = this;
        msgId = 58;
        break;
      default:
        mapScreen = this;
        msgId = 59;
        break;
    }
    mapScreen.titleText = StringResources.getString(msgId);
    if (this.returnPending) {
      this.activeDialog = Dialog.createFromString(this.titleText, null, 17827330, this);
    }
    updateMenuState();
    requestRepaint();
    markDirty();
  }

  /**
   * extendKeyHold runs first so any key press postpones a pending dwell action.
   */
  protected final void onKeyAction(int key, boolean isRepeat) {
    extendKeyHold();
    // After onLoadState, key repeats are swallowed until a fresh press arrives.
    if (this.suppressKeys) {
      if (isRepeat) {
        return;
      }
      this.suppressKeys = false;
    }

    int action = keyToAction(key);
    this.statusText = null;
    if (((this.readOnly) && ((action == 2) || (action == 5)))) {
      handleModeBack();
      return;
    }

    switch (action) {
      default:
        if (isRepeat) {
          return;
        }
        // Only the first press of a character key counts. '0' outside the pad ends online
        // guidance; in the pad a digit sets editValue directly, and otherwise the digits are
        // shortcuts.
        if (isCharKey(key)) {
          int keyChar = mapKey(key);
          if ((keyChar == 48) && (!this.editMode)) {
            showSearch();
            return;
          }
          if (this.readOnly) {
            return;
          }
          if (this.editMode) {
            int c = keyChar - 48;
            if ((c >= 0) && (c <= 9)) {
              setEditValue(c);
            }
          } else {
            switch (keyChar) {
              default:
                break;
              case '1':
                toggleEdit();
                break;
              case '2':
                showRouteMenu();
                break;
              case '3':
                showPipeMenu();
                break;
              case '4':
                postCommand(101);
                break;
              case '5':
                postCommand(886);
                break;
              case '6':
                setEditMode(!Storage.showCursorCoordinates);
                break;
              case '7':
                stepBack();
                break;
              case '8':
                handleMapAction(true);
                break;
              case '9':
                stepForward();
                break;
            }
          }
          // Runs in and out of the pad: '#', 'a' and 'A' raise the zoom value, '*', 'q' and 'Q'
          // lower it, opening the pad if needed.
          switch (keyChar) {
            case 35:
              adjustEditValue(1);
              break;
            case 42:
              adjustEditValue(-1);
              break;
            case 65:
            case 97:
              adjustEditValue(1);
              break;
            case 81:
            case 113:
              adjustEditValue(-1);
              break;
            default:
              break;
          }
        }
        break;
      // Fire applies an open pad; otherwise it starts an address lookup at the cursor.
      case 8:
        if ((isRepeat) || (this.readOnly)) {
          break;
        }
        if (cancelEdit()) {
          break;
        }
        startRouteAt();
        break;
      case 1:
        panUp();
        break;
      case 2:
        panLeft();
        break;
      case 5:
        panDown();
        break;
      case 6:
        panRight();
    }
  }

  /**
   * A key release ends acceleration, so the next nudge counts from the start unless it comes
   * within 400 ms.
   */
  protected final void onHoldKey() {
    this.dragActive = false;
  }

  /**
   * A pending-contact dialog is handled first; other codes count only for the error or progress
   * dialog. 2 exits the application, 21 cancels or goes back, and 24 retries.
   */
  public final void onDialogResult(Dialog dlg, int code) {
    if ((dlg == this.pendingDialog) && (code == 19)) {
      ScreenRouter.getMapScreen().showContact(this.pendingItem);
    }
    if (!(dlg == this.confirmDialog || dlg == this.activeDialog)) {
      return;
    }
    switch (code) {
      case 2:
        CMidlet.exit();
        break;
      case 21:
        checkHold();
        break;
      case 24:
        showNoRoute();
        break;
      default:
        break;
    }
  }

  /**
   * Moves the key cursor one step and speeds up while the same direction is held. A new direction
   * or a pause of 400 ms or more restarts the step count. Step sizes come from cursorSteps and stop
   * growing at the last entry. Each step is delta * GuiResources.tier pixels; with tier 4, the
   * fifth repeated press moves 5 * 4 = 20 px.
   */
  private void nudgeView(int dirX, int dirY)
  {
    // 2: new direction, 1: same direction after a pause, 0: same direction repeated
    int reset;
    if ((this.lastDragX != dirX) || (this.lastDragY != dirY)) {
      reset = 2;
    } else if ((this.lastDragTime != 0 && AppUtil.currentTimeMillisInt() - this.lastDragTime < 400) || this.dragActive) {
      reset = 0;
    } else {
      reset = 1;
    }

    if (reset != 0) {
      this.dragStep = 0;
    }

    this.dragActive = true;
    this.lastDragTime = AppUtil.currentTimeMillisInt();
    this.lastDragX = dirX;
    this.lastDragY = dirY;
    int delta;
    // dragStep is incremented before the lookup, so a fresh press reads cursorSteps[1]. Once the
    // index passes the end of the table it stays on the last value.
    if (++this.dragStep < cursorSteps.length) {
      delta = cursorSteps[this.dragStep];
    } else {
      delta = cursorSteps[cursorSteps.length - 1];
    }

    int scale = GuiResources.tier;
    int targetX = this.cursorX + dirX * delta * scale;
    int targetY = this.cursorY + dirY * delta * scale;
    // While a direction is held, the target is clamped to the inner edge of the rowCount margin.
    // edgeDirX/edgeDirY then report 0, so the cursor stops at the edge instead of
    // panning the map. Only a fresh press into the margin scrolls the view.
    if (reset == 0) {
      if (edgeDirX(targetX) != 0) {
        if (dirX < 0) {
          targetX = GuiResources.gridRows;
        } else {
          targetX = getScreenWidth() - GuiResources.gridRows;
        }
      }
      if (edgeDirY(targetY) != 0) {
        if (dirY < 0) {
          targetY = GuiResources.gridRows;
        } else {
          targetY = getScreenHeight() - GuiResources.gridRows;
        }
      }

    }

    moveViewTo(targetX, targetY, reset != 0, false);
  }

  /**
   * Zooms in, or with zoomStepping off moves forward in the view history.
   */
  private void stepForward() {
    if (this.zoomStepping) {
      this.mapView.zoomIn();
      return;
    }

    this.mapView.goForward();
  }

  /**
   * While the pad is open, this consumes the key, drops the auto-close deadline and raises
   * editValue up to the scale step; with the pad closed it returns false so the caller nudges
   * instead.
   */
  private boolean stepEditUp() {
    if (!this.editMode) {
      return false;
    }
    this.editDeadline = 0;
    if (this.editValue < this.mapView.getScaleStep()) {
      this.editValue += 1;
      requestRepaint();
    }
    return true;
  }

  private void stepBack() {
    if (this.zoomStepping) {
      this.mapView.zoomOut();
      return;
    }

    this.mapView.goBack();
  }

  /**
   * The lowering counterpart, stopping at minZoom.
   */
  private boolean stepEditDown() {
    if (!this.editMode) {
      return false;
    }
    this.editDeadline = 0;
    if (this.editValue > minZoom()) {
      this.editValue -= 1;
      requestRepaint();
    }
    return true;
  }

  /**
   * Saves the cursor before a map request so clearAnchor can tell whether the user moved it
   * meanwhile.
   */
  private void saveAnchor() {
    this.anchorX = this.cursorX;
    this.anchorY = this.cursorY;
    this.anchored = true;
  }

  /**
   * Keeps editValue between minZoom and the view's scale step.
   */
  private void clampEditValue() {
    if (this.editValue < minZoom()) {
      this.editValue = minZoom();
    }
    if (this.editValue > this.mapView.getScaleStep()) {
      this.editValue = this.mapView.getScaleStep();
    }
  }

  /**
   * Zeroing paintCounter makes the next paint a full one, not a cursor-only refresh.
   */
  private void requestRepaint() {
    this.paintCounter = 0;

    requestRepaintNow();
  }

  /**
   * In sprite mode only the display sprite moves; otherwise a repaint draws the cursor.
   */
  private void updateSprite() {
    if (this.spriteMode) {
      DisplayExt.setSpritePos(cursorX, cursorY);
    } else {
      requestRepaintNow();
    }
  }

  /**
   * Back to plain map browsing: clears the selection, the coordinate display and the alternate
   * mode, and marks that showMap must recentre.
   */
  public final void resetModes() {
    this.wasNavigating = true;
    this.altMode = 0;
    Storage.showCursorCoordinates = false;
    applyImeMode();
    resetGps();
    setMapMode(0);
  }

  public final void setReturnPending() {
    this.returnPending = true;
  }

  private void resetGps() {
    this.gpsStartTime = 0;
    updateGpsAtTop();
  }

  /**
   * The pad auto-closes editRepeatMs (1000 ms) after the last change, and onTick then applies the
   * value through cancelEdit.
   */
  private void armEditDeadline()
  {
    this.editDeadline = (AppUtil.currentTimeMillisInt() + this.editRepeatMs);
  }

  /**
   * Retries the failed request; if the view cannot retry, an error dialog opens.
   */
  private void showNoRoute()
  {
    if (!this.mapView.retry()) {
      this.confirmDialog = Dialog.createFromString(StringResources.getString(842),
        StringResources.getString(202), 258, this);
    }
  }

  /**
   * Coalesces repaints to at most one per delay since the last paint. When the due time has
   * passed, a repaint happens at once; otherwise the earliest due time is kept for finishRepaint.
   * With lastPaint 1000, delay 50 and now 1020, the repaint waits until a tick at 1050 or later.
   */
  private void scheduleRepaint(int delay)
  {
    int due = this.lastPaint + delay;
    int wait = due - AppUtil.currentTimeMillisInt();
    MapScreen mapScreen;
    boolean flag;
    if (wait <= 0) {
      mapScreen = this;
      flag = false;
      mapScreen.repaintPending = flag;
      if (!this.repaintPending)
        requestRepaint();
      return;
    }
    if ((!this.repaintPending) || (due - this.repaintAt < 0)) {
      this.repaintAt = due;
      mapScreen = this;
      flag = true;
      mapScreen.repaintPending = flag;
    }
    if (!this.repaintPending)
      requestRepaint();
  }

  /**
   * While the pad is open these keys step the zoom value; otherwise they nudge the cursor.
   */
  private void panRight() {
    if (!stepEditUp()) {
      nudgeView(0, 1);
    }
  }

  private void panLeft() {
    if (!stepEditUp()) {
      nudgeView(-1, 0);
    }
  }

  private void panDown() {
    if (!stepEditDown()) {
      nudgeView(1, 0);
    }
  }

  private void panUp() {
    if (!stepEditDown()) {
      nudgeView(0, -1);
    }
  }

  /**
   * With hit set, the overlay at the cursor is queried and a positive result becomes a label. On
   * the dwell path (hit false), the query runs only if canEditRoute holds. Otherwise, when there
   * are no tiles and an image lies under the cursor, the overlay's record is labelled.
   */
  private void handleMapAction(boolean hit) {
    int btn = (hit ? 1 : (canEditRoute()) ? 1 : 0);
    int list = (hit ? 1 : (this.mapView.getTileCount() != 0) ? 0 : 1);
    int result;
    if (btn != 0) {
      result = this.mapView.nudgeCursor(this.cursorX, this.cursorY);
      if (result > 0) {
        showText(null, null, (result == 1));
        return;
      }
    } else if (list != 0 && this.mapView.hasImageAt(this.cursorX, this.cursorY)) {
      showAddressLabel(this.mapView.getOverlay());
    }
  }

  /**
   * Selects a record, or clears the selection on null, shows its label and resets blinking; with
   * update set, the map also moves to it within the given bound.
   */
  public final void setAddress(PlaceRecord item, boolean update, boolean spell, int bound) {
    this.selectedItem = item;
    this.selectedPoint = (item == null ? null : new GeoPoint(this.selectedItem.location));
    this.keepNearby = spell;
    showAddressLabel(this.selectedItem);
    updateFollowFlags();
    if (update) {
      routeToPointAt(this.selectedPoint, bound);
    }
  }

  /**
   * Moves the map to a point. An invalid point or type 5 uses type 8. Coordinates are taken in the
   * type's own system, and the zoom is clamped to the bound and to minZoom. If requestTile does
   * not handle it, centerOnPoint decides between a new request and a cursor jump.
   */
  public final void routeToPoint(IntPoint point, int boundDegrees, int typeFilter, boolean forceMove) {
    if (!point.isValid()) {
      typeFilter = 8;
    }
    if (typeFilter == 5) {
      typeFilter = 8;
    }

    GeoPoint geo = new GeoPoint(point);
    boolean wgs84 = MapEntity.isSpecialType(typeFilter);
    int xPos = geo.getXOrStored(wgs84);
    int yPos = geo.getYOrStored(wgs84);
    int newZoom = this.mapView.clampZoom(boundDegrees, typeFilter);
    updateGpsAtTop();
    int minZoom = minZoom();
    if (newZoom < minZoom) {
      newZoom = minZoom;
    }

    if (!this.mapView.requestTile(xPos, yPos, newZoom, typeFilter)) {
      centerOnPoint(xPos, yPos, newZoom, typeFilter, forceMove);
    }
  }

  private void routeToPointAt(IntPoint point, int boundDegrees) {
    routeToPoint(point, boundDegrees, this.mapView.getType(), false);
  }

  /**
   * Shows the box between two points with one type 8 request. A missing end falls back to a single
   * point with bound 1001.
   */
  public final void routeBetween(IntPoint start, IntPoint end) {
    if (end == null) {
      routeToPointAt(start, 1001);
      return;
    }

    GeoPoint startGeo = new GeoPoint(start);
    GeoPoint endGeo = new GeoPoint(end);
    int startX = startGeo.getXOrStored(true);
    int startY = startGeo.getYOrStored(true);
    int endX = endGeo.getXOrStored(true);
    int endY = endGeo.getYOrStored(true);

    if (!this.mapView.requestTileAt(startX, startY, endX, endY, 8)) {
      saveAnchor();
      this.mapView.request(startX, startY, endX, endY, 0, 8, 1);
    }
  }

  /**
   * Moves the cursor or pans the map. On soft-input devices, or with releaseOnEdge, any movement
   * pans by its sign on each axis. Otherwise only a target in the edge margin pans: with gridRows
   * 16 and width 240, x 235 pans right. Axes that do not pan take the target at once. Without
   * animate no pan is issued, and a pan ends GPS following.
   */
  private void moveViewTo(int targetX, int targetY, boolean animate, boolean releaseOnEdge)
  {
    if ((!this.cursorEnabled) || (this.readOnly)) {
      return;
    }

    int panX;
    int panY;
    if ((DeviceInfo.hasSoftInput) || (releaseOnEdge)) {
      panX = targetX - this.cursorX;
      panY = targetY - this.cursorY;
      if ((panX == 0) && (panY == 0)) {
        return;
      }
      if (panX < 0) {
        panX = -1;
      } else if (panX > 0) {
        panX = 1;
      }

      if (panY < 0) {
        panY = -1;
      } else if (panY > 0) {
        panY = 1;
      }
    } else {
      panX = edgeDirX(targetX);
      panY = edgeDirY(targetY);
    }

    if (panX == 0) {
      this.cursorX = targetX;
    }
    if (panY == 0) {
      this.cursorY = targetY;
    }

    if ((panX == 0) && (panY == 0)) {
      checkCursorTarget();
      updateSprite();
      return;
    }

    if (!animate) {
      checkCursorTarget();
      updateSprite();
      return;
    }

    setFollow(false);
    setGpsFollow(false);
    saveAnchor();
    this.mapView.panBy(panX, -panY, Storage.showSpeed);
  }

  /**
   * Follow the current fix; it stays off when GPS is not configured, and turning it on turns off
   * predicted-fix following.
   */
  public final void setFollow(boolean enabled) {
    this.gpsFollow = (enabled & Storage.gpsConfigured);
    if (enabled) {
      this.gpsFollowAlt = false;
    }

    resetGps();
    updateGpsPending();
  }

  private void setGpsFollow(boolean set) {
    this.gpsFollowAlt = set;
    if (set) {
      this.gpsFollow = false;
    }

    updateGpsPending();
    updateFollowFlags();
  }

  /**
   * Shows text in the status box; onTick removes it 5000 ms later.
   */
  private void setStatus(String text) {
    this.statusTime = AppUtil.currentTimeMillisInt();
    this.statusText = text;
  }

  /**
   * Entering modes 1, 2 or 4 with a download pending starts the schematic mode, with the route end
   * label and a pending jump to the end point. Mode 3 marks the route done, and any nonzero mode
   * disables the overlay.
   */
  public final void setMapMode(int value) {
    this.mode = value;
    this.pressCount = 0;

    switch (value) {
      case 1:
      case 2:
      case 4:
        this.schematicOn = this.navigator.hasDownloadPending();
        this.pendingReset = this.schematicOn;
        break;
      default:
        this.schematicOn = false;
        this.pendingReset = false;
        break;
    }

    if (this.schematicOn) {
      this.schematicText = this.navigator.endPoint.formatSingleLine();
      this.schematicPoint = new GeoPoint(this.navigator.endPoint.location);
      setStatus("schematic representation");
    } else {
      this.schematicText = null;
      this.schematicPoint = null;
    }

    if (this.mode == 3) {
      this.routeDone = true;
    }

    if (value != 0) {
      this.mapView.enabled = false;
    }

    updateMenuState();
  }

  private void setEditMode(boolean enabled) {
    Storage.showCursorCoordinates = enabled;
    requestRepaintNow();
  }

  public final void setRouteDone(boolean state) {
    this.routeDone = state;
  }

  public final void setShowPoints(boolean poi, boolean route) {
    this.showRightPoints = poi;
    this.showLeftPoints = route;
    updateFollowFlags();
  }

  /**
   * Type 0 follows the current fix, 1 the predicted fix, and 2 fits both fixes once; -1 is treated
   * as 0. With enabled false, only the shorter label timeout is dropped.
   */
  public final void setRouteSearch(boolean enabled, int type)
  {
    if (type == -1) {
      type = 0;
    }

    this.hasRouteSearch = enabled;
    if (!this.hasRouteSearch) {
      return;
    }

    switch (type) {
      case 1:
        setGpsFollow(true);
        break;
      case 0:
        setFollow(true);
        break;
      case 2:
        fitRoute();
        break;
    }
  }

  /**
   * Switches map type while keeping the cursor's map point in the request.
   */
  private void changeMapType(int type) {
    saveAnchor();
    this.mapView.changeType(type, cursorWorldX(), cursorWorldY());
  }

  /**
   * Called when the screen is shown. It starts GPS polling, resets the status clock, re-snaps the
   * cursor, sets the sprite for the current stack, and labels whatever is under the cursor.
   */
  protected final void onCreate()
  {
    if (Storage.gpsConfigured) {
      this.gpsTracker.connectAndPoll();
    }

    this.statusTime = AppUtil.currentTimeMillisInt();
    this.paintCounter = 0;
    BacklightController.dispatchEvent(-1);
    updateGpsPending();
    snapCursor();
    if (this.spriteMode) {
      boolean visible = spriteVisible() && this.stackDepth != 0;
      DisplayExt.setSpriteEnable(visible);
    }
    checkCursorTarget();
  }

  /**
   * Recentres the view once after resetModes, then shows the screen unless a progress dialog is
   * up.
   */
  public final void showMap() {
    if (this.wasNavigating) {
      this.wasNavigating = false;
      this.mapView.centerView();
    }
    if (this.activeDialog == null) {
      ScreenRouter.showScreen(this);
    }
  }

  /**
   * The menu is built once; hidden and enabled states are refreshed on each show from storage,
   * navigator and view state.
   */
  public final void showHelpMenu()
  {
    ItemList dialog = this.menuHelp;
    if (dialog == null) {
      dialog = new ItemList(211, this);
      dialog.addItem(new MenuItem(410));
      dialog.addItem(new MenuItem(591));
      dialog.addItem(new MenuItem(231));
      dialog.addItem(new MenuItem(411));
      dialog.addItem(new MenuItem(620));
      dialog.addItem(new MenuItem(101, 64));
      dialog.addItem(new MenuItem(703));
      this.menuHelp = dialog;
    }
    // Item 703 is hidden and disabled by the same condition.
    dialog.setHidden(703, !((Storage.reportingEnabled) && (Storage.followedName.length() > 0)));
    dialog.setEnabled(410, Navigator.getInstance().isNavigating());
    dialog.setEnabled(591, this.addressBook.searchStatus == 0);
    dialog.setEnabled(231, Storage.gpsConfigured);
    dialog.setEnabled(411, Storage.pinnedAddress != null);
    dialog.setEnabled(620, this.mapView.isTileValid());
    dialog.setEnabled(703, (Storage.reportingEnabled) && (Storage.followedName.length() > 0));
    dialog.show();
  }

  /**
   * Built once, so device and pipeline options are fixed at the first call; only shown while
   * adrAvailable.
   */
  private void showRouteMenu() {
    if (!this.adrAvailable) {
      return;
    }
    ItemList node = this.commandMenu;
    if (node == null) {
      node = new ItemList(55, this);
      node.addItem(new MenuItem(280, 2));
      if (!DeviceInfo.isLowResDevice) {
        node.addItem(new MenuItem(282, 2));
        node.addItem(new MenuItem(283, 2));
        if (Storage.pipelineMode) {
          node.addItem(new MenuItem(284, 2));
          node.addItem(new MenuItem(285, 2));
        }
      }
      this.commandMenu = node;
    }
    int commandId;
    // This maps the map type back to the menu id that changeMapType translates. The two tables
    // must stay in step.
    switch (this.mapView.getType()) {
      case 0:
        commandId = 282;
        break;
      case 2:
        commandId = 284;
        break;
      case 4:
        commandId = 283;
        break;
      case 5:
        commandId = 281;
        break;
      case 6:
        commandId = 285;
        break;
      case 8:
        commandId = 280;
        break;
      default:
        commandId = 0;
        break;
    }
    node.selectExclusive(commandId, true);
    node.show(3);
  }

  /**
   * Lists overlay tiles that are targeted or flagged hidden, in their index colours; a targeted
   * tile without the flag is shown disabled. Ids are 6002+index, decoded by moveCursor. The
   * selection defaults to 6001, or 6000 when the overlay is off.
   */
  private void showPipeMenu() {
    if (!Storage.pipelineMode) {
      return;
    }
    ItemList dlg = new ItemList(839, this);
    int tileCount = this.mapView.getTileCount();
    MapEntity[] tiles = this.mapView.getTiles();
    MapEntity head = this.mapView.targetTile;
    int selected = 6001;

    dlg.addItem(new MenuItem(6000, 0, "Geen leidingen", 34));
    dlg.addItem(new MenuItem(6001, 0, 840, 34));

    int tileId;
    for (int idx = 0; idx < tileCount; idx++) {
      tileId = 6000 + idx + 2;

      boolean active = tiles[idx].sameKey(head);
      boolean keep = tiles[idx].hidden;

      if ((!active) && (!keep)) {
        continue;
      }

      MenuItem item = dlg.addItem(new MenuItem(tileId, tiles[idx].getLabel(), 2));
      item.color = tiles[idx].index;
      if (!keep) {
        dlg.setEnabled(tileId, false);
      }
      if (active) {
        selected = tileId;
      }
    }

    if (!this.mapView.enabled) {
      selected = 6000;
    }

    dlg.selectExclusive(selected, true);
    dlg.show(3);
  }

  /**
   * Ends both follow modes and shows the box spanned by the current and predicted fixes, with min
   * and max corners so the order does not matter.
   */
  private void fitRoute() {
    this.gpsFollowAlt = false;
    this.gpsFollow = false;

    GpsFix2 cur = this.gpsTracker.getCurrentFix();
    GpsFix2 fut = this.gpsTracker.getPredictedFix();
    if ((cur == null) || (fut == null)) {
      return;
    }

    int curX = cur.position.getX();
    int curY = cur.position.getY();
    int futX = fut.position.getX();
    int futY = fut.position.getY();

    int startX = Math.min(curX, futX);
    int endX = Math.max(curX, futX);
    int startY = Math.min(curY, futY);
    int endY = Math.max(curY, futY);

    routeBetween(new IntPoint(startX, startY), new IntPoint(endX, endY));
  }

  /**
   * Leaves guidance mode when navigating an online route; otherwise nothing happens.
   */
  private void showSearch() {
    if (this.navigator.isNavigating()) {
      if (!this.navigator.offlineRoute) {
        ScreenRouter.setGuidanceMode(false);
      }
    }
  }

  /**
   * Starts the timed label from a record's one-line text, or from text when no record is given,
   * and removes the route end label. Lifetime is 5000 ms, or 3000 ms with route search. When
   * forceRepaint is set and a label is already active, the repaint is left out.
   */
  private void showText(String text, PlaceRecord item, boolean forceRepaint) {
    boolean skipRepaint = forceRepaint && this.searchActive;
    this.schematicText = null;
    if (this.searchLock == null) {
      this.searchLock = new Object();
    }
    synchronized (this.searchLock) {
      this.searchText = text;
      this.searchResult = item;
      if (this.searchResult != null) {
        this.searchText = this.searchResult.formatSingleLine();
      }
      int timeoutMs = 5000;
      if (this.hasRouteSearch) {
        timeoutMs = 3000;
      }
      this.searchDeadline = AppUtil.currentTimeMillisInt() + timeoutMs;
      this.searchActive = true;
      if (!skipRepaint) {
        requestRepaint();
      }
    }
  }

  private void showAddressLabel(PlaceRecord item) {
    showText(null, item, false);
  }

  /**
   * A pending end-point jump takes the place of the first menu opening.
   */
  private void showEditMenu() {
    if (handlePendingReset()) {
      return;
    }
    ItemList node = this.editMenu;
    if (node == null) {
      node = new ItemList(29, this);
      node.setFlag(4096, true);
      node.addItem(new MenuItem(614,
        StringResources.getString(614), '*', 0));
      node.addItem(new MenuItem(615,
        StringResources.getString(615), '#', 0));
      node.addItem(new MenuItem(889,
        StringResources.getString(889), '1', 32));
      node.addItem(new MenuItem(1804,
        StringResources.getString(3), '7', 0));
      node.addItem(new MenuItem(1805,
        StringResources.getString(31), '9', 0));
      this.editMenu = node;
    }
    node.setEnabled(1804, this.mapView.hasPrevious());
    node.setEnabled(1805, this.mapView.hasNext());
    node.show(3);
  }

  /**
   * The fire-key lookup. A record near the cursor is shown at once. Otherwise the bare point is
   * selected, a waiting title is shown, and the address book is asked for that position; the
   * result is later shown through showSearchResult.
   */
  private void startRouteAt() {
    this.routeStart = cursorPoint();
    PlaceRecord found = findAddressAt(this.cursorX, this.cursorY, GuiResources.scale);
    if (found != null) {
      showAddress(found);
      return;
    }
    setAddress(new PlaceRecord(this.routeStart), false, true, 0);
    this.titleText = StringResources.getString(625);
    this.errorText = null;
    requestRepaint();
    this.addressBook.requestPosition(this.routeStart.getX(), this.routeStart.getY(), 91);
  }

  private void openAddress() {
    if (this.selectedItem == null) {
      return;
    }
    ScreenRouter.showDestination(this.selectedItem, 38);
  }

  /**
   * Each tick expires the status text, runs a due dwell action, applies an expired pad and
   * advances the blink. Only every third tick (counter 0 and 1 return, 2 proceeds) checks the
   * label timeout, GPS follow and deferred repaints.
   */
  public final void onTick() {
    if ((this.statusText != null) && (this.statusTime != 0)) {
      int nowMs = AppUtil.currentTimeMillisInt();
      if (nowMs - this.statusTime > 5000) {
        this.statusText = null;
        requestRepaintNow();
      }

    }

    checkKeyHold();
    if ((this.editMode) && (this.editDeadline != 0)) {
      int nowMs = AppUtil.currentTimeMillisInt();
      if (nowMs - this.editDeadline > 0) {
        cancelEdit();
      }
    }

    if (!DeviceInfo.isLowResDevice) {
      pollGps();
    }

    if (this.tickCounter++ <= 1) {
      return;
    }
    this.tickCounter = 0;

    checkSearchTimeout();
    if (!DeviceInfo.isLowResDevice) {
      checkGpsTarget();
      finishRepaint();
    }
  }

  /**
   * Drives the selected dot's blink: it flips the phase and schedules a light repaint that skips
   * the map layers. Nothing happens in pipeline mode or without canFollow.
   */
  private void pollGps() {
    if (Storage.pipelineMode) {
      return;
    }
    if (!this.canFollow) {
      return;
    }

    this.blinkPhase += 1;
    if (this.blinkPhase > 1) {
      this.blinkPhase = 0;
    }
    this.skipPaint = true;

    scheduleRepaint(50);
  }

  /**
   * Follow step. Nothing happens unless following is on, the screen is shown, no load is running
   * or failed, and no load message is up. Fast driving in a non-zero mode with spareSwitch leaves
   * the screen. Moves happen at most once per 5000 ms, or at once after following starts.
   */
  private void checkGpsTarget() {
    if ((!this.gpsPending)) {
      return;
    }

    if (!isShown() || ((this.dirty2))) {
      return;
    }
    if ((this.messageShown)) {
      return;
    }

    updateGpsAtTop();
    if ((this.gpsAtTop) && (Storage.spareSwitch) && (this.mode != 0)) {
      handleModeBack();
      return;
    }

    boolean modePlain = (this.gpsFollow) && (this.gpsPulse);
    boolean modeRotate = (this.gpsFollowAlt) && (this.gpsTracker.dirty);

    if ((!modePlain) && (!modeRotate) && (!this.gpsRequest)) {
      return;
    }

    boolean wgs84 = this.mapView.isSpecial();
    int xPos = 0;
    int yPos = 0;
    boolean hasTarget = false;
    int now = AppUtil.currentTimeMillisInt();
    if ((this.gpsLastTime == 0) || (now - this.gpsLastTime > 5000)) {
      if (this.gpsFollow) {
        GpsFix2 fix = this.gpsTracker.currentFix;
        if (fix.hasUsableFix()) {
          xPos = fix.position.getXOrStored(wgs84);
          yPos = fix.position.getYOrStored(wgs84);
          hasTarget = true;
          this.gpsPulse = false;
        }
      } else if (this.gpsFollowAlt) {
        this.gpsTracker.dirty = false;
        if (this.gpsTracker.predictedFix.isValid()) {
          GpsFix2 fix = this.gpsTracker.predictedFix;
          xPos = fix.position.getXOrStored(wgs84);
          yPos = fix.position.getYOrStored(wgs84);
          hasTarget = true;
        }
      }
    }

    if (!hasTarget) {
      return;
    }

    int minZoom = minZoom();
    // When predicted-fix following needs no move, a repaint is scheduled one second out instead.
    if (!panOrZoomAt(xPos, yPos, minZoom, this.gpsRequest)) {
      if (modeRotate) {
        scheduleRepaint(1000);
      }
      return;
    }

    this.gpsRequest = false;
    this.gpsLastTime = now;
  }

  /**
   * Fires the deferred repaint once its due time is reached.
   */
  private void finishRepaint()
  {
    if (!this.repaintPending) {
      return;
    }
    int wait = AppUtil.currentTimeMillisInt() - this.repaintAt;
    if (wait < 0) {
      return;
    }
    this.repaintPending = false;
    requestRepaint();
  }

  /**
   * Runs the dwell action once its deadline passes, and clears the deadline so it fires only once.
   */
  private void checkKeyHold()
  {
    if ((this.keyHoldDeadline == 0) ||
      (this.keyHoldDeadline - AppUtil.currentTimeMillisInt() > 0)) {
      return;
    }
    this.keyHoldDeadline = 0;
    handleMapAction(false);
  }

  private void checkSearchTimeout()
  {
    if (!this.searchActive) {
      return;
    }
    synchronized (this.searchLock) {
      if (AppUtil.currentTimeMillisInt() - this.searchDeadline >= 0) {
        clearSearch();
      }
    }
  }

  private void toggleEdit() {
    boolean enabled = !this.editMode;
    setEditOpen(enabled);
  }

  /**
   * Only pushes out a deadline that is already armed; it never arms one.
   */
  private void extendKeyHold() {
    if ((this.keyHoldDeadline == 0)) {
      return;
    }
    int now = AppUtil.currentTimeMillisInt();
    this.keyHoldDeadline = now + this.dwellMs;
  }

  /**
   * Chooses the soft-key commands handled by onCommand: in the pad, back closes and the left key
   * applies; otherwise, by mode, route state, error and loading, with loading turning back into
   * cancel.
   */
  private void updateMenuState() {
    if (this.editMode) {
      this.backAction = 3;
      this.leftActionId = 6;
    } else {
      this.backAction = 11;
      this.leftActionId = 29;
      if (this.readOnly) {
        this.leftActionId = 0;
      }
      if (this.mode != 0) {
        this.backAction = 3;
        if (this.routeDone) {
          this.leftActionId = 11;
        }
      }
      if (this.errorText != null) {
        this.leftActionId = 24;
      }
      if (this.mapView.isLoading()) {
        this.backAction = 21;
      }
    }

    updateSoftKeys();
  }

  /**
   * Labels a record under the cursor if there is one. Otherwise, on devices without soft input, it
   * runs the map action at once or, when canSelect holds, arms the dwell timer.
   */
  private void checkCursorTarget() {
    PlaceRecord item = findAddressAt(this.cursorX, this.cursorY, GuiResources.scale);
    if (item != null) {
      showAddressLabel(item);
      return;
    }

    int canSelect = canSelect() ? 1 : 0;
    if (DeviceInfo.hasSoftInput) {
      return;
    }
    if (canSelect == 2) {
      return;
    }
    if (canSelect == 0) {
      handleMapAction(false);
      return;
    }

    this.keyHoldDeadline = AppUtil.currentTimeMillisInt() + this.dwellMs;
  }

  /**
   * Also resets blinkPhase so a new selection starts in its first colour.
   */
  private void updateFollowFlags() {
    this.canFollow = (this.selectedItem != null);
    if ((this.showRightPoints) && (this.addressBook.searchStatus == 0)) {
      this.canFollow = false;
    }
    if ((DeviceInfo.isLowResDevice)) {
      this.canFollow = false;
    }
    this.blinkPhase = 0;
  }

  /**
   * On the switch into following, this requests one immediate move (gpsLastTime 0) and clears the
   * dirty state; while already pending it does nothing.
   */
  private void updateGpsPending() {
    boolean enabled;
    if (this.gpsFollow || this.gpsFollowAlt) {
      if (this.gpsPending) {
        return;
      }
      enabled = true;
      this.gpsRequest = true;
      this.gpsLastTime = 0;
      this.dirty2 = false;
      this.gpsPulse = true;
      this.gpsTracker.dirty = true;
    } else {
      enabled = false;
    }

    this.gpsPending = enabled;
  }

  /**
   * gpsAtTop becomes true when following a usable fix faster than 20000 for more than 2000 ms.
   * Each check without that condition restarts the clock: false at t=1000 and true at t=3100 gives
   * 2100 ms, which sets it.
   */
  private void updateGpsAtTop() {
    GpsFix2 fix = this.gpsTracker.currentFix;
    if (this.gpsFollow && fix.hasUsableFix() && fix.speed > 20000) {
      if (this.gpsAtTop) {
        return;
      }
      if (this.gpsStartTime == 0 || AppUtil.currentTimeMillisInt() - this.gpsStartTime > 2000) {
        this.gpsAtTop = true;
      }
    } else {
      this.gpsAtTop = false;
      this.gpsStartTime = AppUtil.currentTimeMillisInt();
    }
  }

  /**
   * cursorWorldX/Y are read before panView because panView changes the mapping. When it returns
   * 1, those saved coordinates are converted back so the cursor stays on the same map spot.
   */
  private void snapCursor() {
    if (!DeviceInfo.isRotatingOrE90) {
      return;
    }
    int worldX = cursorWorldX();
    int worldY = cursorWorldY();
    int anchorDir = mapView.panView(this.cursorX, this.cursorY);

    if (anchorDir == 0) {
      return;
    }

    // Other nonzero results only need a repaint; result 1 restores the cursor to its saved map
    // spot and drops the label.
    if (!(anchorDir == 1)) {
      requestRepaintNow();
    } else {
      this.cursorX = mapView.toScreenX(worldX);
      this.cursorY = mapView.toScreenY(worldY);
      clearSearch();
      requestRepaintNow();
    }
  }

  /**
   * Consumes the first zoom or menu action after the schematic mode starts: marks the route done
   * and selects and moves to the navigator's end point with bound 1001.
   */
  private boolean handlePendingReset() {
    if ((!this.pendingReset)) {
      return false;
    }
    this.pendingReset = false;
    this.routeDone = true;
    updateMenuState();
    setAddress(this.navigator.endPoint, true, false, 1001);
    return true;
  }

  /**
   * Refreshes submenu entries by the ids added in buildMenu before the menu is shown again.
   */
  protected final void onSubmenuClose() {
    this.submenu.setEnabled(53,
      this.navigator.isNavigating() && (!this.navigator.offlineRoute));
    this.submenu.setEnabled(292, this.selectedItem != null);
    this.submenu.setEnabled(897, this.selectedItem != null);
    this.submenu.setHidden(55, !this.adrAvailable);
    this.submenu.selectExclusive(Storage.showCursorCoordinates
      ? 215
      : 214, true);
    this.submenu.setHidden(1920, !Storage.serviceUnlocked);
    this.submenu.setEnabled(886, isCursorOffSpot());
    this.submenu.setEnabled(1839,
      isRouteUnlinked());
  }

  protected final void onLayoutChanged() {
    snapCursor();
  }

  protected final void resetPaintCounter() {
    this.paintCounter = 0;
  }

  /**
   * force ORs into gpsPulse so plain following may move again, with a repaint at most one second
   * after the last one.
   */
  public final void requestGpsRefresh(boolean force) {
    if (DeviceInfo.isLowResDevice) {
      return;
    }
    this.gpsPulse |= force;
    scheduleRepaint(1000);
  }

  /**
   * Opens the pad if needed and steps the value, clamped. The auto-close deadline is armed when
   * the pad was closed or already timing. A pad held open with no deadline, as after a touch on
   * it, stays untimed.
   */
  private void adjustEditValue(int delta) {
    if (handlePendingReset()) {
      return;
    }

    boolean wasActive = (!this.editMode || this.editDeadline != 0);
    setEditOpen(true);
    this.editValue += delta;
    clampEditValue();

    if (wasActive) {
      armEditDeadline();
    }
    requestRepaint();
  }

  /**
   * Digit entry sets the level directly; it is clamped when the pad is next painted.
   */
  private void setEditValue(int value) {
    this.editValue = value;
    armEditDeadline();
    requestRepaint();
  }

  /**
   * Opening starts from the current zoom level with no deadline; a pending end-point jump takes
   * the place of the change.
   */
  private void setEditOpen(boolean open) {
    if (handlePendingReset()) {
      return;
    }
    if ((this.editMode == open)) {
      return;
    }
    this.editDeadline = 0;
    this.editMode = open;
    updateMenuState();
    if (this.editMode) {
      this.editValue = this.mapView.getZoomLevel();
    }
    requestRepaint();
  }

  /**
   * While a control is being touched or the edit pad is open, a release triggers the touched
   * control and never moves the map. Codes 1–3 are the pad buttons and slider. Codes 5–11 are
   * toolbar buttons, numbered 5 + their index in paintToolbar.
   */
  protected final void onSelect(int x, int y) {
    if ((this.touchMode != 0) || (this.editMode)) {
      // A release after a slider drag keeps the pad open and arms its timer if the finger is still
      // on the slider, and closes it without applying otherwise.
      if (this.touchMode == 3) {
        if (this.touchHit == 3)
          armEditDeadline();
        else
          setEditOpen(false);
      } else {
        switch (this.touchHit) {
        default:
          break;
        case 1:
          stepEditDown();
          break;
        case 2:
          stepEditUp();
          break;
        case 4:
          closeEditIfOpen();
          break;
        case 5:
          toggleEdit();
          break;
        case 6:
          showRouteMenu();
          break;
        case 7:
          showPipeMenu();
          break;
        case 8:
          postCommand(101);
          break;
        case 9:
          postCommand(1839);
          break;
        case 10:
          stepBack();
          break;
        case 11:
          stepForward();
        }
      }

      this.touchHit = 0;
      this.touchMode = 0;
      requestRepaint();
      return;
    }
    // A plain tap moves the cursor there, panning if it lands in the edge margin.
    moveViewTo(x, y, true, false);
  }

  /**
   * While a control is pressed, dragging moves the slider or updates the highlight, which clears
   * once the finger leaves the control first pressed. Otherwise the cursor follows the finger
   * without panning.
   */
  protected final void onPointerDrag(int x, int y) {
    if ((this.touchMode != 0) || (this.editMode)) {
      int newHit = 0;
      if (this.touchMode == 3) {
        if ((x >= this.editLeft) && (x <= this.editLeft + this.editWidth)) {
          newHit = 3;
          this.dragSlideY = y;
          int diff = this.mapView.getScaleStep() - this.mapView.getPanLimit();
          if (this.editBarLen > 0) {
            // Finger y maps back to a level in proportion: pan limit 0, scale step 20, track top
            // 50, length 100 and y 100 give 10.
            this.editValue = (this.mapView.getPanLimit() + diff * (y - this.editBarTop) / this.editBarLen);
          }
          clampEditValue();
        }
      } else {
        newHit = hitTestControls(x, y);
      }
      if (newHit != this.touchMode) {
        newHit = 0;
      }

      if (newHit != this.touchHit) {
        this.touchHit = newHit;
        requestRepaintNow();
      }
      return;
    }
    moveViewTo(x, y, false, false);
  }

  protected final void onPress(int x, int y)
  {
    // The hit test uses geometry from the last paint, so a press before the first paint finds no
    // control.
    int touch = hitTestControls(x, y);
    this.touchMode = touch;
    this.touchHit = touch;
    if ((this.editMode)) {
      // A zero deadline keeps onTick from closing the pad while a finger is down. Releasing on the
      // slider arms it again.
      this.editDeadline = 0;
      this.dragSlideY = y;
      requestRepaint();
    }
  }

  /**
   * A cursor-only refresh when paintCounter is set. Otherwise, outside the pad or on a full
   * redraw, it draws the map and overlays, then the top text line, which sets textHeight for later
   * boxes, and the panels. The toolbar, name or route list, pad and chrome come after, on every
   * full paint.
   */
  protected final void paintContent(Graphics g) {
    if (this.paintCounter > 0) {
      paintSoftKeysNew(g);
      this.paintCounter = 0;
      paintSoftKeysNew(g);
      return;
    }

    resetHold();

    this.lastPaint = AppUtil.currentTimeMillisInt();
    // With the pad open and no full redraw, the map layers are left as they are and only the
    // controls above them are drawn.
    if ((!this.editMode) || (this.fullRedraw)) {
      this.skipPaint = (this.skipPaint & !this.fullRedraw);
      if ((!this.skipPaint)) {
        // A custom layout with a title only clears the screen when a layout is pending and does
        // not draw the map.
        if ((DeviceInfo.customLayout) && (this.titleText != null)) {
          if (this.layoutPending) {
            g.setColor(16777215);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
          }
        } else if (this.mapView.paint(g)) {
          paintRoute(g);
          paintPoints(g);
          paintGps(g);
        }

        if (this.titleText != null) {
          this.textHeight = drawMenuLine(g, this.titleText);
        } else if (this.errorText != null) {
          this.textHeight = drawAlertLine(g, this.errorText);
        } else if ((this.textHeight = paintSchematic(g)) == 0) {
          this.textHeight = paintSearch(g);
        }

        paintCompass(g);
        paintTime(g);
        paintScale(g);
        paintCursorCoords(g);
        paintStatus(g);
      }

      paintPoint(g, this.selectedPoint, 16777215, 16711935);
      paintSoftKeysNew(g);
      this.skipPaint = false;
    }
    paintToolbar(g);
    if ((this.textHeight == 0) && (paintName(g) == 0)) {
      paintRouteList(g);
    }

    paintEditPad(g);
    paintChrome(g, -1);

    this.lastPaint = AppUtil.currentTimeMillisInt();
    this.repaintPending = false;
  }
}
