/*
 * Swing panel that shows a voice server's channels and players as a tree, with a property table
 * beside it. refreshServer takes the current server object from the "server" settings group and
 * queries its status when forced or when none is cached. It then rebuilds the tree recursively,
 * placing subchannels before players. Selecting a node switches a card layout between blank,
 * channel and player tables. Both table models read the tree's current selection on every cell
 * request, so they hold no data of their own. settings is set only by loadSettings, so onRefresh
 * has to run before refreshServer can read it.
 */
package etm.server;

import etm.ManagerListener;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.server.TSChannel;
import etm.util.et.server.TSPlayer;
import etm.util.et.server.TSServer;
import etm.util.et.server.TSServerStatus;
import etm.util.ui.Pk3TreeNode;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class UITSServerInfo extends JPanel implements ManagerListener, TreeSelectionListener, ActionListener
{
	private UIServer		base;
	
	private JTree			tList;
	private DefaultTreeModel tListModel;
	/**
	 * Hidden root whose children are the top-level channels; refreshServer empties and refills it
	 * on each refresh.
	 */
	private Pk3TreeNode		tListRoot;
	
	private JTable			tPlayerInfo, tChannelInfo;
	private JPanel			pInfo;
	private CardLayout		lCard;
	private JSplitPane 		spSplit;
	
	private JButton			bRefresh = new JButton();
	
	/**
	 * Card keys shared by every lCard.show call and the pInfo.add calls that register the cards.
	 */
	private final String CHANNEL = "Channel";
	private final String PLAYER = "Player";
	private final String BLANK = "Blank";
	
	/**
	 * Filled by loadSettings; refreshServer reads "currentTS" and "tsExpandTree" from it.
	 */
	private Hashtable settings;
	private Hashtable lang;
	
	public UITSServerInfo(UIServer base)
	{
		this.base = base;
		// Runs first because the table headers and the button label read lang.
		this.onLangChange();
		
		BorderLayout bl = new BorderLayout();
		bl.setVgap(5);
		this.setLayout(bl);
		this.setBorder(new EmptyBorder(3, 3, 3, 3));
		
		tListRoot = new Pk3TreeNode("root");
		tListModel = new DefaultTreeModel(tListRoot);
		tList = new JTree(tListModel);
		tList.setCellRenderer(new TSTreeRenderer());
		tList.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tList.setRootVisible(false);
		tList.setScrollsOnExpand(true);
		tList.setShowsRootHandles(true);
		tList.addTreeSelectionListener(this);
		
		// CardLayout starts on the first card added, so the blank card shows until a node is
		// selected.
		pInfo = new JPanel(lCard = new CardLayout());
		pInfo.add(new JPanel(), BLANK);
		tPlayerInfo = new JTable(new PlayerTableModel(this));
		pInfo.add(new JScrollPane(tPlayerInfo), PLAYER);
		tChannelInfo = new JTable(new ChannelTableModel(this));
		pInfo.add(new JScrollPane(tChannelInfo), CHANNEL);
		
		// Starts at a fixed 200-pixel divider; onRefresh later moves it to half the width.
		spSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tList), pInfo);
		spSplit.setDividerLocation(200);
		this.add(spSplit);
		
		bRefresh.addActionListener(this);
		this.add(bRefresh, BorderLayout.SOUTH);
	}
	
	public void onLangChange() {
		lang = StringTable.getGroup("server");
		bRefresh.setText((String)lang.get("inf_refresh"));
	}
	
	private void loadSettings() {
		settings = Settings.getGroup("server");
		// Expansion is on by default; refreshServer expands only when the value equals "1".
		if (!settings.containsKey("tsExpandTree")) settings.put("tsExpandTree", "1");
	}
	
	public void onRefresh() {
		this.loadSettings();
		spSplit.setDividerLocation(0.5);
		
		this.refreshServer(false);
	}
	
	/**
	 * The refresh button passes true to force a new query, while onRefresh passes false to reuse a
	 * cached status. If no server is stored under "currentTS", nothing changes.
	 */
	private void refreshServer(boolean forceRefresh) {
		TSServer sv = (TSServer)settings.get("currentTS");

		if (sv != null) {
			TSServerStatus status = sv.getServerStatus();
			if (forceRefresh || status == null) {
				try {
					// The finally block restores the normal cursor even if queryStatus throws.
					Util.getFrame(this).setCursor(new Cursor(Cursor.WAIT_CURSOR));
					sv.queryStatus();
				} finally {
					Util.getFrame(this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
			
			// The old nodes are dropped and the blank card is shown, since the previous selection
			// no longer exists in the new tree.
			tListRoot.removeAllChildren();
			lCard.show(pInfo, BLANK);
			
			// Status is read again because queryStatus may have produced it; if it is still null,
			// the tree stays empty and an error dialog appears.
			status = sv.getServerStatus();
			if (status != null) {
				Vector channels = sv.getServerStatus().getChannels();
				for (int i = 0; i < channels.size(); i++) {
					this.addChannelToTree(tListRoot, (TSChannel)channels.get(i));
				}
				
				// reload tells the JTree about the new structure and collapses it, so expansion
				// has to come after.
				tListModel.reload();
				// expand all nodes
				if (((String)settings.get("tsExpandTree")).equals("1")) this.expandAll(tListRoot);
			} else {
				JOptionPane.showMessageDialog(
					this,
					(String)lang.get("inf_erMsQuery"),
					(String)lang.get("inf_erTlQuery"),
					JOptionPane.ERROR_MESSAGE
				);
			}
		}
	}
	
	/**
	 * Depth-first build that adds all subchannels of a node before its players. For example,
	 * channel A with subchannel B and player p gives A the children [B, p], and B is filled before
	 * p is added.
	 */
	private void addChannelToTree(Pk3TreeNode parent, TSChannel ch) {
		Pk3TreeNode node = new Pk3TreeNode(ch);
		parent.add(node);
		
		Vector channels = ch.getSubchannels();
		for (int i = 0; i < channels.size(); i++) {
			this.addChannelToTree(node, (TSChannel)channels.get(i));
		}
		
		Vector players = ch.getPlayers();
		for (int i = 0; i < players.size(); i++) {
			node.add(new Pk3TreeNode(players.get(i)));
		}
	}
	
	private void expandAll(Pk3TreeNode node) {
		// Leaves (players, or channels without subchannels or players) have nothing to expand.
		if (node.isLeaf()) return;
		tList.expandPath(new TreePath(node.getPath()));
		
		for (int i = 0; i < node.getChildCount(); i++) {
			this.expandAll((Pk3TreeNode)node.getChildAt(i));
		}
	}
	
	public void onClosing() {
	}
	
	/**
	 * A null path means the selection was cleared, for example when refreshServer removes all
	 * nodes.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		TreePath path = tList.getSelectionPath();
		if (path == null) {
			lCard.show(pInfo, BLANK);
			return;
		}
		Object obj = ((Pk3TreeNode)path.getLastPathComponent()).getUserObject();
		
		if (obj instanceof TSChannel) {
			lCard.show(pInfo, CHANNEL);
		} else if (obj instanceof TSPlayer) {
			lCard.show(pInfo, PLAYER);
		} else {
			lCard.show(pInfo, BLANK);
		}
		
		// update tables
		tChannelInfo.updateUI();
		// The table models fire no change events, so these calls are what make both tables redraw
		// from the new selection.
		tPlayerInfo.updateUI();
	}
	
	public void actionPerformed(ActionEvent e) {
		this.refreshServer(true);
	}
	
	private static class TSTreeRenderer extends DefaultTreeCellRenderer
	{
		private TSTreeRenderer() {
			super();
		}
		
		public Component getTreeCellRendererComponent(
			JTree tree,
			Object value,
			boolean sel,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus
		) {
			// The superclass sets text, colours and default icons; only the icon is replaced
			// below, and nodes that are neither channel nor player keep the default.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			
			// The node is taken from value, as the row may not match it while the tree lays out.
			Object u = ((Pk3TreeNode)value).getUserObject();
			
			if (u instanceof TSChannel) {
				this.setIcon(new ImageIcon(Util.loadImage("ts.channel.gif")));
			} else if (u instanceof TSPlayer) {
				TSPlayer pl = (TSPlayer)u;
				int flags = pl.getPflags();
				// Bits are tested in a fixed priority, so only the first match sets the icon. For
				// example, flags 0x9 has both 0x1 and 0x8 and gets the commander icon. A player
				// with none of these bits gets the plain icon.
				if ((flags & 0x1) > 0) this.setIcon(new ImageIcon(Util.loadImage("ts.commander.gif")));
				else if ((flags & 0x8) > 0) this.setIcon(new ImageIcon(Util.loadImage("ts.away.gif")));
				else if ((flags & 0x10) > 0) this.setIcon(new ImageIcon(Util.loadImage("ts.mutemicro.gif")));
				else if ((flags & 0x20) > 0) this.setIcon(new ImageIcon(Util.loadImage("ts.mutespeakers.gif")));
				else this.setIcon(new ImageIcon(Util.loadImage("ts.player.gif")));
			}

			return this;
		}
	}
	
	/**
	 * Fixed 13-row property table for the selected player. Each row pairs a localized label in
	 * column 0 with the value in column 1.
	 */
	private static class PlayerTableModel extends AbstractTableModel
	{
		final UITSServerInfo owner;
		
		private PlayerTableModel(UITSServerInfo info) {
			this.owner = info;
		}
		
		public int getColumnCount() {
			return 2;
		}
		
		public int getRowCount() {
			return 13;
		}
		
		public String getColumnName(int column) {
			if (column == 0) return (String)owner.lang.get("ts_pl_properties");
			else return (String)owner.lang.get("ts_values");
		}
		
		public Object getValueAt(int row, int column) {
			// Reads the selection on every call and keeps no copy of the player, so redrawing
			// after a selection change is enough to show the new data.
			Pk3TreeNode sel = (Pk3TreeNode)owner.tList.getSelectionPath().getLastPathComponent();
			
			// Gives empty cells when the selected node is a channel, so the player table shows
			// nothing then.
			if (!(sel.getUserObject() instanceof TSPlayer)) return "";
			TSPlayer pl = (TSPlayer)sel.getUserObject();
			
			switch (row) {
				case 0: {
					return column == 0 ? owner.lang.get("ts_pl_nick") : pl.getNick();
				}
				case 1: {
					return column == 0 ? owner.lang.get("ts_pl_loginname") : pl.getLoginname();
				}
				case 2: {
					return column == 0 ? owner.lang.get("ts_pl_ip") : pl.getIp();
				}
				case 3: {
					// The numeric ping is turned into a string by concatenation.
					return column == 0 ? owner.lang.get("ts_pl_ping") : ""+pl.getPing();
				}
				// Rows 4 and 10 are blank separators and are empty in both columns.
				case 4: {
					return "";
				}
				case 5: {
					return column == 0 ? owner.lang.get("ts_pl_logintime") : pl.getLogintimeString();
				}
				case 6: {
					return column == 0 ? owner.lang.get("ts_pl_idletime") : pl.getIdletimeString();
				}
				case 7: {
					return column == 0 ? owner.lang.get("ts_pl_cprivs") : pl.getCprivsString();
				}
				case 8: {
					return column == 0 ? owner.lang.get("ts_pl_pprivs") : pl.getPprivsString();
				}
				case 9: {
					return column == 0 ? owner.lang.get("ts_pl_pflags") : pl.getPflagsString();
				}
				case 10: {
					return "";
				}
				case 11: {
					return column == 0 ? owner.lang.get("ts_pl_packets") : pl.getPacketsString();
				}
				case 12: {
					return column == 0 ? owner.lang.get("ts_pl_bytes") : pl.getBytesString();
				}
				default: {
					return "";
				}
			}
		}
	}
	
	/**
	 * Fixed 6-row property table for the selected channel, filled the same way as the player
	 * table.
	 */
	private static class ChannelTableModel extends AbstractTableModel
	{
		final UITSServerInfo owner;
		
		private ChannelTableModel(UITSServerInfo info) {
			this.owner = info;
		}
		
		public int getColumnCount() {
			return 2;
		}
		
		public int getRowCount() {
			return 6;
		}
		
		public String getColumnName(int column) {
			if (column == 0) return (String)owner.lang.get("ts_ch_properties");
			else return (String)owner.lang.get("ts_values");
		}
		
		public Object getValueAt(int row, int column) {
			Pk3TreeNode sel = (Pk3TreeNode)owner.tList.getSelectionPath().getLastPathComponent();
			
			// Gives empty cells when the selected node is a player, so the channel table stays
			// blank then.
			if (!(sel.getUserObject() instanceof TSChannel)) return "";
			TSChannel ch = (TSChannel)sel.getUserObject();
			
			switch (row) {
				case 0: {
					return column == 0 ? owner.lang.get("ts_ch_name") : ch.getName();
				}
				case 1: {
					return column == 0 ? owner.lang.get("ts_ch_topic") : ch.getTopic();
				}
				case 2: {
					return column == 0 ? owner.lang.get("ts_ch_clients") : ch.getClientString();
				}
				case 3: {
					return column == 0 ? owner.lang.get("ts_ch_codec") : ch.getCodecName();
				}
				case 4: {
					return column == 0 ? owner.lang.get("ts_ch_flags") : ch.getFlagsString();
				}
				case 5: {
					// A password value of 1 shows the localized "yes"; any other value shows "no".
					return column == 0 ? owner.lang.get("ts_ch_password") : (ch.getPassword() == 1 ? owner.lang.get("ts_yes") : owner.lang.get("ts_no"));
				}
				default: {
					return "";
				}
			}
		}
	}
}
