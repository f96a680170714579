package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StringUtils {
    private StringUtils() {
    }

    // E.g. 24/11/2005 20:42 for November 24, 2005 8:42pm
    public static String getTimestamp() {
        // Only the month is zero-padded. 5 March 2005 09:07 gives "5/03/2005 9:7".
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));

        StringBuffer buf = new StringBuffer();
        buf.append(calendar.get(Calendar.DATE));
        buf.append('/');
        // get() returns 0-11 starting at Jan., but we want 01-12:
        buf.append(monthNumbers[calendar.get(Calendar.MONTH)]);
        buf.append('/');
        buf.append(calendar.get(Calendar.YEAR));
        buf.append(' ');
        buf.append(calendar.get(Calendar.HOUR_OF_DAY));
        buf.append(':');
        buf.append(calendar.get(Calendar.MINUTE));

        return buf.toString();
    }

    // Replaces a placeholder with a string.
    // String text - The initial text with one or more placeholders
    // String aBit - The string to put in place of the placeholder
    //
    // A placeholder looks like this: %%
    public static String replacePlaceholder(String text, String aBit) {
        // Only the first %% is replaced. Any later ones stay in the text.
        final int INDEX = text.indexOf("%%");
        StringBuffer buf = new StringBuffer();
        buf.append((INDEX > 0) ? text.substring(0, INDEX) : "");
        buf.append(aBit);
        buf.append(text.substring(INDEX + 2));
        return buf.toString();
    }

    /**
     * Each number fills the next %% in turn. "%% of %%" with {3, 10} gives "3 of 10".
     */
    public static String replacePlaceholders(String text, int[] aList) {
        for (int i = 0, size = aList.length; i < size; i++) {
            text = replacePlaceholderLong(text, aList[i]);
        }
        return text;
    }

    // Replaces the first %% placeholder with a number.
    public static String replacePlaceholderLong(String text, long n) {
        final int INDEX = text.indexOf("%%");
        StringBuffer buf = new StringBuffer();
        buf.append((INDEX > 0) ? text.substring(0, INDEX) : "");
        buf.append(String.valueOf(n));
        buf.append(text.substring(INDEX + 2));
        return buf.toString();
    }


    // Cuts the string and appends "..." so that it fits the clip width.
    public static String ellipsize(Graphics g, String original) {

        Font f = g.getFont();
        // Precondition: the clip width must already be set to the space available.
        if (f.stringWidth(original) <= g.getClipWidth()) {
            // not too long
            return original;
        }

        int dotWidth = f.stringWidth("...");
        // Reserves room for the dots first. For example, clip 50 with dots 9 leaves 41 pixels for
        // characters, and an empty string is returned if even the dots don't fit.
        int width = g.getClipWidth() - dotWidth;
        if (width < 0) {
            return "";
        }

        int i = 0;
        while (i < original.length()) {
            char c = original.charAt(i);
            width -= f.charWidth(c);
            if (width < 0) {
                break;
            }
            ++i;
        }
        return original.substring(0, i) + "...";
    }

    private static String fromModifiedUtf8(byte[] bytes) {
        // readUTF expects a 2-byte big-endian length prefix, so one is added. 300 bytes gives
        // 0x01, 0x2C. Lengths above 65535 keep only their low 16 bits.
        byte[] newbytes = new byte[bytes.length + 2];
        System.arraycopy(bytes, 0, newbytes, 2, bytes.length);
        newbytes[0] = (byte) ((bytes.length >> 8) & 0xFF);
        newbytes[1] = (byte) ((bytes.length >> 0) & 0xFF);
        ByteArrayInputStream bais = new ByteArrayInputStream(newbytes);
        DataInputStream dis = new DataInputStream(bais);
        String str = "";
        try {
            // If decoding fails, the result is an empty string.
            str = dis.readUTF();
        } catch (IOException e) {
        }
        try {
            dis.close();
        } catch (IOException e) {
        }
        try {
            bais.close();
        } catch (IOException e) {
        }
        return str;
    }

    // Decodes %XX hex escapes; consecutive escaped bytes are read as UTF-8.
    // E.g. "%2B" becomes "+"
    public static String decodePercent(String string) {

        StringBuffer str = new StringBuffer();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < string.length(); i++) {
                char c = string.charAt(i);
                // A '%' needs two characters after it. Otherwise it is copied literally. Hex that
                // can't be parsed, as in "%zz", yields '+'.
                if ((c == '%') && (i < (string.length() - 2))) {
                    String hex = string.substring(i + 1, i + 3);
                    i += 2;
                    int value = '+';
                    try {
                        value = Integer.parseInt(hex, 16);
                    } catch (NumberFormatException e) {
                    }
                    dos.writeByte(value);
                } else {
                    // Pending escaped bytes are decoded as one run before a literal character, so
                    // a multi-byte sequence is decoded together.
                    if (baos.size() > 0) {
                        str.append(fromModifiedUtf8(baos.toByteArray()));
                        baos.reset();
                    }
                    str.append(c);
                }
            }
            if (baos.size() > 0) {
                str.append(fromModifiedUtf8(baos.toByteArray()));
                baos.reset();
            }
        } catch (Exception e) {
            // Any exception makes the whole result null, so callers must handle null.
            return null;
        } finally {
            try {
                dos.close();
            } catch (IOException e) {
            }
            try {
                baos.close();
            } catch (IOException e) {
            }
        }
        return str.toString();
    }


    // Rounds half up to the nearest whole number. 2.5 gives 3, -2.5 gives -2.
    public static long round(double d) {
        return (long) Math.floor(d + 0.5);
    }

    // Fills the rectangle with lines whose color goes from fromColor to toColor at the fraction mid
    // of its height (vertical) or width, and back to fromColor at the far edge.
    public static void drawGradient(Graphics g, int x, int y, int width, int height,
                                    boolean vertical, int fromColor, int toColor, double mid) {
        int steps = vertical ? height : width;
        if (width <= 0 || height <= 0) {
            return;
        }
        for (int i = 0; i < steps; i++) {
            double t = (steps == 1) ? 0 : (double) i / (steps - 1);
            // Share of toColor: rises from 0 to 1 up to mid, then falls back to 0.
            double k = (t <= mid) ? ((mid > 0) ? t / mid : 1) : ((mid < 1) ? (1 - t) / (1 - mid) : 1);
            int r = (int) round(((fromColor >> 16) & 0xFF) * (1 - k) + ((toColor >> 16) & 0xFF) * k);
            int gr = (int) round(((fromColor >> 8) & 0xFF) * (1 - k) + ((toColor >> 8) & 0xFF) * k);
            int b = (int) round((fromColor & 0xFF) * (1 - k) + (toColor & 0xFF) * k);
            g.setColor(r, gr, b);
            if (vertical) {
                g.drawLine(x, y + i, x + width - 1, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + height - 1);
            }
        }
    }

    // Draws a round clock face in the width x height box with one hand; frame 0 to 11 moves the
    // hand clockwise from 12 o'clock in 30 degree steps.
    public static void drawClock(Graphics g, int x, int y, int width, int height,
                                 int faceColor, int handColor, int frame) {
        g.setColor(faceColor);
        g.fillArc(x, y, width, height, 0, 360);
        g.setColor(handColor);
        g.drawArc(x, y, width - 1, height - 1, 0, 360);
        int cx = x + width / 2;
        int cy = y + height / 2;
        double angle = (frame % 12) * Math.PI / 6;
        g.drawLine(cx, cy, cx + (int) round(Math.sin(angle) * (width / 2 - 3)),
                   cy - (int) round(Math.cos(angle) * (height / 2 - 3)));
    }

    // Two-digit month numbers, indexed by Calendar.MONTH.
    private static final String[] monthNumbers = {
            "01", "02", "03", "04", "05", "06",
            "07", "08", "09", "10", "11", "12"
    };

}
