/*
 * Keeps one XMPP client connection: connect starts a reader thread that opens the socket, sends
 * the stream header and an auth iq, then parses each incoming top-level element into a Stanza tree
 * and routes it by kind. Outgoing iqs go through request, which records the id in routes with a
 * slot number; dispatch removes that entry when the result or error arrives and posts the stanza
 * to that slot. Every hand-over to the owner or a listener is wrapped in a Delivery and run
 * through Display.callSerially, so listener code runs on the UI thread while send and close are
 * synchronized against the reader. Login goes on by itself: the auth result triggers the roster
 * and service discovery requests, and the discovery reply fills transports and posts CONNECTED.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import com.quabedor.Quabedor;

/**
 * The one connection to the IM server. A reader thread logs in and turns the stream into Stanza
 * trees; writes are synchronized. Each reply goes to the listener slot of the method that sent the
 * request, and everything handed to the owner or a listener runs on the UI thread.
 */
public class Session implements Runnable {
    /**
     * Slot numbers: the first three index handlers, and all of them serve as route values in
     * routes and as Delivery kinds. CONNECTED and ERROR are only posted, AUTH and DISCO are only
     * routed and consumed in dispatch, and ROSTER is both routed and posted for roster pushes.
     */
    private static final int ACCOUNT = 0, ROOM = 1, ACTION = 2, RESPONSE = 3, ROSTER = 4, PRESENCE = 5,
            MESSAGE = 6, CONNECTED = 7, ERROR = 8, AUTH = 9, DISCO = 10;
    private static final String ROSTER_NS = "jabber:iq:roster";
    private static final String REGISTER_NS = "jabber:iq:register";
    private static final String MUC_OWNER_NS = "http://jabber.org/protocol/muc#owner";
    /**
     * Indexed by the show argument of sendPresence: 1 "chat" through 4 "dnd"; index 0 is null and
     * means no show element.
     */
    private static final String[] SHOWS = { null, "chat", "away", "xa", "dnd" };

    private final MainController owner;
    /** The ACCOUNT, ROOM and ACTION slots. */
    private final ActionHandler[] handlers = new ActionHandler[3];
    /**
     * Gets RESPONSE replies, the connected event and errors; null drops them.
     */
    private ResponseListener responseListener;
    /**
     * Picks the slot for sendRequest replies: set true by setAccountListener and false by
     * setDataListener, so whichever ran last decides.
     */
    private boolean accountCaller;
    /**
     * Pending iq id to Integer slot. dispatch removes the entry on the first result or error, so a
     * second reply with the same id is dropped.
     */
    private final Hashtable routes = new Hashtable();
    /** The server's transports: key to the name the server gives it. */
    private final Hashtable transports = new Hashtable();
    /**
     * Counter behind generated ids; the first generated request gets "q1".
     */
    private int lastId;
    private String host, domain, user, password;
    private int port;
    private Thread reader;
    private StreamConnection conn;
    private InputStream in;
    private Writer writer;
    /**
     * Volatile because disconnect sets it on the UI thread while the reader thread reads it; once
     * set, end of stream and exceptions are not reported as errors.
     */
    private volatile boolean closing;

    public Session(MainController owner) {
        this.owner = owner;
    }

    /**
     * Only stores the parameters for run and starts the reader; it returns at once and all
     * outcomes arrive later through posts.
     */
    public void connect(String host, int port, String domain, String user, String password) {
        this.host = host;
        this.port = port;
        this.domain = domain;
        this.user = user;
        this.password = password;
        reader = new Thread(this);
        reader.start();
    }

    public void run() {
        try {
            conn = (StreamConnection) Connector.open("socket://" + host + ":" + port);
            in = conn.openInputStream();
            // The writer must exist before the first send, because send does nothing while writer
            // is null.
            writer = new OutputStreamWriter(conn.openOutputStream(), "UTF-8");
            // The stream element is opened here and never closed by run; only disconnect sends the
            // closing tag. The domain is escaped because it sits inside a single-quoted attribute.
            StringBuffer header = new StringBuffer("<?xml version='1.0'?><stream:stream to='");
            XmlElement.escape(header, domain);
            send(header.append("' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>").toString());
            // Auth is sent straight after the header without waiting for the server's stream
            // header; its reply is routed as AUTH and handled in dispatch.
            XmlElement auth = element("query", "jabber:iq:auth");
            text(auth, "username", user);
            text(auth, "password", password);
            text(auth, "resource", "mobile");
            request(AUTH, null, "set", null, auth);

            // Depth 1 is the stream element, so each start tag at depth 2 begins a stanza, and
            // read consumes it through its end tag before the loop goes on.
            KXmlParser parser = new KXmlParser();
            parser.setInput(new InputStreamReader(in, "UTF-8"));
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    dispatch((Stanza) read(parser, new Stanza(parser.getName())));
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
                    break;
                }
            }
            // Reaching the end without disconnect having set closing is turned into an error so
            // the listener hears about the lost connection.
            if (!closing) {
                throw new IOException("Connection closed");
            }
        } catch (Exception e) {
            // An exception with a null message is wrapped in one whose message is its toString, so
            // the posted exception always carries text.
            if (!closing) {
                post(ERROR, e.getMessage() != null ? e : new Exception(e.toString()));
            }
        } finally {
            // Runs after a normal end or an error; close does nothing if disconnect already
            // closed.
            close();
        }
    }

    /**
     * Reads the rest of the element whose start tag the parser is on into e.
     */
    private static XmlElement read(KXmlParser parser, XmlElement e) throws Exception {
        // Attributes are copied while the parser is still on the start tag, before next() moves
        // it.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            e.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        // Runs until this element's own end tag: a nested start tag recurses, and when the
        // recursion returns the parser sits on the child's end tag, so the next call continues in
        // this element.
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                e.addChild(read(parser, new XmlElement(parser.getName())));
            } else if (event == XmlPullParser.TEXT) {
                // Text events are appended, so text split across events or around children joins
                // into one string; for "a<b/>c" the text is "ac".
                e.text += parser.getText();
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // End of document inside an element means the stream was cut off mid-stanza; the
                // exception ends run.
                throw new IOException("Connection closed");
            }
        }
        return e;
    }

    /**
     * Sorts a stanza by name first, then by iq type: presence and message are posted directly,
     * roster pushes are posted and acknowledged, and results and errors go through routes.
     */
    private void dispatch(Stanza s) throws IOException {
        int type = s.getType();
        if (s.name.equals("presence")) {
            String from = s.getAttribute("from");
            int at = from == null ? -1 : from.indexOf('@');
            boolean room = at > 0 && (from + "/").startsWith("conference." + domain + "/", at + 1);
            post(room ? ACTION : PRESENCE, s);
        } else if (s.name.equals("message")) {
            post(MESSAGE, s);
        } else if (type == 2) {
            XmlElement query = s.getChild("query");
            if (query != null && ROSTER_NS.equals(query.getAttribute("xmlns"))) {
                post(ROSTER, s);
                send(new XmlElement("iq").setAttribute("type", "result").setAttribute("id", s.getId()).toString());
            }
        } else if (type >= 3 && s.getId() != null) {
            Integer route = (Integer) routes.remove(s.getId());
            if (route == null) {
                return;
            }
            // An auth error is thrown so run's catch posts ERROR with the server's text and
            // finally closes; on success the roster fetch and the disco#items query to the domain
            // start.
            if (route.intValue() == AUTH) {
                if (type == 4) {
                    throw new IOException(errorText(s));
                }
                request(ROSTER, null, "get", null, element("query", ROSTER_NS));
                request(DISCO, null, "get", domain, element("query", "http://jabber.org/protocol/disco#items"));
            } else if (route.intValue() == DISCO) {
                // Each item whose JID is "<key>.<domain>" with no '@' is recorded as a transport:
                // with domain "x.y", "sms.x.y" gives key "sms", stored under its name attribute or
                // else the key. An error reply has no payload, so no transports are added, but
                // CONNECTED is still posted.
                XmlElement items = s.getPayload();
                String suffix = "." + domain;
                for (int i = 0; items != null && i < items.children.size(); i++) {
                    XmlElement item = (XmlElement) items.children.elementAt(i);
                    String jid = item.getAttribute("jid");
                    if (jid != null && jid.endsWith(suffix) && jid.indexOf('@') < 0) {
                        String key = jid.substring(0, jid.length() - suffix.length());
                        transports.put(key, item.getAttribute("name") != null ? item.getAttribute("name") : key);
                    }
                }
                post(CONNECTED, null);
            } else {
                // Every other route is posted as is, whether result or error; the receiver tells
                // them apart by getType.
                post(route.intValue(), s);
            }
        }
    }

    /**
     * Prefers the error's text child; otherwise the name of its first child; "error" when the
     * stanza has no error element or it is empty.
     */
    private static String errorText(Stanza s) {
        XmlElement error = s.getChild("error");
        if (error == null || error.children.size() == 0) {
            return "error";
        }
        String text = error.getChildText("text");
        return text != null ? text : ((XmlElement) error.children.elementAt(0)).name;
    }

    private void post(int kind, Object data) {
        // callSerially queues the Delivery for the UI thread, and deliveries run in the order
        // posted.
        Display.getDisplay(Quabedor.getMidlet()).callSerially(new Delivery(kind, data));
    }

    /**
     * Synchronized so stanzas written from the UI and reader threads never interleave. Before the
     * writer exists or after close it returns silently, and write failures are left for the reader
     * to report.
     */
    private synchronized void send(String xml) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(xml);
            writer.flush();
        } catch (IOException e) {
            // the reader thread reports the broken connection
        }
    }

    /**
     * writer is set to null even when a close throws, so later send and close calls do nothing.
     */
    private synchronized void close() {
        if (writer == null) {
            return;
        }
        try {
            conn.close();
            in.close();
            writer.close();
        } catch (IOException e) {
        }
        writer = null;
    }

    /**
     * Sends an iq with the given payload and remembers which slot gets its reply. A null id
     * takes the next "q<n>".
     */
    private synchronized void request(int route, String id, String type, String to, XmlElement payload) {
        // Callers may pass their own id, as requestProfile does with the JID; a request reusing a
        // pending id overwrites that route entry.
        if (id == null) {
            id = "q" + (++lastId);
        }
        // The route is stored before sending so a quick reply on the reader thread always finds
        // it.
        routes.put(id, new Integer(route));
        // setAttribute skips nulls, so a null to leaves the iq addressed to the server.
        XmlElement iq = new XmlElement("iq").setAttribute("type", type).setAttribute("id", id).setAttribute("to", to);
        iq.addChild(payload);
        send(iq.toString());
    }

    private static XmlElement element(String name, String xmlns) {
        return new XmlElement(name).setAttribute("xmlns", xmlns);
    }

    /**
     * Returns the new child so callers can set attributes on it.
     */
    private static XmlElement text(XmlElement parent, String name, String value) {
        XmlElement child = parent.addChild(new XmlElement(name));
        child.text = value;
        return child;
    }

    /**
     * A null alias leaves out the name attribute; a null groups array or null entries add no group
     * elements.
     */
    private static void addItem(XmlElement query, String jid, String alias, String[] groups) {
        XmlElement item = query.addChild(new XmlElement("item")).setAttribute("jid", jid).setAttribute("name", alias);
        for (int i = 0; groups != null && i < groups.length; i++) {
            if (groups[i] != null) {
                text(item, "group", groups[i]);
            }
        }
    }

    private static void addField(XmlElement form, String var, String value) {
        text(form.addChild(new XmlElement("field")).setAttribute("var", var), "value", value);
    }

    /**
     * Sets closing first so the reader's end of stream and socket errors stay quiet, sends
     * unavailable presence and the stream end tag, then waits up to 30 times 100 ms, 3 seconds,
     * for the reader to finish before closing; the calling thread blocks for that time.
     */
    public void disconnect() {
        closing = true;
        send("<presence type='unavailable'/></stream:stream>");
        for (int i = 0; i < 30 && reader != null && reader.isAlive(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        close();
    }

    public boolean offersTransport(String protocolKey) {
        return transports.containsKey(protocolKey);
    }

    public String getTransportName(String protocolKey) {
        return (String) transports.get(protocolKey);
    }

    /**
     * Also sends sendRequest replies to the ACCOUNT slot.
     */
    public void setAccountListener(ActionHandler l) {
        handlers[ACCOUNT] = l;
        accountCaller = true;
    }

    public void setRoomListener(ActionHandler l) {
        handlers[ROOM] = l;
    }

    public void setActionHandler(ActionHandler l) {
        handlers[ACTION] = l;
    }

    public void setResponseListener(ResponseListener l) {
        responseListener = l;
    }

    /**
     * Sends sendRequest replies to the RESPONSE slot.
     */
    public void setDataListener(DataListener l) {
        accountCaller = false;
    }

    /**
     * The three arrays are parallel: aliases and groups need at least as many entries as jids. All
     * items go out in one roster set.
     */
    public void updateRoster(String[] jids, String[] aliases, String[][] groups) {
        XmlElement query = element("query", ROSTER_NS);
        for (int i = 0; i < jids.length; i++) {
            addItem(query, jids[i], aliases[i], groups[i]);
        }
        request(RESPONSE, null, "set", null, query);
    }

    public void sendRosterChange(String jid, String alias, int op, String[] groups) {
        XmlElement query = element("query", ROSTER_NS);
        // Op 4 removes the contact with subscription "remove"; any other op adds or updates it
        // with alias and groups.
        if (op == 4) {
            query.addChild(new XmlElement("item")).setAttribute("jid", jid).setAttribute("subscription", "remove");
        } else {
            addItem(query, jid, alias, groups);
        }
        request(RESPONSE, null, "set", null, query);
    }

    public void acknowledge(String requestId) {
        request(RESPONSE, null, "set", null, element("ack", "quabedor:iq:ack").setAttribute("id", requestId));
    }

    public void requestAccountInfo() {
        request(RESPONSE, null, "get", null, element("query", "quabedor:iq:text").setAttribute("topic", "account"));
    }

    /**
     * The voicemail number: get, or set (an empty number deletes it). ImAccountScreen and
     * MainMenuScreen both send it; the reply goes to whichever set its listener (setAccountListener or
     * setDataListener) last, just before the call.
     */
    public void sendRequest(String type, String number, String unused, String countryCode) {
        XmlElement query = element("query", "quabedor:iq:voicemail");
        if (number != null) {
            text(query, "number", number).setAttribute("country", countryCode);
        }
        // The slot is fixed when the request is sent, so the listener setter must be called before
        // this.
        request(accountCaller ? ACCOUNT : RESPONSE, null, type, null, query);
    }

    public void requestPrivacy() {
        request(RESPONSE, null, "get", null, element("query", "quabedor:iq:privacy"));
    }

    public void saveAccountSetting(String name, String value) {
        request(ACCOUNT, null, "set", null, element("query", "quabedor:iq:privacy").setAttribute(name, value));
    }

    public void requestMediaList() {
        // The owner's mediaType is read when the request is sent; a null leaves out the type
        // attribute.
        request(RESPONSE, null, "get", null, element("query", "quabedor:iq:media").setAttribute("type", owner.mediaType));
    }

    public void requestProfile(String fullJid) {
        // The full JID is both the id and the address, so two pending requests to one JID share a
        // single route entry.
        request(RESPONSE, fullJid, "get", fullJid, element("vCard", "vcard-temp"));
    }

    /**
     * A null to sends a broadcast presence; the caps element with the app version and feature
     * tokens is added every time.
     */
    public void sendPresence(int kind, String to, String priority, int show, String status) {
        XmlElement presence = new XmlElement("presence").setAttribute("to", to);
        if (priority != null) {
            text(presence, "priority", priority);
        }
        // Show 0 and values past the table send no show element.
        if (show > 0 && show < SHOWS.length) {
            text(presence, "show", SHOWS[show]);
        }
        if (status != null) {
            text(presence, "status", status);
        }
        presence.addChild(element("c", "http://jabber.org/protocol/caps")).setAttribute("node", "quabedor")
                .setAttribute("ver", Quabedor.getAppVersion()).setAttribute("ext", MainController.featureTokens);
        send(presence.toString());
    }

    public void requestCountryList(String region) {
        request(ACCOUNT, null, "get", null, element("query", "quabedor:iq:pxs").setAttribute("region", region));
    }

    public void sendNumberCorrection(String countryCode, String number) {
        XmlElement query = element("query", "quabedor:iq:pxs");
        text(query, "number", number).setAttribute("country", countryCode);
        // The correction goes out as a get, and its reply goes to the ACCOUNT slot.
        request(ACCOUNT, null, "get", null, query);
    }

    public void queryTransportRegistration(String transportJid) {
        request(ACCOUNT, null, "get", transportJid, element("query", REGISTER_NS));
    }

    public void registerTransport(String transportJid, String user, String password) {
        XmlElement query = element("query", REGISTER_NS);
        text(query, "username", user);
        text(query, "password", password);
        request(ACCOUNT, null, "set", transportJid, query);
    }

    public void removeTransportRegistration(String transportJid) {
        XmlElement query = element("query", REGISTER_NS);
        query.addChild(new XmlElement("remove"));
        request(ACCOUNT, null, "set", transportJid, query);
    }

    public void updateEmail(String email) {
        XmlElement query = element("query", "quabedor:iq:email");
        text(query, "email", email);
        request(ACCOUNT, null, "set", null, query);
    }

    /**
     * Paged listing of rooms from the conference service: max and index go in a result set
     * element, an empty parent lists the top level, and the reply goes to ROOM. parent must not be
     * null.
     */
    public void requestRoomList(String parent, int max, int offset, boolean occupiedOnly) {
        XmlElement query = element("query", "http://jabber.org/protocol/disco#items");
        if (parent.length() > 0) {
            query.setAttribute("node", parent);
        }
        if (occupiedOnly) {
            query.setAttribute("filter", "occupied");
        }
        XmlElement set = query.addChild(element("set", "http://jabber.org/protocol/rsm"));
        text(set, "max", String.valueOf(max));
        text(set, "index", String.valueOf(offset));
        request(ROOM, null, "get", "conference." + domain, query);
    }

    public void joinRoom(String roomJid) {
        // The nickname is the login user name; the owner's room password at the time of the call
        // is included when not null.
        XmlElement presence = new XmlElement("presence").setAttribute("to", roomJid + "/" + user);
        XmlElement x = presence.addChild(element("x", "http://jabber.org/protocol/muc"));
        String roomPassword = owner.getRoomPassword();
        if (roomPassword != null) {
            text(x, "password", roomPassword);
        }
        send(presence.toString());
    }

    public void requestRoomConfig(String roomJid) {
        request(ACTION, null, "get", roomJid, element("query", MUC_OWNER_NS));
    }

    public void submitRoomConfig(String roomJid, String password) {
        XmlElement query = element("query", MUC_OWNER_NS);
        XmlElement form = query.addChild(element("x", "jabber:x:data")).setAttribute("type", "submit");
        addField(form, "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
        // A null password sends "0" and no secret; otherwise "1" plus the secret.
        addField(form, "muc#roomconfig_passwordprotectedroom", password != null ? "1" : "0");
        if (password != null) {
            addField(form, "muc#roomconfig_roomsecret", password);
        }
        request(ACTION, null, "set", roomJid, query);
    }

    public void leaveRoom(String roomJid) {
        send(new XmlElement("presence").setAttribute("to", roomJid + "/" + user).setAttribute("type", "unavailable").toString());
    }

    /**
     * A chat message; with a media item, its address, name and type go along out of band.
     */
    public void sendMessage(String to, String body, XmlElement media) {
        XmlElement message = new XmlElement("message").setAttribute("to", to).setAttribute("type", "chat");
        text(message, "body", body);
        if (media != null) {
            // The media item's type, url and name attributes are copied into the out-of-band
            // element.
            XmlElement x = message.addChild(element("x", "jabber:x:oob")).setAttribute("type", media.getAttribute("type"));
            text(x, "url", media.getAttribute("url"));
            text(x, "desc", media.getAttribute("name"));
        }
        send(message.toString());
    }

    public void subscribe(String jid, String type) {
        // The presence type is sent exactly as given.
        send(new XmlElement("presence").setAttribute("to", jid).setAttribute("type", type).toString());
    }

    /**
     * One hand-over from the reader thread, run on the UI thread.
     */
    private class Delivery implements Runnable {
        private final int kind;
        private final Object data;

        Delivery(int kind, Object data) {
            this.kind = kind;
            this.data = data;
        }

        public void run() {
            // s is null for CONNECTED and ERROR, whose data is null or an Exception.
            Stanza s = data instanceof Stanza ? (Stanza) data : null;
            switch (kind) {
                case ACCOUNT:
                case ROOM:
                case ACTION:
                    // With no handler in that slot the reply is dropped.
                    if (handlers[kind] != null) {
                        handlers[kind].handleResult(s, s.getType());
                    }
                    break;
                case RESPONSE:
                    if (responseListener != null) {
                        responseListener.onResponse(s, s.getType());
                    }
                    break;
                case ROSTER:
                    applyRoster(s.getPayload());
                    break;
                case PRESENCE:
                    owner.onPresence(s);
                    break;
                case MESSAGE:
                    owner.onMessage(s);
                    break;
                case CONNECTED:
                    // After login, initial presence goes out with priority 10 and the user's
                    // status message, then listeners hear event 1.
                    sendPresence(0, null, "10", 0, owner.getUser().getStatusMessage());
                    if (responseListener != null) {
                        responseListener.onConnectionEvent(1);
                    }
                    break;
                default:
                    // Errors raised after disconnect began are not reported.
                    if (!closing && responseListener != null) {
                        responseListener.onError((Exception) data);
                    }
            }
        }

        /**
         * Both the roster reply and roster pushes land here: each item updates the owner with its
         * jid, name, subscription and groups, an empty array when it has none, and the contact
         * list is refreshed once at the end. A null query only refreshes.
         */
        private void applyRoster(XmlElement query) {
            for (int i = 0; query != null && i < query.children.size(); i++) {
                XmlElement item = (XmlElement) query.children.elementAt(i);
                Vector groups = new Vector();
                for (int j = 0; j < item.children.size(); j++) {
                    XmlElement child = (XmlElement) item.children.elementAt(j);
                    if (child.name.equals("group")) {
                        groups.addElement(child.text);
                    }
                }
                String[] names = new String[groups.size()];
                groups.copyInto(names);
                owner.updateRosterItem(item.getAttribute("jid"), item.getAttribute("name"), item.getAttribute("subscription"), names);
            }
            owner.refreshContacts();
        }
    }
}
