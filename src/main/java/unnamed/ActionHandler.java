/*
 * Receives a parsed reply element together with an integer type code.
 */
package unnamed;

public interface ActionHandler {
    public void handleResult(XmlElement result, int type);
}
