/*
 * Loads settings and the look and feel, then builds the tabbed manager window on the Swing event
 * thread.
 */
package etm;

import javax.swing.SwingUtilities;

public class Main
{
    public static void main(String args[])
    {
        ModuleMain.initSettings(true);
        SwingUtilities.invokeLater(new Runnable(){
            public void run()
            {
                new ManagerBase();
            }
        });
    }
}
