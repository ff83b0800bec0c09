/*
 * Stand-in for MMAPI's Manager. MicroEmulator 2.0.4's own Manager returns null for every locator,
 * and offers no hook to add one, so this class takes its place on the class path (it comes before
 * microemu-midp's jar): players for streams and tones are made as MicroEmulator's do, except that
 * where this machine has no sound line (MicroEmulator's player then fails), or the property
 * speaker.silent is true (tests), the loudspeaker stand-in host.Speaker plays the clip silently;
 * "capture://" locators go to the camera and microphone stand-in host.Camera. The content types listed are those the players take (not
 * audio/mpeg: Java Sound has no MP3 decoder).
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";
    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        String audio = "audio/x-wav audio/basic audio/midi", capture = "image/png image/jpeg video/x-msvideo audio/x-wav";
        return (protocol == null ? audio + " image/png image/jpeg video/x-msvideo" : protocol.equals("capture") ? capture : audio).split(" ");
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) throw new IllegalArgumentException("locator is null");
        if (locator.startsWith("capture://")) return new host.Camera(locator);
        throw new MediaException("no player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null || type == null) throw new IllegalArgumentException("no stream or type");
        boolean sampled = type.equals("audio/x-wav") || type.equals("audio/basic");
        if (!sampled && !type.equals("audio/midi")) throw new MediaException("no player for " + type);
        byte[] data = stream.readAllBytes();
        Player player = null;
        if (!Boolean.getBoolean("speaker.silent")) try {
            if (sampled) {
                SampledAudioPlayer p = new SampledAudioPlayer();
                if (p.open(new ByteArrayInputStream(data), type)) player = p;
            } else {
                MidiAudioPlayer p = new MidiAudioPlayer();
                if (p.open(new ByteArrayInputStream(data), type)) player = p;
            }
        } catch (RuntimeException e) {
            // no line for this format on this machine
        }
        if (player == null) player = new host.Speaker(data, type);
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static synchronized void playTone(int frequency, int time, int volume) throws MediaException {
        pcTone.play(frequency, time, volume);
    }
}
