package etm.quicklaunch;

import etm.util.et.console.CommandParser;
import etm.util.et.console.ConsoleSpy;

/**
 * Follows the console of the game the launch argument started, into a stats file in stats/ and
 * a log in log/, until the game ends or /etm_close is typed in it.
 */
public class TrackerArgument extends Argument {
    private boolean trackStats = false;
    private boolean trackLog = false;
    /** A null name lets CommandParser pick its default one. */
    private String statsFile = null;
    private String logFile = null;

    public TrackerArgument(boolean active) {
        super(active);
    }

    public void setTrackStats(boolean b) {
        trackStats = b;
    }

    public void setStatsFile(String f) {
        statsFile = f;
    }

    public void setTrackLog(boolean b) {
        trackLog = b;
    }

    public void setLogFile(String f) {
        logFile = f;
    }

    public void executeArgument() {
        LaunchArgument la = (LaunchArgument)getArgumentType("LaunchArgument");
        if(la == null || la.getProcess() == null)
            return;

        ConsoleSpy spy = ConsoleSpy.createSpy(la.getProcess());
        if(!spy.loadSpy())
            return;
        // The parser takes the spy just created, and the in-game /etm_ commands go through it.
        CommandParser parser = new CommandParser();
        spy.addConsoleListener(parser);
        if(trackStats)
            parser.startStats(statsFile);
        if(trackLog)
            parser.startLog(logFile);

        spy.trackConsole();
        spy.unloadSpy();
    }
}
