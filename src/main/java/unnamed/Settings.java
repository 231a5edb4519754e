package unnamed;

/**
 * The saved account record: list display options and the chosen country.
 */
public class Settings {
    public int viewMode;
    public int sortOrder;
    public boolean contactsOnly;
    public String countryCode;
}
