/*
 * Builds the main window as a tabbed pane of seven panels in the order the TAB_ constants number
 * them, from welcome to update. Panels register as ManagerListener objects, and the frame sends
 * refresh, closing and language-change events to them through one shared EventListenerList.
 * Selecting a tab initialises a ModuleBase panel the first time it is shown and then refreshes it.
 * Closing the window notifies every listener before the JVM exits. The static managerBase field
 * points to the last frame constructed.
 */
package etm;

import etm.backup.UIBackup;
import etm.explorer.UIExplorer;
import etm.rotation.UIRotation;
import etm.server.UIServer;
import etm.stats.UIStats;
import etm.update.UIUpdate;
import etm.util.StringTable;
import etm.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class ManagerBase
                extends JFrame
                implements ChangeListener
{
    private JTabbedPane tabs;
    /**
     * Holds the panels in the same order as their tab indices, so an index into this list matches
     * a TAB_ constant.
     */
    private Vector tabList;
    /**
     * Stores listeners as class/listener pairs, which is why the fire methods step through it two
     * entries at a time.
     */
    private EventListenerList managerList;
    /**
     * These indices hold only because the constructor adds the panels in exactly this order;
     * reordering the add calls means renumbering them.
     */
    public static final int TAB_WELCOME = 0;
    public static final int TAB_ROTATION = 1;
    public static final int TAB_BACKUP = 2;
    public static final int TAB_STATS = 3;
    public static final int TAB_EXPLORER = 4;
    public static final int TAB_SERVER = 5;
    public static final int TAB_UPDATE = 6;
    public static ManagerBase managerBase = null;
    
    public ManagerBase()
    {
        super("ET Manager");
        managerList = new EventListenerList();
        tabs = new JTabbedPane();
        tabList = new Vector();
        managerBase = this;
        
        // set frame size and position
        setSize(ModuleBase.frameSize);
        // Centres the frame: with a 1920x1080 screen and the default 600x500 size, x = 960 - 300 =
        // 660 and y = 540 - 250 = 290.
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        int x = dim.width/2-getWidth()/2;
        int y = dim.height/2-getHeight()/2;
        setLocation(x,y);
        
        setIconImage(Util.loadImage("etmico.png"));
        // Registered before any tab is added, so selecting the first tab during construction can
        // already run stateChanged for the welcome panel.
        tabs.addChangeListener(this);
        getContentPane().setLayout(new BorderLayout());
        
        getContentPane().add(tabs, BorderLayout.CENTER);
        
        Hashtable lang = StringTable.getGroup("global");
        
        // i counts the panels added so far; each block uses i++ to fetch the new panel for its tab
        // and i-1 to set that tab's icon.
        int i = 0;
        tabList.add(new UIWelcome(this));
        tabs.addTab((String)lang.get("welcome"),(Container)tabList.get(i++));
        tabs.setIconAt(i-1, new ImageIcon(Util.loadImage("welcome.gif")));
        
        tabList.add(new UIRotation("rotation",this));
        tabs.addTab((String)lang.get("rotation"),(Container)tabList.get(i++));
        tabs.setIconAt(i-1, new ImageIcon(Util.loadImage("rotation.gif")));
        
        tabList.add(new UIBackup("backup",this));
        tabs.addTab((String)lang.get("backup"),(Container)tabList.get(i++));
        tabs.setIconAt(i-1, new ImageIcon(Util.loadImage("backup.gif")));
        
        tabList.add(new UIStats("stats",this));
        tabs.addTab((String)lang.get("stats"),(Container)tabList.get(i++));
        tabs.setIconAt(i-1, new ImageIcon(Util.loadImage("graph.pie.gif")));
        
        tabList.add(new UIExplorer("explorer",this));
        tabs.addTab((String)lang.get("explorer"),(Container)tabList.get(i++));
        tabs.setIconAt(i-1, new ImageIcon(Util.loadImage("explorer.gif")));
        
        tabList.add(new UIServer("server",this));
        tabs.addTab((String)lang.get("server"),(Container)tabList.get(i++));
        tabs.setIconAt(i-1, new ImageIcon(Util.loadImage("favorites.gif")));
        
        tabList.add(new UIUpdate("update",this));
        tabs.addTab((String)lang.get("update"),(Container)tabList.get(i++));
        tabs.setIconAt(i-1, new ImageIcon(Util.loadImage("update.gif")));
        
        // Listeners get onClosing before System.exit, so their work is done before the shutdown
        // hooks run.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                fireOnClosing();
                System.exit(0);
            }
        });
        setVisible(true);
    }
    
    /**
     * The selection change fires stateChanged, which loads and refreshes the chosen panel.
     */
    public void switchToTab(int index)
    {
        tabs.setSelectedIndex(index);
    }
        
    /**
     * Reapplies the reloaded look and feel to every component, then resets to the default size
     * after pack, so the packed preferred size does not stay.
     */
    public void setLookAndFeel()
    {
        Util.loadLookAndFeel();
        SwingUtilities.updateComponentTreeUI(this);
        pack();
        setSize(ModuleBase.frameSize);
    }
    
    /**
     * Re-reads the window title and all seven tab titles from the global string group, in the same
     * index order the constructor used.
     */
    private void loadLang()
    {
        Hashtable lang = StringTable.getGroup("global");
        
        setTitle((String)lang.get("title"));
        int i=0;
        tabs.setTitleAt(i++, (String)lang.get("welcome"));
        tabs.setTitleAt(i++, (String)lang.get("rotation"));
        tabs.setTitleAt(i++, (String)lang.get("backup"));
        tabs.setTitleAt(i++, (String)lang.get("stats"));
        tabs.setTitleAt(i++, (String)lang.get("explorer"));
        tabs.setTitleAt(i++, (String)lang.get("server"));
        tabs.setTitleAt(i++, (String)lang.get("update"));
    }
    
    /**
     * Shows a wait cursor while the newly selected panel is set up and refreshed; the finally
     * block restores the default cursor even if that work throws.
     */
    public void stateChanged(ChangeEvent e)
    {
        Util.getFrame(this).setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try
        {
            Component c = tabs.getSelectedComponent();
            if (c instanceof ModuleBase) {
                ModuleBase module = (ModuleBase) c;
                if (!module.isLoaded())
                    module.initPanel();
            }
            // Refresh goes only to the selected panel and is not broadcast; a ModuleBase panel
            // also gets here, because it is a ManagerListener.
            if (c instanceof ManagerListener)
            {
                ((ManagerListener) c).onRefresh();
            }
        }
        finally
        {
            Util.getFrame(this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }
    
    public void setSelectedTab(int index)
    {
        tabs.setSelectedIndex(index);
    }
    
    public void addManagerListener(ManagerListener listener)
    {
        managerList.add(ManagerListener.class, listener);
    }
    
    public void removeManagerListener(ManagerListener listener)
    {
        managerList.remove(ManagerListener.class, listener);
    }
    
    /**
     * With obj null every listener is refreshed; otherwise only the listener identical to obj is
     * refreshed.
     */
    protected void fireOnRefresh(Object obj)
    {
        Object listeners[] = managerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2)
            if (listeners[i] == ManagerListener.class && (
                obj == null || listeners[i + 1] == obj))
                ((ManagerListener)listeners[i + 1]).onRefresh();
    }
    
    public void fireOnClosing()
    {
        Object listeners[] = managerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2)
            if (listeners[i] == ManagerListener.class)
                ((ManagerListener)listeners[i + 1]).onClosing();
    }
    
    /**
     * Listeners update their own texts first, and then the frame retitles itself and its tabs and
     * marks its layout invalid.
     */
    public void fireOnLangChange()
    {
        Object listeners[] = managerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2)
            if (listeners[i] == ManagerListener.class)
                ((ManagerListener)listeners[i + 1]).onLangChange();
        loadLang();
        invalidate();
    }
}
