/*
 * Swing panel that charts ratios between stats columns for every name selected in the stats view,
 * using a RatioGraph. A combo box lists column combinations for the current selection type
 * (player, weapon or exp). On each refresh, refreshGraph merges the selected maps' boards into one
 * total board and reads the chosen columns for each selected name into an int matrix. It then
 * fills any play-time column from connect, team and frag events, picks colors and hands the result
 * to the graph. initComboBox must run before the combo index is read, and it rebuilds the list
 * only when the selection type changes.
 */
package etm.stats;

import etm.ManagerListener;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.et.stats.Map;
import etm.util.et.stats.Session;
import etm.util.et.stats.events.BoardEntryEvent;
import etm.util.et.stats.events.BoardEvent;
import etm.util.et.stats.events.ConnectEvent;
import etm.util.et.stats.events.Event;
import etm.util.et.stats.events.ExpBoard;
import etm.util.et.stats.events.ExpStats;
import etm.util.et.stats.events.FragEvent;
import etm.util.et.stats.events.ScoreBoard;
import etm.util.et.stats.events.ScoreStats;
import etm.util.et.stats.events.TeamEvent;
import etm.util.et.stats.events.WeaponBoard;
import etm.util.et.stats.events.WeaponStats;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class UIRatioGraphs extends JPanel implements ManagerListener, ActionListener
{
  // fields
  protected UIStats stats;
  /**
   * Receives a fresh matrix on every refresh; setData(null) empties it whenever there is nothing
   * to show.
   */
  protected RatioGraph bgGraph = new RatioGraph();
	// - top options
  private TitledBorder boOptions = new TitledBorder("");
  private JLabel lbGraphSelect = new JLabel();
  protected JComboBox cbGraphSelect = new JComboBox();
  protected JCheckBox cbCalcScore = new JCheckBox();
  // - variables
  protected int iType = -1; // current selection type of the stats view
  protected Hashtable lang, settings;
  // columns per graph (240: play time in minutes, 241: play time in seconds)
  private int[][] aPlayerSelect = new int[][] {
  	{ 2, 3 },
    { 2, 3, 4 },
    { 2, 3, 4, 5 },
    { 2, 5 },
    { 7, 2 },
    { 8, 9 },
    { 8, 9, 10 },
    { 2, 240 },
    { 3, 240 },
    { 4, 240 },
    { 5, 240 },
    { 7, 240 },
    { 8, 241 },
    { 9, 241 },
    { 10, 241 }
  };
  /**
   * Row i is combo item i + 1, because item 0 is the leading option. Rows 0 and 2 get a replaced
   * label for their second column in initComboBox, and refreshGraph subtracts the first column
   * from it.
   */
  private int[][] aWeaponSelect = new int[][] {
  	{ 2, 3 },
    { 4, 5 },
    { 6, 2 },
    { 6, 4 }
  };
  /**
   * Empty, so for the exp type the combo holds only the leading option and refreshGraph clears the
   * graph instead of indexing this table.
   */
  private int[][] aExpSelect = new int[][] {
  	
  };
		
  // Constructors
  public UIRatioGraphs(UIStats stats)
  {
    this.stats = stats;
    // Must be loaded before initComboBox below, which reads the text of the leading combo item
    // from it.
    lang = StringTable.getGroup("stats");
    // intialize elements
    setLayout(new BorderLayout());
    
    // 1. panel
    JPanel up = new JPanel();
    BorderLayout bl = new BorderLayout();
    bl.setHgap(3);
    up.setLayout(bl);
    // add components
    up.setBorder(boOptions);
    up.add(lbGraphSelect, BorderLayout.WEST);
    // Fills the box for the selection type current at construction; later type changes are picked
    // up by refreshGraph.
    initComboBox();
    up.add(cbGraphSelect, BorderLayout.CENTER);
    JPanel south = new JPanel();
    south.setLayout(new GridLayout(1, 1));
    // The combo box gets its listener inside initComboBox, after its items are built.
    cbCalcScore.addActionListener(this);
    south.add(cbCalcScore);
    up.add(south, BorderLayout.SOUTH);
    add(up, BorderLayout.NORTH);
    
    // 2. panel
    JPanel down = new JPanel();
    down.setBackground(Color.WHITE);
    down.setOpaque(true);
    down.setBorder(new EmptyBorder(3, 3, 3, 3));
    down.setLayout(new BorderLayout());
    JScrollPane sp = new JScrollPane(bgGraph);
    sp.setBorder(new EmptyBorder(0, 0, 0, 0));
    sp.getViewport().setOpaque(true);
    sp.getViewport().setBackground(Color.WHITE);
    down.add(sp);
    add(down);
    
    // load settings
    loadSettings();
  }
  
  private void loadSettings()
  {
    settings = Settings.getGroup("stats");
    String value = (String)settings.get("XPSaveScore");
    // A missing key is stored as "0", so the checkbox is only ticked when the stored value is
    // exactly "1".
    if (value == null) settings.put("XPSaveScore", value = "0");
    cbCalcScore.setSelected(value.equals("1"));
  }
  
  // ManagerListener
  public void onRefresh()
  {
    loadSettings();
    // Multi-selection, since the graph compares several names side by side.
    stats.setSelectionStyle(UIStats.MULTI_SELECTION, true, true, false);
    refreshGraph();
  }
  
  public void onClosing() { }
  
  public void onLangChange()
  {
    lang = StringTable.getGroup("stats");
    boOptions.setTitle((String)lang.get("boOptions"));
    lbGraphSelect.setText((String)lang.get("lbGraphSelect"));
    cbCalcScore.setText((String)lang.get("cbCalcScore"));
    // Clearing the type stops initComboBox from returning early, so the items are rebuilt with the
    // new language strings.
    iType = -1;
    refreshGraph();
  }
  
  // listeners
  public void actionPerformed(ActionEvent e)
  {
  	// Only the checkbox writes a setting; combo changes just redraw.
  	if (e.getSource() == cbCalcScore)
  	{
  		settings.put("XPSaveScore", cbCalcScore.isSelected() ? "1" : "0");
  	}
  	refreshGraph();
  }
  
  // methods
  public void initComboBox()
  {
  	int type = stats.getSelectionType();
    // Returning early keeps the user's current combo choice while the type stays the same.
    if (iType == type) return;
    iType = type;
    // reset box
    int[][] selections;
    BoardEntryEvent bee;
    switch(iType)
    {
    	case UIStats.TYPE_PLAYER:
    		selections = aPlayerSelect;
  			bee = new ScoreStats();
  			break;
    	case UIStats.TYPE_WEAPON:
    		selections = aWeaponSelect;
  			bee = new WeaponStats();
    		break;
    	case UIStats.TYPE_EXP:
    		selections = aExpSelect;
  			bee = new ExpStats();
    		break;
    	default:
    		// For an unknown type the box is left empty, so refreshGraph sees index -1 and clears
    		// the graph.
    		cbGraphSelect.removeAllItems();
    		return;
    }
    try
    {
      // Detaching the listener keeps removeAllItems, addItem and setSelectedIndex from calling
      // refreshGraph against a half-built list.
      cbGraphSelect.removeActionListener(this);
    }
    catch (Exception e)
    {
      // no listeners, ignore this.
    }
    cbGraphSelect.removeAllItems();
    
    // fill box
    cbGraphSelect.addItem((String)lang.get("cbGraphSelect_op1"));
    // entries
    for (int i = 0; i < selections.length; i++)
    {
      // Labels join the column names with " / ", e.g. row {2, 240} gives the name of column 2,
      // then " / ", then the minutes label.
      String entry = "";
      for (int j = 0; j < selections[i].length; j++)
      {
        if (selections[i][j] == 240) entry += (String)lang.get("rgTlMinutes");
        else if (selections[i][j] == 241) entry += (String)lang.get("rgTlSeconds");
        else
        {
        	if (iType == UIStats.TYPE_WEAPON)
        	{
        		// These two cases match the subtraction in refreshGraph, so the label names the
        		// difference rather than the raw column.
        		if (i == 0 && j == 1) entry += (String)lang.get("rgTlWeaponMissed");
        		else if (i == 2 && j == 1) entry += (String)lang.get("rgTlBodyShot");
        		else entry += bee.getColumnName(selections[i][j]);
        	}
        	else entry += bee.getColumnName(selections[i][j]);
        }
        if (j < selections[i].length - 1) entry += " / ";
      }
      cbGraphSelect.addItem(entry);
    }
    // set to graph 
    cbGraphSelect.setSelectedIndex(0);
    // add listener
    cbGraphSelect.addActionListener(this);
  }
	
	private void refreshGraph()
	{
		initComboBox();
		// Subtracting 1 maps the combo item to its selection row; item 0 gives -1 and an empty box
		// gives -2, and both clear the graph.
		int selectedIndex = cbGraphSelect.getSelectedIndex() - 1;
		if (selectedIndex < 0)
		{
			bgGraph.setData(null);
			bgGraph.repaint();
			return;
		}
		int[] cols;
		BoardEvent total;
		switch (iType)
		{
			// A new empty board is created on every refresh, so totals never carry over from a
			// previous selection.
			case UIStats.TYPE_PLAYER: cols = aPlayerSelect[selectedIndex]; total = new ScoreBoard(); break;
			case UIStats.TYPE_WEAPON: cols = aWeaponSelect[selectedIndex]; total = new WeaponBoard(); break;
			case UIStats.TYPE_EXP: cols = aExpSelect[selectedIndex]; total = new ExpBoard(); break;
			default: return;
		}
		Session maps = stats.getSelectedData();
		Vector keys = stats.getSelectedNames();
		// test validity
		if (maps == null || maps.size() == 0 || keys == null || keys.size() == 0)
		{
			bgGraph.setData(null);
			bgGraph.repaint();
			return;
		}
		// merge boards
		for (int i = 0; i < maps.size(); i++)
		{
			Map m = maps.getMap(i);
			// A NullPointerException during one map's merge is swallowed; that map's remaining
			// boards are skipped, but other maps still merge.
			try
			{
				switch (iType)
				{
					case UIStats.TYPE_PLAYER:
						total.merge(m.getAlliedBoard());
						total.merge(m.getAxisBoard());
						break;
					case UIStats.TYPE_WEAPON: total.merge(m.getWeaponBoard()); break;
					case UIStats.TYPE_EXP: total.merge(m.getExpBoard()); break;
				}
			}
			catch (NullPointerException npe) { }
		}
		// set data
		int data[][] = new int[keys.size()][cols.length];
		// One color per column; the format methods below fill this array by selection row.
		Color colors[] = new Color[cols.length];
		String names[] = new String[keys.size()];
		boolean percentCols[] = new boolean[cols.length];
		// The flags start false, and the format methods shown here leave them that way.
		for (int j = 0; j < percentCols.length; j++) percentCols[j] = false;
		for (int i = 0; i < keys.size(); i++)
		{
			names[i] = (String)keys.get(i);
			BoardEntryEvent bee;
			switch (iType)
			{
				// Player entries are found by name, while weapon and exp entries are found by a
				// code derived from the displayed name.
				case UIStats.TYPE_PLAYER: bee = ((ScoreBoard)total).getEntry(names[i]); break;
				case UIStats.TYPE_WEAPON: bee = ((WeaponBoard)total).getEntry(WeaponStats.getWeaponCode(names[i])); break;
				case UIStats.TYPE_EXP: bee = ((ExpBoard)total).getEntry(ExpStats.getSkillCode(names[i])); break;
				default: continue;
			}
			// A name without an entry keeps zeros in its value columns, but calcEventCols may
			// still fill its play-time column.
			if (bee == null) continue;
			for (int j = 0; j < cols.length; j++)
			{
				// Play-time columns are left at zero here and filled by calcEventCols.
				if (cols[j] >= 240) continue;
				Object value = bee.getColumnValue(cols[j]);
				// Doubles are stored as truncated tenths, e.g. 4.57 becomes 45.
				if (value instanceof Double)
					data[i][j] = (int)(((Double)value).doubleValue() * 10);
				else data[i][j] = ((Integer)value).intValue();
				// the second column only keeps what exceeds the first one
				if (iType == UIStats.TYPE_WEAPON)
				{
					// For example, values 120 and 45 leave 120 and 75.
					if (selectedIndex == 0 && j == 1) data[i][j] -= (data[i][0]);
					else if (selectedIndex == 2 && j == 1) data[i][j] -= (data[i][0]);
				}
			}
		}
		// calculate event cols
		calcEventCols(maps, data, names, selectedIndex);
		// set color
		switch (iType)
		{
			// Colors are chosen by selection row, not by column number.
			case UIStats.TYPE_PLAYER: formatPlayer(selectedIndex, colors, percentCols); break;
			case UIStats.TYPE_WEAPON: formatWeapon(selectedIndex, colors, percentCols); break;
			case UIStats.TYPE_EXP: formatExp(selectedIndex, colors, percentCols); break;
		}
		// set data
		bgGraph.setData(data, names, colors);
		bgGraph.setPercentCols(percentCols);
		bgGraph.useGradient(true);
		bgGraph.sort();
		bgGraph.repaint();
	}
	// fills the play time column (240: minutes, 241: seconds)
	private void calcEventCols(Session maps, int[][] data, String[] names, int colsIndex)
	{
		// Only the first column of the row with a code of 240 or more is filled, e.g. row {8, 241}
		// gives col 1 and code 241.
		int[][] selections = null;
		switch(iType)
    {
    	case UIStats.TYPE_PLAYER: selections = aPlayerSelect; break;
    	case UIStats.TYPE_WEAPON: selections = aWeaponSelect; break;
    	case UIStats.TYPE_EXP: selections = aExpSelect; break;
    }
		if (selections == null) return;
		int col = -1;
		int code = -1;
		for (int i = 0; i < selections[colsIndex].length; i++)
			if (selections[colsIndex][i] >= 240) { col = i; code = selections[colsIndex][i]; break; }
		if (col < 0) return;
		
		for (int i = 0; i < maps.size(); i++)
		{
			Map m = maps.getMap(i);
			for (int j = 0; j < names.length; j++)
			{
				TreeMap events = m.getPlayerEvents(names[j]);
				if (events == null) continue;
				Iterator it = events.entrySet().iterator();
				
				// -1 means no open play interval for this player on this map.
				long startedAt = -1;
				while (it.hasNext())
				{
					Event ev = (Event)((java.util.Map.Entry)it.next()).getValue();
					if (ev instanceof ConnectEvent)
					{
						ConnectEvent ce = (ConnectEvent)ev;
						if (ce.getType() == ConnectEvent.TYPE_DISCONNECT)
						{
							// Leaving while no interval is open counts play from the map's start
							// time.
							if (startedAt < 0) startedAt = m.getStartTime();
							data[j][col] += (int)(ce.getTime() - startedAt);
							startedAt = -1;
						}
						else startedAt = ce.getTime();
					}
					else if (ev instanceof TeamEvent)
					{
						TeamEvent te = (TeamEvent)ev;
						if (te.getTeam() == TeamEvent.TEAM_SPEC)
						{
							if (startedAt < 0) startedAt = m.getStartTime();
							data[j][col] += (int)(te.getTime() - startedAt);
							startedAt = -1;
						}
						else if (startedAt < 0) startedAt = te.getTime();
						else
						{
							// A team change while playing closes the interval and opens a new one
							// at the same moment, so no time is lost.
							data[j][col] += (int)(te.getTime() - startedAt);
							startedAt = te.getTime();
						}
					}
					else if (ev instanceof FragEvent)
						if (startedAt < 0) startedAt = m.getStartTime();
				}
				// An interval still open after the last event runs to the map's end, i.e. start
				// time plus span time.
				if (startedAt >= 0)
					data[j][col] += (int)(m.getStartTime() + m.getSpanTime() - startedAt);
			}
		}
		// format time
		for (int i = 0; i < data.length; i++)
		{
			// Times are summed in milliseconds over all maps and converted once with integer
			// division, e.g. 150000 ms becomes 2 minutes or 150 seconds.
			if (code == 240) data[i][col] /= 60000;
			else if (code == 241) data[i][col] /= 1000;
		}
	}
	
  // format for graph display
	private void formatPlayer(int select, Color[] colors, boolean[] percentCols)
	{
		// Cases fall through: row 2 sets colors[3], then also gets the colors of rows 1 and 0, so
		// rows 0, 1 and 2 get 2, 3 and 4 colors to match their column counts.
		switch (select)
		{
			// 2 to 4 colors
			case 2: colors[3] = Color.RED;
			case 1:	colors[2] = Color.YELLOW;
			case 0:
				colors[1] = Color.BLUE;
				colors[0] = Color.GREEN;
				break;
			// 2 colors
			case 3:
				colors[1] = Color.RED;
				colors[0] = Color.GREEN;
				break;
			// 2 colors
			case 4:
				colors[1] = Color.GREEN; colors[0] = Color.YELLOW;
				break;
			// 2 to 3 colors
			case 6: colors[2] = Color.RED;
			case 5:
				colors[1] = Color.BLUE;
				colors[0] = Color.GREEN;
				break;
			// value against play time
			default: colors[1] = Color.ORANGE;
				switch (select)
				{
					case 7: colors[0] = Color.GREEN; break;
					case 8: colors[0] = Color.BLUE; break;
					case 9: colors[0] = Color.YELLOW; break;
					case 10: colors[0] = Color.RED; break;
					case 11: colors[0] = Color.YELLOW; break;
					case 12: colors[0] = Color.GREEN; break;
					case 13: colors[0] = Color.BLUE; break;
					case 14: colors[0] = Color.RED; break;
				}
		}
	}
	private void formatWeapon(int select, Color[] colors, boolean[] percentCols)
	{
		switch (select)
		{
			// 2 colors
			case 0: case 1: case 2:
				// Rows 0 to 2 share one color pair; row 3 uses its own.
				colors[0] = Color.GREEN;
				colors[1] = Color.BLUE;
				break;
			case 3:
				colors[0] = Color.YELLOW;
				colors[1] = Color.GREEN;
				break;
		}
	}
	private void formatExp(int select, Color[] colors, boolean[] percentCols)
	{
		
	}
}
