/*
 * Lays out and draws a run of text from one strip image that holds every glyph. The constructor
 * turns a list of glyph indices into strip offsets and widths for each position, marks line breaks
 * and records the pixel width of each line. paint walks those arrays and drops down a line at each
 * break. It draws each glyph by clipping to that glyph's cell. The public width is the widest
 * line.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphRow
{
    private final Image image;
    private final short xOffsets[];
    /**
     * Per position, 0 means skip, -2 marks a line break and a positive value is the glyph's pixel
     * width.
     */
    private final byte widths[];
    private final int height;
    private int gap;

    public int width;
    private int count;
    /**
     * Holds the pixel width of each line, which paint uses to place centred or right-aligned
     * lines. It starts with room for 20 lines and grows by 10 at a time.
     */
    private short[] lineWidths;
    private int alignment;

    public GlyphRow(final Image image, final int[] glyphs, 
        final short xOffsets[], final byte[] widths, 
            int height, int spaceIndex, int gap)
    { 
        this.image = image;
        
        this.lineWidths = new short[20];
        
        this.gap = gap;
        
        this.xOffsets = new short[glyphs.length];
        this.widths = new byte[glyphs.length];

        int currentWidth = 0;
        int widestLine = 0;
        int line = 0;

        for (int i = 0; i < glyphs.length; i++)
        {
            int glyph;

            // A -1 entry leaves width 0, so paint neither draws nor advances for it, while a -2
            // entry ends the current line.
            if ((glyph = glyphs[i]) != -1)
            {
                if (glyph == -2)
                {
                    if (currentWidth > widestLine) 
                        widestLine = currentWidth;
                    
                    this.lineWidths[line] = (short)currentWidth;
                    currentWidth = 0;
                     
                    this.widths[i] = -2; 
                    line++;
                    
                    // line is the next slot to write, so the array grows before that slot can
                    // overflow. For example, the 20th break sets line to 20 and the length becomes
                    // 30.
                    if (line >= this.lineWidths.length)
                    	this.lineWidths = grow(this.lineWidths, (byte)10);
                }
                else
                {
                    this.xOffsets[i] = xOffsets[glyph];
                    this.widths[i] = widths[glyph];
                    currentWidth += this.widths[i];
                }
            }
        }

        this.lineWidths[line] = (short)currentWidth;
        
        if (currentWidth > widestLine) 
            widestLine = currentWidth;

        this.count = line + 1;

        this.width = widestLine;
        this.height = height;
    }

    public final void paint(int x1, int y1, Graphics g)
    {
    	int clipX = g.getClipX();
    	int clipY = g.getClipY();
    	int clipWidth = g.getClipWidth();
    	int clipHeight = g.getClipHeight();
    
    	int clipRightX = clipX + clipWidth;

        int x = x1;
        int y = y1;
        
        final int startX = x1;
        final boolean alignRight = alignment == Graphics.RIGHT;
        final boolean alignCenter = alignment == Graphics.HCENTER;
        
        if (alignCenter)
        {
            // Centring puts the middle of the line at x1, so a 60-pixel line with x1 of 100 starts
            // at 70.
            x = startX - (lineWidths[0] / 2);
        }
        else if (alignRight)
        {
            x = startX - lineWidths[0];
        }

        int line = 0;

        for (int i = 0, len = xOffsets.length; i < len; i++)
        {        
            int width;

            if ((width = widths[i]) != 0)
            {
            	if (width < 0)
            	{
            		line++;
            		
            	    if (alignCenter)
                    {
                        x = startX - (lineWidths[line] / 2);
                    }
                    else if (alignRight)
                    {
                        x = startX - lineWidths[line];
                    }
            	    else
            	    {
            	        x = startX;
            	    }
            		
                    y += this.height + this.gap;
            	}
            	else if (x < clipRightX)
            	{
                    // Only the glyph's cell stays drawable, and the strip is placed so that its
                    // xOffset column lands at x. For example, offset 30 at x 100 draws the strip
                    // from 70. The saved clip is restored after each glyph.
                    g.clipRect(x, y, width, this.height);

                    final int sx = x - xOffsets[i];

                    g.drawImage(this.image, sx, y, Graphics.TOP | Graphics.LEFT);

                    x += width;
              
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
            	}
            }
        }
    }
    
    /**
     * Increases the arraySize of a short array as needed
     * 
     * @param array The short array
     * @param more The amount of items to be added
     *
     * @return short[]
     */
    private static short[] grow(short[] array, byte more)
    {
        short[] newArray = new short[array.length + more];

        System.arraycopy(array, 0, newArray, 0, array.length);

        return newArray;   
    }
}
