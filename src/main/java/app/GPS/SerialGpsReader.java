/*
 * Connects to a GPS receiver over a serial comm port by supplying the connection steps of
 * GpsSession. The constructor picks the port name, openConnection builds a comm: URL at the
 * current baud rate, and canRetry switches an open connection to the next rate in BAUD_RATES. run
 * hands control to the inherited connectLoop.
 */
package app.GPS;

import app.DeviceInfo;
import app.Storage;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SerialGpsReader extends GpsSession {

    /**
     * Rates in the order they are tried.
     */
    private static final int[] BAUD_RATES = {4800, 57600, 9600};
    private int baudRate;
    private String portName;
    private int baudIndex;

    public SerialGpsReader(String gpsPort, boolean useGpsPort, GpsFix2 position){
        if (gpsPort != null){
            portName = gpsPort;
            // Only an explicitly given port sets notifyOnExit.
            notifyOnExit = true;
        } else {
            // Without an explicit port: the configured port, else a non-empty stored comm port,
            // else the detected list.
            portName = useGpsPort ? DeviceInfo.gpsPort : 
                (Storage.gpsCommPort != null && Storage.gpsCommPort.length() > 0)
                    ? Storage.gpsCommPort
                    : findCommPort();
        }
        // baudRate is still 0 here, so retrying is true.
        retrying = baudRate == 0;
        state = position;
    }

    protected final StreamConnection openConnection() throws Exception{
        // No port name means no connection, signalled by null.
        if (portName == null || portName.length() == 0) {
            return null;
        }
        if (retrying) {
            // Restarts the rate sequence at 4800, leaving baudIndex at 1.
            baudIndex = 0;
            baudRate = BAUD_RATES[baudIndex++];
        }
        String s = new StringBuffer()
            .append("comm:")
            .append(portName)
            .append(";baudrate=")
            .append(baudRate)
            .append(";blocking=on")
            .toString();
        // Opened for reading and writing with timeout exceptions enabled.
        return (StreamConnection) Connector.open(s, Connector.READ_WRITE, true);
    }

    // Prefers a port whose name starts with "com", else the first one.
    private static String findCommPort() {
        String ports[] = DeviceInfo.commPorts;
        if (ports == null || ports.length == 0)
            return null;
        for (int i = 0; i < ports.length; i++) {
            // Case-insensitive prefix test: "COM3" matches, "IR0" does not.
            if (ports[i].regionMatches(true, 0, "com", 0, 3))
                return ports[i];
        }
        return ports[0];
    }

    /**
     * Trace after an open at 4800: 57600, then 9600, then false. The connection must be a
     * CommConnection for the cast to succeed.
     */
    protected final boolean canRetry(){
        if (baudIndex >= BAUD_RATES.length) {
            return false;
        } else {
            baudRate = BAUD_RATES[baudIndex++];
            ((CommConnection) connection).setBaudRate(baudRate);
            return true;
        }
    }

   public final void run(){
        connectLoop();
    }
}
