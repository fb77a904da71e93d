package etm.quicklaunch;

import etm.ManagerBase;

/**
 * Closes the manager once the launch and the tracking are done.
 */
public class QuitArgument extends Argument {
    public QuitArgument(boolean active) {
        super(active);
    }

    /**
     * Does what closing the manager's window does: the listeners' onClosing, then the exit, whose
     * shutdown hook saves the settings.
     */
    public void executeArgument() {
        if(ManagerBase.managerBase != null)
            ManagerBase.managerBase.fireOnClosing();
        System.exit(0);
    }
}
