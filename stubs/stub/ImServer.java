/*
 * Listens on a loopback TCP port and gives each accepted socket its own daemon thread. That thread
 * parses an XML stream, builds an El tree for each top-level stanza and passes it to handle under
 * the server's lock. iq stanzas are answered by namespace, while presence and message stanzas are
 * routed to a user's sessions or to chat rooms. Users, rosters, rooms and pending stanzas live in
 * maps filled once from the seed file, and every request reads and changes them in place.
 */
package stub;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * A small stand-in for the IM service the client talks to, for local runs and tests; it is not the
 * real service. It speaks the XML stanzas of the client's protocol over TCP on 127.0.0.1, keeps all
 * state in memory (seeded from a text file, see stubs/seed.txt) and computes every answer from that
 * state and the request. Run it with: java stubs/stub/ImServer.java [port [seed file]].
 */
public class ImServer {
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String MUC_USER = "http://jabber.org/protocol/muc#user";

    private final int requestedPort;
    private ServerSocket server;
    private int counter;
    private String domain = "localhost";
    private final Map<String, User> users = new TreeMap<>();
    private final Map<String, String> transports = new LinkedHashMap<>();
    private final Map<String, Country> countries = new TreeMap<>();
    private final Map<String, Room> rooms = new TreeMap<>();

    public ImServer(int port, String seedFile) throws IOException {
        requestedPort = port;
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                seed(line.split("\\s+"));
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ImServer s = new ImServer(args.length > 0 ? Integer.parseInt(args[0]) : 5222,
                args.length > 1 ? args[1] : "stubs/seed.txt");
        s.start();
        System.out.println("listening on 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Thread ct = new Thread(new Conn(server.accept()));
                    ct.setDaemon(true);
                    ct.start();
                }
            } catch (IOException e) {
                // server socket closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The account state of user NAME (the local part), or null. Its fields are live. */
    public synchronized User getUser(String name) {
        return users.get(name);
    }

    /** The chat rooms by lower-case name. */
    public synchronized Map<String, Room> getRooms() {
        return rooms;
    }

    public static class Item {
        public String jid;
        public String name;
        public List<String> groups = new ArrayList<>();
        public String subscription = "none";

        Item(String jid) {
            this.jid = jid;
        }
    }

    public static class User {
        public String name;
        public String jid;
        public String password;
        public long created = System.currentTimeMillis();
        public Map<String, Item> roster = new LinkedHashMap<>();
        /** FN, NICKNAME, DESC. */
        public Map<String, String> vcard = new LinkedHashMap<>();
        public String email;
        public String voicemail;
        public String voicemailCountry;
        public Map<String, String> settings = new TreeMap<>();
        /** transport name → {username, password}. */
        public Map<String, String[]> transports = new TreeMap<>();
        /** {id, type, size, name}. */
        public List<String[]> media = new ArrayList<>();
        /** Stored offline messages and subscription requests by id, until acknowledged. */
        public Map<String, El> pending = new LinkedHashMap<>();
        /** Show of the last presence (null when absent). */
        public String show;
        Map<String, Conn> sessions = new LinkedHashMap<>();

        public boolean isOnline() {
            for (Conn c : sessions.values()) {
                if (c.available) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class Room {
        public String name;
        public String owner;
        /** null when the room has none. */
        public String password;
        public int maxUsers = 20;
        public boolean persistent = true;
        public boolean locked;
        /** nick → full jid. */
        public Map<String, String> occupants = new LinkedHashMap<>();

        String nickOf(String fullJid) {
            for (Map.Entry<String, String> e : occupants.entrySet()) {
                if (e.getValue().equals(fullJid)) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    static class Country {
        String code, region, prefix, trunk, name;
        int min, max;
    }

    /** A request that fails with an error code (and an optional text). */
    static class Fail extends Exception {
        final int code;

        Fail(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private void seed(String[] w) throws IOException {
        User u = w.length > 1 ? users.get(w[1]) : null;
        switch (w[0]) {
        case "domain":
            domain = w[1];
            break;
        case "transport":
            transports.put(w[1], rest(w, 2));
            break;
        case "country":
            Country k = new Country();
            k.code = w[1];
            k.region = w[2];
            k.prefix = w[3];
            k.trunk = w[4].equals("-") ? "" : w[4];
            k.min = Integer.parseInt(w[5]);
            k.max = Integer.parseInt(w[6]);
            k.name = rest(w, 7);
            countries.put(k.code, k);
            break;
        case "user":
            u = new User();
            u.name = w[1];
            u.jid = w[1] + "@" + domain;
            u.password = w[2];
            users.put(u.name, u);
            break;
        case "vcard":
            u.vcard.put(w[2], rest(w, 3));
            break;
        case "email":
            u.email = w[2];
            break;
        case "voicemail":
            u.voicemailCountry = w[2];
            u.voicemail = w[3];
            break;
        case "setting":
            u.settings.put(w[2], w[3]);
            break;
        case "contact":
            Item it = new Item(jidOf(w[2]));
            it.subscription = w[3];
            if (!w[4].equals("-")) {
                it.groups.addAll(Arrays.asList(w[4].split(",")));
            }
            it.name = rest(w, 5);
            u.roster.put(it.jid, it);
            User other = userOf(it.jid);
            if (other != null && !other.roster.containsKey(u.jid)) {
                Item back = new Item(u.jid);
                back.name = u.vcard.getOrDefault("FN", u.name);
                back.subscription = it.subscription.equals("to") ? "from"
                        : it.subscription.equals("from") ? "to" : it.subscription;
                other.roster.put(u.jid, back);
            }
            break;
        case "register":
            u.transports.put(w[2], new String[] {w[3], w[4]});
            Item gw = new Item(w[2] + "." + domain);
            gw.name = transports.get(w[2]);
            gw.subscription = "both";
            u.roster.put(gw.jid, gw);
            break;
        case "media":
            u.media.add(new String[] {w[2], w[3], w[4], rest(w, 5)});
            break;
        case "room":
            Room r = new Room();
            r.name = w[1];
            r.owner = jidOf(w[2]);
            r.maxUsers = Integer.parseInt(w[3]);
            r.persistent = w[4].equals("1");
            r.password = w[5].equals("-") ? null : w[5];
            rooms.put(r.name, r);
            break;
        case "occupant":
            rooms.get(w[1]).occupants.put(w[2], w[3]);
            break;
        case "message":
            store(u, new El("message").a("from", jidOf(w[2])).a("to", u.jid).a("type", "chat")
                    .add(new El("body").t(rest(w, 3))));
            break;
        case "subscribe":
            store(u, new El("presence").a("from", jidOf(w[2])).a("to", u.jid).a("type", "subscribe"));
            break;
        default:
            throw new IOException("bad seed line: " + String.join(" ", w));
        }
    }

    private static String rest(String[] w, int from) {
        return from < w.length ? String.join(" ", Arrays.copyOfRange(w, from, w.length)) : null;
    }

    private String jidOf(String s) {
        return s.indexOf('@') < 0 ? s + "@" + domain : s;
    }

    static String bare(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? jid : jid.substring(0, i);
    }

    static String local(String jid) {
        int i = jid.indexOf('@');
        return i < 0 ? null : jid.substring(0, i);
    }

    static String host(String jid) {
        jid = bare(jid);
        return jid.substring(jid.indexOf('@') + 1);
    }

    static String resource(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? null : jid.substring(i + 1);
    }

    private User userOf(String jid) {
        return jid != null && host(jid).equals(domain) && local(jid) != null ? users.get(local(jid)) : null;
    }

    private String mucHost() {
        return "conference." + domain;
    }

    private String nextId(String prefix) {
        return prefix + (++counter);
    }

    private void store(User u, El stanza) {
        String id = nextId("n");
        u.pending.put(id, stanza.a("id", id));
    }

    /** Sends to all available resources of the user. */
    private boolean deliver(String to, El stanza) {
        // Any resource in the address is ignored, so a stanza sent to a full JID still reaches
        // every available resource of that user; RFC 6121 delivers it to the addressed resource
        // only.
        User u = userOf(to);
        if (u == null) {
            return false;
        }
        boolean sent = false;
        for (Conn c : u.sessions.values()) {
            if (c.available) {
                c.send(stanza.toString());
                sent = true;
            }
        }
        return sent;
    }

    private void push(User u, Item it, boolean removed) {
        El q = new El("query").a("xmlns", "jabber:iq:roster").add(removed
                ? new El("item").a("jid", it.jid).a("subscription", "remove") : itemEl(it));
        for (Conn c : u.sessions.values()) {
            c.send(new El("iq").a("type", "set").a("id", nextId("push")).add(q).toString());
        }
    }

    private static El itemEl(Item it) {
        El e = new El("item").a("jid", it.jid).a("name", it.name).a("subscription", it.subscription);
        for (String g : it.groups) {
            e.add(new El("group").t(g));
        }
        return e;
    }

    private static El error(El req, int code, String text) {
        String type = code == 401 || code == 403 ? "auth" : code == 400 || code == 406 ? "modify" : "cancel";
        String cond = code == 400 ? "bad-request" : code == 401 ? "not-authorized" : code == 403 ? "forbidden"
                : code == 404 ? "item-not-found" : code == 406 ? "not-acceptable" : code == 409 ? "conflict"
                : "service-unavailable";
        El e = new El(req.name).a("type", "error").a("id", req.get("id")).a("from", req.get("to"));
        for (El k : req.kids) {
            if (!k.name.equals("error")) {
                e.add(k);
            }
        }
        El err = new El("error").a("code", code).a("type", type).add(new El(cond).a("xmlns", STANZAS));
        if (text != null) {
            err.add(new El("text").a("xmlns", STANZAS).t(text));
        }
        return e.add(err);
    }

    synchronized void handle(Conn c, El s) {
        String type = s.get("type");
        if (s.name.equals("iq")) {
            if ("get".equals(type) || "set".equals(type)) {
                try {
                    El r = iq(c, s, s.payload(), "set".equals(type));
                    c.send(new El("iq").a("type", "result").a("id", s.get("id")).a("from", s.get("to")).add(r)
                            .toString());
                } catch (Fail f) {
                    c.send(error(s, f.code, f.getMessage()).toString());
                }
            }
        } else if (s.name.equals("presence")) {
            presence(c, s, type);
        } else if (s.name.equals("message")) {
            message(c, s, type);
        }
    }

    private El iq(Conn c, El s, El q, boolean set) throws Fail {
        String ns = q.get("xmlns");
        String to = s.get("to");
        User u = c.user;
        switch (ns) {
        case "jabber:iq:auth":
            return auth(c, q);
        case "jabber:iq:register":
            return transport(u, q, to, set);
        case "jabber:iq:roster":
            return set ? rosterSet(u, q) : rosterGet(u);
        case "quabedor:iq:ack":
            u.pending.remove(q.get("id"));
            return new El("ack").a("xmlns", ns).a("id", q.get("id"));
        case "quabedor:iq:text":
            return new El("query").a("xmlns", ns).a("topic", "account").add(new El("body").t(accountText(u)));
        case "quabedor:iq:voicemail":
            return voicemail(u, q, set);
        case "quabedor:iq:privacy":
            return privacy(u, q, set);
        case "quabedor:iq:media":
            El m = new El("query").a("xmlns", ns).a("type", q.get("type"));
            for (String[] file : u.media) {
                if (q.get("type") == null || q.get("type").isEmpty() || q.get("type").equals(file[1])) {
                    m.add(new El("item").a("id", file[0]).a("name", file[3]).a("type", file[1]).a("size", file[2])
                            .a("url", "http://" + domain + "/media/" + u.name + "/" + file[0]));
                }
            }
            return m;
        case "vcard-temp":
            return profile(u, to);
        case "quabedor:iq:pxs":
            return pxs(q);
        case "quabedor:iq:email":
            return email(u, q, set);
        case "http://jabber.org/protocol/disco#items":
            return mucHost().equals(to) ? roomList(q) : domainItems();
        case "http://jabber.org/protocol/muc#owner":
            return roomConfig(q, to, set);
        default:
            throw new Fail(503, null);
        }
    }

    private El auth(Conn c, El q) throws Fail {
        User u = users.get(q.text("username"));
        if (u == null || !u.password.equals(q.text("password"))) {
            throw new Fail(401, "wrong user or password");
        }
        c.user = u;
        c.resource = q.text("resource");
        u.sessions.put(c.resource, c);
        return null;
    }

    private El transport(User u, El q, String to, boolean set) throws Fail {
        String proto = to.substring(0, to.length() - domain.length() - 1);
        if (!transports.containsKey(proto)) {
            throw new Fail(503, null);
        }
        El r = new El("query").a("xmlns", "jabber:iq:register");
        Item gw = new Item(to);
        gw.name = transports.get(proto);
        if (set && q.child("remove") != null) {
            u.transports.remove(proto);
            u.roster.remove(to);
            push(u, gw, true);
            return r;
        }
        if (set) {
            u.transports.put(proto, new String[] {q.text("username").trim(), q.text("password")});
            gw.subscription = "both";
            u.roster.put(to, gw);
            push(u, gw, false);
        }
        String[] reg = u.transports.get(proto);
        if (reg == null) {
            return r.add(new El("instructions").t("Enter your " + gw.name + " user name and password."))
                    .add(new El("username")).add(new El("password"));
        }
        return r.add(new El("registered")).add(new El("username").t(reg[0]));
    }

    private El rosterGet(User u) {
        El q = new El("query").a("xmlns", "jabber:iq:roster");
        for (Item it : u.roster.values()) {
            q.add(itemEl(it));
        }
        return q;
    }

    private El rosterSet(User u, El q) throws Fail {
        // A roster set here applies every item it carries, while RFC 6121 allows exactly one item
        // and answers any other count with bad-request.
        for (El e : q.kids) {
            String jid = e.get("jid");
            if (jid == null || !jid.matches("[^@/\\s]+@[^@/\\s]+|[^@/\\s]+\\.[^@/\\s]+")) {
                throw new Fail(400, "bad jid " + jid);
            }
        }
        for (El e : q.kids) {
            String jid = e.get("jid");
            if ("remove".equals(e.get("subscription"))) {
                push(u, u.roster.remove(jid), true);
                User other = userOf(jid);
                if (other != null) {
                    setSub(other, u.jid, "to", false);
                    setSub(other, u.jid, "from", false);
                    deliver(jid, new El("presence").a("from", u.jid).a("type", "unsubscribe"));
                    deliver(jid, new El("presence").a("from", u.jid).a("type", "unsubscribed"));
                }
                continue;
            }
            Item it = u.roster.computeIfAbsent(jid, Item::new);
            it.name = e.get("name");
            it.groups.clear();
            for (El g : e.kids) {
                if (g.name.equals("group") && g.text.length() > 0) {
                    it.groups.add(g.text.toString());
                }
            }
            push(u, it, false);
        }
        return new El("query").a("xmlns", "jabber:iq:roster");
    }

    /** Turns one direction ("to" or "from") of u's subscription to jid on or off, with a roster push. */
    private void setSub(User u, String jid, String dir, boolean on) {
        Item it = u.roster.get(jid);
        if (it == null && !on) {
            return;
        }
        if (it == null) {
            it = new Item(jid);
            u.roster.put(jid, it);
        }
        boolean to = it.subscription.equals("to") || it.subscription.equals("both");
        boolean from = it.subscription.equals("from") || it.subscription.equals("both");
        if (dir.equals("to")) {
            to = on;
        } else {
            from = on;
        }
        it.subscription = to && from ? "both" : to ? "to" : from ? "from" : "none";
        push(u, it, false);
    }

    private String accountText(User u) {
        StringBuilder t = new StringBuilder();
        for (Map.Entry<String, String[]> e : u.transports.entrySet()) {
            t.append(t.length() > 0 ? ", " : "").append(e.getKey()).append(" (").append(e.getValue()[0]).append(")");
        }
        return "Account: " + u.jid + "\nCreated: " + new Date(u.created) + "\nContacts: " + u.roster.size()
                + "\nIM accounts: " + (t.length() > 0 ? t : "none") + "\nE-mail: " + or(u.email)
                + "\nVoicemail number: " + or(u.voicemail) + "\nBuzz allowed: "
                + u.settings.getOrDefault("allowbuzz", "False");
    }

    private static String or(String s) {
        return s == null ? "none" : s;
    }

    private El voicemail(User u, El q, boolean set) throws Fail {
        El n = q.child("number");
        String num = n == null ? "" : n.text.toString().trim();
        if (set && num.isEmpty()) {
            u.voicemail = null;
            u.voicemailCountry = null;
        } else if (set) {
            Country k = countries.get(n.get("country"));
            String fixed = correct(k, num.replaceAll("(?!^\\+)[^0-9]", ""));
            if (fixed == null) {
                throw new Fail(406, "not a valid number");
            }
            for (User o : users.values()) {
                if (o != u && fixed.equals(o.voicemail)) {
                    throw new Fail(409, "number in use");
                }
            }
            u.voicemail = fixed;
            u.voicemailCountry = k.code;
        }
        El r = new El("query").a("xmlns", "quabedor:iq:voicemail");
        return u.voicemail == null ? r : r.add(new El("number").a("country", u.voicemailCountry).t(u.voicemail));
    }

    /** The number in international form +PREFIX+NATIONAL, or null when it does not fit country k. */
    private static String correct(Country k, String clean) {
        boolean intl = clean.startsWith("+") || clean.startsWith("00");
        String d = clean.startsWith("+") ? clean.substring(1) : clean.startsWith("00") ? clean.substring(2) : clean;
        if (intl && !d.startsWith(k.prefix)) {
            return null;
        }
        d = intl ? d.substring(k.prefix.length()) : !k.trunk.isEmpty() && d.startsWith(k.trunk)
                ? d.substring(k.trunk.length()) : d;
        return d.length() >= k.min && d.length() <= k.max ? "+" + k.prefix + d : null;
    }

    private El pxs(El q) throws Fail {
        El r = new El("query").a("xmlns", "quabedor:iq:pxs");
        El n = q.child("number");
        if (n != null) {
            Country k = countries.get(n.get("country").toUpperCase());
            String clean = n.text.toString().trim().replaceAll("(?!^\\+)[^0-9]", "");
            String fixed = clean.matches("\\+?") ? "" : correct(k, clean);
            if (fixed == null) {
                throw new Fail(406, null);
            }
            return r.add(new El("number").a("country", k.code).t(fixed));
        }
        String region = q.get("region");
        List<Country> list = new ArrayList<>();
        for (Country k : countries.values()) {
            if (k.region.equals(region)) {
                list.add(k);
            }
        }
        list.sort((a, b) -> a.name.compareTo(b.name));
        r.a("region", region);
        for (Country k : list) {
            r.add(new El("country").a("code", k.code).a("prefix", k.prefix).t(k.name));
        }
        return r;
    }

    private El privacy(User u, El q, boolean set) throws Fail {
        if (set) {
            if ("True".equals(q.get("allowbuzz")) && u.voicemail == null) {
                throw new Fail(406, "a voicemail number is needed");
            }
            u.settings.put("allowbuzz", q.get("allowbuzz"));
        }
        El r = new El("query").a("xmlns", "quabedor:iq:privacy");
        r.at.putAll(u.settings);
        return r;
    }

    private El email(User u, El q, boolean set) {
        if (set) {
            String e = q.text("email") == null ? "" : q.text("email").trim();
            u.email = e.isEmpty() ? null : e;
        }
        return new El("query").a("xmlns", "quabedor:iq:email").add(new El("email").t(u.email));
    }

    private El profile(User u, String to) throws Fail {
        User t = userOf(to);
        if (t == null) {
            throw new Fail(404, null);
        }
        Item me = t.roster.get(u.jid);
        if (t != u && (me == null || !me.subscription.matches("from|both"))) {
            throw new Fail(403, null);
        }
        El v = new El("vCard").a("xmlns", "vcard-temp");
        v.add(new El("FN").t(t.vcard.getOrDefault("FN", t.name))).add(new El("NICKNAME").t(t.vcard.get("NICKNAME")));
        v.add(new El("JABBERID").t(t.jid));
        if (t.email != null) {
            v.add(new El("EMAIL").add(new El("USERID").t(t.email)));
        }
        if (t.voicemail != null) {
            v.add(new El("TEL").add(new El("NUMBER").t(t.voicemail)));
        }
        return v.add(new El("DESC").t(t.vcard.get("DESC")));
    }

    private El domainItems() {
        El q = new El("query").a("xmlns", "http://jabber.org/protocol/disco#items");
        for (Map.Entry<String, String> e : transports.entrySet()) {
            q.add(new El("item").a("jid", e.getKey() + "." + domain).a("name", e.getValue()));
        }
        return q;
    }

    private El roomList(El q) {
        String node = q.get("node") == null ? "" : q.get("node").toLowerCase();
        List<Room> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (!r.locked && r.name.toLowerCase().contains(node)
                    && (!"occupied".equals(q.get("filter")) || !r.occupants.isEmpty())) {
                list.add(r);
            }
        }
        El set = q.child("set");
        int index = Integer.parseInt(set.text("index").trim());
        int max = Integer.parseInt(set.text("max").trim());
        El r = new El("query").a("xmlns", "http://jabber.org/protocol/disco#items");
        List<Room> page = list.subList(Math.min(index, list.size()), Math.min(index + max, list.size()));
        for (Room room : page) {
            r.add(new El("item").a("jid", room.name + "@" + mucHost()).a("name", room.name)
                    .a("users", room.occupants.size()).a("max", room.maxUsers).a("locked", room.password != null));
        }
        // The RSM reply carries only the count, without the first and last elements that XEP-0059
        // requires when a page has items.
        El rsm = new El("set").a("xmlns", "http://jabber.org/protocol/rsm");
        return r.add(rsm.add(new El("count").t(String.valueOf(list.size()))));
    }

    private El roomConfig(El q, String to, boolean set) {
        // Any sender may read or submit this configuration, not only the owner as XEP-0045
        // requires, and a get returns a form with no fields instead of the room's settings.
        Room r = rooms.get(local(to).toLowerCase());
        String xtype = "form";
        if (set) {
            Map<String, String> f = new TreeMap<>();
            for (El field : q.child("x").kids) {
                f.put(field.get("var"), field.text("value"));
            }
            r.password = "1".equals(f.get("muc#roomconfig_passwordprotectedroom")) ? f.get("muc#roomconfig_roomsecret") : null;
            r.locked = false;
            xtype = "result";
        }
        return new El("query").a("xmlns", "http://jabber.org/protocol/muc#owner")
                .add(new El("x").a("xmlns", "jabber:x:data").a("type", xtype));
    }

    /** The presence a room sends the occupant who joined, with 201 when the join created the room. */
    private El occupant(Room r, String nick, boolean created) {
        El x = new El("x").a("xmlns", MUC_USER).add(new El("status").a("code", 110));
        if (created) {
            x.add(new El("status").a("code", 201));
        }
        return new El("presence").a("from", r.name + "@" + mucHost() + "/" + nick).add(x);
    }

    private void roomPresence(Conn c, El s, String to, String type) {
        String name = local(to).toLowerCase();
        String nick = resource(to);
        String jid = c.jid();
        Room r = rooms.get(name);
        if ("unavailable".equals(type)) {
            // Leaving sends nothing back, whereas an XEP-0045 room reflects an unavailable
            // presence to the occupant who left and to the others.
            leave(r, jid);
            return;
        }
        El x = s.child("x");
        String pw = x.text("password");
        if (r == null) {
            r = new Room();
            r.name = name;
            r.owner = c.user.jid;
            r.locked = true;
            rooms.put(name, r);
            r.occupants.put(nick, jid);
            c.send(occupant(r, nick, true).toString());
            return;
        }
        boolean owner = r.owner.equals(c.user.jid);
        String holder = r.occupants.get(nick);
        String mine = r.nickOf(jid);
        int code = 0;
        if (r.locked && !owner) {
            code = 404;
        } else if (r.password != null && !owner && !r.password.equals(pw)) {
            code = 401;
        } else if (holder != null && !holder.equals(jid)) {
            code = 409;
        } else if (mine == null && r.occupants.size() >= r.maxUsers) {
            code = 503;
        }
        if (code != 0) {
            x.kids.clear();
            c.send(error(s, code, null).toString());
            return;
        }
        r.occupants.remove(mine);
        r.occupants.put(nick, jid);
        // Only the joiner hears of the join; an XEP-0045 room also sends the joiner the other
        // occupants' presence and tells them about the newcomer.
        c.send(occupant(r, nick, false).toString());
    }

    private void leave(Room r, String jid) {
        String nick = r == null ? null : r.nickOf(jid);
        if (nick == null) {
            return;
        }
        r.occupants.remove(nick);
        if (r.occupants.isEmpty() && (!r.persistent || r.locked)) {
            rooms.remove(r.name);
        }
    }

    private void presence(Conn c, El s, String type) {
        String to = s.get("to");
        User u = c.user;
        if (to != null && host(to).equals(mucHost())) {
            roomPresence(c, s, to, type);
            return;
        }
        if (to != null) {
            subscription(c, s, bare(to), type);
            return;
        }
        El p = new El("presence").a("from", c.jid()).a("type", type);
        p.kids.addAll(s.kids);
        boolean first = !c.available;
        c.available = !"unavailable".equals(type);
        c.presence = p;
        if (c.available) {
            u.show = s.text("show");
        }
        broadcast(u, p);
        if (first && c.available) {
            for (Item it : u.roster.values()) {
                User o = userOf(it.jid);
                if (o != null && it.subscription.matches("to|both")) {
                    for (Conn oc : o.sessions.values()) {
                        if (oc.available) {
                            c.send(oc.presence.toString());
                        }
                    }
                }
            }
            for (El m : u.pending.values()) {
                c.send(m.toString());
            }
        }
    }

    /** Sends presence p of u to the available resources of contacts with subscription from or both. */
    private void broadcast(User u, El p) {
        for (Item it : u.roster.values()) {
            if (it.subscription.matches("from|both")) {
                deliver(it.jid, p);
            }
        }
    }

    private void subscription(Conn c, El s, String to, String type) {
        User u = c.user;
        User t = userOf(to);
        if (t == null) {
            c.send(error(s, 404, null).toString());
            return;
        }
        El p = new El("presence").a("from", u.jid).a("to", to).a("type", type);
        if (type.equals("subscribe")) {
            if (!u.roster.containsKey(to)) {
                Item it = new Item(to);
                u.roster.put(to, it);
                push(u, it, false);
            }
            store(t, p);
            deliver(to, p);
            return;
        }
        // Every type other than subscribe is treated as subscribed when it is "subscribed" and as
        // unsubscribed otherwise, so "unsubscribe" clears the sender's from and the contact's to.
        // In RFC 6121, unsubscribe instead cancels the sender's own subscription, clearing its to
        // and the contact's from.
        boolean on = type.equals("subscribed");
        setSub(u, to, "from", on);
        setSub(t, u.jid, "to", on);
        u.pending.values().removeIf(m -> m.name.equals("presence") && to.equals(m.get("from")));
        deliver(to, p);
        for (Conn uc : u.sessions.values()) {
            if (uc.available) {
                deliver(to, on ? uc.presence : new El("presence").a("from", uc.jid()).a("type", "unavailable"));
            }
        }
    }

    private void message(Conn c, El s, String type) {
        String to = s.get("to");
        El m = new El("message").a("from", c.jid()).a("to", to).a("type", type);
        m.kids.addAll(s.kids);
        // userOf accepts only the main domain, so a message addressed to a room finds no user and
        // gets a 404 here, instead of being relayed to the occupants as XEP-0045 does.
        User t = userOf(to);
        if (t == null) {
            c.send(error(s, 404, null).toString());
        } else if (s.child("attention") != null && !"True".equals(t.settings.get("allowbuzz"))) {
            c.send(error(s, 406, "buzz not allowed").toString());
        } else if (!deliver(to, m)) {
            store(t, m);
        }
    }

    /** One client connection: reads stanzas and hands them to the server under its lock. */
    class Conn implements Runnable {
        final Socket socket;
        final Writer out;
        User user;
        String resource;
        boolean available;
        El presence;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        String jid() {
            return user.jid + "/" + resource;
        }

        void send(String xml) {
            synchronized (out) {
                try {
                    out.write(xml);
                    out.flush();
                } catch (IOException e) {
                    // the reader side notices the closed socket
                }
            }
        }

        public void run() {
            try {
                XMLInputFactory f = XMLInputFactory.newFactory();
                f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
                f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                XMLStreamReader r = f.createXMLStreamReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                List<El> stack = new ArrayList<>();
                while (r.hasNext()) {
                    int ev = r.next();
                    // Whatever the first element is, it opens the stream, with no check that it is
                    // stream:stream; an RFC 6120 server answers any other opening with a stream
                    // error.
                    if (ev == XMLStreamConstants.START_ELEMENT && stack.isEmpty()) {
                        send("<?xml version='1.0'?><stream:stream from='" + domain + "' id='" + nextSid()
                                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
                        stack.add(new El("stream"));
                    } else if (ev == XMLStreamConstants.START_ELEMENT) {
                        El e = new El(r.getPrefix() == null || r.getPrefix().isEmpty() ? r.getLocalName()
                                : r.getPrefix() + ":" + r.getLocalName());
                        for (int i = 0; i < r.getAttributeCount(); i++) {
                            e.a(r.getAttributeLocalName(i), r.getAttributeValue(i));
                        }
                        stack.get(stack.size() - 1).kids.add(e);
                        stack.add(e);
                    } else if (ev == XMLStreamConstants.CHARACTERS && stack.size() > 1) {
                        stack.get(stack.size() - 1).text.append(r.getText());
                    } else if (ev == XMLStreamConstants.END_ELEMENT) {
                        El e = stack.remove(stack.size() - 1);
                        if (stack.isEmpty()) {
                            break;
                        } else if (stack.size() == 1) {
                            stack.get(0).kids.clear();
                            handle(this, e);
                        }
                    }
                }
            } catch (Exception e) {
                // connection lost or malformed input: end the session
            }
            close();
        }

        void close() {
            synchronized (ImServer.this) {
                if (user != null && user.sessions.get(resource) == this) {
                    user.sessions.remove(resource);
                    if (available) {
                        available = false;
                        broadcast(user, new El("presence").a("from", jid()).a("type", "unavailable"));
                    }
                    for (Room r : new ArrayList<>(rooms.values())) {
                        leave(r, jid());
                    }
                }
            }
            send("</stream:stream>");
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private synchronized String nextSid() {
        return nextId("s");
    }

    /** A small XML element: name, attributes in order, text and child elements. */
    public static class El {
        public final String name;
        public final Map<String, String> at = new LinkedHashMap<>();
        public final List<El> kids = new ArrayList<>();
        public final StringBuilder text = new StringBuilder();

        El(String name) {
            this.name = name;
        }

        El a(String k, Object v) {
            if (v != null) {
                at.put(k, v.toString());
            }
            return this;
        }

        El add(El e) {
            if (e != null) {
                kids.add(e);
            }
            return this;
        }

        El t(String s) {
            if (s != null) {
                text.append(s);
            }
            return this;
        }

        public String get(String k) {
            return at.get(k);
        }

        El child(String n) {
            for (El k : kids) {
                if (k.name.equals(n)) {
                    return k;
                }
            }
            return null;
        }

        /** The text of child n, or null. */
        public String text(String n) {
            El c = child(n);
            return c == null ? null : c.text.toString();
        }

        El payload() {
            for (El k : kids) {
                if (!k.name.equals("error")) {
                    return k;
                }
            }
            return null;
        }

        static String esc(String s) {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
                    .replace("\"", "&quot;");
        }

        public String toString() {
            StringBuilder b = new StringBuilder("<").append(name);
            for (Map.Entry<String, String> e : at.entrySet()) {
                b.append(' ').append(e.getKey()).append("='").append(esc(e.getValue())).append('\'');
            }
            if (kids.isEmpty() && text.length() == 0) {
                return b.append("/>").toString();
            }
            b.append('>').append(esc(text.toString()));
            for (El k : kids) {
                b.append(k);
            }
            return b.append("</").append(name).append('>').toString();
        }
    }
}
