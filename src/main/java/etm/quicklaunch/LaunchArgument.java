package etm.quicklaunch;

import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.server.Quake3Server;

import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * Starts the game through Util.launchET with the extra arguments and one of a map, a demo or a
 * server.
 */
public class LaunchArgument extends Argument {
    private String extraArguments = "";
    private String mapName = null;
    private boolean devMap = false;
    private String demoName = null;
    private String host = null;
    private boolean checkSv = false;
    /**
     * The running game, kept for the tracker; null when the launch waited for the game or failed.
     */
    private Process process = null;

    public LaunchArgument(boolean active) {
        super(active);
    }

    public void setExtraArguments(String arg) {
        extraArguments = arg;
    }

    public void setMapName(String map) {
        mapName = map;
    }

    public void setDevMap(boolean dev) {
        devMap = dev;
    }

    public void setDemoName(String demo) {
        demoName = demo;
    }

    /**
     * @param host The server as "host:port".
     */
    public void setHost(String host) {
        this.host = host;
    }

    public void setCheckSv(boolean check) {
        checkSv = check;
    }

    public Process getProcess() {
        return process;
    }

    /**
     * The game's arguments: the extra arguments, then "+map", "+devmap", "+demo" or "+connect"
     * with its value.
     */
    public String getArguments() {
        String arg = extraArguments.trim();
        if(mapName != null)
            arg += (devMap ? " +devmap " : " +map ") + mapName;
        else if(demoName != null)
            arg += " +demo " + demoName;
        else if(host != null)
            arg += " +connect " + host;
        return arg;
    }

    public void executeArgument() {
        if(host != null && checkSv && !checkServer())
            return;

        // The tracker reads the game's console, so a launch it follows must not wait for the game:
        // launchET returns the Process only without waiting.
        Argument tracker = getArgumentType("TrackerArgument");
        try {
            if(tracker != null && tracker.isActive())
                process = Util.launchET(getArguments(), false);
            else
                process = Util.launchET(getArguments());
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the server. When it does not answer, the user is asked whether to launch anyway.
     */
    private boolean checkServer() {
        int i = host.lastIndexOf(':');
        Quake3Server sv;
        try {
            sv = new Quake3Server(host.substring(0, i), Integer.parseInt(host.substring(i + 1)));
        } catch(Exception e) {
            sv = new Quake3Server(host);
        }
        if(sv.queryStatus() != null)
            return true;

        Hashtable lang = StringTable.getGroup("quicklaunch");
        int r = JOptionPane.showConfirmDialog(null,
                host + "\n" + lang.get("la_erMsServer"),
                (String)lang.get("la_erTlServer"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        return r == JOptionPane.YES_OPTION;
    }
}
