package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The home contact list. Rows are group headers (PendingInvite) with their visible contacts,
 * then the chat-room section header (Context) with its rooms (ChatRoom2). The list fills the
 * panel's view and scrolls itself; its items are the row labels, made again on every rebuild.
 */
public class ContactListView extends ChoiceGroup {
    private final MenuListener listener;
    private final Vector rows = new Vector();
    private Vector groups;

    public ContactListView(int width, int height, int a, int b, Font font, MenuListener listener) {
        super(width, height, 0, null, 0, font);
        this.listener = listener;
    }

    /**
     * The vector stays shared: rebuild reads it again each time.
     */
    public void setGroups(Vector groups) {
        this.groups = groups;
        rebuild();
    }

    /**
     * Builds the rows again, keeping the cursor on the same object where it is still listed and
     * else near its old row. The listener hears of a changed selection.
     */
    public void rebuild() {
        Object current = getSelected();
        int old = cursor;
        rows.removeAllElements();
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                PendingInvite group = (PendingInvite) groups.elementAt(i);
                rows.addElement(group);
                if (group.expanded) {
                    Vector members = group.getVisibleMembers();
                    for (int j = 0; j < members.size(); j++) {
                        rows.addElement(members.elementAt(j));
                    }
                }
            }
        }
        Context rooms = MainController.getInstance().getRoomSection();
        rows.addElement(rooms);
        if (rooms.expanded) {
            for (int j = 0; j < rooms.members.size(); j++) {
                rows.addElement(rooms.members.elementAt(j));
            }
        }
        if (old >= rows.size() || rows.elementAt(old) != current) {
            cursor = current == null ? -1 : rows.indexOf(current);
            if (cursor == -1) {
                cursor = Math.min(old, rows.size() - 1);
            }
        }
        String[] labels = new String[rows.size()];
        for (int i = 0; i < labels.length; i++) {
            Object row = rows.elementAt(i);
            labels[i] = row instanceof Context ? ((Context) row).name + " (" + ((Context) row).getCount() + ")" : row instanceof Contact ? ((Contact) row).displayName : ((ChatRoom2) row).name;
        }
        setItems(labels);
        if (getSelected() != current) {
            listener.select(getSelected());
        }
    }

    public void refresh() {
        rebuild();
        updateFocus();
    }

    /**
     * Nothing is kept per contact: the next rebuild labels its row again.
     */
    public void updateContact(Contact contact) {
    }

    public Object getSelected() {
        return getItem(cursor);
    }

    public Object getItem(int row) {
        return row < 0 || row >= rows.size() ? null : rows.elementAt(row);
    }

    public void select(int row) {
        if (row >= 0 && row < rows.size()) {
            cursor = row;
            listener.select(getSelected());
        }
    }

    public void scrollToSelection() {
        updateFocus();
    }

    /**
     * Returns the group whose header is at or above row, or with next the group after it
     * (wrapping to the first), and stores its header row in its position field.
     */
    public PendingInvite getGroupAt(int row, boolean next) {
        int header = -1;
        for (int i = Math.min(row, rows.size() - 1); i >= 0; i--) {
            if (rows.elementAt(i) instanceof PendingInvite) {
                header = i;
                break;
            }
        }
        if (header == -1) {
            return null;
        }
        if (next) {
            int found = -1;
            for (int i = header + 1; i < rows.size() && found == -1; i++) {
                if (rows.elementAt(i) instanceof PendingInvite) {
                    found = i;
                }
            }
            for (int i = 0; i < header && found == -1; i++) {
                if (rows.elementAt(i) instanceof PendingInvite) {
                    found = i;
                }
            }
            if (found != -1) {
                header = found;
            }
        }
        PendingInvite group = (PendingInvite) rows.elementAt(header);
        group.position = header;
        return group;
    }

    public void expandSection() {
        setExpanded(true);
    }

    public void collapseSection() {
        setExpanded(false);
    }

    private void setExpanded(boolean expanded) {
        Object item = getSelected();
        if (item instanceof Context) {
            ((Context) item).expanded = expanded;
            rebuild();
            updateFocus();
        }
    }

    public void setHeight(int height) {
        setViewHeight(height);
        updateFocus();
    }

    public int getOffset() {
        return getScrollOffset();
    }

    public int getSize() {
        return getContentHeight();
    }

    public void measure() {
        layout();
    }

    /**
     * UP and DOWN move the cursor as in every list; FIRE opens the menu of the row, and RIGHT and
     * LEFT open and close a section.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        if (super.handleKey(keyCode, gameAction)) {
            listener.select(getSelected());
            return true;
        }
        Object item = getSelected();
        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            if (item instanceof Contact) {
                listener.showContactMenu((Contact) item);
            } else if (item instanceof PendingInvite) {
                PendingInvite group = (PendingInvite) item;
                listener.showGroupMenu(group, group.isSystemGroup());
            } else {
                listener.showRoomSectionMenu();
            }
            return true;
        }
        if (item instanceof Context) {
            boolean expanded = ((Context) item).expanded;
            if (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 && !expanded) {
                expandSection();
                return true;
            }
            if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 && expanded) {
                collapseSection();
                return true;
            }
        }
        return false;
    }

    protected void paintRow(Graphics g, int row, int rowY, boolean highlight) {
        Object item = rows.elementAt(row);
        int rowWidth = width - BAR_SPACE;
        int mid = rowY + rowHeight / 2;
        int mark = font.getHeight() / 2;
        if (highlight) {
            g.setColor(HIGHLIGHT);
            g.fillRect(0, rowY, rowWidth, rowHeight);
        }
        int x = 8 + mark + 4;
        if (item instanceof Context) {
            g.setColor(highlight ? 0xffffff : 0);
            if (((Context) item).expanded) {
                int top = mid - mark / 4;
                Account2.drawTriangle(g, 3, top, 3 + mark, top, 3 + mark / 2, top + mark / 2);
            } else {
                int left = 3 + mark / 4;
                Account2.drawTriangle(g, left, mid - mark / 2, left, mid + mark / 2, left + mark / 2, mid);
            }
            x = 3 + mark + 4;
        } else if (item instanceof Contact) {
            g.setColor(statusColor((Contact) item));
            g.fillArc(8, mid - mark / 2, mark, mark, 0, 360);
        }
        g.setColor(highlight ? 0xffffff : 0);
        g.setFont(font);
        g.drawString(Account2.truncateText(font, rowWidth - x - 2, items[row]), x, mid - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }

    private static int statusColor(Contact contact) {
        if (!contact.isOnline()) {
            return 0xa8a8a8;
        } else if (contact.status == 2) {
            return 0xffa000;
        } else if (contact.status == 4) {
            return 0xd00000;
        }
        return 0x00a000;
    }
}
