package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A stored message, plus the static helpers of the client: texts, fonts, drawing, string
 * utilities, reply predicates, and the record stores (messages per type, the own account record,
 * the chat-room list).
 */
public class Account2 {
    /** The feature token added to MainController.featureTokens while buzz is enabled. */
    public static final String BUZZ_FEATURE = "buzz";
    public static Font titleFont = getFont(2);

    private static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String MUC_OWNER = "http://jabber.org/protocol/muc#owner";
    private static Hashtable texts;
    private static Vector[] messages = new Vector[8];

    /** Record id in the store of its type, 0 until stored. */
    public int id;
    public boolean read;
    public String sender;
    public int type;
    public String requestId;
    public String from;
    public String subject;
    public String senderJid;
    public String text;

    /** The time is not kept. */
    public Account2(String from, boolean read, Object time, String subject, String text) {
        this.from = from;
        this.read = read;
        this.subject = subject;
        this.text = text;
    }

    // Texts

    /**
     * The text with that id from /text.txt, or "#" + id when there is none.
     */
    public static synchronized String getTextById(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                loadTexts();
            } catch (IOException e) {
                // missing texts show as "#id"
            }
        }
        String text = (String) texts.get(new Integer(id));
        return text != null ? text : "#" + id;
    }

    private static void loadTexts() throws IOException {
        InputStream in = Account2.class.getResourceAsStream("/text.txt");
        if (in == null) {
            return;
        }
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer all = new StringBuffer();
        char[] buf = new char[512];
        for (int n; (n = reader.read(buf)) > 0;) {
            all.append(buf, 0, n);
        }
        reader.close();
        String s = all.toString();
        for (int pos = 0; pos < s.length();) {
            int end = s.indexOf('\n', pos);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(pos, end).trim();
            pos = end + 1;
            int eq = line.indexOf('=');
            if (eq <= 0 || line.charAt(0) == '#') {
                continue;
            }
            StringBuffer value = new StringBuffer();
            for (int i = eq + 1; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                    c = '\n';
                    i++;
                }
                value.append(c);
            }
            texts.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), value.toString());
        }
    }

    public static String formatTextWithArg(int id, String arg) {
        return formatText(id, new String[] { arg });
    }

    /**
     * The text with each {i} replaced by args[i] (null gives "").
     */
    public static String formatText(int id, String[] args) {
        String text = getTextById(id);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int n = c == '{' && i + 2 < text.length() && text.charAt(i + 2) == '}' ? text.charAt(i + 1) - '0' : -1;
            if (n >= 0 && n < args.length) {
                if (args[n] != null) {
                    out.append(args[n]);
                }
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String getTypeLabel(String mediaType) {
        return getTextById("voicemessage".equals(mediaType) ? TextIds.MEDIA_VOICE : TextIds.MEDIA_OTHER);
    }

    // Fonts

    /** The text size code: 1 small, 2 medium, 3 large. */
    public static int getTextSize() {
        return 2;
    }

    public static Font getFont(int size) {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize(size));
    }

    public static Font getBoldFont(int size) {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize(size));
    }

    private static int fontSize(int size) {
        return size == 1 ? Font.SIZE_SMALL : size == 3 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
    }

    /** The baseline offset from the top, for drawing with a BASELINE anchor. */
    public static int getBaseline(Font f) {
        return f.getBaselinePosition();
    }

    // Width and wrapping

    /**
     * s itself if it fits in maxWidth, otherwise s cut short with "..." appended; null stays null.
     */
    public static String truncateText(Font f, int maxWidth, String s) {
        if (s == null || f.stringWidth(s) <= maxWidth) {
            return s;
        }
        int len = s.length();
        while (len > 0 && f.stringWidth(s.substring(0, len) + "...") > maxWidth) {
            len--;
        }
        return s.substring(0, len) + "...";
    }

    /**
     * Splits s into lines that fit the widths, always at '\n'; with wordWrap at the last space
     * that fits, otherwise at the first character that does not. Returns at least one line.
     */
    public static String[] wrapText(String s, Font f, int firstWidth, int width, boolean wordWrap) {
        if (s == null) {
            s = "";
        }
        Vector lines = new Vector();
        int pos = 0;
        do {
            int nl = s.indexOf('\n', pos);
            int end = nl < 0 ? s.length() : nl;
            do {
                int max = lines.size() == 0 ? firstWidth : width;
                int cut = pos;
                int w = 0;
                while (cut < end && (w += f.charWidth(s.charAt(cut))) <= max) {
                    cut++;
                }
                if (cut < end) {
                    int space = wordWrap ? s.lastIndexOf(' ', cut) : -1;
                    cut = space > pos ? space : Math.max(cut, pos + 1);
                }
                lines.addElement(s.substring(pos, cut));
                pos = cut;
                while (wordWrap && pos < end && s.charAt(pos) == ' ') {
                    pos++;
                }
            } while (pos < end);
            pos = end + 1;
        } while (pos <= s.length());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Drawing

    /** The bottom soft-key bar. */
    public static void drawGradientBar(Graphics g, int x, int y, int w, int h) {
        fill(g, x, y, w, h, 0x336699, 0x1a334d, false);
    }

    /** A title bar, shading from top to bottom. */
    public static void drawHorizontalGradient(Graphics g, int x, int y, int w, int h) {
        fill(g, x, y, w, h, 0xff6600, 0xcd3400, false);
    }

    /** The title bar of a list popup. */
    public static void drawListTitleBar(Graphics g, int x, int y, int w, int h) {
        fill(g, x, y, w, h, 0x336699, 0x1a334d, false);
    }

    /** Shades from left to right; style 1 (the only one) is the scroll thumb. */
    public static void drawVerticalGradient(Graphics g, int x, int y, int w, int h, int style) {
        fill(g, x, y, w, h, 0xff6600, 0xcd3400, true);
    }

    public static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void fill(Graphics g, int x, int y, int w, int h, int from, int to, boolean across) {
        int n = across ? w : h;
        for (int i = 0; i < n; i++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 0xff;
                color |= (a + (((to >> shift) & 0xff) - a) * i / n) << shift;
            }
            g.setColor(color);
            if (across) {
                g.drawLine(x + i, y, x + i, y + h - 1);
            } else {
                g.drawLine(x, y + i, x + w - 1, y + i);
            }
        }
    }

    // Search, validation, strings

    /** Index of the first item starting with text, ignoring case, else -1. */
    public static int findIndexByName(String[] items, String text) {
        String prefix = text.toLowerCase();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].toLowerCase().startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For labels "row name": the row of the first label whose name starts with text, ignoring
     * case, else -1.
     */
    public static int findPrefix(String[] labels, String text) {
        String prefix = text.toLowerCase();
        for (int i = 0; i < labels.length; i++) {
            int sp = labels[i].indexOf(' ');
            if (labels[i].substring(sp + 1).toLowerCase().startsWith(prefix)) {
                return Integer.parseInt(labels[i].substring(0, sp));
            }
        }
        return -1;
    }

    public static boolean isValidEmail(String s) {
        int at = s.indexOf('@');
        String domain = s.substring(at + 1);
        return at > 0 && s.indexOf('@', at + 1) < 0 && s.indexOf(' ') < 0
            && domain.indexOf('.') > 0 && domain.lastIndexOf('.') < domain.length() - 1;
    }

    /** True if s holds only letters, digits, '-', '_' and '.'. */
    public static boolean containsNoSpecialChars(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                  || c == '-' || c == '_' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    /** s + sep + token, or token when s is empty; s itself when token is already in it. */
    public static String appendWithSeparator(String sep, String s, String token) {
        if (s == null || s.length() == 0) {
            return token;
        }
        if ((sep + s + sep).indexOf(sep + token + sep) >= 0) {
            return s;
        }
        return s + sep + token;
    }

    /** s without any of its sep-separated parts equal to token. */
    public static String removeToken(String sep, String s, String token) {
        if (s == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        boolean first = true;
        for (int pos = 0; pos <= s.length();) {
            int end = s.indexOf(sep, pos);
            if (end < 0) {
                end = s.length();
            }
            String part = s.substring(pos, end);
            if (!part.equals(token)) {
                if (!first) {
                    out.append(sep);
                }
                out.append(part);
                first = false;
            }
            pos = end + sep.length();
        }
        return out.toString();
    }

    // Replies. "Q" is the payload: the first child that is not <error>.

    private static XmlElement payload(XmlElement e) {
        if (e != null) {
            for (int i = 0; i < e.children.size(); i++) {
                XmlElement child = (XmlElement) e.children.elementAt(i);
                if (!child.name.equals("error")) {
                    return child;
                }
            }
        }
        return null;
    }

    private static boolean hasNamespace(XmlElement e, String ns) {
        XmlElement q = payload(e);
        return q != null && ns.equals(q.getAttribute("xmlns"));
    }

    private static String payloadText(XmlElement e, String child) {
        XmlElement q = payload(e);
        return q != null ? q.getChildText(child) : null;
    }

    /** The text of error/text, else null. */
    public static String getErrorText(XmlElement e) {
        XmlElement error = e != null ? e.getChild("error") : null;
        String text = error != null ? error.getChildText("text") : null;
        return text != null && text.length() > 0 ? text : null;
    }

    /** The name of the error condition (e.g. "forbidden"), else null. */
    public static String getErrorDetail(XmlElement e) {
        XmlElement error = e != null ? e.getChild("error") : null;
        if (error != null) {
            for (int i = 0; i < error.children.size(); i++) {
                XmlElement child = (XmlElement) error.children.elementAt(i);
                if (!child.name.equals("text") && STANZAS.equals(child.getAttribute("xmlns"))) {
                    return child.name;
                }
            }
        }
        return null;
    }

    /** The error code, else -1. */
    public static int getErrorNumber(XmlElement e) {
        XmlElement error = e != null ? e.getChild("error") : null;
        try {
            return Integer.parseInt(error != null ? error.getAttribute("code") : null);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    public static boolean isVoicemailIq(XmlElement e) {
        return hasNamespace(e, "quabedor:iq:voicemail") && payload(e).name.equals("query");
    }

    /** The payload's number, registered or looked up; "" or null means none. */
    public static String getNumber(XmlElement e) {
        return payloadText(e, "number");
    }

    public static boolean isUploadResult(XmlElement e) {
        return hasNamespace(e, "quabedor:iq:upload");
    }

    public static String getUploadUrl(XmlElement e) {
        String url = getAttribute(e, "url");
        return url != null && url.length() > 0 ? url : null;
    }

    public static boolean isPrivacyResult(XmlElement e) {
        return hasNamespace(e, "quabedor:iq:privacy");
    }

    /** An attribute of the payload. */
    public static String getAttribute(XmlElement e, String name) {
        XmlElement q = payload(e);
        return q != null ? q.getAttribute(name) : null;
    }

    public static boolean isMediaList(XmlElement e) {
        return hasNamespace(e, "quabedor:iq:media");
    }

    /** The item elements of the payload. */
    public static Vector getItems(XmlElement e) {
        Vector items = new Vector();
        XmlElement q = payload(e);
        for (int i = 0; q != null && i < q.children.size(); i++) {
            XmlElement child = (XmlElement) q.children.elementAt(i);
            if (child.name.equals("item")) {
                items.addElement(child);
            }
        }
        return items;
    }

    public static boolean isTextResult(XmlElement e) {
        return hasNamespace(e, "quabedor:iq:text");
    }

    public static String getBody(XmlElement e) {
        return payloadText(e, "body");
    }

    public static boolean isProfileResult(XmlElement e) {
        return hasNamespace(e, "vcard-temp") && payload(e).name.equals("vCard");
    }

    public static boolean isPxsIq(XmlElement e) {
        return hasNamespace(e, "quabedor:iq:pxs");
    }

    /** Adds the text and code of each country of the payload to labels and codes. */
    public static void readCountryList(XmlElement e, Vector labels, Vector codes) {
        XmlElement q = payload(e);
        for (int i = 0; q != null && i < q.children.size(); i++) {
            XmlElement child = (XmlElement) q.children.elementAt(i);
            if (child.name.equals("country")) {
                labels.addElement(child.text);
                codes.addElement(child.getAttribute("code"));
            }
        }
    }

    /** True for a transport registration (jabber:iq:register) reply. */
    public static boolean isRegisterIq(XmlElement e) {
        return hasNamespace(e, "jabber:iq:register");
    }

    public static boolean isTransportRegistered(XmlElement e) {
        XmlElement q = payload(e);
        return q != null && q.getChild("registered") != null;
    }

    /** The text of the payload's child name, else the payload's attribute name, else null. */
    public static String getRootValue(XmlElement e, String name) {
        String value = payloadText(e, name);
        return value != null ? value : getAttribute(e, name);
    }

    public static boolean isUpdateEmail(XmlElement e) {
        return hasNamespace(e, "quabedor:iq:email");
    }

    private static boolean hasForm(XmlElement e) {
        XmlElement x = payload(e).getChild("x");
        return x != null && "jabber:x:data".equals(x.getAttribute("xmlns")) && "form".equals(x.getAttribute("type"));
    }

    public static boolean isRequestRoomConfigForm(XmlElement e) {
        return hasNamespace(e, MUC_OWNER) && hasForm(e);
    }

    public static boolean isSubmitRoomConfigForm(XmlElement e) {
        return hasNamespace(e, MUC_OWNER) && !hasForm(e);
    }

    public static boolean isSearchRooms(XmlElement e) {
        return hasNamespace(e, "http://jabber.org/protocol/disco#items");
    }

    /**
     * One attribute of every room item: 1 jid, 2 users, 3 max, 4 locked. Null when there are no
     * items; a missing attribute gives "" ("false" for locked).
     */
    public static String[] getRoomField(XmlElement e, int field) {
        Vector items = getItems(e);
        if (items.size() == 0) {
            return null;
        }
        String name = field == 1 ? "jid" : field == 2 ? "users" : field == 3 ? "max" : "locked";
        String[] values = new String[items.size()];
        for (int i = 0; i < values.length; i++) {
            String value = ((XmlElement) items.elementAt(i)).getAttribute(name);
            values[i] = value != null ? value : field == 4 ? "false" : "";
        }
        return values;
    }

    /** The total count of a paged result, else the number of items. */
    public static int getSetCount(XmlElement e) {
        XmlElement q = payload(e);
        XmlElement set = q != null ? q.getChild("set") : null;
        if (set != null && "http://jabber.org/protocol/rsm".equals(set.getAttribute("xmlns"))) {
            try {
                return Integer.parseInt(set.getChildText("count"));
            } catch (NumberFormatException ex) {
                // no usable count
            }
        }
        return getItems(e).size();
    }

    // Message store: one record store per type ("msg" + type), record id = message id.

    private static Vector cache(int type) {
        if (messages[type] == null) {
            messages[type] = new Vector();
            Vector records = readRecords("msg" + type);
            for (int i = 0; i < records.size(); i++) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
                    Account2 m = new Account2(readString(in), in.readBoolean(), null, readString(in), readString(in));
                    m.sender = readString(in);
                    m.type = in.readInt();
                    m.requestId = readString(in);
                    m.senderJid = readString(in);
                    m.id = i + 1;
                    messages[type].addElement(m);
                } catch (IOException e) {
                    // skip an unreadable record
                }
            }
        }
        return messages[type];
    }

    private static void write(int type, Account2 m) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeString(out, m.from);
            out.writeBoolean(m.read);
            writeString(out, m.subject);
            writeString(out, m.text);
            writeString(out, m.sender);
            out.writeInt(m.type);
            writeString(out, m.requestId);
            writeString(out, m.senderJid);
        } catch (IOException e) {
            return;
        }
        m.id = writeRecord("msg" + type, m.id, bytes.toByteArray());
    }

    private static Account2 find(int type, int id) {
        Vector list = cache(type);
        for (int i = 0; i < list.size(); i++) {
            Account2 m = (Account2) list.elementAt(i);
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /** Stores a new message of that type and sets its id. */
    public static synchronized void addMessage(int type, Account2 message) {
        Vector list = cache(type);
        message.id = 0;
        write(type, message);
        list.addElement(message);
    }

    public static synchronized int countUnread(int type) {
        int count = 0;
        Vector list = cache(type);
        for (int i = 0; i < list.size(); i++) {
            if (!((Account2) list.elementAt(i)).read) {
                count++;
            }
        }
        return count;
    }

    /** The stored messages of that type in store order, only the unread ones if unreadOnly. */
    public static synchronized Vector getMessages(int type, boolean unreadOnly) {
        Vector result = new Vector();
        Vector list = cache(type);
        for (int i = 0; i < list.size(); i++) {
            Account2 m = (Account2) list.elementAt(i);
            if (!unreadOnly || !m.read) {
                result.addElement(m);
            }
        }
        return result;
    }

    public static synchronized void markRead(int type, int id, boolean read) {
        Account2 m = find(type, id);
        if (m != null && m.read != read) {
            m.read = read;
            write(type, m);
        }
    }

    /** The body of a stored message, or null. */
    public static synchronized String getText(int type, int id) {
        Account2 m = find(type, id);
        return m != null ? m.text : null;
    }

    public static Account2 copy(Account2 m) {
        Account2 c = new Account2(m.from, m.read, null, m.subject, m.text);
        c.id = m.id;
        c.sender = m.sender;
        c.type = m.type;
        c.requestId = m.requestId;
        c.senderJid = m.senderJid;
        return c;
    }

    // Own account record (store "account") and chat-room list (store "rooms")

    public static void saveAccount(Settings s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeString(out, s.countryCode);
            out.writeBoolean(s.vibration);
            out.writeBoolean(s.sounds);
            out.writeBoolean(s.notifications);
        } catch (IOException e) {
            return;
        }
        writeRecord("account", readRecords("account").size() > 0 ? 1 : 0, bytes.toByteArray());
    }

    /** Fills s from the saved record, if there is one. */
    public static void loadAccount(Settings s) {
        Vector records = readRecords("account");
        if (records.size() == 0) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(0)));
            s.countryCode = readString(in);
            s.vibration = in.readBoolean();
            s.sounds = in.readBoolean();
            s.notifications = in.readBoolean();
        } catch (IOException e) {
            // keep the defaults
        }
    }

    public static synchronized void saveRoom(String roomJid) {
        if (loadRooms().indexOf(roomJid) < 0) {
            writeRecord("rooms", 0, roomJid.getBytes());
        }
    }

    /** The saved room jids, in the order they were saved. */
    public static synchronized Vector loadRooms() {
        Vector records = readRecords("rooms");
        Vector rooms = new Vector();
        for (int i = 0; i < records.size(); i++) {
            rooms.addElement(new String((byte[]) records.elementAt(i)));
        }
        return rooms;
    }

    public static synchronized void clearRooms() {
        try {
            RecordStore.deleteRecordStore("rooms");
        } catch (RecordStoreException e) {
            // nothing saved
        }
    }

    // Records are never deleted one by one, so the record ids run from 1 upwards.

    private static Vector readRecords(String store) {
        Vector records = new Vector();
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                for (int id = 1; id < rs.getNextRecordID(); id++) {
                    records.addElement(rs.getRecord(id));
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // no store yet
        }
        return records;
    }

    /** Replaces record id, or adds a record when id is 0; returns the record id. */
    private static int writeRecord(String store, int id, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                if (id > 0) {
                    rs.setRecord(id, data, 0, data.length);
                } else {
                    id = rs.addRecord(data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // not saved
        }
        return id;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        out.writeUTF(s != null ? s : "");
    }

    private static String readString(DataInputStream in) throws IOException {
        boolean present = in.readBoolean();
        String s = in.readUTF();
        return present ? s : null;
    }
}
