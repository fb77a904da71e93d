/*
 * A Swing file chooser filter that lets every entry that is not a file through, such as
 * directories, and otherwise accepts only files whose names end with one of the given extensions;
 * its description lists those extensions.
 */
package etm.util.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Provides a file filter given only extensions and a description
 */
public class SimpleFileFilter extends FileFilter {
	private String description;
	private String[] extensions;
	
	public SimpleFileFilter(String ext, String desc) {
		description = desc;
		extensions = new String[1];
		extensions[0] = ext;
	}
	
	public SimpleFileFilter(String[] exts, String desc) {
		extensions = exts;
		description = desc;
	}
	
	public boolean accept(File f) {
		if(!f.isFile()) {
			return true;
		}
		for(int i=0; i<extensions.length; i++) {
			// endsWith is case-sensitive and needs no dot, so an extension given as "pk3" would
			// also match "xpk3".
			if(f.getName().endsWith(extensions[i])) {
				return true;
			}
		}
		return false;
	}
	
	/** a description that automatically lists the extensions */
	public String getDescription() {
		// For example, "Maps" with {".pk3", ".bsp"} gives "Maps (.pk3, .bsp)"; at least one
		// extension is needed here.
		String s = description + " (" + extensions[0];
		for(int i = 1; i < extensions.length; i++) {
			s+= ", "+extensions[i];
		}
		return s + ")";
	}
}
