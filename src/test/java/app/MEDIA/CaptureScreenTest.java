package app.MEDIA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.Phone;
import app.ScreenRouter;
import app.Storage;
import app.StringResources;
import app.ADR.PlaceRecord;
import app.UI.Form2;
import app.UI.ItemList;
import app.UI.MenuItem;
import math.IntPoint;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CaptureScreenTest {
    /**
     * Main menu, Capture, Photo: the camera's snapshot (JPEG, the listed type "jpg png" prefers)
     * is described, given the stored place chosen, saved under RouteGuide/photo/ with the position
     * trailer, and sent to the server as saved; the left soft key then leaves the camera.
     */
    @Test
    public void photoIsSavedWithThePlaceChosenAndSent() throws Exception {
        Phone.bootToMenu();
        Storage.homeAddress = new PlaceRecord(new IntPoint(599158, 5236692));
        ScreenRouter.screenManager.handleEvent(new MenuItem(688));
        assertTrue(Phone.waitFor(5, () -> StringResources.getString(688).equals(String.valueOf(Phone.screen()))));
        Phone.key(-5);
        assertTrue(Phone.waitFor(5, () -> Phone.screen() instanceof CaptureScreen));
        for (int i = 0; i < 10 && !(Phone.screen() instanceof Form2); i++) { // shoots once the camera is live
            Phone.key(-7);
            Phone.waitFor(1, () -> Phone.screen() instanceof Form2);
        }
        Phone.key(-7);
        assertTrue(Phone.waitFor(5, () -> Phone.screen() instanceof ItemList));
        Phone.key(-5);
        assertTrue(Phone.waitFor(30, () -> StringResources.getString(686).equals(String.valueOf(Phone.screen()))));
        List<Map<String, String>> uploads = server.StubServer.uploads;
        Map<String, String> sent = uploads.get(uploads.size() - 1);
        byte[] saved = Files.readAllBytes(new File(System.getProperty("file.root"), "c/RouteGuide/photo/" + sent.get("f")).toPath());
        assertTrue(sent.get("f").endsWith("_photo.jpg") && saved[0] == (byte) 0xff && saved[1] == (byte) 0xd8);
        assertEquals(String.valueOf(saved.length), sent.get("bytes"));
        IntPoint at = CaptureScreen.parseMetadata(saved).position;
        assertEquals(599158, at.getX());
        assertEquals(5236692, at.getY());
        Phone.key(-5);
        assertTrue(Phone.waitFor(5, () -> Phone.screen() instanceof CaptureScreen));
        Phone.key(-6); // leaves the camera
        assertTrue(Phone.waitFor(5, () -> StringResources.getString(688).equals(String.valueOf(Phone.screen()))));
    }
}
