/*
 * Runs HTTP requests and raw socket sessions on background threads, with server selection, retries
 * and a timer-driven watchdog. A request built with a path and a listener goes through execute,
 * which works in these steps: it picks a server index and adds device parameters to the URL or
 * POST body. It then connects, checks the status, and either passes the open stream to the
 * listener's processResponse or reads the whole body into data, reporting one result code through
 * onFinished. The chosen server (kept in Storage), the session cookie and the attempt and error
 * counters are static and shared by every instance. Server probes are short-lived instances with
 * url set, which run sends down the runBackground path while the caller waits up to ten seconds. A
 * socket mode opened by connectSocket uses readRaw and sendBytes, with a deadline that the
 * watchdog timer enforces by closing the streams.
 */
package app.IO;

import app.AppUtil;
import app.CMidlet;
import app.DeviceInfo;
import app.Storage;
import app.ScreenRouter;
import app.StringResources;
import app.TimerCallback;
import app.TimerJob;
import app.TrackedThread;
import app.UI.UiScreen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Implements TimerCallback so that attachTimer can route ticks to checkWatchdog or checkTimeout,
 * by matching the given Timer against the two timers this object schedules.
 */
public class HttpTransfer implements Runnable, TimerCallback {
	/**
	 * Slot 0 is empty and means no server has been chosen yet. selectServer and findWorkingServer
	 * pick slots 1 to 3 at random and use slot 4 as the last fallback; on test builds picks are
	 * shifted up by four into slots 5 to 7. checkServer appends the probe path to the chosen
	 * entry.
	 */
	public static String[] serverUrls = { null, "http://server1.routeapp.example:80", "http://server2.routeapp.example:80",
			"http://server3.routeapp.example:80", "http://server4.routeapp.example:8080", "http://server11.routeapp.example:8081",
			"http://server12.routeapp.example:8082", "http://server13.routeapp.example:8083", "http://server4.routeapp.example:8088",
			"http://192.168.50.61", "http://192.168.0.63", "http://192.168.50.10", "http://192.168.0.122" };

	/**
	 * Set while findWorkingServer probes servers; checkWatchdog returns early while it is true, so
	 * probing time is not counted as an idle request.
	 */
	protected boolean busy;
	protected boolean cancelled;
	protected boolean finished;
	private boolean success;

	private String url;
	/**
	 * Counts calls to closeStreamsOnce; only the first call since the last reset closes anything.
	 */
	private int closeCount;
	private int errorCode;
	/**
	 * These process-wide counters feed sendHelpPing: attempts started, attempts ending in
	 * SecurityException, and attempts that got a usable response.
	 */
	private static int securityErrors;
	private static int connectAttempts;
	private static int successCount;
	private HttpConnection connection;
	/**
	 * bytesRead counts bytes consumed from input in the current response, and contentLength is the
	 * length the connection reported, negative when unknown. The line and block readers stop once
	 * bytesRead reaches a non-negative contentLength.
	 */
	public int bytesRead;
	public int contentLength;
	public byte[] data;
	/**
	 * Lets the stale-server reset in selectServer run only on the first request of the process.
	 */
	private static boolean serverChecked;
	private static boolean helpRequested;
	private String errorMessage;
	private String errorText;
	private Object notifyLock;
	private String fullUrl;
	protected boolean aborted;
	protected boolean done;
	private String gpsHeader;
	private String isrcHeader;
	private String idHeader;
	private String ownerHeader;
	private String userAgent1;
	private String userAgent2;
	private String userAgent3;
	private int httpStatus;
	/**
	 * Set by prepareConnection for each attempt. When true, openConnection uses
	 * ProxyHttpConnection, and a SecurityException leads to one more attempt after
	 * disableServerList.
	 */
	protected boolean retryAllowed;
	protected boolean processing;
	protected boolean reading;
	private InputStream input;
	private String providerMessage;

	boolean extended;

	private boolean slowNetwork;
	private int lastTouchTime;
	private int lastProgressTime;
	SmsListener listener;
	/**
	 * Set by markCached; it shortens the watchdog timeouts for later stages and makes
	 * checkWatchdog report the timeout itself.
	 */
	protected boolean cachedOnly;
	boolean skipRetry;
	String queryString;
	String path;
	private String postBody;
	private int resultCode;
	/**
	 * Counts consecutive SecurityExceptions across requests and resets on any attempt that gets
	 * past connecting. execute uses it to report 10011 for the first failure and 10012 for
	 * repeats.
	 */
	private static int securityErrorCount;
	/**
	 * Session cookie captured from a response and sent by setCookieHeader on every later request,
	 * by any instance.
	 */
	private static String cookie;
	protected int bytesReceived;
	protected boolean timedOut;
	/**
	 * Cached result of inputStream.available(). readRaw decrements it for each byte, so
	 * available() only asks the stream again once the count reaches zero.
	 */
	private int available;
	private StreamConnection streamConnection;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Absolute time, in AppUtil milliseconds, by which the current readRaw must finish; zero means
	 * no timed read is pending.
	 */
	private int deadline;
	private Timer watchdog;
	private static UiScreen progressLog;

	/**
	 * Stage 0 while connecting, 1 while waiting for the response, 2 once reading; checkWatchdog
	 * uses it to choose both the timeout and the timeout code. It is guarded by stateLock together
	 * with pendingCode.
	 */
	private int attemptStage;
	/**
	 * Timeout code chosen by checkWatchdog; execute takes it over after the aborted attempt has
	 * closed.
	 */
	protected int pendingCode;
	private Object stateLock;
	private Timer timer;
	byte[] postData;
	int postOffset;
	int postLength;
	private String baseQuery;
	boolean postMode;
	/**
	 * getBaseUrl returns this when Storage.useTestUrl is set; a 'p:' line in a server-list
	 * response replaces it.
	 */
	public static String serverBaseUrl = "http://www20.routeapp.example/mapsite";

	/**
	 * Fetches the server list to confirm that the network works; the text response may also update
	 * serverBaseUrl. The second try sets skipRetry, so it stays off the ProxyHttpConnection path.
	 * It runs only when prompts are not hidden, gprsProtocol is 0 and canUseDefaultServers allows
	 * it. If only that second try succeeds, disableServerList keeps later requests off the retry
	 * path.
	 */
	public static boolean checkServerList(String errText) {
		if (runCheck("http://www.routeapp.example/serverlist/serverlist.txt", false, false, errText)) {
			return true;
		}
		if (!Storage.hidePrompts && Storage.gprsProtocol == 0 && canUseDefaultServers() && runCheck(
				"http://www.routeapp.example/serverlist/serverlist.txt", false, true, errText)) {
			disableServerList();
			return true;
		}
		return false;
	}

	public HttpTransfer() {
		stateLock = new Object();
		notifyLock = new Object();
		cachedOnly = false;
	}

	public HttpTransfer(String url, String query, boolean binaryMode, SmsListener callback) {
		stateLock = new Object();
		notifyLock = new Object();
		cachedOnly = false;
		this.path = url;
		queryString = query;
		listener = callback;
		extended = binaryMode;
	}

	/**
	 * The probe thread is started while this thread holds the request's monitor, so the notify at
	 * the end of runBackground cannot fire before wait has released it. After at most ten seconds
	 * the request is cancelled and its success flag is read, whether or not the thread has
	 * finished.
	 */
	private static boolean runCheck(String url, boolean binaryMode, boolean bypassProxyList, String errText) {
		StringBuffer queryParams = new StringBuffer();
		HttpTransfer request = new HttpTransfer();
		synchronized (request) {
			queryParams.append("err=");
			if (errText != null) {
				queryParams.append(urlEncodeAll(errText));
			}
			// POST is used only for binary probes, and only when isGprsDataAccess allows it; the
			// err text always goes in queryString.
			request.postMode = (isGprsDataAccess() && binaryMode);
			request.extended = binaryMode;
			request.url = url;
			request.queryString = queryParams.toString();
			request.skipRetry = bypassProxyList;
			TrackedThread.create(request).start();
			try {
				request.wait(10000L);
			} catch (Throwable throwable) {
			}
			request.cancel();
		}
		return request.success;
	}

	/**
	 * Returns false only if setting the header throws; having no stored cookie is not a failure.
	 */
	private boolean setCookieHeader() {
		if (cookie != null && cookie.length() > 0) {
			try {
				connection.setRequestProperty("Cookie", cookie);
			} catch (IOException ioException) {
				return false;
			}
		}
		return true;
	}

	private boolean readCookie() {
		String sessionCookie = findSessionCookie();
		if (sessionCookie == null) {
			return false;
		}
		cookie = sessionCookie;
		return true;
	}

	/**
	 * Scans at most 100 header keys and matches the exact lower-case key set-cookie. It returns
	 * the part of the value from the session id marker up to the next ';', or to the end of the
	 * value. A set-cookie header without the marker is skipped; one with a null value ends the
	 * search with null.
	 */
	private String findSessionCookie() {
		int k = 0;
		try {
			while (k < 100) {
				String key = connection.getHeaderFieldKey(k);
				if (key == null) {
					break;
				}
				if (key.equals("set-cookie")) {
					String querystring = connection.getHeaderField(k);
					if (querystring == null) {
						return null;
					}
					int i = querystring.indexOf("ASPSESSIONID");
					if (i >= 0) {
						int j = querystring.indexOf(';', i);
						if (j >= 0) {
							return querystring.substring(i, j);
						}
						return querystring.substring(i);
					}
				}
				k++;
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Builds up to three byte blocks. The head comes from postBody, the body is the postData
	 * slice, and a closing-boundary tail is added only for multipart. The declared length is their
	 * sum: for postBody "a=1" alone the head is "a=1\r\n", five bytes, so the length header is 5.
	 * The stream is flushed and closed here only for connections that are not ProxyHttpConnection.
	 */
	private boolean writePost() {
		byte[] head = null;
		byte[] body = null;
		byte[] tail = null;
		int headLength = 0;
		int bodyOffset = 0;
		int tailLength = 0;
		int bodyLength = 0;
		StringBuffer stringbuffer = new StringBuffer();
		boolean result = true;
		OutputStream outputstream;
		try {
			// Both parts present means multipart: the form text goes in a postparam part and the
			// raw bytes in a postdata part. postData alone is sent as an octet stream, and
			// postBody alone as a urlencoded form.
			boolean multipart = postData != null && postBody != null;
			String contentType;
			if (multipart) {
				contentType = "multipart/form-data; boundary=" + "d3Affn4aj2meboundary";
			} else if (postData != null) {
				contentType = "application/octet-stream";
			} else {
				contentType = "application/x-www-form-urlencoded";
			}
			connection.setRequestProperty("Content-Type", contentType);
			if (postBody != null) {
				stringbuffer.setLength(0);
				if (multipart) {
					appendPart(stringbuffer, "postparam", "application/x-www-form-urlencoded");
				}
				stringbuffer.append(postBody);
				stringbuffer.append("\r\n");
				if (multipart) {
					appendPart(stringbuffer, "postdata", "application/octet-stream");
				}
				String headText = stringbuffer.toString();
				head = headText.getBytes();
				headLength = head.length;
			}
			if (postData != null) {
				body = postData;
				bodyLength = postLength;
				bodyOffset = postOffset;
			}
			if (multipart) {
				stringbuffer.setLength(0);
				stringbuffer.append("\r\n--");
				stringbuffer.append("d3Affn4aj2meboundary");
				stringbuffer.append("--\r\n");
				String tailText = stringbuffer.toString();
				tail = tailText.getBytes();
				tailLength = tail.length;
			}
			// XContent-Length is always set; the standard Content-Length header is added only for
			// ProxyHttpConnection.
			String lengthText = Integer.toString(headLength + bodyLength + tailLength);
			connection.setRequestProperty("XContent-Length", lengthText);
			if (connection instanceof ProxyHttpConnection) {
				connection.setRequestProperty("Content-Length", lengthText);
			}
			outputstream = connection.openOutputStream();
		} catch (IOException ioexception) {
			return false;
		}
		// Each block is written even if an earlier one failed, and result ANDs all the outcomes.
		// Only the body block reports progress to the listener.
		if (head != null) {
			result = result & writeChunk(outputstream, head, 0, headLength, false);
		}
		if (body != null) {
			result = result & writeChunk(outputstream, body, bodyOffset, bodyLength, true);
		}
		if (tail != null) {
			result = result & writeChunk(outputstream, tail, 0, tailLength, false);
		}
		if (!(connection instanceof ProxyHttpConnection)) {
			try {
				outputstream.flush();
				outputstream.close();
				outputstream = null;
			} catch (IOException ex) {
			}
		}
		return result;
	}

	/**
	 * Writes in pieces of len/20 bytes, but never less than 4096. For example, 200000 bytes go in
	 * 10000-byte pieces, while 50000 bytes go in 4096-byte pieces. Each piece refreshes the
	 * watchdog. Progress reaches the listener at most every 200 ms, and a false reply sets
	 * cancelled, so the next piece returns false.
	 */
	private boolean writeChunk(OutputStream outputstream, byte[] buff, int offset, int len, boolean reportProgress) {
		try {
			int lastTouch = AppUtil.currentTimeMillisInt();
			if (listener != null && reportProgress) {
				listener.onProgress(this, 0, len);
			}
			int max = len / 20;
			if (max < 4096) {
				max = 4096;
			}
			int chunk;
			for (int sent = 0; sent < len; sent += chunk) {
				if (cancelled || aborted) {
					return false;
				}
				touch();
				chunk = len - sent;
				if (chunk > max) {
					chunk = max;
				}
				if (listener != null && reportProgress && AppUtil.currentTimeMillisInt()
						- lastTouch >= 200) {
					if (!listener.onProgress(this, sent, len)) {
						cancelled = true;
					}
					lastTouch = AppUtil.currentTimeMillisInt();
				}
				outputstream.write(buff, offset + sent, chunk);
			}
			if (listener != null && reportProgress) {
				listener.onProgress(this, len, len);
			}
		} catch (IOException ioexception) {
			return false;
		}
		return true;
	}

	/**
	 * Emits a part header: the boundary line, Content-Disposition with the given name, an optional
	 * Content-Type, then the blank line that separates the headers from the part body.
	 */
	private static void appendPart(StringBuffer buffer, String disposition, String contentType) throws IOException {
		buffer.append("--");
		buffer.append("d3Affn4aj2meboundary");
		buffer.append("\r\n");
		buffer.append("Content-Disposition: form-data; name=\"");
		buffer.append(disposition);
		buffer.append("\"\r\n");
		if (contentType != null) {
			buffer.append("Content-Type: ");
			buffer.append(contentType);
			buffer.append("\r\n");
		}
		buffer.append("\r\n");
	}

	/**
	 * Unless forced, it asks at most once per process. It asks only when connect attempts
	 * outnumber security errors and no attempt has succeeded, meaning failures that are not all
	 * permission denials.
	 */
	public static void sendHelpPing(boolean force) {
		if (!force) {
			if (helpRequested) {
				return;
			}
			if (connectAttempts <= securityErrors || successCount > 0) {
				return;
			}
			helpRequested = true;
		}
		StringResources.isHelpAvailable("helpgprs.php?force=" + (force ? 1 : 0));
	}

	/**
	 * Returns -1 if querying the stream throws, for example before connectSocket has opened it.
	 */
	public final int available() {
		if (available == 0) {
			try {
				available = inputStream.available();
			} catch (Throwable throwable) {
				return -1;
			}
		}
		return available;
	}

	/**
	 * Sets the flag that the I/O loops and the watchdog poll. For probe instances, whose url is
	 * set by runCheck, it also tries to close the connection so a blocked request thread wakes up.
	 */
	public final void cancel() {
		cancelled = true;
		if (url != null) {
			closeIfIdle();
		}
	}

	/**
	 * Refreshes the idle clock first, so entering a stage restarts that stage's timeout.
	 */
	private void setStage(int newStage) {
		touch();
		synchronized (stateLock) {
			attemptStage = newStage;
		}
	}

	/**
	 * Returns false at once when a server is pinned or on a test build. Otherwise it confirms the
	 * network through checkServerList and probes candidates within a 60-second budget. The first
	 * candidate that answers is stored in Storage, together with the start time.
	 */
	private boolean findWorkingServer(int errorCode) {
		if (Storage.preferredServer != 0 || DeviceInfo.isTestBuild) {
			return false;
		}
		String errText = getErrorDetail(errorCode);
		busy = true;
		boolean found = false;
		if (checkServerList(errText) && !cancelled) {
			int startedAt = AppUtil.currentTimeMillisInt();
			// With offset 1 the middle steps give 2, 3, then 4 wrapped to 1; with offset 2 they
			// give 3, 1, 2. A candidate equal to the current index becomes 0 and is skipped,
			// because step 0 already tried it.
			int offset = AppUtil.randomInRange(0, 2);
			// first the current server, then the others in random order, the fallback server last
			for (int i = 0;
					!cancelled && i <= 4 && AppUtil.currentTimeMillisInt() - startedAt <= 60000;
					i++) {
				int candidate;
				if (i == 0) {
					candidate = Storage.serverIndex;
				} else if (i == 4) {
					candidate = 4;
					if (DeviceInfo.isTestBuild) {
						continue;
					}
				} else {
					candidate = i + offset;
					if (candidate > 3) {
						candidate -= 3;
					}
					if (DeviceInfo.isTestBuild) {
						candidate += 4;
					}
					if (candidate == Storage.serverIndex) {
						candidate = 0;
					}
				}
				if (candidate > 0) {
					if (checkServer(candidate, errText)) {
						Storage.serverIndex = candidate;
						Storage.serverFoundTime = startedAt;
						Storage.saveSettings();
						found = true;
						break;
					}
				}
			}
		}
		touch();
		busy = false;
		return found;
	}

	public static boolean checkServer(int serverIndex, String errText) {
		return runCheck(serverUrls[serverIndex] + "/j2me/J2MECheck.asp", true, false, errText);
	}

	/**
	 * In POST mode the identification headers are left out, because buildQuery already put them
	 * into the POST body through appendHeaders with allHeaders set.
	 */
	private boolean setHeaders() {
		try {
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Accept", "application/octet-stream,application/routeapp,*/*");
			if (!postMode) {
				connection.setRequestProperty("X-User-Agent1", userAgent1);
				connection.setRequestProperty("X-User-Agent2", userAgent2);
				connection.setRequestProperty("X-User-Agent3", userAgent3);
				connection.setRequestProperty("X-GPS-Sensor", gpsHeader);
				connection.setRequestProperty("X-Ident", idHeader);
				connection.setRequestProperty("X-Owner", ownerHeader);
				connection.setRequestProperty("X-ISRC", isrcHeader);
			}
			return true;
		} catch (IOException ioexception) {
			return false;
		}
	}

	/**
	 * Synchronized because the request thread, cancel and checkWatchdog can all reach it. execute
	 * resets closeCount at the start of each attempt and again once the input stream is open, so
	 * that stream is still closed at the end of the attempt. Errors while closing are ignored.
	 */
	private synchronized void closeStreamsOnce() {
		if (closeCount++ > 0) {
			return;
		}
		try {
			if (input != null) {
				input.close();
			}
		} catch (Throwable throwable) {
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Throwable throwable) {
		}
	}

	public static int readSignedByte(byte[] data, int offset) {
		return data[offset];
	}

	public static int readUnsignedByte(byte[] data, int offset) {
		return data[offset] & 0xff;
	}

	/**
	 * Example: bytes FE FF give 65534, which is at least 32768, so the result is -2.
	 */
	public static int readShortSigned(byte[] data, int offset) {
		int val = readUnsignedShort(data, offset);
		if (val >= 32768) {
			val -= 65536;
		}
		return val;
	}

	public static int readUnsignedShort(byte[] data, int offset) {
		return (data[offset + 0] & 0xff) + ((data[offset + 1] & 0xff) << 8);
	}

	/**
	 * Example: bytes 01 02 03 give 0x030201, while readInt24BE reads the same bytes as 0x010203.
	 */
	public static int readInt24(byte[] data, int offset) {
		return (data[offset + 0] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 2] & 0xff) << 16);
	}

	public static int readIntLE(byte[] data, int offset) {
		return (data[offset + 0] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 2] & 0xff) << 16)
				+ ((data[offset + 3] & 0xff) << 24);
	}

	public static int readInt24BE(byte[] data, int offset) {
		return (data[offset + 2] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 0] & 0xff) << 16);
	}

	/**
	 * Expects bare host:port text and splits it at the first colon; without a colon the whole text
	 * is the host, and parsePort returns 0.
	 */
	public static String stripPort(String url) {
		int i = url.indexOf(':');
		if (i < 0) {
			return url;
		}
		return url.substring(0, i);
	}

	public static int parsePort(String url) {
		int i = url.indexOf(':');
		if (i < 0) {
			return 0;
		}
		return AppUtil.parseIntOrZero(url.substring(i + 1));
	}

	public static String urlEncodeAll(String url) {
		return urlEncode(url, true);
	}

	/**
	 * Works on the string's bytes from AppUtil.stringToBytes, with utf8 passed through. A space
	 * becomes '+', and ASCII letters, digits and the listed marks stay as they are. Every other
	 * byte becomes '%' followed by two upper-case hex digits, so "a b" becomes "a+b".
	 */
	public static String urlEncode(String url, boolean utf8) {
		String safeChars = "$-_.+!*'(),";
		StringBuffer stringBuffer = new StringBuffer();
		byte[] bytes = AppUtil.stringToBytes(url, utf8);
		for (int i = 0; i < bytes.length; i++) {
			// b is signed, so bytes above 127 are negative, fail every range test and are always
			// escaped.
			int b = bytes[i];
			if (b == 32) {
				stringBuffer.append('+');
				continue;
			}
			if (b >= 97 && b <= 122 || b >= 65 && b <= 90 || b >= 48 && b <= 57 || safeChars.indexOf((char) b) >= 0) {
				stringBuffer.append((char) b);
				continue;
			}
			stringBuffer.append("%");
			stringBuffer.append(AppUtil.toHex((byte) b, 2).toUpperCase());
		}

		return stringBuffer.toString();
	}

	/**
	 * The writers mirror the readers: little-endian, low byte first, keeping only the low 8 bits
	 * of each shifted value.
	 */
	public static void writeShortLE(byte[] data, int offset, int value) {
		data[offset + 0] = (byte) (value & 0xff);
		data[offset + 1] = (byte) ((value >> 8) & 0xff);
	}

	public static void writeByteLow(byte[] data, int offset, int value) {
		data[offset + 0] = (byte) (value & 0xff);
	}

	public static void writeIntLE(byte[] data, int offset, int value) {
		data[offset + 0] = (byte) (value & 0xff);
		data[offset + 1] = (byte) ((value >> 8) & 0xff);
		data[offset + 2] = (byte) ((value >> 16) & 0xff);
		data[offset + 3] = (byte) ((value >> 24) & 0xff);
	}

	public static void writeBytes(byte[] data, int offset, byte[] values) {
		System.arraycopy(values, 0, data, offset, values.length);
	}

	public static void copySlice(byte[] data, int offset, byte[] values, int start, int length) {
		System.arraycopy(values, start, data, offset, length);
	}

	public static String readString(byte[] data, int offset, int length) {
		return AppUtil.bytesToString(data, offset, length, true);
	}

	/**
	 * Copies at most length UTF-8 bytes, with no terminator or padding; a negative or too-large
	 * length copies the whole encoding.
	 */
	public static void copyString(byte[] data, int offset, String value, int length) {
		byte[] utf8 = AppUtil.stringToUtf8Bytes(value);
		if (length < 0 || length > utf8.length) {
			length = utf8.length;
		}
		System.arraycopy(utf8, 0, data, offset, length);
	}

	/**
	 * Only the reference is stored, so the array must stay unchanged until writePost has sent it.
	 */
	public final void setPostData(byte[] postData, int postOffset, int postLength) {
		this.postData = postData;
		this.postOffset = postOffset;
		this.postLength = postLength;
	}

	/**
	 * On devices with DeviceInfo's range flag set, closing is skipped unless this attempt uses the
	 * ProxyHttpConnection path (retryAllowed).
	 */
	private void closeIfIdle() {
		if (!DeviceInfo.isSeries60Range || retryAllowed) {
			closeStreamsOnce();
		}
	}

	/**
	 * Stops the socket watchdog and closes both streams and the connection, ignoring errors. It
	 * then clears the fields, so a second call does nothing and later socket I/O returns failure
	 * values.
	 */
	public final void closeConnections() {
		if (watchdog != null) {
			watchdog.cancel();
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Throwable throwable) {
			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Throwable throwable) {
			}
		}
		if (streamConnection != null) {
			try {
				streamConnection.close();
			} catch (Throwable throwable) {
			}
		}
		watchdog = null;
		outputStream = null;
		inputStream = null;
		streamConnection = null;
	}

	public final void markCached() {
		cachedOnly = true;
	}

	public final void markSlowNetwork() {
		slowNetwork = true;
	}

	/**
	 * Returns the first character of the next line, or '\0' at end of data or on an empty line;
	 * the rest of the line is consumed.
	 */
	public final char readChar() {
		String line = readLineSimple();
		return (line == null || line.length() < 1) ? '\0' : line.charAt(0);
	}

	/**
	 * Reads one socket line of at most 256 bytes within timeoutMs and returns null on timeout, end
	 * of stream or error. The bytes are decoded with the platform default encoding.
	 */
	public final String readStringN(int timeoutMs) {
		byte[] buffer = new byte[256];
		int len = readRaw(timeoutMs, true, buffer, 256);
		if (len < 0) {
			return null;
		}
		return new String(buffer, 0, len);
	}

	/**
	 * Reads up to maxLen socket bytes into buffer and returns how many were stored, or -1 on end
	 * of stream, timeout or any error. A non-negative timeoutMs sets deadline for checkTimeout,
	 * which closes the streams once it passes, so a blocked read throws. A negative timeoutMs
	 * leaves no deadline, because each call clears it on exit. With stopAtLine, a zero byte or
	 * '\n' ends the read and is not stored.
	 */
	public final int readRaw(int timeoutMs, boolean stopAtLine, byte[] buffer, int maxLen) {
		try {
			if (timeoutMs >= 0) {
				deadline = AppUtil.currentTimeMillisInt() + timeoutMs;
			}
			int write = 0;
			while (write < maxLen) {
				// Keeps the count cached by available() in step with the bytes taken.
				if (available > 0) {
					available--;
				}
				int val;
				if (DeviceInfo.isSonyEricsson && timeoutMs >= 0) {
					// poll until data arrives; a timeout leaves val at -1
					val = -1;
					while (deadline - AppUtil.currentTimeMillisInt() >= 0) {
						if (inputStream.available() > 0) {
							val = inputStream.read();
							break;
						}
						AppUtil.sleep(10);
					}
				} else {
					val = inputStream.read();
				}
				if (val < 0) {
					write = -1;
					break;
				}
				bytesReceived++;
				if (stopAtLine && (val <= 0 || val == 10)) {
					break;
				}
				buffer[write++] = (byte) (val & 0xff);
			}
			// Clearing deadline tells checkTimeout that no timed read is pending.
			deadline = 0;
			return write;
		} catch (Throwable throwable) {
			deadline = 0;
		}
		return -1;
	}

	/**
	 * Writes and then flushes. writeBytes and flushOutput split these two steps, so several writes
	 * can share one flush. All three return false instead of throwing.
	 */
	public final boolean sendBytes(byte[] buffer, int offset, int length) {
		try {
			outputStream.write(buffer, offset, length);
			outputStream.flush();
			return true;
		} catch (Throwable throwable) {
			return false;
		}
	}

	public final boolean writeBytes(byte[] buffer, int offset, int length) {
		try {
			outputStream.write(buffer, offset, length);
			return true;
		} catch (Throwable throwable) {
			return false;
		}
	}

	public final boolean flushOutput() {
		try {
			outputStream.flush();
			return true;
		} catch (Throwable throwable) {
			return false;
		}
	}

	public final boolean sendString(String line) {
		byte[] buffer = AppUtil.stringToUtf8Bytes(line);
		if (buffer == null) {
			return false;
		}
		return sendBytes(buffer, 0, buffer.length);
	}

	/**
	 * A configured proxy host always wins. Otherwise retryAllowed selects ProxyHttpConnection
	 * without a proxy host, and the default is Connector.open in READ_WRITE mode (3) with timeout
	 * exceptions enabled.
	 */
	private HttpConnection openConnection(String urlString) throws IOException {
		if (Storage.proxyEnabled && Storage.proxyHost.length() > 0) {
			return new ProxyHttpConnection(urlString, Storage.proxyHost);
		}
		if (retryAllowed) {
			return new ProxyHttpConnection(urlString, null);
		}
		return (HttpConnection) Connector.open(urlString, 3, true);
	}

	public static HttpTransfer openSocket(String address) throws Throwable {
		HttpTransfer transfer = new HttpTransfer();
		transfer.connectSocket(address);
		return transfer;
	}

	/**
	 * Schedules the one-second watchdog before opening, so checkTimeout can close a stalled
	 * session. On any failure everything is closed and the original error is rethrown.
	 */
	public final void connectSocket(String address) throws Throwable {
		bytesReceived = 0;
		try {
			watchdog = TimerJob.scheduleRepeating(this, 1000, 1000);
			ScreenRouter.lockUi();
			// The UI stays locked only around Connector.open, and finally releases it even if the
			// open throws.
			try {
				streamConnection = (StreamConnection) Connector.open(address, 3, true);
			} finally {
				ScreenRouter.unlockUi();
			}
			outputStream = streamConnection.openOutputStream();
			inputStream = streamConnection.openInputStream();
		} catch (Throwable throwable) {
			closeConnections();
			throw throwable;
		}
	}

	/**
	 * Returns -1 when the length is unknown or already overrun; for example, contentLength 1000
	 * with bytesRead 400 gives 600.
	 */
	public final int getRemaining() {
		if (contentLength < 0) {
			return -1;
		}
		int left = contentLength - bytesRead;
		if (left < 0) {
			return -1;
		}
		return left;
	}

	/**
	 * Copies up to length bytes into buffer at offset, in pieces sized as in writeChunk,
	 * refreshing the watchdog for each piece. Progress is reported on the first call for this
	 * instance, then at most every 200 ms, or every 500 ms when contentLength exceeds 30000. A
	 * false reply from the listener cancels the read. Returns false on cancel, abort, end of
	 * stream or error. Reaching contentLength ends the loop early and still returns true. While
	 * reading is true, a watchdog timeout is reported as 10024.
	 */
	public final boolean readFully(byte[] buffer, int offset, int length) {
		int totalRead = 0;
		reading = true;
		if (lastProgressTime == 0) {
			lastProgressTime = AppUtil.currentTimeMillisInt();
			if (listener != null) {
				listener.onProgress(this, totalRead, length);
			}
		}
		try {
			int chunkSize = length / 20;
			if (chunkSize < 4096) {
				chunkSize = 4096;
			}
			int progressInterval = contentLength > 30000 ? 500 : 200;
			while (totalRead < length) {
				if (cancelled || aborted) {
					reading = false;
					return false;
				}
				touch();
				int requestSize = length - totalRead;
				if (requestSize > chunkSize) {
					requestSize = chunkSize;
				}
				if (listener != null && AppUtil.currentTimeMillisInt() - lastProgressTime >= progressInterval) {
					if (!listener.onProgress(this, totalRead, length)) {
						cancelled = true;
					}
					lastProgressTime = AppUtil.currentTimeMillisInt();
				}
				if (contentLength >= 0 && bytesRead >= contentLength) {
					break;
				}
				int readLen = input.read(buffer, offset + totalRead, requestSize);
				if (readLen < 0) {
					reading = false;
					return false;
				}
				bytesRead += readLen;
				totalRead += readLen;
			}
		} catch (Throwable throwable) {
			reading = false;
			return false;
		}
		// The final full-progress report is sent only when the response has been consumed exactly
		// to its declared length.
		if (listener != null && bytesRead == contentLength) {
			listener.onProgress(this, length, length);
		}
		reading = false;
		if (cancelled || aborted) {
			return false;
		}
		return true;
	}

	public final byte[] readBytes(int size) {
		byte[] buffer = new byte[size];
		if (!readFully(buffer, 0, size)) {
			return null;
		}
		return buffer;
	}

	/**
	 * Returns null when the length is unknown; otherwise reads exactly what remains, which is the
	 * whole body right after execute resets bytesRead to 0.
	 */
	public final byte[] readAllBytes() {
		int remaining = getRemaining();
		if (remaining < 0) {
			return null;
		}
		return readBytes(remaining);
	}

	public final String readAllText(boolean utf8) {
		byte[] data = readAllBytes();
		if (data == null) {
			return null;
		}
		return AppUtil.bytesToString(data, 0, data.length, utf8);
	}

	/**
	 * Runs on its own thread; url is unset for instances built this way, so run goes to execute.
	 */
	public final void startRequest() {
		AppUtil.currentTimeMillisInt();
		TrackedThread.create(this).start();
	}

	/**
	 * Parses the next line as an integer and falls back to defaultValue on end of data or on text
	 * that AppUtil.parseIntOrDefault rejects.
	 */
	public final int readIntN(int defaultValue) {
		String line = readLineSimple();
		return AppUtil.parseIntOrDefault(line, defaultValue);
	}

	public final String readLineSimple() {
		return readLine(false);
	}

	public final String readLineText() {
		return readLine(true);
	}

	/**
	 * Reads one response line, dropping '\r' and stopping after '\n', at end of stream, or when
	 * bytesRead reaches a non-negative contentLength. Every byte read, line ending included,
	 * counts toward bytesRead. Returns null at end of data, after an abort, or on error; utf8
	 * selects the decoding.
	 */
	public final String readLine(boolean utf8) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (contentLength >= 0 && bytesRead >= contentLength) {
			return null;
		}
		reading = true;
		try {
			int ch = input.read();
			if (ch == -1) {
				reading = false;
				return null;
			}
			while (contentLength < 0 || bytesRead < contentLength) {
				bytesRead += 1;
				if (ch == 10) {
					break;
				}
				if (ch != 13) {
					bos.write(ch);
				}
				ch = input.read();
				if (ch == -1) {
					break;
				}
			}

			byte[] lineBytes = bos.toByteArray();
			bos.close();
			reading = false;
			if (aborted) {
				return null;
			}
			return AppUtil.bytesToString(lineBytes, 0, lineBytes.length, utf8);
		} catch (Throwable throwable) {
			reading = false;
		}
		return null;
	}

	/**
	 * url is set only on probe instances created by runCheck; every other instance runs the full
	 * request.
	 */
	public void run() {
		if (url != null) {
			runBackground();
			return;
		}
		execute();
	}

	/**
	 * Probe path, with up to two attempts. It retries only when the attempt used the
	 * ProxyHttpConnection path and failed with SecurityException; disableServerList then makes
	 * prepareConnection clear retryAllowed for the second attempt. Success needs HTTP 200, and for
	 * binary probes a first line of 0; text probes succeed on any 200 and apply p: lines. It
	 * always ends with notify, so the wait in runCheck returns early.
	 */
	private void runBackground() {
		int errorCode = 0;
		buildPostParams();
		setUrl(url);
		for (int i = 0; !cancelled && i < 2; i++) {
			prepareConnection(false);
			try {
				connectAttempts++;
				ScreenRouter.lockUi();
				try {
					connection = openConnection(fullUrl);
					setHeaders();
				} finally {
					ScreenRouter.unlockUi();
				}
				if (postMode) {
					connection.setRequestMethod("POST");
					if (!writePost()) {
						throw new IOException("Write POST");
					}
				}
				if (connection.getResponseCode() == 200) {
					input = connection.openInputStream();
					contentLength = (int) connection.getLength();
					successCount++;
					if (extended) {
						errorCode = readIntN(-1);
					} else {
						readProviderLines();
					}
					success = errorCode == 0;
				}
				securityErrorCount = 0;
			} catch (Throwable e) {
				if (e instanceof SecurityException) {
					securityErrorCount++;
					securityErrors++;
				}
			}
			closeStreamsOnce();
			if (!retryAllowed) {
				break;
			}
			if (securityErrorCount <= 0) {
				break;
			}
			disableServerList();
		}
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Reads at most 16 lines. A line starting with 'p:' replaces serverBaseUrl with the text after
	 * it.
	 */
	private void readProviderLines() {
		for (int i = 0; i < 16; i++) {
			String line = readLineSimple();
			if (line == null) {
				break;
			}
			if (line.startsWith("p:")) {
				serverBaseUrl = line.substring(2);
			}
		}
	}

	/**
	 * Prints the status and body of a rejected response to the console. Failures are ignored,
	 * since the attempt is failing anyway.
	 */
	private void dumpResponse() {
		try {
			input = connection.openInputStream();
			System.out.println("DUMP: HTTP=" + httpStatus);
			System.out.println(readAllText(false));
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Returns true only when the final code is 0. Each of at most two attempts resets per-attempt
	 * state, connects, sends, and maps the outcome to a code. The possible outcomes are 0 on
	 * success, 10008 or 10009 for HTTP errors, 10011 or 10012 for SecurityException, a server code
	 * from the first line in binary mode, or the listener's result. The loop may retry after
	 * switching servers or after checkServerList confirms the network. The final code goes to
	 * onFinished unless a cancel or a cachedOnly timeout has already been reported.
	 */
	public final boolean execute() {
		postMode = (isGprsDataAccess() && extended);
		boolean usePost = postMode || postData != null;
		buildPostParams();
		selectServer();
		setStage(0);
		timer = TimerJob.scheduleRepeating(this, 1000, 1000);
		// 10000 remains the code if an attempt fails before any outcome has been set.
		int code = 10000;
		label0: for (int attempt = 0; attempt < 2; attempt++) {
			boolean absoluteUrl;
			boolean triedOtherServer;
			prepareConnection(usePost);
			// Absolute URLs bypass the server table, and the server search never moves them to
			// another server.
			absoluteUrl = path.startsWith("http://");
			setUrl(absoluteUrl ? path : (serverUrls[Storage.serverIndex] + path));
			closeCount = 0;
			aborted = false;
			processing = false;
			reading = false;
			httpStatus = 0;
			errorCode = 0;
			errorMessage = null;
			errorText = null;
			providerMessage = null;
			code = 10000;
			setStage(0);
			triedOtherServer = false;
			try {
				connectAttempts++;
				ScreenRouter.lockUi();
				try {
					connection = openConnection(fullUrl);
				} finally {
					ScreenRouter.unlockUi();
				}
				// Stage 0 continues while a POST body is still to be sent, so the upload keeps the
				// connect-stage timeout. Other requests move to stage 1 as soon as the connection
				// exists.
				setStage(postData == null ? 1 : 0);
				setHeaders();
				setCookieHeader();
				if (usePost) {
					connection.setRequestMethod("POST");
					if (!writePost()) {
						throw new IOException("Write POST");
					}
				}
				setStage(1);
				httpStatus = connection.getResponseCode();
				if (httpStatus != 200 && httpStatus != 100) {
					if (httpStatus == 404) {
						code = 10009;
					} else {
						code = 10008;
					}
					dumpResponse();
					throw new IOException("Response: " + httpStatus);
				}
				touch();
				setStage(2);
				readCookie();
				input = connection.openInputStream();
				// Reset again so that the input stream just opened is closed at the end of the
				// attempt, even if a close was counted while connecting.
				closeCount = 0;
				contentLength = (int) connection.getLength();
				// A 100 status means the real response follows on the same stream; reconnect reads
				// its status, and the length is read again.
				if (httpStatus == 100) {
					httpStatus = reconnect();
					contentLength = (int) connection.getLength();
				}
				bytesRead = 0;
				successCount++;
				if (!cancelled && !aborted) {
					touch();
					securityErrorCount = 0;
					try {
						if (listener != null) {
							if (extended) {
								String line = readLineSimple();
								// In binary mode the first line is a server status. Text that does
								// not parse becomes 10022, and the line plus the rest of the body
								// is kept as providerMessage for getErrorText.
								errorCode = AppUtil.parseIntOrDefault(line, 10022);
								if (errorCode == 10022) {
									if (line != null) {
										providerMessage = line;
										while ((line = readLineSimple()) != null) {
											providerMessage = providerMessage + "\n" + line;
										}
									}
								}
							}
							if (errorCode != 0) {
								code = errorCode;
								// These server codes, like network failures, make the loop look
								// for another server.
								if (errorCode == 1000 || errorCode == 1001
										|| errorCode == 501) {
									triedOtherServer = true;
								}
							} else {
								processing = true;
								code = listener.processResponse(this);
								processing = false;
								// A negative listener result is reported as 10003.
								if (code < 0) {
									code = 10003;
								}
							}
						} else {
							data = readAllBytes();
							code = data != null ? 0 : 10003;
						}
					} catch (Throwable throwable) {
						System.out.println("webProcess " + throwable);
						if (throwable instanceof OutOfMemoryError) {
							code = 10015;
						} else {
							code = 10004;
						}
						errorMessage = throwable.getMessage();
						errorText = throwable.toString();
					}
				}
			} catch (Throwable throwable) {
				errorMessage = throwable.getMessage();
				errorText = throwable.toString();
				if (throwable instanceof SecurityException) {
					if (securityErrorCount++ > 0) {
						code = 10012;
					} else {
						code = 10011;
					}
					securityErrors++;
				}
				// A failure after a 200 status, a repeated security error, or a 404 on a text
				// request does not start the server search; any other failure does.
				if (httpStatus == 200 || code == 10012 || code == 10009 && !extended) {
					triedOtherServer = false;
				} else {
					triedOtherServer = true;
				}
			}
			closeStreamsOnce();
			// If the watchdog aborted this attempt, its timeout code replaces whatever the failed
			// I/O produced.
			if (aborted) {
				synchronized (stateLock) {
					code = pendingCode;
				}
			}
			if (finished || cancelled || done) {
				break;
			}
			// A security failure on the ProxyHttpConnection path retries once, with retryAllowed
			// turned off through disableServerList.
			if (retryAllowed && (code == 10011 || code == 10012)) {
				disableServerList();
				continue;
			}
			if (triedOtherServer && !absoluteUrl && findWorkingServer(code)) {
				System.out.println("foundserver " + Storage.serverIndex);
				// After server code 1001 the new server is kept for later requests, but this
				// request is not retried, because 1001 falls to the default case below.
				if (errorCode != 1001) {
					continue;
				}
			}
			// Only the listed codes can lead to checkServerList and a retry: 10000 (nothing set),
			// the watchdog codes and 10008. Success and every other code end the loop.
			switch (code) {
			case 10000:
			case 10005:
			case 10006:
			case 10007:
			case 10008:
			case 10024:
				break;
			default:
				break label0;
			}
			if (checkServerList(getErrorDetail(code))) {
				continue;
			}
			break;
		}

		// Callers see a single code for security failures.
		if (code == 10011) {
			code = 10012;
		}
		timer.cancel();
		timer = null;
		// A cancel not yet reported by checkWatchdog is reported here as 10002; done and finished
		// prevent a second report.
		if (cancelled && !finished && !done) {
			finished = true;
			onFinished(10002);
		}
		if (!finished && !done) {
			// Code 100 opens the update page and quits the app instead of reporting a result.
			if (code == 100) {
				openUpdate();
			} else {
				onFinished(code);
			}
		}
		// Wakes any thread waiting on notifyLock for this request to finish.
		synchronized (notifyLock) {
			try {
				notifyLock.notifyAll();
			} catch (Throwable throwable) {
			}
		}
		return code == 0;
	}

	/**
	 * Fills the identification strings that setHeaders sends as X- headers and appendHeaders sends
	 * as query parameters, so it must run before either one. The GPS string holds only the
	 * connection details that are configured and always ends with " SEL=" and Storage.gpsMode.
	 */
	private void buildHeaders() {
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.setLength(0);
		stringBuffer.append("RouteAppMobile (");
		stringBuffer.append(DeviceInfo.appVersion);
		stringBuffer.append(") (");
		stringBuffer.append(DeviceInfo.deviceModel);
		stringBuffer.append(")");
		userAgent1 = stringBuffer.toString();
		userAgent2 = DeviceInfo.platform;
		userAgent3 = DeviceInfo.extraInfo;
		stringBuffer.setLength(0);
		if (Storage.gpsUrl != null) {
			stringBuffer.append("BT=");
			stringBuffer.append(Storage.gpsUrl);
			stringBuffer.append(" DC=");
			stringBuffer.append(AppUtil.toHexPadded(Storage.gpsDeviceClass, 6));
		}
		if (Storage.gpsCommPort != null) {
			stringBuffer.append("COMM=");
			stringBuffer.append(Storage.gpsCommPort);
		}
		if (DeviceInfo.isSxg75Like) {
			stringBuffer.append(" INT=LAPI");
		}
		if (Storage.mode4Unlocked) {
			stringBuffer.append(" INT=ALAPI");
		}
		if (DeviceInfo.hasGpsPort) {
			stringBuffer.append(" INT=");
			stringBuffer.append(DeviceInfo.gpsPort);
		}
		if (DeviceInfo.gpsSocketPort != 0) {
			stringBuffer.append(" SOCK=");
			stringBuffer.append(DeviceInfo.gpsSocketPort);
		}
		stringBuffer.append(" SEL=");
		stringBuffer.append(Storage.gpsMode);
		gpsHeader = stringBuffer.toString();
		idHeader = Storage.buildSettingsKey();
		stringBuffer.setLength(0);
		Storage.ownerProfile.appendIdentity(stringBuffer);
		ownerHeader = stringBuffer.toString();
		isrcHeader = DeviceInfo.installSource;
	}

	/**
	 * Adds the device parameters to any query given by the caller. In POST mode the result becomes
	 * the request body; otherwise it becomes baseQuery, which setUrl adds to the URL. It runs once
	 * before the retry loop, so every attempt reuses the same text.
	 */
	private void buildPostParams() {
		String params = buildQuery(postMode);
		if (queryString != null) {
			queryString = queryString + "&" + params;
		} else {
			queryString = params;
		}
		if (postMode) {
			postBody = queryString;
		} else {
			baseQuery = queryString;
		}
	}

	/**
	 * Joins with '&' when the base already contains '?' after its first character, and with '?'
	 * otherwise; for example, "/a?cmd=1" gives "/a?cmd=1&id=...". The result, plus any POST body,
	 * is printed to the console.
	 */
	private void setUrl(String base) {
		if (baseQuery != null) {
			if (base.indexOf('?') > 0) {
				fullUrl = base + "&" + baseQuery;
			} else {
				fullUrl = base + "?" + baseQuery;
			}
		} else {
			fullUrl = base;
		}
		if (postBody != null) {
			System.out.println(fullUrl + ", POST: " + postBody);
		} else {
			System.out.println(fullUrl);
		}
	}

	/**
	 * buildHeaders must run first, because appendHeaders encodes the strings it sets.
	 */
	private String buildQuery(boolean usePost) {
		StringBuffer stringBuffer = new StringBuffer();
		buildHeaders();
		appendDeviceInfo(stringBuffer);
		stringBuffer.append("&");
		appendHeaders(usePost, stringBuffer);
		return stringBuffer.toString();
	}

	/**
	 * The key from Storage.loadKey and the app id are appended as they are; only the version and
	 * generated id are URL-encoded.
	 */
	private static void appendDeviceInfo(StringBuffer stringBuffer) {
		stringBuffer.append("id=");
		stringBuffer.append(Storage.loadKey());
		stringBuffer.append("&ver=");
		stringBuffer.append(urlEncodeAll(DeviceInfo.appVersion));
		stringBuffer.append("&lan=");
		stringBuffer.append(StringResources.getAppId());
		stringBuffer.append("&imei=");
		stringBuffer.append(urlEncodeAll(DeviceInfo.generatedId));
	}

	private static boolean canUseDefaultServers() {
		return DeviceInfo.isSeries60Range ? false : true;
	}

	/**
	 * A gprsMethod of 0 or 1 gives true; any other setting gives false.
	 */
	private static boolean isGprsDataAccess() {
		if (Storage.gprsMethod != 0) {
			return Storage.gprsMethod == 1 ? true : false;
		}
		return true;
	}

	/**
	 * Setting hidePrompts makes prepareConnection leave retryAllowed false and stops the second,
	 * direct try in checkServerList.
	 */
	private static void disableServerList() {
		Storage.hidePrompts = true;
	}

	/**
	 * The three values added first go into every query. With allHeaders, the user agents and id
	 * follow, covering what setHeaders leaves out in POST mode.
	 */
	private void appendHeaders(boolean allHeaders, StringBuffer stringBuffer) {
		stringBuffer.append("xisrc=");
		stringBuffer.append(urlEncodeAll(isrcHeader));
		stringBuffer.append("&xown=");
		stringBuffer.append(urlEncodeAll(ownerHeader));
		stringBuffer.append("&xgps=");
		stringBuffer.append(urlEncodeAll(gpsHeader));
		if (allHeaders) {
			stringBuffer.append("&xua1=");
			stringBuffer.append(urlEncodeAll(userAgent1));
			stringBuffer.append("&xua2=");
			stringBuffer.append(urlEncodeAll(userAgent2));
			stringBuffer.append("&xua3=");
			stringBuffer.append(urlEncodeAll(userAgent3));
			stringBuffer.append("&xid=");
			stringBuffer.append(urlEncodeAll(idHeader));
		}
	}

	/**
	 * Decides for each attempt whether the ProxyHttpConnection path is used. It is never used once
	 * hidePrompts is set, or for probes with skipRetry. It is always used for POST requests on the
	 * device family flagged first in DeviceInfo, or when a proxy host is configured. Otherwise it
	 * is off when gprsProtocol is 1, and on when gprsProtocol is 2 or canUseDefaultServers allows
	 * it.
	 */
	private void prepareConnection(boolean usePost) {
		retryAllowed = false;
		if (Storage.hidePrompts || skipRetry) {
			return;
		}
		if (usePost && DeviceInfo.isSonyEricsson) {
			retryAllowed = true;
			return;
		}
		if (Storage.proxyEnabled && Storage.proxyHost.length() > 0) {
			retryAllowed = true;
			return;
		}
		if (Storage.gprsProtocol == 1) {
			return;
		}
		retryAllowed = Storage.gprsProtocol == 2 || canUseDefaultServers();
	}

	/**
	 * Wraps the already open input in a ProxyHttpConnection over the old connection and returns
	 * the status that connection reports.
	 */
	public final int reconnect() throws IOException {
		connection = new ProxyHttpConnection(input, connection);
		return connection.getResponseCode();
	}

	/**
	 * Stores the code for getErrorMessage and getErrorText and sets done, which stops execute from
	 * reporting again. Listener exceptions are printed and swallowed, so the request thread still
	 * reaches its cleanup.
	 */
	protected final void onFinished(int code) {
		resultCode = code;
		done = true;
		if (listener != null) {
			if (Storage.useFakeData) {
				AppUtil.sleep(2000);
			}
			try {
				listener.onDone(this, code);
			} catch (Throwable throwable) {
				System.out.println("webFinished " + throwable);
			}
		}
	}

	/**
	 * The provider message takes priority; otherwise the short detail for the stored result code
	 * is returned.
	 */
	public final String getErrorText() {
		if (providerMessage != null) {
			return "\n\nProvider message:\n\n" + providerMessage;
		}
		return getErrorDetail(resultCode);
	}

	/**
	 * Picks the most specific detail available, in this order: the first 200 characters of the
	 * provider message, the server code as " (C:n)", or a non-200 HTTP status as " (H:n)". After
	 * those comes " (P:code)" followed by the exception message or text. The result is empty for
	 * code 0 with no other detail, and a 404 gives " (H:404)".
	 */
	public final String getErrorDetail(int code) {
		if (providerMessage != null) {
			return AppUtil.safeSubstring(providerMessage, 0, 200);
		}
		if (errorCode != 0) {
			return " (C:" + errorCode + ")";
		}
		if (httpStatus != 0 && httpStatus != 200) {
			return " (H:" + httpStatus + ")";
		}
		if (code != 0) {
			if (errorMessage != null) {
				return " (P:" + code + ")\n" + errorMessage;
			}
			if (errorText != null) {
				return " (P:" + code + ")\n" + errorText;
			}
			return " (P:" + code + ")";
		}
		return "";
	}

	public final String getErrorMessage() {
		return errorMessageForCode(resultCode);
	}

	/**
	 * Known codes map to resource texts, some with a suffix that tells related codes apart. Code 0
	 * and codes from 20000 up give an empty string; any other unlisted code gives a generic text
	 * followed by the number.
	 */
	public static String errorMessageForCode(int code) {
		String msg;
		switch (code) {
		default:
			if (code == 0 || code >= 20000) {
				msg = "";
			} else {
				msg = StringResources.getString(275) + " " + code;
			}
			break;
		case 10025:
			msg = StringResources.getString(888) + ": SMS";
			break;
		case 10003:
			msg = StringResources.getString(274) + " 3";
			break;
		case 10008:
			msg = StringResources.getString(274) + " 1";
			break;
		case 10009:
			msg = StringResources.getString(274) + " 2";
			break;
		case 10007:
			msg = StringResources.getString(76) + " 3";
			break;
		case 10006:
			msg = StringResources.getString(76) + " 2";
			break;
		case 10005:
			msg = StringResources.getString(76) + " 1";
			break;
		case 10016:
			msg = StringResources.getString(76) + " 5";
			break;
		case 10024:
			msg = StringResources.getString(76) + " 4";
			break;
		case 10:
			msg = StringResources.getString(770);
			break;
		case 96:
			msg = StringResources.getString(662);
			break;
		case 97:
			msg = StringResources.getString(663);
			break;
		case 100:
			msg = StringResources.getString(77);
			break;
		case 10000:
			msg = StringResources.getString(76);
			break;
		case 10010:
			msg = StringResources.getString(276) + " 1";
			break;
		case 10013:
			msg = StringResources.getString(586);
			break;
		case 10014:
			msg = StringResources.getString(584);
			break;
		case 10004:
			msg = StringResources.getString(209) + " 1";
			break;
		case 10017:
			msg = StringResources.getString(209) + " 2a";
			break;
		case 10018:
			msg = StringResources.getString(209) + " 2b";
			break;
		case 10019:
			msg = StringResources.getString(209) + " 2c";
			break;
		case 10001:
			msg = StringResources.getString(660);
			break;
		case 502:
			msg = "Wrong email, see settings->addresses->owner";
			break;
		case 500:
			msg = StringResources.getString(276) + " 2";
			break;
		case 10011:
		case 10012:
			msg = StringResources.getString(888) + ": " + StringResources.getString(878);
			break;
		case 10015:
			msg = StringResources.getString(661);
			break;
		case 10002:
			msg = "Canceled";
			break;
		case 10023:
			msg = StringResources.getString(274) + " 7";
			break;
		case 10020:
			msg = StringResources.getString(274) + " 4";
			break;
		case 10021:
			msg = StringResources.getString(274) + " 5";
			break;
		case 10022:
			msg = StringResources.getString(274) + " 6";
			break;
		case 10026:
			msg = "Invalid parameters";
			break;
		}
		return msg;
	}

	/**
	 * Adds the technical detail only when error codes are shown, in admin mode, or when the server
	 * sent a message.
	 */
	public final String getFullErrorText() {
		if (Storage.showErrorCodes || Storage.adminMode || providerMessage != null) {
			return getErrorMessage() + getErrorText();
		}
		return getErrorMessage();
	}

	/**
	 * Joins a heading, the resource text for errn and a closing resource text, separated by ": "
	 * and a blank line.
	 */
	public static String describeError(int errn) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(StringResources.getString(853));
		stringBuffer.append(": ");
		stringBuffer.append(StringResources.getString(errn));
		stringBuffer.append(".\n\n");
		stringBuffer.append(StringResources.getString(877));
		return stringBuffer.toString();
	}

	public static String formatErrorMessage(int errn, String detail) {
		// 10012 yields "@" instead of text. In formatErrorDetail only 30 and 99 have their own
		// texts; every other code shows a generic heading followed by detail.
		if (errn == 10012) {
			return "@";
		}
		return formatErrorDetail(errn, detail);
	}

	public static String formatErrorDetail(int errn, String detail) {
		String msg;
		switch (errn) {
		case 30:
			msg = StringResources.getString(377);
			break;
		case 99:
			msg = StringResources.getString(103);
			break;
		default:
			msg = StringResources.getString(203) + ":\n\n" + detail;
			break;
		}
		return msg;
	}

	public static String getDefaultErrorText() {
		return describeError(878);
	}

	public final void attachTimer(Timer source) {
		if (source == timer) {
			checkWatchdog();
		}
		if (source == watchdog) {
			checkTimeout(source);
		}
	}

	/**
	 * Uses the server-list base URL in test-URL mode, and the stored setting otherwise.
	 */
	public static String getBaseUrl() {
		if (Storage.useTestUrl) {
			return serverBaseUrl;
		}
		return Storage.serverUrl;
	}

	public static InputStream getResource(String name) {
		return CMidlet.instance.getClass().getResourceAsStream(name);
	}

	/**
	 * Returns the whole resource, or null if it is missing, a read comes up short, or any error
	 * occurs. The size comes from available(), except when DeviceInfo.deviceModel is 50 or isUiq
	 * is set.
	 */
	public static byte[] readResource(String name) {
		InputStream in = null;
		if ((in = getResource(name)) == null) {
			return null;
		}
		byte[] resourceBuffer = null;
		try {
			int resourceLen = in.available();
			if (DeviceInfo.deviceModel == 50 || DeviceInfo.isUiq) {
				// available() is unreliable here: count the bytes, then reopen the resource
				byte[] buffer = new byte[1024];
				int len = 0;
				int i;
				while ((i = in.read(buffer)) != -1) {
					len += i;
				}
				resourceLen = len;
				in.close();
				in = getResource(name);
			}
			resourceBuffer = new byte[resourceLen];

			// A read can return fewer bytes than requested, so the code loops; a read of zero or
			// less before the end discards the buffer.
			for (int index = 0; index < resourceLen;) {
				int i = in.read(resourceBuffer, index, resourceLen - index);
				if (i <= 0) {
					resourceBuffer = null;
					break;
				}
				index += i;
			}

		} catch (Throwable ex) {
			resourceBuffer = null;
		}
		try {
			in.close();
			in = null;
		} catch (Throwable throwable) {
		}
		return resourceBuffer;
	}

	/**
	 * Runs on each tick of the request timer, and a cancel is reported here once as 10002.
	 * Otherwise, unless findWorkingServer is busy, it compares the time since the last touch with
	 * a timeout for the current stage. The timeout is 60 s by default. With cachedOnly it is 60,
	 * 30 and 20 s for stages 0, 1 and 2, and on a slow network it is 120 s for stages 0 and 1. For
	 * example, cachedOnly in stage 1 after 31 s idle gives code 10006.
	 */
	public final void checkWatchdog() {
		if (finished || aborted) {
			return;
		}
		if (cancelled) {
			finished = true;
			onFinished(10002);
			closeIfIdle();
		}
		if (busy) {
			return;
		}
		synchronized (stateLock) {
			if (aborted) {
				return;
			}
			int timeout = 60000;
			if (cachedOnly) {
				switch (attemptStage) {
				case 0:
					timeout = 60000;
					break;
				case 1:
					timeout = 30000;
					break;
				default:
					timeout = 20000;
				}
			}
			if (slowNetwork && attemptStage < 2) {
				timeout = 120000;
			}
			if (AppUtil.currentTimeMillisInt() - lastTouchTime < timeout) {
				return;
			}
			int code;
			switch (attemptStage) {
			case 0:
				code = 10005;
				break;
			case 1:
				code = 10006;
				break;
			default:
				// In the reading stage the code separates a stalled read (10024), a stalled
				// listener (10023) and any other stall (10007).
				if (reading) {
					code = 10024;
				} else if (processing) {
					code = 10023;
				} else {
					code = 10007;
				}
				break;
			}
			// The code waits in pendingCode, and the streams are closed so that blocked I/O fails.
			// execute then reports the code, except with cachedOnly, where it is reported here and
			// done blocks a second report.
			pendingCode = code;
			aborted = true;
			if (cachedOnly) {
				onFinished(code);
			}
			closeIfIdle();
		}
	}

	/**
	 * I/O loops call this for each piece, so steady progress keeps the watchdog from timing the
	 * request out.
	 */
	public final void touch() {
		lastTouchTime = AppUtil.currentTimeMillisInt();
	}

	/**
	 * Closes the socket session when a pending readRaw deadline has passed or timedOut is set.
	 * Cancelling the timer first stops it from firing again on the closed session.
	 */
	private void checkTimeout(Timer timer) {
		if (deadline == 0 && !timedOut) {
			return;
		}
		int now = AppUtil.currentTimeMillisInt();
		if (deadline - now < 0 || timedOut) {
			timer.cancel();
			closeConnections();
		}
	}

	/**
	 * Order matters here. A forced app property overrides the pinned server, a pin ends the
	 * method, and then indexes from the wrong half of the table are cleared. On the first request
	 * of the process, fallback slot 4 is dropped, as is any choice found more than six hours ago.
	 * An empty choice gets a random main server and a findWorkingServer probe, and the settings
	 * are saved.
	 */
	private void selectServer() {
		String forced = CMidlet.instance.getAppProperty("AppForceServer");
		if (forced != null) {
			Storage.preferredServer = AppUtil.parseIntOrZero(forced);
		}
		if (Storage.preferredServer > 0) {
			Storage.serverIndex = Storage.preferredServer;
			return;
		}
		if (DeviceInfo.isTestBuild) {
			if (Storage.serverIndex < 5) {
				Storage.serverIndex = 0;
			}
		} else if (Storage.serverIndex >= 5) {
			Storage.serverIndex = 0;
		}
		if (!serverChecked) {
			serverChecked = true;
			if (Storage.serverIndex == 4) {
				Storage.serverIndex = 0;
			}
			// 21600000 ms is six hours; a server found seven hours ago (25200000 ms) is cleared,
			// and a zero found-time always clears the choice.
			if (Storage.serverFoundTime == 0 || AppUtil.currentTimeMillisInt() - Storage.serverFoundTime >= 21600000) {
				Storage.serverIndex = 0;
			}
		}
		if (Storage.serverIndex == 0) {
			Storage.serverIndex = AppUtil.randomInRange(1, 3);
			if (DeviceInfo.isTestBuild) {
				Storage.serverIndex += 4;
			}
			findWorkingServer(0);
			Storage.saveSettings();
		}
	}

	/**
	 * Opens the update page with the full identification parameters (mode 2), then quits the app.
	 */
	public static void openUpdate() {
		openPlatform("http://www.routeapp.example/install/update", 2);
		CMidlet.quit();
	}

	/**
	 * Fire-and-forget binary request without a listener; any body ends up in data.
	 */
	public static void notifyServer() {
		new HttpTransfer("/j2me/J2MENotify.asp?cmd=1", null, true, null).startRequest();
	}

	/**
	 * Mode 0 passes the URL unchanged. Other modes append the device parameters, and mode 2 adds
	 * the full header set. Returns false if building the URL or the platform request throws.
	 */
	public static boolean openPlatform(String urlString, int mode) {
		try {
			if (mode != 0) {
				HttpTransfer httpTransfer = new HttpTransfer();
				String query = httpTransfer.buildQuery(mode == 2);
				if (urlString.indexOf('?') > 0) {
					urlString = urlString + "&" + query;
				} else {
					urlString = urlString + "?" + query;
				}
			}
			System.out.println(urlString);
			CMidlet.instance.platformRequest(urlString);
		} catch (Throwable t) {
			return false;
		}
		return true;
	}

	/**
	 * Index 0 tests the server list, and any other index tests that one server. Free memory is
	 * measured after a gc, both before and after the probe, and both figures are shown with the
	 * result.
	 */
	private static void checkServerOnce(int idx) {
		progressLog.setText(idx == 0 ? "MainServer:" : "Server" + idx + ":");
		Runtime.getRuntime().gc();
		int free1 = (int) Runtime.getRuntime().freeMemory();
		boolean ok = idx == 0 ? checkServerList(null) : checkServer(idx, null);
		Runtime.getRuntime().gc();
		int free2 = (int) Runtime.getRuntime().freeMemory();
		progressLog.setText((ok ? "  OK (" : "  FAILED (") + free1 + "," + free2 + ")");
	}

	/**
	 * Reuses an existing progress screen if present and runs the checks on a separate thread, so
	 * the UI stays responsive during probes of up to ten seconds each.
	 */
	public static void runDiagnostics() {
		if (progressLog == null) {
			progressLog = new UiScreen();
		}
		ScreenRouter.showScreen(progressLog);
		TrackedThread.create(new Runnable() {
			public final void run() {
				runAllChecks();
			}
		}).start();
	}

	/**
	 * Probes indexes 0 to 4 in order, then drops the screen reference, so the next run creates a
	 * fresh screen.
	 */
	public static void runAllChecks() {
		for (int i = 0; i <= 4; i++) {
			checkServerOnce(i);
		}
		progressLog.setText("DONE!");
		progressLog = null;
	}
}
