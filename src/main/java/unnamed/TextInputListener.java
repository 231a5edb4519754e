/*
 * Callback for text entered in the phone's text box editor.
 */
package unnamed;

public interface TextInputListener {
    public void onTextEntered(String text);
}
