/*
 * Lays out and draws a vertical text menu with an optional title, every line centred on the widest
 * entry, and tracks the selected item with wrap-around.
 */
import javax.microedition.lcdui.Graphics;

public class Menu {
    private Font font;
    private int padding;
    private String title;
    private int itemCount;
    private String[] items;
    private int[] itemWidths;
    public int selected = 0;
    public static boolean needsRedraw = false;
    public int menuWidth;
    public int menuHeight;
    public int rowHeight;

    /**
     * menuWidth is the widest item or title plus padding on both sides, and each row is the font
     * line height plus padding above and below. A title adds one row plus an extra padding gap.
     * E.g. padding 4 and line height 10 give rows of 18, so a titled three-item menu is 3 × 18 +
     * 18 + 4 = 76 pixels tall.
     */
    public Menu(String title, String[] items, Font font, int padding) {
        this.title = title;
        this.items = items;
        this.font = font;
        this.padding = padding;
        this.itemCount = items.length;
        this.itemWidths = new int[itemCount];
        this.menuWidth = 0;
        int idx = this.itemCount;
        while(--idx >= 0) {
            int textWidth = font.stringWidth(items[idx]);
            if(textWidth > this.menuWidth) {
                this.menuWidth = textWidth;
            }
            this.itemWidths[idx] = textWidth;
        }
        if(title != null) {
            int textWidth = font.stringWidth(title);
            if(textWidth > this.menuWidth) {
                this.menuWidth = textWidth;
            }
        }
        this.menuWidth += padding << 1;
        this.rowHeight = (padding << 1) + font.lineHeight;
        this.menuHeight = this.itemCount * this.rowHeight;
        if(title != null) {
            this.menuHeight += this.rowHeight + padding;
        }
    }

    /**
     * Returns x, y, width, height relative to the menu's top-left, with x = (menuWidth −
     * itemWidth) >> 1 centring the item.
     */
    public int[] itemBounds(int index) {
        int[] bounds = new int[4];
        bounds[0] = this.menuWidth - this.itemWidths[index] >> 1;
        bounds[1] = this.rowHeight * index;
        if(this.title != null) {
            bounds[1] += this.rowHeight + this.padding;
        }
        bounds[2] = this.itemWidths[index];
        bounds[3] = this.rowHeight;
        return bounds;
    }

    /**
     * Anchor 17 is TOP | HCENTER, so every string is centred on the menu's middle.
     */
    public void draw(Graphics graphics, int x, int y) {
        int rowY = y + this.padding;
        int centerX = x + (this.menuWidth >> 1);
        if(this.title != null) {
            this.font.drawString(graphics, this.title, centerX, rowY, 17);
            rowY += this.rowHeight + this.padding;
        }
        for(int row = 0; row < this.itemCount; ++row) {
            this.font.drawString(graphics, this.items[row], centerX, rowY, 17);
            rowY += this.rowHeight;
        }
        needsRedraw = true;
    }

    /**
     * Direction 0 moves up and 1 down, wrapping at either end, e.g. up from item 0 of three lands
     * on item 2; other values only clear needsRedraw.
     */
    public void moveSelection(int direction) {
        switch(direction) {
            case 0:
                this.selected--;
                if(this.selected < 0) {
                    this.selected = this.itemCount - 1;
                }
                break;
            case 1:
                this.selected++;
                if(this.selected >= this.itemCount) {
                    this.selected = 0;
                }
                break;
        }
        needsRedraw = false;
    }
}
