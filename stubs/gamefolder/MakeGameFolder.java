// Stand-in for an installed game folder, used to try and test the program (explorer, backup,
// rotation check, quick launch, server import) without the game. It writes:
//   <dir>/etmain/*.pk3      maps/*.bsp, scripts/*.arena, levelshots/*.tga, scripts/*.campaign, *.cfg
//   <dir>/etmain/*.cfg      loose configs (server.cfg with set/seta/map/vstr lines, a map cycle)
//   <dir>/etmain/demos/     *.dm_84 demos
//   <dir>/etmain/profiles/player/servercache.dat   two favourite servers at 127.0.0.1
//   <dir>/etpro/            a mod folder with a pk3, a config and a demo
//   <dir>/backup/           a few pk3s
//   <dir>/rotation/         a server rotation: a campaign pk3 and a maps.txt (one map is missing)
// Usage: java stubs/gamefolder/MakeGameFolder.java <dir>
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MakeGameFolder {

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: java stubs/gamefolder/MakeGameFolder.java <dir>");
			System.exit(1);
		}
		make(new File(args[0]));
		System.out.println("game folder written to " + new File(args[0]).getAbsolutePath());
	}

	static void make(File dir) throws IOException {
		File etmain = new File(dir, "etmain");
		File etpro = new File(dir, "etpro");
		File backup = new File(dir, "backup");
		File rotation = new File(dir, "rotation");

		// etmain: two versions of one map (grouped by name as "sandvalley"), two more maps, a
		// campaign pack with its own server config, and a pk3 without maps ("Others")
		mapPk3(new File(etmain, "sandvalley_b2.pk3"), "sandvalley_b2", "^3Sand ^7Valley ^1beta 2", 20, new Color(200, 160, 60), true);
		mapPk3(new File(etmain, "sandvalley_final.pk3"), "sandvalley_final", "^3Sand ^7Valley", 25, new Color(220, 180, 80), true);
		mapPk3(new File(etmain, "frostbase.pk3"), "frostbase", "^4Frost ^7Base", 15, new Color(120, 170, 230), false);
		zip(new File(etmain, "harborraid_v3.pk3"), new Object[] {
			"maps/harborraid_v3.bsp", bsp("harborraid_v3"),
			"scripts/harborraid_v3.arena", arena("harborraid_v3", "^2Harbor ^7Raid", 30),
			"levelshots/harborraid_v3.tga", tga("harborraid_v3", 128, new Color(60, 140, 90)),
			"harborraid_server.cfg", "// settings for a harbor raid server\nset g_gametype 2\nset sv_hostname \"^2Harbor ^7Raid\"\nmap harborraid_v3\n",
		});
		zip(new File(etmain, "campaign_pack.pk3"), new Object[] {
			"scripts/campaign_pack.campaign", campaign(),
			"scripts/pack_server.cfg", "// server config shipped with the campaign pack\n"
				+ "set sv_hostname \"^1Campaign ^7Pack\"\nset g_motd \"welcome\"\nseta g_gametype 4\nset sv_maxclients 20\n"
				+ "set d1 \"map sandvalley_final ; set nextmap vstr d2\"\n"
				+ "set d2 \"map frostbase ; set nextmap vstr d1\"\nvstr d1\n",
		});
		zip(new File(etmain, "sounds_extra.pk3"), new Object[] {
			"sound/extra/horn.wav", "RIFF....WAVEfmt ",
			"readme.txt", "extra sounds, no maps\n",
		});
		write(new File(etmain, "server.cfg"), "// dedicated server config\n"
			+ "set sv_hostname \"^7My ^3Test ^7Server\"\n"
			+ "seta sv_maxclients 24\n"
			+ "set g_gametype 4\n"
			+ "set timelimit 20\n"
			+ "set g_password \"\"\n"
			+ "set rconpassword \"secret\"\n"
			+ "set m1 \"set g_gametype 2 ; map sandvalley_b2 ; set nextmap vstr m2\"\n"
			+ "set m2 \"map frostbase ; set nextmap vstr m3\"\n"
			+ "set m3 \"map harborraid_v3 ; set nextmap vstr m4\"\n"
			+ "set m4 \"map unknownmap_b1 ; set nextmap vstr m1\"\n"
			+ "vstr m1\n");
		write(new File(etmain, "mapcycle.cfg"), "// a simple map cycle\n"
			+ "set c1 \"map frostbase ; set nextmap vstr c2\"\n"
			+ "set c2 \"map sandvalley_final ; set nextmap vstr c1\"\n"
			+ "map frostbase\n");
		write(new File(etmain, "autoexec.cfg"), "// client settings, no maps\nseta com_maxfps 125\nbind F1 \"vote yes\"\nseta name \"^3Tester\"\n");
		demo(new File(etmain, "demos/demo0001.dm_84"), "frostbase");
		demo(new File(etmain, "demos/match_sandvalley.dm_84"), "sandvalley_final");
		servercache(new File(etmain, "profiles/player/servercache.dat"));

		// etpro: a mod folder, to add in the explorer with "Add folder"
		mapPk3(new File(etpro, "etpro_arena.pk3"), "proarena", "^5Pro ^7Arena", 10, new Color(150, 90, 200), true);
		write(new File(etpro, "etpro_server.cfg"), "set sv_hostname \"^5Pro ^7Server\"\nset g_gametype 3\nmap proarena\n");
		demo(new File(etpro, "demos/etpro_match.dm_84"), "proarena");

		// backup: maps that are not installed
		mapPk3(new File(backup, "oldcastle.pk3"), "oldcastle", "^8Old ^7Castle", 20, new Color(130, 130, 130), true);
		mapPk3(new File(backup, "sandvalley_b1.pk3"), "sandvalley_b1", "^3Sand ^7Valley ^1beta 1", 20, new Color(180, 140, 40), false);
		mapPk3(new File(backup, "unknownmap_b1.pk3"), "unknownmap_b1", "Unknown Map", 15, new Color(90, 60, 60), false);

		// rotation: what a server runs, to check against the installed maps
		zip(new File(rotation, "server_rotation.pk3"), new Object[] {
			"scripts/server_rotation.campaign", campaign(),
		});
		write(new File(rotation, "maps.txt"), "sandvalley_final\nfrostbase\nharborraid_v3\nunknownmap_b1\nnosuchmap\n");
	}

	/** A pk3 with one map: its bsp, arena and levelshot, and a command map when cc is set. */
	static void mapPk3(File f, String map, String longName, int timeLimit, Color color, boolean cc) throws IOException {
		Object[] entries = {
			"maps/" + map + ".bsp", bsp(map),
			"scripts/" + map + ".arena", arena(map, longName, timeLimit),
			"levelshots/" + map + ".tga", tga(map, 128, color),
		};
		if (cc) {
			Object[] more = new Object[entries.length + 2];
			System.arraycopy(entries, 0, more, 0, entries.length);
			more[entries.length] = "levelshots/" + map + "_cc.tga";
			more[entries.length + 1] = tga(map + " map", 96, color.darker());
			entries = more;
		}
		zip(f, entries);
	}

	static String arena(String map, String longName, int timeLimit) {
		return "{\n"
			+ "\tmap \"" + map + "\"\n"
			+ "\tlongname \"" + longName + "\"\n"
			+ "\ttype \"wolfmp wolfsw wolflms\"\n"
			+ "\ttimelimit " + timeLimit + "\n"
			+ "\taxisRespawnTime 30\n"
			+ "\talliedRespawnTime 20\n"
			+ "\tmapposition_x " + (100 + map.length() * 20) + "\n"
			+ "\tmapposition_y " + (80 + map.length() * 10) + "\n"
			+ "\tbriefing \"Take the objective.*Hold it.\"\n"
			+ "\tlmsbriefing \"Last man standing.\"\n"
			+ "\talliedwintext \"The Allies win.\"\n"
			+ "\taxiswintext \"The Axis win.\"\n"
			+ "}\n";
	}

	static String campaign() {
		return "// two campaigns\n"
			+ "{\n\tname \"^3Desert ^7Campaign\"\n\tshortname \"desert\"\n\tdescription \"Sand and snow.*Two maps.\"\n"
			+ "\tmaps \"sandvalley_final;frostbase\"\n\tmapTC 374 374\n\ttype \"wolfmp\"\n}\n"
			+ "{\n\tname \"^2Coast ^7Campaign\"\n\tshortname \"coast\"\n\tdescription \"A harbor and a missing map.\"\n"
			+ "\tmaps \"harborraid_v3;unknownmap_b1;nosuchmap\"\n\tmapTC 374 374\n\ttype \"wolfmp\"\n}\n";
	}

	/** A few bytes that start like a compiled map. */
	static byte[] bsp(String map) {
		return ("IBSP/" + map + "/").getBytes(StandardCharsets.US_ASCII);
	}

	/** A demo file: a few bytes naming its map. */
	static void demo(File f, String map) throws IOException {
		write(f, "demo of " + map + "\n");
	}

	/** An uncompressed 24-bit TGA (type 2, top-left origin) showing a gradient and the text. */
	static byte[] tga(String text, int size, Color color) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, color, size, size, color.darker().darker()));
		g.fillRect(0, 0, size, size);
		g.setColor(Color.WHITE);
		g.drawRect(4, 4, size - 9, size - 9);
		g.setFont(new Font("SansSerif", Font.BOLD, size / 11));
		g.drawString(text, 8, size / 2);
		g.dispose();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = new byte[18];
		header[2] = 2; // uncompressed true colour
		header[12] = (byte) size;
		header[13] = (byte) (size >> 8);
		header[14] = (byte) size;
		header[15] = (byte) (size >> 8);
		header[16] = 24;
		header[17] = 0x20; // first row is the top one
		out.write(header, 0, header.length);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++) {
				int rgb = img.getRGB(x, y);
				out.write(rgb & 0xff);
				out.write((rgb >> 8) & 0xff);
				out.write((rgb >> 16) & 0xff);
			}
		return out.toByteArray();
	}

	/** The favourite servers read by the server import: entries of 232 bytes from offset 950288. */
	static void servercache(File f) throws IOException {
		f.getParentFile().mkdirs();
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		raf.setLength(0);
		String[] names = { "^7Local ^3Test ^7Server", "^2Second ^7Server" };
		int[] ports = { 27960, 27961 };
		long pos = 950288;
		for (int i = 0; i < names.length; i++, pos += 232) {
			raf.seek(pos);
			raf.write(new byte[] { 127, 0, 0, 1 });
			raf.seek(pos + 14);
			raf.writeShort(ports[i]);
			raf.seek(pos + 16);
			raf.write(names[i].getBytes(StandardCharsets.US_ASCII));
			raf.write(0);
		}
		raf.seek(pos);
		raf.write(new byte[232]);
		raf.close();
	}

	/** Writes a zip from name/content pairs; content is a String or a byte[]. */
	static void zip(File f, Object[] entries) throws IOException {
		f.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry((String) entries[i]));
			Object data = entries[i + 1];
			zip.write(data instanceof String ? ((String) data).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) data);
			zip.closeEntry();
		}
		zip.close();
	}

	static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.close();
	}
}
