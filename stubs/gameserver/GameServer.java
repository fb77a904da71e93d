/*
 * Stand-in for a game server (Quake 3 engine, UDP), used to try/test the server list and info
 * tabs (etm.util.et.server.Quake3Server), the remote console (etm.rcon.RemoteConsole, PlayerList)
 * and the quick-launch server check, without a real server.
 *
 * Start: java stubs/gameserver/GameServer.java <port> [rconpassword] [cvar=value ...] [player=name,team,score,ping ...]
 *   Listens on 127.0.0.1:<port>. team is axis, allies or spectator. Any player= argument replaces
 *   the default players; cvar= arguments set cvars (sv_hostname, mapname, sv_maxclients,
 *   sv_privateclients, g_gametype, g_password, ...).
 *
 * Keeps a state (cvars, players with slot, score, ping, team, address and guid) and answers from it:
 *   getstatus                  -> statusResponse: \key\value pairs, one "score ping "name"" line per
 *                                 player, teams in the "P" cvar (one char per slot: '-' free,
 *                                 '1' axis, '2' allies, '3' spectator)
 *   rcon "<password>" <command> or rcon <password> <command>, a wrong one gets "Bad rconpassword."
 *     status, pb_sv_plist, clientkick <slot>, kick <name>, pb_sv_kick <pbslot> [minutes] [reason],
 *     map <name>, devmap <name>, <cvar> <value> (sets), <cvar> (answers its value)
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class GameServer {

	static class Player {
		int slot, score, ping, qport;
		String name, team, guid;

		String address() {
			return "127.0.0.1:" + (27000 + slot);
		}
	}

	TreeMap cvars = new TreeMap();
	TreeMap defaults = new TreeMap();
	Player[] slots = new Player[64];
	String rconPassword;

	GameServer(String rconPassword) {
		this.rconPassword = rconPassword;
		String[][] init = {
			{"sv_hostname", "^1Stub ^4Server"}, {"mapname", "oasis"}, {"sv_maxclients", "20"},
			{"sv_privateclients", "4"}, {"g_gametype", "4"}, {"g_password", ""},
			{"version", "ET 2.60b linux-i386 May  8 2006"}, {"protocol", "84"}, {"gamename", "etmain"},
			{"mod_version", "2.60b"}, {"sv_maxping", "0"}, {"timelimit", "30"}, {"g_maxlives", "0"},
			{"g_alliedmaxlives", "0"}, {"g_axismaxlives", "0"}, {"sv_punkbuster", "1"},
			{"g_antilag", "1"}, {"g_friendlyfire", "1"}, {"g_heavyweaponrestriction", "100"},
			{"g_balancedteams", "1"}, {"g_bluelimbotime", "20000"}, {"g_redlimbotime", "30000"},
			{"g_soldierchargetime", "20000"}, {"g_medicchargetime", "45000"},
			{"g_engineerchargetime", "30000"}, {"g_ltchargetime", "40000"},
			{"g_covertopschargetime", "30000"}
		};
		for (int i = 0; i < init.length; i++) {
			cvars.put(init[i][0], init[i][1]);
			defaults.put(init[i][0], init[i][1]);
		}
	}

	void addPlayer(String name, String team, int score, int ping) {
		int slot = 0;
		while (slots[slot] != null)
			slot++;
		Player p = new Player();
		p.slot = slot;
		p.name = name;
		p.team = team;
		p.score = score;
		p.ping = ping;
		// The qport is made from the slot as 10000 + 7 × slot, so slot 2 gives 10014, where a real
		// server shows the port the client chose.
		p.qport = 10000 + slot * 7;
		String hex = Integer.toHexString(name.hashCode() & 0x7fffffff);
		p.guid = "";
		while (p.guid.length() < 32)
			p.guid += hex;
		p.guid = p.guid.substring(0, 32);
		slots[slot] = p;
	}

	int maxClients() {
		try {
			return Math.min(64, Integer.parseInt((String) cvars.get("sv_maxclients")));
		} catch (NumberFormatException e) {
			return 20;
		}
	}

	/** Reply to getstatus: server info pairs, then one line per player in slot order. */
	String statusResponse() {
		StringBuffer p = new StringBuffer();
		for (int i = 0; i < maxClients(); i++) {
			if (slots[i] == null)
				p.append('-');
			else if (slots[i].team.equals("axis"))
				p.append('1');
			else if (slots[i].team.equals("allies"))
				p.append('2');
			else
				p.append('3');
		}
		StringBuffer s = new StringBuffer("statusResponse\n");
		// Every stored cvar is sent, including version and any given as cvar= at start, whereas a
		// real server sends only the cvars flagged as server info.
		for (Iterator it = cvars.keySet().iterator(); it.hasNext(); ) {
			String key = (String) it.next();
			if (key.equals("g_password"))
				continue;
			s.append('\\').append(key).append('\\').append(cvars.get(key));
		}
		s.append("\\g_needpass\\").append(((String) cvars.get("g_password")).length() > 0 ? "1" : "0");
		s.append("\\P\\").append(p).append('\n');
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null)
				s.append(slots[i].score).append(' ').append(slots[i].ping).append(" \"").append(slots[i].name).append("\"\n");
		}
		return s.toString();
	}

	String pad(String s, int width, boolean right) {
		while (s.length() < width)
			s = right ? " " + s : s + " ";
		return s;
	}

	String rconStatus() {
		StringBuffer s = new StringBuffer("map: " + cvars.get("mapname") + "\n");
		s.append("num score ping name            lastmsg address               qport rate\n");
		s.append("--- ----- ---- --------------- ------- --------------------- ----- -----\n");
		for (int i = 0; i < slots.length; i++) {
			Player p = slots[i];
			if (p == null)
				continue;
			s.append(pad("" + p.slot, 3, true)).append(' ').append(pad("" + p.score, 5, true)).append(' ')
				.append(pad("" + p.ping, 4, true)).append(' ').append(pad(p.name, 15, false))
				.append(pad("0", 8, true)).append(' ').append(pad(p.address(), 21, false)).append(' ')
				.append(pad("" + p.qport, 5, true)).append(' ').append(pad("25000", 5, true)).append('\n');
		}
		return s.toString();
	}

	String pbPlayerList() {
		StringBuffer s = new StringBuffer("PunkBuster Server: Player List: [Slot #] [GUID] [Address] [Status] [Power] [Auth Rate] [Recent SS] [O/S] [Name]\n");
		int n = 0;
		for (int i = 0; i < slots.length; i++) {
			Player p = slots[i];
			if (p == null)
				continue;
			// Status, power, auth rate, recent screenshots and O/S are the same fixed values for
			// each player.
			s.append("PunkBuster Server: ").append(p.slot + 1).append("  ").append(p.guid).append("(-) ")
				.append(p.address()).append(" OK   1 5.0 0 (W) \"").append(p.name).append("\"\n");
			n++;
		}
		s.append("PunkBuster Server: End of Player List (").append(n).append(" Players)\n");
		return s.toString();
	}

	/** Names compare without colour codes (^x) and case. */
	static String plain(String name) {
		return name.replaceAll("\\^.", "").toLowerCase();
	}

	/** Splits on spaces; a quoted part is one argument without its quotes. */
	static Vector tokenize(String line) {
		Vector args = new Vector();
		int i = 0;
		while (i < line.length()) {
			while (i < line.length() && line.charAt(i) == ' ')
				i++;
			if (i >= line.length())
				break;
			int j;
			if (line.charAt(i) == '"') {
				j = line.indexOf('"', i + 1);
				if (j < 0)
					j = line.length();
				args.add(line.substring(i + 1, j));
				i = j + 1;
			} else {
				j = line.indexOf(' ', i);
				if (j < 0)
					j = line.length();
				args.add(line.substring(i, j));
				i = j;
			}
		}
		return args;
	}

	String drop(Player p) {
		slots[p.slot] = null;
		return p.name + "^7 was kicked\n";
	}

	String execute(String line) {
		Vector args = tokenize(line);
		if (args.size() == 0)
			return "";
		String cmd = ((String) args.get(0)).toLowerCase();
		String arg = args.size() > 1 ? (String) args.get(1) : null;
		if (cmd.equals("status"))
			return rconStatus();
		if (cmd.equals("pb_sv_plist"))
			return pbPlayerList();
		if (cmd.equals("clientkick")) {
			if (arg == null)
				return "Usage: clientkick <clientNum>\n";
			int slot = -1;
			try {
				slot = Integer.parseInt(arg);
			} catch (NumberFormatException e) {}
			if (slot < 0 || slot >= slots.length)
				return "Bad client slot: " + arg + "\n";
			if (slots[slot] == null)
				return "Client " + slot + " is not active\n";
			return drop(slots[slot]);
		}
		if (cmd.equals("kick")) {
			if (arg == null)
				return "Usage: kick <player name>\nkick all = kick everyone\n";
			boolean all = arg.equalsIgnoreCase("all");
			String out = "";
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] != null && (all || plain(slots[i].name).equals(plain(arg)))) {
					out += drop(slots[i]);
					if (!all)
						return out;
				}
			}
			return all ? out : "Player " + arg + " is not on the server\n";
		}
		if (cmd.equals("pb_sv_kick")) {
			int slot = -1;
			try {
				slot = Integer.parseInt(arg) - 1;
			} catch (Exception e) {}
			if (slot < 0 || slot >= slots.length || slots[slot] == null)
				return "PunkBuster Server: No Player found in slot " + arg + "\n";
			Player p = slots[slot];
			String minutes = args.size() > 2 ? (String) args.get(2) : "0";
			String reason = "";
			for (int i = 3; i < args.size(); i++)
				reason += (i > 3 ? " " : "") + args.get(i);
			drop(p);
			return "PunkBuster Server: " + p.name + " (slot #" + (slot + 1) + ") Kicked for " + minutes
				+ " minutes ... " + reason + "\n";
		}
		if (cmd.equals("map") || cmd.equals("devmap")) {
			if (arg == null)
				return "";
			// Any name is accepted and nothing is loaded: only mapname changes and scores go to
			// zero, whereas a real server first checks that the map's file exists.
			cvars.put("mapname", arg);
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] != null)
					slots[i].score = 0;
			}
			return "";
		}
		// cvars: name alone answers the value, name value sets it
		String cvar = null;
		for (Iterator it = cvars.keySet().iterator(); it.hasNext(); ) {
			String key = (String) it.next();
			if (key.equalsIgnoreCase(cmd))
				cvar = key;
		}
		if (cvar != null) {
			if (arg == null) {
				Object def = defaults.get(cvar);
				return "\"" + cvar + "\" is:\"" + cvars.get(cvar) + "^7\" default:\"" + (def == null ? "" : def) + "^7\"\n";
			}
			String value = "";
			for (int i = 1; i < args.size(); i++)
				value += (i > 1 ? " " : "") + args.get(i);
			cvars.put(cvar, value);
			return "";
		}
		return "Unknown command \"" + args.get(0) + "\"\n";
	}

	/** Out-of-band reply to an rcon packet: password check, then the command's console output. */
	String rcon(String rest) {
		String password, command;
		rest = rest.trim();
		if (rest.startsWith("\"")) {
			int j = rest.indexOf('"', 1);
			if (j < 0)
				j = rest.length();
			password = rest.substring(1, j);
			command = j + 1 < rest.length() ? rest.substring(j + 1) : "";
		} else {
			int j = rest.indexOf(' ');
			if (j < 0)
				j = rest.length();
			password = rest.substring(0, j);
			command = rest.substring(j);
		}
		if (rconPassword == null || rconPassword.length() == 0)
			return "print\nNo rconpassword set on the server.\n";
		if (!rconPassword.equals(password))
			return "print\nBad rconpassword.\n";
		System.out.println("rcon " + command.trim());
		return "print\n" + execute(command.trim());
	}

	void serve(int port) throws Exception {
		DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		System.out.println("GameServer stand-in listening on 127.0.0.1:" + port + " (udp)");
		byte[] buffer = new byte[16384];
		while (true) {
			DatagramPacket in = new DatagramPacket(buffer, buffer.length);
			socket.receive(in);
			if (in.getLength() < 4 || buffer[0] != -1 || buffer[1] != -1 || buffer[2] != -1 || buffer[3] != -1)
				continue;
			String text = new String(buffer, 4, in.getLength() - 4, "ISO-8859-1");
			while (text.endsWith("\n") || text.endsWith("\0"))
				text = text.substring(0, text.length() - 1);
			String reply = null;
			// Only getstatus and rcon get a reply; other out-of-band requests such as getinfo or
			// getchallenge are dropped, though a real server answers them.
			if (text.startsWith("getstatus"))
				reply = statusResponse();
			else if (text.startsWith("rcon "))
				reply = rcon(text.substring(5));
			if (reply == null)
				continue;
			byte[] body = reply.getBytes("ISO-8859-1");
			byte[] out = new byte[body.length + 4];
			out[0] = out[1] = out[2] = out[3] = -1;
			System.arraycopy(body, 0, out, 4, body.length);
			socket.send(new DatagramPacket(out, out.length, in.getAddress(), in.getPort()));
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java GameServer.java <port> [rconpassword] [cvar=value ...] [player=name,team,score,ping ...]");
			System.exit(1);
		}
		GameServer sv = new GameServer(args.length > 1 && args[1].indexOf('=') < 0 ? args[1] : null);
		boolean players = false;
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq < 0)
				continue;
			String key = args[i].substring(0, eq), value = args[i].substring(eq + 1);
			if (key.equals("player")) {
				String[] f = value.split(",");
				sv.addPlayer(f[0], f.length > 1 ? f[1] : "spectator", f.length > 2 ? Integer.parseInt(f[2]) : 0,
					f.length > 3 ? Integer.parseInt(f[3]) : 50);
				players = true;
			} else
				sv.cvars.put(key, value);
		}
		if (!players) {
			sv.addPlayer("^1Alice", "allies", 12, 40);
			sv.addPlayer("Bob", "axis", 7, 55);
			sv.addPlayer("^4Carol^7", "allies", 20, 30);
			sv.addPlayer("Dave", "spectator", 0, 80);
			sv.addPlayer("Eve", "axis", 15, 65);
		}
		sv.serve(Integer.parseInt(args[0]));
	}
}
