/*
 * Manages the local Bluetooth link for exchanging BtPacket data with a GpsManager owner, along two
 * paths. On WinCE it talks over a local socket at port 8102. A 32-byte command selects mode 1,
 * where 64-byte records go to onPacketReceived, or mode 2, where 128-byte records go to
 * onDataReceived. run then loops on a background thread until the mode drops to 0. Elsewhere it
 * uses the JSR-82 LocalDevice and a BtSocketHelper. The mode, socket and device name are static,
 * so all instances share them.
 */
package app.GPS;

import game.DeviceBridge;
import game.GameUtils;
import game.PlatformInfo;
import game.RecordStorage;
import game.StringResources;
import game.Threads;
import game.UI.Dialog;
import game.IO.ServerRequest;

import javax.bluetooth.LocalDevice;

public final class BluetoothManager implements Runnable {
	public BtSocketHelper handler;
	private GpsManager owner;
	private static int commandState;
	private static String deviceName;
	private static boolean nameValid;
	private static ServerRequest socket;

	public BluetoothManager(GpsManager owner) {
		this.owner = owner;
	}

	/**
	 * Returns false only when Bluetooth reports status 0 and RecordStorage.soundMuted is false.
	 * Otherwise it switches Bluetooth on and polls isDiscoverable every 100 ms for up to 5 s, and
	 * returns true even if that wait runs out.
	 */
	public final boolean ensureBluetoothEnabled() {
		if (DeviceBridge.getBluetoothStatus() == 0) {
			if (!RecordStorage.soundMuted) {
				return false;
			}

			DeviceBridge.setBluetooth(true);

			// This holds the start time; the loop compares the elapsed milliseconds against 5000.
			int deadline = GameUtils.currentTimeMillisInt();
			while (GameUtils.currentTimeMillisInt() - deadline < 5000) {
				if (isDiscoverable()) return true;
				GameUtils.sleep(100);
			}
		}

		return true;
	}

	public final void stop() {
		if (PlatformInfo.isWinCE) {
			stopReading();
			return;
		}

		if (this.handler != null) {
			this.handler.disconnect();
		}
	}

	public static String getLocalAddress() {
		if (PlatformInfo.isWinCE) {
			return deviceName;
		}

		try {
			LocalDevice device = LocalDevice.getLocalDevice();
			return device.getBluetoothAddress();
		} catch (Throwable t) {
			return null;
		}
	}

	public static boolean isBluetoothSupported() {
		if (PlatformInfo.isWinCE) {
			return queryDeviceName();
		}

		Object prop = LocalDevice.getProperty("bluetooth.api.version");
		return prop != null;
	}

	private static boolean isAvailable() {
		if (PlatformInfo.isWinCE) {
			return deviceName != null && deviceName.length() > 0;
		}

		try {
			LocalDevice.getLocalDevice();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public final boolean isDiscoverable() {
		if (PlatformInfo.isWinCE) {
			return isAvailable();
		}

		try {
			LocalDevice device = LocalDevice.getLocalDevice();
			device.setDiscoverable(10390323);
			// The helper is created on the first successful call and reused afterwards. sendPacket
			// and startListening on non-WinCE platforms depend on it.
			if (this.handler == null) {
				this.handler = new BtSocketHelper(this.owner);
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public final void run() {
		for (;;) {
			// readAck and readData set commandState to 0 when their stream ends, and stopReading
			// sets it from outside.
			if (commandState == 0) break;

			switch (commandState) {
				case 1:
					readAck();
					break;
				case 2:
					readData();
					break;
			}
		}
	}

	private boolean startListening() {
		if (PlatformInfo.isWinCE) {
			return startServer();
		}

		this.handler.startReader();
		return true;
	}

	/**
	 * On failure a dialog is shown and false is returned. The label depends on whether enabling
	 * Bluetooth succeeded or listening could not start.
	 */
	public final boolean connectDevice() {
		boolean btEnabled = ensureBluetoothEnabled();

		if (!isDiscoverable()) {
			if (!btEnabled) {
				Dialog.showWithListener(StringResources.getLabel(605), this.owner);
			} else {
				Dialog.showWithListener(StringResources.getLabel(127), this.owner);
			}
			return false;
		}

		if (!startListening()) {
			Dialog.showWithListener(StringResources.getLabel(128), this.owner);
			return false;
		}

		return true;
	}

	public final boolean sendPacket(BtPacket packet) {
		if (PlatformInfo.isWinCE) {
			return sendRequest(packet);
		}

		return this.handler.send(packet.payload);
	}

	private static void stopReading() {
		commandState = 0;
		if (socket != null) socket.close();
	}

	/**
	 * Any previous socket is replaced. The device name must arrive as the first string within 2000
	 * ms; a null read closes the socket and fails, but an empty name still counts as success here.
	 */
	private static boolean openSocket() {
		closeSocket();

		try {
			socket = ServerRequest.open("socket://127.0.0.1:8102");
		} catch (Throwable t) {
			return false;
		}

		deviceName = socket.readStringFrom(2000);
		if (deviceName == null) {
			closeSocket();
			return false;
		}
		return true;
	}

	private static void closeSocket() {
		if (socket != null) {
			socket.close();
		}
		socket = null;
	}

	private static boolean queryDeviceName() {
		if (!openSocket()) {
			return false;
		}

		closeSocket();
		// The socket is used only to read the name. An empty name makes isBluetoothSupported
		// return false.
		nameValid = deviceName.length() > 0;

		return nameValid;
	}

	private void readAck() {
		byte[] buffer = new byte[64];

		int result = socket.readWithTimeout(120000, false, buffer, 64);
		// A short read becomes 1; a full read uses its first byte as a marker. Only 255 continues.
		// Any other value ends the mode and passes true to the owner when nonzero, so a timeout
		// reports true and a zero marker reports false.
		result = (result != 64) ? 1 : (buffer[0] & 0xFF);

		if (result != 255) {
			commandState = 0;
			this.owner.onPacketStreamEnded(result > 0);
			return;
		}

		BtPacket packet = new BtPacket();
		// Record layout: name in bytes 1 to 32, code in bytes 33 to 48, and an int starting at
		// byte 49.
		packet.name = ServerRequest.readString(buffer, 1, 32);
		packet.code = ServerRequest.readString(buffer, 33, 16);
		packet.value = ServerRequest.readInt(buffer, 49);
		this.owner.onPacketReceived(packet);
	}

	private void readData() {
		byte[] buffer = new byte[128];

		int result = socket.readWithTimeout(120000, false, buffer, 128);
		result = (result != 128) ? 1 : (buffer[0] & 0xFF);

		if (result != 255) {
			commandState = 0;
			this.owner.onAckStreamEnded(result > 0);
			return;
		}

		this.owner.onDataReceived(ServerRequest.readString(buffer, 1, 127));
	}

	private boolean startServer() {
		byte[] buffer = new byte[32];

		if (!openSocket()) {
			return false;
		}

		// The mode is set before the thread starts so that run enters readAck. The command's first
		// byte carries the mode and bytes 1 and 2 are fixed.
		commandState = 1;
		buffer[0] = (byte) commandState;
		buffer[1] = 101;
		buffer[2] = -111;

		if (!socket.writeBytes(buffer, 0, 32)) {
			return false;
		}

		Threads.newThread(this).start();
		return true;
	}

	private boolean sendRequest(BtPacket request) {
		byte[] buffer = new byte[32];

		if (!openSocket()) {
			return false;
		}

		commandState = 2;
		buffer[0] = (byte) commandState;
		buffer[1] = 101;
		buffer[2] = -111;
		// The mode 2 command also carries a short at offset 3 and the request code in a 16-byte
		// field at offset 5.
		ServerRequest.writeShort(buffer, 3, 4353);
		ServerRequest.copyString(buffer, 5, request.getCode(), 16);

		if (!socket.writeBytes(buffer, 0, 32)) {
			return false;
		}

		Threads.newThread(this).start();
		return true;
	}
}
