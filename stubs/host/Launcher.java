/*
 * Runs the program on this machine, the phone being MicroEmulator. It sets the phone's system
 * properties (each only where the command line has not), joins the URL schemes MicroEmulator lacks
 * (sms: to host.Sms, btspp:/btl2cap:/btgoep: to BlueCove's emulated stack, comm: to the GPS
 * receiver, file: to a folder of this machine), starts the stand-ins for the outside (the maker's
 * server, the phone's native helpers, the GPS receiver, the tracking server) and then MicroEmulator
 * with app.CMidlet and the descriptor app.jad (from the class path, or -Dapp.jad=FILE).
 *
 * From the project root, after mvn compile (see README):
 *   java -Djdk.net.hosts.file=stubs/hosts -cp "target/classes:CLASSPATH" host.Launcher [--headless]
 *        [more MicroEmulator arguments]
 * --headless (or -Dheadless=true) runs org.microemu.app.Headless, else the window of
 * org.microemu.app.Main. jdk.net.hosts.file must be given on the java command line: the resolver
 * reads it when the JVM starts, and without it the launcher refuses to run.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class Launcher {
    static final String[][] DEFAULTS = {
            { "bluecove.stack", "emulator" },
            { "microedition.platform", "Windows CE" }, // a phone model with Bluetooth and the generic keys and layout
            { "pim.contacts", "stubs/data/contacts.txt" },
            { "pim.contacts.addoncontacts", "stubs/data/contacts.txt" }, // the add-on's list (ADDONCONTACT100)
            { "microedition.pim.version", "1.0" },
            { "microedition.location.version", "1.0" },
            { "microedition.commports", "COM1" },
            { "wireless.messaging.sms.smsc", "+10000000000" },
            { "sms.outbox", "target/sms/outbox" },
            { "sms.inbox", "target/sms/inbox" },
            { "file.root", "target/fileroot" },
            { "supports.video.capture", "true" },
            { "supports.audio.capture", "true" },
            { "video.snapshot.encodings", "encoding=png encoding=jpeg" },
            { "video.encodings", "encoding=video/avi" },
            { "audio.encodings", "encoding=audio/wav" },
            { "tracking.port", "8500" },
    };

    public static void main(String[] args) throws Exception {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null || !new File(hosts).isFile()) {
            System.err.println("Launcher: give -Djdk.net.hosts.file=stubs/hosts on the java command line "
                    + "(the server names must resolve to 127.0.0.1 only)");
            System.exit(2);
        }
        List<String> me = new ArrayList<>(Arrays.asList(args));
        boolean headless = me.remove("--headless") | Boolean.getBoolean("headless");
        if (headless) System.setProperty("java.awt.headless", "true");
        prepare();

        if (!me.contains("--appclassloader")) me.addAll(List.of("--appclassloader", "system"));
        if (!me.contains("--device") && !me.contains("-d")) me.addAll(List.of("--device", "org/microemu/device/large/device.xml"));
        if (!me.contains("--propertiesjad")) me.addAll(List.of("--propertiesjad", descriptor()));
        if (!me.contains("app.CMidlet")) me.add("app.CMidlet");
        String[] a = me.toArray(new String[0]);
        if (headless) org.microemu.app.Headless.main(a);
        else org.microemu.app.Main.main(a);
    }

    /** Sets the phone's properties, joins the schemes and starts the stand-ins (tests call it too). */
    public static void prepare() throws IOException {
        for (String[] d : DEFAULTS)
            if (System.getProperty(d[0]) == null) System.setProperty(d[0], d[1]);
        // MicroEmulator puts its own platform name in its property table when it starts: this one replaces it.
        org.microemu.app.util.MIDletSystemProperties.setProperty("microedition.platform", System.getProperty("microedition.platform"));
        joinSchemes();
        startStandIns();
    }

    /** Registers the connectors for the schemes MicroEmulator's Connector does not know. */
    public static void joinSchemes() {
        ImplFactory.registerGCF("sms", new Sms());
        ConnectorAdapter bluetooth = new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return com.intel.bluetooth.MicroeditionConnector.open(name, mode, timeouts);
            }
        };
        for (String scheme : new String[] { "btspp", "btl2cap", "btgoep" }) ImplFactory.registerGCF(scheme, bluetooth);
        ImplFactory.registerGCF("comm", new gps.CommConnector());

        // JSR-75 FileConnection: the roots are the folders in file.root (a "c" one is made when none is).
        File root = new File(System.getProperty("file.root")).getAbsoluteFile();
        File[] roots = root.listFiles(File::isDirectory);
        if (roots == null || roots.length == 0) new File(root, "c").mkdirs();
        Map<String, String> config = new HashMap<>();
        config.put("fsRoot", root.getPath());
        new FileSystem().registerImplementation(config);
    }

    /** Starts the stand-ins for what lies outside the phone, all on 127.0.0.1. */
    public static void startStandIns() throws IOException {
        server.StubServer.start(server.StubServer.PORTS);
        NativeHelper.start();
        gps.GpsDevice.start();
        gps.TrackingServer.start(Integer.getInteger("tracking.port"));
    }

    /** The descriptor's path: -Dapp.jad, else app.jad from the class path (copied out of a jar). */
    public static String descriptor() throws IOException {
        String jad = System.getProperty("app.jad");
        if (jad != null) return jad;
        URL url = Launcher.class.getResource("/app.jad");
        if (url == null) throw new IOException("app.jad is not on the class path");
        if (url.getProtocol().equals("file")) return new File(URI.create(url.toString())).getPath();
        File copy = File.createTempFile("app", ".jad");
        copy.deleteOnExit();
        try (InputStream in = url.openStream()) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return copy.getPath();
    }
}
