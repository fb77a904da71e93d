/*
 * Reads commands from a text stream line by line and keeps them in a top-level list. It also keeps
 * a lowercase-keyed index from each command name to every occurrence, including commands that
 * appear as arguments of others. loadFromStream passes each line to Command.parseLine, prints and
 * clears Command's error list after every line, and adds each parsed command through add. add and
 * remove update the list and the index together.
 */
package etm.util.et.script;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

public class Config {

	protected String name = null;
	protected Vector commands = new Vector();
	protected Hashtable cmdIndex = new Hashtable();
	
	public Config() {}
	
	public Config(String name) {
		this.name = name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public String toString() {
		return name;
	}
	
	public Vector getCommands() {
		return commands;
	}
	
	/**
	 * Index keys are stored lowercased by indexCommand, so a mixed-case name finds nothing, and an
	 * unknown name returns null.
	 */
	public Vector getAllCommandOccurance(String cmd) {
		return (Vector) cmdIndex.get(cmd);
	}
	
	/**
	 * Null is rejected before anything changes. Argument commands are indexed but not added to the
	 * top-level list; null arguments (parts that are not commands) are skipped.
	 */
	public void add(Command cmd) {
		
		if (cmd == null)
			throw new NullPointerException();
		
		commands.add(cmd);
		indexCommand(cmd);
		Command[] argList = cmd.getArgList();
		if (argList != null) {
			for (int i = 0; i < argList.length; i++)
				if (argList[i] != null)
					indexCommand(argList[i]);
		}
		
	}

	/**
	 * Lowercasing the name makes lookups case-insensitive, so "Bind" and "bind" share one
	 * occurrence list.
	 */
	private void indexCommand(Command cmd) {
		
		String s = cmd.getCommand().toLowerCase();
		Vector list = (Vector) cmdIndex.get(s);
		if (list == null)
			cmdIndex.put(s, list = new Vector());
		list.add(cmd);
		
	}
	
	public void remove(Command cmd) {
		commands.remove(cmd);
		deindexCommand(cmd);
		Command[] argList = cmd.getArgList();
		if (argList != null) {
			for (int i = 0; i < argList.length; i++)
				if (argList[i] != null)
					deindexCommand(argList[i]);
		}
	}

	/**
	 * For a name that was never indexed, an empty list is created and stored, so the index gains
	 * an empty entry instead of staying unchanged.
	 */
	private void deindexCommand(Command cmd) {
		
		String s = cmd.getCommand().toLowerCase();
		Vector list = (Vector) cmdIndex.get(s);
		if (list == null)
			cmdIndex.put(s, list = new Vector());
		list.remove(cmd);
	}
	
	public int size() {
		return commands.size();
	}
	
	/**
	 * Returns null when loading fails, otherwise the filled Config.
	 */
	public static Config loadConfigFromStream(Reader reader) {
		Config cfg = new Config();
		if (! cfg.loadFromStream(reader))
			return null;
		return cfg;
	}
	
	public boolean loadFromStream(Reader reader) {
		
		BufferedReader br = new BufferedReader(reader);
		
		try {
			String line;
			while ((line = br.readLine()) != null) {
				Vector cmd;
				// A line whose parse throws is echoed to stderr with its stack trace and skipped,
				// and loading goes on with the next line.
				try {
					cmd = Command.parseLine(line);
				} catch (Exception e) {
					System.err.println(line);
					e.printStackTrace();
					continue;
				}
				Vector err = Command.getErrorList();
				for (int i = 0; i < err.size(); i++)
					System.err.println(err.get(i));
				// The error list is static state on Command, so clearing it after each line stops
				// messages from being printed again for later lines.
				Command.resetErrorList();
				if (cmd != null) {
					for (int i = 0; i < cmd.size(); i++)
						add( (Command) cmd.get(i));
				}
			}
			
			// Only an IOException from reading makes loading fail; the finally block closes the
			// reader on both paths.
			return true;
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean saveToStream(OutputStream os) {
		
		System.err.println("Not done yet");
		
		return false;
	}
}
