/*
 * A marker interface with no members; showScreen accepts one but never reads it.
 */
package unnamed;

public interface CommandListener {
}
