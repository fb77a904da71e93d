package etm.quicklaunch;

import java.util.LinkedList;

/** SKELETON, to be written (issue 5). */
public abstract class Argument {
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

    public static Argument getArgumentType(String type) {
        return null;
    }

    public static void executeArguments() {
    }

    public static String getCommandLine() {
        return "";
    }
}
