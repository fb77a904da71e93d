package etm.util.et.script;

import etm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A parsed console command. At most one of value and argList is set by the setters; nested
 * commands live in argList.
 */
public class Command {

	// command tree eq to :
	// cmd var value
	// or
	// cmd var cmdlist (a command list starting with a "")
	// or
	// cmd
	protected String command;
	protected String variable;
	protected String value;
	protected Command[] argList;

	public static Vector commandList;
	/**
	 * Shared by all parses and kept until resetErrorList is called.
	 */
	protected static Vector errorList = new Vector();

	private Command() {
	}

	public Command(String command) {
		this.command = command;
	}

	public Command(String command, String value) {
		this(command, null, value);
	}

	public Command(String command, String variable, String value) {
		this.command = command;
		this.variable = variable;
		this.value = value;
	}

	public Command(String command, String variable, Command[] arg) {
		this.command = command;
		this.variable = variable;
		argList = arg;
	}

	/**
	 * Returns the command.
	 * @return String
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * Sets the command.
	 * @param command The command to set
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * Returns the argList. Null if we use a simple value for variable
	 * @return Command[]
	 */
	public Command[] getArgList() {
		return argList;
	}

	/**
	 * Sets the argList.
	 * @param argList The argList to set
	 */
	public void setArgList(Command[] argList) {
		this.value = null;
		this.argList = argList;
	}

	/**
	 * Returns the variable.
	 * @return String
	 */
	public String getVariable() {
		return variable;
	}

	/**
	 * Sets the variable.
	 * @param variable The variable to set
	 */
	public void setVariable(String variable) {
		this.variable = variable;
	}

	/**
	 * Returns the value.
	 * @return String
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value.
	 * @param value The value to set
	 */
	public void setValue(String value) {
		this.argList = null;
		this.value = value;
	}

	/**
	 * Method resetErrorList.
	 * Reset the error list for parsing
	 */
	public static void resetErrorList() {
		errorList.clear();
	}

	/**
	 * Method getErrorList.
	 * Returns the error list generated during parsing
	 * @return Vector
	 */
	public static Vector getErrorList() {
		return errorList;
	}

	/**
	 * Method parseLine.
	 * @param line
	 * @return Vector of Commands
	 */
	public static Vector parseLine(String line) {
		// Returns null for blank or comment-only lines.
		line = removeComments(line);
		if (line == null) { // empty line
			return null;
		}

		Vector commands = new Vector();
		// test if we have a command list in the line
		int i = line.indexOf(';');
		int j = line.indexOf('\"');
		// Splits on ';' outside quotes only: bind x "say a; wait"; echo b gives two commands, the
		// first with the quoted part intact.
		while (true) {
			if ((i >= 0) && ((i < j) || (j < 0))) {
				Command cmd = parseCommand(line.substring(0, i).trim());
				if (cmd != null) {
					commands.add(cmd);
				}
				line = line.substring(i + 1).trim();

				i = line.indexOf(';');
				j = line.indexOf('\"');
				continue;
			}
			if (j < 0) {
				break;
			}
			// skip the quoted part, testing for unmatched quotation mark
			j = line.indexOf('\"', j + 1);
			// The search starts after an opening quote, so this only sees -1, meaning no closing
			// quote; the whole line is then rejected.
			if (j <= 0) {
				errorList.add("Unmatched quotation mark : " + line);
				return null;
			}
			i = line.indexOf(';', j + 1);
			j = line.indexOf('\"', j + 1);
		}

		Command cmd = parseCommand(line);
		if (cmd != null) {
			commands.add(cmd);
		}
		return commands;
	}

	/**
	 * Method removeComments.
	 * @param line
	 * @return the line without commented text or null if empty
	 */
	private static String removeComments(String line) {
		// Everything after the first "//" is dropped, even inside quotes.
		int i = line.indexOf("//");
		if (i >= 0) {
			line = line.substring(0, i);
		}
		line = line.trim();

		if ((line.length() <= 0) || (i == 0)) {
			return null;
		} else {
			return line;
		}
	}

	/**
	 * Splits the text between the first and last quote on ';'. Entries may be null when a part is
	 * not a command.
	 */
	private static Command[] parseQuotes(String line) {
		int i = line.indexOf('\"');
		int j = line.lastIndexOf('\"');
		if ((i >= 0) && (j >= 0) && (i != j)) {
			line = line.substring(i + 1, j).trim();
		} else if ((i >= 0) || (j >= 0)) {
			errorList.add("Unmatched quotation mark : " + line);
			return null;
		}

		StringTokenizer tk = new StringTokenizer(line, ";");
		Command[] cmd = new Command[tk.countTokens()];
		for (int k = 0; k < cmd.length; k++) {
			cmd[k] = parseCommand(tk.nextToken().trim());
		} 

		return cmd;
	}

	/**
	 * A value is one word without quotes that is not a known command name; anything else is parsed
	 * as a command list.
	 */
	private static boolean isValue(String line) {
		if ((line.indexOf('\"') >= 0) || (line.indexOf(' ') >= 0)) {
			return false;
		}

		if (commandList == null) {
			loadCommandList();
		}

		if (Util.searchName(commandList, line, false) >= 0) {
			return false;
		}

		return true;
	}

	/**
	 * The first word selects the command. An unknown word w with rest r is read as "set w r", so
	 * "r_gamma 1.2" becomes set r_gamma 1.2.
	 */
	private static Command parseCommand(String line) {
		Command c = null;
		// test the command
		int i = line.indexOf(' ');
		if (i < 0) {
			i = line.length();
		}

		String command = line.substring(0, i).trim();
		if (command.length() == 0) {
			return null;
		}

		line = (i < line.length()) ? line.substring(i + 1).trim() : "";

		c = parseComplexCommand(command, line);
		if (c == null) {
			c = parseSimpleCommand(command, line);
		}
		if (c == null) {
			if (commandList == null) {
				loadCommandList();
			}
			if (Util.searchName(commandList, command, false) < 0) {
				line = command + " " + line;
				command = "set";
				c = parseComplexCommand(command, line);
			} else {
				// A known command that is neither complex nor simple keeps only its name; the rest
				// of the line is dropped.
				c = new Command(command);
			}
		}

		return c;
	}

	private final static String[] COMPLEX_CMD =
		{ "set", "seta", "bind", "setenv", "sets", "setu" };

	private static Command parseComplexCommand(String command, String line) {
		// test if we have a command with arg
		boolean found = false;
		for (int j = 0; (j < COMPLEX_CMD.length) && (!found); j++) {
			// Matching is case-sensitive, unlike the command list lookup.
			if (command.equals(COMPLEX_CMD[j])) {
				found = true;
			}
		}
		if (!found) {
			return null;
		}

		String variable = null;
		// format : var value OR var env OR var cmd
		int i = line.indexOf(' ');
		// A complex command needs both a variable and something after it; "set x" is recorded as
		// an error.
		if (i < 0) {
			errorList.add("Missing variable : " + line);
			return null;
		}
		variable = line.substring(0, i);
		line = line.substring(i + 1).trim();

		if (line.length() <= 0) {
			errorList.add("Missing value for variable (0) : " + line);
			return null;
		}

		Command[] argList = null;
		String value = null;
		if (isValue(line)) {
			value = line;
		} else {
			argList = parseQuotes(line);
		}

		if (value == null) {
			return new Command(command, variable, argList);
		} else if (argList == null) {
			return new Command(command, variable, value);
		} else {
			errorList.add("Missing value for variable (1) : " + line);
			return null;
		}
	}

	private final static String[] SIMPLE_CMD =
		{
			"echo",
			"unbind",
			"toggle",
			"vstr",
			"wait",
			"say",
			"say_team",
			"say_fireteam",
			"vsay",
			"vsay_team",
			"vsay_fireteam",
			"campaign",
			"map",
			"devmap",
			"exec",
			"condump",
			"connect",
			"screenshot",
			"screenshotJPEG" };

	private static Command parseSimpleCommand(String command, String line) {
		// check the simple command

		boolean found = false;
		for (int j = 0; (j < SIMPLE_CMD.length) && (!found); j++) {
			if (command.equals(SIMPLE_CMD[j])) {
				found = true;
			}
		}
		if (!found) {
			return null;
		}

		return new Command(command, line);

	}

	/**
	 * Looks for misc/cmdlist.txt under the working directory first, then inside the jar. The first
	 * line holds the count, followed by one command name per line.
	 */
	private static boolean loadCommandList() {
		BufferedReader in = null;
		// open the command list file for reading
		try {
			in = new BufferedReader(
					new FileReader(
						"misc" + File.separator + "cmdlist.txt"));
		} catch (FileNotFoundException ex) {
			// not found then search in jar
			try {
				ZipFile jar = Util.getSystemJarHandle();
				ZipEntry entry = jar.getEntry("misc/cmdlist.txt");
				// got it
				in = new BufferedReader(
						new InputStreamReader(jar.getInputStream(entry)));
			} catch (IOException e) {
				System.err.println("Cannot open misc/cmdList.txt");
				// commandList stays null here, so the next lookup tries the load again.
				return false;
			}
		}

		// read !
		try {
			// read number of cmds
			int cpt = Integer.parseInt(in.readLine());
			commandList = new Vector();
			for (int i = 0; i < cpt; i++) {
				commandList.add(in.readLine());
			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				in.close();
			} catch (IOException ex) {
			}
			return false;
		}

		// close everything and clean up
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}
}
