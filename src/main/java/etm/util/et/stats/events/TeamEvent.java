/*
 * Records a player moving to a team, parsed from a "has joined" announcement line. Parser reads
 * the team from the line's last two words and the player from the text before " has joined ". The
 * event is serialized as time, player and team, in that order, and toString renders it as a short
 * sentence.
 */
package etm.util.et.stats.events;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TeamEvent extends Event
{
  public static final String FILE_HEADER = "Team";
  public static final int EVENT_VERSION = 1;
  
  /**
   * ScoreStats also uses 0 for a mixed team and -1 for an unknown one, so new codes must avoid
   * those values.
   */
  public static final int TEAM_SPEC = 1, TEAM_ALLIED = 2, TEAM_AXIS = 3;
  
  protected int team;
  
  public TeamEvent()
  {
    super();
  }
  
  public TeamEvent(long time, String player, int team)
  {
    super(time, player);
    
    this.team = team;
  }
  
  public String getHeader()
  {
    return FILE_HEADER + ":" + EVENT_VERSION;
  }
  
  public void saveToStream(DataOutputStream dos) throws IOException
  {
    dos.writeLong(time);
    dos.writeUTF(player);
    dos.writeInt(team);
  }
  
  public void loadFromStream(DataInputStream dis, int version) throws IOException
  {
    time = dis.readLong();
    player = dis.readUTF();
    team = dis.readInt();
  }
  
  public int getTeam()
  {
    return team;
  }
  
  public void setTeam(int team)
  {
    this.team = team;
  }
  
  /**
   * A code outside the three constants leaves the text ending in "joined ".
   */
  public String toString()
  {
    String s = getPlayer() + " joined ";
    
    switch(getTeam())
    {
    case TEAM_SPEC:
      s += "spectators";
      break;
    case TEAM_ALLIED:
      s += "allies";
      break;
    case TEAM_AXIS:
      s += "axis";
      break;
    }
    
    return s; 
  }

  public static class Parser implements etm.util.et.stats.LineParser
  {
    public Event parseLine(long time, String line, int mod)
    {
      // The team is checked before the player, and a failure in either step makes the whole line
      // unrecognized.
      int team = getTeam(line);
      
      if (team == -1)
        return null;
      
      String player = getPlayer(line);
      
      if (player == null)
        return null;
      
      return new TeamEvent(time, player, team);
    }
    
    private int getTeam(String line)
    {
      java.util.StringTokenizer tk = new java.util.StringTokenizer(line);
      String word = null, lastWord = null;
      int team;
      
      // Keeps only the last two tokens. For "Bob has joined the Allied team!", word is "Allied"
      // and lastWord is "team!", which gives TEAM_ALLIED.
      while(tk.hasMoreTokens())
      {
        word = lastWord;
        lastWord = tk.nextToken();
      }
      
      if ((word == null) || (lastWord == null))
        return -1;
      
      team = -1;
      
      // "team!" after any word other than Allied or Axis keeps the initial -1, so the line is
      // rejected.
      if (lastWord.equals("team!"))
      {
        if (word.equals("Allied"))
          team = TeamEvent.TEAM_ALLIED;
        else if (word.equals("Axis"))
          team = TeamEvent.TEAM_AXIS;
      }
      else if (lastWord.equals("Spectators!"))
        team = TeamEvent.TEAM_SPEC;
      else
        return -1;
      
      return team;
    }
    
    private String getPlayer(String line)
    {
      int index = line.indexOf(" has joined ");
      
      if (index < 0)
        return null;
      
      // The name is everything before the first " has joined ", spaces included.
      return line.substring(0, index);
    }
  }
}
