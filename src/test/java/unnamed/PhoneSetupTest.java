/*
 * Runs first-start setup with a Dutch number typed with a dash and a space. It checks that the
 * server stored the number in international form, that buzz was switched on with it, and that the
 * account's country is NL. It then deletes the number from My account and checks that buzz is off
 * again on the server and in the feature tokens.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PhoneSetupTest {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    @Test
    public void setupRegistersTheCorrectedNumberThenChangeAndDeleteWork() {
        assertEquals("Continue", screen().leftLabel);
        key(LEFT_SOFT);
        assertEquals("Africa", choice().getItems()[0]);
        // "06-8765 4321" is stored as +31687654321: the dash and space are dropped and the leading
        // 0 becomes +31.
        toNumber("06-8765 4321");
        waitFor(() -> screen().getSelectedItem() instanceof TextFieldItem && app.getActivePopup() == null);
        assertEquals("+31687654321", ((TextFieldItem) screen().getSelectedItem()).getText());
        key(LEFT_SOFT);
        waitFor(() -> "Your name has been saved. Buzz is now enabled.".equals(alert()));
        assertEquals("+31687654321", server.getUser("alice").voicemail);
        assertEquals("True", server.getUser("alice").settings.get("allowbuzz"));
        assertTrue(app.getOwnProfile().hasData);
        assertTrue(MainController.featureTokens.indexOf("buzz") >= 0);
        assertEquals("NL", app.getAccount().countryCode);
        // After setup the app goes on to the IM accounts screen.
        key(LEFT_SOFT);
        assertEquals("IM accounts", field(screen(), "title"));

        home();
        key(LEFT_SOFT);
        choose("Settings");
        choose("My account");
        choose("My number");
        waitFor(() -> screen() instanceof ImAccountScreen && app.getActivePopup() == null);
        // An existing number opens its screen with an Options menu offering Change and Delete.
        assertEquals("Options", screen().leftLabel);
        key(LEFT_SOFT);
        assertEquals("Change", menu()[0]);
        choose("Delete");
        waitFor(() -> "Buzz has been switched off.".equals(alert()));
        assertNull(server.getUser("alice").voicemail);
        waitFor(() -> "False".equals(server.getUser("alice").settings.get("allowbuzz")));
        assertTrue(MainController.featureTokens.indexOf("buzz") < 0);
    }
}
