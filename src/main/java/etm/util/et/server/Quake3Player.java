/*
 * Holds one player's name, score and ping from a server status reply; its natural order puts
 * higher scores first.
 */
package etm.util.et.server;

public class Quake3Player implements Comparable {

	private String name;
	private int score;
	private int ping;
	
	public Quake3Player(String name, int score, int ping) {
		this.name = name;
		this.score = score;
		this.ping = ping;
	}
	
	public String getName() {
		return name;
	}
	
	public int getPing() {
		return ping;
	}
	
	public int getScore() {
		return score;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPing(int ping) {
		this.ping = ping;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * Order is reversed by score, so sorting players with scores 5 and 9 puts 9 first; equal
	 * scores and non-player objects compare as 0.
	 */
	public int compareTo(Object o) {
		if (o instanceof Quake3Player) {
			Quake3Player p = (Quake3Player) o;
			if (score < p.score)
				return 1;
			else if (score == p.score)
				return 0;
			else
				return -1;
		} else
			return 0;
	}	
}
