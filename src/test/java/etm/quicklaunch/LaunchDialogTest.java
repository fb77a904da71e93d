/*
 * Tests LaunchDialog by opening it through its static create methods on the event thread, reading
 * and clicking its private fields by reflection, and checking the command line that the stub game
 * under stubs/game receives. Each test builds a game folder holding an et symbolic link to the
 * stub and two small pk3 files. It also writes the launch settings into the global and quicklaunch
 * groups before the dialog opens and reads them. A launch runs on a thread named quicklaunch, so
 * tests join that thread before they check the captured output, the stats file or the log. Several
 * tests swap System.out, the security manager or a local server process and restore them in
 * finally.
 */
package etm.quicklaunch;

import static org.junit.Assert.*;

import etm.ModuleMain;
import etm.SwingFind;
import etm.util.Settings;
import etm.util.et.stats.Map;
import etm.util.et.stats.Session;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives LaunchDialog as its openers do, with the game stand-in of stubs/game as the game.
 */
public class LaunchDialogTest {
    /**
     * Each test gets a fresh folder, so links, pk3 files and console files never carry over.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File game, exe;
    /**
     * The quicklaunch group is filled before each dialog opens, because the dialog takes its
     * ticked options, mod and style from it.
     */
    private Hashtable ql;
    private JFrame frame;

    @Before
    public void setUp() throws Exception {
        ModuleMain.initSettings(false);
        // The folder two levels above the working directory is taken to hold the stubs.
        File root = new File(System.getProperty("user.dir")).getParentFile().getParentFile();
        game = tmp.newFolder("game");
        exe = new File(game, "et");
        // The executable path lies inside the game folder while the stub itself runs, through the
        // link; this needs a file system that supports symbolic links.
        Files.createSymbolicLink(exe.toPath(), new File(root, "stubs/game/et").toPath());
        // A mod folder with one pk3, so the stand-in names it in its search path
        String[] pk3 = {"etmain/pak0.pk3", "etpro/pak.pk3"};
        // Each pk3 holds one empty maps/oasis.bsp entry; mkdir creates only the last folder, which
        // is enough because game already exists.
        for (int i = 0; i < pk3.length; i++) {
            new File(game, pk3[i]).getParentFile().mkdir();
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(game, pk3[i])));
            zip.putNextEntry(new ZipEntry("maps/oasis.bsp"));
            zip.close();
        }

        Hashtable global = Settings.getGroup("global");
        global.put("etpath", game.getPath());
        global.put("etlaunchpath", exe.getPath());
        // With waitLaunch set to 1, the launch waits for the game and prints its command line and
        // exit code, which several tests read from System.out.
        global.put("waitLaunch", "1");
        Settings.addGroup("quicklaunch", ql = new Hashtable());
        // dlgQuit is "0" so that no launch ends the program; quitAfterTheTracking sets it to 1.
        ql.put("dlgQuit", "0");
        frame = new JFrame();
    }

    @After
    public void tearDown() throws Exception {
        // Disposes every window on the event thread, the modal LaunchDialog and any leftover
        // prompt among them.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            Window[] w = Window.getWindows();
            for (int i = 0; i < w.length; i++) w[i].dispose();
        }});
    }

    // ----- helpers

    private File console(String text) throws Exception {
        // Puts the text in a new temporary file and passes its path to the game through dlgArg as
        // +set stub_console; the tracking tests then find these lines in the log and stats.
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes());
        ql.put("dlgArg", "+set stub_console " + f.getPath());
        return f;
    }

    /** Runs an opener as the program does (it blocks: the dialog is modal) and returns its dialog. */
    private LaunchDialog open(Runnable opener) throws Exception {
        SwingUtilities.invokeLater(opener);
        return (LaunchDialog) waitWindow(LaunchDialog.class);
    }

    /**
     * Polls Window.getWindows 200 times at 50 ms, about 10 seconds, for a showing window of class
     * c or a subclass; fail throws, so the return after it is never reached.
     */
    private Window waitWindow(Class c) throws Exception {
        for (int t = 0; t < 200; t++) {
            Window[] w = Window.getWindows();
            for (int i = 0; i < w.length; i++)
                if (c.isInstance(w[i]) && w[i].isShowing()) return w[i];
            Thread.sleep(50);
        }
        fail("no " + c.getSimpleName() + " shown");
        return null;
    }

    private static Object get(LaunchDialog d, String name) throws Exception {
        // The name must match a field declared in LaunchDialog itself, such as tfCmd or bLaunch,
        // or getDeclaredField throws NoSuchFieldException.
        Field f = LaunchDialog.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(d);
    }

    private static void click(final LaunchDialog d, final String button) throws Exception {
        final AbstractButton b = (AbstractButton) get(d, button);
        // The click is posted later because a click on bLaunch may block in a modal question, as
        // in serverCheck.
        SwingUtilities.invokeLater(new Runnable() { public void run() { b.doClick(); }});
    }

    /** Waits for the arguments' thread to end, i.e. the launch, tracking and quit are done. */
    private static void awaitArguments() throws Exception {
        // Returns after 30 seconds even if the thread is still running; join gives no sign of
        // which happened.
        argumentsThread().join(30000);
    }

    /** The arguments' thread, once it runs. */
    private static Thread argumentsThread() throws Exception {
        for (int k = 0; k < 200; k++) {
            // The array has ten slots more than activeCount, since threads may start between the
            // two calls and enumerate fills no more than the array's length; a thread that has
            // already ended is not found, so this must run while the thread is alive.
            Thread[] t = new Thread[Thread.activeCount() + 10];
            int n = Thread.enumerate(t);
            for (int i = 0; i < n; i++)
                if (t[i].getName().equals("quicklaunch")) return t[i];
            Thread.sleep(50);
        }
        fail("the arguments did not run");
        return null;
    }

    private static JOptionPane optionPane() throws Exception {
        // Looks for a showing dialog whose first content component is a JOptionPane, as in dialogs
        // that JOptionPane builds; after about 3 seconds it returns null, which ends the loop in
        // the path test.
        for (int t = 0; t < 60; t++) {
            Window[] w = Window.getWindows();
            for (int i = 0; i < w.length; i++)
                if (w[i].isShowing() && w[i] instanceof JDialog
                        && ((JDialog) w[i]).getContentPane().getComponent(0) instanceof JOptionPane)
                    return (JOptionPane) ((JDialog) w[i]).getContentPane().getComponent(0);
            Thread.sleep(50);
        }
        return null;
    }

    private static String read(String file) throws Exception {
        // Decodes the file with the platform's default charset.
        return new String(Files.readAllBytes(new File(file).toPath()));
    }

    // ----- jobs

    @Test
    public void commandLineOfEachLaunchMode() throws Exception {
        // Server with password, as the server tab opens it: one fs_game, the password, the host
        LaunchDialog d = open(new Runnable() { public void run() {
            LaunchDialog.createDialog(frame, "127.0.0.1", "27961", "secret"); }});
        click(d, "bGenCmd");
        // bGenCmd fills tfCmd after the click, so the field is polled until it is not empty, up to
        // 100 times at 50 ms.
        for (int t = 0; t < 100 && ((JTextField) get(d, "tfCmd")).getText().length() == 0; t++) Thread.sleep(50);
        assertEquals(exe.getPath() + " +set fs_game etmain +password secret +connect 127.0.0.1:27961",
                ((JTextField) get(d, "tfCmd")).getText());
        d.dispose();

        // Server without password, map, devmap, demo, nothing (the stored style 1)
        d = open(new Runnable() { public void run() {
            LaunchDialog.createDialog(frame, "127.0.0.1", "27961", null); }});
        // The later cases skip the button: createArgList gives the dialog's arguments, and
        // Argument joins them into the line after the executable, which starts with +set fs_game
        // in every case here.
        Argument.setArgumentList(d.createArgList());
        assertEquals(exe.getPath() + " +set fs_game etmain +connect 127.0.0.1:27961", Argument.getCommandLine());
        d.dispose();
        // With dlgDevmap at "0" the map launch uses +map; ticking cbDevmap in the open dialog
        // switches the same launch to +devmap.
        ql.put("dlgDevmap", "0");
        d = open(new Runnable() { public void run() { LaunchDialog.createDialogForMap(frame, "oasis"); }});
        Argument.setArgumentList(d.createArgList());
        assertEquals(exe.getPath() + " +set fs_game etmain +map oasis", Argument.getCommandLine());
        ((AbstractButton) get(d, "cbDevmap")).setSelected(true);
        Argument.setArgumentList(d.createArgList());
        assertEquals(exe.getPath() + " +set fs_game etmain +devmap oasis", Argument.getCommandLine());
        d.dispose();
        d = open(new Runnable() { public void run() {
            // A demo opened with a mod takes that mod, here etpro, for fs_game.
            LaunchDialog.createDialogForDemo(frame, "demo0001.dm_84", "etpro"); }});
        Argument.setArgumentList(d.createArgList());
        assertEquals(exe.getPath() + " +set fs_game etpro +demo demo0001.dm_84", Argument.getCommandLine());
        d.dispose();
        ql.put("dlgStyle", "1");
        d = open(new Runnable() { public void run() { LaunchDialog.createDialog(frame); }});
        Argument.setArgumentList(d.createArgList());
        assertEquals(exe.getPath() + " +set fs_game etmain", Argument.getCommandLine());
    }

    @Test
    public void passwordTickedAtTheLastServerLaunchStaysOutOfAMapLaunch() throws Exception {
        // dlgPassword is ticked, but a map launch has no password to pass, so the line must hold
        // no +password.
        ql.put("dlgPassword", "1");
        ql.put("dlgDevmap", "0");
        LaunchDialog d = open(new Runnable() { public void run() { LaunchDialog.createDialogForMap(frame, "oasis"); }});
        Argument.setArgumentList(d.createArgList());
        assertEquals(exe.getPath() + " +set fs_game etmain +map oasis", Argument.getCommandLine());
    }

    @Test
    public void demoOpenedWithoutAModKeepsTheStoredMod() throws Exception {
        // No mod comes with the demo, so the stored dlgMod etpro decides fs_game.
        ql.put("dlgMod", "etpro");
        LaunchDialog d = open(new Runnable() { public void run() {
            LaunchDialog.createDialogForDemo(frame, "demo0001.dm_84"); }});
        Argument.setArgumentList(d.createArgList());
        assertEquals(exe.getPath() + " +set fs_game etpro +demo demo0001.dm_84", Argument.getCommandLine());
    }

    @Test
    public void pathThatIsNoFileLaunchesNothingAndChosenPathIsLaunched() throws Exception {
        // System.out is captured so the test can see whether a launch printed its command line;
        // finally puts the old stream back.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // etlaunchpath names a file that does not exist, so a click on Launch must show the
            // path error and launch nothing.
            Settings.getGroup("global").put("etlaunchpath", new File(game, "missing").getPath());
            ql.put("dlgStyle", "1");
            final LaunchDialog d = open(new Runnable() { public void run() { LaunchDialog.createDialog(frame); }});
            click(d, "bLaunch");
            // The path field may give its own error as it loses the focus: both are closed
            for (JOptionPane p = optionPane(); p != null; p = optionPane()) {
                assertEquals(d.lang.get("dlg_erMsPath"), p.getMessage());
                // Each error is answered OK; the pause lets a second error appear before
                // optionPane looks again.
                p.setValue(new Integer(JOptionPane.OK_OPTION));
                Thread.sleep(500);
            }
            // The dialog must still be open and no command line printed, so nothing was launched.
            assertTrue(d.isShowing());
            assertEquals(-1, buf.toString().indexOf("Command line"));

            // The path chosen with "..." is the one launched (waitLaunch=1: launchET echoes the game)
            click(d, "bPath");
            // bPath opens a file chooser; approving exe sets the path, and the launch that follows
            // stores it back in etlaunchpath.
            final JFileChooser fc = fileChooser();
            SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                fc.setSelectedFile(exe); fc.approveSelection(); }});
            Thread.sleep(300);
            click(d, "bLaunch");
            awaitArguments();
            Thread.sleep(300);
            assertEquals(exe.getPath(), Settings.getGroup("global").get("etlaunchpath"));
            // The output must show the command line and an exit code of 0 from the stub.
            assertTrue(buf.toString(), buf.toString().indexOf("Command line: +set fs_game etmain") >= 0);
            assertTrue(buf.toString().indexOf("Process terminated with : 0") >= 0);
        } finally {
            System.setOut(out);
        }
    }

    private static JFileChooser fileChooser() throws Exception {
        // Takes the first showing dialog that is not the LaunchDialog and returns its
        // JFileChooser; polls about 10 seconds before returning null.
        for (int t = 0; t < 200; t++) {
            Window[] w = Window.getWindows();
            for (int i = 0; i < w.length; i++)
                if (w[i].isShowing() && w[i] instanceof JDialog && !(w[i] instanceof LaunchDialog))
                    return (JFileChooser) find((JDialog) w[i], JFileChooser.class);
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * A null text makes the search match on the class alone.
     */
    private static Component find(java.awt.Container c, Class type) {
        return SwingFind.first(c, type, null);
    }

    @Test
    public void trackerWritesStatsAndLog() throws Exception {
        // Old files are deleted first so a file from an earlier run cannot satisfy the checks.
        new File("stats/qltrack.dat").delete();
        new File("log/qltrack.log").delete();
        ql.put("dlgTracker", "1");
        ql.put("dlgStats", "1");
        ql.put("dlgLog", "1");
        ql.put("dlgMod", "etpro");
        // The console holds a kill line, an FS_Startup block naming etpro's pak.pk3, and a LOADING
        // line for goldrush.
        console("Bob was killed by Alice's MP40\n----- FS_Startup -----\n"
                + new File(game, "etpro/pak.pk3").getPath() + " (1 files)\nLOADING... maps/goldrush.bsp\n");
        // dlgDevmap is not set here, and the log shows the map launch as +devmap oasis.
        final LaunchDialog d = open(new Runnable() { public void run() { LaunchDialog.createDialogForMap(frame, "oasis"); }});
        // Names typed into the stats and log fields are written under the stats and log folders of
        // the working directory.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { try {
            ((JTextField) get(d, "tfStats")).setText("qltrack.dat");
            ((JTextField) get(d, "tfLog")).setText("qltrack.log");
        } catch (Exception e) { throw new RuntimeException(e); } }});
        click(d, "bLaunch");
        awaitArguments();
        try {
            Session s = Session.readSession("stats/qltrack.dat");
            assertNotNull(s);
            // Two maps are recorded: the launched oasis with the etpro mod first, then goldrush
            // from the LOADING line; the log keeps the command line and ends with the last console
            // line.
            assertEquals(2, s.size());
            assertEquals("oasis", s.getMap(0).getMapName());
            assertEquals(Map.MOD_ETPRO, s.getMap(0).getMod());
            assertEquals("goldrush", s.getMap(1).getMapName());
            String log = read("log/qltrack.log");
            assertTrue(log.indexOf("Command line: +set fs_game etpro +set stub_console") >= 0);
            assertTrue(log.indexOf("+devmap oasis") >= 0);
            assertTrue(log.indexOf("Bob was killed by Alice's MP40") >= 0);
            assertTrue(log.trim().endsWith("LOADING... maps/goldrush.bsp"));
        } finally {
            new File("stats/qltrack.dat").delete();
            new File("log/qltrack.log").delete();
        }
    }

    @Test
    public void inGameCommands() throws Exception {
        String[] files = {"stats/qlcmd.dat", "log/qlcmd.log", "log/qlcmd2.log"};
        for (int i = 0; i < files.length; i++) new File(files[i]).delete();
        ql.put("dlgTracker", "1");
        ql.put("dlgStats", "0");
        ql.put("dlgLog", "0");
        ql.put("dlgStyle", "1");
        StringBuffer after = new StringBuffer();
        // 3000 numbered lines follow etm_close, from "after close 0" to "after close 2999".
        for (int i = 0; i < 3000; i++) after.append("after close ").append(i).append("\n");
        // Lines starting with ]/etm_ act as commands. startLog and startStats open files named
        // qlcmd, stopStats and stopLog close them, startLog qlcmd2 opens a second log, and
        // etm_close ends the tracking.
        console("before\n]/etm_startLog qlcmd\n]/etm_startStats qlcmd\n----- FS_Startup -----\n"
                + new File(game, "etpro/pak.pk3").getPath() + " (1 files)\nLOADING... maps/radar.bsp\n"
                + "]/etm_stopStats\n]/etm_stopLog\nnot logged\n]/etm_startLog qlcmd2\nlogged again\n]/etm_close\n"
                + after);
        LaunchDialog d = open(new Runnable() { public void run() { LaunchDialog.createDialog(frame); }});
        click(d, "bLaunch");
        awaitArguments();
        try {
            Session s = Session.readSession("stats/qlcmd.dat");
            // Only radar falls between startStats and stopStats, so the stats hold one map.
            // "before" and "not logged" lie outside any open log, and the line after etm_close
            // must not reach qlcmd2.log.
            assertEquals(1, s.size());
            assertEquals("radar", s.getMap(0).getMapName());
            String log = read("log/qlcmd.log");
            assertTrue(log.indexOf("LOADING... maps/radar.bsp") >= 0);
            assertEquals(-1, log.indexOf("before"));
            assertEquals(-1, log.indexOf("not logged"));
            log = read("log/qlcmd2.log");
            assertTrue(log.indexOf("logged again") >= 0);
            assertEquals(-1, log.indexOf("after close 2999"));
        } finally {
            for (int i = 0; i < files.length; i++) new File(files[i]).delete();
        }
    }

    @Test
    public void serverCheck() throws Exception {
        // Binding UDP port 0 lets the system choose a free port; the socket is closed so the
        // server stub can bind that number.
        DatagramSocket free = new DatagramSocket(0);
        final String port = free.getLocalPort() + "";
        free.close();
        File root = new File(System.getProperty("user.dir")).getParentFile().getParentFile();
        // The server stub runs as a single-file Java source program, with its output and errors
        // sent to a temporary file.
        Process sv = new ProcessBuilder("java", "stubs/gameserver/GameServer.java", port)
                .directory(root).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // dlgCheckSv turns on the check that queries the server before the launch.
            ql.put("dlgCheckSv", "1");
            Runnable opener = new Runnable() { public void run() {
                LaunchDialog.createDialog(frame, "127.0.0.1", port, null); }};
            Settings.addGroup("server", new Hashtable());
            // Polls queryStatus up to 40 times at 500 ms, about 20 seconds, until the server
            // answers; null means no answer yet.
            for (int t = 0; t < 40 && new etm.util.et.server.Quake3Server("127.0.0.1",
                    Integer.parseInt(port)).queryStatus() == null; t++) Thread.sleep(500);

            // Answering: launched without a question
            click(open(opener), "bLaunch");
            awaitArguments();
            assertTrue(buf.toString().indexOf("+connect 127.0.0.1:" + port) >= 0);

            // Not answering: the user is asked, and "no" launches nothing
            sv.destroy();
            sv.waitFor();
            buf.reset();
            click(open(opener), "bLaunch");
            // With the server gone, the check asks through an option pane whose message begins
            // with host:port.
            JOptionPane p = optionPane();
            assertNotNull(p);
            assertTrue(p.getMessage().toString().startsWith("127.0.0.1:" + port));
            // the thread asks, so it is found before the answer lets it end
            Thread arguments = argumentsThread();
            SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                // Answering No ends the thread with no command line printed.
                p.setValue(new Integer(JOptionPane.NO_OPTION)); }});
            arguments.join(30000);
            assertEquals(-1, buf.toString().indexOf("Command line"));
        } finally {
            System.setOut(out);
            sv.destroy();
        }
    }

    @Test
    public void quitAfterTheTracking() throws Exception {
        new File("log/qlquit.log").delete();
        // dlgQuit at 1 makes the program exit once tracking ends; a log is kept so the test can
        // see that it was complete at that moment.
        ql.put("dlgQuit", "1");
        ql.put("dlgTracker", "1");
        ql.put("dlgStats", "0");
        ql.put("dlgLog", "1");
        ql.put("dlgStyle", "1");
        console("last line\n");
        final String[] logAtExit = new String[1];
        SecurityManager sm = System.getSecurityManager();
        // The replacement allows every permission, through the empty checkPermission, but turns
        // exit into a SecurityException, so the JVM running the tests stays up.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission p) {}
            public void checkExit(int status) {
                // The log is read while exit is being asked for, so it must already hold the final
                // console line.
                try { logAtExit[0] = read("log/qlquit.log"); } catch (Exception e) { logAtExit[0] = e.toString(); }
                throw new SecurityException("exit " + status);
            }
        });
        try {
            final LaunchDialog d = open(new Runnable() { public void run() { LaunchDialog.createDialog(frame); }});
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { try {
                ((JTextField) get(d, "tfLog")).setText("qlquit.log");
            } catch (Exception e) { throw new RuntimeException(e); } }});
            click(d, "bLaunch");
            awaitArguments();
        } finally {
            // The old manager is put back before the asserts, so a failed assertion cannot leave
            // exits blocked.
            System.setSecurityManager(sm);
            new File("log/qlquit.log").delete();
        }
        assertNotNull("no exit", logAtExit[0]);
        assertTrue(logAtExit[0].trim().endsWith("last line"));
        // A frame that is no longer displayable shows that the program disposed its windows before
        // exiting.
        assertFalse(frame.isDisplayable());
    }

    @Test
    public void rotationCheckOpensTheDownloadOfMissingMaps() throws Exception {
        File list = tmp.newFile("maps.txt");
        Files.write(list.toPath(), "oasis\nmissingmap\n".getBytes());
        // oasis.pk3 is copied into etmain, so of the two names in the rotation list only
        // missingmap is missing.
        Files.copy(new File(game, "etpro/pak.pk3").toPath(), new File(game, "etmain/oasis.pk3").toPath());
        Settings.getGroup("rotation").put("url1", list.getPath());
        ql.put("dlgCheckRot", "1");
        ql.put("dlgStyle", "1");
        LaunchDialog d = open(new Runnable() { public void run() { LaunchDialog.createDialog(frame); }});
        click(d, "bLaunch");
        // The MapDownload window must list exactly missingmap.pk3; it is disposed on the event
        // thread before the test waits for the launch thread.
        final Window dl = waitWindow(etm.rotation.MapDownload.class);
        javax.swing.ListModel m = ((javax.swing.JList) find((java.awt.Container) dl, javax.swing.JList.class)).getModel();
        assertEquals(1, m.getSize());
        assertEquals("missingmap.pk3", m.getElementAt(0));
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { dl.dispose(); }});
        awaitArguments();
    }

    @Test
    public void gameInAFolderWithASpaceIsLaunched() throws Exception {
        // The folder name holds a space, so the link's path does as well; the launch must still
        // run the stub.
        File spaced = tmp.newFolder("my game");
        File link = new File(spaced, "et");
        Files.createSymbolicLink(link.toPath(), exe.toPath());
        Settings.getGroup("global").put("etlaunchpath", link.getPath());
        ql.put("dlgStyle", "1");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            click(open(new Runnable() { public void run() { LaunchDialog.createDialog(frame); }}), "bLaunch");
            awaitArguments();
            // After the join, the captured output is polled for up to 5 seconds until the command
            // line appears.
            for (int t = 0; t < 100 && buf.toString().indexOf("Command line") < 0; t++) Thread.sleep(50);
            assertTrue(buf.toString(), buf.toString().indexOf("Command line: +set fs_game etmain") >= 0);
            assertTrue(buf.toString().indexOf("Process terminated with : 0") >= 0);
        } finally {
            System.setOut(out);
        }
    }
}
