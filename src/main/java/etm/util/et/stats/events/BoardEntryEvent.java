/*
 * Abstract base for one row of a board event, which subclasses present as table columns and
 * combine through merge. The nested EntryParser gives row parsers helpers to drop a "[skipnotify]"
 * prefix, read a row's name words and parse its numeric columns.
 */
package etm.util.et.stats.events;

import java.util.StringTokenizer;

public abstract class BoardEntryEvent extends Event {

    public BoardEntryEvent() {
    }


    public BoardEntryEvent(long time, String player) {
        super(time, player);
    }


    /**
     * BoardEvent.merge calls this on each existing row and stops at the first one that returns
     * true; a blank row from createBlankEntry has to accept the entry, or an error is printed.
     */
    public abstract boolean merge(BoardEntryEvent entry);


    public abstract int getColumnCount();


    public abstract Object getColumnValue(int column);


    public abstract String getColumnName(int column);


    protected static abstract class EntryParser {

        /**
         * Splits on whitespace, '/', '(' and ')' and parses each token as an int, e.g. "3/120 (5)"
         * gives [3, 120, 5]; any token that is not a number throws NumberFormatException.
         */
        protected int[] getColumns(String line) {
            int columns[] = null;
            StringTokenizer tk = new StringTokenizer(line, " \t\n\r\f/()");
            columns = new int[tk.countTokens()];
            int i = 0;
            while (tk.hasMoreTokens()) {
                columns[i] = Integer.parseInt(tk.nextToken());
                i++;
            }
            return columns;
        }


        protected String cleanLine(String line) {
            // Drops everything up to and including the first ']' after the first character.
            if (line.startsWith("[skipnotify]")) {
                line = line.substring(line.indexOf(']', 1) + 1);
            }
            return line;
        }


        /**
         * Joins the leading tokens that are not numbers with single spaces and stops at the first
         * integer, e.g. "Light Weapons 3 120" gives "Light Weapons"; a line with no words gives
         * "".
         */
        protected String getStringToInt(String line) {
            StringTokenizer tk = new StringTokenizer(line);
            String string = "";
            while (tk.hasMoreTokens()) {
                String token = tk.nextToken();
                try {
                    Integer.parseInt(token);
                }
                catch (NumberFormatException e) {
                    if (!string.equals("")) {
                        string = string + " ";
                    }
                    string = string + token;
                    continue;
                }
                break;
            }
            return string;
        }

    }

}
