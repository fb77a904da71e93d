package etm.explorer;

import etm.util.ui.SwingWorker;

/**
 * This class is a thread used to load the local list
 * in background while the progress dialog is displayed.
 */
final class LocalListLoader extends SwingWorker 
{
	final UIExplorer explorer;

	LocalListLoader(UIExplorer explorer)
	{ this.explorer = explorer; }

	public Object construct()
	{
		// Runs off the event thread; the dialog is disposed even when loading fails.
		if (! explorer.checker.loadLocalList())
			System.err.println("unable to load the local list");

		explorer.dlg.dispose();
		return null;
	}
}
