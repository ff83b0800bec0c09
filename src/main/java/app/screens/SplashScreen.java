/*
 * Drives the startup screen: it loads a cached splash image, downloads the splash, GUI and IME
 * data when needed, and hands control to CMidlet. A timer tick after the first show switches to
 * full screen on MIDP 2 and waits one more tick before startSplash records the screen size. After
 * that, the screen either advances by itself after a short delay or waits for a key or pointer
 * press, which calls finishSplash. The splash download blocks its calling thread with wait until
 * onResult notifies it. The ServerRequest callbacks fill splashData and update the progress fields
 * that paint draws as a bar.
 */
package app.screens;

import game.CMidlet;
import game.GameUtils;
import game.GuiResources;
import game.ImeDownloader;
import game.PlatformInfo;
import game.RecordStorage;
import game.ScheduledTask;
import game.StringResources;
import game.TimerCallback;
import game.UI.BacklightController;
import game.UI.BitmapText;

import game.IO.ServerRequest;
import game.IO.SmsListener;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas implements TimerCallback, SmsListener {
    /**
     * Used for the first tick after showing and for the auto-advance delay once the tutorial is
     * done.
     */
    private static final int START_DELAY_MS = 100;

    /**
     * Set once full screen is requested, so the next tick runs startSplash instead of asking
     * again.
     */
    private boolean fullscreenPending;
    private Timer timer;
    private boolean timerStarted;
    private boolean needSplashDownload;
    private boolean needGuiDownload;
    private boolean needImeDownload;
    private boolean loading;
    /**
     * ready means startSplash has run; exitRequested records a key or pointer press that may come
     * earlier.
     */
    private boolean ready;
    private boolean exitRequested;
    private String statusText;
    private String title;

    /**
     * progress and progressMax drive the bar; stepCount and stepIndex give the total and the
     * current download step.
     */
    private int progressMax;
    private int stepCount;
    private int progress;
    private int stepIndex;

    /**
     * Non-null only while the splash download waits, so the # key can cancel only that request.
     */
    private ServerRequest downloader;
    private byte[] splashData;
    /**
     * Set by validateSplash and needed by loadSplashImage, so validation must come first.
     */
    private int splashOffset;
    private Image splashImage;

    /**
     * Any missing or invalid cached splash leaves splashData null, which marks the splash for
     * download.
     */
    public SplashScreen() {
        loadCachedSplash();
        needSplashDownload = splashData == null;
        needGuiDownload = GuiResources.getInstance().isOutdated();
        needImeDownload = ImeDownloader.getInstance().needsDownload();
        timer = new Timer();
    }

    public final void startDownloads() {
        // Does nothing while RecordStorage.paused is set; the need flags stay set for a later
        // call.
        if (RecordStorage.paused) {
            return;
        }
        if (needSplashDownload || needGuiDownload || needImeDownload) {
            loading = true;

            if (needSplashDownload) {
                stepCount++;
            }
            if (needGuiDownload) {
                stepCount++;
            }
            if (needImeDownload) {
                stepCount++;
            }

            if (needSplashDownload) {
                setStatus(StringResources.getLabel(589));

                // The path combines the AppSplashVersion property with both screen sides, so each
                // version and screen size has its own file.
                String url = new StringBuffer().append("/n4adata/splash_")
                        .append(getSplashVersion())
                        .append("/splash_")
                        .append(PlatformInfo.screenSideA)
                        .append('x').append(PlatformInfo.screenSideB)
                        .append(".dat").toString();

                // startAsync runs while this thread holds the monitor, and onResult needs that
                // monitor to notify, so the notification cannot arrive before wait releases the
                // lock.
                synchronized (this) {
                    downloader = new ServerRequest(url, null, false, this);
                    downloader.startAsync();
                    // block until the download callback notifies
                    try {
                        wait();
                    } catch (Throwable t) {
                    }
                    downloader = null;
                }
                stepIndex++;
            }

            if (needGuiDownload) {
                setStatus("Download GUI");
                GuiResources.getInstance().startDownload(this);
                stepIndex++;
            }

            if (needImeDownload) {
                setStatus("Download IME");
                ImeDownloader.getInstance().startDownload(this);
                stepIndex++;
            }

            // Clearing all flags after the downloads lets paint switch to the splash image when
            // splashData is set.
            loading = false;
            needImeDownload = false;
            needGuiDownload = false;
            needSplashDownload = false;
            setStatus((String) null);
        }
    }

    /**
     * Before startSplash has run this only records the request, and startSplash then advances at
     * once.
     */
    private synchronized void finishSplash() {
        exitRequested = true;
        if (ready) {
            timer.cancel();
            repaint();
            serviceRepaints();
            CMidlet.advanceState();
        }
    }

    private static String getSplashVersion() {
        // Returns null when the property is absent, which makes every cached or downloaded splash
        // fail validation.
        return CMidlet.instance.getAppProperty("AppSplashVersion");
    }

    private void startSplash() {
        // Both size pairs are taken from the canvas only after full-screen mode has had a tick to
        // apply.
        PlatformInfo.screenWidth = PlatformInfo.screenSideA = getWidth();
        PlatformInfo.screenHeight = PlatformInfo.screenSideB = getHeight();
        PlatformInfo.isKeyboardPhone = hasPointerEvents() || hasPointerMotionEvents();
        CMidlet.releaseResources();
        fullscreenPending = false;
        ready = true;
        // A press during start advances at once; otherwise a finished tutorial schedules the
        // auto-advance tick, and an unfinished one waits for input with the backlight held.
        if (exitRequested) {
            timer.cancel();
            repaint();
            serviceRepaints();
            CMidlet.advanceState();
        } else if (RecordStorage.tutorialDone) {
            ScheduledTask.scheduleOnce(timer, this, START_DELAY_MS);
        } else {
            repaint();
            serviceRepaints();
            BacklightController.requestLevel(1, 30000);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Any key ends the splash; # also cancels a running splash download.
        finishSplash();
        if (keyCode == '#' && downloader != null) {
            downloader.cancel();
        }
    }

    private void loadCachedSplash() {
        // Reads record 6, slot 0, and keeps it only if the header and version check pass.
        splashData = RecordStorage.readRecord(6, 0);
        if (!loadSplashImage()) {
            splashData = null;
        }
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        BitmapText font = GuiResources.getUiItem(15);
        int textX, barX, barY, anchor, lineHeight;
        boolean hasSplash;

        lineHeight = font.getLineHeight() + 2;
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        // Screens at least 640 px wide right-align the text 8 px from the edge; narrower ones
        // centre it.
        if (width >= 640) {
            anchor = Graphics.RIGHT;
            textX = width - 8;
        } else {
            anchor = Graphics.HCENTER;
            textX = width / 2;
        }

        // The image is shown only when no download is still pending; otherwise the app name is
        // drawn as text.
        hasSplash = (splashData != null && !needSplashDownload) && !needGuiDownload && !needImeDownload;
        String hint;
        String version;
        if (hasSplash) {
            if (splashImage != null) {
                g.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            g.setColor(0xffffff);
            font.drawString(g, "RoadScout", textX, height / 4, anchor | Graphics.TOP);
        }
        // The hint becomes "..." once an exit is under way; label 210 is used when ready with the
        // tutorial unfinished, and label 200 otherwise.
        if (exitRequested && ready) {
            hint = "...";
        } else {
            hint = StringResources.getLabel(ready && !RecordStorage.tutorialDone ? 210 : 200);
        }
        g.setColor(0xff8000);
        font.drawString(g, hint, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0x808080);
        version = PlatformInfo.version;
        font.drawString(g, version, width - 8, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        if (title != null) {
            font.drawString(g, title, textX, 3 * lineHeight / 2, anchor | Graphics.TOP);
        } else if (statusText != null) {
            font.drawString(g, statusText, textX, 3 * lineHeight / 2, anchor | Graphics.TOP);
        }

        if (loading) {
            int barWidth = width / 2;
            barX = (width - barWidth) / 2;
            barY = (height - 8) / 2;
            // With width 240 the bar is 120 px wide; progress 1500 of 3000 fills 60 px, and
            // progressMax 0 fills nothing.
            int barFill = progressMax > 0 ? barWidth * progress / progressMax : 0;
            g.setColor(255);
            g.drawRect(barX, barY, barWidth, 8);
            g.fillRect(barX, barY, barFill, 8);
        }
    }

    protected final void pointerPressed(int x, int y) {
        finishSplash();
    }

    private void setStatus(String status) {
        // Repaints right away only while the canvas is shown; otherwise the text appears on the
        // next paint.
        statusText = status;
        if (isShown()) {
            repaint();
            serviceRepaints();
        }
    }

    protected final void showNotify() {
        // timerStarted makes later showNotify calls skip scheduling, so the start sequence runs
        // once.
        if (!timerStarted) {
            ScheduledTask.scheduleOnce(timer, this, START_DELAY_MS);
            timerStarted = true;
        }
    }

    /**
     * Timer callback: until ready it steps through the full-screen request and startSplash; after
     * that, a tick means the auto-advance delay has passed.
     */
    public final void schedule(Timer tick) {
        if (!ready) {
            if (fullscreenPending) {
                startSplash();
            } else if (PlatformInfo.isMidp2) {
                setFullScreenMode(true);
                fullscreenPending = true;
                serviceRepaints();
                ScheduledTask.scheduleOnce(timer, this, 200);
            } else {
                startSplash();
            }
        } else {
            finishSplash();
        }
    }

    private boolean loadSplashImage() {
        if (splashData == null) {
            return false;
        }
        if (!validateSplash(splashData)) {
            return false;
        }
        // Decodes the image from splashData after the 18-byte header, using the offset that
        // validateSplash just read.
        splashImage = GameUtils.loadImageRange(splashData, 18, splashOffset);
        return true;
    }

    // header: magic "GSPL", format 0.1, 8 bytes splash version, image offset at 14
    private boolean validateSplash(byte[] data) {
        if (data == null) {
            return false;
        }
        if (data.length == 0) {
            return false;
        }
        // Data shorter than 18 bytes cannot hold the full header read below.
        if (data.length < 18) {
            return false;
        }
        if (data[0] != 71 || data[1] != 83 || data[2] != 80 || data[3] != 76) {
            return false;
        }
        if (data[4] != 0 || data[5] != 1) {
            return false;
        }

        // Bytes 6 to 13 are decoded as Latin-1 and must equal the app's splash version, so a
        // cached splash from another version is refused.
        if (!GameUtils.decodeLatin1(data, 6, 8).equals(getSplashVersion())) {
            return false;
        }
        splashOffset = ServerRequest.readInt(data, 14);
        return true;
    }

    /**
     * Outcome 0 stores valid data back to record 6; the waiting thread is notified on every
     * outcome so startDownloads always resumes.
     */
    public final void onResult(ServerRequest request, int outcome) {
        if (outcome == 0) {
            if (!loadSplashImage()) {
                splashData = null;
            } else {
                RecordStorage.writeRecordBytes(6, 0, splashData);
            }
        }
        synchronized (this) {
            notifyAll();
        }
    }

    public final boolean shouldContinue(ServerRequest request) {
        // Reads the whole response into splashData; a null read stops the request.
        splashData = request.readAll();
        return splashData != null;
    }

    public final boolean shouldRetry(ServerRequest request, int responseCode, int contentLength) {
        // A zero content length skips the progress update; with stepCount 3, stepIndex 0, length
        // 2000 and 500 bytes read, progress is 500 of 6000.
        if (request.contentLength == 0) {
            return true;
        }
        progress = stepIndex * request.contentLength + request.bytesRead;
        progressMax = stepCount * request.contentLength;
        repaint();
        serviceRepaints();
        return true;
    }
}
