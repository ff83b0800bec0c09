/*
 * Reads NMEA data from a serial port through the shared reader loop, opening a comm connection at
 * 4800 baud without blocking.
 */
package app.GPS;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

final class SerialConnectionTask extends NmeaReaderThread {

    private String portName;
    private boolean explicitPort;

    public SerialConnectionTask(String sPort, GpsState g) {
        if (sPort != null) {
            portName = sPort;
            explicitPort = true;
            reportOnStop = true;
        } else {
            portName = "com0:";
        }

        state = g;
    }

    protected final StreamConnection openConnection() throws Exception {
        // An explicitly given port name is used in the URL; otherwise the port comes from
        // getCommPort.
        if (portName != null && portName.length() != 0) {
            String cpn;
            cpn = explicitPort ? portName : getCommPort();
            String url = "comm:" + cpn + ";baudrate=4800;blocking=off";
            return (StreamConnection)Connector.open(url);
        } else {
            return null;
        }
    }

    // First entry of the platform's comma separated port list
    private static String getCommPort() {
        String cp;
        if ((cp = System.getProperty("microedition.commports")) == null) {
            return "";
        } else {
            int cI;
            // Requiring a comma past index 0 means "COM1,COM2" yields "COM1", while a list
            // starting with a comma is returned whole.
            if ((cI = cp.indexOf(',')) > 0) {
                return cp.substring(0, cI);
            } else {
                return cp;
            }
        }
    }

    public final void run() {
        runConnectionLoop();
    }
}
