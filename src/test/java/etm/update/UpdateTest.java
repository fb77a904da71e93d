/*
 * Tests the update tab end to end against a local HttpServer that serves a temporary host folder.
 * Each test writes a version.txt into that folder, points the "update" settings group at the
 * server, builds UIUpdate in a frame, and drives it through the Swing event thread. The code under
 * test opens option panes and a DownloadUpdate dialog, so the helpers find them by polling
 * Window.getWindows and the tests wait by polling too. Files the update writes land in the working
 * directory, and each test deletes them by the names in MADE before and after it runs. The last
 * test runs the Updater class in its own JVM to check the install step.
 */
package etm.update;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import etm.ModuleMain;
import etm.SwingFind;
import etm.util.Settings;
import etm.util.StringTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.Executors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** The update tab against a local update host (an HttpServer serving a temp folder). */
public class UpdateTest
{
	/**
	 * Holds the host folder and the program folders of the updater test, and is removed after each
	 * test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Caps each test at 60 seconds, so a modal dialog that never closes fails the test instead of
	 * hanging the run.
	 */
	@Rule public Timeout timeout = Timeout.seconds(60);

	/**
	 * Paths relative to the working directory that a test may create. LnF comes after
	 * LnF/Green.jar because File.delete removes a directory only when it is empty.
	 */
	private static final String[] MADE = { "version.txt", "ETManager.jar.new", "readme.txt", "readme.txt.bck",
		"LnF/Green.jar", "slow.pk3", "slow.pk3.temp", "after.txt", "LnF", "drop.pk3.temp", "drop-c.txt" };

	private HttpServer server;
	private File host;
	/**
	 * The group returned by Settings.getGroup("update"). The tests change update settings by
	 * putting values into it.
	 */
	private Hashtable settings;
	private JFrame frame;

	@Before
	public void setUp() throws Exception
	{
		ModuleMain.initSettings(false);
		host = tmp.newFolder("host");
		// files whose name starts with "slow" are sent a byte every 10 ms, so a download can be cancelled
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets one slow transfer run while other requests are still served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			// Maps the request path onto the host folder without its leading slash, e.g.
			// /info/b.txt to host/info/b.txt.
			File f = new File(host, ex.getRequestURI().getPath().substring(1));
			if (!f.isFile())
			{
				// A length of -1 sends the 404 with no body.
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			byte[] b = Files.readAllBytes(f.toPath());
			// files whose name starts with "drop" lose the connection after their first half
			if (f.getName().startsWith("drop"))
			{
				// Announces the full length but writes only half, e.g. 1500 of a 3000-byte
				// drop.pk3. The exception then leaves the exchange unfinished, so the client loses
				// the connection short of the announced length.
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b, 0, b.length / 2);
				ex.getResponseBody().flush();
				throw new IOException("connection dropped");
			}
			ex.sendResponseHeaders(200, b.length);
			// The catch swallows write errors, such as the client closing a cancelled download, so
			// the handler ends quietly.
			try (OutputStream out = ex.getResponseBody())
			{
				// A slow file of 3000 bytes takes at least 30 seconds, which leaves time to cancel
				// it.
				if (!f.getName().startsWith("slow"))
					out.write(b);
				else for (int i = 0; i < b.length; i++)
				{
					out.write(b[i]);
					out.flush();
					Thread.sleep(10);
				}
			}
			catch (Exception e) {}
		});
		server.start();
		settings = Settings.getGroup("update");
		settings.clear();
		settings.put("host", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// With the check off, constructing UIUpdate in panel does not run the startup check that
		// the first test exercises. The lastCheck of 3000 lies before the hosted updated=5000.
		settings.put("checkStartup", "0");
		settings.put("lastCheck", "3000");
		// Removes leftovers of an earlier run before any UI is built.
		clean();
		frame = new JFrame();
		frame.setSize(600, 500);
	}

	@After
	public void tearDown()
	{
		// Disposes every window, including dialogs left open by a failing test, so they cannot be
		// found by the next test's polling.
		for (Window w : Window.getWindows())
			w.dispose();
		server.stop(0);
		clean();
	}

	private void clean()
	{
		for (int i = 0; i < MADE.length; i++)
			new File(MADE[i]).delete();
	}

	/** version.txt with [global] updated=5000 and the given entries, each "key=value;key=value..." */
	private void host(String[] entries) throws Exception
	{
		// For example, one entry "name=A|version=1" gives
		// "[global]\ncount=1\nupdated=5000\n[1]\nname=A\nversion=1\n".
		String v = "[global]\ncount=" + entries.length + "\nupdated=5000\n";
		for (int i = 0; i < entries.length; i++)
			v += "[" + (i + 1) + "]\n" + entries[i].replace('|', '\n') + "\n";
		write(new File(host, "version.txt"), v);
	}

	private static void write(File f, String s) throws Exception
	{
		// A bare name such as "readme.txt" has no parent, so the absolute file is taken before
		// mkdirs.
		f.getAbsoluteFile().getParentFile().mkdirs();
		// ISO-8859-1 maps each char to one byte, so new String(new char[3000]) becomes exactly
		// 3000 bytes. read decodes the bytes the same way.
		Files.write(f.toPath(), s.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	private static String lang(String key)
	{
		return (String)StringTable.getGroup("update").get(key);
	}

	/** The update module as etm.update.Main builds it: panel in a frame, then onRefresh. */
	private UIUpdate panel() throws Exception
	{
		// A one-element array lets the lambda hand the panel back to the test thread.
		final UIUpdate[] ui = new UIUpdate[1];
		// Returns only after the panel is built, shown and refreshed on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			ui[0] = new UIUpdate("update", frame);
			frame.getContentPane().add(ui[0]);
			frame.setVisible(true);
			ui[0].onRefresh();
		});
		return ui[0];
	}

	private static Component find(Container c, Class k)
	{
		return find(c, k, null);
	}

	/** The first component of class k inside c, and if text is given, the button with that text. */
	private static Component find(Container c, Class k, String text)
	{
		return SwingFind.first(c, k, text);
	}

	/** The option pane of the first message dialog shown within ms, or null. */
	private static JOptionPane pane(long ms) throws Exception
	{
		// Polls every 50 ms until ms have passed, checking only windows that are showing.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && find((JDialog)w, JOptionPane.class) != null)
					return (JOptionPane)find((JDialog)w, JOptionPane.class);
		return null;
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception
	{
		// Polls up to 200 times at 50 ms, about 10 seconds; the assert then fails if the condition
		// is still false.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	/** Selects a row of the update list and clicks it as the user does. */
	private static void clickRow(final JTable t, final int row) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			t.setRowSelectionInterval(row, row);
			// Clicks inside the row, e.g. row 2 at a row height of 16 is clicked at y 37. The
			// selection is set first, then the click is dispatched straight to the table.
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5 + row * t.getRowHeight(), 1, false));
		});
	}

	private static DownloadUpdate dialog()
	{
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof DownloadUpdate)
				return (DownloadUpdate)w;
		return null;
	}

	private static void click(final AbstractButton b)
	{
		// invokeLater keeps the test thread free when the click opens a modal dialog, so the test
		// can still find and answer it.
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	@Test
	public void startupCheckTellsOfNewerUpdatesOnly() throws Exception
	{
		host(new String[] { "name=A|version=1|state=s|date=d|info=a.txt|files=a.txt|restart=0" });
		// Each case is checkStartup, lastCheck and the expected message key. With 1 and 1000
		// (before updated 5000) newMs is expected; with 1 and 9000, or with the check off, no
		// message is expected.
		String[][] cases = { { "1", "1000", "newMs" }, { "1", "9000", null }, { "0", "1000", null } };
		for (int i = 0; i < cases.length; i++)
		{
			// Deleting the local copy lets the final assert tell whether the last case fetched it.
			new File("version.txt").delete();
			settings.put("checkStartup", cases[i][0]);
			settings.put("lastCheck", cases[i][1]);
			// Constructed on its own thread so that a modal message it shows cannot block the test
			// thread that answers it.
			Thread t = new Thread(() -> new UIUpdate("update", frame));
			t.start();
			// Waits up to 10 seconds for an expected pane, but only 1.5 seconds to confirm that
			// none appears.
			JOptionPane p = pane(cases[i][2] == null ? 1500 : 10000);
			if (p != null)
				p.setValue(JOptionPane.OK_OPTION);
			t.join(5000);
			assertEquals("case " + i, cases[i][2] != null, p != null);
			if (p != null)
				assertEquals(lang("newMs"), p.getMessage());
		}
		// with the check off the version file is not even fetched
		assertFalse(new File("version.txt").exists());
	}

	@Test
	public void listShowsNewNameVersionStateDate() throws Exception
	{
		host(new String[] {
			"name=Manager|version=2.0|state=stable|binDate=4000|info=i|files=f|restart=0",
			"name=Extras|version=1.0|state=beta|date=2007-05-01|info=i|files=f|restart=0",
			"name=Old|version=0.1|state=alpha|binDate=2000|info=i|files=f|restart=0" });
		JTable t = (JTable)find(panel(), JTable.class);
		String[] cols = { "dl_new", "dl_name", "dl_version", "dl_state", "dl_date" };
		for (int c = 0; c < cols.length; c++)
			assertEquals(lang(cols[c]), t.getColumnName(c));
		assertEquals(3, t.getRowCount());
		// Only Manager, whose binDate 4000 is after the lastCheck of 3000, is expected as new. A
		// binDate is expected in the default date-time format, while a date string is expected as
		// written.
		Object[][] rows = {
			{ Boolean.TRUE, "Manager", "2.0", "stable", DateFormat.getDateTimeInstance().format(new Date(4000)) },
			{ Boolean.FALSE, "Extras", "1.0", "beta", "2007-05-01" },
			{ Boolean.FALSE, "Old", "0.1", "alpha", DateFormat.getDateTimeInstance().format(new Date(2000)) } };
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < cols.length; c++)
				assertEquals(rows[r][c], t.getValueAt(r, c));
	}

	@Test
	public void clickingARowShowsItsInfo() throws Exception
	{
		host(new String[] {
			"name=A|version=1|state=s|date=d|info=info/a.txt|files=f|restart=0",
			"name=B|version=2|state=s|date=d|info=info/b.txt|files=f|restart=0",
			"name=C|version=3|state=s|date=d|info=info/drop-c.txt|files=f|restart=0" });
		// info/a.txt is never written, so only rows 1 and 2 have info to fetch.
		write(new File(host, "info/b.txt"), "About B\nsecond line\n");
		write(new File(host, "info/drop-c.txt"), "About C\nsecond line\n");
		UIUpdate ui = panel();
		clickRow((JTable)find(ui, JTable.class), 1);
		assertEquals("About B\nsecond line\n", ((JTextArea)find(ui, JTextArea.class)).getText());
		assertTrue(((JButton)find(ui, JButton.class, lang("btUpdate"))).isEnabled());
		// The info text is shown without a copy being saved under its name in the working
		// directory.
		assertFalse(new File("b.txt").exists());
		// an info file whose connection drops halfway is not shown cut short
		clickRow((JTable)find(ui, JTable.class), 2);
		assertEquals("", ((JTextArea)find(ui, JTextArea.class)).getText());
	}

	@Test
	public void updateSavesFilesAsNamedKeepsBackupAndRegistersLookAndFeel() throws Exception
	{
		host(new String[] {
			"name=Manager|version=2|state=s|date=d|info=i|files=ETManager.jar;readme.txt|restart=1",
			"name=Green|version=1|state=s|date=d|info=i|files=Green.jar|restart=0|dir=LnF|lnfclass=lnf.Green" });
		write(new File(host, "ETManager.jar"), "new jar");
		write(new File(host, "readme.txt"), "new readme");
		write(new File(host, "Green.jar"), "lnf jar");
		write(new File("readme.txt"), "old readme");
		// keepBck=1 keeps the replaced readme as readme.txt.bck.
		settings.put("keepBck", "1");
		Hashtable lnf = Settings.getGroup("lnf");
		// The next free look-and-feel slot; the count is put back at the end of the test.
		int n = Integer.parseInt((String)lnf.get("lnfCount")) + 1;

		UIUpdate ui = panel();
		JTable t = (JTable)find(ui, JTable.class);
		JButton update = (JButton)find(ui, JButton.class, lang("btUpdate"));
		clickRow(t, 0);
		click(update);
		// Waits for the backup, for the jar saved as ETManager.jar.new, and for the readme temp
		// file to be gone.
		waitFor(() -> new File("readme.txt.bck").exists() && new File("ETManager.jar.new").exists()
				&& !new File("readme.txt.temp").exists());
		assertEquals("new jar", read(new File("ETManager.jar.new")));
		assertEquals("new readme", read(new File("readme.txt")));
		assertEquals("old readme", read(new File("readme.txt.bck")));

		// The second update starts only after the first download dialog has closed.
		waitFor(() -> dialog() == null);
		clickRow(t, 1);
		click(update);
		// The count reaching n marks that the look and feel has been registered.
		waitFor(() -> ("" + n).equals(lnf.get("lnfCount")));
		assertEquals("lnf jar", read(new File("LnF/Green.jar")));
		assertEquals("Green", lnf.get("lnf" + n + "Name"));
		assertEquals("lnf.Green", lnf.get("lnf" + n + "Class"));
		assertEquals("LnF" + File.separator + "Green.jar", lnf.get("lnf" + n + "Jar"));
		// Restores the lnf count so the test entry does not stay registered in the shared
		// settings.
		lnf.put("lnfCount", "" + (n - 1));
	}

	@Test
	public void cancelStopsTheDownloadAndTheQueue() throws Exception
	{
		host(new String[] { "name=Maps|version=1|state=s|date=d|info=i|files=slow.pk3;after.txt|restart=0" });
		write(new File(host, "slow.pk3"), new String(new char[3000]));
		write(new File(host, "after.txt"), "after");
		UIUpdate ui = panel();
		clickRow((JTable)find(ui, JTable.class), 0);
		click((JButton)find(ui, JButton.class, lang("btUpdate")));
		// Waits until at least one byte has arrived, so the cancel hits a running download.
		waitFor(() -> dialog() != null && new File("slow.pk3.temp").length() > 0);
		DownloadUpdate d = dialog();
		click((JButton)find(d, JButton.class, (String)StringTable.getGroup("download").get("bCancel")));
		JOptionPane p = pane(5000);
		assertEquals(StringTable.getGroup("download").get("cancel"), p.getMessage());
		// answered on the event thread, after the dialog's shown event that resets the value
		SwingUtilities.invokeAndWait(() -> p.setValue(JOptionPane.YES_OPTION));
		waitFor(() -> !d.isShowing() && !new File("slow.pk3.temp").exists());
		// The extra half second gives a queued after.txt time to appear if the queue had gone on.
		Thread.sleep(500);
		assertFalse(new File("slow.pk3").exists());
		assertFalse(new File("after.txt").exists());
	}

	@Test
	public void droppedConnectionIsAnErrorClosesTheFileAndStopsTheProgress() throws Exception
	{
		host(new String[] { "name=Maps|version=1|state=s|date=d|info=i|files=drop.pk3|restart=0" });
		write(new File(host, "drop.pk3"), new String(new char[3000]));
		UIUpdate ui = panel();
		clickRow((JTable)find(ui, JTable.class), 0);
		click((JButton)find(ui, JButton.class, lang("btUpdate")));
		JOptionPane p = pane(10000);
		// The error message is expected to end with the path of the failing file.
		assertEquals(lang("erUpdateMs") + "/drop.pk3", p.getMessage());
		// the partly written file is no longer open
		File[] fds = new File("/proc/self/fd").listFiles();
		// Each entry under /proc/self/fd on Linux links to a file the JVM has open. A descriptor
		// that closes while the list is being read throws NoSuchFileException and is skipped.
		for (int i = 0; i < fds.length; i++)
			try
			{
				assertFalse(Files.readSymbolicLink(fds[i].toPath()).toString().endsWith("drop.pk3.temp"));
			}
			catch (java.nio.file.NoSuchFileException e) {}
		// nor is its progress shown any more
		java.lang.reflect.Field f = etm.util.ui.DownloadDialog.class.getDeclaredField("iSpeed");
		f.setAccessible(true);
		JLabel speed = (JLabel)f.get(dialog());
		SwingUtilities.invokeAndWait(() -> speed.setText("stopped"));
		Thread.sleep(1500);
		assertEquals("stopped", speed.getText());
		// Answering the error pane lets the download dialog close.
		SwingUtilities.invokeAndWait(() -> p.setValue(JOptionPane.OK_OPTION));
		waitFor(() -> dialog() == null);
	}

	@Test
	public void optionBoxesAreStoredInTheSettings() throws Exception
	{
		// An empty list is hosted, since only the option boxes matter here.
		host(new String[0]);
		UIUpdate ui = panel();
		String[] keys = { "keepBck", "dlReadme", "checkStartup", "applyLnf" };
		String[] before = new String[keys.length];
		for (int i = 0; i < keys.length; i++)
			before[i] = (String)settings.get(keys[i]);
		// the boxes in the order they are laid out
		final Component[] boxes = ((Container)find(ui, JCheckBox.class).getParent()).getComponents();
		// Clicking each box once flips its stored value.
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < boxes.length; i++)
				if (boxes[i] instanceof JCheckBox)
					((JCheckBox)boxes[i]).doClick();
		});
		// saved to ETManager.ini as the shutdown hook does
		Settings.saveSortedSettings();
		String ini = read(new File("ETManager.ini"));
		for (int i = 0; i < keys.length; i++)
			assertTrue(keys[i], ini.contains(keys[i] + "=" + ("1".equals(before[i]) ? "0" : "1") + "\n"));
	}

	/** The install step, run as runme.updater.bat runs it: its own JVM in the program folder. */
	@Test
	public void updaterInstallsNewFilesExtractsZipsAndMovesAddresses() throws Exception
	{
		// The first ini also has a server list, so moving the server addresses is checked as well
		// as dlgHost; the second has dlgHost only.
		String[] inis = {
			"[quicklaunch]\ndlgHost=203.0.113.1:27960\n[server]\ncount=2\nserver1=203.0.113.1\nserver2=127.0.0.1:27961\n",
			"[quicklaunch]\ndlgHost=203.0.113.1:27960\n" };
		for (int i = 0; i < inis.length; i++)
		{
			File dir = tmp.newFolder("app" + i);
			write(new File(dir, "ETManager.jar"), "old jar");
			write(new File(dir, "ETManager.jar.new"), "new jar");
			write(new File(dir, "ETManager.ini"), inis[i]);
			java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(
					new java.io.FileOutputStream(new File(dir, "extras.zip.new")));
			zip.putNextEntry(new java.util.zip.ZipEntry("misc/extra.txt"));
			zip.write("extra".getBytes());
			zip.close();
			// Runs the Updater in a new JVM on the same class path, with the program folder as its
			// working directory, and expects exit code 0.
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), "etm.update.Updater")
					.directory(dir).inheritIO().start();
			assertEquals(0, p.waitFor());
			assertEquals("new jar", read(new File(dir, "ETManager.jar")));
			assertFalse(new File(dir, "ETManager.jar.new").exists());
			assertEquals("extra", read(new File(dir, "misc/extra.txt")));
			assertFalse(new File(dir, "extras.zip.new").exists());
			String ini = read(new File(dir, "ETManager.ini"));
			// dlgHost is expected with its address rewritten. In the first folder, server1, which
			// holds the same address, is rewritten too, while server2 on another address keeps its
			// value.
			assertTrue(ini, ini.contains("dlgHost=203.0.113.2:27960"));
			if (i == 0)
				assertTrue(ini, ini.contains("server1=203.0.113.2\n") && ini.contains("server2=127.0.0.1:27961"));
		}
	}
}
