/*
 * Shows two kinds of game servers, Quake3-protocol servers and TS servers, in two tables stacked
 * in a split pane, with controls below to add a host and port, import a list, or refresh every
 * entry. Addresses are kept in the "server" settings group under numbered keys
 * ("server1".."serverN" with "count", "tsServer1".."tsServerN" with "tsCount"). loadSettings
 * rebuilds the in-memory lists from those keys, and the add and delete methods change the lists
 * and the keys together. Each kind has an answered vector and a failed vector, and its table shows
 * answered rows first, then failed rows. serverRefresh runs ServerQuery on a SwingWorker behind a
 * progress dialog, and the query swaps its results into the fields on the event thread. Selecting
 * a row stores the server object under "currentSv" or "currentTS" in settings, and a double click
 * asks the parent to switch views.
 */
package etm.server;

import etm.ManagerListener;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.server.Quake3Server;
import etm.util.et.server.Quake3ServerStatus;
import etm.util.et.server.TSServer;
import etm.util.et.server.TSServerStatus;
import etm.util.ui.ColorCellRenderer;
import etm.util.ui.ProgressDialog;
import etm.util.ui.SwingWorker;
import etm.util.ui.TableButtonCell;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Handles its own button, table mouse and key events, and implements the manager callbacks
 * onRefresh, onLangChange and onClosing.
 */
public class UIServerList extends JPanel implements ActionListener, MouseListener, KeyListener, ManagerListener {

	/*----------- BEGIN: Variables -----------*/
	private	UIServer				base;
	private JTable 					tETList;
	private JTable					tTSList;
	private JScrollPane				spETList;
	private JScrollPane				spTSList;
	/**
	 * Quake3 servers that answered their last query; straight after loadSettings it holds every
	 * configured one. queryETServers replaces this vector with a new object rather than changing
	 * it in place.
	 */
	Vector							mETServers = new Vector();
	/**
	 * Quake3 servers whose query failed or was cancelled; their rows follow those of mETServers.
	 */
	Vector							mETFailed = new Vector();
	/**
	 * TS counterparts of the two vectors above, with the same answered-then-failed row order.
	 */
	Vector							mTSServers = new Vector();
	Vector							mTSFailed = new Vector();
	/**
	 * The shared "server" settings group: it stays null until loadSettings or an add assigns it,
	 * and it holds the address keys and the current selections.
	 */
	private	Hashtable				settings;
	private	JPanel					pETList		= new JPanel();
	private	JPanel					pTSList		= new JPanel();
	private	JLabel					lbIp		= new JLabel();
	private	JLabel					lbPort		= new JLabel();
	private	JRadioButton			rbET		= new JRadioButton();
	private	JRadioButton			rbTS		= new JRadioButton();
	private	JTextField				tfIp		= new JTextField ("127.0.0.1");
	private	JTextField				tfPort		= new JTextField ("27960");
	private	JButton					bAdd		= new JButton();
	private	JButton					bRefresh	= new JButton();
	private	JButton					bImport		= new JButton();
	/**
	 * Stays null until onLangChange runs, yet deletes and serverRefresh read it, so that callback
	 * must come first.
	 */
	private Hashtable				lang;
	private TitledBorder			boAdd;
	/**
	 * Each DeleteCell draws the remove column as a delete-icon button and also edits it, so a
	 * click on that cell runs a delete.
	 */
	private DeleteCell				cETDelete = new DeleteCell(this, new JButton(), new JButton());
	private DeleteCell				cTSDelete = new DeleteCell(this, new JButton(), new JButton());
	//Swing
	private ProgressDialog			dlg;
	SwingWorker			worker;
	/*----------- END: Variables -----------*/
	
	/*----------- BEGIN: Overriden Events Methods -----------*/
	public UIServerList (UIServer mp) {
		super();
		base = mp;
		// The centre holds the vertical split of the two tables; the south area stacks the refresh
		// button above the titled add box.
		setLayout(new BorderLayout());
		JPanel center = new JPanel(new BorderLayout());
		center.setBorder(new EmptyBorder(3,3,0,3));
		pETList = new JPanel(new BorderLayout());
		// The field initializer's panel has just been replaced, so the table must be built now to
		// land in the panel that goes into the split.
		createETTable();
		pTSList = new JPanel(new BorderLayout());
		createTSTable();
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pETList, pTSList);
		// The Quake3 table gets the first 150 pixels of height and the TS table the rest.
		split.setDividerLocation(150);
		center.add(split);
		add(center);
		JPanel south = new JPanel(); south.setLayout(new BorderLayout()); south.setBorder(new EmptyBorder(0,3,3,3));
		bRefresh.addActionListener(this); 
		south.add(bRefresh, BorderLayout.NORTH);
		// boAdd is kept in a field so onLangChange can set its title; every label and button text
		// stays empty until then.
		JPanel add = new JPanel(); add.setLayout(new BorderLayout()); boAdd = new TitledBorder(""); add.setBorder(boAdd);
			JPanel select = new JPanel(); select.setLayout(new BorderLayout());
				JPanel border = new JPanel(); GridLayout gl = null;
				gl = new GridLayout(1,2); gl.setHgap(5); border.setLayout(gl); border.setBorder(new EmptyBorder(0,3,3,3));
				ButtonGroup g = new ButtonGroup();
				rbET.setSelected(true); g.add(rbET); border.add(rbET);
				g.add(rbTS); border.add(rbTS);
				select.add(border, BorderLayout.WEST);
			add.add(select, BorderLayout.NORTH);
			JPanel input = new JPanel(); input.setLayout(new GridLayout(2,2)); input.setBorder(new EmptyBorder(0,3,3,3));
				input.add(lbIp); input.add(tfIp);
				input.add(lbPort); input.add(tfPort);
			add.add(input, BorderLayout.CENTER);
			border = new JPanel(); gl = new GridLayout(1,2); gl.setHgap(5); border.setLayout(gl); border.setBorder(new EmptyBorder(3,3,3,3));
				bImport.addActionListener(this); border.add(bImport);
				bAdd.addActionListener(this); border.add(bAdd);
			add.add(border, BorderLayout.SOUTH);			
		south.add(add, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
		setVisible(true);
	}	
	
	/**
	 * Loads settings on the first call, then refreshes only when "checkStartup" is "1". If that
	 * key is absent, get returns null, equals throws, and the catch refreshes anyway.
	 */
	public void onRefresh() {
		try {
			if (settings == null) loadSettings();
			if (settings.get("checkStartup").equals("1")) serverRefresh();
		} catch (NullPointerException e) {
			serverRefresh();
		}
	}
	
	/**
	 * Rebuilding the Quake3 table makes its headers show the new texts, since getColumnName reads
	 * the string table on each call.
	 */
	public void onLangChange() {
		lang = StringTable.getGroup("server");
		rbET.setText((String)lang.get("lst_rbET"));
		rbTS.setText((String)lang.get("lst_rbTS"));
		lbIp.setText((String)lang.get("lst_host"));
		lbPort.setText((String)lang.get("lst_port"));
		bAdd.setText((String)lang.get("lst_add"));
		bImport.setText((String)lang.get("lst_import"));
		bRefresh.setText((String)lang.get("lst_refresh"));
		createETTable();
		boAdd.setTitle((String)lang.get("lst_tlAdd"));
	}
	
	public void onClosing() {
	
	}
	/*----------- END: Overriden Events Methods -----------*/

	/*----------- BEGIN: Other Events Methods -----------*/
	private void loadSettings() {
		mETServers.clear();
		settings = Settings.getGroup("server");
		if (!settings.containsKey("count")) return;
		int count = Integer.parseInt((String)settings.get("count"));
		for (int i = 1; i <= count; i++) {
			String address = (String)settings.get("server" + i);
			String ip = address.substring(0, address.indexOf(":"));
			// An empty or non-numeric port leaves -1, which picks the one-argument Quake3Server
			// constructor.
			int port = -1;
			try {
				port = Integer.parseInt(address.substring(address.indexOf(":") + 1));
			} catch (Exception e) {}
			Quake3Server server;
			if (port < 0)
				server = new Quake3Server(ip);
			else
				server = new Quake3Server(ip, port);			
			mETServers.add(server);
		}
		// TS entries differ: one whose port does not parse is skipped entirely rather than given a
		// default.
		mTSServers.clear();
		if (!settings.containsKey("tsCount")) return;
		count = Integer.parseInt((String)settings.get("tsCount"));
		for (int i = 1; i <= count; i++) {
			String address = (String)settings.get("tsServer" + i);
			String ip = address.substring(0, address.indexOf(":"));
			int port = -1;
			try {
				port = Integer.parseInt(address.substring(address.indexOf(":") + 1));
			} catch (Exception e) {
				continue;
			}
			TSServer server = new TSServer(ip, port);
			mTSServers.add(server);
		}
	}
	
	private void createETTable() {
		// Removes the old scroll pane first so a rebuild replaces the table instead of adding a
		// second one.
		if (spETList != null) pETList.remove(spETList);
		TableModel dataModel = new AbstractTableModel() {
			public String getColumnName(int col) {
				Hashtable lang = StringTable.getGroup("server");
				switch (col) {
					case 0: return (String)lang.get("lst_tName");
					case 1: return (String)lang.get("lst_tMap");
					case 2: return (String)lang.get("lst_tClient");
					case 3: return (String)lang.get("lst_tPing");
					case 4: return (String)lang.get("lst_tRemove");
				}
				return "";
			}
	
			public int getColumnCount() {
				return 5;
			}
	
			public int getRowCount() {
				return mETServers.size() + mETFailed.size();
			}
			
			public Object getValueAt(int row, int col) {
				// The remove column holds a fixed "X"; what is seen there comes from the
				// DeleteCell renderer.
				if (col == 4) {
					return "X";
				}
				// Rows past the answered list index the failed list: with 3 answered and 2 failed,
				// row 4 maps to mETFailed index 1.
				if (row >= mETServers.size()) {
					int i = row - mETServers.size();
					Quake3Server sv = (Quake3Server)mETFailed.get(i);
					switch (col) {
						case 0: return sv.getHost() + ":" + sv.getPort();
						// Unreachable servers show only host:port and a ping of 999.
						case 3: return new Integer(999);
						default: return "";
					}
				}
				Quake3Server sv = (Quake3Server)mETServers.get(row);
				// An answered-list entry can lack a status, for instance after loadSettings and
				// before the query finishes, so it is drawn like a failed one.
				if (sv.getStatus() == null) {
					switch (col) {
						case 0: return sv.getHost() + ":" + sv.getPort();
						case 3: return new Integer(999);
						default: return "";
					}
				}
				Quake3ServerStatus stats = sv.getStatus();
				try {
					switch (col) {
						case 0: return stats.getValue("sv_hostname");
						case 1: return stats.getValue("mapname");
						// Public slots exclude private ones: sv_maxclients 20 and
						// sv_privateclients 4 with 7 players give "7 / 16 (4)". A missing
						// sv_maxclients makes parseInt throw, and the catch shows an empty cell.
						case 2:
							int max = Integer.parseInt(stats.getValue("sv_maxclients"));
							String pc = stats.getValue("sv_privateclients");
							if (pc != null)
								max -= Integer.parseInt(pc);
							String s = stats.getNumPlayers() + " / " + max;
							if (pc != null) 
								s += " (" + pc + ")";
							return s;
						case 3: return new Integer(((Quake3Server)mETServers.get(row)).getPing());
						default: return "";
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "";
				}
			}
			
			public boolean isCellEditable (int r, int c) {
				if (c == 4) return true;
				return false;
			}
			
			// The column class is taken from row 0's value, so JTable picks renderers by it. On an
			// empty table the failed-list lookup throws and Object is used.
			public Class getColumnClass (int col) {
				try {
					return getValueAt(0,col).getClass();
				} catch (Exception e) {
					return new Object().getClass();	
				}
			}
		};
	
		tETList = new JTable(dataModel);
		// Name and map cells go through ColorCellRenderer, while the other columns use the
		// defaults for their class.
		tETList.getColumnModel().getColumn(0).setCellRenderer(new ColorCellRenderer());
		tETList.getColumnModel().getColumn(1).setCellRenderer(new ColorCellRenderer());
		tETList.getColumnModel().getColumn(0).setPreferredWidth(300);
		tETList.getColumnModel().getColumn(1).setPreferredWidth(200);
		tETList.getColumnModel().getColumn(2).setPreferredWidth(75);
		// One DeleteCell serves as both editor and renderer; since isCellEditable allows only this
		// column, a click reaches its button.
		tETList.getColumnModel().getColumn(4).setCellEditor(cETDelete);
		tETList.getColumnModel().getColumn(4).setCellRenderer(cETDelete);
		tETList.addMouseListener(this);
		tETList.addKeyListener(this);
		spETList = new JScrollPane(tETList);
		pETList.add(spETList);
	}
	
	private void createTSTable() {
		if (spTSList != null) pTSList.remove(spETList);
		TableModel dataModel = new AbstractTableModel() {
			public String getColumnName(int col) {
				Hashtable lang = StringTable.getGroup("server");
				switch (col) {
					case 0: return (String)lang.get("lst_tName");
					case 1: return (String)lang.get("lst_tClient");
					case 2: return (String)lang.get("lst_tRemove");
				}
				return "";
			}
	
			public int getColumnCount() {
				return 3;
			}
	
			public int getRowCount() {
				return mTSServers.size() + mTSFailed.size();
			}
			
			public Object getValueAt(int row, int col) {
				// Same row mapping as the Quake3 table, with a fixed "X" in the remove column.
				if (col == 2) return "X";
				if (row >= mTSServers.size()) {
					int i = row - mTSServers.size();
					TSServer sv = (TSServer)mTSFailed.get(i);
					switch (col) {
						case 0: return sv.getHost() + ":" + sv.getPort();
						// -1 marks a TS server that has not answered, in place of a player count.
						case 1: return new Integer(-1);						
						default: return "";
					}
				}
				TSServer sv = (TSServer)mTSServers.get(row);
				if (sv.getServerStatus() == null) {
					switch (col) {
						case 0: return sv.getHost() + ":" + sv.getPort();
						case 1: return new Integer(-1);						
						default: return "";
					}
				}
				TSServerStatus stats = sv.getServerStatus();
				try {
					switch (col) {
						// Even for an answered server the name column shows host:port; only the
						// player count comes from the status.
						case 0: return sv.getHost() + ":" + sv.getPort();
						case 1: return new Integer(stats.getPlayers().size());
						default: return "";
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "";
				}
			}
			
			public boolean isCellEditable(int r, int c) {
				if (c == 2) return true;
				return false;
			}
			
			public Class getColumnClass (int col) {
				try {
					return getValueAt(0,col).getClass();
				} catch (Exception e) {
					return new Object().getClass();	
				}
			}
		};
		
		tTSList = new JTable(dataModel);
		tTSList.getColumnModel().getColumn(0).setPreferredWidth(400);
		tTSList.getColumnModel().getColumn(1).setPreferredWidth(75);
		// The TS table also uses cETDelete; DeleteCell picks the list to delete from by comparing
		// the table it is editing with tETList.
		tTSList.getColumnModel().getColumn(2).setCellEditor(cETDelete);
		tTSList.getColumnModel().getColumn(2).setCellRenderer(cETDelete);
		tTSList.addMouseListener(this);
		tTSList.addKeyListener(this);
		spTSList = new JScrollPane(tTSList);
		pTSList.add(spTSList);
	}
	
	/**
	 * Maps the row as the model does, asks for confirmation, and removes the entry from memory. It
	 * then finds the settings key whose value the "host:port" text starts with and closes the gap
	 * in the numbering. It returns false on a refusal or when no key matches.
	 */
	private boolean deleteETServer(int row) {
		Vector list = mETServers;
		int index = row;
		if (row >= mETServers.size()) {
			list = mETFailed;
			index = row - mETServers.size();
		}
		Quake3Server sv = (Quake3Server)list.get(index);
		String host = sv.getHost() + ":" + sv.getPort();
		if (JOptionPane.showConfirmDialog(this, 
			(String)lang.get("lst_msgDelete") + host + " ?"
		) != JOptionPane.YES_OPTION) return false;
		list.remove(index);
		// Drops the stored selection, since removing a row shifts the rows after it.
		if (settings.containsKey("currentSv")) settings.remove("currentSv");
		tETList.updateUI();
		
		int count = Integer.parseInt((String)settings.get("count"));
		boolean found = false;
		for (index = 1; index <= count; index++) {
			String s = (String)settings.get("server" + index);
			if (host.startsWith(s)) {
				found = true;
				break;
			}
		}
		if (!found) {
			System.err.println("cannot find : " + host);
			return false;
		}
		// Deleting server2 of 4 sets count to 3 and removes server2 and psd2, then the loop moves
		// server3 to server2 and server4 to server3, with their psd keys. The bound count + 1 uses
		// the reduced count, so it reaches the old last index.
		settings.remove("count");
		settings.put("count", (--count) + "");
		settings.remove("server" + index);
		settings.remove("psd" + index);
		for (int i = index + 1; i <= count + 1; i++) {
			String address = (String)settings.get("server" + i);
			String psd = (String)settings.get("psd" + i);
			settings.remove("server" + i);
			settings.remove("psd" + i);
			settings.put("server" + (i-1), address);
			if (psd != null) settings.put("psd" + (i-1), psd);
		}
		return true;
	}
	
	/**
	 * Same steps as deleteETServer for the "tsServer" keys and "tsCount", with no psd keys to
	 * move.
	 */
	private boolean deleteTSServer(int row) {
		Vector list = mTSServers;
		int index = row;
		if (row >= mTSServers.size()) {
			list = mTSFailed;
			index = row - mTSServers.size();
		}
		TSServer sv = (TSServer)list.get(index);
		String host = sv.getHost() + ":" + sv.getPort();
		if (JOptionPane.showConfirmDialog(this, 
			(String)lang.get("lst_msgDelete") + host + " ?"
		) != JOptionPane.YES_OPTION) return false;
		list.remove(index);
		if (settings.containsKey("currentTS")) settings.remove("currentTS");
		tTSList.updateUI();
		
		int count = Integer.parseInt((String)settings.get("tsCount"));
		boolean found = false;
		for (index = 1; index <= count; index++) {
			String s = (String)settings.get("tsServer" + index);
			if (host.startsWith(s)) {
				found = true;
				break;
			}
		}
		if (!found) {
			System.err.println("cannot find : " + host);
			return false;
		}
		settings.remove("tsCount");
		settings.put("tsCount", (--count) + "");
		settings.remove("tsServer" + index);
		for (int i = index + 1; i <= count + 1; i++) {
			String address = (String)settings.get("tsServer" + i);
			settings.remove("tsServer" + i);
			settings.put("tsServer" + (i-1), address);
		}
		return true;
	}
	/*----------- END: Other Events Methods -----------*/
	
	/*---------- BEGIN: Events -----------*/
	public void mouseClicked(MouseEvent e) {
		// Stores the server object, not its address, as the selection. With no selection (-1), or
		// on a row of the failed part, Vector.get throws ArrayIndexOutOfBoundsException and the
		// click is ignored.
		if (e.getSource() == tETList) {
			if (settings.containsKey("currentSv")) settings.remove("currentSv");
			int i = tETList.getSelectedRow();
			try {
				settings.put("currentSv", mETServers.get(i));
			} catch (ArrayIndexOutOfBoundsException ex) {
				return;
			}
			if (e.getClickCount() == 2) {
				base.switchToETInfo();
			}
		} else {
			if (settings.containsKey("currentTS")) settings.remove("currentTS");
			int i = tTSList.getSelectedRow();
			try {
				settings.put("currentTS", mTSServers.get(i));
			} catch (ArrayIndexOutOfBoundsException ex) {
				return;
			}
			if (e.getClickCount() == 2) {
				base.switchToTSInfo();
			}
		}
	}
	
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	
	/**
	 * Add takes the raw field texts and picks the kind from the radio buttons; each imported entry
	 * is added as a Quake3 server, and then the whole list is refreshed.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == bRefresh) {
			serverRefresh();
		} else if (e.getSource() == bAdd) {
			if (rbET.isSelected()) {
				addETServer(tfIp.getText(), tfPort.getText());
			} else {
				addTSServer(tfIp.getText(), tfPort.getText());
			}
		} else if (e.getSource() == bImport) {
			Vector list = ImportDialog.showDialog(base.getFrame());
			// A null list ends the action with nothing added.
			if (list == null) return;
			for (int i = 0; i < list.size(); i++) {
				ImportDialog.Server sv = (ImportDialog.Server)list.get(i);
				addETServer(sv.ip, sv.port);
			}
			serverRefresh();
			return;
		}
	}
	
	/**
	 * The Delete key removes the selected row of whichever table sent the event, after the same
	 * confirmation.
	 */
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() != KeyEvent.VK_DELETE) return;
		if (e.getSource() == tETList) {
			int row = tETList.getSelectedRow();
			deleteETServer(row);
		} else {
			int row = tTSList.getSelectedRow();
			deleteTSServer(row);
		}
	}
	
	public void keyTyped(KeyEvent e) {}
	public void keyReleased(KeyEvent e) {}
	
	private void addETServer(String host, String port) {
		settings = Settings.getGroup("server");
		String sv = host + ':' + port;
		int count = Integer.parseInt((String)settings.get("count"));
		for (int i = 1; i <= count; i++) {
			String setHost = (String)settings.get("server" + i);
			if (sv.equals(setHost)) {
				System.err.println("Server already exists");
				return;
			}
		}
		// A non-numeric port throws here, before any settings key changes.
		Quake3Server server = new Quake3Server(host, Integer.parseInt(port));
		settings.remove("count"); settings.put("count", (++count) + "");
		settings.put("server" + count, host + ":" + port);
		Quake3ServerStatus status = null;
		try {
			// The query runs on the calling thread under a wait cursor; the finally restores the
			// cursor even if the query throws.
			Util.getFrame(this).setCursor(new Cursor(Cursor.WAIT_CURSOR));
			status = server.queryStatus();
		} finally {
			Util.getFrame(this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		// The address stays saved either way; only the list, answered or failed, depends on the
		// query.
		if (status == null)
			mETFailed.add(server);
		else
			mETServers.add(server);
		tETList.updateUI();
	}
	
	private void addTSServer(String host, String port) {
		settings = Settings.getGroup("server");
		String sv = host + ':' + port;
		// Same steps as addETServer with "tsCount" and "tsServer" keys; a status is read only when
		// queryStatus reports success.
		int count = Integer.parseInt((String)settings.get("tsCount"));
		for (int i = 1; i <= count; i++) {
			String setHost = (String)settings.get("tsServer" + i);
			if (sv.equals(setHost)) {
				System.err.println("Server already exists");
				return;
			}
		}
		TSServer server = new TSServer(host, Integer.parseInt(port));
		settings.remove("tsCount"); settings.put("tsCount", (++count) + "");
		settings.put("tsServer" + count, host + ":" + port);
		TSServerStatus status = null;
		try {
			Util.getFrame(this).setCursor(new Cursor(Cursor.WAIT_CURSOR));
			if (server.queryStatus()) status = server.getServerStatus();
		} finally {
			Util.getFrame(this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		if (status == null)
			mTSFailed.add(server);
		else
			mTSServers.add(server);
		tTSList.updateUI();
	}
	
	private void serverRefresh() {
		// Rebuilds the answered lists from settings and clears both selections before querying.
		loadSettings();
		if (settings.containsKey("currentSv")) settings.remove("currentSv");
		if (settings.containsKey("currentTS")) settings.remove("currentTS");
		dlg = new ProgressDialog(base.getFrame(), (String)lang.get("lst_querying"));
		worker = new SwingWorker() {
			public Object construct() {
				return new ServerQuery();
			}
		};
		// The worker starts before the dialog is shown, so ServerQuery can close it with dispose
		// when it finishes.
		worker.start();
		dlg.display();
	}
	
	/**
	 * All work happens in the constructor on the worker thread: the Quake3 pass first, then the TS
	 * pass, then the dialog is closed.
	 */
	class ServerQuery {
		public ServerQuery() {
			queryETServers();
			queryTSServers();
			dlg.dispose();
		}
		
		public void queryETServers() {
			// The table model reads the lists on the event thread, so the query sorts copies and
			// hands them over there once it is done.
			final Vector servers = new Vector(mETServers), failed = new Vector();
			dlg.initPBar(0, servers.size());
			dlg.setPBarValue(0);
			// i indexes the copy, which shrinks as failures are removed; j counts the servers
			// handled, for the progress bar.
			int i = 0, j = 0;
			for (; i < servers.size() && !dlg.isCancelled(); i++) {
				Quake3Server sv = (Quake3Server)servers.get(i);
				dlg.setStatus((String)lang.get("lst_stats") + sv.getHost() + ":" + sv.getPort());
				if (sv.queryStatus() == null) {
					dlg.setStatus((String)lang.get("lst_errQuery") + sv.getHost() + ":" + sv.getPort());
					Toolkit.getDefaultToolkit().beep();
					// When "waitBadServer" is "1", the error text stays on screen for 1.5 seconds
					// before the next query.
					if (settings.get("waitBadServer").equals("1")) {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {}
					}
					// Stepping i back keeps the next server, which shifts into slot i, from being
					// skipped: if the second of three fails, i returns to 0 and the next pass
					// reads the old third.
					failed.add(servers.remove(i)); i--;
				}
				dlg.setPBarValue(j+1); j++;
			}
			// After a cancel, the unqueried servers from i onward move to the failed list in their
			// original order. With failed [f], servers [a,b,c,d] and i=2, d then c are inserted at
			// index 1, giving [f,c,d].
			if (dlg.isCancelled()) {
				int index = failed.size();
				for (int j1 = servers.size() - 1; j1 >= i; j1--) {
					failed.add(index, servers.remove(j1));
				}
			}
			// The first server that answered becomes the default selection.
			if (servers.size() > 0) settings.put("currentSv", servers.get(0));
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The fields are swapped on the event thread, so the table models never see a
					// half-sorted list.
					mETServers = servers; mETFailed = failed;
					tETList.updateUI();
				}
			});
		}
		
		/**
		 * Same pass for TS servers: a failure is a false result from queryStatus, and the first
		 * answering server goes under "currentTS".
		 */
		public void queryTSServers() {
			final Vector servers = new Vector(mTSServers), failed = new Vector();
			dlg.initPBar(0, servers.size());
			dlg.setPBarValue(0);
			int i = 0, j = 0;
			for (; i < servers.size() && !dlg.isCancelled(); i++) {
				TSServer sv = (TSServer)servers.get(i);
				dlg.setStatus((String)lang.get("lst_stats") + sv.getHost() + ":" + sv.getPort());
				if (!sv.queryStatus()) {
					dlg.setStatus((String)lang.get("lst_errQuery") + sv.getHost() + ":" + sv.getPort());
					Toolkit.getDefaultToolkit().beep();
					if (settings.get("waitBadServer").equals("1")) {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {}
					}
					failed.add(servers.remove(i)); i--;
				}
				dlg.setPBarValue(j+1); j++;
			}
			if (dlg.isCancelled()) {
				int index = failed.size();
				for (int j1 = servers.size() - 1; j1 >= i; j1--) {
					failed.add(index, servers.remove(j1));
				}
			}
			if (servers.size() > 0) settings.put("currentTS", servers.get(0));
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					mTSServers = servers; mTSFailed = failed;
					tTSList.updateUI();
				}
			});
		}
	}
	
	/**
	 * Button cell for the remove column: it stores no value back into the table and leaves its
	 * icon-only button as built.
	 */
	private static class DeleteCell extends TableButtonCell {
		final UIServerList owner;
		
		public DeleteCell(UIServerList list, AbstractButton renderer, AbstractButton editor) {
			super(renderer, editor);
			owner = list;
			renderer.setIcon(new ImageIcon(Util.loadImage("delete.gif")));
			editor.setIcon(new ImageIcon(Util.loadImage("delete.gif")));
		}
		
		public Object getCellEditorValue() {
			return null;
		}
		
		protected void formatButton	(AbstractButton button, JTable _table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			
		}
		
		/**
		 * Ends editing and clears the selection, then deletes the row that was being edited, from
		 * the list of the table that owns this cell.
		 */
		public void actionPerformed(ActionEvent e) {
			stopCellEditing();
			table.getSelectionModel().clearSelection();
			if (table == owner.tETList)
				owner.deleteETServer(this.editingRow);
			else
				owner.deleteTSServer(this.editingRow);
		}
	}
	/*----------- END: Events -----------*/

}
