package etm.rotation;

import etm.ManagerBase;
import etm.ModuleBase;
import etm.util.Settings;
import etm.util.et.checker.Checker;
import etm.util.ui.ProgressDialog;
import etm.util.ui.SwingWorker;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Checks a server's map rotation (a .txt map list or a campaign pk3, from an URL or a local
 * file) against the local etmain and backup folders, and downloads the missing maps.
 */
public class UIRotation extends ModuleBase implements ActionListener {

	private JLabel       lbSource  = new JLabel();
	private JTextField   tfSource  = new JTextField();
	private JButton      bBrowse   = new JButton("...");
	private JButton      bCheck    = new JButton();
	private JLabel       lbMissing = new JLabel();
	private JList        lMissing  = new JList();
	private JButton      bDownload = new JButton();
	private TitledBorder bSource   = new TitledBorder("");

	/** The maps the last check found missing, as "<map>.pk3" names. */
	private Vector missing = new Vector();
	/** The source the last check read; the download takes its hosts from it. */
	private String source;
	Checker checker;

	/**
	 * Creates the UI.
	 * @param module Key for this module.
	 * @param parent Frame to use as main window.
	 */
	public UIRotation(String module, JFrame parent) {
		super(module, parent);
		initPanel();
	}

	/**
	 * Creates the UI; ManagerBase calls initPanel when the tab is first selected.
	 * @param module Key for this module.
	 * @param parent Manager containing this module.
	 */
	public UIRotation(String module, ManagerBase parent) {
		super(module, parent);
	}

	/**
	 * The rotation settings group, created if missing, with a default for every setting the
	 * rotation code reads. Used by loadSettings and by the quick-launch rotation check.
	 */
	public static Hashtable getSettings() {
		if (Settings.getGroup("rotation") == null)
			Settings.addGroup("rotation", new Hashtable());
		Hashtable settings = Settings.getGroup("rotation");

		// the same default as the quick-launch dialog shows
		putDefault(settings, "url1", "http://www.maps-host.example/etmanager/rotation/maps.txt");
		// MapDownload checks the file exists on Windows only, elsewhere it runs from the path
		putDefault(settings, "unrarpath", System.getProperty("os.name").toLowerCase().startsWith("window") ? "unrar.exe" : "unrar");
		putDefault(settings, "clearRar", "1");
		putDefault(settings, "clearXtra", "1");
		putDefault(settings, "calcCRC", "0");

		return settings;
	}

	private static void putDefault(Hashtable settings, String key, String value) {
		if (!settings.containsKey(key))
			settings.put(key, value);
	}

	/**
	 * Initialize the resources.
	 */
	public void initPanel() {
		super.initPanel();
		setLayout(new BorderLayout());

		// source : label, url or file, browse and check
		JPanel north = new JPanel();
		north.setLayout(new BorderLayout());
		north.setBorder(bSource);
		lbSource.setBorder(new EmptyBorder(0, 3, 3, 3));
		north.add(lbSource, BorderLayout.NORTH);
		north.add(tfSource, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.setBorder(new EmptyBorder(0, 3, 3, 3));
		buttons.setLayout(new GridLayout(1, 2));
		bBrowse.addActionListener(this);
		buttons.add(bBrowse);
		bCheck.addActionListener(this);
		buttons.add(bCheck);
		north.add(buttons, BorderLayout.EAST);
		add(north, BorderLayout.NORTH);

		// missing maps
		JPanel center = new JPanel();
		center.setLayout(new BorderLayout());
		center.setBorder(new EmptyBorder(3, 3, 0, 3));
		center.add(lbMissing, BorderLayout.NORTH);
		center.add(new JScrollPane(lMissing), BorderLayout.CENTER);
		add(center, BorderLayout.CENTER);

		// download
		JPanel south = new JPanel();
		south.setLayout(new BorderLayout());
		south.setBorder(new EmptyBorder(3, 3, 3, 3));
		bDownload.addActionListener(this);
		south.add(bDownload, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);

		showMissing();
		onLangChange();
		setVisible(true);
	}

	/**
	 * Update the language for this UI.
	 */
	public void onLangChange() {
		super.onLangChange();
		bSource.setTitle((String) lang.get("tlSource"));
		lbSource.setText((String) lang.get("lbSource"));
		bCheck.setText((String) lang.get("bCheck"));
		bDownload.setText((String) lang.get("bDownload"));
		setLabelText();
	}

	/**
	 * Shows the missing list heading with its size, for example "(3)" for three maps.
	 */
	private void setLabelText() {
		lbMissing.setText(lang.get("lbMissing") + " (" + missing.size() + ")");
	}

	/**
	 * Load all settings of this module.
	 */
	protected void loadSettings() {
		super.loadSettings();
		getSettings();
		tfSource.setText((String) settings.get("url1"));
	}

	/**
	 * Keeps the source typed in the field.
	 */
	public void onClosing() {
		super.onClosing();
		if (settings != null)
			settings.put("url1", tfSource.getText().trim());
	}

	/**
	 * Callback when the user pushes a button.
	 * @param ev Context about this event.
	 */
	public void actionPerformed(ActionEvent ev) {
		if (ev.getSource() == bCheck) {
			check();
		} else if (ev.getSource() == bDownload) {
			// MapDownload empties the Vector it is given, the list keeps showing its own
			new MapDownload(parent, (Vector) missing.clone(), source);
			check();
		} else if (ev.getSource() == bBrowse) {
			JFileChooser browse = new JFileChooser(new File(tfSource.getText()).getAbsoluteFile().getParentFile());
			if (browse.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
				tfSource.setText(browse.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Reads the rotation and the local folders, then shows the maps that are missing.
	 */
	private void check() {
		source = tfSource.getText().trim();
		settings.put("url1", source);
		missing = new Vector();
		showMissing();

		String etpath = (String) Settings.getGroup("global").get("etpath");
		if (!new File(etpath + File.separator + "etmain").isDirectory()) {
			JOptionPane.showMessageDialog(parent, (String) lang.get("erMsEtmain"), (String) lang.get("erTlEtmain"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// the game path or backup folder may have changed since the last check
		Checker.initFolderList();

		checker = Checker.createChecker(source);
		if (!checker.loadServerList()) {
			JOptionPane.showMessageDialog(parent, (String) lang.get("erMsReadSv"), (String) lang.get("erTlReadSv"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (checker.isCampaign()) {
			// pk3 files are opened one by one: load on a worker while the dialog is shown
			checker.setProgressDialog(new ProgressDialog(parent, (String) lang.get("tLocalList")));
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					boolean loaded = checker.loadLocalList();
					checker.getProgressDialog().dispose();
					return loaded ? Boolean.TRUE : null;
				}
			};
			worker.start();
			checker.getProgressDialog().display();
			if (worker.get() == null) {
				System.err.println("Unable to load the local list");
				return;
			}
		} else if (!checker.loadLocalList()) {
			System.err.println("Unable to load the local list");
			return;
		}

		missing = checker.getMissing();
		showMissing();
	}

	/**
	 * Shows the missing maps; the download is possible only when there are some.
	 */
	private void showMissing() {
		lMissing.setListData(missing);
		bDownload.setEnabled(missing.size() > 0);
		if (lang != null)
			setLabelText();
	}
}
