/*
 * Drives the signed-in phone through messaging while a raw-socket Peer signed in as bob watches
 * what reaches the server. Each step goes home, puts the cursor on a contact or group row, opens
 * its menu with FIRE and picks an entry. The home screen is reached once for the class, so state
 * left by one step, such as sent messages, carries into the next.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChatTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startAtHome();
    }

    /**
     * Going home first clears any popups left over, so selectRow starts from the main list and
     * choose finds the entry in the freshly opened menu.
     */
    private static void act(Object row, String entry) {
        home();
        selectRow(row);
        key(FIRE);
        choose(entry);
    }

    @Test
    public void messagesGoToAContactOrAGroupAndChatsAreAnswered() throws Exception {
        Peer bob = new Peer("bob");
        // Sending is only checked once bob's presence has reached the app, since the Peer sends
        // presence after signing in.
        waitFor(() -> app.findContact("bob@localhost").isOnline());

        act(app.findContact("bob@localhost"), "Send message");
        enter("Hi Bob");
        assertEquals("Message sent.", menu()[0]);
        waitFor(() -> bob.got("<body>Hi Bob</body>"));

        act(app.findGroup("Work"), "Send message");
        enter("Team meeting");
        waitFor(() -> bob.got("<body>Team meeting</body>"));
        // The group message also goes to dave, whose copy is looked for in the server's pending
        // store instead of on a socket.
        waitFor(() -> server.getUser("dave").pending.values().toString().contains("Team meeting"));

        act(app.findContact("bob@localhost"), "Share");
        choose("Beach photo");
        waitFor(() -> bob.got("<body>Beach photo http://localhost/media/alice/m3</body>"));
        assertTrue(bob.got("type='picture'") && bob.got("<url>http://localhost/media/alice/m3</url><desc>Beach photo</desc>"));

        bob.send("<message to='alice@localhost' type='chat'><body>Ping</body></message>");
        // Waiting on both the type and a nonzero total keeps the count assertion from running
        // before the chat was counted.
        waitFor(() -> Notifications.currentType == 5 && Notifications.getTotal() > 0);
        assertEquals(1, Notifications.counts[3]);
        home();
        key(RIGHT_SOFT);
        choose("New chats (1)");
        choose("Bob");
        // alert() joins the popup's lines with a space, so the earlier stored text and the new
        // chat line read as one string.
        assertEquals("See you at the rehearsal. Ping", alert());
        key(LEFT_SOFT);
        enter("Pong");
        waitFor(() -> bob.got("<body>Pong</body>"));
        assertEquals(0, Notifications.counts[3]);
    }

    @Test
    public void communitiesAndThePhoneBookOfferTheSearch() throws Exception {
        // With no communities found, the app offers the phone-book search, and accepting it leads
        // to an empty result list.
        home();
        key(LEFT_SOFT);
        choose("Add");
        choose("Communities");
        assertEquals("Nothing found here. Search the phone book now?", alert());
        key(LEFT_SOFT);
        waitFor(() -> menu() != null && app.getActivePopup() == null);
        assertEquals("There is nothing here.", menu()[0]);
    }
}
