package etm.rcon;

import java.util.Vector;

/**
 * @see CommandList
 *
 */
public class CommandGroup {
	/**
	 * Holds the Command objects 
	 */
	public Vector cmdList;
	
	/**
	 * Name of this group
	 */
	public String name;
	
	/**
	 * ui variable to check if node is expanded or not
	 */
	public boolean expanded;
	
	/**
	 * Starts empty and collapsed. CommandList fills cmdList while the group's file is read.
	 */
	public CommandGroup(String name){
	  cmdList = new Vector();
	  this.name = name;		
	  expanded = false;
	}
}
