/*
 * Lets the user pick a line graph for the current stats selection and shows it below an options
 * box. The combo box choices depend on the selection type from the parent UIStats; refreshGraph
 * rebuilds the combo when that type changes, then replaces the shown graph with a new LineGraph
 * subclass for the chosen entry. The map checkbox is stored under "showFragMaps" in the "stats"
 * settings and passed to each new graph.
 */
package etm.stats;

import etm.ManagerListener;
import etm.util.Settings;
import etm.util.StringTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class UIHistory extends JPanel implements ManagerListener, ActionListener {
	protected UIStats parent;
	protected JPanel graph;

	/**
	 * Selection type the combo was built for; -1 forces the next initComboBox to rebuild it.
	 */
	protected int iType = -1;

	protected Hashtable lang, settings;

	protected TitledBorder boOptions = new TitledBorder("");
	private JLabel lbGraphSelect = new JLabel();
	protected JComboBox cbGraphSelect = new JComboBox();
	protected JCheckBox cbMap = new JCheckBox();

	public UIHistory(UIStats parent) {
		this.parent = parent;
		// Loaded before initComboBox, which reads option texts from it.
		lang = StringTable.getGroup( "stats" );

		this.setLayout( new BorderLayout() );
		this.setBackground( Color.WHITE );

		JPanel north = new JPanel();
		north.setBorder( boOptions );
		north.setLayout( new BorderLayout() );

		JPanel up = new JPanel();

		BorderLayout bl = new BorderLayout();
		bl.setHgap( 3 );
		up.setLayout( bl );
		up.add( lbGraphSelect, BorderLayout.WEST );

		initComboBox();
		up.add( cbGraphSelect, BorderLayout.CENTER );

		north.add( up, BorderLayout.NORTH );

		JPanel down = new JPanel();
		down.setLayout( new GridLayout( 1, 1 ) );

		cbMap.addActionListener(this);
		down.add(cbMap);

		north.add( down, BorderLayout.SOUTH );
		this.add( north, BorderLayout.NORTH );

		graph = new JPanel();
		graph.setLayout( new BorderLayout() );
		graph.setBorder( new EmptyBorder( 3, 3, 3, 3 ) );
		graph.setBackground( Color.WHITE );
		// Placeholder until onLangChange at the end of the constructor calls refreshGraph and
		// replaces it.
		graph.add( new LineGraph.FragHistory(parent) );

		this.add(graph, BorderLayout.CENTER);

		loadSettings();

		onLangChange();
	}

	private void loadSettings() {
		settings = Settings.getGroup("stats");

		String value;
		// A missing value defaults to "1" and is written back so the setting exists.
		if( (value=(String)settings.get("showFragMaps")) == null )
			settings.put("showFragMaps", value="1");

		cbMap.setSelected(value.equals("1"));
	}

	/**
	 * Serves both the checkbox and the combo box; the stored setting is for later loads, as the
	 * new graph reads the checkbox directly.
	 */
	public void actionPerformed(ActionEvent e) {
		if( e.getSource() == cbMap ) {
			settings.put("showFragMaps",
					cbMap.isSelected() ? "1" : "0");
		}

		refreshGraph();
	}

	public void onRefresh() {
		loadSettings();
		parent.setSelectionStyle(
				UIStats.MULTI_SELECTION, true, true, false);
		refreshGraph();
	}

	public void onClosing() {
	}

	public void onLangChange() {
		lang = StringTable.getGroup( "stats" );
		boOptions.setTitle( (String)lang.get( "boOptions" ) );

		lbGraphSelect.setText( (String)lang.get( "lbGraphSelect" ) );
		cbMap.setText( (String)lang.get( "cbMap" ) );

		// The combo is rebuilt in the new language, keeping its choice.
		int index = cbGraphSelect.getSelectedIndex();
		iType = -1;
		refreshGraph();
		// Index 0 is already selected after the rebuild; selecting another fires an action event
		// on the reattached listener, which redraws.
		if( index > 0 && index < cbGraphSelect.getItemCount() )
			cbGraphSelect.setSelectedIndex( index );
	}

 
	/**
	 * Rebuilds only when the selection type changes, or after onLangChange. The listener is
	 * detached meanwhile, so removeAllItems, addItem and setSelectedIndex do not call refreshGraph
	 * again. For an unknown type it stays detached.
	 */
	public void initComboBox() {
		// get new type
		int type = parent.getSelectionType();

		// not changed?
		if( iType == type )
			return;

		iType = type;

		try{ cbGraphSelect.removeActionListener( this ); }
		catch( Exception e ){}

		cbGraphSelect.removeAllItems();

		// Players get three graphs, weapons one; other types leave the combo empty.
		switch( iType ) {
		case UIStats.TYPE_PLAYER:
			for( int i = 1; i <= 3; i++ )
				cbGraphSelect.addItem( (String)lang.get( "history_op" + i ) );

			break;
		case UIStats.TYPE_WEAPON:
			cbGraphSelect.addItem( (String)lang.get( "history_op1" ) );

			break;
		default:
			cbGraphSelect.removeAllItems();

			return;
		}

		cbGraphSelect.setSelectedIndex( 0 );
		cbGraphSelect.addActionListener( this );
	}

	public void refreshGraph() {
		initComboBox();

		LineGraph g = null;

		switch( iType ) {
		case UIStats.TYPE_PLAYER:
			// An empty combo yields -1, no graph is made, and the container is left empty.
			switch( cbGraphSelect.getSelectedIndex() ) {
			case 0:
				g = new LineGraph.FragHistory(parent);
				break;
			case 1:
				g = new LineGraph.SpreeHistory(parent);
				break;
			case 2:
				g = new LineGraph.ChatHistory(parent);
				break;
			}

			break;
		case UIStats.TYPE_WEAPON:
			g = new LineGraph.WeaponHistory(parent);

			break;
		}

		graph.removeAll();

		if( g == null )
			return;

		g.setDrawMaps(cbMap.isSelected());

		graph.add(g);
		graph.updateUI();
	}
}
