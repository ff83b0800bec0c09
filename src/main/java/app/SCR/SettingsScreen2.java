/*
 * Builds a tree of settings menus whose items are identified by integer codes, and maps each code
 * either to an action or to a field in Storage. A selection reaches handleEvent, which does one of
 * three things: runs an action, attaches a newly built submenu to the item, or passes the item to
 * dispatchCommand. dispatchCommand writes the setting, persists it and resyncs the visible menus.
 * Each create method that builds a settings submenu calls its matching sync method, which sets
 * checkmarks and radio selections from the current Storage values, so those submenus open showing
 * what is stored. Reset and delete actions first show a confirmation dialog; pendingDialogAction
 * remembers which one to run when onDialogResult is called.
 */
package app.SCR;

import app.DeviceInfo;
import app.NavBridge;
import app.Storage;
import app.ScreenRouter;
import app.StringResources;
import app.GPS.TrackingController;
import app.IO.FileStore;
import app.IO.HttpTransfer;
import app.MEDIA.AudioPlayer;
import app.MEDIA.CaptureScreen;
import app.UI.BacklightController;
import app.UI.DialogListener;
import app.UI.ItemListener;
import app.UI.Dialog;
import app.UI.FontTestScreen;
import app.UI.ItemList;
import app.UI.MenuItem;

/**
 * Plays both listener roles: item selections arrive as MenuItem entries, and confirmation dialogs
 * created by the prompt methods pass this instance so their results come back to onDialogResult.
 */
public final class SettingsScreen2 extends ItemList implements ItemListener,
		DialogListener {
	/**
	 * Timeout choices in minutes; 0 is shown with the label of resource 870.
	 */
	private static final int[] TIMEOUT_MINUTES;

	/**
	 * Extra distances in meters offered in the distance submenu.
	 */
	private static final int[] DISTANCE_STEPS = {0, 25, 50, 100, 150, 200, 300,
			400, 500, 750, 1000};

	/**
	 * Action run when the open confirmation dialog is accepted (100 or 101).
	 */
	private int pendingDialogAction;

	static {
		// Each value becomes item code 8500 plus the minutes, so 120 gives 8620. That lies inside
		// the 8500 to 8799 range that dispatchCommand decodes back to minutes.
		TIMEOUT_MINUTES = new int[] {0, 5, 10, 15, 20, 25, 30, 60, 120};
	}

	/**
	 * Titles the list with resource 300, sets two list flags and registers this instance as its
	 * own item listener; the items themselves are added later by populate, not here.
	 */
	public SettingsScreen2() {
		super(StringResources.getString(300));
		setFlag(0x400000, true);
		setFlag(1, true);
		setListener((ItemListener) this);
	}

	/**
	 * Stores the setting behind a checkbox or radio item and persists it.
	 */
	private void dispatchCommand(final MenuItem entry) {
		// Stays false for codes that match no case or range and for the server diagnostics item,
		// so those neither save nor trigger a resync.
		boolean changed = false;
		final boolean checked = entry.checked;
		// Every plain break inside the switch leads to changed = true below, while break dispatch
		// jumps past it; this is how each case decides whether the settings get saved.
		dispatch: {
			switch (entry.type) {
			case 131:
				Storage.showTooltips = checked;
				break;
			case 148:
				// Muting goes straight to the audio player rather than to a Storage field, and
				// syncAudioMenu reads it back through AudioPlayer.isMuted.
				AudioPlayer.getInstance().setMuted(checked);
				break;
			case 219:
				Storage.showPoiLabels = checked;
				break;
			case 220:
				Storage.option220 = checked;
				break;
			case 222:
				Storage.showSpeedCams = checked;
				break;
			case 225:
				Storage.showRouteLine = checked;
				break;
			case 261:
			case 262:
			case 263:
				// The three-item radio group stores its position, so 262 gives colorScheme 1;
				// syncScreenMenu adds 261 back to select the item.
				Storage.colorScheme = entry.type - 261;
				break;
			case 304:
				Storage.gpsTypesUnlocked = checked;
				break;
			case 313:
				// Codes 313 to 320 each store one power-of-two detail value. syncMapDisplayMenu
				// maps the value back to its code, and any value it does not list selects 314.
				Storage.mapDetail = 128;
				break;
			case 314:
				Storage.mapDetail = 1;
				break;
			case 315:
				Storage.mapDetail = 8;
				break;
			case 316:
				Storage.mapDetail = 16;
				break;
			case 317:
				Storage.mapDetail = 32;
				break;
			case 318:
				Storage.mapDetail = 64;
				break;
			case 319:
				Storage.mapDetail = 2;
				break;
			case 320:
				Storage.mapDetail = 4;
				break;
			case 324:
			case 325:
			case 326:
			case 327:
			case 328: {
				// Each code owns one bit of Storage.mapStyle, and clearing before setting changes
				// only that bit. With mapStyle 0x300, unchecking 325 (bit 0x200) leaves 0x100, and
				// checking it again restores 0x300.
				int flag = 0;
				switch (entry.type) {
				case 324:
					flag = 0x800;
					break;
				case 325:
					flag = 0x200;
					break;
				case 326:
					flag = 0x400;
					break;
				case 327:
					flag = 0x100;
					break;
				case 328:
					flag = 0x1000;
					break;
				// The outer cases admit only 324 to 328, so this branch is not taken; with flag 0
				// both updates would leave mapStyle as it is.
				default:
					break;
				}
				Storage.mapStyle &= ~flag;
				Storage.mapStyle |= checked ? flag : 0;
				break;
			}
			case 330:
			case 331:
				// 330 and 331 form a two-item radio pair, so storing whether 331 was chosen is
				// enough; syncScreenMenu picks 331 for true and 330 for false.
				Storage.fullScreen = entry.type == 331;
				break;
			case 451:
				// Backlight items pass a mode number to the controller: 715 gives 0, 451 gives 1,
				// 452 gives 2, 1200 gives 3 and 1201 gives 4. syncBacklightMenu uses the same
				// pairs in reverse when it reads Storage.routeType.
				BacklightController.setSetting(1);
				break;
			case 452:
				BacklightController.setSetting(2);
				break;
			case 456:
				// Route option codes store 456 as 1, 457 as 0 and 458 as 2; syncRouteOptionsMenu
				// treats every value other than 1 and 2 as 457.
				Storage.fontSize = 1;
				break;
			case 457:
				Storage.fontSize = 0;
				break;
			case 458:
				Storage.fontSize = 2;
				break;
			case 459:
				Storage.showTraffic = checked;
				break;
			case 470:
				// Stored inverted: a checked box stores false here, and syncDebugMenu negates the
				// field again when it sets the checkmark.
				Storage.option470Off = !checked;
				break;
			case 472:
				Storage.option472 = checked;
				break;
			case 473:
				Storage.option473 = checked;
				break;
			case 474:
				Storage.option474 = checked;
				break;
			case 599:
				// Items 599 and 910 both write autoReroute but with opposite sense. Checking 599
				// stores false, while checking 910 stores true. syncDistanceMenu shows the negated
				// value on 599, and syncDebugMenu shows the plain value on 910.
				Storage.autoReroute = !checked;
				break;
			case 608:
				Storage.switchOnBluetooth = checked;
				break;
			case 617:
			case 618:
				// The two rotation items store 0 or 1; syncScreenMenu only selects them on devices
				// where createScreenMenu added them.
				Storage.skinVariant = entry.type - 617;
				break;
			case 622:
				Storage.option622 = entry.checked;
				break;
			case 623:
				Storage.option623 = entry.checked;
				break;
			case 715:
				BacklightController.setSetting(0);
				break;
			case 716:
			case 717:
			case 718:
			case 719:
				// Both fields receive the same offset, so 718 sets viewMode and viewZoom to 2;
				// codes 716 to 719 give 0 to 3, and syncViewModeMenu selects 716 plus viewMode.
				Storage.viewMode = Storage.viewZoom = entry.type - 716;
				break;
			case 723:
				Storage.checkUpdates = checked;
				break;
			case 791:
			case 792:
			case 793:
				// Codes 791 to 793 store skin 0 to 2, read back by syncRouteOptionsMenu as 791
				// plus the skin.
				Storage.skin = entry.type - 791;
				break;
			case 798:
				Storage.option798 = entry.checked;
				break;
			case 800:
			case 801:
			case 802:
			case 803:
			case 804:
			case 805:
			case 806:
			case 807:
			case 808:
				// Codes 800 to 808 store audioFormat 0 to 8, and syncTestMenu selects 800 plus the
				// stored value.
				Storage.audioFormat = entry.type - 800;
				break;
			case 820:
			case 821:
			case 822:
			case 823:
			case 824:
			case 825:
			case 826:
			case 827:
			case 828:
			case 829:
			case 830:
			case 831:
			case 832:
			case 835:
				// The offset is taken from 820 even for 835, so "No API" stores 15, and
				// syncTestMenu then selects 820 plus 15, which is 835 again. reloadConfig runs
				// after the field is written, so it sees the new value.
				Storage.lightApi = entry.type - 820;
				BacklightController.reloadConfig();
				break;
			case 840:
			case 841:
			case 842:
			case 843:
				// Codes 840 to 843 store audioMode 0 to 3.
				Storage.audioMode = entry.type - 840;
				break;
			case 865:
				Storage.autoNight = checked;
				break;
			case 866:
			case 867:
				// 866 and 867 are a radio pair, so storing whether 866 was chosen is enough;
				// syncScreenMenu maps true back to 866.
				Storage.useNativeIme = entry.type == 866;
				break;
			case 868:
				Storage.largeFont = checked;
				// resetCurrent is called only after largeFont has been written, so the canvas
				// reset sees the new value.
				ScreenRouter.canvas.resetCurrent();
				break;
			case 869:
				Storage.backlightOn = checked;
				break;
			case 870:
				Storage.dumpRoute = checked;
				break;
			case 871:
				Storage.dumpTopo = checked;
				break;
			case 876:
				Storage.showLegend = checked;
				break;
			case 881:
				Storage.showAllGpsInfo = checked;
				break;
			case 892:
				Storage.supportRouteReg = checked;
				break;
			case 909:
				Storage.showErrorCodes = checked;
				break;
			case 910:
				Storage.autoReroute = checked;
				break;
			case 961:
				Storage.uploadPartwise = checked;
				break;
			case 964:
				Storage.keepHistory = checked;
				break;
			case 965:
				Storage.rememberSearch = checked;
				break;
			case 966:
				Storage.showFavHistoryOptions = checked;
				break;
			case 975:
				Storage.alwaysChooseState = checked;
				break;
			case 977:
				Storage.substringSearch = checked;
				break;
			case 985:
				Storage.initGpsWithLastFix = checked;
				break;
			case 991:
				Storage.testNavSymbols = checked;
				break;
			case 993:
				Storage.testNavWarnings = checked;
				break;
			case 1000:
				// Codes 1000 to 1073 are the warning checkboxes. The tens digit picks one of the
				// eight arrays and the units digit the index, so 1042 sets optE[2], and
				// syncWarningsMenu reads the same pairs back.
				Storage.optD[0] = checked;
				break;
			case 1001:
				Storage.optD[1] = checked;
				break;
			case 1002:
				Storage.optD[2] = checked;
				break;
			case 1003:
				Storage.optD[3] = checked;
				break;
			case 1004:
				Storage.optD[4] = checked;
				break;
			case 1010:
				Storage.optF[0] = checked;
				break;
			case 1011:
				Storage.optF[1] = checked;
				break;
			case 1012:
				Storage.optF[2] = checked;
				break;
			case 1013:
				Storage.optF[3] = checked;
				break;
			case 1014:
				Storage.optF[4] = checked;
				break;
			case 1020:
				Storage.optH[0] = checked;
				break;
			case 1021:
				Storage.optH[1] = checked;
				break;
			case 1022:
				Storage.optH[2] = checked;
				break;
			case 1023:
				Storage.optH[3] = checked;
				break;
			case 1024:
				Storage.optH[4] = checked;
				break;
			case 1030:
				Storage.optA[0] = checked;
				break;
			case 1031:
				Storage.optA[1] = checked;
				break;
			case 1032:
				Storage.optA[2] = checked;
				break;
			case 1033:
				Storage.optA[3] = checked;
				break;
			case 1040:
				Storage.optE[0] = checked;
				break;
			case 1041:
				Storage.optE[1] = checked;
				break;
			case 1042:
				Storage.optE[2] = checked;
				break;
			case 1043:
				Storage.optE[3] = checked;
				break;
			case 1050:
				Storage.optG[0] = checked;
				break;
			case 1051:
				Storage.optG[1] = checked;
				break;
			case 1052:
				Storage.optG[2] = checked;
				break;
			case 1053:
				Storage.optG[3] = checked;
				break;
			case 1060:
				Storage.optB[0] = checked;
				break;
			case 1061:
				Storage.optB[1] = checked;
				break;
			case 1062:
				Storage.optB[2] = checked;
				break;
			case 1063:
				Storage.optB[3] = checked;
				break;
			case 1064:
				Storage.optB[4] = checked;
				break;
			case 1070:
				Storage.optC[0] = checked;
				break;
			case 1071:
				Storage.optC[1] = checked;
				break;
			case 1072:
				Storage.optC[2] = checked;
				break;
			case 1073:
				Storage.optC[3] = checked;
				break;
			case 1168:
				Storage.screenTimeouts = checked;
				break;
			case 1200:
				BacklightController.setSetting(3);
				break;
			case 1201:
				BacklightController.setSetting(4);
				break;
			case 1700:
			case 1701:
			case 1702:
			case 1703:
			case 1704:
			case 1705:
			case 1706:
			case 1707:
			case 1708:
			case 1709:
			case 1710:
			case 1711:
			case 1712:
				// Codes 1700 to 1712 store server index 0 to 12, so 1704 gives 4; syncTestMenu
				// selects 1700 plus the index.
				Storage.preferredServer = entry.type - 1700;
				break;
			case 1720:
				// Diagnostics change no setting, so break dispatch skips changed = true and
				// nothing is saved or resynced.
				HttpTransfer.runDiagnostics();
				break dispatch;
			case 1798:
				Storage.sendRecalcFlags = checked;
				break;
			case 1877:
				Storage.lockMenusWhileDriving = checked;
				break;
			case 1887:
				Storage.addressConfirmation = checked;
				break;
			case 1908:
				Storage.limitScroll20 = checked;
				break;
			case 1910:
				Storage.useSubscreens = checked;
				break;
			case 1912:
				Storage.testMaxSpeed = checked;
				break;
			case 7110:
			case 7111:
			case 7112:
				// Each GPRS group subtracts its own base: 7111 gives protocol 1, 7123 transport 3
				// and 7132 method 2. syncGprsMenu adds the same bases back.
				Storage.gprsProtocol = entry.type - 7110;
				break;
			case 7120:
			case 7121:
			case 7122:
			case 7123:
				Storage.gprsTransport = entry.type - 7120;
				break;
			case 7130:
			case 7131:
			case 7132:
				Storage.gprsMethod = entry.type - 7130;
				break;
			case 8100:
				// Radius items store meters directly. syncRadiusMenu maps 200, 2000 and 5000 back
				// to their codes, and anything else to 8100.
				Storage.searchRadius = 100;
				break;
			case 8101:
				Storage.searchRadius = 200;
				break;
			case 8102:
				Storage.searchRadius = 2000;
				break;
			case 8103:
				Storage.searchRadius = 5000;
				break;
			default:
				// Range-coded items: the offset from the range start is the value.
				if (entry.type >= 18000 && entry.type < 19000) {
					// Worked example: code 18750 stores extraDistance 750. Range items repaint
					// immediately, set changed themselves and leave through break dispatch,
					// because the plain break path is not used here.
					Storage.extraDistance = entry.type - 18000;
					changed = true;
					requestRepaintNow();
					break dispatch;
				}
				if (entry.type >= 8500 && entry.type < 8800) {
					// Code 8515 stores a 15 minute timeout, while 8500 itself stores 0, the choice
					// that createTimeoutMenu labels with resource 870.
					Storage.screenTimeout = entry.type - 8500;
					changed = true;
					requestRepaintNow();
					break dispatch;
				}
				if (entry.type >= 10000 && entry.type < 10100) {
					// Font items subtract their base: 10026 stores menu font 26, and 10119 reaches
					// the next range and stores list font 19.
					Storage.menuFont = entry.type - 10000;
					changed = true;
					requestRepaintNow();
					break dispatch;
				}
				if (entry.type >= 10100 && entry.type < 10200) {
					Storage.listFont = entry.type - 10100;
					changed = true;
					requestRepaintNow();
				}
				// Codes outside every case and range, such as the -1 item in createViewModeMenu or
				// the code 0 item in createGpsMenu, arrive here with changed still false and do
				// nothing.
				break dispatch;
			}
			changed = true;
		}
		if (changed) {
			// Persist first, then run onHideTransient so the GPS and audio submenus and the
			// admin-only items are resynced; for example 304 changes gpsTypesUnlocked, which
			// decides which GPS type items syncGpsMenu shows.
			Storage.saveSettings();
			onHideTransient();
		}
	}

	/**
	 * Handles the actions and submenus of this screen's menu items.
	 */
	public final void handleEvent(final MenuItem entry) {
		// Codes that open a submenu assign a newly built list to entry.subMenu on every selection,
		// so each opening rebuilds the submenu and resyncs it from Storage. Codes with no case
		// here are setting items and go to dispatchCommand.
		switch (entry.type) {
		case 10:
			ScreenRouter.showMainMenu();
			return;
		case 50:
			entry.subMenu = createExtraOptionsMenu();
			return;
		case 125:
			TrackingController.getInstance().startScan(false);
			return;
		case 227:
			ScreenRouter.getAlertScreen().showNames();
			return;
		case 229:
			ScreenRouter.getMapScreen().showTestMap();
			return;
		case 230:
			ScreenRouter.getMapScreen().showTestRoute();
			return;
		case 232:
			entry.subMenu = createRadiusMenu();
			return;
		case 247:
			entry.subMenu = createDebugMenu();
			return;
		case 248:
			ScreenRouter.getAlertScreen().showSpeedLimits();
			return;
		case 249:
			ScreenRouter.getAlertScreen().showRadius();
			return;
		case 301:
			StringResources.getInstance().retryOrShowHelp();
			return;
		case 302:
			AudioPlayer.getInstance().showOptions();
			return;
		case 303:
			entry.subMenu = createGpsMenu();
			return;
		case 308:
			ScreenRouter.showRouteScreen();
			return;
		case 309:
			ScreenRouter.getMapScreen().showOwnerInfo(0);
			return;
		case 310:
			ScreenRouter.getAlertScreen().showPrimaryUrls();
			return;
		case 311:
			ScreenRouter.getAlertScreen().showSecondaryUrls();
			return;
		case 329:
			entry.subMenu = createScreenMenu();
			return;
		case 337:
			ScreenRouter.getAlertScreen().showInterval();
			return;
		case 338:
			ScreenRouter.getAlertScreen().showDelays();
			return;
		case 393:
			ScreenRouter.routeEvent(0, 7);
			return;
		case 394:
			ScreenRouter.routeEvent(0, 14);
			return;
		case 423:
			entry.subMenu = createToolsMenu();
			return;
		case 424:
			entry.subMenu = createResourcesMenu();
			return;
		case 425:
			entry.subMenu = createMapDisplayMenu();
			return;
		case 426:
			ScreenRouter.getMapScreen().openLayers();
			return;
		case 427:
			entry.subMenu = createAudioMenu();
			return;
		case 428:
			entry.subMenu = createBacklightMenu();
			return;
		case 429:
			entry.subMenu = createWarningsMenu();
			return;
		case 430:
			entry.subMenu = createRouteOptionsMenu();
			return;
		case 431:
			ScreenRouter.getAlertScreen().showItemList();
			return;
		case 432:
			entry.subMenu = createExtraToolsMenu();
			return;
		case 433:
			entry.subMenu = createTestMenu();
			return;
		case 434:
			// Reset and delete only open a confirmation dialog here; the actual work waits for
			// onDialogResult.
			showResetPrompt();
			return;
		case 435:
			ScreenRouter.getMapScreen().openPreset(1);
			return;
		case 436:
			ScreenRouter.getMapScreen().openPreset(2);
			return;
		case 437:
			ScreenRouter.getMapScreen().openPreset(3);
			return;
		case 438:
			ScreenRouter.getMapScreen().openPreset(4);
			return;
		case 450:
			AudioPlayer.getInstance().restart();
			return;
		case 455:
			ScreenRouter.getAlertScreen().showGains();
			return;
		case 468:
			showDeletePrompt();
			return;
		case 475:
			ScreenRouter.getAlertScreen().showTimings();
			return;
		case 600:
		case 601:
		case 603:
			// Codes 600, 601 and 603 start mode code minus 599, which gives 1, 2 and 4. In the
			// other direction, syncGpsMenu maps modes 1 and 2 back to 600 and 601, and mode 4 to
			// 1862.
			TrackingController.getInstance().startMode(entry.type - 600 + 1, false);
			return;
		case 602:
			TrackingController.getInstance().showPortMenu();
			return;
		case 609:
			entry.subMenu = createGprsMenu();
			return;
		case 698:
			ScreenRouter.getMapScreen().openGeneral(0);
			return;
		case 714:
			ScreenRouter.getAlertScreen().showServerSettings();
			return;
		case 721:
			TrackingController.getInstance().startMode(5, false);
			return;
		case 722:
			entry.subMenu = createResetMenu();
			return;
		case 724:
			// The typed null selects the DialogListener form of setListener; a bare null names
			// no listener type.
			Storage.setListener((DialogListener) null);
			Storage.lastNewsCheckTime = 0;
			// The last check time is zeroed together with the stored news, after the listener is
			// dropped.
			Storage.clearNews();
			return;
		case 790:
			ScreenRouter.getAlertScreen().showOffset();
			return;
		case 794:
			entry.subMenu = createGeneralMenu();
			return;
		case 795:
			entry.subMenu = createViewModeMenu();
			return;
		case 856:
			entry.subMenu = createFontsMenu();
			return;
		case 857:
			entry.subMenu = createTimeoutMenu();
			return;
		case 858:
			ScreenRouter.getMapScreen().exportData();
			return;
		case 859:
			ScreenRouter.getMapScreen().importData();
			return;
		case 862:
			TrackingController.getInstance().startMode(6, false);
			return;
		case 863:
			entry.subMenu = createDistanceMenu();
			return;
		case 864:
			entry.subMenu = createOption876Menu();
			return;
		case 900:
			Storage.purgeOrphanStores(true);
			return;
		case 901:
			Storage.deleteSplash();
			Storage.deleteGuiImages();
			Storage.deleteGuiData();
			return;
		case 902:
			StringResources.showStartDialog();
			return;
		case 903:
			Storage.listStoresDebug();
			return;
		case 904:
			Storage.dumpStore();
			return;
		case 908:
			ScreenRouter.getAlertScreen().showEarlyWarning();
			return;
		case 971:
			BacklightController.startLightTest();
			return;
		case 972:
			AudioPlayer.getInstance().handleCommand(3);
			return;
		case 973:
			FontTestScreen.show(0);
			return;
		case 974:
			FontTestScreen.show(1);
			return;
		case 976:
			ScreenRouter.getMapScreen().checkVersion();
			return;
		case 981:
			AudioPlayer.getInstance().handleCommand(2);
			return;
		case 982:
			AudioPlayer.getInstance().handleCommand(0);
			return;
		case 983:
			AudioPlayer.getInstance().handleCommand(1);
			return;
		case 984:
			NavBridge.setBluetooth(true);
			return;
		case 989:
			NavBridge.setBluetooth(false);
			return;
		case 990:
			TrackingController.getInstance().listBluetoothDevices();
			return;
		case 992:
			NavBridge.showDiagnostics();
			return;
		case 994:
			ScreenRouter.getAlertScreen().showMapper();
			return;
		case 995:
			ScreenRouter.getAlertScreen().showGpsCorrection();
			return;
		case 1790:
			FileStore.browse(null);
			return;
		case 1791:
			Dialog.showSimple(FileStore.resolveBaseDir());
			return;
		case 1862:
			TrackingController.getInstance().startMode(4, false);
			return;
		case 1878:
			entry.subMenu = createSafetyFirstMenu();
			return;
		case 1888:
			entry.subMenu = createAddressConfirmationMenu();
			return;
		case 1930:
			TrackingController.getInstance().autoMode = true;
			return;
		case 2100:
		case 2101:
		case 2102:
			// Media items start at 2100, so Photo, Video and Audio open the capture format menu
			// with index 0, 1 and 2.
			CaptureScreen.getInstance().showFormatMenu(entry.type - 2100);
			return;
		case 5100:
			TrackingController.getInstance().startMode(1, false);
			return;
		case 5101:
			// Platform GPS uses mode 6 when a GPS port exists and mode 4 otherwise; syncGpsMenu
			// selects 5101 for either mode.
			TrackingController.getInstance().startMode(DeviceInfo.hasGpsPort ? 6 : 4, false);
			return;
		case 5102:
			// Starts whichever mode Storage.autoGpsType holds; syncGpsMenu hides this item while
			// that value is 0.
			TrackingController.getInstance().startMode(Storage.autoGpsType, false);
			return;
		case 5103:
			TrackingController.getInstance().startMode(8, false);
			return;
		case 7100:
			ScreenRouter.getAlertScreen().showProxy();
			return;
		case 7101:
			HttpTransfer.sendHelpPing(true);
			return;
		default:
			// Anything not matched above is treated as a setting item, including codes that
			// dispatchCommand itself ignores.
			dispatchCommand(entry);
			return;
		}
	}

	private ItemList createOption876Menu() {
		// Item 876 carries the title of resource 864 and mirrors Storage.showLegend through
		// syncOption876Menu.
		ItemList screen = new ItemList(864);
		screen.addItem(new MenuItem(876, 0, StringResources.getString(864), 268435457));
		syncOption876Menu(screen);
		return screen;
	}

	private static ItemList createToolsMenu() {
		ItemList screen = new ItemList(423);
		screen.addItem(new MenuItem(394));
		screen.addItem(new MenuItem(393));
		screen.addItem(new MenuItem(435));
		screen.addItem(new MenuItem(436));
		screen.addItem(new MenuItem(437));
		screen.addItem(new MenuItem(438));
		screen.addItem(new MenuItem(310));
		screen.addItem(new MenuItem(311));
		screen.addItem(new MenuItem(309, "Owner information"));
		// Export and import are offered only when the device has file access and admin mode is on.
		// The check runs at build time, so it follows the current state each time the tools
		// submenu is opened.
		if (DeviceInfo.hasFileConnection && Storage.adminMode) {
			screen.addItem(new MenuItem(858));
			screen.addItem(new MenuItem(859));
		}
		return screen;
	}

	private ItemList createAddressConfirmationMenu() {
		ItemList screen = new ItemList("Address confirmation");
		// A single checkbox that mirrors Storage.addressConfirmation.
		screen.addItem(new MenuItem(1887, 0, "Address confirmation", 268435457));
		syncAddressConfirmationMenu(screen);
		return screen;
	}

	private static ItemList createAudioFormatMenu() {
		ItemList screen = new ItemList("Audio formaat");
		// The label texts are shown to the user as they stand; only the codes 800 to 808 matter to
		// dispatchCommand.
		screen.addItem(new MenuItem(800, 800, "Automatisch", 268435458));
		screen.addItem(new MenuItem(801, 801, "MP3-Lo", 268435458));
		screen.addItem(new MenuItem(802, 802, "MP3-Me", 268435458));
		screen.addItem(new MenuItem(803, 803, "AMR", 268435458));
		screen.addItem(new MenuItem(804, 804, "WAVE-PCM", 268435458));
		screen.addItem(new MenuItem(805, 805, "WAVE-GSM", 268435458));
		screen.addItem(new MenuItem(806, 806, "AMR+Silence", 268435458));
		screen.addItem(new MenuItem(807, 807, "GSM+Silence", 268435458));
		screen.addItem(new MenuItem(808, 808, "GSM 8kHz", 268435474));
		return screen;
	}

	private static ItemList createAudioModeMenu() {
		ItemList screen = new ItemList("Audio mode");
		// The code offsets from 840 become Storage.audioMode 0 to 3.
		screen.addItem(new MenuItem(840, 840, "Automatisch", 268435458));
		screen.addItem(new MenuItem(841, 841, "Prefetch", 268435458));
		screen.addItem(new MenuItem(842, 842, "Streaming", 268435458));
		screen.addItem(new MenuItem(843, 843, "Nothing special", 268435474));
		return screen;
	}

	private ItemList createTimeoutMenu() {
		ItemList screen = new ItemList(857);
		// The backlight checkbox 869 is added only on device model 901; the timeout radio items
		// follow on every device.
		if (DeviceInfo.deviceModel == 901) {
			screen.addItem(new MenuItem(869, 268435473));
		}
		for (int i = 0; i < TIMEOUT_MINUTES.length; i++) {
			// Zero takes the resource 870 label and every other value gets a minutes label, so 15
			// becomes "15 min." with item code 8515.
			String label = TIMEOUT_MINUTES[i] == 0 ? StringResources.getString(870)
					: new StringBuffer().append(Integer.toString(TIMEOUT_MINUTES[i])).append(" min.").toString();
			screen.addItem(new MenuItem(8500 + TIMEOUT_MINUTES[i], 0, label, 268435458));
		}
		syncTimeoutMenu(screen);
		return screen;
	}

	private static ItemList createMediaFormatMenu() {
		ItemList screen = new ItemList("Media formaat");
		screen.addItem(new MenuItem(2100, -1, "Photo", 64));
		screen.addItem(new MenuItem(2101, -1, "Video", 64));
		screen.addItem(new MenuItem(2102, -1, "Audio", 64));
		// Each format stays hidden unless the matching device capability is present.
		screen.setHidden(2100, !DeviceInfo.hasMediaBitOne);
		screen.setHidden(2101, !DeviceInfo.hasMediaBitTwo);
		screen.setHidden(2102, !DeviceInfo.hasMediaBitFour);
		return screen;
	}

	private ItemList createViewModeMenu() {
		ItemList screen = new ItemList(795);
		screen.addItem(new MenuItem(718, 268435458));
		screen.addItem(new MenuItem(716, 268435458));
		screen.addItem(new MenuItem(717, 268435458));
		// Code -1 goes through handleEvent to dispatchCommand and matches nothing there, so
		// selecting this entry changes no setting.
		screen.addItem(new MenuItem(-1, -1, StringResources.getString(797), 32784));
		screen.addItem(new MenuItem(865, 268435457));
		syncViewModeMenu(screen);
		return screen;
	}

	private ItemList createScreenMenu() {
		ItemList screen = new ItemList(329);
		screen.addItem(new MenuItem(330, 268435458));
		screen.addItem(new MenuItem(331, 268435474));
		screen.addItem(new MenuItem(261, 268435458));
		screen.addItem(new MenuItem(262, 268435458));
		screen.addItem(new MenuItem(263, 268435474));
		// The rotation pair only exists on rotating screens, and syncScreenMenu checks the same
		// condition before selecting one of them.
		if (DeviceInfo.isRotatingScreen) {
			screen.addItem(new MenuItem(617, 268435458));
			screen.addItem(new MenuItem(618, 268435474));
		}
		// The input method pair is likewise conditional, with syncScreenMenu checking
		// hasImeSupport the same way.
		if (DeviceInfo.hasImeSupport) {
			screen.addItem(new MenuItem(866, 268435458));
			screen.addItem(new MenuItem(867, 268435474));
		}
		screen.addItem(new MenuItem(868, 268435457));
		screen.addItem(new MenuItem(1168, 0, "Screen timeouts", 268435457));
		syncScreenMenu(screen);
		return screen;
	}

	/**
	 * Font choices; each item code is baseCode plus a font offset.
	 */
	private static ItemList createFontMenu(final int baseCode, final String title) {
		// Offsets are added to baseCode, so with base 10100 the "Large bold" item is 10119;
		// dispatchCommand subtracts the base again. The base 0 item, "default", stores font 0.
		ItemList screen = new ItemList(title);
		screen.addItem(new MenuItem(baseCode, -1, "default", 268435458));
		screen.addItem(new MenuItem(baseCode + 26, -1, "Small plain", 268435458));
		screen.addItem(new MenuItem(baseCode + 25, -1, "Small bold", 268435458));
		screen.addItem(new MenuItem(baseCode + 22, -1, "Normal plain", 268435458));
		screen.addItem(new MenuItem(baseCode + 21, -1, "Normal bold", 268435458));
		screen.addItem(new MenuItem(baseCode + 20, -1, "Large plain", 268435458));
		screen.addItem(new MenuItem(baseCode + 19, -1, "Large bold", 268435474));
		return screen;
	}

	private ItemList createFontsMenu() {
		ItemList screen = new ItemList(856);
		screen.addItem(new MenuItem(createFontMenu(10000, "Menu")));
		screen.addItem(new MenuItem(createFontMenu(10100, "Route info")));
		// Selection is made through this parent list by full code, 10000 or 10100 plus the stored
		// offset, one call per font group.
		screen.selectExclusive(10000 + Storage.menuFont, false);
		screen.selectExclusive(10100 + Storage.listFont, false);
		return screen;
	}

	private ItemList createGprsMenu() {
		ItemList screen = new ItemList("GPRS Network");
		ItemList protocolMenu = new ItemList("Protocol");
		protocolMenu.addItem(new MenuItem(7110, 0, "Automatic", 268435458));
		protocolMenu.addItem(new MenuItem(7111, 0, "HTTP", 268435458));
		protocolMenu.addItem(new MenuItem(7112, 0, "Socket", 268435458));
		screen.addItem(new MenuItem(protocolMenu));
		ItemList methodMenu = new ItemList("Method");
		methodMenu.addItem(new MenuItem(7130, 0, "Automatic", 268435458));
		methodMenu.addItem(new MenuItem(7131, 0, "POST", 268435458));
		methodMenu.addItem(new MenuItem(7132, 0, "GET", 268435458));
		screen.addItem(new MenuItem(methodMenu));
		// Proxy and Help are plain actions that handleEvent handles directly; only the two radio
		// groups are synced.
		screen.addItem(new MenuItem(7100, 0, "Proxy", 0));
		screen.addItem(new MenuItem(7101, 0, "Help", 0));
		syncGprsMenu(screen);
		return screen;
	}

	private ItemList createGpsMenu() {
		ItemList screen = new ItemList(303);
		screen.addItem(new MenuItem(125));
		screen.addItem(new MenuItem(308, 16));
		screen.addItem(new MenuItem(608, 268435473));
		// Source items 5100 to 5103 start modes directly. syncGpsMenu decides which of them are
		// visible and which one is selected.
		screen.addItem(new MenuItem(5100, 0, StringResources.getString(600), 2));
		screen.addItem(new MenuItem(5101, 0, StringResources.getString(860), 65538));
		screen.addItem(new MenuItem(5102, 0, StringResources.getString(861), 65538));
		screen.addItem(new MenuItem(5103, 0, "LAPI advanced", 65538));
		// Code 0 has no handling case, so it falls through to dispatchCommand and changes nothing.
		screen.addItem(new MenuItem(0, 10));
		// The type items from here on are hidden unless Storage.gpsTypesUnlocked is set, and even
		// then only those the device supports are shown.
		screen.addItem(new MenuItem(600, 2));
		screen.addItem(new MenuItem(601, 2));
		screen.addItem(new MenuItem(602, 2));
		screen.addItem(new MenuItem(603, 0, "LAPI", 2));
		screen.addItem(new MenuItem(1862, "Internal (LAPI)", 2));
		screen.addItem(new MenuItem(862, 2));
		screen.addItem(new MenuItem(721, 18));
		syncGpsMenu(screen);
		return screen;
	}

	private ItemList createExtraOptionsMenu() {
		ItemList screen = new ItemList(50);
		screen.addItem(new MenuItem(623, 268435457));
		screen.addItem(new MenuItem(622, 268435457));
		screen.addItem(new MenuItem(798, 268435457));
		syncExtraOptionsMenu(screen);
		return screen;
	}

	private static ItemList createLightApiMenu() {
		ItemList screen = new ItemList("Light API");
		screen.addItem(new MenuItem(820, 820, "Automatisch", 268435458));
		screen.addItem(new MenuItem(821, 821, "Symbian", 268435458));
		screen.addItem(new MenuItem(822, 822, "Nokia", 268435458));
		screen.addItem(new MenuItem(823, 823, "Motorola", 268435458));
		screen.addItem(new MenuItem(824, 824, "Samsung", 268435458));
		screen.addItem(new MenuItem(825, 825, "Siemens", 268435458));
		screen.addItem(new MenuItem(826, 826, "Motorola Fun", 268435458));
		screen.addItem(new MenuItem(827, 827, "LG", 268435458));
		screen.addItem(new MenuItem(828, 828, "Flash on/off", 268435458));
		screen.addItem(new MenuItem(829, 829, "Flash pulse", 268435458));
		screen.addItem(new MenuItem(830, 830, "iMelody", 268435458));
		screen.addItem(new MenuItem(831, 831, "Blackberry", 268435458));
		screen.addItem(new MenuItem(832, 832, "Test-only", 268435458));
		screen.addItem(new MenuItem(835, 835, "No API", 268435474));
		return screen;
	}

	private ItemList createBacklightMenu() {
		ItemList screen = new ItemList(428);
		screen.addItem(new MenuItem(715, 268435458));
		// Both items are labelled from resource 796 plus a suffix; 1201 is listed before 1200, and
		// the two store backlight modes 4 and 3.
		screen.addItem(new MenuItem(1201, 796,
				new StringBuffer().append(StringResources.getString(796)).append(" 1").toString(), 268435458));
		screen.addItem(new MenuItem(1200, 796,
				new StringBuffer().append(StringResources.getString(796)).append(" 2*").toString(), 268435458));
		screen.addItem(new MenuItem(451, 268435458));
		screen.addItem(new MenuItem(452, 268435474));
		syncBacklightMenu(screen);
		return screen;
	}

	private ItemList createGeneralMenu() {
		ItemList screen = new ItemList(794);
		screen.addItem(new MenuItem(698));
		// The four display checkboxes sit in a nested list, attached directly rather than through
		// handleEvent.
		ItemList optionsMenu = new ItemList(300);
		optionsMenu.addItem(new MenuItem(131, 268435457));
		optionsMenu.addItem(new MenuItem(225, 268435457));
		optionsMenu.addItem(new MenuItem(219, 268435457));
		optionsMenu.addItem(new MenuItem(222, 268435457));
		screen.addItem(new MenuItem(optionsMenu));
		syncGeneralMenu(screen);
		return screen;
	}

	private ItemList createResetMenu() {
		ItemList screen = new ItemList(722);
		screen.addItem(new MenuItem(723, 268435457));
		screen.addItem(new MenuItem(724));
		syncResetMenu(screen);
		return screen;
	}

	private void addMainItems() {
		addItem(new MenuItem(10));
		// Most entries open submenus that handleEvent builds on selection; item 10 returns to the
		// main menu, and 434 opens the reset prompt.
		addItem(new MenuItem(423, 64));
		addItem(new MenuItem(424, 64));
		addItem(new MenuItem(863, 64));
		addItem(new MenuItem(425, 64));
		addItem(new MenuItem(232, 64));
		addItem(new MenuItem(427, 64));
		// The backlight and view mode entries sit in a list built here and attached directly,
		// while their own submenus are still built by handleEvent.
		ItemList lightMenu = new ItemList(428);
		lightMenu.addItem(new MenuItem(428, 64));
		lightMenu.addItem(new MenuItem(795, 64));
		addItem(new MenuItem(lightMenu));
		addItem(new MenuItem(430, 64));
		addItem(new MenuItem(431, 64));
		addItem(new MenuItem(303, 64));
		addItem(new MenuItem(329, 64));
		addItem(new MenuItem(856, 64));
		addItem(new MenuItem(857, 64));
		addItem(new MenuItem(434));
		addItem(new MenuItem(1888, 0, "Address confirmation", 64));
		addItem(new MenuItem(1878, 0, "Safety first", 64));
		addItem(new MenuItem(864, 64));
		addItem(new MenuItem(794, 64));
		addItem(new MenuItem(609, 0, "GPRS Network", 64));
		// Debug and test entries use a separate flag value, and onHideTransient hides them unless
		// Storage.adminMode is set.
		addItem(new MenuItem(247, 131136));
		addItem(new MenuItem(433, 131136));
	}

	private ItemList createAudioMenu() {
		ItemList screen = new ItemList(427);
		screen.addItem(new MenuItem(148, 268435473));
		// The restart item is added only when the player reports it can play, and this is checked
		// each time the submenu is built.
		if (AudioPlayer.getInstance().canPlay()) {
			screen.addItem(new MenuItem(450));
		}
		screen.addItem(new MenuItem(248));
		syncAudioMenu(screen);
		return screen;
	}

	private ItemList createMapDisplayMenu() {
		ItemList screen = new ItemList(425);
		screen.addItem(new MenuItem(426, 64));
		// The five style checkboxes each map to one bit of Storage.mapStyle in dispatchCommand and
		// syncMapDisplayMenu.
		ItemList flagsMenu = new ItemList(321);
		flagsMenu.addItem(new MenuItem(324, 268435457));
		flagsMenu.addItem(new MenuItem(325, 268435457));
		flagsMenu.addItem(new MenuItem(326, 268435457));
		flagsMenu.addItem(new MenuItem(327, 268435457));
		flagsMenu.addItem(new MenuItem(328, 268435457));
		screen.addItem(new MenuItem(flagsMenu));
		ItemList detailMenu = new ItemList(312);
		detailMenu.addItem(new MenuItem(314, 268435458));
		detailMenu.addItem(new MenuItem(315, 268435458));
		detailMenu.addItem(new MenuItem(316, 268435458));
		detailMenu.addItem(new MenuItem(317, 268435458));
		detailMenu.addItem(new MenuItem(318, 268435458));
		detailMenu.addItem(new MenuItem(319, 268435458));
		detailMenu.addItem(new MenuItem(320, 268435458));
		screen.addItem(new MenuItem(detailMenu));
		syncMapDisplayMenu(screen);
		return screen;
	}

	private ItemList createDistanceMenu() {
		ItemList screen = new ItemList(863);
		// Checkbox 599 shows rerouting inverted, and the distance radio items follow as 18000 plus
		// each step.
		screen.addItem(new MenuItem(599, 268435489));
		for (int i = 0; i < DISTANCE_STEPS.length; i++) {
			int distance = DISTANCE_STEPS[i];
			screen.addItem(new MenuItem(18000 + distance, 0,
					new StringBuffer().append("+").append(Integer.toString(distance)).append(" meter").toString(),
					268435458));
		}
		syncDistanceMenu(screen);
		return screen;
	}

	private ItemList createRadiusMenu() {
		ItemList screen = new ItemList(232);
		screen.addItem(new MenuItem(8100, 8100, "100 m", 268435458));
		screen.addItem(new MenuItem(8101, 8101, "200 m", 268435458));
		screen.addItem(new MenuItem(8102, 8102, "2000 m", 268435458));
		screen.addItem(new MenuItem(8103, 8103, "5000 m", 268435458));
		syncRadiusMenu(screen);
		return screen;
	}

	private ItemList createSafetyFirstMenu() {
		ItemList screen = new ItemList("Safety first");
		screen.addItem(new MenuItem(1877, 0, "Safety first", 268435457));
		syncSafetyFirstMenu(screen);
		return screen;
	}

	private static ItemList createServerMenu() {
		ItemList screen = new ItemList("Server");
		screen.addItem(new MenuItem(1700, -1, "Automatisch", 268435458));
		screen.addItem(new MenuItem(1701, -1, "Server 1", 268435458));
		screen.addItem(new MenuItem(1702, -1, "Server 2", 268435458));
		screen.addItem(new MenuItem(1703, -1, "Server 3", 268435458));
		screen.addItem(new MenuItem(1704, -1, "Backup server (603 ext)", 268435458));
		screen.addItem(new MenuItem(1705, -1, "Server 11 (CN)", 268435458));
		screen.addItem(new MenuItem(1706, -1, "Server 12 (CN)", 268435458));
		screen.addItem(new MenuItem(1707, -1, "Server 13 (CN)", 268435458));
		screen.addItem(new MenuItem(1708, -1, "601 server (ext)", 268435458));
		screen.addItem(new MenuItem(1709, -1, "601 server (int)", 268435458));
		screen.addItem(new MenuItem(1710, -1, "603 server (int)", 268435458));
		screen.addItem(new MenuItem(1711, -1, "E'de server (int)", 268435458));
		screen.addItem(new MenuItem(1712, -1, "122 server (int)", 268435474));
		// The check item has flag 0 and reaches the diagnostics case in dispatchCommand, which
		// saves nothing.
		screen.addItem(new MenuItem(1720, -1, "Controleer de servers", 0));
		return screen;
	}

	private ItemList createRouteOptionsMenu() {
		ItemList screen = new ItemList(430);
		screen.addItem(new MenuItem(456, 268435458));
		screen.addItem(new MenuItem(457, 268435458));
		screen.addItem(new MenuItem(458, 268435474));
		screen.addItem(new MenuItem(459, 268435473));
		// The three skin items are a radio group stored as Storage.skin 0 to 2.
		screen.addItem(new MenuItem(791, 268435458));
		screen.addItem(new MenuItem(792, 268435458));
		screen.addItem(new MenuItem(793, 268435474));
		screen.addItem(new MenuItem(790));
		syncRouteOptionsMenu(screen);
		return screen;
	}

	private static ItemList createResourcesMenu() {
		ItemList screen = new ItemList(424);
		// Both entries open other screens directly through handleEvent, and this menu has no sync
		// step.
		screen.addItem(new MenuItem(301, 64));
		screen.addItem(new MenuItem(302, 64));
		return screen;
	}

	private ItemList createDebugMenu() {
		ItemList screen = new ItemList(247);
		screen.addItem(new MenuItem(1798, -1, "send recalc flags", 268435457));
		screen.addItem(new MenuItem(892, -1, "Support routereg", 268435457));
		screen.addItem(new MenuItem(994, -1, "Mapper server cfg", 0));
		screen.addItem(new MenuItem(909, -1, "Toon errorcodes", 268435457));
		screen.addItem(new MenuItem(1908, -1, "Limit scroll 20", 268435457));
		screen.addItem(new MenuItem(1910, -1, "Use subscreens", 268435457));
		screen.addItem(new MenuItem(470, 268435457));
		screen.addItem(new MenuItem(472, 268435457));
		screen.addItem(new MenuItem(473, 268435457));
		screen.addItem(new MenuItem(474, 268435457));
		screen.addItem(new MenuItem(475));
		screen.addItem(new MenuItem(429));
		screen.addItem(new MenuItem(432));
		screen.addItem(new MenuItem(908, 908, "Nav Early Warning", 0));
		screen.addItem(new MenuItem(910, -1, "auto recalculaton", 268435457));
		screen.addItem(new MenuItem(1930, 0, "XY-middeling", 0));
		// Items 722 and 50 open further submenus through handleEvent, nested under this debug
		// list.
		screen.addItem(new MenuItem(722, 64));
		screen.addItem(new MenuItem(50, 64));
		screen.addItem(new MenuItem(976, 976, "Versiecontrole", 0));
		syncDebugMenu(screen);
		return screen;
	}

	private ItemList createTestMenu() {
		ItemList screen = new ItemList(433);
		// The server, audio, media and light lists are built inline as nested lists, and
		// syncTestMenu then selects their stored entries by code.
		screen.addItem(new MenuItem(createServerMenu()));
		screen.addItem(new MenuItem(createAudioFormatMenu()));
		screen.addItem(new MenuItem(createAudioModeMenu()));
		screen.addItem(new MenuItem(createMediaFormatMenu()));
		screen.addItem(new MenuItem(createLightApiMenu()));
		screen.addItem(new MenuItem(1790, -1, "Filebrowser", 0));
		screen.addItem(new MenuItem(1791, -1, "Fileroot n4a", 0));
		screen.addItem(new MenuItem(995, -1, "GPS Correction", 0));
		screen.addItem(new MenuItem(984, 984, "BT on", 0));
		screen.addItem(new MenuItem(989, 989, "BT off", 0));
		screen.addItem(new MenuItem(990, 990, "All BT devices", 0));
		screen.addItem(new MenuItem(982, 982, "Test audio guides", 0));
		screen.addItem(new MenuItem(983, 983, "Test audio samples", 0));
		screen.addItem(new MenuItem(981, 981, "Test audio rijbaan", 0));
		screen.addItem(new MenuItem(972, 972, "Test audio duurproef", 0));
		screen.addItem(new MenuItem(971, 971, "Test light", 0));
		screen.addItem(new MenuItem(973, 973, "Test fonts 1", 0));
		screen.addItem(new MenuItem(974, 974, "Test fonts 2", 0));
		screen.addItem(new MenuItem(992, 992, "Test coord", 0));
		screen.addItem(new MenuItem(304, 268435457));
		screen.addItem(new MenuItem(1912, 0, "Test maxspeed", 268435457));
		screen.addItem(new MenuItem(993, 0, "Test nav warnings", 268435457));
		screen.addItem(new MenuItem(991, 0, "Test nav symbols", 268435457));
		screen.addItem(new MenuItem(870, 0, "Dump route", 268435457));
		screen.addItem(new MenuItem(871, 0, "Dump topo", 268435457));
		screen.addItem(new MenuItem(881, 0, "Show all gps info", 268435457));
		screen.addItem(new MenuItem(220, 268435457));
		screen.addItem(new MenuItem(975, 975, "Altijd state-keuze", 268435457));
		screen.addItem(new MenuItem(977, 977, "Substringsearch in lijsten", 268435457));
		screen.addItem(new MenuItem(966, 966, "Toon fav/his optiemenu", 268435457));
		screen.addItem(new MenuItem(965, 965, "Adresinvoer historyadres vragen", 268435457));
		screen.addItem(new MenuItem(964, 964, "Altijd aan history toevoegen", 268435457));
		screen.addItem(new MenuItem(985, 985, "Autosend GPS SRF-init", 268435457));
		screen.addItem(new MenuItem(961, 961, "Upload partwise", 268435457));
		screen.addItem(new MenuItem(249));
		screen.addItem(new MenuItem(900, 900, "Cleanup storage", 0));
		screen.addItem(new MenuItem(903, 903, "List all storages", 0));
		screen.addItem(new MenuItem(904, 904, "Dump audio storage", 0));
		screen.addItem(new MenuItem(901, 901, "Delete splash+GUI", 0));
		screen.addItem(new MenuItem(902, 902, "Toon disclaimer", 0));
		// Diagnostic screens grouped in a nested list titled from resource 224.
		ItemList diagnosticsMenu = new ItemList(224);
		diagnosticsMenu.addItem(new MenuItem(227));
		diagnosticsMenu.addItem(new MenuItem(229));
		diagnosticsMenu.addItem(new MenuItem(230));
		diagnosticsMenu.addItem(new MenuItem(714));
		screen.addItem(new MenuItem(diagnosticsMenu));
		syncTestMenu(screen);
		return screen;
	}

	private ItemList createWarningsMenu() {
		ItemList screen = new ItemList(429);
		// Resource 469 labels the last item of several groups, so it is fetched once and reused.
		String label = StringResources.getString(469);
		ItemList menu460 = new ItemList(460);
		menu460.addItem(new MenuItem(1040, 1040, "200 m", 268435457));
		menu460.addItem(new MenuItem(1041, 1041, "400 m", 268435457));
		menu460.addItem(new MenuItem(1042, 1042, "600 m", 268435457));
		menu460.addItem(new MenuItem(1043, 1043, label, 268435457));
		screen.addItem(new MenuItem(menu460));
		ItemList menu461 = new ItemList(461);
		menu461.addItem(new MenuItem(1030, 1030, "300 m", 268435457));
		menu461.addItem(new MenuItem(1031, 1031, "700 m", 268435457));
		menu461.addItem(new MenuItem(1032, 1032, "1500 m", 268435457));
		menu461.addItem(new MenuItem(1033, 1033, "3000 m", 268435457));
		screen.addItem(new MenuItem(menu461));
		ItemList menu462 = new ItemList(462);
		menu462.addItem(new MenuItem(1020, 1020, "<50 m", 268435457));
		menu462.addItem(new MenuItem(1021, 1021, "100 m", 268435457));
		menu462.addItem(new MenuItem(1022, 1022, "300 m", 268435457));
		menu462.addItem(new MenuItem(1023, 1023, "400/500/600 m", 268435457));
		menu462.addItem(new MenuItem(1024, 1024, label, 268435457));
		screen.addItem(new MenuItem(menu462));
		ItemList menu463 = new ItemList(463);
		menu463.addItem(new MenuItem(1010, 1010, "100 m", 268435457));
		menu463.addItem(new MenuItem(1011, 1011, "200 m", 268435457));
		menu463.addItem(new MenuItem(1012, 1012, "400 m", 268435457));
		menu463.addItem(new MenuItem(1013, 1013, "600 m", 268435457));
		menu463.addItem(new MenuItem(1014, 1014, label, 268435457));
		screen.addItem(new MenuItem(menu463));
		ItemList menu464 = new ItemList(464);
		menu464.addItem(new MenuItem(1000, 1000, "<50 m", 268435457));
		menu464.addItem(new MenuItem(1001, 1001, "200 m", 268435457));
		menu464.addItem(new MenuItem(1002, 1002, "400 m", 268435457));
		menu464.addItem(new MenuItem(1003, 1003, "600 m", 268435457));
		menu464.addItem(new MenuItem(1004, 1004, label, 268435457));
		screen.addItem(new MenuItem(menu464));
		ItemList menu465 = new ItemList(465);
		menu465.addItem(new MenuItem(1050, 1050, "300 m (> 500 m)", 268435457));
		menu465.addItem(new MenuItem(1051, 1051, "700 m", 268435457));
		menu465.addItem(new MenuItem(1052, 1052, "1500 m", 268435457));
		menu465.addItem(new MenuItem(1053, 1053, "3000 m", 268435457));
		screen.addItem(new MenuItem(menu465));
		ItemList menu466 = new ItemList(466);
		menu466.addItem(new MenuItem(1070, 1070, "100 m", 268435457));
		menu466.addItem(new MenuItem(1071, 1071, "300 m", 268435457));
		menu466.addItem(new MenuItem(1072, 1072, "400/500/600 m", 268435457));
		menu466.addItem(new MenuItem(1073, 1073, label, 268435457));
		screen.addItem(new MenuItem(menu466));
		ItemList menu467 = new ItemList(467);
		menu467.addItem(new MenuItem(1060, 1060, "100 m", 268435457));
		menu467.addItem(new MenuItem(1061, 1061, "200 m", 268435457));
		menu467.addItem(new MenuItem(1062, 1062, "400 m", 268435457));
		menu467.addItem(new MenuItem(1063, 1063, "600 m", 268435457));
		menu467.addItem(new MenuItem(1064, 1064, label, 268435457));
		screen.addItem(new MenuItem(menu467));
		// Opens the delete prompt; when it is accepted, onDialogResult restores defaults and
		// refreshes the warning checkmarks.
		screen.addItem(new MenuItem(468));
		syncWarningsMenu(screen);
		return screen;
	}

	private static ItemList createExtraToolsMenu() {
		ItemList screen = new ItemList(432);
		screen.addItem(new MenuItem(337));
		screen.addItem(new MenuItem(338));
		return screen;
	}

	public final void populate() {
		addMainItems();
		// Hides the audio options item when the device cannot play audio; the check runs once, at
		// population time.
		setHidden(302, !DeviceInfo.canPlayAudio);
	}

	public final void onDialogResult(final Dialog dialog, final int commandId) {
		// Only command id 22 runs the pending action. Any other id leaves the settings untouched,
		// and pendingDialogAction keeps its value until the next prompt sets it.
		if (commandId == 22) {
			switch (pendingDialogAction) {
			case 100:
				// Clearing returns at once, without saving or resyncing any menu.
				Storage.clearAll();
				return;
			case 101:
				// Defaults are written and saved, then the warning checkboxes on this list are
				// refreshed from the new values.
				Storage.initDefaults();
				Storage.saveSettings();
				syncWarningsMenu(this);
				break;
			default:
				break;
			}
		}
	}

	private void showResetPrompt() {
		// The action is recorded before the dialog opens, because the result arrives later with
		// only a command id to go on.
		pendingDialogAction = 100;
		Dialog.createFromString(StringResources.getString(478), StringResources.getString(300), 1025, this);
	}

	private void showDeletePrompt() {
		pendingDialogAction = 101;
		Dialog.createFromString(StringResources.getString(479), StringResources.getString(300), 1025, this);
	}

	protected final void onCreate() {
		// Syncs GPS, audio and admin-only visibility as soon as the screen is created, using the
		// same path as after a setting change.
		onHideTransient();
	}

	private static void syncOption876Menu(final ItemList menu) {
		menu.updateChecked(876, Storage.showLegend);
	}

	private static void syncAddressConfirmationMenu(final ItemList menu) {
		menu.updateChecked(1887, Storage.addressConfirmation);
	}

	private static void syncTimeoutMenu(final ItemList menu) {
		menu.updateChecked(869, Storage.backlightOn);
		// Selects the item whose code is 8500 plus the stored minutes, so a 30 minute timeout
		// selects 8530.
		menu.selectExclusive(8500 + Storage.screenTimeout, true);
	}

	private static void syncViewModeMenu(final ItemList menu) {
		// Selects 716 plus viewMode, so viewMode 2 selects 718.
		menu.selectExclusive(716 + Storage.viewMode, false);
		menu.updateChecked(865, Storage.autoNight);
	}

	private static void syncScreenMenu(final ItemList menu) {
		menu.selectExclusive(Storage.fullScreen ? 331 : 330, false);
		menu.selectExclusive(Storage.colorScheme + 261, false);
		if (DeviceInfo.isRotatingScreen) {
			menu.selectExclusive(Storage.skinVariant + 617, false);
		}
		if (DeviceInfo.hasImeSupport) {
			menu.selectExclusive(Storage.useNativeIme ? 866 : 867, false);
		}
		menu.updateChecked(868, Storage.largeFont);
		menu.updateChecked(1168, Storage.screenTimeouts);
	}

	private static void syncGprsMenu(final ItemList menu) {
		menu.selectExclusive(7110 + Storage.gprsProtocol, true);
		menu.selectExclusive(7130 + Storage.gprsMethod, true);
		menu.selectExclusive(7120 + Storage.gprsTransport, true);
	}

	/**
	 * Shows only the GPS sources this device offers and marks the active one.
	 */
	private static void syncGpsMenu(final ItemList menu) {
		// Returns early on null, because onHideTransient passes whatever findListById returns.
		if (menu == null) {
			return;
		}
		// Platform GPS is offered on these devices, on devices with a GPS port, or when mode 4 is
		// unlocked; the advanced 5103 item appears only when none of these holds and a location
		// version is present.
		boolean platformGps = DeviceInfo.isSxg75Like || DeviceInfo.hasGpsPort
				|| Storage.mode4Unlocked;
		menu.setHidden(5101, !platformGps);
		menu.setHidden(5102, Storage.autoGpsType == 0);
		menu.setHidden(5103, platformGps || !DeviceInfo.hasLocationVersion);
		MenuItem platformItem = menu.getItemByCode(5101);
		// On a device that is neither case but has a GPS port, the subtitle names that port after
		// resource 852; where either case holds, the subtitle is cleared, and otherwise it is left
		// as it was.
		if (!DeviceInfo.isSxg75Like && !Storage.mode4Unlocked) {
			if (DeviceInfo.hasGpsPort) {
				platformItem.subtitle = new StringBuffer().append(StringResources.getString(852)).append(" ")
						.append(DeviceInfo.gpsPort).toString();
			}
		} else {
			platformItem.subtitle = null;
		}
		MenuItem autoItem = menu.getItemByCode(5102);
		if (Storage.autoGpsType != 0) {
			// The instance call is made only for its side effect before the static describeMode;
			// its result is discarded.
			TrackingController.getInstance();
			autoItem.subtitle = TrackingController.describeMode();
		}
		// While types are locked, every type item is hidden. Once unlocked, each one shows only if
		// its device capability is present, and 600 and 721 always show.
		if (!Storage.gpsTypesUnlocked) {
			menu.setHidden(601, true);
			menu.setHidden(602, true);
			menu.setHidden(603, true);
			menu.setHidden(862, true);
			menu.setHidden(1862, true);
			menu.setHidden(600, true);
			menu.setHidden(721, true);
		} else {
			menu.setHidden(601, !DeviceInfo.hasLocationApi);
			menu.setHidden(602, !DeviceInfo.hasCommPorts);
			menu.setHidden(603, !DeviceInfo.hasLocationVersion);
			menu.setHidden(1862, !DeviceInfo.isSxg75Like);
			menu.setHidden(862, !DeviceInfo.hasGpsPort);
			menu.setHidden(600, false);
			menu.setHidden(721, false);
		}
		// The Bluetooth checkbox shows only with both the location API and the small font flag.
		menu.setHidden(608, !DeviceInfo.hasLocationApi || !DeviceInfo.useSmallFont);
		menu.updateChecked(608, Storage.switchOnBluetooth);
		// Mode 0 selects no type item. Otherwise modes 4, 5 and 6 map to 1862, 721 and 862, and
		// other modes to 599 plus the mode, so mode 2 selects 601 and mode 3 selects 602.
		if (Storage.gpsMode != 0) {
			int typeCode;
			switch (Storage.gpsMode) {
			case 4:
				typeCode = 1862;
				break;
			case 5:
				typeCode = 721;
				break;
			case 6:
				typeCode = 862;
				break;
			default:
				typeCode = 600 + Storage.gpsMode - 1;
				break;
			}
			menu.selectExclusive(typeCode, false);
		}
		int sourceCode;
		switch (Storage.gpsMode) {
		case 1:
			sourceCode = 5100;
			break;
		case 4:
		case 6:
			sourceCode = 5101;
			break;
		case 8:
			sourceCode = 5103;
			break;
		default:
			// Modes without a fixed source item count as the automatic source only when they equal
			// autoGpsType. Mode 3 with autoGpsType 3 selects 5102, while mode 2 with autoGpsType 3
			// selects no source.
			sourceCode = Storage.gpsMode == Storage.autoGpsType ? 5102 : 0;
			break;
		}
		if (sourceCode != 0) {
			menu.selectExclusive(sourceCode, false);
		}
	}

	private static void syncExtraOptionsMenu(final ItemList menu) {
		menu.updateChecked(623, Storage.option623);
		menu.updateChecked(622, Storage.option622);
		menu.updateChecked(798, Storage.option798);
	}

	private static void syncBacklightMenu(final ItemList menu) {
		int modeCode;
		// Mirrors the backlight codes: routeType 1 to 4 selects 451, 452, 1200 and 1201, and any
		// other value selects 715.
		switch (Storage.routeType) {
		case 1:
			modeCode = 451;
			break;
		case 2:
			modeCode = 452;
			break;
		case 3:
			modeCode = 1200;
			break;
		case 4:
			modeCode = 1201;
			break;
		default:
			modeCode = 715;
			break;
		}
		menu.selectExclusive(modeCode, false);
	}

	public final void onHideTransient() {
		// Both lookups may find no list, which the sync methods tolerate by returning early.
		syncGpsMenu(findListById(303));
		syncAudioMenu(findListById(427));
		// Debug and test entries follow admin mode each time this runs, so the change appears
		// after the next setting change or screen creation.
		setHidden(247, !Storage.adminMode);
		setHidden(433, !Storage.adminMode);
	}

	private static void syncGeneralMenu(final ItemList menu) {
		menu.updateChecked(131, Storage.showTooltips);
		menu.updateChecked(225, Storage.showRouteLine);
		menu.updateChecked(219, Storage.showPoiLabels);
		menu.updateChecked(222, Storage.showSpeedCams);
	}

	private static void syncResetMenu(final ItemList menu) {
		menu.updateChecked(723, Storage.checkUpdates);
	}

	private static void syncAudioMenu(final ItemList menu) {
		if (menu == null) {
			return;
		}
		// Reads mute state from the player itself, matching the case in dispatchCommand that
		// writes it there.
		menu.updateChecked(148, AudioPlayer.isMuted());
	}

	private static void syncMapDisplayMenu(final ItemList menu) {
		// Each checkbox tests one bit of mapStyle, using the same bit per code that
		// dispatchCommand sets.
		menu.updateChecked(324, (Storage.mapStyle & 0x800) != 0);
		menu.updateChecked(325, (Storage.mapStyle & 0x200) != 0);
		menu.updateChecked(326, (Storage.mapStyle & 0x400) != 0);
		menu.updateChecked(327, (Storage.mapStyle & 0x100) != 0);
		menu.updateChecked(328, (Storage.mapStyle & 0x1000) != 0);
		int levelCode;
		// Maps the detail value back to its code; 1 and any unlisted value fall to 314.
		switch (Storage.mapDetail) {
		case 2:
			levelCode = 319;
			break;
		case 4:
			levelCode = 320;
			break;
		case 8:
			levelCode = 315;
			break;
		case 16:
			levelCode = 316;
			break;
		case 32:
			levelCode = 317;
			break;
		case 64:
			levelCode = 318;
			break;
		case 128:
			levelCode = 313;
			break;
		default:
			levelCode = 314;
			break;
		}
		menu.selectExclusive(levelCode, true);
	}

	private static void syncDistanceMenu(final ItemList menu) {
		// extraDistance 750 selects 18750; a value not in DISTANCE_STEPS names a code with no
		// item.
		menu.selectExclusive(18000 + Storage.extraDistance, true);
		// Shows the negation of autoReroute, matching the inverted store in dispatchCommand for
		// 599.
		menu.updateChecked(599, !Storage.autoReroute);
	}

	private static void syncRadiusMenu(final ItemList menu) {
		int radiusCode;
		// 100 and any unlisted radius fall to 8100.
		switch (Storage.searchRadius) {
		case 200:
			radiusCode = 8101;
			break;
		case 2000:
			radiusCode = 8102;
			break;
		case 5000:
			radiusCode = 8103;
			break;
		default:
			radiusCode = 8100;
			break;
		}
		menu.selectExclusive(radiusCode, true);
	}

	private static void syncSafetyFirstMenu(final ItemList menu) {
		menu.updateChecked(1877, Storage.lockMenusWhileDriving);
	}

	private static void syncRouteOptionsMenu(final ItemList menu) {
		int modeCode;
		// fontSize 1 and 2 select 456 and 458, and every other value selects 457, which
		// dispatchCommand stores as 0.
		switch (Storage.fontSize) {
		case 1:
			modeCode = 456;
			break;
		case 2:
			modeCode = 458;
			break;
		default:
			modeCode = 457;
			break;
		}
		menu.selectExclusive(modeCode, false);
		menu.updateChecked(459, Storage.showTraffic);
		menu.selectExclusive(791 + Storage.skin, false);
	}

	private static void syncDebugMenu(final ItemList menu) {
		menu.updateChecked(909, Storage.showErrorCodes);
		// Negated again, so the box is checked when option470Off is false.
		menu.updateChecked(470, !Storage.option470Off);
		menu.updateChecked(472, Storage.option472);
		menu.updateChecked(473, Storage.option473);
		menu.updateChecked(474, Storage.option474);
		menu.updateChecked(892, Storage.supportRouteReg);
		menu.updateChecked(910, Storage.autoReroute);
		menu.updateChecked(1798, Storage.sendRecalcFlags);
		menu.updateChecked(1908, Storage.limitScroll20);
		menu.updateChecked(1910, Storage.useSubscreens);
	}

	private static void syncTestMenu(final ItemList menu) {
		// Each radio group is selected by base code plus stored index, the inverse of the
		// subtraction in dispatchCommand; lightApi 15 selects 835.
		menu.selectExclusive(1700 + Storage.preferredServer, true);
		menu.selectExclusive(800 + Storage.audioFormat, true);
		menu.selectExclusive(840 + Storage.audioMode, true);
		menu.selectExclusive(820 + Storage.lightApi, true);
		menu.updateChecked(304, Storage.gpsTypesUnlocked);
		menu.updateChecked(993, Storage.testNavWarnings);
		menu.updateChecked(991, Storage.testNavSymbols);
		menu.updateChecked(220, Storage.option220);
		menu.updateChecked(975, Storage.alwaysChooseState);
		menu.updateChecked(985, Storage.initGpsWithLastFix);
		menu.updateChecked(961, Storage.uploadPartwise);
		menu.updateChecked(870, Storage.dumpRoute);
		menu.updateChecked(871, Storage.dumpTopo);
		menu.updateChecked(881, Storage.showAllGpsInfo);
		menu.updateChecked(1912, Storage.testMaxSpeed);
		menu.updateChecked(977, Storage.substringSearch);
		menu.updateChecked(966, Storage.showFavHistoryOptions);
		menu.updateChecked(965, Storage.rememberSearch);
		menu.updateChecked(964, Storage.keepHistory);
	}

	private static void syncWarningsMenu(final ItemList menu) {
		// Same code-to-array pairs that dispatchCommand writes: 1000s optD, 1010s optF, 1020s
		// optH, 1030s optA, 1040s optE, 1050s optG, 1060s optB, 1070s optC.
		menu.updateChecked(1000, Storage.optD[0]);
		menu.updateChecked(1001, Storage.optD[1]);
		menu.updateChecked(1002, Storage.optD[2]);
		menu.updateChecked(1003, Storage.optD[3]);
		menu.updateChecked(1004, Storage.optD[4]);
		menu.updateChecked(1010, Storage.optF[0]);
		menu.updateChecked(1011, Storage.optF[1]);
		menu.updateChecked(1012, Storage.optF[2]);
		menu.updateChecked(1013, Storage.optF[3]);
		menu.updateChecked(1014, Storage.optF[4]);
		menu.updateChecked(1020, Storage.optH[0]);
		menu.updateChecked(1021, Storage.optH[1]);
		menu.updateChecked(1022, Storage.optH[2]);
		menu.updateChecked(1023, Storage.optH[3]);
		menu.updateChecked(1024, Storage.optH[4]);
		menu.updateChecked(1030, Storage.optA[0]);
		menu.updateChecked(1031, Storage.optA[1]);
		menu.updateChecked(1032, Storage.optA[2]);
		menu.updateChecked(1033, Storage.optA[3]);
		menu.updateChecked(1040, Storage.optE[0]);
		menu.updateChecked(1041, Storage.optE[1]);
		menu.updateChecked(1042, Storage.optE[2]);
		menu.updateChecked(1043, Storage.optE[3]);
		menu.updateChecked(1050, Storage.optG[0]);
		menu.updateChecked(1051, Storage.optG[1]);
		menu.updateChecked(1052, Storage.optG[2]);
		menu.updateChecked(1053, Storage.optG[3]);
		menu.updateChecked(1070, Storage.optC[0]);
		menu.updateChecked(1071, Storage.optC[1]);
		menu.updateChecked(1072, Storage.optC[2]);
		menu.updateChecked(1073, Storage.optC[3]);
		menu.updateChecked(1060, Storage.optB[0]);
		menu.updateChecked(1061, Storage.optB[1]);
		menu.updateChecked(1062, Storage.optB[2]);
		menu.updateChecked(1063, Storage.optB[3]);
		menu.updateChecked(1064, Storage.optB[4]);
	}
}
