/*
 * Stand-in for javax.microedition.pim.Contact (JSR-75): one contact with its fields, each field
 * holding values (a string or an array of strings) with attribute bits. Built from one line of
 * the text file described in PIM.java. Field and attribute numbers are those of JSR-75.
 */
package javax.microedition.pim;

import java.util.Vector;

public class Contact {

    public static final int ADDR = 100;
    public static final int EMAIL = 103;
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int TEL = 115;

    public static final int ATTR_HOME = 8;
    public static final int ATTR_WORK = 512;

    private static final int ADDR_PARTS = 7;
    private static final int NAME_PARTS = 5;

    /** One value of a field: either text or parts, plus its attributes. */
    private static final class Value {
        final int field;
        final int attributes;
        final String text;
        final String[] parts;

        Value(int field, int attributes, String text, String[] parts) {
            this.field = field;
            this.attributes = attributes;
            this.text = text;
            this.parts = parts;
        }
    }

    private final Vector values = new Vector();

    static Contact parse(String line) {
        Contact c = new Contact();
        int start = 0;
        while (start <= line.length()) {
            int end = line.indexOf('|', start);
            if (end < 0)
                end = line.length();
            c.addField(line.substring(start, end));
            start = end + 1;
        }
        return c;
    }

    private void addField(String item) {
        int eq = item.indexOf('=');
        if (eq <= 0)
            return;
        String key = item.substring(0, eq).trim();
        String value = item.substring(eq + 1);
        int attributes = 0;
        int at = key.indexOf('@');
        if (at >= 0) {
            String attrs = key.substring(at + 1).toLowerCase();
            key = key.substring(0, at);
            if (attrs.indexOf("home") >= 0)
                attributes |= ATTR_HOME;
            if (attrs.indexOf("work") >= 0)
                attributes |= ATTR_WORK;
        }
        key = key.toUpperCase();
        if (key.equals("FN"))
            values.addElement(new Value(FORMATTED_NAME, attributes, value, null));
        else if (key.equals("TEL"))
            values.addElement(new Value(TEL, attributes, value, null));
        else if (key.equals("EMAIL"))
            values.addElement(new Value(EMAIL, attributes, value, null));
        else if (key.equals("N"))
            values.addElement(new Value(NAME, attributes, null, split(value, NAME_PARTS)));
        else if (key.equals("ADR"))
            values.addElement(new Value(ADDR, attributes, null, split(value, ADDR_PARTS)));
    }

    /** Splits on ';' into exactly count parts; an empty part becomes null, as in JSR-75. */
    private static String[] split(String value, int count) {
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count && start <= value.length(); i++) {
            int end = value.indexOf(';', start);
            if (end < 0 || i == count - 1)
                end = value.length();
            String part = value.substring(start, end).trim();
            parts[i] = part.length() == 0 ? null : part;
            start = end + 1;
        }
        return parts;
    }

    private Value value(int field, int index) {
        int n = 0;
        for (int i = 0; i < values.size(); i++) {
            Value v = (Value) values.elementAt(i);
            if (v.field == field) {
                if (n == index)
                    return v;
                n++;
            }
        }
        throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
    }

    public int countValues(int field) {
        int n = 0;
        for (int i = 0; i < values.size(); i++) {
            if (((Value) values.elementAt(i)).field == field)
                n++;
        }
        return n;
    }

    public int getAttributes(int field, int index) {
        return value(field, index).attributes;
    }

    public String getString(int field, int index) {
        Value v = value(field, index);
        if (v.text == null)
            throw new IllegalArgumentException("field " + field + " is not a string field");
        return v.text;
    }

    public String[] getStringArray(int field, int index) {
        Value v = value(field, index);
        if (v.parts == null)
            throw new IllegalArgumentException("field " + field + " is not a string array field");
        String[] copy = new String[v.parts.length];
        System.arraycopy(v.parts, 0, copy, 0, copy.length);
        return copy;
    }
}
