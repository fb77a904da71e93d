/*
 * Records a player connecting, entering the game or disconnecting. The Parser finds these by the
 * end of the line, and the "[skipnotify]" prefix decides which of them count. The stream holds
 * time, player and type; version 1 streams have no time, so such events load with time 0.
 */
package etm.util.et.stats.events;

import etm.util.et.stats.LineParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectEvent extends Event {

    public static final String FILE_HEADER = "Connect";

    public static final int EVENT_VERSION = 2;

    /**
     * The TYPE_ values are the index in ETMAIN_STRINGS plus one, which the Parser depends on.
     */
    public static final int TYPE_CONNECT = 1;

    public static final int TYPE_ENTERED = 2;

    public static final int TYPE_DISCONNECT = 3;

    protected int type;


    public ConnectEvent() {
    }


    public ConnectEvent(long time, String player, int type) {
        super(time, player);
        this.type = type;
    }


    public String getHeader() {
        return FILE_HEADER + ":" + EVENT_VERSION;
    }


    public void saveToStream(DataOutputStream dos) throws IOException {
        dos.writeLong(time);
        dos.writeUTF(player);
        dos.writeInt(type);
    }


    public void loadFromStream(DataInputStream dis, int version) throws IOException {
        // Version 1 records start with the player, so reading a long here would misalign the
        // stream.
        if (version >= 2) {
            time = dis.readLong();
        }
        player = dis.readUTF();
        type = dis.readInt();
    }


    public int getType() {
        return type;
    }


    public void setType(int type) {
        this.type = type;
    }


    public String toString() {
        // Returns null for any other type value.
        switch (type) {
        case TYPE_CONNECT:
            return player + " connected.";

        case TYPE_ENTERED:
            return player + " entered the game.";

        case TYPE_DISCONNECT:
            return player + " disconnected.";

        default:
            return null;
        }
    }


    public static class Parser implements LineParser {

        private final String ETMAIN_STRINGS[] = {
            " connected", " entered the game", " disconnected"
        };


        public Event parseLine(long time, String line, int mod) {
            boolean skip = false;
            if (line.startsWith("[skipnotify]")) {
                skip = true;
                line = line.substring("[skipnotify]".length());
            }
            int type = -1;
            // The three endings cannot overlap, since " connected" needs a space right before
            // "connected" while "disconnected" has an 's' there, so at most one matches.
            for (int i = 0; i < ETMAIN_STRINGS.length; i++) {
                if (line.endsWith(ETMAIN_STRINGS[i])) {
                    type = i;
                }
            }

            // "entered the game" only counts when prefixed by [skipnotify], the others only without it
            if (type >= 0 && (type != 1 || skip) && (type == 1 || !skip)) {
                // E.g. "[skipnotify]Bob entered the game" gives index 1, player "Bob" and
                // TYPE_ENTERED; "Bob connected" gives TYPE_CONNECT; "Bob entered the game" without
                // the prefix gives null.
                String player = line.substring(0, line.length() - ETMAIN_STRINGS[type].length());
                type++;
                return new ConnectEvent(time, player, type);
            }
            else {
                return null;
            }
        }

    }

}
