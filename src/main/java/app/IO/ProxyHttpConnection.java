/*
 * Speaks HTTP/1.1 over a raw socket behind the HttpConnection interface. The URL constructor
 * checks the URL, takes out the host and seeds default request headers. The first getResponseCode
 * call opens the socket (to hostPort if given, else to the host), writes the request line and
 * headers, then parses the status line and headers into parallel name/value vectors. After that,
 * openInputStream returns the same socket stream, now at the body. To send a body, call
 * openOutputStream first (it sends only the head), write the body, then call getResponseCode,
 * which only reads the reply head. The stream constructor goes on reading a later response from an
 * earlier connection's stream, and close shuts both.
 */
package app.IO;

import app.DeviceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/**
 * Minimal HTTP connection implementation backed by socket protocol.
 */
public final class ProxyHttpConnection implements HttpConnection {

    /**
     * Underlying socket connection.
     */
    private SocketConnection socket;
    /**
     * Parsed response input stream.
     */
    private InputStream input;
    /**
     * Request output stream.
     */
    private OutputStream output;
    /**
     * Parsed response header names.
     */
    private Vector headerNames;
    /**
     * Parsed response header values.
     */
    private Vector headerValues;
    /**
     * Parsed response status code.
     */
    private int responseCode;
    /**
     * Resolved host name.
     */
    private String host;
    /**
     * Configured host:port pair.
     */
    private String hostPort;
    /**
     * Outgoing request header names.
     */
    private Vector requestNames;
    /**
     * Outgoing request header values.
     */
    private Vector requestValues;
    /**
     * Request URL path.
     */
    private String url;
    /**
     * Written into the request line by sendRequest, so setRequestMethod only takes effect if it is
     * called before the request is sent.
     */
    private String method = "GET";
    /**
     * Connection whose stream this one goes on reading, or null.
     */
    private HttpConnection previous;

    /**
     * Construct new instance
     */
    public ProxyHttpConnection(String url, String hostPort) throws IOException {
        // Names and values sit at the same index in each pair of vectors; both constructors must
        // create all four before any header is added or parsed.
        headerNames = new Vector();
        headerValues = new Vector();
        requestNames = new Vector();
        requestValues = new Vector();
        this.url = url;
        this.hostPort = hostPort;
        if (!this.url.startsWith("http://")) {
            throw new IOException();
        }
        int hostEnd = this.url.indexOf(47, 7);
        if (hostEnd < 0) {
            throw new IOException();
        }
        host = this.url.substring(7, hostEnd);
        // These defaults go in first, so a caller setting the same exact name later replaces the
        // value in place.
        setRequestProperty("User-Agent", new StringBuffer().append("Nav4all (").append(DeviceInfo.platform).append(")").toString());
        setRequestProperty("Connection", "Keep-Alive");
        setRequestProperty("Content-Language", DeviceInfo.locale);
        setRequestProperty("Accept", "*/*");
        // The host part keeps any ":port" from the URL, so the Host header carries it too.
        setRequestProperty("Host", host);
    }

    /**
     * Closing a continuation also closes the earlier connection it reads from, and so on back
     * along the chain.
     */
    public final void close() throws IOException {
        closeSocket();
        if (previous != null) {
            previous.close();
        }
    }

    /**
     * Open the socket, send the HTTP GET request and read the status line and headers.
     */
    private void sendRequest(boolean readReply) throws IOException {
        // 0 expects the status line, 1 expects headers, and 2 means the blank line ending the head
        // was seen.
        int state = 0;
        StringBuffer line = new StringBuffer();
        if (socket != null) { readHead(); return; } // a POST body went out after openOutputStream
        // 58 is ':'. A non-null hostPort overrides the URL host entirely. Otherwise "a.b:8080" is
        // used as it is and "a.b" becomes "a.b:80".
        String addr = new StringBuffer().append("socket://").append(hostPort != null ? hostPort : host.indexOf(58) < 0 ? host + ":80" : host).toString();
        // Mode 3 is READ_WRITE, needed because the same socket both sends the request and reads
        // the reply.
        socket = (SocketConnection) Connector.open(addr, 3);
        input = socket.openInputStream();
        output = socket.openOutputStream();
        // The full absolute URL is sent as the request target, not just the path.
        output.write(new StringBuffer().append(method).append(" ").append(url).append(" HTTP/1.1\r\n").toString().getBytes());
        int i;
        for (i = 0; i < requestNames.size(); i++) {
            output.write(new StringBuffer()
                    .append((String) requestNames.elementAt(i))
                    .append(": ")
                    .append((String) requestValues.elementAt(i))
                    .append("\r\n")
                    .toString().getBytes());
        }
        output.write("\r\n".getBytes());
        // openOutputStream passes false so the caller can write a body before the reply head is
        // read.
        if (!readReply) return;
        while (state < 2) {
            i = input.read();
            // -1 at end of stream, or a zero byte, ends parsing early; responseCode then stays at
            // whatever was parsed, possibly 0.
            if (i <= 0) {
                break;
            }
            // CR is skipped, so lines ending in CRLF or in a bare LF are both accepted.
            if (i == 13) {
                continue;
            }
            if (i == 10) {
                switch (state) {
                    case 0:
                        parseStatusLine(line.toString());
                        state++;
                        break;
                    case 1:
                        // A blank line ends the head and leaves input positioned at the first body
                        // byte.
                        if (line.length() == 0) {
                            state++;
                            break;
                        }
                        parseHeader(line.toString());
                        break;
                    default:
                        break;
                }
                line.setLength(0);
                continue;
            }
            line.append((char) i);
        }
    }

    /**
     * The fields are not cleared, so socket stays non-null after closing.
     */
    private void closeSocket() throws IOException {
        if (socket != null) {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            socket.close();
        }
    }

    public final long getDate() throws IOException {
        return 0L;
    }

    public final String getEncoding() {
        try {
            return getHeaderField("content-encoding");
        } catch (IOException ex) {
            return null;
        }
    }

    public final long getExpiration() throws IOException {
        return 0L;
    }

    public final String getFile() {
        return "";
    }

    public final String getHeaderField(int index) throws IOException {
        // Index counts parsed headers in arrival order, the same order getHeaderFieldKey uses.
        if (index >= headerNames.size()) {
            return null;
        }
        return (String) headerValues.elementAt(index);
    }

    /**
     * Look up a response header value by case-insensitive name.
     */
    public final String getHeaderField(String name) throws IOException {
        String key;
        // parseHeader stores names lowercased, so lowercasing the key makes the lookup
        // case-insensitive. With duplicate headers, the first one wins.
        key = name.toLowerCase();
        for (int i = 0; i < headerNames.size(); i++) {
            if (((String) headerNames.elementAt(i)).equals(key)) {
                return (String) headerValues.elementAt(i);
            }
        }
        return null;
    }

    public final long getHeaderFieldDate(String name, long defaultValue) throws IOException {
        return 0L;
    }

    public final int getHeaderFieldInt(String name, int defaultValue) throws IOException {
        try {
            // A missing header yields null, and parseInt then throws, so absent and malformed
            // values both return defaultValue.
            return Integer.parseInt(getHeaderField(name));
        } catch (Throwable ex) {
            return defaultValue;
        }
    }

    public final String getHeaderFieldKey(int index) throws IOException {
        if (index >= headerNames.size()) {
            return null;
        }
        return (String) headerNames.elementAt(index);
    }

    public final String getHost() {
        return "";
    }

    public final long getLastModified() throws IOException {
        return 0L;
    }

    public final long getLength() {
        try {
            // An absent or unparsable content-length gives -1.
            return getHeaderFieldInt("content-length", -1);
        } catch (IOException ex) {
            return 0L;
        }
    }

    public final int getPort() {
        return 0;
    }

    public final String getProtocol() {
        return "http";
    }

    public final String getQuery() {
        return "";
    }

    public final String getRef() {
        return "";
    }

    public final String getRequestMethod() {
        return "GET";
    }

    public final String getRequestProperty(String key) {
        return "";
    }

    /**
     * Send the request and return the parsed status code.
     */
    public final int getResponseCode() throws IOException {
        // 0 means no status has been parsed yet. The first call sends the request and reads the
        // head. If the socket is already open, sendRequest only reads the head.
        if (responseCode == 0) {
            sendRequest(true);
        }
        return responseCode;
    }

    public final String getResponseMessage() throws IOException {
        return "";
    }

    public final String getType() {
        try {
            return getHeaderField("content-type");
        } catch (IOException ex) {
            return null;
        }
    }

    public final String getURL() {
        return url;
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return null;
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        return null;
    }

    public final InputStream openInputStream() throws IOException {
        // For the URL constructor this is null until getResponseCode or openOutputStream has
        // opened the socket.
        return input;
    }

    public final OutputStream openOutputStream() throws IOException {
        // Opens the socket and sends the request head without reading the reply; the caller writes
        // the body here, then calls getResponseCode.
        if (output == null) sendRequest(false);
        return output;
    }

    /**
     * Parse a single header line in HTTP response from the server
     */
    private void parseHeader(String line) throws IOException {
        int sep = line.indexOf(58);
        if (sep < 0) {
            throw new IOException(line);
        }
        String name = line.substring(0, sep).trim().toLowerCase();
        String value = line.substring(sep + 1).trim();
        headerNames.addElement(name);
        headerValues.addElement(value);
    }

    /**
     * Parse status line in HTTP response from the server
     */
    private void parseStatusLine(String line) throws IOException {
        // For "HTTP/1.1 200 OK", characters 9 to 11 are "200"; the length check keeps that
        // substring in range.
        if (line.length() < 12 || !line.startsWith("HTTP/1.")) {
            throw new IOException(line);
        }
        try {
            responseCode = Integer.parseInt(line.substring(9, 12));
        } catch (Throwable e) {
            throw new IOException(line);
        }
    }

    public final void setRequestMethod(String method) throws IOException {
        this.method = method;
    }

    /**
     * Set or replace an outgoing request header.
     */
    public final void setRequestProperty(String name, String value) {
        // Names compare case-sensitively. A repeated name replaces its value at the same position,
        // so header order is kept.
        for (int i = 0; i < requestNames.size(); i++) {
            if (!((String) requestNames.elementAt(i)).equals(name)) continue;
            requestNames.setElementAt(name, i);
            requestValues.setElementAt(value, i);
            return;
        }
        requestNames.addElement(name);
        requestValues.addElement(value);
    }

    /**
     * Go on reading a response from the stream of an earlier connection, after its interim
     * status (such as 100 Continue): the next status line and headers are read here.
     */
    public ProxyHttpConnection(InputStream in, HttpConnection earlier) throws IOException {
        headerNames = new Vector();
        headerValues = new Vector();
        requestNames = new Vector();
        requestValues = new Vector();
        // No socket is opened here. Reads come from the given stream, and closeSocket does nothing
        // for this instance.
        input = in;
        previous = earlier;
        url = earlier.getURL();
        // The head is read at once, so getResponseCode returns the new status without sending
        // anything.
        readHead();
    }

    /**
     * Read the status line and headers that follow in the input stream.
     */
    private void readHead() throws IOException {
        StringBuffer line = new StringBuffer();
        boolean statusRead = false;
        int c;
        // Same line handling as sendRequest: CR skipped, LF ends a line. It stops on -1 or a zero
        // byte, or returns at the blank line after the headers.
        while ((c = input.read()) > 0) {
            if (c == 13) {
                continue;
            }
            if (c != 10) {
                line.append((char) c);
                continue;
            }
            if (!statusRead) {
                parseStatusLine(line.toString());
                statusRead = true;
            } else if (line.length() == 0) {
                return;
            } else {
                parseHeader(line.toString());
            }
            line.setLength(0);
        }
    }
}
