/*
 * Static helpers for the launcher: starting ET with values from Settings, opening web pages, small
 * Swing and checksum utilities, ini parsing for Settings.loadSettings, HTTP downloads,
 * look-and-feel selection from the lnf group, a binary search and an abstract quicksort. Text
 * files and images are looked up first on disk relative to the working directory and then inside
 * ETManager.jar. Jar reads go through one lazily opened ZipFile that StringTable shares. Loaded
 * images are kept in a cache until flushed.
 */
package etm.util;

import etm.util.ui.TargaImage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class Util {
  /**
   * Opened on first use and kept open for every later jar lookup; closeSystemJarHandle closes it
   * and lets the next call reopen it.
   */
  private static ZipFile jarHandle = null;
  public static ZipFile getSystemJarHandle() throws IOException {
    if (jarHandle == null) jarHandle = new ZipFile("ETManager.jar");
    return jarHandle;
  }
  public static void closeSystemJarHandle() throws IOException {
    if (jarHandle != null) {
      jarHandle.close();
      jarHandle = null;
    }
  }

  /**
   * Copies one output stream of a child process to System.out line by line on its own thread, so
   * the child does not stall on a full pipe; ERROR_STREAM selects stderr and any other value
   * stdout.
   */
  public static class Dump extends Thread {
    public Dump(Process p, int s) {
      stream = s;
      output = new BufferedReader(new InputStreamReader((stream == ERROR_STREAM) ?
                                                       p.getErrorStream() : p.getInputStream()));
    }

    public void run() {
      try {
        String line;

        while ((line = output.readLine()) != null) System.out.println(line);
      } catch (IOException e) { e.printStackTrace(); }
    }

    private BufferedReader  output;
    private int             stream;
    public static final int ERROR_STREAM = 1,
                            INPUT_STREAM = 0;
  }

  /**
   * The executable comes from etlaunchpath, or else from etpath plus ET.exe, which is then stored
   * as etlaunchpath so a later save keeps it. With wait set, this method echoes ET's output,
   * blocks until ET exits and returns null; otherwise it returns the running Process.
   */
  public static Process launchET(String arg, boolean wait) throws IOException {
    String cmd = (String) Settings.getGroup("global").get("etlaunchpath");
    if (cmd == null) {
      String etpath = (String) Settings.getGroup("global").get("etpath");
      cmd = etpath + File.separator + "ET.exe";
      Settings.getGroup("global").put("etlaunchpath", new String(cmd));
    }
    // ET runs in its own folder; the path is one argument, the arguments are split at whitespace.
    String dir = (new File(cmd)).getParent();
    StringTokenizer args = new StringTokenizer(arg);
    String[] cmdarray = new String[args.countTokens() + 1];
    cmdarray[0] = cmd;
    for (int i = 1; i < cmdarray.length; i++) cmdarray[i] = args.nextToken();

    Process p = Runtime.getRuntime().exec(cmdarray, null, new File(dir));
    if (wait) {
      Dump inputDump = new Dump(p, Dump.INPUT_STREAM);
      Dump errorDump = new Dump(p, Dump.ERROR_STREAM);

      System.out.println("Process output :\n");
      inputDump.start();
      errorDump.start();

      try { p.waitFor();
      } catch (InterruptedException e) { }
      Thread.yield();

      System.out.println("\nProcess terminated with : " + p.exitValue());
      return null;
    }

    return p;
  }

  /**
   * Reads waitLaunch, so initSettings or the ini file must have set it; only "1" means wait.
   */
  public static Process launchET(String arg) throws IOException {
    String wait = (String) Settings.getGroup("global").get("waitLaunch");
    return launchET(arg, wait.equals("1"));
  }

  public static Process launchET(String host, String port) throws IOException {
    String wait = (String) Settings.getGroup("global").get("waitLaunch");
    return launchET(host, port, wait.equals("1"));
  }

  public static Process launchET(String host, String port, boolean wait) throws IOException {
    if (host == null) return launchET("");
    if (!isAddressPart(host) || (port != null && !isAddressPart(port)))
      throw new IOException("Invalid server address : " + host);

    String cmd = "+connect " + host;
    if (port != null) cmd += ":" + port;

    return launchET(cmd, wait);
  }

  /**
   * Accepts any Unicode letter or digit plus . - _ : [ and ]; an empty string passes.
   */
  private static boolean isAddressPart(String s) {
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if (!Character.isLetterOrDigit(c) && ".-_:[]".indexOf(c) < 0) return false;
    }
    return true;
  }

  /**
   * Mac OS reaches com.apple.eio.FileManager.openURL through reflection, so that class is needed
   * only at run time there. Windows passes the URL to rundll32 url.dll,FileProtocolHandler. Other
   * systems probe browsers with which, where exit code 0 means found. Any exception becomes an
   * error dialog.
   */
  public static void openURL(String url) {
    String osName = System.getProperty("os.name");

    try {
      if (osName.startsWith("Mac OS")) {
        Class fileMgr = Class.forName("com.apple.eio.FileManager");
        Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] {String.class});
        openURL.invoke(null, url);
      } else if (osName.startsWith("Windows"))
        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
      else {
        // assume Unix or Linux
        String[] browsers = {"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape"};
        String browser = null;

        // use the first browser found on the path
        for (int count = 0; count < browsers.length && browser == null; count++) {
          if (Runtime.getRuntime().exec(new String[] {"which", browsers[count]}).waitFor() == 0) {
            browser = browsers[count];
          }
        }
        if (browser == null) throw new Exception("Could not find web browser");
        else Runtime.getRuntime().exec(new String[] {browser, url});
      }
    } catch (Exception e) {
      JOptionPane.showMessageDialog(null, "Error attempting to launch web browser" + "\n" +
                                      e.getLocalizedMessage());
    }
  }

  public static JPanel createBorderPanel(int hGap, int vGap) {
    BorderLayout bl = new BorderLayout();

    bl.setHgap(hGap);
    bl.setVgap(vGap);
    return new JPanel(bl);
  }

  public static JPanel createGridPanel(int row, int col, int hGap, int vGap) {
    GridLayout gl = new GridLayout(row, col);

    gl.setHgap(hGap);
    gl.setVgap(vGap);
    return new JPanel(gl);
  }

  /**
   * Reads in 1024-byte chunks and returns -1 when the file is missing or a read fails, a value no
   * CRC32 result (0 to 2^32-1) can take.
   */
  public static long calcCRC32(String filename) {
    CRC32            crc = new CRC32();
    byte[]           dat = new byte[1024];
    FileInputStream  in;
    int              read;

    try { in = new FileInputStream(filename);
    } catch (FileNotFoundException e) { return -1; }
    try {
      while ((read = in.read(dat))>0) crc.update(dat, 0, read);
    } catch (IOException e1) {
      e1.printStackTrace();
      System.err.println("error reading the file.");
      return -1;
    } return crc.getValue();
  }

  /**
   * A line starting with [ opens a group named by the text up to the first ]; other lines go to
   * the current group, split at the first = so values may contain =. Lines before any header are
   * ignored, a repeated key keeps its last value and a repeated header replaces the whole earlier
   * group. Example: [global] then lang=german makes table.get("global").get("lang") equal german.
   */
  public static void loadIniFormat(Hashtable table, String file) throws IOException {
    BufferedReader ini = new BufferedReader(new FileReader(file));

    String line;
    Hashtable setting = null;
    while ((line = ini.readLine()) != null) {
      if (line.startsWith("[")) {
        table.put(line.substring(1, line.indexOf("]")), setting = new Hashtable());
      }
      else if (setting != null){
        setting.put(line.substring(0, line.indexOf("=")), line.substring(line.indexOf("=") + 1));
      }
    }

    ini.close();
  }

  public static boolean getFile(String pUrl) {
    return getFile(pUrl, "");
  }

  public static boolean getFile(String pUrl, String folder) {
    return getFile(pUrl, null, folder, true);
  }

  /**
   * folder is prefixed to the name without a separator, so it must be empty or end in one, and
   * mkdir creates only its last level. The name defaults to the URL text after the last /. An
   * existing file is deleted and recreated, and is removed at JVM exit when deleteExit is set.
   * Returns true only when the whole body arrived without an exception.
   */
  public static boolean getFile(String pUrl, String name, String folder,
                                boolean deleteExit)
  {
    URL url = null;

    if (folder == null) folder = "";
    else {
      File dir = new File(folder);
      if (!dir.exists()) dir.mkdir();
    }

    try {
      url = new URL(pUrl);
    } catch (MalformedURLException e) {
      System.err.println("Malformed URL");
      return false;
    }

    InputStream        is = null;
    FileOutputStream   out = null;
    boolean            result = false;
    String             filename = (name == null) ?
                                  pUrl.substring(pUrl.lastIndexOf("/") + 1) : name;

    try {
      int          dat, count = 0;
      URLConnection con = url.openConnection();

      // A plain string comparison: "1.6.0" passes and "1.4.2" does not.
      if (System.getProperty("java.version").compareTo("1.5") >= 0) {
        con.setReadTimeout(5000);
      }
      is = con.getInputStream();

      File file = new File(folder + filename);
      if (file.exists()) {
        file.delete();
      }
      file.createNewFile();
      if (deleteExit) file.deleteOnExit();
      out = new FileOutputStream(file);

      System.out.print("Donwloading file...");
      // getContentLength is -1 when the server sends no length, so the check after this loop only
      // fires when, say, 1000 bytes were promised and 600 arrived.
      while ((dat = is.read()) >= 0) {
        out.write(dat);
        count++;
      }
      // A connection closed early ends the stream as if the body were complete.
      if (con.getContentLength() > count) throw new IOException("Connection closed after " + count + " bytes");
      System.out.println("Done!");

      result = true;
    } catch (SocketTimeoutException e) {
      System.err.println("Connection timed out.");
    } catch (UnknownHostException e) {
      System.err.println("Unknown host : " + e.getMessage());
    } catch (FileNotFoundException e) {
      System.err.println("File not found.");
    } catch (IOException e) {
      e.printStackTrace();
    }

    // is or out is still null when the connection or file failed first; the resulting
    // NullPointerException is absorbed here, so cleanup never throws.
    try {
      is.close();
      out.flush();
      out.close();
    } catch (Exception e) { }

    return result;
  }

  /**
   * "System" and "Java" pick the platform and the cross-platform look; any other value is taken as
   * the number N of an lnf<N> entry.
   */
  public static void loadLookAndFeel() {
    String laf = (String) Settings.getGroup("lnf").get("LookAndFeel");
    if (laf.equals("System")) {
      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) { System.err.println("Couldn't load system look and feel"); }
    } else if (laf.equals("Java")) {
      try {
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
      } catch (Exception e) { System.err.println("Couldn't load system look and feel."); }
    } else loadClassLookAndFeel();
  }

  /**
   * For LookAndFeel "1" it reads lnf1Class and lnf1Jar. With a jar, the class is loaded by a new
   * URLClassLoader that is also stored under "ClassLoader" in UIManager, so Swing resolves that
   * look's UI classes through it. Without a jar, the class must already be on the class path.
   */
  public static void loadClassLookAndFeel() {
    Hashtable settings = Settings.getGroup("lnf");

    String lookAndFeelId = (String)settings.get("LookAndFeel");

    String className = (String)settings.get("lnf" + lookAndFeelId + "Class");
    String jarName = (String)settings.get("lnf" + lookAndFeelId + "Jar");

    if (jarName != null) {
      try {
        URLClassLoader loader = new URLClassLoader(new URL[] {
            (new File(jarName)).toURI().toURL()});
        Class c = loader.loadClass(className);
        UIManager.setLookAndFeel((LookAndFeel)c.newInstance());
        UIManager.put("ClassLoader", loader);
      } catch (Exception e) { System.err.println("LnF loading failed"); }
    } else {
      try {
        UIManager.setLookAndFeel(className);
      } catch (Exception e) { System.err.println("LnF loading failed"); }
    }
  }

  /**
   * Returns System, Java, then lnf1Name up to lnf<count>Name in order, so list position 2 holds
   * entry 1; lnfCount must parse as an int.
   */
  public static Vector getLookAndFeelList() {
    Vector      list = new Vector();
    Hashtable   settings = Settings.getGroup("lnf");
    int         count;

    list.add("System");
    list.add("Java");
    count = Integer.parseInt((String) settings.get("lnfCount"));

    for (int i=1; i<=count; i++) {
      list.add(settings.get("lnf" + i + "Name"));
    }
    return list;
  }

  /**
   * Binary search over a list in ascending order, sorted first when sort is true; returns the
   * index of name or -1, comparing with element.compareTo(name). Once the midpoint reaches a
   * bound, positions l and l + 1 are checked and the search ends. Example: in a, b, c, d,
   * searching c tests index 1 (b, less), moves i to 1, then tests index 2 and returns 2. An empty
   * list fails on get(0) and yields -1.
   */
  public static int searchName(Vector list, Comparable name, boolean sort) {
    if (sort) Collections.sort(list);

    int i = 0,
        j = list.size() - 1;
    for (int k, comp, 
         l = (j - i) / 2;; l=i + (j - i) / 2) {
      if (l == i || l == j) {
        try {
          k = l; comp = ((Comparable) list.get(k)).compareTo(name);
          if (comp == 0) return k;
          comp = ((Comparable) list.get(k + 1)).compareTo(name);
        } catch (Exception e) {
          return -1;
        }
        if (comp != 0) return -1;
        else return k + 1;
      }

      comp = ((Comparable) list.get((k = l))).compareTo(name);
      if (comp > 0) j = k;
      else if (comp < 0) i = k;
      else return k;
    }
  }

  /**
   * Tries folder/filename on disk, then the entry folder + "/" + filename in ETManager.jar;
   * returns null when neither exists, otherwise an open reader that the caller must close.
   */
  public static BufferedReader loadFile(String folder, String filename) {
    BufferedReader in;

    try {
      in = new BufferedReader(new FileReader(folder
                                             + File.separator + filename));
    } catch (FileNotFoundException ex) {
      try {
        ZipFile jar = getSystemJarHandle();
        ZipEntry entry = jar.getEntry(folder + "/" + filename);
        if (entry == null) throw new FileNotFoundException(folder + "/" + filename);
        in = new BufferedReader(new InputStreamReader(jar.getInputStream(entry)));
      } catch (IOException e) {
        System.err.println("Cannot open:" + folder + File.separator + filename);
        return null;
      }
    }

    return in;
  }

  private static Hashtable imgCache = new Hashtable();
  /**
   * Cached per name, so repeated calls return the same Image, and only successful loads are
   * stored. Reads pic/<name> from disk, else pic/<name> in the jar; names ending in .tga go
   * through TargaImage, all others through ImageIO.
   */
  public static Image loadImage(String name) {
    Image img;
    if ((img = (Image) imgCache.get(name)) != null) return img;

    try {
      FileInputStream pic = new FileInputStream("pic" + File.separator + name);
      if (name.endsWith(".tga"))
        img = new TargaImage(pic).getImage();
      else
        img = ImageIO.read(ImageIO.createImageInputStream(pic));
    } catch (FileNotFoundException e) {
      ZipFile zip = null;
      try {
        zip = getSystemJarHandle();
        ZipEntry entry = zip.getEntry("pic/" + name);
        if (entry == null) {
          System.err.println("pic/" + name + " is missing");
          return null;
        }
        if (name.endsWith(".tga"))
          img = new TargaImage(zip.getInputStream(entry)).getImage();
        else
          img = ImageIO.read(ImageIO.createImageInputStream(zip.getInputStream(entry)));
      } catch (IOException ex) {
        ex.printStackTrace();
        return null;
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    if (img != null) imgCache.put(name, img);
    return img;
  }

  public static void flushImage(String name) {
    Image img = (Image) imgCache.remove(name);
    if (img != null) img.flush();
  }

  public static void flushImageCache() {
    String key;
    Image img;

    for (Enumeration enume = imgCache.keys(); enume.hasMoreElements();) {
      key = (String) enume.nextElement();
      if ((img = (Image) imgCache.remove(key)) != null) img.flush();
    }
  }

  /**
   * Walks up the parents to the nearest JFrame; returns null when c is null or no JFrame encloses
   * it.
   */
  public static JFrame getFrame(Component c) {
    while (!(c instanceof JFrame) && c != null) c = c.getParent();
    return (JFrame) c;
  }

  /**
   * Sorts data it never sees: a subclass supplies getValue and exchange for its own indices, and
   * sort(length) orders positions 0 to length - 1 by getValue, largest first.
   */
  public static abstract class Quicksort {
    public void sort(int length) {
      quicksort(0, length);
    }

    protected abstract double getValue(int index);

    protected abstract void exchange(int a, int b);

    /**
     * Sorts the half-open range [a, b). Example: values 1, 3, 2 with pivot offset 0: 3 and 2 are
     * not below 1, so g runs to 3, exchange(0, 2) gives 2, 3, 1, and the two-element range [0, 2)
     * is then swapped to 3, 2, 1.
     */
    private void quicksort(int a, int b) {
      if (b - a >= 3) {
        int pivot = (int) Math.round((b - a - 1) * Math.random());
        exchange(a, pivot + a);

        double value = getValue(a);

        int g = a + 1, h = b;

        // Invariant: [a + 1, g) holds values not below the pivot, [h, b) holds values below it,
        // and [g, h) is still unexamined.
        while (g < h) {
          if (value <= getValue(g)) {
            ++g;
          } else {
            --h;
            exchange(g, h);
          }
        }

        exchange(a, g - 1);

        quicksort(a, g - 1);
        quicksort(h, b);
      } else {
        // Two elements are swapped when the second is not smaller, putting the larger first;
        // ranges of 0 or 1 elements stay as they are.
        if (((b - a) == 2) && (getValue(a + 1) >= getValue(a))) {
          exchange(a + 1, a);
        }
      }
    }
  }
}
