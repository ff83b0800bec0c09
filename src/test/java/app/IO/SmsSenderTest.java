package app.IO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.DeviceInfo;
import app.Phone;
import app.Storage;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class SmsSenderTest {
    /** An SMS sent to a number and port lands in the stand-in's outbox; the receiver on port 50301 takes a follow-me position from the inbox. */
    @Test
    public void smsIsSentAndAReceivedPositionIsTaken() throws Exception {
        Phone.bootIdle();
        DeviceInfo.initDeviceInfo();
        Storage.initStores();
        File out = new File(System.getProperty("sms.outbox"));
        File in = new File(System.getProperty("sms.inbox"));
        out.mkdirs();
        in.mkdirs();
        for (File f : out.listFiles()) {
            f.delete();
        }
        HttpTransferTest.Rec r = new HttpTransferTest.Rec();
        new SmsSender("+31612345678", "N4AFM,1,2", true, r).startRequest();
        assertTrue(Phone.waitFor(10, () -> r.done == 0 && out.list().length == 1));
        assertEquals("To: sms://+31612345678:50301\n\nN4AFM,1,2", new String(Files.readAllBytes(out.listFiles()[0].toPath()), "UTF-8"));
        SmsSender.startReceiver();
        Files.write(new File(in, "fix.txt").toPath(), "From: +31612345678\n\nN4AFM,512200,5208800".getBytes("UTF-8"));
        assertTrue(Phone.waitFor(10, () -> SmsSender.getInstance().fixCount == 1));
        assertEquals(5208800, SmsSender.getInstance().tracker.getY());
        SmsSender.stopReceiver();
    }
}
