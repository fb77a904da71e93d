/*
 * Describes one voice-server channel parsed from a tab-separated listing line; players and
 * subchannels are attached afterwards through addPlayer and addSubchannel. Channels sort by their
 * order value. The codec number and flag bits are turned into display text.
 */
package etm.util.et.server;

import java.util.StringTokenizer;
import java.util.Vector;

public class TSChannel implements Comparable {

	private Vector players = new Vector();
	private Vector subchannels = new Vector();
	private int id, codec, parent, order, maxusers, flags, password;
	private String name, topic;
	
	protected TSChannel() {}
	
	public String toString() {
		return "" + name;
	}
	
	/**
	 * Fields are read in the order id, codec, parent, order, maxusers, name, flags, password,
	 * topic. Missing trailing fields keep 0 or null, and a non-numeric number field throws
	 * NumberFormatException. StringTokenizer merges adjacent tabs, so an empty field shifts every
	 * later field one place.
	 */
	public static TSChannel parseChannel(String line) {
		
		TSChannel c = new TSChannel();
		
		StringTokenizer tok = new StringTokenizer(line, "\t");
		
		if (tok.hasMoreTokens())
			c.id = Integer.parseInt(tok.nextToken());
		if (tok.hasMoreTokens())
			c.codec = Integer.parseInt(tok.nextToken());
		if (tok.hasMoreTokens())
			c.parent = Integer.parseInt(tok.nextToken());
		if (tok.hasMoreTokens())
			c.order = Integer.parseInt(tok.nextToken());
		if (tok.hasMoreTokens())
			c.maxusers = Integer.parseInt(tok.nextToken());
		if (tok.hasMoreTokens())
			c.name = stripString(tok.nextToken());
		if (tok.hasMoreTokens())
			c.flags = Integer.parseInt(tok.nextToken());
		if (tok.hasMoreTokens())
			c.password = Integer.parseInt(tok.nextToken());
		if (tok.hasMoreTokens())
			c.topic = stripString(tok.nextToken());
		
		return c;
	}
	
	/**
	 * Returns the text between the first two double quotes, so "\"Lobby\"" gives "Lobby"; without
	 * a pair it returns null.
	 */
	private static String stripString(String line) {

		int i = line.indexOf('\"');
		if (i < 0)
			return null;
		int j = line.indexOf('\"', i + 1);
		if (j < 0)
			return null;
		return line.substring(i + 1, j);
	}
	
	public void addPlayer(TSPlayer pl) {
		players.add(pl);
	}
	
	public Vector getPlayers() {
		return players;
	}

	public void addSubchannel(TSChannel c) {
		subchannels.add(c);
	}
	
	public Vector getSubchannels() {
		return subchannels;
	}
	
	/**
	 * Ascending by order; a non-channel argument compares as equal.
	 */
	public int compareTo(Object obj) {

		if (! (obj instanceof TSChannel))
			return 0;
		
		int objOrder = ((TSChannel) obj).getOrder();
		
		if (order < objOrder)
			return -1;
		else
			if (order > objOrder)
				return 1;
			else
				return 0;
	}
	
	/**
	 * For example, 3 players with maxusers 10 gives "3 / 10".
	 */
	public String getClientString() {
		return players.size() + " / " + maxusers;
	}
	
	public int getCodec() {
		return codec;
	}

	/**
	 * Only codes 0 to 12 have names; anything else reads "Unknown".
	 */
	public String getCodecName() {
		switch (codec) {
			case 0:return "CELP 5.2";
			case 1:return "CELP 6.3";
			case 2:return "GSM 14.8";
			case 3:return "GSM 16.4";
			case 4:return "Windows CELP 5.2";
			case 5:return "Speex 3.4";
			case 6:return "Speex 5.2";
			case 7:return "Speex 7.2";
			case 8:return "Speex 9.3";
			case 9:return "Speex 12.3";
			case 10:return "Speex 16.3";
			case 11:return "Speex 19.5";
			case 12:return "Speex 25.9";
		}
		return "Unknown";
	}
	
	public void setCodec(int codec) {
		this.codec = codec;
	}

	public int getFlags() {
		return flags;
	}
	
	/**
	 * Bits 0x01 to 0x10 are checked in that order and set names are joined with " | ". 0x06 gives
	 * "Moderated | Password", 0 gives "", and higher bits are ignored.
	 */
	public String getFlagsString() {
		String s = "";
		int count = 0;
		
		if ((flags & 0x01) > 0) {
			s += "Unregistered";
			count++;
		}
		if ((flags & 0x02) > 0) {
			if (count > 0)
				s += " | ";
			s += "Moderated";
			count++;
		}
		if ((flags & 0x04) > 0) {
			if (count > 0)
				s += " | ";
			s += "Password";
			count++;
		}
		if ((flags & 0x08) > 0) {
			if (count > 0)
				s += " | ";
			s += "Hierarchical";
			count++;
		}
		if ((flags & 0x10) > 0) {
			if (count > 0)
				s += " | ";
			s += "Default";
			count++;
		}
		return s;
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public int getMaxusers() {
		return maxusers;
	}
	public void setMaxusers(int maxusers) {
		this.maxusers = maxusers;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}

	public int getParent() {
		return parent;
	}
	public void setParent(int parent) {
		this.parent = parent;
	}

	public int getPassword() {
		return password;
	}
	public void setPassword(int password) {
		this.password = password;
	}

	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
}
