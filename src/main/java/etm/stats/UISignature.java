/*
 * Swing panel showing one selected player's stats as a table of name and value tags beneath a
 * drawing area. loadSession merges the allied and axis boards of every selected map and looks up
 * the player's entry. It computes play time from the player's events and fills the shared tags
 * vector with column values and the ratios listed in TAGS_COLUMNS. The table model reads that
 * vector directly, and the drawing area is repainted after each load.
 */
package etm.stats;

import etm.ManagerListener;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.et.stats.Map;
import etm.util.et.stats.Session;
import etm.util.et.stats.events.ConnectEvent;
import etm.util.et.stats.events.Event;
import etm.util.et.stats.events.FragEvent;
import etm.util.et.stats.events.ScoreBoard;
import etm.util.et.stats.events.ScoreStats;
import etm.util.et.stats.events.TeamEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class UISignature extends JPanel implements ManagerListener
{
  // fields
  protected UIStats stats;
  // - top button row
  private JButton bSave = new JButton("Save");
  // - main screen
  private JTable tTags;
  private Signature signature;
  private Image image;
  /**
   * Shared by the table model and loadSession; null means an empty table. It is built on the first
   * successful load and reused afterwards, with only the values overwritten.
   */
  Vector tags;
  // - variables
  private Hashtable settings;
  Hashtable lang;
  
  /**
   * Row i produces the tag labelled "sigTag_" + (i + 1); the ratio is the first column divided by
   * the second.
   */
  protected final int[][] TAGS_COLUMNS = new int[][] { // ratio from -> to (240 -> minutes & 241 -> seconds played)
  	{ 2, 3 },
  	{ 5, 2 },
  	{ 7, 2 },
  	{ 8, 9 },
  	{ 10, 8 },
  	{ 2, 240 },
  	{ 3, 240 },
  	{ 4, 240 },
  	{ 5, 240 },
  	{ 7, 240 },
  	{ 8, 241 },
  	{ 9, 241 },
  	{ 10, 241 }
  };
	
  public UISignature(UIStats stats)
  {
    this.stats = stats;
    lang = StringTable.getGroup("stats");
    
    // initialize elements
    BorderLayout bl = new BorderLayout();
    bl.setVgap(3);
    setLayout(bl);
    // signature
    signature = new Signature(this);
    add(signature, BorderLayout.CENTER);
    
    // table
    tTags = new JTable(new AbstractTableModel()
    {
      // The row count follows the tags vector and is zero while it is null.
      public int getRowCount() { return tags == null ? 0 : tags.size(); }
      public int getColumnCount() { return 2; }
      public Object getValueAt(int row, int col)
      {
      	Tag t = (Tag)tags.get(row);
        if (col == 0) return t.name;
        else return t.value;
      }
      public String getColumnName(int col)
      {
      	if (col == 0) return (String)lang.get("sigTagCol_1");
        else return (String)lang.get("sigTagCol_2");
      }
    });
    JScrollPane sp = new JScrollPane(tTags);
    Dimension d = sp.getPreferredSize();
    // Only the height is fixed, so the table takes 150 pixels and the signature area gets the
    // rest.
    d.height = 150;
    sp.setPreferredSize(d);
    add(sp, BorderLayout.SOUTH);
    
    // load settings
    loadSettings();
  }
  
  private void loadSettings()
  {
  	settings = Settings.getGroup("stats");
  }
  
  // ManagerListener
  public void onRefresh()
  {
    loadSettings();
    // Single selection, since the tags describe one player.
    stats.setSelectionStyle(UIStats.SINGLE_SELECTION, true, false, false);
    loadSession();
  }
  
  public void onClosing() { }
  
  public void onLangChange()
  {
  	
  }
  
  // methods
  protected void clearTags()
  {
  	tags = null;
		// updateUI makes the table re-read the now empty model.
		tTags.updateUI();
  }
  
  // - load session data
  protected boolean loadSession()
  {
  	Session maps = stats.getSelectedData();
  	String name = stats.getSingleSelectedName();
  	// No maps or no selected name clears the table and reports failure.
  	if (maps == null || maps.size() <= 0 || name == null)
  	{
  		clearTags();
  		return false;
  	}
  	// Both team boards are merged, so the player is found whichever side they played on.
  	ScoreBoard board = new ScoreBoard();
  	for (int i = 0; i < maps.size(); i++)
  	{
  		Map m = maps.getMap(i);
  		board.merge(m.getAlliedBoard());
  		board.merge(m.getAxisBoard());
  	}
  	ScoreStats ss = board.getEntry(name);
  	if (ss == null)
  	{
  		clearTags();
  		return false;
  	}
  	long timePlayed = getTimePlayed(name, maps);
  	if (tags == null) // init tags
  	{
  		tags = new Vector();
  		// Tags are ordered as column 0, then columns 2 onward, then one per TAGS_COLUMNS row; the
  		// value loop below fills them by a running index in that same order.
  		tags.add(new Tag(ss.getColumnName(0)));
  		for (int i = 2; i < ss.getColumnCount(); i++) // column 1 is skipped
  			tags.add(new Tag(ss.getColumnName(i)));
  		// custom tags, one per TAGS_COLUMNS row
  		for (int i = 0; i < TAGS_COLUMNS.length; i++)
  			tags.add(new Tag((String)lang.get("sigTag_" + (i + 1))));
  	}
  	// set values
  	int i = 0;
  	((Tag)tags.get(i++)).setValue(ss.getColumnValue(0));
  	for (int j = 2; j < ss.getColumnCount(); j++) // column 1 is skipped
  		((Tag)tags.get(i++)).setValue(ss.getColumnValue(j));
  	for (int j = 0; j < TAGS_COLUMNS.length; j++)
  	{
  		// Example: row {2, 240} with a column 2 value of 30 and 150000 ms played gives v2 = 2 and
  		// a ratio of 15.0. The minutes and seconds are truncated by long division first, and a
  		// zero v2 yields Infinity or NaN rather than an exception.
  		double v1 = ((Integer)ss.getColumnValue(TAGS_COLUMNS[j][0])).intValue(),
  					 v2;
  		switch(TAGS_COLUMNS[j][1])
  		{
  			case 240: v2 = timePlayed / (1000 * 60); break; // minutes
  			case 241: v2 = timePlayed / 1000; break; // seconds
  			default: v2 = ((Integer)ss.getColumnValue(TAGS_COLUMNS[j][1])).intValue(); break;
  		}
  		((Tag)tags.get(i++)).setValue(new Double(v1 / v2));
  	}
  	tTags.updateUI();
  	signature.repaint();
  	return true;
  }
  // get time player played in milliseconds
  private long getTimePlayed(String name, Session maps)
  {
  	// Uses the same interval rules as calcEventCols in UIRatioGraphs, but returns raw milliseconds
  	// summed over all maps.
  	long total = 0;
		for (int i = 0; i < maps.size(); i++)
		{
			Map m = maps.getMap(i);
			TreeMap events = m.getPlayerEvents(name);
			if (events == null) continue;
			Iterator it = events.entrySet().iterator();
			
			long startedAt = -1;
			while (it.hasNext())
			{
				Event ev = (Event)((java.util.Map.Entry)it.next()).getValue();
				if (ev instanceof ConnectEvent)
				{
					ConnectEvent ce = (ConnectEvent)ev;
					if (ce.getType() == ConnectEvent.TYPE_DISCONNECT)
					{
						// A leave with no open interval counts play from the map's start.
						if (startedAt < 0) startedAt = m.getStartTime();
						total += (ce.getTime() - startedAt);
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
						total += (te.getTime() - startedAt);
						startedAt = -1;
					}
					else if (startedAt < 0) startedAt = te.getTime();
					else
					{
						// A team switch while playing closes the interval and reopens it at the
						// same moment.
						total += (te.getTime() - startedAt);
						startedAt = te.getTime();
					}
				}
				else if (ev instanceof FragEvent)
					if (startedAt < 0) startedAt = m.getStartTime();
			}
			// An interval still open runs to the map's end.
			if (startedAt >= 0)
				total += (m.getStartTime() + m.getSpanTime() - startedAt);
		}
  	return total;
  }
  
  // inner classes
  protected class Tag
  {
  	public String name;
  	public Object value;
  	public boolean percent, valueOnly;
  	
  	public Rectangle position = new Rectangle();
  	
  	public Tag(String name) { this(name, null); }
  	public Tag(String name, Object value) { this(name, value, false); }
  	public Tag(String name, Object value, boolean percent) { this(name, value, percent, false); }
  	public Tag(String name, Object value, boolean percent, boolean valueOnly)
  	{
  		this.name = name;
  		this.percent = percent;
  		this.valueOnly = valueOnly;
  		setValue(value);
  	}
  	
  	/**
  	 * Doubles are truncated to 3 decimals, or 1 when percent is set, e.g. 2.34567 becomes 2.345;
  	 * any other value, including null, is stored as given.
  	 */
  	public void setValue(Object value)
  	{
  		if (value instanceof Double)
  		{
  			double v = ((Double)value).doubleValue();
  			if (percent) v = troncateAt(v, 1);
  			else v = troncateAt(v, 3);
  			value = new Double(v);
  		}
  		this.value = value;
  	}
  	
  	public String toString()
  	{
  		String s = "";
  		// Renders as "name: value", or just the value when valueOnly is set, with "%" appended for
  		// percent tags.
  		if (!valueOnly) s += name + ": ";
  		s += value;
  		if (percent) s += "%";
  		return s;
  	}
  	
  	private double troncateAt(double value, int pos)
  	{
  		// pos is reused as a power of ten, and the int cast truncates toward zero, e.g. -1.2345 at
  		// 3 becomes -1.234.
  		pos = (int)Math.pow(10, pos);
  		return (double)((int)(value * pos)) / pos;
  	}
  }
	
  /**
   * Static nested panel that keeps a reference to its owning UISignature; its own tags vector
   * starts empty.
   */
  protected static class Signature extends JPanel
  {
  	private Vector tags;
  	final UISignature owner;
  	
  	public Signature(UISignature signature)
  	{
  		// true requests double buffering.
  		super(true);
  		owner = signature;
  		
  		tags = new Vector();
  		
  		setOpaque(true);
  	}
  	
  	/**
  	 * Overrides paint and only fills the whole area white, with antialiasing switched on first.
  	 */
  	public void paint(Graphics g)
  	{
  		Graphics2D g2d = (Graphics2D)g;
  		// paint background
  		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
  		g2d.setPaint(Color.WHITE);
  		Dimension d = getSize();
  		g2d.fill(new Rectangle2D.Double(0, 0, d.width, d.height));
  	}
  }
}
