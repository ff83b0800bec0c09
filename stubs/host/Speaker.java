/*
 * Stand-in for the phone's loudspeaker, used by the Manager stand-in when this machine has no
 * sound line (a server, a test run): a player that keeps the clip's time without sound. It
 * reports STARTED, then END_OF_MEDIA once the clip's length (read from the WAV or MIDI data;
 * 300 ms when unreadable) has passed, and serves a VolumeControl. Each started clip is logged in
 * "played" as "type bytes volume".
 */
package host;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class Speaker implements Player, VolumeControl {
    public static final List<String> played = new Vector<>();
    private final byte[] data;
    private final String type;
    private final long micros;
    private final Vector<PlayerListener> listeners = new Vector<>();
    private int state = UNREALIZED, level = 100;
    private boolean muted;
    private long startedAt, elapsed;
    private Thread timer;

    public Speaker(byte[] data, String type) {
        this.data = data;
        this.type = type;
        micros = length(data);
    }

    static long length(byte[] data) {
        try {
            AudioFileFormat f = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
            return (long) (f.getFrameLength() * 1e6 / f.getFormat().getFrameRate());
        } catch (Exception e) {
            try {
                return MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength();
            } catch (Exception e2) {
                return 300000;
            }
        }
    }

    private void event(String name, Object extra) {
        for (PlayerListener l : new Vector<>(listeners)) l.playerUpdate(this, name, extra);
    }

    private void open() {
        if (state == CLOSED) throw new IllegalStateException("closed");
    }

    public void realize() { open(); if (state < REALIZED) state = REALIZED; }
    public void prefetch() { realize(); if (state < PREFETCHED) state = PREFETCHED; }

    public synchronized void start() {
        prefetch();
        if (state == STARTED) return;
        state = STARTED;
        startedAt = System.currentTimeMillis();
        played.add(type + " " + data.length + " " + (muted ? 0 : level));
        final long left = Math.max(0, micros / 1000 - elapsed);
        timer = new Thread(() -> {
            event(PlayerListener.STARTED, getMediaTime());
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (state != STARTED || timer != Thread.currentThread()) return;
                state = PREFETCHED;
                elapsed = 0;
            }
            event(PlayerListener.END_OF_MEDIA, micros);
        }, "speaker");
        timer.setDaemon(true);
        timer.start();
    }

    public synchronized void stop() {
        open();
        if (state != STARTED) return;
        elapsed += System.currentTimeMillis() - startedAt;
        state = PREFETCHED;
        timer.interrupt();
        timer = null;
        event(PlayerListener.STOPPED, getMediaTime());
    }

    public void deallocate() { open(); if (state == PREFETCHED) state = REALIZED; }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) return;
            if (timer != null) timer.interrupt();
            timer = null;
            state = CLOSED;
        }
        event(PlayerListener.CLOSED, null);
    }

    public long setMediaTime(long now) { elapsed = Math.max(0, Math.min(now, micros)) / 1000; return elapsed * 1000; }
    public long getMediaTime() { return 1000 * (elapsed + (state == STARTED ? System.currentTimeMillis() - startedAt : 0)); }
    public int getState() { return state; }
    public long getDuration() { return micros; }
    public String getContentType() { return type; }
    public void setLoopCount(int count) { }
    public void addPlayerListener(PlayerListener l) { if (l != null) listeners.add(l); }
    public void removePlayerListener(PlayerListener l) { listeners.remove(l); }
    public Control[] getControls() { return new Control[] { this }; }
    public Control getControl(String name) { return name.endsWith("VolumeControl") ? this : null; }

    // VolumeControl
    public void setMute(boolean mute) { muted = mute; }
    public boolean isMuted() { return muted; }
    public int setLevel(int l) { return level = Math.max(0, Math.min(100, l)); }
    public int getLevel() { return level; }
}
