/*
 * Shows a modal Swing dialog where the user picks how to start the game (start plainly, load a
 * map, play a demo or join a server) and adds options: the mod, a rotation checker, a stats or log
 * tracker, quitting afterwards and extra arguments. The static factory methods build the dialog,
 * preset a launch mode and then show it. The constructor reads the stored choices from the
 * "quicklaunch" settings group and the language strings before it builds the layout. Both the
 * Launch button and the generate button turn the choices into Argument objects through
 * createArgList and hand that list to Argument. Launch first writes the choices back into the
 * settings group. Document listeners set flags that decide whether edited file names and the
 * rotation URL are passed on.
 */
package etm.quicklaunch;

import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.ui.AbstractSettingTextField;
import etm.util.ui.SettingTextField;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Fast play launch dialog.
 */
public class LaunchDialog extends JDialog implements ActionListener, DocumentListener {

    /**
     * The owner frame. Launch disposes it when a quit argument is active, so the whole owner
     * window closes instead of only this dialog.
     */
    private JFrame fOwner;

    // Border objects
    private TitledBorder boLaunch = new TitledBorder("");
    /**
     * The titles of these borders are left empty here and filled from the language table in
     * loadLang.
     */
    private TitledBorder boOptions = new TitledBorder("");
    private TitledBorder boCmd = new TitledBorder("");

    // Components
    private JButton bPath = new JButton("...");
    private JButton bGenCmd = new JButton();
    private JButton bLaunch = new JButton();
    private JButton bCancel = new JButton();

    /**
     * The group makes the four launch modes exclusive; the radio buttons are added to it at the
     * end of the constructor.
     */
    private ButtonGroup gLaunch = new ButtonGroup();
    private JRadioButton rbNothing = new JRadioButton();
    private JRadioButton rbMap = new JRadioButton();
    private JRadioButton rbServer = new JRadioButton();
    private JRadioButton rbDemo = new JRadioButton();
    private JCheckBox cbDevmap = new JCheckBox();
    private JCheckBox cbPassword = new JCheckBox();
    private JCheckBox cbCheckSv = new JCheckBox();
    private JCheckBox cbCheckRot = new JCheckBox();
    private JCheckBox cbTracker = new JCheckBox();
    private JCheckBox cbStats = new JCheckBox();
    private JCheckBox cbLog = new JCheckBox();
    /**
     * The checkboxes set here from settings are stored back as "1"/"0" strings by saveSettings.
     */
    private JCheckBox cbQuit = new JCheckBox();

    private JLabel lbPath = new JLabel();
    private JLabel lbHost = new JLabel();
    private JLabel lbPort = new JLabel();
    private JLabel lbArg = new JLabel();
    private JLabel lbMods = new JLabel();

    /**
     * The stats and log file fields get timestamp names in loadSettings; their text is used only
     * after the user edits it (see bStatsChanged and bLogChanged).
     */
    private JTextField tfStats = new JTextField();
    private JTextField tfLog = new JTextField();
    private JTextField tfRot = new JTextField();
    private JTextField tfCmd = new JTextField();
    private JTextField tfArg = new JTextField();

    /**
     * The combo is made editable in the constructor, so the selected item may be typed text that
     * is not one of MODS.
     */
    private JComboBox cbMods = new JComboBox();
    /**
     * The preset entries of the mod combo; they are added in the constructor, after loadSettings
     * has already run.
     */
    private final String[] MODS = {"etmain", "etpro", "etpub", "noquarter", "jaymod", "domination", "shrubet"};

    /**
     * These fields are bound to keys of the "quicklaunch" settings group; the two constructor
     * strings name the group and the key.
     */
    private SettingTextField stfMap = new SettingTextField("quicklaunch", "dlgMap");
    private SettingTextField stfHost = new SettingTextField("quicklaunch", "dlgHost");
    private SettingTextField stfPort = new SettingTextField("quicklaunch", "dlgPort");
    private SettingTextField stfPassword = new SettingTextField("quicklaunch", "dlgPsd");
    private SettingTextField stfDemo = new SettingTextField("quicklaunch", "dlgDemos");
    /**
     * The executable path field is bound to the "global" group key "etlaunchpath", the same key
     * that the browse button writes.
     */
    private AbstractSettingTextField stfPath = new AbstractSettingTextField("global", "etlaunchpath") {
        public void settingChanged(String oldSetting, String newSetting) {}

        // Rejects a path that does not exist or is a directory: it shows the localized error and
        // returns null. Any other text is returned unchanged. The Launch handler repeats the same
        // existence check before it starts anything.
        public String validateInput(String oldSetting, String text) {
            File exec = new File(text);
            if (!exec.exists() || !exec.isFile()) {
                JOptionPane.showMessageDialog(
                        this, (String)lang.get("dlg_erMsPath"),
                        (String)lang.get("dlg_erTlPath"),
                        JOptionPane.ERROR_MESSAGE);
                return null;
            } else {
                return text;
            }
        }
    };

    /**
     * This holds the "quicklaunch" settings group itself, not a copy, so put calls in loadSettings
     * and saveSettings write straight into the shared Settings data.
     */
    private Hashtable settings;
    Hashtable lang;
    /**
     * These flags become true on any document change in tfStats, tfLog or tfRot. The initial texts
     * are set in loadSettings before the listeners are registered, so those texts do not set the
     * flags.
     */
    private boolean bStatsChanged = false;
    private boolean bLogChanged = false;
    private boolean bRotChanged = false;

    /**
     * Opens the dialog with the launch mode restored from settings. setVisible blocks until the
     * dialog is disposed, because the dialog is modal.
     */
    public static void createDialog(JFrame father) {
        LaunchDialog dlg = new LaunchDialog(father);
        dlg.setVisible(true);
    }

    /**
     * Presets server mode with the given host and port. A null password leaves the password
     * checkbox unchecked and puts the text "password" in the disabled field. refreshComponents
     * must run before setVisible, because a modal dialog blocks there.
     */
    public static void createDialog(JFrame father, String server, String port, String password) {
        LaunchDialog dlg = new LaunchDialog(father);
        dlg.rbServer.setSelected(true);
        dlg.stfHost.setText(server);
        dlg.stfPort.setText(port);
        boolean s = (password != null);
        if(!s) password = "password";
        dlg.cbPassword.setSelected(s);
        dlg.stfPassword.setEnabled(s);
        dlg.stfPassword.setText(password);
        dlg.refreshComponents();
        dlg.setVisible(true);
    }

    /**
     * Presets map mode and the map name, then refreshes the enabled states so the map field and
     * the devmap box become editable.
     */
    public static void createDialogForMap(JFrame father, String map) {
        LaunchDialog dlg = new LaunchDialog(father);
        dlg.rbMap.setSelected(true);
        dlg.stfMap.setText(map);
        dlg.refreshComponents();
        dlg.setVisible(true);
    }

    public static void createDialogForDemo(JFrame father, String dem) {
        createDialogForDemo(father, dem, null);
    }

    /**
     * Presets demo mode. A null demo name or mod keeps the value that was loaded from settings. A
     * mod that is not in the list can still be selected, because the combo is editable.
     */
    public static void createDialogForDemo(JFrame father, String dem, String mod) {
        LaunchDialog dlg = new LaunchDialog(father);
        dlg.rbDemo.setSelected(true);
        if(dem != null)
            dlg.stfDemo.setText(dem);
        if(mod != null)
            dlg.cbMods.setSelectedItem(mod);
        dlg.refreshComponents();
        dlg.setVisible(true);
    }

    private LaunchDialog(JFrame father) {
        super(father, "");
        fOwner = father;
        setModal(true);
        setResizable(false);
        loadSettings();
        loadLang();

        // Dialog height depends on look and feel and OS
        String lnf = (String)Settings.getGroup("lnf").get("LookAndFeel");
        // The base height is 395 pixels; it becomes 385 only when the "System" look and feel is
        // used on an OS whose name starts with "windows".
        int height = 395;
        if(lnf.equals("System") && System.getProperty("os.name").toLowerCase().startsWith("windows"))
            height = 385;
        setSize(550, height);// Setzen der Breite

        // Get the centered location on father
        int x, y;
        // Centers the dialog on its owner. For example, an owner at x=100 with width 800 and this
        // dialog at width 550 give x = 100 + (400 - 275) = 225. With a null owner, getLocation
        // throws and the dialog is centered on the screen instead.
        try {
            x = father.getLocation().x + (father.getWidth()/2 - this.getWidth()/2);
            y = father.getLocation().y + (father.getHeight()/2 - this.getHeight()/2);
        } catch(NullPointerException e) {
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            x = d.width/2 - this.getWidth()/2;
            y = d.height/2 - this.getHeight()/2;
        }
        setLocation(x, y);

        Container c = getContentPane();
        c.setLayout(new BorderLayout());

        // Create the top panel (ET.exe location)
        JPanel top = new JPanel();
        top.setBorder(new EmptyBorder(3, 3, 3, 3));
        top.setLayout(new BorderLayout());

        lbPath.setIcon(new ImageIcon(Util.loadImage("et.gif")));
        top.add(lbPath, BorderLayout.WEST);
        top.add(stfPath, BorderLayout.CENTER);

        // Button for browsing the location
        bPath.addActionListener(this);
        top.add(bPath, BorderLayout.EAST);

        c.add(top, BorderLayout.NORTH);

        // Create the center panel (options)
        JPanel center = new JPanel();
        center.setLayout(new GridLayout(1, 2));
        center.setBorder(new EmptyBorder(3, 3, 3, 3));

        //***** Launch option area
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        JPanel west = new JPanel();
        west.setBorder(boLaunch);
        // Vorbereitung: GridBagLayout erzeugen
        GridBagLayout gbl = new GridBagLayout();
        west.setLayout(gbl);
        // BeschreibungsObjekt des Layouts
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Layout-Position erzeugen
        gbl.columnWidths = new int[1];
        gbl.columnWidths[0] = 20;
        gbl.columnWeights = new double[3];
        gbl.columnWeights[0] = 0;
        gbl.columnWeights[1] = 0;
        gbl.columnWeights[2] = 1;
        gbc.gridy = 0;
        gbc.gridx = 0;
        // REMAINDER makes the "nothing" radio button span the whole row.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        rbNothing.addActionListener(this);
        gbl.setConstraints(rbNothing, gbc);
        west.add(rbNothing);

        // map option
        gbc.gridy++;
        // A width of 2 lets the mode radio buttons cover columns 0 and 1, and the matching text
        // field starts in column 2 on the same row.
        gbc.gridwidth = 2;
        rbMap.addActionListener(this);
        gbl.setConstraints(rbMap, gbc);
        west.add(rbMap);
        gbc.gridx = 2;
        gbl.setConstraints(stfMap, gbc);
        west.add(stfMap);

        // devmap option
        gbc.gridy++;
        gbc.gridx = 1;
        gbl.setConstraints(cbDevmap, gbc);
        west.add(cbDevmap);

        // demo option
        gbc.gridy++;
        gbc.gridx = 0;
        rbDemo.addActionListener(this);
        gbl.setConstraints(rbDemo, gbc);
        west.add(rbDemo);
        gbc.gridx = 2;
        gbl.setConstraints(stfDemo, gbc);
        west.add(stfDemo);

        // Server
        gbc.gridy++;
        gbc.gridx = 0;
        rbServer.addActionListener(this);
        gbl.setConstraints(rbServer, gbc);
        west.add(rbServer);
        gbc.gridy++;
        gbc.gridx = 1;
        // Host, port and password labels use one cell in column 1. The code then steps back up two
        // rows to place their fields in column 2 beside them.
        gbc.gridwidth = 1;
        gbl.setConstraints(lbHost, gbc);
        west.add(lbHost);
        gbc.gridy++;
        gbl.setConstraints(lbPort, gbc);
        west.add(lbPort);
        gbc.gridy++;
        cbPassword.addActionListener(this);
        gbl.setConstraints(cbPassword, gbc);
        west.add(cbPassword);

        // gridy now points back at the host row. Host, port and password fields then fill the rows
        // of their labels, and the check-server box goes in the row after the password.
        gbc.gridy -= 2;
        gbc.gridx = 2;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(stfHost, gbc);
        west.add(stfHost);
        gbc.gridy++;
        gbl.setConstraints(stfPort, gbc);
        west.add(stfPort);
        gbc.gridy++;
        gbl.setConstraints(stfPassword, gbc);
        west.add(stfPassword);
        gbc.gridy++;
        gbc.gridx = 1;
        gbl.setConstraints(cbCheckSv, gbc);
        west.add(cbCheckSv);

        p.add(west, BorderLayout.NORTH);
        center.add(p);
        //*****

        //***** Mod and feature option area
        p = new JPanel();
        p.setLayout(new BorderLayout());
        JPanel east = new JPanel();
        east.setBorder(boOptions);
        //Vorbereitung: GridBagLayout erzeugen
        gbl = new GridBagLayout();
        east.setLayout(gbl);
        // BeschreibungsObjekt des Layouts
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Layout-Position erzeugen
        gbl.columnWidths = new int[1];
        gbl.columnWidths[0] = 20;
        gbl.columnWeights = new double[3];
        gbl.columnWeights[0] = 0;
        gbl.columnWeights[1] = 0;
        gbl.columnWeights[2] = 1;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(lbMods, gbc);
        east.add(lbMods);
        gbc.gridx = 2;
        gbl.setConstraints(cbMods, gbc);
        for(int i = 0; i < MODS.length; i++)
            cbMods.addItem(MODS[i]);
        cbMods.setEditable(true);
        // loadSettings ran before the combo had its items, so the stored mod is selected here.
        cbMods.setSelectedItem(settings.get("dlgMod"));
        east.add(cbMods);

        // rotation checker
        gbc.gridy++;
        gbc.gridx = 0;
        gbl.setConstraints(cbCheckRot, gbc);
        cbCheckRot.addActionListener(this);
        east.add(cbCheckRot);
        gbc.gridy++;
        gbc.gridx = 1;
        gbl.setConstraints(tfRot, gbc);
        // Any edit of the URL sets bRotChanged, and only then does createArgList pass this URL to
        // the rotation checker.
        tfRot.getDocument().addDocumentListener(this);
        east.add(tfRot);

        // stats/log tracker
        gbc.gridy++;
        gbc.gridx = 0;
        gbl.setConstraints(cbTracker, gbc);
        cbTracker.addActionListener(this);
        east.add(cbTracker);
        gbc.gridy++;
        gbc.gridx = 1;
        gbc.gridwidth = 1;
        gbl.setConstraints(cbStats, gbc);
        cbStats.addActionListener(this);
        east.add(cbStats);
        gbc.gridy++;
        cbLog.addActionListener(this);
        gbl.setConstraints(cbLog, gbc);
        east.add(cbLog);
        // Steps back one row so that the stats and log file fields sit in column 2 beside their
        // checkboxes.
        gbc.gridy--;
        gbc.gridx = 2;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(tfStats, gbc);
        tfStats.getDocument().addDocumentListener(this);
        east.add(tfStats);
        gbc.gridy++;
        gbl.setConstraints(tfLog, gbc);
        tfLog.getDocument().addDocumentListener(this);
        east.add(tfLog);

        gbc.gridy++;
        gbc.gridx = 0;
        // The quit checkbox has no action listener; its state is only read when the argument list
        // is built and when settings are saved.
        gbl.setConstraints(cbQuit, gbc);
        east.add(cbQuit);

        gbc.gridy++;
        gbl.setConstraints(lbArg, gbc);
        east.add(lbArg);
        gbc.gridy++;
        gbc.gridx = 1;
        gbl.setConstraints(tfArg, gbc);
        east.add(tfArg);

        p.add(east, BorderLayout.NORTH);
        center.add(p);
        //*****

        // Add the center panel
        c.add(center, BorderLayout.CENTER);

        JPanel south = new JPanel();
        south.setLayout(new BorderLayout());

        // Add the command line area
        JPanel cmd = new JPanel();
        cmd.setLayout(new BorderLayout());
        cmd.setBorder(boCmd);
        // Text field
        tfCmd.setEditable(true);
        cmd.add(tfCmd, BorderLayout.CENTER);

        // Add the command-line generate button
        bGenCmd.addActionListener(this);
        cmd.add(bGenCmd, BorderLayout.EAST);

        // Add the command area to top of south panel
        south.add(cmd, BorderLayout.NORTH);

        // Add the two bottom buttons
        JPanel buttons = new JPanel();
        buttons.setLayout(new BorderLayout());

        JPanel southeast = new JPanel();
        GridLayout gl = new GridLayout(1, 2);
        gl.setHgap(3);
        southeast.setLayout(gl);
        southeast.setBorder(new EmptyBorder(3, 3, 3, 3));

        bLaunch.addActionListener(this);
        southeast.add(bLaunch);

        bCancel.addActionListener(this);
        southeast.add(bCancel);

        buttons.add(southeast, BorderLayout.EAST);

        // Add the button area to bottom of south panel
        south.add(buttons, BorderLayout.SOUTH);

        // Add the south panel to content pane
        c.add(south, BorderLayout.SOUTH);

        // Group all radio buttons
        gLaunch.add(rbNothing);
        gLaunch.add(rbMap);
        gLaunch.add(rbDemo);
        gLaunch.add(rbServer);

        // When the window opens, global focus is cleared, so no field is focused at the start.
        addWindowListener(
            new WindowAdapter() {
                public void windowOpened(WindowEvent e) {
                    // Start without any component holding the focus
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
                }
            }
        );
    }



    /**
     * All visible texts come from the "quicklaunch" string table. The table is also kept in lang,
     * because the path validator and the Launch error message read it later.
     */
    protected void loadLang() {
        lang = StringTable.getGroup("quicklaunch");
        setTitle((String) lang.get("dlg_title"));
        lbPath.setText((String)lang.get("dlg_lbPath"));
        boLaunch.setTitle((String)lang.get("dlg_boLaunch"));
        rbNothing.setText((String)lang.get("dlg_rbNothing"));
        rbMap.setText((String)lang.get("dlg_rbMap"));
        cbDevmap.setText((String)lang.get("dlg_cbDevmap"));
        rbDemo.setText((String)lang.get("dlg_rbDemos"));
        rbServer.setText((String)lang.get("dlg_rbServer"));
        lbHost.setText((String)lang.get("dlg_lbHost"));
        lbPort.setText((String)lang.get("dlg_lbPort"));
        cbPassword.setText((String)lang.get("dlg_cbPassword"));
        boOptions.setTitle((String)lang.get("dlg_boOptions"));
        lbArg.setText((String)lang.get("dlg_lbArg"));
        cbCheckSv.setText((String)lang.get("dlg_cbCheckSv"));
        lbMods.setText((String)lang.get("dlg_lbMods"));
        cbCheckRot.setText((String)lang.get("dlg_cbCheckRot"));
        cbTracker.setText((String)lang.get("dlg_cbTracker"));
        cbStats.setText((String)lang.get("dlg_cbStats"));
        cbLog.setText((String)lang.get("dlg_cbLog"));
        cbQuit.setText((String)lang.get("dlg_cbQuit"));
        boCmd.setTitle((String)lang.get("dlg_boCmd"));
        bGenCmd.setText((String)lang.get("dlg_bGenCmd"));
        bLaunch.setText((String)lang.get("dlg_bLaunch"));
        bCancel.setText((String)lang.get("dlg_bCancel"));
    }

    /**
     * Load settings.
     */
    protected void loadSettings() {
        // Creates an empty "quicklaunch" group on first use, so the reads below always have a
        // table to read from.
        if(Settings.getGroup("quicklaunch") == null)
            Settings.addGroup("quicklaunch", new Hashtable());
        this.settings = Settings.getGroup("quicklaunch");

        // The launch mode is stored as "1" to "4": 1 nothing, 2 map, 3 demo, 4 server. Any other
        // value selects no radio button here.
        String value = (String) settings.get("dlgStyle");
        if(value == null)
            settings.put("dlgStyle", value = "1");
        if(value.equals("1"))
            rbNothing.setSelected(true);
        else if(value.equals("2"))
            rbMap.setSelected(true);
        else if(value.equals("3"))
            rbDemo.setSelected(true);
        else if(value.equals("4"))
            rbServer.setSelected(true);

        // Each missing key is written back with its default: devmap, stats and quit default to
        // "1", the other checkboxes to "0". A checkbox is selected only when its value is exactly
        // "1".
        value = (String) settings.get("dlgDevmap");
        if(value == null)
            settings.put("dlgDevmap", value = "1");
        cbDevmap.setSelected(value.equals("1"));

        value = (String) settings.get("dlgPassword");
        if(value == null)
            settings.put("dlgPassword", value = "0");
        cbPassword.setSelected(value.equals("1"));

        value = (String) settings.get("dlgCheckSv");
        if(value == null)
            settings.put("dlgCheckSv", value = "0");
        cbCheckSv.setSelected(value.equals("1"));

        value = (String) settings.get("dlgCheckRot");
        if(value == null)
            settings.put("dlgCheckRot", value = "0");
        cbCheckRot.setSelected(value.equals("1"));

        value = (String) settings.get("dlgTracker");
        if(value == null)
            settings.put("dlgTracker", value = "0");
        cbTracker.setSelected(value.equals("1"));

        value = (String) settings.get("dlgStats");
        if(value == null)
            settings.put("dlgStats", value = "1");
        cbStats.setSelected(value.equals("1"));

        value = (String) settings.get("dlgLog");
        if(value == null)
            settings.put("dlgLog", value = "0");
        cbLog.setSelected(value.equals("1"));

        value = (String) settings.get("dlgQuit");
        if(value == null)
            settings.put("dlgQuit", value = "1");
        cbQuit.setSelected(value.equals("1"));

        value = (String) settings.get("dlgArg");
        if(value == null)
            settings.put("dlgArg", value = "");
        tfArg.setText(value);

        value = (String) settings.get("dlgMod");
        if(value == null)
            settings.put("dlgMod", value = "etmain");
        cbMods.setSelectedItem(value);

        // The default executable path is the global "etpath" value joined with the file separator
        // and the executable name.
        String etpath = (String)Settings.getGroup("global").get("etpath");
        stfPath.loadSetting(etpath + File.separator + "ET.exe");
        stfMap.loadSetting("fueldump");
        stfHost.loadSetting("203.0.113.98");
        stfPort.loadSetting("27960");
        stfPassword.loadSetting("password");

        // The current time in milliseconds names the default stats and log files; for example,
        // t=12345 gives "12345.dat" and "12345.log".
        long time = new Date().getTime();
        tfStats.setText(time + ".dat");
        tfLog.setText(time + ".log");

        // The rotation URL comes from the "url1" key of the "rotation" group when that group and
        // key exist; otherwise the literal default is used.
        String rot = null;
        Hashtable g = Settings.getGroup("rotation");
        if(g != null)
            rot = (String)g.get("url1");
        if(rot == null)
            rot = "http://www.maps-host.example/etmanager/rotation/maps.txt";
        tfRot.setText(rot);

        // Syncs the enabled states with the selections just loaded.
        refreshComponents();
    }

    /**
     * Save settings.
     */
    protected void saveSettings() {
        // A missing radio selection is saved as "1", the same as the "nothing" mode.
        String value = "1";
        if(rbMap.isSelected())
            value = "2";
        else if(rbDemo.isSelected())
            value = "3";
        else if(rbServer.isSelected())
            value = "4";
        settings.put("dlgStyle", value);

        settings.put("dlgDevmap", (cbDevmap.isSelected() ?  "1" : "0"));
        settings.put("dlgPassword", (cbPassword.isSelected() ?  "1" : "0"));
        settings.put("dlgCheckSv", (cbCheckSv.isSelected() ?  "1" : "0"));
        settings.put("dlgCheckRot", (cbCheckRot.isSelected() ?  "1" : "0"));
        settings.put("dlgTracker", (cbTracker.isSelected() ?  "1" : "0"));
        settings.put("dlgStats", (cbStats.isSelected() ?  "1" : "0"));
        settings.put("dlgLog", (cbLog.isSelected() ?  "1" : "0"));
        settings.put("dlgQuit", (cbQuit.isSelected() ?  "1" : "0"));
        settings.put("dlgArg", tfArg.getText());
        // Concatenating with "" stores typed combo text as a string and stores a null selection as
        // "null".
        settings.put("dlgMod", cbMods.getSelectedItem() + "");
    }

    /**
     * Enable/disable or change components
     */
    protected void refreshComponents() {
        // A field is enabled only while its radio button or checkbox is active. Nested options
        // also need their parent to be enabled.
        boolean s = rbMap.isSelected();
        stfMap.setEnabled(s);
        cbDevmap.setEnabled(s);

        s = rbDemo.isSelected();
        stfDemo.setEnabled(s);

        s = rbServer.isSelected();
        lbHost.setEnabled(s);
        stfHost.setEnabled(s);
        lbPort.setEnabled(s);
        stfPort.setEnabled(s);
        cbCheckSv.setEnabled(s);
        cbPassword.setEnabled(s);
        // The password field is first enabled with the server mode and then narrowed: it stays
        // enabled only if the password box is both checked and enabled. For example, with map mode
        // selected and the password box checked, the field is disabled.
        stfPassword.setEnabled(s);
        s = cbPassword.isSelected() && cbPassword.isEnabled();
        stfPassword.setEnabled(s);

        s = cbCheckRot.isSelected();
        tfRot.setEnabled(s);

        s = cbTracker.isSelected();
        cbStats.setEnabled(s);
        cbLog.setEnabled(s);
        // Stats and log file fields depend on the tracker box through the enabled state of their
        // own checkboxes, so clearing the tracker disables both fields.
        s = cbStats.isSelected() && cbStats.isEnabled();
        tfStats.setEnabled(s);
        s = cbLog.isSelected() && cbLog.isEnabled();
        tfLog.setEnabled(s);
    }

    /**
     * Called from button or checkbox.
     */
    public void actionPerformed(ActionEvent e) {
        // Browse starts in the folder of the current path. When there is no parent folder,
        // JFileChooser opens its default directory.
        if(e.getSource() == bPath) {
            JFileChooser browse = new JFileChooser(new File(stfPath.getText()).getParentFile());
            browse.setFileSelectionMode(JFileChooser.FILES_ONLY);

            int r = browse.showOpenDialog(this);
            if(r == JFileChooser.APPROVE_OPTION)
            {
                stfPath.setText(browse.getSelectedFile().getAbsolutePath());
                // Util.launchET and the command line run the path of global etlaunchpath.
                Settings.getGroup("global").put("etlaunchpath", stfPath.getText());
            }
        } else if(e.getSource() == bLaunch) {
            // Rejects a missing or non-file executable before anything is saved or run.
            File exec = new File(stfPath.getText());
            if(!exec.exists() || !exec.isFile())
            {
                JOptionPane.showMessageDialog(
                        this, (String)lang.get("dlg_erMsPath"),
                        (String)lang.get("dlg_erTlPath"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Saves settings first, so the choices are stored even if a later step fails.
            saveSettings();

            LinkedList list = createArgList();
            Argument.setArgumentList(list);

            // The rotation checker is removed from the list and executed now, before the dialog or
            // owner closes, so the later executeArguments call does not run it again.
            RotationCheckerArgument rc = (RotationCheckerArgument)Argument.getArgumentType("RotationCheckerArgument");
            if(rc != null && rc.isActive())
            {
                list.remove(rc);
                rc.executeArgument();
            }

            // When quit is active, the owner frame is disposed, and the image cache is flushed
            // only when tracking is on. Otherwise only this dialog is disposed. The remaining
            // arguments run after that.
            QuitArgument q = (QuitArgument)Argument.getArgumentType("QuitArgument");
            if(q != null && q.isActive())
            {
                fOwner.dispose();
                if(cbTracker.isSelected())
                    Util.flushImageCache();
            }
            else
                dispose();
            Argument.executeArguments();
        } else if(e.getSource() == bCancel) {
            dispose();
        } else if(e.getSource() == bGenCmd) {
            // Builds the same list as Launch and replaces Argument's list with it, but only reads
            // the command line back. The text is selected so that it can be copied.
            LinkedList list = createArgList();
            Argument.setArgumentList(list);
            tfCmd.setText(Argument.getCommandLine());
            tfCmd.requestFocusInWindow();
            tfCmd.selectAll();
        } else {
            // Any other source is a mode radio button or the password, rotation, tracker, stats or
            // log checkbox, and each of them only changes which fields are enabled.
            refreshComponents();
        }
    }

    /**
     * Create the argument list.
     */
    protected LinkedList createArgList() {
        // The list order is fixed: rotation checker, launch, tracker, quit. The Launch handler
        // finds the rotation checker and the quit argument in this list by their type.
        LinkedList list = new LinkedList();

        if(cbCheckRot.isSelected())
        {
            RotationCheckerArgument rca = new RotationCheckerArgument(true);
            if(bRotChanged)
                rca.setUrl(tfRot.getText());
            list.add(rca);
        }

        LaunchArgument la = new LaunchArgument(true);

        // With mod "m", server mode, password "pw" and extra text "x", the result is "+set fs_game
        // m +password pw x". An empty extra text leaves a trailing space.
        String arg = "+set fs_game " + cbMods.getSelectedItem();
        if(rbServer.isSelected() && cbPassword.isSelected())
            arg += " +password " + stfPassword.getText();
        arg += " " + tfArg.getText();
        la.setExtraArguments(arg);
        // Only the selected mode adds its target. The "nothing" mode adds only the extra
        // arguments.
        if(rbMap.isSelected())
        {
            la.setMapName(stfMap.getText());
            la.setDevMap(cbDevmap.isSelected());
        }
        else if(rbDemo.isSelected())
        {
            la.setDemoName(stfDemo.getText());
        }
        else if(rbServer.isSelected())
        {
            // Host and port are joined as "host:port"; for example, "h" and "27960" give
            // "h:27960".
            la.setHost(stfHost.getText() + ":" + stfPort.getText());
            la.setCheckSv(cbCheckSv.isSelected());
        }
        list.add(la);

        if(cbTracker.isSelected())
        {
            TrackerArgument ta = new TrackerArgument(true);
            if(cbStats.isSelected())
            {
                ta.setTrackStats(true);
                String file = tfStats.getText();
                // An untouched or empty file name is passed on as null instead of the timestamp
                // default.
                if(bStatsChanged && file.length() != 0)
                    ta.setStatsFile(file);
                else
                    ta.setStatsFile(null);
            }
            else
            {
                ta.setTrackStats(false);
            }

            if(cbLog.isSelected())
            {
                ta.setTrackLog(true);
                String file = tfLog.getText();
                if(bLogChanged && file.length() != 0)
                    ta.setLogFile(file);
                else
                    ta.setLogFile(null);
            }
            else
            {
                ta.setTrackLog(false);
            }
            list.add(ta);
        }

        if(cbQuit.isSelected())
            list.add(new QuitArgument(true));
        
        return list;
    }

    // -------------------------------------------------- DocumentListener

    public void changedUpdate(DocumentEvent e) {
        // All three listener methods do the same thing: any insert, remove or attribute change in
        // one of the three fields marks that field as edited. Once set, a flag is never cleared
        // while the dialog exists.
        if(e.getDocument() == tfStats.getDocument())
            bStatsChanged = true;
        else if(e.getDocument() == tfLog.getDocument())
            bLogChanged = true;
        else if(e.getDocument() == tfRot.getDocument())
            bRotChanged = true;
    }
    public void insertUpdate(DocumentEvent e) {
        if(e.getDocument() == tfStats.getDocument())
            bStatsChanged = true;
        else if(e.getDocument() == tfLog.getDocument())
            bLogChanged = true;
        else if(e.getDocument() == tfRot.getDocument())
            bRotChanged = true;
    }
    public void removeUpdate(DocumentEvent e) {
        if(e.getDocument() == tfStats.getDocument())
            bStatsChanged = true;
        else if(e.getDocument() == tfLog.getDocument())
            bLogChanged = true;
        else if(e.getDocument() == tfRot.getDocument())
            bRotChanged = true;
    }
    
}
