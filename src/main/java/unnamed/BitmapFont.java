/*
 * Loads a bitmap font from a resource and turns strings into glyph index arrays wrapped in a
 * GlyphRow. get() keeps one instance per path in a static table. The constructor only records the
 * path, and createText calls load() whenever no glyph image is held yet. The resource starts with
 * a case flag and the character set as a UTF string. One width byte per character follows, and
 * then the image data. Each glyph's offset is the running sum of the widths before it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    /**
     * Cleared only after a full load succeeds, so a failed load keeps the path and the next
     * createText call tries again.
     */
    private String fontPath;

    private String charset;
    private boolean caseSensitive;
    private Image glyphImage;
    private int glyphHeight;
    private int spaceIndex;
    private byte[] glyphWidths;
    private short[] glyphOffsets;
    /**
     * Keyed by resource path; get() adds entries and nothing in this class removes them.
     */
    private static Hashtable cache = new Hashtable();

    private BitmapFont(String path)
    {
        this.fontPath = path;
    }

    /**
     * On a missing resource or an IOException, glyphImage stays null and createText returns null;
     * the stream is closed in every case.
     */
    private void load()
    {
        InputStream inputStream = null;
        try
        {
            inputStream = this.getClass().getResourceAsStream(this.fontPath);

            if (inputStream == null)
                return;

            DataInputStream input = new DataInputStream(inputStream);
            this.caseSensitive = input.readBoolean();
            String chars = input.readUTF();
            this.charset = chars;
            // Holds -1 when the character set has no space.
            this.spaceIndex = chars.indexOf(' ');
            int length = chars.length();
            this.glyphWidths = new byte[length];
            this.glyphOffsets = new short[length];
            // Example: widths 5, 3 and 7 give offsets 0, 5 and 8.
            short offset = 0;

            for (int glyphIndex = 0; glyphIndex < length; glyphIndex++)
            {
                byte width = input.readByte();

                this.glyphWidths[glyphIndex] = width;
                this.glyphOffsets[glyphIndex] = offset;
                offset += width;
            }

            // The image is read from the raw stream right after the last width byte, since
            // DataInputStream adds no buffer of its own.
            this.glyphImage = Image.createImage(inputStream);
            this.glyphHeight = this.glyphImage.getHeight();
            this.fontPath = null;
        }
        catch (IOException ignored)
        {
        }
        finally
        {
            try
            {
                if (inputStream != null)
                    inputStream.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    public final GlyphRow createText(String text)
    {
        if (this.glyphImage == null)
        {
            this.load();
            if (this.glyphImage == null)
                return null;
        }
        // Lower-casing happens before lookup, so a case-insensitive font needs its letters stored
        // in lower case in the character set.
        if (!this.caseSensitive)
            text = text.toLowerCase();

        int length = text.length();
        int[] glyphIndexes = new int[length];

        // Newline maps to -2 and a character missing from the set maps to -1 through indexOf; with
        // set "ab " the text "a\nz" gives [0, -2, -1].
        for (int index = length - 1; index >= 0; index--)
        {
            char c = text.charAt(index);

            if (c == '\n')
                glyphIndexes[index] = -2;
            else
                glyphIndexes[index] = this.charset.indexOf(c);
        }

        return new GlyphRow(this.glyphImage,
                glyphIndexes,
                this.glyphOffsets,
                this.glyphWidths,
                this.glyphHeight,
                this.spaceIndex,
                1);
    }

    public static BitmapFont get(String path)
    {
        BitmapFont font = (BitmapFont) cache.get(path);
        if (font == null)
        {
            font = new BitmapFont(path);
            cache.put(path, font);
        }
        return font;
    }
}
