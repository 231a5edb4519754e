/*
 * A scrolling single-choice list, drawn inside its own y and height, with an optional label above
 * its rows. top is a non-positive scroll offset that clampTop keeps within [height - content
 * height, 0]. Every setter that changes the label, the items, the view height or the font metrics
 * re-clamps it. handleKey moves the cursor with wrap-around and then calls updateFocus to scroll
 * the cursor row into view. paint clips to the list's rectangle, draws only the rows that fall
 * inside it, and restores the caller's clip.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list with a label line that fills the panel's view and scrolls itself. UP and DOWN move the
 * cursor (the selection); the screen reads it with getSelectedIndex.
 */
public class ChoiceGroup extends ConnectTask {
    protected String[] items = new String[0];
    protected int cursor;
    protected int rowHeight;
    private int top;
    private String label;
    private Font labelFont;

    /**
     * The c and kind arguments are ignored; layout sets rowHeight from the font.
     */
    public ChoiceGroup(int width, int height, int c, MenuPanel panel, int kind, Font font) {
        super(panel, width, font);
        this.height = height;
        layout();
    }

    public void setLabel(String label, Font font) {
        this.label = label;
        labelFont = font;
        clampTop();
    }

    public void setItems(String[] items) {
        this.items = items == null ? new String[0] : items;
        // When the new list is shorter, the cursor resets to 0 so it never points past the end.
        if (cursor >= this.items.length) {
            cursor = 0;
        }
        clampTop();
    }

    public String[] getItems() {
        return items;
    }

    /**
     * Moves the cursor to index when selected is true, as an exclusive choice does.
     */
    public void setSelected(int index, boolean selected) {
        if (selected) {
            setFocusIndex(index);
        }
    }

    public int getSelectedIndex() {
        return items.length == 0 ? -1 : cursor;
    }

    public void setFocusIndex(int index) {
        // An out-of-range index is ignored. This does not scroll; updateFocus does that.
        if (index >= 0 && index < items.length) {
            cursor = index;
        }
    }

    /**
     * Scrolls so the cursor row is inside the view; the first row brings the label back too.
     */
    public void updateFocus() {
        // rowTop is measured from the content start. For example, with label 16, rowHeight 16,
        // cursor 5, height 80 and top 0, rowTop is 96; since 96 + 16 > 80, top becomes -32.
        int rowTop = labelHeight() + cursor * rowHeight;
        if (cursor == 0) {
            top = 0;
        } else if (rowTop + top < 0) {
            top = -rowTop;
        } else if (rowTop + rowHeight + top > height) {
            top = height - rowTop - rowHeight;
        }
        clampTop();
    }

    public void setViewHeight(int height) {
        this.height = height;
        clampTop();
    }

    public void setTop(int top) {
        this.top = top;
        clampTop();
    }

    public int getContentHeight() {
        int content = labelHeight() + items.length * rowHeight;
        // Content is at least the view height, so a short list has a minimum top of 0 and cannot
        // scroll. The result is at least 1.
        if (content < height) {
            content = height;
        }
        return content > 0 ? content : 1;
    }

    public int getScrollOffset() {
        return top;
    }

    public boolean isFocusable() {
        return true;
    }

    public void layout() {
        rowHeight = font.getHeight() + 2;
        clampTop();
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (items.length == 0) {
            return false;
        }
        if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            // UP from the first row wraps to the last, and DOWN from the last wraps to the first.
            // The 2 and 8 number keys are excluded.
            cursor = cursor > 0 ? cursor - 1 : items.length - 1;
        } else if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            cursor = cursor < items.length - 1 ? cursor + 1 : 0;
        } else {
            return false;
        }
        updateFocus();
        return true;
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is narrowed to the list and restored at the end, so later painting is not
        // clipped.
        g.clipRect(0, y, width, height);
        int rowsTop = y + top;
        if (label != null) {
            g.setFont(labelFont);
            g.setColor(0);
            g.drawString(label, 2, rowsTop + 1, Graphics.TOP | Graphics.LEFT);
        }
        rowsTop += labelHeight();
        // Rows above the view are skipped. For example, y 20, rowsTop -12 and rowHeight 16 start
        // at row 2.
        int i = rowsTop < y ? (y - rowsTop) / rowHeight : 0;
        // The loop stops at the first row that begins below the view's bottom edge.
        for (; i < items.length && rowsTop + i * rowHeight < y + height; i++) {
            paintRow(g, i, rowsTop + i * rowHeight, focused && i == cursor);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    protected void paintRow(Graphics g, int row, int rowY, boolean highlight) {
        int rowWidth = width - BAR_SPACE;
        if (highlight) {
            g.setColor(HIGHLIGHT);
            g.fillRect(0, rowY, rowWidth, rowHeight);
            g.setColor(0xffffff);
        } else {
            g.setColor(0);
        }
        g.setFont(font);
        g.drawString(Account2.truncateText(font, rowWidth - 8, items[row]), 4, rowY + 1, Graphics.TOP | Graphics.LEFT);
    }

    private int labelHeight() {
        return label == null ? 0 : labelFont.getHeight() + 2;
    }

    private void clampTop() {
        // Because content is at least height, min is never positive. The two checks pin top into
        // [min, 0].
        int min = height - getContentHeight();
        if (top < min) {
            top = min;
        }
        if (top > 0) {
            top = 0;
        }
    }
}
