package etm.stats;

import etm.util.Util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/**
 * Sort of a pie graph. Painting might be very slow for large amounts
 * of data.
 */
public class PieGraph extends JPanel {
	/** Title of pie graph */
	protected String sTitle = null;
	
	
	/** Data to be to be displayed (Array of slice lengths) */
	protected int[] aData = null;
	

	/** Colors of pie slices */
	protected Color[] aColors = null;
	
	
	/** Names of pie slices */
	protected String[] aNames = null;
	
	// ---------------------------------------------------------------------
		
	/** True if data has changed, false otherwise */
	protected boolean dataFlag = true;


	/** Total data size, calculated once */
	private int iTotal;
	
	
	/** Geometrical constants for drawing */
	private int left, up, right, down, size, radius;
	
	
	/** Geometrical constants for drawing, center of pie */
	private Point center;
	
	
	/** Pie slices, updated once */
	private GeneralPath[] slices;
	
	
	/** Pie outline, updated once (will be used for inside-pie test) */
	private Ellipse2D outline;


	/**
	 * Constructor
	 */
	public PieGraph() {
		// True asks JPanel for double buffering, so the slow slice-by-slice paint is not seen half
		// drawn.
		super(true);
		// Any non-null tooltip text registers the panel with Swing's tooltip manager, so
		// getToolTipText(MouseEvent) is consulted on hover.
		setToolTipText("");
	}


	/**
	 * To call when the column changes
	 */
	public void setData() {
		dataFlag = true;
	}


	/**
	 * Gets the data column in use
	 * @return int[] the data column
	 */
	public int[] getData() {
		return aData;
	}
	

	/**
	 * Sets the data column to use
	 * @param data the data column
	 */
	public void setData(int[] data) {
		dataFlag = true;
		
		// A null column also drops colors and names, because they are only kept while their length
		// matches the data.
		if (data == null)
			cleanCache();
		else {
			// The caller's array is kept as is, not copied, so sort() reorders that same array.
			aData = data;
			// Just checks that colors and names dimension still match the data
			setColors(aColors);
			setNames(aNames);
		}
	}
	

	/**
	 * This will reset all internal caches for fast painting, especially
	 * the data column and derived values.
	 */
	private void cleanCache() {
		aData = null;
		aColors = null;
		aNames = null;
	}
	
	
	/**
	 * Returns the current colors to use
	 * @return Color[] the colors to use
	 */
	public Color[] getColors() {
		return aColors;
	}


	/**
	 * Sets the colors to use
	 * @param colors the colors to use
	 */
	public void setColors(Color[] colors) {
		// If no data, or dimension mismatch, reset field
		if ((aData == null)
		 || (colors == null)
		 || (colors.length != aData.length))
			aColors = null;
		else
			aColors = colors;
	}
	
	
	/**
	 * Returns the current names
	 * @return String[] current names
	 */
	public String[] getNames() {
		return aNames;
	}
	

	/**
	 * Sets the slices names
	 * @param names
	 */
	public void setNames(String[] names) {
		// If no data, or dimension mismatch, reset field
		if ((aData == null)
		 || (names == null)
		 || (names.length != aData.length))
			aNames = null;
		else
			aNames = names;
	}
	
	
	/**
	 * Sets title
	 * @param title the new title
	 */
	public void setTitle(String title) {
		sTitle = title;
	}
	

	/**
	 * Detect when we are in a slice, and return the corresponding
	 * tooltip.
	 * @param ev the mouse event
	 */
	public String getToolTipText(MouseEvent ev) {
		// outline and slices only exist after a paint. Checking iTotal also covers an outline left
		// over from an earlier paint whose data was empty or all zero, and avoids dividing by
		// zero.
		if ((outline == null)
		 || (aData == null)
		 || (iTotal <= 0))
			return null;
		
		// Not in circle -- leaving...
		if (!outline.contains(ev.getPoint()))
			return null;
		
		// In circle, try polygons. First for loop checks "regular" slices,
		// that is, those which are displayed as polygons, and the second
		// part checks the "others" slice
		int total = 0;
		// A null slice is one under 1 degree that was never drawn; its value is summed into the
		// "Others" total.
		for (int i=0; i<slices.length; i++) {
			if (slices[i] == null)
				total += aData[i];
			else if (slices[i].contains(ev.getPoint())) {
				double percent = (double) aData[i] / iTotal * 100;
				String text = "";
				text += (i+1) + ": ";
				if (aNames != null)
					text += aNames[i] + ": ";
				text += aData[i] + "/" + iTotal + " (";
				// Truncates to one decimal, e.g. 25 of 80 gives 31.25, then 312, then 31.2.
				text += (int) (percent * 10) / 10.0 + "%)";
				return text;
			}
		}
		
		// We are outside all polygons, therefore the cursor
		// is in the "others" slice (only one of course, since
		// it also receives any one-value slices)
		double percent = (double) total / iTotal * 100;
		String text = "Others : ";
		text += total + "/" + iTotal + " (";
		text += (int) (percent * 10) / 10.0 + "%)";
		return text;
	}
	

	/**
	 * Paints component.
	 * @g the normal graphics class
	 */
	public void paint(Graphics g) {
		try {
			// Setup graphic object
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
			// Draws white background
			g2d.setPaint(Color.WHITE);
			Dimension d = getSize();
			g2d.fill(new Rectangle2D.Double(0, 0, d.width, d.height));
			g2d.setPaint(null);
			
			// Fix font
			g2d.setFont(g2d.getFont().deriveFont(Font.BOLD, 14f));
	
			// No data
			if (aData == null)
				return;
			
			// Set "loading" cursor if data changed
			if (dataFlag) {
				// The wait cursor is reset in the finally block at the end of the same paint, so
				// it only shows while this paint runs.
				Util.getFrame(this).setCursor(new Cursor(Cursor.WAIT_CURSOR));
				dataFlag = false;
			}
			
			// Calculate size
			calcSize(g2d);
			// Zero or negative totals stop here, before drawPie divides by iTotal.
			if (iTotal <= 0)
				return;
	
			// Draw title
			drawTitle(g2d);
	
			// Draw pie
			drawPie(g2d);
		}
		finally {
			// Reset cursor
			Util.getFrame(this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	// ------------------------------------------------------------------------
	//
	// PRIVATE
	//
	// ------------------------------------------------------------------------
	
	/**
	 * Private methods to calculate sizes
	 * @param g the Graphics2D object
	 */
	private void calcSize(Graphics2D g) {
		
		// Precalculate total value
		iTotal = 0;
		for (int i=0; i<aData.length; i++)
			iTotal += aData[i];

		// Calculate title size
		if ((sTitle != null) && (sTitle.length() != 0)) {
			LineMetrics l = g.getFontMetrics().getLineMetrics(sTitle, g);
			// Title band is 1.5 times the line height, e.g. a height of 17.4 gives (17 + 1) * 1.5
			// = 27 pixels.
			up = (int) ((Math.floor(l.getHeight()) + 1) * 1.5);
		} else
			up = 0;
		
		// Calculate pie top, bottom, left and right boundaries
		left = 0;
		// The pie is the largest square fitting below the title band. left is 0 here, so the full
		// width counts.
		size = Math.min(getSize().height - up, getSize().width - left);
		// Centers the square in the area below the title. For example, 400x300 with up 27 gives
		// size 273, up 27 and left 64.
		up = ((getSize().height + up) / 2) - (size / 2);
		left = (getSize().width / 2) - (size / 2);
		right = left + size;
		down = up + size;

		// Calculate pie radius & center
		radius = size / 2;
		center = new Point(left+radius, up+radius);
	}
	

	/**
	 * Title drawing
	 * @param g the Graphics2D object
	 */
	private void drawTitle(Graphics2D g) {
		if ((sTitle == null) || (sTitle.length() == 0))
			return;

		// Prepare paint
		g.setPaint(Color.BLACK);
		LineMetrics l = g.getFontMetrics().getLineMetrics(sTitle, g);
			
		// Title height (upper boundary, that is "base line")
		int y = up - (int) Math.floor(l.getHeight()) + 1; // pixel shift
			
		// Centered title
		int x = (size / 2) - (g.getFontMetrics().stringWidth(sTitle) / 2);
		g.drawString(sTitle, x + left, y);

		// Clean graphic object
		g.setPaint(null);
	}
	
	
	/**
	 * Draws pie graph
	 * @param g the Graphics2D object
	 */
	private void drawPie(Graphics2D g) {
		// Points of the square around the pie, clockwise, starting
		// from the top right corner. Each one is 45 degrees apart,
		// counted from the top middle point.
		int[][] edges =
			new int[][] { { right, up },
                          { right, up + radius },
					  	  { right, up + size },
					  	  { left + radius, down},
					  	  { left, down },
					  	  { left, up + radius },
					  	  { left, up },
					  	  { left + radius, up } };
                                                            
		// Precalculate pie boundary
		outline = new Ellipse2D.Float(left, up, size, size);
		
		// Temporary data
		double totalDegree = 0, angle;
		// The first slice starts at the top middle, and slices follow clockwise.
		Point lastPoint = new Point(left + radius, up);

		// Set clip to pie
		g.setClip(outline);
		
		// Empty slices
		slices = new GeneralPath[aData.length];
		
		// Build each slice
		for (int i=0; i<aData.length; i++) {
			// Angle of current slice
			double d = (double) aData[i] / iTotal * 360;
			// dont draw anything if angle is less then 1 degree
			if (d < 1)
			{
				// Next slice
				continue;
			}
			
			// Polygon that we construct
			slices[i] = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

			// Original center point and last point from last polygon.
			slices[i].moveTo(center.x, center.y);
				
			// Add last point to polygon. Point is between two edges
			slices[i].lineTo(lastPoint.x, lastPoint.y);
				
			// Add latest fitting edge to polygon. Total angle is >= 0 and < 360.
			// edgeNum is between 0 and 7
			int edgeNum = (int) Math.floor(totalDegree / 45);
			// Vertices lie on the square around the pie, not on the circle; the clip to outline
			// trims them to the round shape. edgeNum is the first edge point clockwise past the
			// current angle, e.g. 100 degrees gives point 2 at 135 degrees.
			slices[i].lineTo(edges[edgeNum][0], edges[edgeNum][1]);
	
			// Add latest point to polygon, depending on position in circle
			// and edgeNum (0<=e<=7).
			// edgeNum even means ascending, odd means descending
			angle = (totalDegree % 45) + d; // total amount of angle we have to draw
			// Skipped slices never reach here, so the space they would take is left at the end of
			// the circle. The tooltip reports that area as "Others".
			totalDegree += d;
			// Accumulated doubles can pass 360. Pulling the total just below 360 keeps edgeNum at
			// 7 or less in the loop below.
			if (totalDegree >= 360) {
				// Small imprecision because radius is integer
				double over = ((totalDegree % 360)) + .000001;
				totalDegree -= over;
				angle -= over;
			}
			
			// First, count up whole edges
			while (angle > 45) {
				edgeNum++;
				angle -= 45;
				slices[i].lineTo(edges[edgeNum][0], edges[edgeNum][1]);
			}
			
			// Then calculate point
			boolean ascend = ((edgeNum % 2) == 0);
			// Even sectors start at a side midpoint, so the offset counts from there. Odd sectors
			// start at a corner, so the offset is measured back from the next midpoint.
			if (!ascend)
				angle = 45 - angle;
			
			// y = tan(angle)*radius with angle in radian
			double opp = Math.tan(Math.toRadians(angle)) * radius;
			if (ascend) {
				// Ascending edges -- could be more optimized
				if (totalDegree <= 90) {
					lastPoint.x = (int) Math.floor(left + radius + opp);
					lastPoint.y = up;
				} else if (totalDegree <= 180) {
					lastPoint.x = right;
					lastPoint.y = (int) Math.floor(up + radius + opp);
				} else if (totalDegree <= 270) {
					lastPoint.x = (int) Math.floor(right - radius - opp);
					lastPoint.y = down;
				} else {
					lastPoint.x = left;
					lastPoint.y = (int) Math.floor(down - radius - opp);
				}
			} else {
				// edgeNum odd. Descending edges
				if (totalDegree <= 90) {
					lastPoint.x = right;
					lastPoint.y = (int) Math.floor(down - radius - opp);
				} else if (totalDegree <= 180) {
					lastPoint.x = (int) Math.floor(left + radius + opp);
					lastPoint.y = down;
				} else if (totalDegree <= 270) {
					lastPoint.x = left;
					lastPoint.y = (int) Math.floor(up + radius + opp);
				} else {
					lastPoint.x = (int) Math.floor(right - radius - opp);
					lastPoint.y = up;
				}
			}
	
			slices[i].lineTo(lastPoint.x, lastPoint.y);
			slices[i].closePath();
			
			// Fill polygon if color defined
			if ((aColors != null) && (aColors.length == aData.length)) {
				g.setPaint(aColors[i]);
				g.fill(slices[i]);
			}
			
			// Draw pie edges
			g.setPaint(Color.BLACK);
			g.draw(slices[i]);
		}
		
		// Stop pie clip
		g.setClip(null);
		
		// Pie outline
		g.setPaint(Color.BLACK);
		// Drawn after the clip is removed, so the outer stroke is not cut in half.
		g.draw(outline);

		// Clean graphic object
		g.setPaint(null);
	}
	
	// ------------------------------------------------------------------------
	//
	// SORT
	//
	// ------------------------------------------------------------------------
	
	/**
	 * Sorts data table in descending order. Data, colors, slice names,
	 * are all kept synchronized <b>AS IS</b>. This means that
	 * slice numbers will be displayed as is, too. Therefore
	 * it is highly recommended to make sure you do pass
	 * adequately <b>ordered</b> slice names and colors to
	 * prevent any mismatch.
	 */
	public void sort() {
		// The upper bound is exclusive. Data, colors and names are reordered in the caller's own
		// arrays.
		quicksort(0, aData.length);
	}
	
	
	/**
	 * Main sort method. Quick sort descending order.
	 * @param i the lower bound
	 * @param j the upper bound
	 */
	private void quicksort(int i, int j) {
		int k, l;
		
		// The pivot is aData[i]. Smaller values are swapped to the tail, so larger ones come
		// first. Ranges of one element stay as they are, and ranges of two are swapped when the
		// second is at least the first. For example, {3,5,1} becomes {5,3,1}.
		if (j - i >= 3) {
			k = i + 1;
			l = j;
			while (k < l) {
				if (aData[i] > aData[k])
					exchange(k, --l);
				else
					k++;
			}
			// This puts the pivot between the not-smaller prefix and the smaller suffix. Neither
			// recursion includes it.
			exchange(i, k - 1);
			quicksort(i, k - 1);
			quicksort(l, j);
		} else if (j - i == 2)
			if (aData[i + 1] >= aData[i]) 
				exchange(i + 1, i);
	}
	
	
	/**
	 * Exchanges data from i and j, including color and
	 * slices names. Note that changing just one value, for
	 * instance the value, will cause the elements to be
	 * permutated, which is obviously no good : also changing
	 * the color and name will cause things not to display as asked.
	 * @param i the lower bound
	 * @param j the upper bound
	 */
	private void exchange(int i, int j) {
		// Standard rotation without arithmetic
		int iTemp = aData[i];
    aData[i] = aData[j];
    aData[j] = iTemp;
    
    // Exchange colors, if any
    if (aColors != null) {
	    // Colors and names are swapped at the same indices so each value keeps its own color and
	    // name.
	    Color cTemp = aColors[i];
	    aColors[i] = aColors[j];
	    aColors[j] = cTemp;
    }
    
    // Exchange names, if any
    if (aNames != null) {
	    String sTemp = aNames[i];
	    aNames[i] = aNames[j];
	    aNames[j] = sTemp;
    }
	}
}
