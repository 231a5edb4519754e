package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Room search results: a hint line, then one row per room with the room icon and, on locked
 * rooms, a lock mark. The lock marks are kept apart from the cursor.
 */
public class IconChoiceList extends ChoiceGroup {
    private final Image joinedIcon;
    private final Image lockedIcon;
    private boolean interactive;
    private boolean[] locked = new boolean[0];

    public IconChoiceList(int width, int height, int c, MenuPanel panel, Image joinedIcon, Image lockedIcon, boolean interactive, Font font) {
        super(width, height, c, panel, 0, font);
        this.joinedIcon = joinedIcon;
        this.lockedIcon = lockedIcon;
        this.interactive = interactive;
        layout();
    }

    public void setHint(String hint, Font font) {
        setLabel(hint, font);
    }

    public void setItems(String[] items) {
        super.setItems(items);
        locked = new boolean[this.items.length];
    }

    /**
     * Marks row as locked or not; the cursor does not move.
     */
    public void setLocked(int row, boolean isLocked) {
        if (row >= 0 && row < locked.length) {
            locked[row] = isLocked;
        }
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void layout() {
        super.layout();
        int iconRow = Math.max(iconHeight(joinedIcon), iconHeight(lockedIcon)) + 2;
        if (iconRow > rowHeight) {
            rowHeight = iconRow;
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return interactive && super.handleKey(keyCode, gameAction);
    }

    protected void paintRow(Graphics g, int row, int rowY, boolean highlight) {
        highlight = highlight && interactive;
        int rowWidth = width - BAR_SPACE;
        int mid = rowY + rowHeight / 2;
        if (highlight) {
            g.setColor(HIGHLIGHT);
            g.fillRect(0, rowY, rowWidth, rowHeight);
        }
        int x = 4;
        if (joinedIcon != null) {
            g.drawImage(joinedIcon, x, mid, Graphics.LEFT | Graphics.VCENTER);
            x += joinedIcon.getWidth() + 3;
        }
        int right = rowWidth - 2;
        if (locked[row]) {
            // The lock mark is drawn, not loaded: a small padlock, a body with a shackle above it.
            g.setColor(highlight ? 0xffffff : 0x333333);
            g.fillRect(right - 7, mid - 1, 7, 5);
            g.drawArc(right - 6, mid - 5, 4, 7, 0, 180);
            right -= 9;
        }
        g.setColor(highlight ? 0xffffff : 0);
        g.setFont(font);
        g.drawString(Account2.truncateText(font, right - x, items[row]), x, mid - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }

    private static int iconHeight(Image image) {
        return image == null ? 0 : image.getHeight();
    }
}
