package etm.util.et.console;

import etm.util.StringTable;
import etm.util.et.stats.ConsoleParser;

import java.io.File;
import java.util.Date;

/**
 * Class to parse commands on Console.<br />
 * If some commands are found, they are executed.<br />
 *
 * @see etm.util.et.console.ConsoleSpy
 * @see etm.util.et.console.ConsoleListener
 */
public class CommandParser implements ConsoleListener {
	/** The spy on Console */
	private ConsoleSpy spy;
	
	/** The StatsParser */
	private ConsoleParser statsParser;
	/** The LogPArser */
	private ConsoleDump  logParser;
	
	/**
	 * Constructor of the Command-Parse.<br />
	 * It gets the current ConsoleSpy to get listenerConsole.<br />
	 *
	 * @throws NullPointerException if no ConsoleSpy was created.
	 */
	public CommandParser() {
		// A spy must exist before this parser is built.
		this.spy = ConsoleSpy.getCurrentSpy();
		if(spy == null)
			throw new NullPointerException("ConsoleSpy not initiated.");
	}

	/** {@inheritDoc} Releases the reference to the spy. */
	public void closingConsoleSpy() {
		spy = null;
	}

	/**
	 * Method to parse line for command.<br />
	 * Command are preceded by <b>etm_</b><br />
	 * Example of command : <b>/etm_startLog [name]</b>
	 */
	public void newLineListener(String line) {
		String cmd, arg = null;

		try {
			// Everything is lower-cased here, including the argument, so file names given to
			// startLog or startStats end up lower-case.
			line = line.toLowerCase();

			// Only lines typed in the console start with "]"
			if(! line.startsWith("]"))	return;

			// A line shorter than the expected form throws here or in the substring calls below,
			// and the catch then ignores the line.
			char c = line.charAt(1);
			if(c != '/' && c != '\\')	return;
			// For a post: \etm_startLog ...

			line = line.substring(2);
			String s = line.substring(0, 4);
			if(! s.equalsIgnoreCase("etm_"))
				return;

			// The command runs from after the first '_' up to the first space, and the rest is the
			// argument. "]/etm_startlog game#" gives "startlog" and "game#".
			int index = line.indexOf(' ');
			if(index < 0)
				cmd = line.substring(line.indexOf('_')+1);
			else {
				cmd = line.substring(line.indexOf('_')+1, index);
				arg = line.substring(index+1);
			}
		} catch(Exception exc) { return; }

		try {
			// Parse errors are ignored silently, while errors from running a command are printed.
			parseCommand(cmd, arg);
		} catch(Exception exc) {exc.printStackTrace();}
	}

	/** Does nothing more than literally does */
	public void newLineListener(String line, Date time) {
		newLineListener(line);
	}

	/**
	 * Method to call the right command.<br />
	 * Current available command :
	 * <ul>
	 * <li>close : stop the console spy</li>
	 * <li>startStats : start stats</li>
	 * <li>stopStats : stop stats and finalize file</li>
	 * <li>startLog : start log</li>
	 * <li>stopLog : stop log</li>
	 * <li>test : post a test string to the console</li></ul>
	 * @param cmd The command to analyse and parse.
	 * @param arg The argument of the command if any, <code>null</code> otherwise.
	 */
	public void parseCommand(String cmd, String arg) {
		if(cmd.equalsIgnoreCase("close"))
			close();
		else if(cmd.equalsIgnoreCase("startStats"))
			startStats(arg);
		else if(cmd.equalsIgnoreCase("stopStats"))
			stopStats();
		else if(cmd.equalsIgnoreCase("startLog"))
			startLog(arg);
		else if(cmd.equalsIgnoreCase("stopLog"))
			stopLog();
		else if(cmd.equalsIgnoreCase("test"))
			test();
		else
			System.err.println((String)StringTable.getGroup("quicklaunch").get("tkUnknownCmd")+cmd);
	}

	/** This method stops the console spy */
	public void close() {
		System.out.println((String)StringTable.getGroup("quicklaunch").get("tkClose"));
		
		// With no thread blocked in trackConsole the spy is stopped directly. Otherwise that
		// thread is interrupted, so trackConsole returns and stops the spy itself.
		if(spy.getWaitingThread() == null)
			spy.stopSpyTracker();
		else
			spy.getWaitingThread().interrupt();
	}

	/** This method start stats */
	public boolean startStats(String filename) {
		// A running stats capture is finalized before a new one starts.
		if(statsParser != null)
			stopStats();

		// Without an argument, the current time in milliseconds becomes the name.
		if(filename == null)
			filename = new Date().getTime()+"";
		
		if(filename.lastIndexOf('.') < 0)
			filename = filename + ".dat";
		
		// The path is relative to the working directory.
		filename = checkFilename("stats"+File.separator+filename);
		statsParser = new ConsoleParser(filename);
		spy.addConsoleListener(statsParser);

		System.out.println((String)StringTable.getGroup("quicklaunch").get("tkStartStats")+filename);

		return true;
	}

	/** This method stop stats */
	public boolean stopStats() {
		if(statsParser == null) return false;

		spy.removeConsoleListener(statsParser);
		if(!statsParser.finalizeFile())
			System.err.println("Unable to finalize stats file");

		statsParser = null;

		System.out.println((String)StringTable.getGroup("quicklaunch").get("tkStopStats"));
		
		return true;
	}

	/** This method start Log */
	public boolean startLog(String filename) {
		if(logParser != null)
			stopLog();

		if(filename == null)
			filename = new Date().getTime()+"";
		
		if(filename.lastIndexOf('.') < 0)
			filename = filename + ".log";

		filename = checkFilename("log"+File.separator+filename);
		logParser = new ConsoleDump(filename);
		spy.addConsoleListener(logParser);

		System.out.println((String)StringTable.getGroup("quicklaunch").get("tkStartLog")+filename);

		return true;
	}

	/** This method stop Log */
	public boolean stopLog() {
		if(logParser == null) return false;

		spy.removeConsoleListener(logParser);
		// Called directly because a removed listener no longer receives the spy's closing event.
		// This flushes and closes the file.
		logParser.closingConsoleSpy();
		logParser = null;

		System.out.println((String)StringTable.getGroup("quicklaunch").get("tkStopLog"));

		return true;
	}
	
	/** Send a String and print "OK" or "Failed" */
	private void test() {
		System.out.print("Sending string...");
		if(spy.postStringToConsole("^2T^9est ^2S^9uccessfull!"))
			System.out.println("OK");
		else
			System.out.println("Failed");
	}

	/**
	 * Method that check for the filename to write.<br />
	 * A '#' in the filename is replaced by a free number.<br />
	 * Without '#', the filename is kept if the file doesn't exist,
	 * otherwise a number is added (eg: file.log, file 1.log, etc ...)<br />
	 *
	 * @param filename The filename to check.
	 * @return The new filename.
	 */
	protected String checkFilename(String filename) {
		// With a '#' the number replaces it: "stats/game#.dat", with "game2.dat" present, gives
		// "stats/game3.dat".
		int i = filename.indexOf('#');

		if(i < 0) {
			// No placeholder: keep the name if it is free
			if(! new File(filename).exists())
				return filename;

			// Needs a dot in the name. startLog and startStats add an extension when none is
			// given.
			i = filename.lastIndexOf('.');
			// Insert a '#' placeholder before the extension
			filename = filename.substring(0, i) + " #" + filename.substring(i);
			// i now points at the '#' just inserted. For example, "log/file.log" became "log/file
			// #.log", giving prefix "file ".
			i++;
		}

		int j = filename.lastIndexOf(File.separator);
		File folder;
		if(j < 0)
			folder = new File("");
		else
			folder = new File(filename.substring(0, j));
		String prefix = filename.substring(j+1, i); // text before '#'
		String suffix = filename.substring(i+1); // ".log"

		int max = -1;
		File[] files = folder.listFiles();
		if(files != null)
		for(int k = 0; k < files.length; k++) {
			String name = files[k].getName();

			if(name.startsWith(prefix) && name.endsWith(suffix)) {
				// Names whose middle part is not an integer, such as "file a.log", are skipped.
				String num = name.substring(prefix.length(), name.length() - suffix.length());
				try {
					max = Math.max(max, Integer.parseInt(num));
				} catch(NumberFormatException exc) {}
			}
		}
		// No numbered file gives 1, otherwise one above the highest. For example, "file 1.log" and
		// "file 4.log" give "file 5.log".
		if(max < 0) max = 1;
		else max = max+1;

		// Now build the new name
		filename = filename.substring(0, i) + max + filename.substring(i+1);

		return filename;
	}
}
