/*
 * Shows a configuration file's text, read-only and monospaced, in a panel of the explorer's tabs.
 * The text is read either from a file on disk or from a named entry inside a .pk3 zip archive.
 * Both paths go through loadConfig into loadConfigFromStream, which joins the lines and replaces
 * the editor content. The base-only constructor builds the shared layout. The file constructor
 * also adds a close button that removes the explorer's selected tab, while the pk3-entry
 * constructor adds none. onLangChange reloads the button caption from the "explorer" string group.
 */
package etm.explorer;

import etm.ManagerListener;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.ConfigFile;
import etm.util.et.ETFile;
import etm.util.et.Pk3File;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

/**
 * This class displays the content of a configuration file
 */
public class UIConfigInfo
	extends JPanel
	implements ManagerListener, ActionListener
{
	/**
	 * Supplies the tab pane whose selected tab the close button removes.
	 */
	private UIExplorer base;
	private ETFile file;
	private JTextPane editor = new JTextPane();
	private JButton bClose = new JButton();
	/**
	 * Caption group, fetched again on every language change.
	 */
	private Hashtable lang;

	/**
	 * create a UIConfigInfo for the file
	 * @param base the base module
	 * @param file the file
	 */
	public UIConfigInfo(UIExplorer base, ETFile file)
	{
		// Must run first so the editor and border layout exist before the close panel is added and
		// the text is loaded.
		this(base);

		JPanel south = new JPanel();
		south.setLayout(new BorderLayout());
		bClose.setIcon(new ImageIcon(Util.loadImage("delete.gif")));
		bClose.addActionListener(this);
		south.add(bClose, BorderLayout.EAST);
		this.add(south, BorderLayout.SOUTH);
		loadConfig(file);
	}

	/**
	 * create a UIConfigInfo for the file package. Only used for .pk3 config file
	 */
	public UIConfigInfo(UIExplorer base, Pk3File file, String pk3Entry)
	{
		this(base);
		loadConfig(file, pk3Entry);
	}

	/**
	 * create a UIConfigInfo not associate with any file.
	 */
	public UIConfigInfo(UIExplorer base)
	{
		this.base = base;
		BorderLayout bl = new BorderLayout();
		bl.setVgap(5);
		this.setLayout(bl);
		this.setBorder(new EmptyBorder(3, 3, 3, 3));
		editor.setEditable(false);
		editor.setFont(new Font("Monospaced", Font.PLAIN, 12));
		this.add(new JScrollPane(editor));

		// Sets the caption at construction, so the close button has text before any
		// language-change notification.
		onLangChange();
	}

	/* (non-Javadoc)
	 * @see etm.ManagerListener#onLangChange()
	 */
	public void onLangChange()
	{
		lang = StringTable.getGroup("explorer");
		bClose.setText((String) lang.get("pk3_bClose"));
	}

	/* (non-Javadoc)
	 * @see etm.ManagerListener#onRefresh()
	 */
	public void onRefresh()
	{ ; }

	/* (non-Javadoc)
	 * @see etm.ManagerListener#onClosing()
	 */
	public void onClosing()
	{ ; }

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == bClose) {
			// Removes whichever tab is currently selected in the explorer's tab pane.
			JTabbedPane tabs = base.getTabs();
			tabs.removeTabAt(tabs.getSelectedIndex());
			this.onClosing();
		}
	}

	/**
	 * @return the file
	 */
	public ETFile getFile()
	{ return file; }

	/**
	 * load information about a config file into the display
	 */
	public void loadConfig(ETFile file)
	{
		// Passes no entry name; the entry is read only when file is a Pk3File.
		loadConfig(file , null);
	}

	public void loadConfig(ETFile file, String pk3Entry)
	{
		// Stored before reading, so getFile reports the file even when reading fails. A file that
		// is neither Pk3File nor ConfigFile is stored but leaves the editor text unchanged.
		this.file = file;

		if (file instanceof Pk3File) {

			ZipFile pk3 = null;
			try {
				// The entry stream is read to the end inside loadConfigFromStream before the
				// finally block closes the archive.
				pk3 = new ZipFile(((Pk3File) file).getAbsolutePath());
				InputStreamReader isr = new InputStreamReader(pk3.getInputStream(pk3.getEntry(pk3Entry)));
				loadConfigFromStream(isr);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the archive whether reading succeeded or threw.
				try {
					if (pk3 != null)
						pk3.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else if (file instanceof ConfigFile) {
			FileReader fr;
			try {
				// If opening fails, the stack trace is printed and the editor keeps its previous
				// text.
				fr = new FileReader(file);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			loadConfigFromStream(fr);
		}

	}

	private void loadConfigFromStream(Reader reader)
	{
		BufferedReader br = new BufferedReader(reader);
		// Each line is appended with "\n", so "a\r\nb" is shown as "a\nb\n" and every line,
		// including the last, ends with a newline.
		String text = "";
		try {
			String line;
			while ((line = br.readLine()) != null)
				text += line + "\n";
		} catch (IOException e) {
			// On a read error, the lines read so far are still shown.
			e.printStackTrace();
		} finally {
			try {
				// Closing the BufferedReader also closes the wrapped reader.
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		editor.setText(text);
		// Moves the caret to the start so the view opens at the top of the text.
		editor.setCaretPosition(0);
	}

}
