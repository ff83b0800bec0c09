/*
 * Builds a settings screen as a tree of nested item lists, keeps its items in step with the static
 * fields of RecordStorage, and turns selections into actions or stored settings. The constructor
 * builds the tree with updateStyle and then copies the stored values into it with the sync
 * methods. Those methods find items by numeric id, so the tree has to exist first. A selection
 * reaches onSelect, which either runs the item's action and returns or hands the item to
 * notifyListener; that method writes one RecordStorage field, usually derived from the item id,
 * saves the settings and re-selects the GPS source item. Two destructive actions go through a
 * confirm dialog, with pendingAction carrying the chosen action to onResult, and a server check
 * fills a shared static log view from a background thread.
 */
package app.screens;

import game.AppConfig;
import game.AppController;
import game.DeviceBridge;
import game.RecordStorage;
import game.SoundManager;
import game.StringResources;
import game.ThreadStarter;
import game.GPS.GpsManager;
import game.IO.ServerRequest;
import game.NAV.RouteNavigator;
import game.UI.BacklightController;
import game.UI.CharacterMapScreen;
import game.UI.Dialog;
import game.UI.DialogListener;
import game.UI.GameCanvas;
import game.UI.InputScreen;
import game.UI.ItemList;
import game.UI.ItemListener;
import game.UI.MenuItem;

/**
 * Settings screen.
 */
public final class MainScreen2 extends ItemList implements ItemListener, DialogListener {
	/**
	 * Written by confirmSettingsReset or confirmDataWipe just before their dialog opens, and read
	 * by onResult. Its initial value 0 matches no case there, and nothing resets it after use.
	 */
	private int pendingAction; // 100 = clear all stores, 101 = reset default tables

	/**
	 * Static so the background thread running ensureSelection can reach the view that
	 * startServerCheck created; each new check replaces it.
	 */
	private static InputScreen logView;

	public MainScreen2() {
		// The title uses label 300, which both confirm dialogs also use as their title.
		super(StringResources.getLabel(300));
		setFlags(4194304, true);
		setFlags(1, true);
		// Registering this object as listener routes item selections to onSelect.
		setListener(this);
		// updateStyle must run before syncAllItems, because the sync methods look items up by id
		// to select or flag them.
		updateStyle();
		syncAllItems();
	}

	/**
	 * Stores the setting belonging to the selected item and saves the settings
	 * when one changed.
	 */
	private void notifyListener(MenuItem item) {
		// Set only when a setting was stored, and only then are the settings saved and the GPS
		// item re-selected at the end. Case 710 and ids with no case leave it false, so nothing is
		// saved for them.
		boolean refresh = false;
		int value = 0;
		// The item's dirty flag is read once and serves as the new checked state for every check
		// item below; cases 322 and 323 override it.
		boolean isMarked = item.dirty;
		switch (item.itemId) {
		case 220:
			RecordStorage.gameOver = isMarked;
			refresh = true;
			break;

		case 261:
		case 262:
		case 263:
			// Ids 261 to 263 store 0 to 2, and syncDisplayItems adds 261 back to select the item.
			RecordStorage.lastLevel = item.itemId - 261;
			refresh = true;
			break;

		case 304:
			RecordStorage.fastMode = isMarked;
			refresh = true;
			break;

		case 313:
			// Each id from 313 to 320 stores one power of two in startDay. syncSoundItems maps the
			// value back, e.g. 16 selects 316.
			RecordStorage.startDay = 128;
			refresh = true;
			break;
		case 314:
			RecordStorage.startDay = 1;
			refresh = true;
			break;
		case 315:
			RecordStorage.startDay = 8;
			refresh = true;
			break;
		case 316:
			RecordStorage.startDay = 16;
			refresh = true;
			break;
		case 317:
			RecordStorage.startDay = 32;
			refresh = true;
			break;
		case 318:
			RecordStorage.startDay = 64;
			refresh = true;
			break;
		case 319:
			RecordStorage.startDay = 2;
			refresh = true;
			break;
		case 320:
			RecordStorage.startDay = 4;
			refresh = true;
			break;

		// each item sets or clears one bit in repeatCount
		case 322:
		case 323:
		case 324:
		case 325:
		case 326:
		case 327:
		case 328:
			// value is the single bit owned by the item. Items 322 and 323 ignore their own state
			// and force bit 0x2 off or on, while 324 to 328 follow isMarked.
			switch (item.itemId) {
			case 322:
				isMarked = false;
				value = 2;
				break;
			case 323:
				isMarked = true;
				value = 2;
				break;
			case 324:
				value = 2048;
				break;
			case 325:
				value = 512;
				break;
			case 326:
				value = 1024;
				break;
			case 327:
				value = 256;
				break;
			case 328:
				value = 4096;
				break;
			}
			// Clears the item's bit, then sets it again only when checked, leaving all other bits
			// as they were. Example: repeatCount 0xA02 with item 325 unchecked gives 0xA02 &
			// ~0x200 = 0x802, OR 0 stays 0x802.
			int currentSound = (RecordStorage.repeatCount & ~value) | (isMarked ? value : 0);
			RecordStorage.repeatCount = currentSound;
			refresh = true;
			break;

		case 330:
		case 331:
			// 330 and 331 form a pair in which only 331 stores true; 332 and 333 below work the
			// same way.
			RecordStorage.safeMode = item.itemId == 331;
			refresh = true;
			break;
		case 332:
		case 333:
			RecordStorage.newGameFlag = item.itemId == 333;
			refresh = true;
			break;
		case 334:
			RecordStorage.invertAxis = isMarked;
			refresh = true;
			break;

		case 451:
			RecordStorage.rank = 2;
			refresh = true;
			// Each rank choice calls BacklightController.requestLevel(0, 0) after the new rank is
			// stored.
			BacklightController.requestLevel(0, 0);
			break;
		case 452:
			RecordStorage.rank = 3;
			refresh = true;
			BacklightController.requestLevel(0, 0);
			break;
		case 453:
			refresh = true;
			RecordStorage.rank = 1;
			BacklightController.requestLevel(0, 0);
			break;

		case 454:
			RecordStorage.musicOn = isMarked;
			refresh = true;
			break;
		case 456:
			// speedLevel ids are not in numeric order: 456 stores 1, 457 stores 0, 458 stores 2.
			RecordStorage.speedLevel = 1;
			refresh = true;
			break;
		case 457:
			RecordStorage.speedLevel = 0;
			refresh = true;
			break;
		case 458:
			RecordStorage.speedLevel = 2;
			refresh = true;
			break;
		case 459:
			RecordStorage.realtime = isMarked;
			refresh = true;
			break;

		case 470:
			// Stored inverted, so a checked 470 means musicDisabled is false. syncToggleItems
			// negates it again when flagging the item.
			RecordStorage.musicDisabled = !isMarked;
			refresh = true;
			break;
		case 471:
			RecordStorage.debugOverlay = isMarked;
			refresh = true;
			// The screen is laid out again at once after the overlay flag changes, before the save
			// below.
			relayout();
			break;
		case 472:
			RecordStorage.showIntro = isMarked;
			refresh = true;
			break;
		case 473:
			RecordStorage.autoSaveOn = isMarked;
			refresh = true;
			break;
		case 474:
			RecordStorage.skipIntro = isMarked;
			refresh = true;
			break;

		case 590:
			RecordStorage.allowMultiplayer = isMarked;
			refresh = true;
			break;

		case 608:
			RecordStorage.soundMuted = isMarked;
			refresh = true;
			break;

		case 616:
			RecordStorage.flipAxis = isMarked;
			refresh = true;
			break;
		case 617:
		case 618:
			// 617 stores 0 and 618 stores 1, mirrored by syncDisplayItems.
			RecordStorage.pageIndex = item.itemId - 617;
			refresh = true;
			break;

		case 700:
		case 701:
		case 702:
		case 703:
		case 704:
		case 705:
		case 706:
		case 707:
		case 708:
			// 700 to 708 store 0 to 8 in level, and syncServerItems adds 700 to select the item
			// back.
			RecordStorage.level = item.itemId - 700;
			refresh = true;
			break;
		case 710:
			// The server check stores no value, so refresh stays false and nothing is saved.
			startServerCheck();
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
			// 800 to 808 store 0 to 8 in scrollX.
			RecordStorage.scrollX = item.itemId - 800;
			refresh = true;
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
		case 835:
			// fontSize is the offset from 820, so 821 gives 1 and 835 gives 15; no item yields 11
			// to 14. BacklightController.reconfigure runs only after the new value is stored.
			RecordStorage.fontSize = item.itemId - 820;
			refresh = true;
			BacklightController.reconfigure();
			break;
		case 840:
		case 841:
		case 842:
		case 843:
			// 840 to 843 store 0 to 3 in scrollY.
			RecordStorage.scrollY = item.itemId - 840;
			refresh = true;
			break;

		case 950:
			RecordStorage.soundDisabled = isMarked;
			refresh = true;
			break;

		case 960:
			// Rank 0 is also what syncRouteModeItems falls back to for any rank outside 1 to 3.
			RecordStorage.rank = 0;
			refresh = true;
			BacklightController.requestLevel(0, 0);
			break;
		case 961:
			RecordStorage.autoPlay = isMarked;
			refresh = true;
			break;
		case 962:
			RecordStorage.showTimer = isMarked;
			refresh = true;
			break;
		case 964:
			RecordStorage.legacyMode = isMarked;
			refresh = true;
			break;
		case 965:
			RecordStorage.vibrationOn = isMarked;
			refresh = true;
			break;
		case 966:
			RecordStorage.skipCredits = isMarked;
			refresh = true;
			break;
		case 972:
			RecordStorage.tutorialDone = isMarked;
			refresh = true;
			break;
		case 975:
			RecordStorage.soundOn = isMarked;
			refresh = true;
			break;
		case 977:
			RecordStorage.lowMemory = isMarked;
			refresh = true;
			break;
		case 978:
			RecordStorage.hintsOn = isMarked;
			refresh = true;
			break;

		case 985:
			RecordStorage.touchEnabled = isMarked;
			refresh = true;
			break;

		case 1000:
			// The families 1000 to 1073 each write one boolean array at index id minus the family
			// base (1000, 1010, up to 1070). For example, 1023 writes chestOpened[3], and
			// syncWarningItems reads the arrays back with the same layout.
			RecordStorage.levelClear[0] = isMarked;
			refresh = true;
			break;
		case 1001:
			RecordStorage.levelClear[1] = isMarked;
			refresh = true;
			break;
		case 1002:
			RecordStorage.levelClear[2] = isMarked;
			refresh = true;
			break;
		case 1003:
			RecordStorage.levelClear[3] = isMarked;
			refresh = true;
			break;
		case 1004:
			RecordStorage.levelClear[4] = isMarked;
			refresh = true;
			break;

		case 1010:
			RecordStorage.levelOpen[0] = isMarked;
			refresh = true;
			break;
		case 1011:
			RecordStorage.levelOpen[1] = isMarked;
			refresh = true;
			break;
		case 1012:
			RecordStorage.levelOpen[2] = isMarked;
			refresh = true;
			break;
		case 1013:
			RecordStorage.levelOpen[3] = isMarked;
			refresh = true;
			break;
		case 1014:
			RecordStorage.levelOpen[4] = isMarked;
			refresh = true;
			break;

		case 1020:
			RecordStorage.chestOpened[0] = isMarked;
			refresh = true;
			break;
		case 1021:
			RecordStorage.chestOpened[1] = isMarked;
			refresh = true;
			break;
		case 1022:
			RecordStorage.chestOpened[2] = isMarked;
			refresh = true;
			break;
		case 1023:
			RecordStorage.chestOpened[3] = isMarked;
			refresh = true;
			break;
		case 1024:
			RecordStorage.chestOpened[4] = isMarked;
			refresh = true;
			break;

		case 1030:
			RecordStorage.wallBlocks[0] = isMarked;
			refresh = true;
			break;
		case 1031:
			RecordStorage.wallBlocks[1] = isMarked;
			refresh = true;
			break;
		case 1032:
			RecordStorage.wallBlocks[2] = isMarked;
			refresh = true;
			break;
		case 1033:
			RecordStorage.wallBlocks[3] = isMarked;
			refresh = true;
			break;

		case 1040:
			RecordStorage.levelStars[0] = isMarked;
			refresh = true;
			break;
		case 1041:
			RecordStorage.levelStars[1] = isMarked;
			refresh = true;
			break;
		case 1042:
			RecordStorage.levelStars[2] = isMarked;
			refresh = true;
			break;
		case 1043:
			RecordStorage.levelStars[3] = isMarked;
			refresh = true;
			break;

		case 1050:
			RecordStorage.bossDefeated[0] = isMarked;
			refresh = true;
			break;
		case 1051:
			RecordStorage.bossDefeated[1] = isMarked;
			refresh = true;
			break;
		case 1052:
			RecordStorage.bossDefeated[2] = isMarked;
			refresh = true;
			break;
		case 1053:
			RecordStorage.bossDefeated[3] = isMarked;
			refresh = true;
			break;

		case 1060:
			RecordStorage.itemsOwned[0] = isMarked;
			refresh = true;
			break;
		case 1061:
			RecordStorage.itemsOwned[1] = isMarked;
			refresh = true;
			break;
		case 1062:
			RecordStorage.itemsOwned[2] = isMarked;
			refresh = true;
			break;
		case 1063:
			RecordStorage.itemsOwned[3] = isMarked;
			refresh = true;
			break;
		case 1064:
			RecordStorage.itemsOwned[4] = isMarked;
			refresh = true;
			break;
		case 1070:
			RecordStorage.itemsEquipped[0] = isMarked;
			refresh = true;
			break;
		case 1071:
			RecordStorage.itemsEquipped[1] = isMarked;
			refresh = true;
			break;
		case 1072:
			RecordStorage.itemsEquipped[2] = isMarked;
			refresh = true;
			break;
		case 1073:
			RecordStorage.itemsEquipped[3] = isMarked;
			refresh = true;
			break;

		case 8100:
			// bonusPoints takes only the four values 100, 200, 2000 and 5000 from these ids.
			RecordStorage.bonusPoints = 100;
			refresh = true;
			break;
		case 8101:
			refresh = true;
			RecordStorage.bonusPoints = 200;
			break;
		case 8102:
			RecordStorage.bonusPoints = 2000;
			refresh = true;
			break;
		case 8103:
			RecordStorage.bonusPoints = 5000;
			refresh = true;
			break;
		}
		if (refresh) {
			// Every stored change is saved at once, and refreshGpsItem then re-selects the GPS
			// source item from loginMode.
			RecordStorage.saveSettings();
			refreshGpsItem();
		}
	}

	/**
	 * Runs the action of the selected item; items without an action are passed
	 * on to notifyListener.
	 */
	public final void onSelect(MenuItem source) {
		// Each action case returns, so notifyListener only sees ids without an action; for setting
		// ids this is the path that stores the value.
		switch (source.itemId) {
		case 10:
			AppController.goBack();
			return;
		case 125:
			GpsManager.getInstance().search(false);
			return;
		case 248:
			AppController.getInstance().showSoundPage();
			return;
		case 249:
			AppController.getInstance().showDebugPage();
			return;
		case 301:
			StringResources.getInstance().open();
			return;
		case 302:
			SoundManager.getInstance().onRetry();
			return;
		case 308:
			AppController.showGpsInfo();
			return;
		case 309:
			AppController.getInstance().showDetailsPage();
			return;
		case 310:
			AppController.getInstance().showInfoPage();
			return;
		case 311:
			AppController.getInstance().showStatusPage();
			return;
		case 337:
			AppController.getInstance().showRecentPage();
			return;
		case 338:
			AppController.getInstance().showSavedPage();
			return;
		case 341:
		case 342:
			// 341 and 342 pass their own id to Dialog.showById.
			Dialog.showById(source.itemId);
			return;
		case 393:
			// 393 and 394 call AppController.setState with the same first argument 0 and different
			// second arguments.
			AppController.setState(0, 5);
			return;
		case 394:
			AppController.setState(0, 11);
			return;
		case 418:
			AppController.getInstance().showNavLog();
			return;
		case 419:
			// The explicit cast picks the uploadRouteName overload that takes a String.
			RouteNavigator.getInstance().uploadRouteName((String) null);
			return;
		case 420:
			RouteNavigator.getInstance().uploadRoute(false);
			return;
		case 421:
			RouteNavigator.getInstance().uploadRoute(true);
			return;
		case 422:
			RouteNavigator.getInstance().startSimulation();
			return;
		case 426:
			AppController.getInstance().showDisplayPage();
			return;
		case 431:
			AppController.getInstance().showTripPage();
			return;
		case 434:
			confirmSettingsReset();
			return;
		case 435:
			AppController.getInstance().openMenu(1, false);
			return;
		case 436:
			AppController.getInstance().openMenu(2, false);
			return;
		case 437:
			AppController.getInstance().openMenu(3, false);
			return;
		case 438:
			AppController.getInstance().openMenu(4, false);
			return;
		case 450:
			SoundManager.getInstance().playStart();
			return;
		case 455:
			// When AppController is busy, the break leaves the switch without reaching
			// notifyListener, so selecting 455 does nothing.
			if (!AppController.isBusy()) {
				AppController.getInstance().startNavigation();
				return;
			}
			break;
		case 468:
			confirmDataWipe();
			return;
		case 475:
			AppController.getInstance().showRoutePage();
			return;
		case 476:
			AppController.getInstance().showMapPage();
			return;
		case 477:
			AppController.getInstance().showTrafficPage();
			return;
		case 600:
		case 601:
		case 602:
		case 603:
			// 600 to 603 pass sources 1 to 4, and 991 below passes 5. refreshGpsItem maps
			// loginMode back to these ids with the same numbering.
			GpsManager.getInstance().selectSource(source.itemId - 600 + 1, false);
			return;
		case 609:
			AppController.getInstance().showOptionsPage();
			return;
		case 900:
			RecordStorage.clearUnknownStores(true);
			return;
		case 901:
			// These three resets run in this order with no confirm dialog, unlike the actions
			// behind items 434 and 468.
			RecordStorage.resetOptions();
			RecordStorage.resetProgress();
			RecordStorage.clearHistory();
			return;
		case 902:
			StringResources.openLanguageMenu();
			return;
		case 908:
			AppController.getInstance().showNavEarlyWarning();
			return;
		case 968:
			showCalculationInfo();
			return;
		case 969:
			RecordStorage.resetLevelFlags();
			return;
		case 970:
			GameCanvas.enableKeyLog();
			return;
		case 971:
			BacklightController.runTest();
			return;
		case 973:
			CharacterMapScreen.cancelScrollTimer();
			return;
		case 976:
			AppController.getInstance().checkVersion();
			return;
		case 980:
			AppController.register();
			return;
		case 981:
			SoundManager.getInstance().skipTrack(2);
			return;
		case 982:
			SoundManager.getInstance().skipTrack(0);
			return;
		case 983:
			SoundManager.getInstance().skipTrack(1);
			return;
		case 984:
			DeviceBridge.setBluetooth(true);
			return;
		case 989:
			DeviceBridge.setBluetooth(false);
			return;
		case 990:
			GpsManager.getInstance().listAllDevices();
			return;
		case 991:
			GpsManager.getInstance().selectSource(5, false);
			return;
		case 992:
			DeviceBridge.startLog();
			return;
		case 995:
			AppController.getInstance().showGpsCorrection();
			return;
		// Every id without an action case above goes to notifyListener, including ids that
		// notifyListener itself does not handle.
		default:
			notifyListener(source);
			break;
		}
	}

	private static ItemList notifyChanged() {
		// Every item in this list is handled in onSelect: 393 and 394 set the controller state,
		// 435 to 438 open menus 1 to 4, and 309 to 311 show pages.
		ItemList menu = new ItemList(423);
		menu.dispatchCommand(new MenuItem(394));
		menu.dispatchCommand(new MenuItem(393));
		menu.dispatchCommand(new MenuItem(435));
		menu.dispatchCommand(new MenuItem(436));
		menu.dispatchCommand(new MenuItem(437));
		menu.dispatchCommand(new MenuItem(438));
		menu.dispatchCommand(new MenuItem(310));
		menu.dispatchCommand(new MenuItem(311));
		menu.dispatchCommand(new MenuItem(309));
		return menu;
	}

	private static ItemList computeLayout() {
		// Ids 800 to 808 carry their own literal labels and stand for the scrollX values 0 to 8
		// stored by notifyListener.
		ItemList menu = new ItemList("Audio formaat");
		menu.dispatchCommand(new MenuItem(800, 800, "Automatisch", 0x8002));
		menu.dispatchCommand(new MenuItem(801, 801, "MP3-Lo", 0x8002));
		menu.dispatchCommand(new MenuItem(802, 802, "MP3-Me", 0x8002));
		menu.dispatchCommand(new MenuItem(803, 803, "AMR", 0x8002));
		menu.dispatchCommand(new MenuItem(804, 804, "WAVE-PCM", 0x8002));
		menu.dispatchCommand(new MenuItem(805, 805, "WAVE-GSM", 0x8002));
		menu.dispatchCommand(new MenuItem(806, 806, "AMR+Silence", 0x8002));
		menu.dispatchCommand(new MenuItem(807, 807, "GSM+Silence", 0x8002));
		menu.dispatchCommand(new MenuItem(808, 808, "GSM 8kHz", 0x8012));
		return menu;
	}

	private static ItemList wrapTopForward() {
		ItemList menu = new ItemList("Audio mode");
		// Ids 840 to 843 stand for scrollY 0 to 3.
		menu.dispatchCommand(new MenuItem(840, 840, "Automatisch", 0x8002));
		menu.dispatchCommand(new MenuItem(841, 841, "Prefetch", 0x8002));
		menu.dispatchCommand(new MenuItem(842, 842, "Streaming", 0x8002));
		menu.dispatchCommand(new MenuItem(843, 843, "Nothing special", 0x8012));
		return menu;
	}

	private static ItemList wrapTopBackward() {
		// Groups in order are 330/331 for safeMode, 332/333 for newGameFlag, 261 to 263 for
		// lastLevel and 617/618 for pageIndex, then item 334 for invertAxis. syncDisplayItems
		// finds each group through one of its ids.
		ItemList menu = new ItemList(329);
		menu.dispatchCommand(new MenuItem(330, 0x8002));
		menu.dispatchCommand(new MenuItem(331, 0x8012));
		menu.dispatchCommand(new MenuItem(332, 0x8002));
		menu.dispatchCommand(new MenuItem(333, 0x8012));
		menu.dispatchCommand(new MenuItem(261, 0x8002));
		menu.dispatchCommand(new MenuItem(262, 0x8002));
		menu.dispatchCommand(new MenuItem(263, 0x8012));
		menu.dispatchCommand(new MenuItem(617, 0x8002));
		menu.dispatchCommand(new MenuItem(618, 0x8012));
		menu.dispatchCommand(new MenuItem(334, 0x8001));
		return menu;
	}

	/** GPS source menu; sources the device lacks are marked. */
	private static ItemList trimItems() {
		ItemList menu = new ItemList(303);
		menu.dispatchCommand(new MenuItem(125));
		menu.dispatchCommand(new MenuItem(308, 0x10));
		menu.dispatchCommand(new MenuItem(608, 0x8011));
		menu.dispatchCommand(new MenuItem(600, 0x8002));
		menu.dispatchCommand(new MenuItem(601, 0x8002));
		menu.dispatchCommand(new MenuItem(602, 0x8002));
		menu.dispatchCommand(new MenuItem(603, 0x8002));
		menu.dispatchCommand(new MenuItem(991, 991, "Test", 0x8002));
		// Marks are computed only here, while the constructor builds the tree, so 991 reflects
		// fastMode as it was at that moment.
		menu.setItemMarked(601, !AppConfig.hasGps);
		// 608 stays unmarked only when hasGps and hasGpsSupport are both true.
		menu.setItemMarked(608, !(AppConfig.hasGps && AppConfig.hasGpsSupport));
		menu.setItemMarked(602, !AppConfig.hasCommPorts);
		menu.setItemMarked(603, !AppConfig.hasLocApi2);
		menu.setItemMarked(991, !RecordStorage.fastMode);
		return menu;
	}

	private static ItemList exit() {
		ItemList menu = new ItemList("Light API");
		// Ids 820 to 830 and 835 give fontSize 0 to 10 and 15, as derived in notifyListener.
		menu.dispatchCommand(new MenuItem(820, 820, "Automatisch", 0x8002));
		menu.dispatchCommand(new MenuItem(821, 821, "Symbian", 0x8002));
		menu.dispatchCommand(new MenuItem(822, 822, "Nokia", 0x8002));
		menu.dispatchCommand(new MenuItem(823, 823, "Motorola", 0x8002));
		menu.dispatchCommand(new MenuItem(824, 824, "Samsung", 0x8002));
		menu.dispatchCommand(new MenuItem(825, 825, "Siemens", 0x8002));
		menu.dispatchCommand(new MenuItem(826, 826, "Motorola Fun", 0x8002));
		menu.dispatchCommand(new MenuItem(827, 827, "LG", 0x8002));
		menu.dispatchCommand(new MenuItem(828, 828, "Flash on/off", 0x8002));
		menu.dispatchCommand(new MenuItem(829, 829, "Flash pulse", 0x8002));
		menu.dispatchCommand(new MenuItem(830, 830, "iMelody", 0x8002));
		menu.dispatchCommand(new MenuItem(835, 835, "No API", 0x8012));
		return menu;
	}

	private static ItemList notifyEvent() {
		ItemList menu = new ItemList(428);
		// 960, 453, 451 and 452 store ranks 0, 1, 2 and 3. 454 is the musicOn item, and 455 starts
		// navigation through onSelect.
		menu.dispatchCommand(new MenuItem(960, 960, "Default", 0x8002));
		menu.dispatchCommand(new MenuItem(453, 0x8002));
		menu.dispatchCommand(new MenuItem(451, 0x8002));
		menu.dispatchCommand(new MenuItem(452, 0x8002));
		menu.dispatchCommand(new MenuItem(454, 0x8001));
		menu.dispatchCommand(new MenuItem(455));
		return menu;
	}

	/** Builds the item tree of this screen. */
	private void updateStyle() {
		// Each builder returns a filled ItemList that becomes one entry of this list through the
		// MenuItem wrapper. Plain ids such as 431, 609, 434 and 10 are action items handled in
		// onSelect.
		dispatchCommand(new MenuItem(notifyChanged()));
		dispatchCommand(new MenuItem(buildMapMenu()));
		dispatchCommand(new MenuItem(buildSoundMenu()));
		dispatchCommand(new MenuItem(buildDistanceMenu()));
		dispatchCommand(new MenuItem(buildStatusMenu()));
		dispatchCommand(new MenuItem(notifyEvent()));
		dispatchCommand(new MenuItem(buildRecalcMenu()));
		dispatchCommand(new MenuItem(431, 0x40));
		dispatchCommand(new MenuItem(trimItems()));
		dispatchCommand(new MenuItem(wrapTopBackward()));
		dispatchCommand(new MenuItem(buildWarningDistanceMenu()));
		dispatchCommand(new MenuItem(buildOptionsMenu()));
		dispatchCommand(new MenuItem(buildDebugMenu()));
		dispatchCommand(new MenuItem(609));
		dispatchCommand(new MenuItem(434));
		dispatchCommand(new MenuItem(10));
		// 0xf7 and 0x1b1 (247 and 433) are the title ids of the lists from buildOptionsMenu and
		// buildDebugMenu, so both submenus are marked when premiumMode is off.
		setItemMarked(0xf7, !RecordStorage.premiumMode);
		setItemMarked(0x1b1, !RecordStorage.premiumMode);
		// Item 302 from buildMapMenu is visible only when AppConfig.hasNativeGps is true.
		setItemVisible(302, AppConfig.hasNativeGps);
	}

	private static ItemList buildStatusMenu() {
		ItemList menu = new ItemList(427);
		// 450 plays the start sound and 248 opens the sound page through onSelect.
		menu.dispatchCommand(new MenuItem(448, 0x8001));
		menu.dispatchCommand(new MenuItem(449, 0x8011));
		menu.dispatchCommand(new MenuItem(450));
		menu.dispatchCommand(new MenuItem(248));
		return menu;
	}

	private static ItemList buildSoundMenu() {
		ItemList menu = new ItemList(425);
		menu.dispatchCommand(new MenuItem(426, 0x40));
		// Items 324 to 328 each stand for one bit of repeatCount, written in notifyListener and
		// read back in syncSoundItems.
		ItemList checkMenu = new ItemList(321);
		checkMenu.dispatchCommand(new MenuItem(324, 0x8001));
		checkMenu.dispatchCommand(new MenuItem(325, 0x8001));
		checkMenu.dispatchCommand(new MenuItem(326, 0x8001));
		checkMenu.dispatchCommand(new MenuItem(327, 0x8001));
		checkMenu.dispatchCommand(new MenuItem(328, 0x8001));
		menu.dispatchCommand(new MenuItem(checkMenu));
		ItemList radioMenu = new ItemList(312);
		// Items 314 to 320 choose startDay, and syncSoundItems finds this list through 314.
		radioMenu.dispatchCommand(new MenuItem(314, 0x8002));
		radioMenu.dispatchCommand(new MenuItem(315, 0x8002));
		radioMenu.dispatchCommand(new MenuItem(316, 0x8002));
		radioMenu.dispatchCommand(new MenuItem(317, 0x8002));
		radioMenu.dispatchCommand(new MenuItem(318, 0x8002));
		radioMenu.dispatchCommand(new MenuItem(319, 0x8002));
		radioMenu.dispatchCommand(new MenuItem(320, 0x8002));
		menu.dispatchCommand(new MenuItem(radioMenu));
		return menu;
	}

	private static ItemList buildDistanceMenu() {
		ItemList menu = new ItemList(232);
		// Ids 8100 to 8103 store bonusPoints 100, 200, 2000 and 5000.
		menu.dispatchCommand(new MenuItem(8100, 8100, "100 m", 0x8002));
		menu.dispatchCommand(new MenuItem(8101, 8101, "200 m", 0x8002));
		menu.dispatchCommand(new MenuItem(8102, 8102, "2000 m", 0x8002));
		menu.dispatchCommand(new MenuItem(8103, 8103, "5000 m", 0x8002));
		return menu;
	}

	private static ItemList buildServerMenu() {
		ItemList menu = new ItemList("Server");
		// 700 to 708 select level 0 to 8. 710 lies outside that range and starts the server check
		// instead of storing a value.
		menu.dispatchCommand(new MenuItem(700, 700, "Automatisch", 0x8002));
		menu.dispatchCommand(new MenuItem(701, 701, "Server 1", 0x8002));
		menu.dispatchCommand(new MenuItem(702, 702, "Server 2", 0x8002));
		menu.dispatchCommand(new MenuItem(703, 703, "Server 3", 0x8002));
		menu.dispatchCommand(new MenuItem(704, 704, "Backup server", 0x8002));
		menu.dispatchCommand(new MenuItem(705, 705, "Test server (ext)", 0x8002));
		menu.dispatchCommand(new MenuItem(706, 706, "Test server (int)", 0x8002));
		menu.dispatchCommand(new MenuItem(707, 707, "Local server", 0x8002));
		menu.dispatchCommand(new MenuItem(708, 708, "CN Hotel server (int)", 0x8012));
		menu.dispatchCommand(new MenuItem(710, 710, "Controleer de servers", 0x0));
		return menu;
	}

	private static ItemList buildRecalcMenu() {
		ItemList menu = new ItemList(430);
		// 456 to 458 choose speedLevel, and 459 is the realtime item.
		menu.dispatchCommand(new MenuItem(456, 0x8002));
		menu.dispatchCommand(new MenuItem(457, 0x8002));
		menu.dispatchCommand(new MenuItem(458, 0x8002));
		menu.dispatchCommand(new MenuItem(459, 0x8001));
		return menu;
	}

	private static ItemList buildMapMenu() {
		ItemList menu = new ItemList(424);
		// 301 and 302 run actions in onSelect, and updateStyle may hide 302.
		menu.dispatchCommand(new MenuItem(301, 0x40));
		menu.dispatchCommand(new MenuItem(302, 0x40));
		return menu;
	}

	private ItemList buildOptionsMenu() {
		ItemList menu = new ItemList(0xf7);
		// 470 to 474, 590 and 616 are the toggles mirrored by syncToggleItems, while 475 to 477
		// and 908 open pages.
		menu.dispatchCommand(new MenuItem(470, 0x8001));
		menu.dispatchCommand(new MenuItem(471, 0x8001));
		menu.dispatchCommand(new MenuItem(472, 0x8001));
		menu.dispatchCommand(new MenuItem(473, 0x8001));
		menu.dispatchCommand(new MenuItem(474, 0x8001));
		menu.dispatchCommand(new MenuItem(590, 0x8001));
		menu.dispatchCommand(new MenuItem(616, 0x8001));
		menu.dispatchCommand(new MenuItem(475));
		menu.dispatchCommand(new MenuItem(476));
		menu.dispatchCommand(new MenuItem(477));
		menu.dispatchCommand(new MenuItem(908, 908, "Nav Early Warning", 0x0));
		menu.dispatchCommand(new MenuItem(buildHistoryMenu()));
		menu.dispatchCommand(new MenuItem(579));
		menu.dispatchCommand(new MenuItem(976, 976, "Versiecontrole", 0x0));
		ItemList subMenu = new ItemList(417);
		// This submenu holds the soundDisabled item 950 and the route actions 418 to 422.
		subMenu.dispatchCommand(new MenuItem(950, 950, "Active", 0x8001));
		subMenu.dispatchCommand(new MenuItem(418));
		subMenu.dispatchCommand(new MenuItem(419));
		subMenu.dispatchCommand(new MenuItem(420));
		subMenu.dispatchCommand(new MenuItem(421));
		subMenu.dispatchCommand(new MenuItem(422));
		menu.dispatchCommand(new MenuItem(subMenu));
		return menu;
	}

	private ItemList buildDebugMenu() {
		ItemList menu = new ItemList(0x1b1);
		// Nested lists for the level, scrollX, scrollY and fontSize choices come first, followed
		// by action items for onSelect and toggles stored by notifyListener.
		menu.dispatchCommand(new MenuItem(buildServerMenu()));
		menu.dispatchCommand(new MenuItem(computeLayout()));
		menu.dispatchCommand(new MenuItem(wrapTopForward()));
		menu.dispatchCommand(new MenuItem(exit()));
		// This is the only literal item that passes -1 as its second argument; the others repeat
		// their id there.
		menu.dispatchCommand(new MenuItem(995, -1, "GPS Correction", 0));
		menu.dispatchCommand(new MenuItem(980, 980, "Registreren", 0x0));
		menu.dispatchCommand(new MenuItem(984, 984, "BT on", 0x0));
		menu.dispatchCommand(new MenuItem(989, 989, "BT off", 0x0));
		menu.dispatchCommand(new MenuItem(990, 990, "All BT devices", 0x0));
		menu.dispatchCommand(new MenuItem(982, 982, "Test audio guides", 0x0));
		menu.dispatchCommand(new MenuItem(983, 983, "Test audio samples", 0x0));
		menu.dispatchCommand(new MenuItem(981, 981, "Test audio rijbaan", 0x0));
		menu.dispatchCommand(new MenuItem(971, 971, "Test light", 0x0));
		menu.dispatchCommand(new MenuItem(970, 970, "Test keys", 0x0));
		menu.dispatchCommand(new MenuItem(973, 973, "Test fonts", 0x0));
		menu.dispatchCommand(new MenuItem(992, 992, "Test coord", 0x0));
		menu.dispatchCommand(new MenuItem(304, 0x8001));
		menu.dispatchCommand(new MenuItem(220, 0x8001));
		menu.dispatchCommand(new MenuItem(978, 978, "Vraag nieuwe kaart", 0x8001));
		menu.dispatchCommand(new MenuItem(972, 972, "Opstartscherm sluiten", 0x8001));
		menu.dispatchCommand(new MenuItem(975, 975, "Altijd state-keuze", 0x8001));
		menu.dispatchCommand(new MenuItem(977, 977, "Substringsearch in lijsten", 0x8001));
		menu.dispatchCommand(new MenuItem(966, 966, "Toon fav/his optiemenu", 0x8001));
		menu.dispatchCommand(new MenuItem(965, 965, "Adresinvoer historyadres vragen", 0x8001));
		menu.dispatchCommand(new MenuItem(964, 964, "Altijd aan history toevoegen", 0x8001));
		menu.dispatchCommand(new MenuItem(985, 985, "Autosend GPS SRF-init", 0x8001));
		menu.dispatchCommand(new MenuItem(961, 961, "Flash POI in map", 0x8001));
		menu.dispatchCommand(new MenuItem(962, 962, "Alle adres info kaart", 0x8001));
		menu.dispatchCommand(new MenuItem(249));
		menu.dispatchCommand(new MenuItem(968, 968, "Nav-SendStat", 0x0));
		menu.dispatchCommand(new MenuItem(969, 969, "Reset Nav-SendStat", 0x0));
		menu.dispatchCommand(new MenuItem(900, 900, "Cleanup storage", 0x0));
		menu.dispatchCommand(new MenuItem(901, 901, "Delete splash+GUI", 0x0));
		menu.dispatchCommand(new MenuItem(902, 902, "Toon disclaimer", 0x0));
		return menu;
	}

	private static ItemList buildWarningDistanceMenu() {
		ItemList menu = new ItemList(429);
		// One label is fetched once and reused as the last entry of six of the eight submenus.
		String label = StringResources.getLabel(469);
		ItemList sub1 = new ItemList(460);
		// Within each submenu, id minus the family base is the array index that notifyListener
		// writes, e.g. 1042 writes levelStars[2].
		sub1.dispatchCommand(new MenuItem(1040, 1040, "200 m", 0x8001));
		sub1.dispatchCommand(new MenuItem(1041, 1041, "400 m", 0x8001));
		sub1.dispatchCommand(new MenuItem(1042, 1042, "600 m", 0x8001));
		sub1.dispatchCommand(new MenuItem(1043, 1043, label, 0x8001));
		menu.dispatchCommand(new MenuItem(sub1));
		ItemList sub2 = new ItemList(461);
		sub2.dispatchCommand(new MenuItem(1030, 1030, "300 m", 0x8001));
		sub2.dispatchCommand(new MenuItem(1031, 1031, "700 m", 0x8001));
		sub2.dispatchCommand(new MenuItem(1032, 1032, "1500 m", 0x8001));
		sub2.dispatchCommand(new MenuItem(1033, 1033, "3000 m", 0x8001));
		menu.dispatchCommand(new MenuItem(sub2));
		ItemList sub3 = new ItemList(462);
		sub3.dispatchCommand(new MenuItem(1020, 1020, "<50 m", 0x8001));
		sub3.dispatchCommand(new MenuItem(1021, 1021, "100 m", 0x8001));
		sub3.dispatchCommand(new MenuItem(1022, 1022, "300 m", 0x8001));
		sub3.dispatchCommand(new MenuItem(1023, 1023, "400/500/600 m", 0x8001));
		sub3.dispatchCommand(new MenuItem(1024, 1024, label, 0x8001));
		menu.dispatchCommand(new MenuItem(sub3));
		ItemList sub4 = new ItemList(463);
		sub4.dispatchCommand(new MenuItem(1010, 1010, "100 m", 0x8001));
		sub4.dispatchCommand(new MenuItem(1011, 1011, "200 m", 0x8001));
		sub4.dispatchCommand(new MenuItem(1012, 1012, "400 m", 0x8001));
		sub4.dispatchCommand(new MenuItem(1013, 1013, "600 m", 0x8001));
		sub4.dispatchCommand(new MenuItem(1014, 1014, label, 0x8001));
		menu.dispatchCommand(new MenuItem(sub4));
		ItemList sub5 = new ItemList(464);
		sub5.dispatchCommand(new MenuItem(1000, 1000, "<50 m", 0x8001));
		sub5.dispatchCommand(new MenuItem(1001, 1001, "200 m", 0x8001));
		sub5.dispatchCommand(new MenuItem(1002, 1002, "400 m", 0x8001));
		sub5.dispatchCommand(new MenuItem(1003, 1003, "600 m", 0x8001));
		sub5.dispatchCommand(new MenuItem(1004, 1004, label, 0x8001));
		menu.dispatchCommand(new MenuItem(sub5));
		ItemList sub6 = new ItemList(465);
		sub6.dispatchCommand(new MenuItem(1050, 1050, "300 m (> 500 m)", 0x8001));
		sub6.dispatchCommand(new MenuItem(1051, 1051, "700 m", 0x8001));
		sub6.dispatchCommand(new MenuItem(1052, 1052, "1500 m", 0x8001));
		sub6.dispatchCommand(new MenuItem(1053, 1053, "3000 m", 0x8001));
		menu.dispatchCommand(new MenuItem(sub6));
		ItemList sub7 = new ItemList(466);
		sub7.dispatchCommand(new MenuItem(1070, 1070, "100 m", 0x8001));
		sub7.dispatchCommand(new MenuItem(1071, 1071, "300 m", 0x8001));
		sub7.dispatchCommand(new MenuItem(1072, 1072, "400/500/600 m", 0x8001));
		sub7.dispatchCommand(new MenuItem(1073, 1073, label, 0x8001));
		menu.dispatchCommand(new MenuItem(sub7));
		ItemList sub8 = new ItemList(467);
		sub8.dispatchCommand(new MenuItem(1060, 1060, "100 m", 0x8001));
		sub8.dispatchCommand(new MenuItem(1061, 1061, "200 m", 0x8001));
		sub8.dispatchCommand(new MenuItem(1062, 1062, "400 m", 0x8001));
		sub8.dispatchCommand(new MenuItem(1063, 1063, "600 m", 0x8001));
		sub8.dispatchCommand(new MenuItem(1064, 1064, label, 0x8001));
		menu.dispatchCommand(new MenuItem(sub8));
		// 468 asks for confirmation before the default tables are reset.
		menu.dispatchCommand(new MenuItem(468));
		return menu;
	}

	private static ItemList buildHistoryMenu() {
		ItemList menu = new ItemList(432);
		// 337 and 338 open the recent and saved pages.
		menu.dispatchCommand(new MenuItem(337));
		menu.dispatchCommand(new MenuItem(338));
		return menu;
	}

	/** Runs the pending action once the confirm dialog is answered with 22. */
	public final void onResult(Dialog source, int result) {
		// Any answer other than 22 leaves the stores untouched, and pendingAction keeps its value.
		if (result != 22)
			return;
		switch (pendingAction) {
		case 100:
			// The stores are cleared without any re-sync of the items.
			RecordStorage.clearAllStores();
			break;
		case 101:
			RecordStorage.resetDefaultTables();
			RecordStorage.saveSettings();
			// After the reset and save, syncWarningItems copies the arrays back into items 1000 to
			// 1073 so they show the new values.
			syncWarningItems();
			break;
		}
	}

	private void confirmSettingsReset() {
		// pendingAction has to be set before the dialog opens, because onResult reads it when the
		// answer arrives. This value leads to RecordStorage.clearAllStores.
		pendingAction = 100;
		Dialog.create(StringResources.getLabel(478), StringResources.getLabel(300), 0x41, this);
	}

	private void confirmDataWipe() {
		// This value leads onResult to reset the default tables, save, and re-sync the warning
		// items.
		pendingAction = 101;
		Dialog.create(StringResources.getLabel(479), StringResources.getLabel(300), 0x41, this);
	}

	protected final void onRefresh() {
		// Only the GPS source selection is refreshed here; other items keep the state the sync
		// methods gave them.
		refreshGpsItem();
	}

	private static void showCalculationInfo() {
		// Three blocks each print two values followed by five pairs taken from two parallel arrays
		// at indexes 0 to 4, so each array must hold at least five entries. A last line shows
		// extraLives.
		StringBuffer text = new StringBuffer();
		text.append("Normale berekening:\n");
		// Starting with a string literal makes + join the two values as text rather than add them.
		text.append("" + RecordStorage.bestScore + " " + RecordStorage.lastScore);
		for (int i = 0; i < 5; i++)
			text.append(" (" + RecordStorage.musicVolumes[i] + "," + RecordStorage.sfxVolumes[i] + ")");
		text.append("\nGebruikte herberekening:\n");
		text.append("" + RecordStorage.soundA + " " + RecordStorage.soundB);
		for (int i = 0; i < 5; i++)
			text.append(" (" + RecordStorage.keyDurations[i] + "," + RecordStorage.keyStates[i] + ")");
		text.append("\nNiet-gebruikte berekening:\n");
		text.append("" + RecordStorage.groupId + " " + RecordStorage.slotGroup);
		for (int i = 0; i < 5; i++)
			text.append(" (" + RecordStorage.slotStates[i] + "," + RecordStorage.slotLevels[i] + ")");
		text.append("\nDeel 2 mislukt:\n" + RecordStorage.extraLives);
		Dialog.showSimple(text.toString());
	}

	/** Shows a log view and checks the servers on a background thread. */
	private void startServerCheck() {
		// A fresh view replaces the static logView before the thread starts, so ensureSelection
		// writes to the view just shown.
		logView = new InputScreen();
		AppController.showScreen(logView);
		// The checks run on a separate thread started here, so this method returns at once.
		ThreadStarter.create(new Runnable() {
			public final void run() {
				MainScreen2.ensureSelection();
			}
		}).start();
	}

	/**
	 * Reads the static logView, so startServerCheck must have set it first; with no view set, the
	 * first addLine throws NullPointerException.
	 */
	public static void ensureSelection() {
		logView.addLine("MainServer:");
		// Each check adds a label line followed by OK or FAILED. The server list is checked first,
		// then servers 1 to 4, and DONE! marks the end.
		logView.addLine(ServerRequest.checkServerList() ? "  OK" : "  FAILED");
		for (int i = 1; i <= 4; i++) {
			logView.addLine("Server" + i + ":");
			logView.addLine(ServerRequest.checkServer(i) ? "  OK" : "  FAILED");
		}
		logView.addLine("DONE!");
	}

	private void syncDisplayItems() {
		// Each group is found through one of its member ids, and the item matching the stored
		// value is selected, e.g. lastLevel 2 selects 263.
		int safeModeItem = RecordStorage.safeMode ? 331 : 330;
		findFormContaining(331).selectGroup(safeModeItem, false);
		int newGameItem = RecordStorage.newGameFlag ? 333 : 332;
		findFormContaining(332).selectGroup(newGameItem, false);
		int lastLevelItem = RecordStorage.lastLevel + 261;
		findFormContaining(261).selectGroup(lastLevelItem, false);
		int pageItem = RecordStorage.pageIndex + 617;
		findFormContaining(617).selectGroup(pageItem, false);
		// 334 is flagged rather than selected within a group.
		setItemFlagged(334, RecordStorage.invertAxis);
	}

	private void syncIgnoreItem() {
		// 608 belongs to the GPS source list built by trimItems.
		setItemFlagged(608, RecordStorage.soundMuted);
	}

	private void syncRouteModeItems() {
		int itemId;
		// This is the inverse of the rank cases in notifyListener: 1 gives 453, 2 gives 451, 3
		// gives 452, and any other rank gives 960.
		switch (RecordStorage.rank) {
		case 1:
			itemId = 453;
			break;
		case 2:
			itemId = 451;
			break;
		case 3:
			itemId = 452;
			break;
		default:
			itemId = 960;
			break;
		}
		// The group is found through the item being selected, so any of the four ids works.
		findFormContaining(itemId).selectGroup(itemId, false);
		setItemFlagged(454, RecordStorage.musicOn);
	}

	/** Selects the GPS source item that matches loginMode (5 is the test source). */
	public final void refreshGpsItem() {
		// loginMode 0 selects nothing and leaves the group as it is.
		if (RecordStorage.loginMode != 0) {
			int itemId;
			// Other modes map to 600 plus mode minus one, so loginMode 3 gives 602. This matches
			// onSelect, which passes itemId - 600 + 1 to selectSource.
			if (RecordStorage.loginMode != 5)
				itemId = 600 + (RecordStorage.loginMode - 1);
			else
				itemId = 991;
			findFormContaining(600).selectGroup(itemId, false);
		}
	}

	/** Sets all items from the stored settings. */
	private void syncAllItems() {
		// Together these calls cover every setting that notifyListener stores, each copying one
		// area of RecordStorage into its items.
		syncSoundItems();
		syncDisplayItems();
		syncWarningItems();
		syncToggleItems();
		syncServerItems();
		syncIgnoreItem();
		syncDistanceItems();
		syncRouteModeItems();
		syncRecalcItems();
	}

	private void syncSoundItems() {
		// Bit 0x2 picks between 322 and 323, and the next five bits mirror items 324 to 328. For
		// example, repeatCount 0x802 selects 323 and flags 324 (0x800) and no other check item.
		int soundItem = (RecordStorage.repeatCount & 0x2) != 0 ? 323 : 322;
		selectGroup(soundItem, false);
		boolean marked0 = (RecordStorage.repeatCount & 0x800) != 0;
		setItemFlagged(324, marked0);
		boolean marked1 = (RecordStorage.repeatCount & 0x200) != 0;
		setItemFlagged(325, marked1);
		boolean marked2 = (RecordStorage.repeatCount & 0x400) != 0;
		setItemFlagged(326, marked2);
		boolean marked3 = (RecordStorage.repeatCount & 0x100) != 0;
		setItemFlagged(327, marked3);
		boolean marked4 = (RecordStorage.repeatCount & 0x1000) != 0;
		setItemFlagged(328, marked4);

		int itemId;
		// This inverts the startDay cases, with 1 and any unlisted value selecting 314.
		switch (RecordStorage.startDay) {
		case 2:
			itemId = 319;
			break;
		case 4:
			itemId = 320;
			break;
		case 8:
			itemId = 315;
			break;
		case 16:
			itemId = 316;
			break;
		case 32:
			itemId = 317;
			break;
		case 64:
			itemId = 318;
			break;
		case 128:
			itemId = 313;
			break;
		default:
			itemId = 314;
			break;
		}
		// The list is found through 314, which sits in the radio list built by buildSoundMenu.
		findFormContaining(314).selectGroup(itemId, true);
	}

	private void syncDistanceItems() {
		int itemId;
		// This inverts the bonusPoints cases, with 100 and any other value selecting 8100.
		switch (RecordStorage.bonusPoints) {
		case 200:
			itemId = 8101;
			break;
		case 2000:
			itemId = 8102;
			break;
		case 5000:
			itemId = 8103;
			break;
		default:
			itemId = 8100;
			break;
		}
		findFormContaining(itemId).selectGroup(itemId, true);
	}

	private void syncRecalcItems() {
		int itemId;
		// 0 and any value other than 1 or 2 select 457.
		switch (RecordStorage.speedLevel) {
		case 1:
			itemId = 456;
			break;
		case 2:
			itemId = 458;
			break;
		default:
			itemId = 457;
			break;
		}
		selectGroup(itemId, false);
		setItemFlagged(459, RecordStorage.realtime);
	}

	private void syncToggleItems() {
		// 470 is flagged with the negation because notifyListener stores it inverted.
		setItemFlagged(470, !RecordStorage.musicDisabled);
		setItemFlagged(471, RecordStorage.debugOverlay);
		setItemFlagged(472, RecordStorage.showIntro);
		setItemFlagged(473, RecordStorage.autoSaveOn);
		setItemFlagged(474, RecordStorage.skipIntro);
		setItemFlagged(590, RecordStorage.allowMultiplayer);
		setItemFlagged(616, RecordStorage.flipAxis);
	}

	private void syncServerItems() {
		// Each stored offset is added to its family base, e.g. fontSize 15 gives 835 and scrollY 2
		// gives 842; each group is found through its base id.
		int serverItem = RecordStorage.level + 700;
		findFormContaining(700).selectGroup(serverItem, false);
		int formatItem = RecordStorage.scrollX + 800;
		findFormContaining(800).selectGroup(formatItem, false);
		int modeItem = RecordStorage.scrollY + 840;
		findFormContaining(840).selectGroup(modeItem, false);
		int lightItem = RecordStorage.fontSize + 820;
		findFormContaining(820).selectGroup(lightItem, false);
		setItemFlagged(304, RecordStorage.fastMode);
		setItemFlagged(220, RecordStorage.gameOver);
		setItemFlagged(975, RecordStorage.soundOn);
		setItemFlagged(985, RecordStorage.touchEnabled);
		setItemFlagged(972, RecordStorage.tutorialDone);
		setItemFlagged(978, RecordStorage.hintsOn);
		setItemFlagged(977, RecordStorage.lowMemory);
		setItemFlagged(966, RecordStorage.skipCredits);
		setItemFlagged(965, RecordStorage.vibrationOn);
		setItemFlagged(964, RecordStorage.legacyMode);
		setItemFlagged(961, RecordStorage.autoPlay);
		setItemFlagged(962, RecordStorage.showTimer);
		setItemFlagged(950, RecordStorage.soundDisabled);
	}

	private void syncWarningItems() {
		// Each item id is its family base plus the array index, the same layout that
		// notifyListener writes.
		setItemFlagged(1000, RecordStorage.levelClear[0]);
		setItemFlagged(1001, RecordStorage.levelClear[1]);
		setItemFlagged(1002, RecordStorage.levelClear[2]);
		setItemFlagged(1003, RecordStorage.levelClear[3]);
		setItemFlagged(1004, RecordStorage.levelClear[4]);
		setItemFlagged(1010, RecordStorage.levelOpen[0]);
		setItemFlagged(1011, RecordStorage.levelOpen[1]);
		setItemFlagged(1012, RecordStorage.levelOpen[2]);
		setItemFlagged(1013, RecordStorage.levelOpen[3]);
		setItemFlagged(1014, RecordStorage.levelOpen[4]);
		setItemFlagged(1020, RecordStorage.chestOpened[0]);
		setItemFlagged(1021, RecordStorage.chestOpened[1]);
		setItemFlagged(1022, RecordStorage.chestOpened[2]);
		setItemFlagged(1023, RecordStorage.chestOpened[3]);
		setItemFlagged(1024, RecordStorage.chestOpened[4]);
		setItemFlagged(1030, RecordStorage.wallBlocks[0]);
		setItemFlagged(1031, RecordStorage.wallBlocks[1]);
		setItemFlagged(1032, RecordStorage.wallBlocks[2]);
		setItemFlagged(1033, RecordStorage.wallBlocks[3]);
		setItemFlagged(1040, RecordStorage.levelStars[0]);
		setItemFlagged(1041, RecordStorage.levelStars[1]);
		setItemFlagged(1042, RecordStorage.levelStars[2]);
		setItemFlagged(1043, RecordStorage.levelStars[3]);
		setItemFlagged(1050, RecordStorage.bossDefeated[0]);
		setItemFlagged(1051, RecordStorage.bossDefeated[1]);
		setItemFlagged(1052, RecordStorage.bossDefeated[2]);
		setItemFlagged(1053, RecordStorage.bossDefeated[3]);
		setItemFlagged(1070, RecordStorage.itemsEquipped[0]);
		setItemFlagged(1071, RecordStorage.itemsEquipped[1]);
		setItemFlagged(1072, RecordStorage.itemsEquipped[2]);
		setItemFlagged(1073, RecordStorage.itemsEquipped[3]);
		setItemFlagged(1060, RecordStorage.itemsOwned[0]);
		setItemFlagged(1061, RecordStorage.itemsOwned[1]);
		setItemFlagged(1062, RecordStorage.itemsOwned[2]);
		setItemFlagged(1063, RecordStorage.itemsOwned[3]);
		setItemFlagged(1064, RecordStorage.itemsOwned[4]);
	}
}
