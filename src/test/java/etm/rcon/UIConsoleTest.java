/*
 * Drives the rcon console window end to end through Swing: each test builds a UIConsole on the
 * event-dispatch thread, cancels or fills its connect dialog, types lines into the input field as
 * key events, and reads back the output pane, the settings group and inner panels through
 * reflection on private fields. Tests that need replies first start a separate Java game-server
 * process on a free UDP port and wait until it reports it is listening. The settings and lang
 * groups, frame, server and port are shared per test; open() must run before any helper that reads
 * frame's fields, and tearDown stops the player-list lookup, disposes the window and kills the
 * process.
 */
package etm.rcon;

import static org.junit.Assert.*;

import etm.ModuleMain;
import etm.util.Settings;
import etm.util.StringTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UIConsoleTest {
	/**
	 * Gives the dump test a fresh directory that is deleted after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Live groups, not copies read once: values put into settings are what UIConsole reads, and
	 * assertions read back what it stores there.
	 */
	Hashtable settings, lang;
	UIConsole frame;
	Process server;
	int port;

	@Before
	public void setUp() {
		ModuleMain.initSettings(false);
		StringTable.loadTable("english");
		lang = StringTable.getGroup("rcon");
		settings = Settings.getGroup("rcon");
		// Cleared so values from the stored settings file or an earlier test cannot change what
		// the dialog shows; only the two keys below are set.
		settings.clear();
		settings.put("waitServer", "0");
		settings.put("autostartList", "0");
	}

	@After
	public void tearDown() throws Exception {
		if (frame != null) {
			// Runs on the event thread, and the lookup is stopped before the window goes, so no
			// lookup keeps running into the next test.
			edt(() -> { list().stopLookup(); frame.dispose(); });
		}
		// @After runs even when a test fails, so a failed test never leaves the server process
		// running.
		if (server != null)
			server.destroy();
	}

	/** Connect dialog: an empty field is refused; the values are kept only with Remember on. */
	@Test
	public void connectDialog() throws Exception {
		settings.put("con_host", "127.0.0.1");
		settings.put("con_port", "27960");
		settings.put("con_password", "");
		JDialog dlg = open();
		JTextField[] f = fields(dlg);
		assertEquals("127.0.0.1", f[0].getText());
		// later, not edt: the test thread stays free to find and close the error dialog while the
		// click is still in progress.
		later(() -> button(dlg, "conDlg_bConnect").doClick());
		JDialog msg = waitDialog((String)lang.get("conDlg_erTlValidateFields"));
		assertTrue(dlg.isShowing());
		edt(() -> msg.dispose());
		edt(() -> { f[0].setText("localhost"); f[1].setText("27961"); f[2].setText("pw"); });
		edt(() -> button(dlg, "conDlg_bConnect").doClick());
		waitFor(() -> !dlg.isShowing());
		waitFor(() -> output().contains(lang.get("output_connected") + "localhost:27961"));
		// Remember was off, so the stored values are still the ones put in before the dialog
		// opened.
		assertEquals("127.0.0.1", settings.get("con_host"));
		assertEquals("0", settings.get("con_remember"));

		// "connect" alone opens the dialog again; with Remember on the values are stored
		later(() -> type("connect"));
		JDialog dlg2 = waitDialog((String)lang.get("conDlg_title"));
		JTextField[] f2 = fields(dlg2);
		assertEquals("127.0.0.1", f2[0].getText());
		edt(() -> { f2[0].setText("localhost"); f2[2].setText("pw"); button(dlg2, "conDlg_cbRemember").setSelected(true); });
		edt(() -> button(dlg2, "conDlg_bConnect").doClick());
		waitFor(() -> !dlg2.isShowing());
		assertEquals("localhost", settings.get("con_host"));
		assertEquals("pw", settings.get("con_password"));
		assertEquals("1", settings.get("con_remember"));
	}

	@Test
	public void rememberUntickedClearsTheStoredPassword() throws Exception {
		settings.put("con_password", "old");
		settings.put("con_remember", "1");
		JDialog dlg = open();
		AbstractButton remember = button(dlg, "conDlg_cbRemember");
		assertTrue(remember.isSelected());
		// Unticking and connecting in one event-thread call means both asserts see the result of
		// the click.
		edt(() -> { remember.setSelected(false); button(dlg, "conDlg_bConnect").doClick(); });
		assertEquals("0", settings.get("con_remember"));
		assertEquals("", settings.get("con_password"));
	}

	/** connect host:port "password" typed in the console, then commands and their replies. */
	@Test
	public void consoleCommands() throws Exception {
		startServer();
		cancel(open());
		edt(() -> type("status"));
		// Before any connect, a command is answered locally with the not-connected line.
		assertTrue(output().endsWith(lang.get("output_notConnected") + "\n"));
		edt(() -> type("connect 127.0.0.1"));
		// A target without :port is refused with the bad-arguments line.
		assertTrue(output().endsWith(lang.get("output_connect_badArgs") + "\n"));
		edt(() -> type("connect 127.0.0.1:" + port + " \"pw\""));
		assertTrue(output().endsWith(lang.get("output_connect_ok") + "127.0.0.1:" + port + "\n"));
		edt(() -> type("status"));
		String out = output();
		assertTrue(out, out.contains("map: oasis") && out.contains("Alice") && out.contains("Bob"));
		edt(() -> type("clientkick 1"));
		assertTrue(output().endsWith("Bob was kicked\n"));
		edt(() -> type("map radar"));
		edt(() -> type("status"));
		// Only the text after the last echoed /status is checked, since earlier replies still name
		// the old map and the kicked player.
		out = output().substring(output().lastIndexOf("/status"));
		assertTrue(out, out.contains("map: radar") && !out.contains("Bob"));
		// The wrong password is not checked at connect; the server's refusal shows on the next
		// command.
		edt(() -> type("connect 127.0.0.1:" + port + " \"wrong\""));
		edt(() -> type("status"));
		assertTrue(output().endsWith("Bad rconpassword.\n"));
	}

	/** The local commands clr and dump <file>. */
	@Test
	public void localCommands() throws Exception {
		cancel(open());
		edt(() -> type("dump"));
		assertTrue(output().endsWith(lang.get("output_dump_missingArg") + "\n"));
		File f = new File(tmp.getRoot(), "console.txt");
		String before = output();
		edt(() -> type("dump " + f.getPath()));
		// The file holds the output as it was plus the echoed /dump line, so the dump is written
		// after the echo and before the success line.
		assertEquals(before + "/dump " + f.getPath() + "\n", new String(Files.readAllBytes(f.toPath())));
		assertTrue(output().endsWith(lang.get("output_dump_ok") + "\n"));
		// a server command that only begins with a local command's name goes to the server
		edt(() -> type("dumpuser"));
		assertTrue(output().endsWith("/dumpuser\n" + lang.get("output_notConnected") + "\n"));
		edt(() -> type("clr"));
		// clr empties the output pane completely.
		assertEquals("", output());
	}

	/** Up and Down walk the history, also past 50 commands. */
	@Test
	public void history() throws Exception {
		cancel(open());
		// 59 say lines plus dump make 60 entries, more than 50.
		edt(() -> { for (int i = 1; i < 60; i++) type("say " + i); type("dump"); });
		assertTrue(output().endsWith("/dump\n" + lang.get("output_dump_missingArg") + "\n"));
		edt(() -> key(KeyEvent.VK_UP));
		assertEquals("dump", input().getText());
		// 70 presses overshoot the oldest entry; the field stays on say 1, so none of the 60
		// entries was dropped.
		edt(() -> { for (int i = 0; i < 70; i++) key(KeyEvent.VK_UP); });
		assertEquals("say 1", input().getText());
		edt(() -> key(KeyEvent.VK_DOWN));
		assertEquals("say 2", input().getText());
		// From say 2, 58 presses reach dump and the 59th steps past the newest entry to an empty
		// field.
		edt(() -> { for (int i = 0; i < 59; i++) key(KeyEvent.VK_DOWN); });
		assertEquals("", input().getText());
		// Down on the empty field does nothing more; one Up returns to the newest entry.
		edt(() -> { key(KeyEvent.VK_DOWN); key(KeyEvent.VK_UP); });
		assertEquals("dump", input().getText());
	}

	/** Player list: status and pb_sv_plist merged; Start, Refresh and Stop. */
	@Test
	public void playerList() throws Exception {
		UIList ui = startedList();
		assertEquals(lang.get("pList_stop"), ui.bStart.getText());
		// Alice is client 0 and PunkBuster slot 1; both lists' fields are in one row
		assertEquals(new Integer(0), ui.tKeys.getValueAt(0, 0));
		assertEquals(new Integer(1), ui.tKeys.getValueAt(0, 1));
		Player p = (Player)ui.pList.list.get(0);
		assertEquals("^1Alice", p.name);
		assertEquals("127.0.0.1:27000", p.address);
		assertEquals(12, p.score);
		assertEquals(25000, p.rate);
		assertEquals("OK", p.status);
		assertEquals("W", p.os);
		assertTrue(p.guid.length() >= 32);
		assertEquals(4, ((Player)ui.pList.list.get(3)).slot);
		// Kicking client 1 and refreshing drops the row count from 5 to 4.
		edt(() -> type("clientkick 1"));
		edt(() -> ui.bRefresh.doClick());
		waitFor(() -> ui.tData.getRowCount() == 4);
		// Waits for the events queued by the lookup to finish before the button is checked.
		edt(() -> {});
		// While running the button reads Stop; a click stops the timer and sets it back to Start.
		edt(() -> ui.bStart.doClick());
		assertEquals(lang.get("pList_start"), ui.bStart.getText());
		assertFalse(ui.timer.isRunning());
	}

	@Test
	public void negativeScoreKeepsItsSign() {
		PlayerList pl = new PlayerList();
		// The status text is parsed directly, without window or server; the score column holds -3.
		pl.parseStatusList("map: oasis\nnum score ping name            lastmsg address               qport rate\n"
			+ "--- ----- ---- --------------- ------- --------------------- ----- -----\n"
			+ "  0    -3   40 Neg                   0 127.0.0.1:27000       10000 25000\n");
		Player p = (Player)pl.list.get(0);
		assertEquals(-3, p.score);
		assertEquals(40, p.ping);
		assertEquals("Neg", p.name);
	}

	@Test
	public void refreshAfterStopLooksUpOnce() throws Exception {
		UIList ui = startedList();
		// Stop, kick and refresh in one event: refresh does one lookup and leaves the timer
		// stopped.
		edt(() -> { ui.bStart.doClick(); type("clientkick 1"); ui.bRefresh.doClick(); });
		waitFor(() -> ui.tData.getRowCount() == 4);
		edt(() -> {});
		assertFalse(ui.timer.isRunning());
		assertEquals(lang.get("pList_start"), ui.bStart.getText());
	}

	/** Command tabs: groups open and close, a command shows its description and is built for the selected player. */
	@Test
	public void commandList() throws Exception {
		startServer();
		cancel(open());
		UICommandList ui = (UICommandList)field("uiCmdList");
		// One tab per command set, seven in all.
		assertEquals(7, ui.tbCmdSets.getTabCount());
		assertEquals(lang.get("pCmdList_set1"), ui.tbCmdSets.getTitleAt(0));
		JTable t = ui.tCmdSets[0];
		int rows = t.getRowCount();
		CommandGroup g = (CommandGroup)t.getValueAt(0, 0);
		// Group rows render the translated text looked up by pCmdList_ plus the group name.
		assertEquals(lang.get("pCmdList_" + g.name), renderedText(t, 0));
		// a click on a group row opens it, F2 on it closes it; the table follows
		edt(() -> click(t, 0));
		// Opening a group adds one row per command, so the height grows by that many row heights.
		waitFor(() -> t.getHeight() == (rows + g.cmdList.size()) * t.getRowHeight());
		assertTrue(g.expanded);
		waitFor(() -> !t.isEditing());
		// Waits for the click's edit to end and for focus, so the F2 press reaches the table
		// itself.
		waitFor(() -> t.isFocusOwner());
		edt(() -> t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
		waitFor(() -> t.getHeight() == rows * t.getRowHeight());
		assertFalse(g.expanded);

		edt(() -> select(ui, "clientkick"));
		// With no player selected the {num} placeholder stays in the built command.
		assertEquals("clientkick {num}", input().getText().trim());
		assertEquals(find(ui, "clientkick").description, ui.taDesc[0].getText());

		edt(() -> type("connect 127.0.0.1:" + port + " \"pw\""));
		UIList list = list();
		edt(() -> list.bStart.doClick());
		waitFor(() -> list.tData.getRowCount() == 5);
		edt(() -> {});
		edt(() -> list.tData.setRowSelectionInterval(2, 2));
		// Selecting row 2 puts that player's client number in place of {num}.
		assertEquals("clientkick 2", input().getText().trim());
		Player p = (Player)list.pList.list.get(2);
		edt(() -> select(ui, "pb_sv_kick"));
		// pb_sv_kick takes the PunkBuster slot, which here is the client number plus one.
		assertEquals("pb_sv_kick 3 <minutes> <reason>", input().getText());
		edt(() -> select(ui, "pb_sv_banguid"));
		assertEquals("pb_sv_banguid " + p.guid + " \"Carol\" 127.0.0.1:27002 <reason>", input().getText());
	}

	/** Window size, position and dividers are kept across a restart. */
	@Test
	public void geometryKept() throws Exception {
		cancel(open());
		edt(() -> frame.setBounds(40, 30, 900, 760));
		// The window writes its size and position into settings as it moves, so the test waits for
		// both.
		waitFor(() -> "900".equals(settings.get("size_width")) && "40".equals(settings.get("pos_x")));
		Field fh = UIConsole.class.getDeclaredField("spHorizontal"), fv = UIConsole.class.getDeclaredField("spVertical");
		fh.setAccessible(true);
		fv.setAccessible(true);
		edt(() -> { sp(fh).setDividerLocation(300); sp(fv).setDividerLocation(250); frame.validate(); });
		// The divider is stored as a fraction of the usable width; with a pane 610 wide and a
		// 10-pixel divider, 300 / 600 = 0.5.
		float h = 300f / (sp(fh).getWidth() - sp(fh).getDividerSize());
		waitFor(() -> Float.parseFloat((String)settings.get("horizontal_divider")) == h);
		Settings.saveSortedSettings();
		edt(() -> frame.dispose());
		// The group is fetched again after the reload, so the test reads the values the reloaded
		// settings hold.
		Settings.loadSettings();
		settings = Settings.getGroup("rcon");
		cancel(open());
		assertEquals(new java.awt.Rectangle(40, 30, 900, 760), frame.getBounds());
		// Allows 2 pixels because the location is rebuilt from the stored fraction.
		waitFor(() -> Math.abs(sp(fh).getDividerLocation() - 300) <= 2 && Math.abs(sp(fv).getDividerLocation() - 250) <= 2);
	}

	// ---- helpers

	Command find(UICommandList ui, String name) {
		// Walks every set, group and command; returns the first whose command string matches, or
		// null.
		for (int i = 0; i < ui.cmdList.getSetCount(); i++)
			for (int j = 0; j < ui.cmdList.getSet(i).size(); j++) {
				CommandGroup g = (CommandGroup)ui.cmdList.getSet(i).get(j);
				for (int k = 0; k < g.cmdList.size(); k++)
					if (((Command)g.cmdList.get(k)).command.equals(name))
						return (Command)g.cmdList.get(k);
			}
		return null;
	}

	/** Opens the tab and the group holding the command, and clicks its row. */
	void select(UICommandList ui, String name) {
		Command c = find(ui, name);
		for (int i = 0; i < ui.tCmdSets.length; i++) {
			JTable t = ui.tCmdSets[i];
			for (int row = 0; row < t.getRowCount(); row++) {
				Object v = t.getValueAt(row, 0);
				// Clicking a closed group that holds the command opens it, inserting its rows
				// below; the loop rereads getRowCount, so it reaches them.
				if (v instanceof CommandGroup && !((CommandGroup)v).expanded && ((CommandGroup)v).cmdList.contains(c))
					click(t, row);
				if (v == c) {
					ui.tbCmdSets.setSelectedIndex(i);
					click(t, row);
					return;
				}
			}
		}
		// Reached only when no tab shows the command even after its group was opened.
		fail(name);
	}

	javax.swing.JSplitPane sp(Field f) {
		try {
			return (javax.swing.JSplitPane)f.get(frame);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Connects to a started game-server stand-in and starts the player list; returns the list after its first lookup. */
	UIList startedList() throws Exception {
		startServer();
		cancel(open());
		UIList ui = list();
		edt(() -> type("connect 127.0.0.1:" + port + " \"pw\""));
		edt(() -> ui.bStart.doClick());
		// The server reports five players, so five rows mean the first lookup has filled the
		// table.
		waitFor(() -> ui.tData.getRowCount() == 5);
		edt(() -> {}); // the lookup runs as one event; this waits for its end
		return ui;
	}

	/** Builds the console as etm.rcon.Main does; returns the connect dialog it opens. */
	JDialog open() throws Exception {
		edt(() -> { frame = new UIConsole(); frame.setVisible(true); });
		// later, because the refresh opens the connect dialog and the test must find it meanwhile.
		later(() -> frame.onRefresh());
		return waitDialog((String)lang.get("conDlg_title"));
	}

	void cancel(JDialog dlg) throws Exception {
		edt(() -> button(dlg, "conDlg_bCancel").doClick());
		// Cancelling is complete once the console has written its first output.
		waitFor(() -> output().length() > 0);
	}

	JDialog waitDialog(String title) throws Exception {
		// One-element array, since the lambda cannot assign a local; if several dialogs match, the
		// last one found wins.
		JDialog[] d = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle()))
					d[0] = (JDialog)w;
			return d[0] != null;
		});
		return d[0];
	}

	/**
	 * Depth-first component order; the tests rely on host, port and password coming in that order.
	 */
	JTextField[] fields(Container c) {
		java.util.Vector v = new java.util.Vector();
		collect(c, JTextField.class, v);
		return (JTextField[])v.toArray(new JTextField[0]);
	}

	/**
	 * Matches buttons by their translated caption, failing with the key when none has it.
	 */
	AbstractButton button(Container c, String key) {
		java.util.Vector v = new java.util.Vector();
		collect(c, AbstractButton.class, v);
		for (int i = 0; i < v.size(); i++)
			if (lang.get(key).equals(((AbstractButton)v.get(i)).getText()))
				return (AbstractButton)v.get(i);
		throw new AssertionError(key);
	}

	void collect(Container c, Class cl, java.util.Vector v) {
		for (Component k : c.getComponents()) {
			if (cl.isInstance(k))
				v.add(k);
			if (k instanceof Container)
				collect((Container)k, cl, v);
		}
	}

	void click(JTable t, int row) {
		java.awt.Rectangle r = t.getCellRect(row, 0, true);
		long w = System.currentTimeMillis();
		// Press and release 5 pixels inside the cell; only the press carries the button-down mask.
		t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, w, InputEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
		t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, w, 0, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
	}

	String renderedText(JTable t, int row) {
		Component c = t.prepareRenderer(t.getCellRenderer(row, 0), row, 0);
		// Expects the renderer to be a JLabel, as the group rows' renderer is.
		return ((javax.swing.JLabel)c).getText();
	}

	UIList list() {
		return (UIList)field("uiList");
	}

	JTextField input() {
		return (JTextField)field("tfInput");
	}

	String output() {
		try {
			// Returns the whole document text of the output pane.
			return ((JTextPane)field("tpOutput")).getDocument().getText(0, ((JTextPane)field("tpOutput")).getDocument().getLength());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	Object field(String name) {
		try {
			Field f = UIConsole.class.getDeclaredField(name);
			f.setAccessible(true);
			// Reads a private field of the current frame, so open() must have run.
			return f.get(frame);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Types a line into the input field and presses Enter. */
	void type(String cmd) {
		input().setText(cmd);
		key(KeyEvent.VK_ENTER);
	}

	void key(int code) {
		// Enter carries a newline key char, other keys CHAR_UNDEFINED; only KEY_PRESSED is sent,
		// with no typed or released event.
		char c = code == KeyEvent.VK_ENTER ? '\n' : KeyEvent.CHAR_UNDEFINED;
		input().dispatchEvent(new KeyEvent(input(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
	}

	void startServer() throws Exception {
		// Binding port 0 lets the system pick a free UDP port; the socket is closed so the server
		// can bind that port.
		DatagramSocket s = new DatagramSocket(0);
		port = s.getLocalPort();
		s.close();
		// The working directory's grandparent is used so the relative source path of the server
		// resolves.
		File root = new File(System.getProperty("user.dir")).getParentFile().getParentFile();
		server = new ProcessBuilder("java", "stubs/gameserver/GameServer.java", "" + port, "pw")
			.directory(root).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		while ((line = in.readLine()) != null && !line.contains("listening"));
		assertNotNull(line);
		// Keeps reading the server's output so its pipe never fills and blocks it; daemon, so it
		// never keeps the JVM alive.
		Thread drain = new Thread(() -> { try { while (in.readLine() != null); } catch (Exception e) {} });
		drain.setDaemon(true);
		drain.start();
	}

	static void edt(Runnable r) throws Exception {
		// Blocks until the task has run on the event thread; calling it from that thread would
		// throw.
		SwingUtilities.invokeAndWait(r);
	}

	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 seconds, then asserts the condition once more.
	 */
	static void waitFor(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(c.getAsBoolean());
	}
}
