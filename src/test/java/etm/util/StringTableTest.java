package etm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import etm.rcon.CommandGroup;
import etm.rcon.CommandList;
import etm.util.et.stats.events.BoardEntryEvent;
import etm.util.et.stats.events.ExpStats;
import etm.util.et.stats.events.ScoreStats;
import etm.util.et.stats.events.WeaponStats;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * The shipped lang/english.lang (working folder target/run) against the groups and keys the
 * modules read, and the other shipped languages against english.lang; a missing group throws in the module, a missing key shows "null".
 */
public class StringTableTest {

	// Module names as ManagerBase, the modules' Main classes and the remote console use them; the
	// global group holds each frame and tab title under that name.
	private static final String[] MODULES =
		{ "welcome", "rotation", "backup", "stats", "explorer", "server", "update", "rcon" };
	private static final String[] GROUPS =
		{ "global", "quicklaunch", "download", "progress" };

	@Test
	public void shippedTableHoldsEveryGroupAndBuiltKey() {
		assertTrue(StringTable.loadTable("english"));
		for (int i = 0; i < GROUPS.length; i++)
			assertNotNull(GROUPS[i], StringTable.getGroup(GROUPS[i]));
		Hashtable global = StringTable.getGroup("global");
		assertNotNull(global.get("title"));
		for (int i = 0; i < MODULES.length; i++) {
			assertNotNull(MODULES[i], StringTable.getGroup(MODULES[i]));
			assertNotNull("global " + MODULES[i], global.get(MODULES[i]));
		}

		// keys built at run time: stats tab titles (tpGraphics_tab8 is the signature tab)
		Hashtable stats = StringTable.getGroup("stats");
		for (int i = 1; i <= 8; i++)
			assertNotNull("tpGraphics_tab" + i, stats.get("tpGraphics_tab" + i));
		for (int i = 1; i <= 3; i++)
			assertNotNull("tpType_tab" + i, stats.get("tpType_tab" + i));
		// board column headers, named by the boards themselves
		BoardEntryEvent[] boards = { new ScoreStats(), new WeaponStats(), new ExpStats() };
		for (int i = 0; i < boards.length; i++)
			for (int col = 0; col < boards[i].getColumnCount(); col++)
				assertNotNull(boards[i].getClass().getName() + " " + col, boards[i].getColumnName(col));
		Hashtable rcon = StringTable.getGroup("rcon");
		for (int i = 1; i <= 13; i++)
			assertNotNull("pList_player" + i, rcon.get("pList_player" + i));

		// multi-line text keeps its line breaks and ends at the backslash-zero
		String readme = (String) StringTable.getGroup("welcome").get("readme");
		assertTrue(readme.indexOf('\n') > 0);
		assertFalse(readme.endsWith("\n"));
	}

	@Test
	public void everyShippedLanguageHoldsTheGroupsAndKeysOfEnglish() throws Exception {
		assertTrue(StringTable.loadTable("english"));
		Hashtable english = keys();
		Vector langs = StringTable.getLangList();
		assertTrue(langs.containsAll(Arrays.asList(new String[] { "french", "german", "spanish" })));
		for (int i = 0; i < langs.size(); i++) {
			String name = (String) langs.get(i);
			assertTrue(name, StringTable.loadTable(name));
			assertEquals(name, english, keys());
		}
	}

	/** Group to key to the number of "#" placeholders in its text, of the loaded table */
	private static Hashtable keys() throws Exception {
		Field f = StringTable.class.getDeclaredField("table");
		f.setAccessible(true);
		Hashtable table = (Hashtable) f.get(null), keys = new Hashtable();
		for (Enumeration g = table.keys(); g.hasMoreElements();) {
			String name = (String) g.nextElement();
			Hashtable group = (Hashtable) table.get(name), counts = new Hashtable();
			for (Enumeration k = group.keys(); k.hasMoreElements();) {
				String key = (String) k.nextElement();
				counts.put(key, new Integer(((String) group.get(key)).split("#", -1).length - 1));
			}
			keys.put(name, counts);
		}
		return keys;
	}

	@Test
	public void everyCommandListTabAndGroupHasALabel() {
		assertTrue(StringTable.loadTable("english"));
		Hashtable rcon = StringTable.getGroup("rcon");
		CommandList list = new CommandList();
		assertTrue(list.loadCommandList());
		assertEquals(7, list.getSetCount());
		for (int i = 0; i < list.getSetCount(); i++) {
			assertNotNull("pCmdList_set" + (i + 1), rcon.get("pCmdList_set" + (i + 1)));
			Vector set = list.getSet(i);
			assertFalse("set " + (i + 1) + " is empty", set.isEmpty());
			for (int j = 0; j < set.size(); j++) {
				CommandGroup group = (CommandGroup) set.get(j);
				assertNotNull("pCmdList_" + group.name, rcon.get("pCmdList_" + group.name));
				assertFalse(group.name + " is empty", group.cmdList.isEmpty());
			}
		}
	}

	@Test
	public void filesInNeitherFolderNorJarAndUndecodableImagesGiveNothing() throws Exception {
		// the program's jar in its folder, without the files asked for
		File jar = new File("ETManager.jar"), pic = new File("pic", "broken.png");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
		zip.putNextEntry(new ZipEntry("lang/english.lang"));
		zip.close();
		FileOutputStream out = new FileOutputStream(pic);
		out.write("not an image".getBytes());
		out.close();
		try {
			assertFalse(StringTable.loadTable("klingon"));
			assertNull(Util.loadFile("rcon", "missing.txt"));
			assertNull(Util.loadImage("broken.png"));
		} finally {
			Util.closeSystemJarHandle();
			jar.delete();
			pic.delete();
			assertTrue(StringTable.loadTable("english"));
		}
	}
}
