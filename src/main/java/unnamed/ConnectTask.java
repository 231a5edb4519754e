package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every item a MenuPanel stacks: the owner panel, the position in it, the absolute
 * screen y (set by the panel on every paint), the size, the focus flag and the font.
 */
public abstract class ConnectTask {
    /** Room kept free at the right edge for the panel's scroll bar. */
    protected static final int BAR_SPACE = 6;
    protected static final int HIGHLIGHT = 0x669acc;

    protected MenuPanel container;
    protected int index;
    protected int y;
    protected int width;
    protected int height;
    protected boolean focused;
    protected Font font;

    protected ConnectTask(MenuPanel container, int width, Font font) {
        this.container = container;
        this.width = width;
        this.font = font;
    }

    public void setContainer(MenuPanel container) {
        this.container = container;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocusable() {
        return false;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getHeight() {
        return height;
    }

    public void update() {
    }

    /**
     * Recomputes the height from the content and the font.
     */
    public abstract void layout();

    /**
     * Returns true when the key changed something that needs a repaint.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    public abstract void paint(Graphics g);
}
