/*
 * Parses server config text with Config and checks the Command objects it yields. The command
 * names come from the shipped cmdlist.txt, held in the static Command.commandList. Lines whose
 * first word is not in that list are read as set commands. The file also checks that a bind with
 * an empty part can be loaded and removed, and that a CampaignBlock with no maps survives a save
 * and reload.
 */
package etm.util.et.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import etm.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import org.junit.Test;

/**
 * A server .cfg parsed with the shipped misc/cmdlist.txt (working folder target/run).
 */
public class CmdListTest {

	private static Command get(Vector cmds, int i) {
		return (Command) cmds.get(i);
	}

	@Test
	public void serverConfigParsesWithTheShippedList() {
		// Command's error list is static and shared by every parse, so it is cleared here;
		// otherwise the isEmpty check at the end would also see errors from earlier tests.
		Command.resetErrorList();
		Config cfg = Config.loadConfigFromStream(new StringReader(
			"set g_gametype 4\n" +
			"seta g_password secret\n" +
			"sv_maxclients 16\n" +
			"set d1 \"map oasis ; set nextmap vstr d2\"\n" +
			"vstr d1\n" +
			"map_restart 0\n"));
		Vector cmds = cfg.getCommands();
		assertEquals(6, cmds.size());
		assertEquals("4", get(cmds, 0).getValue());
		assertEquals("seta", get(cmds, 1).getCommand());
		// a cvar is no command name, so the line is read as set
		assertEquals("set", get(cmds, 2).getCommand());
		assertEquals("sv_maxclients", get(cmds, 2).getVariable());
		assertEquals("16", get(cmds, 2).getValue());
		// The quoted value of d1 is split at the ";" into two arguments, "map oasis" and "set
		// nextmap vstr d2".
		assertEquals(2, get(cmds, 3).getArgList().length);
		assertEquals("d1", get(cmds, 4).getValue());
		// a listed command keeps its name alone
		assertEquals("map_restart", get(cmds, 5).getCommand());
		assertNull(get(cmds, 5).getVariable());
		assertTrue(Command.getErrorList().isEmpty());

		// the list is searched without sorting: every name must be found where it is
		Vector names = Command.commandList;
		// Each name must come back at its own index i from searchName.
		for (int i = 0; i < names.size(); i++)
			assertEquals((String) names.get(i), i, Util.searchName(names, (String) names.get(i), false));
	}

	@Test
	public void bindWithAnEmptyPartLoadsAndIsRemoved() {
		Config cfg = Config.loadConfigFromStream(new StringReader(
			"bind k \"say hi; ; say ho\"\n" +
			"set x 1\n"));
		assertEquals(2, cfg.size());
		Command bind = get(cfg.getCommands(), 0);
		// The empty part between the two semicolons is kept as a null argument at index 1 instead
		// of being dropped, and the bind still loads.
		assertNull(bind.getArgList()[1]);
		cfg.remove(bind);
		assertEquals(1, cfg.size());
		// With the bind removed, no say command remains, so its two say parts were removed with
		// it.
		assertTrue(cfg.getAllCommandOccurance("say").isEmpty());
	}

	@Test
	public void newCampaignWithoutMapsSavesAndLoadsBack() throws Exception {
		StringWriter out = new StringWriter();
		BufferedWriter bw = new BufferedWriter(out);
		// A block with no maps writes an empty quoted maps value, and reading that text back must
		// give an empty map list.
		new CampaignBlock().saveToFile(bw);
		bw.close();
		assertTrue(out.toString(), out.toString().indexOf("maps \"\"") >= 0);
		CampaignBlock loaded = new CampaignBlock();
		loaded.loadFromFile(new BufferedReader(new StringReader(out.toString())));
		assertTrue(loaded.getMaps().isEmpty());
	}
}
