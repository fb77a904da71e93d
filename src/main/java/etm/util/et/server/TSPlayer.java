package etm.util.et.server;

import java.util.StringTokenizer;

/**
 * This class is used to represent a Players Data on a Teamspeak server.
 * 
 * Note: while this is public, its not expected to be used outside of TSServer.
 * 
 */
public class TSPlayer {

    /**
     * Player ID
     */
    private int p_id;

    /**
     * Channel ID - The Channel ID the Player Resides In
     */
    private int c_id;

    /**
     * Packets Sent
     */
    private int ps;

    /**
     * Bytes Sent
     */
    private int bs;

    /**
     * Packets Received
     */
    private int pr;

    /**
     * Bytes Received
     */
    private int br;

    /**
     * Packet Loss
     */
    private int pl;

    /**
     * Ping - Measured in Milliseconds
     */
    private int ping;

    /**
     * Login Time - Measured in Seconds
     */
    private int logintime;

    /**
     * Idle Time - Measured in Seconds
     */
    private int idletime;

    /**
     * Channel Privileges
     * 
     * 0x0001 - CA 0x0002 - O 0x0004 - V 0x0008 - AO 0x0010 - AV
     */
    private int cprivs;

    /**
     * Player Privileges
     * 
     * 0x0001 - SA 0x0002 - Allow_Registration? 0x0004 - Registered 0x0010 -
     * Stickey
     */
    private int pprivs;

    /**
     * Player Flags
     * 
     * 0x0001 - Channel Commander? 0x0002 - Voice Request? 0x0004 - Dont Accept
     * Whispers? 0x0008 - Away 0x0010 - Mic Muted 0x0020 - Sound Muted 0x0040 -
     * Recording?
     */
    private int pflags;

    /**
     * IP Address
     */
    private String ip;

    /**
     * Name or Nickname of Player
     */
    private String nick;

    /**
     * The Cheesy Famous 'Login Name'
     */
    private String loginname;

    /**
     * Default constructor for TSPlayer. Constructs a TSPlayer with no data.
     */
    protected TSPlayer() {
        super();
    }

    /**
     * Returns the Players Name.
     * 
     * @return The players name
     */
    public String toString() {
        // Concatenating with "" turns a null nick into the text "null", which happens when the
        // nick column is missing or unquoted.
        return ("" + nick);
    }

    /**
     * Creates a TSPlayer from a line of data from the server.
     * 
     * @param line
     *            Data from the server.
     * @return A TSPlayer object filled with data.
     */
    public static TSPlayer parsePlayer(String line) {

        // Fields are read in a fixed column order, so a reordered server column would land in the
        // wrong field. Columns missing at the end keep their defaults (0 or null).
        TSPlayer p = new TSPlayer();
        // StringTokenizer skips empty tokens, so two adjacent tabs collapse and every later column
        // shifts one field to the left.
        StringTokenizer tok = new StringTokenizer(line, "\t");

        // Integer.parseInt throws NumberFormatException on a non-numeric column. The exception is
        // not caught here and reaches the caller.
        if (tok.hasMoreTokens()) p.p_id = Integer.parseInt(tok.nextToken());
        if (tok.hasMoreTokens()) p.c_id = Integer.parseInt(tok.nextToken());
        if (tok.hasMoreTokens()) p.ps = Integer.parseInt(tok.nextToken());
        if (tok.hasMoreTokens()) p.bs = Integer.parseInt(tok.nextToken());
        if (tok.hasMoreTokens()) p.pr = Integer.parseInt(tok.nextToken());
        if (tok.hasMoreTokens()) p.br = Integer.parseInt(tok.nextToken());
        if (tok.hasMoreTokens()) p.pl = Integer.parseInt(tok.nextToken());
        if (tok.hasMoreTokens()) p.ping = Integer.parseInt(tok.nextToken());
        if (tok.hasMoreTokens()) p.logintime = Integer.parseInt(tok
                .nextToken());
        if (tok.hasMoreTokens()) p.idletime = Integer
                .parseInt(tok.nextToken());
        if (tok.hasMoreTokens()) p.cprivs = Integer.parseInt(tok.nextToken());
        if (tok.hasMoreTokens()) p.pprivs = Integer.parseInt(tok.nextToken());
        if (tok.hasMoreTokens()) p.pflags = Integer.parseInt(tok.nextToken());
        // The text columns come quoted and are unwrapped by stripString; each one is null if its
        // column lacks a pair of quotes.
        if (tok.hasMoreTokens()) p.ip = TSPlayer.stripString(tok.nextToken());
        if (tok.hasMoreTokens()) p.nick = TSPlayer.stripString(tok.nextToken());
        if (tok.hasMoreTokens())
            p.loginname = TSPlayer.stripString(tok.nextToken());

        return p;
    }

    /**
     * Strips off extra non-usefull characters from a Player's Nick/Name
     * 
     * @param line
     *            Unformated Name/Nick
     * @return The formated Name/Nick specified.
     */
    private static String stripString(String line) {

        // Only the text between the first two quotes is kept. For example, "Bob" gives Bob, ""
        // gives an empty string, and "a"b" gives a, so a quote inside a nick cuts it short.
        int i = line.indexOf('"');
        // With no opening quote, the result is null rather than the raw token.
        if (i < 0) return null;
        int j = line.indexOf('"', i + 1);
        if (j < 0) return null;

        return line.substring(i + 1, j);
    }

    /**
     * Returns the Packets Sent/Recieved and Lost formated as a String.
     * 
     * @return Packets Sent/Recieved and Lost formated as a String.
     */
    public String getPacketsString() {
        // Order is sent / received / lost; for example, ps=10, pr=8, pl=2 gives "10 / 8 / 2".
        return "" + ps + " / " + pr + " / " + pl;
    }

    /**
     * Returns the Bytes Sent/Recieved formated as a String.
     * 
     * @return Bytes Sent/Recieved
     */
    public String getBytesString() {
        // Order is sent / received; for example, bs=500, br=300 gives "500 / 300".
        return "" + bs + " / " + br;
    }

    /**
     * Returns the number of bytes recieved by the player.
     * 
     * @return The number of bytes recieved by the player.
     */
    public int getBr() {
        return br;
    }

    /**
     * Sets the number of bytes recieved by the player.
     * 
     * @param br
     *            The number of bytes recieved by the player.
     */
    public void setBr(int br) {
        this.br = br;
    }

    /**
     * Returns the number of bytes sent by the player.
     * 
     * @return The number of bytes sent by the player.
     */
    public int getBs() {
        return bs;
    }

    /**
     * Sets the number of bytes sent by the player.
     * 
     * @param bs
     *            The number of bytes sent by the player.
     */
    public void setBs(int bs) {
        this.bs = bs;
    }

    /**
     * Returns the channel id where the player currently resides in.
     * 
     * @return The channel id the player currently resides in.
     */
    public int getC_id() {
        return c_id;
    }

    /**
     * Sets the channel id where the player currently resides in.
     * 
     * @param c_id
     *            The Channel ID
     */
    public void setC_id(int c_id) {
        this.c_id = c_id;
    }

    /**
     * Returns the channel privs of the player.
     * 
     * @return The channel privs of the player.
     */
    public int getCprivs() {
        return cprivs;
    }

    /**
     * Returns the channel privs string
     * 
     * @return The channel privs string
     */
    public String getCprivsString() {

        // Names are joined in fixed bit order, and count decides whether a " | " separator goes
        // first. For example, 0x0005 gives "CA | V", and 0 gives an empty string. Bits above
        // 0x0010 are ignored.
        String s = "";
        int count = 0;

        if ((cprivs & 0x0001) > 0) {
            s += "CA";
            count++;
        }

        if ((cprivs & 0x0002) > 0) {
            if (count > 0) s += " | ";
            s += "O";
            count++;
        }

        if ((cprivs & 0x0004) > 0) {
            if (count > 0) s += " | ";
            s += "V";
            count++;
        }

        if ((cprivs & 0x0008) > 0) {
            if (count > 0) s += " | ";
            s += "AO";
            count++;
        }

        if ((cprivs & 0x0010) > 0) {
            if (count > 0) s += " | ";
            s += "AV";
            count++;
        }

        return s;
    }

    /**
     * Sets the channel privs of the player.
     * 
     * @param cprivs
     *            The channel privs of the player.
     */
    public void setCprivs(int cprivs) {
        this.cprivs = cprivs;
    }

    /**
     * Returns the time in seconds that the player has been idle.
     * 
     * @return The time in seconds that the player has been idle.
     */
    public int getIdletime() {
        return idletime;
    }

    /**
     * Returns the time that the player has been idle, formated
     * (i.e. 10h 10m 10s)
     * 
     * @return The formated time that the player has been idle.
     */
    public String getIdletimeString() {

        // Seconds are split into h/m/s; for example, 3725 gives "1h 2m 5s". Once a larger unit is
        // printed, the smaller ones follow even when zero, so 3600 gives "1h 0m 0s". A value of 0
        // gives an empty string.
        int secs = idletime % 60;
        int mins = idletime / 60;
        int hours = mins / 60;
        // The whole hours are taken off so that mins stays within 0-59.
        mins -= (hours * 60);
        String s = "";

        if (hours > 0) s += hours + "h ";
        if (hours > 0 || mins > 0) s += mins + "m ";
        if (hours > 0 || mins > 0 || secs > 0) s += secs + "s";

        return s;
    }

    /**
     * Sets the time in seconds that the player has been idle.
     * 
     * @param idletime
     *            The time in seconds that the player has been idle.
     */
    public void setIdletime(int idletime) {
        this.idletime = idletime;
    }

    /**
     * Returns the player's IP Address.
     * 
     * @return The player's IP Address.
     */
    public String getIp() {
        return ip;
    }

    /**
     * Sets the player's IP Address.
     * 
     * @param ip
     *            The player's IP Address.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Returns the player's 'Login Name'.
     * 
     * @return The player's 'Login Name'.
     */
    public String getLoginname() {
        return loginname;
    }

    /**
     * Sets the player's 'Login Name'.
     * 
     * @param loginname
     *            The player's 'Login Name'.
     */
    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    /**
     * Returns the time the player has been connected to the server in seconds.
     * 
     * @return The time the player has been connected to the server in seconds.
     */
    public int getLogintime() {
        return logintime;
    }

    /**
     * Returns the time the player has been connected to the server in formated
     * seconds (i.e. 10h 10m 10s)
     * 
     * @return The time the player has been connected to the server in seconds.
     */
    public String getLogintimeString() {

        // Same split as the idle time; for example, 61 gives "1m 1s" and 0 gives an empty string.
        // A negative value also gives an empty string, because every part comes out zero or
        // negative.
        int secs = logintime % 60;
        int mins = logintime / 60;
        int hours = mins / 60;
        mins -= (hours * 60);
        String s = "";

        if (hours > 0) s += hours + "h ";
        if (hours > 0 || mins > 0) s += mins + "m ";
        if (hours > 0 || mins > 0 || secs > 0) s += secs + "s";

        return s;
    }

    /**
     * Sets the time the player has been connected to the server in seconds.
     * 
     * @param logintime
     *            The time the player has been connected to the server in
     *            seconds.
     */
    public void setLogintime(int logintime) {
        this.logintime = logintime;
    }

    /**
     * Returns the player's name or nickname.
     * 
     * @return The player's name or nickname.
     */
    public String getNick() {
        return nick;
    }

    /**
     * Sets the player's name or nickname.
     * 
     * @param nick
     *            The player's name or nickname.
     */
    public void setNick(String nick) {
        this.nick = nick;
    }

    /**
     * Returns the player's id.
     * 
     * @return The player's id.
     */
    public int getP_id() {
        return p_id;
    }

    /**
     * Sets the player's id.
     * 
     * @param p_id
     *            The player's id.
     */
    public void setP_id(int p_id) {
        this.p_id = p_id;
    }

    /**
     * Returns the player's flags.
     * 
     * @return The player's flags.
     */
    public int getPflags() {
        return pflags;
    }

    /**
     * Returns the player's flags.
     * 
     * @return The player's flags.
     */
    public String getPflagsString() {

        String s = "";
        int count = 0;

        // Seven flag bits, 0x0001 to 0x0040, are rendered in this order. For example, 0x0018 gives
        // "Away | Microphone Muted".
        if ((pflags & 0x0001) > 0) {
            s += "Channel Commander";
            count++;
        }

        if ((pflags & 0x0002) > 0) {
            if (count > 0) s += " | ";
            s += "Voice Request";
            count++;
        }

        if ((pflags & 0x0004) > 0) {
            if (count > 0) s += " | ";
            s += "Doesnt Accept Whispers";
            count++;
        }

        if ((pflags & 0x0008) > 0) {
            if (count > 0) s += " | ";
            s += "Away";
            count++;
        }

        if ((pflags & 0x0010) > 0) {
            if (count > 0) s += " | ";
            s += "Microphone Muted";
            count++;
        }

        if ((pflags & 0x0020) > 0) {
            if (count > 0) s += " | ";
            s += "Sound Muted";
            count++;
        }

        if ((pflags & 0x0040) > 0) {
            if (count > 0) s += " | ";
            s += "Recording";
            count++;
        }

        return s;
    }

    /**
     * Sets the player's flags.
     * 
     * @param pflags
     *            The player's flags.
     */
    public void setPflags(int pflags) {
        this.pflags = pflags;
    }

    /**
     * Returns the player's ping time in milliseconds.
     * 
     * @return The player's ping time in milliseconds.
     */
    public int getPing() {
        return ping;
    }

    /**
     * Sets the player's ping time in milliseconds.
     * 
     * @param ping
     *            The player's ping time in milliseconds.
     */
    public void setPing(int ping) {
        this.ping = ping;
    }

    /**
     * Returns the player's packet loss.
     * 
     * @return The player's packet loss.
     */
    public int getPl() {
        return pl;
    }

    /**
     * Sets the player's packet loss.
     * 
     * @param pl
     *            The player's packet loss.
     */
    public void setPl(int pl) {
        this.pl = pl;
    }

    /**
     * Returns the privs of the player.
     * 
     * @return The privs of the player.
     */
    public int getPprivs() {
        return pprivs;
    }

    /**
     * Returns the privs string
     * 
     * @return The privs string
     */
    public String getPprivsString() {

        String s = "";
        int count = 0;

        // Only bits 0x0001, 0x0002, 0x0004 and 0x0010 are rendered. For example, 0x0014 gives
        // "Registered | Stickey", and bit 0x0008 adds nothing.
        if ((pprivs & 0x0001) > 0) {
            s += "SA";
            count++;
        }

        if ((pprivs & 0x0002) > 0) {
            if (count > 0) s += " | ";
            s += "Allow_Registration";
            count++;
        }

        if ((pprivs & 0x0004) > 0) {
            if (count > 0) s += " | ";
            s += "Registered";
            count++;
        }

        if ((pprivs & 0x0010) > 0) {
            if (count > 0) s += " | ";
            s += "Stickey";
            count++;
        }

        return s;
    }

    /**
     * Sets the privs of the player.
     * 
     * @param pprivs
     *            The privs of the player.
     */
    public void setPprivs(int pprivs) {
        this.pprivs = pprivs;
    }

    /**
     * Returns the player's packets received stat.
     * 
     * @return The player's packets received stat.
     */
    public int getPr() {
        return pr;
    }

    /**
     * Sets the player's packets received stat.
     * 
     * @param pr
     *            The player's packets received stat.
     */
    public void setPr(int pr) {
        this.pr = pr;
    }

    /**
     * Returns the player's packets sent stat.
     * 
     * @return The player's packets sent stat.
     */
    public int getPs() {
        return ps;
    }

    /**
     * Sets the player's packets sent stat.
     * 
     * @param ps
     *            The player's packets sent stat.
     */
    public void setPs(int ps) {
        this.ps = ps;
    }

}
