/*
 * Keeps a Vector of MenuItem rows and paints them as a scrolling text list or as a 3-column grid.
 * It moves a focus over them by keys and touch, filters them against text typed in an optional
 * field, and turns activation into MenuItem events for an ItemListener, passed through
 * dispatchCommand. Items with a subMenu open a nested ItemList through openFrom, which records
 * parentList and returnScreen so that navigate and forwardToParent can step back. The paint
 * methods fill the rowTop, rowHeight and rowIndex arrays that onPointerDrag later hit-tests, so
 * touch input acts on the last painted layout. invalidateLayout and onHide drop the cached layout:
 * needsLayout, the content extent and each item's fittedLabel.
 */
package app.UI;

import app.AppUtil;
import app.DeviceInfo;
import app.GuiResources;
import app.Painter;
import app.Storage;
import app.ScreenRouter;
import app.StringResources;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen listing MenuItem rows, drawn either as a text list or as a 3-column grid. itemCount
 * normally equals the vector size, but clampRows can lower it, and every loop here stops at
 * itemCount. Items with a subMenu lead to another ItemList.
 */
public class ItemList extends UiScreen {

	/**
	 * When positive, command 5 with nothing for handleBackspace to delete sends a new MenuItem
	 * with this code to the listener.
	 */
	private int cancelCode;
	public int menuId;
	/**
	 * Extra lines added under the focused row for its subtitle; paintList also takes them off the
	 * number of rows that fit.
	 */
	private int detailRows;
	private int fontType;
	/**
	 * Stays true until the first key press or touch; while it is true the grid caption shows
	 * captionText in parentheses after the focused title instead of the hot key.
	 */
	private boolean firstTime = true;
	private boolean useGrid;
	/**
	 * Set by invalidateLayout; computeLastVisibleIndex redoes its counting only while this is set,
	 * then clears it.
	 */
	private boolean needsLayout = true;
	private SpriteSheet iconSheet;
	protected String header;
	/**
	 * Focus index at the last paint; rows whose focus state did not change since then skip their
	 * background fill unless dirty is set.
	 */
	private int lastFocus = -1;
	/**
	 * Menu font seen at the last paint; when Storage.menuFont differs, paintContent calls onHide
	 * so cached labels and row counts are rebuilt for the new font.
	 */
	private int lastMenuFont = Storage.menuFont;
	/**
	 * Number built from the previous digit key, paired with lastKeyTime so that a second digit
	 * within 2000 ms forms a two-digit item number.
	 */
	private int lastKeyDigit = -1;
	private int lastKeyTime;
	/**
	 * Rows (list) or cells (grid) that fit on screen, set during painting; 0 until the first
	 * paint.
	 */
	private int visibleItems;
	/**
	 * Count of visible items from index 0 up to lastVisibleIndex, i.e. the number of distinct
	 * scroll positions the scroll bar covers.
	 */
	private int scrollRange;
	private int lastVisibleIndex;
	private int itemCount;
	private Vector items = new Vector(5, 5);
	private ItemListener listener;
	/**
	 * A row that shows this shared item stores -1 in rowIndex, so touching it does not move the
	 * focus.
	 */
	private static MenuItem placeholderItem = new MenuItem(12);
	protected String footer;
	/**
	 * Steps per vertical grid move; paintGrid sets it to 3, and while it is still 0 the up and
	 * down keys in grid mode move nothing.
	 */
	private int gridColumns;
	private int paintedCount;
	/**
	 * Target of command 11; when set, assignSoftKeys gives the center soft key action 11.
	 */
	private ItemList owner;
	/**
	 * Bit set steering behaviour throughout the class. The default 20 is 0x10 | 0x4: 0x10 turns on
	 * row numbers and digit selection, and 0x4 changes the back action chosen in assignSoftKeys.
	 */
	public int flags = 20;
	/**
	 * Screen that was current when show ran, or the parent's returnScreen for a sub-list;
	 * forwardToParent goes back to it.
	 */
	private UiScreen returnScreen;
	private boolean noHorizontalScroll;
	/**
	 * Asks paintList to scroll to the focus once it knows how many rows fit; set by onHide and by
	 * ensureVisible before the first paint.
	 */
	private boolean pendingScroll;
	/**
	 * contentHeight and contentWidth hold -1 when stale; computeExtent fills them lazily for the
	 * preferred-size getters.
	 */
	private int contentHeight;
	private int contentWidth;
	private ItemList parentList;
	/**
	 * Set when a press lands on a painted row, so that onSelect activates the focus only for
	 * presses that hit a row.
	 */
	private boolean touchDown;
	/**
	 * rowHeight, rowIndex, rowWidth, rowLeft and rowTop are parallel arrays indexed by painted
	 * slot, not by item index; rowIndex maps a slot back to its item, or -1.
	 */
	private int[] rowHeight;
	private int[] rowIndex;
	private int[] rowWidth;
	private int[] rowLeft;
	private int[] rowTop;
	/**
	 * Item index, not row number, of the first item painted; hidden items before it still count
	 * toward the index.
	 */
	private int scrollOffset;
	private int focusIndex = -1;
	/**
	 * When nonzero, a tab in a label splits it into a left column of at least this width and the
	 * main text, and findMatch searches only after the tab.
	 */
	private int colWidth;
	private int lastInputTime;
	/**
	 * Milliseconds without input before checkIdleClose goes back; 0 turns the check off.
	 */
	private int idleCloseDelay;

	/**
	 * caption is what gets painted and captionText keeps the title, because paintGrid overwrites
	 * caption with the focused item's title.
	 */
	public ItemList(int id, String title, ItemListener listener) {
		this.menuId = id;
		caption = title;
		captionText = caption;
		this.listener = listener;
	}

	/**
	 * The resource id serves both as menuId, which findListById searches for, and as the key for
	 * the title string.
	 */
	public ItemList(int caption, ItemListener listener) {
		this(caption, StringResources.getString(caption), listener);
	}

	public ItemList(String caption, ItemListener listener) {
		this(0, caption, listener);
	}

	public ItemList(String caption) {
		this(0, caption, null);
	}

	public ItemList(int caption) {
		this(caption, StringResources.getString(caption), null);
	}

	public ItemList() {
	}

	public final MenuItem addItem(String subtitle, int code) {
		return addItem(new MenuItem(4, subtitle, null, code));
	}

	public final MenuItem addItem(String label, int code, int extra) {
		return addItem(new MenuItem(4, label, extra, null, code));
	}

	/**
	 * Each string gets its array index as its code, so the codes run 0 to length - 1.
	 */
	public final void addItems(String[] items) {
		for (int i = 0; i < items.length; i++) {
			addItem(new MenuItem(4, items[i], null, i));
		}
	}

	/**
	 * An item with flag bits 3 sets list flag 0x400, which makes paintList reserve a check-box
	 * indent; a subMenu or item flag 0x40 sets 0x4000000. Adding the first focusable item also
	 * moves the focus onto it.
	 */
	public final MenuItem addItem(MenuItem item) {
		items.addElement(item);
		itemCount++;
		if ((item.flags & 3) != 0) {
			flags |= 0x400;
		}
		if (item.subMenu != null || (item.flags & 0x40) != 0) {
			flags |= 0x4000000;
		}
		invalidateLayout();
		focusFirstIfNone();
		requestRepaintNow();
		return item;
	}

	// Moves the focus to the first enabled item if nothing is focused yet.
	private void focusFirstIfNone() {
		// moveFocusForward wraps, so this finds the first focusable item from the top; when none
		// exists the focus stays -1 and the view returns to the top.
		if (focusIndex < 0) {
			moveFocusForward(false);
			if (focusIndex < 0) {
				scrollOffset = 0;
				dirty = true;
			}
		}
	}

	private void clearFocusIfAt(int index) {
		if (index == focusIndex) {
			focusIndex = -1;
			scrollOffset = 0;
			focusFirstIfNone();
		}
	}

	/**
	 * Maps soft-key commands: 3 goes back, 4, 6, 15 and 28 activate the focused item, 5 clears, 11
	 * returns to the owner, 19 is handed to the listener, and 21 leaves the menu.
	 */
	protected final void onCommand(int code) {
		switch (code) {
		case 3:
			navigate(1);
			return;
		case 4:
		case 6:
		case 15:
		case 28:
			navigate(0);
			return;
		case 5:
			if (!handleBackspace() && cancelCode > 0) {
				dispatchCommand(new MenuItem(cancelCode));
			}
			return;
		case 11:
			goBackToOwner();
			return;
		case 19:
			dispatchCommand(new MenuItem(19));
			return;
		case 21:
			navigate(2);
			return;
		default:
			return;
		}
	}

	/**
	 * Any Throwable from the listener is caught. On OutOfMemoryError the stores are closed, the
	 * garbage collector runs and the event is sent once more; if that retry succeeds
	 * Storage.retryCount is raised and the settings saved, and if it fails too a dialog is shown.
	 */
	private void dispatchCommand(MenuItem item) {
		try {
			if (listener != null) {
				listener.handleEvent(item);
			}
		} catch (Throwable e) {
			if (e instanceof OutOfMemoryError) {
				Storage.closeAllStores();
				Runtime.getRuntime().gc();
				try {
					if (listener != null) {
						listener.handleEvent(item);
					}
					Storage.retryCount++;
					try {
						Storage.saveSettings();
					} catch (Throwable ing) {}
				} catch (Throwable ing) {
					if (e instanceof OutOfMemoryError) {
						try {
							Dialog.showSimple("Out-of-memory!\n\nRestart MapPilot then try again. ");
						} catch (Throwable ong) {}
					}
				}
			}
		}
	}

	/**
	 * With flag 0x20000 the side keys act as soft keys: left activates and right goes back.
	 * Otherwise right opens the focused item's sub-list or activates it, and left goes back.
	 */
	private void handleSideKey(int direction) {
		// When usesDefault() is true the list is painted mirrored (see paintList), so left
		// and right swap.
		if (StringResources.usesDefault()) {
			direction = -direction;
		}

		if ((flags & 0x20000) != 0) {
			navigate(direction < 0 ? 0 : 1);
			return;
		}

		if (direction > 0) {
			if (focusIndex < 0) {
				return;
			}
			MenuItem item = getItem(focusIndex);
			if (item.subMenu != null) {
				item.subMenu.openFrom(this, true, 0);
				return;
			}
			navigate(0);
		} else {
			navigate(1);
		}
	}

	/**
	 * Runs after every focus change. The leftActionId label is dimmed only when no enabled item is
	 * focused or the focused one has code 118, and never while flag 0x40000000 is set. The soft
	 * keys are redrawn only when that changes.
	 */
	private void onFocusChanged() {
		boolean dimmed;
		if ((flags & 0x40000000) == 0) {
			MenuItem item = getFocusedEnabledItem();
			dimmed = item == null || item.type == 118;
		} else {
			dimmed = false;
		}
		if (dimmed != leftActionDimmed) {
			leftActionDimmed = dimmed;
			updateSoftKeys();
		}
		requestRepaintNow();
		dispatchCommand(new MenuItem(16004));
	}

	/**
	 * With flag 0x20000000 the listener does its own filtering: it receives code 16003 and
	 * applyFilter is skipped.
	 */
	public final void onUpdate() {
		assignSoftKeys();
		if ((flags & 0x20000000) != 0) {
			dirty = true;
			requestRepaintNow();
			dispatchCommand(new MenuItem(16003));
			return;
		}
		applyFilter();
	}

	/**
	 * index is a position in the Vector, not an item code; an index outside the Vector makes
	 * Vector.elementAt throw.
	 */
	public final void setChecked(int index, boolean state) {
		getItem(index).checked = state;
	}

	public final void updateChecked(int code, boolean state) {
		updateItem(code, null, null, state, 2, 0);
	}

	// Checks the item with the given code and unchecks the rest of its selection group.
	public final boolean selectExclusive(int code, boolean moveFocus) {
		// The group is a run of items whose flags have bit 0x2 and not 0x10, closed by one that
		// has both. Example: flags 2, 2, 0x12, 2 and the code at index 1: the forward scan stops
		// at index 2 so j is 3, the backward scan stops before -1, and items 0 to 2 get checked
		// false, true, false.
		int i = indexOfCode(code);
		ItemList list;
		if (i < 0) {
			list = findListWithItem(code);
			if (list == null) {
				return false;
			}
			i = list.indexOfCode(code);
		} else {
			list = this;
		}
		int j;
		for (j = i; j < list.itemCount; j++) {
			if ((list.getItem(j).flags & 0x12) == 0x12) {
				j++;
				break;
			}
		}
		int k;
		for (k = i - 1; k >= 0 && (list.getItem(k).flags & 0x12) == 2; k--) {
		}
		for (k++; k < j; k++) {
			list.getItem(k).checked = (k == i);
		}
		// moveFocus also moves the focus to the item.
		if (moveFocus) {
			list.focusItem(code);
		}
		list.dirty = true;
		list.requestRepaintNow();
		return true;
	}

	/**
	 * Subtracting before the comparison keeps the test right when the int millisecond clock wraps.
	 * For example, idleCloseDelay 3000 goes back 3 s after the last key or touch.
	 */
	private void checkIdleClose() {
		if (idleCloseDelay != 0
				&& (AppUtil.currentTimeMillisInt() - lastInputTime - idleCloseDelay > 0)) {
			navigate(1);
		}
	}

	/**
	 * clearField empties the typed text, and assignSoftKeys runs before the filter so a back key
	 * that was switched to clear returns to back.
	 */
	public final void clearFilter() {
		clearField();
		assignSoftKeys();
		applyFilter();
	}

	/**
	 * Returns where query occurs in the lowercased label, or -1 when there is no match. The search
	 * starts at item.matchStart and, when columns are on, after the first tab, with leading spaces
	 * skipped. A match at the search start, or no match, is returned at once; later matches count
	 * only when clickSound is set.
	 */
	private int findMatch(MenuItem item, String query) {
		String text = item.label.toLowerCase();
		int n = text.length();
		int i = item.matchStart;
		int j;
		if (colWidth != 0 && (j = text.indexOf("\t", i)) >= 0) {
			i = j + 1;
		}
		for ( ; i < n && text.charAt(i) == ' '; i++);
		if ((j = text.indexOf(query, i)) <= i) {
			return j;
		}
		if (!Storage.substringSearch) {
			return -1;
		}
		// Otherwise only accept matches at the start of a word
		while (j > item.matchStart) {
			// The text is lowercased, so any letter or digit before the match means mid-word.
			// Example: query "park" in "car park" has a space before it and is accepted, while in
			// "carpark" the 'r' before it sends the search to the next occurrence.
			char before = text.charAt(j - 1);
			if (!Character.isDigit(before) && !Character.isLowerCase(before)) {
				return j;
			}
			j = text.indexOf(query, j + 1);
		}
		return -1;
	}

	/**
	 * openSpellList sets flags 0x4005 and turns off row numbering before the list is first shown.
	 */
	public static ItemList create(int caption, ItemListener listener) {
		ItemList list = new ItemList(caption, listener);
		list.openSpellList();
		return list;
	}

	/**
	 * A title turns on the filter field (flag 0x20), and without attn also sets 0x20000040, which
	 * hands filtering to the listener through onUpdate. The first updateField creates the field so
	 * inputModeSetting can be stored on it; a null title removes the field but keeps the caption.
	 */
	public final void setTitle(String title, boolean attn, int inputModeSetting) {
		if (title != null) {
			captionText = title;
			caption = title;
			flags |= 0x20;
			if (!attn) {
				flags |= 0x20000040;
			}
			updateField();
			field.inputModeSetting = inputModeSetting;
		} else {
			flags &= ~0x20;
		}
		updateField();
	}

	public final void setEnabled(int code, boolean state) {
		updateItem(code, null, null, state, 3, 0);
	}

	/**
	 * delta 0 or less activates the focused item; -1 comes from fire, touch and hot keys. In a
	 * plain list, delta 1 returns to parentList if one is set and otherwise leaves, while delta 2
	 * always leaves through forwardToParent. With flag 0x2, delta 2 and going back without a
	 * parentList are both ignored.
	 */
	public final void navigate(int delta) {
		boolean deactivate = false;

		if ((flags & 2) != 0 && (delta == 2 || delta == 1 && parentList == null)) {
			return;
		}

		if (delta <= 0) {
			MenuItem item = getFocusedEnabledItem();
			// With flags 0x8008, only delta -1 (fire or touch) activates the item itself; delta 0
			// from a soft key falls through to the whole-list branch below.
			boolean trigger = (flags & 0x8008) != 0 && delta < 0;
			// An item with code 30 toggles between list and grid view instead of reaching the
			// listener.
			if (item != null && item.type == 30) {
				setGridMode(!useGrid);
			} else if ((flags & 0xa048) != 0 && !trigger) {
				if ((flags & 0xa008) != 0) {
					dispatchCommand(new MenuItem(leftActionId));
				} else {
					dispatchCommand(new MenuItem(4));
				}
			} else if (item != null) {
				if (item.subMenu != null) {
					item.subMenu.openFrom(this, true, 0);
				} else {
					// Check and radio items toggle at once and skip the busy state; other items
					// show it while the listener runs.
					if (!toggleCheckItem(item)) {
						setBusy(true);
					}
					if ((item.flags & 0x40000) != 0) {
						forwardToParent(this, delta);
					}
					dispatchCommand(item);
					setBusy(false);
					// The listener may attach a subMenu during dispatch, so it is checked again
					// and opened. Otherwise the menu closes unless list flags 0x8009 or item flags
					// 0x40400 keep it open.
					if (item.subMenu != null) {
						item.subMenu.openFrom(this, true, 0);
					} else if ((flags & 0x8009) == 0 && (item.flags & 0x40400) == 0) {
						deactivate = true;
					}
				}
			}
		} else if ((flags & 0xe048) != 0) {
			if ((flags & 0x2008) != 0) {
				dispatchCommand(new MenuItem(21));
			} else {
				dispatchCommand(new MenuItem(3));
			}
		} else {
			// A top-level list tells the listener with 16001 before it closes. Back (delta 1) in a
			// sub-list shows the parent at its own stack depth, but only while this list is the
			// current screen.
			if (parentList == null) {
				dispatchCommand(new MenuItem(16001));
			}
			if (delta <= 1 && parentList != null) {
				if (ScreenRouter.getCurrentScreen() == this) {
					ScreenRouter.showScreen(parentList, parentList.stackDepth);
				}
			} else {
				deactivate = true;
			}
		}
		if (deactivate) {
			forwardToParent(this, delta);
		}
	}

	/**
	 * Both return -1 when no item matches, since getItemCode rejects index -1.
	 */
	public final int codeOfDetail(String str) {
		return getItemCode(indexOfDetail(str));
	}

	public final int codeOfLabel(String str) {
		return getItemCode(indexOfLabel(str));
	}

	/**
	 * Depth-first: this list's own menuId first, then each sub-list in item order, returning the
	 * first hit.
	 */
	public final ItemList findListById(int code) {
		if (menuId == code) {
			return this;
		}
		for (int i = 0; i < itemCount; i++) {
			ItemList list = getItem(i).subMenu;
			if (list != null) {
				list = list.findListById(code);
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/**
	 * All items of this list are checked before any sub-list, so a code in this list wins over the
	 * same code deeper down.
	 */
	public final ItemList findListWithItem(int code) {
		for (int i = 0; i < itemCount; i++) {
			if (getItem(i).type == code) {
				return this;
			}
		}
		for (int j = 0; j < itemCount; j++) {
			ItemList list = getItem(j).subMenu;
			if (list != null) {
				list = list.findListWithItem(code);
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	public final MenuItem getCheckedItem() {
		for (int i = 0; i < itemCount; i++) {
			if (getItem(i).checked) {
				return getItem(i);
			}
		}
		return null;
	}

	/**
	 * Reads the Vector directly, so it also reaches items past itemCount after clampRows has
	 * lowered the count.
	 */
	private MenuItem getItem(int index) {
		return (MenuItem) items.elementAt(index);
	}

	public final MenuItem getItemByCode(int code) {
		int i = indexOfCode(code);
		if (i < 0) {
			return null;
		}
		return getItem(i);
	}

	public final String getFilterText() {
		return getFieldText();
	}

	private int getItemCode(int index) {
		if (index >= 0 && index < itemCount) {
			return getItem(index).type;
		}
		return -1;
	}

	public final int getItemCount() {
		return itemCount;
	}

	// Returns the largest scroll offset that still fills the visible rows.
	private int computeLastVisibleIndex() {
		// Example: six visible items and visibleItems 3; counting back from index 5 reaches 3 at
		// index 3, so lastVisibleIndex is 3, and the items at 3, 2, 1 and 0 give scrollRange 4.
		// With fewer visible items than rows the first loop ends at -1 and both values become 0.
		if (needsLayout) {
			clampRows();
			int i = 0;
			int j;
			for (j = itemCount - 1; j >= 0; j--) {
				if (getItem(j).isVisible()) {
					i++;
					if (i >= visibleItems) {
						break;
					}
				}
			}
			lastVisibleIndex = (j < 0 ? 0 : j);
			if (scrollOffset > lastVisibleIndex) {
				scrollOffset = lastVisibleIndex;
			}
			i = 0;
			for ( ; j >= 0; j--) {
				if (getItem(j).isVisible()) {
					i++;
				}
			}
			scrollRange = i;
			needsLayout = false;
		}
		return lastVisibleIndex;
	}

	/**
	 * fontType wins, then the zoom setting for a top-level list without flags 0x4020, then a font
	 * chosen by the rotation lock.
	 */
	private BitmapFont getFont() {
		if (fontType != 0) {
			return GuiResources.getElementByType(fontType);
		}
		if (stackDepth <= 0 && Storage.menuFont != 0 && (flags & 0x4020) == 0) {
			return GuiResources.getElementByType(Storage.menuFont);
		}
		if (DeviceInfo.hasTouchScreen) {
			return GuiResources.getElementByType(22);
		}
		return GuiResources.getElementByType(23);
	}

	protected final int getPreferredHeight() {
		computeExtent();
		return contentHeight;
	}

	protected final int getPreferredWidth() {
		computeExtent();
		return contentWidth;
	}

	/**
	 * Returns -1 when nothing is focused or the focused item is disabled.
	 */
	public final int getFocusedExtra() {
		MenuItem item = getFocusedEnabledItem();
		if (item == null) {
			return -1;
		}
		return item.extra;
	}

	public final int getFocusIndex() {
		return focusIndex;
	}

	/**
	 * Returns the focused item only if it is enabled; getFocusedItem returns it either way.
	 */
	public final MenuItem getFocusedEnabledItem() {
		if (focusIndex < 0) {
			return null;
		}
		if (!getItem(focusIndex).enabled) {
			return null;
		}
		return getItem(focusIndex);
	}

	public final MenuItem getFocusedItem() {
		if (focusIndex < 0) {
			return null;
		}
		return getItem(focusIndex);
	}

	public final String getFocusedLabel() {
		MenuItem item = getFocusedEnabledItem();
		if (item == null) {
			return null;
		}
		return item.label;
	}

	public final void setHidden(int code, boolean state) {
		updateItem(code, null, null, state, 4, 0);
	}

	public final void setHighlight(int code, boolean state) {
		updateItem(code, null, null, state, 5, 0);
	}

	/**
	 * Also matches a null detail when text is null, because references are compared first.
	 */
	private int indexOfDetail(String text) {
		for (int i = 0; i < itemCount; i++) {
			String name = getItem(i).detail;
			if (name == text || name != null && text != null && name.equals(text)) {
				return i;
			}
		}
		return -1;
	}

	private int indexOfCode(int code) {
		for (int i = 0; i < itemCount; i++) {
			if (getItem(i).type == code) {
				return i;
			}
		}
		return -1;
	}

	private int indexOfLabel(String str) {
		if (str != null) {
			for (int i = 0; i < itemCount; i++) {
				if (str.equals(getItem(i).label)) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	private int indexOfSubtitle(String str) {
		if (str != null) {
			for (int i = 0; i < itemCount; i++) {
				if (str.equals(getItem(i).subtitle)) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	private int indexOfExtra(int code) {
		for (int i = 0; i < itemCount; i++) {
			if (getItem(i).extra == code) {
				return i;
			}
		}
		return -1;
	}

	public final boolean isChecked(int index) {
		return getItem(index).checked;
	}

	/**
	 * Flag 0x4000 gives an empty list enter action 4 and a blank line above the field, and flag
	 * 0x1 keeps the list open after activation and is passed on to sub-lists by openFrom.
	 */
	protected final void openSpellList() {
		flags |= 0x4005;
		flags &= ~0x10;
	}

	public final void showFilterBar() {
		flags |= 0x20;
		flags &= ~0x10;
		updateField();
	}

	/**
	 * Walks up the parentList chain and returns true if any list on it has flag 0x400000.
	 */
	public final boolean refreshLabel() {
		if ((flags & 0x400000) != 0) {
			return true;
		}
		if (parentList != null) {
			return parentList.refreshLabel();
		}
		return false;
	}

	private boolean isItemFocusable(int i) {
		return getItem(i).isActive();
	}

	/**
	 * Typed text goes to the filter field first, so navigation runs only for keys the field did
	 * not take. Fire activates the focus. In grid mode up and down move a whole row and left and
	 * right one cell, while in a list left and right go through handleSideKey. Character keys then
	 * go to hot keys or numbers unless repeating.
	 */
	protected final void onKeyAction(int keyCode, boolean repeat) {
		firstTime = false;
		markInputTime();
		if (keyCode == DeviceInfo.leftSoftKey || keyCode == DeviceInfo.rightSoftKey) {
			return;
		}
		if (handleFieldKey(keyCode, repeat)) {
			return;
		}
		int k = keyToAction(keyCode);
		if (k == 8 && !repeat) {
			navigate(-1);
		}

		if (useGrid) {
			switch (k) {
				case 1:
					scrollBy(0, -1);
					break;
				case 2:
					scrollBy(-1, 0);
					break;
				case 5:
					scrollBy(1, 0);
					break;
				case 6:
					scrollBy(0, 1);
					break;
				default:
					break;
			}
		} else {
			switch (k) {
				case 1:
					moveFocusBackward(false);
					break;
				case 2:
					handleSideKey(-1);
					break;
				case 5:
					handleSideKey(1);
					break;
				case 6:
					moveFocusForward(false);
					break;
				default:
					break;
			}
		}
		if (!isCharKey(keyCode) || repeat) {
			return;
		}
		switch (keyCode) {
			case 35:
				handleHashKey();
				return;
			case 42:
				handleStarKey();
				return;
			default:
				selectByKey(keyCode);
				break;
		}
	}

	public final void setItemText(int code, int labelId) {
		updateItem(code, StringResources.getString(labelId), null, false, 1, 0);
	}

	public final void setItemText(int code, String string) {
		updateItem(code, string, null, false, 1, 0);
	}

	/**
	 * which picks the field: 1 label, 2 checked, 3 enabled, 4 hidden, 5 highlighted. The search also
	 * runs in every sub-list, at most 8 levels deep, so one code may change items in several
	 * lists.
	 */
	public final void updateItem(int code, String label, Image image, boolean state, int which, int subDepth) {
		MenuItem item;
		for (int i = 0; i < itemCount; i++) {
			item = getItem(i);
			if (item.type == code) {
				switch (which) {
					case 1:
						item.label = label;
						// Clearing the cached truncated label makes the next paint fit the new
						// text.
						item.fittedLabel = null;
						break;
					case 2:
						item.checked = state;
						break;
					case 3:
						item.enabled = state;
						// Enabling or hiding an item changes which rows are visible, so the layout
						// is rebuilt, and the focus leaves an item that can no longer take it.
						invalidateLayout();
						if (!state) {
							clearFocusIfAt(i);
						}
						break;
					case 4:
						item.hidden = state;
						invalidateLayout();
						if (state) {
							clearFocusIfAt(i);
						}
						break;
					case 5:
						item.highlighted = state;
						break;
					default:
						break;
				}
				dirty = true;
				requestRepaintNow();
			}
			// Sub-lists are searched even after a match here, so every item with this code in the
			// tree changes.
			if (item.subMenu != null && subDepth < 8) {
				item.subMenu.updateItem(code, label, image, state, which, subDepth + 1);
			}
		}
	}

	/**
	 * Each step skips unfocusable items and may wrap, and each one runs onFocusChanged, so a
	 * vertical move in the grid sends three focus events.
	 */
	private void scrollBy(int dx, int dy) {
		if (dx != 0) {
			if (dx < 0) {
				moveFocusBackward(false);
			} else {
				moveFocusForward(false);
			}
		} else {
			for (int i = 0; i < gridColumns; i++) {
				if (dy < 0) {
					moveFocusBackward(false);
				} else {
					moveFocusForward(false);
				}
			}
		}
	}

	/**
	 * mode true is used for held keys: at the end it keeps the old focus instead of wrapping.
	 * Example: focus 2 of 4 items with item 3 disabled wraps to the first focusable item. With no
	 * focusable item the focus stays -1 and the view scrolls one row, so lists of plain text still
	 * scroll.
	 */
	private void moveFocusForward(boolean mode) {
		boolean wrapped = false;
		int prevIndex = focusIndex;
		if (focusIndex < 0) {
			focusIndex = -1;
		}
		do {
			focusIndex++;
		} while (focusIndex < itemCount && !isItemFocusable(focusIndex));
		if (focusIndex >= itemCount) {
			if (mode) {
				focusIndex = prevIndex;
				return;
			}
			focusIndex = 0;
			while (focusIndex < itemCount && !isItemFocusable(focusIndex)) {
				focusIndex++;
			}
			wrapped = true;
		}
		if (focusIndex >= itemCount) {
			focusIndex = -1;
			incrementScrollRow();
		} else {
			scrollToFocus(wrapped);
		}
		onFocusChanged();
	}

	/**
	 * Cycles scrollOffset from 0 up to lastVisibleIndex and back to 0; a full redraw is needed
	 * only when not every item fits.
	 */
	private void incrementScrollRow() {
		if (++scrollOffset > computeLastVisibleIndex()) {
			scrollOffset = 0;
		}
		dirty |= (visibleItems < itemCount);
	}

	protected final void paintContent(Graphics g) {
		if (lastMenuFont != Storage.menuFont) {
			onHide();
			lastMenuFont = Storage.menuFont;
		}
		if (useGrid) {
			paintGrid(g);
		} else {
			paintList(g);
		}
		needsRepaint = false;
		lastFocus = focusIndex;
	}

	/**
	 * Example of the fifth row: contentW 240, contentH 320 and 14 items give lastRowCols 2 and
	 * lastCellW 120, the cell height drops from 80 to (320 - 40) / 4 = 70, and the last row gets
	 * 320 - 4 * 70 = 40 px.
	 */
	protected final void paintGrid(Graphics g) {
		int lastRowCols = 0;
		int iconW = 0;
		int iconX = 0;
		MenuItem item = getFocusedItem();
		if (item != null) {
			// Item flag 0x80000 puts the subtitle in the caption instead of the label; after the
			// first input the caption shows the item's hot key in parentheses.
			String title = ((item.flags & 0x80000) == 0 ? item.label : item.subtitle);
			if (firstTime) {
				caption = title + " (" + captionText + ")";
			} else if (item.hotKey != ' ') {
				caption = title + " (" + item.hotKey + ")";
			} else {
				caption = title;
			}
		} else {
			caption = captionText;
		}
		paintAll(g);
		BitmapFont keyFont;
		int labelFontId;
		if (DeviceInfo.hasTouchScreen) {
			keyFont = GuiResources.getElementByType(19);
			labelFontId = 23;
		} else {
			keyFont = GuiResources.getElementByType(25);
			labelFontId = 26;
		}
		BitmapFont labelFont = GuiResources.getElementByType(labelFontId);
		int keyHeight = keyFont.getLineHeight();
		int lineHeight = labelFont.getLineHeight();
		int margin = DeviceInfo.hasTouchScreen ? lineHeight / 2 : 1;
		int x0 = contentX;
		int y0 = contentY;
		int rowCount = 4;
		int cellW = contentW / 3;
		int cellH = contentH / 4;
		int lastCellW = 0;
		if (itemCount > 12) {
			// Items beyond the 3x4 grid go into an extra, lower row
			lastRowCols = itemCount - 12;
			if (lastRowCols > 3) {
				lastRowCols = 3;
			}
			lastCellW = contentW / lastRowCols;
			int lastExtra = cellH / 2;
			cellH = (contentH - lastExtra) / 4;
			rowCount++;
		}
		if (!needsRepaint || dirty) {
			int maxCells = 3 * rowCount;
			// The slot arrays are reallocated only when the number of cells changes, so
			// hit-testing keeps its arrays between paints.
			if (visibleItems != maxCells || rowLeft == null || rowLeft.length < maxCells) {
				visibleItems = maxCells;
				rowTop = new int[visibleItems + 1];
				rowHeight = new int[visibleItems];
				rowLeft = new int[visibleItems];
				rowWidth = new int[visibleItems];
				rowIndex = new int[visibleItems];
			}
			int x = x0;
			int y = y0;
			int col = 0;
			int row = 0;
			int end = itemCount;
			// With fewer than 12 items the loop still runs to maxCells and paints blank cells from
			// fresh MenuItems, whose rowIndex is -1 so they cannot be focused.
			if (end < 12) {
				end = maxCells;
			}
			int painted = 0;
			for (int idx = scrollOffset; idx < end; idx++) {
				MenuItem cell = idx >= itemCount ? new MenuItem() : getItem(idx);
				if (cell.isVisible()) {
					rowIndex[painted] = (idx < itemCount ? idx : -1);
					rowLeft[painted] = x;
					rowTop[painted] = y;
					// A cell counts as the extra bottom row only when there are more than 12 items
					// and it sits on the last row.
					boolean last = end > 12 && row + 1 == rowCount;
					int w;
					int h;
					if (last) {
						// The last cell of a row takes what remains, so rounding leaves no gap:
						// contentW 241 and cellW 80 give the third column 81 px.
						w = (col + 1 == lastRowCols ? contentW - col * lastCellW : lastCellW);
						h = contentH - row * cellH;
					} else {
						w = (col + 1 == 3 ? contentW - col * cellW : cellW);
						h = (row + 1 == rowCount ? contentH - row * cellH : cellH);
					}
					boolean isSelected = idx == focusIndex;
					int background = isSelected ? colorAccentDim : normalBorder;
					// The background of a cell is refilled only when its focus state changed or
					// the grid is dirty; the border and contents are drawn every time.
					if (idx != lastFocus || dirty) {
						g.setColor(background);
						g.fillRect(x, y, w, h);
					}
					g.setColor(textColor);
					g.drawRect(x, y, w - 1, h - 1);
					int color = isSelected && !cell.enabled ? colorTextLabel
							: !cell.enabled ? colorBorderDim : isSelected ? colorTextHighlight
							: cell.highlighted ? colorErrorText : cell.color >= 0 ? cell.color : textColor;
					boolean hasIcon = false;
					// An icon is scaled once to two thirds of the cell and cached in the item,
					// keyed by its frame index.
					if (cell.index >= 0 && iconSheet != null) {
						iconW = 2 * w / 3;
						int iconH = 2 * h / 3;
						iconX = x + w / 2;
						int centerY = y + h / 2;
						if (cell.icon == null) {
							cell.icon = iconSheet.scaleImage(iconW, iconH, cell.index, background, true);
						}
						if (cell.icon != null) {
							iconW = cell.icon.getWidth();
							iconX -= iconW / 2;
							g.drawImage(cell.icon, iconX, centerY - iconH / 2, 20);
							hasIcon = true;
						}
					} else if ((cell.flags & 0x100000) != 0) {
						iconW = w / 2;
						int boxH = h / 2;
						int centerX = x + w / 2;
						int centerY = y + h / 2;
						hasIcon = true;
						iconX = centerX - iconW / 2;
						Painter.drawLineGraph(g, iconX, centerY - boxH / 2, iconW, boxH, color == 0xffffff ? 0 : color, cell.checked);
					} else if (cell.label != null) {
						String label = cell.label;
						// When the label equals the subtitle and a detail exists, the grid shows
						// the detail, the short label set by setShortLabel.
						if (cell.detail != null && cell.subtitle != null && label.equals(cell.subtitle)) {
							label = cell.detail;
						}
						if (cell.fittedLabel == null || cell.fittedWidth != w - 4) {
							cell.fittedLabel = labelFont.truncate(label, w - 4, false);
							cell.fittedWidth = w;
						}
						g.setColor(color);
						if (last) {
							labelFont.drawString(g, cell.fittedLabel, x + w / 2, y + h / 2, 3);
						} else if (h - ((h - lineHeight - margin) / 2 + 1) - keyHeight / 2 >= lineHeight * 2) {
							int lines = BitmapFont.countLines(label, labelFont, w - 4);
							if (lines > 2) {
								lines = 2;
							}
							BitmapFont.wrapText(label, g, labelFont, x + w / 2, y + h - margin - lines * lineHeight, w - 4, 2 * lineHeight, 0, null, 17, false);
						} else {
							labelFont.drawString(g, cell.fittedLabel, x + w / 2, y + h - margin, 33);
						}
					}
					// Flag 0x80000000 shows each item's hot key: beside the icon when there is
					// one, otherwise centered in the upper part of the cell.
					if ((flags & 0x80000000) != 0 && !last) {
						String s = cell.hotKey == ' ' ? "" : String.valueOf(cell.hotKey);
						g.setColor(color);
						if (hasIcon) {
							int xx = x + (iconX - x) / 2 + iconW / 5 - keyFont.measure(s) / 2;
							if (xx < x) {
								xx = x;
							}
							keyFont.drawString(g, s, xx, y + margin, 20);
						} else {
							keyFont.drawString(g, s, x + w / 2, y + (h - lineHeight - margin) / 2 + 1, 3);
						}
					}
					if (++col >= 3) {
						col = 0;
						row++;
						y += h;
						x = x0;
					} else {
						x += w;
					}
					rowWidth[painted] = w;
					rowHeight[painted] = h;
					// rowTop has one more entry than there are cells. rowTop[i+1] is the y below cell i,
					// which onPointerDrag uses as the bottom edge.
					rowTop[painted + 1] = y;
					if (++painted >= maxCells) {
						break;
					}
				}
			}
			paintedCount = painted;
			gridColumns = 3;
		}
	}

	protected final void paintList(Graphics g) {
		boolean needUpdate = false;
		caption = captionText;
		paintAll(g);
		BitmapFont font = getFont();
		boolean withIcons = iconSheet != null && (flags & 0x2000000) != 0;
		int anchor;
		int dir;
		int offset;
		// For mirrored layout each x becomes getScreenWidth() - x and text is anchored at its
		// right edge (Graphics.RIGHT is 8, LEFT is 4, TOP is 0x10).
		if (StringResources.usesDefault()) {
			anchor = 8;
			dir = -1;
			offset = getScreenWidth();
		} else {
			anchor = 4;
			dir = 1;
			offset = 0;
		}
		int lineH = font.getLineHeight() + 2;
		int y = contentY;
		int listH = contentH;
		// The filter field takes one line at the top and is removed from the list height; an empty
		// list with flag 0x4000 and no header or footer pushes it down one more line.
		if (field != null) {
			if ((flags & 0x4000) != 0 && itemCount == 0 && footer == null && header == null) {
				y += lineH;
			}
			int fieldW = contentW - 2 * GuiResources.padding;
			int fieldH = font.getLineHeight() + 2;
			int fieldX = contentX + GuiResources.padding;
			int fieldY = y + GuiResources.padding;
			y += fieldH + GuiResources.padding + 1;
			listH -= fieldH + GuiResources.padding + 1;
			field.boxX = offset + dir * fieldX;
			field.boxY = fieldY;
			field.boxW = fieldW;
			field.boxH = fieldH;
		}
		if (!needsRepaint || dirty) {
			if (header != null) {
				g.setColor(0xC00000);
				int lines = BitmapFont.wrapText(header, g, font, offset + dir * contentX, y + 1, contentW, 4 * lineH, 0, null, 0x10 | anchor, false);
				y += lines * lineH;
				listH -= lines * lineH;
			}
			if (withIcons && lineH < iconSheet.frameHeight + 4) {
				lineH = iconSheet.frameHeight + 4;
			}
			// Example: listH 200 and lineH 18 give 11 rows, or 9 with detailRows 2. There is never
			// fewer than 1.
			int maxItems = listH / lineH;
			if (detailRows != 0) {
				maxItems -= detailRows;
			}
			if (maxItems < 1) {
				maxItems = 1;
			}
			// Resizing the slot arrays also trims the items with clampRows and does any
			// scroll-to-focus that waited for the row count.
			if (visibleItems != maxItems) {
				visibleItems = maxItems;
				rowTop = new int[visibleItems + 1];
				rowHeight = new int[visibleItems];
				rowIndex = new int[visibleItems];
				clampRows();
				if (pendingScroll) {
					scrollToFocus(false);
					pendingScroll = false;
				}
			}
			// Spreads the leftover pixels above the rows: 200 px with 18 px rows leaves 2, so the
			// rows start 1 px lower.
			if (listH > lineH) {
				y += (listH - listH / lineH * lineH + 1) / 2;
			}
			// A positive lastVisibleIndex means not all rows fit; scrollMax then becomes the last
			// scroll position and the row width shrinks by GuiResources.maxCount to leave room for
			// the scroll bar.
			int scrollMax = computeLastVisibleIndex();
			if (scrollMax > 0) {
				scrollMax = scrollRange - 1;
			}
			if (scrollMax > 0) {
				contentW -= GuiResources.maxCount;
			}
			// The text indent leaves room, in this order, for check boxes (flag 0x400), hot keys
			// (0x80000000) or two-digit numbers (0x10); flag 0x1000000 uses a fixed 4 px.
			int indent;
			if ((flags & 0x1000000) == 0) {
				if ((flags & 0x400) != 0) {
					indent = GuiResources.char_height;
				} else if ((flags & 0x80000000) != 0) {
					indent = font.measure("M ");
				} else if ((flags & 0x10) != 0) {
					indent = GuiResources.getElementByType(3).measure("99 ");
				} else {
					indent = 4;
				}
			} else {
				indent = 4;
			}
			int textW = contentW - indent;
			if (withIcons) {
				textW -= iconSheet.frameWidth + 6;
				indent += iconSheet.frameWidth + 6;
			}
			int left = contentX;
			int rowY = y;
			int lineX = offset + dir * left;
			int count = itemCount;
			int hiddenAbove = 0;
			int painted = 0;
			// Counts the visible items scrolled off above; the row numbers and the scroll bar
			// position both start from this count.
			int first = scrollOffset;
			for (int i = 0; i < first; i++) {
				if (getItem(i).isVisible()) {
					hiddenAbove++;
				}
			}
			MenuItem item;
			// The loop stops at the first index past count, where item becomes null.
			for (int idx = first; idx < count + 1 && (item = idx < count ? getItem(idx) : null) != null; idx++) {
				// Item flags whose low nibble is 10, with bit 0x10000000 clear, draw a separator
				// line above the row and push it down 1 px.
				if ((item.flags & 0x1000000f) == 10) {
					g.setColor(colorFillLight);
					g.drawLine(lineX, rowY, left + contentW, rowY);
					rowY++;
				}
				if (item.isVisible()) {
					boolean isFocused = (idx == focusIndex);
					rowIndex[painted] = (item == placeholderItem ? -1 : idx);
					rowTop[painted] = rowY;
					int rowH;
					int rowColor;
					if (isFocused) {
						// A focused row grows by detailRows lines: with lineH 18 and detailRows 2
						// it is 54 px high.
						rowH = detailRows == 0 && (item.flags & 0x10000) == 0 ? lineH : lineH + detailRows * lineH;
						if (idx != lastFocus || dirty) {
							g.setColor(colorAccentDim);
							g.fillRect(left, rowY, contentW, rowH);
							g.setColor(colorLinkText);
							g.drawLine(lineX + dir * GuiResources.padding, rowY + rowH - 1, lineX + dir * (contentW - 1), rowY + rowH - 1);
							g.drawLine(lineX + dir * (contentW - 1), rowY + rowH - 1, lineX + dir * (contentW - 1), rowY + GuiResources.padding);
						}
						rowColor = (item.enabled ? colorTextHighlight : colorTextLabel);
					} else {
						rowH = lineH;
						// The row that held the focus at the last paint is refilled with the
						// normal background to erase the old highlight.
						if (idx == lastFocus || dirty) {
							g.setColor(normalBorder);
							g.fillRect(left, rowY, contentW, rowH);
						}
						rowColor = (item.highlighted ? colorErrorText
							: (!item.enabled ? colorBorderDim : (item.color >= 0 ? item.color : textColor)));
					}
					g.setColor(rowColor);
					int labelW;
					int labelX;
					// List flag 0x1000000 puts the label of a check item right after its box,
					// using nearly the full width.
					if ((flags & 0x1000000) != 0 && (item.flags & 0x1000000f) != 0) {
						labelW = contentW - GuiResources.char_height - 2;
						labelX = GuiResources.char_height;
					} else {
						labelW = textW;
						labelX = indent;
						if (item.subMenu != null || (item.flags & 0x40) != 0) {
							labelW -= GuiResources.retryLimit;
						}
					}
					if (item.label != null) {
						String label = item.label;
						// With list flag 0x80000 a row that has a subtitle shows the label when
						// focused and getCaption otherwise, and needUpdate forces a refit when the
						// focus moves onto or off it.
						if (item.subtitle != null && item.subtitle.length() > 0 && (flags & 0x80000) != 0) {
							if (isFocused) {
								label = item.label;
								needUpdate = (idx != lastFocus);
							} else {
								label = item.getCaption((flags & 0x100000) != 0);
								needUpdate = (idx == lastFocus);
							}
						}
						// The truncated text is cached in fittedLabel, with its width in fittedWidth. A
						// focus change rebuilds it for rows that show a subtitle differently when
						// focused.
						if (item.fittedLabel == null || item.fittedWidth != labelW || needUpdate) {
							String text;
							// Without colWidth the part after the tab becomes a suffix: "Paris\t12
							// km" truncates "Paris" to the width minus " 12 km" and then appends "
							// 12 km". With colWidth the part before the tab is kept in altLabel
							// for the left column.
							int tab = label.indexOf('\t');
							if (tab >= 0) {
								if (colWidth == 0) {
									item.altLabel = " " + label.substring(tab + 1);
									text = label.substring(0, tab);
								} else {
									text = label.substring(tab + 1);
									item.altLabel = label.substring(0, tab);
								}
							} else {
								item.altLabel = null;
								text = label;
								if ((flags & 0x1000) != 0 && item.hotKey != ' ') {
									item.altLabel = " (" + item.hotKey + ")";
								}
							}
							int suffixW = item.altLabel != null ? font.measure(item.altLabel) : 0;
							item.fittedLabel = font.truncate(text, labelW - suffixW, false);
							if (suffixW > 0 && colWidth == 0) {
								item.fittedLabel = item.fittedLabel + item.altLabel;
								item.altLabel = null;
							}
							item.fittedWidth = labelW;
						}
						int textX;
						// The left column is at least colWidth wide, so the main text of every row
						// starts at the same x unless a left part is wider.
						if (colWidth != 0 && item.altLabel != null) {
							font.drawString(g, item.altLabel, lineX + dir * labelX, rowY + 1, 0x10 | anchor);
							int colW = font.measure(item.altLabel);
							if (colW < colWidth) {
								colW = colWidth;
							}
							textX = colW + lineX;
						} else {
							if (item.altLabel != null) {
								font.drawString(g, item.altLabel, lineX + dir * labelW + 2, rowY + 1, 24);
							}
							textX = lineX;
						}
						font.drawString(g, item.fittedLabel, textX + dir * labelX, rowY + 1, 0x10 | anchor);
						// An expanded focused row wraps the subtitle below the label in font 26;
						// item flag 0x800 also draws a small image at the right of the row.
						if (rowH != lineH && item.subtitle != null) {
							BitmapFont subtitleFont = GuiResources.getElementByType(26);
							BitmapFont.wrapText(item.subtitle, g, subtitleFont, lineX + dir * labelX, rowY + lineH + 1, textW, detailRows * lineH, 0, null,
									0x10 | anchor, false);
							if ((item.flags & 0x800) != 0) {
								g.drawImage(GuiResources.getImage12(), lineX + dir * labelW, rowY + 1, 24);
							}
						}
					}
					if (withIcons) {
						int iconX = lineX + dir * (indent - iconSheet.frameWidth - 4);
						int iconY = rowY + (lineH - iconSheet.frameHeight) / 2;
						iconSheet.drawFrame(g, iconX, iconY, item.index, true, 20);
						g.setColor(rowColor);
					}
					if ((item.flags & 0x1000000f) != 0) {
						// Check box or radio button
						int boxMax = (lineH > GuiResources.char_height ? GuiResources.char_height : lineH) - 3;
						int boxSize = boxMax + (1 - (boxMax & 1));
						int boxX = lineX + dir * (GuiResources.char_height - boxSize) / 2;
						int boxY = rowY + (lineH - boxSize) / 2;
						g.setColor(textColor);
						if ((item.flags & 2) != 0) {
							g.drawArc(boxX, boxY, boxSize, boxSize, 0, 360);
							if (item.checked) {
								g.fillArc(boxX + 2, boxY + 2, boxSize - 3, boxSize - 3, 0, 360);
							}
						} else {
							g.drawRect(boxX, boxY, boxSize, boxSize);
							if (item.checked) {
								g.drawLine(boxX + 2, boxY + boxSize / 2, boxX + boxSize / 2, boxY + boxSize - 2);
								g.drawLine(boxX + boxSize - 2, boxY + 2, boxX + boxSize / 2, boxY + boxSize - 2);
							}
						}
						g.setColor(rowColor);
					} else if ((flags & 0x10) != 0 && (item.flags & 0x8000) == 0 && (flags & 0x1000) == 0) {
						String number;
						BitmapFont numberFont;
						if ((flags & 0x80000000) != 0) {
							number = item.hotKey == ' ' ? "" : String.valueOf(item.hotKey);
							numberFont = font;
						} else {
							// A 1-based number among visible items, the same count
							// selectByKey uses.
							number = String.valueOf(painted + hiddenAbove + 1);
							numberFont = GuiResources.getElement(3, rowColor);
						}
						numberFont.drawString(g, number, lineX + dir, rowY + (lineH - numberFont.getLineHeight()) / 2 + 1, 0);
					}
					if (item.subMenu != null || (item.flags & 0x40) != 0) {
						drawArrow(g, lineX + contentW, rowY + lineH / 2, -6, 4, true);
					}
					// Item flags 0x30 draw a separator under the row, which pushes the following
					// rows down 1 px.
					if ((item.flags & 0x30) != 0) {
						g.setColor(colorFillLight);
						g.drawLine(lineX, rowY + lineH, left + contentW, rowY + lineH);
						rowY++;
					}
					rowY += rowH;
					rowHeight[painted] = rowH;
					rowTop[painted + 1] = rowY;
					if (++painted >= maxItems) {
						break;
					}
				}
			}
			paintedCount = painted;
			// The footer is centered in the space below the last row and skipped when it does not
			// fit there.
			if (footer != null) {
				int footerH = BitmapFont.countLines(footer, font, contentW) * lineH;
				int footerY = rowY + (contentY + contentH - rowY - footerH) / 2;
				if (footerY >= rowY) {
					g.setColor(textColor);
					BitmapFont.wrapText(footer, g, font, offset + dir * contentX, footerY, contentW, contentH, 0, null, 0x10 | anchor, false);
				}
			}
			paintScrollBar(g, hiddenAbove, scrollMax);
			setScrollRange(focusIndex, count - 1);
		}
		// The field is painted after the rows and shortened by the scroll bar width when not all
		// rows fit.
		if (field != null) {
			if (computeLastVisibleIndex() > 0) {
				field.boxW -= GuiResources.maxCount;
			}
			paintField(g, font, field, false);
		}
	}

	/**
	 * In hot-key mode '#' is an ordinary hot key; otherwise it opens help for the focused item.
	 */
	private void handleHashKey() {
		if ((flags & 0x80001000) != 0) {
			selectByKey(35);
			return;
		}
		openHelp();
	}

	/**
	 * Mirrors moveFocusForward: with no focus it starts past the last item, and with nothing
	 * focusable it scrolls up one row, wrapping to the last scroll position.
	 */
	private void moveFocusBackward(boolean mode) {
		boolean wrapped = false;
		int prevIndex = focusIndex;
		if (focusIndex < 0) {
			focusIndex = itemCount;
		}
		do {
			focusIndex--;
		} while (focusIndex >= 0 && !isItemFocusable(focusIndex));
		if (focusIndex < 0) {
			if (mode) {
				focusIndex = prevIndex;
				return;
			}
			focusIndex = itemCount - 1;
			while (focusIndex >= 0 && !isItemFocusable(focusIndex)) {
				focusIndex--;
			}
			wrapped = true;
		}
		if (focusIndex < 0) {
			focusIndex = -1;
			decrementScrollRow();
		} else {
			scrollToFocus(wrapped);
		}
		onFocusChanged();
	}

	private void decrementScrollRow() {
		if (--scrollOffset < 0) {
			scrollOffset = computeLastVisibleIndex();
		}

		dirty |= (visibleItems < itemCount);
	}

	/**
	 * Only item flags 0x10000001 (check box) and 0x10000002 (radio, via selectExclusive) toggle;
	 * returning true tells navigate to skip the busy state.
	 */
	private boolean toggleCheckItem(MenuItem item) {
		switch (item.flags & 0x1000000f) {
		case 0x10000001:
			item.checked = !item.checked;
			dirty = true;
			requestRepaintNow();
			return true;
		case 0x10000002:
			selectExclusive(item.type, false);
			return true;
		default:
			return false;
		}
	}

	/**
	 * With flag 0x200000 itemCount is cut to the rows that fit, so later items stay in the Vector
	 * but are ignored until removeAllItems resets the count.
	 */
	private void clampRows() {
		if ((flags & 0x200000) != 0 && visibleItems > 0 && itemCount > visibleItems) {
			itemCount = visibleItems;
		}
	}

	/**
	 * Held keys pass mode true, so holding stops at the first or last item instead of wrapping.
	 */
	protected final void onRepeatKey(int step) {
		if (useGrid) {
			scrollBy(0, step);
			return;
		}
		if (!noHorizontalScroll) {
			if (step < 0) {
				moveFocusBackward(true);
			} else if (step > 0) {
				moveFocusForward(true);
			}
		}
	}

	protected final void onOutsideTap() {
		navigate(1);
	}

	/**
	 * A press above the first row or below the last starts a held scroll upward or downward.
	 * Otherwise the press is hit-tested against the last painted slots, using x as well only in
	 * the grid, and a hit on a blank slot keeps the current focus but still arms touchDown.
	 */
	protected final void onPointerDrag(int px, int py) {
		firstTime = false;
		markInputTime();
		touchDown = false;
		if (paintedCount < 1) {
			return;
		}
		if ((flags & 0x20) != 0 && py <= field.boxY + field.boxH) {
			return;
		}
		if (!useGrid && !noHorizontalScroll && py < rowTop[0]) {
			startHold(-1);
			return;
		}
		if (!useGrid && !noHorizontalScroll && py > rowTop[paintedCount]) {
			startHold(1);
			return;
		}
		startHold(0);
		for (int i = 0; i < paintedCount; i++) {
			if (py >= rowTop[i] && py <= rowTop[i] + rowHeight[i]
					&& (!useGrid || px >= rowLeft[i] && px <= rowLeft[i] + rowWidth[i])) {
				int j = rowIndex[i];
				if (j != -1) {
					focusIndex = j;
				}
				onFocusChanged();
				touchDown = true;
				return;
			}
		}
	}

	/**
	 * Release activates only if the press hit a row and something is focused.
	 */
	protected final void onSelect(int px, int py) {
		if (touchDown && focusIndex >= 0) {
			navigate(-1);
		}
	}

	/**
	 * position comes from the scroll bar and is used directly as the first item index.
	 */
	protected final void onScrollTick(int position) {
		scrollOffset = position;
		dirty = true;
		requestRepaintNow();
	}

	public final void removeAllItems(boolean alsoClearFilter) {
		removeAllItems();
		if (alsoClearFilter) {
			clearFilter();
		}
	}

	/**
	 * The filter text is kept, so a filter typed earlier still applies to items added later;
	 * removeAllItems(true) also clears it.
	 */
	public final void removeAllItems() {
		items.removeAllElements();
		itemCount = 0;
		invalidateLayout();
		focusIndex = -1;
		requestRepaintNow();
	}

	private void clearItemCaches() {
		for (int i = 0; i < itemCount; i++) {
			getItem(i).fittedLabel = null;
		}
	}

	private void invalidateLayout() {
		needsLayout = true;
		resetExtents();
	}

	private void resetExtents() {
		contentHeight = -1;
		contentWidth = -1;
	}

	private void markInputTime() {
		lastInputTime = AppUtil.currentTimeMillisInt();
	}

	/**
	 * me stays the list the user is on. An activation (delta other than 1) climbs through return
	 * screens that are ItemLists without flags 0x4020, closing a stack of nested menus at once,
	 * while back stops at the first return screen. Nothing happens unless me is the current
	 * screen.
	 */
	private void forwardToParent(ItemList me, int delta) {
		if (returnScreen != null && ScreenRouter.getCurrentScreen() == me) {
			if (returnScreen instanceof ItemList && delta != 1) {
				ItemList list = (ItemList) returnScreen;
				if ((list.flags & 0x4020) == 0) {
					list.forwardToParent(me, delta);
					return;
				}
			}
			ScreenRouter.showScreen(returnScreen);
		}
	}

	public final void focusItem(int code) {
		setFocus(indexOfCode(code));
	}

	/**
	 * An index past the end focuses the last item. A negative one, such as a failed lookup, lets
	 * focusFirstIfNone pick the first enabled item.
	 */
	public final void setFocus(int index) {
		if (index >= itemCount) {
			index = itemCount - 1;
		}
		focusIndex = index;
		focusFirstIfNone();
		scrollToFocus(false);
		requestRepaintNow();
	}

	public final void selectByLabel(String label) {
		setFocus(indexOfLabel(label));
	}

	public final void selectBySubtitle(String subtitle) {
		setFocus(indexOfSubtitle(subtitle));
	}

	// Selects an item by its hot key, or by a one or two digit item number.
	private void selectByKey(int key) {
		int keyCode = mapKey(key);
		int fallback = -1;
		int target = -1;
		int number;
		// Digit mode needs flag 0x10. Example: pressing 1 then 2 within 2 s selects the 12th
		// visible item; 1 then 5 with only 12 items falls back to the 5th and records 5, so a
		// third digit starts fresh.
		if ((flags & 0x80001000) == 0) {
			if ((flags & 0x10) == 0 || !isDigitKey(keyCode)) {
				return;
			}
			int digit = keyCode - 48;
			number = lastKeyDigit > 0 && lastKeyDigit < 10 && lastKeyTime + 2000 > AppUtil.currentTimeMillisInt()
					? 10 * lastKeyDigit + digit : digit;
			int count = 0;
			for (int k = 0; k < itemCount; k++) {
				if (getItem(k).isVisible()) {
					if (number == ++count) {
						target = k;
						break;
					}
					if (digit == count) {
						fallback = k;
					}
				}
			}
			if (target < 0 && fallback >= 0) {
				target = fallback;
				number = digit;
			}
		} else {
			// Hot-key mode takes the first item that is not hidden whose hot key equals the mapped
			// key, then activates the focused item through navigate(-1) after the lookup.
			for (int j = 0; j < itemCount; j++) {
				if (!getItem(j).hidden && getItem(j).hotKey == keyCode) {
					target = j;
					break;
				}
			}
			number = 0;
		}
		lastKeyDigit = number;
		lastKeyTime = AppUtil.currentTimeMillisInt();
		if (target >= 0 && isItemFocusable(target)) {
			setFocus(target);
		}
		if ((flags & 0x80001000) != 0) {
			navigate(-1);
		}
	}

	// Filters the items by the typed text and focuses the best match.
	protected final void applyFilter() {
		int n = this.itemCount;
		// Priority goes to a match at the start of the label, then at a word start after a space,
		// then anywhere. Items with no match are filtered out unless checked.
		String query = getFieldText().toLowerCase();
		if (query.length() > 0) {
			int midWordIndex = -1;
			int wordStartIndex = -1;
			int bestIndex = -1;
			int matches = 0;
			MenuItem menuItem;
			for (int i = 0; i < n; i++) {
				(menuItem = getItem(i)).matchPos = findMatch(menuItem, query);
				if (menuItem.matchPos >= 0) {
					matches++;
				}
			}
			// A single letter with no match anywhere jumps by sort order: every item whose text
			// from matchStart sorts at or after it counts as a match at its start. Example:
			// "apple", "nut", "zebra" and "m" focus "nut" and filter out "apple".
			if (matches == 0 && query.length() == 1) {
				for (int i = 0; i < n; i++) {
					String rest = (menuItem = getItem(i)).label.substring(menuItem.matchStart).toLowerCase();
					if (rest.compareTo(query) >= 0) {
						menuItem.matchPos = menuItem.matchStart;
					}
				}
			}
			for (int i = 0; i < n; i++) {
				if (!(menuItem = getItem(i)).hidden) {
					int pos = menuItem.matchPos;
					if (pos == menuItem.matchStart) {
						bestIndex = i;
						break;
					}
					if (pos > menuItem.matchStart) {
						// The label is checked before lowercasing, which keeps the same index,
						// since toLowerCase keeps the length of these labels.
						if (menuItem.label.charAt(pos - 1) == ' ') {
							if (wordStartIndex < 0) {
								wordStartIndex = i;
							}
						} else if (midWordIndex < 0) {
							midWordIndex = i;
						}
					}
				}
			}
			if (bestIndex < 0) {
				bestIndex = wordStartIndex;
			}
			if (bestIndex < 0) {
				bestIndex = midWordIndex;
			}
			// The focus becomes -1 when nothing matches, and checked items stay listed even
			// without a match.
			focusIndex = bestIndex;
			for (int i = 0; i < n; i++) {
				(menuItem = getItem(i)).filteredOut = (menuItem.matchPos < 0 && !menuItem.checked);
			}
		} else {
			for (int i = 0; i < n; i++) {
				getItem(i).filteredOut = false;
			}
			focusFirstIfNone();
		}
		invalidateLayout();
		scrollToFocus(false);
		dirty = true;
		onFocusChanged();
	}

	public final void focusItemByExtra(int code) {
		setFocus(indexOfExtra(code));
	}

	public final void searchFor(String str) {
		appendTextToField(str);
		applyFilter();
	}

	public final void setDetailRows(int rows) {
		detailRows = rows;
	}

	public final void setFontType(int newFontType) {
		fontType = newFontType;
	}

	/**
	 * onHide switches the base layout mode and drops cached labels, because list and grid fit
	 * their text to different widths.
	 */
	public final void setGridMode(boolean state) {
		useGrid = state;
		updateViewToggleLabel();
		invalidateLayout();
		onHide();
		requestRepaintNow();
	}

	public final void setIconSheet(SpriteSheet images) {
		iconSheet = images;
	}

	public final void setHeader(String str) {
		header = str;
		invalidateLayout();
		requestRepaintNow();
	}

	public final void setItemColor(int code, int colorCode) {
		int j = indexOfCode(code);
		if (j >= 0) {
			getItem(j).color = colorCode;
		}
	}

	public final void setListener(ItemListener newListener) {
		listener = newListener;
	}

	public final void setFooter(String str) {
		footer = str;
		requestRepaintNow();
	}

	public final void setOwner(ItemList newOwner) {
		owner = newOwner;
		assignSoftKeys();
	}

	/**
	 * Does nothing when the flags do not change. Flag 0x10000000 sets interactive mode, and on
	 * screens with largeScreenMetric at least 128 and screenCode at least 160 flag 0x100 also
	 * picks the grid view.
	 */
	public final void setFlag(int flag, boolean state) {
		int newFlags = state ? flags | flag : flags & ~flag;
		if (newFlags != flags) {
			flags = newFlags;
			setInteractive((flags & 0x10000000) != 0);
			if (DeviceInfo.largeScreenMetric >= 128 && DeviceInfo.screenCode >= 160) {
				useGrid = ((flags & 0x100) != 0);
			}
			onHide();
			updateField();
			requestRepaintNow();
		}
	}

	public final void setColumnWidth(int width) {
		colWidth = width;
	}

	/**
	 * The timer restarts from now, so the delay counts from this call and not from the last input.
	 */
	public final void setIdleCloseDelay(int delay) {
		markInputTime();
		idleCloseDelay = delay;
	}

	protected void onCreate() {
		markInputTime();
		dispatchCommand(new MenuItem(16008));
	}

	/**
	 * item.value is the resource for the help dialog; it returns true only when a dialog was
	 * shown.
	 */
	public final boolean openHelp() {
		if (focusIndex >= 0 && Dialog.showResource(getItem(focusIndex).value, field != null) != null) {
			return true;
		}
		return false;
	}

	/**
	 * The current screen becomes the target for going back before this list is shown as a
	 * top-level list.
	 */
	public final void show(int depth) {
		returnScreen = ScreenRouter.getCurrentScreen();
		if (returnScreen == this) {
			return;
		}
		openFrom(null, true, depth);
	}

	public final void show() {
		show(0);
	}

	/**
	 * Reached through command 11, which assignSoftKeys offers only while owner is set.
	 */
	private void goBackToOwner() {
		owner.show();
	}

	/**
	 * A sub-list hands on its return screen and, when inherit is set, its listener and
	 * flags 0x3. The stack depth is at least the sub-list's, and at least 3 with flag 0x200.
	 */
	public final void openFrom(ItemList parent, boolean inherit, int depth) {
		parentList = parent;
		if (parentList != null) {
			returnScreen = parentList.returnScreen;
			if (inherit) {
				listener = parentList.listener;
				flags |= parentList.flags & 3;
			}
			if (depth < parentList.stackDepth) {
				depth = parentList.stackDepth;
			}
		}
		if ((flags & 0x200) != 0 && depth < 3) {
			depth = 3;
		}
		assignSoftKeys();
		updateField();
		dispatchCommand(new MenuItem(16002));
		updateViewToggleLabel();
		ScreenRouter.showScreen(this, depth);
	}

	private void handleStarKey() {
		if ((flags & 0x80001000) != 0) {
			selectByKey(42);
			return;
		}
		dispatchCommand(new MenuItem(16005));
	}

	public final void onTick() {
		checkIdleClose();
	}

	public String toString() {
		return caption;
	}

	/**
	 * Later checks override earlier ones, so flag 0x2000 wins over 8, which wins over 0x8000.
	 * Without a clear key the back key becomes clear (5) while the field holds text, so back
	 * deletes characters first; flag 0x10000 instead moves back to the center key.
	 */
	private void assignSoftKeys() {
		if ((flags & 0x80) != 0) {
			backAction = 21;
		} else if (parentList == null && (flags & 4) == 0) {
			if ((flags & 2) == 0) {
				backAction = 21;
			} else {
				backAction = 0;
			}
		} else {
			backAction = 3;
		}
		enterAction = 6;
		leftActionId = 6;
		if ((flags & 0x4000) != 0 && itemCount == 0) {
			enterAction = 4;
			leftActionId = 4;
		}
		if ((flags & 0x800) != 0) {
			enterAction = 4;
			leftActionId = 4;
		}
		if ((flags & 0x8000) != 0) {
			backAction = 3;
			leftActionId = 15;
			enterAction = 0;
		}
		if ((flags & 8) != 0) {
			backAction = 21;
			leftActionId = 15;
			enterAction = 0;
		}
		if ((flags & 0x2000) != 0) {
			backAction = 21;
			leftActionId = 28;
			enterAction = 28;
		}
		if (owner != null) {
			centerActionId = 11;
		} else {
			centerActionId = 0;
		}
		if (DeviceInfo.lacksClearKey) {
			if ((flags & 0x10000) != 0) {
				centerActionId = backAction;
				backAction = 5;
			} else if (field != null && field.text.length() > 0) {
				backAction = 5;
			}
		}
		dirty = true;
		updateSoftKeys();
	}

	/**
	 * For lists with flag 0x100 the item with code 30 gets one of two resource strings, depending
	 * on which view is active.
	 */
	private void updateViewToggleLabel() {
		if ((flags & 0x100) != 0) {
			setItemText(30, useGrid ? 827 : 826);
		}
	}

	/**
	 * Resets everything that depends on size or font: the layout mode, the extents, cached labels
	 * and soft keys, and schedules a scroll to the focus for the next paint.
	 */
	protected final void onHide() {
		if (useGrid) {
			layoutMode = 1;
		} else {
			layoutMode = 0;
		}
		invalidateLayout();
		pendingScroll = true;
		clearItemCaches();
		assignSoftKeys();
	}

	/**
	 * The width is the widest label plus two char_height margins and any hot-key suffix, at least
	 * the caption in font 21 plus topSpace. The height is one line plus 2 px per visible item,
	 * plus header lines and 1 px. The grid view leaves both at -1.
	 */
	private void computeExtent() {
		BitmapFont font;
		MenuItem item;
		if (contentWidth >= 0) {
			return;
		}
		if (useGrid) {
			return;
		}
		font = getFont();
		int allHeight = 0;
		int maxWidth = 0;
		for (int i = 0; i < itemCount; i++) {
			item = getItem(i);
			if (item.isVisible()) {
				if (item.label != null) {
					int w = font.measure(item.label) + GuiResources.char_height * 2;
					if ((flags & 0x1000) != 0 && item.hotKey != ' ') {
						w += font.measure(" (" + item.hotKey + ")");
					}
					if (maxWidth < w) {
						maxWidth = w;
					}
				}
				allHeight += font.getLineHeight() + 2;
			}
		}
		if (caption != null) {
			font = GuiResources.getElementByType(21);
			int captionW = font.measure(caption) + GuiResources.topSpace;
			if (maxWidth < captionW) {
				maxWidth = captionW;
			}
		}
		if (header != null) {
			allHeight += font.getLineHeight() * BitmapFont.countLines(header, font, maxWidth);
		}
		contentWidth = maxWidth;
		contentHeight = allHeight + 1;
	}

	private void scrollToFocus(boolean auto) {
		ensureVisible(auto);
	}

	/**
	 * Example: visibleItems 5, scrollOffset 0 and focus 7 with all items visible counts 7 rows
	 * before the focus, then advances scrollOffset to 3 so rows 3 to 7 show. A focus above the
	 * view makes it the first row.
	 */
	private void ensureVisible(boolean autoScroll) {
		if (focusIndex < 0) {
			return;
		}
		if (focusIndex >= scrollOffset) {
			if (visibleItems == 0) {
				pendingScroll = true;
			}
			int visibleCount = 0;
			for (int i = scrollOffset; i < itemCount; i++) {
				if (i < focusIndex && getItem(i).isVisible()) {
					visibleCount++;
				}
			}
			if (visibleCount >= visibleItems && visibleItems > 0) {
				int lastVisible = computeLastVisibleIndex();
				while (visibleCount >= visibleItems && scrollOffset < lastVisible) {
					if (getItem(scrollOffset).isVisible()) {
						visibleCount--;
					}
					scrollOffset++;
				}
				dirty = true;
			}
		} else {
			scrollOffset = focusIndex;
			dirty = true;
		}
		if (autoScroll) {
			// Scroll back over leading items that cannot take the focus
			while (scrollOffset > 0 && getItem(scrollOffset - 1).isVisible()) {
				if (isItemFocusable(scrollOffset - 1)) {
					return;
				}
				dirty = true;
				scrollOffset--;
			}
		}
	}

	/**
	 * The field is created on first need with setLengths(0, 16) and reused after that; without
	 * flag 0x20 the screen shows no field.
	 */
	public final void updateField() {
		if ((flags & 0x20) != 0) {
			if (field == null) {
				field = new TextItem();
				field.setLengths(0, 16);
			}
			setField(field);
			return;
		}
		setField(null);
	}

	/**
	 * Applies the filter here unless flag 0x20000000 leaves filtering to the listener.
	 */
	public final void refreshIfNeeded() {
		if ((flags & 0x20000000) == 0) {
			applyFilter();
		}
	}

	/**
	 * Gives the item with this code, here or in a sub-list, a short label for the grid view; the
	 * grid draws it in place of a label that equals the subtitle.
	 */
	public final void setShortLabel(int code, String text) {
		ItemList list = findListWithItem(code);
		if (list != null) {
			MenuItem item = list.getItemByCode(code);
			item.detail = text;
			item.fittedLabel = null;
			list.dirty = true;
		}
	}
}
