package etm.quicklaunch;

/** SKELETON, to be written (issue 5). */
public class LaunchArgument extends Argument {
    public LaunchArgument(boolean active) {
        super(active);
    }

    public void setExtraArguments(String arg) {}
    public void setMapName(String map) {}
    public void setDevMap(boolean dev) {}
    public void setDemoName(String demo) {}
    public void setHost(String host) {}
    public void setCheckSv(boolean check) {}

    public void executeArgument() {}
}
