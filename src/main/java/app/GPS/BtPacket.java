/*
 * Holds one discovered Bluetooth device. loadDetails copies its address, friendly name and
 * combined class bits from the JSR-82 objects, and must run before the getters return anything but
 * defaults.
 */
package app.GPS;

import game.GameUtils;
import game.PlatformInfo;
import game.RecordStorage;

import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;

public final class BtPacket {
    protected String address;
    protected int deviceClassBits;
    protected String friendlyName;
    protected DeviceClass deviceClass;
    protected RemoteDevice remoteDevice;

    public final String getAddress() {
        return address;
    }

    public final int getClassBits() {
        return deviceClassBits;
    }

    public final int getServiceCategory() {
        int cRef;
        int cMask = (cRef = getClassBits()) & 7936;
        // Rates the device for GpsManager, which works through category 1 first, then 2 and 3, and
        // never probes 0. For example, bits 512 give 3, or 0 with vibrateEnabled off, while
        // exactly 7936, 0 or 18368 give 1.
        if (cRef != 7936 && cRef != 0 && cRef != 18368) {
            switch (cMask) {
                case 256:
                case 512:
                case 768:
                case 1024:
                case 1280:
                case 1536:
                case 2048:
                    return RecordStorage.vibrateEnabled ? 3 : 0;
                default:
                    return 2;
            }
        }

        return 1;
    }

    public final String getDisplayName() {
        String name;
        if ((name = friendlyName) == null && address != null) {
            name = GameUtils.formatMac(address);
        }

        // Falls back to "???" when there is neither a friendly name nor an address, or the name is
        // empty.
        if (name == null || name.length() == 0) {
            name = "???";
        }

        return name;
    }

    public final void loadDetails() {
        // On WinCE nothing is read, so the packet keeps null fields and zero class bits.
        if (!PlatformInfo.isWinCE) {
            try {
                friendlyName = remoteDevice.getFriendlyName(false);
            } catch (IOException ie) {}

            address = remoteDevice.getBluetoothAddress();
            int major = deviceClass.getMajorDeviceClass();
            int minor = deviceClass.getMinorDeviceClass();
            deviceClassBits = deviceClass.getServiceClasses() | major | minor;
        }
    }
}
