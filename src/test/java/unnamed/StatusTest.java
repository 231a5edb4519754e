/*
 * Sets away, busy and online from the Status menu and checks the show value the server stores, the
 * presence bob receives and the title icon.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class StatusTest {
    @Test
    public void statusIsSentAsPresenceAndShownInTheTitle() throws Exception {
        startAtHome();
        Peer bob = new Peer("bob");
        waitFor(() -> app.findContact("bob@localhost").isOnline());

        key(LEFT_SOFT);
        choose("Status");
        assertFalse(top().items[0].selectable);
        choose("Away");
        waitFor(() -> "away".equals(server.getUser("alice").show));
        assertEquals(2, app.getUser().status);
        assertNotNull(field(screen(), "titleIcon"));
        waitFor(() -> bob.got("<show>away</show>"));

        key(LEFT_SOFT);
        choose("Status");
        choose("Busy");
        waitFor(() -> "dnd".equals(server.getUser("alice").show));
        key(LEFT_SOFT);
        choose("Status");
        choose("Online");
        // Choosing Online sends no show element, so the server stores null.
        waitFor(() -> server.getUser("alice").show == null);
        assertNull(field(screen(), "titleIcon"));
    }
}
