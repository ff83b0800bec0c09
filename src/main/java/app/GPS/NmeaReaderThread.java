/*
 * Reads NMEA text lines from a stream connection into the shared GpsState, and reconnects with
 * back-off until stopped. A subclass supplies openConnection and enters runConnectionLoop from
 * run. Each connection gets sendInitSequence. readLine then fills a 256-char buffer, and
 * parseSentence dispatches on the five letters after the dollar sign. A one-second repeating timer
 * calls schedule, which closes the streams when a single read blocks past 10 s. receivedFlags
 * records which types were seen on the current connection (1 GGA, 2 GSA, 4 GSV, 8 RMC, 16 VTG) and
 * gates the PSRF104 hint.
 */
package app.GPS;

import game.ByteReader;
import game.DateStamp;
import game.GameUtils;
import game.PlatformInfo;
import game.RecordStorage;
import game.ScheduledTask;
import game.TimerCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.StreamConnection;

class NmeaReaderThread extends Thread implements TimerCallback {
	/**
	 * Each header is compared with buffer positions 1 to 5, just after the '$'.
	 */
	private static final char[] GGA_HEADER = {'G','P','G','G','A'};
	private static final char[] GLL_HEADER = {'G','P','G','L','L'};
	private static final char[] GSA_HEADER = {'G','P','G','S','A'};
	private static final char[] GSV_HEADER = {'G','P','G','S','V'};
	private static final char[] RMC_HEADER = {'G','P','R','M','C'};
	private static final char[] VTG_HEADER = {'G','P','V','T','G'};

	/**
	 * A non-null listener ends the read and reconnect loops, and onStopped notifies on it.
	 */
	protected Object listener;

	protected StreamConnection connection;
	protected Object lock;
	protected boolean positionRequested;
	protected boolean stopRequested;
	protected int retryCount;
	protected int retryDelay;
	protected boolean resetRequested;
	protected boolean wakeFlag;
	protected GpsState state;
	protected InputStream inputStream;
	protected boolean connected;
	protected boolean running;
	protected int lastActivityTime;
	/**
	 * Holds the current line without its terminator, keeping only printable ASCII; length is its
	 * filled size.
	 */
	private char[] buffer;
	private int length;
	protected boolean idle;
	protected OutputStream outputStream;
	protected boolean paused;
	/**
	 * The time by which a pending read must finish, or 0 when no read is in progress; the timer
	 * checks it.
	 */
	private int readDeadline;
	protected int receivedFlags;
	protected boolean startedFlag;
	protected boolean timedOut;
	protected boolean reportOnStop;
	private Timer timer;
	protected int sequenceNumber;
	/**
	 * Stages satellites across a multi-sentence GSV group. They are copied into state only when
	 * the last sentence arrives.
	 */
	protected SatelliteInfo[] satellites;

	public NmeaReaderThread() {
		this.satellites = new SatelliteInfo[12];
		this.sequenceNumber = 0;
		this.connection = null;
		this.outputStream = null;
		this.inputStream = null;
		this.lock = new Object();
		this.buffer = new char[256];
	}

	public final void setListener(Object l) {
		listener = l;
	}

	protected StreamConnection openConnection() throws Exception {
		return null;
	}

	/**
	 * Each close is tried on its own and failures are ignored, so one broken stream does not stop
	 * the others from closing.
	 */
	protected final void closeStreams() {
		synchronized (lock) {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Throwable t) {
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable t) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Throwable t) {
				}
			}
			inputStream = null;
			outputStream = null;
			connection = null;
		}
	}

	/**
	 * Each pass opens a connection if none is open. It then parses lines until a read fails, a
	 * reset or stop is requested, or 10 s pass with only invalid lines. Then it closes and waits.
	 * Status goes 6 while starting, 1 once connected, 2 after a valid sentence, 7 (or 5 on legacy)
	 * after a drop, and 8 after a reset. With reportOnStop or stopRequested set, the loop ends
	 * after a single pass.
	 */
	protected final void runConnectionLoop() {
		state.errorMessage = null;
		state.status = 6;
		this.retryCount = 0;
		while (listener == null) {
			if (!this.connected) {
				try {
					this.connection = openConnection();
					if (this.connection != null) {
						GameUtils.sleep(20);
						this.inputStream = this.connection.openInputStream();
						this.outputStream = this.connection.openOutputStream();
						// The init sentences go out before the flags are cleared, so each
						// connection starts with no sentence types seen.
						sendInitSequence();
						GameUtils.currentTimeMillisInt();
						this.receivedFlags = 0;
						this.positionRequested = false;
						this.idle = false;
						this.lastActivityTime = 0;
						this.resetRequested = false;
						this.connected = true;
					}
				} catch (Throwable t) {
					closeStreams();
					state.status = 5;
					state.errorMessage = t.getMessage();
				}
			}

			if (this.connected) {
				// Status 8 from a reset is kept until the connection ends; legacy platforms set 1
				// per line instead.
				if (state.status != 8 && !PlatformInfo.isLegacyStyle) {
					state.status = 1;
				}
				this.startedFlag = true;
				this.retryCount = 0;
				int failStartMs = 0;
				int failTiming = 0;
				while (listener == null && !resetRequested && !stopRequested) {
					if (!readLine()) {
						break;
					}
					boolean parseFailed;
					// Holding the state monitor lets other code that synchronizes on state see
					// each sentence's fields updated together.
					synchronized (state) {
						if (!parseSentence()) {
							parseFailed = true;
						} else {
							parseFailed = false;
							failTiming = 0;
							state.status = 2;
						}
					}
					if (PlatformInfo.isLegacyStyle && state.status != 2) {
						state.status = 1;
					}
					// give up on the connection after 10 seconds without a valid sentence
					if (parseFailed) {
						// failTiming marks the first failure of a run, and any valid sentence
						// resets it. Example: failures at 0 s and at 9.9 s continue, but one at 10
						// s breaks.
						if (failTiming == 0) {
							failTiming = 1;
							failStartMs = GameUtils.currentTimeMillisInt();
						} else if (GameUtils.currentTimeMillisInt() - failStartMs >= 10000) {
							break;
						}
					} else if (reportOnStop || stopRequested) {
						this.timedOut = true;
						break;
					}

					// Once GGA and GSV are also seen, idle is set after 30 s (or at first) with no
					// satellites in use or visible. If satellites come back into use while
					// visibleCount is 0, the hint is re-armed.
					if ((receivedFlags & 2) == 2) {
						if ((receivedFlags & 5) == 5) {
							if (state.rawB + state.visibleCount == 0 && (lastActivityTime == 0 || GameUtils.currentTimeMillisInt() - lastActivityTime > 30000)) {
								idle = true;
							}
							if (state.rawB > 0) {
								if (idle) {
									idle = false;
									if (state.visibleCount == 0) {
										positionRequested = false;
									}
								}
								lastActivityTime = GameUtils.currentTimeMillisInt();
							}
						}

						if (!positionRequested) {
							positionRequested = true;
							// The hint goes out only for fix quality 0 or 1 with touchEnabled set.
							// positionRequested still latches, so the hint is not retried unless
							// re-armed.
							if (state.fixQuality <= 1) {
								if (RecordStorage.touchEnabled) {
									sendPsrf104(1);
								}
							}
						}
					}

					// A pending value in gridWidth is sent once as the PSRF104 argument and then
					// cleared.
					if (RecordStorage.gridWidth != 0) {
						sendPsrf104(RecordStorage.gridWidth);
						RecordStorage.gridWidth = 0;
					}
				}

				if (resetRequested) {
					state.status = 8;
				}

				if (state.status != 8) {
					// Legacy platforms report a drop as 5 unless the last status was 2 or 1; other
					// platforms use 7.
					int next = PlatformInfo.isLegacyStyle && state.status != 2 && state.status != 1 ? 5 : 7;
					state.status = next;
				}

				closeStreams();
				this.connected = false;
			} else if (state.status == 8) {
				state.status = 7;
			}

			if (reportOnStop || stopRequested) break;

			this.retryCount++;

			// back off between reconnection attempts
			int delay;
			// Waits are 1 s for attempts 1 to 9, 10 s for attempts 10 to 14, then 60 s. A
			// requested reset uses retryDelay instead.
			if (retryCount < 10) {
				delay = 1000;
			} else if (retryCount < 15) {
				delay = 10000;
			} else {
				delay = 60000;
			}
			if (resetRequested) delay = retryDelay;

			int deadline = GameUtils.currentTimeMillisInt();
			// wakeFlag cuts the wait short, paused stretches it until wake clears it, and a
			// listener ends it in either case.
			while ((GameUtils.currentTimeMillisInt() - deadline <= delay && !wakeFlag) || paused) {
				if (listener != null) {
					break;
				}
				GameUtils.sleep(100);
			}
			this.wakeFlag = false;
		}

		// The watchdog timer is cancelled before onStopped so that it no longer fires for a
		// finished loop.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		onStopped();
	}

	/**
	 * The session ends after the current line and status becomes 8. The next reconnect waits delay
	 * ms.
	 */
	public final void requestReconnect(int delay) {
		this.resetRequested = true;
		this.retryDelay = delay;
	}

	public final boolean isRunning() {
		return this.running;
	}

	/**
	 * Callers must hold a line of at least 6 characters, which parseSentence checks first.
	 */
	public final boolean matchesHeader(char[] expected) {
		for (int i = 0; i < 5; i++) {
			if (buffer[1 + i] != expected[i]) {
				return false;
			}
		}
		return true;
	}

	public final void onStopped() {
		this.state.status = 0;
		this.running = false;

		if (this.listener != null) {
			synchronized (this.listener) {
				this.listener.notifyAll();
			}
		}

		if (this.reportOnStop) {
			GpsManager.getHub().onReaderStopped(this, this.timedOut, this.startedFlag);
		}
	}

	protected final boolean parseSentence() {
		if (length < 6) return false;
		if (buffer[0] != '$') return false;
		if (buffer[length - 3] != '*') return false;

		// Example: a line ending in '*4F' gives 4*16+15 = 79, which must equal the XOR of every
		// character between '$' and '*'.
		int expected = GameUtils.hexValue(buffer[length - 2]) * 16 + GameUtils.hexValue(buffer[length - 1]);

		// NMEA checksum: XOR of all characters between '$' and '*'
		int checksum = 0;
		for (int i = 1; i < length - 3; i++)
			checksum ^= buffer[i];
		if (expected != checksum) return false;

		// A line whose header is not followed by a comma counts as valid but is not parsed.
		if (buffer[6] != ',') return true;

		// The reader starts after 'XXXXX,' at index 7 and stops before '*', a span of length - 10
		// characters.
		ByteReader reader = new ByteReader(buffer, 7, length - 7 - 3);

		if (matchesHeader(GGA_HEADER)) {
			return parseGgaSentence(reader);
		} else if (matchesHeader(GLL_HEADER)) {
			return parseGllSentence();
		} else if (matchesHeader(GSA_HEADER)) {
			return parseGsaSentence(reader);
		} else if (matchesHeader(GSV_HEADER)) {
			return parseGsvSentence(reader);
		} else if (matchesHeader(RMC_HEADER)) {
			return parseRmcSentence(reader);
		} else if (matchesHeader(VTG_HEADER)) {
			return parseVtgSentence(reader);
		}

		// Unknown sentence types count as valid, which keeps the connection from timing out.
		return true;
	}

	private boolean parseGgaSentence(ByteReader reader) {
		reader.skip(6);

		state.visibleCount = reader.readField();

		reader.skip(1);

		state.satelliteCount = reader.readFieldScaled(1000);

		receivedFlags |= 1;
		return true;
	}

	private static boolean parseGllSentence() {
		return true;
	}

	/**
	 * The 12 snrArray slots match the fixed loop count, so exactly twelve fields are consumed
	 * before the three scaled values.
	 */
	private boolean parseGsaSentence(ByteReader reader) {
		reader.skip(1);

		state.fixQuality = reader.readField();

		for (int i = 0; i < 12; i++) {
			state.snrArray[i] = reader.readField();
		}

		state.rawA = reader.readFieldScaled(1000);
		state.heading = reader.readFieldScaled(1000);
		state.zone = reader.readFieldScaled(1000);
		receivedFlags |= 2;
		return true;
	}

	// GSV data is spread over several sentences; collect them and publish once the last one arrives
	private boolean parseGsvSentence(ByteReader reader) {
		int totalSentences = reader.readField();
		int sentenceNumber = reader.readField();
		int totalSats = reader.readField();

		// Sentence 1 starts a group, and each later one must follow the previous number, or the
		// group is dropped until the next sentence 1. Example: 1, 2, 4 stops at 4.
		if (sentenceNumber == 1) {
			sequenceNumber = 1;
		} else if (sequenceNumber + 1 == sentenceNumber) {
			sequenceNumber++;
		} else {
			sequenceNumber = 0;
			return true;
		}

		int satsInThisMessage;
		// Example: 3 sentences with 10 satellites give 4, then 4, then 10 - 8 = 2.
		if (sentenceNumber < totalSentences) {
			satsInThisMessage = 4;
		} else {
			satsInThisMessage = totalSats - 4 * (totalSentences - 1);
		}
		if (satsInThisMessage > 4) {
			satsInThisMessage = 4;
		}

		int satIndex = 4 * (sentenceNumber - 1);

		for (int i = 0; i < satsInThisMessage; i++) {
			int prn = reader.readField();
			int elevation = reader.readFieldScaled(100);
			int snr = reader.readFieldScaled(100);
			int inUse = reader.readField();
			// Entries past the 12 slots are still read to advance the reader, but they are not
			// stored.
			if (satIndex >= 0 && satIndex < satellites.length) {
				if (satellites[satIndex] == null) {
					satellites[satIndex] = new SatelliteInfo();
				}
				satellites[satIndex].prn = prn;
				satellites[satIndex].elevation = elevation;
				satellites[satIndex].snr = snr;
				satellites[satIndex].inUse = inUse;
			}
			satIndex++;
		}

		if (totalSentences != sentenceNumber) {
			return true;
		}

		// On the last sentence, entries are copied up to the smaller of totalSats and 12, stopping
		// at the first slot never filled. rawB becomes the sum of each copied satellite's last
		// field.
		state.rawB = 0;

		int count = totalSats;
		if (count > satellites.length) {
			count = satellites.length;
		}
		if (count > state.satelliteInfos.length) {
			count = state.satelliteInfos.length;
		}
		if (count < 0) {
			count = 0;
		}

		for (int i = 0; i < count; i++) {
			if (satellites[i] == null) {
				count = i;
				break;
			}
			if (state.satelliteInfos[i] == null) {
				state.satelliteInfos[i] = new SatelliteInfo();
			}
			state.satelliteInfos[i].prn = satellites[i].prn;
			state.satelliteInfos[i].elevation = satellites[i].elevation;
			state.satelliteInfos[i].snr = satellites[i].snr;
			state.satelliteInfos[i].inUse = satellites[i].inUse;
			state.rawB += satellites[i].inUse;
		}

		state.satelliteTotal = count;

		receivedFlags |= 4;
		return true;
	}

	private boolean parseRmcSentence(ByteReader reader) {
		String date = reader.readText();

		state.active = reader.readText().equals("A");

		state.positionA.setCoordsFromString(reader.readFieldScaled(10000), reader.readText());
		state.positionA.setAltCoordsFromString(reader.readFieldScaled(10000), reader.readText());
		// positionB keeps the coordinates as parsed, before applyOffset changes positionA.
		state.positionA.copyTo(state.positionB);
		state.positionA.applyOffset();

		reader.skip(2);

		String time = reader.readText();

		// The first text field and the one read after the two skipped fields are passed to setDate
		// as date and time.
		state.setDate(date, time);
		state.markFix();
		state.lastFixTime = GameUtils.currentTimeMillisInt();
		state.hasTrack = true;
		receivedFlags |= 8;
		return true;
	}

	private boolean parseVtgSentence(ByteReader reader) {
		// refresh uses the new timeSince and speed to update altitudeBase and altitude.
		state.timeSince = reader.readFieldScaled(100);

		reader.skip(5);

		state.speed = reader.readFieldScaled(1000);

		state.refresh();

		receivedFlags |= 16;
		return true;
	}

	/**
	 * Returns true once a newline arrives or 256 characters are kept. It returns false at end of
	 * stream, on any exception including streams closed by the watchdog, or when a listener is
	 * set. CR and other control characters are dropped, so CRLF endings leave clean lines.
	 */
	protected final boolean readLine() {
		if (this.timer == null) {
			// The watchdog starts the first time and again after a timeout has cancelled it.
			this.timer = ScheduledTask.startRepeating(this, 1000, 1000);
		}

		try {
			int count = 0;
			while (listener == null) {
				this.readDeadline = GameUtils.currentTimeMillisInt() + 10000;

				int available;
				// Except on Evo and N7x, a backlog of more than 2048 bytes is discarded so that
				// parsing stays close to real time.
				if (!PlatformInfo.isEvo && !PlatformInfo.isN7x && (available = this.inputStream.available()) > 2048) {
					this.inputStream.skip(available);
				}

				int ch = this.inputStream.read();

				this.readDeadline = 0;

				if (ch <= -1) {
					return false;
				}

				// The line is cut at 256 characters, so the index never goes past 255.
				if (ch == 10 || count >= 256) {
					length = count;
					return true;
				}

				if (ch >= 32 && ch < 128) {
					buffer[count++] = (char) ch;
				}
			}
			return false;
		} catch (Throwable t) {
			readDeadline = 0;
			return false;
		}
	}

	protected final void sendPsrf104(int enable) {
		DateStamp stamp = new DateStamp();

		// Nothing is sent unless nightMode is set, and an argument of 0 is sent as 1. The time is
		// now minus pointsTotal, given as a GPS week and whole seconds into that week.
		if (!RecordStorage.nightMode) return;

		if (enable == 0) enable = 1;

		stamp.setGpsTime(DateStamp.nowMillis() - RecordStorage.pointsTotal);

		int week = stamp.week;
		int ms = stamp.msInWeek;

		String paramA = GameUtils.formatDecimal(RecordStorage.gemCount, 100000, 0, 5);
		String paramB = GameUtils.formatDecimal(RecordStorage.coinsSpent, 100000, 0, 5);

		sendSentence(new StringBuffer()
			.append("PSRF104,")
			.append(paramB).append(",")
			.append(paramA).append(",")
			.append(0).append(",")
			.append(0).append(",")
			.append(ms / 1000).append(",")
			.append(week).append(",")
			.append(12).append(",")
			.append(enable)
			.toString());
	}

	public final void wake() {
		this.paused = false;
		this.wakeFlag = true;
	}

	public void run() {
	}

	/**
	 * Example: a checksum of 10 becomes "a", which is uppercased to "A" and padded to "0A".
	 */
	protected final boolean sendSentence(String body) {
		int checksum = 0;
		int length = body.length();
		for (int i = 0; i < length; i++)
			checksum ^= body.charAt(i);

		String hex = Integer.toString(checksum, 16).toUpperCase();
		if (checksum < 16) {
			hex = new StringBuffer().append("0").append(hex).toString();
		}

		String sentence = new StringBuffer()
			.append("$").append(body).append("*").append(hex).append("\r\n")
			.toString();

		return writeBytes(sentence);
	}

	public void start() {
		// running is set before the thread starts, so isRunning is already true; onStopped clears
		// it.
		this.running = true;
		super.start();
	}

	public void schedule(Timer t) {
		if (t == this.timer) {
			checkReadTimeout(t);
		}
	}

	private void checkReadTimeout(Timer t) {
		// Once the deadline has passed, the streams under the blocked read are closed. Clearing
		// the timer lets readLine start a new one. On N7x, status 8 is set, and the loop keeps it
		// through the drop.
		if (this.readDeadline != 0 && this.readDeadline - GameUtils.currentTimeMillisInt() < 0) {
			this.readDeadline = 0;
			t.cancel();
			this.timer = null;

			if (PlatformInfo.isN7x) {
				state.status = 8;
			}

			closeStreams();
		}
	}

	// configure the output rates of the standard NMEA sentences
	protected void sendInitSequence() {
		sendSentence("PSRF103,00,00,01,01");
		sendSentence("PSRF103,01,00,00,01");
		sendSentence("PSRF103,02,00,01,01");
		sendSentence("PSRF103,03,00,05,01");
		sendSentence("PSRF103,04,00,01,01");
		sendSentence("PSRF103,05,00,01,01");
	}

	protected final boolean writeBytes(String data) {
		try {
			// Uses the platform default encoding; only an IOException returns false.
			this.outputStream.write(data.getBytes());
			this.outputStream.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
