/*
 * Presents the groups listed in the version file as a table, lets the user inspect one and
 * download its files. Rows map to version groups "1" to "count", so row index plus one is always
 * the group key used by the table, the info pane and the download. Four checkboxes mirror the
 * "keepBck", "dlReadme", "checkStartup" and "applyLnf" settings as "1" or "0" strings, which
 * DownloadUpdate and the startup check read back. Clicking a row loads its info text and enables
 * the update button, which splits the group's file list and opens a modal DownloadUpdate. The
 * "lastCheck" timestamp decides which rows are flagged new and is only rewritten after a refresh.
 */
package etm.update;

import etm.ManagerBase;
import etm.ModuleBase;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.ui.ColorCellRenderer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class UIUpdate extends ModuleBase implements ActionListener, MouseListener
{
	private TitledBorder bOption = new TitledBorder("");
	private JCheckBox cBackup = new JCheckBox();
	private JCheckBox cReadme = new JCheckBox();
	private JCheckBox cStart = new JCheckBox();
	private JCheckBox cLnf = new JCheckBox();

	private JLabel lbList = new JLabel();
	private JLabel lbInfo = new JLabel();
	private JLabel lbVer = new JLabel();

	private JTextArea taInfo = new JTextArea();

	private JScrollPane spList;
	private JScrollPane spInfo = new JScrollPane(taInfo);

	private JButton bUpdate = new JButton();

	private JTable tList;
	
	private JTextField tfVer = new JTextField();

	/**
	 * Holds the table's scroll pane; it stays null until initPanel runs, and onLangChange uses
	 * that to skip rebuilding the table.
	 */
	private JPanel west;
	
	/** Set once the update list was reloaded, so that the
	 *  check date gets saved
	 **/
	private boolean updatesWereChecked = false;

	
	/**
	 * The standalone constructor builds the panel itself before the startup check, so any message
	 * dialog appears over a built panel.
	 */
	public UIUpdate(String name, JFrame frame)
	{
		super(name, frame);
		initPanel();
		checkStartup();
	}

	/**
	 * This constructor does not call initPanel itself, so west may still be null when onLangChange
	 * runs.
	 */
	public UIUpdate(String name, ManagerBase base)
	{
		super(name, base);
		checkStartup();
	}

	/**
	 * Initialize the GUI
	 **/
	public void initPanel()
	{
		super.initPanel();

		taInfo.setFont(new Font("Monospaced", Font.PLAIN, 12));
		taInfo.setEditable(false);

		this.setLayout(new BorderLayout());


		/** OPTION PANEL **/
		JPanel north = new JPanel();
		// Three rows of two cells: the version label and field, then the four option checkboxes in
		// order.
		north.setLayout(new GridLayout(3, 2));
		north.setBorder(bOption);

		lbVer.setIcon(new ImageIcon(Util.loadImage("version.gif")));
		lbVer.setBorder(new EmptyBorder(0, 5, 3, 0));
		north.add(lbVer);

		tfVer.setEditable(false);
		JPanel border = new JPanel();
		border.setLayout(new BorderLayout());
		border.setBorder(new EmptyBorder(0, 0, 3, 5));
		border.add(tfVer);
		north.add(border);
		
		cBackup.addActionListener(this);
		north.add(cBackup);

		cReadme.addActionListener(this);
		north.add(cReadme);

		cStart.addActionListener(this);
		north.add(cStart);

		cLnf.addActionListener(this);
		north.add(cLnf);

		this.add(north, BorderLayout.NORTH);
		/** OPTION PANEL **/


		JPanel center = new JPanel();
		center.setLayout(new GridLayout(2, 1));


		/** AVAILABLE DOWNLOADS PANEL **/
		west = new JPanel();
		west.setLayout(new BorderLayout());
		west.setBorder(new EmptyBorder(3, 3, 3, 3));
		west.add(lbList, BorderLayout.NORTH);

		createTable();
		
		center.add(west);
		/** AVAILABLE DOWNLOADS PANEL **/


		/** INFORMATION PANEL **/
		JPanel east = new JPanel();
		east.setLayout(new BorderLayout());
		east.setBorder(new EmptyBorder(3, 3, 3, 3));
		east.add(lbInfo, BorderLayout.NORTH);

		// getMargin hands back an Insets object, so it is changed and then set again for the new
		// left margin to take effect.
		Insets inset = taInfo.getMargin();
		inset.left = 5;
		taInfo.setMargin(inset);
		taInfo.setLineWrap(true);
		east.add(spInfo, BorderLayout.CENTER);

		center.add(east);
		/** INFORMATION PANEL **/

		this.add(center, BorderLayout.CENTER);

		bUpdate.addActionListener(this);
		bUpdate.setEnabled(false);
		this.add(bUpdate, BorderLayout.SOUTH);
		
		// Sets every text from the string table; because west now exists, this also rebuilds the
		// table a second time with translated column names.
		onLangChange();
		setVisible(true);
	}

	/*
	 * Checks if the updater needs to check for update on startup
	 * if so, Check if any update has been made since the option "lastCheck"
	 **/
	public void checkStartup()
	{
		// Must come first: loadSettings fills in the default "checkStartup" of "1", without which
		// the get below returns null and the equals call fails.
		loadSettings();
		Hashtable lang = StringTable.getGroup(moduleName);
		
		//check if we need to check for updates
		if (!((String)settings.get("checkStartup")).equals("1"))
			return;
		
		//load update host if needed
		if (!settings.containsKey("host"))
			settings.put("host",Version.updateHost);
		else
			Version.updateHost = (String)settings.get("host");
			
		//get version file
		try
		{
			// Downloads version.txt only when no local copy exists, so a cached file is reused.
			Version.loadVersion();
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(
					parent,
					(String)lang.get("erLoadMs"),
					(String)lang.get("erLoadTl"),
					JOptionPane.ERROR_MESSAGE);

			return;
		}

		// With no saved "lastCheck" the current time is used, so a fresh install reports no news
		// unless the version file's stamp is in the future.
		String s = (String)settings.get("lastCheck");
		long last;
		if (s == null)
			last = new Date().getTime();
		else
			last = Long.parseLong(s);
		
		long current = Long.parseLong((String)Version.getGroup("global").get("updated"));
		// Example: lastCheck 1000 and updated 2000 show the message; equal or older stamps return
		// silently.
		if (last >= current)
			return;

		JOptionPane.showMessageDialog(
				parent,
				(String)lang.get("newMs"),
				(String)lang.get("newTl"),
				JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Create the model for the available download list
	 **/
	private void createTable()
	{
		// Drops the previous scroll pane; the removeAll below clears the rest before the new table
		// goes in.
		if (spList != null)
			west.remove(spList);
		
		TableModel listModel = new AbstractTableModel()
		{
			public String getColumnName(int col)
			{
				Hashtable lang = StringTable.getGroup("update");

				switch (col)
				{
					case 0: return (String)lang.get("dl_new");
					case 1: return (String)lang.get("dl_name");
					case 2: return (String)lang.get("dl_version");
					case 3: return (String)lang.get("dl_state");
					case 4: return (String)lang.get("dl_date");
				}
				return "";
			}

			public int getColumnCount() { return 5; }
			// A missing or unparsable count makes getCount return 0, giving an empty table.
			public int getRowCount() { return Version.getCount(); }
			public Object getValueAt(int row, int col)
			{
				Hashtable group = Version.getGroup(""+(row+1));

				if (group == null)
					return "";

				switch (col)
				{
					// A row is new when its "binDate" is later than "lastCheck"; for example
					// lastCheck 5000 and binDate 6000 give true, and a missing binDate gives
					// false.
					case 0:
						String s = (String)settings.get("lastCheck");
						long last;
						if (s == null)
							last = new Date().getTime();
						else
							last = Long.parseLong(s);
		
						String date = (String)Version.getGroup(""+(row+1)).get("binDate");
						if (date == null)
							return new Boolean(false);

						long current = Long.parseLong(date);
						return new Boolean(last < current);

					case 1: return group.get("name");
					case 2: return group.get("version");
					case 3: return group.get("state");
					// Prefers "binDate" formatted as a locale date and time, falling back to the
					// group's raw "date" text.
					case 4:
						String d = (String)group.get("binDate");
						if (d == null)
							return group.get("date");

						return DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(d)));
				}

				return "";
			}
			// Uses row 0's value type so column 0 is rendered as a checkbox; if group "1" is
			// missing every column reports String.
			public Class getColumnClass(int col)
			{
				return (getValueAt(0, col).getClass());
			}
		};

		tList = new JTable(listModel);
		spList = new JScrollPane(tList);
		tList.addMouseListener(this);

		/** change the renderer of the name collumn **/
		tList.getColumnModel().getColumn(1).setCellRenderer(new ColorCellRenderer());

		/** set the size of the differents column **/
		tList.getColumnModel().getColumn(0).setPreferredWidth(10);
		tList.getColumnModel().getColumn(1).setPreferredWidth(200);
		tList.getColumnModel().getColumn(2).setPreferredWidth(75);
		tList.getColumnModel().getColumn(3).setPreferredWidth(75);
		tList.getColumnModel().getColumn(4).setPreferredWidth(100);

		// Clearing and re-adding keeps the title label on top and exactly one table in the panel
		// after each rebuild.
		west.removeAll();
		west.add(lbList, BorderLayout.NORTH);
		west.add(spList);
	}
	
	public void onLangChange()
	{
		super.onLangChange();
		
		lbVer.setText((String)lang.get("currentVer"));
		cBackup.setText((String)lang.get("opKeepBck"));
		cReadme.setText((String)lang.get("opDlReadme"));
		cStart.setText((String)lang.get("opStartup"));
		cLnf.setText((String)lang.get("opApplyLnf"));
		lbList.setText((String)lang.get("tlAvDl"));
		lbInfo.setText((String)lang.get("tlInfo"));
		bUpdate.setText((String)lang.get("btUpdate"));
		bOption.setTitle((String)lang.get("tlOption"));

		// Skipped before initPanel has built the panel, since createTable adds into west.
		if (west != null)
			createTable();
		
		taInfo.setCaretPosition(0);
	}
	
	protected void loadSettings()
	{
		super.loadSettings();
		
		// Shows the installed version from the global settings group, not from the server file.
		tfVer.setText(
				(String)Settings.getGroup("global").get("version"));

		if (!settings.containsKey("host"))
			settings.put("host",Version.updateHost);
		else
			Version.updateHost = (String)settings.get("host");

		// Defaults: backups off, readme download, startup check and look-and-feel switch on;
		// DownloadUpdate reads "keepBck" and "applyLnf" from the update settings group.
		if (!settings.containsKey("keepBck"))
			settings.put("keepBck","0");
		cBackup.setSelected(((String)settings.get("keepBck")).equals("1"));

		if (!settings.containsKey("dlReadme"))
			settings.put("dlReadme","1");
		cReadme.setSelected(((String)settings.get("dlReadme")).equals("1"));

		if (!settings.containsKey("checkStartup"))
			settings.put("checkStartup","1");
		cStart.setSelected(((String)settings.get("checkStartup")).equals("1"));

		if (!settings.containsKey("applyLnf"))
			settings.put("applyLnf","1");
		cLnf.setSelected(((String)settings.get("applyLnf")).equals("1"));
	}

	/**
	 * Reload the available update from the servers.
	 **/
	public void onRefresh()
	{
		super.onRefresh();
		
		try
		{
			// loadVersion only downloads when version.txt is absent, so a refresh can reread the
			// cached file instead of contacting the host.
			Version.loadVersion();
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(
					parent,
					(String)lang.get("erLoadMs"),
					(String)lang.get("erLoadTl"),
					JOptionPane.ERROR_MESSAGE);

			return;
		}


		// Repaints the table so it picks up the row count and values of the newly loaded groups.
		tList.updateUI();
		// Marks that the list was reloaded, so onClosing and performUpdate store a new
		// "lastCheck".
		this.updatesWereChecked = true;
	}
	
	/**
	 * Save the date when we checked for updates.
	 **/
	public void onClosing()
	{
		super.onClosing();
		
		// Without a refresh the old timestamp is kept, so rows flagged new stay flagged.
		if (updatesWereChecked)
			settings.put("lastCheck",""+(new Date().getTime()));
	}

	/**
	 * Change the value of the option according to the buttons
	 **/
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == cBackup)
		{
			// Each checkbox writes its state straight back as "1" or "0".
			settings.remove("keepBck");
			settings.put("keepBck", cBackup.isSelected() ? "1" : "0");
		}
		else if (e.getSource() == cReadme)
		{
			settings.remove("dlReadme");
			settings.put("dlReadme", cReadme.isSelected() ? "1" : "0");
		}
		else if (e.getSource() == cStart)
		{
			settings.remove("checkStartup");
			settings.put("checkStartup", cStart.isSelected() ? "1" : "0");
		}
		else if (e.getSource() == cLnf)
		{
			settings.remove("applyLnf");
			settings.put("applyLnf", cLnf.isSelected() ? "1" : "0");
		}
		else if (e.getSource() == bUpdate)
			performUpdate();
	}
	
	/**
	 * Download the additional information file for the current selection.
	 **/
	public void mouseClicked(MouseEvent e)
	{
		// With no selected row getSelectedRow gives -1, so the key is "0", no group matches and
		// the click is ignored.
		Hashtable group = Version.getGroup(""+(tList.getSelectedRow() + 1));

		if (group == null)
			return;

		bUpdate.setEnabled(true);
		
		String file = (String)group.get("info");

		// On a failed download the info pane is cleared; on success the file is read from the
		// working directory under its last path segment and then deleted.
		if (!Util.getFile(Version.updateHost+file))
		{
			taInfo.setText("");
			return;
		}

		String info = "";
		try
		{
			BufferedReader nfo = new BufferedReader(new FileReader(file.substring(file.lastIndexOf("/")+1)));
	
			String line;
			while ((line = nfo.readLine()) != null)
			info+=line+"\n";
	
			nfo.close();
			new File(file.substring(file.lastIndexOf("/")+1)).delete();
	
			taInfo.setText(info);
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
	
			taInfo.setText("");
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
	
		taInfo.setCaretPosition(0);
	}

	/*
	*  Try to Download the libs from the provided servers without 
	*  performing any checking.
	*/
	private void performUpdate()
	{
		// The timestamp is written before downloading so a later close keeps the same check date.
		if (this.updatesWereChecked)
			settings.put("lastCheck",""+(new Date().getTime()));

		Hashtable group = Version.getGroup(""+(tList.getSelectedRow()+1));
		if (group == null)
			return;
		
		String fileList = (String)group.get("files");

		/** split the file list into individuals files **/
		Vector files = new Vector();
		// The tokenizer starts on whitespace, but nextToken(";") switches it to semicolons; for
		// example "a.jar;readme.txt" yields "a.jar" and "readme.txt".
		StringTokenizer tk = new StringTokenizer(fileList);
		while (tk.hasMoreTokens())
		{
			String file = tk.nextToken(";");
			// With readme downloads off, any entry containing lowercase "readme" anywhere in its
			// path is dropped.
			if (((String)settings.get("dlReadme")).equals("0") && file.indexOf("readme") >= 0)
				continue;

			files.add(file);
		}
		
		String[] hosts = { Version.updateHost };

		// The dialog is modal and starts its downloads in its constructor; standalone use passes
		// no ManagerBase, so the look and feel is not switched live and no closing hook runs
		// before exit.
		new DownloadUpdate(
			parent,
			files,
			hosts,
			""+(tList.getSelectedRow()+1),
			isFrame ? null : (ManagerBase) parent);
	}

	
	/**
	 * Only clicks matter; the other mouse events are required by MouseListener and do nothing.
	 */
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
}
