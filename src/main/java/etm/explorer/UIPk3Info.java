package etm.explorer;

import etm.ManagerListener;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.Pk3File;
import etm.util.et.script.ArenaBlock;
import etm.util.et.script.CampaignBlock;
import etm.util.ui.Pk3TreeNode;
import etm.util.ui.TreeCollection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;

/**
 * This class displays the content of a pk3 file: its entries, then one tab
 * for each map (arena file), campaign and config file it holds.
 */
public class UIPk3Info
	extends JPanel
	implements ManagerListener, ActionListener
{
	private UIExplorer base;
	private Pk3File pk3;
	private JTabbedPane tabs = new JTabbedPane();
	private Pk3TreeNode root;
	private Pk3TreeNode nBsp, nRotation, nArena, nConfig;
	private JTree tEntries;
	private JButton bClose = new JButton();
	private Hashtable lang;

	/** map panels and the arena each one shows once the panel is laid out */
	private Vector mapPanels = new Vector();
	private Vector arenas = new Vector();
	private boolean arenasLoaded = false;

	/**
	 * create a UIPk3Info for the file
	 * @param base the base module
	 * @param pk3 the file
	 */
	public UIPk3Info(UIExplorer base, Pk3File pk3)
	{
		this.base = base;
		this.pk3 = pk3;
		BorderLayout bl = new BorderLayout();
		bl.setVgap(5);
		this.setLayout(bl);
		this.setBorder(new EmptyBorder(3, 3, 3, 3));

		pk3.collectFileList();
		String path = pk3.getAbsolutePath();

		// first tab : the entries of the pk3
		root = new Pk3TreeNode(pk3);
		root.add(nBsp = createEntryNode(pk3.getBspList()));
		root.add(nRotation = createEntryNode(pk3.getRotationList()));
		root.add(nArena = createEntryNode(pk3.getArenaList()));
		root.add(nConfig = createEntryNode(pk3.getConfigList()));
		tEntries = new JTree(root);
		for (int i=0; i<tEntries.getRowCount(); i++)
			tEntries.expandRow(i);
		tabs.addTab("", new JScrollPane(tEntries));

		// one map panel for each arena. The arena is shown by onRefresh, since
		// loadArena needs the panel inside the frame and laid out.
		Vector list = pk3.getArenaList();
		for (int i=0; i<list.size(); i++)
		{
			ArenaBlock arena = new ArenaBlock(path, (String)list.get(i));
			UIMapInfo map = new UIMapInfo(base.getFrame());
			mapPanels.add(map);
			arenas.add(arena);
			tabs.addTab(arena.getMap(), map);
		}

		// one rotation tree for each campaign
		list = pk3.getRotationList();
		for (int i=0; i<list.size(); i++)
		{
			String entry = (String)list.get(i);
			JTree tree = new JTree(TreeCollection.createRotationTree(new CampaignBlock(path, entry)));
			tree.setRootVisible(false);
			tree.setShowsRootHandles(true);
			for (int j=0; j<tree.getRowCount(); j++)
				tree.expandRow(j);
			tabs.addTab(getEntryName(entry), new JScrollPane(tree));
		}

		// one text view for each config
		list = pk3.getConfigList();
		for (int i=0; i<list.size(); i++)
		{
			String entry = (String)list.get(i);
			tabs.addTab(getEntryName(entry), new UIConfigInfo(base, pk3, entry));
		}

		this.add(tabs);

		JPanel south = new JPanel();
		south.setLayout(new BorderLayout());
		bClose.setIcon(new ImageIcon(Util.loadImage("delete.gif")));
		bClose.addActionListener(this);
		south.add(bClose, BorderLayout.EAST);
		this.add(south, BorderLayout.SOUTH);

		onLangChange();
	}

	/**
	 * @return a node holding one leaf per entry
	 */
	private Pk3TreeNode createEntryNode(Vector entries)
	{
		Pk3TreeNode node = new Pk3TreeNode();
		for (int i=0; i<entries.size(); i++)
			node.add(new Pk3TreeNode(entries.get(i)));
		return node;
	}

	/**
	 * @return the entry name without its folder, e.g. "scripts/a.cfg" gives "a.cfg"
	 */
	private static String getEntryName(String entry)
	{
		return entry.substring(entry.lastIndexOf('/') + 1);
	}

	/* (non-Javadoc)
	 * @see etm.ManagerListener#onLangChange()
	 */
	public void onLangChange()
	{
		lang = StringTable.getGroup("explorer");
		bClose.setText((String) lang.get("pk3_bClose"));
		tabs.setTitleAt(0, (String) lang.get("pk3_tFiles"));
		nBsp.setUserObject(lang.get("pk3_nBsp"));
		nRotation.setUserObject(lang.get("pk3_nRotation"));
		nArena.setUserObject(lang.get("pk3_nArena"));
		nConfig.setUserObject(lang.get("pk3_nConfig"));
		tEntries.updateUI();

		for (int i=0; i<tabs.getTabCount(); i++)
		{
			Component c = tabs.getComponentAt(i);
			if (c instanceof ManagerListener)
				((ManagerListener)c).onLangChange();
		}
	}

	/* (non-Javadoc)
	 * @see etm.ManagerListener#onRefresh()
	 */
	public void onRefresh()
	{
		// the first refresh comes once the explorer has added this panel
		// to its tabs: lay it out, then show the arenas
		if (arenasLoaded || Util.getFrame(this) == null)
			return;
		arenasLoaded = true;
		Util.getFrame(this).validate();
		for (int i=0; i<mapPanels.size(); i++)
			((UIMapInfo)mapPanels.get(i)).loadArena(pk3, (ArenaBlock)arenas.get(i));
	}

	/* (non-Javadoc)
	 * @see etm.ManagerListener#onClosing()
	 */
	public void onClosing()
	{
		for (int i=0; i<tabs.getTabCount(); i++)
		{
			Component c = tabs.getComponentAt(i);
			if (c instanceof ManagerListener)
				((ManagerListener)c).onClosing();
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == bClose) {
			JTabbedPane tabs = base.getTabs();
			tabs.removeTabAt(tabs.getSelectedIndex());
			this.onClosing();
		}
	}

	/**
	 * @return the pk3 file shown
	 */
	public Pk3File getPk3Info()
	{ return pk3; }
}
