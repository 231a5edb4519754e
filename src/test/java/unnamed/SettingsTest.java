package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startAtHome();
    }

    private static void settings(String menu, String entry) {
        home();
        key(LEFT_SOFT);
        choose("Settings");
        choose(menu);
        choose(entry);
    }

    @Test
    public void myNumberOffersTheSetupWhenNothingIsRegistered() {
        settings("My account", "My number");
        waitFor(() -> "You have not registered yet. Register now?".equals(alert()));
        key(LEFT_SOFT);
        assertEquals("Setup", field(screen(), "title"));
        assertEquals("Continue", screen().leftLabel);
    }

    @Test
    public void mediaListsTheServersItemsOrSaysThereAreNone() {
        settings("My account", "My media");
        waitFor(() -> menu() != null && app.getActivePopup() == null);
        assertArrayEquals(new String[] { "Voice message from Bob", "Voice message from Carol", "Beach photo" }, menu());

        server.getUser("alice").media.clear();
        settings("My account", "My media");
        waitFor(() -> "You have no media files.".equals(alert()));
    }

    @Test
    public void accountInfoShowsTheServersText() {
        settings("Preferences", "Account info");
        waitFor(() -> menu() != null && app.getActivePopup() == null);
        assertTrue(menu()[0], menu()[0].contains("alice@localhost"));
    }
}
