/*
 * Stand-in for the phone's camera and microphone behind MMAPI "capture://" players (image, video,
 * audio, audio_video), handed out by the Manager stand-in. The sensor sees nothing: a snapshot is
 * a blank PNG or JPEG of the asked size (default: the source size, locator width/height or the
 * system property camera.size, "640x480"); a recording is a blank clip as long as the recording
 * ran (at most 60 s): a silent PCM WAV for audio (locator rate/bits/channels, default 8000/16/1),
 * an MJPEG AVI of blank frames (2 per second) for video.
 */
package host;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public class Camera implements Player, VideoControl, RecordControl {
    private final String locator;
    private final boolean video;
    private final int width, height;
    private final Vector<PlayerListener> listeners = new Vector<>();
    private int state = UNREALIZED;
    private OutputStream recordStream;
    private long recordStart, recordedMillis;
    private int[] display = new int[4];
    private boolean visible;

    public Camera(String locator) throws MediaException {
        String kind = locator.substring(10).split("\\?")[0];
        if (!kind.matches("image|video|audio|audio_video|devcam0|devmic0"))
            throw new MediaException("no capture device " + kind);
        this.locator = locator;
        video = !kind.equals("audio") && !kind.equals("devmic0");
        String[] size = System.getProperty("camera.size", "640x480").split("x");
        width = param(locator, "width", Integer.parseInt(size[0]));
        height = param(locator, "height", Integer.parseInt(size[1]));
    }

    static int param(String query, String name, int fallback) {
        for (String p : query.substring(query.indexOf('?') + 1).split("&"))
            if (p.startsWith(name + "="))
                try {
                    return Integer.parseInt(p.substring(name.length() + 1).trim());
                } catch (NumberFormatException e) {
                    return fallback;
                }
        return fallback;
    }

    private void event(String name, Object data) {
        for (PlayerListener l : new Vector<>(listeners)) l.playerUpdate(this, name, data);
    }

    private void open() {
        if (state == CLOSED) throw new IllegalStateException("closed");
    }

    // Player
    public void realize() { open(); if (state < REALIZED) state = REALIZED; }
    public void prefetch() { realize(); if (state < PREFETCHED) state = PREFETCHED; }
    public void start() { prefetch(); if (state < STARTED) { state = STARTED; event(PlayerListener.STARTED, 0L); } }
    public void stop() { open(); if (state == STARTED) { state = PREFETCHED; event(PlayerListener.STOPPED, getMediaTime()); } }
    public void deallocate() { open(); if (state >= PREFETCHED) state = REALIZED; }
    public void close() { if (state != CLOSED) { state = CLOSED; event(PlayerListener.CLOSED, null); } }
    public long setMediaTime(long now) throws MediaException { throw new MediaException("live source"); }
    public long getMediaTime() { return TIME_UNKNOWN; }
    public int getState() { return state; }
    public long getDuration() { return TIME_UNKNOWN; }
    public String getContentType() { return video ? "video/x-msvideo" : "audio/x-wav"; }
    public void setLoopCount(int count) { }
    public void addPlayerListener(PlayerListener l) { if (l != null) listeners.add(l); }
    public void removePlayerListener(PlayerListener l) { listeners.remove(l); }

    public Control[] getControls() { return video ? new Control[] { this, this } : new Control[] { this }; }

    public Control getControl(String type) {
        open();
        String name = type.substring(type.lastIndexOf('.') + 1);
        return name.equals("RecordControl") || video && name.equals("VideoControl") ? this : null;
    }

    // VideoControl
    public Object initDisplayMode(int mode, Object container) { return null; }
    public int getSourceWidth() { return width; }
    public int getSourceHeight() { return height; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setDisplayLocation(int x, int y) { display[0] = x; display[1] = y; }
    public void setDisplaySize(int w, int h) { display[2] = w; display[3] = h; }

    public byte[] getSnapshot(String type) throws MediaException {
        open();
        String t = type == null ? "encoding=png" : type;
        try {
            return image(t.contains("jp") ? "jpg" : "png", param(t, "width", width), param(t, "height", height));
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
    }

    static byte[] image(String format, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    // RecordControl
    public void setRecordStream(OutputStream stream) { recordStream = stream; }

    public void startRecord() {
        if (recordStart == 0) { recordStart = System.currentTimeMillis(); event("recordStarted", 0L); }
    }

    public void stopRecord() {
        if (recordStart != 0) {
            recordedMillis += System.currentTimeMillis() - recordStart;
            recordStart = 0;
            event("recordStopped", recordedMillis);
        }
    }

    public void commit() throws IOException {
        stopRecord();
        if (recordStream == null) throw new IllegalStateException("no record stream");
        long ms = Math.min(60000, recordedMillis);
        recordStream.write(video ? avi(width, height, (int) Math.max(1, ms / 500)) : wav(ms));
        recordStream.flush();
        recordedMillis = 0;
    }

    public void reset() { recordedMillis = 0; if (recordStart != 0) recordStart = System.currentTimeMillis(); }

    private byte[] wav(long ms) {
        int rate = param(locator, "rate", 8000), bits = param(locator, "bits", 16), channels = param(locator, "channels", 1);
        int frame = channels * bits / 8, data = (int) (rate * ms / 1000) * frame;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(36 + data).putInt(0x45564157); // RIFF, WAVE
        b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * frame).putShort((short) frame).putShort((short) bits); // fmt
        b.putInt(0x61746164).putInt(data); // data
        if (bits == 8) for (int i = 0; i < data; i++) b.put((byte) 0x80);
        return b.array();
    }

    /** An AVI (RIFF) holding the same blank JPEG as each of its frames, at 2 frames a second. */
    static byte[] avi(int w, int h, int frames) throws IOException {
        byte[] jpg = image("jpg", w, h);
        int chunk = 8 + jpg.length + (jpg.length & 1), movi = 4 + frames * chunk;
        int hdrl = 4 + 64 + 12 + 64 + 48;
        ByteBuffer b = ByteBuffer.allocate(12 + 8 + hdrl + 8 + movi + 8 + 16 * frames).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("AVI ".getBytes());
        b.put("LIST".getBytes()).putInt(hdrl).put("hdrl".getBytes());
        b.put("avih".getBytes()).putInt(56).putInt(500000).putInt(2 * jpg.length).putInt(0).putInt(0x10).putInt(frames)
                .putInt(0).putInt(1).putInt(jpg.length).putInt(w).putInt(h).put(new byte[16]);
        b.put("LIST".getBytes()).putInt(4 + 64 + 48).put("strl".getBytes());
        b.put("strh".getBytes()).putInt(56).put("vidsMJPG".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1).putInt(2)
                .putInt(0).putInt(frames).putInt(jpg.length).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0)
                .putShort((short) w).putShort((short) h);
        b.put("strf".getBytes()).putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
                .put("MJPG".getBytes()).putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        b.put("LIST".getBytes()).putInt(movi).put("movi".getBytes());
        for (int i = 0; i < frames; i++) {
            b.put("00dc".getBytes()).putInt(jpg.length).put(jpg);
            if ((jpg.length & 1) == 1) b.put((byte) 0);
        }
        b.put("idx1".getBytes()).putInt(16 * frames);
        for (int i = 0; i < frames; i++) b.put("00dc".getBytes()).putInt(0x10).putInt(4 + i * chunk).putInt(jpg.length);
        return b.array();
    }
}
