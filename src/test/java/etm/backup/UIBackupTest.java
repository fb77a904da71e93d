/*
 * Drives the backup panel through its Swing components, reached by field name, over a game folder
 * that starts with two maps in backup and two pk3 files in etmain, one of them pak0. The panel is
 * built on the event thread, and each helper posts its click, typing or double click there. The
 * tests then poll with waitFor until the lists, labels or dialog reach the expected state, because
 * moves finish on a worker thread. Settings and Checker.folderList are global state that the panel
 * writes and the tests read back.
 */
package etm.backup;

import etm.ModuleBase;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.et.checker.Checker;
import etm.util.ui.ProgressDialog;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static etm.rotation.SwingDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UIBackupTest {

	/**
	 * Each test gets a fresh root, so files moved by one test never carry over to the next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * game is the folder made by game(); etmain and backup are the two folders whose contents the
	 * panel lists.
	 */
	File game, etmain, backup;
	UIBackup ui;

	@Before
	public void setUp() throws Exception {
		game = game(tmp.getRoot());
		etmain = new File(game, "etmain");
		backup = new File(game, "backup");
		// The two backup maps and frostbite are expected in the lists as .pk3 names; pak0 in
		// etmain must stay out of them.
		map(backup, "adlernest");
		map(backup, "supply");
		map(etmain, "frostbite");
		map(etmain, "pak0");
		// The one-slot array receives the module built from the Callable, and it is read back and
		// cast once frame returns.
		final ModuleBase[] module = new ModuleBase[1];
		frame(module, new Callable() {
			public Object call() { return new UIBackup("backup", new JFrame()); }
		});
		ui = (UIBackup) module[0];
	}

	@After
	public void tearDown() throws Exception {
		// focus leaving a field as the window closes re-applies its path while the folders are deleted
		final JTextField et = (JTextField) field(ui, "tfETFolder"), bck = (JTextField) field(ui, "tfBckFolder");
		edt(new Runnable() { public void run() { et.removeFocusListener(ui); bck.removeFocusListener(ui); } });
		closeAll();
	}

	/**
	 * Turns every element of the named JList's model into its String form, so a list compares
	 * equal to Arrays.asList of plain names; an empty model gives an empty list.
	 */
	List names(String list) throws Exception {
		ListModel m = ((JList) field(ui, list)).getModel();
		Object[] names = new Object[m.getSize()];
		for (int i = 0; i < names.length; i++)
			names[i] = String.valueOf(m.getElementAt(i));
		return Arrays.asList(names);
	}

	/**
	 * Both lists must match in content and order, so the expected arrays are written in the
	 * panel's sorted order; the text passed to waitFor names what is awaited.
	 */
	void waitLists(final String[] bck, final String[] et) throws Exception {
		waitFor(Arrays.asList(bck) + " and " + Arrays.asList(et), new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(names("lBackUp").equals(Arrays.asList(bck)) && names("lEtmain").equals(Arrays.asList(et)));
			}
		});
	}

	/**
	 * Posts doClick with later instead of running it inline, so the test thread is not held while
	 * the button's handler starts the move; callers then wait on its effects.
	 */
	void click(String button) throws Exception {
		final JButton b = (JButton) field(ui, button);
		later(new Runnable() { public void run() { b.doClick(); } });
	}

	/** Types a path and leaves the field. */
	void type(String field, final String text) throws Exception {
		final JTextField tf = (JTextField) field(ui, field);
		later(new Runnable() {
			public void run() {
				tf.setText(text);
				// No real focus exists to move in a test, so focusLost is called on every listener
				// by hand; the panel is one of these listeners and applies the typed path from it.
				FocusListener[] l = tf.getFocusListeners();
				for (int i = 0; i < l.length; i++)
					l[i].focusLost(new FocusEvent(tf, FocusEvent.FOCUS_LOST));
			}
		});
	}

	/**
	 * Selects the row, then dispatches a MOUSE_CLICKED with a click count of 2 at (5,5), which the
	 * list's listener reads as a double click on the selected row.
	 */
	void doubleClick(final String list, final int index) throws Exception {
		final JList l = (JList) field(ui, list);
		edt(new Runnable() {
			public void run() {
				l.setSelectedIndex(index);
				l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false));
			}
		});
	}

	/**
	 * Polls until no ProgressDialog is showing.
	 */
	void waitProgressClosed() throws Exception {
		waitFor("the progress dialog to close", new Callable() {
			public Object call() { return Boolean.valueOf(!showing(ProgressDialog.class)); }
		});
	}

	/** Waits for the move-all worker's last step: it relists both folders after the lists already match. */
	void waitMoved() throws Exception {
		// The button reached through the panel's dlg field changes its text to the progress
		// group's close string once the worker ends.
		final JButton close = (JButton) field(field(ui, "dlg"), "bCancel");
		waitFor("the move to complete", new Callable() {
			public Object call() { return Boolean.valueOf(close.getText().equals(StringTable.getGroup("progress").get("close"))); }
		});
	}

	/**
	 * The backup label must read the mapInBck text followed by the count in brackets, here 2 for
	 * adlernest and supply.
	 */
	@Test
	public void listsBackupFolderAndEtmainWithoutSystemPk3() throws Exception {
		waitLists(new String[] { "adlernest.pk3", "supply.pk3" }, new String[] { "frostbite.pk3" });
		String mapInBck = (String) StringTable.getGroup("backup").get("mapInBck");
		assertEquals(mapInBck + " (2)", ((JLabel) field(ui, "lbBackUp")).getText());
		assertTrue(((JButton) field(ui, "bToET")).isEnabled());
	}

	/**
	 * Row 1 of lBackUp is supply.pk3; once it has moved, etmain lists frostbite then supply, so
	 * row 0 there is frostbite.pk3, which goes back to backup.
	 */
	@Test
	public void doubleClickMovesOneFileEachWay() throws Exception {
		doubleClick("lBackUp", 1);
		waitLists(new String[] { "adlernest.pk3" }, new String[] { "frostbite.pk3", "supply.pk3" });
		exists(new File(etmain, "supply.pk3"));
		doubleClick("lEtmain", 0);
		waitLists(new String[] { "adlernest.pk3", "frostbite.pk3" }, new String[] { "supply.pk3" });
		exists(new File(backup, "frostbite.pk3"));
	}

	@Test
	public void arrowsMoveAllFilesEachWay() throws Exception {
		// the worker changes the lists and arrows of the panel on the event thread only
		final List offEventThread = new Vector();
		// Records the class of every component inside the panel that is marked dirty from a thread
		// other than the event thread; Vector is used because those adds can come from any thread.
		RepaintManager.setCurrentManager(new RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (!SwingUtilities.isEventDispatchThread() && SwingUtilities.isDescendingFrom(c, ui))
					offEventThread.add(c.getClass().getName());
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		try {
			moveAllEachWay();
		} finally {
			// The manager is reset in finally, so a failed move does not leave the recording
			// manager in place for later tests.
			RepaintManager.setCurrentManager(null);
		}
		assertEquals(new Vector(), offEventThread);
	}

	/**
	 * The panel is closed and rebuilt between the two moves, and the new one is stored in ui so
	 * click, field and tearDown reach it.
	 */
	void moveAllEachWay() throws Exception {
		click("bToET");
		waitLists(new String[0], new String[] { "adlernest.pk3", "frostbite.pk3", "supply.pk3" });
		waitMoved();
		closeAll();
		frame(new ModuleBase[1], new Callable() { public Object call() { return ui = new UIBackup("backup", new JFrame()); } });
		click("bToBck");
		waitLists(new String[] { "adlernest.pk3", "frostbite.pk3", "supply.pk3" }, new String[0]);
		waitMoved();
		// pak0 is a system file, never listed nor moved
		exists(new File(etmain, "pak0.pk3"));
	}

	/**
	 * The game's parent folder lacks etmain and is refused with the rotation group's erMsEtmain
	 * text, after which the field reverts to the game path. A path with a trailing separator is
	 * then stored without it, and a backup folder that does not yet exist is created.
	 */
	@Test
	public void settingGamePathAndBackupFolderRelistsAndKeepsThem() throws Exception {
		type("tfETFolder", tmp.getRoot().getAbsolutePath());
		assertEquals(StringTable.getGroup("rotation").get("erMsEtmain"), message());
		final JTextField et = (JTextField) field(ui, "tfETFolder");
		waitFor("the game path back", new Callable() {
			public Object call() { return Boolean.valueOf(et.getText().equals(game.getAbsolutePath())); }
		});

		File other = new File(tmp.getRoot(), "other");
		map(new File(other, "etmain"), "radar");
		type("tfETFolder", other.getAbsolutePath() + File.separator);
		File bck = new File(tmp.getRoot(), "saved/maps");
		type("tfBckFolder", bck.getAbsolutePath());
		waitLists(new String[0], new String[] { "radar.pk3" });
		assertEquals(other.getAbsolutePath(), Settings.getGroup("global").get("etpath"));
		assertEquals(bck.getAbsolutePath(), Settings.getGroup("backup").get("bckfolder"));
		assertTrue(bck.isDirectory());
		// the rotation checker reads the same folders
		assertEquals(Arrays.asList(new String[] { other + File.separator + "etmain", bck.getAbsolutePath() }),
			Checker.folderList.subList(0, 2));
	}

	/**
	 * The text list names supply and frostbite, and only supply sits in backup, so one file moves.
	 * The campaign pk3 then asks for goldrush and adlernest; only adlernest exists, so it moves.
	 * The test waits for the progress dialog to close before teardown.
	 */
	@Test
	public void rotationButtonMovesTheBackupMapsTheLastRotationNeeds() throws Exception {
		File list = new File(tmp.getRoot(), "maps.txt");
		FileWriter w = new FileWriter(list);
		w.write("supply\nfrostbite\n");
		w.close();
		Checker.createChecker(list.getAbsolutePath());
		click("bRotation");
		waitLists(new String[] { "adlernest.pk3" }, new String[] { "frostbite.pk3", "supply.pk3" });

		File camp = pk3(new File(tmp.getRoot(), "camp.pk3"), "scripts/camp.campaign",
			"{\n name \"Camp\"\n maps \"goldrush;adlernest\"\n}\n");
		Checker.createChecker(camp.getAbsolutePath());
		click("bRotation");
		waitLists(new String[0], new String[] { "adlernest.pk3", "frostbite.pk3", "supply.pk3" });
		waitProgressClosed();
	}
}
