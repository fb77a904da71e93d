package etm.update;

import etm.ManagerBase;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.ui.DownloadDialog;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DownloadUpdate extends DownloadDialog
{

	private Hashtable settings = Settings.getGroup("update");
	private Hashtable lang = StringTable.getGroup("update");
	private ManagerBase managerBase;
	private String groupName;

	public DownloadUpdate(JFrame owner, Vector source, String[] hosts, String groupName, ManagerBase managerBase)
	{
		super(owner, source, hosts);
		
		this.managerBase = managerBase;
		this.groupName = groupName;
		
		setModal(true);
		startDownloads();
		setVisible(true);
	}
	
	
	/*
	*  Used if the source doesn't need to be resolved.
	*/
	protected String[] getResolveNames(String source)
	{
		String[] names =
		{
			source
		};
			
		return names;
	}

	/*
	*  if the source of the source can't be resolved
	*/
	protected void resolveError()
	{
	}

	/*
	*  Used in order to perform file manipulation before the downloads starts.
	*  Create the new file.
	*/
	protected File preDownload(URL source)
	{
		String file = source.getPath();
		file = file.substring(file.lastIndexOf("/")+1);
		
		// if the dir is set prefix the filename with it
		Hashtable group = Version.getGroup(groupName);
		String dir = (String)group.get("dir");
		if (dir != null)
			file = dir+File.separator+file;
			
		// the running jar gets a ".new" suffix, the updater replaces it later
		if (file.equals("ETManager.jar"))
			file+=".new";
		
		
		File dest = new File(file);
		
		// check if dest has a parent
		File folder = dest.getAbsoluteFile().getParentFile();
		if (!folder.exists())
			folder.mkdirs();
		
		
		// create a backup if required
		if (((String)settings.get("keepBck")).equals("1") && dest.exists())
		{
			File bck = new File(file+".bck");
			
			// delete old backup if needed
			if (bck.exists())
				bck.delete();
			
			// store a backup
			if (!dest.renameTo(bck))
				System.err.println("Couldn't create backup for : "+file);
		}

		// delete old file if it exists
		if (dest.exists())
			dest.delete();
		
		return dest;
	}

	/*
	*  Used if a download fails
	*/
	protected void downloadError(URL source, File dest)
	{
		JOptionPane.showMessageDialog(
				this,
				(String)lang.get("erUpdateMs")+source.getPath(),
				(String)lang.get("erUpdateTl"),
				JOptionPane.ERROR_MESSAGE);
	}
	
	/*
	*  Used if the destined file needs to be moved, unziped, etc after a sucessfull download.
	*/
	protected void postDownload(URL source, File dest)
	{
		Hashtable group = Version.getGroup(groupName);
		
		// Verify if the file is a Look And Feel library,
		// and automaticly change the setting to use the new lnf.
		String lnfClass = (String)group.get("lnfclass");
		if (lnfClass != null && dest.getName().endsWith(".jar"))
		{
			Hashtable lnf = Settings.getGroup("lnf");
			String c = ""+(1+Integer.parseInt((String)lnf.get("lnfCount")));
		
			//increment lnf count
			lnf.remove("lnfCount");
			lnf.put("lnfCount", c);
		
			//create new lnf entry
			lnf.put("lnf"+c+"Name", (String)group.get("name"));
			lnf.put("lnf"+c+"Class", lnfClass);
			lnf.put("lnf"+c+"Jar", "LnF"+File.separator+dest.getName());

			// change current look and feel if running inside the manager
			// and the user has set the option to do it
			if (managerBase != null &&
					((String)settings.get("applyLnf")).equals("1"))
			{
				lnf.remove("LookAndFeel");
				lnf.put("LookAndFeel", c);
				
				// this runs on the download thread; the look and feel changes on the event thread
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						managerBase.setLookAndFeel();
					}
				});
			}
		}

	}
	
	/*
	*  Used when the library download has beeen finished
	*/
	protected void downloadsCompleted()
	{
		Hashtable group = Version.getGroup(groupName);

		// Prompt the user to restart if the update requires it.
		if (((String)group.get("restart")).equals("1"))
			restartWithUpdater();

		dispose();
	}
	
	/*
	*  Used when the library download has been canceled
	*/
	protected void downloadCanceled()
	{
		
	}

	/*
	*  Restart the client through the updater (Windows only)
	*/
	protected void restartWithUpdater()
	{
		if (!System.getProperty("os.name").toLowerCase().startsWith("windows"))
		{
			return;
		}		
		
		int r = JOptionPane.showConfirmDialog(this, (String)lang.get("restart"));
		if (r != JOptionPane.OK_OPTION)
			return;

		
		// execute the updater
		try
		{
			java.lang.Runtime.getRuntime().exec("runme.updater.bat");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			
			JOptionPane.showMessageDialog(this,
					(String)lang.get("erRestartMs"),
					(String)lang.get("erRestartTl"),
					JOptionPane.ERROR_MESSAGE);
			
			return;
		}
		

		// clean shutdown
		if (managerBase != null)
			managerBase.fireOnClosing();
		System.exit(0);
	}
}
