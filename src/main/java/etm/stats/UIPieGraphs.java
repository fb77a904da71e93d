/*
 * Shows a pie graph of one statistic column for the selected players, weapons or skills of a
 * UIStats selection. The combo box lists a placeholder then the column names of the stats type
 * matching the selection type, rebuilt only when that type changes. initGraph merges the matching
 * board of every selected map into one total board, looks up each selected name in it, and gives
 * the chosen column's values, per-position colors and the names to the PieGraph, which is sorted
 * and repainted. The "XPSaveScore" checkbox is kept in the "stats" settings.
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

/**
 * Shows pie graph.
 */
public class UIPieGraphs extends JPanel implements ManagerListener, ActionListener {
	protected UIStats stats;

	protected PieGraph pgGraph = new PieGraph();

	private TitledBorder boOptions = new TitledBorder( "" );
	private JLabel lbGraphSelect = new JLabel();
	protected JComboBox cbGraphSelect = new JComboBox();
	protected JCheckBox cbCalcScore = new JCheckBox();

	/**
	 * Selection type the combo was built for; -1 forces a rebuild.
	 */
	protected int iType = -1;

	/**
	 * settings is first set when onRefresh calls loadSettings.
	 */
	protected Hashtable lang, settings;

	/**
	 * Constructor sets up the user interface.
	 * @param stats Object to use for callback
	 */
	public UIPieGraphs( UIStats stats ) {
		// Border and label texts stay empty until onLangChange is called.
		this.stats = stats;
		// Loaded before initComboBox, which reads the placeholder text from it.
		this.lang = StringTable.getGroup( "stats" );
		this.setLayout( new BorderLayout() );

		// options box
		JPanel up = new JPanel();

		BorderLayout bl = new BorderLayout();
		bl.setHgap( 3 );
		up.setLayout( bl );
		up.setBorder( boOptions );

		// lbGraphSelect + cbGraphSelect
		up.add( lbGraphSelect, BorderLayout.WEST );

		initComboBox();
		up.add( cbGraphSelect, BorderLayout.CENTER );

		// calcScore
		JPanel south = new JPanel();
		south.setLayout( new BorderLayout() );

		cbCalcScore.addActionListener( this );
		south.add( cbCalcScore, BorderLayout.WEST );

		up.add( south, BorderLayout.SOUTH );
		this.add( up, BorderLayout.NORTH );

		// the graph
		JPanel down = new JPanel();
		down.setLayout( new BorderLayout() );
		down.setBorder( new EmptyBorder( 3, 3, 3, 3 ) );
		down.setBackground( Color.WHITE );
		down.add( pgGraph );

		this.add( down );
	}

	private void loadSettings() {
		settings = Settings.getGroup( "stats" );

		// A missing value defaults to "0" and is written back.
		if( !settings.containsKey( "XPSaveScore" ) )
			settings.put( "XPSaveScore", "0" );

		if( ((String)settings.get( "XPSaveScore" )).equals( "1" ) )
			cbCalcScore.setSelected( true );
		else
			cbCalcScore.setSelected( false );
	}


	/**
	 * Rereads settings for the object.
	 */
	public void onRefresh() {
		loadSettings();

		stats.setSelectionStyle(UIStats.MULTI_SELECTION, true, true, true);

		refreshGraph();
	}


	public void onClosing() {
	}


	/**
	 * Loads current strings for language.
	 */
	public void onLangChange() {
		lang = StringTable.getGroup( "stats" );

		boOptions.setTitle( (String)lang.get( "boOptions" ) );
		lbGraphSelect.setText( (String)lang.get( "lbGraphSelect" ) );
		cbCalcScore.setText( (String)lang.get( "cbCalcScore" ) );

		// The combo is rebuilt in the new language, keeping its choice.
		int index = cbGraphSelect.getSelectedIndex();
		iType = -1;
		refreshGraph();
		if( index > 0 && index < cbGraphSelect.getItemCount() )
			cbGraphSelect.setSelectedIndex( index );
	}


	public void actionPerformed( ActionEvent e ) {
		if( e.getSource() == cbCalcScore ) {
			// remove the old value first
			settings.remove( "XPSaveScore" );
			settings.put( "XPSaveScore", cbCalcScore.isSelected() ? "1" : "0" );
		}

		refreshGraph();
	}


	/**
	 * After the placeholder come column names of a fresh stats object, from column 2 for players
	 * and column 1 for weapons and skills. So combo index k stands for column k+1 for players and
	 * column k otherwise, which initGraph maps back. Unknown types only empty the combo and leave
	 * the listener as it is.
	 */
	public void initComboBox() {
		// get new type
		int type = stats.getSelectionType();

		// not changed?
		if( iType == type )
			return;

		iType = type;

		BoardEntryEvent bee;
		int i = 0;

		switch( iType ) {
		case UIStats.TYPE_PLAYER:
			bee = new ScoreStats();
			i = 2;
			break;
		case UIStats.TYPE_WEAPON:
			bee = new WeaponStats();
			i = 1;
			break;
		case UIStats.TYPE_EXP:
			bee = new ExpStats();
			i = 1;
			break;
		default:
			cbGraphSelect.removeAllItems();
			return;
		}

		try {
			cbGraphSelect.removeActionListener( this );
		} catch( Exception e ) {
		}

		cbGraphSelect.removeAllItems();
		cbGraphSelect.addItem( (String)lang.get( "cbGraphSelect_op1" ) );

		for( ; i < bee.getColumnCount(); i++ )
			cbGraphSelect.addItem( bee.getColumnName( i ) );

		cbGraphSelect.setSelectedIndex( 0 );
		cbGraphSelect.addActionListener( this );
	}


	/**
	 * Update graph data based on user's settings.
	 */
	public void refreshGraph() {
		initComboBox();

		initGraph();
	}


	private void initGraph() {
		int selectedIndex = cbGraphSelect.getSelectedIndex();

		// Covers the placeholder at 0 and -1 for an empty combo; both clear the graph.
		if( selectedIndex <= 0 ) {
			pgGraph.setData( null );
			pgGraph.repaint();
			return;
		}

		Session maps = stats.getSelectedData();
		Vector players = stats.getSelectedNames();

		if( maps == null || maps.size() == 0 ||
			players == null || players.size() == 0 ) {
			pgGraph.setData( null );
			pgGraph.repaint();
			return;
		}

		// Arrays follow the order of the selected names; a name with no entry keeps 0.
		int[] data = new int[players.size()];
		Color[] colors = new Color[players.size()];
		String names[] = new String[players.size()];

		for( int i = 0; i < colors.length; i++ ) {
			colors[i] = stats.getPlayerColors( i );
			names[i] = (String)players.elementAt( i );
		}

		// Example: players, combo index 1 gives column 2, the first listed column.
		int col = selectedIndex;
		BoardEvent total = null;

		switch( iType ) {
		case UIStats.TYPE_PLAYER:
			total = new ScoreBoard();
			col++;
			break;
		case UIStats.TYPE_WEAPON:
			total = new WeaponBoard();
			break;
		case UIStats.TYPE_EXP:
			total = new ExpBoard();
			break;
		default:
			return;
		}

		// Boards of all maps are summed into one; for players the allied and axis boards both
		// count.
		for( int i = 0; i < maps.size(); i++ ) {
			Map m = maps.getMap(i);

			// maps without the needed board are skipped
			try {
				switch( iType ) {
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
			} catch( NullPointerException e ) {
			}
		}

		for( int i = 0; i < players.size(); i++ ) {
			BoardEntryEvent bee = null;

			switch( iType ) {
			case UIStats.TYPE_PLAYER:
				bee = ((ScoreBoard)total).getEntry(
						(String)players.elementAt( i ) );
				break;
			case UIStats.TYPE_WEAPON:
				// Weapon and skill names are turned into codes before the lookup.
				bee = ((WeaponBoard)total).getEntry(
						WeaponStats.getWeaponCode(
							(String)players.elementAt( i )));
				break;
			case UIStats.TYPE_EXP:
				bee = ((ExpBoard)total).getEntry(
						ExpStats.getSkillCode(
							(String)players.elementAt(i)));
				break;
			}

			if( bee != null ) {
				Object value = bee.getColumnValue(col);

				// hack for percents
				if( value instanceof Double ) {
					// Doubles are stored as tenths, truncated by the cast: 45.67 becomes 456.
					data[i] = (int) (((Double)value)*10);
				} else
					data[i] = (Integer) value;
			}
		}

		pgGraph.setData( data );
		pgGraph.setColors( colors );
		pgGraph.setNames( names );
		pgGraph.sort();
		pgGraph.repaint();
	}
}
