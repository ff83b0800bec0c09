/*
 * Stand-in for the MMAPI (JSR-135) record control, which MicroEmulator does not serve (it has
 * ToneControl and VolumeControl only): only the members the program calls. The microphone and
 * camera behind capture:// that return it are joined in a later phase.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

    /** Names the stream the recording is written to. */
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    /** Ends the recording and writes what was recorded to the stream. */
    void commit() throws IOException;

    /** Drops what was recorded since the last commit. */
    void reset() throws IOException;
}
