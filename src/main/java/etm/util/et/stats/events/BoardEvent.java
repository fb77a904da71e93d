/*
 * A board event holds one timestamp and a list of entry events. addEntry lets the subclass's
 * validateEntry accept and adjust each entry and keeps the list ordered by time. merge folds
 * another board's rows into matching rows or new blank ones. In the stream, the time and entry
 * count come first, then each entry with its own header through Event's static save and load
 * helpers. BoardParser is a small state machine: a subclass sets inBoard when it sees a header
 * line, the following lines go to entryParser, and a null result ends the board.
 */
package etm.util.et.stats.events;

import etm.util.et.stats.IgnoreEventException;
import etm.util.et.stats.LineParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

public abstract class BoardEvent extends Event {

    protected Vector entries;


    public BoardEvent() {
        entries = new Vector();
    }


    public BoardEvent(long time) {
        super(time, null);
        entries = new Vector();
    }


    /**
     * validateEntry runs before the ordering check, so a subclass that rewrites the entry's time
     * changes whether a sort happens.
     */
    public boolean addEntry(Event entry) {
        if (!validateEntry(entry)) {
            return false;
        }
        boolean sort = false;
        if (entries.size() == 0) {
            sort = false;
        }
        else if (entry.getTime() < ((Event) entries.get(entries.size() - 1)).getTime()) {
            sort = true;
        }
        entries.add(entry);
        if (sort) {
            Collections.sort(entries);
        }
        return true;
    }


    public boolean removeEntry(Event entry) {
        return entries.remove(entry);
    }


    public Event removeEntry(int index) {
        return (Event) entries.remove(index);
    }


    public Vector getEntries() {
        return entries;
    }


    public abstract boolean validateEntry(Event event);


    /**
     * The other board's entries must be BoardEntryEvent instances because of the cast; each goes
     * into the first existing row that accepts it, or else into a new blank row.
     */
    public void merge(BoardEvent be) {
        Vector merge = be.getEntries();
        for (int i = 0; i < merge.size(); i++) {
            BoardEntryEvent entry = (BoardEntryEvent) merge.get(i);
            boolean merged = false;
            for (int j = 0; j < entries.size(); j++) {
                BoardEntryEvent e = (BoardEntryEvent) entries.get(j);
                merged = e.merge(entry);
                if (merged) {
                    break;
                }
            }

            if (!merged) {
                BoardEntryEvent e = createBlankEntry();
                if (e.merge(entry)) {
                    // Added through addEntry, so the subclass's validateEntry still applies to the
                    // merged blank row.
                    addEntry(e);
                }
                else {
                    System.err.println("Unable to create blank entry");
                }
            }
        }

    }


    public abstract BoardEntryEvent createBlankEntry();


    public void saveToStream(DataOutputStream dos) throws IOException {
        dos.writeLong(time);
        dos.writeInt(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            Event.saveEventToStream((Event) entries.get(i), dos);
        }

    }


    /**
     * The version is not used; loaded entries are appended to any existing ones, and entries whose
     * header is not recognised come back null and are left out.
     */
    public void loadFromStream(DataInputStream dis, int version) throws IOException {
        time = dis.readLong();
        int size = dis.readInt();
        for (int i = 0; i < size; i++) {
            Event ev = Event.loadEventFromStream(dis);
            if (ev != null) {
                entries.add(ev);
            }
        }

    }


    protected static abstract class BoardParser implements LineParser {

        protected boolean inBoard;

        protected LineParser entryParser;

        protected boolean skippedLine;


        public BoardParser() {
            inBoard = false;
            entryParser = null;
            skippedLine = false;
        }


        /**
         * entryParser is only used while inBoard is true, so a subclass must set it before it sets
         * inBoard.
         */
        public Event parseLine(long time, String line, int mod) {
            if (inBoard) {
                checkSkip(line);
                Event ev = entryParser.parseLine(time, line, mod);
                checkEvent(ev);
                return ev;
            }
            else {
                return null;
            }
        }


        private void checkSkip(String line) {
            // Only the first dashed separator inside a board is dropped; the exception leaves
            // parseLine, and because skippedLine is already set, later dashed lines reach the
            // entry parser.
            if (!skippedLine && line.indexOf("-----------------") >= 0) {
                skippedLine = true;
                throw new IgnoreEventException();
            }
        }


        private void checkEvent(Event ev) {
            // Resets both flags so that the next header starts a new board with its separator
            // skipped again.
            if (ev == null) {
                inBoard = false;
                skippedLine = false;
            }
        }

    }

}
