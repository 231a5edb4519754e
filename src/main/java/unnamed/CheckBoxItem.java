/*
 * A focusable row that is either a check box the user toggles or a label with an icon. The two
 * public constructors feed one private constructor, which picks the kind through the box flag.
 * layout sizes the row from the font and the icon, and paint draws it at the y, width and focus
 * state inherited from ConnectTask. Only box rows consume FIRE in handleKey; for icon rows the key
 * goes back to the caller.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A labelled check box that FIRE toggles, or a labelled row with an icon that FIRE leaves to the
 * screen.
 */
public class CheckBoxItem extends ConnectTask {
    private final int padX;
    private final int padY;
    private final String label;
    private final Image icon;
    private final boolean box;
    private boolean checked;

    public CheckBoxItem(int a, int b, int c, int d, int padX, int padY, MenuPanel panel, Font font, int style, String label) {
        // The four leading ints and style are ignored, so this always builds a box row with no
        // icon.
        this(padX, padY, panel, font, null, true, label);
    }

    public CheckBoxItem(int a, int b, int c, int d, int padX, int padY, MenuPanel panel, Font font, Image icon, Object unused1, Object unused2, String label) {
        // The leading ints and both Object arguments are ignored; box is false, so FIRE is not
        // consumed.
        this(padX, padY, panel, font, icon, false, label);
    }

    private CheckBoxItem(int padX, int padY, MenuPanel panel, Font font, Image icon, boolean box, String label) {
        super(panel, panel.getWidth(), font);
        this.padX = padX;
        this.padY = padY;
        this.icon = icon;
        this.box = box;
        this.label = label;
        // layout must run after icon is assigned, because the row height depends on the icon's
        // height.
        layout();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean getValue() {
        return checked;
    }

    public boolean isFocusable() {
        return true;
    }

    public void layout() {
        int content = font.getHeight();
        if (icon != null && icon.getHeight() > content) {
            content = icon.getHeight();
        }
        // Content is the taller of font and icon, plus padding above and below; e.g. font 14, icon
        // 16, padY 3 gives height 22.
        height = content + 2 * padY;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        // FIRE that comes from the 5 key is excluded.
        if (box && gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            checked = !checked;
            return true;
        }
        return false;
    }

    public void paint(Graphics g) {
        // The rightmost BAR_SPACE pixels of the row are left unpainted.
        int rowWidth = width - BAR_SPACE;
        int mid = y + height / 2;
        if (focused) {
            g.setColor(HIGHLIGHT);
            g.fillRect(0, y, rowWidth, height);
        }
        int x = padX;
        if (box) {
            // The box side is the font height minus 4, e.g. 14 gives 10, centred vertically on the
            // row.
            int size = font.getHeight() - 4;
            int top = mid - size / 2;
            g.setColor(0xffffff);
            g.fillRect(x, top, size, size);
            g.setColor(0x333333);
            g.drawRect(x, top, size, size);
            if (checked) {
                g.setColor(0);
                // Each tick stroke is drawn twice, one pixel apart vertically, making it two
                // pixels thick.
                for (int i = 0; i < 2; i++) {
                    g.drawLine(x + 2, top + size / 2 + i, x + size / 2 - 1, top + size - 3 + i);
                    g.drawLine(x + size / 2 - 1, top + size - 3 + i, x + size - 2, top + 2 + i);
                }
            }
            x += size + 5;
        } else if (icon != null) {
            g.drawImage(icon, x, mid, Graphics.LEFT | Graphics.VCENTER);
            x += icon.getWidth() + 4;
        }
        g.setFont(font);
        g.setColor(focused ? 0xffffff : 0);
        // The label gets whatever width remains after the box or icon and the right padding, and
        // is cut short with "..." to fit.
        g.drawString(Account2.truncateText(font, rowWidth - x - padX, label), x, mid - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }
}
