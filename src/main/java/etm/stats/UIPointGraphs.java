/*
 * Plots the selected players, weapons or skills as points on a two-axis graph, one point per
 * selected name. The combo box lists column pairs for the current selection type. refreshGraph
 * merges the matching boards of every selected map into one total board, reads the two chosen
 * columns for each name and passes the arrays, names and colors to the PointGraph. The two check
 * boxes store "1" or "0" in the shared "stats" settings group and redraw the graph. iType records
 * which selection type the combo box was built for, so the list is rebuilt only when that type
 * changes.
 */
package etm.stats;

import etm.ManagerListener;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.et.stats.Map;
import etm.util.et.stats.Session;
import etm.util.et.stats.events.BoardEntryEvent;
import etm.util.et.stats.events.BoardEvent;
import etm.util.et.stats.events.ExpBoard;
import etm.util.et.stats.events.ExpStats;
import etm.util.et.stats.events.ScoreBoard;
import etm.util.et.stats.events.ScoreStats;
import etm.util.et.stats.events.WeaponBoard;
import etm.util.et.stats.events.WeaponStats;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class UIPointGraphs extends JPanel implements ManagerListener, ActionListener {
        
    protected UIStats stats;
    protected PointGraph cgGraph = new PointGraph();
    
    private TitledBorder boOptions = new TitledBorder("");
    private JLabel lbGraphSelect = new JLabel();
    protected JComboBox  cbGraphSelect = new JComboBox();

    protected JCheckBox cbNames = new JCheckBox();
    protected JCheckBox cbCalcScore = new JCheckBox();
    
    /**
     * Holds the selection type the combo items were built for; -1 makes the next initComboBox call
     * rebuild the list.
     */
    protected int iType = -1;

    protected Hashtable lang;
    protected Hashtable settings;
        
    // column index pairs (x, y) offered as graph choices
    private int [][]aPlayerSelect = {
        {2, 3},
        {2, 5},
        {2, 7},
        {3, 4},
        {8, 9},
        {8, 10},
        {11, 2},
        {11, 8},
    };

    /**
     * Each pair is {x column, y column}; pair i belongs to combo item i+1 because item 0 is the
     * placeholder entry.
     */
    private int [][]aWeaponSelect = {
        {1, 4},
        {1, 6},
        {2, 3},
        {4, 5},
    };
    
    private int [][]aExpSelect = {
        {2, 3}
    };

    /**
     * lang must be loaded before initComboBox, which reads the placeholder text from it; label
     * texts are set later by onLangChange.
     */
    public UIPointGraphs(UIStats stats){
        this.stats = stats;
    
        lang = StringTable.getGroup("stats");
        setLayout(new BorderLayout());
        
        JPanel up = new JPanel();
            BorderLayout bl = new BorderLayout();
            bl.setHgap(3);
        up.setLayout(bl);
        up.setBorder(boOptions);
        up.add(lbGraphSelect, BorderLayout.WEST);
        
            initComboBox();
        up.add(cbGraphSelect, BorderLayout.CENTER);
        
        JPanel south = new JPanel();
        south.setLayout(new GridLayout(1, 2));
            cbNames.addActionListener(this);
        south.add(cbNames, BorderLayout.WEST);
            cbCalcScore.addActionListener(this);
        south.add(cbCalcScore);
        up.add(south, BorderLayout.SOUTH);
        add(up, BorderLayout.NORTH); 
        
        JPanel down = new JPanel();
           down.setLayout(new BorderLayout());
           down.setBorder(new EmptyBorder(3, 3, 3, 3));
           down.setBackground(Color.WHITE);
           down.add(cgGraph);
           add(down);
        
        loadSettings();
    }
    
    /**
     * Missing keys are given defaults (names on, score calculation off) and written back into the
     * group; any stored value other than "1" leaves the box unchecked.
     */
    private void loadSettings(){
        settings = Settings.getGroup("stats");
        if(!settings.containsKey("drawNames"))
            settings.put("drawNames", "1");
            
        if(((String)settings.get("drawNames")).equals("1"))
            cbNames.setSelected(true);
        else cbNames.setSelected(false);
        
        if(!settings.containsKey("XPSaveScore"))
            settings.put("XPSaveScore", "0");
        
        if(((String)settings.get("XPSaveScore")).equals("1"))
            cbCalcScore.setSelected(true);
        else cbCalcScore.setSelected(false);
    }

    /**
     * Called on refresh to restore the stored check box states, switch the shared selection to
     * multi-select and redraw for the current selection.
     */
    public void onRefresh() {
        loadSettings();
        stats.setSelectionStyle(UIStats.MULTI_SELECTION, true, true, true);
        refreshGraph();
    }

    public void onClosing() { }

    public void onLangChange() {
        lang = StringTable.getGroup("stats");
        boOptions.setTitle((String)lang.get("boOptions"));
        lbGraphSelect.setText((String)lang.get("lbGraphSelect"));
        cbNames.setText((String)lang.get("cbNames"));
        cbCalcScore.setText((String)lang.get("cbCalcScore"));
        // Forces initComboBox to rebuild its items in the new language, which also resets the
        // selection to the placeholder and so clears the graph.
        iType = -1;
        refreshGraph();    
    }
    
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cbNames) {
            settings.remove("drawNames");
            settings.put("drawNames", cbNames.isSelected() ? "1" : "0");
        } else if (e.getSource() == cbCalcScore) {
            settings.remove("XPSaveScore");
            settings.put("XPSaveScore", cbCalcScore.isSelected() ? "1" : "0");
        }
        refreshGraph();
    }
        
    /**
     * Returns early when the selection type is unchanged, which keeps the user's current choice
     * across refreshes.
     */
    public void initComboBox(){
        int [][]aSelect;
        BoardEntryEvent bee;
        int type = stats.getSelectionType();
        
        if(iType == type)
            return;
            
        iType = type;
            
        switch(iType){
            case UIStats.TYPE_PLAYER: // players
                aSelect = aPlayerSelect;
                bee  = new ScoreStats();
            break;
            case UIStats.TYPE_WEAPON: // weapons
                aSelect = aWeaponSelect; 
                 bee  = new WeaponStats();
            break;
            case UIStats.TYPE_EXP: // experience
                aSelect = aExpSelect; 
                bee  = new ExpStats();
            break;
            default:
                // An unknown type empties the list while iType keeps that value, so later calls
                // return early until the type changes.
                cbGraphSelect.removeAllItems();
                return;
        }
        
        try{
            // The listener is detached so that removing, adding and selecting items here does not
            // call refreshGraph on a half-built list.
            cbGraphSelect.removeActionListener(this);
        }catch(Exception e) {}
        cbGraphSelect.removeAllItems();
        cbGraphSelect.addItem((String)lang.get("cbGraphSelect_op1"));
        
        // Builds each label from column names joined by " / ", e.g. pair {2, 3} becomes "<name of
        // 2> / <name of 3>"; bee is used only for those names.
        for(int i = 0; i < aSelect.length; i++){
            String entry = "";
            for(int j = 0; j < aSelect[i].length; j++){
               entry += bee.getColumnName(aSelect[i][j]);
               if(j < aSelect[i].length - 1)
                   entry += " / ";
            }
            cbGraphSelect.addItem(entry);
        }
        cbGraphSelect.setSelectedIndex(0);
        cbGraphSelect.addActionListener(this);
    }    
        
    private void refreshGraph(){
        BoardEvent total;
        BoardEntryEvent title;
        int []cols;

        
        initComboBox();
        
        // Subtracts one for the placeholder item: choosing item 3 in player mode gives index 2,
        // which selects columns {2, 7}; the placeholder or no selection gives a negative index and
        // an empty graph.
        int selectedIndex = cbGraphSelect.getSelectedIndex() - 1;
        
        if(selectedIndex < 0){
            cgGraph.setData(null, null);
            cgGraph.repaint();
            return;
        }
        
        switch(iType){
            case UIStats.TYPE_PLAYER: 
                cols = aPlayerSelect[selectedIndex];
                total = new ScoreBoard();
                title = new ScoreStats();
            break;
            case UIStats.TYPE_WEAPON:
                cols = aWeaponSelect[selectedIndex]; 
                total = new WeaponBoard();
                title = new WeaponStats();
            break;
            case UIStats.TYPE_EXP: 
                cols = aExpSelect[selectedIndex]; 
                total = new ExpBoard();
                title = new ExpStats();
            break;
            default:
                System.err.println("unreconized iType");
                return;
        }
        
        Session maps = stats.getSelectedData();
        Vector keys = stats.getSelectedNames();
        
        if(maps == null || maps.size() == 0 || keys == null || keys.size() == 0){
            cgGraph.setData(null, null);
            cgGraph.repaint();
            return;
        }
        
        Map m;
        // Player mode merges both team boards of each map into one total; if a map lacks a board,
        // the NullPointerException is swallowed and that map contributes only what merged before
        // the failure.
        for(int i = 0; i < maps.size(); i++){
            m = maps.getMap(i);
            try{
                switch(iType){
                    case UIStats.TYPE_PLAYER: 
                        total.merge(m.getAlliedBoard());
                        total.merge(m.getAxisBoard());
                    break;
                    case UIStats.TYPE_WEAPON: 
                        total.merge(m.getWeaponBoard());
                    break;
                    case UIStats.TYPE_EXP: 
                        total.merge(m.getExpBoard());
                    break;
                }
            }catch(NullPointerException e) {}
        }
        
        // Row 0 holds x values and row 1 y values, one column per selected name; a name with no
        // entry on the total board keeps 0 in both rows but still gets its name and color.
        int [][]data = new int[2][keys.size()];
        Color []colors = new Color[keys.size()];
        String []names = new String[keys.size()];
        BoardEntryEvent bee;
        boolean formatX = false;
        boolean formatY = false;

        for(int i = 0; i < keys.size(); i++){
            colors[i] = stats.getPlayerColors(i);
            names[i] = (String)keys.get(i);
            
            switch(iType){
                case UIStats.TYPE_PLAYER: 
                    bee = ((ScoreBoard)total).getEntry(names[i]);
                break;
                case UIStats.TYPE_WEAPON: 
                    // Weapon and skill boards are keyed by codes, so the displayed name is
                    // converted first; players are looked up by name directly.
                    bee = ((WeaponBoard)total).getEntry(WeaponStats.getWeaponCode(names[i]));
                break;
                case UIStats.TYPE_EXP: 
                    bee = ((ExpBoard)total).getEntry(ExpStats.getSkillCode(names[i]));
                break;
                default:
                    continue;
            }
            
            if(bee == null)
                continue;
            
            for(int j = 0; j < cols.length; j++){
                Object value = bee.getColumnValue(cols[j]);
                // Double values are multiplied by ten and truncated, e.g. 45.67 becomes 456, and
                // the axis they belong to is flagged for percent formatting; any other value is
                // cast to Integer.
                if(value instanceof Double){                    
                    // fractional values are stored scaled by ten
                    data[j][i] =   (int)(((Double)value).doubleValue() * 10.0);
                    
                    if(j == 0 && !formatX){
                        formatX = true;
                    }else if(j == 1 && !formatY){
                        formatY = true;
                    }
                }else{
                    data[j][i] = ((Integer)value).intValue();
                }
            }
        }
    
        // Axis titles come from the same column indexes used for the data, so they always match
        // the plotted pair.
        cgGraph.setXTitle(title.getColumnName(cols[0]));
        cgGraph.setYTitle(title.getColumnName(cols[1]));
        cgGraph.setData(data[0], data[1]);
        cgGraph.setNames(names);
        cgGraph.setColors(colors);
        // The per-axis Double flags tell the graph to apply its cap and percent formatting only to
        // the axes that received scaled values.
        cgGraph.setCapX(formatX);
        cgGraph.setXPercentCol(formatX);
        cgGraph.setCapY(formatY);
        cgGraph.setYPercentCol(formatY);
        cgGraph.setDrawNames(cbNames.isSelected());
        cgGraph.repaint();
    }
}
