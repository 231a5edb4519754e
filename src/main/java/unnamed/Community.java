/*
 * A named community whose toString gives its name, so list popups use it as the entry label.
 */
package unnamed;

public class Community {
    public String name;

    public Community(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
