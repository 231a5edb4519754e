package unnamed;

import java.util.Vector;

/**
 * Pending notifications by category: 0 unread messages, 1 requests, 2 alerts, 3 contacts with a
 * pending chat, 4 active chats, 5 files, 6 voicemail. currentType is the icon shown in the bar,
 * -1 for none.
 */
public class Notifications {
    public static int[] counts = new int[7];
    public static int currentType = -1;
    private static Vector contacts = new Vector();

    /**
     * Counts again from the message store; messages of a pending chat count only as that chat.
     */
    public static int getTotal() {
        Vector messages = Account2.getMessages(1, false);
        counts[0] = 0;
        for (int i = 0; messages != null && i < messages.size(); i++) {
            Account2 message = (Account2) messages.elementAt(i);
            if (!message.read && !contacts.contains(MainController.getInstance().findContact(message.sender))) {
                counts[0]++;
            }
        }
        counts[1] = Account2.countUnread(3);
        counts[2] = Account2.countUnread(4);
        counts[3] = contacts.size();
        counts[5] = Account2.countUnread(6);
        counts[6] = Account2.countUnread(7);
        int total = 0;
        for (int i = 0; i < counts.length; i++) {
            total += counts[i];
        }
        return total;
    }

    public static int getUnreadCount() {
        return Account2.countUnread(1);
    }

    public static int getPendingCount() {
        return counts[3];
    }

    public static Vector getContacts() {
        return contacts;
    }

    public static Contact[] getContactArray() {
        Contact[] array = new Contact[contacts.size()];
        contacts.copyInto(array);
        return array;
    }
}
