/*
 * Reads contacts from the device's PIM contact list and hands them out as PlaceRecord entries, one
 * per address kind. A single shared instance holds the open list, its enumeration and the contact
 * being split, so open must succeed before next gives records, and close releases all of it. next
 * pulls from fetchNext, which can return the same contact twice (work, then home), and drops a
 * record that compares equal to the one returned just before it by compareFirstKey.
 */
package app.ADR;

import app.StringResources;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public final class ContactSearch {

    /**
     * The open list; null before open, after close and after a failed open.
     */
    private ContactList contactList;
    private Enumeration items;
    private Contact contact;
    /**
     * Last record returned by next; open and close clear it so the first record of a new pass is
     * never skipped.
     */
    private PlaceRecord last;
    private PIM pim;
    /**
     * hint means a home-address record is still owed for the current contact; match means the
     * current contact has a work address.
     */
    private boolean hint;
    private boolean match;
    private static ContactSearch instance;

    public final void close(){
        if (this.contactList != null){
            try {
                this.contactList.close();
            }
            catch (Throwable _ex) { } 
        }
        // Errors from closing the list are swallowed above, so this reset always happens.
        this.contactList = null;
        this.items = null;
        this.last = null;
    }

    public static ContactSearch getInstance(){
        if (instance == null) 
            instance = new ContactSearch();
        return instance;
    }

    // Skips records that equal the previously returned one.
    public final PlaceRecord next(){
        for (;;) {
            PlaceRecord addrrec = fetchNext();
            if (addrrec == null) 
                return null;
            // Only consecutive duplicates are skipped: records A, A, B, A come out as A, B, A.
            if (last == null || last.compareFirstKey(addrrec) != 0){
                last = addrrec;
                return addrrec;
            }
        }
    }

    // A contact with both a work and a home address yields two records in successive calls.
    private PlaceRecord fetchNext(){
        if (!(hint)){
            try {
                // If open never succeeded, items is null and the NullPointerException is caught
                // below, so iteration just ends.
                if (!this.items.hasMoreElements()) 
                    return null;
                this.contact = (Contact) this.items.nextElement();
            }
            catch (Throwable _throwable) {
                return null;
            }
            // ORs the attribute bits of every address value, so one home address anywhere sets the
            // home bit.
            int category = 0;
            try {
                for (int index = 0; index < this.contact.countValues(Contact.ADDR); index++) 
                    category |= this.contact.getAttributes(Contact.ADDR, index);
            }
            catch (Throwable _throwable1) {
            }
            hint = (category & Contact.ATTR_HOME) != 0;
            match = (category & Contact.ATTR_WORK) != 0;
            // Trace: work and home gives kind 2 now and kind 1 on the next call; home only skips
            // both returns and gives kind 1 below in this call; neither gives kind 0.
            if (match)
                return new PlaceRecord(this.contact, 2);
            if (!(hint))
                return new PlaceRecord(this.contact, 0);
        }
        if (hint){
            hint = false;
            return new PlaceRecord(this.contact, 1);
        }
        return null;
    }

    /**
     * Returns false and leaves a message in errorBuffer when the list can't be opened; errorBuffer
     * is cleared first either way.
     */
    public final boolean open(String  name, StringBuffer errorBuffer){
        boolean result = true;
        errorBuffer.setLength(0);
        last = null;
        hint = false;
        try {
            // The PIM instance is fetched once and reused across opens.
            if (pim == null)
                pim = PIM.getInstance();
            // A null name opens the default contact list; both are opened read-only.
            if (name != null)
                this.contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, name);
            else
                this.contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            this.items = this.contactList.items();
            return result;
        }
        catch (Throwable ex){
            // Message is string 871, a colon and newline, then the exception text; close then
            // drops any partly opened list.
            errorBuffer.append(StringResources.getString(871));
            errorBuffer.append(":\n");
            errorBuffer.append(ex.toString());
            result = false;
            if (result == false) 
                close();
            return result;
        }
    }
}
