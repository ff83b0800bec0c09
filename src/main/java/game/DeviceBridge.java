/*
 * Talks to a local helper service over two socket links. The text link checks the helper's version
 * and reads or sets Bluetooth and light intensity. The binary link sends a position with a GPS
 * time and reads back a corrected position. A single instance, made by init, also runs a chain of
 * startup dialogs tracked in stage; the chain offers the helper's installer when the text link
 * cannot be opened, and when it ends it sets exitPending and advances the midlet state. Socket
 * work on either link runs under one lock, and after a failure each link waits out a cooldown
 * before it is tried again.
 */
package game;

import com.nokia.mid.ui.DeviceControl;

import game.IO.ServerRequest;
import game.UI.Dialog;
import game.UI.DialogListener;
import game.UI.InputScreen;
import math.PlanetPosition;

public final class DeviceBridge implements DialogListener {
   /**
    * Set once the startup dialogs are finished; until then every link query returns its failure
    * value without touching a socket.
    */
   public static boolean exitPending;
   /**
    * Result of the last text-link attempt: 1 connected, 0 reset or security refusal, -1 other
    * error, -2 version reply missing or different.
    */
   public static int linkState;
   /**
    * Which prompt is open, 1 to 4 in the order of the show methods below, 0 before any.
    */
   private int stage = 0;
   /**
    * Time the text link was last closed, 0 when no cooldown is pending; it blocks reconnects for
    * 60 seconds.
    */
   private int mainFailTime = 0;
   /**
    * Time the binary link was last closed, 0 when no cooldown is pending; it blocks reconnects for
    * 10 seconds.
    */
   private int auxFailTime = 0;
   /**
    * Start time of the running light-intensity send, set back to 0 when that send finishes.
    */
   private int lastLightTime = 0;
   private int lightLevel = 0;
   /**
    * Serialises socket use on both links between the caller's thread and the background threads
    * started here.
    */
   private Object lock = new Object();
   private ServerRequest mainConn;
   private ServerRequest auxConn;
   private static DeviceBridge instance;
   private static InputScreen logger;

   private void showPromptOne() {
      this.stage = 1;
      Dialog.create(Resources.getString(582), Resources.getString(581), 1057, this);
   }

   private void showPromptTwo() {
      this.stage = 2;
      Dialog.create(Resources.getString(353), Resources.getString(581), 1061, this);
   }

   private void showDownloadPrompt() {
      this.stage = 3;
      Dialog.create(Resources.getString(583), Resources.getString(581), 53, this).show();
      // The installer page opens from a separate thread after the dialog is shown, so the calling
      // thread is not held by the two-second wait or the platform request.
      Threads.newThread(new Runnable() {
         public final void run() {
            DeviceBridge.openDownloadPage();
         }
      }).start();
   }

   private void showRetryPrompt() {
      this.stage = 4;
      Dialog.create(Resources.getString(611), Resources.getString(581), 1054, this);
   }

   private boolean canRetryMainLink() {
      if (!exitPending) {
         return false;
      } else if (this.mainFailTime != 0 && GameUtils.currentTimeMillisInt() - this.mainFailTime < 60000) {
         return false;
      } else {
         this.mainFailTime = 0;
         return true;
      }
   }

   private boolean canRetryAuxLink() {
      if (!exitPending) {
         return false;
      } else if (this.auxFailTime != 0 && GameUtils.currentTimeMillisInt() - this.auxFailTime < 10000) {
         return false;
      } else {
         this.auxFailTime = 0;
         return true;
      }
   }

   private void closeMainLink() {
      if (this.mainConn != null) {
         this.mainConn.close();
      }

      this.mainConn = null;
      // Stamping the close time starts the cooldown that canRetryMainLink checks.
      this.mainFailTime = GameUtils.currentTimeMillisInt();
   }

   private void closeAuxLink() {
      if (this.auxConn != null) {
         this.auxConn.close();
      }

      this.auxConn = null;
      this.auxFailTime = GameUtils.currentTimeMillisInt();
   }

   private boolean connectMainLink() {
      try {
         if (this.mainConn == null) {
            // A freshly opened link must answer the version query with getVersion's string before
            // use; a link already open skips this check.
            this.mainConn = ServerRequest.open("socket://127.0.0.1:8100");
            String reply = this.sendQuery("version");
            String expected = getVersion();
            if (reply == null || !reply.equals(expected)) {
               this.closeMainLink();
               linkState = -2;
               return false;
            }
         }

         linkState = 1;
         return true;
      } catch (Throwable error) {
         this.closeMainLink();
         // A security refusal leaves linkState at 0, which probeLink does not count as
         // unreachable.
         linkState = error instanceof SecurityException ? 0 : -1;
         return false;
      }
   }

   private boolean connectAuxLink() {
      if (this.auxConn == null) {
         try {
            this.auxConn = ServerRequest.open("socket://127.0.0.1:8104");
         } catch (Throwable error) {
            this.closeAuxLink();
            return false;
         }
      }

      return true;
   }

   public static int getBluetoothStatus() {
      // Gives the helper's reply as an int, or -1 before launch, during cooldown, when unconnected
      // or when the reply is missing or not a number.
      return instance == null ? -1 : instance.readBluetoothStatus();
   }

   private int readBluetoothStatus() {
      if (!this.canRetryMainLink()) {
         return -1;
      } else {
         synchronized(this.lock) {
            return !this.connectMainLink() ? -1 : GameUtils.parseIntOr(this.sendQuery("bluetooth"), -1);
         }
      }
   }

   private String sendQuery(String key) {
      // One line per message: "key?" is sent and "key=value" is expected back within 2000 ms, so
      // for bluetooth a reply "bluetooth=1" yields "1". A reply for another key gives null but
      // keeps the link open; a failed write or read closes it.
      if (!this.mainConn.writeString(key + "?\n")) {
         this.closeMainLink();
         return null;
      } else {
         String line;
         if ((line = this.mainConn.readStringFrom(2000)) == null) {
            this.closeMainLink();
            return null;
         } else {
            return line.startsWith(key + "=") ? line.substring(key.length() + 1) : null;
         }
      }
   }

   public static String getVersion() {
      return PlatformInfo.isWinCE ? "202" : "202";
   }

   public static void openDownloadPage() {
      try {
         GameUtils.sleep(2000);
         // Chooses the installer file from the platform flags and hands the page to the platform;
         // any error is dropped.
         String fileName = PlatformInfo.isWinCE ? "RouteHelperSysWM_ME_202.cab" : PlatformInfo.isSeries18x ? "RouteHelperSys_3rd_202.sis" : "RouteHelperSys_2nd_202.sis";
         CMidlet.instance.platformRequest("http://www.downloads.example/mobile/" + fileName);
      } catch (Throwable error) {
      }
   }

   public static void init() {
      instance = new DeviceBridge();
   }

   public static void launch() {
      if (PlatformInfo.hasGpsSupport || PlatformInfo.isWinCE) {
         // The dialogs appear only on platforms flagged for GPS support or Windows CE, and only
         // when the helper could not be reached; otherwise startup goes straight on.
         if (instance.probeLink()) {
            instance.showPromptOne();
            return;
         }
      }

      exitPending = true;
      CMidlet.advanceState();
   }

   /**
    * Command 22 opens prompt two (flagged models below stage 2) or the download prompt. Command 4
    * after prompt two opens the download prompt, and after the download prompt opens the retry
    * prompt while the helper is still unreachable. Command 24 returns to prompt one. Every other
    * handled case ends the chain; unknown commands change nothing.
    */
   public final void onResult(Dialog dialog, int command) {
      switch(command) {
      case 4:
         if (this.stage == 2) {
            this.showDownloadPrompt();
            return;
         }

         if (this.stage == 3 && this.probeLink()) {
            this.showRetryPrompt();
            return;
         }
         break;
      case 21:
      case 23:
         break;
      case 22:
         if (PlatformInfo.hasLightsAlt && this.stage < 2) {
            this.showPromptTwo();
            return;
         }

         this.showDownloadPrompt();
         return;
      case 24:
         this.showPromptOne();
      default:
         return;
      }

      exitPending = true;
      CMidlet.advanceState();
   }

   // true when the helper service could not be reached
   private boolean probeLink() {
      synchronized(this.lock) {
         linkState = 0;
         instance.connectMainLink();
         // Clearing the stamp that a failed attempt leaves lets the next query reconnect at once
         // instead of waiting out the 60 seconds.
         this.mainFailTime = 0;
      }

      return linkState < 0;
   }

   public static boolean setBluetooth(boolean enabled) {
      return instance == null ? false : instance.sendBluetooth(enabled);
   }

   private boolean sendBluetooth(boolean enabled) {
      if (!this.canRetryMainLink()) {
         return false;
      } else {
         synchronized(this.lock) {
            if (!this.connectMainLink()) {
               return false;
            } else {
               // Only the write is checked; no reply is read for a set command.
               return !this.sendPair("bluetooth", enabled ? "1" : "0") ? false : true;
            }
         }
      }
   }

   public static boolean setLights(int level) {
      // Needs init to have run, since instance is used without a null check.
      return instance.sendLightLevel(level);
   }

   private boolean sendLightLevel(int level) {
      // On the model flagged isN70 the device backlight is switched on directly when the level
      // rises from zero.
      if (level > 0 && this.lightLevel == 0 && PlatformInfo.isN70) {
         DeviceControl.setLights(0, level);
      }

      // Stored even when the send below is skipped, so a running send writes whatever level is
      // current when it builds its message.
      this.lightLevel = level;
      if (!this.canRetryMainLink()) {
         return false;
      } else if (this.lastLightTime != 0 && GameUtils.currentTimeMillisInt() - this.lastLightTime < 10000) {
         return false;
      } else {
         this.lastLightTime = GameUtils.currentTimeMillisInt();
         Threads.newThread(new Runnable() {
            public final void run() {
               synchronized(DeviceBridge.this.lock) {
                  if (DeviceBridge.this.connectMainLink()) {
                     DeviceBridge.this.sendPair("intens", "" + DeviceBridge.this.lightLevel);
                  }
               }

               // Clearing the start time once the send is done lets the next call start a new send
               // at once.
               DeviceBridge.this.lastLightTime = 0;
            }
         }).start();
         return true;
      }
   }

   private boolean sendPair(String key, String value) {
      if (!this.mainConn.writeString(key + "=" + value + "\n")) {
         this.closeMainLink();
         return false;
      } else {
         return true;
      }
   }

   public static void startLog() {
      // An existing log screen is shown again without a second test; runLocationTest clears logger
      // when done, so the next call runs a new test.
      if (logger != null) {
         UiFacade.show(logger);
      } else {
         logger = new InputScreen();
         UiFacade.show(logger);
         Threads.newThread(new Runnable() {
            public final void run() {
               DeviceBridge.runLocationTest();
            }
         }).start();
      }
   }

   public static void runLocationTest() {
      // Runs one fetchLocation round trip on a fixed position and time, logging the position
      // before and after, since a successful call overwrites it in place.
      PlanetPosition position = new PlanetPosition();
      DateStamp stamp = new DateStamp();
      logger.log("Start");
      position.set(12147587, 3123806);
      stamp.year = 2006;
      stamp.month = 6;
      stamp.day = 25;
      stamp.hour = 15;
      stamp.minute = 6;
      stamp.second = 0;
      logger.log("[0]: " + position.getLongitude() + "," + position.getLatitude());
      logger.log("  result: " + queryLocation(position, stamp.epochMillis()));
      logger.log("  coord:  " + position.getLongitude() + "," + position.getLatitude());
      logger = null;
   }

   public static boolean queryLocation(PlanetPosition result, long timeMillis) {
      return instance == null ? false : instance.fetchLocation(result, timeMillis);
   }

   /**
    * Sends 24 bytes as six ints (a fixed header, scaled longitude, scaled latitude, a fixed field,
    * GPS week and millisecond of week) and waits up to 2000 ms for 16 bytes: header, status and a
    * position. Only a matching header with status 0 writes the converted position into result; in
    * every other case result is left unchanged and false is returned.
    */
   private boolean fetchLocation(PlanetPosition result, long timeMillis) {
      DateStamp gpsTime = new DateStamp();
      byte[] buffer = new byte[32];
      if (!this.canRetryAuxLink()) {
         return false;
      } else {
         synchronized(this.lock) {
            if (logger != null) {
               logger.log("-- connect");
            }

            if (!this.connectAuxLink()) {
               return false;
            } else {
               if (logger != null) {
                  logger.log("-- connected");
               }

               // positions in 1/100000 degree are sent as 1/1024 arc-seconds
               long scale = 3686400L;
               long longitude = (long)result.getLongitude();
               long latitude = (long)result.getLatitude();
               // Rounded to nearest by adding half the divisor: one degree, 100000, becomes
               // 3686400.
               long scaledLon = (3686400L * longitude + 50000L) / 100000L;
               long scaledLat = (scale * latitude + 50000L) / 100000L;
               gpsTime.setGpsTime(timeMillis);
               ServerRequest.writeInt(buffer, 0, 1437237256);
               ServerRequest.writeInt(buffer, 4, (int)scaledLon);
               ServerRequest.writeInt(buffer, 8, (int)scaledLat);
               ServerRequest.writeInt(buffer, 12, 110);
               ServerRequest.writeInt(buffer, 16, gpsTime.week);
               ServerRequest.writeInt(buffer, 20, gpsTime.msInWeek);
               // A failed write or a short reply closes the link and starts its 10-second
               // cooldown, while a wrong header or non-zero status leaves the link open.
               if (!this.auxConn.writeBytes(buffer, 0, 24)) {
                  this.closeAuxLink();
                  return false;
               } else if (this.auxConn.readWithTimeout(2000, false, buffer, 16) != 16) {
                  this.closeAuxLink();
                  return false;
               } else {
                  int magic = ServerRequest.readInt(buffer, 0);
                  int status = ServerRequest.readInt(buffer, 4);
                  long replyLon = (long)ServerRequest.readInt(buffer, 8);
                  long replyLat = (long)ServerRequest.readInt(buffer, 12);
                  if (magic == 142649941 && status == 0) {
                     // Reverse scaling with the same rounding, so 3686400 comes back as 100000.
                     result.set((int)((100000L * replyLon + scale / 2L) / scale), (int)((100000L * replyLat + scale / 2L) / scale));
                     return true;
                  } else {
                     return false;
                  }
               }
            }
         }
      }
   }
}
