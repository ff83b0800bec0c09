package app.ADR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.Phone;
import app.Storage;
import app.IO.DatagramServer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.BeforeClass;
import org.junit.Test;

/** The address jobs against the server stand-in (J2MEAdres.asp, J2MEInfo.asp, J2MEPoi.asp) and the datagram port. */
public class AddressSearchTest {
    private static final AddressSearch S = AddressSearch.getInstance();

    @BeforeClass
    public static void boot() {
        Phone.bootLoaded();
    }

    /** Town, street and number in the steps of the address chooser; the address found is kept as favourite and home. */
    @Test
    public void addressFoundIsKeptAsFavouriteAndHome() {
        S.clearAddress();
        S.requestByText("amst");
        assertTrue(Phone.waitFor(20, () -> S.contactStatus == 0));
        S.setAddressParts(S.streetNames[0], S.streetCodes[0], 0, 0);
        S.selectContact(0);
        S.setCountry("");
        S.requestByStreet("dam");
        assertTrue(Phone.waitFor(20, () -> S.favoriteStatus == 0));
        S.setCity(S.optionLabels[0], S.optionIds[0]);
        S.setDistrictName(S.optionValues[0]);
        S.countryName = "5";
        S.requestAddress();
        assertTrue(Phone.waitFor(20, () -> S.resultStatus == 0));
        Storage.saveRecent(new PlaceRecord(S));
        Storage.homeAddress = new PlaceRecord(S);
        Storage.saveHomeWork();
        Storage.closeAllStores();
        Storage.loadAll();
        PlaceRecord fav = Storage.openContacts(0).nextRecord();
        assertEquals("Amsterdam Damrak 5", fav.firstName + " " + fav.displayName + " " + fav.key);
        assertEquals(fav.location.getY(), Storage.homeAddress.location.getY());
        assertTrue(fav.location.getY() > 5237330 && fav.location.getY() < 5237620);
    }

    /** The address at a position (J2MEInfo.asp) and the nearest points of interest of a category (J2MEPoi.asp). */
    @Test
    public void infoAndPoisForAPosition() {
        S.requestPosition(512200, 5208800, 90);
        assertTrue(Phone.waitFor(20, () -> S.routeStatus == 0));
        assertEquals("Utrecht Oudegracht", S.detailRecord.firstName + " " + S.detailRecord.displayName);
        S.mainCategory = 107;
        S.anchorAddress = new PlaceRecord(537700, 5219000);
        S.requestPois();
        assertTrue(Phone.waitFor(20, () -> S.addressStatus == 0));
        assertEquals("Amersfoort Centraal", Storage.openSorted(5).nextRecord().name);
    }

    /** The phone's contacts starting with the text (PIM stand-in, stubs/data/contacts.txt): one place per address. */
    @Test
    public void contactsGiveOnePlacePerAddress() {
        S.startSearch("Pieter", false);
        assertTrue(Phone.waitFor(20, () -> S.searchStatus == 0));
        Storage list = Storage.openHistory();
        String towns = list.nextRecord().firstName + "," + list.nextRecord().firstName;
        assertTrue(towns, towns.equals("Den Haag,Utrecht") || towns.equals("Utrecht,Den Haag"));
        assertEquals(null, list.nextRecord());
    }

    /** A list closed right after Pieter's work address, whose home address was still to come, opens again at its first contact. */
    @Test
    public void contactsOpenedAgainStartAtTheFirstContact() {
        ContactSearch c = ContactSearch.getInstance();
        assertTrue(c.open(null, new StringBuffer()));
        while (!c.next().name.startsWith("Pieter")) { // up to his work address; his home address would come next
        }
        c.close();
        assertTrue(c.open(null, new StringBuffer()));
        try {
            assertEquals("Jan Jansen Home", c.next().name);
        } finally {
            c.close();
        }
    }

    /** N4AADR on port 50301: DatagramServer hands it to AddressSearch, which adds the place to the history. */
    @Test
    public void datagramAddressReachesTheHistory() throws Exception {
        DatagramServer.startListener();
        byte[] b = "N4AADR,Office,Netherlands,Ede,Markt,1,,,,,,,566500,5204000".getBytes("UTF-8");
        try (DatagramSocket u = new DatagramSocket()) {
            assertTrue(Phone.waitFor(20, () -> {
                try {
                    u.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 50301));
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                return Storage.openRecents(0).nextRecord() != null;
            }));
        }
        PlaceRecord p = Storage.openRecents(0).nextRecord();
        assertEquals("Office Ede Markt 1", p.name + " " + p.firstName + " " + p.displayName + " " + p.key);
        assertEquals(1, p.priority);
        assertEquals(5204000, p.location.getY());
    }
}
