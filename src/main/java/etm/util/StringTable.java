/*
 * Loads one language file of display strings into a static table of groups, each mapping a key to
 * its text, and lists which languages exist. loadTable reads lang/<name>.lang from the working
 * directory, or the same entry inside ETManager.jar when no such file exists. getGroup then reads
 * from whatever table was loaded last and yields null when nothing is loaded or the group is
 * absent.
 */
package etm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class StringTable {
  private static String    tableName = null;
  private static Hashtable table     = null;

  /**
   * Format: lines starting with # are skipped, [name] opens a group, and key= starts a value that
   * runs across lines, each line kept with a trailing newline, until the escape \0 ends it. \n
   * gives a newline and a backslash before any other character gives that character. Example:
   * title=Hello\nWorld\0 stores Hello, a newline and World under title.
   */
  public static boolean loadTable(String name) {
    tableName = new String(name);
    BufferedReader in;

    try {in = new BufferedReader(new FileReader("lang" + File.separator + name +
                                                ".lang"));
    } catch (FileNotFoundException ex) {
      try {
        ZipFile jar = Util.getSystemJarHandle();
        ZipEntry lang = jar.getEntry("lang/" + name + ".lang");
        if (lang == null) throw new FileNotFoundException("lang/" + name + ".lang");
        in = new BufferedReader(new InputStreamReader(jar.getInputStream(lang)));
      } catch (IOException e) {
        System.err.println("Cannot open " + name + ".lang file");
        tableName = null;
        table = null;
        return false;
      }
    }

    try {
      table = new Hashtable();

      Hashtable group = null;
      String line, key = null, value = null;
      while ((line = in.readLine()) != null) {
        int   i = -1,
              j;

        if ((line.length() != 0) && (line.charAt(0) == '#')) {
          continue;
        }

        // Only looked for while no value is open, so an = inside a continued value line stays
        // text; the # check above also drops value lines.
        if ((key == null) && ((i = line.indexOf("=")) >= 0)) {
          key = line.substring(0, i);
          value = "";
          line = line.substring(i + 1);
        }

        if ((value == null) && (i = line.indexOf("]")) >= 0 &&
             (j = line.indexOf("[")) >= 0 && j < i) {
          table.put(line.substring(j + 1, i), group = new Hashtable());
          continue;
        }

        if (value != null) {
          // i starts at -2 so the first search begins at 0; each escape is two characters, hence i
          // + 2 for the next search and j = i + 2 to resume copying after it.
          i = -2; j = 0;
          while ((i = line.indexOf("\\", i + 2)) >= 0) {
            char c = line.charAt(i + 1);

            value += line.substring(j, i);
            switch (c) {
            case 'n':
              value += "\n";
              break;

            case '0':
              // A value finished before any [group] line is dropped.
              if (group != null) group.put(key, value);
              key = null;
              value = null;
              break;

            default:
              value += c;
              break;
            }
            j = i + 2;
          }
          // No terminator on this line, so the rest of it and a newline are appended and the value
          // continues on the next line.
          if (value != null) value += line.substring(j) + "\n";
        }
      }
    } catch (IOException e) {
      System.err.println("Cannot read " + name + ".lang file");
      return false;
    } finally {
      try { in.close(); } catch (IOException e) { }
    }
    return true;
  }

  public static Hashtable getGroup(String key) {
    return ((table != null) ? (Hashtable) table.get(key) : null);
  }

  public static Vector getLangList() {
    Vector langList = new Vector();

    File[] folder = (new File("lang")).listFiles();
    if (folder != null) {
      for (int i = 0; i < folder.length; ++i) {
        String name = folder[i].getName();
        if (name.endsWith(".lang")) langList.add(name.substring(0, name.lastIndexOf('.')));
      }
    }

    if ((new File("ETManager.jar")).exists()) {
      try {
        ZipFile jar = Util.getSystemJarHandle();
        for (Enumeration enume = jar.entries();enume.hasMoreElements();) {
          String name = ((ZipEntry)enume.nextElement()).getName();
          if (name.startsWith("lang/") && name.endsWith(".lang")) {
            name = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
            if (!langList.contains(name)) langList.add(name);
          }
        }
      } catch (Exception e) {
        System.err.println("failed to load the list of langs.");
        langList = null;
      }
    }
    if (langList != null) Collections.sort(langList);

    return langList;
  }
}
