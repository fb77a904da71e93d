package etm.util.et.console;

import etm.util.ui.ColorTextPane;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Class that spy the Console under Linux OS.<br />
 * It must be used like ConsoleSpy.
 * 
 *
 * @see ConsoleSpy
 */
public class LinuxSpy extends ConsoleSpy {
	/** the two threads to parse Console */
	private Tracker tkError = null, tkInput = null;
	/** The outputStream. Allows to send command to Process */
	private PrintWriter outConsole = null;
	
	/** Stop tracking */
	private boolean closeTracker = false;

	/**
	 * The Class responsible of tracking and pipelining the output
	 * stream from et.exe to the listeners.<br />
	 * The stream type is an attribute that can be checked.
	 */
	public static class Tracker extends Thread {
		/** The buffer containing the ouput stream of the process */
		private BufferedReader output;
		/** The type of the stream (<code>Tracker.ERROR_STREAM</code>
		 * or <code>Tracker.INPUT_STREAM</code>).
		 * @see #getStreamType() */
		private int stream;

		/** The outputErrorStream (OUTPUT_ERROR_STREAM) */
		public static final int ERROR_STREAM = 1;
		/** The outputStream (OUTPUT_STREAM) */
		public static final int INPUT_STREAM = 0;

		/** Parent spy */
		final LinuxSpy spy;
		
		/**
		 * Method to get the type of stream this Tracker is listening.</br>
		 * The possible return values of this stream are :</br>
		 * <code>INPUT_STREAM</code> or <code>ERROR_STREAM</code>.
		 * @return The type of the stream. 0 is for OUTPUT_STREAM,
		 * 1 is for OUTPUT_ERROR_STREAM
		 */
		public int getStreamType() {
			return stream;
		}

		/**
		 * Constructor of the Thread which spy the Process.<br />
		 * 
		 * @param spy The parent spy.
		 * @param p The process to spy.
		 * @param stream The type of the stream (<code>Tracker.ERROR_STREAM</code>
		 * or <code>Tracker.INPUT_STREAM</code>).
		 */
		public Tracker(LinuxSpy spy, Process p, int stream) {
			this.spy = spy;
			this.stream = stream;
			output = new BufferedReader(
				new InputStreamReader((stream == INPUT_STREAM) ? p.getInputStream() : p.getErrorStream())
			);
		}

		/** Reads the stream and fires each line to the listeners */
		public void run() {
			try {
				String line;

				// The stop flag is checked only after a line arrives. A tracker blocked in
				// readLine therefore ends at the next line or when the stream closes, and that
				// line is not passed on.
				while((line = output.readLine()) != null) {
					if (spy.closeTracker)
						break; // we don't want to parse more
					
					// Lines pass through ColorTextPane.colorFilter before the listeners see them.
					spy.fireNewLineListener(ColorTextPane.colorFilter(line));
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Constructor of spy-Process under Linux OS.<br />
	 * This class use two Tracker (Threads) : ErrorTracker and OutputTracker.<br />
	 * 
	 * @param prc The process Object to spy.
	 */
	public LinuxSpy(Process prc) {
		super(prc);
	}

	/** {@inheritDoc} */
	public boolean loadSpy() {
		if(etPrc == null) return false;

		// Reset so that a spy stopped earlier can be loaded again.
		closeTracker = false;
		
		try {
			// New Tracker threads are built on each load because a Thread can be started only
			// once. They start only in trackConsole.
			tkError = new Tracker(this, etPrc, Tracker.ERROR_STREAM);
			tkInput = new Tracker(this, etPrc, Tracker.INPUT_STREAM);
			
			outConsole = new PrintWriter(etPrc.getOutputStream(), true);
			
			return true;
		} catch(Exception exc) {
			exc.printStackTrace();
			return false;
		}
	}

	/** {@inheritDoc} */
	public boolean unloadSpy() {
		if(tkError == null || tkInput == null)
			return false;
		
		stopSpyTracker();
		// Cleared so createSpy builds a new spy next time.
		ConsoleSpy.currentSpy = null;
		return true;
	}

	/** {@inheritDoc} */
	public boolean trackConsole() {
		if(tkError == null || tkInput == null)
			return false;

		tkError.start();
		tkInput.start();
		
		// Recorded after the trackers start. CommandParser.close interrupts this thread to end the
		// wait below.
		waitingThread = Thread.currentThread();
		try {
			// Blocks until the process exits or this thread is interrupted; both cases lead to
			// stopSpyTracker.
			etPrc.waitFor();
			// The lines written just before the exit may still be unread: the trackers end at the
			// end of their streams.
			tkError.join();
			tkInput.join();
		} catch (InterruptedException exc) {}
		
		stopSpyTracker();
		return true;
	}
	
	/** {@inheritDoc} */
	public void stopSpyTracker() {
		// Already stopped: trackConsole stops the spy and unloadSpy stops it again, and the
		// listeners are told to close only once.
		if(tkError == null || tkInput == null || closeTracker)
			return;
		
		// Listeners are told to close before the trackers' stop flag is set.
		fireClosingConsoleSpy();
		closeTracker = true;
		
		// Let the trackers notice the flag
		Thread.yield();
		// Cleared so that CommandParser.close stops the spy directly next time.
		waitingThread  = null;
	}
	
	/** {@inheritDoc} */
	public boolean postStringToConsole(String postString) {
		if(etPrc == null || outConsole == null)
			return false;
		
		// No line end is added; the caller must include one if the process needs it.
		outConsole.write(postString);
		// write() is not covered by the PrintWriter's auto-flush
		outConsole.flush();
		return true;
	}
}
