/*
 * Draws a horizontal progress bar whose fill tracks value out of maximum. The setters keep value
 * between zero and maximum. paint places a bar 0.9 of the given width according to alignment, then
 * draws a white body, a navy outline and a gradient fill.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar
{
    private double scale = 0.9;
    
    private int value;

    public int maximum;
    
    private int alignment = Graphics.LEFT;
    
    public ProgressBar()
    {
        // The constructor sets centre alignment, and setAlignment is private, so the shown code
        // never changes the alignment afterwards.
        setAlignment(Graphics.HCENTER);
    }

    public final void paint(Graphics g, int x1, int y1, int width, int height)
    {
        int x = x1;
        int y = y1;

        // The bar fills a fraction of the given width and is placed by alignment. For example,
        // width 200 gives barWidth 180, and HCENTER moves x right by 10.
        int barWidth = (int)(width * scale);

        int align;
        
        if ((align = alignment) == Graphics.HCENTER)
        {
            x += (width - barWidth) / 2;
        }
        else if (align == Graphics.RIGHT)
        {
            x += width - barWidth;
        }
        
        // The filled width is proportional to value. For example, value 30 of maximum 60 with
        // barWidth 180 gives 90.
        int filledWidth = (int)StringUtils.round(barWidth * ((double)value / maximum));
 
        g.setColor(0xffffff);
        g.fillRect(x, y, barWidth - 1, height);
        g.setColor(0x000080);
        // drawRect covers one pixel more than its size in each direction, so these sizes make the
        // outline span exactly barWidth by height.
        g.drawRect(x, y, barWidth - 1, height - 1);

        StringUtils.drawGradient(g, x, y, filledWidth, height, true,
           0x000080, 0x0080ff, 0.5);
    }

    private void setAlignment(int align)
    {
        if ((align == Graphics.LEFT) 
           || (align == Graphics.HCENTER) 
           || (align == Graphics.RIGHT))
        {
            alignment = align;
        }
        else
        {
            throw new IllegalArgumentException
              ("setHorizontalAlignment only takes Graphics." +
                "LEFT, HCENTER, or RIGHT");
        }
    }
    
    public final void setMaximum(int max)
    {
        if (max < 0)
        {
            maximum = 0;
        }
        else
        {
            maximum = max;
        }
        // Lowering the maximum pulls value down with it: with value 50, setMaximum(30) leaves
        // value at 30.
        if (maximum < value) value = maximum;
    }

    public final void setValue(int val)
    {
        if (val < 0)
        {
            value = 0;
        }
        else if (val > maximum)
        {
            value = maximum;
        }
        else
        {
            value = val;
        }
    }
    
    public final void increment(int val)
    {
        // setValue clamps the sum, so an increment past maximum stops at maximum and a negative
        // step stops at 0.
        value += val;
        setValue(value);
    }
}
