/*
 * Connects to a GPS receiver and hands the stream to the inherited NMEA loop, which calls
 * openConnection and sendInitSequence on every attempt. The constructor picks the target: with no
 * state it uses a fixed address and a fresh state and is marked stopped at once; with an explicit
 * URL it reports to the hub when stopped; otherwise it takes the address and expected device name
 * from RecordStorage.
 */
package app.GPS;

import game.PlatformInfo;
import game.RecordStorage;
import game.ScheduledTask;
import game.TimerCallback;

import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothGpsThread extends NmeaReaderThread implements TimerCallback {
	private boolean firstAttempt;
	private boolean gotResponse;
	private String url;
	private String expectedName;
	private Timer notifyTimer;

	public BluetoothGpsThread(String url, GpsState state) {
		this.firstAttempt = true;

		if (state == null) {
			this.url = "btspp://000000000000:1";
			state = new GpsState();
			this.stopRequested = true;
		} else if (url != null) {
			this.url = url;
			this.reportOnStop = true;
		} else {
			this.url = RecordStorage.serverAddr;
			this.expectedName = RecordStorage.accessKey;
		}

		this.state = state;
	}

	/**
	 * Returns true only if onDeviceName accepted a name while the first wait was pending. After a
	 * match, a second wait lasts until the 500 ms timer wakes it through schedule. Exceptions are
	 * swallowed, so a failure returns whatever gotResponse holds.
	 */
	private boolean probeDevice() {
		try {
			this.gotResponse = false;

			synchronized (this) {
				BtSocketHelper helper = new BtSocketHelper(this);
				helper.startSearch();

				try {
					wait();
				} catch (Throwable t) {
				}

				if (this.gotResponse) {
					this.notifyTimer = ScheduledTask.startDelayed(this, 500);

					try {
						wait();
					} catch (Throwable t) {
					}

					this.notifyTimer.cancel();
				}
			}
		} catch (Throwable t) {
			// ignore
		}

		return this.gotResponse;
	}

	protected final StreamConnection openConnection() throws Exception {
		if (this.url == null || this.url.length() == 0) return null;

		boolean btEnabled = GpsManager.getInstance().isBluetoothEnabled();

		if (!GpsManager.getInstance().isHardwareReady()) {
			// Hardware not ready gives status 3 when Bluetooth is enabled and 4 when it is not.
			// GpsState.statusText shows different labels for the two.
			state.status = (btEnabled) ? 3 : 4;
			return null;
		}

		// on these models the device must be found again before reconnecting
		if (PlatformInfo.modelCode == 121 || PlatformInfo.modelCode == 122) {
			// Probing is skipped on the first attempt and when an explicit URL was given.
			if (!this.reportOnStop && !this.firstAttempt && !probeDevice()) {
				return null;
			}
		}
		this.firstAttempt = false;

		if (PlatformInfo.isLegacyStyle) {
			// Legacy-style platforms connect to a local socket instead, and sendInitSequence first
			// writes the URL down it.
			return (StreamConnection) Connector.open("socket://127.0.0.1:8101", 3);
		}

		try {
			return (StreamConnection) Connector.open(this.url);
		} catch (Throwable t) {
			// Open failures go into the shared state instead of being thrown, so the loop simply
			// retries.
			state.status = (btEnabled) ? 5 : 4;
			state.errorMessage = t.getMessage();
			return null;
		}
	}

	/**
	 * The match is exact and case-sensitive. When an explicit URL was given, expectedName is never
	 * set and no name matches.
	 */
	public final boolean onDeviceName(String name) {
		if (!name.equals(this.expectedName)) {
			return false;
		}

		this.gotResponse = true;
		return true;
	}

	public final void notifyWaiters() {
		synchronized (this) {
			notifyAll();
		}
	}

	public final void run() {
		runConnectionLoop();
	}

	public final void schedule(Timer t) {
		super.schedule(t);
		if (t == this.notifyTimer) {
			notifyWaiters();
		}
	}

	protected final void sendInitSequence() {
		if (PlatformInfo.isLegacyStyle) {
			writeBytes(new StringBuffer().append(this.url).append("\n").toString());
		}
		super.sendInitSequence();
	}
}
