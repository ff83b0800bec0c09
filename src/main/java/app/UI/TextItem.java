/*
 * Holds the state of one editable menu entry: a text buffer with a caret, a numeric range with a
 * step, an optional list of choices, and layout coordinates. Its methods keep the caret inside the
 * buffer and act on the 0x2000 and 0x4000 flag bits.
 */
package app.UI;

public final class TextItem extends MenuItem
{
	public int boxW;
	
	public int boxX;
	public int width;
	public int height;

	public int minDigits;

	public int offsetY;

	public int maxLength;

	public StringBuffer text;

	public int pendingLength;

	public boolean focused;

	public int caret;

	public int minimum;

	public int maximum;

	public int step;

	public int inputModeSetting;

	public String[] items;

	public int selected;

	public String displayText;

	public int boxH;

	public int caretX;

	public int boxY;

	public int originX;

	public int nextY;

	public int originY;

	public int nextX;

	public int rowHeight;

	public TextItem(int id, String label, int flags)
	{
		super(id, identity(id), label, -1, flags, null, 0);

		this.text = new StringBuffer();
		this.inputModeSetting = 0;
	}

	public TextItem()
	{
		super(0, 0, null, -1, 3, null, 0);

		this.text = new StringBuffer();
		this.inputModeSetting = 0;
	}

	/**
	 * When bit 0x4000 is set, this empties the text, moves the caret to 0 and clears both 0x4000
	 * and 0x2000; it returns whether it did so.
	 */
	public final boolean clearTextFlag()
	{
		if ((this.flags & 0x4000) == 0)
		{
			return false;
		}

		this.setText("", true);
		this.flags &= ~0x6000;
		return true;
	}

	/**
	 * If minimum exceeds maximum, the result is always maximum; with range 0..10, 15 gives 10 and
	 * -3 gives 0.
	 */
	public final int clamp(int value)
	{
		int result = value;

		if (result < this.minimum)
		{
			result = this.minimum;
		}

		if (result > this.maximum)
		{
			result = this.maximum;
		}

		return result;
	}

	public final void clear()
	{
		this.text.setLength(0);
		this.caret = 0;
	}

	public final void setItems(String[] items, String current)
	{
		this.items = items;

		// A linear search by equals; a current that is null or absent selects index 0. The array
		// must be non-empty because label reads items[selected].
		for (this.selected = 0; this.selected < this.items.length && !this.items[this.selected].equals(current); this.selected++)
		{
			;
		}

		if (this.selected >= this.items.length)
		{
			this.selected = 0;
		}

		this.label = this.items[this.selected];
	}

	public final void setRange(int minimum, int maximum, int step)
	{
		this.minimum = minimum;
		this.maximum = maximum;
		this.step = step;
	}

	public final void setLengths(int minDigits, int maxLength)
	{
		this.minDigits = minDigits;
		this.maxLength = maxLength;
	}

	public final void setText(String value, boolean moveCaretToEnd)
	{
		this.text.setLength(0);

		if (value != null)
		{
			this.text.append(value);
		}

		// The caret is clamped to the new length, so caret 5 with text "ab" becomes 2; flag 0x2000
		// forces the caret to the end, as moveCaretToEnd does.
		if (this.caret > this.text.length())
		{
			this.caret = this.text.length();
		}

		if (moveCaretToEnd || (this.flags & 0x2000) != 0)
		{
			this.caret = this.text.length();
		}
	}

	/** Input mode set by Form2: 1 and 2 numeric (1 is range-checked on commit), 3 shows "@" while empty; 0 plain text. */
	public int inputMode;
}
