/*
 * Describes one Bluetooth device from a scan, or an entry of another kind set by the constructor.
 * fetchDetails copies address, friendly name and class-of-device bits from the JSR-82 objects.
 * getCategory and getDisplayName derive a category number and a label from those fields, falling
 * back on kind and address when details are missing.
 */
package app.GPS;

import app.AppUtil;
import app.DeviceInfo;
import app.Storage;
import app.StringResources;

import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;

public final class DiscoveredDevice {

    protected RemoteDevice remoteDevice;
    protected DeviceClass deviceClass;
    protected String address;
    protected String friendlyName;
    protected String label;
    protected int deviceClassBits;
    protected int kind;

    public DiscoveredDevice(int type) {
        kind = type;
    }
    public final String getAddress(){
        return address;
    }
    public final int getDeviceClassBits(){
        return deviceClassBits;
    }
    /**
     * Kind 3 gets category 3 whatever its class bits.
     */
    public final int getCategory(){
        if (kind == 3){
            return 3;
        }
        int deviceClassBits = getDeviceClassBits();
        // Example: bits 0x5A020C give major 0x200, which is listed, so the result is 4 with
        // vibrateEnabled and 0 without; major 0x700 falls through to 2.
        int majorClass = deviceClassBits & 0x1f00;
        if (deviceClassBits == 0x1f00 || deviceClassBits == 0 || deviceClassBits == 0x47c0){
            return 1;
        }
        // Known major device classes
        if (majorClass == 0x100 || majorClass == 0x200 || majorClass == 0x300 || majorClass == 0x400 || majorClass == 0x500 || majorClass == 0x600 || majorClass == 0x800){
            return Storage.vibrateEnabled ? 4 : 0;
        }
        return 2;
    }
    /**
     * Kinds 3 and 4 cache the built name in friendlyName; other kinds format the address again on
     * each call without caching it.
     */
    public final String getDisplayName(){
        String name = friendlyName;
        if (name == null || name.length() == 0){
        switch (kind){
            case 3:{
                name = StringResources.getString(602) +
                    " " + StringResources.getString(852) +
                    " " + label;
                friendlyName = name;
                break;
            }
            case 4:{
                name = StringResources.getString(851);
                friendlyName = name;
                break;
            }
            default:{
            if (address != null){
                name = AppUtil.formatMac(address);
            }
            }
        }
        }
        if (name == null || name.length() == 0)
            name = "???";
        return name;
    }
    public final void fetchDetails(boolean fetchName){
        // Only kind 2 is filled in, and never when isWindowsDevice is set.
        if (DeviceInfo.isWindowsDevice || kind != 2){
            return;
        }
        if (fetchName){
            try{
                // false asks the device itself rather than a cached name; an IOException leaves
                // friendlyName unchanged and the address is still read.
                friendlyName = remoteDevice.getFriendlyName(false);
            }
            catch (IOException e){
            }
        }
        address = remoteDevice.getBluetoothAddress();
        int major = deviceClass.getMajorDeviceClass();
        int minor = deviceClass.getMinorDeviceClass();
        int services = deviceClass.getServiceClasses();
        // JSR-82 returns these as masked fields of the same class-of-device word, so OR-ing them
        // rebuilds it.
        deviceClassBits = major | minor | services;
    }
}
