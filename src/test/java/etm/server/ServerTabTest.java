/*
 * Drives the server module's UIServer in a frame against two local processes started once per
 * class: a game server from stubs/gameserver on a free port and a TeamSpeak server from
 * stubs/teamspeak. A dead address is also kept, where nothing answers. setUp clears the server
 * settings group and shortens its timeouts, favourites writes the numbered favourite keys, and
 * build constructs the module, which reads them. Clicks that may open a modal dialog or start a
 * query go through later, and the test thread then waits for a dialog or, in refreshWith, for the
 * query worker; other component work runs through edt.
 */
package etm.server;

import static org.junit.Assert.*;

import etm.ModuleMain;
import etm.SwingFind;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.ui.ProgressDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import com.sun.management.UnixOperatingSystemMXBean;
import etm.util.et.server.Quake3Server;
import etm.util.et.server.TSServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the server tab as etm.server.Main builds it, against the game server and TeamSpeak
 * stand-ins of stubs/gameserver and stubs/teamspeak.
 */
public class ServerTabTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static, so both processes start once in startStubs and serve every test until stopStubs
	 * destroys them.
	 */
	static Process game, ts;
	static int gamePort, deadPort;
	static String stub, dead;
	Hashtable settings;
	JFrame frame;
	UIServer ui;

	@BeforeClass
	public static void startStubs() throws Exception {
		ModuleMain.initSettings(false);
		// The stubs folder is resolved two levels above the working folder.
		File root = new File(System.getProperty("user.dir")).getParentFile().getParentFile();
		// Both ports come from freePort; the game server binds gamePort and nothing binds
		// deadPort, so queries to dead go unanswered.
		gamePort = freePort();
		deadPort = freePort();
		stub = "127.0.0.1:" + gamePort;
		dead = "127.0.0.1:" + deadPort;
		// Runs GameServer.java as a single-file source program with the port and "secret" as
		// arguments; its output goes to gameserver.log in the working folder.
		game = new ProcessBuilder("java", "stubs/gameserver/GameServer.java", "" + gamePort, "secret")
			.directory(root).redirectErrorStream(true).redirectOutput(new File("gameserver.log")).start();
		ts = new ProcessBuilder("java", "stubs/teamspeak/TeamSpeakServer.java", "8767")
			.directory(root).redirectErrorStream(true).redirectOutput(new File("teamspeak.log")).start();
		// Waits up to 100 × 200 ms for a TCP accept on loopback port 51234, the port
		// teamSpeakQueryFailsWhenTheServerHangsUp shows TSServer connecting to; after the last try
		// the loop ends without failing.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", 51234).close();
				break;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		// A 2000 ms timeout for the warm-up queries below; setUp clears the group and sets 300 for
		// the tests.
		Settings.getGroup("server").put("queryTimeout", "2000");
		// Polls the game server up to 50 times until queryStatus answers non-null, so the first
		// test finds it answering.
		for (int i = 0; i < 50 && new etm.util.et.server.Quake3Server("127.0.0.1", gamePort).queryStatus() == null; i++)
			Thread.sleep(200);
	}

	@AfterClass
	public static void stopStubs() {
		game.destroy();
		ts.destroy();
	}

	@Before
	public void setUp() {
		settings = Settings.getGroup("server");
		// Clearing drops keys left by an earlier test, such as psdN passwords; count and tsCount
		// of 0 mean no favourites unless a test calls favourites before build.
		settings.clear();
		settings.put("queryTimeout", "300");
		settings.put("waitBadServer", "0");
		settings.put("checkStartup", "0");
		settings.put("count", "0");
		settings.put("tsCount", "0");
	}

	@After
	public void tearDown() throws Exception {
		edt(() -> {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) w[i].dispose();
		});
	}

	// ----- helpers

	static int freePort() throws Exception {
		// A UDP socket with no port given binds an ephemeral one; its number is read and the
		// socket closed so the caller can use it.
		DatagramSocket s = new DatagramSocket();
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	void favourites(String[] servers, String[] tsServers) {
		// Keys are numbered from 1: favourites({dead, stub}, {a}) sets count=2, server1=dead,
		// server2=stub, tsCount=1 and tsServer1=a.
		settings.put("count", "" + servers.length);
		for (int i = 0; i < servers.length; i++) settings.put("server" + (i + 1), servers[i]);
		settings.put("tsCount", "" + tsServers.length);
		for (int i = 0; i < tsServers.length; i++) settings.put("tsServer" + (i + 1), tsServers[i]);
	}

	/** Builds the module in a frame as ModuleMain.createFrame does. */
	void build() throws Exception {
		edt(() -> {
			frame = new JFrame();
			ui = new UIServer("server", frame);
			frame.getContentPane().add(ui);
			frame.setSize(800, 600);
			frame.setVisible(true);
			ui.onRefresh();
		});
	}

	/** Runs a click that opens a modal dialog, without waiting for it. */
	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	static void clickLater(AbstractButton b) {
		later(() -> b.doClick());
	}

	/** Clicks a button, then waits for the query worker it starts and closes the progress dialog. */
	void refreshWith(AbstractButton b) throws Exception {
		// Cleared so the loop below waits for the worker this click starts, not one from an
		// earlier refresh.
		ui.tbList.worker = null;
		clickLater(b);
		while (ui.tbList.worker == null) Thread.sleep(50);
		// get blocks the test thread until the query worker has finished.
		ui.tbList.worker.get();
		// once the EDT has shown the dialog (it may still be open though the query ended)
		edt(() -> {});
		edt(() -> {
			Window[] w = Window.getWindows();
			for (int j = 0; j < w.length; j++) if (w[j] instanceof ProgressDialog) w[j].dispose();
		});
	}

	static Component find(Container c, Class type, String text) {
		return SwingFind.first(c, type, text);
	}

	/** Waits for a shown dialog of the given class holding a component of type/text. */
	static JDialog dialog(Class dlgType, Class type, String text) throws Exception {
		// 100 scans 100 ms apart, about 10 seconds; isInstance lets subclasses of dlgType match,
		// and the cast expects dlgType to be a JDialog type.
		for (int n = 0; n < 100; n++) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++)
				if (dlgType.isInstance(w[i]) && w[i].isShowing() && find((Container) w[i], type, text) != null)
					return (JDialog) w[i];
			Thread.sleep(100);
		}
		fail("no dialog with " + text);
		return null;
	}

	static void clickIn(JDialog d, String text) throws Exception {
		clickLater((AbstractButton) find(d, AbstractButton.class, text));
	}

	static Vector column(JTable t, int col) {
		Vector v = new Vector();
		for (int i = 0; i < t.getRowCount(); i++) v.add(t.getValueAt(i, col));
		return v;
	}

	static String lang(String key) {
		return (String) StringTable.getGroup("server").get(key);
	}

	// ----- jobs

	@Test
	public void tabBuildsAndFollowsALanguageChange() throws Exception {
		build();
		// Three tabs, with the TeamSpeak info tab at index 2; the finally block puts the old
		// tabInfo string back because StringTable is shared by later tests.
		assertEquals(3, ui.tabs.getTabCount());
		assertEquals(lang("tabTSInfo"), ui.tabs.getTitleAt(2));
		Hashtable strings = StringTable.getGroup("server");
		String old = lang("tabInfo");
		strings.put("tabInfo", "Info");
		try {
			edt(() -> ui.onLangChange());
			assertEquals("Info", ui.tabs.getTitleAt(1));
		} finally {
			strings.put("tabInfo", old);
		}
	}

	@Test
	public void refreshQueriesAllFavouritesAndShowsTheSilentOnesAsFailed() throws Exception {
		// dead is listed first, yet row 0 holds the answering server; the silent one keeps its
		// address as name and shows 999 in column 3, and the TeamSpeak entry that does not answer
		// shows -1 in column 1.
		favourites(new String[] {dead, stub}, new String[] {"127.0.0.1:9999", "127.0.0.1:8767"});
		build();
		refreshWith((AbstractButton) get(ui.tbList, "bRefresh"));
		TableModel et = ((JTable) get(ui.tbList, "tETList")).getModel();
		assertEquals(2, et.getRowCount());
		assertEquals("^1Stub ^4Server", et.getValueAt(0, 0));
		assertEquals("oasis", et.getValueAt(0, 1));
		assertEquals("5 / 16 (4)", et.getValueAt(0, 2));
		assertEquals(dead, et.getValueAt(1, 0));
		assertEquals(new Integer(999), et.getValueAt(1, 3));
		TableModel tsm = ((JTable) get(ui.tbList, "tTSList")).getModel();
		assertEquals("127.0.0.1:8767", tsm.getValueAt(0, 0));
		assertEquals(new Integer(4), tsm.getValueAt(0, 1));
		assertEquals(new Integer(-1), tsm.getValueAt(1, 1));
	}

	@Test
	public void addAndRemoveAServerWithItsStoredPassword() throws Exception {
		// psd1 is stored for the first favourite, stub, so removing row 0 must drop it along with
		// the server.
		favourites(new String[] {stub, dead}, new String[0]);
		settings.put("psd1", "one");
		build();
		int other = freePort();
		JTextField port = (JTextField) get(ui.tbList, "tfPort");
		AbstractButton add = (AbstractButton) get(ui.tbList, "bAdd");
		// Adding opens no dialog, so the click runs through the waiting edt call and count is
		// already 3 after it.
		edt(() -> {
			port.setText("" + other);
			add.doClick();
		});
		assertEquals("3", settings.get("count"));
		assertEquals("127.0.0.1:" + other, settings.get("server3"));
		JTable t = (JTable) get(ui.tbList, "tETList");
		assertEquals(3, t.getRowCount());

		// the remove button of the first row, then Yes
		later(() -> {
			// Editing column 4 puts the row's remove button in place as cell editor; the click is
			// queued through later because it opens a Yes/No question.
			t.editCellAt(0, 4);
			((AbstractButton) t.getEditorComponent()).doClick();
		});
		// The Yes label comes from the look and feel's option pane text, the same text the dialog
		// uses.
		clickIn(dialog(JDialog.class, JButton.class, UIManager.getString("OptionPane.yesButtonText")),
			UIManager.getString("OptionPane.yesButtonText"));
		// Removal ends after the dialog, so count is polled for up to 5 seconds and an empty edt
		// call lets queued table updates run before the checks.
		for (int i = 0; i < 50 && !"2".equals(settings.get("count")); i++) Thread.sleep(100);
		edt(() -> {});
		assertEquals("2", settings.get("count"));
		// The remaining servers shift down: server2 becomes server1, server3 becomes server2, and
		// server3 is removed.
		assertEquals(dead, settings.get("server1"));
		assertEquals("127.0.0.1:" + other, settings.get("server2"));
		assertNull(settings.get("server3"));
		assertNull(settings.get("psd1"));
		assertEquals(2, t.getRowCount());
		assertEquals(dead, t.getValueAt(0, 0));
	}

	@Test
	public void importTakesTheServersPickedFromTheServerCache() throws Exception {
		File et = tmp.newFolder("et");
		File profile = new File(et, "etmain/profiles/player");
		profile.mkdirs();
		RandomAccessFile cache = new RandomAccessFile(new File(profile, "servercache.dat"), "rw");
		int[] ports = {gamePort, deadPort};
		for (int i = 0; i < 2; i++) {
			// For example the second record starts at 950288 + 232 = 950520 and its port at
			// 950534.
			long pos = 950288 + 232 * i;
			cache.seek(pos);
			cache.write(new byte[] {127, 0, 0, 1});
			cache.seek(pos + 14);
			cache.writeShort(ports[i]);
			cache.write(("server" + i).getBytes());
		}
		// setLength extends the file past the two written records, to 950288 + 3 × 232 = 950984
		// bytes.
		cache.setLength(950288 + 232 * 3);
		cache.close();
		// etpath points at this folder so the import dialog reads etmain/profiles from it.
		Settings.getGroup("global").put("etpath", et.getPath());
		build();

		clickLater((AbstractButton) get(ui.tbList, "bImport"));
		JDialog d = dialog(ImportDialog.class, JButton.class, lang("impDlg_bImport"));
		JTree tree = (JTree) get(d, "tServers");
		// tick the profile's check box, which ticks its servers
		edt(() -> {
			// Expanding the root row puts the profile at row 1; its editor's check box is clicked
			// on the event thread.
			tree.expandRow(0);
			tree.startEditingAtPath(tree.getPathForRow(1));
			((JCheckBox) tree.getCellEditor().getTreeCellEditorComponent(tree, tree.getPathForRow(1).getLastPathComponent(),
				false, false, false, 1)).doClick();
		});
		// Import starts a query worker as Refresh does, so refreshWith waits for it and closes the
		// progress dialog.
		refreshWith((AbstractButton) find(d, JButton.class, lang("impDlg_bImport")));
		assertEquals("2", settings.get("count"));
		// Servers come in cache order; stub answers with its map oasis while dead shows only its
		// address.
		assertEquals(stub, settings.get("server1"));
		assertEquals(dead, settings.get("server2"));
		TableModel m = ((JTable) get(ui.tbList, "tETList")).getModel();
		assertEquals("oasis", m.getValueAt(0, 1));
		assertEquals(dead, m.getValueAt(1, 0));
	}

	/** Refreshes the list, so the first answering server is the current one, and opens its info tab. */
	void openInfoTab() throws Exception {
		build();
		refreshWith((AbstractButton) get(ui.tbList, "bRefresh"));
		edt(() -> ui.switchToETInfo());
	}

	@Test
	public void infoTabShowsSettingsAndTeamsSortedByHeaderClicks() throws Exception {
		favourites(new String[] {stub}, new String[0]);
		openInfoTab();
		JTable server = (JTable) get(ui.tbETInfo, "tServer");
		Hashtable values = new Hashtable();
		// Rows with a null value are skipped because Hashtable rejects null values.
		for (int i = 0; i < server.getRowCount(); i++)
			if (server.getValueAt(i, 1) != null) values.put(server.getValueAt(i, 0), server.getValueAt(i, 1));
		assertEquals("^1Stub ^4Server", values.get("sv_hostname"));
		// The row labels are read as the table shows them, so the address row is named Adresse.
		assertEquals(stub, values.get("Adresse"));
		assertEquals("5 / 16 (4)", values.get("Clients"));
		assertEquals("2", values.get("Axis"));

		JTable allies = (JTable) get(ui.tbETInfo, "tAllies");
		assertEquals(2, allies.getRowCount());
		assertEquals(1, ((JTable) get(ui.tbETInfo, "tSpec")).getRowCount());
		assertEquals("Dave", ((JTable) get(ui.tbETInfo, "tSpec")).getValueAt(0, 0));
		JTableHeader header = allies.getTableHeader();
		// The click lands 5 px inside column 1's header; the first click sorts ascending, 12
		// before 20, and a second reverses the order.
		Rectangle score = header.getHeaderRect(1);
		Runnable click = () -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED,
			System.currentTimeMillis(), 0, score.x + 5, score.y + 5, 1, false));
		edt(click);
		assertEquals("[^1Alice, ^4Carol^7]", column(allies, 0).toString());
		assertEquals("[12, 20]", column(allies, 1).toString());
		edt(click);
		assertEquals("[^4Carol^7, ^1Alice]", column(allies, 0).toString());
	}

	@Test
	public void joinPasswordIsStoredForItsServer() throws Exception {
		favourites(new String[] {dead, stub}, new String[0]);
		openInfoTab();
		JCheckBox box = (JCheckBox) get(ui.tbETInfo, "cbPassword");
		JTextField field = (JTextField) get(ui.tbETInfo, "stfPassword");
		edt(() -> {
			// Ticks the box, types the password and calls focusLost on the field, which is itself
			// the FocusListener; the value goes under psd2 because stub is favourite 2.
			box.doClick();
			field.setText("letmein");
			((java.awt.event.FocusListener) field).focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		});
		assertEquals("letmein", settings.get("psd2"));

		// a new start finds it again
		tearDown();
		// tearDown only disposes windows, so openInfoTab builds a new UIServer on the same
		// settings.
		openInfoTab();
		JCheckBox box2 = (JCheckBox) get(ui.tbETInfo, "cbPassword");
		assertTrue(box2.isSelected());
		assertEquals("letmein", ((JTextField) get(ui.tbETInfo, "stfPassword")).getText());
		// Unticking removes psd2, and psd1 was never set for dead.
		edt(() -> box2.doClick());
		assertNull(settings.get("psd2"));
		assertNull(settings.get("psd1"));
	}

	@Test
	public void connectOpensTheLaunchDialogFilledIn() throws Exception {
		favourites(new String[] {stub}, new String[0]);
		settings.put("psd1", "letmein");
		openInfoTab();
		clickLater((AbstractButton) get(ui.tbETInfo, "bConnect"));
		// The launch dialog is found by a text field holding the game port; address and password
		// fields are then looked up by their text.
		JDialog d = dialog(etm.quicklaunch.LaunchDialog.class, JTextField.class, "" + gamePort);
		assertNotNull(find(d, JTextField.class, "127.0.0.1"));
		assertNotNull(find(d, JTextField.class, "letmein"));
	}

	@Test
	public void teamSpeakTabShowsChannelsAndPlayers() throws Exception {
		favourites(new String[0], new String[] {"127.0.0.1:8767"});
		build();
		refreshWith((AbstractButton) get(ui.tbList, "bRefresh"));
		edt(() -> ui.switchToTSInfo());
		JTree tree = (JTree) get(ui.tbTSInfo, "tList");
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		// toString of the first three channel nodes; Bob sits under Allies inside Clan War.
		assertEquals("Lobby Clan War AFK", root.getChildAt(0) + " " + root.getChildAt(1) + " " + root.getChildAt(2));
		TreeNode war = root.getChildAt(1);
		assertEquals("Allies", war.getChildAt(0).toString());
		TreeNode bob = war.getChildAt(0).getChildAt(0);
		assertEquals("Bob", bob.toString());

		JTable player = (JTable) get(ui.tbTSInfo, "tPlayerInfo");
		JTable channel = (JTable) get(ui.tbTSInfo, "tChannelInfo");
		// Selecting a player node shows the player table, and selecting a channel node shows the
		// channel table.
		edt(() -> tree.setSelectionPath(new TreePath(((javax.swing.tree.DefaultMutableTreeNode) bob).getPath())));
		assertTrue(player.isShowing());
		assertEquals("Bob", player.getValueAt(0, 1));
		assertEquals("127.0.0.12", player.getValueAt(2, 1));
		edt(() -> tree.setSelectionPath(new TreePath(((javax.swing.tree.DefaultMutableTreeNode) war).getPath())));
		assertTrue(channel.isShowing());
		assertEquals("Match tonight", channel.getValueAt(1, 1));
		assertEquals("0 / 16", channel.getValueAt(2, 1));
		assertEquals(lang("ts_yes"), channel.getValueAt(5, 1));
	}

	@Test
	public void refreshChangesTheTableListsOnlyOnTheEventThread() throws Exception {
		favourites(new String[] {dead, stub}, new String[] {"127.0.0.1:9999"});
		build();
		// the table model reads these lists on the event thread while the query runs
		Vector offEdt = new Vector();
		// Watched records the name of any thread other than the event thread that calls
		// remove(int); offEdt must stay empty.
		class Watched extends Vector {
			public synchronized Object remove(int i) {
				if (!SwingUtilities.isEventDispatchThread()) offEdt.add(Thread.currentThread().getName());
				return super.remove(i);
			}
		}
		// Both lists are replaced before the refresh so every removal during it is watched.
		ui.tbList.mETServers = new Watched();
		ui.tbList.mTSServers = new Watched();
		refreshWith((AbstractButton) get(ui.tbList, "bRefresh"));
		assertEquals("[]", offEdt.toString());
		TableModel et = ((JTable) get(ui.tbList, "tETList")).getModel();
		assertEquals("oasis", et.getValueAt(0, 1));
		assertEquals(dead, et.getValueAt(1, 0));
		assertEquals(new Integer(-1), ((JTable) get(ui.tbList, "tTSList")).getModel().getValueAt(0, 1));
	}

	@Test
	public void teamSpeakQueryFailsWhenTheServerHangsUp() throws Exception {
		// the query port is fixed, so this server takes another loopback address
		ServerSocket hangUp = new ServerSocket(51234, 5, InetAddress.getByName("127.0.0.24"));
		// Accepts one connection and closes it at once; the IOException accept throws once the
		// socket is closed is ignored.
		new Thread(() -> {
			try {
				hangUp.accept().close();
			} catch (IOException e) {}
		}).start();
		try {
			TSServer sv = new TSServer("127.0.0.24", 8767);
			assertFalse(sv.queryStatus());
			assertNull(sv.getServerStatus());
		} finally {
			hangUp.close();
		}
	}

	@Test
	public void unansweredQueriesReleaseTheirSockets() throws Exception {
		settings.put("queryTimeout", "100");
		// The cast holds only on JVMs whose operating system bean is the Unix one.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long before = os.getOpenFileDescriptorCount();
		// Six queries to the silent port, each timing out after 100 ms and returning null; fewer
		// than three descriptors may stay open afterwards.
		for (int i = 0; i < 6; i++) assertNull(new Quake3Server("127.0.0.1", deadPort).queryStatus());
		assertTrue(os.getOpenFileDescriptorCount() - before < 3);
	}

	@Test
	public void passwordFieldLeavesTheKeyOfTheServerShownBefore() throws Exception {
		favourites(new String[] {stub}, new String[0]);
		settings.put("psd1", "one");
		openInfoTab();
		JCheckBox box = (JCheckBox) get(ui.tbETInfo, "cbPassword");
		assertTrue(box.isSelected());
		// the same server under another name is not in the list
		Quake3Server other = new Quake3Server("localhost", gamePort);
		assertNotNull(other.queryStatus());
		// onRefresh then reads this object from currentSv; ticking the box for it leaves psd1
		// untouched.
		settings.put("currentSv", other);
		edt(() -> ui.tbETInfo.onRefresh());
		assertFalse(box.isSelected());
		assertEquals("", ((JTextField) get(ui.tbETInfo, "stfPassword")).getText());
		edt(() -> box.doClick());
		assertEquals("one", settings.get("psd1"));
	}

	@Test
	public void importWithoutAGameFolderShowsAnEmptyTree() throws Exception {
		// A folder that does not exist gives a tree root without children; Cancel closes the
		// dialog.
		Settings.getGroup("global").put("etpath", new File(tmp.getRoot(), "none").getPath());
		build();
		clickLater((AbstractButton) get(ui.tbList, "bImport"));
		JDialog d = dialog(ImportDialog.class, JButton.class, lang("impDlg_bImport"));
		assertEquals(0, ((TreeNode) ((JTree) get(d, "tServers")).getModel().getRoot()).getChildCount());
		clickIn(d, lang("impDlg_bCancel"));
	}
}
