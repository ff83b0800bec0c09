/*
 * Form-style screen that keeps up to 32 EditableItem entries in insertion order, lays them out
 * left to right in rows, and lets the user move a selection between them and edit the selected
 * one. An item's kind is its column bits masked with 0x800F. The kind decides how the item is
 * painted (paint), how keys change it (dispatchKey) and which soft keys appear (updateSoftKeys);
 * kind 5 is a caption that selection skips. Soft-key commands 21, 15 and 4 go to the ItemListener,
 * while other commands and direction keys go to the selected item. Callers fill the list with the
 * add methods, set values by item id, call cancelScrollTimer to select and register the screen,
 * then read results with the getters.
 */
package game.UI;

import javax.microedition.lcdui.Graphics;

import game.AppController;
import game.GameUtils;
import game.GuiResources;
import game.PlatformInfo;
import game.StringResources;

public final class MenuList extends InputScreen {
	
    /**
     * -1 means nothing is selected; resetCursor and moveSelection set it to a non-caption item.
     */
    protected int selectedIndex;
    /**
     * Both fonts are reloaded from GuiResources at the start of each paint and are null before the
     * first paint.
     */
    protected BitmapText labelFont;
    protected BitmapText itemFont;
    
    private ItemListener listener;
    /**
     * Read only by updateSoftKeys, where it picks the centre command: 15 when true, 4 when false.
     */
    private boolean wrapAround;
    
    protected int itemCount;
    /**
     * Capacity is fixed at 32 with no growth, and appending past that throws
     * ArrayIndexOutOfBoundsException. Each add...Entry call uses two slots, so at most 16 such
     * entries fit.
     */
    protected EditableItem[] items;
    
    public MenuList( final String title, final boolean clicleScroll, final ItemListener listener ) {
        this.listener = listener;
        this.title = title;
        this.items = new EditableItem[32];
        this.itemCount = 0;
        this.selectedIndex = -1;
        this.wrapAround = clicleScroll;
    }

    public MenuList( final int n, final boolean clicleScroll, final ItemListener listener ) {
        this( StringResources.getLabel(n), clicleScroll, listener );
    }
    
    /**
     * Each entry pair is a caption with id -1, which lookups by a real id never match, followed by
     * an empty value item that carries the id and the given flag value.
     */
    private void addTextEntry( int id, String s ) {
    	appendItem(new EditableItem( -1, s, 5));
    	appendItem(new EditableItem( id, "", 385));
    }

    public final void addTextEntryByKey( int strKey ) {
        addTextEntry( strKey, StringResources.getLabel( strKey ) );
    }
    
    public final void addLabelEntry( int id, String s ) {
    	appendItem(new EditableItem( -1, s, 5));
    	appendItem(new EditableItem( id, "", 387));
    }
    
    public final void addLabelEntryByKey( int strKey ) {
        addLabelEntry( strKey, StringResources.getLabel( strKey ) );
    }
    
    /**
     * No duplicate-id check is made, so findItem returns the first item with a given id.
     */
    public final void appendItem( final EditableItem textItem ) {
        items[itemCount++] = textItem;
    }
    
    public final void addOptionEntry( int id, String s ) {
    	appendItem(new EditableItem( -1, s, 5));
    	appendItem(new EditableItem( id, "", 390));
    }
    
    public final void addOptionEntryByKey( int strKey ) {
        addOptionEntry( strKey, StringResources.getLabel( strKey ) );
    }
    private void addGaugeEntry( int id, String s ) {
    	appendItem(new EditableItem( -1, s, 5));
    	appendItem(new EditableItem( id, "", 391));
    }
    
    public final void addGaugeEntryByKey( int strKey ) {
        addGaugeEntry( strKey, StringResources.getLabel( strKey ) );
    }
    
    public final void addSliderEntry( int id, String s ) {
    	appendItem(new EditableItem( -1, s, 5));
    	appendItem(new EditableItem( id, "", 392));
    }
    
    public final void addSliderEntryByKey( int strKey ) {
        addSliderEntry( strKey, StringResources.getLabel( strKey ) );
    }

    
    /**
     * Moving +1 from -1 starts the scan at index 0, so the first non-caption item is chosen.
     */
    private void resetCursor() {
        if( selectedIndex < 0 && itemCount > 0 ) {
            moveSelection( 1, false );
        }
    }

    /**
     * Commands 21, 15 and 4, the values updateSoftKeys assigns to the left and centre keys, go to
     * the listener. Any other command, such as 5 or 13, reaches the selected item as keyState with
     * -99999 as the key code.
     */
    @Override
	protected final void onKeyPressed( int action ) {
        if( action == 21 || action == 15 || action == 4) {
        	notifyListener(action);
            return;
        }
        dispatchKey(-99999,action);
    }
    
    /**
     * Listener exceptions are printed and not rethrown.
     */
    private void notifyListener( int n ) {
        try {
            if( listener != null ) {
                listener.onSelect( new MenuItem(n) );
            }
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
    }
    /**
     * Flips extra between 0 and 1 on command 13, or on a LEFT or RIGHT game key with keyState 0 or
     * less and a non-positive keyCode. The expression 1 - extra assumes the 0/1 values that
     * setChecked stores.
     */
    private void adjustToggle( EditableItem editableItem, int keyCode, int keyState ) {
        boolean b;
        if( ( ( b = ( keyState == 13 ) ) || ( keyState <= 0 && ( keyCode <= 0
            		&& ( getGameAction( keyCode ) == InputScreen.RIGHT || getGameAction( keyCode ) == InputScreen.LEFT ) ) ) ) ) {
            editableItem.extra = 1 - editableItem.extra;
            needsRedraw = true;
            repaint();
        }
        
    }
   
    /**
     * Only command 13 advances. index2 wraps to 0 after the last choice, and the label takes the
     * text of the new choice.
     */
    private void cycleChoice( EditableItem editableItem, int n ) {
        if( n != 13 || editableItem.choices == null ) {
            return;
        }
        if( ++editableItem.index2 >= editableItem.choices.length ) {
            editableItem.index2 = 0;
        }
        editableItem.label = editableItem.choices[editableItem.index2];
        needsRedraw = true;
        repaint();
    }
    
    /**
     * With bit 0x1000 set by setRangeValue, the edited number must survive clamping. For a range
     * of 0 to 99, typing 150 clamps to 99, so the editor is reset to the old label and nothing is
     * stored. Text that is not a number parses as 0 and is checked as 0.
     */
    private void commitText( EditableItem editableItem ) {
        final String textValue;
        if( ( editableItem.column & 0x1000 ) != 0x0 ) {
            final int intOr = GameUtils.parseIntOr( textValue = getText(), 0 );
            if( intOr != editableItem.clampValue( intOr ) ) {
                editableItem.setText( editableItem.label, false );
                return;
            }
        }
        else {
            textValue = getText();
        }
        // Stored on the selected slot, which is the item every caller passes in.
        items[selectedIndex].label = textValue;
        repaint();
    }
    

    
	/**
	 * Command 5 erases a character through the inherited backspace, and other positive commands
	 * are ignored. When range is positive, LEFT or RIGHT steps the numeric label by range: label 7
	 * with range 5 and LEFT gives 2, which is then clamped. A redraw is requested only when the
	 * text changed.
	 */
	private void adjustText(EditableItem item, int keyCode, int keyState) {
		int direction = 1;
		String label = item.label;
		adjust: {
			if (keyState == 5) {
				backspace();
			} else {
				if (keyState > 0) {
					return;
				}
				if (keyCode < 0) {
					switch (getGameAction(keyCode)) {
					case LEFT:
						direction = -1;
						break;
					case RIGHT:
						break;
					default:
						break adjust;
					}
					if (item.range > 0) {
						int value = GameUtils.parseIntOr(item.label, 0) + direction * item.range;
						item.label = item.clampValue(value) + "";
					}
				}
			}
		}
		if (!label.equals(item.label)) {
			needsRedraw = true;
			repaint();
		}
	}
  
    
    /**
     * Same stepping as adjustText but on the integer extra. Command 5 leaves the labelled block
     * without changing anything, and other positive commands return early.
     */
    private void adjustRange( EditableItem editableItem, int keyCode, int keyState ) {
        int direction = 1;
        final int extra = editableItem.extra;
        adjust: {
            if( keyState != 5 ) {
                if( keyState > 0 ) {
                    return;
                }
                if( keyCode < 0 ) {
                    switch( getGameAction( keyCode ) ) {
                        case LEFT:
                            direction = -1;
                            break;
                        case RIGHT:
                            break;
                        default:
                            break adjust;
                    }
                    if( editableItem.range > 0 ) {
                        editableItem.extra = editableItem.clampValue( editableItem.extra + direction * editableItem.range );
                    }
                }
            }
        }
        if( extra != editableItem.extra ) {
            needsRedraw = true;
            repaint();
        }
    }
    

    
    /**
     * Unlike adjustRange, every positive command returns at once, including 5. Only direction keys
     * with keyState 0 change extra.
     */
    private void adjustCounter( EditableItem editableItem, int keyCode, int keyState ) {
        int direction = 1;
       final  int extra = editableItem.extra;
        if( keyState > 0 ) {
            return;
        }
        adjust: {
            if( keyCode < 0 ) {
                switch( getGameAction( keyCode ) ) {
                    case LEFT:
                        direction = -1;
                        break;
                    case RIGHT:
                        break;
                    default:
                        break adjust;
                }
                if( editableItem.range > 0 ) {
                    editableItem.extra = editableItem.clampValue( editableItem.extra + direction * editableItem.range );
                }
            }
        }
        if( extra != editableItem.extra ) {
            needsRedraw = true;
            repaint();
        }
    }
    

    
    /**
     * Only text items (kind 3) commit the edited text; other kinds ignore the change.
     */
    @Override
	public final void onTextChanged() {
        if( selectedIndex < 0 ) {
            return;
        }
        switch( items[selectedIndex].column & 0x800F ) {
            
        	default: {
        		return;
        	}
            		
            case 3: {
                commitText( items[selectedIndex] );
            }
        }
    }

    
    private void paintItem( final Graphics graphics, final int n, final int n2, final int n3 ) {
        paintBox( graphics, n, n2, n3, items[n3].label );
    }
  
    /**
     * Shows label 214 when extra is 0 and label 215 otherwise, in the same box used for values.
     */
    private void paintToggle( final Graphics graphics, final int x, final int y, final int n ) {
        paintBox( graphics, x, y, n, StringResources.getLabel(  (items[n].extra == 0 ) ? 214 : 215 ) );
    }

    /**
     * Captions get no box. The width is text width plus 4 and the height is line height plus 6,
     * stored in mark and anchor for paint's layout.
     */
    private void paintLabel( final Graphics graphics, final int x, final int y, final int n ) {
        final EditableItem editableItem = items[n];
        final int mark = labelFont.measureString( editableItem.label ) + 4;
        final int anchor = labelFont.getLineHeight() + 6;
        items[n].mark = mark;
        items[n].anchor = anchor;
        graphics.setColor( 0 );
        labelFont.drawString( graphics, editableItem.label, x + 2, y + 3, 20 );
    }

  
    /**
     * extra holds minutes, so 605 splits into 10 and 5, each formatted by formatPadded with width
     * 2.
     */
    private void paintTime( final Graphics graphics, final int n, final int n2, final int n3 ) {
        final EditableItem editableItem = items[n3];
        final int n4 = editableItem.extra / 60;
        final int n5 = editableItem.extra % 60;
        paintBox( graphics, n, n2, n3, GameUtils.formatPadded( n4, 2, 0 ) + ":" + GameUtils.formatPadded( n5, 2, 0 ) );
    }

  
    private void paintNumber( final Graphics graphics, final int n, final int n2, final int n3 ) {
        paintBox( graphics, n, n2, n3, items[n3].extra + "" );
    }

 
    /**
     * Box width is the text width plus 8, but never less than step characters of '0' plus 8: with
     * '0' 6 pixels wide and step 5 the minimum is 38. The box moves to the right edge of the
     * content area when it would overflow or when bit 0x100 is set.
     */
    private void paintBox( final Graphics graphics, int n, final int n2, final int n3, final String s ) {
        final EditableItem editableItem = items[n3];
        final int n4 = itemFont.getLineHeight() + 6;
        int n5 = itemFont.measureString( s ) + 8;
        final int measureString = itemFont.measureString( "0" ) * editableItem.step + 8;
        if( n5 < measureString ) {
            n5 = measureString;
        }
        items[n3].mark = n5;
        items[n3].anchor = n4;
        if( n + n5 > contentLeft + contentWidth || ( editableItem.column & 0x100 ) != 0x0 ) {
            n = contentLeft + contentWidth - n5;
        }
        final int n6 = n + 2;
        final int n7 = n2 + 2;
        final int n8 = n5 - 4;
        final int n9 = n4 - 4;
        graphics.setColor( 0xFFFFFF );
        // The inner box is inset 2 pixels. A selected item also gets an outer frame in blue (255)
        // around its normal frame.
        graphics.fillRect( n6, n7, n8 - 1, n9 - 1 );
        if( selectedIndex == n3 ) {
            graphics.setColor( 255 );
            graphics.drawRect( n6 - 1, n7 - 1, n8 + 1, n9 + 1 );
        }
        else {
            graphics.setColor( 0 );
        }
        graphics.drawRect( n6, n7, n8 - 1, n9 - 1 );
        graphics.setColor( 0 );
        itemFont.drawString( graphics, s, n6 + 3, n7 + 2, 20 );
        if( selectedIndex == n3 ) {
            // Only the selected box draws the inherited cursor and indicator.
            drawCursor( graphics,itemFont, n6, n7, n9 );
            drawIndicator( graphics, n6 + n8 - 2, n7 - n4 + 4 );
        }
    }
    
    /**
     * Any non-zero extra counts as checked, and an unknown id reads as false.
     */
    public final boolean isChecked( int id ) {
        final EditableItem editableItem;
        if( ( editableItem = findItem( id ) ) == null ) {
            return false;
        }
        if( editableItem.extra != 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Parses the label, where non-numbers become 0, and clamps it to the item's range. An unknown
     * id gives 0.
     */
    public final int getIntValue( int id ) {
        final EditableItem editableItem;
        if( ( editableItem = findItem( id ) ) == null ) {
            return 0;
        }
        return editableItem.clampValue( GameUtils.parseIntOr( editableItem.label, 0 ) );
    }
	
    public final String getText( int id ) {
        final EditableItem editableItem;
        if( ( editableItem = findItem( id ) ) == null ) {
            return "";
        }
        return editableItem.label;
    }

    
    /**
     * Linear scan that returns the first match, or null when none matches.
     */
    public final EditableItem findItem( final int n ) {
        for( int i = 0; i < itemCount; ++i ) {
            if( items[i].itemId == n ) {
                return items[i];
            }
        }
        return null;
    }
    
    /**
     * Returns the clamped extra, the same result as getStoredNumber.
     */
    public final int selectWord( final int n ) {
        final EditableItem editableItem;
        if( ( editableItem = findItem( n ) ) == null ) {
            return 0;
        }
        return editableItem.clampValue( editableItem.extra );
    }
	
    public final int getStoredNumber( int id ) {
        final EditableItem editableItem;
        if( ( editableItem = findItem( id ) ) == null ) {
            return 0;
        }
        return editableItem.clampValue( editableItem.extra );
    }
    
    /**
     * The inherited handleKey is tried first. Unconsumed UP and DOWN keys move the selection. Any
     * other key reaches the selected item with keyState 0, which the adjusters read as a direction
     * key.
     */
    @Override
	protected final void keyNavigate( int keyCode, boolean repeat ) {
        if( handleKey( keyCode, repeat ) ) {
            return;
        }
        if( keyCode <= 0 ) {
            switch( getGameAction( keyCode ) ) {
                
                default: {
                    break;
                }
                
                case UP: {
                    moveSelection( -1, false );
                    return;
                }
                
                case DOWN: {
                    moveSelection( 1, false );
                    return;
                }
            }
        }
        dispatchKey( keyCode, 0 );
    }
    
    /**
     * Steps by n with wrap-around, at most itemCount times, stopping on the first item whose kind
     * is not 5; if none qualifies, the selection stays put. With caption, value, caption, value
     * and index 1, +1 skips index 2 to reach 3, and -1 skips 0 and wraps to 3. When b is true,
     * items are also skipped until one flagged 0x80 has been crossed: the check is on the item
     * left when moving forward and on the item reached when moving back.
     */
    private void moveSelection( final int n, final boolean b ) {
        if( itemCount <= 0 ) {
            return;
        }
        int n2 = selectedIndex;
        boolean b2 = b;
        int n3 = n2;
        for( int i = 0; i < itemCount; ++i ) {
            if( b2 && n > 0 ) {
                b2 &= ( ( items[n3].column & 0x80 ) == 0x0 );
            }
            if( ( n3 += n ) < 0 ) {
                n3 = itemCount - 1;
            }
            if( n3 >= itemCount ) {
                n3 = 0;
            }
            if( b2 && n < 0 ) {
                b2 &= ( ( items[n3].column & 0x80 ) == 0x0 );
            }
            if( !b2 && ( items[n3].column & 0x800F ) != 0x5 ) {
                n2 = n3;
                break;
            }
        }
        // Soft keys and editor focus depend on the newly selected item, so both are refreshed
        // before repainting.
        selectedIndex = n2;
        updateSoftKeys();
        updateFocus();
        needsRedraw = true;
        repaint();
    }
    
    /**
     * Items are placed left to right from contentLeft, and each item's mark advances x. The row
     * height is the tallest anchor seen in the row so far.
     */
    @Override
	protected final void paint( final Graphics graphics ) {
        paintBackground( graphics );
        itemFont = GuiResources.getUiItem( 15 );
        labelFont = GuiResources.getUiItem( 14 );
        int n2 = contentLeft;
        int n3 = contentTop;
        int n4 = 0;
        int n = 0;
        while( n < itemCount ) {
            // While fullRedraw is set, only the selected item is painted unless needsRedraw is
            // also set. Layout still runs for every item, using the mark and anchor left from its
            // last paint.
            if( !fullRedraw || n == selectedIndex || needsRedraw ) {
                switch( items[n].column & 0x800F ) {
                    
                    case 4: 	
                    case 3: {
                        paintItem( graphics, n2, n3, n );
                        break;
                    }
           
                    case 6:
                    case 1: {
                        paintToggle( graphics, n2, n3, n );
                        break;
                    }

                    case 5: {
                        paintLabel( graphics, n2, n3, n );
                        break;
                    }
                    
                    case 7: {
                        paintTime( graphics, n2, n3, n );
                        break;
                    }
         
                    case 8: {
                        paintNumber( graphics, n2, n3, n );
                        break;
                    }
                }
            }
            items[n].scrollPos = n2;
            items[n].lastPos = n3;
            if( n4 < items[n].anchor ) {
                n4 = items[n].anchor;
            }
            // items flagged 0x80 end the current row
            if( ( items[n].column & 0x80 ) != 0x0 ) {
                n2 = contentLeft;
                n3 += n4;
                n4 = 0;
            }
            else {
                n2 += items[n].mark;
            }
            ++n;
        }
        // Cleared after every pass, so the next paint draws all items.
        fullRedraw = false;
    }
    
    /**
     * Routes a key or command to the handler for the selected item's kind. Kinds 0 and 5, unknown
     * kinds and having no selection do nothing.
     */
    private void dispatchKey( int keyCode, int keyState ) {
        if( selectedIndex < 0 ) {
            return;
        }
        switch( items[selectedIndex].column & 0x800F ) {
        
                
            case 7: {
                adjustRange( items[selectedIndex], keyCode, keyState );
                return;
            }
        
            case 6:
            case 1: {
                adjustToggle( items[selectedIndex], keyCode, keyState );
                return;
            }
       
            case 3: {
                adjustText( items[selectedIndex], keyCode, keyState );
                return;
            }

            case 4: {
                cycleChoice( items[selectedIndex], keyState );
                return;
            }
            
            case 8: {
                adjustCounter( items[selectedIndex], keyCode, keyState );
                return;
            }
            

            case 0:
            default: {}
        }
    }
    
    public final void setChecked( final int n, final boolean b ) {
        final EditableItem editableItem;
        if( ( editableItem = findItem( n ) ) == null ) {
            return;
        }
        editableItem.extra = ( b ? 1 : 0 );
    }

    /**
     * Turns the item into a ranged numeric text field. Bits 0x3000 make commitText and updateFocus
     * treat it as numeric, and the clamped value is stored as label text. The step becomes the
     * digit count plus one.
     */
    public final void setRangeValue( final int n, final int n2, final int n3, final int n4, final int n5 ) {
        final EditableItem editableItem;
        if( ( editableItem = findItem( n ) ) == null ) {
            return;
        }
        editableItem.column |= 0x3000;
        editableItem.setRange( n3, n4, n5 );
        final int clampValue = editableItem.clampValue( n2 );
        editableItem.label = clampValue + "";
        // number of digits of the maximum value
        int n6 = 0;
        int i = 10;
        ++n6;
        // For n4 = 250 the test passes at 10 and 100, giving 3 digits and a step of 4. Any n4
        // below 10 gives 1 digit.
        while( n4 >= i ) {
            n6 = n6 + 1;
            i *= 10;
        }
        editableItem.setStep( n6 + 1, n6 + 1 );
    }
  
    /**
     * Clears bits 0x1000 and 0x2000 so the text is no longer range-checked. A null label becomes
     * the empty string.
     */
    public final void setText( final int n, String label, final int chars, final int n2 ) {
        final EditableItem editableItem;
        if( ( editableItem = findItem( n ) ) == null ) {
            return;
        }
        editableItem.column &= 0xFFFFCFFF;
        if( label == null ) {
            label = "";
        }
        editableItem.label = label;
        editableItem.setStep( chars, n2 );
    }
 
    /**
     * Time field in minutes: 0 to 1439 covers 00:00 to 23:59, and a step of 5 fits the five
     * characters of hh:mm.
     */
    public final void setNumber( final int n, final int extra, final int n2 ) {
        final EditableItem editableItem;
        if( ( editableItem = findItem( n ) ) == null ) {
            return;
        }
        editableItem.setRange( 0, 1439, n2 );
        editableItem.extra = editableItem.clampValue( extra );
        editableItem.setStep( 5, 5 );
    }
   
    /**
     * Like setNumber but with a range from the caller; the step is left as it was.
     */
    public final void setRangeNumber( final int n, final int n2, final int n3, final int n4, final int n5 ) {
        final EditableItem editableItem;
        if( ( editableItem = findItem( n ) ) == null ) {
            return;
        }
        editableItem.setRange( n3, n4, n5 );
        editableItem.extra = editableItem.clampValue( n2 );
    }
  
    /**
     * Selects the first non-caption item if none is selected, sets the soft keys and editor focus,
     * then registers the screen with AppController.
     */
    public final void cancelScrollTimer() {
        resetCursor();
        updateSoftKeys();
        updateFocus();
        AppController.register( this );
    }
    
    /**
     * Defaults are 21 on the left and 15 or 4 in the centre, chosen by wrapAround. Kind-specific
     * commands apply only when selectedIndex is above 0, so item 0 keeps the defaults. Text items
     * put 5 (backspace in adjustText) on the left when keyOffset is -99999 and no keyboard flag is
     * set. Choice items put 13 (advance in cycleChoice) on the left or right.
     */
    private void updateSoftKeys() {
          leftKey = 21;
          rightKey = 0;
        if( wrapAround ) {
            centerKey = 15;
        }
        else {
            centerKey = 4;
        }
        if( selectedIndex > 0 ) {
            switch( items[selectedIndex].column & 0x800F ) {

                case 3: {
                    if( PlatformInfo.keyOffset == -99999 && !PlatformInfo.hasKeyboard && !PlatformInfo.isSonyKbd) {
                          leftKey = 5;
                    }
                    break;
                }
                
                case 4: {
                    if( PlatformInfo.keyOffset == -99999) {
                          leftKey = 13;
                    }
                    else {
                          rightKey = 13;
                    }
                    break;
                }
                
                case 0:
                default: {
                    break;
                }
            }
        }
        // When the left key is taken, 21 moves to the right key so the listener command stays
        // reachable.
        if(  leftKey != 21 ) {
              rightKey = 21;
        }
    }
    
    /**
     * For a text item selected above index 0, loads its label into the inherited editor and sets
     * selectStart to 1 for numeric items and 0 otherwise. Any other selection clears the current
     * item.
     */
    private void updateFocus() {
        EditableItem currentItem = null;

        if( selectedIndex > 0 ) {
            switch( items[selectedIndex].column & 0x800F ) {
                case 3: {
                    currentItem = items[selectedIndex];
                    currentItem.setText( currentItem.label, false );
                    final int selectStart = ( ( currentItem.column & 0x1000 ) != 0x0 ) ? 1 : 0;
                    currentItem.selectStart = selectStart;
                }
            }
        }
        setCurrentItem( currentItem );
    }

}
