/*
 * Wraps the local Bluetooth radio for device search and service lookup, with two paths. On most
 * devices it uses the javax.bluetooth LocalDevice API and a BluetoothScanner. On Windows devices
 * it talks to a helper over a local socket on port 8102, sending 32-byte command packets and
 * reading fixed-size replies on a background thread. The static command field selects what run
 * reads: 1 streams 64-byte device records, 2 streams 128-byte URL records, and 0 ends the loop.
 * Results go back to the TrackingController through addEntry, onScanFinished, setPendingUrl and
 * onEntryDone.
 */
package app.GPS;

import app.AppUtil;
import app.DeviceInfo;
import app.NavBridge;
import app.Storage;
import app.TrackedThread;
import app.IO.HttpTransfer;

import javax.bluetooth.LocalDevice;

public final class BluetoothHelper implements Runnable {

   private TrackingController gpsManager;
   public BluetoothScanner scanner;
   /**
    * Pending helper request: 0 none, 1 device scan, 2 service query; a terminating record or reset
    * sets it back to 0.
    */
   private static int command;
   /**
    * Address reported by the helper socket; only the first non-empty reply is kept.
    */
   private static String localAddress;
   private static boolean btAvailable;
   private static HttpTransfer socket;

   public BluetoothHelper(TrackingController gpsManager) {
      this.gpsManager = gpsManager;
   }

   /**
    * Returns false only when the bridge reports state 0 and automatic switch-on is disabled.
    * Otherwise it switches the radio on and polls makeDiscoverable every 100 ms for up to 5
    * seconds, still returning true if the radio never becomes usable.
    */
   public final boolean ensureRadioOn() {
      if (NavBridge.getBluetoothState() == 0) {
         if (Storage.switchOnBluetooth) {
            NavBridge.setBluetooth(true);
            int start = AppUtil.currentTimeMillisInt();
            // Taking the difference of int times keeps the 5-second window correct even if the int
            // clock wraps.
            while (AppUtil.currentTimeMillisInt() - start < 5000) {
               if (makeDiscoverable() == 0) break;
               
               AppUtil.sleep(100);
            }
         } else return false;
      }
      return true;
   }

   public final void cancel() {
      // On Windows, stopping means clearing the command and closing the helper socket, which ends
      // the reader thread's loop.
      if (DeviceInfo.isWindowsDevice) {
         reset();
         return;
      }
      if (scanner != null) scanner.cancel();
   }

   public static String getLocalAddress() {
      if (DeviceInfo.isWindowsDevice) {
         return localAddress;
      }
      try {
         return LocalDevice.getLocalDevice().getBluetoothAddress();
      } catch (Throwable e) {
      }
      return null;
   }

   /**
    * On Windows this opens and closes a helper socket to learn the address; elsewhere it only
    * checks for the Bluetooth API version property.
    */
   public static boolean isBluetoothPresent() {
      if (DeviceInfo.isWindowsDevice) return queryAddress();
      else if (LocalDevice.getProperty("bluetooth.api.version") != null) return true;

      return false;
   }

   private static boolean canUseBluetooth() {
      if (DeviceInfo.isWindowsDevice) {
         if (localAddress != null) return true;
         else return false;
      } else {
         try {
            LocalDevice.getLocalDevice();
            return true;
         } catch (Throwable e) {
         }
      }
      return false;
   }

   /**
    * Returns 0 when the radio is usable, 10011 on a SecurityException and 10000 on any other
    * failure. The scanner is created the first time setting discoverable mode succeeds.
    */
   public final int makeDiscoverable() {
      int status = 0;

      if (DeviceInfo.isWindowsDevice) {
         if (canUseBluetooth()) status = 0;
         else status = 10000;
      } else {
         try {
            LocalDevice.getLocalDevice().setDiscoverable(10390323);

            if (scanner == null) scanner = new BluetoothScanner(gpsManager);
         } catch (Throwable e) {
            if (e instanceof SecurityException) status = 10011;
            else status = 10000;
         }
      }
      return status;
   }

   /**
    * Runs on the thread started after a command is sent, reading one record per pass until a
    * terminating record or reset sets command to 0.
    */
   public final void run() {
      while (command != 0) {
         switch (command) {
            case 1:
               readStatus();
               break;
            case 2:
               readData();
               break;
         }
      }
   }

   private boolean startSession() {
      if (DeviceInfo.isWindowsDevice) return sendStartCommand();
      return scanner.startScan();
   }

   /**
    * Returns 0 on success, -1 when access was denied, 605 when ensureRadioOn failed, 127 when the
    * radio is on but unusable, and 128 when the scan or helper request would not start.
    */
   public final int connect() {
      int status = 0;
      boolean bluetoothPresent = ensureRadioOn();

      status = makeDiscoverable();
      if (status != 0) {
         if (status == 10011) return -1;
         if (!bluetoothPresent) return 605;

         return 127;
      }
      if (!startSession()) return 128;

      return 0;
   }

   public final boolean searchServices(DiscoveredDevice device) {
      return DeviceInfo.isWindowsDevice ? sendQuery(device) : scanner.searchServices(device.remoteDevice);
   }

   private static void reset() {
      command = 0;
      if (socket != null) socket.closeConnections();
   }

   /**
    * Always drops any previous socket first. The helper answers with the local address; real
    * requests wait up to 60 seconds for it and the presence probe waits 2 seconds. A null read
    * counts as failure, and an empty string as no address.
    */
   private static boolean openSocket(boolean requested) {
      closeSocket();

      try {
         socket = HttpTransfer.openSocket("socket://127.0.0.1:8102");
      } catch (Throwable e) {
         return false;
      }

      String address = socket.readStringN((requested ? 60000 : 2000));
      if (address == null) {
         closeSocket();
         return false;
      }
      if (address.length() == 0) address = null;
      if (localAddress == null) localAddress = address;

      return true;
   }

   private static void closeSocket() {
      if (socket != null) {
         socket.closeConnections();
      }
      socket = null;
   }

   private static boolean queryAddress() {
      if (!openSocket(false)) {
         return false;
      }
      closeSocket();
      // Records whether the helper reported an address and returns the same result.
      return (btAvailable = localAddress != null);
   }

   private void readStatus() {
      boolean complete = true;
      byte[] buf = new byte[64];
      // A short or failed read becomes code 1, which ends the scan just like a terminating record
      // with a non-zero code.
      if (socket.readRaw(120000, false, buf, 64) != 64) {
         complete = false;
      }
      int code = complete ? (buf[0] & 255) : 1;

      switch (command) {
         case 1:
            // Code 255 marks a device record; any other code ends the scan and reports whether the
            // code was non-zero.
            if (code != 255) {
               command = 0;
               gpsManager.onScanFinished(code > 0, false);
            } else {
               // name at offset 1, address at 33, device class at 49
               DiscoveredDevice device;
               (device = new DiscoveredDevice(2)).friendlyName = HttpTransfer.readString(buf, 1, 32);
               device.address = HttpTransfer.readString(buf, 33, 16);
               // The class bits are read little-endian starting at byte 49.
               device.deviceClassBits = HttpTransfer.readIntLE(buf, 49);
               gpsManager.addEntry(device);
            }
         default:
      }
   }

   private void readData() {
      boolean complete = true;
      byte[] buf = new byte[128];
      if (socket.readRaw(120000, false, buf, 128) != 128) {
         complete = false;
      }

      int code = complete ? (buf[0] & 255) : 1;

      switch (command) {
         case 2:
            // Code 255 carries a URL record; any other code ends the query and reports whether it
            // was non-zero.
            if (code != 255) {
               command = 0;
               gpsManager.onEntryDone(code > 0);
               break;
            }
            // The URL text fills bytes 1 to 127 of the record.
            gpsManager.setPendingUrl(HttpTransfer.readString(buf, 1, 127));
      }
   }

   private boolean sendStartCommand() {
      byte[] buf = new byte[32];
      if (!openSocket(true)) return false;
      command = 1;
      // Bytes 0 to 2 hold the command and fixed marker bytes; the rest of the 32-byte packet stays
      // zero.
      buf[0] = 1;
      buf[1] = 'e';
      buf[2] = -111;
      boolean sent = socket.sendBytes(buf, 0, 32);
      if (sent) {
         // The reader thread starts only after the request went out, so run finds a non-zero
         // command.
         TrackedThread.create(this).start();
      }
      return sent;
   }

   private boolean sendQuery(DiscoveredDevice device) {
      byte[] buf = new byte[32];
      if (!openSocket(true)) return false;
      command = 2;
      buf[0] = 2;
      buf[1] = 'e';
      buf[2] = -111;
      // The query adds a little-endian 16-bit value at offset 3 and the device address in a
      // 16-byte field at offset 5.
      HttpTransfer.writeShortLE(buf, 3, 4353);
      HttpTransfer.copyString(buf, 5, device.getAddress(), 16);
      boolean sent = socket.sendBytes(buf, 0, 32);
      if (sent) {
         TrackedThread.create(this).start();
      }
      return sent;
   }

}
