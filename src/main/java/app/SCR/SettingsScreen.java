/*
 * Lets the user view and edit groups of stored settings, each group in its own form that is built
 * on first use, filled from the static Storage fields and then shown. Each show method records a
 * screen id in screenId. When the user confirms, handleEvent calls applyCurrent, which uses that
 * id to pick the matching apply method. An apply method reads the form fields and either rejects
 * the input with a message dialog and returns false, or writes the values into Storage and returns
 * true. Settings are persisted and the previous screen restored only on true; several apply
 * methods also call start on the tracking controller once the new values are stored.
 */
package app.SCR;

import app.Storage;
import app.ScreenRouter;
import app.StringResources;
import app.ADR.*;
import app.ADR.PlaceRecord;
import app.GPS.TrackingController;
import app.IO.HttpTransfer;
import app.UI.ItemListener;
import app.UI.Dialog;
import app.UI.Form2;
import app.UI.ItemList;
import app.UI.MenuItem;

/**
 * Shows the settings forms and stores the values entered in them.
 */
public final class SettingsScreen implements ItemListener {

    // Id of the form currently shown; selects the save routine in applyCurrent.
    private int screenId;

    /**
     * Each form field stays null until its show method first runs; after that the form is reused
     * by every later call.
     */
    private Form2 intervalForm;
    private Form2 urlForm;
    private Form2 nameForm;
    private Form2 proxyForm;
    private Form2 gpsCorrectionForm;
    private Form2 gainForm;
    private Form2 mapperForm;
    private Form2 offsetForm;
    private Form2 earlyWarningForm;
    private Form2 timingForm;
    /**
     * Checklist with one row for each non-hidden category node, in the order the nodes had when
     * the list was filled.
     */
    private ItemList itemListForm;
    private Form2 speedLimitForm;
    private Form2 statusForm;
    private Form2 serverForm;
    private Form2 delayForm;
    private Form2 radiusForm;

    /**
     * Handles the commands of the settings forms: command 15 saves the current form and closes it,
     * command 21 closes it without saving.
     */
    public final void handleEvent(MenuItem command) {
        // Any command type other than 15 and 21 is ignored.
        switch (command.type) {
            case 15:
                // applyCurrent closes the form itself only when the values were accepted, so a
                // rejected entry leaves the form open.
                applyCurrent();
                return;
            case 21:
                // Leaves without saving.
                ScreenRouter.restoreScreen();
            default:
        }
    }

    /**
     * Saves the grid size setting.
     */
    private boolean applyInterval() {
        // Stored as read; no check is made here.
        Storage.screenTimeout = this.intervalForm.getItemNumber(369);
        return true;
    }

    /**
     * Reads the five number fields and the extra field; each non-empty number must be numeric.
     */
    private boolean applyUrls() {
        // A fresh array is filled and then handed to Storage whole, so the previous array in
        // Storage is replaced rather than edited.
        String[] numbers = new String[5];

        // Fields 5200..5204 hold the five numbers. An empty field is allowed, and any other text
        // must pass isNumeric. The first failing field aborts the save with message 196 before
        // anything in Storage changes.
        for (int index = 0; index < 5; ++index) {
            numbers[index] = this.urlForm.getItemText(5200 + index);
            if (numbers[index].length() > 0 && !PlaceRecord.isNumeric(numbers[index])) {
                Dialog.showSimple(StringResources.getString(196));
                return false;
            }
        }

        String code = this.urlForm.getItemText(5299);
        // Both number sets use the same form. Id 53 (from showPrimaryUrls) selects the primary
        // numbers and service code, and any other id (54 from showSecondaryUrls) selects the other
        // numbers and admin code.
        if (this.screenId == 53) {
            Storage.phoneNumbers = numbers;
            Storage.serviceCode = code;
        } else {
            Storage.otherPhoneNumbers = numbers;
            Storage.adminCode = code;
        }

        // savePhones writes the numbers here; applyCurrent then also calls saveSettings.
        Storage.savePhones();
        return true;
    }

    /**
     * Saves the reporting switch and the two names. Names are trimmed, so a name of only spaces
     * counts as empty; with the switch on, an empty own name is rejected with message 745 and
     * nothing is stored.
     */
    private boolean applyMyName() {
        boolean enabled = this.nameForm.isItemChecked(256);
        String myName = this.nameForm.getItemText(734).trim();
        String otherName = this.nameForm.getItemText(735).trim();
        if (enabled && myName.length() == 0) {
            Dialog.showSimple(StringResources.getString(745));
            return false;
        }

        Storage.reportingEnabled = enabled;
        Storage.ownName = myName;
        Storage.followedName = otherName;
        // start is called only after all three values are in Storage.
        TrackingController.getInstance().start();

        return true;
    }

    /**
     * Stores the proxy switch and joins address and port into Storage.proxyHost as "address:port",
     * the string showProxy later splits with stripPort and parsePort.
     */
    private boolean applyProxy() {
        Storage.proxyEnabled = this.proxyForm.isItemChecked(126);
        String address = this.proxyForm.getItemText(264).trim();
        int port;
        // A port of zero or below falls back to 8080, so address "host" with port field 0 is
        // stored as "host:8080".
        if ((port = this.proxyForm.getItemNumber(267)) <= 0) {
            port = 8080;
        }

        // With an empty address the host string becomes empty and the port is dropped, whatever
        // the switch says.
        Storage.proxyHost = address.length() > 0 ? address + ":" + port : "";
        return true;
    }

    /**
     * Stores the switch and both offsets as entered; showGpsCorrection gives both fields the range
     * -9999..99999.
     */
    private boolean applyGpsCorrection() {
        Storage.useOffset = this.gpsCorrectionForm.isItemChecked(900);
        Storage.offsetX = this.gpsCorrectionForm.getItemNumber(901);
        Storage.offsetY = this.gpsCorrectionForm.getItemNumber(902);
        return true;
    }

    /**
     * The light levels are plain numbers, while fields 563 and 564 are time items read with
     * getItemIntValue. Field 563 feeds nightEndMinute and 564 feeds nightStartMinute, the same
     * pairing showGains uses to fill them.
     */
    private boolean applyGains() {
        Storage.dayLightLevel = this.gainForm.getItemNumber(561);
        Storage.nightLightLevel = this.gainForm.getItemNumber(562);
        Storage.nightEndMinute = this.gainForm.getItemIntValue(563);
        Storage.nightStartMinute = this.gainForm.getItemIntValue(564);
        return true;
    }

    /**
     * The URL is trimmed and stored even when empty, and no format check is made here, unlike mode
     * 1 in applyServerSettings.
     */
    private boolean applyMapper() {
        Storage.useTestUrl = this.mapperForm.isItemChecked(900);
        Storage.serverUrl = this.mapperForm.getItemText(901).trim();
        return true;
    }

    /**
     * showOffset sets field 100 up with the range -100..100.
     */
    private boolean applyOffset() {
        Storage.speedTolerancePercent = this.offsetForm.getItemNumber(100);
        return true;
    }

    /**
     * Fields 900 and 901 go to alertTime and alertDistance; showEarlyWarning labels them display
     * and audio seconds, with the range 0..60.
     */
    private boolean applyEarlyWarning() {
        Storage.alertTime = this.earlyWarningForm.getItemNumber(900);
        Storage.alertDistance = this.earlyWarningForm.getItemNumber(901);
        return true;
    }

    /**
     * Copies each row's checkbox back to the category node it came from. Only the enabled flags
     * change, and saveStatuses then persists them.
     */
    private boolean applyItemOrder() {
        app.ADR.MenuItem[] categories = StringResources.getNodes();
        int listIndex = 0;

        // index walks every node while listIndex counts only non-hidden ones, matching how
        // showItemList added rows. For example, with nodes A, hidden B and C, rows 0 and 1 map to
        // A and C. This holds only while getNodes returns the visible nodes in the order the list
        // was filled.
        for (int index = 0; index < categories.length; ++index) {
            if (!categories[index].hidden) {
                categories[index].enabled = this.itemListForm.isChecked(listIndex++);
            }
        }

        Storage.saveStatuses();
        return true;
    }

    private boolean applySpeedLimits() {
        // The six fields 900..905 map in order to the six speed bands shown in showSpeedLimits;
        // speedVolumeSteps must have at least six slots.
        for (int index = 0; index < 6; ++index) {
            Storage.speedVolumeSteps[index] = this.speedLimitForm.getItemNumber(900 + index);
        }

        // Field 555 is the volume, which showSpeedLimits sets up with the range 0..100 in steps of
        // 10.
        Storage.volume = this.speedLimitForm.getItemNumber(555);
        return true;
    }

    /**
     * Reads the user, number, subject and body fields, two timing numbers, the radio group and one
     * check item. When the first check item is on, the user, number and body fields must all be
     * non-empty after trimming; otherwise message 744 is shown and nothing is stored.
     */
    private boolean applyNetworkSettings() {
        boolean useEmail = this.statusForm.isItemChecked(256);
        String mailUser = this.statusForm.getItemText(758).trim();
        String smsNo = this.statusForm.getItemText(759).trim();
        String smsSubject = this.statusForm.getItemText(739).trim();
        String smsBody = this.statusForm.getItemText(736).trim();
        int reportInterval = this.statusForm.getItemNumber(258);
        int retryTimeout = this.statusForm.getItemNumber(741);
        // Subtracting 784 turns the checked radio code into an offset from 784; code 786 gives
        // reportTrigger 2.
        int pollTime = this.statusForm.getCheckedRadioCode() - 784;
        boolean autoStart = this.statusForm.isItemChecked(783);
        if (useEmail) {
            if (mailUser.length() == 0 || smsNo.length() == 0) {
                Dialog.showSimple(StringResources.getString(744));
                return false;
            }

            if (smsBody.length() == 0) {
                Dialog.showSimple(StringResources.getString(744));
                return false;
            }
        }

        // Values are stored only after validation, and reportMode is reset to 0 here whatever
        // applyServerSettings stored before.
        Storage.reportingEnabled = useEmail;
        Storage.ownName = mailUser;
        Storage.smsNumber = smsNo;
        Storage.smsText = smsSubject;
        Storage.trackingServer = smsBody;
        Storage.reportSeconds = reportInterval;
        Storage.retrySeconds = retryTimeout;
        Storage.reportTrigger = pollTime;
        Storage.reportOnlyOnRoute = autoStart;
        Storage.reportMode = 0;
        TrackingController.getInstance().start();
        return true;
    }

    /**
     * The mode is the index picked in the cycle item, in the order of the modes array in
     * showServerSettings: 0 server, 1 HTTP, 2 SMS, 3 Mapper. Each mode checks only its own field,
     * and mode 3 is stored without checks.
     */
    private boolean applyServerSettings() {
        int mode = this.serverForm.getItemSelection(737);
        String server = this.serverForm.getItemText(738).trim();
        // Field 257 holds the number (20 chars) and field 534 the URL (256 chars), as loaded in showServerSettings.
        String number = this.serverForm.getItemText(257).trim();
        String url = this.serverForm.getItemText(534).trim();
        int reportInterval = this.serverForm.getItemNumber(258);
        int retryTimeout = this.serverForm.getItemNumber(741);
        boolean flag = this.serverForm.isItemChecked(742);
        // Mode 0 needs a non-empty server name; otherwise message 744 is shown.
        if (mode == 0) {
            if (server.length() == 0) {
                Dialog.showSimple(StringResources.getString(744));
                return false;
            }
        }

        // Mode 2 needs the number to pass isNumeric; otherwise message 196 is shown.
        if (mode == 2 && !PlaceRecord.isNumeric(number)) {
            Dialog.showSimple(StringResources.getString(196));
            return false;
        } else {
            if (mode == 1) {
                url = PlaceRecord.ensureHttp(url);
                // No path after the host: use the default page.
                if (url.indexOf('/', 7) == -1) {
                    url = url + "/followme.asp";
                }

                // A URL that still fails startsWithHttp is refused with message 530, and nothing
                // is stored.
                if (!PlaceRecord.startsWithHttp(url)) {
                    Dialog.showSimple(StringResources.getString(530));
                    return false;
                }
            }

            // All fields are written once validation passes, including those the chosen mode did
            // not check, so the entries for the other modes are kept as typed.
            Storage.showReportErrors = flag;
            Storage.reportMode = mode;
            Storage.trackingServer = server;
            Storage.reportSmsNumber = number;
            Storage.reportUrl = url;
            Storage.reportSeconds = reportInterval;
            Storage.retrySeconds = retryTimeout;
            TrackingController.getInstance().start();

            return true;
        }
    }

    /**
     * Fields 364..366 go to announceMid, announceNear and announceFar; showDelays limits each to
     * 0..10000 in steps of 10.
     */
    private boolean applyDelays() {
        Storage.announceMid = this.delayForm.getItemNumber(364);
        Storage.announceNear = this.delayForm.getItemNumber(365);
        Storage.announceFar = this.delayForm.getItemNumber(366);
        return true;
    }

    /**
     * Four numbers from the timing form, each set up by showTimings with the range 0..10000 in
     * steps of 10.
     */
    private boolean applyTimings() {
        Storage.announceMin = this.timingForm.getItemNumber(361);
        Storage.announceAngle = this.timingForm.getItemNumber(362);
        Storage.updateInterval = this.timingForm.getItemNumber(556);
        Storage.minUpdateInterval = this.timingForm.getItemNumber(557);
        return true;
    }

    /**
     * The single field 559 of the radius form is stored as maxUpdateInterval.
     */
    private boolean applyRadius() {
        Storage.maxUpdateInterval = this.radiusForm.getItemNumber(559);
        return true;
    }

    // Refreshes the status text while the status form is shown.
    public final void update() {
        // isShown avoids rewriting a form the user has left, and the null check covers a status
        // form that was never created.
        if (this.statusForm != null && this.statusForm.isShown()) {
            this.showStatus();
        }
    }

    /**
     * Runs the apply method for the form named by screenId; each one returns true when it stored
     * its values. An id not listed leaves saved false, so nothing is persisted and the screen does
     * not change.
     */
    private void applyCurrent() {
        boolean saved = false;
        boolean result;
        switch (this.screenId) {
            case 53:
            case 54:
                result = this.applyUrls();
                saved = result;
                break;
            case 62:
                result = this.applyMyName();
                saved = result;
                break;
            case 63:
                result = this.applyServerSettings();
                saved = result;
                break;
            case 65:
                result = this.applyMapper();
                saved = result;
                break;
            case 66:
                result = this.applyNetworkSettings();
                saved = result;
                break;
            case 71:
                result = this.applyOffset();
                saved = result;
                break;
            case 74:
                result = this.applyGains();
                saved = result;
                break;
            case 75:
                result = this.applyTimings();
                saved = result;
                break;
            case 76:
                result = this.applyInterval();
                saved = result;
                break;
            case 77:
                result = this.applySpeedLimits();
                saved = result;
                break;
            case 78:
                result = this.applyDelays();
                saved = result;
                break;
            case 79:
                result = this.applyRadius();
                saved = result;
                break;
            case 83:
                result = this.applyEarlyWarning();
                saved = result;
                break;
            case 171:
                result = this.applyItemOrder();
                saved = result;
                break;
            case 172:
                result = this.applyProxy();
                saved = result;
                break;
            case 173:
                result = this.applyGpsCorrection();
                saved = result;
            default:
        }

        // Settings are written and the previous screen restored only after a successful apply. On
        // failure the apply method has already shown its message, and the form stays up.
        if (saved) {
            Storage.saveSettings();
            ScreenRouter.restoreScreen();
        }
    }

    /**
     * Each show method builds its form only on first use but reloads every value from Storage,
     * so entries left behind by a closed form are overwritten.
     */
    public final void showInterval() {
        // All the forms share this one field, so the form shown last decides what the save command
        // stores.
        this.screenId = 76;
        // Fields are added only on the first build; later calls only refresh the values.
        if (this.intervalForm == null) {
            this.intervalForm = new Form2(368, 1, this);
            this.intervalForm.addTextField(369);
        }

        // The stored timeout is shown with the range 1..120 and step 1.
        this.intervalForm.setItemNumberRange(369, Storage.screenTimeout, 1, 120, 1);
        this.intervalForm.show();
    }

    public final void showSecondaryUrls() {
        // Id 54 makes showUrls load, and applyUrls save, the other numbers and the admin code.
        this.showUrls(54);
    }

    public final void showNames() {
        this.screenId = 62;
        if (this.nameForm == null) {
            this.nameForm = new Form2(255, 1, this);
            this.nameForm.addCheckItem(256);
            this.nameForm.addTextField(734, "My name");
            this.nameForm.addTextField(735, "His name");
        }

        this.nameForm.setItemChecked(256, Storage.reportingEnabled);
        this.nameForm.setItemText(734, Storage.ownName, 0, 16);
        this.nameForm.setItemText(735, Storage.followedName, 0, 16);
        this.nameForm.show();
    }

    public final void showProxy() {
        this.screenId = 172;
        if (this.proxyForm == null) {
            this.proxyForm = new Form2(123, 1, this);
            this.proxyForm.addChoiceItem(126, "Use Proxy:");
            this.proxyForm.addTextField(264, "Address:");
            this.proxyForm.addTextField(267, "PortNr:");
        }

        // Splits the stored "address:port" string. A missing or non-positive port is shown as
        // 8080, the same default applyProxy uses when saving.
        String address = HttpTransfer.stripPort(Storage.proxyHost);
        int port;
        if ((port = HttpTransfer.parsePort(Storage.proxyHost)) <= 0) {
            port = 8080;
        }

        this.proxyForm.setItemChecked(126, Storage.proxyEnabled);
        this.proxyForm.setItemText(264, address, 10, 256);
        // The port field allows 0..9999, but a port of 0 entered here is saved as 8080.
        this.proxyForm.setItemNumberRange(267, port, 0, 9999, 1);
        this.proxyForm.show();
    }

    public final void showGpsCorrection() {
        this.screenId = 173;
        if (this.gpsCorrectionForm == null) {
            this.gpsCorrectionForm = new Form2("GPS Correction", 1, this);
            this.gpsCorrectionForm.addChoiceItem(900, "Use Correction");
            this.gpsCorrectionForm.addTextField(901, "X/Long:");
            this.gpsCorrectionForm.addTextField(902, "Y/Lat:");
        }

        this.gpsCorrectionForm.setItemChecked(900, Storage.useOffset);
        this.gpsCorrectionForm.setItemNumberRange(901, Storage.offsetX, -9999, 99999, 1);
        this.gpsCorrectionForm.setItemNumberRange(902, Storage.offsetY, -9999, 99999, 1);
        this.gpsCorrectionForm.show();
    }

    public final void showGains() {
        this.screenId = 74;
        if (this.gainForm == null) {
            this.gainForm = new Form2(560, 1, this);
            this.gainForm.addTextField(561);
            this.gainForm.addTextField(562);
            this.gainForm.addTimeItem(563);
            this.gainForm.addTimeItem(564);
        }

        this.gainForm.setItemNumberRange(561, Storage.dayLightLevel, 0, 100, 10);
        this.gainForm.setItemNumberRange(562, Storage.nightLightLevel, 0, 100, 10);
        // Both time items are filled with step 10 from the minute values that applyGains stores.
        this.gainForm.setItemTime(563, Storage.nightEndMinute, 10);
        this.gainForm.setItemTime(564, Storage.nightStartMinute, 10);
        this.gainForm.show();
    }

    public final void showMapper() {
        this.screenId = 65;
        if (this.mapperForm == null) {
            this.mapperForm = new Form2("Mapper", 1, this);
            this.mapperForm.addCheckItem(900, "Use test url");
            this.mapperForm.addTextField(901, "Use other URL:");
        }

        this.mapperForm.setItemChecked(900, Storage.useTestUrl);
        this.mapperForm.setItemText(901, Storage.serverUrl, 0, 256);
        this.mapperForm.show();
    }

    public final void showOffset() {
        this.screenId = 71;
        if (this.offsetForm == null) {
            this.offsetForm = new Form2(790, 1, this);
            this.offsetForm.addTextField(100, StringResources.getString(790) + ": ");
        }

        this.offsetForm.setItemNumberRange(100, Storage.speedTolerancePercent, -100, 100, 1);
        this.offsetForm.show();
    }

    public final void showPrimaryUrls() {
        // Id 53 makes showUrls load, and applyUrls save, the primary numbers and the service code.
        this.showUrls(53);
    }

    public final void showEarlyWarning() {
        this.screenId = 83;
        if (this.earlyWarningForm == null) {
            this.earlyWarningForm = new Form2("Nav Early Warning", 1, this);
            this.earlyWarningForm.addTextField(900, "Display (sec.):");
            this.earlyWarningForm.addTextField(901, "Audio (sec.):");
        }

        this.earlyWarningForm.setItemNumberRange(900, Storage.alertTime, 0, 60, 1);
        this.earlyWarningForm.setItemNumberRange(901, Storage.alertDistance, 0, 60, 1);
        this.earlyWarningForm.show();
    }

    public final void showItemList() {
        this.screenId = 171;
        app.ADR.MenuItem[] categories;
        // The nodes are sorted by id before the rows are built; applyItemOrder later walks
        // getNodes again to write the checks back by row position.
        app.ADR.MenuItem.sortById(categories = StringResources.getNodes());
        if (this.itemListForm == null) {
            this.itemListForm = ItemList.create(431, this);
            this.itemListForm.setTitle(StringResources.getString(431), true, 0);
            this.itemListForm.setFlag(65544, true);
        }

        // Clearing first keeps repeated calls from adding the same rows twice.
        this.itemListForm.removeAllItems();
        int listIndex = 0;

        // Hidden nodes get no row, and listIndex gives each visible node its row number for
        // setChecked.
        for (int index = 0; index < categories.length; ++index) {
            if (!categories[index].hidden) {
                this.itemListForm.addItem(new MenuItem(0, 0, categories[index].name, 268435457));
                this.itemListForm.setChecked(listIndex++, categories[index].enabled);
            }
        }

        this.itemListForm.show();
    }

    /**
     * Both number sets use this method. The id is 53 or 54 and is kept in screenId, so applyUrls
     * stores to the same set that was loaded.
     */
    private void showUrls(int id) {
        this.screenId = id;
        // The five number fields and the code field are created once and then retitled for each
        // set by setCaptionFromId.
        if (this.urlForm == null) {
            this.urlForm = new Form2(310, 1, this);

            for (int index = 0; index < 5; ++index) {
                this.urlForm.addTextField(5200 + index, StringResources.getString(553) + " " + (index + 1) + ":");
            }

            this.urlForm.addTextField(5299, StringResources.getString(554) + ":");
        }

        String[] numbers;
        String code;
        int titleId;
        // The chosen Storage array must hold at least five entries, one for each of fields
        // 5200..5204.
        if (this.screenId == 53) {
            numbers = Storage.phoneNumbers;
            code = Storage.serviceCode;
            titleId = 310;
        } else {
            numbers = Storage.otherPhoneNumbers;
            code = Storage.adminCode;
            titleId = 311;
        }

        // Title 310 is used for the primary set and 311 for the other.
        this.urlForm.setCaptionFromId(titleId);

        for (int index = 0; index < 5; ++index) {
            this.urlForm.setItemText(5200 + index, numbers[index], 10, 20);
        }

        this.urlForm.setItemText(5299, code, 10, 256);
        this.urlForm.show();
    }

    public final void showSpeedLimits() {
        this.screenId = 77;
        if (this.speedLimitForm == null) {
            this.speedLimitForm = new Form2(370, 1, this);
            this.speedLimitForm.addTextField(555);
            this.speedLimitForm.addTextField(900, "< 50 km/h");
            this.speedLimitForm.addTextField(901, "50-75 km/h");
            this.speedLimitForm.addTextField(902, "75-100 km/h");
            this.speedLimitForm.addTextField(903, "100-125 km/h");
            this.speedLimitForm.addTextField(904, "125-150 km/h");
            this.speedLimitForm.addTextField(905, ">150 km/h");
        }

        // Each of the six bands is shown with the range 0..9, so Storage.speedVolumeSteps must
        // have at least six entries.
        for (int index = 0; index < 6; ++index) {
            this.speedLimitForm.setItemNumberRange(900 + index, Storage.speedVolumeSteps[index], 0, 9, 1);
        }

        this.speedLimitForm.setItemNumberRange(555, Storage.volume, 0, 100, 10);
        this.speedLimitForm.show();
    }

    public final void showServerSettings() {
        this.screenId = 63;
        if (this.serverForm == null) {
            this.serverForm = new Form2(714, 1, this);
            // Field 534 is added before 257, so the URL field comes before the number field on the
            // form.
            this.serverForm.addCycleItem(737);
            this.serverForm.addTextField(738);
            this.serverForm.addTextField(534);
            this.serverForm.addTextField(257);
            this.serverForm.addTextField(258);
            this.serverForm.addTextField(741);
            this.serverForm.addCheckItem(742);
        }

        // The array order defines the mode numbers that applyServerSettings reads back through
        // getItemSelection.
        String[] modes = new String[]{"Server", "HTTP", "SMS", "Mapper"};
        // Storage.reportMode selects the preselected mode and must be between 0 and 3.
        this.serverForm.setItemChoices(737, modes, modes[Storage.reportMode]);
        this.serverForm.setItemText(738, Storage.trackingServer, 0, 256);
        this.serverForm.setItemText(534, Storage.reportUrl, 0, 256);
        this.serverForm.setItemText(257, Storage.reportSmsNumber, 0, 20);
        // The report interval allows 0..3600 and the retry timeout 0..1000, both in steps of 1.
        this.serverForm.setItemNumberRange(258, Storage.reportSeconds, 0, 3600, 1);
        this.serverForm.setItemNumberRange(741, Storage.retrySeconds, 0, 1000, 1);
        this.serverForm.setItemChecked(742, Storage.showReportErrors);
        this.serverForm.show();
    }

    public final void showDelays() {
        this.screenId = 78;
        if (this.delayForm == null) {
            this.delayForm = new Form2(363, 1, this);
            this.delayForm.addTextField(364);
            this.delayForm.addTextField(365);
            this.delayForm.addTextField(366);
        }

        this.delayForm.setItemNumberRange(364, Storage.announceMid, 0, 10000, 10);
        this.delayForm.setItemNumberRange(365, Storage.announceNear, 0, 10000, 10);
        this.delayForm.setItemNumberRange(366, Storage.announceFar, 0, 10000, 10);
        this.delayForm.show();
    }

    public final void showTimings() {
        this.screenId = 75;
        if (this.timingForm == null) {
            this.timingForm = new Form2(360, 1, this);
            this.timingForm.addTextField(361);
            this.timingForm.addTextField(362);
            this.timingForm.addTextField(556);
            this.timingForm.addTextField(557);
        }

        this.timingForm.setItemNumberRange(361, Storage.announceMin, 0, 10000, 10);
        this.timingForm.setItemNumberRange(362, Storage.announceAngle, 0, 10000, 10);
        this.timingForm.setItemNumberRange(556, Storage.updateInterval, 0, 10000, 10);
        this.timingForm.setItemNumberRange(557, Storage.minUpdateInterval, 0, 10000, 10);
        this.timingForm.show();
    }

    public final void showRadius() {
        this.screenId = 79;
        if (this.radiusForm == null) {
            this.radiusForm = new Form2(558, 1, this);
            this.radiusForm.addTextField(559);
        }

        // Same upper bound as the timing fields, but with step 1.
        this.radiusForm.setItemNumberRange(559, Storage.maxUpdateInterval, 0, 10000, 1);
        this.radiusForm.show();
    }

    // Writes the tracker's connection status and its item counts into the status form.
    private void showStatus() {
        // Builds two lines, each starting with a newline: the connection status, and the tracker
        // count followed in parentheses by how many trackers have primaryType set. For example,
        // five trackers of which two are primary give "5 (2)".
        StringBuffer buffer = new StringBuffer();
        TrackingController controller = TrackingController.getInstance();
        int flaggedCount = 0;

        // Only the first trackerCount slots of trackers are inspected.
        for (int index = 0; index < controller.trackerCount; ++index) {
            if (controller.trackers[index].primaryType) {
                ++flaggedCount;
            }
        }

        buffer.append("\n" + StringResources.getString(788) + ": ");
        buffer.append(controller.getConnectionStatus());
        buffer.append("\n" + StringResources.getString(789) + ": " + controller.trackerCount + " (" + flaggedCount + ")");
        this.statusForm.setItemValue(900, buffer.toString());
    }
}
