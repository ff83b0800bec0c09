package app.SCR;

import static org.junit.Assert.assertTrue;

import app.Phone;
import app.ScreenRouter;
import app.GPS.TrackingController;
import app.UI.MenuItem;
import app.UI.UiScreen;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SatelliteScreenTest {
    @Test
    public void gpsEntryDrawsTheSatellitesOnceAReceiverIsChosen() {
        Phone.bootToMenu();
        TrackingController tc = TrackingController.getInstance();
        tc.startMode(3, false); // the receiver on the serial port, as the settings choose it
        assertTrue(Phone.waitFor(20, () -> tc.currentFix.isValid() && tc.currentFix.satellitesInView == 8));
        ScreenRouter.screenManager.handleEvent(new MenuItem(308));
        SatelliteScreen screen = (SatelliteScreen) Phone.screen();
        int w = UiScreen.getScreenWidth(), h = UiScreen.getScreenHeight();
        Image image = Image.createImage(w, h);
        screen.paintContent(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int used = 0, unused = 0; // sky plot dots: red for the 7 satellites in the fix, blue for the other
        for (int p : rgb) {
            used += (p & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
            unused += (p & 0xFFFFFF) == 0x8080FF ? 1 : 0;
        }
        assertTrue(used > 6 * unused && unused > 0);
    }

    @Test
    public void skyPlotIsDrawnWhenTheFixUsesMoreSatellitesThanItListsIds() {
        Phone.bootToMenu();
        TrackingController tc = TrackingController.getInstance();
        tc.startMode(3, false);
        assertTrue(Phone.waitFor(20, () -> tc.currentFix.isValid() && tc.currentFix.satellitesInView == 8));
        ScreenRouter.screenManager.handleEvent(new MenuItem(308));
        SatelliteScreen screen = (SatelliteScreen) Phone.screen();
        tc.currentFix.satellitesUsed = 13; // a GGA sentence may count 13; the fix keeps 12 ids
        screen.paintContent(Image.createImage(UiScreen.getScreenWidth(), UiScreen.getScreenHeight()).getGraphics());
    }
}
