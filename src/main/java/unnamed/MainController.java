package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import com.quabedor.Quabedor;

/**
 * The engine behind the MIDlet: the full-screen canvas that paints the current panel and passes
 * it the keys, the one alert slot, the phone's text box, the session and the contact model.
 */
public class MainController extends Canvas implements Command, ActionHandler, TextInputListener, Runnable, javax.microedition.lcdui.CommandListener {
    /**
     * Read once by MenuPanel when it loads.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static boolean connectionIconEnabled = true;
    public static boolean connected;
    /**
     * Space-separated feature tokens sent with every presence.
     */
    public static String featureTokens = "";
    private static String serverDomain = "";
    private static MainController instance;

    public boolean extendedMenu;
    public boolean roomLoading;
    public String pendingJid;
    public String mediaType = "";

    private MIDlet midlet;
    private Display lcd;
    private MenuPanel current;
    private MainMenuScreen home;
    private PopupWidget popup;
    private Command popupListener;
    private Session client;
    private Settings account = new Settings();
    private ProfileData profile = new ProfileData();
    private Contact user;
    private Vector groups = new Vector();
    private Hashtable contacts = new Hashtable();
    private Context roomSection;
    private Vector createdRooms = new Vector();
    private ChatRoom2 currentRoom;
    private String roomPassword;
    private Vector transports = new Vector();
    private Timer timer;
    private int ticks;
    private boolean blinking;
    private Image blankIcon;
    private TextBox textBox;
    private TextInputListener textListener;
    private javax.microedition.lcdui.Command okCommand;
    private javax.microedition.lcdui.Command cancelCommand;
    /**
     * What the text box or list popup opened here is for, and the objects a list shows.
     */
    private int textMode;
    private int listMode;
    private Vector listObjects;
    private Object selection;
    private Contact[] recipients;
    private Contact textTarget;
    private String requestJid;
    private Contact chatContact;

    public MainController(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        lcd = Display.getDisplay(midlet);
        setFullScreenMode(true);
    }

    public static MainController getInstance() {
        return instance;
    }

    public static String getServerDomain() {
        return serverDomain;
    }

    /**
     * The application's name, version and vendor, then the server host, port and domain and the
     * account's user name and password, all from the application properties.
     */
    public String[] getAppProperties() {
        String[] keys = { "MIDlet-Name", "MIDlet-Version", "MIDlet-Vendor", "Server-Host", "Server-Port", "Server-Domain", "Account-User", "Account-Password" };
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = midlet.getAppProperty(keys[i]);
            if (values[i] == null) {
                values[i] = "";
            }
        }
        return values;
    }

    public void initialize(String[] properties) {
        serverDomain = properties[5];
        Account2.loadAccount(account);
        user = new Contact(properties[6] + "@" + serverDomain, null);
        user.status = 0;
        roomSection = new Context(Account2.getTextById(MainMenuScreen.ID_509));
        Vector rooms = Account2.loadRooms();
        for (int i = 0; i < rooms.size(); i++) {
            ChatRoom2 room = new ChatRoom2((String) rooms.elementAt(i));
            room.resolved = true;
            roomSection.members.addElement(room);
        }
        PendingInvite everyone = new PendingInvite(Account2.getTextById(MainMenuScreen.ID_10004));
        everyone.setDisplayOptions(account.viewMode, account.sortOrder);
        groups.addElement(everyone);
        client = new Session(this);
        home = new MainMenuScreen();
        home.init();
        client.connect(properties[3], Integer.parseInt(properties[4]), serverDomain, properties[6], properties[7]);
    }

    /**
     * Shows the canvas again; false while no screen has been shown yet.
     */
    public boolean showCurrentScreen() {
        if (current == null) {
            return false;
        }
        lcd.setCurrent(this);
        repaintCanvas();
        return true;
    }

    public void showEditScreen() {
        showSettings(15);
    }

    public void setPaused(boolean paused) {
        if (paused) {
            stopTimer();
            stopVibrate();
        } else {
            repaintCanvas();
        }
    }

    public void shutdown() {
        stopTimer();
        client.disconnect();
        Account2.saveAccount(account);
    }

    /**
     * Signs out in the background; when the session has ended the home screen closes dialog 16.
     */
    public void reconnect() {
        new Thread(this).start();
    }

    public void run() {
        client.disconnect();
        connected = false;
        lcd.callSerially(new Runnable() {
            public void run() {
                home.onDialogClosed(16);
            }
        });
    }

    protected void paint(Graphics g) {
        if (current != null) {
            current.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            action = 0;
        }
        if (current != null) {
            current.handleKeyPress(keyCode, action);
        }
    }

    public Canvas getCanvas() {
        return this;
    }

    public String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    public void repaintCanvas() {
        repaint();
    }

    public MenuPanel getCurrentScreen() {
        return current;
    }

    public MainMenuScreen getMainScreen() {
        return home;
    }

    public PopupWidget getActivePopup() {
        return popup;
    }

    private void setCurrentScreen(MenuPanel screen) {
        popup = null;
        current = screen;
        if (screen != home) {
            screen.restart();
        }
        lcd.setCurrent(this);
        repaintCanvas();
    }

    public void showHomeScreen() {
        setCurrentScreen(home);
        home.layoutList();
        home.activate();
    }

    public void showSettings(int state) {
        setCurrentScreen(new ImAccountScreen(state));
    }

    public void showSettings(int state, Object argument) {
        setCurrentScreen(new ImAccountScreen(state, argument));
    }

    public void openRoomList(int mode) {
        setCurrentScreen(new ScreenChatRoomForm(mode));
    }

    /**
     * Steps of the first-start flow: 32 follows the phone setup with the IM accounts, 39 ends it.
     */
    public void showScreen(int step, CommandListener listener) {
        if (step == 32) {
            showSettings(20);
        } else {
            showHomeScreen();
        }
    }

    public void showAlert(int kind, String title, Image icon, String text, Command listener, Object extra) {
        String left = Account2.getTextById(TextIds.CMD_OK);
        String right = null;
        if (kind == 1 || kind == 16 || kind == 38) {
            left = null;
            right = Account2.getTextById(TextIds.CMD_CANCEL);
        } else if (kind == 7 || kind == 43) {
            right = Account2.getTextById(TextIds.CMD_CANCEL);
        } else if (kind == 47 || kind == 48) {
            left = Account2.getTextById(TextIds.CMD_DELETE);
            right = Account2.getTextById(TextIds.CMD_BACK);
        }
        popupListener = listener;
        chatContact = null;
        requestJid = null;
        popup = PopupWidget.createTextPopup(kind, text, this, current, title, left, right, icon);
        lcd.setCurrent(this);
        repaintCanvas();
    }

    public void showAlert(int kind, String title, String text, Command listener) {
        showAlert(kind, title, null, text, listener, null);
    }

    public void showError(String text, boolean isError, boolean unused) {
        showAlert(3, null, null, text, this, null);
    }

    public void restoreDisplayable() {
        popup = null;
        popupListener = null;
        chatContact = null;
        requestJid = null;
        repaintCanvas();
    }

    /**
     * Left soft key on the alert: the positive answer, which closes it unless the listener put up
     * another. Progress alerts have none.
     */
    public void onAlertAccepted(int kind) {
        Command listener = popupListener;
        PopupWidget shown = popup;
        if (kind == 1 || kind == 16 || kind == 38) {
            return;
        }
        if (listener != null && listener != this) {
            listener.onAlertAccepted(kind);
            if (popup == shown) {
                restoreDisplayable();
            }
        } else if (kind == 43) {
            showSettings(2);
        } else if (chatContact != null) {
            recipients = new Contact[] { chatContact };
            restoreDisplayable();
            openText(100, recipients[0], recipients[0].displayName, null);
        } else if (requestJid != null) {
            client.subscribe(requestJid, "subscribed");
            client.subscribe(requestJid, "subscribe");
            restoreDisplayable();
        } else {
            restoreDisplayable();
        }
    }

    /**
     * Right soft key on the alert: the negative answer, which always closes it.
     */
    public void onAlertCancelled(int kind) {
        Command listener = popupListener;
        if (listener != null && listener != this) {
            restoreDisplayable();
            listener.onAlertCancelled(kind);
            return;
        }
        if (requestJid != null) {
            client.subscribe(requestJid, "unsubscribed");
        }
        restoreDisplayable();
    }

    public void showTextBox(String unused, TextInputListener listener, String title, String text, int maxSize, int constraints, boolean unused2, Object unused3, Object unused4, boolean unused5) {
        if (okCommand == null) {
            okCommand = new javax.microedition.lcdui.Command(Account2.getTextById(TextIds.CMD_OK), javax.microedition.lcdui.Command.OK, 1);
            cancelCommand = new javax.microedition.lcdui.Command(Account2.getTextById(TextIds.CMD_CANCEL), javax.microedition.lcdui.Command.CANCEL, 2);
        }
        if (text != null && text.length() > maxSize) {
            text = text.substring(0, maxSize);
        }
        textListener = listener;
        textBox = new TextBox(title, text, maxSize, constraints);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        lcd.setCurrent(textBox);
    }

    public void hideTextBox() {
        textBox = null;
        lcd.setCurrent(this);
        repaintCanvas();
    }

    public void commandAction(javax.microedition.lcdui.Command command, Displayable displayable) {
        textListener.onTextEntered(command == okCommand ? textBox.getString() : null);
    }

    public Session getClient() {
        return client;
    }

    public MainController getIconLoader() {
        return this;
    }

    /**
     * The icon "/name.png", or a blank placeholder while there is no art for it.
     */
    public Image loadIcon(String name) {
        try {
            return Quabedor.loadImage("/" + name + ".png");
        } catch (IOException e) {
            if (blankIcon == null) {
                blankIcon = Image.createRGBImage(new int[16 * 16], 16, 16, true);
            }
            return blankIcon;
        }
    }

    public Settings getAccount() {
        return account;
    }

    public ProfileData getOwnProfile() {
        return profile;
    }

    public Contact getUser() {
        return user;
    }

    public Vector getGroups() {
        return groups;
    }

    public PendingInvite findGroup(String name) {
        for (int i = 0; i < groups.size(); i++) {
            PendingInvite group = (PendingInvite) groups.elementAt(i);
            if (group.name.equals(name)) {
                return group;
            }
        }
        return null;
    }

    public Contact findContact(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return (Contact) contacts.get(slash < 0 ? jid : jid.substring(0, slash));
    }

    public void removeContact(Contact contact) {
        contacts.remove(contact.jid);
        leaveGroups(contact);
        Notifications.getContacts().removeElement(contact);
    }

    private void leaveGroups(Contact contact) {
        for (int i = 0; i < groups.size(); i++) {
            ((PendingInvite) groups.elementAt(i)).members.removeElement(contact);
        }
    }

    /**
     * A roster item from the server: adds, updates or (subscription "remove") drops the contact.
     * Gateway items "key.domain" mark that transport as registered. Every contact is also a
     * member of the last group, the reserved one.
     */
    public void updateRosterItem(String jid, String name, String subscription, String[] itemGroups) {
        Contact contact = findContact(jid);
        String key = null;
        if (jid.indexOf('@') < 0 && jid.endsWith("." + serverDomain)) {
            key = jid.substring(0, jid.indexOf('.'));
        }
        if ("remove".equals(subscription)) {
            if (contact != null) {
                removeContact(contact);
            }
            transports.removeElement(key);
            return;
        }
        if (key != null && !transports.contains(key)) {
            transports.addElement(key);
        }
        if (contact == null) {
            contact = new Contact(jid, name);
            contacts.put(jid, contact);
        } else {
            leaveGroups(contact);
            contact.setAlias(name);
        }
        contact.groups = itemGroups != null && itemGroups.length > 0 ? itemGroups : null;
        for (int i = 0; contact.groups != null && i < contact.groups.length; i++) {
            PendingInvite group = findGroup(contact.groups[i]);
            if (group == null) {
                group = new PendingInvite(contact.groups[i]);
                group.setDisplayOptions(account.viewMode, account.sortOrder);
                groups.insertElementAt(group, groups.size() - 1);
            }
            group.addMember(contact);
        }
        ((PendingInvite) groups.lastElement()).addMember(contact);
    }

    public void refreshContacts() {
        home.refreshList();
        repaintCanvas();
    }

    /**
     * Presence of a contact, or a subscription request, which is kept as a request message.
     */
    public void onPresence(Stanza presence) {
        String from = presence.getAttribute("from");
        String type = presence.getAttribute("type");
        Contact contact = findContact(from);
        if ("subscribe".equals(type)) {
            String status = presence.getChildText("status");
            Account2 request = new Account2(from, false, null, null, status != null ? status : from);
            request.sender = from;
            request.requestId = presence.getId();
            request.type = 3;
            Account2.addMessage(3, request);
            notifyArrival(4);
            return;
        }
        if (contact == null || (type != null && !type.equals("unavailable"))) {
            return;
        }
        if (type == null) {
            int slash = from.indexOf('/');
            contact.resource = slash < 0 ? null : from.substring(slash + 1);
            String show = presence.getChildText("show");
            contact.status = "away".equals(show) ? 2 : "xa".equals(show) ? 3 : "dnd".equals(show) ? 4 : "chat".equals(show) ? 1 : 0;
            contact.statusMessage = presence.getChildText("status");
        } else {
            contact.status = -1;
            contact.resource = null;
        }
        home.updateContact(contact);
        repaintCanvas();
    }

    /**
     * A chat message goes to the inbox, a shared item to the files or, when it is a voice message,
     * to the voice messages, and a buzz to the alerts. A chat message from a contact while signed
     * in also waits as a pending chat; one the server kept while this user was away carries an id,
     * which is acknowledged.
     */
    public void onMessage(Stanza message) {
        String from = message.getAttribute("from");
        String body = message.getChildText("body");
        XmlElement media = message.getChild("x");
        int type = message.getChild("attention") != null ? 4 : media == null || !"jabber:x:oob".equals(media.getAttribute("xmlns")) ? 1 : "voicemessage".equals(media.getAttribute("type")) ? 7 : 6;
        if (body == null && type != 4 || message.getType() == 4) {
            return;
        }
        Contact contact = findContact(from);
        Account2 stored = new Account2(contact != null ? contact.displayName : from, false, null, message.getChildText("subject"), type == 4 ? Account2.getTextById(TextIds.BUZZ_TITLE) : body);
        stored.sender = from;
        stored.requestId = message.getId();
        stored.type = type;
        Account2.addMessage(type, stored);
        if (stored.requestId != null) {
            client.acknowledge(stored.requestId);
        } else if (type == 1 && contact != null && !Notifications.getContacts().contains(contact)) {
            Notifications.getContacts().addElement(contact);
        }
        notifyArrival(type == 4 ? 2 : type != 1 ? type : stored.requestId == null && contact != null ? 5 : 1);
    }

    private void notifyArrival(int icon) {
        Notifications.currentType = icon;
        if (account.vibration) {
            lcd.vibrate(300);
        }
        if (account.sounds) {
            AlertType.INFO.playSound(lcd);
        }
        home.onConnectionEvent(icon == 4 ? 3 : 2);
        repaintCanvas();
    }

    /**
     * No group chat runs here: a message goes to each member on its own.
     */
    public Conference getConference() {
        return null;
    }

    /**
     * Neither the server nor the phone lists communities.
     */
    public Community[] getCommunities() {
        return null;
    }

    /**
     * The contacts this phone holds: the roster, which the last group holds whole.
     */
    public Contact[] getPhoneContacts() {
        return ((PendingInvite) groups.lastElement()).getMemberArray();
    }

    public Context getRoomSection() {
        return roomSection;
    }

    /**
     * The transports this account is registered with.
     */
    public Vector getTransports() {
        return transports;
    }

    public boolean offersTransport(String protocolKey) {
        return client.offersTransport(protocolKey);
    }

    public void openNextItem() {
        refreshContacts();
    }

    public void setRecipients(Contact[] contacts) {
        recipients = contacts;
    }

    public void setProfiles(ProfileData[] profiles, boolean replace) {
        Vector names = new Vector();
        for (int i = 0; i < profiles.length; i++) {
            names.addElement(profiles[i].userName);
        }
        showList(0, names, null);
    }

    public boolean hasActiveChats() {
        return Notifications.getContacts().size() > 0;
    }

    public boolean supportsCalls() {
        return false;
    }

    public boolean canCall(boolean group) {
        return false;
    }

    public void prepareCall(Contact[] contacts) {
        recipients = contacts;
    }

    public void startCall(Contact[] contacts) {
        showInfo(null, Account2.getTextById(TextIds.NOT_AVAILABLE));
    }

    public void stopVibrate() {
        lcd.vibrate(0);
    }

    public void stopSound() {
    }

    public void startTimer(final int period) {
        stopTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                current.onTick(ticks++);
                repaintCanvas();
                if (blinking && Notifications.getTotal() > 0) {
                    lcd.flashBacklight(period / 2);
                } else {
                    blinking = false;
                }
            }
        }, period, period);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void setBlinking(boolean on) {
        blinking = on && account.notifications;
    }

    public void updateConnection(boolean on) {
        connected = on;
        repaintCanvas();
    }

    public void setCurrentRoom(ChatRoom2 room) {
        currentRoom = room;
    }

    public ChatRoom2 getCurrentRoom() {
        return currentRoom;
    }

    public void setRoomPassword(String password) {
        roomPassword = password;
    }

    public String getRoomPassword() {
        return roomPassword;
    }

    /**
     * Names of rooms being created here: only their join may create the room.
     */
    public void addRoomName(String name) {
        createdRooms.addElement(name);
    }

    public void addRoom(ChatRoom2 room) {
        if (getRoomCache().get(room.jid) == null) {
            roomSection.members.addElement(room);
            Account2.saveRoom(room.jid);
        }
        refreshContacts();
    }

    /**
     * The rooms of the room section by jid: clearing the section forgets them.
     */
    public Hashtable getRoomCache() {
        Hashtable cache = new Hashtable();
        for (int i = 0; i < roomSection.members.size(); i++) {
            ChatRoom2 room = (ChatRoom2) roomSection.members.elementAt(i);
            cache.put(room.jid, room);
        }
        return cache;
    }

    /**
     * The room is open: there is no room view here, so the home list shows it in its section.
     */
    public void setCurrentObject(ChatRoom2 room) {
        showHomeScreen();
    }

    /**
     * Presence from the room being joined and the room owner's form replies. 201 means the join
     * created the room: its form is asked for when the room is one created here, otherwise the
     * room did not exist and is left again. 110 alone means joined; 401 asks for the password.
     */
    public void handleResult(XmlElement result, int type) {
        Stanza stanza = (Stanza) result;
        ChatRoom2 room = currentRoom;
        if (stanza.name.equals("iq")) {
            if (current instanceof ScreenChatRoomForm) {
                if (type != 4) {
                    restoreDisplayable();
                }
                ((ScreenChatRoomForm) current).handleResult(result, type);
            }
            return;
        }
        String from = stanza.getAttribute("from");
        if (room == null || from == null || !from.startsWith(room.jid + "/")) {
            return;
        }
        if (type == 4) {
            if (Account2.getErrorNumber(stanza) == 401 && current instanceof ScreenChatRoomForm) {
                restoreDisplayable();
                ((ScreenChatRoomForm) current).promptPassword(room.name);
                return;
            }
            String error = Account2.getErrorText(stanza);
            showError(error != null ? error : Account2.getTextById(TextIds.ERROR_GENERIC), true, false);
            return;
        }
        XmlElement x = stanza.getChild("x");
        String codes = "";
        for (int i = 0; x != null && i < x.children.size(); i++) {
            codes += " " + ((XmlElement) x.children.elementAt(i)).getAttribute("code");
        }
        if (codes.indexOf(" 110") < 0 || stanza.getAttribute("type") != null) {
            return;
        }
        if (codes.indexOf(" 201") < 0) {
            room.resolved = true;
            addRoom(room);
            setCurrentObject(room);
        } else if (createdRooms.contains(room.name)) {
            createdRooms.removeElement(room.name);
            client.requestRoomConfig(room.jid);
        } else {
            client.leaveRoom(room.jid);
            showError(Account2.getTextById(TextIds.ERROR_GENERIC), true, false);
        }
    }

    /**
     * The command bar: acts on the list selection, or on the recipients set for it.
     */
    public MainController getCommandBar() {
        return this;
    }

    public void setSelection(Object item) {
        selection = item;
    }

    public void clearSelection() {
        recipients = null;
    }

    /**
     * Acts on the selected contact or the members of the selected group: chat (1) and send
     * message (3) write a message to them, share (2) sends them an item of the user's media. Text
     * messages (4) need phone numbers, which contacts here do not have.
     */
    public void open() {
        int mode = ProfileData.getMode();
        if (recipients == null) {
            recipients = selection instanceof PendingInvite ? ((PendingInvite) selection).getMemberArray() : new Contact[] { (Contact) selection };
        }
        if (mode == 2) {
            showAlert(1, null, null, Account2.getTextById(MainMenuScreen.ID_6070), home, null);
            client.setDataListener(home);
            client.requestMediaList();
        } else if (mode == 4) {
            recipients = null;
            showInfo(null, Account2.getTextById(TextIds.NOT_AVAILABLE));
        } else {
            openText(100, null, Account2.getTextById(TextIds.SEND_MESSAGE_TITLE), null);
        }
    }

    private void openText(int mode, Contact target, String title, String text) {
        textMode = mode;
        textTarget = target;
        showTextBox(null, this, title, text, 500, 0, false, null, null, false);
    }

    /**
     * Answer of a text box opened here: a new contact's address (2), a contact's new name (4) or a
     * message to the recipients (100).
     */
    public void onTextEntered(String text) {
        hideTextBox();
        if (text == null || text.trim().length() == 0) {
            recipients = null;
            return;
        }
        if (textMode == 2) {
            client.sendRosterChange(text.trim(), null, 0, null);
            client.subscribe(text.trim(), "subscribe");
        } else if (textMode == 4) {
            client.updateRoster(new String[] { textTarget.jid }, new String[] { text }, new String[][] { textTarget.groups });
        } else {
            send(text, null);
        }
    }

    private void send(String text, XmlElement media) {
        for (int i = 0; i < recipients.length; i++) {
            client.sendMessage(recipients[i].jid, text, media);
            Account2 sent = new Account2(recipients[i].displayName, true, null, null, text);
            sent.sender = recipients[i].jid;
            sent.type = 2;
            Account2.addMessage(2, sent);
        }
        recipients = null;
        showInfo(null, Account2.getTextById(TextIds.MESSAGE_SENT));
    }

    /**
     * A read-only text over the current screen; Back closes it.
     */
    private void showInfo(String title, String text) {
        current.addOverlay(PopupWidget.createTextPopup(3, text, this, current, title, null, null, null));
        repaintCanvas();
    }

    /**
     * A list over the current screen; each entry's id is its index in objects.
     */
    private void showList(int mode, Vector objects, String title) {
        if (objects == null || objects.size() == 0) {
            showInfo(title, Account2.getTextById(TextIds.NO_ITEMS));
            return;
        }
        listMode = mode;
        listObjects = objects;
        PopupWidget[] items = new PopupWidget[objects.size()];
        for (int i = 0; i < items.length; i++) {
            Object o = objects.elementAt(i);
            String label = o.toString();
            if (o instanceof Contact) {
                label = ((Contact) o).displayName;
            } else if (o instanceof Context) {
                label = ((Context) o).name;
            } else if (o instanceof Account2) {
                label = (((Account2) o).read ? "" : "* ") + ((Account2) o).from + ": " + ((Account2) o).text;
            } else if (o instanceof XmlElement) {
                label = ((XmlElement) o).getAttribute("name");
            }
            items[i] = new PopupWidget(i, label, null, true, false);
        }
        current.addOverlay(PopupWidget.createListPopup(items, this, current, title));
        repaintCanvas();
    }

    /**
     * A list entry chosen: contacts open a chat, messages their text (a request asks for the
     * answer and is acknowledged), groups take the contact being moved (mode 5), a media item is
     * sent to the recipients being shared with, or else shown, and on or off is kept for the
     * alert setting of that screen.
     */
    public void onItemSelected(PopupWidget item) {
        current.clearMessages();
        Object chosen = listObjects.elementAt(item.y);
        if (chosen instanceof Boolean) {
            boolean on = ((Boolean) chosen).booleanValue();
            if (listMode == 5) {
                account.vibration = on;
            } else if (listMode == 7) {
                account.sounds = on;
            } else {
                account.notifications = on;
            }
            Account2.saveAccount(account);
        } else if (listMode == 5) {
            client.updateRoster(new String[] { textTarget.jid }, new String[] { textTarget.alias }, new String[][] { { ((PendingInvite) chosen).name } });
        } else if (chosen instanceof Contact) {
            openChat(1, (Contact) chosen, false);
        } else if (chosen instanceof Account2) {
            Account2 message = (Account2) chosen;
            int type = listMode != 8 ? listMode : message.type;
            Account2.markRead(type, message.id, true);
            if (type == 3) {
                showRequest(3, findContact(message.sender), message.text, this);
                client.acknowledge(message.requestId);
                home.resetAlerts();
            } else {
                openMessage(type, message, true);
            }
        } else if (chosen instanceof XmlElement) {
            XmlElement media = (XmlElement) chosen;
            String text = media.getAttribute("name") + " " + media.getAttribute("url");
            if (recipients != null) {
                send(text, media);
            } else {
                showInfo(null, text);
            }
        }
    }

    private Vector messagesOf(int type) {
        if (type != 8) {
            return Account2.getMessages(type, false);
        }
        Vector all = new Vector();
        int[] types = { 1, 3, 4, 6, 7 };
        for (int i = 0; i < types.length; i++) {
            Vector messages = Account2.getMessages(types[i], false);
            for (int j = 0; messages != null && j < messages.size(); j++) {
                all.addElement(messages.elementAt(j));
            }
        }
        return all;
    }

    /**
     * The stored messages of a type (8 all received ones) under the title of their folder.
     */
    public void openInbox(int type) {
        int[] titles = { 0, MainMenuScreen.ID_4027, MainMenuScreen.ID_4028, MainMenuScreen.ID_4029, MainMenuScreen.ID_4049, 0, MainMenuScreen.ID_4074, MainMenuScreen.ID_4092, MainMenuScreen.ID_4027 };
        if (type == 5) {
            showActiveChats();
        } else {
            showList(type, messagesOf(type), Account2.getTextById(titles[type]));
        }
    }

    public void openNotifications(int type, boolean all) {
        openInbox(type);
    }

    public void showActiveChats() {
        showList(0, Notifications.getContacts(), Account2.getTextById(MainMenuScreen.ID_4064));
    }

    public void openMessage(int type, Account2 message) {
        String text = message.text != null ? message.text : Account2.getText(type, message.id);
        showInfo(message.subject != null ? message.subject : message.from, text);
        home.resetAlerts();
    }

    public void openMessage(int type, Account2 message, boolean read) {
        if (read) {
            Account2.markRead(type, message.id, true);
        }
        openMessage(type, message);
    }

    /**
     * Shows what the contact wrote since the last look, with OK to reply; with nothing new the
     * reply box opens at once. The chat no longer counts as pending.
     */
    public void openChat(int mode, Contact contact, boolean fromNotification) {
        Notifications.getContacts().removeElement(contact);
        StringBuffer text = new StringBuffer();
        Vector messages = Account2.getMessages(1, false);
        for (int i = 0; i < messages.size(); i++) {
            Account2 message = (Account2) messages.elementAt(i);
            if (!message.read && contact == findContact(message.sender)) {
                Account2.markRead(1, message.id, true);
                text.append(message.text).append('\n');
            }
        }
        home.resetAlerts();
        if (text.length() > 0) {
            showAlert(7, contact.displayName, null, text.toString(), this, null);
        }
        chatContact = contact;
        if (text.length() == 0) {
            onAlertAccepted(7);
        }
    }

    public void openConversation(int mode, Conversation conversation) {
        openInbox(1);
    }

    public void showComposer(int mode, Vector items, boolean unused, Contact[] to, Object unused2, long unused3) {
        if (mode == 30) {
            showInfo(null, Account2.getTextById(TextIds.NOT_AVAILABLE));
        } else {
            showList(mode, items, Account2.getTypeLabel(mediaType));
        }
    }

    public void showProfile(Stanza reply) {
        XmlElement card = reply.getPayload();
        if (user.jid.equals(reply.getId())) {
            XmlElement email = card.getChild("EMAIL");
            showSettings(21, email != null && email.getChildText("USERID") != null ? email.getChildText("USERID") : "");
            return;
        }
        String[] fields = { "FN", "NICKNAME", "JABBERID", "DESC" };
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            String value = card.getChildText(fields[i]);
            if (value != null && value.length() > 0) {
                text.append(value).append('\n');
            }
        }
        XmlElement email = card.getChild("EMAIL");
        if (email != null && email.getChildText("USERID") != null) {
            text.append(email.getChildText("USERID")).append('\n');
        }
        XmlElement phone = card.getChild("TEL");
        String number = phone != null ? phone.getChildText("NUMBER") : null;
        if (number != null) {
            text.append(number);
        }
        Contact contact = findContact(reply.getAttribute("from"));
        if (contact != null) {
            contact.phoneNumber = number;
        }
        showInfo(reply.getAttribute("from"), text.toString());
    }

    public void showUpload(Stanza reply, String url) {
        showInfo(null, url);
    }

    public void showText(int mode, String text) {
        showInfo(null, text);
    }

    /**
     * A contact asks to see this user's presence: OK allows it and asks back, Cancel refuses. The
     * request just opened is the read one with this text.
     */
    public void showRequest(int type, Contact sender, String text, Command listener) {
        Vector requests = Account2.getMessages(3, false);
        String jid = sender != null ? sender.jid : null;
        for (int i = 0; jid == null && i < requests.size(); i++) {
            Account2 request = (Account2) requests.elementAt(i);
            if (request.read && request.text.equals(text)) {
                jid = request.sender;
            }
        }
        showAlert(7, sender != null ? sender.displayName : jid, null, text, this, null);
        requestJid = jid;
    }

    public void openGroup(int mode, PendingInvite group) {
        showList(0, group.getMembers(), group.name);
    }

    /**
     * Contact screens: 2 adds a contact by address, 4 renames one, 5 moves one to another group.
     */
    public void showContactScreen(int mode, Contact contact) {
        if (mode == 2) {
            openText(2, null, Account2.getTextById(TextIds.CONTACT_ADDRESS), null);
        } else if (mode == 4) {
            openText(4, contact, Account2.getTextById(TextIds.CONTACT_NAME), contact.getAlias());
        } else if (mode == 5) {
            textTarget = contact;
            Vector targetGroups = new Vector();
            for (int i = 0; i < groups.size() - 1; i++) {
                targetGroups.addElement(groups.elementAt(i));
            }
            showList(5, targetGroups, contact.displayName);
        } else {
            showInfo(null, Account2.getTextById(TextIds.NOT_AVAILABLE));
        }
    }

    /**
     * The phone book picker. This phone gives no phone book list, so the user is offered the
     * phone book search as action 9 does.
     */
    public void showPicker(int mode, Object unused, boolean unused2, boolean unused3) {
        home.pendingDialog = 8;
        showAlert(7, null, Account2.getTextById(MainMenuScreen.ID_6065), home);
    }

    public void showCommunities(int mode, Community[] communities) {
        Vector list = new Vector();
        for (int i = 0; i < communities.length; i++) {
            list.addElement(communities[i]);
        }
        showList(0, list, Account2.getTextById(MainMenuScreen.ID_1082));
    }

    /**
     * A contact's phone number (mode 1), known from its profile, or the user's own profile (6):
     * its vCard is asked for and its e-mail address opens for editing.
     */
    public void openUser(String jid, int mode) {
        if (jid != null) {
            showInfo(findContact(jid).displayName, findContact(jid).phoneNumber);
            return;
        }
        pendingJid = user.jid;
        home.pendingDialog = 6;
        client.setDataListener(home);
        showAlert(1, null, null, Account2.formatTextWithArg(MainMenuScreen.ID_6079, user.displayName), home, null);
        client.requestProfile(user.jid);
    }

    public void openTool(int tool) {
        showInfo(null, Account2.getTextById(TextIds.NOT_AVAILABLE));
    }

    public void showFileBrowser() {
        showInfo(null, Account2.getTextById(TextIds.NOT_AVAILABLE));
    }

    /**
     * Screens of the settings menus: General (1) is the buzz setting, asked for as the privacy
     * entry does; the help pages (2 to 4), the alert settings (5 vibration, 7 sounds, 8
     * notifications) and About (6) are held here.
     */
    public void openScreen(int screen) {
        if (screen == 1) {
            showAlert(1, null, null, Account2.getTextById(MainMenuScreen.ID_6015), home, null);
            client.setDataListener(home);
            client.requestPrivacy();
        } else if (screen >= 2 && screen <= 4) {
            int[] titles = { MainMenuScreen.ID_5008, MainMenuScreen.ID_5009, MainMenuScreen.ID_5010 };
            int[] pages = { TextIds.HELP_GETTING_STARTED, TextIds.HELP_TIPS, TextIds.HELP_TERMS };
            showInfo(Account2.getTextById(titles[screen - 2]), Account2.getTextById(pages[screen - 2]));
        } else if (screen == 5 || screen == 7 || screen == 8) {
            boolean on = screen == 5 ? account.vibration : screen == 7 ? account.sounds : account.notifications;
            listMode = screen;
            listObjects = new Vector();
            listObjects.addElement(new Boolean(true));
            listObjects.addElement(new Boolean(false));
            PopupWidget[] items = { new PopupWidget(0, Account2.getTextById(TextIds.SWITCH_ON), null, !on, false), new PopupWidget(1, Account2.getTextById(TextIds.SWITCH_OFF), null, on, false) };
            int title = screen == 5 ? MainMenuScreen.ID_529 : screen == 7 ? MainMenuScreen.ID_4042 : MainMenuScreen.ID_4047;
            current.addOverlay(PopupWidget.createListPopup(items, this, current, Account2.getTextById(title)));
            repaintCanvas();
        } else if (screen == 6) {
            showInfo(Quabedor.getAppTitle(), Quabedor.getAppVersion() + "\n" + Quabedor.getAppVendor());
        } else {
            showInfo(null, Account2.getTextById(TextIds.NOT_AVAILABLE));
        }
    }
}
