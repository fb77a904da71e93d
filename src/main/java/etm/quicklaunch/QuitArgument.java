package etm.quicklaunch;

/** SKELETON, to be written (issue 5). */
public class QuitArgument extends Argument {
    public QuitArgument(boolean active) {
        super(active);
    }

    public void executeArgument() {}
}
