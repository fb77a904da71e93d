package etm.explorer;

import etm.ManagerListener;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.ConfigFile;
import etm.util.et.ETFile;
import etm.util.et.Pk3File;
import etm.util.et.checker.CampaignChecker;
import etm.util.et.script.CampaignBlock;
import etm.util.et.script.Command;
import etm.util.et.script.Config;
import etm.util.ui.Pk3TreeNode;
import etm.util.ui.SimpleFileFilter;
import etm.util.ui.TreeCheckBoxCell;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree of opened pk3 and cfg files. Each lists its campaigns or configs, then the maps they
 * reference, resolved to pk3 names through the checker's map table. Selected leaves can be saved
 * as a text list.
 */
public class UIMapList extends JPanel implements ManagerListener, ActionListener {

	private UIExplorer base;

	private JTree tList;

	private JButton bSave = new JButton();
	private JButton bOpen = new JButton();
	private JButton bClear = new JButton();

	private JButton bClose = new JButton();

	private Hashtable lang;

	private CampaignChecker checker;
	private Pk3TreeNode root = new Pk3TreeNode("root");

	// Dedicated class for empty node
	private class EmptyNode {
		public String name;
		public String toString() {
			return name;
		}
	}

	private EmptyNode emptyNode = new EmptyNode();
	private EmptyNode noMatchNode = new EmptyNode();

	public UIMapList(UIExplorer base, CampaignChecker checker) {
		super();
		this.base = base;
		this.checker = checker;

		BorderLayout bl = new BorderLayout();
		bl.setHgap(10);
		setLayout(bl);
		setBorder(new EmptyBorder(3, 3, 3, 3));

		// CENTER : (the JTree)

		tList = new JTree(root);
		tList.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		// Check box cells for rendering and editing
		TreeCheckBoxCell c = new TreeCheckBoxCell();
		tList.setCellRenderer(c);
		tList.setCellEditor(c);
		tList.setShowsRootHandles(true);
		tList.setRootVisible(false);
		// Needed for checkbox to be able to be shown
		tList.setEditable(true);
		tList.setScrollsOnExpand(true);
		add(new JScrollPane(tList), BorderLayout.CENTER);

		// EAST : (the buttons)

		JPanel east = new JPanel();
		east.setLayout(new BorderLayout());

		JPanel northEast = new JPanel();
		GridLayout gl = new GridLayout(4, 1);
		gl.setVgap(5);
		northEast.setLayout(gl);

		bOpen.setIcon(new ImageIcon(Util.loadImage("open.gif")));
		bOpen.addActionListener(this);
		northEast.add(bOpen);

		bClear.setIcon(new ImageIcon(Util.loadImage("trash.gif")));
		bClear.addActionListener(this);
		northEast.add(bClear);
		northEast.add(new JPanel());

		bSave.setIcon(new ImageIcon(Util.loadImage("save.gif")));
		bSave.addActionListener(this);
		northEast.add(bSave);

		east.add(northEast, BorderLayout.NORTH);

		JPanel southEast = new JPanel();
		southEast.setLayout(new BorderLayout());

		bClose.setIcon(new ImageIcon(Util.loadImage("delete.gif")));
		bClose.addActionListener(this);
		southEast.add(bClose);
		east.add(southEast, BorderLayout.SOUTH);

		add(east, BorderLayout.EAST);

		// END

		onLangChange();
	}

	public void onRefresh() {

	}

	public void onClosing() {

	}

	public void onLangChange() {
		lang = StringTable.getGroup("explorer");

		bSave.setText((String) lang.get("gen_bSave"));
		bOpen.setText((String) lang.get("gen_bOpen"));
		bClear.setText((String) lang.get("gen_bClear"));

		bClose.setText((String) lang.get("pk3_bClose"));

		emptyNode.name = (String) lang.get("gen_emptyNode");
		noMatchNode.name = (String) lang.get("gen_noMatchNode");

		// Repaints the tree so placeholder nodes show the new text.
		tList.updateUI();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == bClose) {
			JTabbedPane tabs = base.getTabs();
			// Assumes this panel is the currently selected tab.
			tabs.removeTabAt(tabs.getSelectedIndex());

			onClosing();
		} else if (e.getSource() == bSave) {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setFileFilter(new SimpleFileFilter(".txt", (String) lang.get("gen_txtFilter")));

			if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				if (saveToFile(chooser.getSelectedFile()) == false)
					System.err.println("Error writing the file");
			}
		} else if (e.getSource() == bOpen) {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

			String[] exts = { ".pk3", ".cfg" };
			SimpleFileFilter ff = new SimpleFileFilter(exts, (String) lang.get("gen_allFilter"));
			chooser.addChoosableFileFilter(ff);
			chooser.addChoosableFileFilter(new SimpleFileFilter(".pk3", (String) lang.get("gen_pk3Filter")));
			chooser.addChoosableFileFilter(new SimpleFileFilter(".cfg", (String) lang.get("gen_cfgFilter")));

			chooser.setFileFilter(ff);

			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File f = chooser.getSelectedFile();
				// The type is chosen by file name, since a typed name bypasses the chooser filter.
				if (f.getName().endsWith(".pk3"))
					addFile(new Pk3File(f.getAbsolutePath()));
				else if (f.getName().endsWith(".cfg"))
					addFile(new ConfigFile(f.getAbsolutePath()));
				else
                    System.err.println("BAD FILE : " + f);
			}
		} else if (e.getSource() == bClear) {
			int r = JOptionPane.showConfirmDialog(this, (String) lang.get("gen_msClear"), (String) lang.get("gen_tlClear"),
					JOptionPane.YES_NO_OPTION);
			if (r == JOptionPane.YES_OPTION) {
				root.removeAllChildren();
				tList.updateUI();
			}
		}
	}

	public void setCampaignChecker(CampaignChecker checker) {
		this.checker = checker;
	}

	public void addFile(ETFile file) {
		// The wait cursor is restored in finally even if loading throws.
		Util.getFrame(this).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		try {
		if (file instanceof Pk3File)
			addPk3File(root, (Pk3File) file);
		else if (file instanceof ConfigFile) {
			ConfigFile f = (ConfigFile) file;
			Config cfg = f.loadConfigFromFile();
			addConfig(root, f.getName(), cfg);
		}

		// The hidden root had no children when the tree was built, so it is expanded here
		tList.expandPath(new TreePath(root));
		tList.updateUI();
		} finally {
			Util.getFrame(this).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	private void addPk3File(Pk3TreeNode parent, Pk3File pk3) {
		Pk3TreeNode node = new Pk3TreeNode(pk3);

		Vector rot = pk3.getRotationList();
		// A null rotation list means the pk3 contents were not collected yet.
		if (rot == null) { // collect the file list on the pk3 if needed
			pk3.collectFileList();
			rot = pk3.getRotationList();
		}

		for (int i = 0; i < rot.size(); i++) {
			CampaignBlock campaign = new CampaignBlock(pk3.getAbsolutePath(), (String) rot.get(i));
			addCampaign(node, campaign);
		}

		Vector cfg = pk3.getConfigList();
		for (int i = 0; i < cfg.size(); i++)
			addConfig(node, (String) cfg.get(i), pk3.openConfigEntry(i));

		// A placeholder child keeps a pk3 with nothing usable visibly expandable.
		if ((rot.size() == 0) && (cfg.size() == 0))
			node.add(new Pk3TreeNode(emptyNode));

		parent.add(node);
	}

	private void addConfig(Pk3TreeNode parent, String name, Config cfg) {
		cfg.setName(name);
		Pk3TreeNode node = new Pk3TreeNode(cfg);

		// Only "map" commands contribute children; a config without any gets the empty node.
		Vector v = cfg.getAllCommandOccurance("map");
		if (v == null)
			v = new Vector();
		for (int i = 0; i < v.size(); i++)
			addBsp(node, ((Command) v.get(i)).getValue());

		if (v.size() == 0)
			node.add(new Pk3TreeNode(emptyNode));

		parent.add(node);
	}

	private void addCampaign(Pk3TreeNode parent, CampaignBlock campaign) {
		CampaignBlock pt = campaign;
		// do-while: the first block is always added, then the getNextBlock chain is followed until
		// null.
		do {
			Pk3TreeNode node = new Pk3TreeNode(pt);

			Vector v = pt.getMaps();
			for (int i = 0; i < v.size(); i++)
				addBsp(node, (String) v.get(i));

			if (v.size() == 0)
				node.add(new Pk3TreeNode(emptyNode));

			parent.add(node);
		} while ((pt = (CampaignBlock) pt.getNextBlock()) != null);
	}

	private void addBsp(Pk3TreeNode parent, String bsp) {
		// The checker's table is keyed by lowercase bsp name and holds the pk3 files containing
		// it.
		Vector v = (Vector) checker.getMaps().get(bsp.toLowerCase());
		Pk3TreeNode node;

		// Three cases. With no match, the bsp name gets a noMatch child. With one match, a leaf
		// named after that pk3. With several, "<bsp>.bsp" gets one child per distinct pk3 name.
		if ((v == null) || (v.size() == 0)) {
			node = new Pk3TreeNode(bsp);
			node.add(new Pk3TreeNode(noMatchNode));
		} else if (v.size() == 1) {
			Pk3File pk3 = (Pk3File) v.get(0);
			node = new Pk3TreeNode(pk3.getName());
		} else {
			node = new Pk3TreeNode(bsp + ".bsp");

			for (int i = 0; i < v.size(); i++) {
				Pk3File pk3 = (Pk3File) v.get(i);
				if (childExists(node, pk3.getName()) == false)
					node.add(new Pk3TreeNode(pk3.getName()));
			}
		}

		// The same entry may come up several times, so we check
		// that we don't have this one BEFORE insertion
		if (childExists(parent, (String) node.getUserObject()) == false)
			parent.add(node);
	}

	/**
	 * Every child must hold a String user object, or the cast throws ClassCastException.
	 */
	private boolean childExists(Pk3TreeNode node, String child) {
		for (int j = 0; j < node.getChildCount(); j++) {
			String name = (String) ((Pk3TreeNode) node.getChildAt(j)).getUserObject();
			if (name.equals(child))
				return true;
		}
		return false;
	}

	private boolean saveToFile(File f) {
		String s = f.getName();
		// A name without a dot gets ".txt". For example, "maps" becomes "maps.txt", while
		// "maps.list" is kept.
		if (s.indexOf('.') < 0)
			f = new File(f.getAbsolutePath() + ".txt");

		// Any existing file is deleted first. If that fails, nothing is written.
		if (f.exists() && (f.delete() == false))
			return false;

		BufferedWriter bw = null;
		try {
			if (f.createNewFile() == false)
				return false;
			bw = new BufferedWriter(new FileWriter(f));

			TreePath[] p = tList.getSelectionPaths();

			boolean first = true;
			// No selection gives no paths
			for (int i = 0; p != null && i < p.length; i++) {
				Pk3TreeNode n = (Pk3TreeNode) p[i].getLastPathComponent();
				// Only real leaves are written. Both placeholder kinds are EmptyNode and are
				// skipped.
				if (n.isLeaf() && !(n.getUserObject() instanceof EmptyNode)) {
					// Entries are separated by newlines with no trailing one. For example, three
					// picks give "a\nb\nc".
					if (first)
						first = false;
					else
					bw.write("\n");

					bw.write((String) n.getUserObject());
				}
			}

			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (bw != null)
					bw.close();
			} catch (IOException ex) {
			}
			return false;
		}

		return true;
	}
}
