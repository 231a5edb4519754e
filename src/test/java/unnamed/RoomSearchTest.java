/*
 * Browses and searches the chat room list with the phone keys and checks the paged results: ten
 * rows a page with an "a-b of n" label, More and Back on the soft keys, per-row lock flags, a
 * no-match alert and the occupied-only filter. Both tests share the client and server started once
 * by setUp.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RoomSearchTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startAtHome();
    }

    @Test
    public void listShowsPagesOfTenWithMoreAndBack() {
        roomMenu("Room list");
        key(LEFT_SOFT);
        assertEquals(10, results().getItems().length);
        assertEquals("1-10 of 25", field(results(), "label"));
        // Each row is expected as the room jid followed by occupants over maximum, 0 of 20 for the
        // first room by name.
        assertEquals("art@conference.localhost (0/20)", results().getItems()[0]);
        assertEquals("More", screen().leftLabel);
        key(LEFT_SOFT);
        waitFor(() -> "11-20 of 25".equals(field(results(), "label")));
        // This is counted on the second page, so the last page, which holds locked rooms, can be
        // checked for more pixels of this colour.
        int noLock = pixels(0x333333);
        key(LEFT_SOFT);
        waitFor(() -> "21-25 of 25".equals(field(results(), "label")));
        assertArrayEquals(new boolean[] { true, false, false, false, true }, (boolean[]) field(results(), "locked"));
        assertTrue(pixels(0x333333) >= noLock + 7 * 5);
        // The third page ends at 25 of 25, so the More label is gone.
        assertNull(screen().leftLabel);
        key(RIGHT_SOFT);
        assertEquals("Chat rooms", field(screen(), "title"));
    }

    @Test
    public void searchFindsByNameOrSaysNothingMatched() {
        roomMenu("Search rooms");
        key(FIRE);
        enter("zzz");
        key(LEFT_SOFT);
        waitFor(() -> "No rooms found.".equals(alert()));
        key(LEFT_SOFT, FIRE);
        enter("oo");
        key(LEFT_SOFT);
        // Matches are substring hits on the room name, listed in name order.
        assertArrayEquals(new String[] { "books@conference.localhost (0/20)", "cooking@conference.localhost (0/20)", "football@conference.localhost (0/20)" }, results().getItems());
        assertEquals("1-3 of 3", field(results(), "label"));
        key(RIGHT_SOFT, FIRE);
        enter("e");
        key(LEFT_SOFT);
        waitFor(() -> "1-10 of 11".equals(field(results(), "label")));
        key(LEFT_SOFT);
        waitFor(() -> "11 of 11".equals(field(results(), "label")));
        assertEquals("travel@conference.localhost (0/20)", results().getItems()[0]);
        key(RIGHT_SOFT, FIRE);
        enter("");
        key(DOWN, FIRE);
        assertTrue(((CheckBoxItem) screen().getSelectedItem()).isChecked());
        key(LEFT_SOFT);
        assertArrayEquals(new String[] { "lobby@conference.localhost (2/20)", "music@conference.localhost (1/20)", "tiny@conference.localhost (1/1)" }, results().getItems());
        key(RIGHT_SOFT);
        assertTrue(field(screen(), "title").toString().startsWith("Search"));
    }
}
