/*
 * Feeds game console lines to ConsoleParser with a time for each line, as the console tracker
 * would. The parser writes a session file in a temporary folder, which Session.readSession reads
 * back, so every check covers the full round trip. START holds the lines that open a map (startup
 * banner, an etmain search path, the LOADING of oasis). Putting START in twice yields two maps.
 * Other tests load a version-1 event stream, merge experience boards under both XPSaveScore
 * settings, and track a log file with LogSpy after a stop.
 */
package etm.util.et.stats;

import static org.junit.Assert.*;

import etm.util.Settings;
import etm.util.et.console.ConsoleListener;
import etm.util.et.console.LogSpy;
import etm.util.et.stats.events.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The console lines the graphs rest on, parsed into a session file and read back. */
public class ConsoleParserTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Base time in milliseconds: line i gets T0 + i * step, so the first map starts at T0.
	 */
	static final long T0 = 1000000000000L;

	/**
	 * The pk3 line under etmain gives Map.MOD_ETMAIN, and the LOADING line names the map oasis.
	 */
	static final String[] START = {"----- FS_Startup -----", "Current search path:",
		"/home/p/et/etmain/pak0.pk3 (1725 files)", "LOADING... maps/oasis.bsp"};

	/** Feeds the lines one second apart, as the tracker does, and reads the written file back. */
	Session parse(String[] lines) throws Exception {
		return parse(lines, 1000);
	}

	Session parse(String[] lines, long step) throws Exception {
		// The file name is the same in every call; TemporaryFolder gives each test a new folder,
		// so tests do not share files.
		File f = new File(tmp.getRoot(), "s.dat");
		ConsoleParser p = new ConsoleParser(f.getPath());
		for (int i = 0; i < lines.length; i++)
			p.newLineListener(lines[i], new Date(T0 + i * step));
		// The session file is read only after finalizeFile reports success.
		assertTrue(p.finalizeFile());
		Session s = Session.readSession(f.getPath());
		assertNotNull(s);
		return s;
	}

	static String[] join(String[] a, String[] b) {
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Collects the events of one class in the order the map's event collection iterates them; the
	 * expected strings below rely on that order following the console lines.
	 */
	Vector events(Map m, Class c) {
		Vector v = new Vector();
		for (Iterator it = m.getEvents().values().iterator(); it.hasNext();) {
			Object e = it.next();
			if (c.isInstance(e)) v.add(e);
		}
		return v;
	}

	@Test
	public void eachEventKindIsReadFromItsConsoleLine() throws Exception {
		// The first four lines are START, so the events begin at T0 + 4000, one second apart.
		Map m = parse(join(START, new String[] {
			"Alice connected", "[skipnotify]Alice entered the game", "Dave disconnected",
			"Alice has joined the Axis team!", "Bob has joined the Allied team!", "Bob has joined the Spectators!",
			"Alice: hello all", "(Bob) (B,4): cover me", "<Carol> <C,2>: on my way",
			"[skipnotify]: Dave: Medic!", "[skipnotify]: (Alice) (D,3): Need backup",
			"Bob was killed by Alice's MP40", "TEAM KILL: Carol was killed by Bob's Thompson",
			"Alice dove on his own grenade.", "Carol fell to his death.",
			"Picked up a Thompson", "Picked up a Health Pack", "Picked up Small Ammo",
			"Picked up Mega Ammo", "Picked up the Objective"})).getMap(0);
		assertEquals("oasis", m.getMapName());
		assertEquals(Map.MOD_ETMAIN, m.getMod());

		String s = "";
		Vector v = events(m, ConnectEvent.class);
		for (int i = 0; i < v.size(); i++)
			s += ((ConnectEvent) v.get(i)).getPlayer() + ((ConnectEvent) v.get(i)).getType() + " ";
		// Per the expected string, "connected" gives type 1, "entered the game" 2 and
		// "disconnected" 3.
		assertEquals("Alice1 Alice2 Dave3 ", s);

		s = "";
		v = events(m, TeamEvent.class);
		for (int i = 0; i < v.size(); i++)
			s += ((TeamEvent) v.get(i)).getPlayer() + ((TeamEvent) v.get(i)).getTeam() + " ";
		// Axis gives team 3, Allied 2 and Spectators 1.
		assertEquals("Alice3 Bob2 Bob1 ", s);

		s = "";
		v = events(m, ChatEvent.class);
		for (int i = 0; i < v.size(); i++) {
			ChatEvent c = (ChatEvent) v.get(i);
			// Type and scope are ORed and printed in hex: plain chat gives 2x and [skipnotify]
			// chat 1x; the last digit is 1 for the bare name, 2 for the parenthesised form and 3
			// for the angle-bracketed form.
			s += c.getPlayer() + ":" + Integer.toHexString(c.getType() | c.getScope()) + ":" + c.getLine() + "|";
		}
		assertEquals("Alice:21:hello all|Bob:22:cover me|Carol:23:on my way|Dave:11:Medic!|Alice:12:Need backup|", s);

		v = events(m, FragEvent.class);
		assertEquals(4, v.size());
		// The weapon code comes from the word after the killer's "'s", here MP40.
		FragEvent f = (FragEvent) v.get(0);
		assertEquals("Alice Bob " + WeaponStats.getWeaponCode("MP40") + " " + FragEvent.FRAG_NORMAL,
				f.getPlayer() + " " + f.getVictim() + " " + f.getWeaponType() + " " + f.getFragType());
		f = (FragEvent) v.get(1);
		assertEquals("Bob Carol " + FragEvent.FRAG_TEAMKILL, f.getPlayer() + " " + f.getVictim() + " " + f.getFragType());
		f = (FragEvent) v.get(2);
		// A death by one's own grenade is a suicide by Alice, with Grenade as the weapon.
		assertEquals("Alice " + FragEvent.FRAG_SUICIDE + " Grenade", f.getPlayer() + " " + f.getFragType() + " " + WeaponStats.getWeaponName(f.getWeaponType()));
		f = (FragEvent) v.get(3);
		// Deaths with no killer, such as a fall, have FragEvent.WORLD as the player.
		assertEquals(FragEvent.WORLD + " Carol Fall", f.getPlayer() + " " + f.getVictim() + " " + WeaponStats.getWeaponName(f.getWeaponType()));
		// frags are filed under the killer and the victim
		assertTrue(m.getPlayerEvents("Carol").containsValue(v.get(1)));

		s = "";
		v = events(m, PickedUpEvent.class);
		for (int i = 0; i < v.size(); i++)
			s += ((PickedUpEvent) v.get(i)).getItemCode() + " ";
		// Item codes: any weapon 5, Health Pack 1, Small Ammo 2, Mega Ammo 3, Objective 4; the
		// weapon itself is kept as its own weapon code.
		assertEquals("5 1 2 3 4 ", s);
		assertEquals("Thompson", WeaponStats.getWeaponName(((PickedUpEvent) v.get(0)).getWeaponCode()));
		// The five pickup lines name no player, and all five are counted among the current
		// player's events.
		assertEquals(5, m.getCurrentPlayerEvents().size());
	}

	@Test
	public void linesReadInOneBurstAreAllKeptInReadingOrder() throws Exception {
		// The tracker gives the lines it reads together the same time
		Map m = parse(join(START, new String[] {"Alice connected", "Bob connected",
			"[skipnotify]Alice entered the game", "[skipnotify]Bob entered the game",
			"Bob was killed by Alice's MP40", "Carol was killed by Alice's MP40"}), 0).getMap(0);
		// With step 0 every line has time T0, so events with equal times must all be kept and stay
		// in reading order.
		String s = "";
		Vector v = events(m, ConnectEvent.class);
		for (int i = 0; i < v.size(); i++)
			s += ((ConnectEvent) v.get(i)).getPlayer() + ((ConnectEvent) v.get(i)).getType() + " ";
		assertEquals("Alice1 Bob1 Alice2 Bob2 ", s);
		assertEquals(2, events(m, FragEvent.class).size());
		// Alice has two connect events and two frags as killer, 4 in all.
		assertEquals(4, m.getPlayerEvents("Alice").size());
	}

	@Test
	public void boardsAndMapsAreReadAndTheSessionFileReadBack() throws Exception {
		String dash = "---------------------------------------------------------------------";
		String head = "TEAM   Player          Kll Dth Sui TK Eff Gib    DG    DR   TD  Score";
		// The first map gets two Axis rows, one Allied row, two weapon rows and the Battle Sense
		// row after the blank line. The second START opens a second map with one connect and a
		// Light Weapons row still pending at the end.
		Session s = parse(join(join(START, new String[] {
			head, dash,
			"Axis   Alice              3   2   1  0  60   1   900   400    0     25",
			"Axis   Dave               2   1   1  0  66   0   500   300    0     14", dash,
			head, dash,
			"Allies Bob                1   3   0  1  25   0   300   700   60      6", dash,
			"Weapon     Acrcy Hits/Atts Kills Deaths Headshots", "--------------------------------",
			"MP40       :  30.0   12/40       2      0         3",
			"Luger      :  30.0    3/10       1      0         0", ""}), join(new String[] {
			"Skills         Level/Points  Medals", "--------------------------------",
			"Battle Sense    1 (25/30)      0"}, join(START, new String[] {
			"Alice connected",
			"Skills         Level/Points  Medals", "--------------------------------",
			"Light Weapons   2 (60/80)      1"}))));
		assertEquals(2, s.size());
		Map m = s.getMap(0);
		assertEquals(T0, m.getStartTime());

		ScoreStats a = m.getAxisBoard().getEntry("Alice");
		// The columns Kll Dth Sui TK Eff Gib DG DR TD Score map to these getters in order.
		assertEquals("Alice 3 2 1 0 60 1 900 400 0 25", a.getPlayer() + " " + a.getKills() + " " + a.getDeaths()
				+ " " + a.getSuicides() + " " + a.getTeamKills() + " " + a.getEff() + " " + a.getGibs() + " "
				+ a.getDamageGiven() + " " + a.getDamageRecieved() + " " + a.getTeamDamage() + " " + a.getScore());
		assertEquals(2, m.getAxisBoard().getEntries().size());
		assertEquals(6, m.getAlliedBoard().getEntry("Bob").getScore());
		// "3/10" in the Hits/Atts column gives 3 hits and 10 shots; the accuracy column is not
		// checked.
		WeaponStats w = m.getWeaponBoard().getEntry(WeaponStats.getWeaponCode("Luger"));
		assertEquals("3 10 1 0 0", w.getHits() + " " + w.getShots() + " " + w.getKills() + " " + w.getDeaths() + " " + w.getHeadshots());
		assertEquals(2, m.getWeaponBoard().getEntries().size());
		// the board still pending at a map change goes with that map
		assertEquals(25, m.getExpBoard().getEntry(ExpStats.getSkillCode("Battle Sense")).getPoints());

		Map m2 = s.getMap(1);
		assertEquals("oasis", m2.getMapName());
		assertEquals(1, events(m2, ConnectEvent.class).size());
		// ... and the one still pending when the console ends goes with the last map
		ExpStats e = m2.getExpBoard().getEntry(ExpStats.getSkillCode("Light Weapons"));
		assertNotNull(e);
		// "2 (60/80) 1" gives level 2, points 60 and medals 1.
		assertEquals("2 60 1", e.getLevel() + " " + e.getPoints() + " " + e.getMedals());
		assertEquals("s", s.toString());
	}

	@Test
	public void deniedAirstrikesNameTheWholeAttacker() throws Exception {
		Vector v = events(parse(join(START, new String[] {
			"Bob denied Alice's airstrike!", "Carol denied Carol's airstrike!"})).getMap(0), FragEvent.class);
		assertEquals(2, v.size());
		FragEvent f = (FragEvent) v.get(0);
		// The airstrike's owner is stored as the player and the one who denied it as the victim;
		// when both names match, the frag is a suicide.
		assertEquals("Alice Bob " + FragEvent.FRAG_NORMAL, f.getPlayer() + " " + f.getVictim() + " " + f.getFragType());
		f = (FragEvent) v.get(1);
		assertEquals("Carol " + FragEvent.FRAG_SUICIDE, f.getPlayer() + " " + f.getFragType());
	}

	@Test
	public void anUnknownFragLineOfAVersion1FileIsReadAsAFrag() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(b);
		// The ":1" header marks a version-1 stream, in which an UnknownEvent holding a kill line
		// is rebuilt as a FragEvent on load.
		dos.writeUTF(UnknownEvent.FILE_HEADER + ":1");
		new UnknownEvent(T0, "Bob was killed by Alice's MP40").saveToStream(dos);
		Event ev = Event.loadEventFromStream(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		assertTrue(ev instanceof FragEvent);
		assertEquals("Alice Bob", ev.getPlayer() + " " + ((FragEvent) ev).getVictim());
	}

	@Test
	public void skillsWithoutAMedalCountAddNoMedals() throws Exception {
		String dash = "--------------------------------";
		// The second map's skills table has no Medals column and no point maximum, as in "2 (40)".
		Session s = parse(join(join(START, new String[] {
			"Skills         Level/Points  Medals", dash, "Battle Sense    1 (25/30)      2", ""}), join(START, new String[] {
			"Skills         Level/Points", dash, "Battle Sense    2 (40)", "Signals         0 (5)", ""})));
		int bs = ExpStats.getSkillCode("Battle Sense"), sig = ExpStats.getSkillCode("Signals");
		String[] xp = {"0", "1"};
		try {
			for (int i = 0; i < xp.length; i++) {
				// For both XPSaveScore values, merging must give 2 medals for Battle Sense (all
				// from the first map) and 0 for Signals.
				Settings.getGroup("stats").put("XPSaveScore", xp[i]);
				ExpBoard total = new ExpBoard();
				total.merge(s.getMap(0).getExpBoard());
				total.merge(s.getMap(1).getExpBoard());
				assertEquals("XPSaveScore " + xp[i], "2 0", total.getEntry(bs).getMedals() + " " + total.getEntry(sig).getMedals());
			}
		} finally {
			// The setting lives in the shared stats settings group, so it is removed even when an
			// assertion fails.
			Settings.getGroup("stats").remove("XPSaveScore");
		}
	}

	@Test
	public void aLogIsTrackedAgainAfterAStopAndALineEndingAtItsDateIsKept() throws Exception {
		// Every log line begins with T0 in this bracketed form, so the expected "@0" offsets show
		// that the time comes from the prefix and not from the clock.
		String date = "[" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.US).format(new Date(T0)) + "]";
		File log = tmp.newFile("c.log");
		FileWriter w = new FileWriter(log);
		// The middle line is the date alone and is expected as an empty line at offset 0.
		w.write(date + " Alice connected\n" + date + "\n" + date + " Bob connected\n");
		w.close();
		final Vector lines = new Vector();
		LogSpy spy = new LogSpy(log.getPath());
		spy.addConsoleListener(new ConsoleListener() {
			public void newLineListener(String line) {
				newLineListener(line, new Date());
			}
			public void newLineListener(String line, Date time) {
				lines.add(line + "@" + (time.getTime() - T0));
			}
			public void closingConsoleSpy() {
			}
		});
		assertTrue(spy.loadSpy());
		spy.stopSpyTracker();
		spy.trackConsole();
		// The tracker was stopped before trackConsole ran, so no line is delivered.
		assertEquals(0, lines.size());
		// loaded again after the stop, the log is tracked again
		assertTrue(spy.loadSpy());
		spy.trackConsole();
		spy.unloadSpy();
		assertEquals("[Alice connected@0, @0, Bob connected@0]", lines.toString());
	}
}
