/*
 * Starts the client with no prior login and follows it through login, past the two setup screens
 * and into the roster, checking the soft-key labels and the order of group and contact rows.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartLogsInAndLeadsThroughTheSetupToTheRoster() throws Exception {
        start();
        assertTrue(server.getUser("alice").isOnline());
        assertTrue(screen() instanceof ImAccountScreen);
        assertEquals("Continue", screen().leftLabel);
        assertEquals("Skip", screen().rightLabel);

        key(RIGHT_SOFT);
        assertTrue(screen() instanceof ImAccountScreen);
        assertEquals("IM accounts", field(screen(), "title"));
        assertEquals("Done", screen().rightLabel);

        key(RIGHT_SOFT);
        assertSame(app.getMainScreen(), screen());
        assertEquals("Quabedor", field(screen(), "title"));
        assertEquals("Menu", screen().leftCommand);
        StringBuilder rows = new StringBuilder();
        // Reads rows until getItem gives null; a group row adds its name and a contact row adds
        // its jid.
        for (int row = 0; list().getItem(row) != null; row++) {
            Object item = list().getItem(row);
            rows.append(item instanceof Contact ? ((Contact) item).jid : ((Context) item).name).append(' ');
        }
        // bob is listed under two groups, so a contact gets a row in each of its groups.
        assertTrue(rows.toString(), rows.toString().startsWith("Friends bob@localhost carol@localhost Work bob@localhost dave@localhost Family "));
        assertTrue(rows.toString(), rows.toString().contains("Everyone "));
        assertTrue(rows.toString(), rows.toString().contains("heidi@localhost"));
    }
}
