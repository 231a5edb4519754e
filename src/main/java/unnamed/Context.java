package unnamed;

import java.util.Vector;

/**
 * A section of the contact list: a header row and the entries under it.
 */
public class Context {
    public boolean expanded = true;
    public String name;
    public Vector members = new Vector();

    public Context(String name) {
        this.name = name;
    }

    public int getCount() {
        return members.size();
    }

    public void clear() {
        members.removeAllElements();
    }
}
