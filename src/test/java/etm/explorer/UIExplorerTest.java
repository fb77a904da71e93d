/*
 * Runs the explorer end to end on a game folder that an external Java source program builds once
 * per class and that is copied afresh for every test. The explorer is started through its Main and
 * picked out from the frames that appear after that call. Tests then act as a user would: they
 * select tree nodes, dispatch mouse events, click buttons found by their language-table text and
 * answer dialogs, with every Swing access routed through onEdt. waitIdle follows most actions so
 * that the progress dialog has closed and queued events have run before the assertions. Settings,
 * Checker.folderList and the pk3.dat file in the working directory are shared state that start
 * resets.
 */
package etm.explorer;

import static org.junit.Assert.*;

import etm.ModuleMain;
import etm.SwingFind;
import etm.util.Settings;
import etm.util.et.checker.CampaignChecker;
import etm.util.et.checker.Checker;
import etm.util.ui.Pk3TreeNode;
import etm.util.ui.ProgressDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The explorer jobs, run from etm.explorer.Main on a game folder made by
 * stubs/gamefolder/MakeGameFolder.java.
 */
public class UIExplorerTest {

	/**
	 * The class-level folder holds the template that every test shares; tmp holds each test's own
	 * copy, which the test may change.
	 */
	@ClassRule public static TemporaryFolder template = new TemporaryFolder();
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static File made;
	File game;
	UIExplorer explorer;
	/**
	 * The explorer's language table; check, button, menu and several tests look components up by
	 * its texts, so they follow whichever language is loaded.
	 */
	Hashtable lang;

	@BeforeClass
	public static void makeGameFolder() throws Exception {
		// The folder two levels above the working directory is taken to hold stubs; the generator
		// runs as a single-file Java source program and must exit with status 0.
		File root = new File(System.getProperty("user.dir")).getParentFile().getParentFile();
		made = new File(template.getRoot(), "game");
		Process p = new ProcessBuilder("java", "stubs/gamefolder/MakeGameFolder.java", made.getPath())
				.directory(root).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	@Before
	public void start() throws Exception {
		game = tmp.newFolder("game");
		try (Stream<Path> s = Files.walk(made.toPath())) {
			// Copies every regular file to the same relative path under game, creating its parent
			// folders first; directories are not copied themselves, so empty ones do not appear,
			// and COPY_ATTRIBUTES keeps the file times.
			for (Path f : (Iterable<Path>) s::iterator)
				if (!Files.isDirectory(f))
					Files.copy(f, Files.createDirectories(game.toPath().resolve(made.toPath().relativize(f)).getParent())
							.resolve(f.getFileName()), StandardCopyOption.COPY_ATTRIBUTES);
		}
		// The backup group may be absent after initSettings, so it is added before bckfolder is
		// set; a new empty explorer group is added so that no grouping choice carries over between
		// tests.
		ModuleMain.initSettings(false);
		Settings.getGroup("global").put("etpath", game.getPath());
		if (Settings.getGroup("backup") == null)
			Settings.addGroup("backup", new Hashtable());
		Settings.getGroup("backup").put("bckfolder", new File(game, "backup").getPath());
		Settings.addGroup("explorer", new Hashtable());
		// folderList is cleared before initFolderList, and pk3.dat is deleted, so the folders of
		// this test's copy are indexed instead of data left by an earlier test.
		Checker.folderList = null;
		Checker.initFolderList();
		new File("pk3.dat").delete();
		explorer = launch();
		lang = explorer.lang;
	}

	/** Starts etm.explorer.Main and waits for the loaded explorer */
	UIExplorer launch() throws Exception {
		// Frames that already exist are remembered, so a window left from an earlier start is
		// never taken for the new explorer.
		List before = Arrays.asList(Frame.getFrames());
		Main.main(new String[0]);
		// Polls up to 300 times at 100 ms, about 30 seconds; a frame counts only when it is new
		// and showing and holds a UIExplorer that already contains its JTree.
		for (int i = 0; i < 300; i++) {
			Thread.sleep(100);
			UIExplorer found = onEdt(() -> {
				for (Frame f : Frame.getFrames())
					if (!before.contains(f) && f.isShowing()) {
						UIExplorer e = find(f, UIExplorer.class, null);
						if (e != null && find(e, JTree.class, null) != null)
							return e;
					}
				return null;
			});
			if (found != null) {
				waitIdle();
				return found;
			}
		}
		throw new AssertionError("explorer not started");
	}

	@After
	public void stop() throws Exception {
		// onClosing runs on the event thread before every window is disposed; the restart test
		// calls this method itself and then launches again over the same folder.
		onEdt(() -> {
			explorer.onClosing();
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	@Test
	public void indexesTheFoldersAndKeepsConfigsAcrossARestart() throws Exception {
		// Labels match by suffix, so "/etmain" finds the node whose text is the full etmain path.
		// Every file type must be indexed, and pk3.dat must list server.cfg so that a relaunch
		// shows it again.
		assertNotNull(node(tree(), "/etmain", "Maps", "sandvalley", "sandvalley_b2.pk3"));
		assertNotNull(node(tree(), "/etmain", "Configs", "server", "server.cfg"));
		assertNotNull(node(tree(), "/backup", "Maps", "oldcastle", "oldcastle.pk3"));
		assertNotNull(node(tree(), "/etmain/demos", "Demos", "demo", "demo0001.dm_84"));

		CampaignChecker saved = new CampaignChecker();
		assertTrue(saved.loadFromFile("pk3.dat"));
		assertTrue(saved.getLocalList().contains(new File(game, "etmain/server.cfg")));

		stop();
		explorer = launch();
		assertNotNull(node(tree(), "/etmain", "Configs", "server", "server.cfg"));
	}

	@Test
	public void regroupsByFolderKeyAndName() throws Exception {
		// Grouping by folder drops the folder level, grouping by name gives each file base name
		// its own group, and grouping by key then drops the group level. Ticking key disables the
		// name box and stores groupKey as "0".
		click(check("cGroupFolder"));
		assertNotNull(node(tree(), "Maps", "sandvalley", "sandvalley_b1.pk3"));
		click(check("cGroupName"));
		assertNotNull(node(tree(), "Maps", "sandvalley_b1", "sandvalley_b1.pk3"));
		click(check("cGroupKey"));
		assertNotNull(node(tree(), "Maps", "sandvalley_b1.pk3"));
		assertFalse(check("cGroupName").isEnabled());
		assertEquals("0", explorer.settings.get("groupKey"));
	}

	@Test
	public void searchesTheTree() throws Exception {
		// A search for "pk" selects oldcastle.pk3 first; a second search must move the selection
		// to another node whose text also contains "pk".
		JTextField field = find(explorer, JTextField.class, null);
		onEdt(() -> { field.setText("pk"); return null; });
		click(button("bSearch"));
		TreePath first = onEdt(() -> tree().getSelectionPath());
		assertEquals("oldcastle.pk3", "" + first.getLastPathComponent());
		click(button("bSearch"));
		assertNotEquals(first, onEdt(() -> tree().getSelectionPath()));
		assertTrue(("" + onEdt(() -> tree().getSelectionPath()).getLastPathComponent()).contains("pk"));
	}

	@Test
	public void opensThePk3MapConfigAndDemoDetails() throws Exception {
		// A pk3 tab holds an inner tabbed pane in which tab 1 is the map and tab 2, for
		// harborraid, its server config; config and demo nodes open their own tab types.
		open(node(tree(), "/etmain", "Maps", "sandvalley", "sandvalley_b2.pk3"));
		UIPk3Info pk3 = (UIPk3Info) selectedTab();
		JTabbedPane inner = find(pk3, JTabbedPane.class, null);
		assertEquals("sandvalley_b2", inner.getTitleAt(1));
		assertNotNull(node(find(pk3, JTree.class, null), lang.get("pk3_nBsp") + "", "maps/sandvalley_b2.bsp"));
		UIMapInfo map = (UIMapInfo) inner.getComponentAt(1);
		BufferedImage shot = (BufferedImage) ((ImageIcon) find(map, JLabel.class, null).getIcon()).getImage();
		// Samples the screenshot a tenth of the way in from its corner: red is bits 16 to 23 and
		// blue bits 0 to 7, so 0xFFCC2020 gives red 204 (above 150) and blue 32 (below 100), and
		// passes.
		int rgb = shot.getRGB(shot.getWidth() / 10, shot.getHeight() / 10);
		assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) > 150 && (rgb & 0xff) < 100);

		open(node(tree(), "/etmain", "Maps", "harborraid", "harborraid_v3.pk3"));
		inner = find((UIPk3Info) selectedTab(), JTabbedPane.class, null);
		assertEquals("harborraid_server.cfg", inner.getTitleAt(2));
		assertTrue(find((Container) inner.getComponentAt(2), JTextPane.class, null).getText().contains("map harborraid_v3"));

		open(node(tree(), "/etmain", "Configs", "server", "server.cfg"));
		assertTrue(find((Container) selectedTab(), JTextPane.class, null).getText().contains("vstr m1"));

		open(node(tree(), "/etmain/demos", "Demos", "demo", "demo0001.dm_84"));
		assertTrue(selectedTab() instanceof UIDemoInfo);
		assertNotNull(find((Container) selectedTab(), JLabel.class, "demo0001"));
		assertNotNull(find((Container) selectedTab(), JLabel.class, "etmain"));
	}

	@Test
	public void launchesAMapAndADemoThroughTheLaunchDialog() throws Exception {
		open(node(tree(), "/etmain", "Maps", "frostbase", "frostbase.pk3"));
		JTabbedPane inner = find((UIPk3Info) selectedTab(), JTabbedPane.class, null);
		onEdt(() -> { inner.setSelectedIndex(1); return null; });
		// The launch button opens a modal dialog, so modal clicks it later and returns the dialog;
		// the dialog's text field must carry the map or demo name, and disposing the dialog ends
		// the blocked click.
		JDialog dlg = modal(button((Container) inner.getComponentAt(1), "map_bLaunch"));
		assertNotNull(find(dlg, JTextField.class, "frostbase"));
		onEdt(() -> { dlg.dispose(); return null; });

		open(node(tree(), "/etmain/demos", "Demos", "sandvalley", "match_sandvalley.dm_84"));
		JDialog demo = modal(button((Container) selectedTab(), "demo_bLaunch"));
		assertNotNull(find(demo, JTextField.class, "match_sandvalley"));
		onEdt(() -> { demo.dispose(); return null; });
	}

	@Test
	public void addsAndRemovesAFolder() throws Exception {
		// The add item opens a file chooser; approving etpro indexes both its maps and its demos
		// subfolder, and removing the folder takes away its node and its path in
		// Checker.folderList.
		JDialog chooser = modal(menu(node(tree(), "/backup"), "miAdd"));
		onEdt(() -> {
			JFileChooser fc = find(chooser, JFileChooser.class, null);
			fc.setSelectedFile(new File(game, "etpro"));
			fc.approveSelection();
			return null;
		});
		waitIdle();
		assertNotNull(node(tree(), "/etpro", "Maps", "proarena", "etpro_arena.pk3"));
		assertNotNull(node(tree(), "/etpro/demos", "Demos", "etpro", "etpro_match.dm_84"));

		click(menu(node(tree(), "/etpro"), "miRemove"));
		waitIdle();
		assertNull(node(tree(), "/etpro"));
		assertFalse(Checker.folderList.contains(new File(game, "etpro").getPath()));
	}

	@Test
	public void movesFilesToAnotherFolder() throws Exception {
		Object[] sandvalley = node(tree(), "/etmain", "Maps", "sandvalley");
		// The item is not used here: the call opens the popup, and the miMove submenu is then
		// found by text and must offer exactly one target, the backup folder.
		menu(sandvalley, "miMove");
		JMenu move = onEdt(() -> find(explorer.getRootPane(), JMenu.class, lang.get("miMove") + ""));
		assertEquals(1, move.getMenuComponentCount());
		JMenuItem backup = (JMenuItem) move.getMenuComponent(0);
		assertEquals(new File(game, "backup").getPath(), backup.getText());
		// Confirming moves every file of the sandvalley group; the test checks two of them,
		// sandvalley_b2 on disk and sandvalley_final both on disk and in the tree.
		answer(modal(backup), JOptionPane.YES_OPTION);
		waitIdle();
		assertTrue(new File(game, "backup/sandvalley_b2.pk3").exists());
		assertFalse(new File(game, "etmain/sandvalley_final.pk3").exists());
		assertNotNull(node(tree(), "/backup", "Maps", "sandvalley", "sandvalley_final.pk3"));
	}

	@Test
	public void moveToTheFilesOwnFolderLeavesItThere() throws Exception {
		// Grouping by folder gives the Maps/sandvalley path that the menu call below needs; the
		// file is then moved to etmain, the folder it already sits in.
		click(check("cGroupFolder"));
		menu(node(tree(), "Maps", "sandvalley", "sandvalley_final.pk3"), "miMove");
		JMenu move = onEdt(() -> find(explorer.getRootPane(), JMenu.class, lang.get("miMove") + ""));
		String etmain = new File(game, "etmain").getPath();
		answer(modal(onEdt(() -> find(move.getPopupMenu(), JMenuItem.class, etmain))), JOptionPane.YES_OPTION);
		// no overwrite question: Yes to it deleted the file
		assertNull(onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return w;
			return null;
		}));
		assertTrue(new File(game, "etmain/sandvalley_final.pk3").exists());
	}

	@Test
	public void moveOnAnEmptyFolderMovesNoFile() throws Exception {
		File empty = new File(game, "empty");
		empty.mkdir();
		JDialog chooser = modal(menu(node(tree(), "/backup"), "miAdd"));
		onEdt(() -> {
			JFileChooser fc = find(chooser, JFileChooser.class, null);
			fc.setSelectedFile(empty);
			fc.approveSelection();
			return null;
		});
		waitIdle();
		menu(node(tree(), "/empty"), "miMove");
		JMenu move = onEdt(() -> find(explorer.getRootPane(), JMenu.class, lang.get("miMove") + ""));
		JDialog confirm = modal((JMenuItem) move.getMenuComponent(0));
		// The confirmation text is the msMsMvComfirm entry with # replaced by the number of files
		// moved, 0 for a folder that holds no files.
		assertEquals(lang.get("msMsMvComfirm").toString().replace("#", "0"), find(confirm, JOptionPane.class, null).getMessage());
		answer(confirm, JOptionPane.YES_OPTION);
	}

	@Test
	public void closingTheOverwritePromptKeepsBothFiles() throws Exception {
		// A copy of oldcastle.pk3 in etmain makes the move from backup raise the overwrite prompt;
		// the prompt's window is then closed instead of answered, and both files must stay.
		Files.copy(new File(game, "backup/oldcastle.pk3").toPath(), new File(game, "etmain/oldcastle.pk3").toPath());
		menu(node(tree(), "/backup", "Maps", "oldcastle", "oldcastle.pk3"), "miMove");
		JMenu move = onEdt(() -> find(explorer.getRootPane(), JMenu.class, lang.get("miMove") + ""));
		String etmain = new File(game, "etmain").getPath();
		answer(modal(onEdt(() -> find(move.getPopupMenu(), JMenuItem.class, etmain))), JOptionPane.YES_OPTION);
		JDialog prompt = shownDialog();
		assertEquals(lang.get("msTlOverwrite"), prompt.getTitle());
		onEdt(() -> { prompt.dispatchEvent(new WindowEvent(prompt, WindowEvent.WINDOW_CLOSING)); return null; });
		waitIdle();
		assertTrue(new File(game, "etmain/oldcastle.pk3").exists());
		assertTrue(new File(game, "backup/oldcastle.pk3").exists());
	}

	@Test
	public void treeSortsNamesByTheirTextThenTheirNumber() throws Exception {
		// a name without its leading number sorts first, both ways round
		assertTrue(new Pk3TreeNode("map").compareTo(new Pk3TreeNode("2map")) < 0);
		assertTrue(new Pk3TreeNode("2map").compareTo(new Pk3TreeNode("map")) > 0);
		// names that differ before their last number are ordered by that text
		Pk3TreeNode top = new Pk3TreeNode("Pk3");
		// mapb1 is added before mapa2, and sort must put mapa2 first: mapa sorts before mapb even
		// though 1 sorts before 2.
		top.add(new Pk3TreeNode("mapb1.pk3"));
		top.add(new Pk3TreeNode("mapa2.pk3"));
		top.sort();
		assertEquals("mapa2.pk3", "" + top.getChildAt(0));
	}

	@Test
	public void buildsSavesAndClearsAMapList() throws Exception {
		// Builds the map list from a campaign pk3 and server.cfg. A map found nowhere gets the
		// no-match node and a config without maps gets the empty node.
		click(menu(node(tree(), "/etmain", "Rotations", "campaign", "campaign_pack.pk3"), "miMapList"));
		click(menu(node(tree(), "/etmain", "Configs", "server", "server.cfg"), "miMapList"));
		UIMapList list = (UIMapList) selectedTab();
		JTree maps = find(list, JTree.class, null);
		assertNotNull(node(maps, "campaign_pack.pk3", "pack_server.cfg", "sandvalley_final.pk3"));
		assertNotNull(node(maps, "campaign_pack.pk3", "Coast Campaign", "nosuchmap", lang.get("gen_noMatchNode") + ""));
		Object[] cfg = node(maps, "server.cfg");
		assertNotNull(node(maps, "server.cfg", "harborraid_v3.pk3"));
		click(menu(node(tree(), "/etmain", "Configs", "autoexec", "autoexec.cfg"), "miMapList"));
		assertNotNull(node(maps, "autoexec.cfg", lang.get("gen_emptyNode") + ""));

		// tick the server.cfg: all its maps are ticked
		onEdt(() -> {
			// startEditingAtPath shows the node's checkbox editor, which is clicked as a user
			// would click it.
			maps.startEditingAtPath(new TreePath(cfg));
			find(maps, JCheckBox.class, null).doClick();
			return null;
		});
		// The chooser is given "maps" but the file read back is maps.txt, so saving adds the .txt
		// extension; the names are written one to a line with no trailing newline.
		File txt = new File(tmp.getRoot(), "maps");
		JDialog chooser = modal(button(list, "gen_bSave"));
		onEdt(() -> {
			JFileChooser fc = find(chooser, JFileChooser.class, null);
			fc.setSelectedFile(txt);
			fc.approveSelection();
			return null;
		});
		waitIdle();
		assertEquals("sandvalley_b2.pk3\nfrostbase.pk3\nharborraid_v3.pk3\nunknownmap_b1.pk3",
				new String(Files.readAllBytes(new File(tmp.getRoot(), "maps.txt").toPath())));

		// Clearing asks for confirmation first; after Yes the root of the list's tree has no
		// children left.
		answer(modal(button(list, "gen_bClear")), JOptionPane.YES_OPTION);
		waitIdle();
		assertEquals(0, onEdt(() -> maps.getModel().getChildCount(maps.getModel().getRoot())).intValue());
	}

	// ---- driving the program as a user

	JTree tree() throws Exception {
		return onEdt(() -> find(explorer, JTree.class, null));
	}

	Component selectedTab() throws Exception {
		return onEdt(() -> explorer.getTabs().getSelectedComponent());
	}

	JCheckBox check(String key) throws Exception {
		// lang.get(key) + "" gives the text "null" when the key is missing from the table.
		return onEdt(() -> find(explorer, JCheckBox.class, lang.get(key) + ""));
	}

	AbstractButton button(String key) throws Exception {
		return button(explorer, key);
	}

	AbstractButton button(Container c, String key) throws Exception {
		return onEdt(() -> find(c, AbstractButton.class, lang.get(key) + ""));
	}

	void click(AbstractButton b) throws Exception {
		onEdt(() -> { b.doClick(); return null; });
		waitIdle();
	}

	/** Selects the node and double clicks it */
	void open(Object[] node) throws Exception {
		// Dispatches a MOUSE_CLICKED with a click count of 2, two pixels inside the row's bounds,
		// so the tree's listener sees a double click on that row; calling tree() inside the lambda
		// works because onEdt runs the call directly on the event thread.
		onEdt(() -> {
			JTree t = tree();
			TreePath p = new TreePath(node);
			t.setSelectionPath(p);
			java.awt.Rectangle r = t.getPathBounds(p);
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1));
			return null;
		});
		waitIdle();
	}

	/** Selects the node, opens the tree menu and returns its item */
	JMenuItem menu(Object[] node, String key) throws Exception {
		// A press of the right button with the popup-trigger flag set opens the tree's popup menu;
		// scrolling first keeps the row bounds on screen, and the item is then found from the root
		// pane by its text.
		return onEdt(() -> {
			JTree t = tree();
			TreePath p = new TreePath(node);
			t.setSelectionPath(p);
			t.scrollPathToVisible(p);
			java.awt.Rectangle r = t.getPathBounds(p);
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
			return find(explorer.getRootPane(), JMenuItem.class, lang.get(key) + "");
		});
	}

	/** Clicks the button later and returns the modal dialog it opens */
	JDialog modal(AbstractButton b) throws Exception {
		// doClick on a button that opens a modal dialog returns only when the dialog closes, so
		// the click is posted with invokeLater and the test thread goes on to look for the dialog.
		SwingUtilities.invokeLater(() -> b.doClick());
		return shownDialog();
	}

	/** Waits for a dialog other than the loading dialog to show, and returns it */
	JDialog shownDialog() throws Exception {
		// Polls 100 times at 100 ms, about 10 seconds; progress dialogs are skipped because they
		// come and go while work runs.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			JDialog d = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && !(w instanceof ProgressDialog))
						return (JDialog) w;
				return null;
			});
			if (d != null)
				return d;
		}
		throw new AssertionError("no dialog");
	}

	void answer(JDialog d, int option) throws Exception {
		// Setting the pane's value closes the dialog JOptionPane built around it and returns that
		// value to the code that showed it.
		onEdt(() -> { find(d, JOptionPane.class, null).setValue(option); return null; });
		waitIdle();
	}

	/** The path of the nodes whose labels end with the given texts, or null */
	static Object[] node(JTree tree, String... labels) throws Exception {
		// Walks down from the root, taking at each level the first child whose text ends with the
		// next label; if one label is not found the result is null, otherwise it is the full path
		// from the root, ready for a TreePath.
		return onEdt(() -> {
			TreeModel m = tree.getModel();
			List path = new ArrayList();
			Object n = m.getRoot();
			path.add(n);
			for (String label : labels) {
				Object next = null;
				for (int i = 0; i < m.getChildCount(n) && next == null; i++)
					if (("" + m.getChild(n, i)).endsWith(label))
						next = m.getChild(n, i);
				if (next == null)
					return null;
				path.add(n = next);
			}
			return path.toArray();
		});
	}

	/** The first component of the class (with the text, if given) */
	static <T> T find(Container c, Class<T> type, String text) {
		return type.cast(SwingFind.first(c, type, text));
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		// Runs the call directly on the event thread, since invokeAndWait cannot be called there;
		// otherwise a checked exception from the call is carried back and thrown again on the
		// caller's thread.
		if (SwingUtilities.isEventDispatchThread())
			return c.call();
		AtomicReference<T> r = new AtomicReference<T>();
		AtomicReference<Exception> e = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try { r.set(c.call()); } catch (Exception ex) { e.set(ex); }
		});
		if (e.get() != null)
			throw e.get();
		return r.get();
	}

	/** Waits for the loading dialog and the event queue */
	static void waitIdle() throws Exception {
		// Gives up silently after 100 checks, about 10 seconds, even if a progress dialog still
		// shows; the empty onEdt at the end returns only after the events queued before it have
		// run.
		for (int i = 0; i < 100; i++) {
			boolean busy = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof ProgressDialog && w.isShowing())
						return true;
				return false;
			});
			if (!busy)
				break;
			Thread.sleep(100);
		}
		onEdt(() -> null);
	}
}
