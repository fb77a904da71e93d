package etm.util.et.console;

import java.util.Date;

import javax.swing.event.EventListenerList;

/**
 * Abstract class to spy on Console Application.<br>
 * This class should not be instanciated directly with an object subclass of
 * <code>ConsoleSpy</code> i.e. use the {@link #createSpy(Process)} and
 * call the {@link #loadSpy()} method of the returned object to launch
 * the spy thread.
 * 
 */
public abstract class ConsoleSpy {
	
	/**
	 * The spy already created, avoids two instance of the same console to run.
	 */
	protected static ConsoleSpy currentSpy = null;
	
	/**
	 * Get the current console spy, i.e. the already created one.
	 *  
	 * @return The <code>ConsoleSpy</code> object or <code>null</code>
	 *   if never created.
	 */
	public static ConsoleSpy getCurrentSpy() {
		return currentSpy;
	}

	/** The process to spy */
	protected Process etPrc = null;
	/** The waiting thread. i.e. the thread that calls <code>trackConsole</code> */
	protected Thread waitingThread = null;

	/**
	 * Constructor of the Console-spy.<br>
	 * Protected because we use <code>createSpy()</code> method.
	 * 
	 * @param prc The process to spy on.
	 * @see #createSpy(Process)
	 */
	protected ConsoleSpy(Process prc) {
		this.etPrc = prc;
	}

	/**
	 * Method that creates a Console-Spy.<br />
	 * It checks if it is a windows system or not and
	 * create the matching object.<br />
	 * For the moment, only two OS are proposed :<br />
	 * Windows* -> Win32Spy<br />
	 * *nix -> LinuxSpy<br />
	 * If a spy was already created, it is returned instead of a new one.
	 * See also the method {@link #getCurrentSpy()}.
	 *
	 * @param prc The process to spy.
	 * @return A new ConsoleSpy-object, or the current one.
	 * @see #loadSpy()
	 * @see #unloadSpy()
	 * @see #getCurrentSpy()
	 */
	public static ConsoleSpy createSpy(Process prc) {
		// Only one spy exists at a time: a later call returns it and ignores prc. unloadSpy clears
		// it so the next call builds a new one.
		if(currentSpy != null) {
			return currentSpy;
		}
		
		// Any os.name starting with "windows", in any case, gets the Win32 spy. Every other system
		// gets LinuxSpy.
		String os = System.getProperty("os.name").toLowerCase();

		if(os.startsWith("windows"))
			currentSpy = Win32Spy.createWin32Spy(prc);
		else
			currentSpy = new LinuxSpy(prc);
		
		return currentSpy;
	}

	/**
	 * Method to load spy, i.e. to prepare for tracking.<br />
	 * This will be platform dependant.<br />
	 * The spy should be launched with <code>Thread.yield()</code> method
	 * when there is something to trace.<br />
	 *
	 * @return <code>true</code> if the spy was successfully load and is ready
	 * to be started, <code>false</code> otherwise. (eg not the same OS etc ...)
	 * @see #unloadSpy()
	 * @see #trackConsole()
	 */
	public abstract boolean loadSpy();

	/**
	 * Method to unload spy, i.e. to release resources.<br />
	 * This will be platform dependant.<br />
	 * The spy should be unloaded with the JVM to avoid CE.<br />
	 * The spy should not be stopper by the OS first and then try to unload it.
	 *
	 * @return <code>true</code> if unloading was successfull and spy can be destroyed,
	 * <code>false</code> otherwise.
	 * @see #loadSpy()
	 * @see #stopSpyTracker()
	 */
	public abstract boolean unloadSpy();

	/**
	 * Method to Track the console of Console Application.<br />
	 * This may not be dependent at all os OS.<br />
	 * This method is my give a Thread for interruption.
	 * This thread is the spy process launcher.
	 * To stop spy and emptying your buffer call <code>interrupt</code> method
	 * on this thread.
	 * 
	 * @return <code>true</code> if the spy was successfully load,
	 * <code>false</code> otherwise.
	 * @see #unloadSpy()
	 * @see #getWaitingThread()
	 * @see #stopSpyTracker()
	 */
	public abstract boolean trackConsole();

	/**
	 * Method to Stop Spy Tracker.<br />
	 * This will be platform dependant.<br />
	 * Stop the spy, without emptying the execution process.<br />
	 * To correctly stop the spy, call directly <code>unloadSpy()</code> method.
	 * 
	 * @see #unloadSpy()
	 */
	public abstract void stopSpyTracker();

	/**
	 * Method to post a String to Console.<br />
	 * This will be platform dependant.<br />
	 * It can be used to send an order to Console
	 * Application, i.e. to issue a command.
	 * 
	 * @return <code>true</code> if the string posted succesfully,
	 * <code>false</code> otherwise.
	 * @param postString The string to send to console.
	 */
	public abstract boolean postStringToConsole(String postString);


	/**
	 * Getter method for the waiting thread.<br />
	 * The caller of <code>trackConsole()</code> method is recorded
	 * into this variable.<br />
	 * @return The thread that called the trackConsole method,
	 * <code>null</code> if there's no waiting-thread.
	 * @see #trackConsole()
	 */
	public Thread getWaitingThread() {
		return waitingThread;
	}
	
	/** The list of listeners for the console */
	private EventListenerList listenerList = new EventListenerList();
	
	/**
	 * Method for adding listeners for new line wrote
	 * in console.<br />
	 * It will allows the classes that implement the interface
	 * to receive every new lines wrote in console.
	 *
	 * @param listener The listener (sub class of ConsoleListener)
	 * to add to listener list.
	 * @see ConsoleListener
	 */
	public void addConsoleListener(ConsoleListener listener) {
		// Each add appends a class and listener pair. Adding the same listener twice makes it
		// receive every event twice.
		listenerList.add(ConsoleListener.class, listener);
	}

	/**
	 * Method for removing listeners from listener list.<br />
	 *
	 * @param listener The ConsoleListener (subclass ...) to remove.
	 * @see ConsoleListener
	 * @see #addConsoleListener(ConsoleListener)
	 */
	public void removeConsoleListener(ConsoleListener listener) {
		listenerList.remove(ConsoleListener.class, listener);
	}
	
	/**
	 * Method to fire the newLine listeners that there's a new line.<br />
	 * It is only here to notify that. They don't need to be warn it comes
	 * from outputError stream or inputStream.<br />
	 *
	 * @param line The line wrote.
	 * @see #addConsoleListener(ConsoleListener)
	 */
	protected void fireNewLineListener(String line) {
		// add and remove replace the array returned by getListenerList rather than change it, so
		// listeners added or removed during dispatch do not alter this pass.
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners first to last, notifying
		// those that are interested in this event
		for (int i = 0; i < listeners.length; i+=2) {
			// Entries come as class and listener pairs, hence the step of 2. Listeners are called
			// in the order they were added.
			if (listeners[i]==ConsoleListener.class) {
				// A failing listener is logged and the rest still get the line.
				try {
					((ConsoleListener)listeners[i+1]).newLineListener(line);
				} catch(Exception exc) {
					exc.printStackTrace();
				}
			}
		}
	}

	/**
	 * Method to fire the newLine listeners that there's a new line.<br />
	 * It is only here to notify that. But the should have a date time of
	 * this output. This method use the method that include this date time.<br />
	 * For advices on use see {@link etm.util.et.stats.ConsoleParser} class.<br />
	 *
	 * @param line The line wrote.
	 * @param time The date time of the output (if any).
	 * @see #addConsoleListener(ConsoleListener)
	 */
	protected void fireNewLineListener(String line, Date time) {
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners first to last, notifying
		// those that are interested in this event
		for (int i = 0; i < listeners.length; i+=2) {
			if (listeners[i]==ConsoleListener.class) {
				try {
					((ConsoleListener)listeners[i+1]).newLineListener(line, time);
				} catch(Exception exc) {
					exc.printStackTrace();
				}
			}
		}
	}

	/**
	 * Method to fire all listeners that ConsoleSpy is being disconnected.<br />
	 * All listener should free ressources.<br />
	 * @see #addConsoleListener(ConsoleListener)
	 */
	protected void fireClosingConsoleSpy() {
		// Called from stopSpyTracker. Each listener should release its resources here; for
		// example, ConsoleDump closes its file.
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners first to last, notifying
		// those that are interested in this event
		for (int i = 0; i < listeners.length; i+=2) {
			if (listeners[i]==ConsoleListener.class) {
				try {
					((ConsoleListener)listeners[i+1]).closingConsoleSpy();
				} catch(Exception exc) {
					exc.printStackTrace();
				}
			}
		}
	}
}
