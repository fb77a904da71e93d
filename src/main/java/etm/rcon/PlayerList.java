package etm.rcon;

import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses and stores lists of players and server information
 * 
 *
 */
public class PlayerList {
  /**
   * The main list of players
   */
	public Vector list;
	private String map;
	/**
	 * Characters consumed by the last readInt or readString, skipped separators included. Callers
	 * add it to their index to move past the field.
	 */
	private int charsRead = 0;
	
  public PlayerList(){
		list=new Vector();	 	
	}
	
    /**
     * Parses the server status output and merges it into the player list
     */
	public boolean parseStatusList(String text){
      // The first line holds the map name after ": ", and the next two lines are headers. Text
      // with fewer than three lines throws.
      StringTokenizer tk = new StringTokenizer(text, "\n");
      map = tk.nextToken();
      try {
      	map = map.substring( map.indexOf(':') + 2);
      } catch(IndexOutOfBoundsException ex) {
      	System.out.println(map);
      	ex.printStackTrace();
      }
      
      tk.nextToken(); // skip the next two lines
      tk.nextToken();
      Player p;
      Player old;
      while(tk.hasMoreTokens()){
        try {
          p = parsePlayerStatus(tk.nextToken());
        } catch(Exception ex) {
      	  ex.printStackTrace();
      	  continue;
        }
        
      	// Players are matched on name and address. A match is updated in place, so fields from the
      	// other list survive.
      	old = findPlayer(p.name, p.address);
      	if(old != null){
      	  old.mergeWithStatus(p);
      	  continue;
      	}
        list.add(p);
      }
      Collections.sort(list);
      
	  return true;	
	}
	
    /**
     * Parses the PunkBuster player list output and merges it into the player list
     */
  public boolean parsePBList(String text){
  	StringTokenizer tk = new StringTokenizer(text, "\n");
  	tk.nextToken(); // skip first line
  	String line;
  	  	
  	Player p;
  	Player old;
  	while(tk.hasMoreTokens()){
  		  line = tk.nextToken();
  	   try {
  	   	  line = line.substring(line.indexOf(':') + 2);
  	   } catch(IndexOutOfBoundsException ex){
  	   	  continue;
  	   }
  	   
	   try {
  	   	p = parsePlayerPB(line);
  	   } catch(Exception e) {
  	      // The first row that fails to parse ends the list, unlike status parsing, which skips
  	      // bad rows.
  	      break;
  	   }
  	   
  	   old = findPlayer(p.name, p.address);
  	   if(old != null){
  	      old.mergeWithPB(p);
  	      continue;
  	   }
  	   list.add(p);
  	}
  	Collections.sort(list);
  	return true;
  }
  
  public Player parsePlayerStatus(String line){
    Player p = new Player();
    int i = 0;
                            // from start
    p.num = readInt(line, i, false);
    
    p.score = readInt(line, i += charsRead, false);
    p.ping = readInt(line, i += charsRead, false);      
    
    i += charsRead;
    int j = line.length() - 1; 
    p.rate = readInt(line, j, true);         // from end
    p.qport = readInt(line, j -= charsRead, true);
    p.address = readString(line, j -= charsRead, true);
    p.lastmsg = readInt(line, j -= charsRead, true);
    
    j -= charsRead;
    p.name = line.substring(i, j).trim();
    
    return p;  	
  }
  
  public Player parsePlayerPB(String line){
  	Player p = new Player();
  	
  	int i = 0;
  	// Row after the prefix: slot guid address status power authRate (os) "name". An authRate that
  	// fails to parse leaves 0.
  	p.slot = readInt(line, i, false);
  	p.guid = readString(line, i += charsRead, false);
  	p.address = readString(line, i += charsRead, false);
  	p.status = readString(line, i += charsRead, false);
  	p.power = readInt(line, i += charsRead, false);
  	String s = readString(line, i += charsRead, false);
  	try {
  	   p.authRate = Float.parseFloat(s);
  	} catch(NumberFormatException ex){
  	   ex.printStackTrace();
  	}
  	
  	// os is the text inside the first parentheses after authRate, and name is inside the next pair
  	// of quotes.
  	int j = line.indexOf('(', i) + 1;
  	int k = line.indexOf(')', j);
  	p.os = line.substring(j, k);
  	
  	i = k + 1;
  	j = line.indexOf('"', i) + 1;
  	k = line.indexOf('"', j);
  	p.name = line.substring(j, k);
  	i = k + 1;
  	
  	
    return p;
  }
  
  /**
   * @return the Player with <code>name</code> and <code>address</code>
   * in <code>list</code> or <code>null</code> if not found
   */
  protected Player findPlayer(String name, String address){
  	for(int i=0; i<list.size(); ++i){
  		Player p = (Player)list.get(i);
  		if(name.equals(p.name) && address.equals(p.address))
  			return p;
  	}
  	return null;
  }
  
  /**
   * Skips non-digits in the chosen direction, then reads one run of digits. Reading forward, a
   * minus sign just before the digits makes the number negative, as in a negative score. Running
   * past either end throws, which callers treat as a bad row. readInt(" 42 x", 0, false) returns
   * 42 and sets charsRead to 3.
   */
  protected int readInt(String line, int start, boolean reverse){
    charsRead = 0;
    int i = start, add = 1;
    char c;
    if(reverse) add = -1;
    String number = "";
    while(!Character.isDigit(c = line.charAt(i))){ i += add; ++charsRead;}
    if(!reverse && i > start && line.charAt(i - 1) == '-') number = "-";
    while(Character.isDigit(c = line.charAt(i))){
      if(reverse)
        number = c + number;
      else 
        number += c;
      i += add; ++charsRead;
    } 
    return Integer.parseInt(number);
  }
  
  /**
   * Same scan as readInt, with whitespace as the only separator.
   */
  protected String readString(String line, int start, boolean reverse){
	charsRead = 0;
    int i = start, add = 1;
    char c;
    if(reverse) add = -1;
    while(Character.isWhitespace(c = line.charAt(i))){ i += add; ++charsRead;}
    String s = "";
    while(!Character.isWhitespace(c = line.charAt(i))){
      if(reverse)
        s = c + s;
      else 
        s += c;
      i += add; ++charsRead;
    } 
    return s;
  }
  
}
