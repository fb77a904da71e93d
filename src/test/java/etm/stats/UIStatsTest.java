/*
 * Tests the stats module's UIStats panel on session files written for each test. writeSession
 * feeds console lines for two maps, oasis and radar, through ConsoleParser into stats/<name>.dat,
 * and setUp writes zz_test_a and zz_test_b before building the panel on the event thread. Tests
 * tick session and map nodes in the session tree and cells in the player table, switch the graph
 * tabs, and read back graph data, table columns or painted pixels. Clicks that open dialogs go
 * through later and are followed by waitFor, whose checks also run on the event thread.
 */
package etm.stats;

import static org.junit.Assert.*;

import etm.SwingFind;
import etm.util.et.stats.ConsoleParser;
import etm.util.ui.Pk3TreeNode;
import etm.util.ui.ProgressDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The stats tab's jobs, on session files written from console lines, with the panel built as
 * etm.stats.Main builds it. The program reads the stats folder of the working folder.
 */
public class UIStatsTest {

	/**
	 * Relative, so it resolves against the working folder, the same stats folder the panel lists.
	 */
	static final File STATS = new File("stats");
	/**
	 * The zz_test prefix lets tearDown delete only the files these tests write.
	 */
	static final String A = "zz_test_a", B = "zz_test_b";
	static final String DASH = "---------------------------------------------------------------------";
	static final String HEAD = "TEAM   Player          Kll Dth Sui TK Eff Gib    DG    DR   TD  Score";

	JFrame frame;
	UIStats ui;

	/**
	 * Builds one map's console log: startup lines, a LOADING line naming the map, three joins, two
	 * chat lines, the given kill lines, then a fixed end-of-round block with team tables, weapons
	 * and skills.
	 */
	static String[] map(String name, String[] lines) {
		String[] start = {"----- FS_Startup -----", "/home/p/et/etmain/pak0.pk3 (9 files)", "LOADING... maps/" + name + ".bsp",
			"Alice has joined the Axis team!", "Bob has joined the Allied team!", "Carol has joined the Allied team!",
			"Alice: hi", "(Bob) (B,4): go"};
		// The end tables give Alice 3 kills and 1 death, Bob 1 and 2, Carol 1 and 2 on every map,
		// so two maps give Alice 6 / 2, the figures the pie, ratio and signature tests expect.
		String[] end = {HEAD, DASH,
			"Axis   Alice              3   1   0  0  75   1   900   300    0     25", DASH, HEAD, DASH,
			"Allies Bob                1   2   0  1  33   0   300   600   40      6",
			"Allies Carol              1   2   1  0  33   0  2000   100    0      4", DASH,
			"Weapon     Acrcy Hits/Atts Kills Deaths Headshots", "----------------------------------",
			"MP40       :  30.0   12/40       2      0         3",
			"Thompson   :  50.0    5/10       1      1         0", "",
			"Skills         Level/Points  Medals", "----------------------------------",
			"Battle Sense    1 (25/30)      0", "Light Weapons   2 (60/80)      1"};
		// With 8 start lines and 18 end lines, oasis with its 6 kill lines comes to 32 lines and
		// radar with its 5 to 31.
		String[] r = new String[start.length + lines.length + end.length];
		System.arraycopy(start, 0, r, 0, start.length);
		System.arraycopy(lines, 0, r, start.length, lines.length);
		System.arraycopy(end, 0, r, start.length + lines.length, end.length);
		return r;
	}

	static void writeSession(String name, long t) {
		ConsoleParser p = new ConsoleParser(new File(STATS, name + ".dat").getPath());
		// Kill lines give Alice 3 frags on oasis and 2 on radar, 5 in all, of which Carol takes 3
		// and Bob 2; the history and top-frags tests check these, not the table counts.
		String[][] maps = {map("oasis", new String[] {"Bob was killed by Alice's MP40", "Carol was killed by Alice's MP40",
				"Alice was killed by Bob's Thompson", "Carol was killed by Alice's Thompson", "TEAM KILL: Carol was killed by Bob's Thompson",
				"Carol dove on his own grenade."}),
			map("radar", new String[] {"Bob was killed by Alice's MP40", "Carol was killed by Alice's MP40", "Alice was killed by Carol's MP40", "Alice was killed by Bob's Thompson", "Bob drowned."})};
		// Each line is stamped 1000 ms after the previous one and t runs on across both maps, so a
		// session's 63 lines span 63 seconds.
		for (int m = 0; m < maps.length; m++)
			for (int i = 0; i < maps[m].length; i++, t += 1000)
				p.newLineListener(maps[m][i], new Date(t));
		// finalizeFile is called once, after every line of both maps.
		p.finalizeFile();
	}

	@Before
	public void setUp() throws Exception {
		etm.ModuleMain.initSettings(false);
		STATS.mkdirs();
		// the tracker stamps lines with the clock: a map lasts until the clock at its end
		writeSession(A, System.currentTimeMillis() - 400000);
		writeSession(B, System.currentTimeMillis() - 200000);
		edt(new Runnable() { public void run() {
			frame = new JFrame();
			ui = new UIStats("stats", frame);
			frame.getContentPane().add(ui);
			frame.setSize(900, 700);
			frame.setVisible(true);
			ui.onRefresh();
		}});
	}

	@After
	public void tearDown() throws Exception {
		edt(new Runnable() { public void run() {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) w[i].dispose();
		}});
		// Only files whose names start with zz_test are deleted, which covers renamed ones and
		// zz_test_c and zz_test_d.
		File[] f = STATS.listFiles();
		for (int i = 0; i < f.length; i++)
			if (f[i].getName().startsWith("zz_test")) f[i].delete();
	}

	// helpers
	static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

	static void later(Runnable r) { SwingUtilities.invokeLater(r); }

	/**
	 * The check runs on the event thread because it reads Swing state; 100 tries 100 ms apart give
	 * about 10 seconds.
	 */
	static void waitFor(String what, Check c) throws Exception {
		for (int i = 0; i < 100; i++) {
			final boolean[] ok = new boolean[1];
			edt(new Runnable() { public void run() { ok[0] = c.ok(); } });
			if (ok[0]) return;
			Thread.sleep(100);
		}
		fail("timed out: " + what);
	}

	interface Check { boolean ok(); }

	/**
	 * Appends every match to the given vector and returns that same vector.
	 */
	static Vector find(Container c, Class cls, Vector v) {
		v.addAll(SwingFind.all(c, cls));
		return v;
	}

	/**
	 * get(0) throws when no component of cls exists.
	 */
	static Object first(Container c, Class cls) { return find(c, cls, new Vector()).get(0); }

	/**
	 * Returns the first showing JDialog that contains a component of class holding, or null when
	 * none shows.
	 */
	static JDialog shownDialog(Class holding) {
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++)
			if (w[i] instanceof JDialog && w[i].isShowing() && !find((JDialog) w[i], holding, new Vector()).isEmpty())
				return (JDialog) w[i];
		return null;
	}

	/**
	 * Buttons are matched by exact text, so the label must be the one the dialog shows; fails if
	 * none matches.
	 */
	static void press(Container c, String text) {
		Vector b = find(c, AbstractButton.class, new Vector());
		for (int i = 0; i < b.size(); i++)
			if (text.equals(((AbstractButton) b.get(i)).getText())) { ((AbstractButton) b.get(i)).doClick(); return; }
		fail("no button " + text);
	}

	Pk3TreeNode session(String name) {
		// Only the root's direct children, the sessions, are searched, by toString; null when the
		// name is absent.
		Pk3TreeNode root = (Pk3TreeNode) ui.tSession.getModel().getRoot();
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i).toString().equals(name)) return (Pk3TreeNode) root.getChildAt(i);
		return null;
	}

	/** A click on a node's check box. */
	void tick(final Pk3TreeNode node) throws Exception {
		edt(new Runnable() { public void run() {
			// Starting an edit on the node puts its check-box editor into the tree, and that
			// editor is the first button found in it.
			ui.tSession.startEditingAtPath(new TreePath(node.getPath()));
			((AbstractButton) first(ui.tSession, AbstractButton.class)).doClick();
		}});
	}

	void expand(final Pk3TreeNode node) throws Exception {
		edt(new Runnable() { public void run() { ui.tSession.expandPath(new TreePath(node.getPath())); } });
	}

	/** A click on a table cell. */
	static void click(final JTable t, final int row, final int col) throws Exception {
		edt(new Runnable() { public void run() {
			// Editing the cell installs its button editor, which the click then toggles.
			t.editCellAt(row, col);
			((AbstractButton) t.getEditorComponent()).doClick();
		}});
	}

	/** Ticks session A's maps and the players whose names are given. */
	void pickPlayers(String[] names) throws Exception {
		Pk3TreeNode a = session(A);
		// Expanding first replaces the "..." placeholder with the session's map nodes before the
		// session is ticked.
		expand(a);
		tick(a);
		// Rows are found by the name's index in vPlayerNames, so table rows are taken to follow
		// that vector's order.
		for (int i = 0; i < names.length; i++)
			click(ui.tPlayers, ui.vPlayerNames.indexOf(names[i]), 0);
	}

	Component showTab(final int i) throws Exception {
		final Component[] c = new Component[1];
		edt(new Runnable() { public void run() {
			// The pane is looked up anew on each call, on the event thread; the selected component
			// is handed back for the caller to cast.
			JTabbedPaneHolder.pane(ui).setSelectedIndex(i);
			c[0] = JTabbedPaneHolder.pane(ui).getSelectedComponent();
		}});
		return c[0];
	}

	static class JTabbedPaneHolder {
		/**
		 * The first JTabbedPane with more than three tabs is taken as the graph pane, eight tabs
		 * here; smaller ones are skipped, and null comes back if none.
		 */
		static javax.swing.JTabbedPane pane(UIStats ui) {
			Vector v = find(ui, javax.swing.JTabbedPane.class, new Vector());
			for (int i = 0; i < v.size(); i++)
				if (((javax.swing.JTabbedPane) v.get(i)).getTabCount() > 3) return (javax.swing.JTabbedPane) v.get(i);
			return null;
		}
	}

	static void choose(final JComboBox cb, final int i) throws Exception {
		edt(new Runnable() { public void run() { cb.setSelectedIndex(i); } });
	}

	static String column(JTable t, int col) {
		String s = "";
		// Values are joined with a trailing space, as in "2 2 6 ".
		for (int i = 0; i < t.getRowCount(); i++) s += t.getValueAt(i, col) + " ";
		return s;
	}

	static void clickHeader(final JTable t, final int col) throws Exception {
		edt(new Runnable() { public void run() {
			JTableHeader h = t.getTableHeader();
			// The click lands 2 px inside the column's left edge and 2 px from the header's top,
			// with a click count of one.
			int x = h.getHeaderRect(col).x + 2;
			h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, x, 2, 1, false));
		}});
	}

	// jobs
	@Test
	public void sessionTreeListsTheStatsFiles() {
		assertNotNull(session(A));
		// An unopened session shows one "..." child in place of its maps.
		assertEquals("...", session(B).getChildAt(0).toString());
		assertEquals(8, JTabbedPaneHolder.pane(ui).getTabCount());
	}

	@Test
	public void openingOneSessionShowsItsMaps() throws Exception {
		expand(session(A));
		assertEquals("oasis", session(A).getChildAt(0).toString());
		assertEquals("radar", session(A).getChildAt(1).toString());
		assertEquals("...", session(B).getChildAt(0).toString());
	}

	@Test
	public void loadAllLoadsEverySessionAndClosesItsProgressDialog() throws Exception {
		// The root's check box loads every session; the click goes through later since the load
		// shows a ProgressDialog.
		later(new Runnable() { public void run() {
			ui.tSession.startEditingAtPath(new TreePath(ui.tSession.getModel().getRoot()));
			((AbstractButton) first(ui.tSession, AbstractButton.class)).doClick();
		}});
		waitFor("sessions loaded", new Check() { public boolean ok() {
			return session(B) != null && "oasis".equals(session(B).getChildAt(0).toString()) && ui.getSelectedData() != null;
		}});
		// A short pause gives the finished load time to close its dialog before the windows are
		// scanned.
		Thread.sleep(300);
		final ProgressDialog[] open = new ProgressDialog[1];
		edt(new Runnable() { public void run() {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++)
				if (w[i] instanceof ProgressDialog && w[i].isShowing()) open[0] = (ProgressDialog) w[i];
		}});
		assertNull("finished progress dialog still open", open[0]);
		// At least four maps: two each from A and B.
		assertTrue(ui.getSelectedData().size() >= 4);
	}

	@Test
	public void tickingSessionsAndMapsSelectsTheirData() throws Exception {
		Pk3TreeNode a = session(A);
		expand(a);
		tick(a);
		// Ticking A selects both its maps; unticking radar, child 1, leaves only oasis and takes
		// A's own path out of the selection.
		assertEquals(2, ui.getSelectedData().size());
		assertTrue(ui.vPlayerNames.containsAll(java.util.Arrays.asList(new String[] {"Alice", "Bob", "Carol"})));
		tick((Pk3TreeNode) a.getChildAt(1));
		assertEquals(1, ui.getSelectedData().size());
		assertEquals("oasis", ui.getSelectedData().getMap(0).getMapName());
		assertFalse(ui.tSession.getSelectionModel().isPathSelected(new TreePath(a.getPath())));
	}

	@Test
	public void renameSession() throws Exception {
		// nMenuNode is set directly in place of the popup's target; the item runs through later
		// because it opens an input dialog.
		ui.nMenuNode = session(A);
		later(new Runnable() { public void run() { ui.miRename.doClick(); } });
		waitFor("rename question", new Check() { public boolean ok() { return shownDialog(JTextField.class) != null; } });
		edt(new Runnable() { public void run() {
			JDialog d = shownDialog(JTextField.class);
			((JTextField) first(d, JTextField.class)).setText("zz_test_renamed");
			press(d, "OK");
		}});
		waitFor("renamed", new Check() { public boolean ok() { return session("zz_test_renamed") != null; } });
		// Renaming moves the file itself: the new name exists and zz_test_a.dat is gone, and
		// tearDown still removes it by prefix.
		assertTrue(new File(STATS, "zz_test_renamed.dat").exists());
		assertFalse(new File(STATS, A + ".dat").exists());
	}

	@Test
	public void deleteSession() throws Exception {
		ui.nMenuNode = session(A);
		later(new Runnable() { public void run() { ui.miDelete.doClick(); } });
		waitFor("delete question", new Check() { public boolean ok() { return shownDialog(AbstractButton.class) != null; } });
		edt(new Runnable() { public void run() { press(shownDialog(AbstractButton.class), "Yes"); } });
		waitFor("deleted", new Check() { public boolean ok() { return session(A) == null; } });
		assertFalse(new File(STATS, A + ".dat").exists());
	}

	@Test
	public void refreshShowsNewSessionFiles() throws Exception {
		writeSession("zz_test_c", System.currentTimeMillis() - 100000);
		// The new file is not shown until miRefresh rebuilds the tree.
		assertNull(session("zz_test_c"));
		edt(new Runnable() { public void run() { ui.miRefresh.doClick(); } });
		assertNotNull(session("zz_test_c"));
	}

	@Test
	public void pickingNamesSelectsThem() throws Exception {
		pickPlayers(new String[] {"Bob", "Alice"});
		Vector v = ui.getSelectedNames();
		assertEquals(2, v.size());
		assertTrue(v.contains("Alice") && v.contains("Bob"));
		assertTrue(ui.tPlayers.isRowSelected(ui.vPlayerNames.indexOf("Bob")));
	}

	@Test
	public void changeAColour() throws Exception {
		// No names picked: only A's maps are loaded, so Bob's row exists.
		pickPlayers(new String[0]);
		final int row = ui.vPlayerNames.indexOf("Bob");
		later(new Runnable() { public void run() {
			// Column 1 holds the colour button; it opens a JColorChooser dialog, so the click is
			// queued through later.
			ui.tPlayers.editCellAt(row, 1);
			((AbstractButton) ui.tPlayers.getEditorComponent()).doClick();
		}});
		waitFor("colour chooser", new Check() { public boolean ok() { return shownDialog(JColorChooser.class) != null; } });
		edt(new Runnable() { public void run() {
			JDialog d = shownDialog(JColorChooser.class);
			((JColorChooser) first(d, JColorChooser.class)).setColor(new Color(1, 2, 3));
			press(d, "OK");
		}});
		// The colour is stored in vPlayerColors under Bob's row index and shown by the table at
		// the same row.
		waitFor("colour set", new Check() { public boolean ok() { return new Color(1, 2, 3).equals(ui.vPlayerColors.get(row)); } });
		assertEquals(new Color(1, 2, 3), ui.tPlayers.getValueAt(row, 1));
	}

	@Test
	public void searchSelectsMatchingNames() throws Exception {
		pickPlayers(new String[] {"Bob"});
		later(new Runnable() { public void run() { ui.bSearch.doClick(); } });
		waitFor("search dialog", new Check() { public boolean ok() { return ui.dlgSearch.isShowing(); } });
		edt(new Runnable() { public void run() {
			// With reset ticked Bob's earlier pick is dropped; the expected Alice and Carol are
			// the names holding an a in either case, and <world> and Bob have none.
			ui.tfShTerm.setText("A");
			ui.rbShSelect.setSelected(true);
			ui.cbShReset.setSelected(true);
			ui.bShOk.doClick();
		}});
		assertEquals(new Vector(java.util.Arrays.asList(new String[] {"Alice", "Carol"})), ui.getSelectedNames());
		assertFalse(ui.dlgSearch.isShowing());
	}

	@Test
	public void selectAllResetAndReverse() throws Exception {
		pickPlayers(new String[] {"Bob"});
		int n = ui.vPlayerNames.size();
		// Reverse leaves all but Bob, reset clears both names and table rows, and select all picks
		// every one of the n names.
		edt(new Runnable() { public void run() { ui.miReverseSelect.doClick(); } });
		assertEquals(n - 1, ui.getSelectedNames().size());
		assertFalse(ui.getSelectedNames().contains("Bob"));
		edt(new Runnable() { public void run() { ui.miResetSelect.doClick(); } });
		assertTrue(ui.getSelectedNames().isEmpty());
		assertEquals(0, ui.tPlayers.getSelectedRowCount());
		edt(new Runnable() { public void run() { ui.miSelectAll.doClick(); } });
		assertEquals(n, ui.getSelectedNames().size());
		assertEquals(n, ui.tPlayers.getSelectedRowCount());
	}

	@Test
	public void historyCountsFragsOfThePickedPlayers() throws Exception {
		// The history tab is shown before players are picked, and validate below lays the frame
		// out so the graph has a size to paint at.
		UIHistory h = (UIHistory) showTab(0);
		pickPlayers(new String[] {"Alice", "Bob"});
		edt(new Runnable() { public void run() { frame.validate(); } });
		final LineGraph g = (LineGraph) first(h, LineGraph.class);
		final BufferedImage img = new BufferedImage(g.getWidth(), g.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(new Runnable() { public void run() { g.paint(img.getGraphics()); } });
		// the y axis fits Alice's 5 frags, and her line is drawn in her colour
		assertEquals(5, ((LineGraph.FragHistory) g).getMax());
		// Pixels in Alice's exact colour are counted; more than 20 means her line was drawn.
		int rgb = ui.getPlayerColors(g.vNameList.indexOf("Alice")).getRGB(), n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == rgb) n++;
		assertTrue(n > 20);
	}

	@Test
	public void pieShowsTheChosenColumn() throws Exception {
		UIPieGraphs p = (UIPieGraphs) showTab(1);
		pickPlayers(new String[] {"Alice", "Bob"});
		// Kills come from the end tables, 3 and 1 per map: Alice 6 and Bob 2; with two names d[1 −
		// a] is Bob's entry.
		choose(p.cbGraphSelect, 1); // kills
		String[] n = p.pgGraph.getNames();
		int[] d = p.pgGraph.getData();
		int a = java.util.Arrays.asList(n).indexOf("Alice");
		assertEquals(6, d[a]);
		assertEquals(2, d[1 - a]);
	}

	@Test
	public void ratioShowsTheChosenRatio() throws Exception {
		UIRatioGraphs r = (UIRatioGraphs) showTab(2);
		pickPlayers(new String[] {"Alice", "Bob"});
		choose(r.cbGraphSelect, 1); // kills / deaths
		int[] alice = r.bgGraph.getData()[java.util.Arrays.asList(r.bgGraph.getNames()).indexOf("Alice")];
		// Alice's pair is kills and deaths, 3 + 3 and 1 + 1.
		assertEquals("6/2", alice[0] + "/" + alice[1]);
	}

	@Test
	public void scatterShowsOnePointAPlayer() throws Exception {
		UIPointGraphs p = (UIPointGraphs) showTab(3);
		pickPlayers(new String[] {"Alice", "Bob", "Carol"});
		choose(p.cbGraphSelect, 1); // kills across, deaths up
		int bob = java.util.Arrays.asList(p.cgGraph.getNames()).indexOf("Bob");
		assertEquals(3, p.cgGraph.getXCol().length);
		// Bob's point is 1 + 1 kills across and 2 + 2 deaths up.
		assertEquals("2,4", p.cgGraph.getXCol()[bob] + "," + p.cgGraph.getYCol()[bob]);
	}

	@Test
	public void topFragsOfOnePlayer() throws Exception {
		UITopFrags t = (UITopFrags) showTab(4);
		pickPlayers(new String[] {"Alice"});
		// who Alice fragged, most first
		assertEquals("Carol Bob ", column(t.tPlayerFrags, 1));
		// Alice fragged Carol twice on oasis and once on radar, Bob once on each.
		assertEquals("3 2 ", column(t.tPlayerFrags, 2));
	}

	@Test
	public void tablesSortByHeaderClick() throws Exception {
		Component c = showTab(5);
		pickPlayers(new String[] {"Alice", "Bob", "Carol"});
		JTable t = (JTable) first((Container) c, JTable.class);
		clickHeader(t, 2);
		// Column 2 holds kills: Bob 2, Carol 2, Alice 6; the first click sorts ascending, the
		// second descending with Alice on top.
		assertEquals("2 2 6 ", column(t, 2));
		clickHeader(t, 2);
		assertEquals("6 2 2 ", column(t, 2));
		assertEquals("Alice", t.getValueAt(0, 0));
	}

	@Test
	public void rankingFollowsItsOptionsAndStaysSortedByHeader() throws Exception {
		UIRanking r = (UIRanking) showTab(6);
		pickPlayers(new String[0]);
		JTable t = (JTable) first(r, JTable.class);
		// The table has one row for each name in vPlayerNames, <world> included, even with no
		// names picked.
		assertEquals(ui.vPlayerNames.size(), t.getRowCount());
		clickHeader(t, 1);
		String byName = column(t, 1);
		Vector boxes = find(r, JComboBox.class, new Vector());
		assertEquals("<world> Alice Bob Carol ", byName);
		choose((JComboBox) boxes.get(0), 2); // kills / deaths: other ranks, same rows
		assertEquals("3 4 1 2 ", column(t, 0));
		assertEquals(byName, column(t, 1));
		// deselecting a map changes the rows the table follows
		tick((Pk3TreeNode) session(A).getChildAt(1));
		// With radar unticked only oasis counts, and the <world> row drops out of the table.
		assertEquals(byName.replace("<world> ", ""), column(t, 1));
	}

	@Test
	public void spreeGraphDrawsTheSameOnARepaint() throws Exception {
		UIHistory h = (UIHistory) showTab(0);
		pickPlayers(new String[] {"Alice", "Bob", "Carol"});
		choose(h.cbGraphSelect, 1); // sprees
		edt(new Runnable() { public void run() { frame.validate(); } });
		final LineGraph g = (LineGraph) first(h, LineGraph.class);
		final BufferedImage[] img = new BufferedImage[2];
		// setData runs once, then two fresh images are painted; any differing pixel fails the
		// test.
		edt(new Runnable() { public void run() {
			g.setData();
			for (int i = 0; i < 2; i++) {
				img[i] = new BufferedImage(g.getWidth(), g.getHeight(), BufferedImage.TYPE_INT_RGB);
				g.paint(img[i].getGraphics());
			}
		}});
		for (int x = 0; x < img[0].getWidth(); x++)
			for (int y = 0; y < img[0].getHeight(); y++)
				if (img[0].getRGB(x, y) != img[1].getRGB(x, y)) fail("repaint differs at " + x + "," + y);
	}

	@Test
	public void scatterOfBareColumnsPaintsItsBandAndTellsPercents() throws Exception {
		final PointGraph g = ((UIPointGraphs) showTab(3)).cgGraph;
		edt(new Runnable() { public void run() { frame.validate(); } });
		final BufferedImage img = new BufferedImage(g.getWidth(), g.getHeight(), BufferedImage.TYPE_INT_RGB);
		final java.util.TreeMap tips = new java.util.TreeMap(); // tooltip -> first and last x it shows at
		edt(new Runnable() { public void run() {
			// tenths of a percent, no names nor colours: mean 25%, deviation 50%, so the band runs
			// from left of the axis to 75%
			g.setData(new int[] {0, 0, 0, 1000}, new int[] {10, 10, 10, 10});
			g.setXPercentCol(true);
			g.paint(img.getGraphics());
			for (int x = 0; x < img.getWidth(); x++)
				for (int y = 0; y < img.getHeight(); y++) {
					// The tooltip is probed at every pixel; tips keeps the first and last x at
					// which each text shows.
					String t = g.getToolTipText(new MouseEvent(g, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
					if (t == null) continue;
					if (!tips.containsKey(t)) tips.put(t, new int[] {x, x});
					((int[]) tips.get(t))[1] = x;
				}
		}});
		// The three points at 0% share one tooltip, so only two texts appear.
		assertEquals("[(0.0, 10), (100.0, 10)]", tips.keySet().toString());
		int[] a = (int[]) tips.get("(0.0, 10)"), b = (int[]) tips.get("(100.0, 10)");
		// x0 and x1 are the middles of the two tooltip spans, taken as the x of 0% and 100%; y is
		// 30 px above the bottom.
		int x0 = (a[0] + a[1]) / 2, x1 = (b[0] + b[1]) / 2, y = img.getHeight() - 30, n = 0;
		// the band is blue over white between 55% and 70%
		for (int x = x0 + (x1 - x0) * 55 / 100; x < x0 + (x1 - x0) * 70 / 100; x++) {
			int rgb = img.getRGB(x, y);
			// A pixel counts as band when its blue exceeds its red by more than 8; the span
			// checked, 55% to 70%, lies inside the band that ends at 75%.
			if ((rgb & 0xff) > ((rgb >> 16) & 0xff) + 8) n++;
		}
		// More than a tenth of the 0%–100% width must be band, out of the 15% span scanned.
		assertTrue("band pixels: " + n, n > (x1 - x0) / 10);
	}

	@Test
	public void ratioNamesInANarrowPanel() throws Exception {
		UIRatioGraphs r = (UIRatioGraphs) showTab(2);
		pickPlayers(new String[] {"Alice", "Bob"});
		choose(r.cbGraphSelect, 1);
		final RatioGraph g = r.bgGraph;
		edt(new Runnable() { public void run() {
			// a quarter of 40 px is narrower than the "..." of a cut name; the paint ends without an
			// index exception
			g.setSize(40, 100);
			g.setData();
			g.paint(new BufferedImage(40, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
		}});
	}

	@Test
	public void rankingAveragesKeepFractionsAndEqualValues() throws Exception {
		// Bob and Carol kill each other and Alice kills Dave: equal death points, and Dave's are 0
		ConsoleParser c = new ConsoleParser(new File(STATS, "zz_test_d.dat").getPath());
		// zz_test_d holds one oasis map whose kill lines include Dave; its prefix has tearDown
		// delete it.
		String[] m = map("oasis", new String[] {"Bob was killed by Carol's MP40", "Carol was killed by Bob's MP40", "Dave was killed by Alice's MP40"});
		for (int i = 0; i < m.length; i++)
			c.newLineListener(m[i], new Date(System.currentTimeMillis() - 100000 + i * 1000));
		c.finalizeFile();
		// miRefresh adds zz_test_d to the tree before the tab is shown.
		edt(new Runnable() { public void run() { ui.miRefresh.doClick(); } });
		UIRanking r = (UIRanking) showTab(6);
		pickPlayers(new String[0]);
		JTable t = (JTable) first(r, JTable.class);
		choose((JComboBox) first(r, JComboBox.class), 2); // kills / deaths: 3, 0.5 and 0.5
		// The second JCheckBox in the ranking panel is taken as the average switch; the finally
		// block clicks it again to turn it back.
		final AbstractButton average = (AbstractButton) find(r, javax.swing.JCheckBox.class, new Vector()).get(1);
		edt(new Runnable() { public void run() { average.doClick(); } });
		try {
			// kill points 6, 3, 2.5 and 0.5: mean 3, deviation 2.273
			assertEquals("Bob Carol <world> Alice ", column(t, 1));
			// Each value is (points − 3) / 2.273: Bob (6 − 3) / 2.273 = 1.319, <world> (0.5 − 3) /
			// 2.273 = −1.099; the deviation divides the squares' sum 15.5 by n − 1 = 3.
			assertEquals("1.319 0.0 -1.099 -0.219 ", column(t, 3));
			// Ticking A again drops its maps, so only zz_test_d's oasis counts once d is ticked.
			tick(session(A));
			Pk3TreeNode d = session("zz_test_d");
			expand(d);
			tick(d);
			assertEquals("0.0 0.0 0.0 0.0 ", column(t, 4));
		} finally {
			edt(new Runnable() { public void run() { average.doClick(); } });
		}
	}

	@Test
	public void signatureShowsOnePlayersTags() throws Exception {
		UISignature s = (UISignature) showTab(7);
		pickPlayers(new String[] {"Alice"});
		// tags is read in order: entry 0 holds the picked player's name.
		assertEquals("Alice", ((UISignature.Tag) s.tags.get(0)).value);
		// kills / deaths of both maps: 6 / 2
		assertEquals(new Double(3.0), ((UISignature.Tag) s.tags.get(11)).value);
	}
}
