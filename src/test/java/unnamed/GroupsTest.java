/*
 * Drives group management on the contact list: creating with name checks, cancelling with an empty
 * name, listing members, renaming and deleting, each from the left soft key menu or a group's
 * Manage submenu. The app starts once for the class, so groups made or changed by one test remain
 * for the others. Each test checks its result both in the app and in alice's roster on the server,
 * where a contact's groups are a list of names.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class GroupsTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startAtHome();
    }

    /**
     * Group names of the contact's roster item as the server holds them.
     */
    private static List<String> groupsOf(String contact) {
        return server.getUser("alice").roster.get(contact + "@localhost").groups;
    }

    /**
     * Goes home, puts the cursor on the group's header and opens one entry of its Manage submenu.
     */
    private static void manage(String group, String entry) {
        home();
        selectRow(app.findGroup(group));
        key(FIRE);
        choose("Manage");
        choose(entry);
    }

    @Test
    public void createRefusesReservedAndTakenNamesThenAddsTheGroup() {
        home();
        key(LEFT_SOFT);
        choose("Add");
        choose("New group");
        enter("Everyone");
        // Everyone is refused as reserved and Family as taken; after each alert the left soft key
        // dismisses it and the text box returns for another try.
        assertEquals("This name is reserved.", alert());
        key(LEFT_SOFT);
        enter("Family");
        assertEquals("A group with this name already exists.", alert());
        key(LEFT_SOFT);
        enter("Neighbours");
        assertNotNull(app.findGroup("Neighbours"));
        // The new group sits just before the last group in the list rather than at the end.
        assertSame(app.findGroup("Neighbours"), app.getGroups().elementAt(app.getGroups().size() - 2));
        // The window left open after creating shows the empty-list text.
        assertEquals("There is nothing here.", menu()[0]);
    }

    @Test
    public void anEmptyNameOnlyClosesTheBox() {
        home();
        int groups = app.getGroups().size();
        key(LEFT_SOFT);
        choose("Add");
        choose("New group");
        enter("");
        // The wait ends once the contact list is the current displayable again, and the group
        // count must be unchanged.
        waitFor(() -> javax.microedition.lcdui.Display.getDisplay(com.quabedor.Quabedor.getMidlet()).getCurrent() == app);
        assertEquals(groups, app.getGroups().size());
    }

    @Test
    public void openListsTheMembers() {
        manage("Family", "Members");
        assertArrayEquals(new String[] { "Frank", "Grace" }, menu());
    }

    @Test
    public void renameChangesTheMembersGroupsOnTheServer() {
        String[] bobGroups = app.findContact("bob@localhost").groups;
        String[] daveGroups = app.findContact("dave@localhost").groups;
        manage("Work", "Rename");
        enter("Office");
        // Renaming replaces each member's groups array, so the wait compares references with the
        // arrays read before.
        waitFor(() -> app.findContact("bob@localhost").groups != bobGroups && app.findContact("dave@localhost").groups != daveGroups);
        assertTrue(groupsOf("dave").contains("Office"));
        assertTrue(groupsOf("bob").contains("Office"));
        assertFalse(groupsOf("bob").contains("Work"));
    }

    @Test
    public void deleteAsksThenTakesTheGroupFromItsMembers() {
        manage("Friends", "Delete group");
        assertEquals("Delete group Friends?", alert());
        key(LEFT_SOFT);
        // carol, whose only group was Friends, ends with a null groups array in the app but an
        // empty list on the server.
        waitFor(() -> app.findContact("carol@localhost").groups == null && !Arrays.asList(app.findContact("bob@localhost").groups).contains("Friends"));
        assertTrue(groupsOf("carol").isEmpty());
        assertFalse(groupsOf("bob").contains("Friends"));
        assertNull(app.findGroup("Friends"));
    }
}
