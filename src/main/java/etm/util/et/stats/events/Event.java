/*
 * Base for all timestamped player events, and home of the stream format that every event shares: a
 * "Name:version" UTF header followed by the subclass's own fields. loadEventFromStream picks the
 * subclass from the header prefix, passes the version to that subclass's loadFromStream, and
 * upgrades old unknown events by parsing them again. Events order by time.
 */
package etm.util.et.stats.events;

import etm.util.et.stats.Map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Event implements Comparable {

    protected long time;

    protected String player;


    protected Event() {
        // Leaves time at 0 and player at "" for loadFromStream to fill.
        player = "";
    }


    protected Event(long time, String player) {
        this.time = time;
        setPlayer(player);
    }


    public long getTime() {
        return time;
    }


    public void setTime(long time) {
        this.time = time;
    }


    public String getPlayer() {
        return player;
    }


    public void setPlayer(String player) {
        // Stores "" for null, so getPlayer never returns null and writeUTF in saveToStream gets a
        // string.
        this.player = player == null ? "" : new String(player);
    }


    public abstract String getHeader();


    public abstract void saveToStream(DataOutputStream dos) throws IOException;


    public static void saveEventToStream(Event ev, DataOutputStream dos) throws IOException {
        // Header first and body second is the pair that loadEventFromStream expects.
        dos.writeUTF(ev.getHeader());
        ev.saveToStream(dos);
    }


    public abstract void loadFromStream(DataInputStream dis, int version) throws IOException;


    public static Event loadEventFromStream(DataInputStream dis) throws IOException {
        // The longer names must be tested before their prefixes, since "ScoreBoard", "WeaponBoard"
        // and "ExpBoard" also start with "Score", "Weapon" and "Exp"; a header that matches none
        // gives null without reading a body.
        String header = dis.readUTF();
        Event ev = null;
        if (header.startsWith("Frag")) {
            ev = new FragEvent();
        }
        else if (header.startsWith("Team")) {
            ev = new TeamEvent();
        }
        else if (header.startsWith("Chat")) {
            ev = new ChatEvent();
        }
        else if (header.startsWith("PickedUp")) {
            ev = new PickedUpEvent();
        }
        else if (header.startsWith("Connect")) {
            ev = new ConnectEvent();
        }
        else if (header.startsWith("Unknown")) {
            ev = new UnknownEvent();
        }
        else if (header.startsWith("ScoreBoard")) {
            ev = new ScoreBoard();
        }
        else if (header.startsWith("WeaponBoard")) {
            ev = new WeaponBoard();
        }
        else if (header.startsWith("ExpBoard")) {
            ev = new ExpBoard();
        }
        else if (header.startsWith("Score")) {
            ev = new ScoreStats();
        }
        else if (header.startsWith("Weapon")) {
            ev = new WeaponStats();
        }
        else if (header.startsWith("Exp")) {
            ev = new ExpStats();
        }
        if (ev != null) {
            // The version is the text after the first ':', e.g. "Chat:2" gives 2.
            int version = Integer.parseInt(header.substring(header.indexOf(':') + 1));
            ev.loadFromStream(dis, version);
            // Older files stored some events as unknown; try to parse them again
            if (ev instanceof UnknownEvent) {
                UnknownEvent ue = (UnknownEvent) ev;
                Event newEvent = null;
                // Versions up to 2 are tried as frag lines, and version 1 is also tried as a
                // connect line; if neither matches, the UnknownEvent is kept.
                if (version <= 2) {
                    newEvent = (new FragEvent.Parser()).parseLine(ue.getTime(), ue.getLine(), Map.MOD_NOQUARTER);
                }
                if (version <= 1 && newEvent == null) {
                    newEvent = (new ConnectEvent.Parser()).parseLine(ue.getTime(), ue.getLine(), Map.MOD_ETMAIN);
                }
                if (newEvent != null) {
                    ev = newEvent;
                }
            }
        }
        return ev;
    }


    /**
     * Orders by time only; any object that is not an Event compares as equal.
     */
    public int compareTo(Object obj) {
        if (obj instanceof Event) {
            Event ev = (Event) obj;
            if (time > ev.getTime()) {
                return 1;
            }
            return time >= ev.getTime() ? 0 : -1;
        }
        else {
            return 0;
        }
    }

}
