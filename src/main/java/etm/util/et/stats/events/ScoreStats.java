/*
 * Holds one player's row of a score board: team, kill, death, damage and score counters. Parser
 * builds an instance from one fixed-width log line. merge folds another row for the same player
 * into this one, summing the counters and reconciling name, team and score. saveToStream and
 * loadFromStream write and read the fields in the same order. The column methods expose twelve
 * columns for a table, with labels and team names taken from the "stats" string group.
 */
package etm.util.et.stats.events;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ScoreStats extends BoardEntryEvent
{
  public static final String FILE_HEADER = "Score";
  public static final int EVENT_VERSION = 1;
  
  /**
   * -1 means the team is not known yet. merge takes the first non-negative team it sees and sets 0
   * once rows from two different teams are combined; column 1 shows 0 as the mixed-team label.
   */
  protected int team = -1;
  
  protected int kills;
  protected int deaths;
  protected int suicides;
  protected int teamKills;
  protected int eff;
  protected int gibs;
  protected int damageGiven;
  protected int damageRecieved;
  protected int teamDamage;
  protected int score;
  /**
   * The last incoming score counted while XPSaveScore is "1". It is not serialized, so a reloaded
   * row starts again from 0.
   */
  protected int previusScore = 0;
  
  public ScoreStats() 
  {
    super();
  }
  
  public ScoreStats(String player, int team,
        int kills, int deaths, int suicides, int teamKills, int eff, int gibs,
        int damageGiven, int damageRecieved, int teamDamage, int score)
  {
    // Score rows carry no time of their own, so the event time is fixed at 0.
    super(0, player);
    
    this.team = team;
    this.kills = kills;
    this.deaths = deaths;
    this.suicides = suicides;
    this.teamKills = teamKills;
    this.eff = eff;
    this.gibs = gibs;
    this.damageGiven = damageGiven;
    this.damageRecieved = damageRecieved;
    this.teamDamage = teamDamage;
    this.score = score;
  }
  
  public String getHeader()
  {
    return FILE_HEADER + ":" + EVENT_VERSION;
  }
  
  /**
   * The write order must match loadFromStream field for field. previusScore is left out of the
   * stream.
   */
  public void saveToStream(DataOutputStream dos) throws IOException
  {
    dos.writeUTF(player);
    dos.writeInt(team);
    dos.writeInt(kills);
    dos.writeInt(deaths);
    dos.writeInt(suicides);
    dos.writeInt(teamKills);
    dos.writeInt(eff);
    dos.writeInt(gibs);
    dos.writeInt(damageGiven);
    dos.writeInt(damageRecieved);
    dos.writeInt(teamDamage);
    dos.writeInt(score);
  }
  
  public void loadFromStream(DataInputStream dis, int version) throws IOException
  {
    // The version argument is not consulted; every version is read with the single layout written
    // by saveToStream.
    this.player = dis.readUTF();
    this.team = dis.readInt();
    this.kills = dis.readInt();
    this.deaths = dis.readInt();
    this.suicides = dis.readInt();
    this.teamKills = dis.readInt();
    this.eff = dis.readInt();
    this.gibs = dis.readInt();
    this.damageGiven = dis.readInt();
    this.damageRecieved = dis.readInt();
    this.teamDamage = dis.readInt();
    this.score = dis.readInt();
  }
  
  public boolean merge(BoardEntryEvent ev)
  {
    if (!(ev instanceof ScoreStats))
      return false;
    
    ScoreStats ss = (ScoreStats)ev;
    
    // Parser cuts names to a 15-character column, so an incoming name of 15 or more characters
    // that is a prefix of this name counts as the same player and replaces it. For example,
    // "LongPlayerName12" takes "LongPlayerName1". Any other differing non-empty name rejects the
    // merge; an empty name takes the incoming name.
    if ((ss.getPlayer().length() >= 15) && player.startsWith(ss.getPlayer()))
      player = new String(ss.getPlayer());
    else if ((player.length() > 0) && !ss.getPlayer().equals(player))
      return false;
    else if (player.length() <= 0)
      player = new String(ss.getPlayer()); 
    
    // A missing XPSaveScore setting is written back into the group as "0", so later merges find
    // it.
    Hashtable settings = etm.util.Settings.getGroup("stats");
    
    if (!settings.containsKey("XPSaveScore"))
      settings.put("XPSaveScore", "0");
    
    // In this mode incoming scores are read as successive readings of one growing counter, and
    // only the increase is added. Example: score 100 and previusScore 0; an incoming 30 gives 130,
    // then 50 gives 150. A later 20, below 50, resets the base and gives 170. An incoming score
    // above the total replaces it; an equal score changes nothing.
    if (((String) settings.get("XPSaveScore")).equals("1"))
    {
    	if (ss.getScore() < score)
    	{
    		if (ss.getScore() < previusScore)
    			previusScore = 0;
    	
    		score += ss.getScore() - (previusScore);
    		previusScore = ss.getScore();
    	}
    	else if (ss.getScore() > score)
    	{
    		score = ss.getScore();
    		previusScore = 0;
    	}
    }
    else
    {
	    // In any other mode the scores simply add up, and the counter base is dropped.
	    previusScore = 0;
	    score += ss.getScore();
    }
    
    // Example: an unknown team (-1) merged with Axis becomes Axis. Axis merged with Allies becomes
    // 0. A negative incoming team leaves the current team unchanged.
    if (this.team < 0)
      this.team = ss.getTeam();
    else if ((ss.getTeam() >= 0) && (team != ss.getTeam()))
      this.team = 0;
    
    kills += ss.getKills();
    deaths += ss.getDeaths();
    suicides += ss.getSuicides();
    teamKills += ss.getTeamKills();
    eff += ss.getEff();
    gibs += ss.getGibs();
    damageGiven += ss.getDamageGiven();
    damageRecieved += ss.getDamageRecieved();
    teamDamage += ss.getTeamDamage();
    
    return true;
  }

  /**
   * Must match the twelve cases, 0 to 11, in getColumnValue.
   */
  public int getColumnCount() 
  {
    return 12;
  }

  public Object getColumnValue(int col) 
  {
    switch(col)
    {
    case 0: return getPlayer();
    case 1:
      {
        // Team codes with no label here, such as -1, show as "Err".
        Hashtable lang = etm.util.StringTable.getGroup("stats");
        
        switch(getTeam())
        {
        case 0: return (String) lang.get("teamMixed");
        case TeamEvent.TEAM_SPEC: return (String) lang.get("teamSpec");
        case TeamEvent.TEAM_ALLIED: return (String) lang.get("teamAllies");
        case TeamEvent.TEAM_AXIS: return (String) lang.get("teamAxis");
        }
        
        return "Err";
      }
    case 2: return new Integer(getKills());
    case 3: return new Integer(getDeaths());
    case 4: return new Integer(getSuicides());
    case 5: return new Integer(getTeamKills());
    case 6: return new Integer(getEff());
    case 7: return new Integer(getGibs());
    case 8: return new Integer(getDamageGiven());
    case 9: return new Integer(getDamageRecieved());
    case 10: return new Integer(getTeamDamage());
    case 11: return new Integer(getScore());
    }
    
    // Any column outside 0 to 11 yields null.
    return null;
  }

  public String getColumnName(int col) 
  {
    Hashtable lang = etm.util.StringTable.getGroup("stats");
    
    // Column indexes start at 0 and the keys at 1: column 0 reads "scoreCol1".
    return (String) lang.get("scoreCol" + (col + 1));
  }

  public int getDamageGiven()
  {
    return damageGiven;
  }

  public void setDamageGiven(int damageGiven)
  {
    this.damageGiven = damageGiven;
  }

  public int getDamageRecieved()
  {
    return damageRecieved;
  }

  public void setDamageRecieved(int damageRecieved)
  {
    this.damageRecieved = damageRecieved;
  }

  public int getDeaths()
  {
    return deaths;
  }

  public void setDeaths(int deaths)
  {
    this.deaths = deaths;
  }

  public int getEff()
  {
    return eff;
  }

  public void setEff(int eff)
  {
    this.eff = eff;
  }

  public int getGibs()
  {
    return gibs;
  }

  public void setGibs(int gibs)
  {
    this.gibs = gibs;
  }

  public int getKills()
  {
    return kills;
  }

  public void setKills(int kills)
  {
    this.kills = kills;
  }

  public String getPlayer()
  {
    return player;
  }

  public void setPlayer(String player)
  {
    // Stores a copy of the given string rather than the caller's reference.
    this.player = new String(player);
  }

  public int getScore()
  {
    return score;
  }

  public void setScore(int score)
  {
    this.score = score;
  }

  public int getSuicides()
  {
    return suicides;
  }

  public void setSuicides(int suicides)
  {
    this.suicides = suicides;
  }

  public int getTeam()
  {
    return team;
  }

  public void setTeam(int team)
  {
    this.team = team;
  }

  public int getTeamDamage()
  {
    return teamDamage;
  }

  public void setTeamDamage(int teamDamage)
  {
    this.teamDamage = teamDamage;
  }

  public int getTeamKills()
  {
    return teamKills;
  }

  public void setTeamKills(int teamKills)
  {
    this.teamKills = teamKills;
  }
  
  public static class Parser extends BoardEntryEvent.EntryParser implements etm.util.et.stats.LineParser
  {
    public Event parseLine(long time, String line, int mod)
    {
      line = super.cleanLine(line);
      
      // The first seven characters hold the team label. Lines with any other label are not score
      // rows, and the method expects at least 23 characters by the time the name is cut out.
      String buf = line.substring(0, 7);
      int team;
      
      if (buf.startsWith("Axis"))
        team = TeamEvent.TEAM_AXIS;
      else if (buf.startsWith("Allies"))
        team = TeamEvent.TEAM_ALLIED;
      else
        return null;
      
      line = line.substring(7);
      
      // player name column is 15 characters wide, padded with spaces
      String player = line.substring(0, 15);
      int i;
      // Trailing padding is trimmed: "Bob" followed by twelve spaces becomes "Bob". A name of only
      // spaces never breaks the loop and stays 15 characters long.
      for(i = player.length() - 1; i >= 0; i--)
        if (!Character.isSpaceChar(player.charAt(i)))
        {
          player = player.substring(0, i + 1);
          break;
        }
      
      // Skips the 15-character name plus one separator character.
      line = line.substring(16);
      
      int[] columns = super.getColumns(line);
      
      // The ten numbers map, in order, to kills, deaths, suicides, team kills, eff, gibs, damage
      // given, damage received, team damage and score. Any other count rejects the line.
      if (columns.length != 10)
        return null;
      
      return new ScoreStats(player, team, columns[0], columns[1], columns[2],
            columns[3], columns[4], columns[5], columns[6], columns[7],
            columns[8], columns[9]);
    }
  }
}
