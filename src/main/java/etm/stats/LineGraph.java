package etm.stats;

import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.stats.Map;
import etm.util.et.stats.Session;
import etm.util.et.stats.events.ChatEvent;
import etm.util.et.stats.events.Event;
import etm.util.et.stats.events.FragEvent;
import etm.util.et.stats.events.WeaponStats;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * A part of the stats panel for drawing line graphs.
 */
public abstract class LineGraph extends JPanel {
// DATA
	protected UIStats stats;

	/**
	 * Type of data in the y-axis.
	 */
	protected int iDataType = -1;

	protected Map maps;
	protected Vector vNameList;

	/**
	 * The number of lines to draw on the graph for EACH player. Max 2.
	 */
	protected int iLineCount = 1;

	/**
	 * The y-axis data for each player.
	 */
	protected int[][] aData;

	/**
	 * The legend titles, for each line
	 */
	protected String[] aLineTitles;

	/**
	 * The title for this graph.
	 */
	protected String sTitle = "";

	/**
	 * If true, data will be re-collected before drawing.
	 */
	protected boolean dataFlag = true;

	protected boolean drawMaps = true;

	/**
	 * When false, when nothing happens in a lines x-step, nothing will be drawn.
	 */
	protected boolean drawAllPoints = false;

	/**
	 * The start time of each map.
	 */
	private long[] aMapStart;
	private long[] aMapEnd;

	/**
	 * The accumulated idle time between the previous maps and each map.
	 */
	private long[] aMapOffset;

	/**
	 * The maximum on the y-axis, in "real" values.
	 */
	private int iRawFragMax = -1;

	/**
	 * The maximum on the x-axis, in "real" values; The total time of all maps.
	 */
	private long lRawTimeMax = -1;

	// LAYOUT
	/**
	 * The scale and max for frag measurements. iFragScale is the size of a unit, in px; iFragUnit is the size of a unit, in iRawFragMax units; iFragMax is the max in unit.
	 */
	private int iFragScale, iFragMax, iFragUnit;

	/**
	 * The scale and max for time measurements. iTimeScale is the size of a unit, in px; lTimeUnit is the size of a unit, in lRawTimeMax units; lTimeMax is the max in unit.
	 */
	private int iTimeScale;
	private long lTimeMax, lTimeUnit;

	/**
	 * All the corners of the graph for easier access.
	 */
	private int up, down, left, right;

	// STYLE
	private final float[] aDefaultDash = {4.0f, 4.0f};
	private final BasicStroke[] aStrokes =
	{
		new BasicStroke(1.5f),
		new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, aDefaultDash, 0.0f),
		new BasicStroke(3.0f)};

// CACHE
	/**
	 * Localized GUI strings.
	 */
	protected Hashtable lang;
	protected Rectangle2D[] aMapsArea;
	protected String[] aMapNames;
	protected Vector[] vLines;

	public LineGraph(UIStats parent)
	{
		// true makes the panel double buffered.
		super(true);
		stats = parent;
		lang = StringTable.getGroup("stats");
		// A non-null tip text registers the panel with the tooltip manager, so
		// getToolTipText(MouseEvent) below gets called.
		setToolTipText("");
	}

	public void setData()
	{
		dataFlag = true;
	}

// Accessors
	public int getDataType()
	{
		return iDataType;
	}

	public void setDataType(int dataType)
	{
		iDataType = dataType;
	}

	public int getLineCount()
	{
		return iLineCount;
	}

	public void setLineCount(int lineCount)
	{
		if (lineCount > 2) lineCount = 2;
		iLineCount = lineCount;
	}

	public String getTitle()
	{
		return sTitle;
	}

	public void setTitle(String title)
	{
		sTitle = title == null ? "" : title;
	}
	
	public void setLineTitles(String[] lineTitles)
	{
		// A length that differs from iLineCount turns the legend off, so setLineCount must be
		// called first, as the subclasses do.
		if (lineTitles.length != iLineCount)
			aLineTitles = null;
		else aLineTitles = lineTitles;
	}

	public boolean isDrawMaps()
	{
		return drawMaps;
	}

	public void setDrawMaps(boolean draw)
	{
		drawMaps = draw;
	}

// Painting
	/**
	 * Displays the player's name, for which line was selected, the values under
	 * the cursor and the map's name for which it was displayed. Returns null
	 * when the cursor is not over a map.
	 *
	 * @see javax.swing.JComponent#getToolTipText(MouseEvent)
	 */
	public String getToolTipText(MouseEvent ev)
	{
		if (aMapsArea == null || aMapNames ==  null)
			return null;

		// Get the map
		String text = null;
		for (int i = 0; i < aMapsArea.length; i++)
		{
			if (aMapsArea[i] != null && aMapsArea[i].contains(ev.getPoint()))
			{
				text = aMapNames[i];
				break;
			}
		}
		if (text == null)
			return null;
		
		// Get the players
		String player = "";
		boolean found = false;
		// Only the first line hit is named, even when several overlap at the cursor.
		for (int i = 0; i < vLines.length && !found; i++)
		{
			if (vLines[i] != null)
			{
				for (int j = 0; j < vLines[i].size() && !found; j++)
				{
					if (((GeneralPath)vLines[i].get(j)).contains(ev.getPoint()))
					{
						player += vNameList.get(i) + " ";
						found = true;
					}
				}
			}
		}

		player += "(";
		// Integer divisions snap the cursor down to whole units, e.g. 47 px above the axis with a
		// 11 px scale and unit 3 shows 12.
		player += (down - ev.getY()) / iFragScale * iFragUnit;
		player += ", ";
		player += getTimeString((ev.getX() - left)
			/ iTimeScale * lTimeUnit);
		player += ")";

		return player + " " + text;
	}

	public void paint(Graphics g)
	{
		try
		{
			Graphics2D g2d = (Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		                 RenderingHints.VALUE_ANTIALIAS_ON);

			// Set background color
			g2d.setPaint(Color.WHITE);
			Dimension d = getSize();
			g2d.fill(new Rectangle2D.Double(
				0, 0, d.width, d.height));
			
			// 12 point text
			g2d.setFont(g2d.getFont().deriveFont(12.0f));

			// Re-collection happens inside paint, so the wait cursor shows until the finally block
			// restores it.
			if (dataFlag)
			{
				Util.getFrame(this).setCursor(new Cursor(Cursor.WAIT_CURSOR));
				// On failure the flag stays true, so every later paint retries, and only the white
				// background is drawn meanwhile.
				dataFlag = !getData();
			}
			if (dataFlag)
				return;

			// New data array
			aData = new int[vNameList.size()][iLineCount];

			calcSizes(g2d);
			paintAxes(g2d);
			paintLegend(g2d);
			paintMapStart(g2d);
			paintPlayers(g2d);

			// Free data to the GC
			aData = null;
		}
		finally
		{
			Util.getFrame(this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	private boolean getData()
	{
		Session aMapList = stats.getSelectedData();
		vNameList = stats.getSelectedNamesForType(iDataType);

		if (aMapList == null
			|| aMapList.size() == 0
			|| vNameList == null
			|| vNameList.size() == 0)
		{
			cleanCache();
			return false;
		}

		// Get all maps with their start and end times
		aMapNames = new String[aMapList.size()];
		aMapStart = new long[aMapList.size()];
		aMapEnd = new long[aMapList.size()];
		aMapOffset = new long[aMapList.size()];
		for (int i = 0; i < aMapList.size(); i++)
		{
			Map m = aMapList.getMap(i);
			aMapNames[i] = m.getMapName();
			aMapStart[i] = m.getStartTime();

			// Gaps between maps are summed so the x-axis can skip idle time; overlapping maps
			// count as no gap. E.g. maps over 0-10 and 15-25 min give offsets 0 and 5 min.
			if (i > 0)
			{
				// Idle time since the previous map ended
				long offset = m.getStartTime() - aMapEnd[i - 1];
				aMapOffset[i] = aMapOffset[i - 1] + (offset < 0 ? 0 : offset);
			}

			aMapEnd[i] = m.getStartTime() + m.getSpanTime();
		}
		
		// Merge maps to easily parse events
		maps = new Map();
		for (int i = 0; i < aMapList.size(); i++)
			maps.merge(aMapList.getMap(i));

		// Get max fragcount
		iRawFragMax = getMax();

		// Get map time
		lRawTimeMax = maps.getSpanTime() - aMapOffset[aMapOffset.length - 1];

		return true;
	}

	/**
	 * Free some heap resources to avoid mixing values across data changes.
	 */
	protected void cleanCache()
	{
		maps = null;
		vNameList = null;
		aMapStart = aMapEnd = aMapOffset = null;
		aMapsArea = null;
		aMapNames = null;
		vLines = null;
		aData = null;
	}

	/**
	 * Sets frag, time scales and max to display nice values as much as possible
	 */
	private void calcSizes(Graphics2D g)
	{
		iFragMax = iRawFragMax;
		lTimeMax = lRawTimeMax;

		// Graph borders
		down = getSize().height - 25 - 16;
		left = 10 + g.getFontMetrics().
			stringWidth(String.valueOf(iFragMax));
		up = 5;
		right = getSize().width - 5;

		// About one unit per 10 px of height. E.g. 300 px and a raw max of 75: unit =
		// floor(75/30)+1 = 3, max = floor(75/3)+1 = 26 units, scale = floor(300/26) = 11 px.
		iFragUnit = (int)Math.floor((double)iFragMax
			/ ((down - up) / 10)) + 1;
		iFragMax = (int)Math.floor((double)iFragMax
			/ iFragUnit) + 1;
		iFragScale = (int)Math.floor((double)(down - up)
			/ iFragMax);

		// Round time up
		lTimeUnit = (long)Math.floor((double)(lTimeMax / 1000)
			/ ((right - left) / 15)) + 1;
		lTimeUnit -= (lTimeUnit % 60);
		lTimeUnit += 60;
		lTimeUnit *= 1000;
		lTimeMax = (long)Math.floor((double)lTimeMax/ lTimeUnit) + 1;

		iTimeScale = (int)Math.floor((double)(right - left)
			/ lTimeMax);
	}

	/**
	 * Paints the grid and the x & y axis.
	 */
	private void paintAxes(Graphics2D g)
	{
		g.setPaint(Color.BLACK);
		FontMetrics metrics = g.getFontMetrics();
		int height = metrics.getHeight();

		// Up-down axis
		g.draw(new Line2D.Double(
			left, up,
			left, down));

		// Right-left axis
		g.draw(new Line2D.Double(
			left, down,
			right, down));

		// Notches (and numbers)
		int i = down;
		int cpt = 0;
		// Every fifth notch is longer, labelled and gets a darker grid line.
		while (i >= up)
		{
			int notch;
			if (cpt % 5 == 0)
			{
				notch = 6;
				String s = String.valueOf(cpt * iFragUnit);
				int width = metrics.stringWidth(s);
				g.drawString(s,
					left - width - notch,
					i + height / 2);
			}
			else notch = 3;

			g.draw(new Line2D.Double(
				left, i,
				left - notch, i));

			if (cpt % 5 != 0)
				g.setPaint(Color.LIGHT_GRAY);
			else g.setPaint(Color.GRAY);
			g.draw(new Line2D.Double(
				left, i,
				right, i));
			g.setPaint(Color.BLACK);

			i -= iFragScale;
			cpt++;
		}

		g.setStroke(new BasicStroke(1.0f));

		i = left;
		cpt = 0;
		while (i <= right)
		{
			int notch;
			if (cpt % 5 == 0)
			{
				notch = 6;
				String s = getTimeString(cpt * lTimeUnit);
				int width = metrics.stringWidth(s);
				g.drawString(s,
					i - width / 2,
					down + height + notch);
			}
			else notch = 3;

			g.draw(new Line2D.Double(
				i, down,
				i, down + notch));

			i += iTimeScale;
			cpt++;
		}

		// Title
		String s = sTitle;
		int width = metrics.stringWidth(s);
		g.drawString(s, left + 5, up + height / 2);

		// X-axis legend
		s = (String)lang.get("fhTitleX");
		width = metrics.stringWidth(s);
		g.drawString(s, right - width, down - 5);
	}
	
	private void paintLegend(Graphics2D g)
	{
		if (aLineTitles == null)
			return;

		// The legend row sits in the bottom margin left free by calcSizes.
		int up = getSize().height - 13;
		int left = this.left;
		int offset = (right - left) / iLineCount;

		for (int i = 0; i < iLineCount; i++)
		{
			// Box
			g.setPaint(Color.WHITE);
			g.fillRect(left, up, 10, 10);
			g.setPaint(Color.BLACK);
			g.drawRect(left, up, 10, 10);

			// Sample line
			Stroke s = g.getStroke();
			g.setStroke(aStrokes[i]);
			g.drawLine(left, up, left + 10, up + 10);
			g.setStroke(s);

			// Text
			if (aLineTitles[i] != null)
				g.drawString(aLineTitles[i], left + 15,
					up + g.getFontMetrics().getHeight() / 4 * 3);

			left += offset;
		}
		
	}

	/**
	 * Paints the vertical maps delimiters.
	 */
	private void paintMapStart(Graphics2D g)
	{
		g.setPaint(Color.RED);
		int x = left;
		int height = down - up;
		aMapsArea = new Rectangle2D[aMapStart.length];
		// Area i-1 spans from the previous delimiter to this one; the loop starts at 1 because the
		// first map begins at the y-axis.
		for (int i = 1; i < aMapStart.length; i++)
		{
			long offset = aMapStart[i] - maps.getStartTime();
			// The same idle offset as in paintPlayers, so delimiters line up with the plotted
			// points.
			offset -= aMapOffset[i];
			int pos = getTimePos(offset);
			if (drawMaps)
				g.draw(new Line2D.Double(
					pos, up,
					pos, down));
			aMapsArea[i - 1] = new Rectangle2D.Double(x, up, pos - x, height);
			x = pos;
		}
		// Complete last area
		aMapsArea[aMapStart.length - 1] = new Rectangle2D.Double(x, up, right - x, height);
	}
	
	private void paintPlayers(Graphics2D g)
	{
		// Fetch events
		Iterator it = maps.getEvents().entrySet().iterator();
		vLines = new Vector[vNameList.size()];
		// Every line starts at the graph origin.
		Point[][] lastPoints = new Point[vNameList.size()][iLineCount];
		for (int i = 0; i < lastPoints.length; i++)
			for (int j = 0; j <  lastPoints[i].length; j++)
				lastPoints[i][j] = new Point(left, down);
		
		// Sampling period
		long period = lTimeUnit / 2 + 1;
		long nextTime = period;
		int currentMap = 0;
		Stroke s = g.getStroke();
		
		while(it.hasNext())
		{
			Event ev = (Event)((java.util.Map.Entry)it.next()).getValue();

			long time = ev.getTime() - maps.getStartTime();
			// A point is plotted only when an event reaches nextTime, and before that event is
			// compiled, so each sample holds only the events before it.
			if (time >= nextTime)
			{
				drawingPeriod();
				
				// Skip to the map containing this time
				long adjusted = nextTime;
				// When the sample time passes into a later map, nextTime jumps to that map's start
				// plus the remaining part of a period, so sampling keeps its phase across the gap.
				while (currentMap + 1 < aMapStart.length
					&& adjusted >= (aMapStart[currentMap + 1] - aMapStart[0]))
				{
					currentMap++;
					
					long leftOver = (aMapEnd[currentMap - 1] - nextTime) % period;
					leftOver = period - leftOver;
					nextTime = (aMapStart[currentMap] - aMapStart[0]) + leftOver;
				}
				// Idle time is removed so the x position matches the compressed axis.
				adjusted -= aMapOffset[currentMap];
				int x = getTimePos(adjusted);
				
				for (int i = 0; i < lastPoints.length; i++) // for each player
				{
					// Draw line from (x1, y1)
					g.setPaint(stats.getPlayerColors(i));
					for (int j = 0; j < iLineCount; j++) // for each line
					{
						Point p = new Point(x, getFragPos(aData[i][j]));

						// Do not draw redundant consecutive lines (0 or ascending max)
						if (!drawAllPoints
							&& p.y == lastPoints[i][j].y)
						{
							// A flat line at zero is not drawn; its start moves forward so the
							// next rise begins here. A flat positive run keeps its start and is
							// later drawn as one segment.
							if (aData[i][j] <= 0)
								lastPoints[i][j].x = x;
						}
						else
						{
							// Avoid drawing at zero, only draw ascending max
							if (drawAllPoints || aData[i][j] > 0)
							{
								g.setStroke(aStrokes[j]);

								// Draw on graph
								Line2D line = new Line2D.Double(
									lastPoints[i][j].x,
									lastPoints[i][j].y,
									p.x,
									p.y);
								if (vLines[i] == null)
									vLines[i] = new Vector();
								g.draw(line);
								
								// Create an invisible poly to detect proximities
								GeneralPath poly = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 4);
								float f = 2.5f;
								poly.moveTo((float)line.getX1() - f, (float)line.getY1() - f);
								poly.lineTo((float)line.getX2() - f, (float)line.getY2() - f);
								poly.lineTo((float)line.getX2() + f, (float)line.getY2() + f);
								poly.lineTo((float)line.getX1() + f, (float)line.getY1() + f);
								poly.closePath();
								vLines[i].add(poly);
							}

							// Next start point
							lastPoints[i][j] = p;
						}
					}
				}
				
				// Calculate next interval
				long dif = time - nextTime;
				// Skips whole periods with no events so nextTime ends past this event's time. E.g.
				// period 60001, nextTime 60001, time 200000: 139999 / 60001 = 2, so nextTime grows
				// by 3 periods to 240004.
				if (dif >= 0)
					nextTime += (dif / period + 1) * period;
			}

			compileEvent(ev);
		}
		// Restore the original stroke
		g.setStroke(s);
	}

	/**
	 * Get the max fragcount to adjust the y-axis. <code>aData</code> will be
	 * re-populated before the graph is drawn. <code>vNameList</code> is the
	 * raw list of event's player names that must get data.
	 */
	protected abstract int getMax();

	/**
	 * Sums up the occurrence of an event for the period.
	 * Tip: search by name in the <code>vNameList</code>
	 * 
	 * @return true if the event was used (or usable), false if it was ignored
	 */
	protected abstract boolean compileEvent(Event ev);

	/**
	 * Called at the start of each drawing period; permits to reset aData by period/interval.
	 */
	protected abstract void drawingPeriod();

// UTILS
	/**
	 * Returns the time (ms) position in pixel on the graph, without offset for
	 * previous maplists.
	 */
	private int getTimePos(long time)
	{
		// Time is in ms from the first map's start with idle time removed; e.g. 240000 ms with a
		// 120000 ms unit and 19 px scale is 38 px right of the axis.
		int pos = (int)((double)time / lTimeUnit * iTimeScale);
		return pos + left;
	}

	/**
	 * Returns the position from the <code>iFragUnit</code> unit size
	 * <code>iFragScale</code>.
	 */
	private int getFragPos(int frag)
	{
		int pos = (int)((double)frag / iFragUnit * iFragScale);
		// Screen y grows downwards, so values are measured up from the bottom edge.
		return down - pos;
	}

	/**
	 * Converts a duration in ms to a nice string.
	 */
	private String getTimeString(long time)
	{
		String s = "";
		time /= 1000;
		// Anything under a minute reads "0s"; zero fields are omitted, e.g. 3725000 ms gives "1h
		// 2m 5s" and 120000 ms gives "2m ".
		if (time < 60)
			return "0s";

		int sec = (int)time % 60;
		if (sec > 0)
			s += sec + "s";
		time /= 60;

		int min = (int)time % 60;
		if (min > 0)
			s = min + "m " + s;
		time /= 60;

		int hour = (int)time % 24;
		if (hour > 0)
			s = hour + "h " + s;

		int day = (int)time / 24;
		if (day > 0)
			s = day + "d " + s;

		return s;
	}

	/**
	 * Shows each player's frag histories on the same graph.
	 */
	public static class FragHistory extends LineGraph
	{
		private final int FRAG = 0;
		private final int DEATH = 1;

		public FragHistory(UIStats parent)
		{
			super(parent);

			setDataType(UIStats.TYPE_PLAYER);
			setLineCount(2);

			setTitle((String)lang.get("hFragTitle"));
			
			String[] titles = {(String)lang.get("fhKills"),
				(String)lang.get("fhDeaths")};
			setLineTitles(titles);
		}

		protected int getMax()
		{
			int max = 0;
			for (int i = 0; i < vNameList.size(); i++)
			{
				String name = (String)vNameList.get(i);
				Set entries = maps.getPlayerEvents(name).entrySet();
				Iterator it = entries.iterator();

				int frags = 0;
				int deaths = 0;
				while (it.hasNext())
				{
					Event ev = (Event)((java.util.Map.Entry)it.next()).getValue();
					if (ev instanceof FragEvent)
					{
						FragEvent fe = (FragEvent)ev;
						// Type 1 is a kill when this player is the killer, otherwise a death; type
						// 2 is ignored and every other type is a death.
						if (fe.getFragType() == FragEvent.FRAG_NORMAL)
						{
							if (fe.getPlayer().equals(name))
								frags++;
							else deaths++;
						}
						else if (fe.getFragType() != FragEvent.FRAG_TEAMKILL)
							deaths++;
					}
				}
				// Totals over the whole session bound the counts, which only grow because
				// drawingPeriod resets nothing, so the y-axis always fits.
				max = Math.max(max, (Math.max(frags, deaths)));
			}
			return max;
		}

		protected boolean compileEvent(Event ev)
		{
			if (!(ev instanceof FragEvent))
				return false;

			FragEvent fe = (FragEvent)ev;

			// The killer and the victim are looked up separately; either may be missing from the
			// list.
			int iFrag = Util.searchName(vNameList, fe.getPlayer(), false);

			// A frag counts for the killer and the victim; other types except 2 count as deaths
			if (fe.getFragType() == FragEvent.FRAG_NORMAL)
			{
				if (iFrag >= 0)
					aData[iFrag][FRAG]++;

				int iVictim = Util.searchName(vNameList, fe.getVictim(), false);
				if (iVictim >= 0)
					aData[iVictim][DEATH]++;
			}
			else if (fe.getFragType() != FragEvent.FRAG_TEAMKILL)
			{
				if (iFrag >= 0)
					aData[iFrag][DEATH]++;
			}
			return true;
		}

		protected void drawingPeriod() {}
	}

	/**
	 * Shows each player's weapon histories on the same graph.
	 */
	public static class WeaponHistory extends LineGraph
	{
		public WeaponHistory(UIStats parent)
		{
			super(parent);

			setDataType(UIStats.TYPE_WEAPON);
			setLineCount(1);

			setTitle((String)lang.get("hFragTitle"));
			
			String[] titles = {(String)lang.get("fhWepKills")};
			setLineTitles(titles);
		}

		protected int getMax()
		{
			// Here vNameList holds weapon names, matched to events by weapon code.
			int[] codes = new int[vNameList.size()];
			int[] total = new int[vNameList.size()];
			for (int i = 0; i < vNameList.size(); i++)
				codes[i] = WeaponStats.getWeaponCode((String)vNameList.get(i));

			// Add number of frags per weapon to totals
			Iterator it = maps.getEvents().entrySet().iterator();
			while (it.hasNext())
			{
				Event ev = (Event)((java.util.Map.Entry)it.next()).getValue();
				if (ev instanceof FragEvent)
				{
					FragEvent fe = (FragEvent)ev;
					// Only type 1 frags count, as in compileEvent.
					if (fe.getFragType() == FragEvent.FRAG_NORMAL)
						for (int i = 0; i < codes.length; i++)
							if (codes[i] == fe.getWeaponType())
								total[i]++;
				}
			}

			int max = 0;
			for (int i = 0; i < total.length; i++)
				max = Math.max(max, total[i]);
			return max;
		}

		protected boolean compileEvent(Event ev)
		{
			if (!(ev instanceof FragEvent))
				return false;

			FragEvent fe = (FragEvent)ev;
			if (fe.getFragType() != FragEvent.FRAG_NORMAL)
				return false;

			int i = Util.searchName(
			vNameList,
			WeaponStats.getWeaponName(fe.getWeaponType()),
			false);

			if (i >= 0)
				aData[i][0]++;
			return true;
		}

		protected void drawingPeriod() {}
	}

	/**
	 * Shows each player's chat histories on the same graph.
	 */
	public static class ChatHistory extends LineGraph
	{
		private final int CHAT = 0;
		private final int VOICE = 1;

		public ChatHistory(UIStats parent)
		{
			super(parent);

			setDataType(UIStats.TYPE_PLAYER);
			setLineCount(2);

			setTitle((String)lang.get("hChatTitle"));
			
			String[] titles = {(String)lang.get("fhNormal"),
				(String)lang.get("fhVoice")};
			setLineTitles(titles);
		}

		protected int getMax()
		{
			int max = 0;
			for (int i = 0; i < vNameList.size(); i++)
			{
				String name = (String)vNameList.get(i);
				Set entries = maps.getPlayerEvents(name).entrySet();
				Iterator it = entries.iterator();

				int chat = 0;
				int voice = 0;
				while (it.hasNext())
				{
					Event ev = (Event)((java.util.Map.Entry)it.next()).getValue();
					if (ev instanceof ChatEvent)
					{
						ChatEvent ce = (ChatEvent)ev;
						// Type 32 counts as normal chat and 16 as voice; other types count on
						// neither line.
						switch (ce.getType())
						{
						case ChatEvent.TYPE_CHAT:
							chat++;
							break;
						case ChatEvent.TYPE_VOICE:
							voice++;
						}
					}
				}
				max = Math.max(max, (Math.max(chat, voice)));
			}
			return max;
		}

		protected boolean compileEvent(Event ev)
		{
			if (!(ev instanceof ChatEvent))
				return false;

			ChatEvent ce = (ChatEvent)ev;
			int i = Util.searchName(vNameList, ce.getPlayer(), false);
			if (i < 0)
				return false;

			switch (ce.getType())
			{
			case ChatEvent.TYPE_CHAT:
				aData[i][CHAT]++;
				break;
			case ChatEvent.TYPE_VOICE:
				aData[i][VOICE]++;
			}
			return true;
		}

		protected void drawingPeriod() {}
	}

	/**
	 * Displays each player's best kill & death streak.
	 */
	public static class SpreeHistory extends LineGraph
	{
		private static final int KILL = 0;
		private static final int DEATH = 1;
		private int[][] aSprees;
		private boolean reset = false;

		public SpreeHistory(UIStats parent)
		{
			super(parent);

			setDataType(UIStats.TYPE_PLAYER);
			setLineCount(2);

			setTitle((String)lang.get("hFragTitle"));
			
			drawAllPoints = true;

			String[] titles = {(String)lang.get("fhKills"),
				(String)lang.get("fhDeaths")};
			setLineTitles(titles);
		}

		public void paint(Graphics g)
		{
			// A paint without new data does not rerun getMax, so the running sprees of the last
			// paint are dropped here.
			if (aSprees != null)
				aSprees = new int[aSprees.length][2];
			super.paint(g);
		}

		protected int getMax()
		{
			// Allocated here because getMax runs in getData before any compileEvent; each row is
			// [spree type, spree count] and starts as a zero-length KILL spree.
			aSprees = new int[vNameList.size()][2];

			int max = 0;
			for (int i = 0; i < vNameList.size(); i++)
			{
				String name = (String)vNameList.get(i);
				Set entries = maps.getPlayerEvents(name).entrySet();
				Iterator it = entries.iterator();

				int spree = 0;
				int spreeType = -1;
				while (it.hasNext())
				{
					Event ev = (Event)((java.util.Map.Entry)it.next()).getValue();
					if (ev instanceof FragEvent)
					{
						FragEvent fe = (FragEvent)ev;

						int type;
						if (fe.getFragType() == FragEvent.FRAG_NORMAL)
						{
							if (fe.getPlayer().equals((String)vNameList.get(i)))
								type = KILL;
							else type = DEATH;
						}
						else if (fe.getFragType() == FragEvent.FRAG_TEAMKILL)
							type = -1;
						else type = DEATH;

						if (type < 0)
							continue;

						if (spreeType != type)
						{
							// A change of type closes the previous run, which is measured before
							// being reset.
							max = Math.max(spree, max);
							spreeType = type;
							spree = 0;
						}

						spree++;
					}
				}
				max = Math.max(spree, max);
			}
			return max;
		}

		protected boolean compileEvent(Event ev)
		{
			// Set by drawingPeriod, so counts are cleared just after a sample has been drawn; each
			// point is therefore the best spree within its own period.
			if (reset)
			{
				reset = false;
				for (int i = 0; i < vNameList.size(); i++)
					aData[i][DEATH] = aData[i][KILL] = 0;
			}

			if (!(ev instanceof FragEvent))
				return false;

			FragEvent fe = (FragEvent)ev;

			int i = Util.searchName(vNameList, fe.getPlayer(), false);
			if (i >= 0)
			{
				int type;
				if (fe.getFragType() == FragEvent.FRAG_NORMAL)
					type = KILL;
				else if (fe.getFragType() == FragEvent.FRAG_TEAMKILL)
					type = -1;
				else type = DEATH;

				// A type -1 spree is dropped by addToSpree.
				addToSpree(i, type);
			}

			// The victim of a frag gets a death added to its spree
			if (fe.getFragType() == FragEvent.FRAG_NORMAL)
				if ((i = Util.searchName(vNameList, fe.getVictim(), false))
					>= 0)
					addToSpree(i, DEATH);

			return true;
		}

		protected void drawingPeriod()
		{
			for (int i = 0; i < aSprees.length; i++)
			{
				reset = true;
				// Commits the running spree without ending it, so a spree spanning periods keeps
				// its full length in the later periods.
				int type = aSprees[i][0];
				aData[i][type] = Math.max(aData[i][type], aSprees[i][1]);
			}
		}

		/**
		 * Increments the spree corresponding to the given type (only accepts
		 * <code>KILL</code> and <code>DEATH</code>). A running spree of the
		 * other type is saved to aData first.
		 * @param i        The player's index
		 * @param type     One of the possible values
		 */
		private void addToSpree(int i, int type)
		{	// SPREE [i][ spreeType |  spree count ]
			if (type != KILL && type != DEATH)
				return;

			// A change of type commits the old spree to aData before starting the new one at zero.
			if (aSprees[i][0] != type)
			{
				// Ensure current spree is saved immediately
				int oldType = aSprees[i][0];
				aData[i][oldType] = Math.max(aSprees[i][1], aData[i][oldType]);

				// Set new spree
				aSprees[i][0] = type;
				aSprees[i][1] = 0;
			}
			aSprees[i][1]++;
		}

		protected void cleanCache()
		{
			super.cleanCache();
			aSprees = null;
		}
	}
}
