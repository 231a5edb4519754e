/*
 * Checks the main list's keys: the cursor moves over group headers and contacts, a header folds
 * and unfolds, and a digit jumps to a contact by its letters.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class ContactListTest {
    @Test
    public void cursorMovesHeadersFoldAndDigitsJumpToAContact() throws Exception {
        startAtHome();
        assertEquals(Boolean.TRUE, field(list(), "focused"));
        PendingInvite friends = app.findGroup("Friends");
        selectRow(friends);
        assertEquals(0, list().getSelectedIndex());
        // From Friends at index 0, two downs pass bob and land on carol.
        key(DOWN, DOWN);
        assertSame(app.findContact("carol@localhost"), list().getSelected());
        key(UP, UP);
        assertSame(friends, list().getSelected());

        key(FIRE);
        choose("Collapse Friends");
        assertFalse(friends.expanded);
        assertEquals("Work", ((Context) list().getItem(1)).name);
        key(RIGHT);
        assertTrue(friends.expanded);
        assertSame(app.findContact("bob@localhost"), list().getItem(1));

        selectRow(app.findContact("frank@localhost"));
        // The jump works from any row: key 4 puts "g" in the overlay and moves the cursor to
        // grace.
        key('4');
        waitFor(() -> list().getSelected() == app.findContact("grace@localhost"));
        assertEquals("g", screen().overlay.getInputText());
    }
}
