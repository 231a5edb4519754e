/*
 * Checks the IM accounts settings screen, whose rows are read by their label field. Opening a
 * registered account shows its user name with a Delete choice and removes it. Opening an
 * unregistered one leads to a form that needs a user name and a password before the server
 * registers it. The app starts once for both tests.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImAccountsTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startAtHome();
    }

    /**
     * Row labels of the current screen, read by reflection from each entry's label field.
     */
    private static String[] rows() {
        String[] labels = new String[screen().entries.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (String) field(screen().entries[i], "label");
        }
        return labels;
    }

    private static void openAccount(String name) {
        home();
        key(LEFT_SOFT);
        choose("Settings");
        choose("IM accounts");
        // Rows match by prefix, so a label such as "Google Talk (added)" still matches "Google
        // Talk".
        while (!rows()[screen().focusIndex].startsWith(name)) {
            key(DOWN);
        }
        key(FIRE);
    }

    @Test
    public void registeredAccountShowsItsNameAndUnregisters() {
        openAccount("ICQ");
        // The alert shows the registered user name, and its soft key reads Delete.
        waitFor(() -> alert() != null && alert().contains("123456789"));
        assertEquals("Delete", app.getActivePopup().getDisplayText());
        key(LEFT_SOFT);
        waitFor(() -> "Your ICQ account has been removed.".equals(alert()));
        assertFalse(server.getUser("alice").transports.containsKey("icq"));
        key(LEFT_SOFT);
        // After removal the ICQ row stays listed, at index 2, with the bare name.
        assertEquals("ICQ", rows()[2]);
        assertTrue(java.util.Arrays.asList(rows()).contains("Yahoo"));
        assertFalse(app.getTransports().contains("icq"));
    }

    @Test
    public void unregisteredAccountAsksForUserAndPasswordThenRegisters() {
        openAccount("Google Talk");
        waitFor(() -> "Google Talk account".equals(field(screen(), "title")));
        key(LEFT_SOFT);
        // Each empty field has its own alert, checked in field order: user name first, then
        // password.
        assertEquals("User name is required.", alert());
        key(LEFT_SOFT, FIRE);
        enter("al@gmail.com");
        key(LEFT_SOFT);
        assertEquals("Password is required.", alert());
        key(LEFT_SOFT, FIRE);
        enter("pw");
        key(LEFT_SOFT);
        waitFor(() -> alert() != null && alert().startsWith("Your Google Talk account has been added."));
        assertEquals("al@gmail.com", server.getUser("alice").transports.get("gtalk")[0]);
        key(LEFT_SOFT);
        // The added account's row gains the "(added)" suffix once the list refreshes.
        waitFor(() -> rows()[1].equals("Google Talk (added)"));
    }
}
