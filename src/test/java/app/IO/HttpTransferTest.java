package app.IO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.Phone;
import app.Storage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.BeforeClass;
import org.junit.Test;
import server.StubServer;

/** Requests through HttpTransfer against the server stand-in: replies, error codes, server choice, proxy. */
public class HttpTransferTest {
    /** Takes the first line of the reply when asked for the result, and the code the request ends with. */
    static final class Rec implements SmsListener {
        String line;
        String full;
        int done = -1;

        public int processResponse(HttpTransfer t) {
            line = t.readLineSimple();
            return 0;
        }

        public void onDone(HttpTransfer t, int result) {
            full = t.getFullErrorText();
            done = result;
        }

        public boolean onProgress(HttpTransfer t, int sent, int total) {
            return true;
        }
    }

    @BeforeClass
    public static void boot() {
        Phone.bootLoaded();
    }

    private static Rec run(String path, boolean extended) {
        Rec r = new Rec();
        new HttpTransfer(path, null, extended, r).execute();
        return r;
    }

    /** The start-up check: with no server forced, the first request reads the server list (its p: line is the base URL) and keeps a server whose J2MECheck answers 0. */
    @Test
    public void firstRequestReadsTheServerListAndKeepsAServerThatAnswers() {
        Storage.serverIndex = 0;
        Storage.serverFoundTime = 0;
        HttpTransfer.serverBaseUrl = null;
        StubServer.requests.clear();
        HttpTransfer.notifyServer();
        assertTrue(Phone.waitFor(30, () -> StubServer.requests.toString().contains("J2MENotify")));
        String log = StubServer.requests.toString();
        assertTrue(log, log.indexOf("serverlist.txt") < log.indexOf("POST /j2me/J2MECheck.asp"));
        assertEquals("http://www20.routeapp.example/mapsite", HttpTransfer.serverBaseUrl);
        assertTrue(Storage.serverIndex >= 1 && Storage.serverIndex <= 3 && Storage.serverFoundTime != 0);
    }

    /** A reply read by the listener; a server error code ends the request with that code, unread (sent by GET, as the GPRS method says; with "show error codes" on, its text carries the code); a missing page is 10009. */
    @Test
    public void replyIsReadAndErrorCodesEndTheRequest() {
        Rec news = run("http://www.naviapp.example/news/news_id.php", false);
        assertEquals(0, news.done);
        assertEquals("1", news.line);
        Storage.gprsMethod = 2;
        Storage.showErrorCodes = true;
        StubServer.requests.clear();
        Rec upload = run("/j2me/J2MEUpload.asp", true);
        Storage.gprsMethod = 0;
        Storage.showErrorCodes = false;
        assertEquals("Invalid parameters (C:10026)", upload.full);
        assertTrue(StubServer.requests.toString().contains("GET /j2me/J2MEUpload.asp?id="));
        assertEquals(10026, upload.done);
        assertEquals(null, upload.line);
        assertEquals("Invalid parameters", HttpTransfer.errorMessageForCode(upload.done));
        assertEquals(10009, run("http://www.naviapp.example/news/none.php", false).done);
    }

    /** Another HTTP status (the stand-in refuses any licence request) is 10008: the server list is read again and the request tried once more. */
    @Test
    public void refusedRequestIsTriedAgainAfterTheServerList() {
        StubServer.requests.clear();
        assertEquals(10008, run("http://www.routeapp.example/j2me/J2MERegister.asp", false).done);
        String log = StubServer.requests.toString();
        assertEquals(2, log.split("J2MERegister").length - 1);
        assertTrue(log, log.indexOf("serverlist.txt") > log.indexOf("J2MERegister"));
    }

    /** The GPRS proxy setting: the request goes to the proxy named, in proxy form; an interim 100 reply is passed over. */
    @Test
    public void proxyGetsTheRequestAndAnInterimReplyIsPassedOver() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String[] first = new String[1];
            Thread t = new Thread(() -> {
                try (Socket s = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    first[0] = in.readLine();
                    while (!in.readLine().isEmpty()) {
                    }
                    OutputStream o = s.getOutputStream();
                    o.write("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n7\n".getBytes("ISO-8859-1"));
                    o.flush();
                    Thread.sleep(2000);
                } catch (Exception e) {
                    first[0] = e.toString();
                }
            });
            t.start();
            Storage.proxyEnabled = true;
            Storage.proxyHost = "127.0.0.1:" + proxy.getLocalPort();
            Rec r = run("http://www.naviapp.example/news/news_id.php", false);
            assertTrue(first[0], first[0].startsWith("GET http://www.naviapp.example/news/news_id.php?"));
            assertEquals("7", r.line);
        } finally {
            Storage.proxyHost = "";
        }
    }

    /** An HTTP/1.0 reply without Content-Length is read to its end; its session cookie goes back with the next request. */
    @Test
    public void http10ReplyWithoutLengthIsReadAndItsCookieSentBack() throws Exception {
        String news = "http://www.naviapp.example/news/news_id.php";
        run(news, false); // the server is chosen before the proxy is set
        try (ServerSocket proxy = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            String[] heads = {"", ""};
            Thread t = new Thread(() -> {
                for (int n = 0; n < 2; n++) {
                    try (Socket s = proxy.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                        for (String l; !(l = in.readLine()).isEmpty();) {
                            heads[n] += l + "\n";
                        }
                        s.getOutputStream().write("HTTP/1.0 200 OK\r\nSet-Cookie: ASPSESSIONIDQ=1; path=/\r\n\r\n7\n".getBytes("ISO-8859-1"));
                    } catch (Exception e) {
                        heads[n] = e.toString();
                    }
                }
            });
            t.start();
            Storage.proxyEnabled = true;
            Storage.proxyHost = "127.0.0.1:" + proxy.getLocalPort();
            Rec r = run(news, false);
            assertEquals(0, r.done);
            assertEquals("7", r.line);
            run(news, false);
            assertTrue(heads[1], heads[1].contains("Cookie: ASPSESSIONIDQ=1\n"));
        } finally {
            Storage.proxyHost = "";
        }
    }
}
