/*
 * A File for demo recordings that persists itself as nothing more than its absolute path, written
 * and read back as one modified-UTF string by the stream pair below.
 */
package etm.util.et;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;

public class DemoFile extends ETFile {
    public DemoFile(String pathname) {
        super(pathname);
    }

    public DemoFile(String parent, String child) {
        super(parent, child);
    }

    public DemoFile(File parent, String child) {
        super(parent, child);
    }

    public DemoFile(URI uri) {
        super(uri);
    }

    public void saveToStream(DataOutputStream dat) throws IOException {
        dat.writeUTF(getAbsolutePath());
    }

    /**
     * Reads the single string written by saveToStream; no other state is stored or restored.
     */
    public static DemoFile loadFromStream(DataInputStream dat) throws IOException {
        return new DemoFile(dat.readUTF());
    }
}
