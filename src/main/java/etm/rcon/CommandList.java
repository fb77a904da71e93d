/*
 * Reads the command files from the rcon directory into seven sets, one per file, each a Vector of
 * CommandGroup objects built from bracketed headers. Every parsed command also goes into one flat
 * list, sorted after all files load. loadCommandList must run before getSet or getCommandGroup,
 * since it creates setList.
 */
package etm.rcon;

import etm.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

/**
 * Loads and holds RCON comands from files located int the 'rcon' directory
 *
 */
public class CommandList {
  /**
   * Every command from every file, sorted by Command.compareTo once loading ends: by name ignoring
   * case, then longest params first.
   */
  protected Vector fullCmdList;
  
  /**
   * Contains 7 <code>Vector</code>s of <code>CommandGroup</code> objects for each command set
   */
  protected Vector[] setList;
  
  public static final int
	SET_ET		        = 0,
	SET_SV_VARIABLES    = 1,
	SET_G_VARIABLES     = 2;
  
  public int getSetCount(){
	return setList.length;
  }
  
  public Vector getSet(int set){
	return setList[set];
  }
  
  /**
   * Linear, case-sensitive search that returns the first group with this exact name, or null if
   * none matches.
   */
  public CommandGroup getCommandGroup(int set, String name){
	Vector s = setList[set];
	for(int i=0; i<s.size(); ++i){
		CommandGroup group = (CommandGroup)s.get(i);
		if(group.name.equals(name))
		  return group;
	}
	return null;
  }
  
  public CommandList(){
	fullCmdList = new Vector();
  }
  
  /**
   * Loads all the commands files from the 'rcon' directory
   * @return <code>true</code> on success, <code>false</code> otherwise
   */
  public boolean loadCommandList(){
    // Files load in a fixed order matching the set indices; the first file that fails stops
    // loading and leaves the later slots null.
    setList = new Vector[7];
	if(!loadFile("etmain.txt", setList[SET_ET] 		= new Vector()	    ))	 return false;
	if(!loadFile("sv.txt", setList[SET_SV_VARIABLES] = new Vector()	    ))	 return false;
	if(!loadFile("g.txt", setList[SET_G_VARIABLES]  = new Vector()      )) 		return false;
	if(!loadFile("etpro.txt",setList[3]				= new Vector()      ))			return false;
	if(!loadFile("ref.txt",setList[4]				= new Vector()    ))		return false;
	if(!loadFile("pb.commands.txt",setList[5]				= new Vector() ))		return false;
	if(!loadFile("pb.settings.txt",setList[6]				= new Vector()      ))			return false;
  	
  	Collections.sort(fullCmdList); // for search
  	return true;
  }
  
  /**
   * Loads the commands from a file
   * @param filename
   * @param table the <code>Vector</code> where to store the commands
   * @return <code>true</code> on success, <code>false</code> otherwise
   */
  protected boolean loadFile(String filename, Vector table){
	// A null reader means the file could not be opened, which fails the whole load.
	BufferedReader in = Util.loadFile("rcon", filename);
	if(in == null)
	  return false;
	
	try {
      String line;
	  CommandGroup group = null;
      Command c; 
      while((line = in.readLine()) != null){
        line = line.trim();
        if(line.length() == 0 || line.startsWith("#"))
          continue;
        
        // A line wrapped in brackets starts a new group, and the following command lines are added
        // to it.
        if(line.startsWith("[") && line.endsWith("]")){
          String s = line.substring(1, line.length() - 1);
          group = new CommandGroup(s);
          table.add(group);
          continue;
        }
        // Command lines before the first header have no group and are dropped.
        if(group == null)
          continue;
        
        // A malformed line is printed and skipped, so one bad entry does not abort the file.
        try {
          c = parseCommand(line);
        } catch(Exception e){
          System.err.println(line);
          e.printStackTrace();
          continue;
        }
          group.cmdList.add(c);
          fullCmdList.add(c);
      }
	} catch(IOException e){
	  e.printStackTrace();
	  try { in.close(); } catch(IOException x) {}
	  return false;
	}
	try {
	  in.close();
	} catch(IOException e) {
	  e.printStackTrace();
	}
	
	return true;
  }
  
  protected Command parseCommand(String line){
	Command c;
	int i = line.indexOf('"');
	if(i >= 0){
	  // Expects the form name "params" "desc" with one space before the first quote; for kick
	  // "{num}" "Kicks a player" the first quote is at 5, so the name is "kick".
	  String name = line.substring(0, i-1);
	  int j = line.indexOf('"', ++i);
	  String params = line.substring(i, j);
	  // Jumps past the closing quote, a space and the opening quote; in the example above j is 11,
	  // so the description starts at 14.
	  i = j + 3;
	  j = line.indexOf('"', i);
	  String desc = line.substring(i, j);
	  
	  i = 0;
	  // Turns each literal backslash-n pair into a real newline so descriptions can span lines.
	  while((i = desc.indexOf("\\n", i)) >= 0)
	    desc = desc.substring(0, i) + '\n' + desc.substring(i + 2);
	  
	  c = new Command(name, params, desc);
	}
	else {
	  // A line without quotes becomes a command with empty params and description.
	  String name = line.substring(0, line.length());
	  c = new Command(name);
	}
	
	return c;
  }  
}
