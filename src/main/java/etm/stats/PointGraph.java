package etm.stats;

import etm.util.Util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/**
 * Sort of a point graph. Painting might be very slow for large amounts
 * of data.
 */
public class PointGraph extends JPanel {
	/** X values to be displayed */
	protected int[] aXCol;
	

	/** Y values to be displayed */
	protected int[] aYCol;
	
	
	/** Colors of values */
	protected Color[] aColors;
	
	
	/** Names of values */
	protected String[] aNames;

	
	/** X title */
	protected String xTitle;
	
	
	/** True if all values > 1000 should be displayed as 1000 */
	protected boolean bCapX = false;


	/** True if all values > 1000 should be displayed as 1000 */
	protected boolean bCapY = false;


	// ---------------------------------------------------------------------
	
	
	/** Y title */
	protected String yTitle;
	
	
	/** True if X column should be displayed in percent form */
	protected boolean bXPercentCol;
	
	
	/** True if Y column should be displayed in percent form */
	protected boolean bYPercentCol;
	
	
	/** True if value names should be drawn */
	protected boolean bDrawNames = true;
	

	/** True if data has changed, false otherwise */
	protected boolean dataFlag = true;

	
	/** Raw Y max value */
	private int iRawYMax;


	/**  Raw X max value */
	private int iRawXMax;
	
	
	/** Y max value, calculated once */
	private int iYMax;
	
	
	/** Value represented by one Y tick */
	private int iYUnit;
	
	
	/** Number of pixels per Y tick */
	private int iYScale;
	

	/** Y average, calculated once */
	private double dYAvg;

	
	/** X max value, calculated once */
	private int iXMax;


	/** Value represented by one X tick */
	private int iXUnit;
	
	
	/** Number of pixels per X tick */
	private int iXScale;

	
	/** X average, calculated once */
	private double dXAvg;
	
	
	/** Geometry constants for drawing */
	private int left, up, right, down;
	
	
	/** Graph sample points, updated once */
	private Ellipse2D[] dots;


	/**
	 * Constructor
	 */
	public PointGraph() {
		// True asks JPanel for double buffering.
		super(true);
		// A non-null tooltip text registers the panel, so getToolTipText(MouseEvent) is called on
		// hover.
		setToolTipText("");
	}
	

	/**
	 * To call when the column changes
	 */
	public void setData() {
		dataFlag = true;
	}


	/**
	 * Gets the X data column in use
	 * @return int[] the data column
	 */
	public int[] getXCol() {
		return aXCol;
	}
	

	/**
	 * Gets the Y data column in use
	 * @return int[] the data column
	 */
	public int[] getYCol() {
		return aYCol;
	}
	

	/**
	 * Sets the X and Y data columns to use
	 * @param xCol the data column
	 * @param yCol the data column
	 */
	public void setData(int[] xCol, int[] yCol) {
		dataFlag = true;

		// No data + auto-reset percent setting
		if ((xCol == null)
		 || (yCol == null)
		 || (xCol.length != yCol.length))
			cleanCache();
		else {
			aXCol = xCol;
			aYCol = yCol;
		}
		
		// Always disabled
		aColors = null;
		aNames = null;
		setXPercentCol(false);
		setYPercentCol(false);
		setCapX(false);
		setCapY(false);
	}
	

	/**
	 * This will reset all internal caches for fast painting, especially
	 * the data columns and derived values.
	 */
	private void cleanCache() {
		aXCol = null;
		aYCol = null;
		aColors = null;
		aNames = null;
	}
	
	
	/**
	 * Sets the X and Y data columns to use, and values to be displayed.
	 * <b>Always</b> set data (or individual components) in the following
	 * order : data column first, then convenience column(s),
	 * convenience values. If not set in this order, values may be
	 * lost in the process.
	 * @param xCol the X data column
	 * @param yCol the Y data column
	 * @param names the slice/column value names and extra info
	 * @param colors the colors to draw points with
	 */
	public void setData(int[] xCol, int[] yCol, String[] names, Color[] colors) {
		// setData(xCol, yCol) clears names and colors, which is why they are applied afterwards.
		setData(xCol, yCol);
		setNames(names);
		setColors(colors);
	}
	
	
	/**
	 * Returns the current colors to use
	 * @return Color[] the colors to use
	 */
	public Color[] getColors() {
		return aColors;
	}


	/**
	 * Sets the color to use
	 * @param colors the colors to use
	 */
	public void setColors(Color[] colors) {
		// If no data, or dimension mismatch, reset field
		if ((aXCol == null)
		 || (aXCol.length != colors.length))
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
	 * Sets the names
	 * @param names
	 */
	public void setNames(String[] names) {
		// If no data, or dimension mismatch, reset field
		if ((aXCol == null)
		 || (aXCol.length != names.length))
			aNames = null;
		else
			aNames = names;
	}
	
	
	/**
	 * Checks value cap for X axis
	 * @return boolean true if e.g. values > 1000 are to be displayed as 1000
	 */
	public boolean isCapX() {
		return bCapX;
	}

	
	/**
	 * Sets value cap for X axis
	 */
	public void setCapX(boolean capX) {
		bCapX = capX;
	}


	/**
	 * Checks value cap for Y axis
	 * @return boolean true if e.g. values > 1000 are to be displayed as 1000
	 */
	public boolean isCapY() {
		return bCapY;
	}


	/**
	 * Sets value cap for Y axis
	 */
	public void setCapY(boolean capY) {
		bCapY = capY;
	}

	
	/**
	 * Gets the X title value
	 * @return String the X title
	 */
	public String getXTitle() {
		return xTitle;
	}
	

	/**
	 * Sets the X title value
	 * @param title the title
	 */
	public void setXTitle(String title) {
		xTitle = title;
	}
	
	
	/**
	 * Gets the Y title value
	 * @return String the Y title
	 */
	public String getYTitle() {
		return yTitle;
	}
	

	/**
	 * Sets the Y title value
	 * @param title the title
	 */
	public void setYTitle(String title) {
		yTitle = title;
	}
	

	/**
	 * Returns true if the X column is shown as percentage
	 * @return boolean if X column shown as percentage
	 */
	public boolean isXPercentCol() {
		return bXPercentCol;
	}
	
	
	/**
	 * Makes X column display in percentage (0-1000)
	 * @param xPercentCol X column will be in percent
	 */
	public void setXPercentCol(boolean xPercentCol) {
		bXPercentCol = xPercentCol;
	}


	/**
	 * Returns true if the Y column is shown as percentage
	 * @return boolean if Y column shown as percentage
	 */
	public boolean isYPercentCol() {
		return bYPercentCol;
	}
	
	
	/**
	 * Makes Y column display in percentage (0-1000)
	 * @param yPercentCol Y column will be in percent
	 */
	public void setYPercentCol(boolean yPercentCol) {
		bYPercentCol = yPercentCol;
	}


	/**
	 * Checks if names should be drawn or not
	 * @return boolean true if names should be drawn, false otherwise
	 */
	public boolean isDrawNames() {
		return bDrawNames;
	}
	
	
	/**
	 * If set true, points names will always be drawn, single line, next
	 * to the corresponding point. If false, points names will not be drawn.
	 * <b>Warning</b>: setting this to true will display names on the graph,
	 * which may slow down the process.
	 * @param drawNames
	 */
	public void setDrawNames(boolean drawNames) {
		bDrawNames = drawNames;
	}
	
	
	/**
	 * Detect when we are on a point, and return the corresponding
	 * tooltip.
	 * @param ev the mouse event
	 */
	public String getToolTipText(MouseEvent ev) {
		// No data
		if ((aXCol == null)
		 || (dots == null))
			return null;
		
		// Loop over data points, and return tooltip when found,
		// or null
		for (int i=0; i<dots.length; i++) {
			// Either break condition is enough
			if ((dots[i] == null)
			 || (dots[i].contains(ev.getPoint()) == false))
				continue;
			
			// Got something
			String text = "";
			// Names left unset, or set with a mismatched length, are null and not shown.
			if (aNames != null)
				text += aNames[i] + " ";
			text += "(";
			
			// If percentage display active for column, show in 
			// percent form (values are tenths of a percent, as on the axes), else normal
			if (bXPercentCol) {
				double percent = (double) aXCol[i] / 10;
				text += (int) (percent * 10) / 10.0;
			} else
				text += aXCol[i];
			text += ", ";
			if (bYPercentCol) {
				double percent = (double) aYCol[i] / 10;
				text += (int) (percent * 10) / 10.0;
			} else
				text += aYCol[i];
			text += ")";
			return text;
		}
		return null;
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
			g2d.setFont(g2d.getFont().deriveFont(12f));
	
			// No data
			if ((aXCol == null)
			 || (aYCol == null))
				return;
			
			// Set "loading" cursor if data changed
			if (dataFlag) {
				Util.getFrame(this).setCursor(new Cursor(Cursor.WAIT_CURSOR));
				// Maximums and averages are recomputed only when the data changed. Sizes are
				// recomputed on every paint because they depend on the panel size.
				calcData();
				dataFlag = false;
			}

			// Calculate size
			calcSize(g2d);
			
			// Draw average
			paintAverage(g2d);
			
			// Draw axes
			paintAxes(g2d);
	
			// Draw sample points
			paintDots(g2d);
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
	 * Private methods to acquire X/Y maximums (cached) and averages.
	 */
	private void calcData() {
		iRawYMax = 0;
		iRawXMax = 0;
		iYMax = 0;
		iXMax = 0;
		dYAvg = 0;
		dXAvg = 0;
		
		// Measure arrays
		int cpt = 0;
		// A negative value in either column marks a missing sample, which is left out of both
		// maximums and averages.
		for (int i=0; i<aXCol.length; i++) {
			// Consider negative values as non existing,
			// do not take them in calculation
			if ((aXCol[i] < 0)
			 || (aYCol[i] < 0))
				continue;
			
			iRawXMax = Math.max(iRawXMax, aXCol[i]);
			iRawYMax = Math.max(iRawYMax, aYCol[i]);
			dXAvg += aXCol[i];
			dYAvg += aYCol[i];
			cpt++;
		}

		// Calculate average
		dXAvg /= cpt;
		dYAvg /= cpt;

		// If cap active, adjust X or Y maximum
		if ((bCapX)
		 && (iRawXMax > 1000))
			iRawXMax = 1000;
		// Capping the raw maximum stops the axis at 1000. paintDot clamps values the same way.
		if ((bCapY)
		 && (iRawYMax > 1000))
			iRawYMax = 1000;
	}
	

	/**
	 * Private methods to calculate sizes
	 * @param g the Graphics2D object
	 */
	private void calcSize(Graphics2D g) {
		iXMax = iRawXMax;
		iYMax = iRawYMax;
		
		// Calculate title sizes
		String s;
		int width;
		
		// Get Y highest tick width + 10
		if (bYPercentCol)
			s = iYMax / 10.0 + "%";
		else
			s = iYMax + "";
		// The widest Y label sets the left margin. iYMax is still the raw maximum at this point.
		width = g.getFontMetrics().stringWidth(s);
		
		// Calculate graph boundaries -- 25 fixed pixels for bottom,
		// 5 fixed pixels for top. -- 10 fixed pixels plus tick width
		// for left, 5 fixed pixels for right
		down = getSize().height - 25;
		left = 10 + width;
		up = 5;
		right = getSize().width - 5;

		// Get X unit -- corresponds to 10 ticks on graph
		// See paintAxes(), drawing is the same
		iXUnit = (int) Math.floor((double) iXMax / ((right - left) / 10)) + 1;
		iXMax = (int) Math.floor((double) iXMax / iXUnit) + 1;
		iXScale = (int) Math.floor((double) (right - left) / iXMax);
		iYUnit = (int) Math.floor((double) iYMax / ((down - up) / 10)) + 1;
		iYMax = (int) Math.floor((double) iYMax / iYUnit) + 1;
		iYScale = (int) Math.floor((double) (down - up) / iYMax);
	}
	

	/**
	 * Private method to display axes. Left and down
	 * edges are the axes by definition.
	 * @param g the Graphics2D object
	 */
	private void paintAxes(Graphics2D g) {
		// Prepare paint
		g.setPaint(Color.BLACK);
		FontMetrics metrics = g.getFontMetrics();
		int height = metrics.getHeight();
		
		// Draw main axes
		g.draw(new Line2D.Double(left, up, left, down));	
		g.draw(new Line2D.Double(left, down, right, down));	

		// Loop on every five ticks
		String s;
		int width;
		int notch;
		
		// Draw X axis
		int i = left;
		int cpt = 0;
		// One tick every iXScale pixels, labelled every fifth. In percent mode values are tenths
		// of a percent, so unit 26 at tick 5 reads "13.0%".
		while (i <= right) {
			// If multiple of five, draw a large tick, else small
			if ((cpt % 5) == 0) { 
				notch = 6;

				// Render ticks values, offset with string size
				if (bXPercentCol) {
					s = iXUnit * cpt / 10.0 + "%";
					width = metrics.stringWidth(s);
				} else {
					s = iXUnit * cpt + "";
					width = metrics.stringWidth(s);
				}
				// The label is centered under its tick and placed below the long notch.
				g.drawString(s, i - (width / 2), down + height + notch);

				// Draw vertical guides
				g.setPaint(Color.LIGHT_GRAY);
				g.draw(new Line2D.Double(i, down, i, up));
				g.setPaint(Color.BLACK);
			} else
				notch = 3;
			g.draw(new Line2D.Double(i, down, i, down + notch));
			i += iXScale;
			cpt++;
		}

		// Draw Y axis
		i = down;
		cpt = 0;
		// Y ticks go upward from down, since screen y grows downward.
		while (i >= up) {
			// If multiple of five, draw a large tick, else small
			if ((cpt % 5) == 0) {
				notch = 6;

				// Render ticks values, offset with string size
				if (bYPercentCol) {					
					s = iYUnit * cpt / 10.0 + "%";
					width = metrics.stringWidth(s);
				} else {
					s = iYUnit * cpt + "";
					width = metrics.stringWidth(s);
				}
				// The label is right-aligned against the tick, inside the left margin.
				g.drawString(s, left - width - notch, i + (height / 2));
				
				// Draw horizontal guides
				g.setPaint(Color.LIGHT_GRAY);
				g.draw(new Line2D.Double(left, i, right, i));
				g.setPaint(Color.BLACK);
			} else
				notch = 3;
			g.draw(new Line2D.Double(left, i, left - notch, i));
			i -= iYScale;
			cpt++;
		}
		
		// Display X axis title
		s = (xTitle != null) ? xTitle : "";
		width = metrics.stringWidth(s);
		g.drawString(s, right - width, down - 5);
		
		// Display Y axis title
		s = (yTitle != null) ? yTitle : "";
		width = metrics.stringWidth(s);
		g.drawString(s, left + 5, up + (height / 2));
		
		// Clean graphic object
		g.setPaint(null);
	}
	

	/**
	 * Prints average on graph
	 * @param g the Graphics2D object
	 */
	private void paintAverage(Graphics2D g) {
		// Prepare paint
		Color c = Color.BLUE;
		// An alpha of 32 makes the bands translucent. They are painted before the axes and dots,
		// so they sit underneath.
		g.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), 32));
		
		// Standard deviation calculation
		double totalX = 0;
		double totalY = 0;
		int cpt = 0;
		// A point with both values negative stops the band drawing entirely. A point with one
		// negative value is still counted.
		for (int i=0; i<aXCol.length; i++) {
			// Give up if a point has both values < 0
			if ((aXCol[i] < 0)
			 && (aYCol[i] < 0))
				return;
			
			totalX += Math.pow(aXCol[i] - dXAvg, 2);
			totalY += Math.pow(aYCol[i] - dYAvg, 2);
			cpt++;
		}

		// Calculate standard deviation
		totalX = Math.sqrt(totalX / (cpt - 1));
		totalY = Math.sqrt(totalY / (cpt - 1));

		// Calculate rectangle positions and dimension.
		int coord = getXPos((int) Math.round(dXAvg - totalX));
		int width = 0;
		// The clipped part is left out by measuring from the clipped coordinate.
		if (coord < left) {
			coord = left;
		}
		
		// Dont go over right edge
		width += getXPos((int) Math.round(dXAvg + totalX)) - coord;
		if (coord + width > right)
			width = right - coord;
		g.fill(new Rectangle2D.Double(coord, up, width, down - up));
		
		// Number is reversed, since the more you come down
		// the smaller the higher the number. Correct this
		coord = getYPos((int) Math.round(dYAvg + totalY));
		width = 0;
		if (coord < up) {
			coord = up;
		}

		// Dont go over down edge
		width += getYPos((int) Math.round(dYAvg - totalY)) - coord;
		if (coord + width > down)
			width = down - coord;
		g.fill(new Rectangle2D.Double(left, coord, right - left, width));

		// Clean graphic object
		g.setPaint(null);
	}
	

	/**
	 * Prints samples on graph
	 * @param g the Graphics2D object
	 */
	private void paintDots(Graphics2D g) {
		// Reset dots array
		dots = new Ellipse2D[aXCol.length];
		
		// Display dots
		for (int i=0; i<aXCol.length; i++)
			paintDot(g, i);
	}
	

	/**
	 * Convenience private method
	 * @param g the Graphics2D object
	 * @param index the index in data arrays to work with
	 */
	private void paintDot(Graphics2D g, int index) {
		// Consider negative values as not existing
		if ((aXCol[index] < 0)
		 || (aYCol[index] < 0))
			return;

		// Get value and check capping
		// No need to use percent since value base is 1000,
		// the following works for both percent and normal value
		// since drawing is the same for both
		int x = aXCol[index];
		int y = aYCol[index];
		if ((bCapX)
		 && (x > 1000))
			x = 1000;
		if ((bCapY)
		 && (y > 1000))
			y = 1000;
		
		int xPos = getXPos(x);
		int yPos = getYPos(y);
		// Dots are 6 pixels wide and centered on the sample. Skipped samples leave dots[index]
		// null, which the tooltip lookup skips.
		int dotSize = 6;
		
		// Draw point
		dots[index] = new Ellipse2D.Double(xPos - dotSize/2, yPos - dotSize/2, dotSize, dotSize);
		// setData(xCol, yCol) alone leaves colors null; the dots are then black.
		g.setPaint(aColors != null ? aColors[index] : Color.BLACK);
		g.fill(dots[index]);
		
		// Draw names, when set
		if (bDrawNames && aNames != null) {
			FontMetrics m = g.getFontMetrics();

			// Get size and adjust position to fit panel width
			int width = m.stringWidth(aNames[index]);
			@SuppressWarnings("unused") int height = m.getHeight();
			
			// A name that would cross the right edge is drawn on the dot's left side instead.
			if (xPos + 10 + width >= right)
				xPos -= 10 + width;
			else
				xPos += 10;
			yPos += 3;
				
			// Set color and draw
			g.setPaint(Color.BLACK);
			g.drawString(aNames[index], xPos, yPos);
		}
		
		// Clean graphic object
		g.setPaint(null);	
	}
	

	/**
	 * Convenience private method to get X pos on graph.
	 * Works for graph scale and percentage.
	 * @param x the real sample value
	 * @return int the position to take X starting from left
	 */
	private int getXPos(int x) {
		// Get position of X in canvas -- take into consideration
		// X percentage
		int pos = (int) Math.round(x / (double) iXUnit * iXScale);
		return left + pos;
	}
	
	
	/**
	 * Convenience private method to get Y pos on graph.
	 * Works for graph scale and percentage.
	 * @param y the real sample value
	 * @return int the position to take Y starting from bottom
	 */
	private int getYPos(int y) {
		// Get position of Y in canvas -- take into consideration Y percentage
		int pos = (int) Math.round(y / (double) iYUnit * iYScale);
		// Subtracted from down because screen y grows downward.
		return down - pos;
	}
}
