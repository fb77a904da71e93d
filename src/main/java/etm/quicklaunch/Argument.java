package etm.quicklaunch;

import etm.util.Settings;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * One step of a quick launch. LaunchDialog builds the list (rotation check, launch, tracker,
 * quit), registers it here, and runs it with executeArguments.
 */
public abstract class Argument {
    /**
     * The registered list itself, not a copy: LaunchDialog removes the rotation check from it
     * after registering it.
     */
    protected static LinkedList argList;
    protected boolean active;

    public Argument(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public abstract void executeArgument();

    public static void setArgumentList(LinkedList list) {
        argList = list;
    }

    /**
     * Returns the first argument of the list whose class has the given simple name, e.g.
     * "LaunchArgument", or null.
     */
    public static Argument getArgumentType(String type) {
        if(argList == null)
            return null;
        for(Iterator i = argList.iterator(); i.hasNext();) {
            Argument a = (Argument)i.next();
            String name = a.getClass().getName();
            if(name.substring(name.lastIndexOf('.') + 1).equals(type))
                return a;
        }
        return null;
    }

    /**
     * Runs the active arguments in list order on a thread of their own, so the event thread stays
     * free while the launch waits for the game and the tracker follows it. The thread is not a
     * daemon: it keeps the program alive when the owner frame is already disposed.
     */
    public static void executeArguments() {
        final LinkedList list = argList;
        if(list == null)
            return;
        new Thread("quicklaunch") {
            public void run() {
                for(Iterator i = list.iterator(); i.hasNext();) {
                    Argument a = (Argument)i.next();
                    if(a.isActive())
                        a.executeArgument();
                }
            }
        }.start();
    }

    /**
     * The command line Util.launchET runs: the game path of global etlaunchpath (else ET.exe in
     * etpath, as launchET takes it) and the launch argument's arguments.
     */
    public static String getCommandLine() {
        String cmd = (String)Settings.getGroup("global").get("etlaunchpath");
        if(cmd == null)
            cmd = Settings.getGroup("global").get("etpath") + File.separator + "ET.exe";
        LaunchArgument la = (LaunchArgument)getArgumentType("LaunchArgument");
        if(la != null)
            cmd += " " + la.getArguments();
        return cmd;
    }
}
