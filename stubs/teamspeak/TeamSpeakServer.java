/*
 * Stand-in for a TeamSpeak 2 server's TCP query port, used to try/test the TeamSpeak list and
 * the TeamSpeak info tab (etm.util.et.server.TSServer, TSPlayer, TSChannel) without a real server.
 *
 * Start: java stubs/teamspeak/TeamSpeakServer.java [serverport ...]
 *   Listens on 127.0.0.1:51234 (the query port TSServer always connects to) and holds one virtual
 *   server per serverport given (default 8767), each with its own channels and players.
 *
 * Answers from that state, one reply per write:
 *   greeting "[TS]", sel <serverport> -> OK or ERROR, pl -> tab-separated player rows, cl ->
 *   tab-separated channel rows (both after a header line, ended by OK), quit closes.
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class TeamSpeakServer {

	static final int QUERY_PORT = 51234;

	static class Channel {
		int id, codec, parent, order, maxUsers, flags, password;
		String name, topic;
	}

	static class Player {
		int id, channel, ping, loginTime, idleTime, cprivs, pprivs, pflags;
		int packetsSent, bytesSent, packetsReceived, bytesReceived, packetLoss;
		String ip, nick, loginName;
	}

	static class VirtualServer {
		Vector channels = new Vector();
		Vector players = new Vector();

		Channel channel(int id, int codec, int parent, int order, int max, String name, int flags, int password, String topic) {
			Channel c = new Channel();
			c.id = id; c.codec = codec; c.parent = parent; c.order = order; c.maxUsers = max;
			c.name = name; c.flags = flags; c.password = password; c.topic = topic;
			channels.add(c);
			return c;
		}

		void player(int channel, String nick, String login, int ping, int cprivs, int pprivs, int pflags) {
			Player p = new Player();
			p.id = players.size() + 1; p.channel = channel; p.nick = nick; p.loginName = login; p.ping = ping;
			p.cprivs = cprivs; p.pprivs = pprivs; p.pflags = pflags;
			p.ip = "127.0.0." + (10 + p.id);
			// Login and idle times and traffic counters are fixed multiples of the player id and
			// never advance, so player 2 shows logintime 1225, idletime 60, ps 2000 and pl 1,
			// where a real server's values grow.
			p.loginTime = 600 * p.id + 25;
			p.idleTime = 30 * p.id;
			p.packetsSent = 1000 * p.id; p.bytesSent = 64000 * p.id;
			p.packetsReceived = 900 * p.id; p.bytesReceived = 58000 * p.id; p.packetLoss = p.id - 1;
			players.add(p);
		}

		VirtualServer() {
			channel(1, 5, -1, 0, 32, "Lobby", 0x10, 0, "Welcome");
			channel(2, 10, -1, 10, 16, "Clan War", 0x08, 1, "Match tonight");
			channel(3, 10, 2, 0, 8, "Allies", 0x08, 0, "Allied side");
			channel(4, 10, 2, 1, 8, "Axis", 0x08, 0, "Axis side");
			channel(5, 0, -1, 20, 4, "AFK", 0x01, 0, "");
			player(1, "Alice", "alice", 40, 0x01, 0x05, 0x01);
			player(3, "Bob", "", 55, 0x04, 0x00, 0x00);
			player(4, "Carol", "carol", 30, 0x02, 0x04, 0x10);
			player(5, "Dave", "", 120, 0x00, 0x00, 0x08);
		}

		String playerList() {
			StringBuffer s = new StringBuffer("p_id\tc_id\tps\tbs\tpr\tbr\tpl\tping\tlogintime\tidletime\tcprivs\tpprivs\tpflags\tip\tnick\tloginname\r\n");
			for (int i = 0; i < players.size(); i++) {
				Player p = (Player) players.get(i);
				s.append(p.id).append('\t').append(p.channel).append('\t').append(p.packetsSent).append('\t')
					.append(p.bytesSent).append('\t').append(p.packetsReceived).append('\t').append(p.bytesReceived).append('\t')
					.append(p.packetLoss).append('\t').append(p.ping).append('\t').append(p.loginTime).append('\t')
					.append(p.idleTime).append('\t').append(p.cprivs).append('\t').append(p.pprivs).append('\t')
					.append(p.pflags).append("\t\"").append(p.ip).append("\"\t\"").append(p.nick).append("\"\t\"")
					.append(p.loginName).append("\"\r\n");
			}
			return s.append("OK\r\n").toString();
		}

		String channelList() {
			StringBuffer s = new StringBuffer("id\tcodec\tparent\td\tmax\tname\tflags\tpassword\ttopic\r\n");
			for (int i = 0; i < channels.size(); i++) {
				Channel c = (Channel) channels.get(i);
				s.append(c.id).append('\t').append(c.codec).append('\t').append(c.parent).append('\t').append(c.order)
					.append('\t').append(c.maxUsers).append("\t\"").append(c.name).append("\"\t").append(c.flags)
					.append('\t').append(c.password).append("\t\"").append(c.topic).append("\"\r\n");
			}
			return s.append("OK\r\n").toString();
		}
	}

	Hashtable servers = new Hashtable();

	void session(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		OutputStream out = socket.getOutputStream();
		send(out, "[TS]\r\n");
		VirtualServer selected = null;
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			System.out.println("-> " + line);
			String[] args = line.split("\\s+");
			String cmd = args[0].toLowerCase();
			// Only quit, sel, pl and cl are known and anything else gets the unknown-command
			// error, while a real TeamSpeak 2 query port also answers commands such as si and ver.
			if (cmd.equals("quit"))
				break;
			else if (cmd.equals("sel")) {
				VirtualServer sv = args.length > 1 ? (VirtualServer) servers.get(args[1]) : null;
				if (sv == null)
					send(out, "ERROR, invalid id\r\n");
				else {
					selected = sv;
					send(out, "OK\r\n");
				}
			} else if (cmd.equals("pl") || cmd.equals("cl")) {
				if (selected == null)
					send(out, "ERROR, no server selected\r\n");
				else
					send(out, cmd.equals("pl") ? selected.playerList() : selected.channelList());
			} else
				send(out, "ERROR, unknown command\r\n");
		}
		socket.close();
	}

	static void send(OutputStream out, String s) throws Exception {
		out.write(s.getBytes("ISO-8859-1"));
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		final TeamSpeakServer ts = new TeamSpeakServer();
		if (args.length == 0)
			args = new String[] {"8767"};
		for (int i = 0; i < args.length; i++)
			ts.servers.put(args[i], new VirtualServer());
		ServerSocket listen = new ServerSocket(QUERY_PORT, 10, InetAddress.getByName("127.0.0.1"));
		System.out.println("TeamSpeak stand-in listening on 127.0.0.1:" + QUERY_PORT + " (tcp), servers " + ts.servers.keySet());
		while (true) {
			final Socket socket = listen.accept();
			new Thread() {
				public void run() {
					try {
						ts.session(socket);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
}
