package etm;

import etm.util.Settings;
import etm.util.StringTable;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Base for a module panel that runs either in its own frame or as a tab of ManagerBase. isLoaded
 * controls the lazy call to initPanel.
 */
public abstract class ModuleBase extends JPanel implements ManagerListener {

  /**
   * The default frame size.
   */
  public static Dimension frameSize = new Dimension(600, 500);

  /**
   * The name of this module.
   */
  public String moduleName;
  /**
   * The frame this module resides in; if it is embedded in a tabbed pane, this
   * is the manager frame holding that pane.
   */
  protected JFrame parent;
  /**
   * Whether this module resides within a frame, or is embedded within a tabbed
   * pane
   */
  protected boolean isFrame;
  /**
   * The module settings.
   */
  public Hashtable settings;
  /**
   * The languages specific to this module.
   */
  public Hashtable lang;
  protected boolean isLoaded = false;

  /**
   * Creates a new module.
   *
   * @param module : the module name.
   */
  private ModuleBase(String module) {
    moduleName = module;
  }

  /**
   * Standalone use: onClosing comes from the frame's own window-closing event.
   */
  public ModuleBase(String module, JFrame parent) {
    this(module);

    this.parent = parent;
    isFrame = true;

    // the events
    parent.addWindowListener(new WindowAdapter() {
      // closing
      public void windowClosing(WindowEvent e) {
        onClosing();
      }
    });
  }

  /**
   * Tab use: closing, refresh and language events come through ManagerBase.
   */
  public ModuleBase(String module, ManagerBase parent) {
    this(module);

    this.parent = parent;
    isFrame = false;

    parent.addManagerListener(this);
  }

  /**
   * Overrides must call this, or isLoaded stays false and ManagerBase calls initPanel again on
   * every selection.
   */
  public void initPanel() {
    isLoaded = true;
  }

  public JFrame getFrame() {
    return parent;
  }

  public boolean isLoaded() {
    return isLoaded;
  }
  // the event methods

  /**
   * Called when the frame is closing.
   */
  public void onClosing() {
  }

  /**
   * Called when the tab that contains the module is selected.
   */
  public void onRefresh() {
    loadSettings();

    KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
  }

  /**
   * Called when the language changes.
   */
  public void onLangChange() {
    lang = StringTable.getGroup(moduleName);
  }

  /**
   * Loads the module settings, creating an empty group if none exists.
   */
  protected void loadSettings() {
    // A module without a settings group gets an empty one, so settings is never left null.
    if (Settings.getGroup(moduleName) == null)
      Settings.addGroup(moduleName, new Hashtable());
    settings = Settings.getGroup(moduleName); // The configuration.
  }
}
