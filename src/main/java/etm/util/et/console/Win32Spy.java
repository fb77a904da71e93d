package etm.util.et.console;

import etm.util.ui.SwingWorker;

import java.util.StringTokenizer;

// Class Win32Spy.java
//
// an implementation of ConsoleSpy under windows runtime environment

public final class Win32Spy extends ConsoleSpy {

	private static boolean libraryLoaded = false;
	private static boolean driverInstalled = false;

	public static boolean isLibraryLoaded() {
		return libraryLoaded;
	}

	public static boolean isDriverInstalled() {
		return driverInstalled;
	}

	static {
		// UnsatisfiedLinkError is caught so the class still loads without the native library;
		// every instance method then returns false.
		try {
			System.loadLibrary("tracker.win32");
			libraryLoaded = true;
		} catch (Exception | UnsatisfiedLinkError e) {
			e.printStackTrace();
			libraryLoaded = false;
		}
	}
	private final long PAUSE_PERIOD = 2;

	private boolean closeTracker = false; // set to stop the tracker

	private Win32Spy(Process prc) {
		super(prc);
	}

	/**
	 * Returns null when the library is missing or driverInstalled is already set, so callers must
	 * check for null.
	 */
	public static Win32Spy createWin32Spy(Process prc) {
		if (!isLibraryLoaded()) {
			System.err.println("Missing library.");
			return null;
		}
		if (isDriverInstalled()) {
			System.err.println("There's already an existing driver installed.");
			return null;
		}

		return new Win32Spy(prc);
	}
/**
 * @see ConsoleSpy#loadSpy()
 */
	public boolean loadSpy() {

		// Loading needs the library, no driver installed yet, and a process to watch.
		if ((!libraryLoaded) || (driverInstalled) || (etPrc == null)) {
			return false;
		}

		return loadDriver();
	}

	/**
	 * Method <code>unloadSpy</code>
	 *
	 * Unload current spy if any
	 *
	 * @return a <code>boolean</code> true if operation successful
	 */
	public boolean unloadSpy() {
		if ((!libraryLoaded) || (!driverInstalled) || (etPrc == null)) {
			return false;
		}

		stopSpyTracker();
		currentSpy = null;

		fireClosingConsoleSpy();
		return unloadDriver();
	}

	/**
	 * Method <code>trackConsole</code>
	 *
	 * call the buffer tracker to read the ET console
	 *
	 * @return a <code>boolean</code> true if it has to continue call for console tracker
	 */
	public boolean trackConsole() {

		// Tracking needs the same state as loadSpy: library present, driverInstalled false, and a
		// process.
		if ((!libraryLoaded) || (driverInstalled) || (etPrc == null)) {
			return false;
		}

		closeTracker = false;

		// checkDriver runs on the worker thread while this thread blocks on the process.
		SwingWorker tracker = new SwingWorker() {

			public Object construct() {
				if (!checkDriver()) {
					return null;
				} else return new Object();
			}
		};

		tracker.start();

		// we can wait for the stop of the controlled process
		waitingThread = Thread.currentThread();
		// An interrupt is swallowed, so interrupting the waiting thread only ends the wait early;
		// tracking then stops as on process exit.
		try {
			etPrc.waitFor();
		} catch (InterruptedException e) {
		}

		stopSpyTracker();

		// Return the tracker thread return value.
		if (tracker.get() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Method <code>stopSpyTracker</code>
	 *
	 * stop the console tracker
	 *
	 */
	public void stopSpyTracker() {
		// Listeners are told before the flag is set; unloadSpy notifies them a second time after
		// this.
		fireClosingConsoleSpy();

		closeTracker = true;
		Thread.yield();
		waitingThread = null;
	}

	/**
	 * @see ConsoleSpy#postStringToConsole(String)
	 */
	public boolean postStringToConsole(String toPost) {
		if ((!libraryLoaded) || (driverInstalled) || (etPrc == null)) {
			return false;
		}

		return postMessage(toPost);
	}

	/**
	 * StringTokenizer skips runs of delimiters, so blank lines are dropped: "a\r\n\r\nb" gives "a"
	 * and "b".
	 */
	private void onNewLinePosted(String line) {
		if (!line.endsWith("\n")) {
			line = line + "\n";
		}

		// parse string to send line by line
		StringTokenizer tk = new StringTokenizer(line, "\r\n\f");
		while (tk.hasMoreTokens()) {
			fireNewLineListener(tk.nextToken());
		}
	}

	/**
	 * Method <code>loadDriver</code>
	 *
	 * @return a <code>boolean</code> value
	 */
	private native boolean loadDriver();

	/**
	 * Method <code>unloadDriver</code>
	 *
	 * @return a <code>boolean</code> value
	 */
	private native boolean unloadDriver();

	/**
	 * Method <code>checkDriver</code>
	 *
	 * @return a <code>boolean</code> value
	 */
	final native boolean checkDriver();

	/**
	 * Method <code>postMessage</code>
	 *
	 * @param toPost a <code>String</code> value
	 * @return a <code>boolean</code> value
	 */
	private native boolean postMessage(String toPost);
}
