package etm.util.et.checker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Class that creates a checker of Text type<br />
 * This type handles a text file with a list of map to download.<br />
 *
 */
public class TextChecker extends Checker {
	/**
	 * Constructor of Text checker.<br />
	 * If the server file is not present on local hard disk, it will try
	 * to download it.
	 *
	 * @param file The server file (list of maps to check, map
	 * are separated by newline).<br />
	 * It can be a file or absolute path.<br />
	 *
	 * @throws NullPointerException if <code>file</code> is null
	 */
	public TextChecker(String file) {
		super(file);
	}

	/** {@inheritDoc} */
	public boolean loadServerList() {
		if(serverFile == null) return false;

		serverList = new Vector();

		BufferedReader file = null;
		try {
			file = new BufferedReader(new FileReader(serverFile));
		} catch (FileNotFoundException e) {
			return false;
		}

		try {
			String map;

			while((map = file.readLine()) != null) {
				// Whatever follows the last dot is replaced by ".pk3". "oasis.bsp" gives
				// "oasis.pk3" and "goldrush" gives "goldrush.pk3".
				int i = map.lastIndexOf('.');
				if(i >= 0)
					map = map.substring(0, i);			
				map += ".pk3";

				serverList.add( map );
			}

			file.close();
			return true;
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** {@inheritDoc} */
	public boolean loadLocalList() {
		localList = new Vector();

		// Lists from all folders are joined in folder order. Folders that cannot be listed are
		// skipped, and duplicates are kept.
		for(int i = 0; i < folderList.size(); i++) {
			Vector list = listPk3Files((String)folderList.get(i));
			if(list != null)
				localList.addAll(list);
		}

		return true;
	}

	/** {@inheritDoc} */
	public Vector getMissing() {
		if(serverList == null)
			return new Vector();
		if(localList == null || localList.size() == 0)
			return (Vector)serverList.clone();

		Vector missing = new Vector();

		checkLoop :
		for(int i = 0; i < serverList.size(); i++) {
			for(int j = 0; j < localList.size(); j++) {
				String sv = (String)serverList.elementAt(i);
				// Compares against the string form of each ETFile, ignoring case. The result keeps
				// the server list's order.
				if(sv.equalsIgnoreCase(String.valueOf(localList.elementAt(j))))
					continue checkLoop;
			}

			missing.add(serverList.elementAt(i));
		}

		return missing;
	}

	/** {@inheritDoc} */
	public void moveBckToMain() {
		String etpath  = (String)folderList.get(0);
		String bckPath = (String)folderList.get(1);
		Vector bck = listPk3Files(bckPath);

		if(bck == null) return;

		// Needs loadServerList to have run first.
		for(int i = 0; i < serverList.size(); i++) {
			String map = (String) serverList.get(i);
			// Only the text before the first dot is compared, and case-sensitively. So for server
			// entry "mymap.pk3", backup files "mymap.pk3" and "mymap.v2.pk3" both move.
			map = map.substring(0, map.indexOf("."));

			for(int j = 0; j < bck.size(); j++) {
				String bckMap = String.valueOf(bck.get(j));
				bckMap = bckMap.substring(0, bckMap.indexOf("."));

				if(bckMap.equals(map)) {
					/* Move file */
					File move = new File(bckPath+File.separator+bck.get(j));
					if(!move.renameTo(new File(etpath+File.separator+bck.get(j))))
						System.err.println("Couldn't move : "+bck.get(j));
				}
			}
		}
	}
}
