package unnamed;

/**
 * The account record: list display options, which nothing here changes, and the saved chosen
 * country and which alerts are on.
 */
public class Settings {
    public int viewMode;
    public int sortOrder;
    public boolean contactsOnly;
    public String countryCode;
    public boolean vibration = true;
    public boolean sounds = true;
    public boolean notifications = true;
}
