/*
 * Groups weapon rows into one board event. Parser hands each line first to the inherited
 * BoardParser, which uses WeaponStats.Parser for rows. When that yields nothing, a line containing
 * the weapon table header starts a new board. Rows accepted into the board lose their player and
 * time, and getEntry finds a row by weapon code.
 */
package etm.util.et.stats.events;

public class WeaponBoard extends BoardEvent 
{
  public static final String FILE_HEADER = "WeaponBoard";
  public static final int EVENT_VERSION = 1;
  
  public WeaponBoard()
  {
    super();
  }
  
  public WeaponBoard(long time)
  {
    super(time);
  }
  
  public String getHeader()
  {
    return FILE_HEADER + ":" + EVENT_VERSION;
  }
  
  /**
   * Accepted rows are changed in place: their player is cleared and their time set to 0.
   */
  public boolean validateEntry(Event entry)
  {
    if (!(entry instanceof WeaponStats))
      return false;
    
    entry.setPlayer(null);
    entry.setTime(0);
    
    return true;
  }
  
  public BoardEntryEvent createBlankEntry()
  {
    return new WeaponStats();
  }
  
  /**
   * Linear scan that returns the first row with the code, or null when there is none.
   */
  public WeaponStats getEntry(int weaponCode)
  {
    for(int i = 0; i < entries.size(); i++)
    {
      WeaponStats ws = (WeaponStats) entries.get(i);
      
      if (ws.getWeaponIndex() == weaponCode)
        return ws;
    }
    
    return null;
  }
  
  public static class Parser extends BoardEvent.BoardParser
  {
    /**
     * Matched as a substring, so the log line may carry text around the header.
     */
    private final String HEADER = "Weapon     Acrcy Hits/Atts Kills Deaths Headshots";
    
    public Parser()
    {
      super();
      
      this.entryParser = new WeaponStats.Parser();
    }
    
    public Event parseLine(long time, String line, int mod)
    {
      // Delegating first lets lines inside an open board be handled before the header check.
      Event ev = super.parseLine(time, line, mod);
      
      if (ev != null)
        return ev;
      
      if (line.indexOf(HEADER) >= 0)
      {
        // Marks the parser as inside a board before returning the new board event.
        inBoard = true;
        return new WeaponBoard(time);
      }
      
      return null;
    }
  }
}
