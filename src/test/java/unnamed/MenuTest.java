/*
 * Checks the left soft key menu and its Settings submenu, that the right soft key closes the menu
 * and stops it running, and that the room section's menu opens a search form whose field takes
 * typed text.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void softKeyOpensTheMenusBackClosesThemAndTheRoomFormTakesText() throws Exception {
        startAtHome();
        key(LEFT_SOFT);
        assertEquals("Messages (2)", menu()[0]);
        choose("Settings");
        assertArrayEquals(new String[] { "Preferences", "IM accounts", "My account" }, menu());
        key(RIGHT_SOFT);
        assertNull(menu());
        assertFalse(screen().running);

        selectRow(app.getRoomSection());
        key(FIRE);
        assertEquals("Room list", menu()[0]);
        choose("Search rooms");
        assertTrue(screen() instanceof ScreenChatRoomForm);
        key(FIRE);
        enter("lobby");
        assertEquals("lobby", ((TextFieldItem) screen().getSelectedItem()).getText());
    }
}
