package unnamed;

/**
 * A top-level element of the stream: iq, presence or message.
 */
public class Stanza extends XmlElement {
    public Stanza(String name) {
        super(name);
    }

    public String getId() {
        return getAttribute("id");
    }

    /**
     * 1 get, 2 set, 3 result, 4 error (for any stanza of type error), else 0.
     */
    public int getType() {
        String type = getAttribute("type");
        if ("error".equals(type)) {
            return 4;
        }
        if (!name.equals("iq")) {
            return 0;
        }
        if ("get".equals(type)) {
            return 1;
        }
        if ("set".equals(type)) {
            return 2;
        }
        return "result".equals(type) ? 3 : 0;
    }

    /**
     * The first child that is not an error element, or null.
     */
    public XmlElement getPayload() {
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = (XmlElement) children.elementAt(i);
            if (!child.name.equals("error")) {
                return child;
            }
        }
        return null;
    }
}
