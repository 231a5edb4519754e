package unnamed;

/**
 * A chat room of the conference service, made from a room name or a room jid.
 */
public class ChatRoom2 {
    public String jid;
    public String name;
    public boolean resolved;

    public ChatRoom2(String nameOrJid) {
        int at = nameOrJid.indexOf('@');
        if (at >= 0) {
            jid = nameOrJid;
            name = nameOrJid.substring(0, at);
        } else {
            name = nameOrJid;
            jid = nameOrJid + "@conference." + MainController.getServerDomain();
        }
    }
}
