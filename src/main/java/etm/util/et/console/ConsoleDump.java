package etm.util.et.console;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class that listens to the console and dumps all lines in a file.<br />
 * Only suitable for log redirection.<br />
 */
public class ConsoleDump implements ConsoleListener {
	BufferedWriter bwFile;
	
	/**
	 * Constructor of ConsoleDump.<br />
	 * It opens an output-stream with a default file named.<br />
	 */
	public ConsoleDump() {
		this(new Date().getTime()+"");
	}
	
	/**
	 * Constructor of ConsoleDump.<br />
	 * It opens an output-stream with a logfile named <b>filename</b>.<br />
	 *
	 * @param filename The name of the logfile to create.
	 */
	public ConsoleDump(String filename) {
		File log = new File(filename);
		// Made absolute so that getParentFile is not null for a bare name such as "x.log".
		log = log.getAbsoluteFile();
		// An existing file is deleted, so its earlier content is lost.
		if(log.exists())
			log.delete(); // No copy if already exists
		// And create the dir
		try {
			log.getParentFile().mkdirs();
			log.createNewFile();
		} catch(IOException exc) {
			System.err.println("Cannot create : "+filename);
			return;
		}

		if(! log.canWrite())
			return;

		// If opening fails, bwFile stays null. newLineListener then swallows the exception and
		// lines are dropped.
		try {
			bwFile = new BufferedWriter(new FileWriter(log));
		} catch(Exception e) {
			System.err.println("Unable to open the file");
		}
	}
	
	/** {@inheritDoc} */
	public void newLineListener(String line) {
		newLineListener(line, new Date());
	}
	
	/** {@inheritDoc} */
	public void newLineListener(String line, Date time) {
		try {
			// Each line is prefixed with a US-locale short date and medium time in square
			// brackets.
			String s = DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.MEDIUM, Locale.US
			).format(time);
			s = "["+s+"] ";

			bwFile.write(s + line);
			bwFile.newLine();
		} catch(Exception exc) {}
	}

	/** {@inheritDoc} */
	public void closingConsoleSpy() {
		if(bwFile == null) return;
		
		try {
			bwFile.flush();
			bwFile.close();
		} catch(IOException exc) {
			exc.printStackTrace();
		}
	}
	
}
