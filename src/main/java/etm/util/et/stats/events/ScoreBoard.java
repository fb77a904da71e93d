package etm.util.et.stats.events;

/**
 * This class, and its related classes, encapsulate a scoreboard.
 */
public class ScoreBoard extends BoardEvent {

	/*
	 * File storage constants.
	 */
	public static final String FILE_HEADER = "ScoreBoard";

	/** Event version. */
	public static final int EVENT_VERSION = 1;

	/**
	 * Constructor with no args.
	 */
	public ScoreBoard() {
	}

	/**
	 * Constructor.
	 *
	 * @param time Event time.
	 */
	public ScoreBoard(long time) {
		super(time);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHeader() {
		return FILE_HEADER + ":" + EVENT_VERSION ;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean validateEntry(Event entry) {
		if(entry instanceof ScoreStats) {
			// Only ScoreStats entries are accepted, and each has its time cleared to zero on
			// acceptance.
			entry.setTime(0);
			return(true);
		} else {
			return(false);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public BoardEntryEvent createBlankEntry() {
		return(new ScoreStats());
	}

	/**
	 * Retrieve the scoreboard entry for the given player.
	 *
	 * @param player Player to look up.
	 *
	 * @return Scoreboard entry for player (or <code>null</code> if there is
	 *         no player found).
	 */
	public ScoreStats getEntry(String player) {
		ScoreStats ss;

		for(int i = 0; i < entries.size(); i++) {
			ss = (ScoreStats)entries.get(i);
			// A name of 15 or more characters matches any entry of 15 characters that it starts with
			// (the board cuts names to 15). This is checked before exact equality, and the first
			// entry in list order wins.
			if (player.length() >= 15 && ss.getPlayer().length() >= 15 && player.startsWith(ss.getPlayer())) {
				return ss;
			}
			if(ss.getPlayer().equals(player)) {
				return(ss);
			}
		}
		return(null);
	}

	/**
	 * Gets the scores for the entire scoreboard (all players).
	 *
	 * @return Total for all players in this scoreboard.
	 */
	public ScoreStats getTotal() {
		ScoreStats total, score;

		// An empty board yields a blank ScoreStats.
		total = new ScoreStats();
		for(int i = 0; i < entries.size(); i++) {
			score = (ScoreStats)entries.get(i);

			total.setDeaths(total.getDeaths() + score.getDeaths());
			total.setEff(total.getEff() + score.getEff());
			total.setGibs(total.getGibs() + score.getGibs());
			total.setKills(total.getKills() + score.getKills());
			total.setScore(total.getScore() + score.getScore());
			total.setSuicides(total.getSuicides() + score.getSuicides());
			total.setTeamDamage(total.getTeamDamage() + score.getTeamDamage());
			total.setTeamKills(total.getTeamKills() + score.getTeamKills());
			total.setDamageGiven(total.getDamageGiven() + score.getDamageGiven());
			total.setDamageRecieved(total.getDamageRecieved() + score.getDamageRecieved());
		}

		return(total);
	}

	/**
	 * Scoreboard parser.
	 */
	public static class Parser
		extends BoardParser
	{
		/**
		 * The two headers differ only in the Gib and GP column, and either one opens a board.
		 */
		private final String ETMAIN_HEADER = "TEAM   Player          Kll Dth Sui TK Eff Gib    DG    DR   TD  Score";
		private final String ETPUB_HEADER = "TEAM   Player          Kll Dth Sui TK Eff  GP    DG    DR   TD  Score";

		public Parser() {
			entryParser = new ScoreStats.Parser();
		}

		/**
		 * {@inheritDoc}
		 */
		public Event parseLine(long time, String line, int mod) {
			Event ev;

			// The board parser runs first so that rows inside an open board go to the entry
			// parser. A header line only opens a new board.
			ev = super.parseLine(time, line, mod);
			if(ev != null) {
				return(ev);

			} else if(line.indexOf(ETMAIN_HEADER) < 0 &&
					  line.indexOf(ETPUB_HEADER) < 0) {
				return(null);
			} else {
				inBoard = true;
				ev = new ScoreBoard(time);
				return(ev);
			}
		}
	}
}
