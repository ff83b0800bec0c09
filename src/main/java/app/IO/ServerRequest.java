/*
 * Sends HTTP requests to a server picked from a fixed list, and also offers raw stream connections
 * and little-endian byte helpers. execute() builds the URL, picks a server through selectServer
 * and searchServers, then sends headers, the shared cookie and any POST body. It reads the reply
 * into data or hands it to the listener, and may try a second time after a search finds a working
 * server. A repeating timer calls schedule, which runs checkTimeout; that method compares
 * lastActivity, kept fresh by touch, with a limit set by retryLevel and reports a timeout code to
 * the listener. The chosen server index lives in RecordStorage.phase, and open() builds a separate
 * stream mode whose watchdog closes the streams once readWithTimeout's deadline passes.
 */
package app.IO;

import game.CMidlet;
import game.GameUtils;
import game.PlatformInfo;
import game.RecordStorage;
import game.ScheduledTask;
import game.StringResources;
import game.ThreadStarter;
import game.TimerCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public class ServerRequest
        implements Runnable, TimerCallback {
    // Server base URLs; index 0 means no server has been chosen yet
    public static String servers[] = {null, "http://server1.routeapp.example:80", "http://server2.routeapp.example:80", "http://server3.routeapp.example:80", "http://203.0.113.10:8080", "http://203.0.113.10:8088", "http://192.168.50.61", "http://192.168.0.63", "http://192.168.50.10"};
    /**
     * Set while searchServers runs; checkTimeout skips its timeout test during that time, so a
     * search of up to 60 s does not count against the request.
     */
    protected boolean searching;
    /**
     * Set by cancel() or by a listener that refuses progress; the read and write loops stop on it,
     * and checkTimeout then reports 10002.
     */
    protected boolean aborted;
    /**
     * Set by checkTimeout after an abort; it blocks a retry and stops execute from sending a
     * second result to the listener.
     */
    protected boolean stopped;
    /**
     * Written by checkConnection and read by probeUrl after its wait ends.
     */
    private boolean reachable;
    /**
     * When non-null, run() only probes this URL instead of running execute.
     */
    private String checkUrl;
    /**
     * Status number from the first response line when checkCommand is set, or a value the listener
     * supplies through setCommandError.
     */
    private int commandError;
    private HttpConnection connection;
    public int bytesRead;
    public int contentLength;
    public byte data[];
    private static boolean checked;
    private String ioErrorMessage;
    private String exceptionText;
    /**
     * Set by checkTimeout; the loops stop on it and execute then skips its own listener callback.
     */
    protected boolean timedOut;
    private int httpCode;
    private InputStream responseStream;
    /**
     * When true, the first response line is parsed as a status number before the listener reads
     * the body.
     */
    private boolean checkCommand;
    /**
     * Raises the limit to 120 s in the connecting and awaiting stages; see checkTimeout.
     */
    private boolean extendedTimeout;
    /**
     * Time of the last touch(); checkTimeout measures inactivity from this value.
     */
    private int lastActivity;
    private int progressTime;
    private SmsListener listener;
    /**
     * Once sealed, buildUrl stops adding the common id, version, language and device parameters.
     */
    private boolean sealed;
    private String postData;
    private String url;
    private int errorCode;
    /**
     * Shared by every request, so a session cookie from one reply is sent with all later requests.
     */
    private static String cookie;
    private StreamConnection streamConnection;
    private InputStream inStream;
    private OutputStream outStream;
    /**
     * Absolute time in ms after which checkDeadline closes the streams; 0 means no deadline is
     * set.
     */
    private int deadline;
    private Timer watchdog;
    public int startTime;
    /**
     * Request stage: 0 while connecting or sending, 1 while awaiting the reply, 2 while reading.
     * It is guarded by lock because the timer thread reads it.
     */
    private int retryLevel;
    private Object lock;
    /**
     * Repeating timer for checkTimeout, active during execute and readWithTimeout.
     */
    private Timer timer;
    /**
     * Raw body; when set, it is sent as application/octet-stream, and only postLength bytes of it
     * are sent.
     */
    private byte postBody[];
    private int postLength;

    /**
     * url may be relative, in which case execute prefixes it with the chosen server's base URL.
     */
    public ServerRequest(String url, String postData, boolean checkCommand, SmsListener listener) {
        lock = new Object();
        this.url = url;
        this.postData = postData;
        this.listener = listener;
        this.checkCommand = checkCommand;
    }

    public ServerRequest() {
        lock = new Object();
    }

    /**
     * Turns postData into a query string. For example, url "/a.asp" with postData "x=1" becomes
     * "/a.asp?x=1&id=…"; a '?' at index 0 is not counted as an existing query.
     */
    private void buildUrl() {
        if (postData != null && !sealed)
            postData += "&" + commonParams();
        if (postData != null)
            if (url.indexOf("?") > 0)
                url += "&" + postData;
            else
                url += "?" + postData;
        // Once postData is cleared, execute and writePost only send a POST when postBody is set.
        postData = null;
    }

    /**
     * Returns false only if setting the header fails; with no stored cookie it does nothing and
     * returns true.
     */
    private boolean setCookieHeader() {
        if (cookie != null && cookie.length() > 0)
            try {
                connection.setRequestProperty("Cookie", cookie);
            } catch (IOException ioexception) {
                return false;
            }
        return true;
    }

    /**
     * Any exception from the listener is swallowed, so a faulty callback cannot break the request
     * thread or the timer thread. When testFlag is set, the callback is delayed by 2 s.
     */
    private void notifyListener(int errorcode) {
        if (listener != null) {
            if (RecordStorage.testFlag)
                GameUtils.sleep(2000);
            try {
                listener.onResult(this, errorcode);
            } catch (Throwable throwable) {
            }
        }
    }

    public final void cancel() {
        aborted = true;
    }

    /**
     * Calls touch first so that each new stage starts with a full timeout window.
     */
    private void setState(int i) {
        touch();
        synchronized (lock) {
            retryLevel = i;
        }
    }

    public static boolean checkServerList() {
        return probeUrl("http://www.routeapp.example/serverlist/serverlist.txt?" + commonParams());
    }

    /**
     * Runs checkConnection on a new thread and waits up to 10 s. The monitor is taken before the
     * thread starts, so checkConnection's notify cannot come before wait releases it. If the wait
     * times out, reachable stays false unless the probe has already set it.
     */
    private static boolean probeUrl(String url) {
        ServerRequest req = new ServerRequest();
        synchronized (req) {
            req.checkUrl = url;
            ThreadStarter.newThread(req).start();
            try {
                req.wait(10000L);
            } catch (Throwable t) {
            }
        }
        return req.reachable;
    }

    public static boolean checkServer(int i) {
        return probeUrl(servers[i] + "/j2me/J2MECheck.asp" + "?" + commonParams());
    }

    /**
     * Does nothing when a fixed server level is set or isChina is set. The server list must answer
     * first. Then up to five probes run within 60 s: try 0 uses the current phase, tries 1 to 3
     * rotate indexes 1 to 3 from a random offset j, and try 4 uses index 4.
     */
    private boolean searchServers() {
        if (RecordStorage.level != 0 || PlatformInfo.isChina)
            return false;
        searching = true;
        boolean gotServer = false;
        boolean ok = checkServerList();
        if (ok && !aborted) {
            int start = GameUtils.currentTimeMillisInt();
            int j = GameUtils.randomInRange(0, 2);
            for (int tries = 0; !aborted && tries <= 4; tries++) {
                if (GameUtils.currentTimeMillisInt() - start > 60000)
                    break;
                int serverIndex;
                if (tries == 0)
                    serverIndex = RecordStorage.phase;
                else if (tries == 4)
                    serverIndex = 4;
                else {
                    // With j=1 this gives indexes 2, 3 and then 4-3=1; if one of them equals the
                    // current phase it becomes 0 and is skipped, because try 0 has already checked
                    // it.
                    serverIndex = tries + j;
                    if (serverIndex > 3)
                        serverIndex -= 3;
                    if (serverIndex == RecordStorage.phase)
                        serverIndex = 0;
                }
                // The first server that answers with 200 becomes the saved phase.
                if (serverIndex > 0 && checkServer(serverIndex)) {
                    RecordStorage.phase = serverIndex;
                    RecordStorage.saveSettings();
                    gotServer = true;
                    break;
                }
            }

        }
        // The search time must not count against the request, so the activity clock is reset here.
        touch();
        searching = false;
        return gotServer;
    }

    /**
     * Stops both timers and closes the streams of the open() mode, ignoring close errors, then
     * clears the fields so a second call does nothing.
     */
    public final void close() {
        if (watchdog != null)
            watchdog.cancel();
        if (timer != null)
            timer.cancel();
        timer = null;
        if (outStream != null)
            try {
                outStream.close();
            } catch (Throwable t) {
            }
        if (inStream != null)
            try {
                inStream.close();
            } catch (Throwable t) {
            }
        if (streamConnection != null)
            try {
                streamConnection.close();
            } catch (Throwable t) {
            }
        watchdog = null;
        outStream = null;
        inStream = null;
        streamConnection = null;
    }

    /**
     * Opens checkUrl and marks reachable only on status 200. It always notifies the waiting
     * probeUrl, even after a failure, so the wait ends early.
     */
    private void checkConnection() {
        HttpConnection conn = null;
        System.out.println(checkUrl);
        try {
            // Mode 3 is Connector.READ_WRITE; SimpleHttpConnection is used when the banner option
            // is on with a non-empty promoTitle.
            if (RecordStorage.showBanner && RecordStorage.promoTitle.length() > 0)
                conn = new SimpleHttpConnection(checkUrl, RecordStorage.promoTitle);
            else
                conn = (HttpConnection) Connector.open(checkUrl, 3);
            if (conn.getResponseCode() == 200)
                reachable = true;
        } catch (Throwable t) {
        }
        try {
            if (conn != null)
                conn.close();
        } catch (Throwable t1) {
        }
        synchronized (this) {
            notify();
        }
    }

    /**
     * Turns a space into '+', keeps ASCII letters, digits and the unreserved set, and writes every
     * other byte as %XX in uppercase hex. For example, "a b/c" gives "a+b%2Fc". Negative
     * (non-ASCII) bytes match none of the ranges and are encoded from b & 0xff.
     */
    public static String urlEncode(String s, boolean forceUtf8) {
        String unreserved = "$-_.+!*'(),";
        StringBuffer ret = new StringBuffer();
        byte bytes[] = GameUtils.getBytes(s, forceUtf8);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b == 32)
                ret.append('+');
            else if (b >= 97 && b <= 122 || b >= 65 && b <= 90 || b >= 48 && b <= 57 || unreserved.indexOf((char) b) >= 0)
                ret.append((char) b);
            else {
                ret.append("%");
                ret.append(GameUtils.toHex(b & 0xff, 2).toUpperCase());
            }
        }

        return ret.toString();
    }

    public static String urlEncode(String s) {
        return urlEncode(s, true);
    }

    /**
     * Returns -1 when the length is unknown (negative) or when more bytes have been read than were
     * announced.
     */
    public final int remaining() {
        if (contentLength < 0)
            return -1;
        int remain = contentLength - bytesRead;
        if (remain < 0)
            return -1;
        else
            return remain;
    }

    /**
     * Shared query parameters added to requests, probes and the update page.
     */
    private static String commonParams() {
        return "id=" + urlEncode(RecordStorage.licenseTail) + "&ver=" + urlEncode(PlatformInfo.version) + "&lan=" + StringResources.getSelectedLang() + "&imei=" + urlEncode(PlatformInfo.imei);
    }

    /**
     * Little-endian: bytes 01 02 00 00 give 1 + 2·256 = 513.
     */
    public static int readInt(byte buffer[], int offset) {
        return (buffer[offset + 0] & 0xff) + ((buffer[offset + 1] & 0xff) << 8) + ((buffer[offset + 2] & 0xff) << 16) + ((buffer[offset + 3] & 0xff) << 24);
    }

    /**
     * Picks one detail: a command error first, then a non-200 HTTP status, then the error code
     * together with the I/O message or the exception text.
     */
    public final String errorSuffix() {
        if (commandError != 0)
            return " (C:" + commandError + ")";
        if (httpCode != 0 && httpCode != 200)
            return " (H:" + httpCode + ")";
        if (errorCode != 0) {
            if (ioErrorMessage != null)
                return " (P:" + errorCode + ")\n" + ioErrorMessage;
            if (exceptionText != null)
                return " (P:" + errorCode + ")\n" + exceptionText;
            else
                return " (P:" + errorCode + ")";
        } else {
            return "";
        }
    }

    /**
     * Maps the final error code to a label, with two line breaks in front. The three timeout codes
     * share label 76 and are told apart by the suffix 1, 2 or 3.
     */
    public final String errorMessage() {
        String str;
        int id;
        if (errorCode == 0)
            return "";
        switch (errorCode) {
            case 500:
                id = 276;
                str = StringResources.getLabel(id) + "*";
                break;
            case 10001:
                id = 76;
                str = StringResources.getLabel(id);
                break;
            case 10003:
                id = 274;
                str = StringResources.getLabel(id) + "*";
                break;
            case 10004:
                id = 209;
                str = StringResources.getLabel(id);
                break;
            case 10005:
                id = 76;
                str = StringResources.getLabel(id) + " 1";
                break;
            case 10006:
                id = 76;
                str = StringResources.getLabel(id) + " 2";
                break;
            case 10007:
                id = 76;
                str = StringResources.getLabel(id) + " 3";
                break;
            case 10008:
                id = 274;
                str = StringResources.getLabel(id);
                break;
            case 10009:
                id = 274;
                str = StringResources.getLabel(id);
                break;
            case 10010:
                id = 276;
                str = StringResources.getLabel(id);
                break;
            case 10011:
                id = 585;
                str = StringResources.getLabel(id);
                break;
            case 10012:
                id = 586;
                str = StringResources.getLabel(id);
                break;
            case 10013:
                id = 584;
                str = StringResources.getLabel(id);
                break;
            case 100:
                id = 77;
                str = StringResources.getLabel(id);
                break;
            default:
                id = 275;
                str = StringResources.getLabel(id);
                break;
        }
        return "\n\n" + str;
    }

    public final String fullErrorMessage() {
        return errorMessage() + errorSuffix();
    }

    /**
     * Runs the whole request on the calling thread and returns true only when the final code is 0.
     * The listener is called at most once from here, and not at all if checkTimeout has already
     * reported a timeout or an abort.
     */
    public final boolean execute() {
        buildUrl();
        selectServer();
        setState(0);
        // The timer fires every second and calls schedule, so a stalled connection is ended by
        // checkTimeout.
        timer = ScheduledTask.startRepeating(this, 1000, 1000);
        int errorcode = 10001;
        int tries = 0;
        System.out.println("-- enter --");
        // At most two attempts are made; the second only runs after searchServers has found a
        // working server.
        for (tries = 0; tries < 2; tries++) {
            System.out.println("retry");
            String theUrl;
            // Absolute URLs are used as given, and relative ones get the current server's base
            // URL.
            if (url.startsWith("http://"))
                theUrl = url;
            else
                theUrl = servers[RecordStorage.phase] + url;
            System.out.println(theUrl + (postData == null ? "" : ("/" + postData)));
            boolean retry = false;
            // Per-attempt state is reset here, so errorSuffix only describes the last attempt.
            timedOut = false;
            httpCode = 0;
            commandError = 0;
            errorcode = 10001;
            ioErrorMessage = null;
            exceptionText = null;
            setState(0);
            try {
                if (RecordStorage.showBanner && RecordStorage.promoTitle.length() > 0)
                    connection = new SimpleHttpConnection(theUrl, RecordStorage.promoTitle);
                else
                    connection = (HttpConnection) Connector.open(theUrl, 3);
                // A raw-body upload stays in stage 0, with its longer limit, until the body is
                // written.
                setState(postBody != null ? 0 : 1);
                setRequestHeaders();
                setCookieHeader();
                if (postData != null || postBody != null) {
                    connection.setRequestMethod("POST");
                    if (!writePost())
                        throw new IOException("Write POST");
                }
                setState(1);
                // A 404 maps to 10009 and any other non-200 status maps to 10008; the thrown
                // IOException lands in the outer catch, which decides whether to retry.
                if ((httpCode = connection.getResponseCode()) != 200) {
                    errorcode = httpCode != 404 ? 10008 : 10009;
                    throw new IOException("Response: " + httpCode);
                }
                touch();
                setState(2);
                // The session cookie is stored before the body is read, so later requests send it
                // even if this read fails.
                storeCookie();
                responseStream = connection.openInputStream();
                // getLength is -1 when the length is unknown; readAll then returns null and the
                // result is 10003.
                contentLength = (int) connection.getLength();
                bytesRead = 0;
                if (!aborted && !timedOut) {
                    touch();
                    try {
                        if (listener != null) {
                            if (checkCommand) {
                                // A first line that is not a number gives -1, which is non-zero
                                // and therefore treated as a command error.
                                commandError = readIntFrom(-1);
                            }
                            if (commandError != 0) {
                                errorcode = commandError;
                                System.out.println("cmderror: " + commandError);
                                // Only these three command errors trigger a server search and a
                                // retry.
                                if (commandError == 1000 || commandError == 1001 || commandError == 501) {
                                    retry = true;
                                }
                            } else {
                                // The listener reads the body itself; if it sets commandError
                                // through setCommandError while parsing, that value replaces the
                                // result.
                                errorcode = listener.shouldContinue(this) ? 0 : 10003;
                                if (commandError != 0)
                                    errorcode = commandError;
                            }
                        } else if ((data = readAll()) != null)
                            errorcode = 0;
                        else
                            errorcode = 10003;
                    } catch (Throwable e) {
                        errorcode = 10004;
                        ioErrorMessage = e.getMessage();
                        exceptionText = e.toString();
                    }
                }
            } catch (Throwable t) {
                ioErrorMessage = t.getMessage();
                exceptionText = t.toString();
                if (t instanceof SecurityException)
                    errorcode = 10011;
                System.out.println("excerror: " + httpCode);
                if (httpCode != 200 && errorcode != 10011) {
                    if ((errorcode != 10009 || checkCommand))
                        retry = true;
                }
            }
            // Both closes run after every attempt, so a retry opens a new connection.
            try {
                if (responseStream != null)
                    responseStream.close();
            } catch (Throwable t1) {
            }
            try {
                if (connection != null)
                    connection.close();
            } catch (Throwable t2) {
            }
            // A command error of 1001 stops after the new server is saved and does not resend. A
            // failed search also ends the loop.
            if (retry && !stopped && !aborted) {
                if (searchServers()) {
                    System.out.println("foundserver " + RecordStorage.phase);
                    if (commandError == 1001)
                        break;
                } else
                    break;
            } else
                break;
        }

        timer.cancel();
        timer = null;
        this.errorCode = errorcode;
        // Code 100 opens the update page and ends the application instead of calling the listener.
        if (!stopped && !timedOut)
            if (this.errorCode == 100)
                openUpdatePage();
            else
                notifyListener(errorcode);
        return errorcode == 0 ? true : false;
    }

    /**
     * Big-endian: bytes 01 02 03 give 0x010203 = 66051.
     */
    public static int readInt24BE(byte src[], int offset) {
        int a = src[offset + 0] & 0xff;
        int b = src[offset + 1] & 0xff;
        int c = src[offset + 2] & 0xff;
        return c + (b << 8) + (a << 16);
    }

    /**
     * Loads from the application's resources through the midlet class.
     */
    public static InputStream getResource(String resource) {
        return CMidlet.instance.getClass().getResourceAsStream(resource);
    }

    /**
     * Relies on available() reporting the full size; a short read or any error returns null, and a
     * missing resource also returns null.
     */
    public static byte[] readResource(String resource) {
        byte data[] = null;
        InputStream in;
        if ((in = getResource(resource)) == null)
            return null;
        try {
            int total = in.available();
            data = new byte[total];
            int remaining;
            for (int pos = 0; pos < total; pos += remaining) {
                if ((remaining = in.read(data, pos, total - pos)) <= 0) {
                    data = null;
                    break;
                }
            }

        } catch (Throwable t) {
            data = null;
        }
        try {
            in.close();
        } catch (Throwable t1) {
        }
        return data;
    }

    /**
     * Scans up to 100 headers for the exact lowercase key "set-cookie" and extracts the
     * ASPSESSIONID part. For example, "ASPSESSIONIDQ=abc; path=/" gives "ASPSESSIONIDQ=abc". A
     * set-cookie header without the token is skipped, and the first missing key ends the scan.
     */
    private String getSessionCookie() {
        for (int i = 0; i < 100; i++)
            try {
                String type;
                if ((type = connection.getHeaderFieldKey(i)) == null)
                    return null;
                if (!type.equals("set-cookie"))
                    continue;
                String cookie = connection.getHeaderField(i);
                if (cookie == null)
                    return null;
                int index = cookie.indexOf("ASPSESSIONID");
                if (index >= 0) {
                    int end = cookie.indexOf(';', index);
                    if (end >= 0)
                        return cookie.substring(index, end);
                    else
                        return cookie.substring(index);
                }
            } catch (IOException ioexception) {
                return null;
            }

        return null;
    }

    /**
     * The byte is sign-extended, so 0xFF gives -1; readUnsignedByte gives 255.
     */
    public static int readByte(byte data[], int offset) {
        return data[offset];
    }

    /**
     * Little-endian with sign: FF FF gives 65535, and subtracting 65536 gives -1.
     */
    public static int readShort(byte data[], int offset) {
        int value;
        if ((value = readUnsignedShort(data, offset)) >= 32768)
            value -= 65536;
        return value;
    }

    public static String readString(byte data[], int index, int len) {
        return GameUtils.decodeString(data, index, len, true);
    }

    public static int readUnsignedByte(byte data[], int offset) {
        return data[offset] & 0xff;
    }

    /**
     * Little-endian, unsigned: 01 00 01 gives 65537.
     */
    public static int readUInt24(byte buffer[], int offset) {
        return (buffer[offset + 0] & 0xff) + ((buffer[offset + 1] & 0xff) << 8) + ((buffer[offset + 2] & 0xff) << 16);
    }

    public static int readUnsignedShort(byte buffer[], int offset) {
        return (buffer[offset + 0] & 0xff) + ((buffer[offset + 1] & 0xff) << 8);
    }

    /**
     * "host:80" gives "host"; portOf gives 80, or 0 when there is no colon.
     */
    public static String hostOf(String host) {
        int colon = host.indexOf(':');
        if (colon < 0)
            return host;
        else
            return host.substring(0, colon);
    }

    public static int portOf(String host) {
        int colon = host.indexOf(':');
        if (colon < 0)
            return 0;
        else
            return GameUtils.parseInt(host.substring(colon + 1));
    }

    /**
     * Call this before execute so that buildUrl leaves postData unchanged.
     */
    public final void seal() {
        sealed = true;
    }

    /**
     * Opens a raw stream connection for use with readWithTimeout and writeBytes. The watchdog
     * starts before the connection, so checkDeadline is already running; on failure everything is
     * closed and the error is rethrown.
     */
    public static ServerRequest open(String url)
            throws Throwable {
        ServerRequest req = new ServerRequest();
        try {
            req.watchdog = ScheduledTask.startRepeating(req, 1000, 1000);
            req.streamConnection = (StreamConnection) Connector.open(url, 3);
            req.outStream = req.streamConnection.openOutputStream();
            req.inStream = req.streamConnection.openInputStream();
        } catch (Throwable e) {
            req.close();
            throw e;
        }
        return req;
    }

    /**
     * Reads the next line of responseStream and returns its first character, or '\0' at the end of
     * the stream or on an empty line.
     */
    public final char readChar() {
        String line = readLine();
        if (line == null || line.length() < 1)
            return '\0';
        else
            return line.charAt(0);
    }

    /**
     * Reads exactly count bytes in chunks of count/20, with at least 4096 per chunk. For example,
     * 200000 bytes are read in 10000-byte chunks. Progress is reported at most every 500 ms for
     * bodies over 30000 bytes and every 200 ms otherwise. If the listener returns false, the read
     * aborts on the next pass and this method returns false.
     */
    public final boolean readFully(byte buffer[], int offset, int count) {
        if (progressTime == 0) {
            progressTime = GameUtils.currentTimeMillisInt();
            if (listener != null)
                listener.onProgress(this, 0, count);
        }
        try {
            int read = 0;
            int chunkSize = count / 20 <= 4096 ? 4096 : count / 20;
            int normalProgress;
            if (contentLength > 30000)
                normalProgress = 500;
            else
                normalProgress = 200;
            do {
                if (read >= count)
                    break;
                if (aborted || timedOut)
                    return false;
                touch();
                int chunkRemaining = count - read;
                int chunk = chunkRemaining <= chunkSize ? chunkRemaining : chunkSize;
                if (listener != null && GameUtils.currentTimeMillisInt() - progressTime >= normalProgress) {
                    if (!listener.onProgress(this, read, count))
                        aborted = true;
                    progressTime = GameUtils.currentTimeMillisInt();
                }
                int got = responseStream.read(buffer, offset + read, chunk);
                if (got < 0)
                    return false;
                bytesRead += got;
                read += got;
            } while (true);
        } catch (Throwable t) {
            return false;
        }
        // The closing 100% progress call is made only once the whole announced body has been
        // consumed.
        if (listener != null && bytesRead == contentLength)
            listener.onProgress(this, count, count);
        return true;
    }

    public final byte[] readBytes(int count) {
        byte data[] = new byte[count];
        if (!readFully(data, 0, count))
            return null;
        else
            return data;
    }

    /**
     * Returns null when the length is unknown; otherwise it reads all bytes not yet consumed.
     */
    public final byte[] readAll() {
        int nBytes;
        if ((nBytes = remaining()) < 0)
            return null;
        return readBytes(remaining());
    }

    /**
     * Returns the default i when the line is missing or does not parse.
     */
    public final int readIntFrom(int i) {
        return GameUtils.parseIntOr(readLine(), i);
    }

    /**
     * Reads byte by byte up to LF, drops CR and counts every byte in bytesRead. It returns null
     * only at an immediate end of stream or on an error; a last line with no LF is still returned.
     */
    public final String readLineRaw(boolean utf8) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i;
        try {
            if ((i = responseStream.read()) == -1)
                return null;
            do {
                bytesRead++;
                if (i == 10) {
                    byte data[] = out.toByteArray();
                    out.close();
                    return GameUtils.decodeString(data, 0, data.length, utf8);
                }
                if (i != 13)
                    out.write(i);
            } while ((i = responseStream.read()) != -1);
            byte data[] = out.toByteArray();
            out.close();
            return GameUtils.decodeString(data, 0, data.length, utf8);
        } catch (Throwable t) {
        }
        return null;
    }

    public final String readLine() {
        return readLineRaw(false);
    }

    public final String readTextLine() {
        return readLineRaw(true);
    }

    /**
     * Reads up to size bytes from the stream connection before the deadline. When the deadline
     * passes, the watchdog closes the streams, which ends a blocked read, so this method returns
     * -1. With trim set, a NUL or LF ends the read and is not stored.
     */
    public final int readWithTimeout(int timeout, boolean trim, byte buffer[], int size) {
        if (timer != null)
            timer.cancel();
        timer = ScheduledTask.startRepeating(this, 1000, 1000);
        try {
            deadline = GameUtils.currentTimeMillisInt() + timeout;
            int p;
            for (p = 0; p < size;) {
                int c;
                if ((c = inStream.read()) < 0) {
                    p = -1;
                    break;
                }
                if (trim && (c <= 0 || c == 10))
                    break;
                buffer[p++] = (byte) (c & 0xff);
            }

            deadline = 0;
            return p;
        } catch (Throwable t) {
            deadline = 0;
        }
        return -1;
    }

    /**
     * Reads up to 256 bytes and decodes them with the platform's default charset.
     */
    public final String readStringFrom(int timeout) {
        byte buffer[] = new byte[256];
        int size;
        if ((size = readWithTimeout(timeout, true, buffer, 256)) < 0)
            return null;
        else
            return new String(buffer, 0, size);
    }

    /**
     * Probe requests made by probeUrl set checkUrl; all others run the full request.
     */
    public void run() {
        if (checkUrl != null)
            checkConnection();
        else
            execute();
    }

    /**
     * A fixed level always wins. Otherwise isChina forces index 5, index 5 outside that case is
     * cleared, and the first call in a process also clears index 4; a cleared phase then gets a
     * random index from 1 to 3 and a search.
     */
    private void selectServer() {
        if (RecordStorage.level > 0) {
            RecordStorage.phase = RecordStorage.level;
            return;
        }
        if (PlatformInfo.isChina) {
            RecordStorage.phase = 5;
            RecordStorage.saveSettings();
        } else if (RecordStorage.phase == 5)
            RecordStorage.phase = 0;
        // Once per session, drop the fallback server
        if (!checked) {
            checked = true;
            if (RecordStorage.phase == 4)
                RecordStorage.phase = 0;
        }
        if (RecordStorage.phase == 0) {
            RecordStorage.phase = GameUtils.randomInRange(1, 3);
            searchServers();
            RecordStorage.saveSettings();
        }
    }

    /**
     * Lets the listener report a command error while it parses the body; execute then uses this
     * value as the result.
     */
    public final void setCommandError(int errorcode) {
        commandError = errorcode;
    }

    /**
     * The X-GPS-Sensor header is added only when an auth token exists, and it carries loginCount
     * as six hex digits.
     */
    private boolean setRequestHeaders() {
        try {
            connection.setRequestProperty("Connection", "Keep-Alive");
            String modelCode = "RouteAppMobile (" + PlatformInfo.version + ") (" + PlatformInfo.modelCode + ")";
            connection.setRequestProperty("X-User-Agent1", modelCode);
            connection.setRequestProperty("X-User-Agent2", PlatformInfo.platform);
            if (RecordStorage.authToken != null)
                connection.setRequestProperty("X-GPS-Sensor", RecordStorage.authToken + " DC=" + GameUtils.toHex(RecordStorage.loginCount, 6));
            connection.setRequestProperty("Accept", "application/octet-stream,application/routeapp,*/*");
        } catch (IOException ioexception) {
            return false;
        }
        return true;
    }

    /**
     * Little-endian, the inverse of readInt: 513 gives 01 02 00 00.
     */
    public static void writeInt(byte data[], int offset, int value) {
        data[offset + 0] = (byte) (value & 0xff);
        data[offset + 1] = (byte) (value >> 8 & 0xff);
        data[offset + 2] = (byte) (value >> 16 & 0xff);
        data[offset + 3] = (byte) (value >> 24 & 0xff);
    }

    public final void setLongWait() {
        extendedTimeout = true;
    }

    /**
     * Copies at most count UTF-8 bytes and fewer if the string is shorter; no terminator is
     * written.
     */
    public static void copyString(byte dest[], int offset, String src, int count) {
        byte temp[] = GameUtils.getBytesUtf8(src);
        if (count > temp.length)
            count = temp.length;
        System.arraycopy(temp, 0, dest, offset, count);
    }

    public final void setPostBody(byte data[], int size) {
        postBody = data;
        postLength = size;
    }

    /**
     * Little-endian, low byte first; bits above 16 are dropped.
     */
    public static void writeShort(byte data[], int offset, int value) {
        data[offset + 0] = (byte) (value & 0xff);
        data[offset + 1] = (byte) (value >> 8 & 0xff);
    }

    /**
     * Clears the abort and timeout flags and runs execute on a new thread, because checkUrl is
     * null for normal requests.
     */
    public final void start2() {
        aborted = false;
        stopped = false;
        timedOut = false;
        startTime = GameUtils.currentTimeMillisInt();
        ThreadStarter.newThread(this).start();
    }

    /**
     * Asks the platform to open the update page, then ends the application even if that request
     * failed.
     */
    public static void openUpdatePage() {
        try {
            String userAgent = "http://www.routeapp.example/install/update?" + commonParams();
            System.out.println(userAgent);
            CMidlet.instance.platformRequest(userAgent);
        } catch (Throwable throwable) {
        }
        CMidlet.notifyExit();
    }

    /**
     * Timer callback: the request timer runs the inactivity check and the watchdog runs the
     * deadline check.
     */
    public final void schedule(Timer timer) {
        if (timer == this.timer)
            checkTimeout(timer);
        if (timer == watchdog)
            checkDeadline(timer);
    }

    /**
     * Closing the streams ends any read blocked in readWithTimeout.
     */
    private void checkDeadline(Timer timer) {
        if (deadline != 0 && deadline - GameUtils.currentTimeMillisInt() < 0) {
            timer.cancel();
            close();
        }
    }

    /**
     * Limits are 60 s in stage 0, 30 s in stage 1 and 20 s later, or 120 s in stages 0 and 1 when
     * setLongWait was called. For example, in stage 1 with no touch for 31 s, the timer stops and
     * the listener gets 10006. An abort is reported once as 10002, after which the stopped flag
     * ends further checks.
     */
    public final void checkTimeout(Timer timer) {
        if (stopped || timedOut)
            return;
        if (aborted) {
            stopped = true;
            notifyListener(10002);
        }
        if (searching)
            return;
        int timeout;
        synchronized (lock) {
            switch (retryLevel) {
                case 0:
                    timeout = 60000;
                    break;

                case 1:
                    timeout = 30000;
                    break;

                default:
                    timeout = 20000;
                    break;
            }
            if (extendedTimeout && retryLevel < 2)
                timeout = 120000;
            if (GameUtils.currentTimeMillisInt() - lastActivity < timeout)
                return;
            // The timer is cancelled first so the timeout callback is sent only once.
            timer.cancel();
            timedOut = true;
            int errorcode;
            switch (retryLevel) {
                case 0:
                    errorcode = 10005;
                    break;

                case 1:
                    errorcode = 10006;
                    break;

                default:
                    errorcode = 10007;
                    break;
            }
            notifyListener(errorcode);
        }
    }

    public final void touch() {
        lastActivity = GameUtils.currentTimeMillisInt();
    }

    /**
     * Keeps the previous shared cookie when the reply has no session cookie.
     */
    private boolean storeCookie() {
        String s;
        if ((s = getSessionCookie()) == null)
            return false;
        cookie = s;
        return true;
    }

    /**
     * Sends postBody as octet-stream, or else postData as form data, in chunks of size/20 with at
     * least 4096 per chunk. Progress during the upload is reported only for postBody, at most
     * every 200 ms. It returns false on an abort, a timeout or a write error.
     */
    private boolean writePost() {
        boolean ok = true;
        try {
            int size;
            byte data[];
            if (postBody != null) {
                data = postBody;
                size = postLength;
                connection.setRequestProperty("Content-Type", "application/octet-stream");
            } else {
                ByteArrayOutputStream byteout = new ByteArrayOutputStream(512);
                PrintStream out = new PrintStream(byteout);
                out.print(postData);
                out.flush();
                data = byteout.toByteArray();
                size = data.length;
                out.close();
                byteout.close();
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            connection.setRequestProperty("XContent-Length", "" + size);
            OutputStream stream = connection.openOutputStream();
            try {
                int chunkSize;
                int now = GameUtils.currentTimeMillisInt();
                if (listener != null && postBody != null)
                    listener.onProgress(this, 0, size);
                int written;
                // The last chunk is smaller, so written can pass size and the loop still ends.
                for (chunkSize = size / 20 <= 4096 ? 4096 : size / 20,
                             written = 0; written < size; written += chunkSize) {
                    if (aborted || timedOut) {
                        ok = false;
                        break;
                    }
                    touch();
                    int remaining = size - written;
                    int chunk = remaining > chunkSize ? chunkSize : remaining;
                    if (listener != null && postBody != null && GameUtils.currentTimeMillisInt() - now >= 200) {
                        if (!listener.onProgress(this, written, size))
                            aborted = true;
                        now = GameUtils.currentTimeMillisInt();
                    }
                    stream.write(data, written, chunk);
                }

                // The closing 100% call is made for both body types.
                if (listener != null)
                    listener.onProgress(this, size, size);
            } catch (IOException ioexception1) {
                ok = false;
            }
            try {
                stream.close();
            } catch (IOException ioexception2) {
            }
        } catch (IOException ioexception) {
            return false;
        }
        return ok;
    }

    /**
     * Flushes after every write so the data leaves at once; returns false on any error.
     */
    public final boolean writeBytes(byte data[], int offset, int count) {
        try {
            outStream.write(data, offset, count);
            outStream.flush();
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * Encodes with the platform's default charset.
     */
    public final boolean writeString(String s) {
        byte b[] = s.getBytes();
        return writeBytes(b, 0, b.length);
    }

}
