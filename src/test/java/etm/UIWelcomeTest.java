/*
 * Drives the main window that ManagerBase builds, through its welcome tab. Setup writes a second
 * language table, sets the language to english and turns off checkStartup, then creates the window
 * on the event thread. The tests switch the language and the look and feel, click the launch
 * button and read the readme. Teardown deletes the extra table, restores the english table and a
 * System look and feel, and disposes the window.
 */
package etm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import etm.quicklaunch.LaunchDialog;
import etm.util.Settings;
import etm.util.StringTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The welcome tab's jobs, on the main window as etm.Main opens it. */
public class UIWelcomeTest {

  private static ManagerBase base;
  private static UIWelcome welcome;

  @BeforeClass
  public static void openMainWindow() throws Exception {
    // a second table in lang/ of the working folder, with its own titles
    BufferedReader in = new BufferedReader(new FileReader("lang/english.lang"));
    // Each rewritten key gets a prefix: "welcome=Welcome" becomes "welcome=Arr welcome Welcome";
    // the other lines are copied as they are.
    PrintWriter out = new PrintWriter(new FileWriter("lang/pirate.lang"));
    String line;
    while ((line = in.readLine()) != null)
      out.println(line.replaceFirst("^(title|welcome|rotation|backup|stats|explorer|server|update)=", "$1=Arr $1 "));
    in.close();
    out.close();

    // The settings and the english table are set before the window exists, so it is built with
    // English texts.
    ModuleMain.initSettings(true);
    Settings.getGroup("global").put("lang", "english");
    StringTable.loadTable("english");
    if (Settings.getGroup("update") == null)
      Settings.addGroup("update", new java.util.Hashtable());
    Settings.getGroup("update").put("checkStartup", "0");
    // invokeAndWait returns only once base is assigned, so find can search it on the next line.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        base = new ManagerBase();
      }
    });
    welcome = (UIWelcome) find(base, UIWelcome.class, 0);
  }

  @AfterClass
  public static void closeMainWindow() throws Exception {
    new File("lang/pirate.lang").delete();
    StringTable.loadTable("english");
    Settings.getGroup("global").put("lang", "english");
    // The look-and-feel test leaves the setting at "1", so it is put back here.
    Settings.getGroup("lnf").put("LookAndFeel", "System");
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        base.dispose();
      }
    });
  }

  /** The n-th component of the given class below c, in depth-first order. */
  static Component find(Container c, Class type, int n) {
    Vector found = SwingFind.all(c, type);
    // Gives null, not an exception, when there are fewer than n + 1 matches.
    return n < found.size() ? (Component) found.get(n) : null;
  }

  private static void select(final JComboBox box, final Object item) throws Exception {
    // invokeAndWait lets the box's listeners finish before the assertions run.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        box.setSelectedItem(item);
      }
    });
  }

  @Test
  public void languageBoxRelabelsTabsAndTitleAndIsStored() throws Exception {
    JComboBox cbLang = (JComboBox) find(welcome, JComboBox.class, 0);
    assertTrue(StringTable.getLangList().contains("pirate"));
    select(cbLang, "pirate");

    JTabbedPane tabs = (JTabbedPane) find(base, JTabbedPane.class, 0);
    // Every tab title must start with "Arr ", which only the pirate table gives.
    assertEquals(7, tabs.getTabCount());
    for (int i = 0; i < tabs.getTabCount(); i++)
      assertTrue(tabs.getTitleAt(i), tabs.getTitleAt(i).startsWith("Arr "));
    assertTrue(base.getTitle().startsWith("Arr title "));
    assertEquals("pirate", Settings.getGroup("global").get("lang"));

    // Switching back leaves English texts for the other tests.
    select(cbLang, "english");
    assertEquals(StringTable.getGroup("global").get("welcome"), tabs.getTitleAt(0));
  }

  @Test
  public void lookAndFeelBoxSwitchesEveryTab() throws Exception {
    // The second combo box below the welcome tab is the look-and-feel box.
    JComboBox cbLnf = (JComboBox) find(welcome, JComboBox.class, 1);
    assertEquals("Java", cbLnf.getItemAt(1));
    select(cbLnf, "Java");
    assertEquals("Java", Settings.getGroup("lnf").get("LookAndFeel"));
    assertEquals(UIManager.getCrossPlatformLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());

    // the configured entry: stored by its number
    cbLnf = (JComboBox) find(welcome, JComboBox.class, 1);
    // A configured entry is stored by its number, here "1", and its lnf1Class must be a Motif look
    // and feel for the check below to pass.
    select(cbLnf, Settings.getGroup("lnf").get("lnf1Name"));
    assertEquals("1", Settings.getGroup("lnf").get("LookAndFeel"));
    assertEquals(Settings.getGroup("lnf").get("lnf1Class"), UIManager.getLookAndFeel().getClass().getName());
    JTabbedPane tabs = (JTabbedPane) find(base, JTabbedPane.class, 0);
    assertTrue(tabs.getUI().getClass().getName().indexOf("Motif") >= 0);
  }

  @Test
  public void launchButtonOpensTheLaunchDialog() throws Exception {
    // the combo boxes' arrows come first
    Vector buttons = SwingFind.all(welcome, JButton.class);
    final JButton bLaunch = (JButton) buttons.lastElement();
    assertEquals(StringTable.getGroup("welcome").get("bConnect"), bLaunch.getText());
    // invokeLater, so the test thread keeps polling even if the click does not return while the
    // dialog is open.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        bLaunch.doClick();
      }
    });
    LaunchDialog dlg = null;
    // Polls at most 100 times at 100 ms, about ten seconds, for a shown LaunchDialog among the
    // window's owned windows.
    for (int i = 0; i < 100 && dlg == null; i++) {
      Thread.sleep(100);
      Window[] owned = base.getOwnedWindows();
      for (int j = 0; j < owned.length; j++)
        if (owned[j] instanceof LaunchDialog && owned[j].isShowing())
          dlg = (LaunchDialog) owned[j];
    }
    assertNotNull(dlg);
    // Disposed so the dialog does not stay open for the other tests.
    dlg.dispose();
  }

  @Test
  public void readmeShows() {
    JTextArea taInfo = (JTextArea) find(welcome, JTextArea.class, 0);
    assertEquals(StringTable.getGroup("welcome").get("readme"), taInfo.getText());
    // Rules out an empty or near-empty readme text.
    assertTrue(taInfo.getText().length() > 20);
  }
}
