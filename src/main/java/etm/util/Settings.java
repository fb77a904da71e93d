/*
 * Keeps the program's settings in one static table shared by every caller, mapping a group name to
 * a Hashtable of setting names and string values. loadSettings empties that table and refills it
 * from ETManager.ini in the working directory through Util.loadIniFormat. initSettings then adds
 * defaults for the global and lnf groups. saveSettings or saveSortedSettings write the table back
 * to the same file as [group] headers followed by key=value lines. Because loading clears
 * everything, initSettings has to run after loadSettings for its defaults to stay.
 */
package etm.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Settings {
  private static Hashtable settingList      = new Hashtable();

  /**
   * Never returns null: a missing group is created empty and stored, so a caller's later puts into
   * it are saved with the rest.
   */
  public static Hashtable getGroup(String key) {
    Hashtable h = (Hashtable) settingList.get(key);
    if (h == null) settingList.put(key, h = new Hashtable());
    return h;
  }

  public static void addGroup(String key, Hashtable table) {
    settingList.put(key, table);
  }

  /**
   * The table is cleared before the file is opened, so a missing file leaves no settings at all
   * and its FileNotFoundException reaches the caller.
   */
  public static void loadSettings() throws IOException {
    settingList.clear();
    Util.loadIniFormat(settingList, "ETManager.ini");
  }

  public static void saveSettings() throws IOException {
    PrintWriter ini = new PrintWriter(new FileWriter("ETManager.ini"));
    // The n-th key is paired with the n-th value of two enumerations over the same table, and the
    // output order is whatever the hashtable yields.
    Enumeration glKeys = settingList.keys(),
    glSettings = settingList.elements();
    while (glKeys.hasMoreElements()) {
      ini.println("[" + (String) glKeys.nextElement() + "]");
      Hashtable table = (Hashtable) glSettings.nextElement();
      Enumeration lcKeys = table.keys();
      Enumeration lcSettings = table.elements();

      while (lcKeys.hasMoreElements())
        ini.println(lcKeys.nextElement() + "=" + lcSettings.nextElement());

      ini.flush();
    }

    ini.close();
  }

  public static void saveSortedSettings() throws IOException {
    Vector groups = new Vector();
    {
      Enumeration glKeys = settingList.keys(),
      glSettings = settingList.elements();
      while (glKeys.hasMoreElements()) {
        // The value is taken before the key is cast, so a key that fails the cast still advances
        // both enumerations together and only that group is dropped.
        Hashtable table = (Hashtable) glSettings.nextElement();
        try { groups.add(new KeyValue((String) glKeys.nextElement(), table));
        } catch(Exception e) { }
      }
    } Collections.sort(groups);

    Hashtable table;
    KeyValue group;
    for (int i = 0; i < groups.size(); ++i) {
      group = (KeyValue) groups.get(i);
      table = (Hashtable) group.value;
      {
        Enumeration lcKeys = table.keys(),
        lcSettings = table.elements();
        Vector ele = new Vector();
        while (lcKeys.hasMoreElements())
          try { ele.add(new KeyValue((String) lcKeys.nextElement(),
                                     (String) lcSettings.nextElement()));
          } catch(Exception e) { }
        Collections.sort(ele);
        // Only the KeyValue holder switches from the Hashtable to a sorted Vector; settingList
        // itself is left as it was.
        group.value = ele;
      }
    }

    PrintWriter ini = new PrintWriter(new FileWriter("ETManager.ini"));
    for (int i = 0; i < groups.size(); ++i) {
      group = (KeyValue) groups.get(i);
      ini.println("[" + group.key + "]");

      Vector g = (Vector) group.value;
      for (int j = 0; j < g.size(); ++j)
        try {
          KeyValue setting = (KeyValue) g.get(j);
          ini.println(setting.key + "=" + setting.value);
        } catch (Exception e) { }
    }

    ini.close();
  }

  /**
   * version is overwritten on every call, while the other entries are filled only when absent, so
   * values read from the ini file win; etpath defaults to the working directory.
   */
  public static void initSettings() {
    if (!settingList.containsKey("global"))
      addGroup("global", new Hashtable());
    Hashtable global = getGroup("global");
    {
      if (global.containsKey("version")) global.remove("version");
      global.put("version", "2.3.1");

      if (!global.containsKey("etpath"))
        global.put("etpath", new File("").getAbsolutePath());

      if (!global.containsKey("lang")) {
        String lang = System.getProperty("user.language").toLowerCase(),
               value;

        // A user.language of es, de or fr selects spanish, german or french; any other code, for
        // example it, falls back to english.
        if (lang.equals("es"))
          value = "spanish";
        else if (lang.equals("de"))
          value = "german";
        else if (lang.equals("fr"))
          value = "french";
        else
          value = "english";

        global.put("lang", value);
      }

      if (!global.containsKey("waitLaunch")) {
        String os = System.getProperty("os.name").toLowerCase(),
               value = "1";

        // waitLaunch is "0" on Windows and "1" elsewhere; Util.launchET waits for ET and echoes
        // its output only when it is "1".
        if (os.startsWith("windows"))
          value = "0";

        global.put("waitLaunch", value);
      }
    }

    if (!settingList.containsKey("lnf"))
      addGroup("lnf", new Hashtable());
    Hashtable lnf = getGroup("lnf");
    {
      // Seeds entry 1 of the numbered lnf<N>Name and lnf<N>Class list that Util.getLookAndFeelList
      // and loadClassLookAndFeel read, with lnfCount holding how many entries exist.
      if (!lnf.containsKey("lnfCount")) {
        lnf.put("lnfCount", "1");
        lnf.put("lnf1Name", "Motif");
        lnf.put("lnf1Class", "com.sun.java.swing.plaf.motif.MotifLookAndFeel");
      } if (!lnf.containsKey("LookAndFeel"))
        lnf.put("LookAndFeel", "System");
    }
  }

  /**
   * Orders by key alone with case-sensitive String.compareTo, so "LookAndFeel" sorts before
   * "lnf1Class"; value is mutable so that a group's table can be replaced by its sorted list.
   */
  private static class KeyValue implements Comparable {
    public KeyValue(String key, Object value) {
      this.key = key;
      this.value = value;
    }

    public int compareTo(Object s) {
      return key.compareTo(((KeyValue)s).key);
    }

    public String key;
    public Object value;
  }
}
