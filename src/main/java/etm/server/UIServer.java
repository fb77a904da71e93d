/*
 * Hosts the server module's three tabs (server list, game server info and TS server info) and
 * routes refreshes and language changes to them. initPanel loads default settings, clears the
 * stored current server, builds the tabs and listens for tab changes. Switching tabs triggers
 * onRefresh, which refreshes only the selected tab.
 */
package etm.server;

import etm.ManagerBase;
import etm.ModuleBase;
import etm.util.Util;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UIServer extends ModuleBase implements ChangeListener {

	protected JTabbedPane tabs = new JTabbedPane();

	protected UIServerList tbList;
	protected UIServerInfo tbETInfo;
	protected UITSServerInfo tbTSInfo;

    /**
     * True until a constructor finishes, so tab change events fired while the tabs are being built
     * do not trigger a refresh.
     */
    private boolean ignoreChange = true;

    public UIServer(String name, ManagerBase base) {
        super(name, base);
        ignoreChange = false;
    }

    public UIServer(String name, JFrame frame) {
        super(name, frame);

        initPanel();
        ignoreChange = false;
    }

	public void initPanel() {
		super.initPanel();

		// Loads settings and fills in defaults before the currentSv entry is cleared.
		loadSettings();

		// reset server
		if (settings.containsKey("currentSv"))
			settings.remove("currentSv");

		// tabs
		tbList = new UIServerList(this);
		tbETInfo = new UIServerInfo(this);
		tbTSInfo = new UITSServerInfo(this);

		tabs.addChangeListener(this);

		setLayout(new BorderLayout());

		// Runs before any tab exists, so setTitleAt throws IndexOutOfBoundsException, which
		// onLangChange swallows; the initial titles come from the add calls below.
		onLangChange();

		// build tabs
		tabs.add((String)lang.get("tabList"), tbList);
		tabs.add((String)lang.get("tabInfo"), tbETInfo);
		// Icon indices 1 and 2 follow the add order, which switchToETInfo and switchToTSInfo also
		// rely on.
		tabs.setIconAt(1, new ImageIcon(Util.loadImage("et.gif")));
		tabs.add((String)lang.get("tabTSInfo"), tbTSInfo);
		tabs.setIconAt(2, new ImageIcon(Util.loadImage("teamspeak.gif")));
		add(tabs, BorderLayout.CENTER);

		setVisible(true);
	}

	public void switchToETInfo() {
		tabs.setSelectedIndex(1);
	}

	public void switchToTSInfo() {
		tabs.setSelectedIndex(2);
	}

	public JFrame getFrame() {
		return parent;
	}

    /**
     * Updates the tab titles and the tabs for the current language.
     */
    public void onLangChange() {
        super.onLangChange();

		try {
			tabs.setTitleAt(0, (String)lang.get("tabList"));
			tabs.setTitleAt(1, (String)lang.get("tabInfo"));
			tabs.setTitleAt(2, (String)lang.get("tabTSInfo"));
		} catch (IndexOutOfBoundsException ex) { }

		if (tbList != null)
			tbList.onLangChange();
		if (tbETInfo != null)
			tbETInfo.onLangChange();
		if (tbTSInfo != null)
			tbTSInfo.onLangChange();
    }

    protected void loadSettings() {
    	super.loadSettings();

		// Defaults are written only for missing keys, so stored values are kept; a missing count
		// seeds one sample server.
		if (!settings.containsKey("count")) {
			settings.put("count", "1");
			settings.put("server1","203.0.113.10:27960");
		}
		if (!settings.containsKey("tsCount")) {
			settings.put("tsCount", "1");
			settings.put("tsServer1", "ts.clan.example:8770");
		}
		if (!settings.containsKey("checkStartup")) {
			settings.put("checkStartup", "0");
		}
		// choose error handling method
		if (!settings.containsKey("waitBadServer"))
			settings.put("waitBadServer", "1");
    }

	public void onRefresh() {
		super.onRefresh();

		// Index 0 is the list and 1 the game info tab; any other index, including -1 when nothing
		// is selected, goes to the TS tab.
		if (tabs.getSelectedIndex() == 0) {
			tbList.onRefresh();
		} else if (tabs.getSelectedIndex() == 1) {
			tbETInfo.onRefresh();
		} else {
			tbTSInfo.onRefresh();
		}
	}

	public void onClosing() {
		super.onClosing();

		// reset server
		if (settings != null && settings.containsKey("currentSv"))
			settings.remove("currentSv");
		if (settings != null && settings.containsKey("currentTS"))
			settings.remove("currentTS");
	}

    public void stateChanged(ChangeEvent e) {
        if (ignoreChange)
            return;

        onRefresh();
    }
}
