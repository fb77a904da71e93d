/*
 * Shows a modal dialog that lets the user pick game servers from cached server lists found under
 * the game folder. The constructor builds a checkbox tree by scanning each mod folder's profiles
 * for a servercache.dat file. It decodes each file into Server entries grouped by mod and profile.
 * Because the dialog is modal, showDialog blocks in setVisible until the dialog closes, then
 * returns vImports: the selected Server objects, or null after Cancel.
 */
package etm.server;

import etm.util.Settings;
import etm.util.StringTable;
import etm.util.ui.ColorTextPane;
import etm.util.ui.Pk3TreeNode;
import etm.util.ui.TreeCheckBoxCell;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ImportDialog extends JDialog implements ActionListener {

	// dialog components
	private JLabel lbInfo = new JLabel();
	private JTree tServers;
	private JButton bImport = new JButton();
	private JButton bCancel = new JButton();

	/**
	 * Filled by getSelectedServers; it starts empty, so closing the window without pressing a
	 * button returns an empty list, while Cancel replaces it with null.
	 */
	private Vector vImports = new Vector();

	private Hashtable lang;

	/**
	 * Returns the list of servers selected by the user, or null if the
	 * user cancelled.
	 * @param owner The owner of this dialog.
	 */
	public static Vector showDialog(JFrame owner) {
		ImportDialog dlg = new ImportDialog(owner);
		// setVisible blocks here until the modal dialog is disposed or hidden, so vImports is
		// settled when it is read below.
		dlg.setVisible(true);

		return dlg.vImports;
	}

	private ImportDialog(JFrame owner) {
		super(owner, "");
		setModal(true);
		setResizable(false);
		// The size is set before the centering below, which uses getWidth and getHeight.
		setSize(250,350);

		// center dialog over owner, or screen if there is none
		int x, y;
		// A null owner makes getLocation throw NullPointerException, which falls back to centering
		// on the screen; for example, an 800x600 owner at (100,100) puts the 250x350 dialog at
		// (375,225).
		try {
			x = owner.getLocation().x +(owner.getWidth()/2 - getWidth()/2);
			y = owner.getLocation().y +(owner.getHeight()/2 - getHeight()/2);
		} catch (NullPointerException ex) {
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			x = d.width/2 - getWidth()/2;
			y = d.height/2 - getHeight()/2;
		}
		setLocation(x, y);

		// load language file
		loadLang();

		// layout
		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		JPanel border = new JPanel();
		BorderLayout bl = new BorderLayout();
		bl.setVgap(5);
		border.setLayout(bl);
		border.setBorder(new EmptyBorder(5,5,5,5));

		border.add(lbInfo, BorderLayout.NORTH);

		JPanel center = new JPanel();
		center.setLayout(new BorderLayout());
		// createTree must run before the scroll pane is built, because it is what assigns
		// tServers.
		createTree();
		JScrollPane sp = new JScrollPane(tServers);
		center.add(sp);

		border.add(center);

		JPanel south = new JPanel();
		south.setLayout(new BorderLayout());

		JPanel southeast = new JPanel();
		GridLayout gl = new GridLayout(1,2);
		gl.setHgap(5);
		southeast.setLayout(gl);
		bImport.addActionListener(this);
		southeast.add(bImport);

		bCancel.addActionListener(this);
		southeast.add(bCancel);

		south.add(southeast, BorderLayout.EAST);
		border.add(south, BorderLayout.SOUTH);

		c.add(border);
	}

	private void loadLang() {
		lang = StringTable.getGroup("server");

		this.setTitle((String)lang.get("impDlg_title"));
		lbInfo.setText((String)lang.get("impDlg_lbInfo"));
		bImport.setText((String)lang.get("impDlg_bImport"));
		bCancel.setText((String)lang.get("impDlg_bCancel"));
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == bCancel) {
			// null lets showDialog's caller tell a cancel apart from an empty selection.
			vImports = null;
			dispose();
		} else if (e.getSource() == bImport) {
			getSelectedServers();
			dispose();
		}
	}

	private void createTree() {
		tServers = new JTree(readMods());
		tServers.setEditable(true);
		tServers.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		// One TreeCheckBoxCell object serves as both editor and renderer for every node.
		TreeCheckBoxCell c = new TreeCheckBoxCell();
		tServers.setCellEditor(c);
		tServers.setCellRenderer(c);

		// With the root hidden, mod folders appear as the top-level nodes.
		tServers.setRootVisible(false);
		tServers.setShowsRootHandles(true);
		tServers.setScrollsOnExpand(true);
	}

	/**
	 * Builds a root -> mod -> profile -> Server tree; a mod is added only if at least one of its
	 * profiles yielded servers, and an unlistable game path yields an empty root.
	 */
	private Pk3TreeNode readMods() {
		Pk3TreeNode root = new Pk3TreeNode();

		String etpath = (String) Settings.getGroup("global").get("etpath");

		// list mod folders
		File[] folders = (new File(etpath)).listFiles();
		if (folders == null) // no game folder
			return root;

		for (int i=0; i<folders.length; i++) {
			if (!folders[i].isDirectory())
				continue;

			// Only directories that contain a profiles subfolder are treated as mods.
			File mod = new File(folders[i].getAbsolutePath() +File.separator +"profiles");
			if (!mod.exists())
				continue;

			Pk3TreeNode node = new Pk3TreeNode(mod.getParentFile().getName());
			readProfiles(node, mod);

			if (node.getChildCount() == 0) // empty node
				continue;

			root.add(node);
		}

		return root;
	}

	private void readProfiles(Pk3TreeNode root, File mod) {
		File[] profiles = mod.listFiles();

		for (int i=0; i<profiles.length; i++) {
			// Any entry without a servercache.dat is skipped, including plain files.
			File cache = new File(profiles[i].getAbsolutePath() +File.separator +"servercache.dat");
			if (!cache.exists())
				continue;

			Pk3TreeNode node = new Pk3TreeNode(profiles[i].getName());
			Vector list = readServerCache(cache);

			// A read error (null) and an empty list both drop the profile.
			if (list == null || list.size() == 0) // no servers
				continue;

			for (int j=0; j<list.size(); j++) {
				node.add(new Pk3TreeNode(list.get(j)));
			}

			root.add(node);
		}
	}

	/**
	 * Reads fixed-size records from a fixed start offset until a record's first byte is zero or
	 * the file ends; returns null if the file can't be opened or a non-EOF error occurs.
	 */
	private Vector readServerCache(File file) {
		RandomAccessFile raf;
		try { raf = new RandomAccessFile(file, "r"); }
		catch (FileNotFoundException ex) { 
			return null; 
		}

		Vector list = new Vector();

		try {
			long pos = 950288;
			raf.seek(pos);
		
			byte b;
			while ((b = raf.readByte()) != 0) {
				Server s = new Server();
				// The record's first four bytes form the dotted IP; Java bytes are signed, so 256
				// is added to negatives, e.g. -64 becomes 192.
				s.ip = (b < 0 ? (b+256) : b) +"";

				for (int i=0; i<3; i++) {
					int n = raf.readByte();
					if (n < 0) n += 256;

					s.ip += "." +n;
				}

				// The port is a two-byte big-endian value at record offset 14; readShort is
				// signed, so 65536 is added to negatives, e.g. -1 becomes 65535.
				raf.seek(pos+14);
				int port = raf.readShort();
				if (port < 0) port += 65536;
				s.port = port +"";
			
				// The name is zero-terminated text from offset 16, with each byte cast directly to
				// a char.
				raf.seek(pos+16);
				s.name = "";
				while ((b = raf.readByte()) != 0) {
					s.name += (char)b;
				}

				list.add(s);
				// The next record starts 232 bytes after this one.
				pos += 232;
				raf.seek(pos);
			}
		} catch (EOFException ex) { 
			// Reaching the end of the file ends a table with no zero terminator, so the servers
			// read so far are kept.
			return list; // just ended
		} catch (Exception ex) { 
			ex.printStackTrace();
			return null; 
		} finally {
			try { raf.close(); } catch (IOException ex) { }
		}

		return list;
	}

	private void getSelectedServers() {
		TreePath[] select = tServers.getSelectionModel().getSelectionPaths();
		// No selection leaves vImports empty rather than null.
		if (select == null) // nothing selected
			return;
		for (int i=0; i<select.length; i++) {
			Pk3TreeNode node = (Pk3TreeNode) select[i].getLastPathComponent();
			// Selected mod or profile nodes are ignored; only leaves holding a Server are
			// imported.
			if (node.getUserObject() instanceof Server)
				vImports.add(node.getUserObject());
		}
	}

	/**
	 * Holder filled by readServerCache; toString supplies the tree label.
	 */
	public static class Server {
		public String ip = null;
		public String port = null;
		public String name = null;

		/**
		 * The label prefers the name passed through ColorTextPane.colorFilter, then the IP
		 * followed by the port, then empty text.
		 */
		public String toString() {
			if (name != null)
				return ColorTextPane.colorFilter(name);
			else if (ip != null)
				return ip +(port != null ? port : "");
			else
				return "";
		}
	}
}
