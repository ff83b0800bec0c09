/*
 * Stand-in for the phone's serial ports (the comm: scheme of the Generic Connection Framework),
 * registered by the launcher with ImplFactory.registerGCF("comm", new gps.CommConnector()).
 * comm:NAME;baudrate=N;... opens the port: the GPS receiver (GpsDevice) is on GpsDevice.commPort();
 * any other port has nothing attached. The rate defaults to the receiver's 4800.
 */
package gps;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.io.ConnectorAdapter;

public class CommConnector extends ConnectorAdapter {
    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (!name.startsWith("comm:")) throw new IllegalArgumentException(name);
        String[] parts = name.substring(5).split(";");
        int baud = GpsDevice.BAUD;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("baudrate=")) {
                try {
                    baud = Integer.parseInt(parts[i].substring(9).trim());
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(name);
                }
            }
        }
        if (!parts[0].trim().equalsIgnoreCase(GpsDevice.commPort()))
            throw new ConnectionNotFoundException("no device on " + parts[0]);
        return GpsDevice.openComm(baud);
    }
}
