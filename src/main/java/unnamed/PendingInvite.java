/*
 * Groups contacts held in the inherited members vector, which addMember keeps sorted by lowercased
 * display name and free of repeats. getVisibleMembers builds a fresh list from that stored order
 * on each call, filtered and regrouped by the options saved through setDisplayOptions; both
 * options start at 0, which shows every member in name order. The send, chat and share checks read
 * members directly, so they ignore the display options.
 */
package unnamed;

import java.util.Vector;

/**
 * A contact group. Members are kept in name order; viewMode 1 hides offline members and
 * sortOrder 1 lists online members first.
 */
public class PendingInvite extends Context {
    public int position;
    private int viewMode;
    private int sortOrder;

    public PendingInvite(String name) {
        super(name);
    }

    public Vector getMembers() {
        return members;
    }

    public Vector getVisibleMembers() {
        Vector visible = new Vector();
        // With sortOrder 1 the list is walked twice, pass 0 taking online members and pass 1
        // offline ones, each in stored name order; any other value gives a single pass that does
        // not split by status.
        for (int pass = 0; pass < (sortOrder == 1 ? 2 : 1); pass++) {
            for (int i = 0; i < members.size(); i++) {
                Contact contact = (Contact) members.elementAt(i);
                boolean online = contact.isOnline();
                // Example: viewMode 1 with sortOrder 1 skips offline members on both passes, so
                // pass 1 adds nothing.
                if ((viewMode == 1 && !online) || (sortOrder == 1 && online != (pass == 0))) {
                    continue;
                }
                visible.addElement(contact);
            }
        }
        return visible;
    }

    public Contact[] getMemberArray() {
        Contact[] array = new Contact[members.size()];
        members.copyInto(array);
        return array;
    }

    public void setDisplayOptions(int viewMode, int sortOrder) {
        this.viewMode = viewMode;
        this.sortOrder = sortOrder;
    }

    public boolean canSend() {
        return members.size() > 0;
    }

    public boolean canChat() {
        return hasOnlineMembers();
    }

    public boolean canShare() {
        return hasOnlineMembers();
    }

    public boolean hasOnlineMembers() {
        for (int i = 0; i < members.size(); i++) {
            if (((Contact) members.elementAt(i)).isOnline()) {
                return true;
            }
        }
        return false;
    }

    public boolean isSystemGroup() {
        // The system group is recognised only by its name, which must match the text looked up for
        // MainMenuScreen.ID_10004.
        return name.equals(Account2.getTextById(MainMenuScreen.ID_10004));
    }

    /**
     * Inserts the contact in name order, once.
     */
    public void addMember(Contact contact) {
        // Membership is tested with equals on the contact, so adding a contact twice leaves the
        // list unchanged.
        if (members.contains(contact)) {
            return;
        }
        int i = 0;
        // Lowercasing makes the order case-insensitive, and stepping past equal names with <= 0
        // puts a new contact after existing ones of the same name, so a second "ann" lands after
        // the first.
        while (i < members.size() && ((Contact) members.elementAt(i)).displayName.toLowerCase().compareTo(contact.displayName.toLowerCase()) <= 0) {
            i++;
        }
        members.insertElementAt(contact, i);
    }
}
