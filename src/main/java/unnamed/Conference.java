package unnamed;

import java.util.Vector;

/**
 * A group chat: the groups taken into it and the contacts that take part.
 */
public class Conference {
    private Vector groups = new Vector();
    private Vector participants = new Vector();

    public Object findGroup(String groupName) {
        for (int i = 0; i < groups.size(); i++) {
            PendingInvite group = (PendingInvite) groups.elementAt(i);
            if (group.name.equals(groupName)) {
                return group;
            }
        }
        return null;
    }

    public boolean contains(Contact contact) {
        return participants.contains(contact);
    }

    public Vector getParticipants() {
        return participants;
    }
}
