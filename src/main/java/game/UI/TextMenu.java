/*
 * Builds a menu of plain string items on top of ItemList. Each item is created with type 4 and an
 * id and passed through dispatchCommand. Selection can be read as the item, its label or its extra
 * value, and set by index, label, secondary text or extra value. Bits in flags control the
 * subtitle and scroll-bar state.
 */
package game.UI;

import game.StringResources;

/**
 * A menu whose items are plain strings. Subclass of {@link ItemList}.
 */
public final class TextMenu extends ItemList {

    /**
     * The menu is shown as soon as it is constructed.
     */
    private TextMenu(String titleText, ItemListener listener) {
        super(titleText, listener);
        showMenu();
    }

    public TextMenu(int titleResId, ItemListener listener) {
        this(StringResources.getLabel(titleResId), listener);
    }

    public final MenuItem addItem(String labelText, int myid) {
        return dispatchCommand(new MenuItem(4, labelText, null, myid));
    }

    public final MenuItem addItemWithData(String labelText, int myid, int myparam) {
        return dispatchCommand(new MenuItem(4, labelText, myparam, null, myid));
    }

    /**
     * Each item's id is its position in the array.
     */
    public final void addItems(String[] mystr) {
        for (int i = 0; i < mystr.length; i++)
            dispatchCommand(new MenuItem(4, mystr[i], null, i));
    }

    public final void ensureSelection() {
        cancelScrollTimer();
    }

    public final void setSubtitle(String newText, boolean reverse) {
        if (newText != null) {
            subtitle = newText;
            // Sets bits 0x20 and 0x40, plus 0x80 when reverse is true; a null text changes
            // nothing.
            flags |= 0x60 | (reverse ? 0x80 : 0);
            updateScrollBar();
        }
    }

    public final String notifyChanged() {
        return getText();
    }

    public final MenuItem computeLayout() {
        return getSelectedItem();
    }

    /** Label of the selected item, or null. */
    public final String wrapTopForward() {
        // item is null when nothing is selected.
        MenuItem item = getSelectedItem();
        return item == null ? null : item.label;
    }

    /** Extra value of the selected item, or -1. */
    public final int wrapTopBackward() {
        MenuItem item = getSelectedItem();
        return item == null ? -1 : item.extra;
    }

    public final void trimItems() {
        flags |= 0x20000;
    }

    public final void moveForward(boolean b) {
        // Removes all items; the scroll timer is cancelled only when b is true.
        clear();
        if (b) cancelScrollTimer();
    }

    public final void selectWord(int index) { selectIndex(index); }
    public final void setLabel(String labelText) { selectByLabel(labelText); }
    public final void setHint(String hint) { selectBySecondary(hint); }
    public final void moveSelection(int delta) { selectByExtra(delta); }
    /**
     * The search is reapplied after the caption changes.
     */
    public final void setCaption(String captionText) { applyCaption(captionText); applySearch(); }
    public final void setHeader(String headerText) { this.headerText = headerText; repaint(); }
    public final void setFooter(String footerText) { this.footerText = footerText; repaint(); }
    public final void moveBackward(boolean b) {
        // Toggles the same 0x20 bit that setSubtitle sets, then refreshes the scroll bar.
        if (b) flags |=  0x20;
        else   flags &= ~0x20;
        updateScrollBar();
    }
    public final void exit() { showNext(); }
}
