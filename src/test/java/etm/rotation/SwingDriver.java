/*
 * Static helpers shared by Swing tests. game lays out a game tree under a temporary root and
 * points the settings at it, pk3 and map write one-entry zip files, serve starts a loopback HTTP
 * server over a folder, and frame builds a module on the event thread. Tests change components
 * through edt, which waits, and click through later when the click may open a modal dialog. They
 * then poll from the test thread with waitFor, message or showing, and closeAll disposes every
 * window afterwards.
 */
package etm.rotation;

import etm.ModuleBase;
import etm.ModuleMain;
import etm.SwingFind;
import etm.util.Settings;
import etm.util.et.checker.Checker;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Shared by the rotation and backup tests: game folders, pk3 files, the map host, the EDT. */
public class SwingDriver {

	/** Makes game/etmain, game/etpro and game/backup and points the settings at them. */
	public static File game(File root) {
		ModuleMain.initSettings(false);
		File game = new File(root, "game");
		new File(game, "etmain").mkdirs();
		new File(game, "etpro").mkdirs();
		new File(game, "backup").mkdirs();
		Settings.getGroup("global").put("etpath", game.getAbsolutePath());
		Settings.getGroup("backup").put("bckfolder", new File(game, "backup").getAbsolutePath());
		// The pk3.dat removed here sits in the working folder, not under root, and it goes before
		// initFolderList so no copy from an earlier test is there when the folder list is built.
		new File("pk3.dat").delete();
		Checker.initFolderList();
		return game;
	}

	/** A pk3 holding one entry, maps/<name>.bsp by default. */
	public static File pk3(File file, String entry, String text) throws IOException {
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry(entry));
		// ISO-8859-1 turns each char of text into one byte; closing the stream writes the zip's
		// central directory, without which the file can't be opened as a zip.
		zip.write(text.getBytes("ISO-8859-1"));
		zip.close();
		return file;
	}

	public static File map(File folder, String name) throws IOException {
		// For example map(folder, "supply") writes folder/supply.pk3 with one entry,
		// maps/supply.bsp, whose content is the six bytes of "supply".
		return pk3(new File(folder, name + ".pk3"), "maps/" + name + ".bsp", name);
	}

	/** The module in its own frame, as its Main builds it. */
	public static JFrame frame(final ModuleBase[] module, final Callable make) throws Exception {
		final JFrame[] frame = new JFrame[1];
		// invokeAndWait returns only after the module is made, shown and refreshed on the event
		// thread, so frame[0] is set when returned; an exception from make is wrapped, and
		// invokeAndWait reports it as an InvocationTargetException.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					module[0] = (ModuleBase) make.call();
				} catch (Exception e) { throw new RuntimeException(e); }
				frame[0] = module[0].getFrame();
				frame[0].getContentPane().add(module[0]);
				frame[0].setSize(ModuleBase.frameSize);
				frame[0].setVisible(true);
				module[0].onRefresh();
			}
		});
		return frame[0];
	}

	public static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Runs on the event thread without waiting: the action may open a modal dialog. */
	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	public static void edt(Runnable r) throws Exception {
		// Blocks until r has run on the event thread, so events queued earlier have been handled
		// too; an action that opens a modal dialog would keep this from returning until the dialog
		// closes, hence later.
		SwingUtilities.invokeAndWait(r);
	}

	public static void waitFor(String what, Callable done) throws Exception {
		// 300 polls 100 ms apart give about 30 seconds; only Boolean.TRUE counts as done, so null
		// or any other value keeps waiting.
		for (int i = 0; i < 300; i++) {
			if (Boolean.TRUE.equals(done.call()))
				return;
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for a message box, closes it and returns its message. */
	public static String message() throws Exception {
		final JOptionPane[] pane = new JOptionPane[1];
		final JDialog[] dialog = new JDialog[1];
		waitFor("a message", new Callable() {
			public Object call() {
				// The assignment inside the condition keeps the JOptionPane of the first showing
				// dialog that holds one.
				Window[] w = Window.getWindows();
				for (int i = 0; i < w.length; i++)
					if (w[i].isShowing() && w[i] instanceof JDialog
						&& (pane[0] = find(((JDialog) w[i]).getContentPane(), JOptionPane.class)) != null) {
						dialog[0] = (JDialog) w[i];
						return Boolean.TRUE;
					}
				return Boolean.FALSE;
			}
		});
		// Disposing on the event thread closes the modal dialog, which lets the click queued
		// through later finish.
		edt(new Runnable() { public void run() { dialog[0].dispose(); } });
		return String.valueOf(pane[0].getMessage());
	}

	/** True while a dialog of this class shows. */
	public static boolean showing(Class type) {
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++)
			if (w[i].isShowing() && type.isInstance(w[i]))
				return true;
		return false;
	}

	public static void closeAll() throws Exception {
		edt(new Runnable() {
			public void run() {
				Window[] w = Window.getWindows();
				for (int i = 0; i < w.length; i++)
					w[i].dispose();
			}
		});
	}

	static JOptionPane find(Container c, Class type) {
		return (JOptionPane) SwingFind.first(c, type, null);
	}

	/** python3's HTTP server on a free port, serving the folder. */
	public static Process serve(File folder, int port) throws Exception {
		// Binds only to loopback; output and errors go to http.log in the parent of folder, so the
		// log is not among the served files.
		Process p = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", "" + port)
			.directory(folder).redirectErrorStream(true).redirectOutput(new File(folder.getParentFile(), "http.log")).start();
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return p;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		p.destroy();
		fail("map host did not start");
		return null;
	}

	public static int freePort() throws IOException {
		// Port 0 has the system pick a free TCP port; the socket is closed so serve can bind the
		// same number.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	public static void exists(File f) {
		assertTrue(f + " should exist", f.exists());
	}
}
