/*
 * Runs a GPS connection on its own thread. connectLoop opens a stream through openConnection,
 * sends receiver setup commands, and then reads NMEA lines one at a time. Each line's checksum is
 * validated and the supported sentence types are parsed into the shared GpsFix2 state, which is
 * locked while it is updated. A repeating one-second watchdog timer enforces read and write
 * deadlines by aborting and closing the streams. When the link drops or data stays invalid, the
 * loop sets a state code, closes, and waits a growing delay before reconnecting, unless the
 * session is one-off or offline. A stop signal ends the loop; finish then notifies waiters on it
 * and, for one-off sessions, the tracking controller.
 */
package app.GPS;

import app.AppUtil;
import app.DateTime;
import app.DeviceInfo;
import app.KeyBuilder;
import app.Storage;
import app.ScreenRouter;
import app.TimerCallback;
import app.TimerJob;
import app.UI.BacklightController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class GpsSession extends Thread implements TimerCallback {

   /**
    * Shared fix that parsing writes into; it also carries the session's state code.
    */
   protected GpsFix2 state;
   protected String url;

   /**
    * Set to 2 by the Bluetooth session and to 7 by the URL constructor; connectLoop treats 2
    * specially on mid-range or Windows devices.
    */
   protected int mode;
   /**
    * One-off session: stop after the first valid sentence or failed attempt and report to the
    * controller in finish.
    */
   protected boolean notifyOnExit;
   protected boolean opened;
   protected boolean succeeded;
   protected boolean started;
   protected boolean pending;
   protected boolean running;   
   private boolean aborted;
   protected boolean offline;
   protected int retryCount;
   protected boolean retrying;
   protected StreamConnection connection;
   protected InputStream input;
   protected OutputStream output;
   private Timer watchdog;
   /**
    * Length of the line currently in buffer, set by readSentence.
    */
   private int length;
   /**
    * Millisecond deadline for the current read or write, or 0 for none; the watchdog aborts the
    * session once it passes.
    */
   private int deadline;
   protected boolean reconnectRequested;
   protected int reconnectDelay;
   private KeyBuilder parser;
   /**
    * Bits for sentences seen since connecting: 1 GGA, 2 GSA, 4 complete GSV set, 8 RMC, 16 VTG.
    */
   protected int flags;
   protected boolean wakeFlag;
   /**
    * Assembly area for a GSV sequence; it is copied into the state only when the last message
    * completes it.
    */
   protected SatelliteInfo[] satellites = new SatelliteInfo[12];
   protected int lastSignalTime;
   protected boolean noSatellites;
   protected boolean reported;

   private static final char[] gsvSentence = {'G', 'P', 'G', 'S', 'V'};
   private static final char[] gllSentence = {'G', 'P', 'G', 'L', 'L'};
   private static final char[] vtgSentence = {'G', 'P', 'V', 'T', 'G'};
   private static final char[] rmcSentence = {'G', 'P', 'R', 'M', 'C'};
   private static final char[] ggaSentence = {'G', 'P', 'G', 'G', 'A'};
   private static final char[] gsaSentence = {'G', 'P', 'G', 'S', 'A'};
   /**
    * Non-null means stop: the loops check it and finish notifies on it.
    */
   protected Object stopSignal = null;

   /**
    * One NMEA line without its line feed or control characters, at most 256 characters.
    */
   private char[] buffer = new char[256];
   // number of the last GSV message received in sequence
   protected int sentenceIndex = 0;

   public GpsSession() {
      parser = new KeyBuilder();
   }

   public GpsSession(String urlIn, GpsFix2 fix) {
      url = urlIn;
      parser = new KeyBuilder();
      mode = 7;
      state = fix;
   }

   /**
    * Receives every firing timer; only the watchdog is handled here, and subclasses handle their
    * own timers.
    */
   public void attachTimer(Timer t) {
      if (t == watchdog) checkTimeout();
   }

   /**
    * Once a deadline is overdue, a retrying session that may retry gets 3 more seconds. Otherwise
    * the session aborts and the streams are closed, which fails the pending read or write so the
    * connect loop reconnects.
    */
   private void checkTimeout() {
      if (deadline != 0 && deadline - AppUtil.currentTimeMillisInt() < 0) {
         deadline = 0;
         if (retrying && canRetry()) {
            deadline = AppUtil.currentTimeMillisInt() + 3000;
            return;
         }
         aborted = true;
         if (DeviceInfo.isMidScreen) {
            state.state = 12;
         }
         closeStreams();
      }
   }

   public final boolean isRunning() {
      return running;
   }

   public final void setStopSignal(Object signal) {
      stopSignal = signal;
   }

   /**
    * Base sessions never retry; subclasses may override this.
    */
   protected boolean canRetry() {
      return false;
   }

   
   protected StreamConnection openConnection() throws Exception {
      if (url == null) return null;
      else return (StreamConnection) Connector.open(url, 3, true);
   }

   protected final void closeStreams() {
      // Both the watchdog and the session thread close streams, and the lock keeps them from doing
      // it at the same time.
      synchronized (lock) {
         if (input != null) {
            try {
               input.close();
            } catch (Throwable e) {
            }
         }
         if (output != null) {
            try {
               output.close();
            } catch (Throwable e) {
            }
         }
         if (connection != null) {
            try {
               connection.close();
            } catch (Throwable e) {
            }
         }
         connection = null;
         output = null;
         input = null;
      }
   }

   public final void finish() {
      // The state code is reset to 0, but the controller still receives the code it had before.
      int status = state.state;
      state.state = 0;
      running = false;
      if (stopSignal != null) {
         synchronized (stopSignal) {
            stopSignal.notifyAll();
         }
      }
      if (notifyOnExit) {
         TrackingController.getInstance().onTaskFinished(this, succeeded, started, status);
      }
   }

   protected final boolean parseSentence() {
      int expected;

      // A line needs at least $, a five-letter tag and *hh; shorter lines or a checksum mismatch
      // return false and count as invalid data.
      if (length < 6) return false;

      if (buffer[0] != '$') return false;
      if (buffer[length - 3] != '*') {
         return false;
      }

      // Example: for a line ending *4A the expected value is 4*16+10 = 74, compared with the XOR
      // of every character between $ and *.
      expected = AppUtil.hexDigitValue(buffer[length - 2]) * 16 + AppUtil.hexDigitValue(buffer[length - 1]);

      int cs = 0;
      for (int i = 1; i < length - 3; ++i) {
         cs ^= buffer[i];
      }

      if (expected != cs) {
         return false;
      }

      // Fields start after the comma at index 7; the length leaves out that prefix and the three
      // checksum characters. Valid lines of other types still return true.
      if (buffer[6] == ',') {
         parser.setSource(buffer, 7, length - 10);
         if (matchesSentence(rmcSentence)) {
            return parseRmc();
         } else if (matchesSentence(ggaSentence)) {
            return parseGga();
         } else if (matchesSentence(gsaSentence)) {
            return parseGsa();
         } else if (matchesSentence(vtgSentence)) {
            return parseVtg();
         } else if (matchesSentence(gsvSentence)) {
            return parseGsv();
         } else if (matchesSentence(gllSentence)) {
            return parseGll();
         }
      }

      return true;
   }

   private static boolean parseGll() {
      return true;
   }

   private boolean parseGga() {
      // Skips time, latitude, its hemisphere, longitude, its hemisphere and fix quality to reach
      // the satellite count, then skips HDOP to reach altitude.
      parser.skipTokens(6);
      state.satellitesUsed = parser.parseInt();
      parser.skipTokens(1);

      state.altitude = parser.parseIntOr(1000);

      flags |= 1;
      return true;
   }

   private boolean parseGsa() {
      // Skips the selection mode, then reads fix type, twelve satellite ids and the three DOP
      // values in order.
      parser.skipTokens(1);
      state.fixType = parser.parseInt();

      for (int i = 0; i < 12; ++i) state.satelliteIds[i] = parser.parseInt();

      state.pdop = parser.parseIntOr(1000);

      state.hdop = parser.parseIntOr(1000);

      state.vdop = parser.parseIntOr(1000);

      flags |= 2;
      return true;
   }

   private boolean parseGsv() {
      int messageCount = parser.parseInt();
      int messageNumber = parser.parseInt();
      int satelliteCount;
      // A satellite count above the buffer size grows the buffer and drops this message, so
      // assembly restarts with the next first message.
      if ((satelliteCount = parser.parseInt()) > satellites.length) {
         satellites = new SatelliteInfo[satelliteCount];
         sentenceIndex = 0;
         return true;
      }

      // messages must arrive in order, otherwise the sequence starts over
      if (messageNumber == 1) {
         sentenceIndex = 1;
      } else {
         if (sentenceIndex + 1 != messageNumber) {
            sentenceIndex = 0;
            return true;
         }
         sentenceIndex = sentenceIndex + 1;
      }

      // Invalid counts or message numbers abandon the sequence.
      if (satelliteCount < 0 || messageNumber < 1 || messageNumber > messageCount) {
         sentenceIndex = 0;
         return true;
      }

      // Example: 3 messages and 10 satellites give 4 entries for messages 1 and 2 and 10 - 4*2 = 2
      // for message 3, stored from index 8.
      int count = messageNumber < messageCount ? 4 : satelliteCount - 4 * (messageCount - 1);
      int index = 4 * (messageNumber - 1);
      // Rejects a negative count or one that would write past the end of the buffer.
      if (count < 0 || index > satellites.length - count) {
         sentenceIndex = 0;
         return true;
      }
      for (int i = 0; i < count; ++i) {
         if (satellites[index] == null) {
            satellites[index] = new SatelliteInfo();
         }
         satellites[index].prn = parser.parseInt();
         satellites[index].elevation = parser.parseIntOr(100);
         satellites[index].azimuth = parser.parseIntOr(100);
         satellites[index].snr = parser.parseInt();
         index++;
      }

      // Publishes only when every slot up to the satellite count holds an entry, summing their SNR
      // values into signalStrength.
      if (messageCount == messageNumber) {
         for (int i = 0; i < satelliteCount; ++i) {
            if (satellites[i] == null) {
               sentenceIndex = 0;
               return true;
            }
         }
         state.signalStrength = 0;
         if (satelliteCount > state.signals.length) {
            state.signals = new SatelliteInfo[satelliteCount];
         }
         for (int i = 0; i < satelliteCount; ++i) {
            if (state.signals[i] == null) {
               state.signals[i] = new SatelliteInfo();
            }
            state.signals[i].prn = satellites[i].prn;
            state.signals[i].elevation = satellites[i].elevation;
            state.signals[i].azimuth = satellites[i].azimuth;
            state.signals[i].snr = satellites[i].snr;
            state.signalStrength += satellites[i].snr;
         }
         state.satellitesInView = satelliteCount;
         flags |= 4;
         return true;
      }
      return true;
   }

   private boolean parseRmc() {
      //248756.000,V,-1,N,-1,E,0.00,0.00,011006,,,N*44

      int time = parser.parseIntOr(1000);  //hhmmss.ss

      // Status A marks a valid position; the coordinates are still parsed for void fixes.
      state.hasPosition = (parser.firstChar() == 'A');

      state.position.setLatitudeDm(parser.parseIntOr(10000), parser.firstChar());
      state.position.setLongitudeDm(parser.parseIntOr(10000), parser.firstChar());

      int knots = parser.parseIntOr(1000);
      // Once VTG speed has been seen it takes precedence; otherwise the knots value is scaled by
      // 1852/1000, so 1000 becomes 1852.
      if ((flags & 16) == 0) {
         //speed
         state.speed = knots * 1852 / 1000;
      }

      state.rawCourse = parser.parseIntOr(100);

      int dt = parser.parseInt();  //date

      state.setDateTime(time, dt);
      state.lastUpdateTime = AppUtil.currentTimeMillisInt();
      state.updated = true;
      flags |= 8;
      return true;
   }

   private boolean parseVtg() {
      // Skips the two course fields, the knots field and their unit letters to reach the km/h
      // speed.
      parser.skipTokens(6);

      state.speed = parser.parseIntOr(1000);

      flags |= 16;
      return true;
   }

   protected final boolean readSentence() {
      // Retrying sessions allow 3 s per line and others 10 s; the watchdog enforces the deadline.
      int timeout = retrying ? 3000 : 10000;
      
      deadline = AppUtil.currentTimeMillisInt() + timeout;

      int ch, available = 0, loop = 0, pos = 0;

      try {
         while (stopSignal == null && !aborted) {
            // Outside these device classes, available() is polled. A backlog over 2048 bytes is
            // discarded, and an empty stream is re-polled every 100 ms up to 20 times before
            // falling through to a blocking read.
            if (!DeviceInfo.isLowResDevice && !DeviceInfo.isMidScreen) {
               if (available == 0) {
                  available = input.available();
                  if (available > 2048) {
                     input.skip(available);
                     AppUtil.sleep(100);
                     continue;
                  } else if (available == 0) {
                     if (aborted) return false;
                     if (loop++ < 20) {
                        AppUtil.sleep(100);
                        continue;
                     }
                  }
               }
               --available;
               loop = 0;
            }

            if ((ch = input.read()) == -1) {
               deadline = 0;
               return false;
            } else if (ch == 10 || pos >= 256) {
               length = pos;
               deadline = 0;
               return true;
            } else if (ch >= 32 && ch < 128) {
               buffer[pos++] = (char)ch;
            }
         }
      } catch (Throwable e) {
      }

      deadline = 0;
      return false;
   }

   protected final boolean sendChecksummed(String message) {
      int checksum = 0;

      // Calculate checksum
      int i, length = message.length();
      for (i = 0; i < length; i++) {
         checksum ^= (int)message.charAt(i);
      }

      // The XOR is written as upper-case hex, padded to two digits when it is below 16.
      String checksumHex = Integer.toString(checksum, 16).toUpperCase();
      if (checksum < 16) {
         checksumHex = "0" + checksumHex;
      }

      return write("$" + message + "*" + checksumHex + "\r\n");
   }

   protected final boolean write(String data) {
      // Writes are skipped while aborted or retrying; the 10-second deadline lets the watchdog
      // abort a stalled write.
      if (aborted) return false;
      if (retrying) return false;

      deadline = AppUtil.currentTimeMillisInt() + 10000;
      boolean ok;
      try {
         output.write(data.getBytes());
         output.flush();
         ok = true;
      } catch (IOException e) {
         ok = false;
      }

      deadline = 0;
      return ok;
   }

   protected final void connectLoop() {
      boolean invalidData = false;

      state.estimated = false;
      state.differential = false;
      state.courseAvailable = true;
      state.speedAvailable = true;
      state.altitudeAvailable = true;
      state.name = null;
      state.state = 10;
      retryCount = 0;

      // For Bluetooth sessions on these devices, state 1 waits until lines are being read, and a
      // session that never reaches state 1 or 2 ends with state 5.
      boolean limited = DeviceInfo.isMidRangeOrWindows && mode == 2;
      if (watchdog == null) {
         // One watchdog serves every reconnect attempt and is cancelled only when the loop exits.
         watchdog = TimerJob.scheduleRepeating(this, 1000, 1000);
      }

      while (stopSignal == null) {
         if (!opened) {
            // The UI stays locked around the open attempt and is unlocked afterwards, including on
            // failure.
            ScreenRouter.lockUi();
            try {
               BacklightController.markGpsTime();

               connection = openConnection();

               if (connection != null) {
                  AppUtil.sleep(20);

                  input = connection.openInputStream();
                  output = connection.openOutputStream();

                  AppUtil.currentTimeMillisInt();

                  // Per-connection state is reset only after a stream has actually opened.
                  invalidData = false;
                  flags = 0;
                  reported = false;
                  noSatellites = false;
                  lastSignalTime = 0;
                  aborted = false;
                  deadline = 0;
                  reconnectRequested = false;

                  opened = true;
               }
            } catch (Throwable e) {
               if (e instanceof SecurityException) state.state = 8;
               else {
                  state.state = 5;
               }
               state.name = e.getMessage();
            }
            ScreenRouter.unlockUi();
         }

         if (opened) {
            if (state.state != 12) {
               if (!limited) {
                  state.state = 1;
               }
            }
            started = true;
            retryCount = 0;
            // Reading runs at priority 7 and drops back to normal priority when the link ends.
            setPriority(6 + 1);
            sendInitCommands();
            int invalidSince = 0;
            // process sentences until stopped, interrupted or the link fails
            while (stopSignal == null && !reconnectRequested && !offline && readSentence()) {
               boolean invalid;
               synchronized (state) {
                  if (!parseSentence()) {
                     invalid = true;
                  } else {
                     invalid = false;
                     invalidData = false;
                     state.state = 2;
                  }
               }

               if (limited && state.state != 2) {
                  state.state = 1;
               }
               // Invalid lines are tolerated for 10 s, or 3 s while retrying, measured from the
               // first invalid line of a run; a valid line ends the run.
               if (invalid) {
                  if (!invalidData) {
                     invalidSince = AppUtil.currentTimeMillisInt();
                     invalidData = true;
                  } else if (retrying) {
                     if (AppUtil.currentTimeMillisInt() - invalidSince >= 3000) {
                        invalidData = true;
                        if (!canRetry()) break;
                        else {
                           invalidData = false;
                        }
                     }
                  } else {
                     if (AppUtil.currentTimeMillisInt() - invalidSince >= 10000) {
                        // break current session and start a new one
                        break;
                     }
                  }
               } else {
                  // One-off and offline sessions stop at the first valid sentence and count as
                  // succeeded.
                  if (notifyOnExit || offline) {
                     succeeded = true;
                     break;
                  } else {
                     invalidData = false;
                     // A valid line ends retry mode and resends setup, since writes were
                     // suppressed while retrying.
                     if (retrying) {
                        retrying = false;
                        sendInitCommands();
                     }
                  }
               }
               // With GSA, GGA and a full GSV set all seen, zero signal and zero used satellites
               // for over 30 s marks no satellites; a later signal clears it and may allow a new
               // report.
               if ((flags & 2) == 2) {
                  if ((flags & 5) == 5) {
                     if ((state.signalStrength + state.satellitesUsed) == 0 && (lastSignalTime == 0 || AppUtil.currentTimeMillisInt() - lastSignalTime > 30000)) {
                        noSatellites = true;
                     }
                     if (state.signalStrength > 0) {
                        if (noSatellites) {
                           noSatellites = false;
                           if (state.satellitesUsed == 0) {
                              reported = false;
                           }
                        }
                        lastSignalTime = AppUtil.currentTimeMillisInt();
                     }
                  }
                  // On the first GSA data, a fix type of 1 or lower seeds the receiver with the
                  // last stored fix when that setting is on.
                  if (!reported) {
                     reported = true;
                     if (state.fixType <= 1 && Storage.initGpsWithLastFix) {
                        sendTimeSetting(1);
                     }
                  }
               }
               // A reset requested through Storage is sent once and then cleared.
               if (Storage.pendingGpsReset != 0) {
                  sendTimeSetting(Storage.pendingGpsReset);
                  Storage.pendingGpsReset = 0;
               }
            }

            setPriority(Thread.NORM_PRIORITY);
            
            // Final codes: 12 for a requested reconnect, otherwise 5 for a limited session without
            // data, 6 after a watchdog abort, 7 after invalid data, or 11.
            if (reconnectRequested) {
               state.state = 12;
            }
            if (state.state != 12) {
               if (limited && state.state != 2 && state.state != 1) {
                  state.state = 5;
               } else if (aborted) {
                  state.state = 6;
               } else if (invalidData) {
                  state.state = 7;
               } else {
                  state.state = 11;
               }
            }
         } else if (state.state == 12) {
            state.state = 11;
         }

         closeStreams();

         opened = false;

         BacklightController.markGpsTime();

         if (notifyOnExit || offline) break;

         ++retryCount;
         // Example: attempts 1 to 9 wait 1 s, 10 to 199 wait 4 s, and later ones 20 s; a requested
         // reconnect uses its own delay.
         int delay = retryCount < 10 ? 1000 : retryCount < 200 ? 4000 : 20000;

         if (reconnectRequested) {
            delay = reconnectDelay;
         }

         int reconnectAt = AppUtil.currentTimeMillisInt() + delay;

         // wake cuts the delay short, but a set pending flag holds the loop past the delay until
         // it is cleared; a stop signal exits at once.
         while (((reconnectAt - AppUtil.currentTimeMillisInt()) > 0 && !wakeFlag) || pending) {
            if (stopSignal != null) break;
            AppUtil.sleep(10 * 10);
         }

         wakeFlag = false;

      }
      if (watchdog != null) {
         watchdog.cancel();
      }
      finish();
   }

   /**
    * Compares the five tag characters after $ with the given sentence name.
    */
   public final boolean matchesSentence(char[] sentence) {
      for (int i = 0; i < 5; ++i) {
         if (buffer[1 + i] != sentence[i]) {
            return false;
         }
      }

      return true;
   }

   /**
    * The read loop stops at the next line; the loop then reports state 12 and waits the given
    * delay before reopening.
    */
   public final void requestReconnect(int delay) {
      reconnectRequested = true;
      this.reconnectDelay = delay;
   }

   public void start() {
      running = true;
      super.start();
   }
   
   protected void sendInitCommands() {
      // One-off sessions skip receiver setup.
      if (notifyOnExit) return;
      // configure the SiRF NMEA output
      sendChecksummed("PSRF103,00,00,01,01");
      sendChecksummed("PSRF103,01,00,00,01");
      sendChecksummed("PSRF103,02,00,01,01");
      sendChecksummed("PSRF103,03,00,05,01");
      sendChecksummed("PSRF103,04,00,01,01");
      sendChecksummed("PSRF103,05,00,01,01");
   }


   
   protected Object lock = new Object();

   /**
    * Sends the last stored fix with the GPS week and second of week from the clock corrected by
    * Storage.clockOffset. A force of 0 is sent as 1, and nothing is sent without a stored fix.
    */
   protected final void sendTimeSetting(int force) {
      DateTime ct = new DateTime();

      if (!Storage.hasLastFix) return;
      if (force == 0) {
         force = 1;
      }

      long j = DateTime.nowMillis() - Storage.clockOffset;
      ct.setEpochMillis(j);
      int _wn = ct.weeks;
      int tm = ct.millisOfWeek / 1000;

      int _ph = Storage.lastFixX;
      String _l = AppUtil.formatFixed(_ph, 100000, 0, 5);
      _ph = Storage.lastFixY;
      String _h1 = AppUtil.formatFixed(_ph, 100000, 0, 5);

      // The lastFixY value is placed before lastFixX in the message.
      sendChecksummed("PSRF104," + _h1 + "," + _l + ",0,0," + tm + "," + _wn + ",12," + force + "");
   }

   /**
    * Ends a reconnect wait early and releases a pending hold.
    */
   public final void wake() {
      pending = false;
      wakeFlag = true;
   }

   public void run() {
      connectLoop();
   }

}
