package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The home contact list. Rows are group headers (PendingInvite) with their visible contacts,
 * then the chat-room section header (Context) with its rooms (ChatRoom2). The list fills the
 * panel's view and scrolls itself.
 */
public class ContactListView extends ConnectTask {
    private final MenuListener listener;
    private final Vector rows = new Vector();
    /** Truncated display names of contact rows, dropped by updateContact and refresh. */
    private final Hashtable labels = new Hashtable();
    private Vector groups;
    private int cursor = -1;
    private int offset;
    private int rowHeight;

    public ContactListView(int width, int height, int a, int b, Font font, MenuListener listener) {
        super(null, width, font);
        this.height = height;
        this.listener = listener;
        measure();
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
        if (rows.isEmpty()) {
            cursor = -1;
        } else if (old < 0 || old >= rows.size() || rows.elementAt(old) != current) {
            cursor = current == null ? -1 : rows.indexOf(current);
            if (cursor == -1) {
                cursor = old < 0 ? 0 : Math.min(old, rows.size() - 1);
            }
        }
        layout();
        if (getSelected() != current) {
            listener.select(getSelected());
        }
    }

    public void refresh() {
        labels.clear();
        rebuild();
        scrollToSelection();
    }

    public void updateContact(Contact contact) {
        labels.remove(contact);
    }

    public Object getSelected() {
        return cursor < 0 ? null : rows.elementAt(cursor);
    }

    public int getSelectedIndex() {
        return cursor;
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
        if (cursor >= 0) {
            int rowTop = cursor * rowHeight;
            if (rowTop + offset < 0) {
                offset = -rowTop;
            } else if (rowTop + rowHeight + offset > height) {
                offset = height - rowTop - rowHeight;
            }
        }
        layout();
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
            scrollToSelection();
        }
    }

    public void setHeight(int height) {
        this.height = height;
        scrollToSelection();
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        int size = rows.size() * rowHeight;
        if (size < height) {
            size = height;
        }
        return size > 0 ? size : 1;
    }

    public boolean isFocusable() {
        return true;
    }

    public void update() {
        measure();
    }

    public void measure() {
        rowHeight = font.getHeight() + 2;
        labels.clear();
    }

    /**
     * Keeps the scroll offset between the end of the rows and 0.
     */
    public void layout() {
        int min = height - rows.size() * rowHeight;
        if (offset < min) {
            offset = min;
        }
        if (offset > 0) {
            offset = 0;
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (cursor < 0) {
            return false;
        }
        if ((gameAction == 1 && keyCode != 50) || (gameAction == 6 && keyCode != 56)) {
            int count = rows.size();
            cursor = (cursor + (gameAction == 1 ? count - 1 : 1)) % count;
            scrollToSelection();
            listener.select(getSelected());
            return true;
        }
        Object item = getSelected();
        if (gameAction == 8 && keyCode != 53) {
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
            if (gameAction == 5 && keyCode != 54 && !expanded) {
                expandSection();
                return true;
            }
            if (gameAction == 2 && keyCode != 52 && expanded) {
                collapseSection();
                return true;
            }
        }
        return false;
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(0, y, width, height);
        g.setFont(font);
        for (int i = -offset / rowHeight; i < rows.size(); i++) {
            int rowY = y + offset + i * rowHeight;
            if (rowY >= y + height) {
                break;
            }
            paintRow(g, rows.elementAt(i), rowY, focused && i == cursor);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void paintRow(Graphics g, Object item, int rowY, boolean highlight) {
        int rowWidth = width - BAR_SPACE;
        int mid = rowY + rowHeight / 2;
        int mark = font.getHeight() / 2;
        int textColor = highlight ? 0xffffff : 0;
        if (highlight) {
            g.setColor(HIGHLIGHT);
            g.fillRect(0, rowY, rowWidth, rowHeight);
        }
        int x = 8 + mark + 4;
        String text;
        if (item instanceof Context) {
            Context section = (Context) item;
            g.setColor(textColor);
            if (section.expanded) {
                int top = mid - mark / 4;
                Account2.drawTriangle(g, 3, top, 3 + mark, top, 3 + mark / 2, top + mark / 2);
            } else {
                int left = 3 + mark / 4;
                Account2.drawTriangle(g, left, mid - mark / 2, left, mid + mark / 2, left + mark / 2, mid);
            }
            x = 3 + mark + 4;
            text = Account2.truncateText(font, rowWidth - x - 2, section.name + " (" + section.getCount() + ")");
        } else if (item instanceof Contact) {
            Contact contact = (Contact) item;
            g.setColor(statusColor(contact));
            g.fillArc(8, mid - mark / 2, mark, mark, 0, 360);
            text = (String) labels.get(contact);
            if (text == null) {
                text = Account2.truncateText(font, rowWidth - x - 2, contact.displayName);
                labels.put(contact, text);
            }
        } else {
            text = Account2.truncateText(font, rowWidth - x - 2, ((ChatRoom2) item).name);
        }
        g.setColor(textColor);
        g.drawString(text, x, mid - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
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
