/*
 * Receives a popup's outcome: a chosen list entry, or an alert answered by its kind.
 */
package unnamed;

public interface Command {
    public void onItemSelected(PopupWidget item);

    public void onAlertAccepted(int kind);

    public void onAlertCancelled(int kind);
}
