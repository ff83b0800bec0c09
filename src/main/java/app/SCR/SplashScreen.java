package app.SCR;

import app.AppUtil;
import app.CMidlet;
import app.DeviceInfo;
import app.GuiResources;
import app.InputMethodManager;
import app.Storage;
import app.StringResources;
import app.TimerCallback;
import app.TimerJob;
import app.IO.HttpTransfer;
import app.IO.SmsListener;
import app.UI.BacklightController;
import app.UI.BitmapFont;
import app.UI.Dialog;
import app.UI.DialogListener;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Splash / initialization screen shown at startup: draws the splash image (or
// fallback title) and downloads strings, splash data, GUI resources and
// input-method data in the background, then checks for a news message before
// proceeding to the next startup step.
public final class SplashScreen extends Canvas implements TimerCallback, SmsListener, DialogListener {

   private boolean startPending = true;
   private boolean ready;
   private boolean finished;
   private boolean skipRequested;
   private byte[] imageData;
   private String message;
   private boolean dismissed;
   private boolean loading;
   private boolean guiPending;
   private boolean imePending;
   private boolean screenPending;
   private boolean stringsPending;
   public static boolean imageLoaded;
   private boolean shown;
   private Image splashImage;
   private HttpTransfer newsIdRequest;
   private HttpTransfer newsMsgRequest;
   private String newsText;
   private int newsState;
   private int bytesDone;
   private int bytesTotal;
   private int pendingCount;
   private int doneCount;
   private Image splashImageWide;
   private int splashSize;
   private int wideSize;
   private HttpTransfer splashRequest;
   private int progressDone;
   private boolean skipPaint;
   private int progressTotal;
   private String caption;
   private int startTime;
   private Timer timer;
   private boolean fullScreenSet;


   // Bring all resources up to date. Skipped entirely when Storage.useFakeData
   // is set. Otherwise waits for a running news-id request, counts the pending
   // downloads for the progress bar, synchronously downloads strings, the splash
   // screen, GUI resources and the input method (each unless a skip was
   // requested), and finally fetches the news message.
   public final void startDownloads() {
      StringBuffer urlBuilder = new StringBuffer();
      // This return also skips the news message fetch.
      if(Storage.useFakeData) {
         return;
      }
      waitForRequests();
      // All pending steps are counted before any download, so pendingCount stays fixed as the
      // progress divisor.
      if(this.loading) {
         if(this.screenPending) {
            ++this.pendingCount;
         }
         if(this.guiPending) {
            ++this.pendingCount;
         }
         if(this.imePending) {
            ++this.pendingCount;
         }
         if(this.stringsPending) {
            ++this.pendingCount;
         }
         // After '#', the remaining steps are skipped and doneCount is not raised for them.
         if(this.stringsPending && !this.skipRequested) {
            this.setCaption("Download strings");
            StringResources.getInstance().loadSynchronously(this);
            ++this.doneCount;
         }
         if(this.screenPending && !this.skipRequested) {
            this.setCaption("Download screen");
            urlBuilder.append("/n4adata/splash_");
            urlBuilder.append(getSplashVersion());
            urlBuilder.append("/splash_");
            urlBuilder.append(DeviceInfo.layoutWidth);
            urlBuilder.append("x");
            urlBuilder.append(DeviceInfo.layoutHeight);
            urlBuilder.append(".dat");
            // The request is started while holding the monitor, so onDone's notifyAll, which needs
            // the same monitor, cannot run before wait() releases it, and the wake-up cannot be
            // missed.
            synchronized(this) {
               this.splashRequest = new HttpTransfer(urlBuilder.toString(), null, false, this);
               this.splashRequest.markSlowNetwork();
               this.splashRequest.markCached();
               this.splashRequest.startRequest();

               try {
                  // This is a single wait with no loop, so any transfer completion's notifyAll
                  // wakes it.
                  this.wait();
               } catch (Throwable ignored) {
               }

               this.splashRequest = null;
            }

            ++this.doneCount;
         }

         if(this.guiPending && !this.skipRequested) {
            this.setCaption("Download GUI");
            GuiResources.getInstance().download(this);
            ++this.doneCount;
         }

         if(this.imePending && !this.skipRequested) {
            this.setCaption("Download IME");
            InputMethodManager.getInstance().setListener(this);
            ++this.doneCount;
         }

         // The flags are cleared even for skipped steps, so paint switches from the progress bar
         // back to the splash or title.
         this.loading = false;
         this.stringsPending = false;
         this.imePending = false;
         this.guiPending = false;
         this.screenPending = false;
         this.setCaption((String)null);
      }

      this.fetchMessage();
   }

   // Mark the screen dismissed; once it is ready, cancel the timer, repaint and
   // restart the startup sequence (only once).
   private void finish() {
      // This is set even before setup, so setupScreen sees it and uses the short delay.
      this.dismissed = true;
      if(this.ready && !this.finished) {
         // The guard makes CMidlet.restartStartup run at most once, even when a key, a tap and the
         // timer all arrive.
         this.finished = true;
         if(this.timer != null) {
            this.timer.cancel();
         }

         this.refresh();
         CMidlet.restartStartup();
      }

   }

   // Splash version stamp, read from the AppSplashVersion app property.
   private static String getSplashVersion() {
      return CMidlet.instance.getAppProperty("AppSplashVersion");
   }

   // Query the canvas dimensions and capabilities, mirror them into DeviceInfo,
   // initialize the app and request the backlight. Then schedule the dismiss
   // timer: short if the screen was already dismissed or auto zoom is on,
   // otherwise the rest of one second since the start time.
   private void setupScreen() {
      int w;
      DeviceInfo.scaledWidth = w = this.getWidth();
      DeviceInfo.layoutWidth = w;
      DeviceInfo.screenWidthRaw = w;
      DeviceInfo.largeScreenMetric = w;
      DeviceInfo.scaledHeight = w = this.getHeight();
      DeviceInfo.layoutHeight = w;
      DeviceInfo.screenHeightRaw = w;
      DeviceInfo.screenCode = w;
      DeviceInfo.hasTouchScreen = this.hasPointerEvents() || this.hasPointerMotionEvents();
      DeviceInfo.customLayout = this.isDoubleBuffered();
      int delay;
      CMidlet.initialize();
      this.fullScreenSet = false;
      this.ready = true;
      BacklightController.requestLight(1, 30000);
      if(this.dismissed || this.startPending) {
         if(!this.dismissed && !Storage.autoZoom) {
            // Dismissal is scheduled for one second after startTime, with a minimum of 10 ms.
            // Example: setup 400 ms after start gives 600 ms; setup 850 ms after start gives 150
            // ms, which is under 300, so "..." is shown at once.
            if((delay = 1000 + (this.startTime - AppUtil.currentTimeMillisInt())) < 10) {
               delay = 10;
            }

            if(delay < 300) {
               this.dismissed = true;
            }
         } else {
            // A key or tap before setup, or auto zoom, finishes the screen 10 ms after setup.
            delay = 10;
         }

         this.timer = TimerJob.scheduleOnce(this, delay);
      }

      this.refresh();
   }

   // Load cached splash data and decide which resources (splash screen, GUI,
   // input method, strings) need downloading.
   public final void prepare() {
      this.loadData();
      this.startTime = AppUtil.currentTimeMillisInt();
      // No valid cached splash means the splash must be downloaded. While loading is true, paint
      // shows the title text and progress bar instead of the image.
      this.screenPending = this.imageData == null;
      this.guiPending = GuiResources.getInstance().needsUpdate();
      this.imePending = InputMethodManager.getInstance().needsDownload();
      this.stringsPending = StringResources.getInstance().isDisabled();
      this.loading = this.screenPending || this.guiPending || this.imePending || this.stringsPending;
   }

   // Drop cached splash image references.
   private void releaseImages() {
      this.imageData = null;
      this.splashImage = null;
      this.splashImageWide = null;
   }

   // Any key dismisses the screen; '#' also skips the remaining downloads and
   // cancels a running splash transfer.
   protected final void keyPressed(int keyCode) {
      this.finish();
      // Besides dismissing, '#' stops the download steps that have not started yet in
      // startDownloads.
      if(keyCode == '#') {
         this.skipRequested = true;
         if(this.splashRequest != null) {
            this.splashRequest.cancel();
         }
      }

   }

   // Load cached splash data from the RMS store (index 7); releases images if the
   // data is invalid.
   private void loadData() {
      this.imageData = Storage.readBytes(7, 0);
      if(!this.loadImage()) {
         this.releaseImages();
      }

   }

   /**
    * After the news dialog closes, the news state is saved and startup continues.
    */
   public final void onDialogResult(Dialog dialog, int choice) {
      Storage.saveNews();
      CMidlet.runStartupStep();
   }

   // Draw the splash screen: black background, splash image (or fallback title
   // text) when not loading, the button caption and version string, the
   // status line (message / caption) and the download progress bar.
   protected final void paint(Graphics g) {
      byte textAnchor = 1;
      int w = this.getWidth();
      int h = this.getHeight();
      if(!this.skipPaint) {
         BitmapFont font = GuiResources.getElementByType(26);
         int gap = font.getLineHeight() + 2;
         g.setColor(0);
         g.fillRect(0, 0, w, h);
         int titleX = w / 2;
         // On screens 640 px or wider, title and caption are right-aligned 8 px from the edge
         // instead of centred.
         if(w >= 640) {
            titleX = w - 8;
            textAnchor = 8;
         }

         if(this.imageData != null && !this.loading) {
            Image img = this.splashImage;
            // When both images exist, screens narrower than 800 px use the second image.
            if(this.splashImageWide != null && w < 800) {
               img = this.splashImageWide;
            }

            if(img != null) {
               g.drawImage(img, w / 2, h / 2, 3);
            }
         } else {
            g.setColor(16777215);
            BitmapFont title = GuiResources.getElementByType(19);
            title.drawString(g, "NaviApp", titleX, h / 4, textAnchor | 16);
         }

         String btn;
         if(this.dismissed && this.ready) {
            btn = "...";
         } else {
            btn = StringResources.getString(this.ready && !Storage.autoZoom?210:200);
         }

         g.setColor(16777215);
         font.drawString(g, btn, 2, h - 2, 36);
         int btnW = font.measure(btn);
         int verW = font.measure(DeviceInfo.shortVersion);
         g.setColor(16777215);
         // If the button text and version do not fit on one line with 10 px to spare, the version
         // moves up one line.
         if(btnW + verW + 10 > w) {
            font.drawString(g, DeviceInfo.shortVersion, 2, h - 2 - gap, 36);
         } else {
            font.drawString(g, DeviceInfo.shortVersion, w - 8, h - 2, 40);
         }

         if(this.message != null) {
            font.drawString(g, this.message, 0, gap, 20);
         } else if(this.caption != null) {
            font.drawString(g, this.caption, titleX, (h / 4 - gap) / 2, textAnchor | 16);
         }

         if(this.loading) {
            int barW = w / 2;
            int x0 = (w - barW) / 2;
            int y0 = (h - 8) / 2;
            int filled = 0;
            if(this.bytesTotal > 0) {
               // The multiplication comes before the division to keep integer precision.
               // bytesTotal 0 leaves the bar empty.
               filled = barW * this.bytesDone / this.bytesTotal;
            }

            g.setColor(255);
            g.drawRect(x0, y0, barW, 8);
            g.fillRect(x0, y0, filled, 8);
         }
      }

      // This line is drawn even when skipPaint suppresses the rest of the screen.
      if(this.progressTotal > 0) {
         g.setColor(8421504);
         g.drawLine(0, 0, this.progressDone * w / this.progressTotal, 0);
      }

      this.skipPaint = false;
   }

   // Any tap dismisses the screen (same as a physical key).
   protected final void pointerPressed(int x, int y) {
      this.finish();
   }

   // Start the news-id download when Storage.showNews is set and the last
   // check is absent or at least 6 hours old, recording the check time.
   public final void fetchNews() {
      if(Storage.showNews) {
         // 21600000 ms is 6 hours. lastNewsCheckTime holds the last check time, and 0 means never checked.
         if(Storage.lastNewsCheckTime != 0 && AppUtil.currentTimeMillisInt() - Storage.lastNewsCheckTime < 21600000) {
            return;
         }

         this.newsState = 1;
         // The check time is recorded when the request starts, not when it succeeds.
         Storage.lastNewsCheckTime = AppUtil.currentTimeMillisInt();
         this.newsIdRequest = new HttpTransfer("http://www.naviapp.example/news/news_id.php", null, false, this);
         this.newsIdRequest.startRequest();
      }

   }

   // Repaint the canvas and service pending repaints when actually shown.
   public final void refresh() {
      if(this.isShown()) {
         this.repaint();
         this.serviceRepaints();
      }

   }

   // Setters for the splash status display.
   public final void setMessage(String m) {
      this.message = m;
      this.refresh();
   }

   // Update the top progress line and trigger a repaint.
   public final void setProgress(int done, int total) {
      this.progressDone = done;
      this.progressTotal = total;
      if(DeviceInfo.progressOnlyRepaint) {
         // With progressOnlyRepaint, the next paint draws only the top progress line. paint clears
         // the flag, so only one repaint is reduced.
         this.skipPaint = true;
      }

      this.refresh();
   }

   private void setCaption(String c) {
      this.caption = c;
      this.refresh();
   }

   // Wait for a news message download in progress to finish, then either show
   // the news message (news state 4 with message bytes) or continue to the next
   // startup step.
   public final void proceed() {
      synchronized(this) {
         // This blocks only while a news message download is running; states 1 and 2 fall through
         // at once.
         if(this.newsState == 3) {
            try {
               this.wait();
            } catch (Throwable ignored) {
            }
         }
      }

      if(this.newsState == 4 && Storage.newsMessage != null) {
         Storage.showNewsMessage(this);
      } else {
         CMidlet.runStartupStep();
      }

   }

   protected final void showNotify() {
      if(!this.shown) {
         // The first show starts the timer chain that leads to setupScreen. The shown flag keeps
         // later shows from starting another one.
         this.timer = TimerJob.scheduleOnce(this, 100);
         this.shown = true;
      }

   }

   // Download the news message for the current news id unless it is empty or
   // equals the last one (Storage.newsId); otherwise just save the news state.
   private void fetchMessage() {
      if(this.newsText != null) {
         // An empty id, or one equal to the last stored id, downloads nothing. The new id is
         // stored before its message is fetched.
         if(this.newsText.length() != 0 && (Storage.newsId == null || !this.newsText.equals(Storage.newsId))) {
            Storage.newsId = this.newsText;
            this.newsState = 3;
            this.newsMsgRequest = new HttpTransfer("http://www.naviapp.example/news/news_msg.php", null, false, this);
            this.newsMsgRequest.startRequest();
         } else {
            Storage.saveNews();
         }
      }

   }

   // TimerCallback: once ready, a tick finishes the screen. Before that, the
   // first tick enables full-screen mode (when DeviceInfo.hasMidp2) and
   // reschedules; the next one sets up the screen.
   public final void attachTimer(Timer t) {
      if(this.ready) {
         this.finish();
      } else {
         // Full-screen mode is set first. The 200 ms delay before setupScreen gives the canvas
         // time to take its full-screen size before that size is copied into DeviceInfo.
         if(!this.fullScreenSet && DeviceInfo.hasMidp2) {
            this.setFullScreenMode(true);
            this.fullScreenSet = true;
            this.refresh();
            this.timer = TimerJob.scheduleOnce(this, 200);
         } else {
            this.setupScreen();
         }

      }
   }

   // Validate the splash image blob and slice out the normal and wide images.
   // Returns whether a valid splash image is loaded.
   private boolean loadImage() {
      if(this.imageData == null) {
         return false;
      } else if(!this.checkHeader(this.imageData)) {
         return false;
      } else {
         this.splashImage = AppUtil.loadImage(this.imageData, 54, this.splashSize);
         if(this.wideSize != 0) {
            // The wide image follows the first one directly. Example: splashSize 12000 puts it at
            // offset 12054.
            this.splashImageWide = AppUtil.loadImage(this.imageData, 54 + this.splashSize, this.wideSize);
         }

         imageLoaded = true;
         return true;
      }
   }

   // Validate the splash image container header ("GSPL" magic, version 1, matching
   // splash version) and record the normal/wide image sizes and the start time.
   private boolean checkHeader(byte[] data) {
      if(data == null) {
         return false;
      } else if(data.length == 0) {
         return false;
      } else if(data.length < 54) {
         return false;
      } else if(data[0] == 71 && data[1] == 83 && data[2] == 80 && data[3] == 76) {
         if(data[4] == 1 && data[5] == 1) {
            String ver = AppUtil.latin1ToString(data, 6, 8);
            if(!ver.equals(getSplashVersion())) {
               return false;
            } else {
               this.splashSize = HttpTransfer.readIntLE(data, 14);
               this.wideSize = HttpTransfer.readIntLE(data, 18);
               // A valid header restarts the one-second dismiss window from now.
               this.startTime = AppUtil.currentTimeMillisInt();
               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   // Wait while the news-id request is still running.
   private void waitForRequests() {
      synchronized(this) {
         // The state is checked under the monitor that onDone takes for notifyAll. If the news-id
         // request ends before the check, there is no wait; if it ends after, the notify comes
         // only once wait() has released the lock.
         if(this.newsState == 1) {
            try {
               this.wait();
            } catch (Throwable ignored) {
            }
         }

      }
   }

   // Transfer completion: validate, load and store a downloaded splash, map
   // completions to news states, and wake waiting threads.
   public final void onDone(HttpTransfer request, int code) {
      if(request == this.splashRequest) {
         if(code == 0) {
            if(!this.loadImage()) {
               this.imageData = null;
            } else {
               // The old record is deleted before the new data is written, so only the freshly
               // validated splash stays cached.
               Storage.deleteStore(7);
               Storage.writeBytes(7, 0, this.imageData);
            }
         }

         // The store is reopened whether or not the download succeeded.
         Storage.reopenStore(7);
      }

      if(request == this.newsIdRequest) {
         if(code == 10009) {
            // Code 10009 marks "no news". The empty id makes fetchMessage only save the news state.
            this.newsText = "";
         }

         this.newsState = 2;
      }

      if(request == this.newsMsgRequest) {
         this.newsState = 4;
      }

      synchronized(this) {
         this.notifyAll();
      }
   }

   // Transfer data: read the response body for the active transfer into the
   // matching buffer (splash image, news id text or news message bytes).
   public final int processResponse(HttpTransfer request) {
      if(request == this.splashRequest) {
         this.imageData = request.readAllBytes();
         if(this.imageData == null) {
            // A splash transfer with no body reports 10016 instead of 0.
            return 10016;
         }
      }

      if(request == this.newsIdRequest) {
         this.newsText = request.readLineSimple();
      }

      if(request == this.newsMsgRequest) {
         Storage.newsMessage = request.readAllBytes();
      }

      return 0;
   }

   // Transfer progress: for non-news transfers with a known length, update the
   // progress bar values and repaint. Always returns true.
   public final boolean onProgress(HttpTransfer request, int retryCount, int code) {
      if(request != this.newsIdRequest && request != this.newsMsgRequest) {
         if(request.contentLength == 0) {
            return true;
         } else {
            // Every pending download is assumed to be as long as the current one. Example:
            // pendingCount 3, doneCount 1, contentLength 1000 and bytesRead 250 give 1250 of 3000,
            // so the bar is about 42% full.
            this.bytesDone = this.doneCount * request.contentLength + request.bytesRead;
            this.bytesTotal = this.pendingCount * request.contentLength;
            this.refresh();
            return true;
         }
      } else {
         return true;
      }
   }
}
