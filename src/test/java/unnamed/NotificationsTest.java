/*
 * Checks the notifications waiting when alice signs in: two stored messages and one contact
 * request. Opening a message lowers its count, and accepting the request adds the contact on the
 * server and clears its count. With nothing left, the right soft key shows a message text. A
 * second test lists the stored messages in the Inbox and Sent folders; the app starts once for
 * both tests.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class NotificationsTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startAtHome();
    }

    @Test
    public void storedMessagesAndARequestAreCountedOpenedAndAcknowledged() throws Exception {
        waitFor(() -> Notifications.getTotal() == 3);
        assertEquals(2, Notifications.counts[0]);
        assertEquals(1, Notifications.counts[1]);
        assertEquals(4, Notifications.currentType);
        // The request stays pending on the server until it is answered.
        waitFor(() -> server.getUser("alice").pending.size() == 1);

        home();
        // Comparing whole frames of pixels proves that opening the menu repainted the display.
        int[] before = shown();
        key(RIGHT_SOFT);
        assertFalse(Arrays.equals(before, shown()));
        assertArrayEquals(new String[] { "Messages (2)", "Requests (1)" }, menu());
        choose("Messages");
        assertEquals("* ivan@localhost: Hello Alice, are you there?", menu()[0]);
        choose("* ivan");
        assertEquals("Hello Alice, are you there?", menu()[0]);
        // Reading one message lowers the messages count from 2 to 1.
        assertEquals(1, Notifications.counts[0]);

        home();
        key(RIGHT_SOFT);
        choose("Requests");
        choose("* erin");
        assertEquals("erin@localhost", alert());
        // Opening the request already clears it from the server's pending store, before the alert
        // is dismissed.
        waitFor(() -> server.getUser("alice").pending.isEmpty());
        key(LEFT_SOFT);
        waitFor(() -> server.getUser("alice").roster.get("erin@localhost") != null);
        assertEquals(0, Notifications.counts[1]);

        home();
        key(RIGHT_SOFT);
        assertEquals("See you at the rehearsal.", menu()[0]);
        // With every count at zero, the current type falls back to -1.
        assertEquals(0, Notifications.getTotal());
        assertEquals(-1, Notifications.currentType);
    }

    @Test
    public void inboxAndSentListTheStoredMessagesUnderTheirFolder() throws Exception {
        home();
        key(LEFT_SOFT);
        choose("Messages");
        choose("Inbox");
        assertEquals("Inbox", field(top(), "title"));
        // The inbox lists three stored messages.
        assertEquals(3, menu().length);

        home();
        selectRow(app.findContact("carol@localhost"));
        key(FIRE);
        choose("Send message");
        enter("Lunch?");
        home();
        key(LEFT_SOFT);
        choose("Messages");
        choose("Sent");
        assertEquals("Sent", field(top(), "title"));
        // A message just sent to carol shows first in Sent, labelled with her display name.
        assertEquals("Carol: Lunch?", menu()[0]);
    }
}
