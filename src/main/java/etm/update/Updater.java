package etm.update;

import etm.util.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Updater
{
	public static void main(String[] args) throws InterruptedException
	{
		Thread.sleep(1000);
		updateFiles();
		updateSettings();
	}
	
	/*
	*  Make the update of all files needed
	*/
	private static void updateFiles()
	{
		File[] list = new File(new File("").getAbsolutePath()).listFiles();

		for (int i = 0; i < list.length; i++)
		{
			String file = list[i].getName();

			if (file.endsWith(".new"))
			{
				String oldName = file.substring(0, file.lastIndexOf("."));
				
				if (oldName.endsWith(".zip"))
				{
					extractZip(new File(file));
				}
				else
				{
					File oldFile = new File(oldName);
					if (oldFile.exists())
						oldFile.delete();
					
					File newFile = new File(file);
					if (!newFile.renameTo(oldFile))
						System.err.println("Unable to rename : "+file+" to "+oldFile);
				}
			}
		}
	}

	/*
	 * Used to extract file that have a ".new" suffix after the .zip extension.
	 */
	private static boolean extractZip(File file)
	{
		ZipFile zip = null;
		InputStream in = null;
		FileOutputStream out = null;
		try
		{
			zip = new ZipFile(file);

			for (Enumeration enume = zip.entries(); enume.hasMoreElements();)
			{
				ZipEntry entry = (ZipEntry) enume.nextElement();
				
				// just ignore dir
				if (entry.getName().indexOf(".") < 0)
					continue;
				
				// check the file name for '/' and change it
				String filename = entry.getName();
				int i = 0;
				while ((i = filename.indexOf('/', i+1)) >= 0)
					filename = filename.substring(0,i) + File.separator + filename.substring(i+1);
				
				
				// entries must stay inside the application folder
				File old = new File(filename);
				if (!isInside(new File("").getAbsoluteFile(), old))
				{
					System.err.println("Skipping entry outside of the application folder : "+entry.getName());
					continue;
				}

				// delete old file if it exist
				if (old.exists())
					old.delete();
					
				// check if dest has a parent
				File folder = old.getAbsoluteFile().getParentFile();
				if (!folder.exists())
					folder.mkdirs();

				
				// create the new file
				old.createNewFile();

				// write the data to it
				in = zip.getInputStream(entry);
				out = new FileOutputStream(old);
				int dat;
				while ((dat = in.read()) >= 0)
					out.write(dat);

				out.flush();
				out.close();

				in.close();
			}

			zip.close();
			file.delete();
			
			return true;
		}
		catch (ZipException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// an entry that failed leaves its streams and the archive open
		try { if (out != null) out.close(); } catch (IOException e) {}
		try { if (in != null) in.close(); } catch (IOException e) {}
		try { if (zip != null) zip.close(); } catch (IOException e) {}
		return false;
	}

	/*
	 * Check that the target file lies within the base folder.
	 */
	private static boolean isInside(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	
	/*
	*  Update the list of settings
	*/
	private static void updateSettings()
	{
		// load the list
		try
		{
			Settings.loadSettings();
		}
		catch (IOException e)
		{
			System.err.println("Unable to load the settings.");
			return;
		}
		
		changeIp(Settings.getGroup("quicklaunch"), "dlgHost");
		
		Hashtable group = Settings.getGroup("server");
		if (group.get("count") != null)
		{
			int n = Integer.parseInt((String)group.get("count"));
			for (int i = 1; i <= n; i++)
				changeIp(group, "server"+i);
		}

		// save the list
		try
		{
			Settings.saveSortedSettings();
		}
		catch (IOException e)
		{
			System.err.println("Unable to save the settings.");
			return;
		}
	}

	
	final static String[] oldIp = new String[] { "203.0.113.1" };
	final static String newIp = "203.0.113.2";
	
	private static boolean changeIp(Hashtable group, String setting)
	{
		if (group == null)
			return false;

		String old = (String)group.get(setting);
		if (old == null)
			return false;
		
		// Get the IP : PORT (if any)
		int i = old.indexOf(':');
		String port = null;
		if (i > 0)
		{
			port = old.substring(i+1);
			old = old.substring(0,i);
		}

		for (int j = 0; j < oldIp.length; j++)
		{
			if (old.equals(oldIp[j]))
			{
				String value = newIp;
				if (port != null)
					value += ':'+port;
				
				group.put(setting, value);
				return true;
			}
		}
		
		return false;
	}
}
