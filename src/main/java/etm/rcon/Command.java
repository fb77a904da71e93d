package etm.rcon;

/**
 * Use this class to create commands and be able to retreive its parts, if needed
 * 
 *
 */
public class Command implements Comparable{
   /**
	 * The command to be sent to server
	 */
	public String command;
		
	/**
	 * Command parameters and descriptions
	 */
	public String params, description;
	
	public Command(String cmd){
	  this(cmd, "");	
	}
	
	public Command(String cmd, String desc){
	  this(cmd, "", desc);	
	}
	
	public Command(String cmd, String params, String desc){
	  command = cmd;
	  this.params = params;
	  this.description = desc;
	}
	
	/**
	 * Curly quotes are turned into plain ones, so params typed or loaded with typographic quotes
	 * reach the server as normal quoting.
	 */
	public String buildCommand(){
      String s = command + ' ' + params;
      s = s.replace('“', '"');
      s = s.replace('”', '"');
      return s;
    }
    
	/**
	 * Expands {num}, {slot}, {name}, {ip} and {guid} in params with this player's values, and
	 * unknown names expand to nothing. With command "cmd", params "{num} 5" and num 3, the result
	 * is "cmd 3 5".
	 */
	public String buildCommand(Player p){
	  String s = command + ' ', tmp;
	  int i = 0, j = 0, k = 0;
	  while((i = params.indexOf('{', i)) >= 0){
		s += params.substring(k, i);
		j = params.indexOf('}', i);
		tmp = params.substring(i + 1, j);
		if(tmp.equals("num"))			s += p.num;
		else if(tmp.equals("slot"))	    s += p.slot;      // -1 if not available
		else if(tmp.equals("name"))	    {
			// Only commands starting with pb_, in any case, get the name quoted. Delimiters are
			// stripped first, so the name cannot end the quote.
			if(command.toLowerCase().startsWith("pb_")) // add quotes for PB
				s += '"' + stripDelimiters(p.getColorlessName()) + '"';
			else
				s += stripDelimiters(p.getColorlessName());
		}
		else if(tmp.equals("ip"))		s += stripDelimiters(p.address);
		else if(tmp.equals("guid"))		s += stripDelimiters(p.guid);
		s += ' ';
		// Skips the '}' and the one character after it, which is taken to be the separator already
		// replaced by the space added above.
		k = j + 2;
		i = k;
	  }
	  if(k < params.length())
	  	s += params.substring(k);
	  s = s.replace('“', '"');
	  s = s.replace('”', '"');
	  return s;
	} 
	
	/**
	 * Removes characters that would end a quoted argument or start a new
	 * console command from a value taken from the server
	 */
	private static String stripDelimiters(String value){
	  if(value == null)
	    return value;
	  StringBuffer sb = new StringBuffer(value.length());
	  for(int n = 0; n < value.length(); ++n){
	    char ch = value.charAt(n);
	    if(ch == '"' || ch == '“' || ch == '”' || ch == ';' || ch == '\n' || ch == '\r')
	      continue;
	    sb.append(ch);
	  }
	  return sb.toString();
	}
    
	public String toString(){
      return buildCommand();
    }
    
	/**
	 * Compares with another Command object based on its command field
	 */
    public int compareTo(Object obj){
      if(obj instanceof Command){
        Command c = (Command)obj;
        // Ordered by command, ignoring case. For equal commands, longer params sort first. A
        // non-Command always compares as equal.
        int comp = command.toLowerCase().compareTo(c.command.toLowerCase());
        if(comp != 0)
          return comp;
        
        // more parameters takes priority
        if(params.length() > c.params.length())
          return -1;
       if(params.length() < c.params.length())
          return 1;
        
        return 0;
      }
      return 0;
    }
 }
