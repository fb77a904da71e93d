/*
 * Base for running one module alone in its own frame: a subclass calls the constructor, which
 * loads settings and then, on the Swing event thread, asks construct for the module panel and
 * shows it. initSettings is shared with the tabbed manager. It guards each of its steps with a
 * static flag so that each runs once per JVM, and it registers a hook that saves settings at exit.
 */
package etm;

import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public abstract class ModuleMain
{

  private static boolean settingsInitiated = false;
  private static boolean lnfInitiated = false;
  private ModuleBase base;

  public static boolean isUILoaded()
  {
    return lnfInitiated;
  }

  protected ModuleMain(String args[])
  {
    initSettings(true);
    SwingUtilities.invokeLater(new Runnable()
    {

      public void run()
      {
        createFrame();
      }
    });
  }

  /**
   * Settings must load before the string table, because the language name is read from the global
   * settings group. An IOException while loading is ignored, and Settings.initSettings still runs.
   * The look and feel loads only when loadLnF is true, and at most once.
   */
  public static void initSettings(boolean loadLnF)
  {
    if (!settingsInitiated)
    {
      settingsInitiated = true;
      try
      {
        Settings.loadSettings();
      }
      catch (IOException e)
      {
      }
      Settings.initSettings();
      Runtime.getRuntime().addShutdownHook(new Shutdown());
      StringTable.loadTable((String) (Settings.getGroup("global")).get("lang"));
      printLicense();
    }
    if (!lnfInitiated && loadLnF)
    {
      lnfInitiated = true;
      Util.loadLookAndFeel();
    }
  }

  protected void createFrame()
  {
    // load the decoration of this window
    JFrame.setDefaultLookAndFeelDecorated(false);
    JFrame ui = new JFrame();
    ui.setSize(ModuleBase.frameSize);

    // center the frame
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    int x = dim.width / 2 - ui.getWidth() / 2;
    int y = dim.height / 2 - ui.getHeight() / 2;
    ui.setLocation(x, y);

    // base keeps the module so the closing listener below can reach it.
    final ModuleBase comp = base = construct(ui);

    ui.getContentPane().add(comp);

    String title = (String) StringTable.getGroup("global").get(comp.moduleName);
    ui.setTitle(title);
    ui.setVisible(true);
    ui.setIconImage(Util.loadImage("etmico.png"));
    // On close the module gets onClosing before exit. The onRefresh call that follows loads its
    // settings, because no tab change will do that for a standalone frame.
    ui.addWindowListener(new WindowAdapter()
    {

      public void windowClosing(WindowEvent e)
      {
        base.onClosing();
        System.exit(0);
      }
    });

    // call the onRefresh method in the module
    comp.onRefresh();
  }

  public static void printLicense()
  {
    Hashtable s = Settings.getGroup("global");
    String v = (String) s.get("version");
    System.out.println("ET Manager version " + v
            + ", Copyright (C) 2007 Alex Example");
    System.out.println("ET Manager comes with ABSOLUTELY NO WARRANTY; for details");
    System.out.println("see the readme.  This is free software, and you are welcome");
    System.out.println("to redistribute it under certain conditions; See the readme");
    System.out.println("or visit www.gnu.org for details.");
    System.out.println();
  }

  protected abstract ModuleBase construct(JFrame frame);

  /**
   * Runs at JVM exit, including a System.exit from closing a window. If saving throws IOException,
   * the jar handle close is skipped and the error is printed.
   */
  public static class Shutdown extends Thread
  {

    public void run()
    {
      try
      {
        Settings.saveSortedSettings();
        Util.closeSystemJarHandle();
      }
      catch (IOException e)
      {
        System.err.println("Unable to save settings");
        e.printStackTrace();
      }
    }
  }
}
