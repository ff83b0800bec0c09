/*
 * Wraps JSR-82 discovery for two uses. A helper built with a BluetoothGpsThread passes found
 * addresses and inquiry completion to that thread. One built with a GpsManager reports found
 * devices and serial port service URLs back to the manager. The static active fields are shared by
 * all instances: startNewInquiry and searchServices each create a fresh helper and record it, and
 * every callback acts only when it comes from the recorded helper, so events from an older inquiry
 * or search are dropped.
 */
package app.GPS;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class BtSocketHelper implements DiscoveryListener {
    private DiscoveryAgent agent;
    private BluetoothGpsThread listener;
    private static BtSocketHelper activeInquiry;
    private static BtSocketHelper activeSearch;
    private static int searchId = -1;
    private GpsManager callback;

    public BtSocketHelper(BluetoothGpsThread l) {
        listener = l;
    }

    public BtSocketHelper(GpsManager cb) {
        callback = cb;
    }

    public final void cancelAll() {
        if (agent != null) {
            if (activeInquiry != null) agent.cancelInquiry(activeInquiry);
            if (searchId != -1) agent.cancelServiceSearch(searchId);

            activeInquiry = null;
            activeSearch = null;
            searchId = -1;
        }
    }

    /**
     * Uses the agent left by an earlier initAgent; if none was set, the call throws and false is
     * returned.
     */
    public final boolean startInquiry() {
        try {
            int access = DiscoveryAgent.GIAC;
            agent.startInquiry(access, this);
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private boolean initAgent() {
        try {
            LocalDevice localDevice;
            (localDevice = LocalDevice.getLocalDevice()).setDiscoverable(DiscoveryAgent.GIAC);
            agent = localDevice.getDiscoveryAgent();
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    public final void deviceDiscovered(RemoteDevice dev, DeviceClass devClass) {
        BtPacket pkt;
        // A true answer from the listener ends the inquiry early.
        if (listener != null && listener.onDeviceName(dev.getBluetoothAddress())) {
            agent.cancelInquiry(this);
        }

        if (this == activeInquiry) {
            pkt = new BtPacket();
            pkt.remoteDevice = dev;
            pkt.deviceClass = devClass;
            pkt.loadDetails();
            callback.addDevice(pkt);
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        if (this == activeSearch) {
            // Passes true, meaning failure, for every response other than a normal completion,
            // including a search that found no records.
            callback.onNameResult(respCode != DiscoveryListener.SERVICE_SEARCH_COMPLETED);
        }
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] records) {
        if (this == activeSearch) {
            // Only the first record's URL is kept, asking for no authentication or encryption and
            // not requiring the master role.
            callback.setPendingName(records[0].getConnectionURL(0, false));
        }
    }

    public final void inquiryCompleted(int discType) {
        boolean success;

        if (listener != null) {
            listener.parseGllSentence();
        }

        if (this == activeInquiry) {
            activeInquiry = null;
            // A normal end reports false and an error reports true; any other type, such as a
            // cancelled inquiry, reports nothing.
            switch (discType) {
                case DiscoveryListener.INQUIRY_COMPLETED:
                    success = false;
                    break;
                case DiscoveryListener.INQUIRY_ERROR:
                    success = true;
                    break;
                default:
                    return;
            }

            callback.finishDiscovery(success);
        }
    }

    public final boolean startNewInquiry() {
        if (!initAgent()) return false;

        activeInquiry = new BtSocketHelper(callback);
        try {
            agent.startInquiry(DiscoveryAgent.GIAC, activeInquiry);
            return true;
        } catch (Throwable ignored) {}

        // Clearing the field on failure stops later callbacks from this helper from being taken as
        // the active inquiry.
        activeInquiry = null;
        return false;
    }

    public final boolean searchServices(RemoteDevice dev) {
        if (!initAgent()) return false;

        activeSearch = new BtSocketHelper(callback);
        UUID[] uuids = {new UUID(0x1101)}; // SerialPortService
        try {
            // The transaction id is kept so cancelAll can cancel this search.
            searchId = agent.searchServices(null, uuids, dev, activeSearch);
            return true;
        } catch (Throwable ignored) {}

        activeSearch = null;
        return false;
    }
}
