/*
 * Starts without skipping setup and walks the first-start phone number step with numbers the
 * server rejects: letters, a short number, and one already registered to bob, each ending in its
 * own alert.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PhoneNumberRefusalTest {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    @Test
    public void numbersTheServerCannotTakeAreRefused() {
        key(LEFT_SOFT);
        toNumber("abc");
        waitFor(() -> "No name was found for this number.".equals(alert()));
        key(LEFT_SOFT);
        key(FIRE);
        enter("0612");
        key(LEFT_SOFT);
        waitFor(() -> "The request was not accepted.".equals(alert()));
        key(LEFT_SOFT);
        key(FIRE);
        enter("0612345678");
        key(LEFT_SOFT);
        // The third number passes the lookup and shows a form with an account field; confirming it
        // then runs into the number bob holds.
        waitFor(() -> screen().getSelectedItem() instanceof TextFieldItem && app.getActivePopup() == null && field(screen(), "accountField") != null);
        key(LEFT_SOFT);
        waitFor(() -> "number in use".equals(alert()));
        assertEquals("+31612345678", server.getUser("bob").voicemail);
        assertNotEquals("+31612345678", server.getUser("alice").voicemail);
    }
}
