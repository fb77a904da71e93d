package etm.update;

import etm.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class Version
{

	//contain all groups loaded from version.txt.
	private static Hashtable versionList = new Hashtable();


	/**
	*	Return the group name specified.
	**/
	public static Hashtable getGroup(String key)
	{
		return (Hashtable) versionList.get(key);
	}
	
	public static int getCount()
	{
		try
		{
			return Integer.parseInt((String)getGroup("global").get("count"));
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	* Default host, so that the version.txt file can always be downloaded;
	* it can be replaced by the "host" setting.
	**/
	public static String updateHost = "http://downloads.example/etmanager/e107_files/downloads/";
	
	
	/**
	*	Load the current download information from the server or from the cached file.
	**/
	public static void loadVersion() throws IOException
	{
		if (!new File("version.txt").exists())
			Util.getFile(updateHost+"version.txt");

		versionList = new Hashtable();
		Util.loadIniFormat(versionList, "version.txt");
	}
}
