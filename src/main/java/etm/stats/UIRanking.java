/*
 * Ranks players over the maps chosen in the stats view and shows the result in a sortable table.
 * Each refresh gives every player a skill ratio, computed from the merged scoreboards with the
 * formula picked in the combo box. It then walks every frag: a kill credits the killer with the
 * victim's skill and charges the victim the gap between the top skill and the killer's skill, and
 * a teamkill charges the killer the victim's skill. The totals can be turned into z-scores and are
 * ordered by points in vRanks, which the table model reads directly.
 */
package etm.stats;

import etm.ManagerListener;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.stats.Map;
import etm.util.et.stats.Session;
import etm.util.et.stats.events.Event;
import etm.util.et.stats.events.FragEvent;
import etm.util.et.stats.events.ScoreBoard;
import etm.util.et.stats.events.ScoreStats;
import etm.util.ui.TableSorter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

public class UIRanking extends JPanel implements ManagerListener, ActionListener {
	
	// main components
	protected UIStats stats;
	
	// display components/ panels/ tables
	private TitledBorder boOptions = new TitledBorder(""); // title set in onLangChange
	/**
	 * Its state is saved under "rankCalcTk" as "1" or "0". When checked, teamkill points are
	 * subtracted from the total, and players whose only frags are teamkills still get a rank.
	 */
	private JCheckBox cbCalcTk = new JCheckBox();
	/**
	 * Its state is saved under "rankCalcAvg". When checked, getRank replaces the point components
	 * and totals with z-scores.
	 */
	private JCheckBox cbAverage = new JCheckBox();
	private JLabel lbSkillType = new JLabel();
	/**
	 * The selected index picks a row of aSkillTypes, and calcSkill reads it directly on every
	 * computation.
	 */
	private JComboBox cbSkillType = new JComboBox();
	
	private JTable tRank;
	private RankingTable mRank;
	
	private PieGraph pgKills = new PieGraph();
	private PieGraph pgDeaths = new PieGraph();
	private PieGraph pgTeamkills = new PieGraph();
	
	// data sources
	protected Hashtable lang;
	protected Hashtable settings;
	/**
	 * Holds the same PlayerRank objects as vRanks, in the order returned by stats, and is used to
	 * look up killers and victims by name. It is set to null once initGraph finishes.
	 */
	private Vector vNames; // PlayerRank objects
	/**
	 * Shared with RankingTable. getSkills orders it by skill and getRank then by points. It is
	 * null when there is no data, which makes the table show zero rows.
	 */
	private Vector vRanks; // PlayerRank objects
	/**
	 * Each row holds ScoreStats column indices: the first is the numerator and the rest are summed
	 * as the denominator. For example, {2, 3, 4} means column 2 / (column 3 + column 4).
	 */
	private int[][] aSkillTypes = {
			{8, 9}, {8, 9, 10}, {2, 3}, {2, 3, 4}, {2, 3, 4, 5}, {2, 5}};
	
	
	/**
	 * Settings are first loaded in onRefresh, so onRefresh has to run before the check boxes or
	 * the combo box trigger actionPerformed.
	 */
	public UIRanking(UIStats stats) {
		
		this.stats = stats;
		
		lang = StringTable.getGroup("stats");
		
		setLayout(new BorderLayout());
		JPanel up = new JPanel(); // Option boxes
		BorderLayout bl = new BorderLayout();
		bl.setHgap(3);
		up.setLayout(bl);
		up.setBorder(boOptions);
		/* label of skills types*/
		up.add(lbSkillType, BorderLayout.WEST);
		/* combo box of skill types */
		initComboBox();
		up.add(cbSkillType, BorderLayout.CENTER);
		
		/* checkboxes of the other options (teamkill calculation and average) */
		JPanel south = new JPanel();
		south.setLayout(new GridLayout(1,2));
		// checkboxes
		cbCalcTk.addActionListener(this);
		south.add(cbCalcTk);
		cbAverage.addActionListener(this);
		south.add(cbAverage);
		up.add(south, BorderLayout.SOUTH);
		
		add(up, BorderLayout.NORTH);
		
		JPanel down = new JPanel(); // table of ranks
		down.setLayout(new BorderLayout());
		
		// This must run before the scroll pane is built, because it creates tRank.
		createTable();
		down.add(new JScrollPane(tRank), BorderLayout.CENTER);
		
		add(down);
		
		// The components are created without text, so all labels and titles are set here from the
		// string table.
		onLangChange();
	}
	
	
	/**
	 * A missing key gets its default written back into the settings group, so the later plain
	 * reads in getRank always find a value.
	 */
	private void loadSettings() {
		
		settings = Settings.getGroup("stats");
		
		// option 1
		String value = (String)settings.get("rankCalcTk");
		if (value == null) {
			value = "1"; // checked by default
			settings.put("rankCalcTk", value);
		}
		cbCalcTk.setSelected(value.equals("1"));
		
		// option 2
		value = (String)settings.get("rankCalcAvg");
		if (value == null) {
			value = "0"; // unchecked by default
			settings.put("rankCalcAvg", value);
		}
		cbAverage.setSelected(value.equals("1"));
				
	}
	
	
	/////////////////////////
	//ManagerListener Impl.//
	/////////////////////////
	public void onRefresh() {
		
		// load user settings
		loadSettings();	
		
		// set selection style of uistats
		stats.setSelectionStyle(UIStats.MULTI_SELECTION, false, false, false);
		
		// Runs after loadSettings so that getRank reads the restored option values.
		refreshGraph();

	}
	
	public void onClosing() {
		
		// no default props to display
		
	}
	
	/**
	 * Column headers are not cached: RankingTable.getColumnName reads lang each time it is called.
	 */
	public void onLangChange() {
		
		lang = StringTable.getGroup("stats");
		boOptions.setTitle((String)lang.get("boOptions"));
		lbSkillType.setText((String)lang.get("rankLbSkillType"));
		cbCalcTk.setText((String)lang.get("rankCbCalcTk"));				
		cbAverage.setText((String)lang.get("rankCbAverage"));
		pgKills.setTitle((String)lang.get("rankPgKills"));
		pgDeaths.setTitle((String)lang.get("rankPgDeaths"));
		pgTeamkills.setTitle((String)lang.get("rankPgTeamkills"));
		
		
	}
	
	
	////////////////////////////
	// End ManagerListener Impl. 
	////////////////////////////
	
	
	
	////////////////////////////
	//ActionListener Impl.
	///////////////////////////
	
	public void actionPerformed(ActionEvent e) {
		
		// Combo box events match neither check box, so they only lead to the recomputation below.
		if (e.getSource() == cbCalcTk) {
			settings.put("rankCalcTk", (cbCalcTk.isSelected() ? "1" : "0"));
		}
		
		if (e.getSource() == cbAverage) {
			settings.put("rankCalcAvg", (cbAverage.isSelected() ? "1" : "0"));
		}
		
		refreshGraph();
		
	}
	
	////////////////////////////
	// End ActionListener Impl. 
	///////////////////////////
	
	
	public void refreshGraph() {
		
		// set waiting cursor
		Util.getFrame(this).setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		// Any exception from the computation is printed and swallowed, and the finally block
		// restores the cursor even when it fails.
		try {
		
			// draw graph 
			initGraph();
		
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			// set back default cursor
			Util.getFrame(this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			
		}
	}
	
	
	
	private void initComboBox() {
		
		ScoreStats ss = new ScoreStats();
		cbSkillType.removeAllItems();
		
		for (int i=0; i < aSkillTypes.length; i++) {
			
			// Builds the label from column names. A row like {2, 3, 4} becomes "A / ( B + C )",
			// and a two-entry row has no parentheses.
			String entry = ss.getColumnName(aSkillTypes[i][0]);
			entry += " / ";
			if (aSkillTypes[i].length > 2) {
				entry += "( ";
			}
			for (int j=1; j < aSkillTypes[i].length; j++) {
				entry += ss.getColumnName(aSkillTypes[i][j]);
				if (j < aSkillTypes[i].length - 1) {
					entry += " + ";
				}
			}
			if (aSkillTypes[i].length > 2) {
				entry += " )";
			}
			cbSkillType.addItem(entry);
		}
		
		cbSkillType.setSelectedIndex(0);
				
		cbSkillType.addActionListener(this);
		
	}
	
	
	
	
	
	
	private void createTable() {
		
		// table which displays the final Ranking
		TableSorter sorter = new TableSorter(mRank = new RankingTable());
		// The sorter is hooked to the header, so clicking a header re-sorts the view without
		// changing vRanks.
		tRank = new JTable(sorter);
		sorter.setTableHeader(tRank.getTableHeader());	
		
		tRank.getColumnModel().getColumn(0).setMaxWidth(27);
		tRank.getColumnModel().getColumn(1).setPreferredWidth(150);
		
	}
	
	
	private void initGraph() {
		
		// getSkills must run before getRank, because frag points use each player's skill and the
		// static maxSkill.
		Session maps = stats.getSelectedData();
		
		Vector names = stats.getAllNamesForType(UIStats.TYPE_PLAYER);
		
		// if no data, clear graph and return
		if ( maps == null 
				|| maps.size() == 0 
				|| names == null 
				|| names.size() == 0){
			
			// With no maps or no players, the vectors are cleared and the table reports zero rows.
			vNames = null;
			vRanks = null;
			
			pgKills.setData(null);
			pgDeaths.setData(null);
			pgTeamkills.setData(null);
			
			mRank.fireTableDataChanged();
			return;
			
		}
		
		// collect all the players name, set up the vectors,
		// associate a skill to each of them (with calcSkill(..))
		// and sort them
		vNames = new Vector();
		vRanks = new Vector();
		// Both vectors receive the same objects, so updates made through vNames are seen in
		// vRanks.
		for (int i=0; i < names.size(); i++) {
			PlayerRank p = new PlayerRank((String)names.get(i));
			vNames.add(p);
			vRanks.add(p);
		}
		
		getSkills(maps);
		
		// collect fragEvent on each map with
		// getRank(maps), complete data in vRanks
		getRank(maps);
		
		vNames = null;
		
		// Tells the sorter, which re-sorts the new vRanks contents, even when the row count is
		// unchanged.
		mRank.fireTableDataChanged();
	}
	
	
	/**
	 * calculate the skill of each player with the selected
	 * skill type
	 */
	private void getSkills(Session maps) {
		
		// mix all the scoreboards
		ScoreBoard total = new ScoreBoard();
		// Merges both team boards of every map into one total. A NullPointerException while
		// merging a map's boards is ignored, and the loop moves on to the next map.
		for (int i=0; i < maps.size(); i++) {
			
			Map m = maps.getMap(i);
			
			try {
			
				total.merge(m.getAlliedBoard());
				total.merge(m.getAxisBoard());
			
			} catch (NullPointerException e) {
				// do nothing, try to access an unexisting scoreboard
			}
		}
		
		// associate a skill to each player
		PlayerRank.maxSkill = -1.0;
		// maxSkill is static, so it is reset before this loop. A player with no scoreboard entry
		// gets -1 and cannot raise it.
		for (int i=0; i < vNames.size(); i++) {
			
			PlayerRank p = (PlayerRank)vNames.get(i);
			p.skill = calcSkill(total.getEntry(p.name));
			PlayerRank.maxSkill = Math.max(PlayerRank.maxSkill, p.skill);
			
		}
		
		// Only vRanks is exchanged, so vNames keeps its order for the name lookups in getRank.
		Util.Quicksort qs = new Util.Quicksort() {
			
			protected void exchange(int i, int j) {
				vRanks.set(j, vRanks.set(i, vRanks.get(j)));
			}
			
			protected double getValue(int i) {
				return ((PlayerRank)vRanks.get(i)).skill;
			}
		};
	
		qs.sort(vRanks.size());
		
	}
	
	
	/**
	 * Returns -1 when the player has no entry. For row {2, 3, 4} with values 10, 3 and 2, the
	 * skill is 10 / (3 + 2) = 2.0. When the denominator is 0, the skill is the numerator itself,
	 * for example 10.0.
	 */
	private double calcSkill(ScoreStats ss) {
	
		if (ss == null)
			return -1.0;
		
		int sel = cbSkillType.getSelectedIndex();
		double skill = 0;
		for (int i=1; i < aSkillTypes[sel].length; i++) {
			
			skill += ((Integer)ss.getColumnValue(aSkillTypes[sel][i])).intValue();
			
		}
		int value = ((Integer)ss.getColumnValue(aSkillTypes[sel][0])).intValue();
		
		if (skill > 0)
			skill = value / skill;
		else
			skill = value;
		
		return skill;
		
	}
	
	
	private void getRank(Session maps) {

		Vector list = maps.getMaps();
		
		for (int i=0; i < list.size(); i++) {
			
			Iterator it = ((Map)list.get(i)).getEvents().entrySet().iterator();
			while (it.hasNext()) {
				
				Event ev = (Event)((java.util.Map.Entry)it.next()).getValue();
				
				// Event values are checked one by one, and only frag events are counted.
				if ( !(ev instanceof FragEvent) ) {
					continue;
				}
				
				FragEvent fe = (FragEvent)ev;
				
				// only kills (1) and teamkills (2) count
				if ( fe.getFragType() != FragEvent.FRAG_NORMAL 
						&& fe.getFragType() != FragEvent.FRAG_TEAMKILL) {
					continue;
				}
				
				// Killer and victim are looked up in vNames, which still holds the players in
				// their original order.
				int kIndex = Util.searchName(vNames, fe.getPlayer(), false);
				int vIndex = Util.searchName(vNames, fe.getVictim(), false);
				
				PlayerRank kPlayer = (PlayerRank)vNames.get(kIndex);
				PlayerRank vPlayer = (PlayerRank)vNames.get(vIndex);
				
				if (fe.getFragType() == FragEvent.FRAG_NORMAL) {
					
					// update the rank of the killer
					if ( vPlayer.skill >= 0.0 ) {
						kPlayer.ptKill += vPlayer.skill;
						kPlayer.nbKill++;
					}
					
					// update the rank of the victim
					if ( kPlayer.skill >= 0.0 ) {
						vPlayer.ptDeath += PlayerRank.maxSkill - kPlayer.skill;
						vPlayer.nbDeath++;
					}
					
				} else if ( fe.getFragType() == FragEvent.FRAG_TEAMKILL) {
					
					// update the rank of the killer
					if ( vPlayer.skill >= 0.0 ) {
						kPlayer.ptTeamkill += vPlayer.skill;
						kPlayer.nbTeamkill++;
					}

					// no points for the victim, it's NOT HIS FAULT
					
				}
			}
		}
		
		// The sumSq variables hold sums of squares.
		double sumKill = 0, sumDeath = 0, sumTk = 0, sumTot = 0;
		double sumSqKill = 0, sumSqDeath = 0, sumSqTk = 0, sumSqTot = 0;
		int nKill = 0, nDeath = 0, nTk = 0, nTot = 0;
		// Relies on loadSettings having stored "rankCalcTk"; the same holds for "rankCalcAvg"
		// below.
		boolean calcTk = ((String)settings.get("rankCalcTk")).equals("1");
		
		for (int i=0; i < vRanks.size(); i++) {
			
			PlayerRank p = (PlayerRank)vRanks.get(i);
			
			// points = ptKill - ptDeath - ptTeamkill, the last term only when calcTk is on.
			// Example: 5 - 2 - 1 = 2. Only positive components feed the mean and deviation sums.
			p.points = 0;
			if (p.ptKill > 0) {
				sumKill += p.ptKill;
				sumSqKill += Math.pow(p.ptKill, 2);
				nKill++;
				p.points += p.ptKill;
			}
			if (p.ptDeath > 0) {
				sumDeath += p.ptDeath;
				sumSqDeath += Math.pow(p.ptDeath, 2);
				nDeath++;
				p.points -= p.ptDeath;
			}
			if (p.ptTeamkill > 0) {
				sumTk += p.ptTeamkill;
				sumSqTk += Math.pow(p.ptTeamkill, 2);
				nTk++;
				if (calcTk)
					p.points -= p.ptTeamkill;
			}
			// nTot counts exactly the players that are not set to negative infinity in the next
			// loop.
			if (p.nbKill > 0 || p.nbDeath > 0 || (p.nbTeamkill > 0 && calcTk)) {
				sumTot += p.points;
				sumSqTot += Math.pow(p.points, 2);
				nTot++;
			}
			
		}
		
		double avgKill = nKill > 0 ? sumKill / nKill : 0;
		// One-pass sample deviation. For the values 2 and 4: sum 6, sumSq 20, so (20 - 36 / 2) / 1
		// = 2 and sd ≈ 1.414. With one value the formula is 0/0 = NaN, and since the sd > 0 tests
		// below are false for NaN, the z-score becomes 0.
		double sdKill = nKill == 0 ? 0.0 : Math.sqrt((sumSqKill - sumKill * sumKill / nKill) / (nKill - 1));
		double avgDeath = nDeath > 0 ? sumDeath / nDeath : 0;
		double sdDeath = nDeath == 0 ? 0.0 : Math.sqrt((sumSqDeath - sumDeath * sumDeath / nDeath) / (nDeath - 1));
		double avgTk = nTk > 0 ? sumTk / nTk : 0;
		double sdTk = nTk == 0 ? 0.0 : Math.sqrt((sumSqTk - sumTk * sumTk / nTk) / (nTk - 1));
		double avgTot = nTot > 0 ? sumTot / nTot : 0;
		double sdTot = nTot == 0 ? 0.0 : Math.sqrt((sumSqTot - sumTot * sumTot / nTot) / (nTot - 1));
		boolean avg = ((String)settings.get("rankCalcAvg")).equals("1");
		
		for (int i=0; i < vRanks.size(); i++) {
			
			PlayerRank p = (PlayerRank)vRanks.get(i);
			
			// Players with no counted frags get negative infinity, which sorts them to one end.
			// RankingTable shows them as 0.
			if (p.nbKill == 0 && p.nbDeath == 0 && (p.nbTeamkill == 0 || !calcTk)) {
				p.points = Double.NEGATIVE_INFINITY;
			} else if (avg) {
				// With the average option on, each component and the total become z-scores: (value
				// - mean) / standard deviation. Without a spread (one value, or all equal) they are 0.
				if (p.nbKill > 0) p.ptKill = sdKill > 0 ? (p.ptKill - avgKill) / sdKill : 0;
				if (p.nbDeath > 0) p.ptDeath = sdDeath > 0 ? (p.ptDeath - avgDeath) / sdDeath : 0; 
				if (p.nbTeamkill > 0) p.ptTeamkill = sdTk > 0 ? (p.ptTeamkill - avgTk) / sdTk : 0; 
				p.points = sdTot > 0 ? (p.points - avgTot) / sdTot : 0;
			}
			
		}
		
		// Gives the final table order, by points.
		Util.Quicksort qs = new Util.Quicksort() {
			
			protected void exchange(int i, int j) {
				vRanks.set(j, vRanks.set(i, vRanks.get(j)));
			}
			
			protected double getValue(int i) {
				return ((PlayerRank)vRanks.get(i)).points;
			}
		};
	
		qs.sort(vRanks.size());
		
	}
	
	
	
	
	private void initPieGraph() {
		
		// init pie graph
		
		Color[] colors = new Color[vNames.size()];
		String[] names = new String[vNames.size()];
		Vector vColors = stats.getAllColorsForType(UIStats.TYPE_PLAYER);
		for (int i=0; i < vNames.size(); i++) {
			colors[i] = (Color)vColors.get(i);
			names[i] = ((PlayerRank)vNames.get(i)).name;
		}
		
		pgKills.setNames(names);
		pgKills.setColors(colors);
		pgDeaths.setNames(names);
		pgDeaths.setColors(colors);
		pgTeamkills.setNames(names);
		pgTeamkills.setColors(colors);
		
		int[] kill = new int[vNames.size()];
		int[] death = new int[vNames.size()];
		int[] teamkill = new int[vNames.size()];
		
		for (int i=0; i < vNames.size(); i++) {
			
			PlayerRank p = (PlayerRank)vNames.get(i);
			
			kill[i] = (int)(p.ptKill / p.nbKill * 100);
			death[i] = (int)(p.ptDeath / p.nbDeath * 100);
			teamkill[i] = (int)(p.ptTeamkill / p.nbTeamkill * 100);
		
		}
		
		pgKills.setData(kill);
		pgDeaths.setData(death);
		pgTeamkills.setData(teamkill);
		
		pgKills.repaint();
		pgDeaths.repaint();
		pgTeamkills.repaint();
		
		
	}
	
	
	
	
	
	
	
	///////////////////////////////////
	/////////// INNER CLASSES /////////
	///////////////////////////////////
	
	
	
	
	
	private static class PlayerRank implements java.lang.Comparable {
		
		public String name;
		
		// skill informations
		public double skill = -1.0; // negative skill means no data for this player
		/**
		 * Only assigned its default here; the ranking code reads skill and points instead.
		 */
		public int skillRank = -1;
		
		public double points;
		public double ptKill = 0.0;
		public double ptDeath = 0.0;
		public double ptTeamkill = 0.0; 
		public int nbKill = 0;
		public int nbDeath = 0;
		public int nbTeamkill;
		
		/**
		 * Highest skill found by the last getSkills call, shared by all instances. It stays -1
		 * when no player has data.
		 */
		public static double maxSkill = -1.0;
		
		public PlayerRank(String name) {
			this.name = name;
		}
		
		public String toString() {
			return name;
		}
		
		/**
		 * Compares by name against another PlayerRank or a String, and returns 0 for anything
		 * else.
		 */
		public int compareTo(Object o) {
		
			if (o instanceof PlayerRank) 
				return name.compareTo(((PlayerRank)o).name);
			
			if (o instanceof String)
				return name.compareTo((String)o);
			
			return 0;
			
		}
		
	}

	
	
	
	/**
	 * Reads vRanks live, so fireTableDataChanged after each computation is enough to refresh the
	 * rows.
	 */
	private class RankingTable extends AbstractTableModel {
		
		public int getRowCount() {
			
			if (vRanks == null)
				return 0;
			else
				return vRanks.size();
			
		}
		
		public int getColumnCount() {
			
			return 7;
			
			/* Col 0 : Rank
			 * Col 1 : Name
			 * Col 2 : Skill
			 * Col 3 : points for Kills
			 * Col 4 : points for Deaths
			 * Col 5 : points for TeamKills
			 * Col 6 : total
			 * */
			
		}
		
		public Object getValueAt(int row, int col) {
		
			// The rank is the model row plus one, which after the points sort matches the position
			// in vRanks.
			if (col == 0)
				return new Integer(row + 1);
			
			PlayerRank p = (PlayerRank)vRanks.get(row);
			
			if (col == 1)
				return p.name;
			
			double val = 0.0;
			
			if (col == 2)
				val = p.skill;
			else if (col == 3)
				val = p.ptKill;
			else if (col == 4)
				val = p.ptDeath * -1;
			else if (col == 5)
				val = p.ptTeamkill * -1;
			else if (col == 6)
				val = p.points;
			
			// Negative infinity marks a player without frags and is shown as 0.
			if (val == Double.NEGATIVE_INFINITY) {
				
				return new Double(0.0);
				
			} else {
			
				// Truncates toward zero: 1.23456 becomes 1234 / 1000.0 = 1.234, and -1.2349
				// becomes -1.234.
				val = (int)(val * 1000) / 1000.0; // 3 dec. places
				return new Double(val);
				
			}
			
		}
		
		public Class getColumnClass(int col) {
			
			// The column class comes from the value in row 0: Integer for the rank, String for the
			// name, Double for the rest.
			return getValueAt(0, col).getClass();
			
		}
		
		public String getColumnName(int column) {
			
			// Other headers come from the keys "rankCol_2" to "rankCol_7", so column 1 uses
			// "rankCol_2".
			if (column == 0)
				return " ";
			else
				return (String)lang.get("rankCol_" + (column + 1));
			
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			
			return false;
			
		}
		
	}
	
	
}
