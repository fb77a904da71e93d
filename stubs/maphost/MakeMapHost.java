// Stand-in for a map host web site, used to try/test the rotation tab (check and download) and
// the backup tab's rotation button: it fills a folder with what the rotation code fetches
// (a maps.txt map list, a campaign pk3 holding scripts/<name>.campaign, and one pk3 per map
// holding maps/<map>.bsp). Serve the folder with:
//   python3 -m http.server --bind 127.0.0.1 PORT --directory FOLDER
// Usage: java stubs/maphost/MakeMapHost.java FOLDER
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MakeMapHost {

	/** The maps of the rotation; a name holding "etpro" is stored in etpro once downloaded. */
	static final String[] MAPS = { "adlernest", "supply", "braundorf_b4", "frostbite", "etpro_tc_base" };

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "maphost");
		folder.mkdirs();

		// map list read by the text checker: one map a line, the extension is replaced by .pk3
		FileWriter list = new FileWriter(new File(folder, "maps.txt"));
		for (int i = 0; i < MAPS.length; i++)
			list.write(MAPS[i] + ".pk3\n");
		list.close();

		// one pk3 a map, named after its bsp as the campaign checker reports them
		for (int i = 0; i < MAPS.length; i++)
			pk3(new File(folder, MAPS[i] + ".pk3"), "maps/" + MAPS[i] + ".bsp", "IBSP " + MAPS[i] + "\n");

		// campaign pk3: goldrush is a stock map and never counts as missing
		pk3(new File(folder, "testcampaign.pk3"), "scripts/testcampaign.campaign",
			"{\n\tname \"Test campaign\"\n\tshortname \"testcampaign\"\n\tdescription \"Maps of the map host\"\n"
			+ "\tmaps \"goldrush;adlernest;supply;frostbite\"\n\tmapTC 374 374\n\ttype \"wolfmp\"\n}\n");

		System.out.println("Map host written to " + folder.getAbsolutePath());
	}

	static void pk3(File file, String entry, String text) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry(entry));
		zip.write(text.getBytes("ISO-8859-1"));
		zip.closeEntry();
		zip.close();
	}
}
