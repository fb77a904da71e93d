/*
 * Holds one weapon's row of a weapon board: hits, shots, kills, deaths and headshots, keyed by an
 * index into WEAPON_NAMES. getWeaponCode turns log names and their aliases into that index. Parser
 * reads one table line into a row. merge sums rows for the same weapon. The stream stores the
 * weapon's name rather than its index and maps it back to an index on load.
 */
package etm.util.et.stats.events;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class WeaponStats extends BoardEntryEvent
{
  public static final String FILE_HEADER = "Weapon";
  public static final int EVENT_VERSION = 1;
  
  /**
   * The position in this array is the weapon code. Streams store the name, so renaming an entry
   * makes saved rows load as -1, while appending new names leaves old data readable.
   */
  private static final String[] WEAPON_NAMES = new String[]{
    "Knife","Grenade","Luger 9mm",".45ACP 1911",
    "MP40","Thompson","Grenade Launcher","Landmine","Dynamite",
    "Plyers","K43 Rifle","Garand","FG42","Sten","Satchel",
    "Syringe","Artillery","Airstrike","Panzerfaust",
    "MG42","Flamethrower","Mortar","Akimbo .45ACP 1911s",
    "Akimbo Luger 9mms","/Kill","Shove","Goomba",
    "Airstrike Marker","Tank-Mounted MG42","Poison Needle", "World",
    "Fall", "Crushed", "Drowned", "Explosion", "Bazooka",
    "Mobile Browning .30 Cal", "MP34",
    "BAR", "StG44", "Winchester M97", "Venom"
  };
  
  // alternative weapon names mapped to their entry in WEAPON_NAMES
  private static final String[][] WEAPON_REDIRECT = new String[][] {
    {"mp-40", "MP40"},
    {"colt", ".45ACP 1911"},
    {"luger", "Luger 9mm"},
    {"rifle grenade", "Grenade Launcher"},
    {"g.launchr", "Grenade Launcher"},
    {"k43", "K43 Rifle"},
    {"construction madness", "Plyers"},
    {"rubble", "Plyers"},
    {"trip mine", "Landmine"},
    {"needle", "Poison Needle"},
    {"poison", "Poison Needle"},
    {"fg-42", "FG42"},
    {"fg42 paratroop rifle", "FG42"},
    {"satchel charge", "Satchel"},
    {"stg 44", "StG44"},
    {"shotgun", "Winchester M97"},
    {"support fire", "Airstrike"},
    {"artillery support", "Artillery"},
    {"artillery fire", "Artillery"},
    {"panzer", "Panzerfaust"},
    {"f.thrower", "Flamethrower"},
    {"mg-42", "MG42"},
    {"mg-42 gun", "MG42"},
    {"mobile mg42", "MG42"},
    {"crew-served mg", "MG42"},
    {"browning mg", "Mobile Browning .30 Cal"},
    {"tank-mounted browning 30cal", "Tank-Mounted MG42"},
  };
  
  /**
   * -1 means no known weapon.
   */
  protected int weaponIndex;
  protected int hits;
  protected int shots;
  protected int kills;
  protected int deaths;
  protected int headshots;

  public WeaponStats()
  {
    super();
    
    weaponIndex = -1;
  }
  
  public WeaponStats(String weaponName, int hits, int shots, int kills, int deaths, int headshots)
  {
    this(getWeaponCode(weaponName), hits, shots, kills, deaths, headshots);
  }
  
  public WeaponStats(int weaponCode, int hits, int shots, int kills, int deaths, int headshots)
  {
    // Rows carry neither a time nor a player; the board strips both anyway.
    super(-1, null);
    
    weaponIndex = weaponCode;
    this.hits = hits;
    this.shots = shots;
    this.kills = kills;
    this.deaths = deaths;
    this.headshots = headshots;
  }
  
  public String getHeader()
  {
    return FILE_HEADER + ":" + EVENT_VERSION;
  }
  
  public void saveToStream(DataOutputStream dos) throws IOException
  {
    dos.writeUTF(getWeaponName(weaponIndex));
    dos.writeInt(hits);
    dos.writeInt(shots);
    dos.writeInt(kills);
    dos.writeInt(deaths);
    dos.writeInt(headshots);
  }
  
  public void loadFromStream(DataInputStream dis, int version) throws IOException
  {
    weaponIndex = getWeaponCode(dis.readUTF());
    hits = dis.readInt();
    shots = dis.readInt();
    kills = dis.readInt();
    deaths = dis.readInt();
    headshots = dis.readInt();
  }

  
  public boolean merge(BoardEntryEvent ev)
  {
    if (!(ev instanceof WeaponStats))
      return false;
    
    WeaponStats ws = (WeaponStats) ev;
    
    // An unknown weapon takes the incoming weapon's code, while a known one accepts only rows for
    // the same weapon.
    if ((weaponIndex >= 0) && (ws.getWeaponIndex() != weaponIndex))
      return false;
    else if (weaponIndex < 0)
      weaponIndex = ws.getWeaponIndex();
    
    hits += ws.getHits();
    shots += ws.getShots();
    kills += ws.getKills();
    deaths += ws.getDeaths();
    headshots += ws.getHeadshots();
    
    return true;
  }

  public int getColumnCount()
  {
    return 7;
  }

  public Object getColumnValue(int col)
  {
    switch(col)
    {
    case 0: return getWeaponName(getWeaponIndex());
    // Accuracy is cut to one decimal: 3 hits of 7 shots gives 42.857..., then 428, then 42.8.
    case 1: return new Double((int)(getAccuracy() * 10.0) / 10.0);
    case 2: return new Integer(getHits());
    case 3: return new Integer(getShots());
    case 4: return new Integer(getKills());
    case 5: return new Integer(getDeaths());
    case 6: return new Integer(getHeadshots());
    }
    
    return null;
  }

  public String getColumnName(int col)
  {
    Hashtable lang = etm.util.StringTable.getGroup("stats");
    
    return (String) lang.get("weaponCol" + (col + 1));
  }
  
  public static int getWeaponCode(String weaponName)
  {
    if (weaponName == null)
      return -1;
    
    weaponName = weaponName.toLowerCase();
    
    // The input may be a prefix of an alias, and the first match wins. For example, "g.launchr"
    // becomes "grenade launcher" before the name lookup.
    for(int i = 0; i < WEAPON_REDIRECT.length; i++)
      if (WEAPON_REDIRECT[i][0].startsWith(weaponName))
      {
        weaponName = WEAPON_REDIRECT[i][1];
        weaponName = weaponName.toLowerCase();
        break;
      }
    
    // A stored name matches when it starts with the input, so order matters: "grenade" returns the
    // index of "Grenade", which comes before "Grenade Launcher".
    for(int i = 0; i < WEAPON_NAMES.length; i++)
      if (WEAPON_NAMES[i].toLowerCase().startsWith(weaponName))
        return i;
    
    return -1;
  }
  
  public static String getWeaponName(int index)
  {
    // Codes outside the table give null, including the -1 used for unknown weapons.
    if ((index < 0) || (index >= WEAPON_NAMES.length))
      return null;
    
    return new String(WEAPON_NAMES[index]);
  }

  public double getAccuracy()
  {
    // No shots means 0% rather than a division by zero; the result is a percentage from 0 to 100
    // when hits do not exceed shots.
    if (shots <= 0)
      return 0.0;
    else
      return ((double)hits) / ((double) shots) * 100;
  }


  public int getDeaths()
  {
    return deaths;
  }

  public void setDeaths(int deaths)
  {
    this.deaths = deaths;
  }

  public int getHeadshots()
  {
    return headshots;
  }

  public void setHeadshots(int headshots)
  {
    this.headshots = headshots;
  }

  public int getHits()
  {
    return hits;
  }

  public void setHits(int hits)
  {
    this.hits = hits;
  }

  public int getKills()
  {
    return kills;
  }

  public void setKills(int kills)
  {
    this.kills = kills;
  }

  public int getShots()
  {
    return shots;
  }

  public void setShots(int shots)
  {
    this.shots = shots;
  }

  public int getWeaponIndex()
  {
    return weaponIndex;
  }

  public void setWeaponIndex(int weaponIndex)
  {
    this.weaponIndex = weaponIndex;
  }
  
  public String getWeaponName()
  {
    return getWeaponName(weaponIndex);
  }
  
  public void setWeaponName(String name)
  {
    weaponIndex = getWeaponCode(name);
  }
  
  public static class Parser extends BoardEntryEvent.EntryParser implements etm.util.et.stats.LineParser
  {
    public Event parseLine(long time, String line, int mod)
    {
      line = super.cleanLine(line);
      
      int index = line.indexOf(':');
      if (index < 0)
        return null;
      
      // Includes the colon, which the tokenizer below drops as a delimiter.
      String weaponName = line.substring(0, index + 1);
      
      // normalize the weapon name to single-space separated words
      StringTokenizer tk = new StringTokenizer(weaponName, " \t\n\r\f:");
      weaponName = "";
      
      while(tk.hasMoreTokens())
      {
        if (!weaponName.equals(""))
          weaponName += " ";
        
        weaponName += tk.nextToken();
      }
      
      int weaponCode = WeaponStats.getWeaponCode(weaponName);
      
      // Lines whose name matches no weapon are not weapon rows.
      if (weaponCode < 0)
        return null;
      
      line =  line.substring(index + 1);
      
      // skip the accuracy value
      index = line.indexOf('.');
      
      // Skips past the dot and one more character, so "42.8 ..." continues after the "8". With no
      // dot, or a dot at the start of the text, the text is left unchanged.
      if (index > 0)
        line = line.substring(index + 2);
      
      int[] columns = super.getColumns(line);
      
      WeaponStats ev = null;
      
      // With 2 or 3 columns, the numbers are kills and deaths plus optional headshots, and hits
      // and shots are 0. With 4 or 5 columns, hits and shots come first. Any other count returns
      // null.
      switch(columns.length)
      {
      case 2: ev = new WeaponStats(weaponCode, 0, 0, columns[0], columns[1], 0); break;
      case 3: ev = new WeaponStats(weaponCode, 0, 0, columns[0], columns[1], columns[2]); break;
      case 4: ev = new WeaponStats(weaponCode, columns[0], columns[1], columns[2], columns[3], 0); break;
      case 5: ev = new WeaponStats(weaponCode, columns[0], columns[1], columns[2], columns[3], columns[4]); break;
      }
      
      return ev;
    }
  }
}
