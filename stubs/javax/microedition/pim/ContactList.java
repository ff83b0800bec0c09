/*
 * Stand-in for javax.microedition.pim.ContactList (JSR-75): a read-only list of contacts, loaded
 * from the text file described in PIM.java.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class ContactList {

    private Vector contacts;

    ContactList(Vector contacts) {
        this.contacts = contacts;
    }

    static ContactList load(String path) throws PIMException {
        Vector contacts = new Vector();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == '#')
                    continue;
                contacts.addElement(Contact.parse(line));
            }
        } catch (IOException e) {
            throw new PIMException("cannot read contact list " + path + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return new ContactList(contacts);
    }

    public Enumeration items() throws PIMException {
        if (contacts == null)
            throw new PIMException("list closed");
        return ((Vector) contacts.clone()).elements();
    }

    public void close() throws PIMException {
        if (contacts == null)
            throw new PIMException("list already closed");
        contacts = null;
    }
}
