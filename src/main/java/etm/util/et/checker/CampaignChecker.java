/*
 * Compares the maps named in a server pk3's campaign scripts with the pk3, config and demo files
 * found in local folders. Local files come from a full scan of folderList, or from the pk3.dat
 * cache with only changed files read again, and each pk3 is indexed into tables that map a
 * lowercased base name to the archives containing it. loadServerList and loadLocalList must both
 * run before getMissing and getPresent, which match the server names against the map table. An
 * optional progress dialog shows status and can cancel the scan.
 */
package etm.util.et.checker;

import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.ConfigFile;
import etm.util.et.DemoFile;
import etm.util.et.ETFile;
import etm.util.et.Pk3File;
import etm.util.et.script.CampaignBlock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class CampaignChecker extends Checker {
    /**
     * Each table maps a lowercased entry name, without folder or extension, to a Vector of the
     * Pk3Files holding it: hMaps from .bsp entries, hCampaigns from .campaign, hConfigs from .cfg,
     * and hOthers from pk3 file names that have none of these.
     */
    protected Hashtable hMaps;
    protected Hashtable hCampaigns;
    protected Hashtable hConfigs;
    protected Hashtable hDemos;
    protected Hashtable hOthers;
    /**
     * Loose .cfg and demo files found on disk, kept apart from the pk3 tables.
     */
    protected Vector vConfigList;
    protected Vector vDemoList;
    /**
     * Stock map names that getMissing and getPresent skip; they are compared with the already
     * lowercased server names.
     */
    public static final String[] ET_MAPS = {
            "oasis", "radar", "fueldump", "battery", "railgun", "goldrush"
    };
    /**
     * Written into the cache header; a cache carrying another version is rejected, which forces a
     * full scan.
     */
    private static final int DAT_VERSION = 5;
    /**
     * Marks block boundaries in the cache; a different value on load marks the file as malformed.
     */
    private static final int BLOCK_SEPARATOR = -1;
    /**
     * Three-char tags, written with writeChars before each cached entry, that tell the loader
     * which class to rebuild.
     */
    private static final String PK3_HEADER = "PK3";
    private static final String CFG_HEADER = "CFG";
    private static final String DEMO_HEADER = "DEM";

    /**
     * Tables start empty; loadLocalList replaces them all anyway.
     */
    public CampaignChecker(String file) {
        super(file);
        hMaps = new Hashtable();
        hCampaigns = new Hashtable();
        hConfigs = new Hashtable();
        hDemos = new Hashtable();
        hOthers = new Hashtable();
        vConfigList = new Vector();
        vDemoList = new Vector();
    }

    public CampaignChecker() {
        hMaps = new Hashtable();
        hCampaigns = new Hashtable();
        hConfigs = new Hashtable();
        hDemos = new Hashtable();
        hOthers = new Hashtable();
        vConfigList = new Vector();
        vDemoList = new Vector();
    }

    /**
     * Fills serverList with every map named in the server pk3's campaign scripts. Returns false if
     * no server file is set, or if the archive could not be opened, since the campaign list is
     * then still null; an archive with no .campaign entries gives an empty list and true.
     */
    public boolean loadServerList() {
        if (serverFile == null)
            return false;
        Pk3File target = new Pk3File(serverFile);
        target.collectFileList();
        Vector list = target.getRotationList();
        if (list == null) {
            System.err.println("No rotation script found");
            return false;
        }
        serverList = new Vector();
        for (int i = 0; i < list.size(); i++) {
            CampaignBlock script = new CampaignBlock(target.getAbsolutePath(), (String) list.get(i));
            serverList.addAll(CampaignBlock.getAllMaps(script));
        }

        // Lowercases in place by rotation: each pass removes the head and appends its lowercase
        // form, so after size() passes the order is unchanged, e.g. [Oasis, Radar] -> [Radar,
        // oasis] -> [oasis, radar]. This is needed because every table key is lowercased.
        for (int i = 0; i < serverList.size(); i++)
            serverList.add(((String) serverList.remove(0)).toLowerCase());

        return true;
    }

    /**
     * Resets every table, then either scans all folders when pk3.dat cannot be used or reloads the
     * cache and reads only changed files. On cancellation the cached list is reloaded and indexed
     * from its stored entry names without opening archives, and the cache is not rewritten;
     * otherwise the new state is saved to pk3.dat. Returns whether indexing ran to the end.
     */
    public boolean loadLocalList() {
        boolean r;
        Hashtable lang = StringTable.getGroup("rotation");
        hMaps = new Hashtable();
        hCampaigns = new Hashtable();
        hConfigs = new Hashtable();
        hDemos = new Hashtable();
        hOthers = new Hashtable();
        vConfigList = new Vector();
        vDemoList = new Vector();
        localList = new Vector();
        // A missing, outdated or malformed cache falls through to a full scan of every folder.
        if (!loadFromFile("pk3.dat")) {
            String prefix = (String) lang.get("msListingFiles");
            if (pDialog != null)
                pDialog.initPBar(0, folderList.size() - 1);
            for (int i = 0; i < folderList.size(); i++) {
                if (pDialog != null)
                    pDialog.setStatus(prefix + folderList.get(i));
                // A folder that cannot be listed returns null; it adds nothing and does not
                // advance the bar.
                Vector list = listValidFiles((String) folderList.get(i));
                if (list != null) {
                    localList.addAll(list);
                    if (pDialog != null)
                        pDialog.setPBarValue(i + 1);
                }
            }

            r = listToHash(localList);
        } else {
            r = updateLocalList();
        }
        if (pDialog != null && pDialog.isCancelled()) {
            loadFromFile("pk3.dat");
            listToHash(localList, true);
        } else {
            saveToFile("pk3.dat");
        }
        return r;
    }

    /**
     * Adds name + ".pk3" for each server map that is neither a stock map nor a key in hMaps, e.g.
     * a server map mymap with no local .bsp entry gives mymap.pk3. A map named twice on the server
     * is reported twice.
     */
    public Vector getMissing() {
        boolean etmap;
        Vector missing = new Vector();
        for (int i = 0; i < serverList.size(); i++) {
            etmap = false;
            for (int j = 0; j < ET_MAPS.length; j++) {
                if (!((String) serverList.get(i)).equals(ET_MAPS[j]))
                    continue;
                etmap = true;
                break;
            }

            if (etmap || hMaps.containsKey(serverList.get(i)))
                continue;
            missing.add(serverList.get(i) + ".pk3");
        }

        return missing;
    }

    /**
     * Collects the Pk3Files holding each non-stock server map; a map found in two archives adds
     * both, and an archive holding two server maps is added twice.
     */
    public Vector getPresent() {
        boolean etmap;
        Vector present = new Vector();
        for (int i = 0; i < serverList.size(); i++) {
            etmap = false;
            for (int j = 0; j < ET_MAPS.length; j++) {
                if (!((String) serverList.get(i)).equals(ET_MAPS[j]))
                    continue;
                etmap = true;
                break;
            }

            if (etmap || !hMaps.containsKey(serverList.get(i)))
                continue;
            present.addAll((Vector) hMaps.get(serverList.get(i)));
        }

        return present;
    }

    /**
     * Treats folderList entry 0 as the main folder and entry 1 as the backup, so at least two
     * entries are needed. Each present pk3 with a same-named file in the backup folder is renamed
     * into the main folder; the path is built from toString, which is only the file name, so the
     * file is looked up at the top of the backup folder.
     */
    public void moveBckToMain() {
        String etPath = (String) folderList.get(0);
        String bckPath = (String) folderList.get(1);
        Vector list = getPresent();
        for (int i = 0; i < list.size(); i++) {
            Pk3File pk3 = (Pk3File) list.get(i);
            File move = new File(bckPath + File.separator + pk3);
            if (!move.exists())
                continue;
            // renameTo can fail, for example when the target already exists; the file then stays
            // in the backup folder.
            if (!move.renameTo(new File(etPath + File.separator + pk3))) {
                System.err.println("Couldn't move " + list.get(i));
                continue;
            }
            list.set(i, new Pk3File(move.getAbsolutePath()));
        }

    }

    protected boolean listToHash(Vector list) {
        return listToHash(list, false);
    }

    /**
     * Pk3s go into the name tables, loose configs and demos into their vectors. With fastLoad the
     * pk3's stored lists are used as they are, as for entries restored from the cache; otherwise
     * its CRC and entry lists are read from disk first, and an archive that cannot be read is
     * skipped. Returns false only when the dialog reports cancellation, which is checked after
     * each file.
     */
    protected boolean listToHash(Vector list, boolean fastLoad) {
        Hashtable lang = StringTable.getGroup("rotation");
        String reading = null;
        if (pDialog != null) {
            pDialog.initPBar(0, list.size());
            reading = (String) lang.get("msLoadingLocal");
        }
        for (int i = 0; i < list.size(); i++) {
            ETFile f = (ETFile) list.get(i);
            if (pDialog != null)
                pDialog.setStatus(reading + f.getAbsolutePath());
            if (f instanceof Pk3File) {
                Pk3File pk3 = (Pk3File) f;
                if (!fastLoad) {
                    pk3.collectInfo();
                    if (!pk3.collectFileList())
                        continue;
                }
                // An archive with no map, campaign or config entry is still indexed, under its own
                // file name in hOthers; arena entries alone do not count.
                if (pk3.getBspList().size() <= 0 && pk3.getRotationList().size() <= 0 && pk3.getConfigList().size() <= 0) {
                    Vector temp = new Vector();
                    temp.add(pk3.getName());
                    addVectorToHash(temp, hOthers, pk3);
                } else {
                    addVectorToHash(pk3.getBspList(), hMaps, pk3);
                    addVectorToHash(pk3.getRotationList(), hCampaigns, pk3);
                    addVectorToHash(pk3.getConfigList(), hConfigs, pk3);
                }
            } else if (f instanceof ConfigFile) {
                vConfigList.add(f);
            } else if (f instanceof DemoFile) {
                vDemoList.add(f);
            }
            if (pDialog != null) {
                pDialog.setPBarValue(i + 1);
                if (pDialog.isCancelled())
                    return false;
            }
        }

        return true;
    }

    /**
     * Reduces each entry path to its lowercase base name, e.g. maps/Goldrush_B2.bsp ->
     * goldrush_b2, and files the pk3 under it once, since ETFile equality goes by absolute path.
     * When there is no "/", lastIndexOf gives -1 and the substring starts at 0, so the name is
     * kept whole.
     */
    private void addVectorToHash(Vector list, Hashtable hash, Pk3File pk3) {
        for (int j = 0; j < list.size(); j++) {
            String name = (String) list.get(j);
            try {
                name = name.substring(name.lastIndexOf("/") + 1);
            } catch (StringIndexOutOfBoundsException e) {
            }
            // Drops the last extension; list entries were sorted by their suffix, and hOthers
            // passes the pk3's own file name.
            name = name.substring(0, name.lastIndexOf("."));
            name = name.toLowerCase();
            if (!hash.containsKey(name))
                hash.put(name, new Vector());
            Vector maps = (Vector) hash.get(name);
            if (!maps.contains(pk3))
                maps.add(pk3);
        }

    }

    /**
     * Writes the cache: a version string and separator, the folder count and paths, another
     * separator, the file count, then each local file as a three-char tag followed by that class's
     * own record. Returns false without writing when there is no local list; after a write error
     * the partial file is deleted, so the next load falls back to a full scan.
     */
    public boolean saveToFile(String filename) {
        if (localList == null)
            return false;
        File check = new File(filename);
        // An existing cache is deleted first so the new file starts empty.
        if (check.exists())
            check.delete();
        try {
            check.createNewFile();
        } catch (IOException e) {
            System.err.println("Can't create " + filename);
            return false;
        }
        DataOutputStream dat;
        try {
            dat = new DataOutputStream(new FileOutputStream(check));
        } catch (FileNotFoundException e) {
            return false;
        }
        try {
            dat.writeUTF("PK3_LIST:" + DAT_VERSION);
            dat.writeInt(BLOCK_SEPARATOR);
            if (folderList == null)
                initFolderList();
            dat.writeInt(folderList.size());
            for (int i = 0; i < folderList.size(); i++)
                dat.writeUTF((String) folderList.get(i));

            dat.writeInt(BLOCK_SEPARATOR);
            dat.writeInt(localList.size());
            for (int i = 0; i < localList.size(); i++) {
                ETFile f = (ETFile) localList.get(i);
                if (f instanceof Pk3File) {
                    dat.writeChars(PK3_HEADER);
                    ((Pk3File) f).saveToStream(dat);
                    continue;
                }
                if (f instanceof ConfigFile) {
                    dat.writeChars(CFG_HEADER);
                    ((ConfigFile) f).saveToStream(dat);
                    continue;
                }
                if (f instanceof DemoFile) {
                    dat.writeChars(DEMO_HEADER);
                    ((DemoFile) f).saveToStream(dat);
                } else {
                    // A plain ETFile has no record format, so one in the list aborts the whole
                    // save.
                    throw new IOException("Unknown data type : " + f.getClass());
                }
            }

            dat.flush();
            dat.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                dat.close();
            } catch (IOException ex) {
            }
            if (!check.delete())
                System.err.println("Was unable to delete : " + filename);
            return false;
        }
    }

    /**
     * Reads back what saveToFile wrote, replacing folderList and localList. Returns false on a
     * missing file, wrong version, misplaced separator, unknown tag or early end of file; the
     * lists may already have been replaced when a later check fails.
     */
    public boolean loadFromFile(String filename) {
        DataInputStream in;
        try {
            in = new DataInputStream(new FileInputStream(filename));
        } catch (FileNotFoundException e) {
            System.err.println("Can't find " + filename);
            return false;
        }
        try {
            String v = in.readUTF();
            // The separator is read only when the version string matches, because of short-circuit
            // evaluation.
            if (!v.equals("PK3_LIST:" + DAT_VERSION) || in.readInt() != BLOCK_SEPARATOR) {
                System.err.println("Bad file.");
                in.close();
                return false;
            }
            int c = in.readInt();
            folderList = new Vector();
            // The do-while reads one path before it tests c, so it relies on a count of at least
            // one; the file list below works the same way.
            do
                folderList.add(in.readUTF());
            while (--c > 0);
            initFolderList();
            if (in.readInt() != BLOCK_SEPARATOR) {
                System.err.println("Bad file.");
                in.close();
                return false;
            }
            c = in.readInt();
            localList = new Vector();
            do {
                // The tag was written with writeChars as three UTF-16 chars, so it is read back
                // one char at a time, e.g. P, K, 3 -> PK3.
                String s = "" + in.readChar() + in.readChar() + in.readChar();
                ETFile f = null;
                if (s.equals(PK3_HEADER))
                    f = Pk3File.loadFromStream(in);
                else if (s.equals(CFG_HEADER))
                    f = ConfigFile.loadFromStream(in);
                else if (s.equals(DEMO_HEADER))
                    f = DemoFile.loadFromStream(in);
                else
                    throw new IOException("Bad header : " + s);
                localList.add(f);
            } while (--c > 0);
            in.close();
        } catch (EOFException e) {
            try {
                in.close();
            } catch (IOException ex) {
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                in.close();
            } catch (IOException ex) {
            }
            return false;
        }
        return true;
    }

    /**
     * Rescans all folders and sorts the result by absolute path through ETFile.compareTo. Each
     * cached file whose path is still present with the same modification time replaces the fresh
     * object in localList, which keeps its stored CRC and entry lists. Cached files that no longer
     * exist are dropped.
     */
    public boolean updateLocalList() {
        Vector oldLocal = localList;
        localList = new Vector();
        for (int i = 0; i < folderList.size(); i++) {
            String folder = (String) folderList.get(i);
            Vector fileList = listValidFiles(folder);
            if (fileList != null)
                localList.addAll(fileList);
        }

        Collections.sort(localList);
        // newObj starts as every rescanned file, and matches are removed from it, so only new or
        // modified files remain to be read from disk.
        Vector newObj = (Vector) localList.clone();
        Vector oldObj = new Vector();
        // Unchanged files keep their cached data; only new or modified ones are scanned again
        for (int i = 0; i < oldLocal.size(); i++) {
            ETFile oldPk3 = (ETFile) oldLocal.get(i);
            int index = Util.searchName(localList, oldPk3, false);
            if (index >= 0) {
                ETFile newPk3 = (ETFile) localList.get(index);
                if (newPk3.lastModified() == oldPk3.lastModified()) {
                    int newIndex = Util.searchName(newObj, oldPk3, false);
                    if (newIndex >= 0) {
                        newObj.remove(newIndex);
                        localList.setElementAt(oldPk3, index);
                        oldObj.add(oldPk3);
                    } else {
                        // A match in localList must also be in newObj; if it is not, the whole
                        // update returns false.
                        System.err.println("newIndex < 0");
                        return false;
                    }
                }
            }
        }

        // Cached entries are indexed first without opening archives; if either pass is cancelled,
        // this returns false.
        if (!listToHash(oldObj, true) || !listToHash(newObj, false))
            return false;
        else
            return true;
    }

    /**
     * Recursively collects typed files under folder: a path that is not a directory is replaced by
     * its parent, subfolders are descended into, and each accepted file goes through
     * ETFile.createFile. Returns null when the folder cannot be listed.
     */
    private Vector listValidFiles(String folder) {
        Vector list = new Vector();
        File file = new File(folder);
        if (!file.isDirectory())
            file = file.getAbsoluteFile().getParentFile();
        File local[] = file.listFiles(new CampaignFilter());
        if (local == null)
            return null;
        for (int i = 0; i < local.length; i++)
            if (local[i].isDirectory()) {
                Vector sub = listValidFiles(local[i].getAbsolutePath());
                if (sub != null)
                    list.addAll(sub);
            } else {
                list.add(ETFile.createFile(local[i]));
            }

        return list;
    }

    public Hashtable groupMaps() {
        return groupList(hMaps);
    }

    public Hashtable groupCampaigns() {
        return groupList(hCampaigns);
    }

    public Hashtable groupConfigs() {
        return groupList(hConfigs);
    }

    public Hashtable groupDemos() {
        return groupList(hDemos);
    }

    public Hashtable groupOthers() {
        return groupList(hOthers);
    }

    /**
     * Merges keys that share a short name, e.g. goldrush_b2 and goldrush_final both become
     * goldrush and their pk3 vectors are joined; a key with no short name stays as it is. Each
     * value is cloned before merging, so hList's vectors are not changed, though one pk3 can
     * appear twice in a merged list.
     */
    public static Hashtable groupList(Hashtable hList) {
        Hashtable group = new Hashtable();
        for (Enumeration keys = hList.keys(); keys.hasMoreElements(); ) {
            String oldKey = (String) keys.nextElement();
            String key = getShortName(oldKey);
            if (key == null)
                key = new String(oldKey);
            Vector newList = (Vector) ((Vector) hList.get(oldKey)).clone();
            if (!group.containsKey(key))
                group.put(key, newList);
            else
                ((Vector) group.get(key)).addAll(newList);
        }

        return group;
    }

    private static final String IGNORE_LIST[] = {
            "beta", "Beta", "BETA", "final", "Final", "FINAL"
    };

    /**
     * Tokens are split on "_" and the longest one wins, with the earlier kept on a tie; an ignore
     * word anywhere inside a token rejects it, so alphabeta is skipped. E.g. radar2_b3 picks
     * radar2, then loses the 2 and gives radar.
     */
    public static String getShortName(String name) {
        String best = "";
        StringTokenizer tk = new StringTokenizer(name);
        // Longest "_"-separated part that is not a beta/final marker
        do {
            if (!tk.hasMoreTokens())
                break;
            String word = tk.nextToken("_");
            boolean bad = false;
            for (int i = 0; i < IGNORE_LIST.length && !bad; i++)
                if (word.indexOf(IGNORE_LIST[i]) >= 0)
                    bad = true;

            if (!bad && word.length() > best.length())
                best = word;
        } while (true);
        String numBuf = "";
        // Strip trailing digits; a part made only of digits is kept whole
        try {
            do {
                String num = best.substring(best.length() - 1);
                Integer.parseInt(num);
                numBuf = num + numBuf;
                best = best.substring(0, best.length() - 1);
            } while (true);
        } catch (NumberFormatException e) {
        } catch (StringIndexOutOfBoundsException e) {
            // An all-digit best is emptied by the loop, and substring(-1) then throws, which is
            // how that case is detected; numBuf holds the digits in order, e.g. 123.
            best = numBuf;
        }

        // null when no token qualified, e.g. beta_final, so groupList keeps the original key.
        return best == "" ? null : best;
    }

    public Hashtable getCampaigns() {
        return hCampaigns;
    }

    public Hashtable getMaps() {
        return hMaps;
    }

    public Hashtable getConfigs() {
        return hConfigs;
    }

    public Hashtable getDemos() {
        return hDemos;
    }

    public Hashtable getOthers() {
        return hOthers;
    }

    /**
     * Returns the field itself, so changes the caller makes affect this checker.
     */
    public Vector getConfigList() {
        return vConfigList;
    }

    public Vector getDemoList() {
        return vDemoList;
    }

    /**
     * Accepts every subdirectory so that listValidFiles can recurse, and files whose lowercased
     * name ends in one of the extensions, e.g. Map.PK3 but not map.pk3.bak.
     */
    public class CampaignFilter implements FilenameFilter {
        private final String EXTENSION[] = {
                "pk3", "cfg", "dm_83", "dm_84"
        };

        public boolean accept(File dir, String name) {
            File f = new File(dir, name);
            if (f.isDirectory())
                return true;
            name = name.toLowerCase();
            for (int i = 0; i < EXTENSION.length; i++)
                if (name.endsWith("." + EXTENSION[i]))
                    return true;

            return false;
        }

    }

}
