/*
 * Swing panel that shows the status of the server stored under "currentSv" in the "server"
 * settings group: a property table on the left, three sortable player tables (allies, axis,
 * spectators) on the right, and refresh, password and connect controls below. The table models
 * read the live status from the shared settings on every cell request, so after a query the tables
 * are rebuilt by createTable to show fresh data. Refresh queries the server under a wait cursor,
 * and connect opens LaunchDialog with host, port and an optional password. loadSettings binds the
 * password field to the "psd<i>" key of the listed "server<i>" entry whose address matches the
 * current server.
 */
package etm.server;

import etm.ManagerListener;
import etm.quicklaunch.LaunchDialog;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.server.Quake3Player;
import etm.util.et.server.Quake3Server;
import etm.util.et.server.Quake3ServerStatus;
import etm.util.ui.ColorCellRenderer;
import etm.util.ui.SettingTextField;
import etm.util.ui.TableSorter;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

public class UIServerInfo extends JPanel
    implements ActionListener,
    ManagerListener
{

    /**
     * Owner panel, used only to get the frame that parents the launch dialog.
     */
    private UIServer base;
    /**
     * Holds the three team scroll panes in a 3-row grid, one team per row.
     */
    private JPanel east;
    /**
     * Holds the scroll pane of the property table.
     */
    private JPanel west;
    private JTable tAllies;
    private JTable tAxis;
    private JTable tSpec;
    private JTable tServer;
    /**
     * The scroll panes are kept so createTable can remove the old ones before adding new ones.
     */
    private JScrollPane spAllies;
    private JScrollPane spAxis;
    private JScrollPane spSpec;
    private JScrollPane spServer;
    private JButton bConnect;
    private JButton bRefresh;
    private JCheckBox cbPassword;
    private SettingTextField stfPassword;
    private JSplitPane spSplit;
    /**
     * Server settings group, assigned in loadSettings; the constructor calls loadSettings, so it
     * is set before any button can fire.
     */
    private Hashtable settings;
    /**
     * Assigned before the constructor calls loadSettings, because a failed query there shows a
     * dialog built from these strings.
     */
    private Hashtable lang;

    /**
     * Three-column model (name, score, ping) for one team, chosen by the string given at
     * construction; any string other than "axis" or "allie" selects the spectators.
     */
    static class TeamModel extends AbstractTableModel {
        
        private String team;
        private static final String AXIS = "axis";
        private static final String ALLIES = "allie";
        private static final String SPEC = "spec";
        private Hashtable settings;
        private Hashtable lang;

        public TeamModel(String team) {
            this.team = new String(team);
            // The groups are captured once here, but "currentSv" is looked up again on every call,
            // so a newly selected server shows up without a new model.
            settings = Settings.getGroup("server");
            lang = StringTable.getGroup("server");
        }

        public int getColumnCount() {
            return 3;
        }
        
        /**
         * The NullPointerException catch covers a missing current server, a missing status or a
         * null team vector, and each case gives zero rows.
         */
        public int getRowCount() {
            try {
                Quake3ServerStatus stat;
                stat =
                    ((Quake3Server) settings.get("currentSv")).getStatus();
                if(team.equals(AXIS)) {
                    return stat.getAxisTeam().size();
                } else if (team.equals(ALLIES)) {
                    return stat.getAlliesTeam().size();
                } else {
                    return stat.getSpecPlayers().size();
                }
            } catch(NullPointerException e) {
                return 0;
            }
        }

        /**
         * Returns null when the server has no status yet, and "-" when a lookup hits null or the
         * column is unknown; score and ping are boxed as Integer so the sorter orders them as
         * numbers.
         */
        public Object getValueAt(int row, int col) {
            try {
                Quake3ServerStatus stat;
                Vector list;
                stat = ((Quake3Server) settings.get("currentSv")).getStatus();
                if(stat == null) {
                    return null;
                }
                if(team.equals(AXIS)) {
                    list = stat.getAxisTeam();
                } else  if(team.equals(ALLIES)) {
                    list = stat.getAlliesTeam();
                } else {
                    list = stat.getSpecPlayers();
                }
                switch(col) {
                case 0:
                    return ((Quake3Player)list.get(row)).getName();
                case 1:
                    return new Integer(
                        ((Quake3Player)list.get(row)).getScore());
                case 2:
                    return new Integer(
                            ((Quake3Player)list.get(row)).getPing());
                }
            } catch (NullPointerException e) {}
            return "-";
        }

        public String getColumnName(int col) {
            switch(col) {
            case 0:
                if(team.equals(AXIS)) {
                    return (String) lang.get("inf_axis");
                } else if(team.equals(ALLIES)) {
                    return (String) lang.get("inf_allie");
                } else {
                    return (String) lang.get("inf_spec");
                }
            case 1:
                return (String) lang.get("inf_score");
            case 2:
                return (String) lang.get("inf_ping");
            }
            return "-";
        }
    
        /**
         * The class comes from row 0's value, so the score and ping columns report Integer when
         * the team has a player.
         */
        public Class getColumnClass(int col) {
            return getValueAt(0, col).getClass();
        }
    }

    /**
     * Two-column model of setting label and value, with one row per PROPERTIES entry, so the row
     * count never depends on the server status.
     */
    static class PropertyModel extends AbstractTableModel {

        private Hashtable settings;
        private Hashtable lang;
        /**
         * Blank entries act as spacer rows between groups; "Adresse", "Clients", "Allies" and
         * "Axis" are computed in getValue, and the other entries are status keys.
         */
        private final String PROPERTIES[] = {
            "sv_hostname",  // 0
            "Adresse",  // 1
            "version",  // 2
            "protocol",  // 3
            "gamename",  // 4
            "mod_version",  // 5
            "g_needpass",  // 6
            "sv_maxping", // 7
            " ",  // 8
            "g_gametype",  // 9
            "mapname",  // 10
            "timelimit",  // 11
            "Clients",  // 12
            "Allies",  // 13
            "Axis",  // 14
            "g_maxlives",  // 15
            "g_alliedmaxlives",  // 16
            "g_axismaxlives",  // 17
            " ",  // 18
            "sv_punkbuster",  // 19
            "g_antilag",  // 20
            "g_friendlyfire",  // 21
            "g_heavyweaponrestriction",  // 22
            "g_balancedteams",  // 23
            " ", // 24
            "g_bluelimbotime",  // 25
            "g_redlimbotime",  // 26
            "g_soldierchargetime",  // 27
            "g_medicchargetime",  // 28
            "g_engineerchargetime",  // 29
            "g_ltchargetime",  // 30
            "g_covertopschargetime"  // 31
        };

        public PropertyModel() {
            settings = Settings.getGroup("server");
            lang = StringTable.getGroup("server");
        }
        
        public String getColumnName(int col) {
            switch(col) {
            case 0:
                return (String) lang.get("inf_setting");
            case 1:
                return (String) lang.get("inf_value");
            }
            return "-";
        }
        
        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            return PROPERTIES.length;
        }

        /**
         * Column 0 shows the label itself; a missing server gives "", a missing status gives null,
         * and any exception from getValue, such as a failed number parse, is printed and shown as
         * "".
         */
        public Object getValueAt(int row, int col) {
            if(col == 0)
                return PROPERTIES[row];
            Quake3Server sv;
            Quake3ServerStatus stats;
            try {
                sv = (Quake3Server)settings.get("currentSv");
                stats = sv.getStatus();
            } catch (NullPointerException e) {
                return "";
            }
            if(stats == null) {
                return null;
            }
            try {
                Object value = getValue(row, sv, stats);
                if(value != null) {
                    return value;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Checks the row's label against the computed entries in order and falls back to a plain
         * status lookup.
         */
        private Object getValue(int row, Quake3Server sv,
                Quake3ServerStatus stats) {
            if(PROPERTIES[row].equals("sv_hostname")) {
                return stats.getValue(PROPERTIES[row]);
            }
            if(PROPERTIES[row].equals("Adresse")) {
                return sv.getHost() + ':' + sv.getPort();
            }
            // Falls back to "modversion" only when "mod_version" is absent; otherwise it drops
            // through to the generic lookup at the end, which reads the same key.
            if(PROPERTIES[row].equals("mod_version")) {
                if(stats.getValue(PROPERTIES[row]) == null) {
                    return stats.getValue("modversion");
                }
            }
            // Shows public slots: with sv_maxclients "20", sv_privateclients "4" and 10 players
            // the result is "10 / 16 (4)"; with no private clients it is "10 / 20". A missing
            // sv_maxclients makes parseInt throw, and getValueAt turns that into "".
            if(PROPERTIES[row].equals("Clients")) {
                int max = Integer
                    .parseInt(stats.getValue("sv_maxclients"));
                String s;
                String pc = stats.getValue("sv_privateclients");
                if(pc != null) {
                    max -= Integer.parseInt(pc);
                }
                s = stats.getNumPlayers()+" / "+max;
                if(pc != null) {
                    s += " ("+pc+")";
                }
                return s;   
            }
            // A null team vector counts as zero players, so no exception reaches getValueAt.
            if(PROPERTIES[row].equals("Allies")) {
                if(stats.getAlliesTeam() == null) {
                    return "0";
                } else {
                    return "" + stats.getAlliesTeam().size();
                }
            }
            if(PROPERTIES[row].equals("Axis")) {
                if(stats.getAxisTeam() == null) {
                    return "0";
                } else {
                    return "" + stats.getAxisTeam().size();
                }
            }
            // Tries the key as written, then lowercased; a null result is shown as "" by
            // getValueAt.
            String value = stats.getValue(PROPERTIES[row]);
            if(value == null) {
                value = stats.getValue(PROPERTIES[row].toLowerCase());
            }
            return value;
        }
    }

    /**
     * Buttons and the checkbox start without text; onLangChange supplies their labels.
     */
    public UIServerInfo(UIServer base) {
        bConnect = new JButton();
        bRefresh = new JButton();
        cbPassword = new JCheckBox();
        // The field starts bound to no setting; loadSettings binds it when the current server is
        // found in the list.
        stfPassword = new SettingTextField("server", null);
        this.base = base;
        setLayout(new BorderLayout());
        west = new JPanel();
        west.setLayout(new BorderLayout());
        west.setBorder(new EmptyBorder(3, 3, 0, 0));
        east = new JPanel();
        east.setLayout(new GridLayout(3, 1));
        east.setBorder(new EmptyBorder(3, 0, 0, 3));
        // Must run after west and east exist, because createTable adds its scroll panes to them.
        createTable();
        spSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, west, east);
        add(spSplit,BorderLayout.CENTER);
        // Gives the property table 275 pixels before the team tables.
        spSplit.setDividerLocation(275);
        JPanel south = new JPanel();
        BorderLayout bl = new BorderLayout();
        bl.setVgap(5);
        south.setLayout(bl);
        south.setBorder(new EmptyBorder(0, 3, 3, 3));
        // This panel handles all three controls and tells them apart by event source in
        // actionPerformed.
        bRefresh.addActionListener(this);
        south.add(bRefresh, BorderLayout.NORTH);
        JPanel p = new JPanel();
        GridLayout gl = new GridLayout(1, 2);
        gl.setHgap(5);
        p.setLayout(gl);
        JPanel psd = new JPanel();
        psd.setLayout(new BorderLayout());
        cbPassword.addActionListener(this); 
        psd.add(cbPassword, BorderLayout.WEST);
        psd.add(stfPassword, BorderLayout.CENTER);
        p.add(psd);
        bConnect.addActionListener(this);
        p.add(bConnect);
        south.add(p, BorderLayout.SOUTH);
        add(south, BorderLayout.SOUTH);
        setVisible(true);
        // A failed query in loadSettings shows its error dialog, which needs lang.
        lang = StringTable.getGroup("server");
        loadSettings();
    }

    /**
     * Enables the controls only while a current server is selected; with none, the password field
     * is unbound and cleared so it no longer shows the previous server's value.
     */
    public void onRefresh() {
        boolean hasServer = Settings.getGroup("server").containsKey("currentSv");
        bRefresh.setEnabled(hasServer);
        bConnect.setEnabled(hasServer);
        cbPassword.setEnabled(hasServer);
        stfPassword.setEnabled(hasServer);
        if(!hasServer) {
            stfPassword.setSetting(null);
            stfPassword.setText("");
        } else {
            loadSettings();
        }
    }
    
    /**
     * Reloads the strings and rebuilds the tables, because each model reads its column headers
     * from the string group it captured when it was built.
     */
    public void onLangChange() {
        lang = StringTable.getGroup("server");
        bConnect.setText((String) lang.get("inf_connect"));
        bRefresh.setText((String) lang.get("inf_refresh"));
        cbPassword.setText((String) lang.get("inf_cbPassword"));
        createTable();
    }
    
    public void onClosing() {
    }

    /**
     * With no status yet, the refresh button is clicked programmatically, which queries the server
     * and rebuilds the tables; otherwise the tables are rebuilt from the status already held.
     */
    private void loadSettings() {
        settings = Settings.getGroup("server");
        Quake3Server sv = (Quake3Server) settings.get("currentSv");
        if(sv != null) {
            if(sv.getStatus() == null) {
                bRefresh.doClick();
            } else {
                createTable();
            }
            // Address as "host:port", the form compared against the "server1".."server<count>"
            // entries.
            String address = sv.getHost() + ':' + sv.getPort();
            int c = Integer.parseInt((String)settings.get("count"));
            // A server missing from the list has no password key: the field is unbound and both
            // stay off until a listed server binds them below.
            cbPassword.setSelected(false);
            cbPassword.setEnabled(false);
            stfPassword.setSetting(null);
            stfPassword.setText("");
            stfPassword.setEnabled(false);
            // Scans the listed servers from 1 to count; the first address match binds "psd<i>" and
            // stops the loop.
            for(int i = 1; i <= c; i++) {
                if(address.equals((String)settings.get("server" + i))) {
                    // The box is ticked exactly when a password is stored for this entry.
                    cbPassword.setSelected((null != settings.get("psd" + i)));
                    stfPassword.setSetting("psd" + i);
                    stfPassword.loadSetting();
                    cbPassword.setEnabled(true);
                    // The field is editable only while the box is ticked.
                    stfPassword.setEnabled(cbPassword.isSelected());
                    break;
                }
            }
        }
    }

    /**
     * Removes the previous scroll panes so that repeated calls replace the tables instead of
     * stacking them, then builds new models, which read the current status.
     */
    private void createTable() {
        if(spServer != null) west.remove(spServer);
        if(spAllies != null) east.remove(spAllies);
        if(spAxis != null) east.remove(spAxis);
        if(spSpec != null) east.remove(spSpec);
        tServer = new JTable(new PropertyModel());
        tServer.getColumnModel().getColumn(1)
            .setCellRenderer(new ColorCellRenderer());
        tServer.getColumnModel().getColumn(0).setPreferredWidth(150);
        tServer.getColumnModel().getColumn(1).setPreferredWidth(150);
        spServer = new JScrollPane(tServer);
        west.add(spServer);
        // The containers are refreshed after their children change so the new tables are
        // displayed.
        west.updateUI();
        // Each team model is wrapped in a TableSorter that is given the table header, so the
        // columns can be sorted from the header; "allie" matches TeamModel's allies key.
        TableSorter sorter = new TableSorter(new TeamModel("allie"));
        tAllies = new JTable(sorter);
        sorter.setTableHeader(tAllies.getTableHeader());
        tAllies.getColumnModel().getColumn(0)
            .setCellRenderer(new ColorCellRenderer());
        tAllies.getColumnModel().getColumn(0).setPreferredWidth(140);
        tAllies.getColumnModel().getColumn(1).setPreferredWidth(30);
        tAllies.getColumnModel().getColumn(2).setPreferredWidth(30);
        spAllies = new JScrollPane(tAllies);
        east.add(spAllies);
        sorter = new TableSorter(new TeamModel("axis"));
        tAxis = new JTable(sorter);
        sorter.setTableHeader(tAxis.getTableHeader());
        tAxis.getColumnModel().getColumn(0)
            .setCellRenderer(new ColorCellRenderer());
        tAxis.getColumnModel().getColumn(0).setPreferredWidth(140);
        tAxis.getColumnModel().getColumn(1).setPreferredWidth(30);
        tAxis.getColumnModel().getColumn(2).setPreferredWidth(30);
        spAxis = new JScrollPane(tAxis);
        east.add(spAxis);
        sorter = new TableSorter(new TeamModel("spec"));
        tSpec = new JTable(sorter);
        sorter.setTableHeader(tSpec.getTableHeader());
        tSpec.getColumnModel().getColumn(0)
            .setCellRenderer(new ColorCellRenderer());
        tSpec.getColumnModel().getColumn(0).setPreferredWidth(140);
        tSpec.getColumnModel().getColumn(1).setPreferredWidth(30);
        tSpec.getColumnModel().getColumn(2).setPreferredWidth(30);
        spSpec = new JScrollPane(tSpec);
        east.add(spSpec);
        // One refresh after all three team panes are added repaints the grid.
        east.updateUI();
    }

    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == bRefresh) {
            try {
                // Queries only when a server is selected; the finally block restores the normal
                // cursor even if queryStatus throws.
                if(settings.containsKey("currentSv")) {
                try {
                    Util.getFrame(this).setCursor(
                            new Cursor(Cursor.WAIT_CURSOR));
                    ((Quake3Server) settings.get("currentSv")).queryStatus();
                } finally {
                    Util.getFrame(this).setCursor(
                            new Cursor(Cursor.DEFAULT_CURSOR));
                }
            }
                // With no current server, get returns null and the call throws
                // NullPointerException, which the empty catch sends to the error dialog; a null
                // status leads there as well.
                Quake3ServerStatus stat;
                stat =
                    ((Quake3Server) settings.get("currentSv")).getStatus();
                if(stat != null) {
                    createTable();
                    return;
                }
            }catch(NullPointerException e1) {
            }
            // The tables are rebuilt even on failure, so they show the empty or stale state before
            // the error appears.
            createTable();
            JOptionPane.showMessageDialog(this, 
                    (String) lang.get("inf_erMsQuery"),
                    (String) lang.get("inf_erTlQuery"),
                    JOptionPane.ERROR_MESSAGE);
        } else if(e.getSource() == bConnect) {
            // Reads the server from the settings group again instead of the field, so connect uses
            // the current selection.
            if(!Settings.getGroup("server").containsKey("currentSv")) {
                return;
            }
            Quake3Server sv = (Quake3Server)Settings.getGroup("server")
                .get("currentSv");
            // A password is passed only while the box is ticked; otherwise the launch dialog gets
            // null.
            String pass = null;
            if(cbPassword.isSelected()) {
                pass = stfPassword.getText();
            }
            LaunchDialog.createDialog(base.getFrame(), sv.getHost(),
                    "" + sv.getPort(), pass);
        } else if (e.getSource() == cbPassword) {
            // Ticking enables and loads the field; unticking clears it and removes its bound key
            // from the server settings, which drops the stored password for that server.
            if(cbPassword.isSelected()) {
                stfPassword.setEnabled(true);
                stfPassword.loadSetting("password");
            } else {
                stfPassword.setEnabled(false);
                stfPassword.setText("");
                settings.remove(stfPassword.getSetting());
            }
            
        }
    }
}
