package etm.rotation;

import etm.ManagerBase;
import etm.ModuleBase;

import javax.swing.JFrame;

/** SKELETON, to be written (issue 6). */
public class UIRotation extends ModuleBase {
  public UIRotation(String module, JFrame parent) {
    super(module, parent);
  }

  public UIRotation(String module, ManagerBase parent) {
    super(module, parent);
  }
}
