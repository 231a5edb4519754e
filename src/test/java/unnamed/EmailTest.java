/*
 * Edits alice's e-mail address from the profile screen. A malformed address stops at an alert, a
 * valid one reaches the server and returns the app to the main screen, and an empty one clears the
 * stored address.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class EmailTest {
    /**
     * Walks Settings, My account and My profile, waits until the e-mail screen is up with no alert
     * over it, and returns its focused text field.
     */
    private static TextFieldItem openEmail() {
        home();
        key(LEFT_SOFT);
        choose("Settings");
        choose("My account");
        choose("My profile");
        waitFor(() -> "E-mail address".equals(field(screen(), "title")) && app.getActivePopup() == null);
        return (TextFieldItem) screen().getSelectedItem();
    }

    @Test
    public void invalidAddressIsRefusedValidAndEmptyAreSent() throws Exception {
        startAtHome();
        assertEquals("alice@example.com", openEmail().getText());
        key(FIRE);
        enter("not an address");
        key(LEFT_SOFT);
        assertEquals("Please enter a valid e-mail address.", alert());
        // Dismisses the alert, then FIRE reopens the text box.
        key(LEFT_SOFT, FIRE);
        enter("ali@example.org");
        key(LEFT_SOFT);
        waitFor(() -> "Your e-mail address has been updated.".equals(alert()));
        assertSame(app.getMainScreen(), screen());
        assertEquals("ali@example.org", server.getUser("alice").email);

        assertEquals("ali@example.org", openEmail().getText());
        key(FIRE);
        enter("");
        key(LEFT_SOFT);
        waitFor(() -> "Your e-mail address has been updated.".equals(alert()));
        // An empty address leaves the server with no e-mail stored at all.
        assertNull(server.getUser("alice").email);
    }
}
