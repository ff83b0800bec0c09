/*
 * Specializes the NMEA reading session for a Bluetooth serial-port link. The constructor picks the
 * address: a placeholder address with a fresh fix and the offline flag when no state is given, an
 * explicit address for a one-off session, or the stored URL and device address otherwise. The
 * inherited connect loop calls openConnection on each attempt. openConnection makes sure the radio
 * is usable, may run an inquiry for the stored device, and then opens either the address or a
 * local socket. The inquiry blocks on this object's monitor until notifyWaiters wakes it, either
 * directly or through the 500 ms timer handled in attachTimer.
 */
package app.GPS;

import app.DeviceInfo;
import app.Storage;
import app.TimerCallback;
import app.TimerJob;

import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothGpsSession extends GpsSession implements TimerCallback {

   /**
    * Set by onReply when an inquiry reply matches targetAddress; discoverDevice reads it after
    * being woken.
    */
   private boolean deviceFound;
   private String targetAddress;
   private String address;
   /**
    * Cleared after the first openConnection call, so the device inquiry can only run on later
    * attempts.
    */
   private boolean firstAttempt = true;
   private Timer retryTimer;

   public BluetoothGpsSession(String addr, GpsFix2 state) {
      this.mode = 2;
      if(state == null) {
         // Without caller state the session is offline, so the inherited connect loop stops after
         // a single attempt.
         this.address = "btspp://000000000000:1";
         state = new GpsFix2();

         offline = true;
      } else {
         if(addr != null) {
            address = addr;
            // An explicit address makes the session one-off: it ends after the first valid
            // sentence or failed attempt and reports through finish.
            notifyOnExit = true;
         }
         else {
            address = Storage.gpsUrl;
            targetAddress = Storage.gpsAddress;
         }
      }
      this.state = state;
   }

   public final void run() {
      connectLoop();
   }

   /**
    * Returns whether the target answered the inquiry, or false if the inquiry could not start; any
    * exception leaves the flag as it was.
    */
   private boolean discoverDevice() {
      try {
         deviceFound = false;

         BluetoothScanner scanner;
         synchronized (this) {
            // Starting the inquiry and waiting inside one synchronized block means a notifyWaiters
            // call cannot slip in before wait begins.
            if (!(scanner = new BluetoothScanner(this)).startInquiry()) return false;
            try {
               wait();
            } catch (Throwable e) {
            }

            if (deviceFound) {
               // After a match, waits up to another 500 ms: attachTimer notifies when it is handed
               // this timer.
               retryTimer = TimerJob.scheduleOnce(this, 500);
               try {
                  wait();
               } catch (Throwable e) {
               }
               retryTimer.cancel();
            }
         }
      } catch (Throwable e) {
      }
      return deviceFound;
   }
   /**
    * Accepts only a reply whose address equals targetAddress; deviceAddress must not be null.
    */
   public final boolean onReply(String deviceAddress) {
      if (!deviceAddress.equals(targetAddress)) return false;

      deviceFound = true;
      return true;
   }
   public final void notifyWaiters() {
      synchronized (this) {
         notifyAll();       
      }
   }

   protected final StreamConnection openConnection() throws Exception {
      if (address == null || address.length() == 0) return null;

      boolean radioOn = TrackingController.getBridge().ensureRadioOn();
      int rc;
      if ((rc = TrackingController.getBridge().makeDiscoverable()) != 0) {
         // Failure of makeDiscoverable maps to a state code: 10011 gives 8, otherwise 3 if the
         // radio was on and 4 if it was not.
         state.state = rc == 10011 ? 8 : radioOn ? 3 : 4;
         return null;
      }
      if (DeviceInfo.deviceModel == 121 && !notifyOnExit && !firstAttempt) {
         // discover the device before connecting
         if (!discoverDevice()) return null;
      }
      firstAttempt = false;
      // These devices reach the link through a local socket; sendInitCommands then sends the
      // Bluetooth address over it first.
      if (DeviceInfo.isMidRangeOrWindows) {
         return (StreamConnection) Connector.open("socket://127.0.0.1:8101", 3, true);
      } else {
         try {
            return (StreamConnection) Connector.open(address, 3, true);
         } catch (Throwable e) {
            if (e instanceof SecurityException) state.state = 8;
            else state.state = radioOn ? 5 : 4;

            state.name = e.getMessage();
         }
      }
      return null;
   }

   protected final void sendInitCommands() {
      if (DeviceInfo.isMidRangeOrWindows) write(address + "\n");
      super.sendInitCommands();
   }

   public final void attachTimer(Timer t) {
      super.attachTimer(t);
      // Firing of the inquiry's retry timer releases the wait in discoverDevice.
      if (t == retryTimer) notifyWaiters();
   }
   
}
