/*
 * Loads a bitmap font from a resource into a width per character, each glyph's x in one strip
 * image, and the strip itself, then draws text one glyph at a time through a clip window. Every
 * width lookup and every draw goes through glyph, so a character the font lacks always uses the
 * slot of '?'. wrapText splits text into lines with those same widths, and drawChars later places
 * each line by its anchor. The static charOffsets is shared state that every drawChars call reads.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's bitmap font. The resource holds the first character code, the number of characters,
 * the line height, one width byte per character, then the glyph strip (an int length and PNG
 * bytes) with the glyphs side by side in character order.
 */
public class Font {
    /**
     * When set, character i is drawn charOffsets[i] pixels to the side; the sliding text of state
     * 88 sets it for each line.
     */
    public static int[] charOffsets;

    /**
     * Pixel height of every glyph; drawChars uses it as the clip height and for BOTTOM and VCENTER
     * anchoring.
     */
    public int lineHeight;
    private int firstChar;
    private int charCount;
    private int[] widths;
    /**
     * Left edge of each glyph in the strip, which is the running sum of the widths before it.
     */
    private int[] stripX;
    private Image strip;

    public Font(String path) {
        try {
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            firstChar = in.readUnsignedByte();
            charCount = in.readUnsignedByte();
            lineHeight = in.readUnsignedByte();
            widths = new int[charCount];
            stripX = new int[charCount];
            int x = 0;
            for (int i = 0; i < charCount; i++) {
                widths[i] = in.readUnsignedByte();
                // With widths 3, 5 and 4, the glyphs start at 0, 3 and 8 in the strip.
                stripX[i] = x;
                x += widths[i];
            }
            // The PNG follows the width table: an int byte count, then exactly that many bytes for
            // Image.createImage.
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            in.close();
            strip = Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------

    private int glyph(char c) {
        // Characters the font does not hold are drawn as '?'.
        int i = c - firstChar;
        // With firstChar 32, 'A' (65) gives index 33; anything below 32, or at or past 32 +
        // charCount, gets the index of '?'.
        if (i < 0 || i >= charCount) {
            i = '?' - firstChar;
        }
        return i;
    }

    private int charWidth(char c) {
        return widths[glyph(c)];
    }

    public int stringWidth(String s) {
        int w = 0;
        // Sums from the last character down, which gives the same total; an empty string measures
        // 0 and unknown characters count as '?'.
        for (int i = s.length(); --i >= 0; ) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    //--------------------------------------------------------------------------------

    /**
     * Splits at '\n' and wraps at spaces so no line is wider than width; a word wider than width
     * is broken where it reaches the edge. Lines that start with a backslash are WrappedText
     * commands and stay whole.
     */
    public String[] wrapText(String text, int width) {
        java.util.Vector out = new java.util.Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String para = end < 0 ? text.substring(start) : text.substring(start, end);
            // Only a backslash as the very first character marks a command. Such a line is never
            // measured, so it may be wider than width.
            if (para.length() > 0 && para.charAt(0) == '\\') {
                out.addElement(para);
            } else {
                wrapParagraph(para, width, out);
            }
            if (end < 0) {
                break;
            }
            // Steps past the '\n' itself; a text that ends in '\n' leaves a last empty paragraph,
            // which becomes one blank line.
            start = end + 1;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    private void wrapParagraph(String para, int width, java.util.Vector out) {
        int len = para.length();
        int lineStart = 0;
        // An empty paragraph still takes one (blank) line.
        do {
            int lineWidth = 0;
            int lastSpace = -1;
            int i = lineStart;
            // Spaces may run past the edge, since they are dropped at a break.
            while (i < len) {
                char c = para.charAt(i);
                int w = charWidth(c);
                // A space never stops the scan but records where the line may end; a non-space
                // that would pass width stops the scan at i without being counted.
                if (c == ' ') {
                    lastSpace = i;
                } else if (lineWidth + w > width) {
                    break;
                }
                lineWidth += w;
                i++;
            }
            int next = i;
            // If the scan reached the end, the rest of the paragraph is one line and next equals
            // len, which ends the loop.
            if (i < len) {
                // Example with every glyph 5 wide and width 12: in "ab cd" the width is 15 after
                // the space, and 'c' would make 20, so i=3. lastSpace 2 moves the end back to 2,
                // the line is "ab", and the next line starts at 3. A space at lineStart is not a
                // break point.
                if (lastSpace > lineStart) {
                    i = lastSpace;
                } else if (i == lineStart) {
                    // Not even one character fits: take it anyway, so the loop always advances.
                    i++;
                }
                // With no usable space the line ends where the scan stopped, so "abcdef" at width
                // 12 becomes "ab", "cd" and "ef".
                next = i;
                // Skips the run of spaces at the break, so the next line never starts with one.
                while (next < len && para.charAt(next) == ' ') {
                    next++;
                }
            }
            String line = para.substring(lineStart, i);
            // Trailing spaces are dropped because they were allowed to run past width.
            while (line.endsWith(" ")) {
                line = line.substring(0, line.length() - 1);
            }
            out.addElement(line);
            lineStart = next;
        } while (lineStart < len);
    }

    //--------------------------------------------------------------------------------

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawChars(g, s.toCharArray(), x, y, anchor);
    }

    /**
     * Anchors follow MIDP's Graphics: HCENTER 1, RIGHT 8, BOTTOM 32, VCENTER 2; anything else is
     * top-left. The caller's clip is restored afterwards.
     */
    public void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
        int total = 0;
        for (int i = chars.length; --i >= 0; ) {
            total += charWidth(chars[i]);
        }
        // HCENTER wins over RIGHT. With total 12 and x 100, HCENTER starts the text at 94 and
        // RIGHT starts it at 88.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= total >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        }
        // BOTTOM wins over VCENTER; with lineHeight 11, VCENTER raises y by 11 >> 1 = 5.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Read once per call, so all characters of this string use the same array even if
        // charOffsets is replaced meanwhile. Characters past its end get no offset.
        int[] offsets = charOffsets;
        for (int i = 0; i < chars.length; i++) {
            int gi = glyph(chars[i]);
            int w = widths[gi];
            int cx = x;
            // The offset moves only where the glyph is drawn. x still advances by the true width,
            // so offsets do not add up along the string.
            if (offsets != null && i < offsets.length) {
                cx += offsets[i];
            }
            // clipRect only narrows the current clip, so the caller's clip goes back first.
            // Without this, each glyph would also be cut by the cell of the glyph before it.
            g.setClip(clipX, clipY, clipW, clipH);
            g.clipRect(cx, y, w, lineHeight);
            // The whole strip is drawn shifted left by this glyph's strip x, so the glyph lands at
            // cx and the clip hides its neighbours.
            g.drawImage(strip, cx - stripX[gi], y, Graphics.TOP | Graphics.LEFT);
            x += w;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
