package etm.rcon;

import etm.util.ui.ColorTextPane;

/**
 * Holds data status for players
 *
 */
public class Player implements Comparable {
  public String name;
  
  public String address;
  /**
   * -1 means the player has not come from the status list. The same holds for slot and the
   * PunkBuster list.
   */
  public int num=-1;
  public int score;
  public int ping;
  public int lastmsg;
  public int qport;
  public int rate;
  
  // from the PunkBuster player list
  public int slot=-1;
  public String guid;
  public String status;
  public int power;
  public float authRate;
  public int recentSs;
  public String os;
  
  /**
   * The filtered name is computed once and kept, so later changes to name are not reflected.
   */
  public String getColorlessName(){
  	if(filteredName != null)
  		return filteredName;
  	
  	filteredName = ColorTextPane.colorFilter(name);
  	return filteredName;
  }
  
  protected String filteredName;
  
  /**
   * Copies only status-list fields, leaving the PunkBuster fields and the address as they are.
   * mergeWithPB does the reverse.
   */
  public void mergeWithStatus(Player p){
  	name= p.name;
  	num = p.num;
  	score = p.score;
  	ping = p.ping;
  	lastmsg = p.lastmsg;
  	qport = p.qport;
  	rate = p.rate;
  }
  
  public void mergeWithPB(Player p){
  	slot = p.slot;
  	guid = p.guid;
  	status = p.status;
  	power = p.power;
  	authRate = p.authRate;
  	recentSs = p.recentSs;
  	os = p.os;	
  }

  /**
   * Compares with another Player object based on its 'slot' field,
   * or on its 'num' field if either has no slot
   */
  public int compareTo(Object obj) {
    if(obj instanceof Player){
      Player p = (Player)obj;
      // Slots are compared only when both players have one.
      if(slot >= 0 && p.slot >= 0){
      	if(slot < p.slot) return -1;
      	if(slot > p.slot) return 1;
      	return 0;
      }
      
      if(num < p.num) return -1;
      if(num > p.num) return 1;
      return 0;
    }
    return 0;
  }
  
}
