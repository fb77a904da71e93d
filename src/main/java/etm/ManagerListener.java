package etm;

import java.util.EventListener;

/**
 * Events that ManagerBase sends to its tabs and to any other registered listener.
 */
public interface ManagerListener
extends EventListener
{
    
    /**
     * Called when the tab selected changes.
     */
    void onRefresh();
    
    /*
     * Called just before the frame is closed.
     */
    void onClosing();
    
    /*
     * Called when the language changes.
     */
    void onLangChange();
}
