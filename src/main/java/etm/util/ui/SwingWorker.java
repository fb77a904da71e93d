package etm.util.ui;

/**
 * Runs construct() on a new thread. start() returns at once; get() waits for construct to end
 * and returns its value.
 */
public abstract class SwingWorker {

	private Object value;
	private Thread thread;

	public SwingWorker() {
		thread = new Thread(new Runnable() {
			public void run() {
				value = construct();
			}
		});
	}

	/** The work, run on the worker thread. */
	public abstract Object construct();

	public void start() {
		thread.start();
	}

	/** Waits for construct to end, then returns its value. */
	public Object get() {
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		return value;
	}
}
