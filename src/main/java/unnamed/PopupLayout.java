package unnamed;

/**
 * A menu: an untitled list popup. left -1 puts it at x 2. A root menu or dialog (typing false)
 * is centred in the view; a sub-menu (typing true) starts at preferredTop, the top of the row
 * that opened it, moved up as far as needed to stay above the bar.
 */
public class PopupLayout extends PopupWidget {
    public PopupLayout(PopupWidget[] items, int left, Command listener, MenuPanel screen, boolean typing, int preferredTop, int layout) {
        // The titled list constructor is the one that switches the popup to list mode; the
        // width limit only bounds the wrapping while items are measured.
        super(items, listener, screen, left < 0 ? 2 : left, screen.getWidth() - 20, null, typing, preferredTop, layout);
    }

    public int getMenuWidth() {
        return getPopupWidth();
    }

    /**
     * Selects the first entry and scrolls back to the top.
     */
    public void show() {
        resetSelection();
    }
}
