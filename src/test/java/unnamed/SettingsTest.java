/*
 * Walks the Settings menus and checks their screens and the data behind them: the register prompt
 * when no number is set, the media list and its empty case, three distinct help pages, the alert
 * switches both as saved and as obeyed, and the server's account text. settings goes home, opens
 * Settings from the left soft key and then chooses each named entry in turn.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SettingsTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startAtHome();
    }

    private static void settings(String... entries) {
        home();
        key(LEFT_SOFT);
        choose("Settings");
        for (String entry : entries) {
            choose(entry);
        }
    }

    @Test
    public void myNumberOffersTheSetupWhenNothingIsRegistered() {
        settings("My account", "My number");
        // With no number registered, the prompt leads into the setup screen.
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

        // Emptying the account's media list on the server turns the next visit into the no-media
        // alert.
        server.getUser("alice").media.clear();
        settings("My account", "My media");
        waitFor(() -> "You have no media files.".equals(alert()));
    }

    @Test
    public void helpPagesShowTheirOwnText() {
        Set<String> texts = new HashSet<>();
        for (String page : new String[] { "Getting started", "Tips", "Terms of use" }) {
            settings("Preferences", "Help", page);
            assertEquals(page, field(top(), "title"));
            assertNotEquals("This is not available on this phone.", menu()[0]);
            texts.add(menu()[0]);
        }
        // Three different first lines show that each page has its own text.
        assertEquals(3, texts.size());
    }

    @Test
    public void alertsAreSwitchedKeptWithTheAccountAndObeyed() throws Exception {
        Vector<Object> vibrations = new Vector<>();
        Device device = DeviceFactory.getDevice();
        // Wraps the current emulated device in a proxy that records each vibrate call with a
        // positive duration and forwards every call to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class }, (proxy, method, args) -> {
            if (method.getName().equals("vibrate") && (Integer) args[0] > 0) {
                vibrations.add(args[0]);
            }
            return method.invoke(device, args);
        }));
        try {
            Peer bob = new Peer("bob");
            settings("Preferences", "Alerts", "Vibration");
            assertEquals("Vibration", field(top(), "title"));
            choose("Off");
            settings("Preferences", "Notifications");
            choose("Off");
            settings("Preferences", "Alerts", "Sounds");
            choose("Off");
            // Loads the saved account into a fresh Settings to check that all three switches were
            // stored as off.
            Settings saved = new Settings();
            Account2.loadAccount(saved);
            assertFalse(saved.vibration || saved.sounds || saved.notifications);
            vibrations.clear();
            home();
            bob.send("<message to='alice@localhost' type='chat'><body>One</body></message>");
            // Waiting for the third stored message makes sure bob's message has arrived before the
            // test checks that nothing vibrated or blinked.
            waitFor(() -> Account2.getMessages(1, false).size() == 3);
            assertTrue(vibrations.isEmpty());
            assertEquals(false, field(app, "blinking"));

            // Only vibration and notifications are turned back on; sounds stay off.
            settings("Preferences", "Alerts", "Vibration");
            choose("On");
            settings("Preferences", "Notifications");
            choose("On");
            home();
            bob.send("<message to='alice@localhost' type='chat'><body>Two</body></message>");
            waitFor(() -> Account2.getMessages(1, false).size() == 4);
            assertFalse(vibrations.isEmpty());
            assertEquals(true, field(app, "blinking"));
        } finally {
            // Puts the original device back even when an assertion fails, so later tests use it.
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void accountInfoShowsTheServersText() {
        settings("Preferences", "Account info");
        waitFor(() -> menu() != null && app.getActivePopup() == null);
        // The server's account text begins with the account's jid.
        assertTrue(menu()[0], menu()[0].contains("alice@localhost"));
    }
}
