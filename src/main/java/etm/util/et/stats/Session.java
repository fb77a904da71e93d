/*
 * Keeps a start time, a span and a list of Map objects held in their natural order, and stores
 * them in a binary file. The file holds a UTF header, the start time, and then each map's own
 * stream data back to back, with no count, so loading reads maps until end of file. The span is
 * not written, so a loaded session keeps whatever span it had before (-1 for a session built from
 * a file name). The no-argument save and load, rename and delete all resolve paths under a
 * relative "stats" folder, so they depend on the working directory. readFolderSessions turns every
 * readable file in a folder into a session.
 */
package etm.util.et.stats;

import etm.util.StringTable;
import etm.util.ui.ProgressDialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

public class Session implements Comparable {

    /**
     * Milliseconds since the epoch; the no-argument constructor takes the current time.
     */
    protected long startTime;

    /**
     * Length added to startTime to get the end time in merge; setSpanTime clamps negative values
     * to 0.
     */
    protected long spanTime;

    /**
     * Map objects in their natural order; addMap, merge and loadFromFile re-sort with
     * Collections.sort, so the elements must be mutually Comparable.
     */
    protected Vector maps;

    /**
     * Bare file name relative to the "stats" folder; loadFromFile, rename and delete build their
     * paths from it.
     */
    protected String filename;

    protected static final String FILE_HEADER = "SESSION_DAT:1";


    public Session() {
        this(new Date().getTime());
    }


    public Session(long startTime) {
        this(startTime, 0);
    }


    public Session(long startTime, long spanTime) {
        this.startTime = -1;
        this.spanTime = -1;
        maps = new Vector();
        filename = null;
        this.startTime = startTime;
        this.spanTime = spanTime;
    }


    /**
     * Start and span stay -1 until loadFromFile() reads the start time from "stats/<filename>".
     */
    public Session(String filename) {
        startTime = -1;
        spanTime = -1;
        maps = new Vector();
        this.filename = null;
        this.filename = filename;
    }


    public Vector getMaps() {
        // Returns the live vector, so callers that change it change the session, and its ordering,
        // directly.
        return maps;
    }


    public Map getMap(int index) {
        return (Map) maps.get(index);
    }


    public void addMap(Map newMap) {
        if (newMap == null) {
            return;
        }
        // Sorts only when the new map is older than the current last one, so adding maps in order
        // never sorts; e.g. last map at 500, new map at 300, so the vector is re-sorted after the
        // add.
        boolean sort = false;
        if (maps.size() == 0) {
            sort = false;
        }
        else if (newMap.getStartTime() < ((Map) maps.get(maps.size() - 1)).getStartTime()) {
            sort = true;
        }
        maps.add(newMap);
        if (sort) {
            Collections.sort(maps);
        }
    }


    public boolean removeMap(Map map) {
        return maps.remove(map);
    }


    public Map removeMap(int index) {
        return (Map) maps.remove(index);
    }


    public int size() {
        return maps.size();
    }


    public long getStartTime() {
        return startTime;
    }


    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }


    public long getSpanTime() {
        return spanTime;
    }


    public void setSpanTime(long spanTime) {
        if (spanTime < 0) {
            this.spanTime = 0;
        }
        else {
            this.spanTime = spanTime;
        }
    }


    public String getFilename() {
        return filename;
    }


    public void setFilename(String filename) {
        this.filename = filename;
    }


    public void merge(Session session) {
        // The result spans both sessions; e.g. 100+50 (end 150) merged with 120+100 (end 220)
        // keeps start 100 and gets span 120, while merging with 80+10 gives start 80 and span 70.
        long endTime = session.getStartTime() + session.getSpanTime();
        if (endTime < startTime + spanTime) {
            endTime = startTime + spanTime;
        }
        if (startTime > session.getStartTime()) {
            startTime = session.getStartTime();
        }
        spanTime = endTime - startTime;
        // The other session's map objects are added by reference and duplicates are kept, then one
        // sort restores the order.
        maps.addAll(session.getMaps());
        Collections.sort(maps);
    }


    public boolean saveToFile() {
        // Names the file after the start time, e.g. start 1000 gives "stats/1000.dat", which
        // toString later shows as a date.
        return saveToFile("stats" + File.separator + startTime + ".dat");
    }


    public boolean saveToFile(String filename) {
        File dat = new File(filename);
        // A read-only existing file makes the method fail before anything is deleted.
        if (dat.exists() && !dat.canWrite()) {
            return false;
        }
        if (dat.exists()) {
            dat.delete();
        }
        try {
            dat.createNewFile();
        }
        catch (IOException e) {
            System.err.println("Cannot create : " + filename);
            return false;
        }
        DataOutputStream dos;
        boolean result;
        try {
            dos = new DataOutputStream(new FileOutputStream(filename));
            result = false;
        }
        catch (FileNotFoundException e) {
            System.err.println("Unable to open : " + filename);
            return false;
        }
        // The header must come first; if a map fails to write, the stack trace is printed, the
        // partly written file stays on disk and false is returned.
        try {
            writeHeaderToFile(dos);
            for (int i = 0; i < maps.size(); i++) {
                ((Map) maps.get(i)).saveToStream(dos);
            }

            result = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Runs on both success and failure; close errors are ignored, so the result depends
            // only on the writes above.
            dos.flush();
            dos.close();
        }
        catch (IOException ignored) {
        }
        return result;
    }


    /**
     * Writes a UTF string followed by an 8-byte start time, the same order that loadFromFile reads
     * back.
     */
    public void writeHeaderToFile(DataOutputStream dos) throws IOException {
        dos.writeUTF(FILE_HEADER);
        dos.writeLong(startTime);
        dos.flush();
    }


    public boolean loadFromFile() {
        return loadFromFile("stats" + File.separator + filename);
    }


    public boolean loadFromFile(String filename) {
        File dat = new File(filename);
        // The bare name is stored even if the load fails, so later rename and delete look in the
        // "stats" folder, not in the folder this file came from.
        this.filename = dat.getName();
        if (!dat.exists() || !dat.canRead()) {
            return false;
        }
        DataInputStream dis;
        boolean result;
        try {
            dis = new DataInputStream(new FileInputStream(filename));
            result = false;
        }
        catch (FileNotFoundException e) {
            System.err.println("Unable to open : " + filename);
            return false;
        }
        try {
            String header = dis.readUTF();
            // The thrown IOException is caught below, which prints the message and returns false;
            // by then the maps are untouched because the vector is replaced only after this check.
            if (!header.equals(FILE_HEADER)) {
                throw new IOException("Wrong file format");
            }
            startTime = dis.readLong();
            // Existing maps are discarded; if a read fails with something other than EOF, the maps
            // read so far stay and false is returned.
            maps = new Vector();
            try {
                // Maps are read until the end of the file is reached
                do {
                    // A map is added only after its whole record is read, so a record cut short by
                    // end of file is dropped.
                    Map map = new Map();
                    map.loadFromStream(dis);
                    maps.add(map);
                } while (true);
            }
            catch (EOFException e) {
                // Reaching end of file is the normal way to finish, so success is set only here.
                Collections.sort(maps);
                result = true;
            }
        }
        catch (IOException e) {
            System.out.println(e.getMessage() + " : " + filename);
        }
        try {
            dis.close();
        }
        catch (IOException ignored) {
        }
        return result;
    }


    public static Session readSession(String filename) {
        // The current time set by this constructor is overwritten by the start time read from the
        // file.
        Session s = new Session();
        if (!s.loadFromFile(filename)) {
            return null;
        }
        else {
            return s;
        }
    }


    public static Vector readFolderSessions(String folder) {
        return readFolderSessions(folder, null);
    }


    /**
     * Every entry in the folder is tried; files whose header does not match simply load as nothing
     * and are skipped.
     */
    public static Vector readFolderSessions(String folder, ProgressDialog dlg) {
        File dir = new File(folder);
        if (dir.exists() && dir.canRead()) {
            File files[] = dir.listFiles();
            String prefix = "";
            if (dlg != null) {
                prefix = (String) StringTable.getGroup("stats").get("stLoadingSession");
                dlg.initPBar(0, files.length);
            }
            Vector sessions = new Vector();
            for (int i = 0; i < files.length; i++) {
                if (dlg != null) {
                    dlg.setStatus(prefix + files[i].getName());
                }
                Session s = readSession(files[i].getAbsolutePath());
                if (s != null) {
                    sessions.add(s);
                }
                if (dlg == null) {
                    continue;
                }
                // Cancelling throws away every session loaded so far; without a dialog the loop
                // never checks for cancellation.
                if (dlg.isCancelled()) {
                    return null;
                }
                dlg.setPBarValue(i + 1);
            }

            // Null stands equally for an unreadable folder, a cancelled load or a folder with no
            // loadable sessions.
            return sessions.isEmpty() ? null : sessions;
        }
        else {
            return null;
        }
    }


    public boolean rename(String newName) {
        // Adds the extension if it is missing, e.g. "match" becomes "stats/match.dat"; the stored
        // name changes only if the rename succeeds.
        if (!newName.endsWith(".dat")) {
            newName = newName + ".dat";
        }
        File old = new File("stats" + File.separator + filename);
        File newFile = new File("stats" + File.separator + newName);
        if (!old.renameTo(newFile)) {
            return false;
        }
        else {
            filename = newName;
            return true;
        }
    }


    public boolean delete() {
        File f = new File("stats" + File.separator + filename);
        if (f.delete()) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Orders by start time only; any object that is not a Session compares as equal.
     */
    public int compareTo(Object obj) {
        if (obj instanceof Session) {
            Session s = (Session) obj;
            if (startTime > s.getStartTime()) {
                return 1;
            }
            return startTime >= s.getStartTime() ? 0 : -1;
        }
        else {
            return 0;
        }
    }


    public String toString() {
        // Strips the extension and, if what remains is a number, shows it as a local date and
        // time, e.g. "1000.dat" becomes the date 1000 ms after the epoch; a name with no '.' makes
        // substring throw, so it is shown whole, and a name that is not a number is shown without
        // its extension.
        String name = filename;
        try {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        catch (Exception ignored) {
        }
        try {
            long time = Long.parseLong(name);
            name = DateFormat.getDateTimeInstance().format(new Date(time));
        }
        catch (Exception ignored) {
        }
        return name;
    }


    public static class Parser {

        /**
         * Starts a new Map at the given time only for a line that begins with the startup marker;
         * any other line returns null.
         */
        public Map parseLineToMap(long time, String line) {
            if (line.startsWith("----- FS_Startup -----")) {
                return new Map(time);
            }
            else {
                return null;
            }
        }

    }

}
