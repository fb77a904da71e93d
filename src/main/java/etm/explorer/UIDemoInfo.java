/*
 * Shows a demo file's details in an explorer tab. These are its name without extension, its
 * last-modified date and its mod folder, each beside a localized caption. The panel also has a
 * launch button and a close button. The base-only constructor builds the layout and captions, and
 * the file constructor then fills in the values. Launch passes the displayed name and mod to
 * LaunchDialog.createDialogForDemo on the enclosing frame. Close removes the explorer's selected
 * tab.
 */
package etm.explorer;

import etm.ManagerListener;
import etm.quicklaunch.LaunchDialog;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.ETFile;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class UIDemoInfo
	extends JPanel
	implements ManagerListener, ActionListener
{
	/**
	 * Supplies the tab pane that the close button acts on.
	 */
	private UIExplorer base;
	private ETFile file;
	/**
	 * lb labels hold localized captions and i labels hold the values; they sit in two parallel
	 * three-row grids so that each caption lines up with its value.
	 */
	private JLabel lbFilename = new JLabel(),
		lbDate = new JLabel(),
		lbMod = new JLabel(),
		iFilename = new JLabel(),
		iDate = new JLabel(),
		iMod = new JLabel();
	private JButton bLaunch = new JButton(),
		bClose = new JButton();
	private Hashtable lang;

	/**
	 * create a UIDemoInfo for a demo file
	 */
	public UIDemoInfo(UIExplorer base, ETFile file)
	{
		// Builds the layout first so the value labels exist before they are filled.
		this(base);
		this.file = file;
		String name = file.getName();
		// Cuts the name at its last dot, so "duel.dm_84" shows as "duel".
		name = name.substring(0, name.lastIndexOf('.'));
		iFilename.setText(name);
		// The modification time in milliseconds, shown in Date's default text form.
		iDate.setText("" + new Date(file.lastModified()));
		// the mod is the folder two levels above the demo file
		iMod.setText(file.getParentFile().getParentFile().getName());
	}

	public UIDemoInfo(UIExplorer base)
	{
		this.base = base;
		this.setBorder(new EmptyBorder(3, 3, 3, 3));
		this.setLayout(new BorderLayout());

		JPanel center = new JPanel();
		BorderLayout bl = new BorderLayout();
		bl.setHgap(5);
		bl.setVgap(5);
		center.setLayout(bl);
		JPanel centerLabel = new JPanel(new GridLayout(3, 1));
		centerLabel.add(lbFilename);
		centerLabel.add(lbDate);
		centerLabel.add(lbMod);
		center.add(centerLabel, BorderLayout.WEST);
		// Added to the CENTER of center, so the values take the width left over by the caption
		// column.
		JPanel centerInfo = new JPanel(new GridLayout(3, 1));
		centerInfo.add(iFilename);
		centerInfo.add(iDate);
		centerInfo.add(iMod);
		center.add(centerInfo);

		bLaunch.addActionListener(this);
		center.add(bLaunch, BorderLayout.SOUTH);
		this.add(center, BorderLayout.NORTH);

		JPanel south = new JPanel();
		south.setLayout(new BorderLayout());
		bClose.setIcon(new ImageIcon(Util.loadImage("delete.gif")));
		bClose.addActionListener(this);
		south.add(bClose, BorderLayout.EAST);
		this.add(south, BorderLayout.SOUTH);

		// Sets the captions at construction, before any language change.
		onLangChange();
	}

	/* (non-Javadoc)
	 * @see etm.ManagerListener#onClosing()
	 */
	public void onClosing()
	{ ; }

	/* (non-Javadoc)
	 * @see etm.ManagerListener#onLangChange()
	 */
	public void onLangChange()
	{
		lang = StringTable.getGroup("explorer");
		lbFilename.setText((String) lang.get("demo_lbFilename"));
		lbDate.setText((String) lang.get("demo_lbDate"));
		lbMod.setText((String) lang.get("demo_lbMod"));
		bLaunch.setText((String) lang.get("demo_bLaunch"));
		// The close caption reuses the "pk3_bClose" key that UIConfigInfo also uses.
		bClose.setText((String) lang.get("pk3_bClose"));
	}

	/* (non-Javadoc)
	 * @see etm.ManagerListener#onRefresh()
	 */
	public void onRefresh()
	{ ; }

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Launch reads the label text rather than the file, so a panel built only with base passes
		// empty name and mod.
		if (e.getSource() == bClose) {
			JTabbedPane tabs = base.getTabs();
			tabs.removeTabAt(tabs.getSelectedIndex());
			this.onClosing();
		} else if (e.getSource() == bLaunch)
			LaunchDialog.createDialogForDemo(Util.getFrame(this),
				iFilename.getText(),
				iMod.getText());
	}

	/**
	 * @return the file
	 */
	public ETFile getFile()
	{ return file; }

}
