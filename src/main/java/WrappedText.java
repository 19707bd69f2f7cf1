/*
 * Wraps a string into lines with the given Font, splits them into pages that fit a fixed height,
 * and draws one page at a time. A line starting with a backslash is a command: \l, \c and \r set
 * alignment, \p forces a page break, and \i, \t and \j followed by a three-digit index draw one
 * picture, a row of three or a framed 2×2 block. Indices below 64 select from images; 64 and above
 * select 24×24 cells of GameCanvas.objectSheet. layout computes page breaks and the tallest page
 * from per-line heights, scrollBy picks the page and draw renders it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WrappedText {
    public Font font;
    public int width;
    public int height;
    public boolean dirty;
    public String[] lines;
    public Image[] images;
    public int align;
    /**
     * Current page, kept within 0..pageCount by scrollBy.
     */
    public int scroll;
    /**
     * First line index of each page after the first, followed by the line count as an end marker;
     * pageCount counts the real breaks, so pages run from 0 to pageCount.
     */
    public int[] pageBreaks;
    public int pageCount;
    /**
     * Height of the tallest page found by layout.
     */
    public int totalHeight;

    public WrappedText(String text, Image[] images, int width, int height, Font font) {
        this.images = images;
        this.width = width;
        this.height = height;
        this.font = font;
        this.lines = font.wrapText(text, width);
        layout();
    }

    /**
     * Sets the box to the tallest page; pages are not recomputed, so they stay split for the old
     * height.
     */
    public int fitHeight() {
        this.height = this.totalHeight;
        return this.height;
    }

    /**
     * Walks the lines from the start so alignment commands on earlier pages still take effect,
     * counting page breaks in scrollIndex and drawing only lines on page scroll.
     */
    public void draw(Graphics g, int x, int y) {
        int startY = y;
        dirty = true;
        // Text before the first alignment command is left-aligned on every draw, not in the
        // alignment the previous draw ended with.
        this.align = 0;
        int lineIndex = 0;
        int scrollIndex = 0;
        while (true) {
            int imageIndex;
            int imageX;
            char code;
            // At a break scrollIndex advances, and passing the current page ends the walk; the end
            // marker stops it the same way, so lineIndex never reaches lines.length.
            if(lineIndex != this.pageBreaks[scrollIndex] || (++scrollIndex <= this.scroll)) {
                String line = this.lines[lineIndex];
                code = 0;
                // A command line needs a character after the backslash; a lone backslash makes
                // charAt(1) throw.
                if(line.length() > 0 && line.charAt(0) == '\\') {
                    code = line.charAt(1);
                }
                if(code == 'l') {
                    this.align = 0;
                } else if(code == 'i') {
                    if(scrollIndex == this.scroll) {
                        // The three characters after the code form the index, and non-digits throw
                        // NumberFormatException; e.g. \i070 draws sheet cell 70 − 64 = 6.
                        imageIndex = Integer.parseInt(line.substring(2, 5));
                        // Centres a 24-pixel picture: with width 120 it starts 48 pixels in.
                        imageX = x + (this.width - 24 >> 1);
                        if(imageIndex < 64) {
                            g.drawImage(this.images[imageIndex], imageX, y, 20);
                        } else {
                            imageIndex -= 64;
                            // A sheet cell is cut out by clipping to 24×24 and shifting the sheet
                            // up by 24 per cell, after which the clip goes back to the text box.
                            g.setClip(imageX, y, 24, 24);
                            g.drawImage(GameCanvas.objectSheet, imageX, y - imageIndex * 24, 20);
                            g.setClip(x, startY, this.width, this.height);
                        }
                        y += 25;
                    }
                } else if(code == 't') {
                    if(scrollIndex == this.scroll) {
                        imageIndex = Integer.parseInt(line.substring(2, 5));
                        // Three pictures 36 pixels apart span 96 pixels, centred like a single
                        // one, with consecutive indices.
                        imageX = x + (this.width - 96 >> 1);
                        if(imageIndex < 64) {
                            int idx = 3;
                            while(--idx >= 0) {
                                g.drawImage(this.images[imageIndex + idx], imageX + 36 * idx, y, 20);
                            }
                        } else {
                            imageIndex -= 64;
                            int idx = 3;
                            while(--idx >= 0) {
                                g.setClip(imageX + 36 * idx, y, 24, 24);
                                g.drawImage(GameCanvas.objectSheet, imageX + 36 * idx, y - (imageIndex + idx) * 24, 20);
                            }
                            g.setClip(x, startY, this.width, this.height);
                        }
                        y += 25;
                    }
                } else if(code == 'j') {
                    if(scrollIndex == this.scroll) {
                        imageIndex = Integer.parseInt(line.substring(2, 5));
                        // Consecutive indices fill the block: bit 0 of idx picks the column and
                        // bit 1 the row, so idx 3 is bottom-right.
                        imageX = x + (this.width - 48 >> 1);
                        y += 2;
                        g.setColor(-7833839);
                        g.drawRect(imageX - 2, y - 2, 51, 51);
                        if(imageIndex < 64) {
                            int idx = 4;
                            while(--idx >= 0) {
                                g.drawImage(this.images[imageIndex + idx], imageX + 24 * (idx & 1), y + 24 * (idx >> 1), 20);
                            }
                        } else {
                            imageIndex -= 64;
                            int idx = 4;
                            while(--idx >= 0) {
                                int drawX = imageX + 24 * (idx & 1);
                                int drawY = y + 24 * (idx >> 1);
                                g.setClip(drawX, drawY, 24, 24);
                                g.drawImage(GameCanvas.objectSheet, drawX, drawY - (imageIndex + idx) * 24, 20);
                            }
                            g.setClip(x, startY, this.width, this.height);
                        }
                        // With the 2-pixel top margin the block takes 54 pixels in all; layout
                        // counts 53, plus one when another line follows.
                        y += 49;
                        y += 3;
                    }
                } else if(code == 'c') {
                    this.align = 1;
                } else if(code == 'r') {
                    this.align = 2;
                } else if(code == 0 && scrollIndex == this.scroll) {
                    switch(this.align) {
                        case 1:
                            this.font.drawString(g, line, x + (this.width >> 1), y, 17);
                            break;
                        case 2:
                            this.font.drawString(g, line, x + this.width, y, 24);
                            break;
                        case 0:
                        default:
                            this.font.drawString(g, line, x, y, 20);
                            break;

                    }
                    y += this.font.lineHeight + 1;
                }
            } else {
                break;
            }
            ++lineIndex;
        }
    }

    /**
     * Fills each page while lines fit, opening a new page with the line that would overflow. Text
     * takes lineHeight + 1, pictures and triples 24 and blocks 53, the last three plus 1 when
     * another line follows; \p breaks unless the page is still empty. E.g. height 40 and line
     * height 11: three lines fill 36, the fourth would reach 48, so it opens page 1 and
     * totalHeight becomes 36.
     */
    public void layout() {
        int count = this.lines.length;
        // Each line opens at most one page, so count breaks plus the closing sentinel fit.
        this.pageBreaks = new int[count + 1];
        int breaks = 0;
        int pending = 0;
        this.totalHeight = 0;
        int accumulated = 0;
        for(int idx = 0; idx < count; ++idx) {
            char c = 0;
            String line = this.lines[idx];
            if(line.length() > 0 && line.charAt(0) == '\\') {
                c = line.charAt(1);
            }
            int advance = 0;
            if(c == 'p') {
                if(accumulated > 0) {
                    pending = 1;
                }
            } else if(c == 'j') {
                advance = 53;
                if(idx < count - 1) {
                    ++advance;
                }
                if(advance + accumulated > this.height) {
                    pending = 1;
                }
                accumulated += advance;
            } else if(c == 'i' || c == 't') {
                advance = 24;
                if(idx < count - 1) {
                    ++advance;
                }
                if(advance + accumulated > this.height) {
                    pending = 1;
                }
                accumulated += advance;
            } else if(c == 0) {
                advance = this.font.lineHeight + 1;
                if(advance + accumulated > this.height) {
                    pending = 1;
                }
                accumulated += advance;
            }
            // A line that did not fit belongs to the next page, so the page ends before it.
            int pageHeight = (pending != 0) ? accumulated - advance : accumulated;
            // The tallest page is checked when a page closes and at the last line.
            if((pending != 0 || idx == count - 1) && pageHeight > this.totalHeight) {
                this.totalHeight = pageHeight;
            }
            if(pending != 0) {
                this.pageBreaks[breaks++] = idx;
                // The overflowing line opens the new page, so its height carries over; for \p it
                // is 0.
                accumulated = advance;
                pending = 0;
            }
        }
        this.pageCount = breaks;
        this.pageBreaks[breaks++] = count;
    }

    /**
     * 2 goes to the next page and 1 to the previous, clamped to 0..pageCount; other values only
     * clear dirty.
     */
    public void scrollBy(int dir) {
        if(dir == 2) {
            if(this.scroll < this.pageCount) {
                ++this.scroll;
            }
        } else if(dir == 1 && this.scroll > 0) {
            --this.scroll;
        }
        this.dirty = false;
    }

    /**
     * Bit 1 means an earlier page exists and bit 2 a later one, e.g. 3 on a middle page.
     */
    public int scrollFlags() {
        int flags = 0;
        if(this.scroll > 0) {
            flags |= 1;
        }
        if(this.scroll < this.pageCount) {
            flags |= 2;
        }
        return flags;
    }
}
