package etm.util.et.stats.events;

import etm.util.Settings;
import etm.util.StringTable;
import etm.util.et.stats.LineParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Event class holding experience information for one skill class.
 */
public class ExpStats extends BoardEntryEvent {

	/*
	 * File storage constants.
	 */
	public static final String FILE_HEADER = "Exp";

	/** Event version. */
	public static final int EVENT_VERSION = 1;

	/** Skill types. */
	private static final String[] SKILL_TYPES =
		{
			"Battle Sense",
			"Light Weapons",
			"Signals",
			"Heavy Weapons",
			"First Aid",
			"Covert Ops",
			"Engineering" };

	/** Skill type. */
	protected int skillType;

	/** Player skill level. */
	protected int level;
	/** Player skill points. */
	protected int points;
	/** Player number of medals of this class. */
	protected int medals;

	/**
	 * Last value seen from an entry lower than the running total, used only when XPSaveScore is
	 * "1". These fields are not written by saveToStream.
	 */
	protected int previusPoints;
	protected int previusMedals;
	protected int previusLevel;


	/**
	 * Constructor.
	 */
	public ExpStats() {
		// A negative skill type means not yet set; merge adopts the skill of the first entry
		// merged in.
		skillType = -1;
	}

	/**
	 * Constructor.
	 *
	 * @param skillType Skill type.
	 * @param level Skill level.
	 * @param points Skill points.
	 * @param medals Skill medals.
	 */
	public ExpStats(int skillType, int level, int points, int medals) {
		super(-1, null);

		this.skillType = skillType;
		this.level = level;
		this.points = points;
		this.medals = medals;
	}

	/**
	 * Constructor.
	 *
	 * @param skillType Skill code.
	 * @param level Skill level.
	 * @param points Skill points.
	 */
	public ExpStats(int skillType, int level, int points) {
		super(-1, null);

		this.skillType = skillType;
		this.level = level;
		this.points = points;
		// Minus one marks a line that carried no medal count.
		this.medals = -1;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHeader() {
		return FILE_HEADER + ":" + EVENT_VERSION;
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveToStream(DataOutputStream dos) throws IOException {
		dos.writeInt(skillType);
		dos.writeInt(level);
		dos.writeInt(points);
		dos.writeInt(medals);
	}

	/**
	 * {@inheritDoc}
	 */
	public void loadFromStream(DataInputStream dis, int version)
		throws IOException
	{
		skillType = dis.readInt();
		level = dis.readInt();
		points = dis.readInt();
		medals = dis.readInt();
	}

	/**
	 * {@inheritDoc}
	 */
    public boolean merge(BoardEntryEvent ev) {
		if (!(ev instanceof ExpStats))
			return false;
		ExpStats es = (ExpStats) ev;

		// Once the skill is set, entries for any other skill are refused, so the caller keeps them
		// apart.
		if (skillType >= 0 && es.getSkillType() != skillType)
	    	return false;
		if (skillType < 0)
	    	skillType = es.getSkillType();

		Hashtable settings = Settings.getGroup("stats");
		// The default "0" is stored in the shared settings group, so every later call sees the
		// key.
		if (!settings.containsKey("XPSaveScore")) {
	    	settings.put("XPSaveScore", "0");
		}

		// Merge the XP stats
		if (((String) settings.get("XPSaveScore")).equals("1")) {

	        // A value below the total is taken as a count that is still climbing, and only its
	        // growth since the last report is added. Example: total 100, baseline 0; 30 arrives,
	        // giving 130 with baseline 30; 45 arrives, giving 145 with baseline 45; 10 arrives,
	        // below the baseline, so the baseline resets to 0 and the total becomes 155.
	        if (es.getPoints() < this.points) {
	        	if (es.getPoints() < previusPoints)
	        		previusPoints = 0;
	        	this.points += es.getPoints() - previusPoints;
	        	previusPoints = es.getPoints();
	        } else if (es.getPoints() > this.points) {
	        	// A value above the total replaces it and starts a fresh baseline. An equal value
	        	// changes nothing.
	        	this.points = es.getPoints();
	        	previusPoints = 0;
	        }

	        // A minus one medal count marks an entry without medals, which changes nothing.
	        if (es.getMedals() >= 0 && es.getMedals() < this.medals) {
	        	if (es.getMedals() < previusMedals)
	        		previusMedals = 0;
	        	this.medals += es.getMedals() - previusMedals;
	        	previusMedals = es.getMedals();
	        } else if (es.getMedals() > this.medals) {
	        	this.medals = es.getMedals();
	        	previusMedals = 0;
	        }

	        if (es.getLevel() < this.level) {
	        	if (es.getLevel() < previusLevel)
	        		previusLevel = 0;
	        	this.level += es.getLevel() - previusLevel;
	        	previusLevel = es.getLevel();
	        } else if (es.getLevel() > this.level) {
	        	this.level = es.getLevel();
	        	previusLevel = 0;
	        }
		} else {

	        // Without XPSaveScore, every merged entry is simply added on; a missing medal count
	        // (minus one) adds none.
	        this.points += es.getPoints();
	        if (es.getMedals() >= 0)
	        	this.medals += es.getMedals();
	        this.level += es.getLevel();
		}

		return true;
    }

	/**
	 * {@inheritDoc}
	 */
	public int getColumnCount() {
		// Must agree with the cases handled in getColumnValue.
		return 4;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getColumnValue(int col) {
		switch(col) {
		case 0:
			return(ExpStats.getSkillName(getSkillType()));
		case 1:
			return(new Integer(getLevel()));
		case 2:
			return(new Integer(getPoints()));
		case 3:
			return(new Integer(getMedals()));
		}
		return(null);
	}

	/**
	 * {@inheritDoc}
	 */
    public String getColumnName(int col) {
	Hashtable lang = StringTable.getGroup("stats");
	// Column names are keyed from one, so column 0 reads "expCol1".
	return((String)lang.get("expCol" + (col + 1)));
    }

	/**
	 * Retrive the skill code from the skill name.
	 *
	 * @param skillName Skill name.
	 *
	 * @return Skill code or -1 if skill name not found.
	 */
	public static int getSkillCode(String skillName) {
		int i;

		for(i = 0; i < SKILL_TYPES.length; i++) {
			// The match is exact and case sensitive.
			if(skillName.equals(SKILL_TYPES[i])) {
				return(i);
			}
		}
		return(-1);
	}

	/**
	 * Retrive the skill name from the skill code.
	 *
	 * @param skillCode Skill code.
	 *
	 * @return Skill name or null if code not found.
	 */
	public static String getSkillName(int skillCode) {
		if(skillCode < 0 || skillCode >= SKILL_TYPES.length) {
			return(null);
		}

		return(new String(SKILL_TYPES[skillCode]));
	}

	/**
	 * @return Returns the level.
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * @param level The level to set.
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * @return Returns the medals.
	 */
	public int getMedals() {
		return medals;
	}

	/**
	 * @param medals The medals to set.
	 */
	public void setMedals(int medals) {
		this.medals = medals;
	}

	/**
	 * @return Returns the points.
	 */
	public int getPoints() {
		return points;
	}

	/**
	 * @param points The points to set.
	 */
	public void setPoints(int points) {
		this.points = points;
	}

	/**
	 * @return Returns the skillType.
	 */
	public int getSkillType() {
		return skillType;
	}

	/**
	 * @param skillType The skillType to set.
	 */
	public void setSkillType(int skillType) {
		this.skillType = skillType;
	}

	/**
	 * @return Returns the skillName.
	 */
	public String getSkillName() {
		return(ExpStats.getSkillName(skillType));
	}

	/**
	 * @param name The skillName to set.
	 */
	public void setSkillName(String name) {
		skillType = ExpStats.getSkillCode(name);
	}

	/**
	 * The previusPoints to get.
	 * @return Returns the previusPoints.
	 */
	public int getPreviusPoints()
	{

		return previusPoints;
	}

	/**
	 * The previusPoints to set.
	 * @param previusPoints The previusPoints to set.
	 */
	public void setPreviusPoints(int previusPoints)
	{

		this.previusPoints = previusPoints;
	}

	/**
	 * Message to event parser.
	 */
	public static class Parser
		extends EntryParser
		implements LineParser
	{
		/**
		 * {@inheritDoc}
		 */
		public Event parseLine(long time, String line, int mod) {
			String skillName;
			int skillNum;

			line = cleanLine(line);

			skillName = getStringToInt(line);
			skillNum = ExpStats.getSkillCode(skillName);
			if(skillNum < 0) {
				return(null);
			}
			// Drop the skill name so that getColumns sees only the numbers.
			line = line.substring(skillName.length());

			int[] columns = getColumns(line);

			// With four numbers the third is skipped and the fourth is taken as medals.
			if(columns.length == 4) {
				return(new ExpStats(skillNum, columns[0], columns[1], columns[3]));
			} else if(columns.length == 3) {
				return(new ExpStats(skillNum, columns[0], columns[1], columns[2]));
			} else if(columns.length == 2) {
				// With two numbers there is no medal count.
				return(new ExpStats(skillNum, columns[0], columns[1]));
			}

			return(null);
		}
	}
}
