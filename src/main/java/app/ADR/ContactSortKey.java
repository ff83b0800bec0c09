/*
 * Holds the sort fields of a contact place record and orders such keys. Strings start empty and
 * ints zero; loadFrom and saveTo copy the fields to and from a PlaceRecord along with its location
 * coordinates. The compare methods chain comparePriority, compareNames and compareDisplayName in
 * different orders, with a final case-insensitive key comparison. sortVector orders a Vector of
 * keys in place by compareNameFirst.
 */
package app.ADR;

import app.AppUtil;

import java.util.Vector;

public class ContactSortKey {

    /**
     * Zero means unset: comparePriority skips a field when either side is zero.
     */
    public int rank = 0;
    public int priority = 0;
    public int flags;
    public int kind;
    public String displayName;
    public String firstName;
    public String nickname;
    public String lastName;
    public int primaryKey;
    public int secondaryKey;
    public String key;
    public String email;

    public ContactSortKey(PlaceRecord addrrec){
        firstName = "";
        displayName = "";
        key = "";
        lastName = "";
        kind = 0;
        email = "";
        flags = 0;
        nickname = "";
        loadFrom(addrrec);
    }

    public ContactSortKey(){
        firstName = "";
        displayName = "";
        key = "";
        lastName = "";
        kind = 0;
        email = "";
        flags = 0;
        nickname = "";
    }

    /**
     * Order: priority, names, display name, then key; a null key on either side leaves the result
     * at 0.
     */
    public final int compareAll(ContactSortKey other){
        int result;
        result = comparePriority(other);
        if (result == 0)
            result = compareNames(other);
        if (result == 0)
            result = compareDisplayName(other);
        if (result == 0 && this.key != null && other.key != null)
            result = AppUtil.compareIgnoreCase(key, other.key);
        return result;
    }

    public final int compareIgnoringPriority(ContactSortKey other){
        int result;
        result = compareNames(other);
        if (result == 0)
            result = compareDisplayName(other);
        if (result == 0 && key != null && other.key != null)
            result = AppUtil.compareIgnoreCase(key, other.key);
        return result;
    }

    public final int compareNameFirst(ContactSortKey other){
        int result;
        result = compareNames(other);
        if (result == 0)
            result = comparePriority(other);
        if (result == 0)
            result = compareDisplayName(other);
        if (result == 0 && key != null && other.key != null)
            result = AppUtil.compareIgnoreCase(key, other.key);
        return result;
    }

    /**
     * Compares first name, last name, then email; a field null on either side is skipped rather
     * than ordered.
     */
    public final int compareNames(ContactSortKey o){
         int result = 0;
        if (firstName != null && o.firstName != null)
            result = AppUtil.compareIgnoreCase(firstName, o.firstName);
        if (result == 0 && lastName != null && o.lastName != null)
            result = AppUtil.compareIgnoreCase(lastName, o.lastName);
        if (result == 0 && email != null && o.email != null)
            result = AppUtil.compareIgnoreCase(email, o.email);
        return result;
    }

    public final int compareFirstKey(ContactSortKey other){
        int result;
        result = comparePriority(other);
        if (result == 0)
            result = compareNames(other);
        return result;
    }

    /**
     * Example: priority 3 against 5 gives -2, so this sorts first; priority 0 against 5 skips
     * straight to rank.
     */
    public final int comparePriority(ContactSortKey other){
        int result = 0;
        if (priority != 0 && other.priority != 0)
            result = priority - other.priority;
        if (result == 0 && rank != 0 && other.rank != 0)
            result = rank - other.rank;
        return result;
    }

    // A present display name sorts before a missing one.
    public final int compareDisplayName(ContactSortKey o){
        int result = 0;
        if (displayName != null && o.displayName != null) {
            result = AppUtil.compareIgnoreCase(displayName, o.displayName);
        } else {
            // When both are null, result stays 0 and nicknames are compared.
            if (displayName != null) 
                return -1;
            if (o.displayName != null) 
                return 1;
        }
        if (result == 0 && nickname != null && o.nickname != null)
            result = AppUtil.compareIgnoreCase(nickname, o.nickname);
        return result;
    }

    /**
     * PlaceRecord is accepted by copyFields, so it is a ContactSortKey; its location x and y
     * become primaryKey and secondaryKey.
     */
    public final void loadFrom(PlaceRecord addrrec){
        copyFields(addrrec);
        primaryKey = addrrec.location.getX();
        secondaryKey = addrrec.location.getY();
    }

    final void copyFields(ContactSortKey other){
        priority = other.priority;
        rank = other.rank;
        firstName = other.firstName;
        displayName = other.displayName;
        key = other.key;
        lastName = other.lastName;
        kind = other.kind;
        email = other.email;
        flags = other.flags;
        nickname = other.nickname;
    }

    /**
     * Inverse of loadFrom: fields go back into the record and the two keys back into its location.
     */
    public final void saveTo(PlaceRecord addrrec){
        addrrec.copyFields(this);
        addrrec.location.set(primaryKey, secondaryKey);
    }

    /**
     * Exchange sort: for each slot i, any later element that compares smaller is swapped into i,
     * so i ends holding the minimum of the rest. Elements are re-read each step because a swap
     * changes slot i. Takes about n²/2 comparisons; a non-ContactSortKey element throws
     * ClassCastException.
     */
    public static void sortVector(java.util.Vector vec){
        int vecSize = vec.size();
        for (int i = 0; i < vecSize; i++){
            for (int j = i + 1; j < vecSize; j++){
                ContactSortKey keyI = (ContactSortKey) vec.elementAt(i);
                ContactSortKey keyJ = (ContactSortKey) vec.elementAt(j);
                if (keyI.compareNameFirst(keyJ) > 0){
                    vec.setElementAt(keyJ, i);
                    vec.setElementAt(keyI, j);
                }
            }
        }
    }
}
