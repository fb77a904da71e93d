/*
 * Parses the text of a status reply into properties, a player list, and team lists. The first line
 * holds backslash-separated key/value pairs, with keys lowercased. Each following line is one
 * player: score, ping and a quoted name. Teams come from the "players_allies"/"players_axis" index
 * lists, with spectators as the remainder, or else from the per-player code string "p". Without
 * either, all three team lists are null. Team lists are sorted with the highest score first.
 */
package etm.util.et.server;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

public class Quake3ServerStatus {

	private final char valueSep = '\\';
	private final char blockSep = '\n';
	private final char playerSep = ' ';
	private final char nameSep = '"';

	private Hashtable properties = new Hashtable();
	private Vector players = new Vector();
	private Vector allies, axis, spec;
	
	public Quake3ServerStatus(String response) {
		
		response.substring(0, Quake3Server.RESPONSE_STATUS.length).getBytes();
		
		// pt starts on the first backslash. Each pass reads a key up to the next backslash, then
		// value characters until another backslash (next pair) or a newline (end of the pair
		// block). "\\a\\1\\b\\2\n" gives {a=1, b=2} and leaves pt on the newline.
		int pt = response.indexOf(valueSep);
		String key = "";
		String value = "";
		boolean done = false;
		while (! done) {
			key = response.substring(pt + 1, pt = response.indexOf(valueSep, pt + 1));
			value = "";
			while (true) {
				char c = response.charAt(++pt);
				if (c == valueSep) {
					break;
				} else if (c == blockSep) {
					done = true;
					break;
				}
				value += c;
			}
			key = key.toLowerCase();
			properties.put(key, value);
		}
		
		// pt sits on the newline before each player line. Score and ping are space-terminated, and
		// the name lies between the first two quotes. After the last player, an index lookup finds
		// nothing, substring throws StringIndexOutOfBoundsException, and the loop ends.
		while (pt < response.length()) {
			try {
				
				int score = Integer.parseInt(
						response.substring(pt + 1, pt = response.indexOf(playerSep, pt + 1))
					);
				int ping = Integer.parseInt(
						response.substring(pt + 1, pt = response.indexOf(playerSep, pt + 1))
					);
				String name = response.substring(
						pt = response.indexOf(nameSep, pt + 1) + 1, // Here we start after the first '"'
						pt = response.indexOf(nameSep, pt + 1)
					);
				
				players.add(new Quake3Player(name, score, ping));
				
				pt = response.indexOf(blockSep, pt + 1);
				
			} catch (StringIndexOutOfBoundsException e) {
				break;
			}
		}
		
		if (properties.get("players_allies") != null) {
		
			allies = getTeam((String) properties.get("players_allies"));
			axis = getTeam((String) properties.get("players_axis"));
			getSpecs();

			Collections.sort(allies);
			Collections.sort(axis);
			Collections.sort(spec);
			
		} else if (properties.get("p") != null) {
			
			getEtProTeams();
			
			Collections.sort(allies);
			Collections.sort(axis);
			Collections.sort(spec);
			
		} else allies = axis = spec = null;
		
	}
	
	public String getValue(String key) {
		return (String) properties.get(key);
	}
	
	public int getNumPlayers() {
		return players.size();
	}
	
	public int getValueCount() {
		return properties.size();
	}
	
	public Vector getAlliesTeam() {
		return allies;
	}
	
	public Vector getAxisTeam() {
		return axis;
	}
	
	public Vector getSpecPlayers() {
		return spec;
	}
	
	/**
	 * Each character of "p" is one slot in player order. '-' does not use up a player, because j--
	 * cancels the loop's j++. So "12-0" puts player 0 in axis, player 1 in allies and player 2 in
	 * spectators. Any other character uses up a player without placing it.
	 */
	private void getEtProTeams() {
		
		String list = (String) properties.get("p");
		allies = new Vector();
		axis = new Vector();
		spec = new Vector();
		
		for (int i = 0, j = 0; i < list.length(); i++, j++) {
			switch (list.charAt(i)) {
				case '-':
					j--;
					break;
				case '0':
				case '3':
					spec.add(players.get(j));
					break;
				case '1':
					axis.add(players.get(j));
					break;
				case '2':
					allies.add(players.get(j));
					break;
			} 
		}
	}
	
	/**
	 * The list holds 1-based player numbers, each ended by a space: "2 3 " selects players.get(1)
	 * and players.get(2). A number is read only when a space follows it, so in "2 3" the 3 is not
	 * read. In the substring call, ++pt runs before pt + 1 is evaluated, so the search starts
	 * after the number's first digit.
	 */
	private Vector getTeam(String list) {
		int pt;
		Vector team = new Vector();
		
		if (list == null) {
			System.err.println("No team information available");
			return null;
		}
		
		pt = -1;
		while (pt + 1 < list.length() - 1 && list.indexOf(playerSep, pt + 1) >= 0) {
			int index = Integer.parseInt(
					list.substring(
							++pt,
							pt = list.indexOf(playerSep, pt + 1)
						)				
					);
			team.add(players.get(index - 1));
		}
		
		return team;
	}
	
	/**
	 * Spectators are the players not found by reference in allies or axis. The clone is a separate
	 * vector holding the same player objects. After each removal, i-- keeps the loop on the
	 * element that shifted into slot i, and found skips the axis check.
	 */
	private void getSpecs() {
		if (allies == null || axis == null) {
			System.err.println("No team information available");
			spec = null;
			return;
		}
		spec = (Vector) players.clone();
		for (int i = 0; i < spec.size(); i++) {
			boolean found = false;
			for (int j = 0; j < allies.size() && ! found; j++) {
				if (spec.get(i) == allies.get(j)) {
					spec.remove(i--);
					found = true;
				}
			}
			for (int j = 0; j < axis.size() && ! found; j++) {
				if (spec.get(i) == axis.get(j)) {
					spec.remove(i--);
					found = true;
				}
			}
		}
	}
}
