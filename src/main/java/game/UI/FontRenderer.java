/*
 * Wraps a MIDP system Font so it can serve as a BitmapText. The constructor maps a size code from
 * 10 to 15 to a proportional system font, with separate tables for models 180 and 205, then fills
 * the inherited padding, spacing and line-height fields from that font's metrics. The draw and
 * measure methods pass through to Font and Graphics, converting a vertical-centre anchor first.
 * The static glyphIndex check, also reached through isWideChar, compares a character against how
 * '\0' renders in a shared reference font that is built on first use.
 */
package game.UI;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameUtils;
import game.PlatformInfo;

public final class FontRenderer extends BitmapText {
    /**
     * Chosen by the constructor; the no-argument constructor leaves it null.
     */
    protected Font font;
	
    /**
     * Pixel data of '\0' drawn by renderGlyph in refFont, which glyphIndex compares against other
     * characters' renderings.
     */
    private static int[] refWidths;
    private static int nullCharWidth;
    /**
     * Created lazily with refWidths and nullCharWidth; all three are static, so every instance
     * shares them.
     */
    private static Font refFont;
    
    /**
     * Read only by glyphIndex: when false, a character as wide as '\0' yields false without being
     * rendered.
     */
    public static boolean fallbackEnabled;
    
    /**
     * fontSize is stored as formatVersion and should be 10 to 15, the only codes the init methods
     * assign a font for; the metric reads below use that font.
     */
    public FontRenderer( int fontSize ) {
        this.formatVersion = fontSize;
        switch( PlatformInfo.modelCode ) {
                
            case 180:
                initFontForModel180();
                break;
                
            case 205:
                initFontForModel205();
                break;
                
            default:
                initDefaultFont();
        }
        
        // Space from the baseline to the bottom of the line, as getHeight minus
        // getBaselinePosition.
        topPad = font.getHeight() - font.getBaselinePosition();
        bottomPad = 0;
        glyphSpacing = 0;
        charSpacing = 0;
        lineHeight = font.getHeight();

        // Sizes 14 and 15 on models 126, 124 and 183 get one extra pixel of line height, so a
        // 14-pixel font gives 15.
        if( ( formatVersion == 14 || formatVersion == 15 ) 
            && ( PlatformInfo.modelCode == 126 || PlatformInfo.modelCode == 124 || PlatformInfo.modelCode == 183 ) ) {
            ++lineHeight;
        }
    }
    
    public FontRenderer() {
    }
    
    /**
     * Returns true at once when the character's width differs from the width of '\0'. With equal
     * widths, it returns true only if fallbackEnabled is set and the character renders to exactly
     * the same pixels as '\0'. A failed render (null) gives false.
     */
    public static boolean glyphIndex( char nullChar ) {
        if( refFont == null ) {
            refFont = plainSmallFont();
            nullCharWidth = refFont.charWidth('\0');
            refWidths = GameUtils.getPixels( renderGlyph( refFont, '\0', 0 ) );
        }
        if (nullCharWidth != refFont.charWidth(nullChar)) {
            return true;
        } else {
            int[] renderedWidths;
            return fallbackEnabled && (renderedWidths = GameUtils.getPixels(renderGlyph(refFont, nullChar, 0))) != null && GameUtils.arraysEqual(renderedWidths, refWidths);
        }
    }
    
    /**
     * Draws c in the colour inverted from background n onto a mutable image one pixel taller than
     * the font, anchored TOP|LEFT (20). Any Throwable, such as Image.createImage rejecting a zero
     * width, yields null.
     */
    private static Image renderGlyph( final Font font, final char c, final int n ) {
        try {
            final int charWidth = font.charWidth( c );
            final int height = font.getHeight();
            final Image mutable = Image.createImage( charWidth, height + 1 );
            final Graphics graphics = mutable.getGraphics();
            graphics.setColor( n );
            graphics.fillRect( 0, 0, charWidth, height + 1 );
            graphics.setColor( ~n & 0xFFFFFF );
            graphics.setFont( font );
            graphics.drawChar( c, 0, 0, 20 );
            return mutable;
        }
        catch( Throwable t ) {
            return null;
        }
    }
    
    public final void drawChar( Graphics gfx, char ch, int x, int y, int anchor ) {
        // vertical centring is done with a top anchor moved up by half the line height
        if( ( ( anchor &= 0xFEFFFFFF ) & 0x2 ) != 0x0 ) {
            // Bit 2 is Graphics.VCENTER, and adding 14 turns it into TOP (16): VCENTER|HCENTER = 3
            // becomes 17 = TOP|HCENTER, which text drawing accepts.
            anchor = anchor + 12 + 2;
            y -= lineHeight / 2;
        }
        gfx.setFont( font );
        gfx.drawChar( ch, x, y, anchor );
    }

    public final void drawChars( Graphics gfx, char[] chars, int offset, int len, int x, int y, int anchor ) {
        if( ( ( anchor &= 0xFEFFFFFF ) & 0x2 ) != 0x0 ) {
            anchor = anchor + 12 + 2;
            y -= lineHeight / 2;
        }
        gfx.setFont( font );
        gfx.drawChars( chars, offset, len, x, y, anchor );
    }

    public final void drawString( Graphics gfx, String s, int x, int y, int anchor ) {
        if( ( ( anchor &= 0xFEFFFFFF ) & 0x2 ) != 0x0 ) {
            anchor = anchor + 12 + 2;
            y -= lineHeight / 2;
        }
        gfx.setFont( font );
        gfx.drawString( s, x, y, anchor );
    }

    /**
     * Font.getFont(face, style, size): 64 is FACE_PROPORTIONAL, style 1 is BOLD and size 16 is
     * SIZE_LARGE.
     */
    private static Font boldLargeFont() {
        return Font.getFont( 64, 1, 16 );
    }

    private static Font plainLargeFont() {
        return Font.getFont( 64, 0, 16 );
    }

    private static Font boldSmallFont() {
        return Font.getFont( 64, 1, 0 );
    }

    /**
     * Size 0 is Font.SIZE_MEDIUM. This is also the reference font for glyphIndex.
     */
    private static Font plainSmallFont() {
        return Font.getFont( 64, 0, 0 );
    }

    private static Font boldMediumFont() {
        return Font.getFont( 64, 1, 8 );
    }

    private static Font plainMediumFont() {
        return Font.getFont( 64, 0, 8 );
    }



    /**
     * begin and end go straight to Font.substringWidth as its offset and length arguments.
     */
    public final int measureFrom( final String s, final int begin, final int end ) {
        return font.substringWidth( s, begin, end );
    }
    
    public final int measureString( final String s ) {
        return font.stringWidth( s );
    }

    public final int measureChars( final char[] chars, int offset, int len ) {
        return font.charsWidth( chars, offset, len );
    }

    public final int charAdvance( final char glyph ) {
        return font.charWidth( glyph );
    }
    
    /**
     * Codes 10 to 15 map to bold and plain pairs at sizes 16, 0 and 8. Other codes leave font
     * unset.
     */
    private void initDefaultFont() {
        switch( formatVersion ) {
            
                default: {
                    return;
                }
                
                case 15: {
                    font = plainMediumFont();
                    return;
                }
                case 14: {
                    font = boldMediumFont();
                    return;
                }
                
                case 13: {
                    font = plainSmallFont();
                    return;
                }
                
                case 12: {
                    font = boldSmallFont();
                    return;
                }
                
                case 11: {
                    font = plainLargeFont();
                    return;
                }
                case 10: {
                    font = boldLargeFont();
                    return;
                }
        }
    }
   
    /**
     * For model 180, codes 15 and 14 use size 0 and codes 13 and 12 use size 16. Codes 11 and 10
     * both use the plain size-16 font.
     */
    private void initFontForModel180() {
        switch( formatVersion ) {
                
                default: {
                    return;
                }
                
                case 15: {
                    font = plainSmallFont();
                    return;
                }
                case 14: {
                    font = boldSmallFont();
                    return;
                }
                
                case 13: {
                    font = plainLargeFont();
                    return;
                }
                case 12: {
                	font = boldLargeFont();
                    return;
                }
           
                case 11: {
                    font = plainLargeFont();
                    return;
                }
                case 10: {
                    font = plainLargeFont();
                    return;
                }
        }
    }
    
    /**
     * Every code from 10 to 15 ends on the same plain size-8 font. Codes 15 and 11 fall through
     * into the next case, which assigns it again.
     */
    private void initFontForModel205() {
        switch( formatVersion ) {
                
                default: {
                    return;
                }

                case 15: {
                    font = plainMediumFont();
                }
                case 14: {
                    font = plainMediumFont();
                    return;
                }
                
                case 13: {
                    font = plainMediumFont();
                    return;
                }
                
                case 12: {
                    font = plainMediumFont();
                    return;
                }
                
                case 11: {
                    font = plainMediumFont();
                }
                case 10: {
                    font = plainMediumFont();
                    return;
                }
        }
    }
    
	public static boolean isWideChar( char c ) {
		if (glyphIndex(c)) {
				return true;
			}
		return false;
	}


}
