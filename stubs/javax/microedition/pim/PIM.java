/*
 * Stand-in for javax.microedition.pim.PIM (JSR-75 PIM, which no Maven jar serves): it opens the
 * phone's contact list, here read from a plain text file.
 *
 * The default contact list is the file named by the system property "pim.contacts"; a named list
 * (openPIMList with a name, e.g. "addoncontacts") is the file named by "pim.contacts.<name>".
 * A list whose property is unset, or whose file cannot be read, fails to open with a PIMException.
 *
 * File format (UTF-8), one contact per line; blank lines and lines starting with '#' are skipped.
 * A line is a list of fields separated by '|'; each field is NAME[@ATTR]=VALUE where
 *   NAME  is FN (formatted name), N (name parts: family;given;other;prefix;suffix),
 *         ADR (address parts: pobox;extra;street;locality;region;postalcode;country),
 *         TEL (phone number) or EMAIL;
 *   ATTR  is optional: home or work (several joined with '+', e.g. TEL@home+work=...);
 *   VALUE of N and ADR holds its parts separated by ';' (missing parts are empty).
 * A field may occur several times (e.g. a home and a work address). Example:
 *   FN=Jan Jansen|N=Jansen;Jan;;;|ADR@home=;;Damrak 1;Amsterdam;;1012LG;Netherlands|TEL@work=+31201234567
 */
package javax.microedition.pim;

public abstract class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance;

    protected PIM() {
    }

    public static PIM getInstance() {
        if (instance == null)
            instance = new PIM() { };
        return instance;
    }

    public ContactList openPIMList(int pimListType, int mode) throws PIMException {
        return openPIMList(pimListType, mode, null);
    }

    public ContactList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST)
            throw new PIMException("list type not supported: " + pimListType);
        if (mode != READ_ONLY)
            throw new SecurityException("only read-only contact lists are available");
        String property = name == null ? "pim.contacts" : "pim.contacts." + name;
        String path = System.getProperty(property);
        if (path == null)
            throw new PIMException("no contact list " + (name == null ? "" : name) + " (system property " + property + " unset)");
        return ContactList.load(path);
    }
}
