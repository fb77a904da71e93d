/*
 * Starts the program with its module UI, a UIBackup keyed "backup" built on the given frame.
 */
package etm.backup;

import etm.ModuleBase;
import etm.ModuleMain;

import javax.swing.JFrame;

public class Main
{
  public static void main(String[] args)
  {
    new ModuleMain(args)
    {
      protected ModuleBase construct(JFrame frame)
      {
        return new UIBackup("backup", frame);
      }
    };
  }
}
