/*
 * An empty type; openConversation accepts one but opens the inbox regardless.
 */
package unnamed;

public class Conversation {
}
