/*
 * A board of ExpStats rows. validateEntry clears each row's time and player, so rows are found
 * only by skill type. The Parser opens a board when a line contains either skills header, and then
 * hands the following lines to ExpStats.Parser.
 */
package etm.util.et.stats.events;

public class ExpBoard extends BoardEvent {

    public static final String FILE_HEADER = "ExpBoard";

    public static final int EVENT_VERSION = 1;


    public ExpBoard() {
    }


    public ExpBoard(long time) {
        super(time);
    }


    public String getHeader() {
        return FILE_HEADER + ":" + EVENT_VERSION;
    }


    /**
     * Because every accepted entry has time 0, addEntry never finds one older than the last and
     * never sorts, so rows stay in the order they were added.
     */
    public boolean validateEntry(Event entry) {
        if (entry instanceof ExpStats) {
            entry.setTime(0L);
            entry.setPlayer(null);
            return true;
        }
        else {
            return false;
        }
    }


    public BoardEntryEvent createBlankEntry() {
        return new ExpStats();
    }


    /**
     * Returns the first row with that skill type, or null if there is none.
     */
    public ExpStats getEntry(int skillType) {
        for (int i = 0; i < entries.size(); i++) {
            ExpStats es = (ExpStats) entries.get(i);
            if (es.getSkillType() == skillType) {
                return es;
            }
        }

        return null;
    }


    public static class Parser extends BoardParser {

        private final String ETMAIN_HEADER = "Skills         Level/Points  Medals";

        private final String ETPUB_HEADER = "Skills         Level/Points";


        public Parser() {
            entryParser = new ExpStats.Parser();
        }


        public Event parseLine(long time, String line, int mod) {
            // Rows inside an open board go to the entry parser first; the header check runs only
            // when that gives null, that is, outside a board or when a board has just ended.
            Event ev = super.parseLine(time, line, mod);
            if (ev != null) {
                return ev;
            }
            if (line.indexOf(ETMAIN_HEADER) >= 0 || line.indexOf(ETPUB_HEADER) >= 0) {
                inBoard = true;
                return new ExpBoard(time);
            }
            else {
                return null;
            }
        }

    }

}
