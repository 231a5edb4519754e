/*
 * Receives RESPONSE iq replies, the connected event and connection errors from Session.
 */
package unnamed;

public interface ResponseListener {
    public void onResponse(XmlElement packet, int type);

    public void onConnectionEvent(int event);

    public void onError(Exception error);
}
