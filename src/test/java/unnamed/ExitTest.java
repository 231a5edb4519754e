/*
 * Checks that Exit shows a signing-out alert, that the server then sees alice offline, and that
 * the MIDlet stops, leaving the app disconnected.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitSignsOutThenQuits() throws Exception {
        startAtHome();
        key(LEFT_SOFT);
        choose("Exit");
        assertEquals("Signing out...", alert());
        poll(() -> !server.getUser("alice").isOnline());
        poll(() -> !(MIDletBridge.getCurrentMIDlet() instanceof com.quabedor.Quabedor));
        assertFalse(MainController.connected);
    }
}
