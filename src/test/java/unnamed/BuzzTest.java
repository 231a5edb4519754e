/*
 * Checks the Buzz screen against the test server: switching it on without a stored voicemail
 * number saves False and leads to Setup, switching on with a number saves True, switching off
 * saves False, and leaving it unchanged only returns to the main screen.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class BuzzTest {
    /**
     * From home, opens the left soft menu, chooses each entry in turn, waits for the Buzz screen
     * with no popup open and returns its selected check box.
     */
    private static CheckBoxItem openBuzz(String... entries) {
        home();
        key(LEFT_SOFT);
        for (String entry : entries) {
            choose(entry);
        }
        waitFor(() -> "Buzz".equals(field(screen(), "title")) && app.getActivePopup() == null);
        return (CheckBoxItem) screen().getSelectedItem();
    }

    @Test
    public void buzzOnNeedsANumberOffSavesFalseUnchangedLeaves() throws Exception {
        startAtHome();
        CheckBoxItem box = openBuzz("Settings", "Preferences", "General");
        assertFalse(box.isChecked());
        key(FIRE, LEFT_SOFT);
        waitFor(() -> "Setup".equals(field(screen(), "title")) && app.getActivePopup() == null);
        assertEquals("False", server.getUser("alice").settings.get("allowbuzz"));

        // Gives the account a voicemail number on the server so the next switch-on can be saved as
        // True.
        server.getUser("alice").voicemail = "+31687654321";
        openBuzz("Settings", "My account", "Privacy");
        key(FIRE, LEFT_SOFT);
        waitFor(() -> "You are already registered.".equals(alert()));
        assertSame(app.getMainScreen(), screen());
        assertEquals("True", server.getUser("alice").settings.get("allowbuzz"));

        box = openBuzz("Settings", "My account", "Privacy");
        assertTrue(box.isChecked());
        key(FIRE, LEFT_SOFT);
        waitFor(() -> "You are already registered.".equals(alert()));
        assertEquals("False", server.getUser("alice").settings.get("allowbuzz"));

        openBuzz("Settings", "My account", "Privacy");
        key(LEFT_SOFT);
        assertSame(app.getMainScreen(), screen());
    }
}
