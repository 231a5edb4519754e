/*
 * Callbacks for a text search request and for a popup opening or closing.
 */
package unnamed;

public interface KeyHandler {
    public void searchFor(String text);

    public void onPopupOpened();

    public void onPopupClosed();
}
