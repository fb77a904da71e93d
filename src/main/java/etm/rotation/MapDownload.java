package etm.rotation;

import etm.util.Settings;
import etm.util.Util;
import etm.util.et.checker.Checker;
import etm.util.ui.DownloadDialog;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;

public class MapDownload extends DownloadDialog {

	// per site: { { source url prefixes }, { map host1, map host2, ... } }
	private static final String[][][] HOSTS = { { 
		{ "http://maps-mirror.example/" , "http://etm-home.example/etmanager/rotation/maps.txt" },
		{ "http://maps-mirror.example/images/sounds/", "http://maps-mirror.example/downloads/etpro/", 
		  "http://www.enemyterritory-stuff.com/maps/", "http://maps-mirror.example/downloads/etmain/" }
	} };

	/**
	 * Opens a modal dialog that downloads the list of files.
	 * @param owner Parent of the dialog.
	 * @param source The list of files that needs downloading.
	 * @param sourceURL The URL that should be used to obtain a reliable host.
	 */
	public MapDownload (JFrame owner, Vector source, String sourceURL) {
		super(owner, source);

		setHosts(urlToHosts(sourceURL));

		setModal(true);
		startDownloads();
		setVisible(true);
	}

	/**
	 * Opens a modal dialog that downloads the list of files.
	 * @param owner Parent of the dialog.
	 * @param source The list of files that needs downloading.
	 * @param hosts The list of hosts that will be used.
	 */
	public MapDownload (JFrame owner, Vector source, String[] hosts) {
		super(owner, source, hosts);

		setModal(true);
		startDownloads();
		setVisible(true);
	}

	/**
	 * Returns one or more hosts for the site specified.
	 */
	protected String[] urlToHosts(String sourceURL) {
		if (sourceURL.charAt(0) == '/') // not an URL
			return null;

		for (int i=0; i<HOSTS.length; i++) {
			for (int j=0; j<HOSTS[i][0].length; j++) {
				if (sourceURL.startsWith(HOSTS[i][0][j]))
					return HOSTS[i][1];
			}
		}

		return new String[] { sourceURL.substring(0, sourceURL.lastIndexOf('/') + 1) };
	}

	/**
	 * Returns two possible file names.
	 */
	protected String[] getResolveNames(String name) {
		String[] names = new String[2];

		names[1] = new String(name);
		
		String rarName = new String(name);
		rarName = rarName.substring(0, rarName.lastIndexOf("."));
		rarName += ".rar";
		names[0] = rarName;

		return names;
	}

	/**
	 * Methods that runs when the links could not be resolved.
	 */
	protected void resolveError() {
		Toolkit.getDefaultToolkit().beep();
		try { Thread.sleep(3000); } catch (InterruptedException ex) {}
	}

	/**
	 * Returns the destination File object. Creates the folder if needed, 
	 * and uses current folder structure.
	 */
	protected File preDownload(URL src) {
		String filename = src.getPath();
		filename = filename.substring(filename.lastIndexOf("/")+1);

		File dest = new File("downloads" +File.separator +filename);

		File folder = new File("downloads");
		if (!folder.exists()) {
			folder.mkdir();
		}

		return dest;
	}

	/**
	 * Method that runs when a download failed.
	 */
	protected void downloadError(URL src, File dest) {
		Toolkit.getDefaultToolkit().beep();
		try { Thread.sleep(3000); } catch (InterruptedException ex) {}
	}

	/**
	 * Extracts and moves it to the directories.
	 */
	protected void postDownload(URL src, File dest) {
		boolean success = false;

		if (src.getPath().endsWith(".rar")) {
			String os = System.getProperty("os.name");
			String extractPath = (String) Settings.getGroup("rotation").get("unrarpath");
			if (os.toLowerCase().startsWith("window") && !(new File(extractPath).exists())) 
				System.err.println("cannot find unrar.exe");
			else {
				iStatus.setText((String)lang.get("dl_extracting"));
				success = extract(dest);
			}
		}

		moveFiles();
		cleanup(success);
	}

	/**
	 * Called when all downloads is completed.
	 */
	protected void downloadsCompleted() {
		dispose();
	}

	protected void downloadCanceled() {
	}

	// ============================================
	// Private, inner methods
	// ============================================
	private boolean extract(File dest) {
		String extractPath = (String) Settings.getGroup("rotation").get("unrarpath");

		String[] cmd = { extractPath, "e", "-y", "-inul", "-o+", "-av-", dest.getName() };

		Process prc = null;
		try { prc = Runtime.getRuntime().exec(cmd, null, new File("downloads").getAbsoluteFile()); } 
		catch (IOException ex) { 
			iStatus.setText((String)lang.get("dl_erExtract"));
			Toolkit.getDefaultToolkit().beep();
			try { Thread.sleep(3000); } catch (InterruptedException ex2) {}
			return false;
		}

		// drain stderr and stdout of the process
		Util.Dump err = new Util.Dump(prc, Util.Dump.ERROR_STREAM);
		Util.Dump in = new Util.Dump(prc, Util.Dump.INPUT_STREAM);
		err.start();
		in.start();

		int exit = -1;
		try { exit = prc.waitFor(); } catch (InterruptedException ex) {}
		Thread.yield();

		return exit == 0;
	}

	private static void moveFiles() {
		// find destination locations
		String etmain = (String) Settings.getGroup("global").get("etpath");
		String etpro = etmain +File.separator +"etpro";
		etmain += File.separator +"etmain";

		// get download folder
		Vector dlFolder = Checker.listPk3Files("downloads");

		Iterator iter = dlFolder.iterator();
		while (iter.hasNext()) {
			String el = iter.next() +"";
			File move = new File("downloads" +File.separator +el);

			String dest;

			if ((el.toLowerCase().indexOf("etpro")) >= 0 || (el.toLowerCase().indexOf("et_pro") >= 0))
				dest = etpro;
			else
				dest = etmain;

			if (!move.renameTo(new File(dest +File.separator +el)))
				System.err.println("Moving failed : " +el);
		}
	}

	private static void cleanup(boolean delRar) {
		boolean clearRar = ((String) Settings.getGroup("rotation").get("clearRar")).equals("1");
		delRar = clearRar && delRar;
		boolean clearXtra = ((String) Settings.getGroup("rotation").get("clearXtra")).equals("1");

		File[] list = (new File("downloads")).listFiles();
		for (int i=0; i<list.length; i++) {
			String name = list[i].getName();
			
			if (delRar && name.endsWith(".rar"))
				list[i].delete();
			else if (clearXtra && !name.endsWith(".rar"))
				list[i].delete();
		}

		if (delRar && clearXtra)
			(new File("downloads")).delete();
	}
}
