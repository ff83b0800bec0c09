package app.ADR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.KeyBuilder;
import app.Phone;
import app.Storage;
import app.StringResources;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import org.junit.BeforeClass;
import org.junit.Test;

/** How a PlaceRecord is read from a command or export line and from a phone contact. */
public class PlaceRecordTest {
    @BeforeClass
    public static void boot() {
        Phone.bootIdle();
        Storage.initStores();
        StringResources.refreshStrings();
    }

    /** Fields in order, the country by its long name; an unknown country gives -1, missing fields "" and 0. */
    @Test
    public void lineFieldsInOrder() {
        PlaceRecord p = new PlaceRecord();
        p.readFrom(new KeyBuilder("Home,Netherlands,Utrecht,Oudegracht,150,3511 AZ,+31301,a@b.nl,w,adr,fax,512100,5209000"), false);
        assertEquals("Home 1 Utrecht Oudegracht 150 3511 AZ +31301 a@b.nl w adr fax 512100 5209000", p.name + " " + p.priority + " "
                + p.firstName + " " + p.displayName + " " + p.key + " " + p.company + " " + p.phone + " " + p.email2 + " "
                + p.website + " " + p.address + " " + p.fax + " " + p.location.getX() + " " + p.location.getY());
        p.readFrom(new KeyBuilder("Shop,NL,Ede"), false);
        assertEquals("-1 Ede  0", p.priority + " " + p.firstName + " " + p.displayName + " " + p.location.getY());
    }

    /** A new record is empty (the start then asks for the owner's address); one with town, street and number is not. */
    @Test
    public void emptyOnlyWithoutAddress() {
        PlaceRecord p = new PlaceRecord();
        assertTrue(p.isEmpty());
        p.firstName = "Ede";
        p.displayName = "Markt";
        p.key = "1";
        assertFalse(p.isEmpty());
    }

    /** A street typed with trailing spaces and no number is left as it is. */
    @Test
    public void streetWithTrailingSpacesSplitsToNoNumber() {
        PlaceRecord p = new PlaceRecord();
        p.displayName = "Kerkstraat  ";
        p.key = "";
        p.splitCityType();
        assertEquals("Kerkstraat  |", p.displayName + "|" + p.key);
    }

    /** The work or home address as asked; a known country becomes the zone, an unknown one stays as text. */
    @Test
    public void contactAddressAndCountry() throws Exception {
        File f = File.createTempFile("contacts", ".txt");
        Files.writeString(f.toPath(), "FN=A|ADR@home=;;Damrak 1;Amsterdam;;1012LG;Netherlands|ADR@work=;;Weena 7;Rotterdam;Z;3013AL;Atlantis\nFN=B|TEL=12\n");
        System.setProperty("pim.contacts.t", f.getPath());
        Enumeration e = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, "t").items();
        Contact a = (Contact) e.nextElement();
        PlaceRecord home = new PlaceRecord(a, 1);
        PlaceRecord work = new PlaceRecord(a, 2);
        PlaceRecord none = new PlaceRecord((Contact) e.nextElement(), 0);
        assertEquals("Amsterdam Damrak 1 1012LG 1 ", home.firstName + " " + home.displayName + " " + home.company + " " + home.priority + " " + home.phoneText);
        assertEquals("Rotterdam Weena 7 Z 0 Atlantis", work.firstName + " " + work.displayName + " " + work.title + " " + work.priority + " " + work.phoneText);
        assertEquals("B  12", none.name + " " + none.firstName + " " + none.phone);
    }
}
