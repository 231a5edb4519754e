/*
 * A small mutable XML tree used both for parsed stanzas and for building outgoing ones.
 * setAttribute returns the element and addChild the child, so calls chain, and write serialises
 * the tree recursively with escaping. Namespaces are plain xmlns attributes, and text is written
 * before all children, so mixed content order is not kept.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of a stanza: its name as written, its attributes (xmlns among them), its child
 * elements in document order and its text.
 */
public class XmlElement {
    public String name;
    public Hashtable attributes = new Hashtable();
    public Vector children = new Vector();
    public String text = "";

    public XmlElement(String name) {
        this.name = name;
    }

    public String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    /**
     * Null values are skipped, so callers can pass optional attributes such as a null "to" without
     * checks; an existing key is overwritten.
     */
    public XmlElement setAttribute(String key, String value) {
        if (value != null) {
            attributes.put(key, value);
        }
        return this;
    }

    /**
     * Returns the child, not this, so a chain after addChild configures the child.
     */
    public XmlElement addChild(XmlElement child) {
        children.addElement(child);
        return child;
    }

    /**
     * The first child with that name, or null.
     */
    public XmlElement getChild(String childName) {
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = (XmlElement) children.elementAt(i);
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The text of the first child with that name, or null when there is none.
     */
    public String getChildText(String childName) {
        XmlElement child = getChild(childName);
        return child != null ? child.text : null;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        write(buf);
        return buf.toString();
    }

    public void write(StringBuffer buf) {
        buf.append('<').append(name);
        // Attribute order follows Hashtable enumeration, not the order they were set.
        for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            buf.append(' ').append(key).append("='");
            escape(buf, (String) attributes.get(key));
            buf.append('\'');
        }
        // An element with no children and empty text is written self-closing, such as "<remove/>".
        if (children.size() == 0 && text.length() == 0) {
            buf.append("/>");
            return;
        }
        buf.append('>');
        escape(buf, text);
        for (int i = 0; i < children.size(); i++) {
            ((XmlElement) children.elementAt(i)).write(buf);
        }
        buf.append("</").append(name).append('>');
    }

    /**
     * All five XML special characters are replaced, so the output fits in text and in either kind
     * of quoted attribute.
     */
    public static void escape(StringBuffer buf, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '\'': buf.append("&apos;"); break;
                case '"': buf.append("&quot;"); break;
                default: buf.append(c);
            }
        }
    }
}
