/*
 * Stand-in for the MMAPI (JSR-135) video control, which MicroEmulator does not serve (it has
 * ToneControl and VolumeControl only): only the members the program calls. The camera behind
 * capture:// that returns it is joined in a later phase.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** Chooses how the video is shown: 0 returns a GUI item, 1 draws on the given Canvas. */
    Object initDisplayMode(int mode, Object container);

    int getSourceWidth();

    int getSourceHeight();

    /** Takes a picture, encoded as the given encoding string asks (null: the default). */
    byte[] getSnapshot(String imageType) throws MediaException;

    void setVisible(boolean visible);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;
}
