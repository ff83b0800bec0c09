/*
 * Receives UDP datagrams on a fixed port and hands each decoded text, with its sender address, to
 * AddressSearch. startListener replaces any running instance: it sets that instance's finished
 * flag and closes its connection before starting a new one. serve opens the connection, then
 * receives until finished is set or the connection is gone, and closes it on exit.
 */
package app.IO;

import app.AppUtil;
import app.ScreenRouter;
import app.ADR.AddressSearch;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class DatagramServer extends HttpTransfer implements Runnable {
	public static int PORT = 50301;
	private static DatagramServer instance;
	private DatagramConnection connection2;
	private int errorCount;

	public static void startListener() {
		if (instance != null) {
			instance.finished = true;
			closeConnection(instance.connection2);
		}
		instance = new DatagramServer();
		instance.startRequest();
	}

	private void serve() {
		String address = "datagram:" + "//" + ":" + PORT;
		Datagram datagram;
		String s;
		ScreenRouter.lockUi();
		try {
			// Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions. If opening
			// fails, connection2 stays null and the loop below never runs.
			connection2 = (DatagramConnection) Connector.open(address, 3, true);
		} catch (Throwable e) {
			connection2 = null;
		}
		ScreenRouter.unlockUi();
		while (finished == true ? false : (connection2 != null)) {
			errorCount = 0;
			try {
				datagram = connection2.newDatagram(connection2.getMaximumLength());
				connection2.receive(datagram);
				// A datagram is passed on only when utf8ToString returns a non-null string for its
				// data.
				if ((s = AppUtil.utf8ToString(datagram.getData(), 0, datagram.getLength())) != null) {
					AddressSearch.getInstance().handleResponse(datagram.getAddress(), s);
				}
			} catch (Throwable e) {
				++errorCount;
			}
			// Pauses a second between receives unless a stop was requested meanwhile.
			if (!(finished == true)) {
				AppUtil.sleep(1000);
			}
		}
		closeConnection(connection2);
		connection2 = null;
	}

	private static void closeConnection(DatagramConnection c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable e) {
			}
		}
	}

	public final void run() {
		serve();
	}
}
