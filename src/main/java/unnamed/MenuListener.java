/*
 * Callbacks for reporting a chosen item and for opening contact, group or room-section menus.
 */
package unnamed;

public interface MenuListener {
    public void select(Object item);

    public void showContactMenu(Contact contact);

    public void showGroupMenu(PendingInvite group, boolean editable);

    public void showRoomSectionMenu();
}
