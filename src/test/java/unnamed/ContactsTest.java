/*
 * Exercises contact management against alice's roster on the server. Adding, deleting, renaming,
 * moving and profile lookups each start from a contact's own menu, then check both the app's list
 * and the roster item the server keeps. The app and server start once for the class, so roster
 * changes made by one test stay for the others.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.ImServer;

public class ContactsTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startAtHome();
    }

    /**
     * Server-side roster entry for the contact; null means the server no longer has it.
     */
    private static ImServer.Item item(String contact) {
        return server.getUser("alice").roster.get(contact + "@localhost");
    }

    /**
     * Opens the contact's menu from a clean home screen and walks the given entries in order, one
     * menu level per entry.
     */
    private static void contactMenu(String contact, String... entries) {
        home();
        selectRow(app.findContact(contact + "@localhost"));
        key(FIRE);
        for (String entry : entries) {
            choose(entry);
        }
    }

    @Test
    public void addPutsTheAddressOnTheRosterAndTheList() {
        home();
        key(LEFT_SOFT);
        choose("Add");
        choose("Add contact");
        enter("ivan@localhost");
        waitFor(() -> app.findContact("ivan@localhost") != null);
        assertNotNull(item("ivan"));
        assertTrue(app.findGroup("Everyone").getMembers().contains(app.findContact("ivan@localhost")));
    }

    @Test
    public void removeAsksThenDropsTheContactFromTheRoster() {
        contactMenu("heidi", "Manage", "Delete contact");
        assertEquals("Delete Heidi?", alert());
        key(LEFT_SOFT);
        // The local list drops the contact at once, while the server roster catches up later,
        // hence the wait.
        assertNull(app.findContact("heidi@localhost"));
        waitFor(() -> item("heidi") == null);
    }

    @Test
    public void renameAndMoveChangeTheRosterItem() {
        contactMenu("dave", "Manage", "Edit contact");
        enter("Davy");
        waitFor(() -> "Davy".equals(app.findContact("dave@localhost").displayName));
        assertEquals("Davy", item("dave").name);
        // The new name also shows on the selected list row, since the cursor stayed on dave.
        assertEquals("Davy", list().getItems()[list().getSelectedIndex()]);

        contactMenu("dave", "Manage", "Move to group");
        choose("Family");
        waitFor(() -> app.findGroup("Family").getMembers().contains(app.findContact("dave@localhost")));
        // Moving replaces the roster's group list rather than adding to it, so Work no longer
        // holds dave.
        assertEquals("[Family]", item("dave").groups.toString());
        assertFalse(app.findGroup("Work").getMembers().contains(app.findContact("dave@localhost")));
    }

    @Test
    public void aPhoneNumberIsOfferedOnceTheProfileGaveIt() {
        // The phone-number entry needs profile data, so the profile is fetched first and its
        // window waited for.
        contactMenu("bob", "View profile");
        waitFor(() -> menu() != null);
        contactMenu("bob", "Phone number");
        assertEquals("+31612345678", menu()[0]);
    }

    @Test
    public void profileIsShownOrItsRefusalExplained() {
        contactMenu("frank", "View profile");
        waitFor(() -> menu() != null);
        assertTrue(menu()[0], menu()[0].startsWith("Frank Ford"));

        contactMenu("grace", "View profile");
        // A Loading alert comes first; waiting past it catches the server's refusal text.
        waitFor(() -> alert() != null && !alert().startsWith("Loading"));
        assertEquals("Could not load the profile. forbidden", alert());
    }
}
