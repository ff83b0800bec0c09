/*
 * Runs JSR-82 Bluetooth device inquiry and serial-port service search and reports the results. An
 * instance built with a BluetoothGpsSession is the listener for startInquiry and cancels the
 * inquiry once the session accepts an address. One built with a TrackingController drives
 * startScan and searchServices, each registering a fresh scanner in a static slot. Callbacks reach
 * the controller only when they arrive on the scanner held in that slot, so results from a
 * replaced or cancelled search are ignored.
 */
package app.GPS;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class BluetoothScanner implements DiscoveryListener {

    private BluetoothGpsSession filter;
    private TrackingController callback;
    private DiscoveryAgent agent;
    /**
     * Static slots shared by every instance; serviceSearchId is -1 when no service search is
     * pending.
     */
    private static BluetoothScanner inquiryScanner;
    private static BluetoothScanner serviceScanner;
    private static int serviceSearchId = -1;

    public BluetoothScanner(BluetoothGpsSession filter) {
        this.filter = filter;
    }

    public BluetoothScanner(TrackingController callback) {
        this.callback = callback;
    }

    /**
     * Works only on an instance whose initAgent has run; it clears all three slots.
     */
    public final void cancel() {
        if (agent != null) {
            if (inquiryScanner != null)
                agent.cancelInquiry(inquiryScanner);
            if (serviceSearchId != -1)
                agent.cancelServiceSearch(serviceSearchId);
            inquiryScanner = null;
            serviceScanner = null;
            serviceSearchId = -1;
        }
    }

    /**
     * This instance itself is the listener, so its filter sees each device; the slot checks in the
     * callbacks don't pass unless it is also the slotted scanner.
     */
    public final boolean startInquiry() {
        if (!initAgent()) {
            return false;
        }
        try {
            agent.startInquiry(DiscoveryAgent.GIAC, this);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        // onReply returning true stops the inquiry early.
        if (filter != null && filter.onReply(device.getBluetoothAddress())) {
            agent.cancelInquiry(this);
        }
        if (this == inquiryScanner) {
            // Each device becomes a kind 2 entry with its friendly name fetched.
            DiscoveredDevice discoveredDevice = new DiscoveredDevice(2);
            discoveredDevice.remoteDevice = device;
            discoveredDevice.deviceClass = deviceClass;
            discoveredDevice.fetchDetails(true);
            callback.addEntry(discoveredDevice);
        }
    }

    public final void inquiryCompleted(int result) {
        if (filter != null) {
            filter.notifyWaiters();
        }
        if (this == inquiryScanner) {
            // Slot cleared before reporting; results other than completed or error, such as a
            // terminated inquiry, produce no controller callback.
            inquiryScanner = null;
            switch (result) {
                case DiscoveryListener.INQUIRY_COMPLETED:
                    callback.onScanFinished(false, false);
                    break;
                case DiscoveryListener.INQUIRY_ERROR:
                    callback.onScanFinished(true, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Makes the local device discoverable on each call; any failure, such as no radio or denied
     * access, returns false.
     */
    private boolean initAgent() {
        try {
            LocalDevice localDevice;
            (localDevice = LocalDevice.getLocalDevice()).setDiscoverable(DiscoveryAgent.GIAC);
            agent = localDevice.getDiscoveryAgent();
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    public final void serviceSearchCompleted(int transactionId, int respCode) {
        if (this == serviceScanner) {
            // true is passed when the search ended other than normally, e.g. no records found,
            // error or terminated.
            callback.onEntryDone(respCode != DiscoveryListener.SERVICE_SEARCH_COMPLETED);
        }
    }

    public final void servicesDiscovered(int transactionId, ServiceRecord[] records) {
        if (this == serviceScanner) {
            // Only the first record's URL is used, with no authentication or encryption required
            // and no master role demanded.
            callback.setPendingUrl(records[0].getConnectionURL(0, false));
        }
    }

    public final boolean startScan(){
        if (!initAgent()){
            return false;
        }
        inquiryScanner = new BluetoothScanner(callback);
        try{
            agent.startInquiry(DiscoveryAgent.GIAC, inquiryScanner);
            return true;
        }
        catch (Throwable ex){
            // Slot reset so later callbacks aren't taken for this failed inquiry.
            inquiryScanner = null;
            return false;
        }
    }

    // Searches the device for a serial port service (UUID 0x1101).
    public final boolean searchServices(RemoteDevice remoteDevice){
        if (!initAgent()){
            return false;
        }
        serviceScanner = new BluetoothScanner(callback);
        UUID[] uuids = { new UUID(0x1101L) };
        try{
            // A null attribute set asks for the default attributes; the transaction id is kept so
            // cancel can stop the search.
            serviceSearchId = agent.searchServices(null, uuids, remoteDevice, serviceScanner);
            return true;
        }
        catch (Throwable ex){
            serviceScanner = null;
            return false;
        }
    }
}
