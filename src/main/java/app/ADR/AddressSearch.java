/*
 * Holds one shared address and place search and sends its server requests. Public setters change
 * the address parameters and reset whatever depends on them. The request methods build a
 * form-encoded query and pass it to startRequest, which records the request type, clears the
 * matching status and starts an HttpTransfer with this object as listener. When a body arrives,
 * processResponse picks a parser by requestType, or by a reply code read from the body, and fills
 * arrays and the inherited PlaceRecord fields. onDone then files the result code and error text
 * into a status field chosen by pendingState and notifies a screen. A separate Runnable path scans
 * contacts on a TrackedThread, and the is*Match checks compare status fields and remembered
 * parameters to decide whether a held result can be reused.
 */
package app.ADR;

import app.AppUtil;
import app.KeyBuilder;
import app.Storage;
import app.ScreenRouter;
import app.StringResources;
import app.TrackedThread;
import app.IO.HttpTransfer;
import app.IO.SmsListener;
import app.GPS.GpsFix2;
import app.GPS.TrackingController;
import app.KRT.MapView;
import app.NAV.Navigator;
import math.GeoPoint;
import math.IntPoint;

/**
 * Data and code holder for searching of places, addresses, etc.
 */
public final class AddressSearch extends PlaceRecord implements SmsListener, Runnable {

    /** Singleton instance. */
    private static AddressSearch      instance;

    /** Alternate addresses. */
    public PlaceRecord[] subAddresses;

    /** Current cancelled state. */
    private boolean            cancelled;

    /** Whether the contact search uses the add-on contacts. */
    public boolean             addOnContacts;

    /** Result count of this search. */
    public int                 resultCount;

    /** Result information for this search. */
    public String              resultMessage;

    /** The contact list is too large. */
    public boolean             resultsTruncated;

    /** The result status of the contact search. */
    public int                 searchStatus;

    /** The search text of the last completed contact search. */
    public String              lastSearchText;

    /** The text to search for. */
    public String              searchText;

    /** The background thread running the contact search. */
    private TrackedThread      searchThread;

    /** The search type. */
    public int                 searchType;

    /** Response texts. */
    public String              responseBody;
    /**
     * Error text of the last transfer whose state was 25; written together with mediaStatus by
     * setPendingStatus.
     */
    public String              errorMessage;
    /**
     * Error text stored by setRouteResult together with routeStatus.
     */
    public String              infoText;
    /**
     * Error text stored by setPoiResult together with poiStatus.
     */
    public String              addressText;
    /**
     * Error text stored by setContactResult together with contactStatus.
     */
    public String              poiText;
    /**
     * Error text stored by setAddressResult together with addressStatus, or the tracker connection
     * status text from loadTrackedPositions.
     */
    public String              homeText;
    /**
     * Error text stored by setFavoriteResult together with favoriteStatus.
     */
    public String              relayText;

    /** All retrieved routes information. */
    public int                 routeCount;

    /**
     * Cached points built by getRoutes from the stored favourites of group currentStamp; null
     * makes the next getRoutes call rebuild it, and it may hold fewer filled entries than its
     * length.
     */
    public GeoPoint[]          routes;

    /**
     * Value of currentStamp when routes was built; a mismatch with currentStamp discards the
     * cache.
     */
    public int                 routesStamp;

    /**
     * Group selector passed to PlaceRecord.ofGroup when the route list is read from storage.
     */
    public int                 currentStamp;

    public String              routesStampText;

    /**
     * Lower corner of the bounding box of routes, replaced as a whole on each rebuild; it stays
     * (0,0) when no record was read.
     */
    public IntPoint            routeMinPoint;

    /**
     * Upper corner of the bounding box of routes, built the same way as routeMinPoint.
     */
    public IntPoint            routeMaxPoint;

    /** Level counts of the address response. */
    public int                 maxCount;

    /**
     * Count read right after limitA; the response carries the pairs in the order limitA, countA,
     * limitB, countB, limitC, countC.
     */
    public int                 countA;

    /**
     * Third count of the response, read after limitC.
     */
    public int                 countC;

    /**
     * Second count of the response, read after limitB.
     */
    public int                 countB;

    /**
     * Limit read before countA.
     */
    public int                 limitA;

    /**
     * Limit read before countC.
     */
    public int                 limitC;

    /**
     * Limit read before countB.
     */
    public int                 limitB;

    /**
     * Set to 2 by parseRoutes and to 1 by parseAddress when maxCount is positive, otherwise to 0;
     * resetSelection also clears it.
     */
    public int                 flagState;

    /** Optional map data link initiated together with the address request. */
    private MapView            mapView;

    /**
     * Option names from parseAddress; optionX and optionY hold the matching coordinates at the
     * same index, and selectRoute reads all three.
     */
    public String[]            optionNames;

    /**
     * X coordinate of each option, parallel to optionNames.
     */
    public int[]               optionX;

    /**
     * Y coordinate of each option, parallel to optionNames.
     */
    public int[]               optionY;

    /** Retrieved detail information. */
    public PlaceRecord         detailRecord;

    /** The origin point. */
    public IntPoint            currentPoint;

    /** Flag indicating if the latest response included address information. */
    private boolean            hasAddress;

    /** Request type of the current request. */
    public int                 requestType  = 0;

    /** State of the current request, replaced by the reply code of the response. */
    public int                 pendingState = 0;

    /** Flag indicating if this request also retrieves map data. */
    private boolean            useMapLookup;

    /**
     * The single transfer in flight; callbacks whose source is any other transfer are ignored, and
     * release or onDone sets it back to null.
     */
    private HttpTransfer       currentRequest;

    /**
     * Contact names from parseContacts; contactNumbers, contactTypes and contactIds hold the
     * values for the same index.
     */
    public String[]            contactNames;

    public String[]            contactNumbers;

    public int[]               contactTypes;

    public int[]               contactIds;

    /**
     * Street names of the address list; streetCodes, districtNames, districtIds, cityNames,
     * cityCodes and streetLinks are filled in parallel by parseAddressList and cleared together by
     * requestByText and resetAddressFields.
     */
    public String[]            streetNames;

    /**
     * For each list entry, -1, or the index of the first entry in a run of equal street names
     * whose cities differ.
     */
    public int[]               streetLinks;

    public String[]            cityNames;

    public int[]               cityCodes;

    public int[]               streetCodes;

    /**
     * Bit 2 of the flag word at the head of the address list response.
     */
    public boolean             hasFlagA;

    /**
     * District names of the address list; setAddressParts takes the street name and level from
     * here and from districtIds.
     */
    public String[]            districtNames;

    public int[]               districtIds;

    /**
     * Bit 1 of the address list flag word.
     */
    public boolean             hasFlagB;

    /**
     * Bit 4 of the address list flag word.
     */
    public boolean             hasFlagC;

    /**
     * Extra per-entry codes, allocated and read only when the reply code selects the extended list
     * form.
     */
    public int[]               poiCodesA;

    public int[]               poiCodesB;

    /**
     * Number of points actually read by getPois, which can be below the length of poiList if
     * storage ended early.
     */
    public int                 poiCount;

    /**
     * Cached point list built by getPois; resetPois sets it to null so that the next call rebuilds
     * it.
     */
    public GeoPoint[]          poiList;

    /**
     * Lower corner of the bounding box of the POIs, widened by addPoi as each POI is added.
     */
    public IntPoint            poiMin;

    /**
     * Upper corner of the POI bounding box, maintained by addPoi.
     */
    public IntPoint            poiMax;

    /**
     * Main category of the last parsed POI response; isSameRouteRequest compares it with
     * mainCategory.
     */
    public int                 lastMeta;

    /**
     * Storage.maxSearchResults at the time of the last POI response.
     */
    public int                 lastRegion;

    /**
     * Anchor of the last POI response, stored through PlaceRecord.copyOf; null when that request
     * had no anchor.
     */
    public PlaceRecord         lastAddressFilter;

    /**
     * Sub category of the last POI response.
     */
    public int                 lastSearch;

    /** The selected POI category. */
    public MenuItem            selectedAddress;

    /** The main POI category for the current POI searching. */
    public int                 mainCategory;

    /** The POI search type for the current POI searching. */
    public int                 poiMode;

    /** The name of the POIs for searching by name. */
    public String              nameFilter;

    public PlaceRecord         previousAddress;

    /** The reference point for POI searching. */
    public PlaceRecord         anchorAddress;

    /** The selected sub category. */
    public int                 selectedNumber;

    /** Address parameters of the last answered request. */
    private String             snapCountry;
    /**
     * The snap* fields hold the req* values of the last parsed address response, written by
     * finishParse and compared by isSameSelection.
     */
    private String             snapPostal;
    private String             snapArea;
    private int                snapHouseId;
    private int                snapDistanceLevel;

    /**
     * Query text that the current address list answers; parseAddressList copies it from
     * addressQuery and isFilterMatch compares it.
     */
    public String              addressFilter;

    private String             snapStreet;
    private String             snapDistrict;
    private String             snapCity;

    /**
     * Query text that the current option or contact list answers; it is set from streetQuery when
     * parsing and compared by isContactMatch.
     */
    public String              contactName;

    /**
     * Country sent with the last address request, or taken from the user fields by finishParse.
     */
    public String              requestCountry;

    /** Address parameters of the current request. */
    private String             reqPostal;
    private String             reqArea;
    private int                reqAreaCode;
    private int                reqHouseId;
    private int                reqDistanceLevel;
    /**
     * Key of the last requestByText; it becomes addressFilter once the list is parsed.
     */
    private String             addressQuery;
    private String             reqStreet;
    private int                reqStreetLevel;
    private String             reqDistrict;
    private String             reqCity;
    /**
     * Name of the last requestByStreet; it becomes contactName once a matching reply is parsed.
     */
    private String             streetQuery;

    /**
     * Entry chosen by selectAddress and cleared by setAddressParts; while it is set, setCountry
     * keeps the lists.
     */
    public ContactSortKey      favoriteItem;

    /**
     * Entry chosen by selectPoi and cleared by setCity, setAddressParts and selectAddress.
     */
    public ContactSortKey      selectedItem;

    // for user parameters
    public int                 accuracy;

    public String              countryName;

    /**
     * Name of the chosen option, or null when none is chosen.
     */
    public String              selectedOptionName;

    /**
     * Index into optionNames of the chosen option; -1 means none, so selectRoute of any index
     * takes effect.
     */
    public int                 selectedIndex;

    public String              postalCode;

    public String              areaName;

    public int                 areaCode;

    /**
     * Sent as the "ac" parameter when houseNumber is empty; a value of 0 never counts as a match
     * in isSameSelection or storeAddressFields.
     */
    public int                 houseId;

    public int                 distanceLevel;

    public String              houseNumber;

    /**
     * Index passed to storeAddressFields, updated even when the parameters did not change.
     */
    public int                 lastIndex;

    public String              streetName;

    public int                 streetLevel;

    public String              companyName;

    public String              districtName;

    public int                 distance;

    public String              cityName;

    /**
     * Index of the chosen city, -1 when the city came from a stored entry.
     */
    public int                 cityIndex;

    // state indicators
    public int                 resultStatus;

    /**
     * The *Status fields start at -1 and are set from onDone; the is*Match checks accept only 0,
     * and isSameSelection also accepts 99.
     */
    public int                 mediaStatus;

    public int                 routeStatus;

    public int                 poiStatus;

    public int                 contactStatus;

    public int                 addressStatus;

    public int                 favoriteStatus;

    public String[]            optionLabels;

    public boolean             hasOptionA;

    public String[]            optionValues;

    public int[]               optionIds;

    public boolean             hasOptionB;

    public boolean             hasOptionC;

    public String[]            optionUrls;

    public int[]               optionLinks;

    /**
     * Every status starts at -1, so no reuse check passes before the first response, and
     * routeStatus -1 makes the first requestPosition call send a request.
     */
    public AddressSearch() {
        searchType = 0;
        contactStatus = -1;
        favoriteStatus = -1;
        resultStatus = -1;
        poiStatus = -1;
        mediaStatus = -1;
        routeStatus = -1;
        currentPoint = new IntPoint();
        addressStatus = -1;
    }

    /** Stop the running request and the search thread. */
    public final void release() {
        // The transfer is cancelled and forgotten, so any callback it still delivers fails the
        // source check in onDone and processResponse.
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }
        // The contact thread is not interrupted; it stops at its next loop check because cancelled
        // is true and searchThread no longer equals it.
        if (searchThread != null) {
            cancelled = true;
            searchThread = null;
        }
    }

    /** Reset all the route parameters. */
    private void resetRoute() {
        // Clears the inherited record fields; selectFavorite calls it after copying an entry into
        // this object.
        name = null;
        address = null;
        kind2 = 0;
        index = -1;
        selected = false;
        title = null;
        comment = null;
        category = 0;
        subCategory = 0;
        detailLines = null;
        extra = null;
        kind2 = 0;
        note = null;
        company = null;
        title = null;
    }

    /** Reset the accuracy. */
    private void resetAccuracy() {
        accuracy = 0;
    }

    /** Reset the country. */
    private void resetCountry() {
        countryName = null;
    }

    /** Reset the address parameters. */
    private void resetAddressFields() {
        // Also drops the list arrays, so no old index is looked up against a new set of
        // parameters.
        lastIndex = -1;
        postalCode = null;
        houseId = 0;
        houseNumber = null;
        companyName = null;
        distanceLevel = 0;
        streetName = null;
        streetLevel = 0;
        areaName = null;
        areaCode = 0;
        addressFilter = null;
        streetNames = null;
        streetCodes = null;
        districtNames = null;
        districtIds = null;
        cityNames = null;
        cityCodes = null;
        poiCodesA = null;
        poiCodesB = null;
        streetLinks = null;
    }

    /** Reset the parameters of the last answered request. */
    private void resetSelection() {
        // After this, isSameSelection fails until finishParse stores a new snapshot, because it
        // requires non-null snapshot values.
        snapPostal = null;
        snapHouseId = 0;
        snapDistanceLevel = 0;
        snapCity = null;
        snapDistrict = null;
        snapCountry = null;
        subAddresses = null;
        flagState = 0;
    }

    /** Reset the distance. */
    private void resetDistance() {
        distance = 0;
    }

    /** Reset the city, district and option lists. */
    private void resetLists() {
        cityIndex = -1;
        cityName = null;
        districtName = null;
        selectedIndex = -1;
        selectedOptionName = null;
        contactName = null;
        optionLabels = null;
        optionUrls = null;
        optionLinks = null;
        optionValues = null;
        optionIds = null;
        contactNames = null;
        contactNumbers = null;
        optionNames = null;
        optionX = null;
        optionY = null;
    }

    /** Request the current address. */
    public final void requestAddress() {
        // Uses state 30, which makes processResponse expect a reply code and routes the outcome to
        // resultStatus.
        sendRequest(30);
    }

    /** Send an address request with the current parameters. */
    private void sendRequest(int state) {
        String s;
        StringBuffer tp = new StringBuffer();
        String fn;

        // Copies the user fields first; parseAddressEntry and finishParse later read these copies
        // rather than the live fields.
        reqPostal = postalCode;
        reqHouseId = houseId;
        reqDistanceLevel = distanceLevel;
        reqStreet = streetName;
        reqStreetLevel = streetLevel;
        reqArea = areaName;
        reqAreaCode = areaCode;
        reqCity = cityName;
        reqDistrict = districtName;
        requestCountry = countryName;
        
        // Every state uses the same script; state 31 sends the postal code alone as "str", and all
        // other states send the full parameter set.
        fn = "/j2me/J2MEAdres.asp";
        tp.append("c=").append(state);
        if (state == 31) {
            tp.append("&str=").append(HttpTransfer.urlEncodeAll(reqPostal));
        } else {
            tp.append("&as=").append(HttpTransfer.urlEncodeAll(reqCity));
            tp.append("&asca=").append(HttpTransfer.urlEncodeAll(reqDistrict));
            tp.append("&ap=").append(HttpTransfer.urlEncodeAll(reqPostal));
            tp.append("&apm=").append(HttpTransfer.urlEncodeAll(streetName));
            tp.append("&apmt=").append(streetLevel);
            tp.append("&apa=").append(HttpTransfer.urlEncodeAll(areaName));
            tp.append("&apat=").append(areaCode);
            tp.append("&appc=").append(companyName != null ? HttpTransfer.urlEncodeAll(companyName) : "");
            // A non-empty houseNumber takes priority; for example, houseNumber "" with houseId 12
            // sends "ac=12".
            tp.append("&ac=").append(AppUtil.isNotEmpty(houseNumber) ? HttpTransfer.urlEncodeAll(houseNumber) : Integer.toString(houseId));
            tp.append("&acs=").append(reqDistanceLevel);
            tp.append("&ah=").append(HttpTransfer.urlEncodeAll(requestCountry));
        }
        // takeSpeechResult also sets useMapLookup and mapView, which storeResult and parseRoutes
        // read when the reply comes back.
        s = takeSpeechResult();
        if (s != null) {
            tp.append("&").append(s);
        }
        // Execute the HTTP request
        startRequest(fn, tp.toString(), state);
    }

    /**
     * Request the given address.
     *
     * @param it
     *            The address to be set.
     * @param state
     *            The request type.
     */
    public final void requestFor(PlaceRecord it, int state) {
        // The record's fields become the user parameters before they are copied into the req
        // fields and sent.
        applyAddress(it);
        sendRequest(state);
    }

    /**
     * Start a <code>searchThread</code> for search contacts.
     *
     * @param text
     *            The text to be searched.
     * @param list
     *            the contact type.
     */
    public final void startSearch(String text, boolean list) {
        // Stop any running search
        release();
        // Sets pendingState to 100, which matches no case in onDone, so a transfer callback
        // arriving after this files no status.
        pendingState = 100;
        // The text is lowercased once here, and each contact name is lowercased in run before the
        // prefix test, so matching ignores case.
        searchText = text.toLowerCase();
        addOnContacts = list;
        cancelled = false;
        // Cleared so that isSearchMatch reports false until this search completes.
        lastSearchText = null;
        resultsTruncated = false;
        searchStatus = -1;
        resultMessage = "";
        resultCount = 0;
        // Matches are written to history by run, so the old history is cleared before the thread
        // starts.
        Storage.clearHistory();
        // Start a new searchThread and retrieve the contact data
        searchThread = new TrackedThread(this);
        searchThread.start();
    }

    /**
     * Request the information for a position.
     *
     * @param x
     *            the longitude.
     * @param y
     *            the latitude.
     * @param state
     *            The request type.
     */
    public final void requestPosition(int x, int y, int state) {
        StringBuffer tp = new StringBuffer();
        String fn;

        // A request is sent unless the last position result succeeded (routeStatus 0) for the same
        // point; for example, a second call with the same (5,7) after success only notifies the
        // screen.
        if (routeStatus != 0 || currentPoint.getX() != x || currentPoint.getY() != y) {
            currentPoint.setX(x);
            currentPoint.setY(y);
            // parseFavorites writes into detailRecord, so it must exist before the request starts.
            if (detailRecord == null) {
                detailRecord = new PlaceRecord();
            }
            // The position reply carries no reply code; processResponse sends types 90 and 91
            // straight to parseFavorites.
            fn = "/j2me/J2MEInfo.asp";
            tp.append("x=").append(x);
            tp.append("&y=").append(y);
            startRequest(fn, tp.toString(), state);
        } else {
            notifyListener();
        }
    }

    /**
     * Request the POIs of the selected category.
     */
    public final void requestPois() {
        StringBuffer tp;
        String fn;

        tp = new StringBuffer();
        // Set up the HTTP request parameters
        fn = "/j2me/J2MEPoi.asp";
        tp.append("mc=").append(mainCategory);
        tp.append("&sc=").append(selectedNumber);
        tp.append("&mth=").append(poiMode);
        tp.append("&mx=");
        // Mode 2 caps the result count at 10; the other modes use the stored maximum.
        if (poiMode == 2) {
            tp.append(10);
        } else {
            tp.append(Storage.maxSearchResults);
        }
        // Without an anchor the whole set is requested, otherwise the anchor coordinates are sent.
        if (anchorAddress == null) {
            tp.append("&all=1");
        } else {
            tp.append("&x=").append(anchorAddress.location.getX());
            tp.append("&y=").append(anchorAddress.location.getY());
        }
        // Modes 1 and 2 add the Navigator status parameters, and mode 2 first adds its route
        // parameters after an extra separator.
        if (poiMode == 1 || poiMode == 2) {
            Navigator itemPanel = Navigator.getInstance();
            if (poiMode == 2) {
                tp.append("&");
                itemPanel.appendRouteParams(tp);
            }
            itemPanel.appendStatusParams(tp);
        }
        // Execute the HTTP request
        startRequest(fn, tp.toString(), 92);
    }

    /**
     * Request the address list for a text.
     *
     * @param key
     *            The text to be searched.
     */
    public final void requestByText(String key) {
        StringBuffer tp = new StringBuffer();
        String fn;

        // The key is kept so that parseAddressList can record which text the list answers.
        this.addressQuery = key;
        // The old list is dropped at once, so the screens show no stale entries while the request
        // runs.
        streetNames = null;
        streetCodes = null;
        districtNames = null;
        districtIds = null;
        cityNames = null;
        cityCodes = null;
        fn = "/j2me/J2MEAdres.asp";
        tp.append("c=").append(12);
        tp.append("&ap=").append(HttpTransfer.urlEncodeAll(key));
        tp.append("&ac=").append(accuracy);
        tp.append("&acs=").append(distance);
        // The stored maximum applies only when spareToggle is set; otherwise 100 results are asked
        // for.
        tp.append("&mxn=").append(Storage.spareToggle ? Storage.maxSearchResults : 100);
        startRequest(fn, tp.toString(), 12);
    }

    /**
     * Request the street list for a name.
     *
     * @param name
     *            The street text to be searched.
     */
    public final void requestByStreet(String name) {
        StringBuffer tp = new StringBuffer();
        String fn;

        // Kept so that the parsers can mark the reply as answering this name through contactName.
        this.streetQuery = name;
        // The option list is dropped so that a reply for another name is not shown in the
        // meantime.
        optionLabels = null;
        optionUrls = null;
        optionValues = null;
        optionIds = null;
        fn = "/j2me/J2MEAdres.asp";
        tp.append("c=").append(40);
        tp.append("&as=").append(HttpTransfer.urlEncodeAll(name));
        tp.append("&ap=").append(HttpTransfer.urlEncodeAll(postalCode));
        tp.append("&apm=").append(HttpTransfer.urlEncodeAll(streetName));
        tp.append("&apmt=").append(streetLevel);
        tp.append("&apa=").append(HttpTransfer.urlEncodeAll(areaName));
        tp.append("&apat=").append(areaCode);
        tp.append("&ac=").append(houseId);
        tp.append("&acs=").append(distanceLevel);
        tp.append("&ah=").append(HttpTransfer.urlEncodeAll(countryName));
        tp.append("&mxn=").append(Storage.spareToggle ? Storage.maxSearchResults : 100);
        String s;
        s = takeSpeechResult();
        if (s != null) {
            tp.append("&").append(s);
        }
        // State 22 only clears favoriteStatus; the parser and the status that onDone sets follow
        // the reply code read from the body.
        startRequest(fn, tp.toString(), 22);
    }

    /**
     * Load the tracked positions as POI list.
     */
    public final void loadTrackedPositions() {
        TrackingController tc = TrackingController.getInstance();
        int ip = 0;
        String s = null;
        // Connection state 3 is the only one that rebuilds the list; any other state reports 10000
        // with the controller's status text and leaves storage untouched.
        if (tc.connectionState != 3) {
            ip = 10000;
            s = tc.getConnectionStatus();
        } else {
            int n = tc.trackerCount;
            // Storage and the cached list are emptied first, so the list shows only the current
            // trackers.
            Storage.clearPlaces();
            resetPois();
            for (int i = 0; i < n; ++i) {
                // get the POI detail record with position
                GpsFix2 fix = tc.trackers[i];
                PlaceRecord item = fix.place;
                // The fix position is copied into the record's location before it is saved, so the
                // stored place has the latest point.
                fix.position.copyTo(item.location);
                // update the POI extra information along with position
                item.hours = fix.primaryType ? StringResources.getString(195) + " (" + AppUtil.formatSpeed(fix.speed, true) + ")"
                        : StringResources.getString(699) + " (" + fix.reportTime.formatIsoDateTime() + ")";
                // Save into RMS and add it into POI list
                Storage.savePlace(item);
                // The first tracker starts the bounding box and each later one widens it.
                addPoi(item, i == 0);
            }
        }
        // No transfer is involved, so the status is set and the screen notified directly; a
        // connected controller with no trackers yields 98.
        setAddressResult(ip, s);
        notifyListener();
    }

    /**
     * Request the POIs matching the name filter.
     */
    public final void requestPoisByName() {
        StringBuffer tp;
        String fn;

        tp = new StringBuffer();
        // Set up the HTTP request parameters
        fn = "/j2me/J2MEPoi.asp";
        // Uses the same script as requestPois with a fixed category value, and takes the name
        // filter instead of an anchor.
        tp.append("mc=").append(9999);
        tp.append("&n=").append(HttpTransfer.urlEncodeAll(nameFilter));
        tp.append("&all=1");
        // Execute the HTTP request
        startRequest(fn, tp.toString(), 92);
    }

    /**
     * Handle the address request result.
     *
     * @param code
     *            The result code.
     * @param text
     *            The result text.
     */
    private void storeResult(int code, String text) {
        // A map request sent with the address request is only submitted when the address reply
        // succeeded and found an address; otherwise it is stopped.
        if (useMapLookup) {
            if (code == 0 && hasAddress) {
                // Complete map data
                if (!mapView.submit(0, "")) {
                    // A failed submit turns a successful address result into 10000.
                    code = 10000;
                }
            } else {
                mapView.stop();
            }
        }
        // A success without any address becomes 99; for example, code 0 with hasAddress false
        // stores 99, and code 0 with an address stores 0.
        resultStatus = code == 0 && !hasAddress ? 99 : code;
        responseBody = text;
    }

    /**
     * Handle the address search result.
     *
     * @param code
     *            The result code.
     * @param text
     *            The result text.
     */
    private void setPendingStatus(int code, String text) {
        mediaStatus = code;
        errorMessage = text;
    }

    /**
     * Handle the position information result.
     *
     * @param code
     *            The result code.
     * @param text
     *            The result text.
     */
    private void setRouteResult(int code, String text) {
        routeStatus = code;
        infoText = text;
        // On failure a fresh empty detailRecord replaces any partly parsed one before touch is
        // called.
        if (routeStatus != 0) {
            detailRecord = new PlaceRecord();
        }
        detailRecord.touch();
    }

    /**
     * Handle the POI list result.
     *
     * @param code
     *            The result code.
     * @param text
     *            The result text.
     */
    private void setAddressResult(int code, String text) {
        addressStatus = code;
        homeText = text;
        // A success that left no stored places is reported as 98, which makes getPois return null.
        if (addressStatus == 0) {
            // Check if any results exist
            if (Storage.countPlaces() == 0) {
                addressStatus = 98;
            }
        }
    }

    /**
     * Handle the address list result.
     */
    private void setContactResult(int code, String text) {
        contactStatus = code;
        poiText = text;
    }

    /**
     * Handle the contact list result.
     */
    private void setPoiResult(int code, String text) {
        poiStatus = code;
        addressText = text;
    }

    /**
     * Handle the street list result.
     *
     * @param code
     *            The result code.
     * @param text
     *            The result text.
     */
    private void setFavoriteResult(int code, String text) {
        favoriteStatus = code;
        relayText = text;
    }

    /**
     * Created on first use; every caller shares this one object and its state.
     */
    public static AddressSearch getInstance() {
        if (instance == null) {
            instance = new AddressSearch();
        }
        return instance;
    }

    /**
     * Get the route count and list.
     */
    public final synchronized int getRouteCount() {
        // getRoutes refreshes the cache first, so the count belongs to the list it returns.
        getRoutes();
        return routeCount;
    }

    public final synchronized GeoPoint[] getRoutes() {
        Storage recordStore;
        int count;

        // The cache is dropped when the overlay flag is set (and the flag is consumed) or when the
        // stamp changed since the last build.
        if (Storage.hasOverlay || routesStamp != currentStamp) {
            Storage.hasOverlay = false;
            routes = null;
        }
        if (routes == null) {
            IntPoint maxPoint = new IntPoint(0, 0);
            IntPoint minPoint = new IntPoint(0, 0);
            try {
                // The array is sized by the record count, but the loop stops at the first missing
                // record, so routeCount, not the array length, tells how many entries are valid.
                count = Storage.countRecords();
                GeoPoint[] list = new GeoPoint[count];
                // Opens the favourites of the group selected by currentStamp.
                recordStore = Storage.openFavorites(0, PlaceRecord.ofGroup(currentStamp));
                int i;
                for (i = 0; i < count; ++i) {
                    PlaceRecord item = recordStore.nextRecord();
                    if (item == null) {
                        break;
                    }
                    list[i] = new GeoPoint(item.location);
                    // The record's index travels with the point in flagCount.
                    list[i].flagCount = item.index;
                    // Update the bounds of the list
                    int x = item.location.getX();
                    int y = item.location.getY();
                    // The first record sets both corners; for example, points (3,4) then (1,9)
                    // give min (1,4) and max (3,9).
                    if (i == 0) {
                        maxPoint.set(x, y);
                        minPoint.set(x, y);
                    } else {
                        maxPoint.ensureAtLeast(x, y);
                        minPoint.ensureAtMost(x, y);
                    }
                }
                routeMaxPoint = maxPoint;
                routeMinPoint = minPoint;
                routes = list;
                routeCount = i;
                routesStamp = currentStamp;
            } catch (Throwable t) {
                return null;
            }
        }
        return routes;
    }

    /**
     * Get the map data query to send along with the address request, if any.
     */
    private String takeSpeechResult() {
        String s = null;
        // A map query is only added for searchType 1 with the overview option on; a null query
        // turns the lookup off for this request.
        useMapLookup = searchType == 1 && Storage.showOverview;
        if (useMapLookup) {
            mapView = MapView.getInstance();
            s = mapView.buildQuery();
            if (s == null) {
                useMapLookup = false;
            }
        }
        return s;
    }

    public final synchronized int getPoiCount() {
        getPois();
        return poiCount;
    }

    public final synchronized GeoPoint[] getPois() {
        Storage recordStore;

        // No list while the last POI result is not a success; otherwise the cache is built once
        // from the sorted storage and kept until resetPois clears it.
        if (addressStatus != 0) {
            return null;
        } else if (poiList == null) {
            try {
                int count = Storage.countPlaces();
                GeoPoint[] list = new GeoPoint[count];
                recordStore = Storage.openSorted(0);
                int i;
                for (i = 0; i < count; ++i) {
                    PlaceRecord point = recordStore.nextRecord();
                    if (point == null) {
                        break;
                    }
                    list[i] = new GeoPoint(point.location);
                    list[i].flagCount = point.index;
                }
                poiList = list;
                poiCount = i;
            } catch (Throwable t) {
                return null;
            }
        }
        return poiList;
    }

    /** Describe the selected POI category. */
    public final String describe(boolean linefeed) {
        // Without a category the text from StringResources.getNodeName(9999) is returned; a
        // positive sub category adds its name after a newline or after ", ".
        if (selectedAddress == null) {
            return StringResources.getNodeName(9999);
        } else if (selectedNumber > 0) {
            if (linefeed) {
                return selectedAddress.name + "\n" + selectedAddress.nameOfId(selectedNumber);
            } else {
                return selectedAddress.name + ", " + selectedAddress.nameOfId(selectedNumber);
            }
        } else {
            return selectedAddress.name;
        }
    }

    /**
     * Check if the last answered request has the same address parameters.
     */
    public final boolean isSameSelection() {
        // Only a success or the no-address result 99 can match.
        if (resultStatus != 0 && resultStatus != 99) {
            return false;
        }
        // Every snapshot value must be present and equal to the current field; a houseId or
        // distanceLevel of 0 never matches, even when both sides are 0.
        return snapCountry != null && snapCountry.equals(countryName) && snapCity != null && snapCity.equals(cityName) && snapDistrict != null && snapDistrict.equals(districtName)
                && snapPostal != null && snapPostal.equals(postalCode) && snapHouseId != 0 && snapHouseId == houseId && snapDistanceLevel != 0 && snapDistanceLevel == distanceLevel && snapStreet != null && snapStreet.equals(streetName)
                && snapArea != null && snapArea.equals(areaName) && snapStreet == streetName && snapArea == areaName;
    }

    /**
     * Check if the last contact search used the same text.
     */
    public final boolean isSearchMatch(String text) {
        // lastSearchText is only set by a completed search of the plain contacts, so add-on
        // searches never match here.
        if (lastSearchText != null && lastSearchText.equals(text.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Check if the POI request is matching to all required parameters.
     *
     * @return The search status.
     */
    public final boolean isSameRouteRequest() {
        // A match needs a successful POI result with the same category, sub category and result
        // limit, and anchors that are both absent or within 20 of each other by compareLocation.
        if (addressStatus != 0) {
            return false;
        }
        if (lastMeta != mainCategory || lastSearch != selectedNumber || lastRegion != Storage.maxSearchResults) {
            return false;
        } else if (anchorAddress == null) {
            return lastAddressFilter == null;
        } else if (lastAddressFilter == null) {
            return false;
        } else if (lastAddressFilter.compareLocation(anchorAddress, 20) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Check if the address list was retrieved for the given text.
     *
     * @param addressFilter
     *            the text searched for.
     * @return The match status.
     */
    public final boolean isFilterMatch(String addressFilter) {
        // A match needs a successful address list that answered exactly this text.
        if (contactStatus != 0) {
            return false;
        }
        return this.addressFilter != null && this.addressFilter.equals(addressFilter);
    }

    /**
     * Check if the street list was retrieved for the given text.
     *
     * @param text
     *            The text searched for.
     * @return The match status.
     */
    public final boolean isContactMatch(String text) {
        // A match needs a successful option list that answered exactly this text.
        if (favoriteStatus != 0) {
            return false;
        }
        return contactName != null && contactName.equals(text);
    }

    /** Notify the result of the search. */
    private void notifyListener() {
        // Request type 91 reports to the navigation screen and every other type refreshes the map;
        // the contact search leaves requestType as the last request set it.
        if (requestType == 91) {
            ScreenRouter.getNavScreen().showSearchResult();
        } else {
            ScreenRouter.getMapScreen().refresh();
        }
    }

    /**
     * Reads kind2, then the number of addresses; the first address fills this object and the rest
     * become subAddresses.
     */
    private int parseRoutes(HttpTransfer p) {
        // clear all previous data
        extra = null;
        index = -1;
        selected = false;
        subAddresses = null;
        kind2 = p.readIntN(0);
        // Check the address count
        int count = p.readIntN(0);
        // With no address, the inherited fields are blanked and hasAddress is false, which
        // storeResult turns into 99.
        if (count < 1) {
            // no address at all
            hasAddress = false;
            priority = 0;
            rank = 0;
            firstName = "";
            lastName = "";
            kind = 0;
            email = "";
            flags = 0;
            street = "";
            rank2 = 0;
            displayName = "";
            nickname = "";
            key = "";
            company = "";
            kind2 = 0;
            level = 0;
            zoom = 0;
            location.set(0, 0);
        } else {
            // address found
            hasAddress = true;
            // main address
            if (!parseAddressEntry(p, this)) {
                // A broken entry aborts before finishParse, so the snapshot from the previous
                // answer is kept.
                return -1;
            }
            // The user's distance replaces the rank parsed for the main entry only.
            rank = distance;
            // subAddresses
            if (count > 1) {
                // Index 0 holds a copy of the main entry, so the array lists all count entries in
                // order.
                subAddresses = new PlaceRecord[count];
                subAddresses[0] = new PlaceRecord();
                subAddresses[0].copyAll(this);
                for (int i = 1; i < count; i++) {
                    subAddresses[i] = new PlaceRecord();
                    if (!parseAddressEntry(p, subAddresses[i])) {
                        return -1;
                    }
                }
            }
            // read the level counts
            limitA = p.readIntN(0);
            countA = p.readIntN(0);
            limitB = p.readIntN(0);
            countB = p.readIntN(0);
            limitC = p.readIntN(0);
            countC = p.readIntN(0);
            // maxCount is the largest of the three counts; for example, 3, 7 and 5 give 7 and
            // flagState 2.
            maxCount = countA;
            if (maxCount < countB) {
                maxCount = countB;
            }
            if (maxCount < countC) {
                maxCount = countC;
            }
            flagState = maxCount > 0 ? 2 : 0;
            // read the map data links
            if (useMapLookup) {
                // Map links follow the counts in the body only when the request asked for them.
                mapView.beginLoading();
                if (mapView.parseResponse(p) != 0) {
                    return -1;
                }
            }
        }
        finishParse();
        return 0;
    }

    /**
     * Completes the parsing stage of the search
     */
    private void finishParse() {
        // For request types other than 30 to 33, the city and district from the reply become the
        // current ones, and the req fields are taken again from the user fields.
        if (requestType != 30 && requestType != 32
           && requestType != 31 && requestType != 33) {
            // Take the request parameters from the response
            cityName = displayName;
            districtName = nickname;
            reqPostal = postalCode;
            reqHouseId = houseId;
            reqDistanceLevel = distanceLevel;
            reqStreet = streetName;
            reqStreetLevel = streetLevel;
            reqArea = areaName;
            reqAreaCode = areaCode;
            reqCity = cityName;
            reqDistrict = districtName;
            requestCountry = countryName;
        }
        // Remember the answered address parameters
        snapPostal = reqPostal;
        snapHouseId = reqHouseId;
        snapDistanceLevel = reqDistanceLevel;
        snapStreet = reqStreet;
        snapArea = reqArea;
        snapCity = reqCity;
        snapDistrict = reqDistrict;
        snapCountry = requestCountry;
        // For these request types the reply is marked as answering the last street query.
        if (requestType == 22 || requestType == 12 || requestType == 13) {
            this.contactName = streetQuery;
        }
    }

    /**
     * Extracts the address and its options from the response.
     *
     * @param p
     *            The response reader.
     * @return 0 on success, -1 on a broken response.
     */
    private int parseAddress(HttpTransfer p) {
        // The same layout as an address entry up to the company line, except that the rank is
        // taken from the user's distance and no coordinates are read.
        priority = p.readIntN(0);
        rank = distance;
        firstName = p.readLineText();
        if (firstName == null) {
            return -1;
        }
        displayName = p.readLineText();
        if (displayName == null) {
            return -1;
        }
        nickname = p.readLineText();
        if (nickname == null) {
            return -1;
        }
        key = p.readLineText();
        if (key == null) {
            return -1;
        }
        // This text line is read and thrown away, but its absence still marks the reply as broken.
        if (p.readLineText() == null) {
            return -1;
        }
        company = p.readLineText();
        if (company == null) {
            return -1;
        }
        // The option reply carries no position, so the position fields are cleared.
        extra = null;
        kind2 = 0;
        level = 0;
        zoom = 0;
        location.set(0, 0);
        // parse the optional address parameters
        int i = p.readIntN(0);
        // A negative option count marks the reply as broken before any array is allocated.
        if (i < 0) {
            return -1;
        }
        optionNames = new String[i];
        optionX = new int[i];
        optionY = new int[i];
        for (int pos = 0; pos < i; pos++) {
            optionNames[pos] = p.readLineText();
            optionX[pos] = p.readIntN(0);
            optionY[pos] = p.readIntN(0);
        }
        // read the level counts
        limitA = p.readIntN(0);
        countA = p.readIntN(0);
        limitB = p.readIntN(0);
        countB = p.readIntN(0);
        limitC = p.readIntN(0);
        countC = p.readIntN(0);
        maxCount = countA;
        if (maxCount < countB) {
            maxCount = countB;
        }
        if (maxCount < countC) {
            maxCount = countC;
        }
        // Unlike parseRoutes, this parser sets flagState to 1 when any count is positive.
        flagState = maxCount > 0 ? 1 : 0;
        // finish the parsing job
        finishParse();
        return 0;
    }

    /**
     * Extracts the position details from the response.
     *
     * @param p
     *            The response reader.
     * @return 0.
     */
    private int parseFavorites(HttpTransfer p) {
        // A fixed layout with no count or null checks: two ints, two text lines, six extra lines,
        // five more text lines, then x and y.
        detailRecord.extras = new String[6];
        detailRecord.priority = p.readIntN(0);
        detailRecord.rank = p.readIntN(0);
        detailRecord.firstName = p.readLineText();
        detailRecord.nickname = p.readLineText();
        for (int pos = 0; pos < 6; pos++) {
            detailRecord.extras[pos] = p.readLineText();
        }
        detailRecord.displayName = p.readLineText();
        detailRecord.company = p.readLineText();
        detailRecord.title = p.readLineText();
        detailRecord.note = p.readLineText();
        detailRecord.key = p.readLineText();
        // read the current point
        detailRecord.location.setX(p.readIntN(0));
        detailRecord.location.setY(p.readIntN(0));
        // The detail record is marked with kind2 8 and given no name, list index or selection.
        detailRecord.kind2 = 8;
        detailRecord.name = "";
        detailRecord.index = -1;
        detailRecord.selected = false;

        return 0;
    }

    /**
     * Extracts the POI list from the response.
     *
     * @param p
     *            The response reader.
     * @return 0.
     */
    private int parsePois(HttpTransfer p) {
        // Reads a POI count and a per-POI field count, then that many POIs, each saved to storage.
        KeyBuilder poiInfo = new KeyBuilder();
        PlaceRecord poi;

        // The POIs count
        int i = p.readIntN(0);
        // The POI field count
        int k = p.readIntN(0);
        // Empty POI list
        Storage.clearPlaces();
        resetPois();
        // Read in all POIs
        for (int n = 0; n < i; ++n) {
            poi = new PlaceRecord();
            poi.name = p.readLineText();
            poi.address = p.readLineText();
            poi.category = p.readIntN(0);
            poi.subCategory = p.readIntN(0);
            String s = p.readLineText();
            // The info line holds four ints; a fourth value of 8 or more sets bit 4 in the flags.
            if (s != null) {
                poiInfo.setText(s);
                poi.rank2 = poiInfo.parseInt();
                poi.sortKey = poiInfo.parseInt();
                poi.secondarySort = poiInfo.parseInt();
                int o = poiInfo.parseInt();
                if (o >= 8) {
                    poi.flags |= 4;
                }
            }
            // The address indexes
            poi.priority = p.readIntN(0);
            poi.rank = p.readIntN(0);
            // The address text
            poi.firstName = p.readLineText();
            poi.nickname = p.readLineText();
            poi.displayName = p.readLineText();
            poi.key = p.readLineText();
            poi.comment = p.readLineText();
            // The current point of POI
            int ix = p.readIntN(0);
            int iy = p.readIntN(0);
            poi.location.set(ix, iy);
            // The POI fields
            if (k > 0) {
                poi.detailLines = new String[k];
                for (int j = 0; j < k; ++j) {
                    poi.detailLines[j] = p.readLineText();
                }
                // With at least 10 fields, fields 4 and 5 are moved into company and email and
                // blanked in the detail lines.
                if (k >= 10) {
                    poi.company = poi.detailLines[4];
                    poi.detailLines[4] = "";
                    poi.email = poi.detailLines[5];
                    poi.detailLines[5] = "";
                }
            }
            // Insert the single POI entry into RMS and refresh the POI list
            Storage.savePlace(poi);
            // The first POI starts the bounding box.
            addPoi(poi, n == 0);
        }
        // remember the request parameters
        lastMeta = mainCategory;
        lastSearch = selectedNumber;
        lastRegion = Storage.maxSearchResults;
        lastAddressFilter = PlaceRecord.copyOf(anchorAddress);
        return 0;
    }

    /**
     * Extracts the contact list from the response.
     */
    private int parseContacts(HttpTransfer p) {
        // The leading int is read and dropped.
        p.readIntN(0);
        priority = p.readIntN(0);
        // As in parseAddress, the rank is the user's distance rather than a value from the reply.
        rank = distance;
        firstName = p.readLineText();
        if (firstName == null) {
            return -1;
        }
        displayName = p.readLineText();
        if (displayName == null) {
            return -1;
        }
        nickname = p.readLineText();
        if (nickname == null) {
            return -1;
        }
        // A negative contact count marks the reply as broken.
        int i = p.readIntN(0);
        if (i < 0) {
            return -1;
        }
        contactNames = new String[i];
        contactNumbers = new String[i];
        contactTypes = new int[i];
        contactIds = new int[i];
        for (int n = 0; n < i; n++) {
            contactNames[n] = p.readLineText();
            contactNumbers[n] = p.readLineText();
            contactTypes[n] = p.readIntN(0);
            contactIds[n] = p.readIntN(0);
        }
        if (requestType == 22 || requestType == 12 || requestType == 13) {
            this.contactName = streetQuery;
        }
        return 0;
    }

    /**
     * addressFilter is set before parsing, so it names this query even when the reply turns out to
     * be broken.
     */
    private int parseAddressList(HttpTransfer p, boolean extended) {
        this.addressFilter = addressQuery;
        // read the flags
        int i = p.readIntN(0);
        // Flag bits: 1 sets hasFlagB, 2 sets hasFlagA and 4 sets hasFlagC.
        hasFlagB = (i & 1) != 0;
        hasFlagA = (i & 2) != 0;
        hasFlagC = (i & 4) != 0;
        i = p.readIntN(0);
        if (i < 0) {
            return -1;
        }
        streetNames = new String[i];
        streetCodes = new int[i];
        districtNames = new String[i];
        districtIds = new int[i];
        cityNames = new String[i];
        cityCodes = new int[i];
        if (extended) {
            poiCodesA = new int[i];
            poiCodesB = new int[i];
        }
        for (int n = 0; n < i; n++) {
            streetCodes[n] = p.readIntN(0);
            streetNames[n] = p.readLineText();
            districtNames[n] = p.readLineText();
            districtIds[n] = p.readIntN(0);
            cityNames[n] = p.readLineText();
            cityCodes[n] = p.readIntN(0);
            if (extended) {
                poiCodesA[n] = p.readIntN(0);
                poiCodesB[n] = p.readIntN(0);
            }
        }
        // link entries with the same name but another city to their first entry
        streetLinks = new int[i];
        for (int n = 0; n < i; n++) {
            if (n > 0 && streetNames[n].equals(streetNames[n - 1]) && !cityNames[n].equals(cityNames[n - 1])) {
                // The first entry of a run starts at -1 from the else branch and is pointed at
                // itself when its follower joins.
                if (streetLinks[n - 1] < 0) {
                    streetLinks[n - 1] = n - 1;
                }
                streetLinks[n] = streetLinks[n - 1];
            } else {
                streetLinks[n] = -1;
            }
        }
        return 0;
    }

    private int parseSelection(HttpTransfer p) {
        // The list is marked as answering the last street query before parsing, even if the reply
        // is broken.
        this.contactName = streetQuery;
        // read the flags
        int i = p.readIntN(0);
        hasOptionB = (i & 1) != 0;
        hasOptionA = (i & 2) != 0;
        hasOptionC = (i & 4) != 0;
        i = p.readIntN(0);
        if (i < 0) {
            return -1;
        }
        optionLabels = new String[i];
        optionUrls = new String[i];
        optionValues = new String[i];
        optionIds = new int[i];
        for (int n = 0; n < i; n++) {
            optionLabels[n] = p.readLineText();
            optionValues[n] = p.readLineText();
            optionIds[n] = p.readIntN(0);
            optionUrls[n] = p.readLineText();
        }
        // link entries with the same label to their first entry
        optionLinks = new int[i];
        // Entries with the same label as the one before share the index of the first entry of
        // their run; for example, labels P,P,Q give links 0,0,-1.
        for (int n = 0; n < i; n++) {
            if (n > 0 && optionLabels[n].equals(optionLabels[n - 1])) {
                if (optionLinks[n - 1] < 0) {
                    optionLinks[n - 1] = n - 1;
                }
                optionLinks[n] = optionLinks[n - 1];
            } else {
                optionLinks[n] = -1;
            }
        }
        return 0;
    }

    /**
     * The first token of the message selects an action; unknown tokens are ignored, and the rest
     * of the message is handed to the action.
     */
    public final void handleResponse(String server, String text) {

        KeyBuilder tok = new KeyBuilder(text);

        // Check the action code
        String code = tok.nextToken();
        if (code.equals("ADDONCONTACT100")) {
            fireRouteEvent(5);
        } else if (code.equals("ADDONCONTACT101")) {
            fireRouteEvent(1);
        } else if (code.equals("N4AADR")) {
            handleAddFavorite(tok);
        } else if (code.equals("N4AFM")) {
            handleMoveAddress(tok);
        } else if (code.equals("N4AOWN")) {
            handleSetDefault(tok);
        } else if (code.equals("N4ADST")) {
            handleAddRecord(tok);
        }
    }

    /**
     * Forwards the event under the fixed route group 20.
     */
    private static void fireRouteEvent(int event) {
        ScreenRouter.routeEvent(20, event);
    }

    private static void handleAddRecord(KeyBuilder tok) {
        PlaceRecord item = new PlaceRecord();
        // A record that cannot be read is ignored; otherwise it is stored as a favourite with
        // kind2 5 and a route to it is started.
        if (!item.readFrom(tok, false)) return;
        item.kind2 = 5;
        Storage.addFavorite(item);
        ScreenRouter.startRoute(null, item, false);
    }

    private static void handleMoveAddress(KeyBuilder tok) {
        final TrackingController controller = TrackingController.getInstance();
        // The next two tokens become the x and y of the predicted fix, and the controller is
        // marked dirty.
        controller.predictedFix.position.setX(AppUtil.parseIntOrZero(tok.nextToken()));
        controller.predictedFix.position.setY(AppUtil.parseIntOrZero(tok.nextToken()));
        controller.dirty = true;
    }

    private static void handleSetDefault(KeyBuilder tok) {
        PlaceRecord item = new PlaceRecord();
        // A readable record replaces the owner profile, and the profile is saved.
        if (!item.readFrom(tok, false)) return;
        Storage.ownerProfile = item;
        Storage.saveOwnerProfile();
    }

    private static void handleAddFavorite(KeyBuilder tok) {
        PlaceRecord item = new PlaceRecord();
        // Same as handleAddRecord, but no route is started.
        if (!item.readFrom(tok, false)) return;
        item.kind2 = 5;
        Storage.addFavorite(item);
    }

    /**
     * Parse a single address entry.
     *
     * @param p
     *            The response reader.
     * @param it
     *            The record to store this address in.
     */
    private boolean parseAddressEntry(HttpTransfer p, PlaceRecord it) {
        // Returns false as soon as an expected text line is missing, leaving the record partly
        // filled.
        it.priority = p.readIntN(0);
        it.rank = p.readIntN(0);
        // Set up the address field text values
        it.firstName = p.readLineText();
        if (it.firstName == null) {
            return false;
        }
        it.displayName = p.readLineText();
        if (it.displayName == null) {
            return false;
        }
        it.nickname = p.readLineText();
        if (it.nickname == null) {
            return false;
        }
        it.key = p.readLineText();
        if (it.key == null) {
            return false;
        }
        if (p.readLineText() == null) {
            return false;
        }
        it.company = p.readLineText();
        if (it.company == null) {
            return false;
        }
        int x = p.readIntN(0);
        int y = p.readIntN(0);
        it.location.set(x, y);

        it.level = p.readIntN(0);
        it.zoom = p.readIntN(0);
        // Take over the requested street and area
        it.lastName = reqStreet;
        it.kind = reqStreetLevel;
        it.email = reqArea;
        it.flags = reqAreaCode;
        return true;
    }

    /** Reset all POI nodes. */
    private void resetPois() {
        // Drops the cached list and gives the bounding box new corner objects, so the next addPoi
        // with first true reseeds them.
        poiList = null;
        poiCount = 0;
        poiMax = new IntPoint(0, 0);
        poiMin = new IntPoint(0, 0);
    }

    public final void run() {
        StringBuffer error = new StringBuffer();
        PlaceRecord point;
        boolean matched;

        // The thread compares itself with searchThread to notice that it has been replaced or
        // released.
        Thread self = Thread.currentThread();
        ContactSearch searcher = ContactSearch.getInstance();
        // One search at a time: a replaced search closes the shared list before the next opens it.
        synchronized (searcher) {
            if (searcher.open(instance.addOnContacts ? "addoncontacts" : null, error)) {
                // Iterate through all contacts
                while (!cancelled && searchThread == self && (point = searcher.next()) != null) {
                    matched = point.name.toLowerCase().startsWith(searchText);
                    if (!matched) {
                        continue;
                    }
                    // The limit is checked before saving, so at most 41 matches are saved, and a
                    // 42nd match sets resultsTruncated.
                    if (resultCount > 40) {
                        resultsTruncated = true;
                        break;
                    }
                    Storage.saveHistory(point);
                    resultCount++;
                }
                searcher.close();
                // A search replaced by a newer thread leaves the status fields to that thread; a
                // released search (searchThread null) still records its status but does not
                // notify.
                if (searchThread != null && searchThread != self) {
                    return;
                }
                searchStatus = 0;
                if (!addOnContacts) {
                    lastSearchText = searchText;
                }
            } else {
                // A failure to open reports 10000 with the collected error text.
                searchStatus = 10000;
                resultMessage = error.toString();
            }
        }
        // A cancelled search does not notify the listener.
        if (!cancelled && searchThread == self) {
            notifyListener();
        }
    }

    /** Clear all address information. */
    public final void clearAddress() {
        // Resets every user parameter and list along with the snapshot.
        resetAccuracy();
        resetDistance();
        resetAddressFields();
        resetCountry();
        resetLists();
        resetSelection();
    }

    /** Specify current accuracy. */
    public final void setAccuracy(int accuracy) {
        // A changed accuracy resets every dependent parameter, list and snapshot, but keeps the
        // new accuracy.
        if (this.accuracy != accuracy) {
            this.accuracy = accuracy;
            resetDistance();
            resetAddressFields();
            resetCountry();
            resetLists();
            resetSelection();
        }
    }

    /**
     * Take over the address parameters of a record.
     *
     * @param it
     *            The address to take over.
     */
    private void applyAddress(PlaceRecord it) {
        // Both accuracy and houseId come from priority, and both distance and distanceLevel come
        // from rank.
        accuracy = it.priority;
        distance = it.rank;
        postalCode = it.firstName;
        houseId = it.priority;
        houseNumber = it.phoneText;
        distanceLevel = it.rank;
        companyName = it.company;
        streetName = it.lastName;
        streetLevel = it.kind;
        areaName = it.email;
        areaCode = it.flags;
        cityName = it.displayName;
        districtName = it.nickname;
        selectedOptionName = it.extra;
        countryName = it.key;
        // The chosen option is cleared so that selectRoute of any index takes effect.
        selectedIndex = -1;
    }

    /** Specify current selected country. */
    public final void setCountry(String c) {
        // A changed country keeps the lists only while a favourite entry is chosen, but always
        // clears the snapshot.
        if (countryName == null || !countryName.equals(c)) {
            countryName = c;
            if (favoriteItem == null) {
                resetLists();
            }
            resetSelection();
        }
    }

    /** Select a favorite record from the list. */
    public final void selectFavorite(int i) {
        // The country is set first because setCountry can reset fields that saveTo then fills from
        // the entry.
        ContactSortKey item = Storage.getAddress(i);
        setCountry(item.key);
        item.saveTo(this);

        // Route fields are cleared after the copy; pendingState 30 and resultStatus 0 mark an
        // address as present without any request.
        resetRoute();
        pendingState = 30;
        this.resultStatus = 0;
    }

    /** Select an address option. */
    public final void selectRoute(int index) {
        // Choosing the same index again does nothing.
        if (this.selectedIndex != index) {
            selectedIndex = index;
            selectedOptionName = optionNames[index];
            // Option 0 is stored as kind2 2 with no extra text; any other option as kind2 7 with
            // its name as extra.
            if (index == 0) {
                kind2 = 2;
                extra = null;
            } else {
                kind2 = 7;
                extra = optionNames[index];
            }
            location.set(optionX[index], optionY[index]);
            this.index = -1;
            selected = false;
            resultStatus = 0;
        }
    }

    /** Set the address parameters. */
    private void storeAddressFields(String postalCode, int houseId, int distanceLevel, String streetName, int streetLevel, int index) {

        // lastIndex is recorded even when nothing else changes.
        lastIndex = index;
        // Unchanged parameters, with houseId and distanceLevel both non-zero, return early and
        // keep the area and lists.
        if (this.postalCode != null && this.postalCode.equals(postalCode) && this.houseId != 0 && this.houseId == houseId && this.distanceLevel != 0 && this.distanceLevel == distanceLevel && this.streetName != null && this.streetName.equals(streetName)
                && this.streetLevel == streetLevel) {
            return;
        }
        this.postalCode = postalCode;
        this.houseId = houseId;
        this.distanceLevel = distanceLevel;
        this.streetName = streetName;
        this.streetLevel = streetLevel;

        // A new street or house makes the old area invalid, and the country, lists and snapshot
        // are reset with it.
        areaName = null;
        areaCode = 0;

        resetCountry();
        resetLists();
        resetSelection();
    }

    /** Specify the area name. */
    private void setArea(String areaName, int areaCode) {
        // An unchanged area keeps the dependent state; otherwise the country, lists and snapshot
        // are reset.
        if (this.areaName != null && this.areaName.equals(areaName) && this.areaCode == areaCode) {
            return;
        }
        this.areaName = areaName;
        this.areaCode = areaCode;

        resetCountry();
        resetLists();
        resetSelection();
    }

    /** Select an entry of the address list as area. */
    public final void selectContact(int index) {
        String s = "";
        int i = 0;
        // A negative index chooses the empty area ("" with code 0), which differs from a null area
        // and so still resets.
        if (index >= 0) {
            s = cityNames[index];
            i = cityCodes[index];
        }
        setArea(s, i);
    }

    /** Specify the address parts. */
    public final void setAddressParts(String s, int i, int j, int index) {
        String s1 = "";
        int i1 = 0;
        // A negative index stores an empty street name with level 0.
        if (index >= 0) {
            s1 = districtNames[index];
            i1 = districtIds[index];
        }
        storeAddressFields(s, i, j, s1, i1, index);
        favoriteItem = null;
        selectedItem = null;
    }

    /** Select a favorite record from the list. */
    public final void selectAddress(int i) {
        ContactSortKey item = Storage.getAddress(i);
        // The entry's street is stored with lastIndex 0, and its area is then applied on top.
        storeAddressFields(item.firstName, item.priority, item.rank, item.lastName, item.kind, 0);
        setArea(item.email, item.flags);

        favoriteItem = item;
        selectedItem = null;
        // pendingState 10 marks the address-list stage without a request.
        pendingState = 10;
    }

    /** Specify the current district. */
    public final void setDistrictName(String name) {
        // A new district clears the chosen option and the snapshot but keeps the lists.
        if (districtName == null || !districtName.equals(name)) {
            districtName = name;
            selectedIndex = -1;
            selectedOptionName = null;
            resetSelection();
        }
    }

    /** Specify current distance. */
    public final void setDistance(int i) {
        // A changed distance resets the lists, address fields, country and snapshot.
        if (distance != i) {
            distance = i;
            resetLists();
            resetAddressFields();
            resetCountry();
            resetSelection();
        }
    }

    private void setCityInternal(String name, int index) {
        // cityIndex is updated even when the name is unchanged; a new name clears the district,
        // option and snapshot.
        cityIndex = index;
        // Ensure this is a new city
        if (cityName != null && cityName.equals(name)) {
            return;
        }
        cityName = name;
        districtName = null;
        selectedIndex = -1;
        selectedOptionName = null;
        resetSelection();
    }

    /** Specify the city name. */
    public final void setCity(String name, int index) {
        setCityInternal(name, index);
        selectedItem = null;
    }

    /** Select a record from the list by city and district. */
    public final void selectPoi(int i) {
        ContactSortKey item = Storage.getAddress(i);
        // Uses setCityInternal rather than setCity so that selectedItem, set just below, is not
        // cleared, and index -1 marks a city that did not come from the list.
        instance.setCityInternal(item.displayName, -1);
        instance.setDistrictName(item.nickname);

        selectedItem = item;
        pendingState = 20;
    }

    private void startRequest(String fn, String tp, int state) {
        // Stop any pending search
        release();
        requestType = state;
        // pendingState starts as the request type; processResponse replaces it with the reply code
        // for types other than 90, 91 and 92.
        pendingState = requestType;
        // Clear any previous results
        switch (requestType) {
            case 12:
            case 13:
                contactStatus = -1;
                break;
            case 22:
                favoriteStatus = -1;
                break;
            case 30:
            case 31:
            case 32:
            case 33:
                resultStatus = -1;
                break;
            default:
                break;
        }
        currentRequest = new HttpTransfer(fn, tp, true, this);
        currentRequest.startRequest();
    }

    /** Add single POI search result. */
    private void addPoi(PlaceRecord poi, boolean first) {
        int x = poi.location.getX();
        int y = poi.location.getY();
        // For example, POIs at (2,8) then (5,1) give min (2,1) and max (5,8).
        if (first) {
            poiMin.set(x, y);
            poiMax.set(x, y);
        } else {
            poiMin.ensureAtMost(x, y);
            poiMax.ensureAtLeast(x, y);
        }
    }

    // SmsListener implementation

    public final void onDone(HttpTransfer source, int code) {
        String text;
        // Callbacks from a replaced or released transfer are ignored.
        if (source != currentRequest) {
            return;
        }
        currentRequest = null;
        // Code 10002 ends the request with no status change and no notification.
        if (code == 10002) {
            return;
        }
        text = source.getFullErrorText();
        // The status field follows pendingState, which is the reply code when one was read; for
        // example, requestByStreet answered with code 20 is filed by setFavoriteResult.
        switch (pendingState) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 50:
            case 51:
                setContactResult(code, text);
                break;
            case 20:
            case 22:
                setFavoriteResult(code, text);
                break;
            case 23:
                setPoiResult(code, text);
                break;
            case 25:
                setPendingStatus(code, text);
                break;
            case 30:
            case 31:
            case 32:
            case 33:
                storeResult(code, text);
                break;
            case 90:
            case 91:
                setRouteResult(code, text);
                break;
            case 92:
                setAddressResult(code, text);
                break;
            default:
                break;
        }
        // The screen is notified even when pendingState matched no case.
        notifyListener();
    }

    /**
     * Parse the response of the current request.
     */
    public final int processResponse(HttpTransfer source) {
        int result;
        // check input
        if (source != currentRequest) {
            // A body from a transfer other than the current one is rejected with -1.
            return -1;
        }
        // Position and POI replies carry no reply code; every other request type reads one, which
        // replaces pendingState and chooses the parser.
        if (requestType == 90 || requestType == 91) {
            result = parseFavorites(source);
        } else if (requestType == 92) {
            result = parsePois(source);
        } else {
            pendingState = source.readIntN(0);
            switch (pendingState) {
                case 10:
                case 50:
                    result = parseAddressList(source, false);
                    break;
                case 11:
                case 51:
                    result = parseAddressList(source, true);
                    break;
                case 20:
                    result = parseSelection(source);
                    break;
                case 23:
                    result = parseContacts(source);
                    break;
                case 25:
                    result = parseAddress(source);
                    break;
                case 30:
                case 31:
                case 32:
                case 33:
                    result = parseRoutes(source);
                    break;
                default:
                    // An unknown reply code yields -1, and pendingState keeps that code, so onDone
                    // files no status for it.
                    result = -1;
            }
        }
        return result;
    }

    public final boolean onProgress(HttpTransfer source, int code, int attempt) {
        // Returns true for every progress callback, whatever the code or attempt count.
        return true;
    }
}
