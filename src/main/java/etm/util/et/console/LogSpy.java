package etm.util.et.console;

import etm.util.ui.ColorTextPane;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

// Class LogSpy
//
// an implementation of ConsoleSpy for logfile tracker

public class LogSpy extends ConsoleSpy {

	protected String filename = null;	// log file name

	protected BufferedReader brFile = null;

	protected boolean closeTracker = false;

	/**
	 * Method <code>LogSpy</code>
	 */
	public LogSpy(String filename) {
		// Passing null to the superclass means this spy has no process; it only reads the named
		// file.
		super(null);
		this.filename = new String(filename);
	}

	/**
	 * Method <code>loadSpy</code>
	 *
	 * Opens a logfile and starts listening
	 *
	 * @return a <code>boolean</code> true if it is successful
	 */
	public boolean loadSpy() {
		// close existing file
		if (brFile != null) {
			// Close errors are ignored so a stale reader never blocks reopening the file.
			try {
				brFile.close();
			} catch (IOException e) {
			}
			brFile = null;
		}

		// Any previous reader is already closed, so only one reader is open at a time.
		// Reset so that a spy stopped earlier can be tracked again.
		closeTracker = false;
		try {
			brFile = new BufferedReader(new FileReader(filename));
			return true;
		} catch (FileNotFoundException e) {
			System.err.println("Cannot find : " + filename);
			return false;
		}
	}

	/**
	 * Method <code>unloadSpy</code>
	 *
	 * Closes a logfile and stops listening
	 *
	 * @return a <code>boolean</code> true if it is successful
	 */
	public boolean unloadSpy() {
		if (brFile == null) {
			return true;
		}
		fireClosingConsoleSpy();

		try {
			brFile.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The reader is cleared even when close fails, so a later unload returns true without
			// firing the closing event again.
			brFile = null;
		}

		return true;
	}

	/**
	 * Method <code>trackConsole</code>
	 *
	 * Read a log file and tracks it
	 *
	 * @return a <code>boolean</code> true if it is successful
	 */
	public boolean trackConsole() {
		if (brFile == null) {
			return false;
		}

		// The loop ends at end of file or once stopSpyTracker sets closeTracker; the flag is
		// checked only between lines. This method returns false in every case.
		try {
			String line = null;
			Date d = null;
			ParsePosition pos = null;
			boolean parseTime = true;
			while ((!closeTracker) && ((line = brFile.readLine()) != null)) {
				d = null;
				// Date parsing is tried only until the first line without a leading date; later
				// lines all get the current time.
				if (parseTime) {
					// test if the line starts with a date
					pos = new ParsePosition(1);
					// Parsing starts at index 1, skipping the first character, and uses the US
					// short date with medium time.
					d = DateFormat.getDateTimeInstance(DateFormat.SHORT,
							DateFormat.MEDIUM, Locale.US).parse(line, pos);
					if (d != null) {
						// The two characters after the parsed date are dropped along with it, as far as
						// the line goes.
						line = line.substring(Math.min(pos.getIndex() + 2, line.length()));
					} else {
						parseTime = false;
					}
				}

				if (d == null) {
					d = new Date();
				}
				fireNewLineListener(ColorTextPane.colorFilter(line), d);
			}
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Method <code>stopSpyTracker</code>
	 *
	 */
	public void stopSpyTracker() {
		closeTracker = true;
	}

	/**
	 * Method <code>postStringToConsole</code>
	 *
	 * Cannot post to a logfile
	 *
	 * @param toPost a <code>String</code> to execute
	 * @return a <code>boolean</code> always false
	 */
	public boolean postStringToConsole(String toPost) {
		// do nothing
		return false;
	}
}
