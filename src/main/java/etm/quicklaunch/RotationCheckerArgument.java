package etm.quicklaunch;

/** SKELETON, to be written (issue 5). */
public class RotationCheckerArgument extends Argument {
    public RotationCheckerArgument(boolean active) {
        super(active);
    }

    public void setUrl(String url) {}

    public void executeArgument() {}
}
