/*
 * Stand-in for the phone's SMS service behind JSR-120 "sms://" connections. A client connection
 * (sms://+number[:port]) "sends" each message as a file in the folder named by the system property
 * sms.outbox; a server connection (sms://:port) receives the files dropped into the folder named
 * by sms.inbox. Both files have the same form: a "To:" or "From:" line, a blank line, the text.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.io.Connection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectorAdapter;

public class Sms extends ConnectorAdapter {
    private static int sent;

    public Connection open(String url, int mode, boolean timeouts) throws IOException {
        if (!url.startsWith("sms://")) throw new IOException("not an sms URL: " + url);
        return new Conn(url.substring(6));
    }

    static File folder(String property, String fallback) {
        File dir = new File(System.getProperty(property, fallback));
        dir.mkdirs();
        return dir;
    }

    /** A connection: a server one when the address has no number ("sms://:50301"). */
    static class Conn implements MessageConnection {
        final String address;
        volatile boolean closed;

        Conn(String address) { this.address = address; }

        public Message newMessage(String type) {
            Msg m = "binary".equals(type) ? new Bin() : new Text();
            m.setAddress(address.startsWith(":") ? null : "sms://" + address);
            return m;
        }

        public void send(Message message) throws IOException {
            if (closed) throw new IOException("closed");
            String to = message.getAddress();
            if (to == null || to.length() <= 6 || to.startsWith("sms://:")) throw new IllegalArgumentException("no recipient");
            byte[] body = message instanceof TextMessage ? String.valueOf(((TextMessage) message).getPayloadText()).getBytes(StandardCharsets.UTF_8)
                    : ((BinaryMessage) message).getPayloadData();
            byte[] head = ("To: " + to + "\n\n").getBytes(StandardCharsets.UTF_8);
            byte[] all = Arrays.copyOf(head, head.length + body.length);
            System.arraycopy(body, 0, all, head.length, body.length);
            synchronized (Sms.class) {
                File f = new File(folder("sms.outbox", "target/sms/outbox"), String.format("sms-%d-%03d.txt", System.currentTimeMillis(), ++sent));
                Files.write(f.toPath(), all);
            }
        }

        /** Waits for the oldest file in the inbox; it is renamed to *.read once delivered. */
        public Message receive() throws IOException {
            if (!address.startsWith(":")) throw new IOException("not a server connection");
            while (!closed) {
                File[] files = folder("sms.inbox", "target/sms/inbox").listFiles((d, n) -> n.endsWith(".txt"));
                if (files != null && files.length > 0) {
                    Arrays.sort(files);
                    synchronized (Sms.class) {
                        File f = files[0];
                        String s;
                        try {
                            s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                        } catch (IOException gone) {
                            continue;
                        }
                        if (!f.renameTo(new File(f.getPath() + ".read"))) continue;
                        Text m = new Text();
                        int split = s.indexOf("\n\n");
                        String head = split < 0 ? "" : s.substring(0, split).trim();
                        m.setAddress(head.regionMatches(true, 0, "From:", 0, 5) ? head.substring(5).trim() : null);
                        m.setPayloadText(split < 0 ? s : s.substring(split + 2));
                        return m;
                    }
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            throw new InterruptedIOException("closed");
        }

        public void close() { closed = true; }
    }

    abstract static class Msg implements Message {
        private String address;
        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
    }

    static class Text extends Msg implements TextMessage {
        private String text;
        public String getPayloadText() { return text; }
        public void setPayloadText(String text) { this.text = text; }
    }

    static class Bin extends Msg implements BinaryMessage {
        byte[] data = new byte[0];
        public byte[] getPayloadData() { return data; }
    }
}
