/*
 * Tests the rotation module end to end. setUp builds a temporary game tree with adlernest in
 * etmain and supply in backup, plus a loopback HTTP host serving four maps, a maps.txt list and a
 * campaign pk3. The module is built in its own frame. check sets the source and queues a click on
 * Check, after which tests poll the lMissing list, read private fields by reflection or catch the
 * message box.
 */
package etm.rotation;

import etm.ModuleBase;
import etm.util.Settings;
import etm.util.StringTable;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static etm.rotation.SwingDriver.*;
import static org.junit.Assert.assertEquals;

public class UIRotationTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	File game, host;
	int port;
	Process server;
	UIRotation ui;
	JFrame frame;

	@Before
	public void setUp() throws Exception {
		game = game(tmp.getRoot());
		host = tmp.newFolder("host");
		// etmain holds adlernest, the backup folder supply, the host every map
		map(new File(game, "etmain"), "adlernest");
		map(new File(game, "backup"), "supply");
		String[] all = { "adlernest", "supply", "frostbite", "etpro_tc" };
		for (int i = 0; i < all.length; i++)
			map(host, all[i]);
		FileWriter list = new FileWriter(new File(host, "maps.txt"));
		// The list names maps with .pk3, with .bsp and bare; the tests expect the bare frostbite
		// to be reported as frostbite.pk3.
		list.write("adlernest.pk3\nsupply.bsp\nfrostbite\netpro_tc.pk3\n");
		list.close();
		// The campaign names goldrush, adlernest, supply and frostbite; the host has no goldrush
		// map, and the campaign test expects only frostbite.pk3 as missing.
		pk3(new File(host, "camp.pk3"), "scripts/camp.campaign",
			"{\n name \"Camp\"\n shortname \"camp\"\n maps \"goldrush;adlernest;supply;frostbite\"\n}\n");
		port = freePort();
		// serve returns once the port accepts connections, so checks can start right away.
		server = serve(host, port);

		final ModuleBase[] module = new ModuleBase[1];
		frame = frame(module, new Callable() {
			public Object call() { return new UIRotation("rotation", new JFrame()); }
		});
		ui = (UIRotation) module[0];
	}

	@After
	public void tearDown() throws Exception {
		closeAll();
		server.destroy();
	}

	/** Types the source and pushes Check, as a user would; a dialog may follow. */
	void check(final String source) throws Exception {
		// The text is set synchronously so it is in place before the click is queued; the click
		// goes through later because Check may end in a modal message box.
		edt(new Runnable() {
			public void run() {
				try {
					((JTextField) field(ui, "tfSource")).setText(source);
				} catch (Exception e) { throw new RuntimeException(e); }
			}
		});
		final JButton b = (JButton) field(ui, "bCheck");
		later(new Runnable() { public void run() { b.doClick(); } });
	}

	List missing() throws Exception {
		// The model is copied into a List so equals compares it with Arrays.asList element by
		// element, order included.
		ListModel m = ((JList) field(ui, "lMissing")).getModel();
		Object[] names = new Object[m.getSize()];
		for (int i = 0; i < names.length; i++)
			names[i] = m.getElementAt(i);
		return Arrays.asList(names);
	}

	void waitMissing(final List expected) throws Exception {
		waitFor("missing " + expected, new Callable() {
			public Object call() throws Exception { return Boolean.valueOf(missing().equals(expected)); }
		});
	}

	String url(String name) {
		return "http://127.0.0.1:" + port + "/" + name;
	}

	@Test
	public void checkMapListListsMapsNeitherInEtmainNorBackup() throws Exception {
		check(url("maps.txt"));
		// adlernest is in etmain and supply in backup, so only the other two are missing; the
		// label appends the count, "(2)" here.
		waitMissing(Arrays.asList(new String[] { "frostbite.pk3", "etpro_tc.pk3" }));
		String label = ((JLabel) field(ui, "lbMissing")).getText();
		assertEquals(StringTable.getGroup("rotation").get("lbMissing") + " (2)", label);
		// the source is kept for the quick-launch dialog
		assertEquals(url("maps.txt"), Settings.getGroup("rotation").get("url1"));
	}

	@Test
	public void checkCampaignListsItsMissingMapsAsPk3() throws Exception {
		check(url("camp.pk3"));
		waitMissing(Arrays.asList(new String[] { "frostbite.pk3" }));
		waitFor("the progress dialog to close", new Callable() {
			public Object call() { return Boolean.valueOf(!showing(etm.util.ui.ProgressDialog.class)); }
		});
	}

	@Test
	public void downloadMovesMissingMapsIntoEtmainOrEtproAndChecksAgain() throws Exception {
		// The rotation group is emptied and onRefresh rereads it before the check.
		Settings.getGroup("rotation").clear();
		ui.onRefresh();
		check(url("maps.txt"));
		waitMissing(Arrays.asList(new String[] { "frostbite.pk3", "etpro_tc.pk3" }));
		final JButton b = (JButton) field(ui, "bDownload");
		later(new Runnable() { public void run() { b.doClick(); } });
		// etpro is not a folder the check reads, so etpro_tc stays missing
		waitMissing(Arrays.asList(new String[] { "etpro_tc.pk3" }));
		exists(new File(game, "etmain/frostbite.pk3"));
		exists(new File(game, "etpro/etpro_tc.pk3"));
	}

	@Test
	public void downloadKeepsTheCaseOfTheSourcePath() throws Exception {
		// The source folder is spelled Mirror with a capital M; the test passes only if the
		// download keeps that case in its path.
		File mirror = new File(host, "Mirror");
		map(mirror, "frostbite");
		FileWriter list = new FileWriter(new File(mirror, "maps.txt"));
		list.write("frostbite.pk3\n");
		list.close();
		Settings.getGroup("rotation").clear();
		ui.onRefresh();
		check(url("Mirror/maps.txt"));
		waitMissing(Arrays.asList(new String[] { "frostbite.pk3" }));
		final JButton b = (JButton) field(ui, "bDownload");
		later(new Runnable() { public void run() { b.doClick(); } });
		final File got = new File(game, "etmain/frostbite.pk3");
		waitFor("frostbite in etmain", new Callable() {
			public Object call() { return Boolean.valueOf(got.exists()); }
		});
	}

	@Test
	public void sourceThatCannotBeReadOrGameWithoutEtmainGivesMessage() throws Exception {
		// A port just freed has nothing listening, so this URL can't be read; the next source is a
		// local path to a file that does not exist, and both give erMsReadSv.
		check("http://127.0.0.1:" + freePort() + "/maps.txt");
		assertEquals(ui.lang.get("erMsReadSv"), message());
		check(new File(host, "nothing.txt").getAbsolutePath());
		assertEquals(ui.lang.get("erMsReadSv"), message());

		// host has no etmain folder, so pointing etpath at it gives erMsEtmain and leaves the
		// missing list empty.
		Settings.getGroup("global").put("etpath", host.getAbsolutePath());
		check(url("maps.txt"));
		assertEquals(ui.lang.get("erMsEtmain"), message());
		assertEquals(0, missing().size());
	}
}
