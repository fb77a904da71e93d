package etm.util.et.checker;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter that show only .pk3 files and not SystemFiles
 *
 * @see java.io.File#list(FilenameFilter)
 * @see java.io.File#listFiles(FilenameFilter)
 */
public class Pk3Filter implements FilenameFilter {
	/** The ET system maps <br /> */
	public static final String[] ET_PK3 = {
		"mp_bin.pk3",
		"pak0.pk3",
		"pak1.pk3",
		"pak2.pk3",
		"etmapcycle.pk3"
	};

	/**
	 * Tests if a specified file should be included in a file list.
	 *
	 * @param dir the directory in which the file was found.
	 * @param filename the name of the file.
	 * @return <code>true</code> if and only if the name should be
	 * included in the file list; <code>false</code> otherwise.
	 */
	public boolean accept(File dir, String filename) {
		// The lower-cased suffix is tested without a dot, so both "MAP.PK3" and "mappk3" pass.
		if(! filename.toLowerCase().endsWith("pk3"))
			return false;
		
		if(isSystemPk3(filename))
			return false;
		
		return true;
	}

	/**
	 * Test if the filename is a PK3 system file.
	 * 
	 * @param pk3 The file to test.
	 * @return True if it is a system file, false otherwise.
	 */
	public static boolean isSystemPk3(File pk3) {
		return isSystemPk3(pk3.getName());
	}

	/**
	 * Test if the filename is a PK3 system file.
	 * 
	 * @param pk3 The filename to test.
	 * @return True if it is a system file, false otherwise.
	 */
	public static boolean isSystemPk3(String pk3) {
		for(int i = 0; i < ET_PK3.length; i++) {
			// Only the candidate is lower-cased, so the ET_PK3 entries must stay lower-case to
			// match.
			if(pk3.toLowerCase().equals(ET_PK3[i]))
				return true;
		}
		
		return false;
	}

}
