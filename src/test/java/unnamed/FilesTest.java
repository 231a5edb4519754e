/*
 * Has bob send a shared picture, a voice message and two buzzes, checks how each is counted, then
 * opens the matching notification lists from the right soft key menu.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class FilesTest {
    /**
     * Builds a message from bob carrying an out-of-band (jabber:x:oob) attachment; its type
     * attribute decides whether it counts as a file or a voice message, and the name serves as
     * both body and description.
     */
    private static String shared(String type, String name) {
        return "<message to='alice@localhost' type='chat'><body>" + name + "</body><x xmlns='jabber:x:oob' type='" + type
                + "'><url>http://localhost/media/bob/m4</url><desc>" + name + "</desc></x></message>";
    }

    @Test
    public void sharedItemsAreFilesOrVoiceMessagesAndABuzzIsAnAlertWhenAllowed() throws Exception {
        startAtHome();
        Peer bob = new Peer("bob");
        bob.send(shared("picture", "Drum kit"));
        waitFor(() -> Notifications.currentType == 6);
        bob.send(shared("voicemessage", "Hello from Bob"));
        waitFor(() -> Notifications.currentType == 7);
        String buzz = "<message to='alice@localhost' id='b1'><attention xmlns='urn:xmpp:attention:0'/></message>";
        bob.send(buzz);
        // Buzz starts off, so the first one is answered with a refusal that reaches bob's socket.
        waitFor(() -> bob.got("buzz not allowed"));
        // Setting the server value directly lets the second buzz through without the app's
        // settings screen.
        server.getUser("alice").settings.put("allowbuzz", "True");
        bob.send(buzz);
        waitFor(() -> Notifications.currentType == 2);
        assertEquals(1, Notifications.counts[5]);
        assertEquals(1, Notifications.counts[6]);

        home();
        key(RIGHT_SOFT);
        // The menu lists only categories with something waiting, each with its count; the two
        // messages and the request were already there at start.
        assertArrayEquals(new String[] { "Messages (2)", "Voicemail (1)", "Alerts (1)", "Files (1)", "Requests (1)" }, menu());
        choose("Files");
        assertEquals("Drum kit", menu()[0]);
        home();
        key(RIGHT_SOFT);
        choose("Voicemail");
        assertEquals("* Bob: Hello from Bob", menu()[0]);
        home();
        key(RIGHT_SOFT);
        choose("Alerts");
        assertEquals("* Bob: Buzz", menu()[0]);
    }
}
