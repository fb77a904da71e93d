/*
 * A chat or voice message from a player, with the kind and scope packed into one int: the kind in
 * the high nibble and the scope in the low nibble, e.g. TYPE_CHAT (0x20) with SCOPE_TEAM (2) gives
 * 0x22. The Parser splits "name: text" lines, treats a "[skipnotify]: " prefix as voice, and finds
 * team or fireteam scope from a bracketed name that ends in a map coordinate. Version 1 streams
 * stored the scope only inside the name, so loading them sends the line through the Parser again.
 */
package etm.util.et.stats.events;

import etm.util.et.stats.LineParser;
import etm.util.et.stats.Map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChatEvent extends Event {

    public static final String FILE_HEADER = "Chat";

    public static final int EVENT_VERSION = 2;

    public static final int TYPE_VOICE = 0x10;

    public static final int TYPE_CHAT = 32;

    /**
     * 0xF0 keeps the kind bits, the TYPE_ values.
     */
    public static final int TYPE_MASK = 240;

    public static final int SCOPE_GLOBAL = 1;

    public static final int SCOPE_TEAM = 2;

    public static final int SCOPE_FIRETEAM = 3;

    /**
     * 0x0F keeps the scope bits, the SCOPE_ values.
     */
    public static final int SCOPE_MASK = 15;

    protected int type;

    protected String line;


    public ChatEvent() {
    }


    public ChatEvent(long time, String player, int type, int scope, String line) {
        super(time, player);
        // Works only while type uses just the high nibble and scope just the low one, as the
        // constants do.
        this.type = type | scope;
        setLine(line);
    }


    public String getHeader() {
        return FILE_HEADER + ":" + EVENT_VERSION;
    }


    public void saveToStream(DataOutputStream dos) throws IOException {
        dos.writeLong(time);
        dos.writeUTF(player);
        dos.writeInt(type);
        dos.writeUTF(line);
    }


    public void loadFromStream(DataInputStream dis, int version) throws IOException {
        time = dis.readLong();
        player = dis.readUTF();
        type = dis.readInt();
        line = dis.readUTF();
        // Rebuilds "player: line" and parses it again to take the scope out of the name, e.g.
        // stored player "(Bob) (A,1)" becomes player "Bob" with team scope; the kind bits already
        // read are kept.
        if (version < 2) {
            ChatEvent ce = (ChatEvent) (new Parser()).parseLine(0L, player + ": " + line, Map.MOD_ETMAIN);
            player = new String(ce.player);
            setScope(ce.getScope());
            line = new String(ce.line);
        }
    }


    public String getLine() {
        return line;
    }


    public void setLine(String line) {
        this.line = line == null ? "" : new String(line);
    }


    public int getType() {
        return type & TYPE_MASK;
    }


    public void setType(int type) {
        // Keeps the scope bits and ORs in the new kind, e.g. 0x12 with setType(0x20) gives 0x22.
        this.type = this.type & SCOPE_MASK | type;
    }


    public int getScope() {
        return type & SCOPE_MASK;
    }


    public void setScope(int scope) {
        // Keeps the kind bits and ORs in the new scope, e.g. 0x22 with setScope(3) gives 0x23.
        type = type & TYPE_MASK | scope;
    }


    public String toString() {
        // Kinds or scopes that are not known add no text, e.g. a team chat prints "[chat, team]
        // Bob: hi".
        String s = "[";
        switch (getType()) {
        case TYPE_VOICE:
            s = s + "voice chat, ";
            break;

        case TYPE_CHAT:
            s = s + "chat, ";
            break;
        }
        switch (getScope()) {
        case SCOPE_GLOBAL:
            s = s + "global";
            break;

        case SCOPE_TEAM:
            s = s + "team";
            break;

        case SCOPE_FIRETEAM:
            s = s + "fireteam";
            break;
        }
        s = s + "] ";
        s = s + getPlayer() + ": " + getLine();
        return s;
    }


    public static class Parser implements LineParser {

        /**
         * The mod argument is not used. Lines with no ": ", or whose speaker is "TEAM KILL", are
         * not chat and give null.
         */
        public Event parseLine(long time, String line, int mod) {
            int type = -1;
            String player = null;
            String chat = null;
            if (line.startsWith("[skipnotify]: ")) {
                type = TYPE_VOICE;
                // Cuts up to the first ':' plus the following space, so the rest starts with the
                // speaker.
                line = line.substring(line.indexOf(":") + 2);
            }
            else {
                type = TYPE_CHAT;
            }
            int index = line.indexOf(": ");
            if (index < 0) {
                return null;
            }
            if (line.substring(0, index).equals("TEAM KILL")) {
                return null;
            }
            player = line.substring(0, index);
            int scope = getScope(player);
            player = getPlayer(player, scope);
            chat = line.substring(index + 2);
            return new ChatEvent(time, player, type, scope, chat);
        }


        public int getScope(String player) {
            int scope = -1;
            char start;
            if (player.startsWith("(") && player.endsWith(")")) {
                start = '(';
                scope = SCOPE_TEAM;
            }
            else
            if (player.startsWith("<") && player.endsWith(">")) {
                start = '<';
                scope = SCOPE_FIRETEAM;
            }
            else {
                return SCOPE_GLOBAL;
            }
            // Team and fireteam chat end with a map coordinate such as "A,1"
            String coord = player.substring(player.lastIndexOf(start) + 1, player.length() - 1);
            try {
                // A coordinate shorter than three characters makes charAt throw and is caught
                // below as global; a bracketed name with no coordinate, such as "(Bob)", is also
                // global.
                if (Character.isLetter(coord.charAt(0)) && coord.charAt(1) == ',' && Character.isDigit(coord.charAt(2))) {
                    return scope;
                }
                else {
                    return SCOPE_GLOBAL;
                }
            }
            catch (Exception e) {
                return SCOPE_GLOBAL;
            }
        }


        public String getPlayer(String player, int scope) {
            char end;
            switch (scope) {
            case SCOPE_TEAM:
                end = ')';
                break;

            case SCOPE_FIRETEAM:
                end = '>';
                break;

            default:
                return player;
            }
            // Two cuts at the last closing bracket: "(Bob) (A,1)" becomes "Bob) (A,1" and then
            // "Bob".
            player = player.substring(1, player.lastIndexOf(end));
            player = player.substring(0, player.lastIndexOf(end));
            return player;
        }

    }

}
