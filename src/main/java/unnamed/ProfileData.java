package unnamed;

/**
 * The user's own registration data: whether a name is registered, the name, and the allowbuzz
 * setting. Started with a listener it runs the profile search and hands the result to it.
 */
public class ProfileData implements Runnable {
    private static int mode;
    public boolean hasData;
    public String userName;
    public String allowBuzz;
    private MainMenuScreen listener;

    public ProfileData() {
    }

    public ProfileData(MainMenuScreen listener) {
        this.listener = listener;
    }

    public static void setMode(int m) {
        mode = m;
    }

    public static int getMode() {
        return mode;
    }

    public void start() {
        new Thread(this).start();
    }

    /**
     * The profile search reads the phone book, which this phone does not offer (no JSR 75), so it
     * finds nobody.
     */
    public void run() {
        listener.onProfiles(new ProfileData[0]);
    }
}
