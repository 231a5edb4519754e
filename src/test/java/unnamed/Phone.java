package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ConcurrentModificationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import stub.ImServer;

/**
 * Test harness: the stand-in server on a free loopback port and the MIDlet started from its JAD in
 * MicroEmulator's headless device, in this JVM (each test class gets a JVM of its own). Keys and
 * reads go through the MIDP event thread, as the device's own keys do.
 */
public class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public static ImServer server;
    public static MainController app;

    public static void start() throws Exception {
        server = new ImServer(0, "stubs/seed.txt");
        server.start();
        String jad = new String(Files.readAllBytes(Paths.get("Quabedor.jad")), StandardCharsets.UTF_8);
        File file = File.createTempFile("quabedor", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.replace("Server-Port: 5222", "Server-Port: " + server.getPort()).getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] { "--appclassloader", "system", "com.quabedor.Quabedor", "--propertiesjad", file.getPath() });
        app = MainController.getInstance();
        waitFor(() -> MainController.connected);
    }

    /**
     * Starts and skips the first-start setup to the home screen.
     */
    public static void startAtHome() throws Exception {
        start();
        key(RIGHT_SOFT, RIGHT_SOFT);
    }

    /**
     * Back to the home screen with nothing open over it.
     */
    public static void home() {
        ui(() -> {
            app.showHomeScreen();
            screen().clearMessages();
            screen().clearPopups();
            screen().running = false;
            screen().modalOpen = false;
        });
    }

    /**
     * Puts the list cursor on the row of that object.
     */
    public static void selectRow(Object item) {
        while (list().getSelected() != item) {
            key(DOWN);
        }
    }

    /**
     * Runs the action on the event thread and waits for it and the repaint it asked for.
     */
    public static void ui(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(com.quabedor.Quabedor.getMidlet()).callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        app.serviceRepaints();
    }

    public static void key(int... codes) {
        for (int code : codes) {
            ui(() -> {
                int action;
                try {
                    action = app.getGameAction(code);
                } catch (Exception e) {
                    action = 0;
                }
                app.getCurrentScreen().handleKeyPress(code, action);
            });
        }
    }

    /**
     * Types the text into the phone's text box and presses its OK (or, with null, Cancel).
     */
    public static void enter(String text) {
        waitFor(() -> Display.getDisplay(com.quabedor.Quabedor.getMidlet()).getCurrent() instanceof TextBox);
        ui(() -> {
            TextBox box = (TextBox) Display.getDisplay(com.quabedor.Quabedor.getMidlet()).getCurrent();
            if (text != null) {
                box.setString(text);
            }
            app.commandAction((javax.microedition.lcdui.Command) field(app, text != null ? "okCommand" : "cancelCommand"), box);
        });
    }

    public static void waitFor(BooleanSupplier condition) {
        poll(condition);
        ui(() -> { });
    }

    /**
     * Waits until the condition holds; a read that the server's thread disturbed is read again.
     */
    public static void poll(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (ConcurrentModificationException e) {
            return false;
        }
    }

    public static MenuPanel screen() {
        return app.getCurrentScreen();
    }

    public static ContactListView list() {
        return (ContactListView) app.getMainScreen().entries[0];
    }

    /**
     * The text of the alert in the slot, or null.
     */
    public static String alert() {
        PopupWidget popup = app.getActivePopup();
        return popup == null || popup.lines == null ? null : String.join(" ", popup.lines);
    }

    /**
     * The top window over the screen: the last sub-menu, message or root menu.
     */
    public static PopupWidget top() {
        MenuPanel screen = screen();
        return screen.popupStack != null ? (PopupWidget) screen.popupStack.peek() : screen.messageStack != null ? (PopupWidget) screen.messageStack.peek() : screen.running ? screen.rootMenu : screen.modalOpen ? screen.dialog : null;
    }

    public static String[] menu() {
        PopupWidget top = top();
        if (top == null) {
            return null;
        }
        if (top.items == null) {
            return new String[] { String.join(" ", top.lines) };
        }
        String[] labels = new String[top.items.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = top.items[i].displayText;
        }
        return labels;
    }

    /**
     * Moves down the top window to the entry that starts with the label and selects it.
     */
    public static void choose(String label) {
        waitFor(() -> top() != null && app.getActivePopup() == null);
        for (int i = 0; i < 40; i++) {
            PopupWidget top = top();
            if (top.items[top.selectedIndex].displayText.startsWith(label)) {
                key(FIRE);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no entry " + label + " in " + java.util.Arrays.toString(menu()));
    }

    public static ChoiceGroup choice() {
        waitFor(() -> app.getActivePopup() == null && screen().entries[0] instanceof ChoiceGroup);
        return (ChoiceGroup) screen().entries[0];
    }

    public static void pickRow(String label) {
        ChoiceGroup list = choice();
        while (!list.getItems()[list.getSelectedIndex()].equals(label)) {
            key(DOWN);
        }
        key(LEFT_SOFT);
    }

    public static void toNumber(String number) {
        pickRow("Europe");
        pickRow("Netherlands");
        key(FIRE);
        enter(number);
        key(LEFT_SOFT);
    }

    public static void roomMenu(String entry) {
        home();
        selectRow(app.getRoomSection());
        key(FIRE);
        choose(entry);
    }

    public static IconChoiceList results() {
        waitFor(() -> field(screen(), "list") != null && app.getActivePopup() == null);
        return (IconChoiceList) field(screen(), "list");
    }

    /**
     * How many pixels of the device's display have this colour (0xRRGGBB) now.
     */
    public static int pixels(int color) {
        int count = 0;
        for (int pixel : shown()) {
            count += (pixel & 0xffffff) == color ? 1 : 0;
        }
        return count;
    }

    public static int[] shown() {
        Image image = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    public static Object field(Object owner, String name) {
        try {
            Class<?> type = owner.getClass();
            while (true) {
                try {
                    Field f = type.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
