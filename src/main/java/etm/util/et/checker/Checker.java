package etm.util.et.checker;

import etm.util.Settings;
import etm.util.Util;
import etm.util.et.ETFile;
import etm.util.ui.ProgressDialog;

import java.io.File;
import java.util.Vector;

/**
 * Class that generatan an abstract checker.<br />
 * Don't instantiate objects from this class but a sub-class.<br />
 * Text and campaign versions are supported, sub-class making<br />
 * is easy.<br />
 */
public abstract class Checker {

	/** String that represents the server file (server list) */
	protected String serverFile;
	/** Vector that represents the local file list (Vector of ETFile objects) */
	protected Vector localList;
	/** Vector that represents the server list (Vector of Strings) */
	protected Vector serverList;
	/** The progress dialog for this checker. */
	protected ProgressDialog pDialog = null;

	/** Hold the last checker created by a call to <code>createChecker()</code>.
	 * Can be <code>null</code>. */
	private static Checker lastChecker = null;

	/**
	 * Constructor of abstract Checker class.<br />
	 * Never used in this class, it's called by sub-classes.<br />
	 */
	protected Checker() {}
	
	/**
	 * Constructor of abstract Checker class.<br />
	 * Never used in this class, it's called by sub-classes.<br />
	 * 
	 * @param file The server file.<br />
	 *   If it doesn't exists, it will try to download it.
	 */
	protected Checker(String file) {
		// Copied so the checks below work on this instance's own name, used first as a local path.
		serverFile = new String(file);
		
		// A name not found on disk is handed to Util.getFile. If that fails, serverFile stays null
		// and loaders such as TextChecker.loadServerList return false.
		if(!new File(serverFile).exists())
			if(!Util.getFile(file))
				serverFile = null;
			else {
				// After a download only the text after the last '/' is kept, so "lists/maps.txt"
				// becomes "maps.txt". A name with no '/' is kept whole.
				int i = serverFile.lastIndexOf("/");
				if(i >= 0)
					serverFile = serverFile.substring(i+1);
			}
	}

	/**
	 * Method that returns a new object of type Checker.<br />
	 * Returns a {@link CampaignChecker} for a campaign file,
	 * a {@link TextChecker} otherwise.<br />
	 * 
	 * @param localFile The file that contains list of maps to check.
	 * @return A new checker.
	 * 
	 * @see #isCampaign(String)
	 */
	public static Checker createChecker(String localFile) {
		Checker checker;
		
		// The choice rests only on the extension of the given name; see isCampaign(String).
		if(isCampaign(localFile))
			checker = new CampaignChecker(localFile);
		else
			checker = new TextChecker(localFile);

		if (checker != null) {
			lastChecker = checker;
		}
		
		return checker;
	}
	
	
	
	/**
	 * Method that returns the last (non <code>null</code>) checker created.
	 * @return The checker (can be <code>null</code>).
	 */
	public static Checker getLastChecker() {
		return lastChecker;
	}
	
	
	/**
	 * Method that returns if the checker handles a campaign or
	 * maplist server file.
	 * 
	 * @return If the Checker's serverfile represents a campaign
	 * <code>true</code> or a maplist <code>false</code>.
	 * 
	 * @see #isCampaign(String)
	 */
	public boolean isCampaign() {
		// Needs a non-null serverFile, and serverFile is null after a failed download.
		return isCampaign(serverFile);
	}
	
	
	/** By default extension for a maplist is <em>.txt</em>.
	 * All other are consireded campaigns. Update this method
	 * if some server maplist aren't using this extension. */
	public static boolean isCampaign(String filename) {
		// The match is case-sensitive, so "maps.TXT" counts as a campaign. A null name throws
		// NullPointerException.
		if (filename.endsWith(".txt"))
			return false;
		else
			return true;
	}

	/**
	 * Method that loads the server list into Vector serverList.<br />
	 * The server file is already defined.<br />
	 *
	 * @return <code>true</code> if all was correct, <code>false</code>
	 * otherwise.
	 */
	public abstract boolean loadServerList();

	/**
	 * Method that loads the gameroot list into Vector localList.<br />
	 *
	 * @return <code>true</code> if all was correct, <code>false</code>
	 * otherwise.
	 */
	public abstract boolean loadLocalList();

	/**
	 * Method that looks for the missing maps.<br />
	 * This method generates a List of missing maps with {@link #serverList}
	 * and {@link #localList}.<br />
	 * It creates a new Vector with the line that exists in the server file.<br />
	 * Example : .../etmain/mymap.pk3 -> .../pub/pk3/mymap.pk3 == true<br />
	 *           .../etmain/mymap.pk3 -> .../pub/pk3/mymap.bsp == false
	 *           [given that .../pub/pk3/mymap.bsp doesn't exist]<br />
	 *
	 * @return the Vector
	 */
	public abstract Vector getMissing();

	/**
	 * Method that moves files from backup subfolder to main subfolder.<br />
	 */
	public abstract void moveBckToMain();

	/**
	 * Sets the progress dialog for progression.
	 * @param dlg The dialog box.
	 */
	public void setProgressDialog(ProgressDialog dlg) {
		pDialog = dlg;
	}

	/**
	 * Returns the progress dialog of this checker.
	 */
	public ProgressDialog getProgressDialog() {
		return pDialog;
	}

	/**
	 * Method that returns the server file.<br />
	 * 
	 * @return serverFile
	 */
	public String getServerFile() {
		return serverFile;
	}

	/**
	 * Method that returns the local file list.<br />
	 *
	 * @return the local File list (Vector)
	 */
	public Vector getLocalList() {
		return localList;
	}

	/**
	 * Method that returns the server list.<br />
	 *
	 * @return the server list
	 */
	public Vector getServerList() {
		return serverList;
	}

	/**
	 * List all maps in a folder.<br />
	 * If <code>folder</code> is a file, it will list all files
	 * contained in the folder of this file.
	 * <p>It returns a Vector of ETFiles objects.<br />
	 * All SystemFiles are filtered.<br />
	 *
	 * @param folder The folder where to search.
	 * @return the list of files (Vector of ETFile objects), or <code>null</code>
	 * if the directory can't be listed.
	 */
	public static Vector listPk3Files(String folder) {
		// The default filter leaves out non-pk3 files and the system pk3 files listed in
		// Pk3Filter.
		return listPk3Files(folder, new Pk3Filter());
	}

	/**
	 * List all maps in a folder.<br />
	 * If <code>folder</code> is a file, it will list all files
	 * contained in the folder of this file.
	 * <p>It returns a Vector of ETFiles objects.<br />
	 *
	 * @param folder The folder where to search.
	 * @param filter The filter to use(<code>null</code> for no filter).
	 * @return the list of files (Vector of ETFile objects), or <code>null</code>
	 * if the directory can't be listed.
	 * @see etm.util.et.checker.Pk3Filter
	 */
	public static Vector listPk3Files(String folder, Pk3Filter filter) {
		Vector list = new Vector();
		File file = new File(folder);
		// Anything that is not a directory, including a path that does not exist, is replaced by
		// its parent. So "etmain/x.pk3" lists "etmain".
		if(! file.isDirectory())
			file = file.getAbsoluteFile().getParentFile();
		
		// A null filter lists every entry. When listFiles returns null (folder unreadable or
		// missing), null is passed on rather than an empty Vector.
		File local[] = file.listFiles(filter);
		if(local == null)
			return null;

		for(int i = 0; i < local.length; i++)
			list.add(ETFile.createFile(local[i]));

		return list;
	}

	/*******************************************************************/
	/*********************** FOLDER MANAGEMENT *************************/
	/*******************************************************************/

	/**
	 * Folder list where to search.<br />
	 * Hold the main and backup folder for et.exe
	 */
	public static Vector folderList = null;

	static {
		// Runs when the class is first loaded, so the global "etpath" setting must be readable by
		// then.
		initFolderList();
	}
	
	/**
	 * (re)Init the folder list.
	 * <br>If called after a settings modification for example.
	 */
	public static void initFolderList() {
		// Slot 0 always holds the main folder and slot 1 the backup folder. isProtectedFolder and
		// moveBckToMain read these positions.
		if(folderList == null)
			folderList = new Vector();
		
		String etPath   = (String) Settings.getGroup("global").get("etpath");
		String bckPath  = null;
		try {
			// A missing backup group or setting falls back to <etpath>/backup.
			bckPath = (String)Settings.getGroup("backup").get("bckfolder");
		} catch(NullPointerException exc) {}
		
		// Built before "etmain" is appended. For example, etpath "/games/et" gives backup
		// "/games/et/backup" and main "/games/et/etmain".
		if(bckPath == null)   bckPath = etPath+File.separator+"backup";

		etPath += File.separator+"etmain";
		
		try {
			// Replaces only the first two slots, so folders added with addFolder are kept. On the
			// first call the list is empty and the failed removals are ignored.
			folderList.remove(0);	folderList.remove(0);	
		} catch(Exception exc) {}
		
		folderList.add(0, etPath);
		folderList.add(1, bckPath);
	}

	/**
	 * Method that verify if a folder is the main or the backup folder.<br />
	 * 
	 * @param folder The absolute path to test.
	 * @return <code>true</code> if it is a protected folder, <code>false</code>
	 * otherwise.
	 */
	public static boolean isProtectedFolder(String folder) {
		if(folderList == null) return false;
		
		String check = new String(folder);
		// Only one trailing separator is removed, and the comparison is exact and case-sensitive.
		if(check.endsWith(File.separator))
			check = check.substring(0, check.length() - 1);
		
		// Relies on initFolderList having filled slots 0 and 1.
		if(((String)folderList.get(0)).equals(check))
			return true;
		if(((String)folderList.get(1)).equals(check))
			return true;

		return false;
	}

	/**
	 * Method that adds a folder to folderList.<br />
	 * The folder is added at the last position.<br />
	 * 
	 * @param folder The folder that need to be added.
	 * @return <code>true</code> if folder was added, <code>false</code>
	 * if folderList is <code>null</code> or the folder is already in folderList.
	 */
	public static boolean addFolder(String folder) {
		if(folderList == null) return false;
		return addFolder(folder, folderList.size());
	}
	
	/**
	 * Method that adds a folder to folderList.<br />
	 * The folder is added at the specified position.<br />
	 * 
	 * @param folder The folder that need to be added.
	 * @param index The index in folderList.
	 * @return <code>true</code> if folder was added, <code>false</code>
	 * if folderList is <code>null</code> or the folder is already in folderList.
	 */
	public static boolean addFolder(String folder, int index) {
		if(folderList == null) return false;
		
		String add = new String(folder);
		// Entries are stored without a trailing separator so that contains, indexOf and
		// isProtectedFolder all compare the same string.
		if(add.endsWith(File.separator))
			add = add.substring(0, add.length() - 1);
		
		if(folderList.contains(add))
			return false;
		
		// index must lie between 0 and size, otherwise Vector.add throws. Inserting at 0 or 1
		// pushes the main or backup folder out of its slot.
		folderList.add(index, add);
		return true;
	}
	
	/**
	 * Method that removes a folder from folderList.<br />
	 * If the folder, given in parameter doesn't exist the method
	 * will return false.
	 * 
	 * @param folder The folder that need to be removed.
	 * @return <code>true</code> if folder was remove, <code>false</code>
	 * if folderList is <code>null</code> or the folder is not in folderList.
	 */
	public static boolean removeFolder(String folder) {
		if(folderList == null) return false;
		
		String remove = new String(folder);
		if(remove.endsWith(File.separator))
			remove = remove.substring(0, remove.length() - 1);

		// indexOf gives -1 for an unknown folder, which the int overload turns into false.
		return removeFolder(folderList.indexOf(remove));
	}
	
	/**
	 * Method that removes a folder from folderList.<br />
	 * If the index is wrong, or folderList is <code>null</code>, the method will return
	 * <code>false</code>
	 * 
	 * @param index The index of the folder from folderList.
	 * @return <code>true</code> if folder was remove, <code>false</code>
	 * if folderList is <code>null</code> or the folder is not in folderList.
	 */
	public static boolean removeFolder(int index) {
		if(folderList == null) return false;
		
		if(index >= 0 && index < folderList.size()) {
			// Removing slot 0 or 1 shifts the next folder into the main or backup position.
			folderList.remove(index);
			return true;
		}

		return false;
	}

	/**
	 * Method that updates a folder from folderList.<br />
	 * It will remove old folder and add new one at old folder position.<br />
	 * If old folder doesn't exist it will return <code>false</code>.
	 * 
	 * @param old The folder name to get position and remove.
	 * @param folder The new folder (add at old position).
	 * @return <code>true</code> if folder was updated, <code>false</code> otherwise.
	 */
	public static boolean updateFolder(String old, String folder) {
		if(folderList == null) return false;
		
		String remove = new String(old);
		if(remove.endsWith(File.separator))
			remove = remove.substring(0, remove.length() - 1);

		return updateFolder(folderList.indexOf(remove), folder);
	}
	
	/**
	 * Method that updates a folder from folderList.<br />
	 * It will remove old folder and add new one at old folder position.<br />
	 * 
	 * @param index The old folder index to remove.
	 * @param folder The new folder (add at old position).
	 * @return <code>true</code> if folder was updated, <code>false</code> otherwise.
	 */
	public static boolean updateFolder(int index, String folder) {
		if(folderList == null) return false;
		
		if(index >= 0 && index < folderList.size()) {
			String update = new String(folder);
			if(update.endsWith(File.separator))
				update = update.substring(0, update.length() - 1);

			// Removal happens first. If the new folder is already listed, the add fails after the
			// old entry is gone, so it is put back and false is returned.
			String old = (String)folderList.get(index);
			if(removeFolder(index) && addFolder(update, index))
				return true;

			folderList.add(index, old);
			return false;
		}

		return false;
	}
}
