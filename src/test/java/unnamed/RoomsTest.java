/*
 * Joins, creates, cancels and clears chat rooms with the phone keys, and checks each result both
 * on the client and in the server's room table. inRoom looks for the mobile resource among a
 * room's occupants. All tests share the client and server started once in setUp, so a room joined
 * in one test stays joined in the next.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class RoomsTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startAtHome();
    }

    private static void pick(String room) {
        IconChoiceList list = results();
        // Moves the selection down until the selected row's text starts with the room name and
        // '@', and fails after ten steps.
        for (int i = 0; !list.getItems()[list.getSelectedIndex()].startsWith(room + "@"); i++) {
            assertTrue(room, i < 10);
            key(DOWN);
        }
        key(FIRE);
    }

    private static boolean inRoom(String room) {
        return server.getRooms().get(room).occupants.containsValue("alice@localhost/mobile");
    }

    @Test
    public void joiningARoomAsksForItsPasswordWhenItHasOne() {
        roomMenu("Room list");
        key(LEFT_SOFT);
        pick("games");
        waitFor(() -> screen() == app.getMainScreen());
        assertTrue(inRoom("games"));
        assertTrue(app.getRoomSection().members.contains(app.getRoomCache().get("games@conference.localhost")));

        roomMenu("Search rooms");
        key(FIRE);
        enter("secret");
        key(LEFT_SOFT);
        pick("secret");
        // The chosen room has a password, so the join opens a password prompt instead of going to
        // the main screen.
        waitFor(() -> "Password required".equals(field(screen(), "title")));
        key(FIRE);
        enter("wrong");
        key(LEFT_SOFT);
        // A wrong password leaves the prompt open once the popup closes, and the user stays out of
        // the room.
        waitFor(() -> app.getActivePopup() == null && "Password required".equals(field(screen(), "title")));
        assertFalse(inRoom("secret"));
        key(FIRE);
        enter("hush");
        key(LEFT_SOFT);
        waitFor(() -> screen() == app.getMainScreen());
        assertTrue(inRoom("secret"));
    }

    @Test
    public void aFullRoomRefusesTheJoin() {
        roomMenu("Search rooms");
        key(FIRE);
        enter("tiny");
        key(LEFT_SOFT);
        pick("tiny");
        // tiny is listed as 1/1 in the search tests, so it is full, and the join ends in the
        // generic error alert.
        waitFor(() -> "An error occurred. Please try again.".equals(alert()));
        assertFalse(inRoom("tiny"));
    }

    @Test
    public void cancellingTheJoinLeavesTheRoom() {
        roomMenu("Room list");
        key(LEFT_SOFT);
        results();
        // The three presses go in one ui call with no waiting between them, so the join is
        // cancelled as soon as it starts.
        ui(() -> {
            screen().handleKeyPress(DOWN, Canvas.DOWN);
            screen().handleKeyPress(FIRE, Canvas.FIRE);
            screen().handleKeyPress(RIGHT_SOFT, 0);
        });
        assertNull(app.getActivePopup());
        key(RIGHT_SOFT, LEFT_SOFT);
        // After the cancel, the second row, books, still shows no occupants, and the room is
        // neither joined nor cached.
        assertEquals("books@conference.localhost (0/20)", results().getItems()[1]);
        assertFalse(inRoom("books"));
        assertNull(app.getRoomCache().get("books@conference.localhost"));
    }

    @Test
    public void createdRoomsAreJoinedListedAndFoundLater() {
        roomMenu("Create room");
        key(LEFT_SOFT);
        assertEquals("Please enter a room name.", alert());
        key(LEFT_SOFT, FIRE);
        enter("a b");
        key(LEFT_SOFT);
        assertEquals("Use only letters, digits, '-', '_' and '.'.", alert());
        key(LEFT_SOFT, FIRE);
        enter("picnic");
        key(LEFT_SOFT);
        // The server creates a new room locked, so the client's configuration step has to unlock
        // it, as the next assertion checks.
        waitFor(() -> screen() == app.getMainScreen() && app.getRoomCache().get("picnic@conference.localhost") != null);
        assertFalse(server.getRooms().get("picnic").locked);
        assertTrue(inRoom("picnic"));

        roomMenu("Search rooms");
        key(FIRE);
        enter("picnic");
        key(LEFT_SOFT);
        assertEquals("picnic@conference.localhost (1/20)", results().getItems()[0]);
    }

    @Test
    public void aPrivateRoomGetsItsConfirmedPasswordFirst() {
        roomMenu("Create private room");
        key(FIRE);
        enter("vault");
        key(LEFT_SOFT);
        // Once the name is taken, the screen gains a confirm field; the three alerts that follow
        // are for an empty, an unconfirmed and a mismatched password.
        waitFor(() -> field(screen(), "confirmField") != null && app.getActivePopup() == null);
        key(LEFT_SOFT);
        assertEquals("Password is required.", alert());
        key(LEFT_SOFT, FIRE);
        enter("pw1");
        key(LEFT_SOFT);
        assertEquals("Confirm password is required.", alert());
        key(LEFT_SOFT, FIRE);
        enter("pw2");
        key(LEFT_SOFT);
        assertEquals("The passwords do not match.", alert());
        key(LEFT_SOFT, DOWN, FIRE);
        enter("pw1");
        key(LEFT_SOFT);
        waitFor(() -> screen() == app.getMainScreen());
        // The confirmed password reaches the server as the room's secret.
        assertEquals("pw1", server.getRooms().get("vault").password);
    }

    @Test
    public void clearEmptiesTheRoomSection() {
        roomMenu("Room list");
        key(LEFT_SOFT);
        pick("cars");
        waitFor(() -> screen() == app.getMainScreen());
        assertTrue(app.getRoomSection().getCount() > 0);
        roomMenu("Clear list");
        assertEquals(0, app.getRoomSection().getCount());
        // Clearing also empties the rooms saved on the phone, not just the visible section.
        assertEquals(0, Account2.loadRooms().size());
        roomMenu("Room list");
        key(LEFT_SOFT);
        pick("cars");
        waitFor(() -> app.getRoomSection().getCount() == 1);
    }
}
