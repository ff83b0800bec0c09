/*
 * Stand-in for javax.microedition.pim.PIMException (JSR-75): the failure of a PIM operation,
 * e.g. opening a contact list that does not exist.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
