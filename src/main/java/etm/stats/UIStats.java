package etm.stats;

import etm.ManagerBase;
import etm.ManagerListener;
import etm.ModuleBase;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.stats.Map;
import etm.util.et.stats.Session;
import etm.util.et.stats.events.BoardEntryEvent;
import etm.util.et.stats.events.BoardEvent;
import etm.util.et.stats.events.Event;
import etm.util.et.stats.events.ExpStats;
import etm.util.et.stats.events.FragEvent;
import etm.util.et.stats.events.ScoreStats;
import etm.util.et.stats.events.WeaponStats;
import etm.util.ui.Pk3TreeNode;
import etm.util.ui.ProgressDialog;
import etm.util.ui.SwingWorker;
import etm.util.ui.TableButtonCell;
import etm.util.ui.TreeCheckBoxCell;
import etm.util.ui.TreeCollection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Stats manager panel: a session tree and three name tables (players, weapons, experiences) on the
 * left, graph tabs on the right. For each table type the names, colors and selected-flag vectors
 * are parallel, so index i in each refers to the same row, and the tables read them through
 * TableModel.
 */
public class UIStats
	extends ModuleBase
	implements ChangeListener, MouseListener, ActionListener, TreeWillExpandListener
{
	// components
	// swing
	private JSplitPane spHorizontal;
	private JSplitPane spVertical;
	private JTabbedPane tpGraphics	= new JTabbedPane();
	/**
	 * The tab index equals the TYPE_ constant of its table, because getSelectionType returns the
	 * selected index directly.
	 */
	private JTabbedPane tpTypes		= new JTabbedPane();
	private JPanel pPlayers			= new JPanel();
	private JPanel pWeapons			= new JPanel();
	private JPanel pExps			= new JPanel();
	private JPanel pSession			= new JPanel();
		private JScrollPane spPlayers;
		private JScrollPane spWeapons;
		private JScrollPane spExps;
		private JScrollPane spSession;
	// pop-ups
	private JPopupMenu mTables			= new JPopupMenu();
	private JPopupMenu mSession			= new JPopupMenu();
	// tables menu
	protected final String CMD_TABLES		= "TABLES";
	protected JMenuItem miSelectAll			= new JMenuItem();
	protected JMenuItem miResetSelect		= new JMenuItem();
	protected JMenuItem miReverseSelect		= new JMenuItem();
	// session menu
	protected final String CMD_SESSION		= "SESSION";
	protected JMenuItem miRename			= new JMenuItem();
	protected JMenuItem miDelete			= new JMenuItem();
	protected JMenuItem miMergeWith			= new JMenuItem();
	protected JMenuItem miRefresh			= new JMenuItem();
	// bottom elements
	protected JDialog dlgSearch			= new JDialog();
		protected JButton bSearch			= new JButton();
		protected JLabel lbShTerm			= new JLabel();
		protected JTextField tfShTerm		= new JTextField();
		protected final String CMD_SEARCH	= "Search";
		protected TitledBorder boShOptions	= new TitledBorder("");
		protected TitledBorder boShSelect	= new TitledBorder("");
		protected ButtonGroup gShSelect		= new ButtonGroup();
		protected JRadioButton rbShSelect	= new JRadioButton();
		protected JRadioButton rbShDeselect	= new JRadioButton();
		protected JRadioButton rbShReverse	= new JRadioButton();
		protected JCheckBox cbShReset		= new JCheckBox();
		protected JCheckBox cbShMatchCase	= new JCheckBox();
		protected JCheckBox cbShFullMatch	= new JCheckBox();
		protected JButton bShOk				= new JButton();
		protected JButton bShCancel			= new JButton();
	// components
	protected JTree tSession;
	protected JTable tPlayers;
	protected JTable tWeapons;
	protected JTable tExps;
	// cell editors/renderrers
	protected SessionSelectCell cSession = new SessionSelectCell(this,this);
	protected TableMultiSelectCell cMultiPlayerSel	= new TableMultiSelectCell(this,TYPE_PLAYER);
	protected TableMultiSelectCell cMultiWeaponSel	= new TableMultiSelectCell(this,TYPE_WEAPON);
	protected TableMultiSelectCell cMultiExpSel	= new TableMultiSelectCell(this,TYPE_EXP);
	protected TableSingleSelectCell cSinglePlayerSel	= new TableSingleSelectCell(this,TYPE_PLAYER);
	protected TableSingleSelectCell cSingleWeaponSel	= new TableSingleSelectCell(this,TYPE_WEAPON);
	protected TableSingleSelectCell cSingleExpSel	= new TableSingleSelectCell(this,TYPE_EXP);
	protected TableColorCell cPlayerCol	= new TableColorCell(this, TYPE_PLAYER);
	protected TableColorCell cWeaponCol	= new TableColorCell(this, TYPE_WEAPON);
	protected TableColorCell cExpCol	= new TableColorCell(this, TYPE_EXP);
	// progress bar
	ProgressDialog dlgProgress;

	// other
	// internal
	private ListSelectionModel mSinglePlayer;
	private ListSelectionModel mSingleWeapon;
	private ListSelectionModel mSingleExp;
	private ListSelectionModel mMultiPlayer;
	private ListSelectionModel mMultiWeapon;
	private ListSelectionModel mMultiExp;
	// sessions
	protected Vector vSessions;
	protected Session vSelMaps;
	// players
	protected Vector vPlayerNames;
	protected Vector vOldPlayerNames;
	protected Vector vPlayerSelected;	// Boolean values
	protected Vector vOldPlayerSelected;
	protected Vector vPlayerColors;		// Color values
	protected Vector vOldPlayerColors;
	/**
	 * Row of the chosen player in single selection mode, -1 when none.
	 */
	protected int iPlayerSelected	= -1;
	// weapons
	protected Vector vWeaponNames;
	protected Vector vOldWeaponNames;
	protected Vector vWeaponSelected;	// Boolean values
	protected Vector vOldWeaponSelected;
	protected Vector vWeaponColors;		// Color values
	protected Vector vOldWeaponColors;
	protected int iWeaponSelected	= -1;
	// exps
	protected Vector vExpNames;
	protected Vector vOldExpNames;
	protected Vector vExpSelected;	// Boolean values
	protected Vector vOldExpSelected;
	protected Vector vExpColors;		// Color values
	protected Vector vOldExpColors;
	protected int iExpSelected	= -1;
	// temp
	// selected colors
	protected Vector vSelColors; // Color values
	// last tree node selected with the menu
	protected Pk3TreeNode nMenuNode;
	// number of sessions loaded
	protected int iLoadedSessions	= 0;
	protected long lSessionSize		= 0;
	protected long lInitMemory		= 0;

	/** identifies a players table */
	public static final int TYPE_PLAYER	= 0;
	/** identifies a weapons table */
	public static final int TYPE_WEAPON	= 1;
	/** identifies an experiences table */
	public static final int TYPE_EXP	= 2;

	/** sets the single selection mode */
	public static final int SINGLE_SELECTION	= 0;
	/** sets the multiple selection mode */
	public static final int MULTI_SELECTION 	= 1;

	/** user request */
	public static final int SELECT_ALL		= 0;
	/** user request */
	public static final int SELECT_NONE		= 1;
	/** user request */
	public static final int SELECT_INVERSE	= 2;


	/**
	 * Creates a new UIStats object.</br>
	 * User interface class for the stats manager.
	 * @param name String
	 * @param frame JFrame the parent main frame
	 */
	public UIStats(String name, JFrame frame)
	{
		super(name, frame);
		initPanel();
		// From here on onRefresh takes the proportional divider branch for this instance.
		firstTime = false;
	}

	/**
	 * Creates a new UIStats object.</br>
	 * Dummy constuctor. Used to obtain a non-visual core stats instance.
	 * @param name String
	 * @param base ManagerBase
	 */
	public UIStats(String name, ManagerBase base)
	{
		// initPanel is not called, so no layout is built; component fields are still created by
		// their initializers.
		super(name, base);
	}

	/**
	 * initPanel
	 *
	 * @Override
	 */
	public void initPanel()
	{
		super.initPanel();

		// finish initialization
		// GUI setup
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(3,3,3,3));

		// load settings
		loadSettings();
		// panels
			pPlayers.setLayout(new BorderLayout());
			pWeapons.setLayout(new BorderLayout());
			pExps.setLayout(new BorderLayout());
			pSession.setLayout(new BorderLayout());
		// tables
			createTable();
		// tabbed panes (in left column)
		JPanel pTabs = new JPanel();
		pTabs.setLayout(new BorderLayout());
			tpTypes.addChangeListener(this);
			// Tab order must stay player, weapon, experience to match TYPE_PLAYER, TYPE_WEAPON and
			// TYPE_EXP; titles are set in onLangChange.
			tpTypes.addTab("",pPlayers);
			tpTypes.addTab("",pWeapons);
			tpTypes.addTab("",pExps);
		pTabs.add(tpTypes);
			bSearch.setActionCommand(CMD_SEARCH);
			bSearch.addActionListener(this);
			bSearch.setIcon(new ImageIcon(Util.loadImage("search.gif")));
			// Search stays disabled until fillTables finds selected maps.
			bSearch.setEnabled(false);
		pTabs.add(bSearch,BorderLayout.SOUTH);
		// alternate session tree
		spVertical = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
									  pSession,
									  pTabs);
		// statistics area
		// -----
		pTabs = new JPanel();
		pTabs.setLayout(new BorderLayout());
		pTabs.setBorder(new EmptyBorder(3,3,3,3));
			// tabs
			tpGraphics.addChangeListener(this);
			// i tracks the index of the tab just added, so each icon goes to its own tab; this
			// order also matches the tpGraphics_tab keys.
			int i=0;
			// history
			tpGraphics.addTab("", new UIHistory(this));
			tpGraphics.setIconAt(i++,new ImageIcon(Util.loadImage("graph.history.gif")));
			// pie graph
			tpGraphics.addTab("", new UIPieGraphs(this));
			tpGraphics.setIconAt(i++,new ImageIcon(Util.loadImage("graph.pie.gif")));
			// bar ratio graphs
			tpGraphics.addTab("", new UIRatioGraphs(this));
			tpGraphics.setIconAt(i++,new ImageIcon(Util.loadImage("graph.bar.gif")));
			// point graphics
			tpGraphics.addTab("", new UIPointGraphs(this));
			tpGraphics.setIconAt(i++,new ImageIcon(Util.loadImage("graph.scatter.gif")));
			// points table
			tpGraphics.addTab("", new UITopFrags(this));
			tpGraphics.setIconAt(i++,new ImageIcon(Util.loadImage("graph.table.gif")));
			// wepaons & exps tables
			tpGraphics.addTab("", new UITables(this));
			tpGraphics.setIconAt(i++,new ImageIcon(Util.loadImage("graph.table.gif")));
			// table ranking
			tpGraphics.addTab("", new UIRanking(this));
			tpGraphics.setIconAt(i++,new ImageIcon(Util.loadImage("graph.table.gif")));
			// signature
			tpGraphics.addTab("", new UISignature(this));
			tpGraphics.setIconAt(i++,new ImageIcon(Util.loadImage("graph.table.gif")));
		pTabs.add(tpGraphics);
		// -----

		// assemble
		spHorizontal = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
									  spVertical,
									  pTabs);
		this.add(spHorizontal);

		// menu listeners
		miSelectAll.addActionListener(this);
		miResetSelect.addActionListener(this);
		miReverseSelect.addActionListener(this);
		// set actions
		miSelectAll.setActionCommand(CMD_TABLES);
		miResetSelect.setActionCommand(CMD_TABLES);
		miReverseSelect.setActionCommand(CMD_TABLES);
		// assemble
		mTables.add(miSelectAll);
		mTables.add(miResetSelect);
		mTables.add(miReverseSelect);

		// session menu
		miRename.addActionListener(this);
		miDelete.addActionListener(this);
		miMergeWith.setEnabled(false);	// not implemented yet
		miRefresh.addActionListener(this);
		// set actions
		miRename.setActionCommand(CMD_SESSION);
		miDelete.setActionCommand(CMD_SESSION);
		miRefresh.setActionCommand(CMD_SESSION);
		// assemble
		mSession.add(miRename);
		mSession.add(miDelete);
		mSession.addSeparator();
		mSession.add(miRefresh);

		// search dialog
		dlgSearch.setSize(335,175);
		// set icon
		dlgSearch.setIconImage(Util.loadImage("search.gif"));
		// set pos
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the dialog with integer division: on a 1920x1080 screen x = 960 - 167 = 793 and
		// y = 540 - 87 = 453.
		int x = dim.width / 2 - dlgSearch.getWidth() / 2;
		int y = dim.height / 2 - dlgSearch.getHeight() / 2;
		dlgSearch.setLocation(x, y);
		dlgSearch.setModal(true);	// don't interact with parent while open
			Container c = dlgSearch.getContentPane();
			BorderLayout bl = new BorderLayout();
			bl.setVgap(5);
			c.setLayout(bl);
				// North - terms
				JPanel shNorth = new JPanel();
				bl = new BorderLayout();
				bl.setHgap(3);
				shNorth.setLayout(bl);
				shNorth.setBorder(new EmptyBorder(3,3,0,3));
					shNorth.add(lbShTerm,BorderLayout.WEST);
					shNorth.add(tfShTerm,BorderLayout.CENTER);
				c.add(shNorth,BorderLayout.NORTH);
				// Center (west and east)
				JPanel shCenter = new JPanel();
				bl = new BorderLayout();
				bl.setHgap(5);
				shCenter.setLayout(bl);
				shCenter.setBorder(new EmptyBorder(0,3,0,3));
					// West - select
					JPanel shWest = new JPanel();
					GridLayout gl = new GridLayout(3,1);
					shWest.setLayout(gl);
					shWest.setBorder(boShSelect);
						rbShSelect.setSelected(true);
						// The radio buttons share CMD_SEARCH so each change reaches searchDlg,
						// which enables or disables the reset box.
						rbShSelect.setActionCommand(CMD_SEARCH);
						rbShSelect.addActionListener(this);
						gShSelect.add(rbShSelect);
					shWest.add(rbShSelect);
						rbShDeselect.setActionCommand(CMD_SEARCH);
						rbShDeselect.addActionListener(this);
						gShSelect.add(rbShDeselect);
					shWest.add(rbShDeselect);
						rbShReverse.setActionCommand(CMD_SEARCH);
						rbShReverse.addActionListener(this);
						gShSelect.add(rbShReverse);
					shWest.add(rbShReverse);
					shCenter.add(shWest,BorderLayout.WEST);
					// East - options
					JPanel shEast = new JPanel();
					gl = new GridLayout(3,1);
					shEast.setLayout(gl);
					shEast.setBorder(boShOptions);
						cbShReset.setSelected(true);
					shEast.add(cbShReset);
					shEast.add(cbShMatchCase);
					shEast.add(cbShFullMatch);
					shCenter.add(shEast,BorderLayout.EAST);
				c.add(shCenter);
				// South - confirm
				JPanel shSouth = new JPanel();
				shSouth.setLayout(new BorderLayout());
				shSouth.setBorder(new EmptyBorder(0,3,3,3));
					// ok / cancel
					JPanel shSouthEast = new JPanel();
					gl = new GridLayout(1,2);
					gl.setHgap(3);
					shSouthEast.setLayout(gl);
						bShOk.setActionCommand(CMD_SEARCH);
						bShOk.addActionListener(this);
					shSouthEast.add(bShOk);
						bShCancel.setActionCommand(CMD_SEARCH);
						bShCancel.addActionListener(this);
					shSouthEast.add(bShCancel);
				shSouth.add(shSouthEast,BorderLayout.EAST);
				c.add(shSouth,BorderLayout.SOUTH);
		// done
		onLangChange();
	}

	private boolean firstTime = true;

	// tabbed pane
	public void onRefresh()
	{
		super.onRefresh();
		// The session tree is built on the first refresh rather than in initPanel.
		if (tSession == null)
			createAltTree();
		refreshGraphics();
		// set divider locations once and only once
		if (firstTime)
		{
			firstTime = false;
			// Fixed pixel positions on the first layout, one third of the pane afterwards.
			spHorizontal.setDividerLocation(200);
			spVertical.setDividerLocation(140);
		}
		else
		{
			spHorizontal.setDividerLocation(.33);
			spVertical.setDividerLocation(.33);
		}
	}

	public void onLangChange()
	{
		super.onLangChange();
		// left pane
		miSelectAll.setText(		(String)lang.get("miSelectAll"));
		miResetSelect.setText(		(String)lang.get("miResetSelect"));
		miReverseSelect.setText(	(String)lang.get("miReverseSelect"));
		miRename.setText(			(String)lang.get("miRename"));
		miDelete.setText(			(String)lang.get("miDelete"));
		miRefresh.setText(			(String)lang.get("miRefresh"));
		bSearch.setText(			(String)lang.get("bSearch"));
		// dlg search
		dlgSearch.setTitle(			(String)lang.get("tlDlgSearch"));
		lbShTerm.setText(			(String)lang.get("lbShTerm"));
		boShSelect.setTitle(		(String)lang.get("boShSelect"));
		boShOptions.setTitle(		(String)lang.get("boShOptions"));
		rbShSelect.setText(			(String)lang.get("rbShSelect"));
		rbShDeselect.setText(		(String)lang.get("rbShDeselect"));
		rbShReverse.setText(		(String)lang.get("rbShReverse"));
		cbShReset.setText(			(String)lang.get("cbShReset"));
		cbShMatchCase.setText(		(String)lang.get("cbShMatchCase"));
		cbShFullMatch.setText(		(String)lang.get("cbShFullMatch"));
		bShOk.setText(				(String)lang.get("bShOk"));
		bShCancel.setText(			(String)lang.get("bShCancel"));

		// right pane
		// tabs
		for (int i=0; i<tpTypes.getTabCount(); i++)
			tpTypes.setTitleAt(i, (String)lang.get("tpType_tab"+(i+1)));
		// Title keys are 1-based: tab i uses tpType_tab(i+1) or tpGraphics_tab(i+1). The tables
		// are then rebuilt so column headers pick up the new strings, which also installs new
		// multi-selection models.
		for (int i=0; i<tpGraphics.getTabCount(); i++)
			tpGraphics.setTitleAt(i, (String)lang.get("tpGraphics_tab"+(i+1)));
		// components
		createTable();

		// other components
		try
		{
			// A tab that is not a ManagerListener throws here, and the catch ends the loop for the
			// remaining tabs.
			for (int i=0; i<tpGraphics.getTabCount(); i++)
				((ManagerListener)tpGraphics.getComponentAt(i)).onLangChange();
		}
		catch (Exception e) {}
	}

	public void onClosing()
	{
		super.onClosing();
		// close components
			try
			{
				for (int i=0; i<tpGraphics.getTabCount(); i++)
					((ManagerListener)tpGraphics.getComponentAt(i)).onClosing();
			}
			catch (Exception e) {}
	}

	/**
	 * cached graphics
	 *
	 * @Override
	 * @param e ChangeEvent
	 */
	public void stateChanged(ChangeEvent e)
	{
		// Shared by both tabbed panes: changing either the graph tab or the type tab redraws the
		// visible graph.
		refreshGraphics();
	}

	/**
	 * mousePressed
	 *
	 * @Override
	 * @param e MouseEvent
	 */
	public void mousePressed(MouseEvent e)
	{
		// Popups are checked on both press and release because platforms differ on which of the
		// two is the popup trigger.
		if (e.isPopupTrigger())
			showMenu(e);
	}

	/**
	 * mouseReleased
	 *
	 * @Override
	 * @param e MouseEvent
	 */
	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger())
			showMenu(e);
	}

	/**
	 * mouseClicked
	 *
	 * @Override
	 * @param e MouseEvent
	 */
	public void mouseClicked(MouseEvent e) {}

	/** mouseEntered
	 *
	 * @Override
	 * @param e MouseEvent
	 */
	public void mouseEntered(MouseEvent e) {}

	/**
	 * mouseExited
	 *
	 * @Override
	 * @param e MouseEvent
	 */
	public void mouseExited(MouseEvent e) {}

	// datatype AWT listeners
	/**
	 * actionPerformed
	 *
	 * @Override
	 * @param e ActionEvent
	 */
	public void actionPerformed(ActionEvent e)
	{
		// search
		if (e.getSource() == bSearch)
		{
			// bSearch is matched by source before the command checks because it also carries
			// CMD_SEARCH; otherwise it would reach searchDlg instead of opening the dialog.
			dlgSearch.setVisible(true);
			return;
		}
		else if (e.getActionCommand().equals(CMD_SEARCH))
		{
			searchDlg(e);
			return;
		}
		else if (e.getActionCommand().equals(CMD_TABLES))	// menu items
		{
			tableMenu(e);
			return;
		}
		else if (e.getActionCommand().equals(CMD_SESSION))	// menu items
		{
			sessionMenu(e);
			return;
		}
	}

	public void treeWillExpand(TreeExpansionEvent event)
			throws ExpandVetoException
	{
		// The session is loaded before it expands, so the placeholder is already replaced by map
		// nodes when the node opens.
		Pk3TreeNode node = (Pk3TreeNode)event.getPath().getLastPathComponent();
		loadNode(node);
	}
	public void treeWillCollapse(TreeExpansionEvent event)
			throws ExpandVetoException
	{}

	//
	// internal stuff
	//
	/**
	 * showMenu
	 */
	private void showMenu(MouseEvent e)
	{
		if (!e.isPopupTrigger()) return;
		Object src = e.getSource();
		// menu for a table
		if (src instanceof JTable)
		{
			// check if control is single select
			if (tPlayers.getSelectionModel() == mSinglePlayer)
			{
				// The three tables always switch mode together, so the players table stands for
				// all of them; bulk selection items are disabled in single selection mode.
				miSelectAll.setEnabled(false);
				miResetSelect.setEnabled(false);
				miReverseSelect.setEnabled(false);
			}
			else if (tPlayers.getSelectionModel() == mMultiPlayer)
			{
				miSelectAll.setEnabled(true);
				miResetSelect.setEnabled(true);
				miReverseSelect.setEnabled(true);
			}
			mTables.show((JTable)src,e.getX(),e.getY());
		}
		// menu for the session pane
		else if (src==tSession || src instanceof JCheckBox)
		{
			// determine if the event is from a session node
			TreePath p = tSession.getPathForLocation(e.getX(), e.getY());
			// A path of two components is a direct child of the root, that is, a session node;
			// only those enable rename and delete from a click.
			boolean enabled = false;
			if (p!=null && p.getPathCount()==2)
			{
				nMenuNode = (Pk3TreeNode)p.getLastPathComponent();
				enabled = true;
			}
			else
				nMenuNode = null;
			if (src instanceof JCheckBox) // many situations here would be OK
				enabled = true;
			miRename.setEnabled(enabled);
			miDelete.setEnabled(enabled);
			mSession.show((Component)src,e.getX(),e.getY());
		}
	}

	/**
	 * sessionMenu
	 */
	private void sessionMenu(ActionEvent e)
	{
		if (e.getSource() == miRename)
		{
			Pk3TreeNode node;
			// get the last selected node (on a click if has been set)
			if (nMenuNode!=null)
			{
				// The node is cleared after use so a later keyboard-invoked action falls back to
				// the editing path.
				node = nMenuNode;
				nMenuNode = null;
			}
			else // by keyboard (or we screwed up :)
				node = (Pk3TreeNode)tSession.getEditingPath().getLastPathComponent();

			// only rename session nodes
			if (!(node.getUserObject() instanceof Session))
			{
				JOptionPane.showMessageDialog(this,(String)lang.get("errRenameSelect"),
							(String)lang.get("tlRename"),JOptionPane.ERROR_MESSAGE);
				return;
			}

			// determine new name
			String newName = JOptionPane.showInputDialog(this,(String)lang.get("qRename"),
										(String)lang.get("tlRename"),JOptionPane.QUESTION_MESSAGE);
			// null means the user cancelled the input dialog.
			if (newName==null) return;
			// and rename it
			Session s = (Session)node.getUserObject();
			if (!s.rename(newName))
			{
				JOptionPane.showMessageDialog(this,(String)lang.get("errRenameFailed"),
							(String)lang.get("tlRename"),JOptionPane.ERROR_MESSAGE);
				return;
			}

			// update tree
			tSession.updateUI();
		}
		else if (e.getSource() == miDelete)
		{
			Pk3TreeNode node;
			if (nMenuNode!=null)
			{
				node = nMenuNode;
				nMenuNode = null;
			}
			else // by keyboard (or we screwed up :)
				node = (Pk3TreeNode)tSession.getEditingPath().getLastPathComponent();

			// only delete session nodes
			if (!(node.getUserObject() instanceof Session))
			{
				JOptionPane.showMessageDialog(this,(String)lang.get("errDeleteSelect"),
							(String)lang.get("tlDelete"),JOptionPane.ERROR_MESSAGE);
				return;
			}

			// confirm
			int decision = JOptionPane.showConfirmDialog(this,(String)lang.get("qDelete"),
							(String)lang.get("tlDelete"),JOptionPane.YES_NO_OPTION);
			if (decision != JOptionPane.YES_OPTION) return;

			// delete
			Session s = (Session)node.getUserObject();
			if (!s.delete())
			{
				JOptionPane.showMessageDialog(this,(String)lang.get("errDeleteFailed"),
							(String)lang.get("tlDelete"),JOptionPane.ERROR_MESSAGE);
				return;
			}

			// remove from the (DefaultTree)model
			((Pk3TreeNode)node.getParent()).remove(node);
			// update tree
			tSession.updateUI();
		}
		else if (e.getSource()==miRefresh)
		{
			// recreate session tree
				createAltTree();
			// refresh tables
				fillTables();
			// refresh graphs
				refreshGraphics();
			// refresh panel to show changes
				pSession.updateUI();
		}
	}

	/**
	 * tableMenu
	 */
	private void tableMenu(ActionEvent e)
	{
		if (e.getSource() == miSelectAll)
			forceSelection(SELECT_ALL);
		else if (e.getSource() == miReverseSelect)
			forceSelection(SELECT_INVERSE);
		else if (e.getSource() == miResetSelect)
			forceSelection(SELECT_NONE);
	}

	/**
	 * searchDlg
	 */
	private void searchDlg(ActionEvent e)
	{
		// accept
		if (e.getSource() == bShOk)
		{
			dlgSearch.setVisible(false);
			Vector select = null;
			Vector names = null;
			JTable table = null;
			// Data and table are picked by the type tab currently shown.
			switch (getSelectionType())
			{
				case TYPE_PLAYER:
				{
					select = vPlayerSelected;
					names = vPlayerNames;
					table = tPlayers;
				} break;
				case TYPE_WEAPON:
				{
					select = vWeaponSelected;
					names = vWeaponNames;
					table = tWeapons;
				} break;
				case TYPE_EXP:
				{
					select = vExpSelected;
					names = vExpNames;
					table = tExps;
				} break;
				default:
					break;
			}
			// sanity checks
			if (select==null || names==null || table==null) return;

			// get model
			ListSelectionModel model = table.getSelectionModel();
			// reset?
			if (cbShReset.isEnabled() && cbShReset.isSelected())
			{
				// Reset applies only while the box is enabled; the end of this method enables it
				// only in select mode, on every CMD_SEARCH event including radio changes and
				// cancel.
				model.clearSelection();
				// clear lists
				for (int i=0; i<select.size(); i++)
					select.setElementAt(new Boolean(false),i);
			}
			// select/deselect/reverse matches
			for (int i=0; i<names.size(); i++)
			{
				// Case is folded for each name when match case is off. With partial match an empty
				// term matches every name; with full match it matches only empty names.
				String term = tfShTerm.getText();
				String s = (String)names.get(i);
				if (!cbShMatchCase.isSelected())
				{
					term = term.toLowerCase();
					s = s.toLowerCase();
				}
				// check for equality/inequality
				boolean match = false;
				if (cbShFullMatch.isSelected())
				{
					match = s.equals(term);
				}
				else
					match = s.indexOf(term)>=0;
				if (match)
				{
					// Reverse flips the stored flag rather than the table selection, and both are
					// then set from b.
					Boolean b = null;
					if (rbShSelect.isSelected())		// select
						b = new Boolean(true);
					else if (rbShDeselect.isSelected())	// deselect
						b = new Boolean(false);
					else								// reverse
						b = new Boolean(!((Boolean)select.get(i)).booleanValue());
					// update data structure
					select.setElementAt(b,i);
					// and the table
					if (b.booleanValue())
						model.addSelectionInterval(i,i);
					else
						model.removeSelectionInterval(i,i);
				}
			}

			// done!
			table.updateUI();
			refreshGraphics();
		}
		else if (e.getSource() == bShCancel)
			dlgSearch.setVisible(false);

		// disable reset check if select is not chosen
		if (rbShSelect.isSelected())
			cbShReset.setEnabled(true);
		else
			cbShReset.setEnabled(false);
	}

	/**
	 * refreshSelectedMaps.
	 * Refreshes the vector of all maps selected from the tree.
	 *
	 */
	private void refreshSelectedMaps()
	{
		// Rebuilt from scratch each time, since the tree selection is the only record of which
		// maps are in use.
		vSelMaps = new Session();
		getSelectedMaps((Pk3TreeNode)tSession.getModel().getRoot());
	}

	/**
	 * getSelectedMaps.
	 */
	private void getSelectedMaps(Pk3TreeNode root)
	{
		// if root is a map and is selected
		// select, add
		if (root.getUserObject() instanceof Map)
		{
			// An unselected map ends the walk for its branch; selected maps are collected in tree
			// order.
			TreeSelectionModel model = tSession.getSelectionModel();
			if (!model.isPathSelected(new TreePath(root.getPath())))
				return;
			// add
			vSelMaps.addMap((Map)root.getUserObject());
		}

		// is leaf
		// exit
		if (root.isLeaf())
			return;

		// else
		// request children
		for (int i=0; i<root.getChildCount(); i++)
			getSelectedMaps((Pk3TreeNode)root.getChildAt(i));
	}

	// table filling
	/**
	 * fillTables.
	 * Does table filling proccess.
	 *
	 */
	private void fillTables()
	{
		// WAIT CURSOR : SET
		Util.getFrame(this).setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// The finally block restores the cursor even if filling throws.
		try
		{
			// fillSetUp returns false when no map is selected; the lists are then null and the
			// tables show no rows.
			if (fillSetUp())
			{
				// fill tables
				fillFromSelMaps();
				// clean useless old elements (if any)
				fillCleanUp();
				// enable search
				bSearch.setEnabled(true);
			}
			else // no maps selected
				bSearch.setEnabled(false);
			// update the tables
			tPlayers.updateUI();
			tWeapons.updateUI();
			tExps.updateUI();
		}
		finally
		{
			Util.getFrame(this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * fillSetUp.
	 * Backup old elements (if any) and initialize vectors.
	 */
	private boolean fillSetUp()
	{
		// verify that there are selected maps (if there are none exit)
		if (vSelMaps==null || vSelMaps.size()==0)
		{
			// With no map selected, every list becomes null; TableModel then reports zero rows and
			// getAllNamesForType returns null.
			vPlayerNames	= null;
			vPlayerColors	= null;
			vPlayerSelected	= null;
			iPlayerSelected	= -1;
			tPlayers.updateUI();
			vWeaponNames	= null;
			vWeaponColors	= null;
			vWeaponSelected	= null;
			iWeaponSelected	= -1;
			tWeapons.updateUI();
			vExpNames		= null;
			vExpColors		= null;
			vExpSelected	= null;
			iExpSelected	= -1;
			tExps.updateUI();
			return false;
		}

		// backup old entries (if any)
		// players
		vOldPlayerNames = vPlayerNames;
		vOldPlayerColors = vPlayerColors;
		vOldPlayerSelected = vPlayerSelected;
		vPlayerNames = new Vector();
		vPlayerColors = new Vector();
		vPlayerSelected = new Vector();

		// weapons
		vOldWeaponNames = vWeaponNames;
		vOldWeaponColors = vWeaponColors;
		vOldWeaponSelected = vWeaponSelected;
		vWeaponNames = new Vector();
		vWeaponColors = new Vector();
		vWeaponSelected = new Vector();

		// exps
		vOldExpNames = vExpNames;
		vOldExpColors = vExpColors;
		vOldExpSelected = vExpSelected;
		vExpNames = new Vector();
		vExpColors = new Vector();
		vExpSelected = new Vector();

		return true;
	}

	/**
	 * fillCleanUp.
	 * Clear unused elements from the old lists
	 */
	private void fillCleanUp()
	{
		// select previously selected values (if they remain valids)
		// players
		transferOldValues(tPlayers,vPlayerNames,vPlayerColors,vPlayerSelected,
						  vOldPlayerNames,vOldPlayerColors,vOldPlayerSelected);
		// weapons
		transferOldValues(tWeapons,vWeaponNames,vWeaponColors,vWeaponSelected,
						  vOldWeaponNames,vOldWeaponColors,vOldWeaponSelected);
		// exps
		transferOldValues(tExps,vExpNames,vExpColors,vExpSelected,
						  vOldExpNames,vOldExpColors,vOldExpSelected);

		// now select already selected elements (if found)
		if (iPlayerSelected>=0)
		{
			// iPlayerSelected still indexes the old names here, so this lookup must run before the
			// old vectors are set to null below; the result is the row of the same name in the new
			// sorted list.
			String s = (String)vOldPlayerNames.get(iPlayerSelected);
			iPlayerSelected = Util.searchName(vPlayerNames,s,false);
			mSinglePlayer.setSelectionInterval(iPlayerSelected,iPlayerSelected);
		}
		if (iWeaponSelected>=0)
		{
			String s = (String)vOldWeaponNames.get(iWeaponSelected);
			iWeaponSelected = Util.searchName(vWeaponNames,s,false);
			mSingleWeapon.setSelectionInterval(iWeaponSelected,iWeaponSelected);
		}
		if (iExpSelected>=0)
		{
			String s = (String)vOldExpNames.get(iExpSelected);
			iExpSelected = Util.searchName(vExpNames,s,false);
			mSingleExp.setSelectionInterval(iExpSelected,iExpSelected);
		}

		// clean up uneeded objects
		// players
		vOldPlayerNames		= null;
		vOldPlayerColors	= null;
		vOldPlayerSelected	= null;
		// weapons
		vOldWeaponNames		= null;
		vOldWeaponColors	= null;
		vOldWeaponSelected	= null;
		// exps
		vOldExpNames		= null;
		vOldExpColors		= null;
		vOldExpSelected		= null;
	}

	/**
	 * fillFromSeMaps.
	 * Fills vectors with the selected maps.
	 */
	private void fillFromSelMaps()
	{
		// and vectors ready to be populated
		for (int i=0; i<vSelMaps.size(); i++)
		{
			// Names are collected in first-seen order and kept unique with contains;
			// transferOldValues sorts them afterwards.
			Map m = vSelMaps.getMap(i);
			// collect events
			// frags
			Iterator it = m.getEvents().entrySet().iterator();
			while (it.hasNext())
			{
				Event ev = (Event)((java.util.Map.Entry)it.next()).getValue();
				if (ev instanceof FragEvent)
				{
					FragEvent fe = (FragEvent)ev;
					// collect players
					// players
					if (fe.getPlayer()!=null)	// non environment frags
					if (!vPlayerNames.contains(fe.getPlayer()))
						vPlayerNames.add(fe.getPlayer());
					if (fe.getVictim()!=null)	// non suicides
					if (!vPlayerNames.contains(fe.getVictim()))
						vPlayerNames.add(fe.getVictim());
					// weapons
					String wep = WeaponStats.getWeaponName(fe.getWeaponType());
					// Both frag events and the weapon board add weapon names, so a weapon is
					// listed if it appears in either.
					if (wep != null)
					if (!vWeaponNames.contains(wep))
						vWeaponNames.add(wep);
				}
			}
			// process boards
			// weapons & experiences
			fillFromBoard(m.getWeaponBoard(), vWeaponNames);
			fillFromBoard(m.getExpBoard(),    vExpNames);
		}
	}

	/**
	 * fillFromBoard.
	 * Collets names form a BoardEvent.
	 *
	 * @param be BoardEvent board to process
	 * @param list Vector list containing the unique names collected thus far
	 */
	private void fillFromBoard(BoardEvent be, Vector list)
	{
		// get entries
		Vector entries = be.getEntries();
		// process
		for (int i=0; i<entries.size(); i++)
		{
			// Only WeaponStats, ExpStats and ScoreStats entries yield a name; other entries and
			// null names are skipped.
			BoardEntryEvent bee = (BoardEntryEvent)entries.get(i);
			// retrieve name
			String name = null;
			if (bee instanceof WeaponStats)
				name = ((WeaponStats)bee).getWeaponName();
			else if (bee instanceof ExpStats)
				name = ((ExpStats)bee).getSkillName();
			else if (bee instanceof ScoreStats)
				name = bee.getPlayer();
			// search
			if (name==null) continue;
			if (list.contains(name)) continue;
			// add, item not found
			list.add(name);
		}
	}

	/**
	 * transferOldValues.
	 * Transfeers the old selected and colors values from one list to the
	 * new list.
	 */
	private void transferOldValues(JTable table, Vector newNames, Vector newColors, Vector newSelect,
								   Vector oldNames, Vector oldColors, Vector oldSelect)
	{
		// first sort the new names (so they are already sorted on the tables)
		Collections.sort(newNames);

		// transfer old values & reset selection
		table.getSelectionModel().clearSelection();
		for (int i=0; i<newNames.size(); i++)
		{
			// An index of -1 means the name is new, or there was no previous fill because oldNames
			// is null.
			int index = -1;
			if (oldNames!=null)
				index = Util.searchName(oldNames,(String)newNames.get(i),false);
			// if the name was already known
			if (index>=0)
			{
				// transfear color and data
				//  (al lists should contain the same number of elemnts
				//   - the old & new vectors).
				newColors.add(oldColors.get(index));
				newSelect.add(oldSelect.get(index));
			}
			else
			{
				// set random color
				newColors.add(new Color((int)(Math.random()*255),
										(int)(Math.random()*255),
										(int)(Math.random()*255)));
				// The random color just above uses channels from 0 to 254, since Math.random() is
				// below 1 and the cast truncates; a new name always starts unselected.
				newSelect.add(new Boolean(false));
			}
		}

		// update table to show
		table.updateUI();

		// select/deselect
		for (int i=0; i<newSelect.size(); i++)
			if (((Boolean)newSelect.get(i)).booleanValue())
				table.getSelectionModel().addSelectionInterval(i,i);
	}

	/**
	 * refreshGraphics.
	 * Redraws the graphic on the selected tab.
	 */
	public void refreshGraphics()
	{
		// tabs
		try
		{
			// only the tabs now visible need refreshing
			// protects against ClassCastExceptions
			// and NullPointerException
			((ManagerListener)tpGraphics.getSelectedComponent()).onRefresh();
		}
		catch (ClassCastException e) {}
		catch (NullPointerException n) {}
	}

	// tables
	/**
	 * creatTable.
	 * Creates all tables needed and places them in their panels.
	 */
	private void createTable()
	{
		// create tables
		tPlayers = new JTable(new TableModel(this, TYPE_PLAYER));
		tWeapons = new JTable(new TableModel(this, TYPE_WEAPON));
		tExps = new JTable(new TableModel(this, TYPE_EXP));

		// create models
		mMultiPlayer = tPlayers.getSelectionModel();
		mMultiWeapon = tWeapons.getSelectionModel();
		mMultiExp = tExps.getSelectionModel();
		// The single models are separate instances so setSelectionStyle can swap them in and back
		// without losing the multi selection. Each call here replaces all six models, so a
		// single-selection style set earlier is dropped.
		mSinglePlayer = new DefaultListSelectionModel();
		mSingleWeapon = new DefaultListSelectionModel();
		mSingleExp = new DefaultListSelectionModel();

		// set to multiple selectable rows
		tPlayers.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tWeapons.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tExps.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mSinglePlayer.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		mSingleWeapon.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		mSingleExp.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

		// listeners
		tPlayers.addMouseListener(this);
		tWeapons.addMouseListener(this);
		tExps.addMouseListener(this);

		// columns
		TableColumn col;
		// players-----
		col = tPlayers.getColumnModel().getColumn(0);
		// select check box
		col.setCellEditor(cMultiPlayerSel);
		col.setCellRenderer(cMultiPlayerSel);
		col = tPlayers.getColumnModel().getColumn(1);
		// color button
		col.setCellEditor(cPlayerCol);
		col.setCellRenderer(cPlayerCol);
		// Column 1 holds the color swatch and is kept narrow.
		col.setPreferredWidth(10);
		// weapons-----
		col = tWeapons.getColumnModel().getColumn(0);
		// select check box
		col.setCellEditor(cMultiWeaponSel);
		col.setCellRenderer(cMultiWeaponSel);
		col = tWeapons.getColumnModel().getColumn(1);
		// color button
		col.setCellEditor(cWeaponCol);
		col.setCellRenderer(cWeaponCol);
		col.setPreferredWidth(10);
		// exps-----
		col = tExps.getColumnModel().getColumn(0);
		// select check box
		col.setCellEditor(cMultiExpSel);
		col.setCellRenderer(cMultiExpSel);
		col = tExps.getColumnModel().getColumn(1);
		// color button
		col.setCellEditor(cExpCol);
		col.setCellRenderer(cExpCol);
		col.setPreferredWidth(10);

		// assemble panels
		if (spPlayers != null)
			pPlayers.remove(spPlayers);
		// The old scroll pane is removed first so the panel holds only the rebuilt table.
		spPlayers = new JScrollPane(tPlayers);
		pPlayers.add(spPlayers);

		if (spWeapons != null)
			pWeapons.remove(spWeapons);
		spWeapons = new JScrollPane(tWeapons);
		pWeapons.add(spWeapons);

		if (spExps != null)
			pExps.remove(spExps);
		spExps = new JScrollPane(tExps);
		pExps.add(spExps);
	}

	// sessions
	/**
	 * createTree.
	 */
	private void createTree()
	{
		vSelMaps = new Session();
		if (vSessions==null) return;

		// create tree
		Pk3TreeNode root = TreeCollection.createSessionTree(vSessions);

		tSession = new JTree(root);
		tSession.setEditable(true);
		tSession.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tSession.setCellEditor(cSession);
		tSession.setCellRenderer(cSession);
		tSession.setRootVisible(true);
		tSession.setScrollsOnExpand(true);
		tSession.addMouseListener(this);

		// adjust panel
		if (spSession != null)
			pSession.remove(spSession);
		spSession = new JScrollPane(tSession);
		pSession.add(spSession);
		pSession.updateUI();
	}

	private void createAltTree()
	{
		// Called on the first refresh and from the refresh menu item; every session node is new,
		// so each session must be loaded again.
		vSessions = new Vector();
		vSelMaps = new Session();
		// create tree
		File[] folder = new File("stats").listFiles();
		// listFiles returns null when the stats folder is missing or unreadable; no new tree is
		// built then.
		if (folder==null)
		{
			JOptionPane.showMessageDialog(this,(String)lang.get("errLoadingSession"),
										  (String)lang.get("tlLoadingSession"),
										  JOptionPane.ERROR_MESSAGE);
			return;
		}

 		Pk3TreeNode root = new Pk3TreeNode((String)lang.get("tSession_root"));
		for (int i=0; i<folder.length; i++)
		{
 			Pk3TreeNode session = new Pk3TreeNode(new Session(folder[i].getName()));
 			// The "..." child makes the session expandable and marks it as not loaded yet;
 			// loadNode checks for this exact text.
 			session.add(new Pk3TreeNode("..."));
 			root.add(session);
 			// vSessions holds the tree nodes, one per entry in the stats folder.
 			vSessions.add(session);
		}
 		// sort to avoid surprises through the process
 		root.sort();

		// clear counter
		iLoadedSessions = 0;
		// The load counter restarts because every node is a fresh placeholder.
		lSessionSize = 0;
 		// create tree
 		tSession = new JTree(root) {
			public String getToolTipText(MouseEvent e) {
				TreePath p = getPathForLocation(e.getX(), e.getY());
				if (p==null)
					return "";

				Object o = ((Pk3TreeNode)p.getLastPathComponent()).getUserObject();
				// check different node types
				Date d = null;
				if (o instanceof Session)
				{
					Session s = (Session)o;
					// A negative start time on a session means none is known, so the loaded-count
					// text is shown instead.
					if (s.getStartTime() >= 0)
						d = new Date(s.getStartTime());
				}
				else if (o instanceof Map)
					d = new Date(((Map)o).getStartTime()); // don't care about -1
				// determine time to show
				//   here we add a nice tooltip
				if (d != null)
				{
					// a well formatted date
					return DateFormat.getDateTimeInstance().format(d);
				}
				else
				{
					// if there wasn't any...
					//  show loaded sessions
					return iLoadedSessions+" / "+vSessions.size()+
							" "+(String)lang.get("ttSessionLoaded");
				}
		    }
 		};
 		// JTree shows tooltips only once registered with the ToolTipManager.
 		ToolTipManager.sharedInstance().registerComponent(tSession);
		tSession.setEditable(true);
		tSession.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tSession.setCellEditor(cSession);
		tSession.setCellRenderer(cSession);
		tSession.setRootVisible(true);
		tSession.setScrollsOnExpand(true);
		tSession.addMouseListener(this);
		// Expanding a session runs loadNode through treeWillExpand.
		tSession.addTreeWillExpandListener(this);

		// adjust panel
		if (spSession != null)
			pSession.remove(spSession);
		spSession = new JScrollPane(tSession);
		pSession.add(spSession);
	}

	/**
	 * loadSession.
	 * Loads all sessions of the tree.
	 *
	 */
	private boolean loadSession()
	{
		// let's clean as much as we can
		System.gc();
		// disable and delist tree events
		tSession.removeTreeWillExpandListener(this);
		// create progress dialog
		dlgProgress = new ProgressDialog(parent,(String)lang.get("tlLoadingSession"));
		// create worker
		SwingWorker worker = new SwingWorker()
		{
			public Object construct()
			{
				try
				{
					Pk3TreeNode root = (Pk3TreeNode)tSession.getModel().getRoot();
					String prefix = (String)StringTable.getGroup("stats").get("stLoadingSession");
					// initialize progress bar and dialog
					dlgProgress.initPBar(0,root.getChildCount()-1);
					// process all session nodes
					for (int i=0; i<root.getChildCount(); i++)
					{
						// check for a cancel
						if (dlgProgress.isCancelled()) return new Boolean(false);
						Pk3TreeNode node = (Pk3TreeNode)root.getChildAt(i);
						dlgProgress.setStatus(prefix+((Session)node.getUserObject()).getFilename());
						// load the node; one that fails is removed, and the next takes its index
						loadNode(node);
						if (node.getParent() == null) i--;
						// update progress bar
						dlgProgress.setPBarValue(i+1);
					}

					// done...
					dlgProgress.dispose();
					// The worker result is true when all sessions are processed, false when
					// cancelled and null after an exception; loadSession turns null into an error
					// message.
					return new Boolean(true);
				}
				catch (OutOfMemoryError e)
				{
					System.out.println();
					e.printStackTrace();
					// Running out of memory ends the whole program with status -1.
					System.exit(-1);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				dlgProgress.dispose();
				return null;
			}
		};
		worker.start();
		dlgProgress.display();
		// restore tree events
		tSession.addTreeWillExpandListener(this);

		// return loading success
		if (worker.get() == null || vSessions==null)
		{
			JOptionPane.showMessageDialog(this,(String)lang.get("errLoadingSession"),
										  (String)lang.get("tlLoadingSession"),
										  JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return ((Boolean)worker.get()).booleanValue();
	}

	final void loadNode(Pk3TreeNode node)
	{
		//check if the node has children
		if (node.getChildCount() == 0) return;

		// Nodes without children have already returned; a node whose first child is not the "..."
		// placeholder is taken as loaded, so a second call does nothing.
		String name = ((Pk3TreeNode)node.getChildAt(0)).getUserObject()+"";
		if (!"...".equals(name)) return;

		// WAIT CURSOR : SET
		Util.getFrame(this).setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try
		{
			// load session
			Session s = (Session)node.getUserObject();
			System.out.print("Loading "+s.getFilename()+" ... ");
			if (s.loadFromFile())
			{
				System.out.println("Done!");
				// Counts successful loads for the tree tooltip.
				iLoadedSessions++;
				// swap the loaded elements
				// remove fake node
				node.removeAllChildren();
				// add real map nodes
				Vector maps = s.getMaps();
				for (int i=0; i<maps.size(); i++)
				{
					// don't include fake maps (those withou names)
					Map m = (Map)maps.get(i);
					// Maps with an empty name are not added to the tree.
					if (m.getMapName().equals("")) continue;
					Pk3TreeNode mapNode = new Pk3TreeNode((Map)maps.get(i));
					node.add(mapNode);
				}
				// select map nodes if session selected
				TreeSelectionModel model = tSession.getSelectionModel();
				// If the session was selected before loading, its new map nodes join the selection
				// so refreshSelectedMaps picks them up.
				if (model.isPathSelected(new TreePath(node.getPath())))
					for (int i=0; i<node.getChildCount(); i++)
						model.addSelectionPath(new TreePath(((Pk3TreeNode)node.getChildAt(i)).getPath()));
			}
			else // session loading failed, remove it
			{
				// A session that fails to load is dropped from the tree.
				System.err.println("Failed!");
				// remove from the (DefaultTree)model
				((Pk3TreeNode)node.getParent()).remove(node);
				// remove from session vector, which holds the tree nodes
				vSessions.remove(node);
			}
		}
		finally
		{
			// WAIT CURSOR : END
			Util.getFrame(this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}


	//
	// INTERFACE FOR OTHER CLASSES
	//

	/**
	 * Forces a selection or deselection on the current selected the table.<br/>
	 * Used by the submenus.
	 */
	public void forceSelection(int sel)
	{
		forceSelectionForType(sel,getSelectionType());
	}

	/**
	 * Forces a selection or deselection on the table of the given type.<br/>
	 * Used by the submenus.
	 */
	public void forceSelectionForType(int sel, int type)
	{
		JTable t;
		Vector s;
		switch (type)
		{
			case TYPE_PLAYER:
				t = tPlayers;
				s = vPlayerSelected;
				break;
			case TYPE_WEAPON:
				t = tWeapons;
				s = vWeaponSelected;
				break;
			case TYPE_EXP:
				t = tExps;
				s = vExpSelected;
				break;
			default: return;
		}

		// The table selection model and the Boolean vector change together so the checkboxes and
		// getSelectedNamesForType agree.
		ListSelectionModel model = t.getSelectionModel();
		// select all
		if (sel==SELECT_ALL)
		{
			model.setSelectionInterval(0,s.size()-1);
			for (int i=0; i<s.size(); i++)
				s.setElementAt(new Boolean(true),i);
		}
		// reset all
		else if (sel==SELECT_NONE)
		{
			model.clearSelection();
			for (int i=0; i<s.size(); i++)
				s.setElementAt(new Boolean(false),i);
		}
		// reverse selection
		else if (sel==SELECT_INVERSE)
		{
			// The model is cleared, then only rows that become selected are added back.
			model.clearSelection();
			for (int i=0; i<s.size(); i++)
			if (((Boolean)s.get(i)).booleanValue())
				s.setElementAt(new Boolean(false),i);
			else
			{
				s.setElementAt(new Boolean(true),i);
				model.addSelectionInterval(i,i);
			}
		}

		refreshGraphics();
	}

	/**
	 * setSelectionStyle
	 *
	 * @param style int
	 * @param enablePlayer boolean
	 * @param enableWeapon boolean
	 * @param enableExp boolean
	 */
	public void setSelectionStyle(int style, boolean enablePlayer, boolean enableWeapon, boolean enableExp)
	{
		// disable/enable tabs
		tpTypes.setEnabledAt(TYPE_PLAYER,enablePlayer);
		tpTypes.setEnabledAt(TYPE_WEAPON,enableWeapon);
		tpTypes.setEnabledAt(TYPE_EXP,enableExp);
		// ensure and enabled tab is selected
		if (!tpTypes.isEnabledAt(tpTypes.getSelectedIndex()))
		{
			// Falls back to the first enabled tab; tab 0 stays selected if none is enabled.
			tpTypes.setSelectedIndex(0);
			for (int i=0; i<tpTypes.getTabCount(); i++)
				if (tpTypes.isEnabledAt(i))
				{
					tpTypes.setSelectedIndex(i);
					break;
				}
		}

		// check validity
		if (style==SINGLE_SELECTION)
		{
			// check if control is single select
			if (tPlayers.getSelectionModel() == mSinglePlayer) return;

			// players
			tPlayers.setSelectionModel(mSinglePlayer);
			// Column 0 switches to radio-button cells for single selection; showMenu and
			// getSelectedNamesForType test only the players table, so all three must switch
			// together.
			TableColumn col = tPlayers.getColumnModel().getColumn(0);
			col.setCellEditor(cSinglePlayerSel);
			col.setCellRenderer(cSinglePlayerSel);
			// weapons
			tWeapons.setSelectionModel(mSingleWeapon);
			col = tWeapons.getColumnModel().getColumn(0);
			col.setCellEditor(cSingleWeaponSel);
			col.setCellRenderer(cSingleWeaponSel);
			// exps
			tExps.setSelectionModel(mSingleExp);
			col = tExps.getColumnModel().getColumn(0);
			col.setCellEditor(cSingleExpSel);
			col.setCellRenderer(cSingleExpSel);
		}
		else if (style==MULTI_SELECTION)
		{
			// check if control is multi select
			if (tPlayers.getSelectionModel() == mMultiPlayer) return;

			// players
			tPlayers.setSelectionModel(mMultiPlayer);
			// These are the tables' own models again, still holding the earlier multi selection.
			TableColumn col = tPlayers.getColumnModel().getColumn(0);
			col.setCellEditor(cMultiPlayerSel);
			col.setCellRenderer(cMultiPlayerSel);
			// weapons
			tWeapons.setSelectionModel(mMultiWeapon);
			col = tWeapons.getColumnModel().getColumn(0);
			col.setCellEditor(cMultiWeaponSel);
			col.setCellRenderer(cMultiWeaponSel);
			// exps
			tExps.setSelectionModel(mMultiExp);
			col = tExps.getColumnModel().getColumn(0);
			col.setCellEditor(cMultiExpSel);
			col.setCellRenderer(cMultiExpSel);
		}

		// update tables
		tPlayers.updateUI();
		tWeapons.updateUI();
		tExps.updateUI();
	}

	/**
	 * Returns null if no session/map has been loaded/selected. Otherwise
	 * the selected maps.
	 */
	public Session getSelectedData()
	{
		if (vSelMaps == null)    return null;
		if (vSelMaps.size() == 0) return null;
		return vSelMaps;
	}

	/**
	 * Returns the type of data currently selected.<br/>
	 * Useful for other classes to know which type of table (names) they
	 * should request.
	 */
	public int getSelectionType()
	{
		return tpTypes.getSelectedIndex();
	}

	/**
	 * Returns a vector containing the names of the elements selected.
	 * Only values of a same type can be selected.
	 */
	public Vector getSelectedNamesForType(int type)
	{
		if (vSelMaps==null || vSelMaps.size()==0)
		{
			// vSelColors is reset on every call; getPlayerColors reads whatever the latest call
			// left there.
			vSelColors = null;
			return null;
		}
		// single selection mode: only the selected row
		if (tPlayers.getSelectionModel() == mSinglePlayer)
		{
			// In single mode the vector holds exactly one entry, which is null when no row is
			// chosen; vSelColors is then set by getSingleSelectedNameForType.
			Vector sel = new Vector();
			sel.add(getSingleSelectedNameForType(type));
			return sel;
		}

		Vector names = new Vector();
		vSelColors = new Vector();

		// get list
		Vector datNames, datColors, datSelected;
		switch (type)
		{
			case TYPE_PLAYER:
			{
				datNames = vPlayerNames;
				datColors = vPlayerColors;
				datSelected = vPlayerSelected;
			} break;
			case TYPE_WEAPON:
			{
				datNames = vWeaponNames;
				datColors = vWeaponColors;
				datSelected = vWeaponSelected;
			} break;
			case TYPE_EXP:
			{
				datNames = vExpNames;
				datColors = vExpColors;
				datSelected = vExpSelected;
			} break;
			default:
				return null;
		}
		
		// in case of
		if (datNames==null)
			return null;
		
		// Names and colors are appended in row order, so index k of the result matches index k of
		// vSelColors.
		for (int i=0; i<datNames.size(); i++)
		{
			if (((Boolean)datSelected.get(i)).booleanValue())
			{
				names.add(datNames.get(i));
				vSelColors.add(datColors.get(i));
			}
		}

		return names;
	}

	/**
	 * Returns a string containig the name of a row selected on a
	 * single-selection table.
	 */
	public String getSingleSelectedNameForType(int type)
	{
		if (vSelMaps==null || vSelMaps.size()==0)
		{
			vSelColors = null;
			return null;
		}

		vSelColors = new Vector();

		// select proper data
		JTable table = null;
		int row = 0;
		switch (type)
		{
			case TYPE_PLAYER:
			{
				table = tPlayers;
				row = iPlayerSelected;
			} break;
			case TYPE_WEAPON:
			{
				table = tWeapons;
				row = iWeaponSelected;
			} break;
			case TYPE_EXP:
			{
				table = tExps;
				row = iExpSelected;
			} break;
			default:
				row = -1;
		}
		if (row<0) return null;

		// Read through the table model: column 0 is the name and column 1 the color.
		vSelColors.add(table.getValueAt(row,1));
		return (String)table.getValueAt(row,0);
	}

	/**
	 * getSelectedNames.
	 */
	public Vector getSelectedNames()
	{
		return getSelectedNamesForType(getSelectionType());
	}

	/**
	 * Returns a string containig the name of a row selected on a
	 * single-selection table.
	 */
	public String getSingleSelectedName()
	{
		return getSingleSelectedNameForType(getSelectionType());
	}

	/**
	 * Returns the Color used to display the specifed player in the
	 * last call to the method (getSelectedName()|getSingleSelectedName()).<br/>
	 * IMPORTANT: The indexes must be in accordance with the data returned by
	 *            getSelectedNames(). And cannot be calle on a subsequent call
	 *            getSelectedName[s](); once the first index is retrived with it.
	 */
	public Color getPlayerColors(int playerIndex)
	{
		// Throws if the index is past what the last selection call stored, or if that call left
		// vSelColors null.
		return (Color)vSelColors.get(playerIndex);
	}

	/**
	 * Returns a copy of all the names on the current
	 * table. (The "current table" is the table selected on the tab displayed
	 * on the left panel).
	 */
	public Vector getAllNames()
	{
		return getAllNamesForType(getSelectionType());
	}

	/**
	 * Returns a copy of all the names on the specified
	 * table.
	 */
	public Vector getAllNamesForType(int type)
	{
		Vector names=null;
		switch (type)
		{
			case TYPE_PLAYER:
				names = vPlayerNames;
				break;
			case TYPE_WEAPON:
				names = vWeaponNames;
				break;
			case TYPE_EXP:
				names = vExpNames;
				break;
			default:
				break;
		}

		// An empty list is reported as null, like a missing one; the clone is shallow and shares
		// the name strings.
		if (names==null) return null;
		if (names.size()==0) return null;
		return (Vector)names.clone();
	}

	/**
	 * Returns a copy of all the colors on the current
	 * table. (The "current table" is the table slected on the tab displayed
	 * on the left panel).
	 */
	public Vector getAllColors()
	{
		return getAllColorsForType(getSelectionType());
	}

	/**
	 * Returns a copy of all the colors on the specified
	 * type.
	 */
	public Vector getAllColorsForType(int type)
	{
		Vector colors=null;
		switch (type)
		{
			case TYPE_PLAYER:
				colors = vPlayerColors;
				break;
			case TYPE_WEAPON:
				colors = vWeaponColors;
				break;
			case TYPE_EXP:
				colors = vExpColors;
				break;
			default:
				break;
		}

		if (colors==null) return null;
		if (colors.size()==0) return null;
		return (Vector)colors.clone();
	}

	//
	// INTERNAL CLASSES
	//
	// table model
	private static class TableModel extends AbstractTableModel
	{
		private int iType;
		final UIStats stats;
		public TableModel(UIStats stats,int type)
		{
			this.stats = stats;
			iType = type;
		}

		// report the number of rows in the table
		public int getRowCount()
		{
			// The lists are null before the first fill or when no map is selected; the exception
			// is swallowed and the table shows no rows.
			try
			{
				switch (iType)
				{
					case TYPE_PLAYER:
						return stats.vPlayerNames.size();
					case TYPE_WEAPON:
						return stats.vWeaponNames.size();
					case TYPE_EXP:
						return stats.vExpNames.size();
				}
			}
			catch (Exception e)
			{}
			return 0;
		}

		// report the number of columns in the table
		public int getColumnCount()
		{
			// Column 0 shows the name with the select cell, column 1 the color swatch.
			return 2; // name & color
		}

		// report the data value for the cell at the specified position
		public Object getValueAt(int row, int col)
		{
			try
			{
				switch (iType)
				{
					case TYPE_PLAYER:
						if (col==0)
							return stats.vPlayerNames.get(row);
						else if (col==1)
							return stats.vPlayerColors.get(row);
					case TYPE_WEAPON:
						if (col==0)
							return stats.vWeaponNames.get(row);
						else if (col==1)
							return stats.vWeaponColors.get(row);
					case TYPE_EXP:
						if (col==0)
							return stats.vExpNames.get(row);
						else if (col==1)
							return stats.vExpColors.get(row);
				}
			}
			catch (Exception e) {}
			return null;
		}

		// set the column names
		public String getColumnName(int col)
		{
			Hashtable lang = StringTable.getGroup("stats");
			switch (col)
			{
				case 0:
					switch (iType)
					{
						case TYPE_PLAYER:
							return (String)lang.get("tpType_tab1");
						case TYPE_WEAPON:
							return (String)lang.get("tpType_tab2");
						case TYPE_EXP:
							return (String)lang.get("tpType_tab3");
					}
				case 1:
					return (String)lang.get("tpType_col2");
				default: return "";
			}
		}

		public boolean isCellEditable(int row, int col)
		{
			return true;
		}
	}

	// session tree cell select
	private static class SessionSelectCell extends TreeCheckBoxCell
	{
		final UIStats stats;
		public SessionSelectCell(UIStats stats, UIStats listener)
		{
			// parent
			super();
			this.stats = stats;

			// selection listener
			editor.addMouseListener(listener);
		}

		public void actionPerformed(ActionEvent e)
		{
			// The tree selection model, not the checkbox, records what is selected; at the end
			// refreshSelectedMaps reads it, then the tables and graphs are rebuilt in that order,
			// each step depending on the one before.
			boolean isSelected = editor.isSelected();
			TreeSelectionModel model = tree.getSelectionModel();
			TreePath path = stats.tSession.getPathForRow(editingRow);
			if (isSelected)
				model.addSelectionPath(path);
			else
				model.removeSelectionPath(path);
			// close cell editing
			stopCellEditing();

			// Selection semantics:
			//  1.- session nodes select/deselect all childs (maps)
			//  2.- map nodes select/deselet it and their parent session,
			//      this for the sessions list to be updated
			//  3.- selecting the root will load all sessions
			Pk3TreeNode node = (Pk3TreeNode)path.getLastPathComponent();
			// case 3
			if (node==tree.getModel().getRoot() && isSelected)
			{
				if (stats.loadSession())
					// only on the succes selection case
					setChildSelect(node,isSelected);
			}
			else // select/deselect all maps (case 1)
			{
				// apply (reverse) semantic to child elemnts
				setChildSelect(node,isSelected);
				// apply semantics to check/uncheck parent session (case 2)
				setParentSelect(node);
			}

			// with all this selection/deselection stuff done
			// update session node for this selection
			stats.refreshSelectedMaps();
			// and tables with the new data
			stats.fillTables();
			// update statistics
			stats.refreshGraphics();
		}
	}

	// table cell select, multi-selection
	private static class TableMultiSelectCell extends TableButtonCell
	{
		private int iType;
		final UIStats stats;
		public TableMultiSelectCell(UIStats stats, int type)
		{
			super(new JCheckBox(),new JCheckBox());
			this.stats = stats;
			iType = type;
		}

		public void actionPerformed(ActionEvent e)
		{
			// The Boolean vector is updated as well as the table selection, since
			// getSelectedNamesForType reads the vector.
			boolean isSelected = editor.isSelected();
			// update the Vector list if something has been selected
			switch (iType)
			{
				case TYPE_PLAYER:
					stats.vPlayerSelected.setElementAt(new Boolean(isSelected),editingRow);
					break;
				case TYPE_WEAPON:
					stats.vWeaponSelected.setElementAt(new Boolean(isSelected),editingRow);
					break;
				case TYPE_EXP:
					stats.vExpSelected.setElementAt(new Boolean(isSelected),editingRow);
					break;
			}
			// close cell editing
			stopCellEditing();

			if (isSelected)
				table.getSelectionModel().addSelectionInterval(editingRow,editingRow);
			else
				table.getSelectionModel().removeSelectionInterval(editingRow,editingRow);

			// update statistics
			stats.refreshGraphics();
		}
	}

	private static class TableSingleSelectCell extends TableButtonCell
	{
		private int iType;
		final UIStats stats;
		public TableSingleSelectCell(UIStats stats,int type)
		{
			super(new JRadioButton(),new JRadioButton());
			this.stats = stats;
			iType = type;
		}

		public void actionPerformed(ActionEvent e)
		{
			// oldRow is -1 on the first choice for a type.
			int oldRow = -1;
			switch (iType)
			{
				case TYPE_PLAYER:
					oldRow = stats.iPlayerSelected;
					stats.iPlayerSelected = editingRow;
					break;
				case TYPE_WEAPON:
					oldRow = stats.iWeaponSelected;
					stats.iWeaponSelected = editingRow;
					break;
				case TYPE_EXP:
					oldRow = stats.iExpSelected;
					stats.iExpSelected = editingRow;
					break;
			}
			// close cell editing
			stopCellEditing();

			table.getSelectionModel().removeSelectionInterval(oldRow,oldRow);
			table.getSelectionModel().addSelectionInterval(editingRow,editingRow);

			// update statistics
			stats.refreshGraphics();
		}
	}

	// table cell color
	private static class TableColorCell
		extends AbstractCellEditor
		implements TableCellEditor, TableCellRenderer, ActionListener
	{
		private int iRow;
		private JTable tTable;
		private JButton bEditor;
		private JLabel bRenderer;
		private int iType;
		final UIStats stats;
		public TableColorCell(UIStats stats,int type)
		{
			this.stats = stats;
			// create buttons with no bodrer and no label
			bEditor = new JButton();
			bRenderer = new JLabel();
			iType = type;

			// listeners/attributes
			bEditor.addActionListener(this);
			bEditor.setBorderPainted(false);
			bEditor.setVisible(false);
			bRenderer.setOpaque(true);
		}

		// editting methods
		public Component getTableCellEditorComponent(JTable table,
							      Object value,
							      boolean isSelected,
							      int row,
							      int column)
				{
					// set color to button
					iRow = row;
					// iRow remembers the edited row, because actionPerformed later writes the
					// chosen color back at that index.
					bEditor.setBackground((Color)value);
					return bEditor;
				}

		// rendering methods
		public Component getTableCellRendererComponent(JTable table,
							      Object value,
							      boolean isSelected,
							      boolean hasFocus,
							      int row,
							      int column)
		{
			// set color
			bRenderer.setBackground((Color)value);
			return bRenderer;
		}

		// event methods
		public Object getCellEditorValue()
		{
			return bEditor.getBackground();
		}

		// override to avoid cell editing request selecion calls
		public boolean shouldSelectCell(EventObject e)
		{
			return false;
		}

		// override
		public void actionPerformed(ActionEvent e)
		{
			// show and select color
			Color c = JColorChooser.showDialog(tTable,
						    (String)stats.lang.get("qTlColorSelect"),
						    (Color)getCellEditorValue());
			// null means the chooser was cancelled; editing is cancelled and the stored color is
			// kept.
			if (c!=null)
			{
				// set color
				bEditor.setBackground(c);
				// set back in vector
				switch (iType)
				{
					case TYPE_PLAYER:
						stats.vPlayerColors.setElementAt(c,iRow);
						break;
					case TYPE_WEAPON:
						stats.vWeaponColors.setElementAt(c,iRow);
						break;
					case TYPE_EXP:
						stats.vExpColors.setElementAt(c,iRow);
						break;
				}

				// exit editing method
				stopCellEditing();
				// redraw graphics
				stats.refreshGraphics();
			}
			else
				cancelCellEditing();
		}
	}
}
