package etm.quicklaunch;

/** SKELETON, to be written (issue 5). */
public class TrackerArgument extends Argument {
    public TrackerArgument(boolean active) {
        super(active);
    }

    public void setTrackStats(boolean b) {}
    public void setStatsFile(String f) {}
    public void setTrackLog(boolean b) {}
    public void setLogFile(String f) {}

    public void executeArgument() {}
}
