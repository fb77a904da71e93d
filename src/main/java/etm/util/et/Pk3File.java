/*
 * Describes one pk3 archive by the names of its entries, sorted into four lists by suffix, plus an
 * optional CRC. collectInfo and collectFileList fill these from disk, while saveToStream and
 * loadFromStream write and read the same fields in the same order, so a cached record can stand in
 * for a fresh scan. openConfigEntry reopens the archive to parse one listed config by its index.
 */
package etm.util.et;

import etm.util.Settings;
import etm.util.Util;
import etm.util.et.script.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Pk3File extends ETFile {
    /**
     * -1 means no checksum was computed.
     */
    protected long crc = -1;
    /**
     * Entry names as stored in the zip, folder prefix included; null until collectFileList or a
     * setter fills them.
     */
    protected Vector bsp;
    protected Vector campaign;
    protected Vector arena;
    protected Vector config;

    public Pk3File(String path) {
        super(path);
    }

    public Pk3File(File parent, String child) {
        super(parent, child);
    }

    public Pk3File(String parent, String child) {
        super(parent, child);
    }

    public Pk3File(URI uri) {
        super(uri);
    }

    /**
     * Checksums the whole archive only when the rotation settings have calcCRC set to 1; if the
     * lookup yields null, the resulting NullPointerException is caught and the CRC becomes -1.
     */
    public void collectInfo() {
        try {
            if (((String) Settings.getGroup("rotation").get("calcCRC")).equals("1"))
                crc = Util.calcCRC32(getAbsolutePath());
            else
                crc = -1;
        } catch (NullPointerException e) {
            crc = -1;
        }
    }

    /**
     * Returns false when the archive cannot be opened, leaving the four lists as they were; once
     * it opens, all four are replaced with fresh lists before scanning.
     */
    public boolean collectFileList() {
        ZipFile pk3 = null;
        try {
            pk3 = new ZipFile(getAbsolutePath());
        } catch (IOException e) {
            System.err.println("Cannot open : " + getAbsolutePath());
            return false;
        }
        bsp = new Vector();
        campaign = new Vector();
        arena = new Vector();
        config = new Vector();
        try {
            // Suffixes are tested in this order, so each entry lands in at most one list; matching
            // is case-sensitive, so MAP.BSP is not counted.
            for (Enumeration entries = pk3.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String name = entry.getName();
                if (name.endsWith(".bsp"))
                    bsp.add(name);
                else if (name.endsWith(".campaign"))
                    campaign.add(name);
                else if (name.endsWith(".arena"))
                    arena.add(name);
                else if (name.endsWith(".cfg"))
                    config.add(name);
            }

        } catch (InternalError e) {
            // Returns false with the lists holding only the entries read before the error.
            System.err.println("Cannot open : " + getAbsolutePath());
            return false;
        }
        try {
            // A close failure is only printed; the lists are already complete, so the method still
            // reports success.
            pk3.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Field order must match loadFromStream: path, CRC, then the bsp, campaign, arena and config
     * lists.
     */
    public void saveToStream(DataOutputStream dat) throws IOException {
        dat.writeUTF(getAbsolutePath());
        dat.writeLong(crc);
        writeVectorToStream(dat, bsp);
        writeVectorToStream(dat, campaign);
        writeVectorToStream(dat, arena);
        writeVectorToStream(dat, config);
    }

    /**
     * A null list is written as count 0 and so reads back as an empty list, not null; e.g. [a.bsp,
     * b.bsp] is written as 2, "a.bsp", "b.bsp".
     */
    private static void writeVectorToStream(DataOutputStream dat, Vector v) throws IOException {
        if (v == null) {
            dat.writeInt(0);
            return;
        }
        dat.writeInt(v.size());
        for (int i = 0; i < v.size(); i++)
            dat.writeUTF((String) v.get(i));
    }

    /**
     * Rebuilds the record without opening the archive: the CRC and all four lists come only from
     * the stream.
     */
    public static Pk3File loadFromStream(DataInputStream dat) throws IOException {
        Pk3File pk3 = new Pk3File(dat.readUTF());
        pk3.setCRC32(dat.readLong());
        pk3.setBspList(readVectorFromStream(dat));
        pk3.setRotationList(readVectorFromStream(dat));
        pk3.setArenaList(readVectorFromStream(dat));
        pk3.setConfigList(readVectorFromStream(dat));
        return pk3;
    }

    private static Vector readVectorFromStream(DataInputStream dat) throws IOException {
        Vector list = new Vector();
        // A count of zero or less yields an empty list.
        for (int size = dat.readInt(); size > 0; size--)
            list.add(dat.readUTF());
        return list;
    }

    /**
     * index selects from the config list, so collectFileList or setConfigList must have run first;
     * returns null if the archive cannot be opened. The config is parsed before the archive is
     * closed because the reader is backed by the open archive.
     */
    public Config openConfigEntry(int index) {
        Reader in;
        ZipFile pk3;
        try {
            pk3 = new ZipFile(getAbsolutePath());
            in = new InputStreamReader(pk3.getInputStream(pk3.getEntry((String) config.get(index))));
        } catch (IOException e) {
            System.err.println("Unable to open the file");
            return null;
        }
        Config cfg = Config.loadConfigFromStream(in);
        try {
            pk3.close();
        } catch (IOException e) {
        }
        return cfg;
    }

    public void setCRC32(long crc) {
        this.crc = crc;
    }

    public void setBspList(Vector list) {
        bsp = list;
    }

    /**
     * The campaign list is set and read under the rotation name.
     */
    public void setRotationList(Vector list) {
        campaign = list;
    }

    public void setArenaList(Vector list) {
        arena = list;
    }

    public void setConfigList(Vector list) {
        config = list;
    }

    public long getCRC() {
        return crc;
    }

    public Vector getBspList() {
        return bsp;
    }

    public Vector getRotationList() {
        return campaign;
    }

    public Vector getArenaList() {
        return arena;
    }

    public Vector getConfigList() {
        return config;
    }
}
