/*
 * Wraps the path of a .cfg file: the path alone is written to or read back from a data stream as
 * one UTF string, and the file's text can be parsed into a Config that takes the file's name.
 */
package etm.util.et;

import etm.util.et.script.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;

/** A .cfg file on disk. */
public class ConfigFile extends ETFile {
    public ConfigFile(String pathname) {
        super(pathname);
    }

    /**
     * loadFromStream reads back exactly this one string, so the two methods must keep the same
     * format.
     */
    public void saveToStream(DataOutputStream dat) throws IOException {
        dat.writeUTF(getAbsolutePath());
    }

    public static ConfigFile loadFromStream(DataInputStream dat) throws IOException {
        return new ConfigFile(dat.readUTF());
    }

    /** Returns the parsed file, or null when it cannot be read. */
    public Config loadConfigFromFile() {
        try {
            Config cfg = Config.loadConfigFromStream(new FileReader(this));
            // A null from the parser is passed on as it is, not named.
            if (cfg != null)
                cfg.setName(getName());
            return cfg;
        } catch (IOException e) {
            System.err.println("Unable to open the file : " + getAbsolutePath());
            return null;
        }
    }
}
