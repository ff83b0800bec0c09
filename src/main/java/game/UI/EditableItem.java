/*
 * Holds the state of an editable menu entry: a text buffer with a cursor, a list of string choices
 * whose selected one becomes the item's label, and a minimum, maximum and step for numeric values.
 */
package game.UI;

/**
 * Menu item holding editable text, a list of choices and a numeric range.
 */
public final class EditableItem extends MenuItem {

    /**
     * Position in choices found by setChoices; it is 0 when the requested label is absent.
     */
    public int index2;
    public String[] choices;
    public int cursor;
    public int anchor;
    public int selectStart;
    public int maxValue;
    public int step;
    public int minValue;
    public int range;
    public StringBuffer textBuffer;
    public int mark;
    public int scrollPos;
    public int lastPos;

    public EditableItem(int labelResId, String labelFallback, int weight) {
        super(labelResId, MenuItem.idOf(labelResId), labelFallback, -1, weight, null, 0);
        selectStart = 0;
        textBuffer = new StringBuffer();
    }

    public EditableItem() {
        selectStart = 0;
        textBuffer = new StringBuffer();
    }

    public final void clearText() {
        textBuffer.setLength(0);
        cursor = 0;
    }

    /**
     * Minimum is checked before maximum, so with min 0 and max 10, -3 gives 0 and 15 gives 10.
     */
    public final int clampValue(int next) {
        if (next < minValue) next = minValue;
        if (next > maxValue) next = maxValue;
        return next;
    }

    public final void setText(String text, boolean fillRange) {
        textBuffer.setLength(0);
        if (text != null) textBuffer.append(text);
        // Keeps the cursor within the new text; it moves to the end when fillRange is true or
        // column bit 0x2000 is set.
        if (cursor > textBuffer.length()) cursor = textBuffer.length();
        if (fillRange || (column & 0x2000) != 0) cursor = textBuffer.length();
    }

    public final void setChoices(String[] choices, String currentLabel) {
        this.choices = choices;
        // Linear search by equals; the label then takes the found choice, or the first one.
        for (index2 = 0; index2 < this.choices.length && !this.choices[index2].equals(currentLabel); index2++) {}
        if (index2 >= this.choices.length) index2 = 0;
        label = this.choices[index2];
    }

    /**
     * Only the first argument is stored.
     */
    public final void setStep(int step, int unusedSecond) {
        this.step = step;
    }

    public final void setRange(int min, int max, int index2) {
        minValue = min;
        maxValue = max;
        range = index2;
    }
}
