/*
 * Wraps File so each path found on disk becomes a typed object: createFile picks a subclass by
 * file extension, while equality and ordering go by absolute path.
 */
package etm.util.et;

import java.io.File;
import java.net.URI;

public class ETFile extends File {
    public ETFile(String pathname) {
        super(pathname);
    }

    public ETFile(String parent, String child) {
        super(parent, child);
    }

    public ETFile(File parent, String child) {
        super(parent, child);
    }

    /**
     * Returns null for directories; the extension test is case-insensitive, e.g. MAP.PK3 gives a
     * Pk3File, and any other extension gives a plain ETFile.
     */
    public static ETFile createFile(File file) {
        if (file.isDirectory())
            return null;
        String name = file.getName().toLowerCase();
        if (name.endsWith(".pk3"))
            return new Pk3File(file.getAbsolutePath());
        if (name.endsWith(".cfg"))
            return new ConfigFile(file.getAbsolutePath());
        if (name.endsWith(".dm_84") || name.endsWith(".dm_83"))
            return new DemoFile(file.getAbsolutePath());
        return new ETFile(file.getAbsolutePath());
    }

    public ETFile(URI uri) {
        super(uri);
    }

    public String toString() {
        return getName();
    }

    /**
     * Plain string order of absolute paths, which is what sorting a list of these uses.
     */
    public int compareTo(File o) {
        return getAbsolutePath().compareTo(o.getAbsolutePath());
    }

    /**
     * A String is compared with the absolute path directly, so a list lookup can match a path
     * string as well as a File.
     */
    public boolean equals(Object o) {
        if (o instanceof String) {
            return getAbsolutePath().compareTo(o + "") == 0;
        } else if (o instanceof File) {
            return compareTo((File) o) == 0;
        }
        return false;
    }
}
