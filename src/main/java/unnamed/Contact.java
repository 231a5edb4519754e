package unnamed;

/**
 * A roster entry, and the user's own entry. status is -1 while offline, else the presence show
 * value: 0 online, 2 away, 4 busy.
 */
public class Contact {
    public String jid;
    public String displayName;
    public String alias;
    public String[] groups;
    public String resource;
    public String statusMessage;
    /** From the profile reply, null while not known. */
    public String phoneNumber;
    public int status = -1;

    public Contact(String jid, String alias) {
        this.jid = jid;
        setAlias(alias);
    }

    public void setAlias(String alias) {
        this.alias = alias;
        if (alias != null && alias.length() > 0) {
            displayName = alias;
        } else {
            int at = jid.indexOf('@');
            displayName = at > 0 ? jid.substring(0, at) : jid;
        }
    }

    /**
     * Name of a transport as the server gives it; an unknown key is returned as it is.
     */
    public static String getDisplayName(String protocolKey) {
        String name = MainController.getInstance().getClient().getTransportName(protocolKey);
        return name != null ? name : protocolKey;
    }

    public String getAlias() {
        return alias;
    }

    public String getResource() {
        return resource == null ? "" : "/" + resource;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isOnline() {
        return status >= 0;
    }

    /**
     * A transport gateway entry has no '@'; it goes away only when its account is removed.
     */
    public boolean isPermanent() {
        return jid.indexOf('@') < 0;
    }

    public boolean isFixedGroup() {
        return isPermanent();
    }

    public boolean canSend() {
        return !isPermanent();
    }

    public boolean canViewProfile() {
        return !isPermanent();
    }

    public boolean canChat(boolean inConference) {
        return isOnline() && !isPermanent();
    }

    public boolean canShare() {
        return isOnline() && !isPermanent();
    }

    public boolean canCall() {
        return hasPhoneNumber();
    }

    public boolean hasPhoneNumber() {
        return phoneNumber != null;
    }
}
