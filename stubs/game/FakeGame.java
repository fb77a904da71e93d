// Stand-in for the game executable, used to try/test the quick launch (etm.quicklaunch): the
// command line it gets, the console the tracker reads (stats, log, /etm_ commands).
//
// java FakeGame.java <game arguments>
// Run in the game folder (Util.launchET starts the game in the folder of global etlaunchpath), or
// name it with "+set fs_basepath <folder>".
// It prints its arguments, the start-up lines the parsers read (FS_Startup, the search path of
// the mod of "+set fs_game", "LOADING... maps/<map>.bsp" for +map/+devmap), then the lines of the
// console file named by "+set stub_console <file>" (events, boards, map changes, "]/etm_..."
// commands), and exits.

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.zip.ZipFile;

public class FakeGame {
    public static void main(String[] args) throws Exception {
        System.out.println("Command line: " + String.join(" ", args));

        String mod = "etmain", map = null, console = null, basepath = "";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("+map") || args[i].equals("+devmap"))
                map = args[i + 1];
            else if (args[i].equals("+set") && i + 2 < args.length) {
                if (args[i + 1].equals("fs_game"))
                    mod = args[i + 2];
                else if (args[i + 1].equals("stub_console"))
                    console = args[i + 2];
                else if (args[i + 1].equals("fs_basepath"))
                    basepath = args[i + 2];
            }
        }

        File base = new File(basepath).getAbsoluteFile();
        System.out.println("----- FS_Startup -----");
        System.out.println("Current search path:");
        printFolder(new File(base, mod));
        if (!mod.equals("etmain"))
            printFolder(new File(base, "etmain"));
        System.out.println("----------------------");
        if (map != null)
            System.out.println("LOADING... maps/" + map + ".bsp");

        if (console != null) {
            BufferedReader in = new BufferedReader(new FileReader(console));
            // a few milliseconds apart, as a game prints over time
            for (String line; (line = in.readLine()) != null;) {
                System.out.println(line);
                System.out.flush();
                Thread.sleep(5);
            }
            in.close();
        }
        System.out.flush();
    }

    /** The pk3 files of a folder with their entry counts, then the folder, as the search path. */
    private static void printFolder(File folder) throws Exception {
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (int i = files.length - 1; i >= 0; i--)
                if (files[i].getName().toLowerCase().endsWith(".pk3")) {
                    ZipFile zip = new ZipFile(files[i]);
                    System.out.println(files[i].getPath() + " (" + zip.size() + " files)");
                    zip.close();
                }
        }
        System.out.println(folder.getPath());
    }
}
