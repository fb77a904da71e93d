package etm.util.et.console;

import java.util.Date;
import java.util.EventListener;

/**
 * Interface that allows to listen console event.<br />
 * Useful for receiving all line wrote in the console
 * and therefore to parse them.<br />
 *
 */
public interface ConsoleListener extends EventListener {
	/**
	 * Method that is called when et.exe wrote a new line.<br />
	 * @param line The line that et.exe wrote.
	 */
	public void newLineListener(String line);
	
	/**
	 * Method that is called when et.exe wrote a new line.<br />
	 * It is unlikely that you override this method, override
	 * the previous instead.
	 * <p>It is used to get the date time (i.e. for filestream).
	 * 
	 * @param line The line that et.exe wrote.
	 * @param time The time of the output (if any).
	 */
	public void newLineListener(String line, Date time);
	
	/**
	 * Method that is called when ConsoleSpy shutdown.<br />
	 * You may clean up the class to avoid memory-leak.
	 */
	public void closingConsoleSpy();
}
