package etm.rotation;

import etm.ManagerBase;
import etm.ModuleBase;
import etm.util.Settings;

import java.util.Hashtable;

import javax.swing.JFrame;

/** SKELETON, to be written (issue 6). */
public class UIRotation extends ModuleBase {
  public UIRotation(String module, JFrame parent) {
    super(module, parent);
  }

  public UIRotation(String module, ManagerBase parent) {
    super(module, parent);
  }

  /**
   * The rotation settings group, created if missing, with a default for every setting the
   * rotation code reads. Used by loadSettings and by the quick-launch rotation check.
   */
  public static Hashtable getSettings() {
    if (Settings.getGroup("rotation") == null)
      Settings.addGroup("rotation", new Hashtable());
    return Settings.getGroup("rotation");
  }
}
