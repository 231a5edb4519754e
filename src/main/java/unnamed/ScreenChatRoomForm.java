/*
 * Drives the chat-room screens as one form whose integer mode picks what is shown: listing or
 * searching rooms (1, 5), paged results (6, 7), creating a room (2, 3), setting a new room's
 * password (4) and entering a password to join (8). onShow builds the items and navigation
 * labels for the current mode, and key handlers send session requests or switch mode and call
 * restart. Room-list replies come back through handleResult, which fills the parallel result
 * arrays and moves into a results mode. The room name and the mode to return to from the password
 * prompt are static, so all instances share them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class ScreenChatRoomForm extends MenuPanel implements ActionHandler, Command {
   
    /**
     * Room JIDs of the current results page; userCounts, maxCounts and lockFlags are parallel
     * arrays indexed the same way.
     */
    private String[] roomJids;
    private String[] userCounts;
    private String[] maxCounts;
    private String[] lockFlags;
    /**
     * Zero-based index of the first row of the current page within the whole result set.
     */
    private int offset;
    /**
     * Total number of matches reported by the server, read with Account2.getSetCount.
     */
    private int total;
    /**
     * True when rows exist past this page; only meaningful in modes 6 and 7.
     */
    private boolean hasMore;
    private IconChoiceList list;
    /**
     * Screen mode that selects the items, labels and key behaviour; see the case comments below.
     */
    private int mode;
    /**
     * Filter checkbox created in mode 1 or 5 and read again when paging in modes 6 and 7.
     */
    private CheckBoxItem filterBox;
    private TextFieldItem searchField;
    private TextFieldItem roomNameField;
    private TextFieldItem passwordField;
    private TextFieldItem confirmField;
    /**
     * Static, so a name set by one instance is seen by every instance.
     */
    private static String roomName;
    /**
     * Mode to restore when the password prompt is cancelled; 8 here means there is no earlier form
     * to return to.
     */
    private static int previousMode;
    /**
     * Password accepted in mode 4, reused in handleResult when a room needs to be joined with it.
     */
    private String joinPassword;
    
    /**
     * Joins an existing room: records the name, shows a progress dialog, makes a new ChatRoom2 the
     * display's current room with the given password (null from onMenuKey) and hands further
     * session actions to the display before sending the join for the room's jid.
     */
    private void enterRoom(String name, String password) {
        roomName = name;
        String message = Account2.formatTextWithArg(TextIds.JOINING_ROOM_PROGRESS, roomName);
        display.showAlert(1, null, null, message, this, null);
        ChatRoom2 room = new ChatRoom2(roomName);
        display.setCurrentRoom(room);
        display.setRoomPassword(password);
        display.getClient().setActionHandler(display);
        display.getClient().joinRoom(room.jid);
    }
    
    /**
     * Switches this form to the password prompt for a room. If it is already in mode 8,
     * previousMode becomes 8, and cancelling then leaves the screen instead of restoring a form.
     */
    public void promptPassword(String name) {
        roomName = name;
        previousMode = mode;
        mode = 8; // prompt password mode
        restart();
    }
    
    public ScreenChatRoomForm(int mode) {
        this.mode = mode;
        // Enables the middle hint for every mode.
        showMidHint = true;
    }
    
    /**
     * Builds the content for the current mode in two passes: first the items, then the left and
     * right navigation labels.
     */
    public void onShow() {
        // Resets the scroll bar width for the newly built content.
        thumbLength = -1;
        
        // setup input stuff
        switch (mode) {
            case 1:
                setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.ROOM_LIST_TITLE)));
                addItem(new LabelItem(0, 20, 0x2, 0, 0x2, 0x2, this, Account2.getTextById(TextIds.ROOM_LIST_INFO), font));
                // Filter option passed to requestRoomList as filterBox.getValue() when the
                // search is sent.
                filterBox = new CheckBoxItem(0, 20, 0x4, 0, 0x2, 0x2, this, font, 1, Account2.getTextById(TextIds.ROOM_FILTER_OPTION));
                addItem(filterBox);
                break;
            case 2:
            case 3:
                setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.CREATE_ROOM_TITLE)));
                String prompt;
                if (mode == 2) {
                    prompt = Account2.getTextById(TextIds.CREATE_ROOM_INFO);
                } else {
                    prompt = Account2.getTextById(TextIds.CREATE_CONFIGURED_ROOM_INFO);
                }
                addItem(new LabelItem(0, 20, 0x2, 0, 0x2, 0x2, this, prompt, font));
                roomNameField = new TextFieldItem(0, 20, 0x8, 0, 0x2, 0x2, this, font, TextField.ANY, 50, Account2.getTextById(TextIds.ROOM_NAME_LABEL), titleFont);
                addItem(roomNameField);
                break;
            case 4:
                setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.CREATE_ROOM_TITLE)));
                addItem(new LabelItem(0, 20, 0x2, 0, 0x2, 0x2, this, Account2.getTextById(TextIds.SET_PASSWORD_INFO), font));
                passwordField = new TextFieldItem(0, 20, 0x4, 0, 0x2, 0x2, this, font, TextField.PASSWORD, 25, Account2.getTextById(TextIds.PASSWORD_LABEL), titleFont);
                addItem(passwordField);
                confirmField = new TextFieldItem(0, 20, 0x2, 0, 0x2, 0x2, this, font, TextField.PASSWORD, 25, Account2.getTextById(TextIds.CONFIRM_PASSWORD_LABEL), titleFont);
                addItem(confirmField);
                break;
            case 5: // search room
                setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.SEARCH_ROOMS_TITLE)));
                addItem(new LabelItem(0, 20, 0x2, 0, 0x2, 0x2, this, Account2.getTextById(TextIds.SEARCH_ROOMS_INFO), font));
                searchField = new TextFieldItem(0, 20, 0x8, 0, 0x2, 0x2, this, font, TextField.ANY, 50, Account2.getTextById(TextIds.SEARCH_TEXT_LABEL), titleFont);
                addItem(searchField);
                filterBox = new CheckBoxItem(0, 20, 0x4, 0, 0x2, 0x2, this, font, 1, Account2.getTextById(TextIds.ROOM_FILTER_OPTION));
                addItem(filterBox);
                break;
            case 6: // list of rooms
            case 7: // sub-mode of 6 for 'search rooms'
                setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.ROOM_RESULTS_TITLE)));
                // Results page: one icon row per room, labelled with its user counts and a lock
                // flag.
                Image joinedIcon = display.getIconLoader().loadIcon("chatroomjoined");
                Image lockedIcon = display.getIconLoader().loadIcon("lock");
                list = new IconChoiceList(width, viewHeight, 0x4, this, joinedIcon, lockedIcon, true, font);
                addItem(list);
                
                // One-based range of the rows shown, e.g. offset 10 with 10 names gives "11" to
                // "20" out of total.
                String start = String.valueOf(offset + 1);
                String end = String.valueOf(offset + roomJids.length);
                String count = String.valueOf(total);
                String hint = null;
                // A page holding a single row has equal start and end, so the single-row hint is
                // used instead of a range.
                if (!start.equals(end)) {
                    hint = Account2.formatText(TextIds.RESULTS_RANGE_HINT, new String[] { start, end, count });
                } else {
                    hint = Account2.formatText(TextIds.RESULTS_SINGLE_HINT, new String[] { start, count });
                }
                list.setHint(hint, font);
                String[] labels = new String[roomJids.length];
                for (int i = 0; i < labels.length; i++) {
                    // Label format is the room JID, users and maximum, e.g. "lobby@conference.localhost (2/20)".
                    labels[i] = roomJids[i] + " (" + userCounts[i] + "/" + maxCounts[i] + ")";
                }
                list.setItems(labels);
                
                for (int i = 0; i < lockFlags.length; i++) {
                    // A row is marked locked when its lock flag reads "true" in any letter case;
                    // any other text leaves it unmarked.
                    list.setLocked(i, lockFlags[i].toLowerCase().equals("true"));
                }
                
                list.setInteractive(true);
                // Page size is 10, matching the count sent with requestRoomList; e.g. offset 10
                // and total 25 gives 20 < 25, so there is more.
                hasMore = (offset + 10 < total);
                break;
            case 8: // prompt for password
                setTitle(Account2.truncateText(titleFont, width, Account2.getTextById(TextIds.ROOM_PASSWORD_TITLE)));
                addItem(new LabelItem(0, 20, 0x2, 0, 0x2, 0x2, this, Account2.getTextById(TextIds.ROOM_PASSWORD_INFO), font));
                passwordField = new TextFieldItem(0, 20, 0x8, 0, 0x2, 0x2, this, font, TextField.PASSWORD, 25, Account2.getTextById(TextIds.PASSWORD_LABEL), titleFont);
                addItem(passwordField);
                break;
        }
        
        // update labels in Navigation Bar
        switch (mode) {
            case 1:
                setLeftLabel(Account2.getTextById(TextIds.CMD_FIND));
                setRightLabel(Account2.getTextById(TextIds.CMD_CANCEL));
                break;
            case 2:
            case 3:
                setLeftLabel(Account2.getTextById(TextIds.CMD_CREATE));
                setRightLabel(Account2.getTextById(TextIds.CMD_CANCEL));
                break;
            case 4:
                setLeftLabel(Account2.getTextById(TextIds.CMD_OK));
                setRightLabel(Account2.getTextById(TextIds.CMD_CANCEL));
                break;
            case 5: // search room
                setLeftLabel(Account2.getTextById(TextIds.CMD_FIND));
                setRightLabel(Account2.getTextById(TextIds.CMD_CANCEL));
                break;
            case 6: // list of rooms
            case 7: // search rooms -- result of
                // The left label reads More only while another page exists; otherwise it is
                // cleared.
                if (hasMore) setLeftLabel(Account2.getTextById(TextIds.CMD_MORE));
                else setLeftLabel(null);
                setRightLabel(Account2.getTextById(TextIds.CMD_BACK));
                break;
            case 8:
                setLeftLabel(Account2.getTextById(TextIds.CMD_OK));
                setRightLabel(Account2.getTextById(TextIds.CMD_CANCEL));
                break;
        }
    }
    
    /**
     * Scroll position and content height come from the results list only in modes 6 and 7; every
     * other mode reports 0.
     */
    public int getScrollOffset() {
        if (list != null && (mode == 7 || mode == 6)) return list.getScrollOffset();
        else return 0;
    }
    
    public int getContentHeight() {
        if (list != null && (mode == 7 || mode == 6)) return list.getContentHeight();
        else return 0;
    }
    
    /**
     * Reports every unhandled key as not consumed.
     */
    public boolean onUnhandledKey(int keyCode, int gameAction) {
        return false;
    }
    
    /**
     * Acts on the select key according to mode; modes 1, 5, 6, 7 send room queries whose replies
     * arrive in handleResult because this form registers itself as the room listener.
     */
    public void onSelectKey() {
        // Empty parent lists all rooms; a search passes the text typed into searchField.
        String parent = "";
        switch (mode) {
            case 1: // list rooms
            case 5: // search rooms
                if (mode == 5) {
                    parent = searchField.getText();
                }
                
                // A new query always starts from the first row.
                offset = 0;
                display.showAlert(1, null, null, Account2.getTextById(TextIds.SEARCHING_ROOMS_PROGRESS), null, null);
                display.getClient().setRoomListener(this);
                display.getClient().requestRoomList(parent, 10, offset, filterBox.getValue());
                break;
            case 6: // list of rooms
            case 7: // sub-mode of 6 for 'search rooms'
                // Without more rows the key does nothing.
                if (hasMore) {
                    if (mode == 7) {
                        // Mode 7 is reached only from mode 5, so searchField still holds the search
                        // text.
                        parent = searchField.getText();
                    }
                    // Asks for the rows after those just shown, e.g. offset 0 with 10 names requests
                    // from offset 10; offset advances when that page arrives.
                    display.showAlert(1, null, null, Account2.getTextById(TextIds.SEARCHING_ROOMS_PROGRESS), null, null);
                    display.getClient().setRoomListener(this);
                    display.getClient().requestRoomList(parent, 10, offset + roomJids.length, filterBox.getValue());
                }
                break;
            case 2:
            case 3:
                // Empty and invalid names stop here with an error, and nothing is sent.
                roomName = roomNameField.getText();
                if (roomName.length() == 0) {
                    display.showError(Account2.getTextById(TextIds.EMPTY_ROOM_NAME_ERROR), true, false);
                } else {
                    if (Account2.containsNoSpecialChars(roomName)) {
                        String message = Account2.formatTextWithArg(TextIds.CREATING_ROOM_PROGRESS, roomName);
                        display.showAlert(1, null, null, message, this, null);
                        // The name is registered and the room made current before the join is
                        // sent, so handleResult can later read display.getCurrentRoom().
                        display.addRoomName(roomName);
                        ChatRoom2 room = new ChatRoom2(roomName);
                        display.setCurrentRoom(room);
                        display.repaintCanvas();
                        display.getClient().setActionHandler(display);
                        display.getClient().joinRoom(room.jid);
                    } else {
                        display.showError(Account2.getTextById(TextIds.INVALID_ROOM_NAME_ERROR), true, false);
                    }
                }
                break;
            case 4: {
                // Checks run in order: password present, confirmation present, then equality; each
                // failure focuses the field to correct and shows a prompt.
                String password = passwordField.getText();
                String passwordConfirm = confirmField.getText();
                String message;
                if (password.length() == 0) {
                    selectItem(passwordField);
                    message = Account2.getTextById(TextIds.PASSWORD_LABEL);
                    display.showAlert(3, null, Account2.formatTextWithArg(TextIds.FIELD_REQUIRED, message), this);
                } else if (passwordConfirm.length() == 0) {
                    selectItem(confirmField);
                    message = Account2.getTextById(TextIds.CONFIRM_PASSWORD_LABEL);
                    display.showAlert(3, null, Account2.formatTextWithArg(TextIds.FIELD_REQUIRED, message), this);
                } else if (!passwordConfirm.equals(password)) {
                    selectItem(passwordField);
                    display.showAlert(3, null, Account2.getTextById(TextIds.PASSWORD_MISMATCH_ERROR), this);
                } else {
                    joinPassword = password;
                    message = Account2.formatTextWithArg(TextIds.SETTING_PASSWORD_PROGRESS, roomName);
                    display.showAlert(1, null, null, message, this, null);
                    // Joins the room created earlier, which is still the display's current room,
                    // using the confirmed password.
                    display.getClient().submitRoomConfig(display.getCurrentRoom().jid, joinPassword);
                }
                break;
            }
            case 8: {
                String message;
                String password = passwordField.getText();
                if (password.length() == 0) {
                    selectItem(passwordField);
                    message = Account2.getTextById(TextIds.PASSWORD_LABEL);
                    display.showAlert(3, null, Account2.formatTextWithArg(TextIds.FIELD_REQUIRED, message), this);
                } else {
                    // Uses the static roomName set by promptPassword.
                    enterRoom(roomName, password);
                }
                break;
            }
        }
    }
    
    /**
     * Processes session replies; type 4 is an error and 3 a successful result, and replies that
     * are not stanzas are ignored.
     */
    public void handleResult(XmlElement result, int type) {
        if (!(result instanceof Stanza)) {
            return;
        }
        
        Stanza stanza = (Stanza) result;
        
        // 4: error result, 3: successful result
        if (type == 4) {
            // Falls back to a generic message when the stanza carries no error text.
            String error = Account2.getErrorText(stanza);
            if (error == null) {
                error = Account2.getTextById(TextIds.ERROR_GENERIC);
            }
            display.showError(error, true, false);
        } else if (Account2.isRequestRoomConfigForm(stanza)) {
            if (type == 3) {
                // Mode 2 joins straight away; any other mode moves to mode 4 so a password is set
                // first.
                if (mode == 2) {
                    // join room directly
                    display.getClient().submitRoomConfig(display.getCurrentRoom().jid, joinPassword);
                } else {
                    mode = 4; // Enter room password screen
                    restart();
                    display.repaintCanvas();
                }
            }
        } else if (Account2.isSubmitRoomConfigForm(stanza)) {
            if (type == 3) {
                // After the configuration is accepted, the current room becomes the current
                // object, is added to the room list and is marked resolved.
                ChatRoom2 c = display.getCurrentRoom();
                display.setCurrentObject(c);
                display.addRoom(c); // add room to list
                c.resolved = true;
                display.repaintCanvas();
            }
        } else if (Account2.isSearchRooms(stanza)) {
            // Field 1 holds the room JIDs; null means no rooms matched and the form stays in its
            // mode.
            String[] jids = Account2.getRoomField(stanza, 1);
            if (jids == null) {
                display.showError(Account2.getTextById(TextIds.NO_ROOMS_FOUND), false, false);
            } else {
                userCounts = Account2.getRoomField(stanza, 2);
                maxCounts = Account2.getRoomField(stanza, 3);
                lockFlags = Account2.getRoomField(stanza, 4);
                total = Account2.getSetCount(stanza);
                if (mode == 6 || mode == 7) {
                    offset += roomJids.length;
                }
                roomJids = jids;
                display.restoreDisplayable();
                
                // A search in mode 5, or its next page in mode 7, shows mode 7 so Back returns to
                // the search form; any other mode moves to 6.
                if (mode == 5 || mode == 7) {
                    mode = 7;
                } else {
                    mode = 6;
                }
                restart();
                display.repaintCanvas();
            }
        }
    }
    
    /**
     * Opens the selected result. A cached room opens only once resolved, a cached room that is not
     * resolved does nothing, and an uncached room is joined with no password.
     */
    public void onMenuKey() {
        switch (mode) {
            case 7: // sub-mode of 6 for 'search rooms'
            case 6: // list of rooms
                String room = roomJids[list.getSelectedIndex()];
                ChatRoom2 c = null;
                
                if (display.getRoomCache() != null) {
                    c = (ChatRoom2) display.getRoomCache().get(room);
                }
                
                if (c != null) {
                    if (c.resolved) {
                        display.setCurrentObject(c);
                    }
                } else {
                    enterRoom(room, null);
                }
                
                break;
        }
    }
    
    /**
     * Handles the back key: results return to their query form (6 to 1, 7 to 5), the password
     * prompt restores previousMode unless that was 8, and the other forms leave the screen.
     */
    public void onBackKey() {
        switch (mode) {
            case 6: // list of rooms
                mode = 1;
                restart();
                break;
            case 8: // prompt password
                if (previousMode == 8) {
                    display.showHomeScreen();
                } else {
                    mode = previousMode;
                    restart();
                }
                break;
            case 1: // list rooms
            case 5: // search rooms
            case 2: // create room (auto join)
            case 3: // create room (manual join)
            case 4: // enter password for password protected room
                display.showHomeScreen();
                break;
            case 7: // sub-mode of 6 for 'search rooms'
                mode = 5;
                restart();
                break;
            default:
                break;
        }
    }
    
    /**
     * Cancelling progress alert 1 (a join, a creation or a password being set) leaves the current
     * room, marking the display as loading and detaching the session's action handler first; any
     * other alert only repaints.
     */
    public void onAlertCancelled(int kind) {
        switch (kind) {
            case 1: // leave room
                display.roomLoading = true;
                display.getClient().setActionHandler(null);
                display.getClient().leaveRoom(display.getCurrentRoom().jid);
                break;
            default:
        }
        display.repaintCanvas();
    }
    
    public void paintOverlay(Graphics graphics) {}
    
    public void onOverlayShown(PopupWidget popup) {}
    
    /**
     * Timer ticks and timeouts only repaint, so progress and state changes stay visible.
     */
    public void onTick(int count) {
        display.repaintCanvas();
    }
    
    public void onTimeout(int timeout) {
        display.repaintCanvas();
    }
}
