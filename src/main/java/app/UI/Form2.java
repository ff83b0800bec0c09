/*
 * Builds and runs a scrollable settings form on a MIDP canvas. The add methods append a caption
 * item and then a value item of a given kind to a fixed array, and the setters and getters find
 * value items by action id through findItem. Each value change goes through notifyChanged, which
 * records where layout must restart and requests a repaint. paintContent then fetches fonts, runs
 * layoutItems to size and place items in rows, runs computeScroll to keep the focused item
 * visible, and draws what fits. Key and pointer input reach the focused item through
 * dispatchItemAction and onFocusedItemTouch, assignSoftKeys rebinds soft keys on each focus
 * change, and onCommand decides whether a command goes to the listener or to the item.
 */
package app.UI;

import app.AppUtil;
import app.DeviceInfo;
import app.GuiResources;
import app.ScreenRouter;
import app.StringResources;
import javax.microedition.lcdui.Graphics;

public final class Form2 extends UiScreen {
    // item flag bits; the bits of FF_KIND_MASK hold the item kind
    private static final int FF_KIND_MASK       = 0x1000000F;
    /**
     * Makes layoutItems right-align the item against the row's right edge, moving it to a new row
     * first if it would overlap what is already placed; the add methods set it on value items so
     * they sit opposite their caption.
     */
    private static final int FF_FORCE_WRAP      = 0x100;
    private static final int FF_END_ROW         = 0x80;   // item ends its row
    private static final int FF_MASKED          = 0x4000; // value is shown masked
    /**
     * Set or cleared by setItemNumberRange depending on stepping and compactMode, and also set as
     * part of FF_LOCK_VALUE by setItemLocked.
     */
    private static final int FF_LOCK_SELECTED   = 0x2000;
    /**
     * Covers both FF_MASKED and FF_LOCK_SELECTED, so locking a value also turns on masked display
     * for kinds that honour FF_MASKED.
     */
    private static final int FF_LOCK_VALUE      = 0x6000;

    // item kind values
    private static final int IK_CHECK           = 1;
    /**
     * Kinds without a named constant are used as raw values: 2 radio mark, 3 text field, 4 option
     * cycle, 6 toggle handled like IK_CHECK, 7 time in minutes, 8 stepped number; the add methods,
     * layoutItems and dispatchItemAction switch on them.
     */
    private static final int IK_HEADER          = 5;
    private static final int IK_RULE            = 9;
    private static final int IK_LINK            = 11;

    /**
     * Picks the back and left soft-key actions in assignSoftKeys; values other than 1 to 4 leave
     * the inherited ones as they are.
     */
    private int formType;

    /**
     * True from a pointer press until onSelect handles the release; a further onPointerDrag while
     * it is set passes phase 1, which triggers nothing, so a held press does not repeat a toggle.
     */
    private boolean pointerDown;
    /**
     * Capacity 32 from the main constructor; only the first itemCount entries are used, and
     * insertion order is also layout and focus order.
     */
    protected TextItem[] items;
    protected int itemCount;
    /**
     * -1 until something is focused; setFocusIndex keeps each item's focused flag in step with it.
     */
    protected int focusIndex;
    /**
     * Receives form-level actions as MenuItem objects through fireAction; a null listener just
     * drops them.
     */
    private ItemListener listener;
    /**
     * When set, numeric text fields step with key actions in onTextKey, and setItemNumberRange
     * sets FF_LOCK_SELECTED on stepped fields.
     */
    private static boolean compactMode = false;

    // 0 = layout up to date, -1 = full layout, n > 0 = relayout from item n - 1
    private int relayoutFrom;
    protected BitmapFont smallFont;
    protected BitmapFont font;
    /**
     * Count of rows starting below the unscrolled page bottom as found by computeScroll, or -1
     * when everything fits; passed to paintScrollBar.
     */
    private int scrollRows;
    /**
     * The back and left action ids as chosen by formType, saved by assignSoftKeys before an item
     * action may displace one of them, so onCommand can still tell form actions from item actions.
     */
    private int baseBackAction;
    private int baseLeftAction;
    /**
     * Pixels added to each item's originY when drawing and hit-testing; computeScroll sets it to
     * zero or a negative value that lifts lower content into view.
     */
    private int scrollOffset;
    /**
     * Index of the row shown at the page top, passed to paintScrollBar with scrollRows.
     */
    private int topRow;

    /**
     * Items start empty with no focus; relayoutFrom stays 0 until the first appendItem requests a
     * full layout.
     */
    public Form2(String caption, int formType, ItemListener listener) {

        this.listener = listener;
        this.caption = caption;
        this.items = new TextItem[32];
        this.itemCount = 0;
        this.focusIndex = -1;
        this.formType = formType;
    }

    /** StringResources-backed overload; delegates to the String form. */
    public Form2(final int titleId, final int formType, final ItemListener listener) {
        this(StringResources.getString(titleId), formType, listener);
    }

    public Form2() {
    }

    /**
     * The caption gets id -1, so lookups by the caller's id find the value item; the toggle takes
     * a right-aligned slot that ends the row.
     */
    public final void addCheckItem(int actionId, String label) {
        appendItem(new TextItem(-1, label, IK_HEADER));
        appendItem(new TextItem(actionId, "", FF_FORCE_WRAP | FF_END_ROW | IK_CHECK));
    }

    /** StringResources-backed overload; resolves the label from a localized-string id. */
    public final void addCheckItem(final int actionId) {
        addCheckItem(actionId, StringResources.getString(actionId));
    }

    public final void addLinkItem(int actionId, String label, String value) {
        appendItem(new TextItem(-1, label, IK_HEADER));
        appendItem(new TextItem(actionId, value, FF_FORCE_WRAP | FF_END_ROW | IK_LINK));
    }

    private final void addCycleItem(int actionId, String label) {

        appendItem(new TextItem(-1, label, IK_HEADER));
        appendItem(new TextItem(actionId, "", FF_FORCE_WRAP | FF_END_ROW | 4));
    }

    /** StringResources-backed overload; resolves the label from a localized-string id. */
    public final void addCycleItem(final int actionId) {
        addCycleItem(actionId, StringResources.getString(actionId));
    }

    /**
     * Unlike addCycleItem, the value item has neither FF_FORCE_WRAP nor FF_END_ROW, so it follows
     * the caption on the same row and the next item may join that row too; endRow closes it.
     */
    public final void addCycleItemInline(int actionId, String label) {
        appendItem(new TextItem(-1, label, IK_HEADER));
        appendItem(new TextItem(actionId, "", 4));
    }

    /**
     * Both text fields follow one caption and neither ends the row, so they share the caption's
     * row while they fit; endRow can close the row after the second.
     */
    public final void addRangeItem(int firstCode, int secondCode, String label) {

        this.appendItem(new TextItem(-1, label, IK_HEADER));
        this.appendItem(new TextItem(firstCode, "", 3));
        this.appendItem(new TextItem(secondCode, "", 3));
    }

    public final void addTextField(int actionId, String label) {

        this.appendItem(new TextItem(-1, label, IK_HEADER));
        this.appendItem(new TextItem(actionId, "", FF_FORCE_WRAP | FF_END_ROW | 3));
    }

    /** StringResources-backed overload; resolves the label from a localized-string id. */
    public final void addTextField(final int actionId) {
        addTextField(actionId, StringResources.getString(actionId));
    }

    public final void addTextFieldInline(int actionId, String label) {
        appendItem(new TextItem(-1, label, IK_HEADER));
        this.appendItem(new TextItem(actionId, "", 3));
    }

    /**
     * Any addition forces a full layout on the next paint, since later rows may shift.
     */
    private final void appendItem(TextItem item) {

        this.items[itemCount++] = item;
        this.relayoutFrom = -1;
    }

    /**
     * With no items it does nothing; relayoutFrom is left unchanged, so a form already laid out
     * only sees the new row break after some other change requests layout.
     */
    public final void endRow() {

        if (this.itemCount > 0) {
            this.items[this.itemCount - 1].flags |= FF_END_ROW;
        }
    }

    public final void addChoiceItem(int actionId, String label) {
        appendItem(new TextItem(-1, label, IK_HEADER));
        this.appendItem(new TextItem(actionId, "", FF_FORCE_WRAP | FF_END_ROW | 6));
    }

    /** StringResources-backed overload; resolves the label from a localized-string id. */
    public final void addChoiceItem(final int actionId) {
        addChoiceItem(actionId, StringResources.getString(actionId));
    }

    /**
     * The rule is sized by sizeRuleItem to the full page width and 3 pixels high, and closes its
     * row.
     */
    public final void addSeparator() {
        appendItem(new TextItem(-1, "", FF_END_ROW | IK_RULE));
    }

    /**
     * A caption-kind item that carries a real id, so findItem and focusItem reach it; unlike other
     * captions it stands alone and ends its row.
     */
    public final void addActionItem(int actionId, String label) {

        this.appendItem(new TextItem(actionId, label, FF_END_ROW | IK_HEADER));
    }

    /** StringResources-backed overload; resolves the label from a localized-string id. */
    public final void addActionItem(final int actionId) {
        addActionItem(actionId, StringResources.getString(actionId));
    }

    private final void addTimeItem(int actionId, String label) {
        appendItem(new TextItem(-1, label, IK_HEADER));
        appendItem(new TextItem(actionId, "", FF_FORCE_WRAP | FF_END_ROW | 7));
    }

    /** StringResources-backed overload; resolves the label from a localized-string id. */
    public final void addTimeItem(final int actionId) {
        addTimeItem(actionId, StringResources.getString(actionId));
    }

    /**
     * Used by show so a form opens focused on the first selectable item scanned from index 0.
     */
    private final void focusFirstIfNone() {
        if (this.focusIndex < 0 && this.itemCount > 0) {
            this.moveFocus(1, false);
        }
    }

    /**
     * The saved back action always reaches the listener, the saved left action only when no link
     * has focus; firesAllActions returns false. Any other command, such as the 13 or 5 that
     * assignSoftKeys puts on soft keys, reaches the focused item as keyAction with key code
     * -99999. With a link focused, the left soft key therefore activates the link: onLinkKey fires
     * the link's own id instead of the left action.
     */
    protected final void onCommand(int action) {

        if (action == this.baseLeftAction && !this.isLinkFocused()
                || action == this.baseBackAction || firesAllActions()) {
            this.fireAction(action);
        } else {
            this.dispatchItemAction(-99999, action);
        }
    }

    /**
     * Any Throwable from the listener is printed and swallowed, so a failing handler leaves the
     * form running.
     */
    private final void fireAction(int action) {
        try {
            if (this.listener != null) {
                this.listener.handleEvent(new MenuItem(action));
            }
        } catch (final Throwable ex) {
            System.out.println("Exc in form " + ex);
        }
    }

    /**
     * keyAction 13 (a command or a tap) flips extra between 0 and 1; other positive commands are
     * ignored; for a plain key (keyAction 0) key actions 2 and 5 flip it. Example: extra 0 becomes
     * 1, and notifyChanged relayouts from this item because sizeToggleItem picks a different
     * string.
     */
    private final void onCheckKey(TextItem item, int keyCode, int keyAction) {
        boolean apply = false;
        if (keyAction != 13) {
            if (keyAction > 0) {
                return;
            }
            switch(this.keyToAction(keyCode)) {
            case 2:
            case 5:
                apply = true;
                break;
            default:
                break;
            }
        } else {
            apply = true;
        }
        if (apply) {
            item.extra = 1 - item.extra;
            this.notifyChanged(item.type);
        }
    }

    /**
     * Any nonzero keyAction fires the link's id to the listener; plain keys from onKeyAction pass
     * 0 and do nothing, and a touch release passes the id itself, which fires unless the id is 0.
     */
    private void onLinkKey(TextItem item, int keyAction) {
        if (keyAction != 0) {
            this.fireAction(item.type);
        }
    }

    /**
     * Only keyAction 13 advances, wrapping past the last option. Example: three options with
     * selected 2 go to 0 and label becomes items[0]. Without options from setItemChoices nothing
     * happens.
     */
    private void cycleOption(TextItem item, int keyAction) {
        if (keyAction == 13 && item.items != null) {
            if (++item.selected >= item.items.length) {
                item.selected = 0;
            }
            item.label = item.items[item.selected];
            this.notifyChanged(item.type);
        }
    }

    /**
     * keyAction 5 opens the text editor. Stepping the number happens only in compactMode with a
     * positive step. Listeners hear only of real changes.
     */
    private void onTextKey(TextItem item, int keyCode, int keyAction) {
        int dir = 1;
        String before = item.label;
        if (keyAction == 5) {
            this.startTextEdit();
        } else {
            if (keyAction > 0) {
                return;
            }
            // Case 2 sets dir to -1 and falls through into case 5, so both share the step code.
            // Example: label "7", step 5, key action 2 gives 2 after clamp; a label that does not
            // parse counts as 0.
            switch(this.keyToAction(keyCode)) {
            case 2:
                dir = -1;
            case 5:
                if (item.step > 0 && compactMode) {
                    int scaled = AppUtil.parseIntOrDefault(item.label, 0)
                            + dir * item.step;
                    item.label = "" + item.clamp(scaled);
                }
            default:
                break;
            }
        }
        // Strings are compared by content because the stepped label is always a new String; a step
        // that clamps back to the same number notifies nothing.
        if (!before.equals(item.label)) {
            this.notifyChanged(item.type);
        }
    }

    /**
     * Same trigger rules as onCheckKey, but selectRadio checks this radio and unchecks every other
     * kind-2 item, so all radios on one form act as a single group.
     */
    private void onSelectKey(TextItem item, int keyCode, int keyAction) {
        boolean apply = false;
        if (keyAction != 13) {
            if (keyAction > 0) {
                return;
            }
            switch(this.keyToAction(keyCode)) {
            case 2:
            case 5:
                apply = true;
                break;
            default:
                break;
            }
        } else {
            apply = true;
        }
        if (apply) {
            this.selectRadio(item.type);
        }
    }

    /**
     * Steps a time in minutes by item.step within the range from setItemTime. keyAction 5 skips
     * the switch and changes nothing; other positive commands return. Example: extra 615 (10:15),
     * step 15, plain key mapping to key action 5 gives 630, shown as 10:30.
     */
    private void onSpinKey(TextItem item, int keyCode, int keyAction) {
        int before = item.extra;
        int dir = 1;
        if (keyAction != 5) {
            if (keyAction > 0) {
                return;
            }
            switch(this.keyToAction(keyCode)) {
            case 2:
                dir = -1;
            case 5:
                if (item.step > 0) {
                    item.extra = item.clamp(item.extra + dir * item.step);
                }
            default:
                break;
            }
        }
        if (before != item.extra) {
            this.notifyChanged(item.type);
        }
    }

    /**
     * Like onSpinKey without the keyAction 5 case: every positive keyAction returns, and only
     * plain keys step extra.
     */
    private void onStepKey(TextItem item, int keyCode, int keyAction) {
        int before = item.extra;
        int dir = 1;
        if (keyAction > 0) {
            return;
        }
        switch(this.keyToAction(keyCode)) {
        case 2:
            dir = -1;
        case 5:
            if (item.step > 0) {
                item.extra = item.clamp(item.extra + dir * item.step);
            }
        default:
            break;
        }
        if (before != item.extra) {
            this.notifyChanged(item.type);
        }
    }

    /**
     * A numeric field (inputMode 1) rejects text outside its range: the editor is reset to the old
     * label, a beep sounds and nothing is stored. Example: range 0 to 99, typed 150 clamps to 99,
     * which differs, so it is rejected. Text that does not parse counts as 0 and is stored as
     * typed when 0 lies in range.
     */
    private final void commitTextEdit(TextItem item) {
        String value = this.getFieldText();
        if (item.inputMode == 1) {
            int num = AppUtil.parseIntOrDefault(value, 0);
            int clamped = item.clamp(num);
            if (num != clamped) {
                item.setText(item.label, false);
                AppUtil.beep();
                return;
            }
        }
        this.items[this.focusIndex].label = value;
        this.notifyChanged(item.type);
    }

    /**
     * Relayout resumes at the changed item only if the layout was clean or already pending from
     * this same item; any other pending change forces a full layout. Example: item 3 changes on a
     * clean layout, relayoutFrom becomes 4, and layout restarts at item 3.
     */
    private final void notifyChanged(int itemCode) {
        int idx = this.indexOfItem(itemCode);
        this.relayoutFrom = this.relayoutFrom == 0 || this.relayoutFrom == idx + 1
                ? idx + 1 : -1;
        this.requestRepaintNow();
    }

    /**
     * Only a focused text field commits here; the other kinds' key handlers store their values
     * directly.
     */
    public final void onUpdate() {
        if (this.focusIndex >= 0) {
            switch (this.items[this.focusIndex].flags & FF_KIND_MASK) {
            case 3:
                this.commitTextEdit(this.items[this.focusIndex]);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Works for any kind; an unknown id is ignored.
     */
    public final void clearItemValue(int itemCode) {
        TextItem item = this.findItem(itemCode);
        if (item == null) {
            return;
        }
        item.label = "";
        item.caret = 0;
        this.notifyChanged(itemCode);
    }

    /**
     * Draws kind 2: a round mark centred vertically in the item with displayText to its right.
     */
    private final void drawRadioItem(Graphics g, TextItem item) {
        int y = 2 + item.originY + this.scrollOffset;
        int x = item.originX + 2;
        int w = item.width - 4, h = item.height - 4;
        if (item.focused) {
            g.setColor(colorFocusFrame);
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
            g.drawRect(x, y, w - 1, h - 1);
        }
        // y is now the vertical centre of the inner box.
        y += h / 2 + 1;
        g.setColor(colorText);
        // Mark diameter is the inner height minus 4, rounded down to even so it centres on y.
        // Example: item height 20 gives inner height 16, diameter 12, and a filled dot 9 across
        // inset by 2 when checked.
        h -= 4;
        h -= h & 1;
        g.drawArc(x, y - h / 2, h, h, 0, 360);
        if (item.checked) {
            g.fillArc(x + 2, y + 2 - h / 2, h - 3, h - 3, 0, 360);
        }
        // Text starts 2 pixels right of the mark.
        this.smallFont.drawString(g, item.displayText, x + h + 2, y, 6);
    }

    private final void drawSeparatorLine(Graphics g, TextItem line) {

        g.setColor(colorText);
        g.drawLine(line.originX + 1, line.originY + 1 + this.scrollOffset,
                line.originX + line.width - 1, line.originY + 1
                        + this.scrollOffset);
    }

    /**
     * Wraps the caption over the item width in the small font, with a top inset of 3 to match the
     * 6 pixels of padding in sizeLabelItem.
     */
    private final void drawLabel(Graphics g, TextItem label) {

        g.setColor(colorText);
        BitmapFont.wrapText(label.label, g, this.smallFont,
                label.originX + 1, label.originY + 3 + this.scrollOffset,
                label.width, 0, 0, null, 20, false);
    }

    /**
     * Used for all kinds except radios, captions and rules; the inner box is stored on the item, 2
     * pixels inside its left, top and right and 3 above its bottom, before the inherited
     * paintField draws it.
     */
    private final void drawField(Graphics g, TextItem item) {

        item.boxX = item.originX + 2;
        item.boxY = 2 + item.originY + this.scrollOffset;
        item.boxW = item.width - 4;
        item.boxH = item.height - 5;
        paintField(g, this.font, item, true);
    }

    /**
     * These getters return a neutral value for an unknown id: false, -1, null, 0 or an empty
     * string; any nonzero extra counts as checked.
     */
    public final boolean isItemChecked(int actionId) {
        TextItem item = this.findItem(actionId);

        return item == null ? false : item.extra != 0;
    }

    public final int getItemSelection(int actionId) {
        TextItem item = this.findItem(actionId);
        return item == null ? -1 : item.selected;
    }

    public final String getItemLabel(int actionId) {
        TextItem item = this.findItem(actionId);
        return item == null ? null : item.label;
    }

    /**
     * A label that does not parse is taken as 0 before clamping.
     */
    public final int getItemNumber(int actionId) {
        TextItem item = this.findItem(actionId);
        return item == null ? 0 : item
                .clamp(AppUtil.parseIntOrDefault(item.label, 0));
    }

    public final String getItemText(int actionId) {
        TextItem item = this.findItem(actionId);

        return item == null ? "" : item.label;
    }


    /**
     * Linear scan where the first match wins, so with duplicate ids only the first item is
     * reachable, and findItem(-1) returns the first caption.
     */
    public final TextItem findItem(int actionId) {
        for (int i = 0; i < this.itemCount; i++) {
            if (this.items[i].type == actionId) {
                return this.items[i];
            }
        }

        return null;
    }

    private final int indexOfItem(int actionId) {
        for (int i = 0; i < this.itemCount; i++) {
            if (this.items[i].type == actionId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the id of the first checked radio, or -1 if none is checked.
     */
    public final int getCheckedRadioCode() {
        for (int i = 0; i < this.itemCount; i++) {
            if ((this.items[i].flags & FF_KIND_MASK) == 2
                    && this.items[i].checked) {
                return this.items[i].type;
            }
        }

        return -1;
    }

    public final int getItemIntValue(int itemCode) {
        TextItem item = this.findItem(itemCode);
        return item == null ? 0 : item.clamp(item.extra);
    }

    private final boolean isLinkFocused() {

        return this.focusIndex >= 0
                && (this.items[this.focusIndex].flags & FF_KIND_MASK) == IK_LINK;
    }

    private static final boolean firesAllActions() {

        return false;
    }

    // up and down move the focus, other keys go to the focused item
    protected final void onKeyAction(final int keyCode, final boolean repeated) {

        // The inherited editor gets the key first; only keys it does not take move focus or reach
        // the item.
        if (this.handleFieldKey(keyCode, repeated)) {
            return;
        }
        switch (this.keyToAction(keyCode)) {
        case 1:
            this.moveFocus(-1, false);
            break;
        case 6:
            this.moveFocus(1, false);
            break;
        default:
            // Plain keys reach item handlers with keyAction 0, which is how the handlers tell them
            // from commands.
            this.dispatchItemAction(keyCode, 0);
        }
    }

    private final void refreshTextItem(TextItem item) {

        item.displayText = item.label;
        this.sizeGenericItem(item);
    }

    /**
     * Masked fields with any text show five asterisks, hiding the real length; an empty masked
     * value shows nothing.
     */
    private final void refreshMaskedItem(TextItem item) {

        item.displayText = (item.flags & FF_MASKED) != 0 && item.label.length() > 0 ? "*****"
                : item.label;
        this.sizeGenericItem(item);
    }

    /**
     * Sizes each item by kind, then places it left to right in rows inside the content area minus
     * GuiResources.maxCount pixels; each item records nextX, nextY and rowHeight so a partial pass
     * can resume from the item before. A partial pass may stop early when the changed item keeps
     * its size and top, since everything after it is then unchanged. Whatever the start,
     * relayoutFrom is 0 afterwards.
     */
    private final void layoutItems() {
        // nothing to do while the layout is up to date
        if (this.relayoutFrom == 0) {
            return;
        }
        TextItem item;
        int itemIndex, startIndex, wrapX, pageWidth, rowRight, x0;
        pageWidth = this.contentW - GuiResources.maxCount;
        rowRight = this.contentX + pageWidth;
        int rowBottom = 0;
        int x = x0 = this.contentX;
        int y = this.contentY;
        // A start index outside the item range falls back to a full pass; startIndex -1 also turns
        // off the early stop, and a restart at index 0 begins at contentX and contentY.
        if ((startIndex = this.relayoutFrom - 1) >= 0 && startIndex < this.itemCount) {
            itemIndex = startIndex;
            if (startIndex > 0) {
                item = this.items[itemIndex - 1];
                x = item.nextX;
                y = item.nextY;
                rowBottom = item.rowHeight;
            }
        } else {
            itemIndex = 0;
            startIndex = -1;
        }
        for (int i = itemIndex; i < this.itemCount; i++) {
            item = this.items[i];
            int oldWidth, oldHeight, oldY;
            oldWidth = item.width;
            oldHeight = item.height;
            oldY = item.originY;
            switch (item.flags & FF_KIND_MASK) {
            case IK_CHECK:
            case 6:
                this.sizeToggleItem(item);
                break;
            case 2:
                this.sizeTextInput(item, pageWidth);
                break;
            case 3:
            case 4:
                this.refreshMaskedItem(item);
                break;
            case IK_HEADER:
                this.sizeLabelItem(item, pageWidth);
                break;
            case 7:
                this.sizeTimeItem(item);
                break;
            case 8:
                this.sizeNumberItem(item);
                break;
            case IK_RULE:
                sizeRuleItem(item, pageWidth);
                break;
            case IK_LINK:
                this.refreshTextItem(item);
                break;
            default:
                break;
            }
            // No item is ever wider than the page.
            if (item.width > pageWidth) {
                item.width = pageWidth;
            }
            // Wrapping right-aligns the item at rowRight - width; if that overlaps items already
            // placed, the item goes right-aligned on a new row below the tallest item of the
            // current one, and either way the item before is widened to the right edge. Example:
            // rowRight 234, caption 80 wide at x 0, value 60 wide with FF_FORCE_WRAP: wrapX 174 is
            // past 80, so the value sits at 174 on the caption's row.
            if (x + item.width > rowRight || (item.flags & FF_FORCE_WRAP) != 0) {
                wrapX = rowRight - item.width;
                if (wrapX < x) {
                    x = wrapX;
                    y += rowBottom;
                    if (i > 0)  {
                        this.items[i - 1].width = rowRight - this.items[i - 1].originX;
                    }
                    rowBottom = 0;
                } else {
                    x = wrapX;
                    if (i > 0)  {
                        this.items[i - 1].width = rowRight - this.items[i - 1].originX;
                    }
                }
            }
            item.originX = x;
            item.originY = y;
            if (rowBottom < item.height) {
                rowBottom = item.height;
            }
            // Closing the row widens the item to the right edge and moves the next item to the
            // left margin below the row's tallest item; in the example the value keeps width 234 -
            // 174 = 60.
            if ((item.flags & FF_END_ROW) != 0) {
                x = x0;
                y += rowBottom;
                item.width = rowRight - item.originX;
                rowBottom = 0;
            } else {
                x += item.width;
            }
            item.nextX = x;
            item.nextY = y;
            item.rowHeight = rowBottom;
            // The early-stop check runs only for the first item of a partial pass: if that item
            // changed, startIndex becomes -1 and every later item is placed again.
            if (startIndex >= 0) {
                if (oldWidth == item.width && oldHeight == item.height
                        && oldY == item.originY) {
                    // the rest of the layout is unchanged
                    break;
                }
                // Continue layout
                startIndex = -1;
            }
        }
        this.relayoutFrom = 0;
    }

    /**
     * Picks one of two string resources by whether extra is zero.
     */
    private final void sizeToggleItem(TextItem item) {

        item.displayText = StringResources.getString(item.extra == 0 ? 214 : 215);
        this.sizeGenericItem(item);
    }

    /**
     * Radios take the full page width; their text is cut to leave room for the mark, about one
     * small-font line, plus 8 pixels, and their height is one main-font line plus 6.
     */
    private final void sizeTextInput(TextItem item, int maxWidth) {
        item.displayText = this.smallFont.truncate(item.label,
                maxWidth - 8 - this.smallFont.getLineHeight(), false);
        item.width = maxWidth;
        item.height = this.font.getLineHeight() + 6;
    }

    private static final void sizeRuleItem(TextItem item, int maxWidth) {

        item.width = maxWidth;
        item.height = 3;
    }

    /**
     * Multi-line captions take the full width, single-line ones their text width plus 2. Example:
     * two lines of a 12-pixel font give height 30.
     */
    private final void sizeLabelItem(TextItem item, int maxWidth) {
        int numLines = BitmapFont.countLines(
                item.label, this.smallFont, maxWidth);
        if (numLines > 1) {
            item.width = maxWidth;
        } else {
            item.width = this.smallFont.measure(item.label) + 2;
        }
        item.height = numLines * this.smallFont.getLineHeight() + 6;
    }

    /**
     * extra holds minutes since midnight. Example: 615 gives hours 10 and minutes 15, each
     * formatted to width 2.
     */
    private final void sizeTimeItem(TextItem item) {
        int hours = item.extra / 60;
        int min = item.extra % 60;
        item.displayText = AppUtil.formatPadded(hours, 2, 0) + ":"
                + AppUtil.formatPadded(min, 2, 0);
        this.sizeGenericItem(item);
    }

    private final void sizeNumberItem(TextItem item) {
        item.displayText = Integer.toString(item.extra);
        this.sizeGenericItem(item);
    }

    /**
     * Width is the larger of the text and minDigits zeros, plus 10; a text field also gets a
     * square one line high when hasModeButton holds. Example: '0' 6 pixels wide, minDigits 4, text
     * 12 wide gives 24 + 10 = 34.
     */
    private final void sizeGenericItem(TextItem item) {
        int h = this.font.getLineHeight();
        int w = this.font.measure(item.displayText);
        // minDigits sets a minimum width in '0' digits, so fields do not shrink as their value gets
        // shorter.
        int mw = this.font.measure("0") * item.minDigits;
        if (w < mw) {
            w = mw;
        }
        if ((item.flags & FF_KIND_MASK) == 3 && hasModeButton()) {
            w += h;
        }
        item.width = w + 10;
        item.height = h + 7;
    }

    /**
     * Walks from the current focus by step, wrapping at both ends, and focuses the first
     * selectable item; if none is found in itemCount tries, focus stays but setFocusIndex still
     * refreshes soft keys and layout. From no focus, step 1 tries index 0 first and step -1 the
     * last item. stayInRow skips items until the walk leaves the current row.
     */
    private final void moveFocus(int step, boolean stayInRow) {
        if (this.itemCount <= 0) {
            return;
        }
        int target = this.focusIndex;
        boolean inRow = stayInRow;
        int index = target;
        for (int n = 0; n < this.itemCount; n++) {
            if (inRow && step > 0) {
                inRow &= (this.items[index].flags & FF_END_ROW) == 0;
            }
            if ((index += step) < 0) {
                index = this.itemCount - 1;
            }
            if (index >= this.itemCount) {
                index = 0;
            }
            if (inRow && step < 0) {
                inRow &= (this.items[index].flags & FF_END_ROW) == 0;
            }
            if (!inRow && this.items[index].isSelectable()) {
                target = index;
                break;
            }
        }
        this.setFocusIndex(target);
    }

    /**
     * Fonts are fetched on each paint before layout, and layout and scrolling run before drawing
     * because drawing reads originY and scrollOffset.
     */
    protected final void paintContent(Graphics g) {
        this.paintAll(g);
        this.font = GuiResources.getElementByType(26);
        this.smallFont = GuiResources.getElementByType(25);
        this.layoutItems();
        this.computeScroll(this.focusIndex);
        for (int i = 0; i < this.itemCount; i++) {
            TextItem item = this.items[i];
            // Items only partly inside the content area are skipped; while fullRedraw is set and
            // dirty is not, only the focused item is drawn.
            if (item.originY + this.scrollOffset >= this.contentY
                    && item.originY + item.height + this.scrollOffset <= this.contentY + this.contentH
                    && (!this.fullRedraw || item.focused || this.dirty)) {
                switch (item.flags & FF_KIND_MASK) {
                case 2:
                    this.drawRadioItem(g, item);
                    break;
                case IK_HEADER:
                    this.drawLabel(g, item);
                    break;
                case IK_RULE:
                    this.drawSeparatorLine(g, item);
                    break;
                default:
                    this.drawField(g, item);
                    break;
                }
            }
        }
        this.paintScrollBar(g, this.topRow, this.scrollRows);
        // Cleared after each paint, so the focused-only rule holds for just the paint that follows
        // setting it.
        this.fullRedraw = false;
    }

    /**
     * With no focus, or a focused caption, rule or unknown kind, input is ignored.
     */
    private final void dispatchItemAction(int keyCode, int keyAction) {
        if (this.focusIndex < 0) {
            return;
        }
        TextItem item = this.items[this.focusIndex];
        switch (item.flags & FF_KIND_MASK) {
        case IK_CHECK:
        case 6:
            this.onCheckKey(item, keyCode, keyAction);
            break;
        case 2:
            this.onSelectKey(item, keyCode, keyAction);
            break;
        case 3:
            this.onTextKey(item, keyCode, keyAction);
            break;
        case 4:
            this.cycleOption(item, keyAction);
            break;
        case 7:
            this.onSpinKey(item, keyCode, keyAction);
            break;
        case 8:
            this.onStepKey(item, keyCode, keyAction);
            break;
        case IK_LINK:
            this.onLinkKey(item, keyAction);
            break;
        default:
            break;
        }
    }

    /**
     * Phase 0 (press) toggles, selects or cycles as if command 13 had arrived; phase 2 (release)
     * fires a link; phase 1, a press repeated while held, does nothing. Passing item.type as
     * keyAction makes onLinkKey fire unless the id is 0.
     */
    private final void onFocusedItemTouch(int phase) {

        if (this.focusIndex >= 0) {
            TextItem item = this.items[this.focusIndex];
            if (phase == 0) {
                // Press
                switch (item.flags  & FF_KIND_MASK) {
                case IK_CHECK:
                case 6:
                    this.onCheckKey(item, 0, 13);
                    break;
                case 2:
                    this.onSelectKey(item, 0, 13);
                    break;
                case 4:
                    this.cycleOption(item, 13);
                    break;
                default:
                    break;
                }
            }
            if (phase == 2) {
                // Release
                switch (item.flags  & FF_KIND_MASK) {
                case IK_LINK:
                    this.onLinkKey(item, item.type);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Hit-tests in scrolled coordinates, where only y is shifted, and takes the first selectable
     * item at or after the hit one, so tapping a caption reaches its value item. A tap on an
     * unfocused item only focuses it. A link focused by the press still fires on release through
     * onSelect, so one tap activates a link while a toggle needs two.
     */
    protected final void onPointerDrag(int x, int y) {
        // Select item near point of press
        for (int index = 0; index < this.itemCount; index++) {
            TextItem item = this.items[index];
            if (x >= item.originX && x <= item.originX + item.width
                    && y >= item.originY + this.scrollOffset
                    && y <= item.originY + item.height + this.scrollOffset) {
                for (; index < this.itemCount; index++) {
                    if (this.items[index].isSelectable()) {
                        if (this.focusIndex == index) {
                            // simulate softkey press
                            this.onFocusedItemTouch(
                                    this.pointerDown ? 1 : 0);
                        } else {
                            this.setFocusIndex(index);
                        }
                        break;
                    }
                }
                break;
            }
        }

        this.pointerDown = true;
    }

    /**
     * A release only acts after a press that onPointerDrag has seen.
     */
    protected final void onSelect(int x, int y) {

        if (this.pointerDown) {
            this.onFocusedItemTouch(2);
        }
        this.pointerDown = false;
    }

    /**
     * Each call, even with an unchanged index, rebinds soft keys, loads the editor for text fields
     * and forces a full layout and repaint.
     */
    private final void setFocusIndex(int index) {
        this.focusIndex = index;
        for (int itemIndex = 0; itemIndex < this.itemCount; itemIndex++) {
            this.items[itemIndex].focused = itemIndex == index;
        }
        this.assignSoftKeys();
        this.prepareEditor();
        this.relayoutFrom = -1;
        this.forceRepaint();
    }

    public final void setItemChecked(int itemCode, boolean checked) {
        TextItem item = this.findItem(itemCode);
        if (item == null) {
            return;
        }
        item.extra = checked ? 1 : 0;
        this.notifyChanged(itemCode);
    }

    /**
     * TextItem.setItems takes both the options and the current selection.
     */
    public final void setItemChoices(int itemCode, String[] options, String selected) {
        TextItem item = this.findItem(itemCode);
        if (item == null) {
            return;
        }
        item.setItems(options, selected);
        this.notifyChanged(itemCode);
    }

    /**
     * Stores the mode without relayout or repaint; prepareEditor and commitTextEdit read it when
     * the item is next focused or committed.
     */
    public final void setItemInputMode(int itemCode, int inputMode) {
        TextItem item = this.findItem(itemCode);
        if (item == null) {
            return;
        }
        item.inputMode = inputMode;
    }

    /**
     * Turns a text field into a numeric one: inputMode 1 makes commitTextEdit reject out-of-range
     * text, the value is clamped before becoming the label, and both length limits are the digit
     * count of max. Example: max 250 gives len 3, since 250 reaches 10 and 100 but not 1000; a max
     * below 10, including negatives, gives 1.
     */
    public final void setItemNumberRange(int itemCode, int value, int min, int max, int step) {
        TextItem item = this.findItem(itemCode);
        if (item == null) {
            return;
        }
        item.inputMode = 1;
        // Locks selection only for stepped input in compactMode; otherwise the bit is
        // cleared so a previous call does not leave it set.
        if (step > 0 && compactMode) {
            item.flags |= FF_LOCK_SELECTED;
        } else {
            item.flags &= ~FF_LOCK_SELECTED;
        }
        item.setRange(min, max, step);
        value = item.clamp(value);
        item.label = "" + value;
        item.caret = item.label.length();
        int len = 1, place = 10;
        while (max >= place) {
            ++len;
            place *= 10;
        }
        item.setLengths(len, len);
        this.notifyChanged(itemCode);
    }

    /**
     * A numeric mode is reset to 0 so free text is not range-checked; null becomes empty; with
     * inputMode 3, empty text becomes "@". The caret goes to the end.
     */
    public final void setItemText(int itemCode, String text, int minDigits, int maxLength) {
        TextItem item = this.findItem(itemCode);
        if (item == null) {
            return;
        }
        if (item.inputMode == 1) {
            item.inputMode = 0;
        }
        if (text == null) {
            text = "";
        }
        if (item.inputMode == 3) {
            if (text.length() == 0) {
                text = "@";
            }
        }
        item.label = text;
        item.caret = item.label.length();
        item.setLengths(minDigits, maxLength);
        this.notifyChanged(itemCode);
    }

    /**
     * An unknown id leaves focus unchanged.
     */
    public final void focusItem(int itemCode) {

        int itemIndex = this.indexOfItem(itemCode);

        if (itemIndex >= 0) {
            this.setFocusIndex(itemIndex);
        }
    }

    /**
     * No relayout is requested, so a masked display shows only after the next relayout.
     */
    public final void setItemLocked(int itemCode) {
        TextItem item = this.findItem(itemCode);
        if (item == null) {
            return;
        }
        item.flags |= FF_LOCK_VALUE;
    }

    private final void selectRadio(int itemCode) {
        for (int index = 0; index < this.itemCount; index++) {
            if ((this.items[index].flags & FF_KIND_MASK) == 2) {
                this.items[index].checked = this.items[index].type == itemCode;
            }
        }
        this.notifyChanged(itemCode);
    }

    /**
     * Stores the label as given, without the null, mode or length handling of setItemText.
     */
    public final void setItemValue(int itemCode, String value) {
        TextItem item = this.findItem(itemCode);
        if (item == null) {
            return;
        }
        item.label = value;
        this.notifyChanged(itemCode);
    }

    /**
     * The range is 0 to 1439 minutes, that is up to 23:59, and the lengths of 5 fit "HH:MM";
     * out-of-range values are clamped before being stored.
     */
    public final void setItemTime(int itemCode, int value, int step) {
        TextItem item = this.findItem(itemCode);
        if (item == null) {
            return;
        }
        item.setRange(0, 23 * 60 + 59, step);
        value = item.clamp(value);
        item.extra = value;
        item.setLengths(5, 5);
        this.notifyChanged(itemCode);
    }

    /**
     * Focus is set first so the soft keys and editor prepared next reflect it.
     */
    public final void show() {

        this.focusFirstIfNone();
        this.assignSoftKeys();
        this.prepareEditor();
        this.relayoutFrom = -1;
        ScreenRouter.showScreen(this);
    }

    /**
     * Picks back and left ids from formType, then, when focus is past index 0, an item action:
     * toggles, radios and cycles use 13, on the center key unless DeviceInfo.lacksClearKey, when
     * it goes to a side key; text fields get 5 on a side key only when lacksClearKey; a link puts
     * its own id on the center key.
     */
    private final void assignSoftKeys() {
        int nearAction = 0;
        this.centerActionId = 0;
        this.enterAction = 0;
        switch (this.formType) {
        case 1:
            this.backAction = 21;
            this.leftActionId = 15;
            break;
        case 2:
            this.backAction = 21;
            this.leftActionId = 4;
            break;
        case 3:
            this.backAction = 3;
            this.leftActionId = 4;
            break;
        case 4:
            this.backAction = 3;
            this.leftActionId = 28;
            break;
        default:
            break;
        }
        if (this.focusIndex > 0) {
            switch (this.items[this.focusIndex].flags & FF_KIND_MASK) {
            case IK_CHECK:
            case 2:
            case 4:
            case 6:
                nearAction = DeviceInfo.lacksClearKey ? 13 : 0;
                this.centerActionId = DeviceInfo.lacksClearKey ? 0 : 13;
                break;
            case 3:
                if (!DeviceInfo.lacksClearKey) {
                    break;
                }
                nearAction = 5;
                break;
            case IK_LINK:
                this.centerActionId = this.items[this.focusIndex].type;
                break;
            default:
                break;
            }
        }
        // Saved before an item action may replace one side, so onCommand still recognises the
        // form's own actions.
        this.baseBackAction = this.backAction;
        this.baseLeftAction = this.leftActionId;
        if (nearAction != 0) {
            // The item action takes one soft-key side depending on these device values. The action
            // it displaces moves to centerActionId.
            if (DeviceInfo.clearKey == -99999 || DeviceInfo.clearKey == DeviceInfo.backKey) {
                this.enterAction = this.leftActionId;
                this.centerActionId = this.enterAction;
                this.leftActionId = nearAction;
            } else {
                this.centerActionId = this.backAction;
                this.backAction = nearAction;
            }
        }
        // With no center or Enter action in use, the left action also serves Enter, except action 15.
        if (this.centerActionId == 0 && this.enterAction == 0 && this.leftActionId != 15) {
            this.enterAction = this.leftActionId;
        }
        this.updateSoftKeys();
    }

    /**
     * Counts rows from item 1 on, where a new row starts when an item's top differs from the
     * previous item's. Rows whose bottom lies past the content bottom without scrolling make
     * scrollRows, and those up to the focused item give topRow. If the focused item overflows, the
     * offset lines its bottom up with the content bottom. Example: content bottom 220, focused
     * item top 250, height 30: offset 220 - 280 = -60.
     */
    private final void computeScroll(int pageTop) {
        if (this.itemCount == 0) {
            return;
        }
        int lastHidden = 0;
        int lastHiddenIndex = 0;
        int lastHiddenY = 0;
        int targetSpan = 0;
        int lastHiddenTarget = 0;
        int pageFitCols = 0;
        boolean searching = false;
        int top = this.contentY;
        int bottom = this.contentY + this.contentH;
        for (int i = 1; i < this.itemCount; i++) {
            TextItem item = this.items[i];
            int itemTop = item.originY;
            int itemBottom = item.originY + item.height;
            boolean firstCol = item.originY != this.items[i - 1].originY;
            if (itemTop + this.scrollOffset < top && i == pageTop) {
                lastHiddenTarget = top - itemTop;
                lastHiddenY = pageFitCols;
                searching = true;
            }
            if (itemBottom > bottom) {
                if (firstCol) {
                    lastHidden++;
                    if (i <= pageTop) {
                        lastHiddenIndex++;
                    }
                }
                if (i == pageTop) {
                    targetSpan = bottom - itemBottom;
                }
            }
            if (firstCol) {
                pageFitCols++;
            }
        }
        // When focus moves above the current top row: if the focused item is above the visible
        // area, the offset puts its top at the content top and its row becomes topRow; otherwise
        // the current offset and top row stay.
        if (lastHidden > 0) {
            if (lastHiddenIndex < this.topRow) {
                if (searching) {
                    targetSpan = lastHiddenTarget;
                    lastHiddenIndex = lastHiddenY;
                } else {
                    targetSpan = this.scrollOffset;
                    lastHiddenIndex = this.topRow;
                }
            }
            this.scrollRows = lastHidden;
            this.topRow = lastHiddenIndex;
        } else {
            // Everything fits, so targetSpan is still 0 and the offset resets.
            this.scrollRows = -1;
        }
        this.scrollOffset = targetSpan;
    }

    /**
     * Hands the focused text field to the inherited editor with its label loaded; modes 1 and 2
     * also get a fixed inputModeSetting. For any other focus, including index 0, setField receives
     * null.
     */
    private final void prepareEditor() {
        TextItem item = null;
        if (this.focusIndex > 0) {
            switch (this.items[this.focusIndex].flags & FF_KIND_MASK) {
            case 3:
                item = this.items[this.focusIndex];
                item.setText(item.label, false);
                if (item.inputMode == 1 || item.inputMode == 2) {
                    item.inputModeSetting = 0x80000001;
                }
                break;
            default:
                break;
            }
        }
        this.setField(item);
    }
}
