/*
 * Draws one horizontal stacked bar per row of an int matrix, each cell a segment sized by its
 * share of the row total, with the row number and optional name to its left, and a tooltip for the
 * segment under the mouse. Names, colors and percent flags are kept only while their lengths match
 * the data's rows or columns, so setData rechecks them. Percent cells hold tenths of a percent.
 * Each paint remeasures the left margin when the data or width changed, sets the preferred height
 * for a scroll pane, and rebuilds the rectangles that getToolTipText hit-tests; sort orders rows
 * by getRatio, highest first.
 */
package etm.stats;

import etm.util.Util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.Scrollable;

public class RatioGraph extends JPanel implements Scrollable {
	protected int[][] aData;
	protected String[] aNames;
	protected Color[] aColors;
	protected boolean[] aPercentCols;
	/**
	 * When set, segments fade from their column color to white; otherwise they are filled with the
	 * flat color, and without colors no fill paint is chosen.
	 */
	protected boolean useGradient = true; 

	/**
	 * True from new data until the next paint, which remeasures the left margin and shows the wait
	 * cursor.
	 */
	protected boolean dataFlag = true;

	/**
	 * Width at the last margin measurement; a change means a resize, and formatString cuts names
	 * by width, so the margin must be measured again.
	 */
	private int panelWidth;  
	/**
	 * Bar area in pixels: left is the margin after labels, right is 5 pixels in from the panel
	 * edge, up and down bound the rows vertically.
	 */
	private int left, up, right, down;
	private final int iBarSize = 20;
	private final int iGapSize = 5;

	/**
	 * Segment rectangles of the last paint by row and column; cells that drew nothing (value at
	 * most zero, or row total at most zero) stay null, and the array is null until the first paint
	 * after new data.
	 */
	private Rectangle2D[][] rects;

	public RatioGraph() {
		super(true);

		// A non-null tooltip text registers the panel with Swing's tooltip manager, so
		// getToolTipText(MouseEvent) is asked for text at each mouse position.
		setToolTipText("");
	}

	/**
	 * Only marks the data as new, so the next paint remeasures the margin.
	 */
	public void setData() {
		dataFlag = true;
	}

	public int[][] getData() {
		return aData;
	}

	public void setData(int[][] data) {
		dataFlag = true;
		// The rectangles of the last paint fit the old data only.
		rects = null;

		if( data == null )
			cleanCache();
		else {
			// Assigned before the setters below, which check lengths against aData.
			aData = data;
			setColors(aColors);
			setNames(aNames);
			setPercentCols(aPercentCols);
		}
	}

	/**
	 * Like setData(int[][]) but with new names and colors; the old percent flags are checked
	 * against the new column count.
	 */
	public void setData(int[][] data, String names[], Color[] colors) {
		dataFlag = true;
		rects = null;
		
		if( data == null )
			cleanCache();
		else {
			aData = data;
			setNames(names);
			setColors(colors);
			setPercentCols(aPercentCols);
		}
	}

	/**
	 * aPercentCols is left in place; the next setData checks it against the new data.
	 */
	private void cleanCache() {
		aData = null;
		aNames = null;
		aColors = null;
	}

	public Color[] getColors() {
		return aColors;
	}

	/**
	 * One color per column of the first row; any other count clears them, e.g. 3 columns and 2
	 * colors give null.
	 */
	public void setColors(Color colors[]) {
		if( aData != null && colors != null && aData[0].length == colors.length )
			aColors = colors;
		else
			aColors = null;
	}

	public String[] getNames() {
		return aNames;
	}

	public void setNames(String names[]) {
		if( aData != null && names != null && aData.length == names.length )
			aNames = names;
		else
			aNames = null;
	}

	public boolean[] getPercentCols() {
		return aPercentCols;
	}

	/**
	 * One flag per column; a true flag marks its cells as tenths of a percent, so 456 shows as
	 * 45.6%.
	 */
	public void setPercentCols( boolean[] percentCols ) {
		if( aData != null && percentCols != null &&
				aData[0].length == percentCols.length )
			aPercentCols = percentCols;
		else
			aPercentCols = null;
	}

	public boolean getUseGradient() {
		return useGradient;
	}

	public void useGradient(boolean useGradient) {
		this.useGradient = useGradient;
	}

	/**
	 * Returns "value, ratio (share%)" for the segment under the mouse, or null for no tooltip. For
	 * column 0 the ratio is column 0 over the rest of the row, "inf" when the rest is at most
	 * zero; for other columns it is the cell over column 0, "0.0" when column 0 is at most zero.
	 * The ratio is truncated to three decimals and the share to one. Example: row {6, 2, 1},
	 * column 1 gives "2, 0.333 (22.2%)".
	 */
	public String getToolTipText(MouseEvent ev) {
		if( aData == null || rects == null )
			return null;

		for( int i = 0; i < rects.length; i++ ) {
			if( rects[i] == null )
				continue;

			int col = -1;
			int total = 0;

			for( int j = 0; j < rects[i].length; j++ ) {
				total += aData[i][j];

				if( rects[i][j] != null && rects[i][j].contains(ev.getPoint()) )
					col = j;
			}

			if( col >= 0 ) {
				String text = "";

				if( aPercentCols != null && aPercentCols[col] )
					text += aData[i][col]/10.0 + "%";
				else
					text += aData[i][col];

				double ratio;
				
				// -1 and -2 mark the two cases without a finite ratio and choose the text below.
				if( col == 0 )
					if( total-aData[i][0] <= 0 )
						ratio = -1;
					else
						ratio = aData[i][0] / (double)(total-aData[i][0]);
				else
					if( aData[i][0] > 0 )
						ratio = aData[i][col] / (double)aData[i][0];
					else
						ratio = -2;

				text += ", ";
				
				if( ratio >= 0 ) {
					ratio = (long) (ratio*1000) / 1000.0;
					text += ratio;
				} else if( ratio == -1 )
						text += "inf";
				else if( ratio == -2 )
						text += "0.0";

				text += " (";

				double percent = aData[i][col]/(double)total * 100;
				text += (int) (percent*10)/10.0;

				text += "%)";

				return text;
			}
		}

		return null;
	}

	/**
	 * The finally block resets the frame cursor to default even when no wait cursor was set or
	 * drawing throws.
	 */
	public void paint( Graphics g ) {
		try {
			Graphics2D g2d = (Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								 RenderingHints.VALUE_ANTIALIAS_ON);

			g2d.setPaint(Color.WHITE);
			Dimension d = getSize();
			g2d.fill(new Rectangle2D.Double(0,0,d.width,d.height));
			g2d.setPaint(null);

			g2d.setFont(g2d.getFont().deriveFont(12.0f));

			if( aData == null )
				return;

			// first draw (find out some limits)
			if( dataFlag ) {

				// Wait cursor only for the first paint of new data; the finally block undoes it.
				Util.getFrame(this).setCursor(new Cursor(Cursor.WAIT_CURSOR));

				getLeft(g2d);
				panelWidth = d.getSize().width;
				dataFlag = false;
			} else if( panelWidth != d.getSize().width ) {
				// resized
				getLeft(g2d);
				panelWidth = d.getSize().width;
			}

			// drawPlayers needs left from getLeft, so margin measuring must come first.
			calcSize(g2d);
			drawPlayers(g2d);

		} finally {
			Util.getFrame(this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * left is 10 plus the width of the row count as text, plus the widest cut name and a gap; row
	 * numbers start at x 5.
	 */
	private void getLeft(Graphics2D g) {
		FontMetrics m = g.getFontMetrics();

		int width = m.stringWidth(""+aData.length);
		left = 10 + width;

		if( aNames != null ) {
			int max = 0;

			String s;
			
			for( int i = 0; i < aNames.length; i++ ) {
				s = formatString(aNames[i], m);
				max = Math.max(max, m.stringWidth(s));
			}

			left += max + iGapSize;
		}
	}

	private void calcSize(Graphics2D g) {
		// set graph size
		Dimension d = getSize();
		up = 5;
		right = d.width - 5;
		// Each row takes bar plus gap, 25 pixels; 4 rows give down 105 and a preferred height of
		// 110.
		down = aData.length * (iBarSize + iGapSize) + up;

		d.height = down + 5;

		// Revalidating after a new preferred size lets an enclosing scroll pane adjust its range
		// to the row count.
		setPreferredSize(d);
		revalidate();
	}

	private void drawPlayers(Graphics2D g) {
		// Rebuilt each paint so hit areas match what is drawn now.
		rects = new Rectangle2D[aData.length][aData[0].length];

		for( int i = 0; i < aData.length; i++ ) {
			drawPlayerData(g, i);
		}
	}

	private void drawPlayerData(Graphics2D g, int iIndex) {
		FontMetrics m = g.getFontMetrics();

		// Row top is index times 25 plus up; the name is right-aligned to a gap before left.
		int rectUp = iIndex * (iBarSize + iGapSize) + up;
		int rectLeft = left;

		// draw label
		g.setPaint(Color.BLACK);
		int width = m.stringWidth((iIndex+1) + "");
		g.drawString("" + (iIndex+1), 5,
				rectUp + (iBarSize/2 + m.getHeight()/2));

		// draw name
		if( aNames != null ) {
			String s = formatString(aNames[iIndex], m);
			int nameWidth = m.stringWidth(s);

			g.drawString(s, left-nameWidth-iGapSize, rectUp + (iBarSize/2 + m.getHeight()/2));
		}

		double total = 0;

		// Percent cells count as whole percents by integer division, so 456 counts 45, while
		// others count raw.
		for( int i = 0; i < aData[iIndex].length; i++ ) {
			if( aPercentCols != null && aPercentCols[i] )
				total += aData[iIndex][i] / 10;
			else
				total += aData[iIndex][i];
		}

		if( total <= 0 )
			return;

		// Maps the row total onto right minus left pixels; example: row {6, 2, 1} and 300 pixels
		// give segments of 200, 67 and 33.
		double scale = (double)(right-left) / total;

		for( int i = 0; i < aData[iIndex].length; i++ ) {
			
			if( aData[iIndex][i] <= 0 )
				continue;

			String s;
			int numWidth;
			int rectWidth;

			if( aPercentCols != null && aPercentCols[i] ) {
				s = aData[iIndex][i] / 10.0 + "%";
				numWidth = m.stringWidth(s);
				rectWidth = (int) Math.round(scale * (aData[iIndex][i] / 10));
			} else {
				s = aData[iIndex][i] + "";
				numWidth = m.stringWidth(aData[iIndex][i] + "");
				rectWidth = (int) Math.round(scale * aData[iIndex][i]);
			}

			// Rounding can push past right; the last segment is clamped to end there.
			if( rectLeft + rectWidth > right )
				rectWidth = right - rectLeft;

			rects[iIndex][i] =
				new Rectangle2D.Double(rectLeft, rectUp, rectWidth, iBarSize);

			Paint p = null;
			if( useGradient && aColors != null ) {
				p = new GradientPaint(rectLeft, rectUp+iBarSize/2,
									  aColors[i],
									  rectLeft+rectWidth, rectUp+iBarSize/2,
									  Color.WHITE);
			} else if( aColors != null ) {
				p = aColors[i];
			}

			rectLeft += rectWidth;

			g.setPaint(p);
			g.fill(rects[iIndex][i]);
			g.setPaint(Color.BLACK);
			g.draw(rects[iIndex][i]);

			// rectLeft already points past this segment, so the number is right-aligned inside it,
			// and only drawn when narrower than the segment.
			if( numWidth < rectWidth )
				g.drawString(s, rectLeft - numWidth, rectUp + (iBarSize/2 + m.getHeight()/2));
		}

		g.setPaint(null);
	}

	/**
	 * Caps a name at a quarter of the panel width, cutting characters until the text plus "..."
	 * fits, or until none is left.
	 */
	private String formatString(String s, FontMetrics m) {
		int maxSize = getSize().width/4;
		
		if( m.stringWidth(s) <= maxSize )
			return s;

		while( s.length() > 0 && m.stringWidth(s + "...") > maxSize )
			s = s.substring(0, s.length()-1);

		return s + "...";
	}

	public void sort() {
		// The end index is exclusive.
		quicksort(0, aData.length);
	}

	/**
	 * Sorts rows in [i, j) by getRatio, highest first. Row i is the pivot; rows with ratio at
	 * least the pivot's are passed over from k upward, smaller ones swapped to the end as l moves
	 * down. The pivot then moves to k-1 and both sides are sorted apart. Two rows are swapped when
	 * the second's ratio is at least the first's, ties included.
	 */
	private void quicksort(int i, int j) {
		if( j - i >= 3 ) { // at least 3 items to partition

			int k = i + 1;   // smallest portion
			int l = j;       // largest portion
			double r = getRatio(i);   // partition around r

			while( k < l ) { // partition
				if( r <= getRatio(k) )
					k++;
				else {
					l--;
					exchange(k,l);
				}
			}

			exchange(i,k-1);     // move pivot into place
			quicksort(i,k-1);    // sort smallest portion
			quicksort(l,j);      // sort largest portion
		} else if( j - i == 2 && getRatio(i+1) >= getRatio(i) ) {
			// sort 2 elements
			exchange(i+1, i);
		}
	}

	/**
	 * Rows and names move together; colors and percent flags belong to columns and stay.
	 */
	private void exchange(int i, int j) {
		int[] iTemp = aData[i];
		aData[i] = aData[j];
		aData[j] = iTemp;

		if( aNames != null ) {
			String sTemp = aNames[i];
			aNames[i] = aNames[j];
			aNames[j] = sTemp;
		}
	}

	/**
	 * Column 0 over the sum of the positive cells in the other columns; example: {6, 2, -1, 1}
	 * gives 6/3 = 2.0.
	 */
	private double getRatio(int i) {
		double total = 0.0;

		for( int j = 1; j < aData[i].length; j++ )
			if( aData[i][j] > 0 )
				total += aData[i][j];

		if( total <= 0 ) {
			// no other data: rank by item 0 alone, or last if it is empty too
			if( aData[i][0] > 0 )
				return aData[i][0];
			else
				return -1;
		} else
			return aData[i][0] / total;
	}

	// components which use scrollpane
	public Dimension getPreferredScrollableViewportSize() {
		// Room for twenty rows of 25 pixels; width 0 leaves the width to the layout.
		return (new Dimension(0, 20*25));
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// One row plus one pixel per scroll unit; a block is five of these.
		return (iBarSize+iGapSize+1);
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return (5*(iBarSize+iGapSize+1));
	}

	/**
	 * Width follows the viewport so bars fit without horizontal scrolling; height does not, so
	 * extra rows scroll vertically.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return (true);
	}

	public boolean getScrollableTracksViewportHeight() {
		return (false);
	}
}
