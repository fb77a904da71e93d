/*
 * Queries a game server over UDP for its status. queryStatus sends the getstatus datagram, times
 * the reply as ping, decodes the reply bytes as US-ASCII and parses them into a
 * Quake3ServerStatus. The result is kept in status. The receive timeout comes from the "server"
 * settings group. Any failure prints a message and returns null, with status left null.
 */
package etm.util.et.server;

import etm.util.Settings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class Quake3Server {

	private String host;
	private int port;
	private int ping;
	private Quake3ServerStatus status = null;
	
	public static final int DEFAULT_PORT = 27960;
	/**
	 * Out-of-band query: four 0xFF bytes, the command text, then a newline.
	 */
	public static final byte[] QUERY_STATUS   = new byte[] {-1, -1, -1, -1, 'g', 'e', 't', 's', 't', 'a', 't', 'u', 's', 10};
	/**
	 * Quake3ServerStatus uses this array's length as the length of the reply header.
	 */
	public static final byte[] RESPONSE_STATUS = new byte[] {-1, -1, -1, -1, 's', 't', 'a', 't', 'u', 's', 'R', 'e', 's', 'p', 'o', 'n', 's', 'e', 10};	
	
	public Quake3Server(String host) {
		this(host, Quake3Server.DEFAULT_PORT);
	}
	
	public Quake3Server(String host, int port) {
		this.host = host;
		this.port = port;
	}
		
	public Quake3ServerStatus getStatus() {
		return status;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}

	public int getPing() {
		return ping;
	}
		
	public Quake3ServerStatus queryStatus() {
		
		int timeout = 750;
		
		Hashtable settings = Settings.getGroup("server");
		if (settings != null) {
			// A missing timeout is written back into the shared settings group as 750, so later
			// reads see it. A non-numeric value makes parseInt throw, and nothing here catches it.
			if (! settings.containsKey("queryTimeout"))
				settings.put("queryTimeout", "750");
			timeout = Integer.parseInt((String) settings.get("queryTimeout"));
		}
		
		// Cleared first so that every failure path leaves getStatus returning null.
		status = null;
		InetAddress server = null;
		try {
			server = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			System.err.println("Unknown Host : " + host);
			return null;
		}
		DatagramPacket query = new DatagramPacket(Quake3Server.QUERY_STATUS, Quake3Server.QUERY_STATUS.length, server, port);
		// DatagramSocket.receive truncates a reply longer than this 8192-byte buffer.
		byte buffer[] = new byte[8192];
		DatagramPacket response = new DatagramPacket(buffer, buffer.length);
		
		String line;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.send(query);
			// The clock starts after send returns, so ping measures the time from send to receive.
			// For example, a reply received 40 ms later gives ping 40.
			long sent = System.currentTimeMillis();

			// The timeout applies to receive, which throws SocketTimeoutException after this many
			// milliseconds.
			socket.setSoTimeout(timeout);
			socket.receive(response);
			
			ping = (int) (System.currentTimeMillis() - sent);
		
			socket.close();
			
			line = null;
		} catch (SocketTimeoutException e) {
			System.err.println("Connection timed out.");
			return null;
		} catch (NoRouteToHostException e) {
			System.err.println("Cannot reach the server.");
			return null;
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// A failed send or receive returns above, so the socket is closed here on every path.
			if (socket != null) socket.close();
		}

		try {
			// Only getLength() bytes are decoded, so stale buffer content past the reply is
			// ignored.
			line = new String(response.getData(), 0, response.getLength(), "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			System.out.println("Conversion Failed");
			e.printStackTrace();
			return null;
		}
		
		// Any exception from parsing a malformed reply is reported, and null is returned.
		try {
			status = new Quake3ServerStatus(line);
		} catch (Exception e) {
			System.out.println("Parsing Failed");
			e.printStackTrace();
			return null;
		}
		
		return status;
	}
}
