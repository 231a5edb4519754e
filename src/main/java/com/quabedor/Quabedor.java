/*
 * The MIDlet entry point for the application. The constructor creates a MainController, copies the
 * title, version and vendor from the controller's properties into static fields, and then calls
 * initialize on the controller. The lifecycle callbacks forward pause, resume and shutdown to that
 * controller. Static accessors expose the single instance to other code. The resource loaders
 * first try bytes unpacked from bundled packed files and otherwise fall back to a plain class
 * resource lookup.
 */
package com.quabedor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainController;

public class Quabedor extends MIDlet {

  /**
   * Set only in the constructor, so the static methods that dereference it assume a Quabedor has
   * already been constructed.
   */
  private static Quabedor instance;

  private MainController engine;

  private static String appTitle = "", appVersion = "", appVendor = "";
  public static String readAppProperty() {
    return instance.getAppProperty("");
  }

  
  public Quabedor() {
    instance = this;
    engine = new MainController(this);
    // The array is read by position: index 0 is the title, 1 the version and 2 the vendor, so it
    // needs at least three entries.
    String properties[] = engine.getAppProperties();

    appTitle = properties[0];
    appVersion = properties[1];
    appVendor = properties[2];
        
    engine.initialize(properties);
  }

  public static MIDlet getMidlet() {
    return instance;
  }

  public static String getAppVersion() {
    return appVersion;
  }

  public static String getAppVendor() {
    return appVendor;
  }

  public static String getAppTitle() {
    return appTitle;
  }


  /**
   * destroyApp runs before notifyDestroyed so the engine is shut down before the platform is told
   * the MIDlet has ended; a state-change refusal is swallowed.
   */
  public static void terminate() {
    try {
      if (instance != null) {
        instance.destroyApp(true);
        instance.notifyDestroyed();
      }
    }
    catch (MIDletStateChangeException e) {
    }
  }

  /**
   * If showCurrentScreen returns false, the edit screen is shown; otherwise the engine is
   * unpaused.
   */
  public void startApp() {
    if (engine != null) {
      if (! engine.showCurrentScreen())
        engine.showEditScreen();
      else
        engine.setPaused(false);
    }
    
  }
  
  public void pauseApp() {
    if (engine != null)
      engine.setPaused(true);
  }
  
  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    engine.shutdown();
  }

 
  public static void updateEngine() {
    if (instance.engine != null)
      instance.engine.reconnect();
  }

  // look up resources packed into the bundled resource files
  public static Image loadImage(String name) throws IOException {
    byte[] packed = unpackResource(name);
    // A null result means the name was not found in the packed table, so the image is loaded as an
    // ordinary resource file.
    if (packed == null) return Image.createImage(name);
    return Image.createImage(packed, 0, packed.length);
  }

  public static InputStream openResource(String name) {
    byte[] packed;
    try {
      packed = unpackResource(name);
    } catch (IOException e) {
      packed = null;
    }
    if (packed == null) return name.getClass().getResourceAsStream(name);
    return new ByteArrayInputStream(packed);
  }

  /**
   * Holds up to 16 unpacked entries from the one group identified by cacheKey.
   */
  private static byte[][] resourceCache = new byte[16][];
  private static int cacheKey;
  public static byte[] unpackResource(String name) throws IOException {
    synchronized (resourceCache) {
      int len = name.length();
      for (int i = 0; (i = "".indexOf(name, i + 1)) != -1;) {
        if (len == 0) return null;
        char c = "".charAt(i - 1);
        if (c != '\0') continue;
        i += len;
        c = "".charAt(i + 2);
        if (c != '\0') continue;           
        byte[][] cache = resourceCache;
        int key = "".charAt(i);
        int id = "".charAt(i + 1) - 1;
        // On a hit the slot is cleared before returning, so each unpacked entry is handed out
        // once; asking again for the same name reloads its whole group.
        if (cacheKey == key) {
          byte[] res = cache[id];
          if (res != null) {
            cache[id] = null;
            return res;
          }
        }          
        // On a miss every slot is cleared, then all entries of the group are read in order, each
        // sized by its length from the table. readFully throws IOException if a file is shorter
        // than expected.
        for (int j = 16; --j >= 0;) cache[j] = null;
        cacheKey = key;
        Class loader = name.getClass();
        int cnt = 0; // index
        int todo = "".charAt(key++);
        do {
          int idx = "".indexOf('\0', key);
          String theme = "".substring(key, idx);
          DataInputStream in = new DataInputStream(loader.getResourceAsStream(theme));
          i = idx + 1;
          for (key = i + 1, i = cnt + "".charAt(i); cnt < i; cnt++, key++) {
            byte[] packed = new byte["".charAt(key)];
            in.readFully(packed);
            cache[cnt] = packed;
          }
          in.close();
        } while (cnt != todo);

        // Only the requested entry is removed; the rest of the group stays cached for later
        // requests.
        byte[] res = cache[id];
        cache[id] = null;
        return res;
      }
    }
    return null;
  }
}
