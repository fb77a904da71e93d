/*
 * Renders table cells through one shared ColorTextPane, so caret-coded text shows in color inside
 * a JTable while following the table's selection and normal colors.
 */
package etm.util.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.MatteBorder;
import javax.swing.table.TableCellRenderer;

public class ColorCellRenderer implements TableCellRenderer 
{

	private ColorTextPane editor;

	/**
	 * Borders are made on first use and then kept, so they keep the colors of the first table they
	 * were made for.
	 */
	private MatteBorder bSelected = null;
	private MatteBorder bUnselected = null;
	
	public ColorCellRenderer() 
	{  
		editor = new ColorTextPane();
		editor.setDefaultTextColor(Color.BLACK);
    }
	
	public Component getTableCellRendererComponent(
		JTable table, Object value,
		boolean isSelected, boolean hasFocus,
		int row, int column)
	{
		// This parse uses the previous default color; after the colors below change, resetText
		// parses the same source again so plain segments get the new foreground and background.
		editor.setText(value + "");

		if(isSelected)
		{
			if(bSelected == null)
				bSelected = new MatteBorder(0, 3, 0, 3,
												table.getSelectionBackground());

			editor.setBorder(bSelected);
			editor.setBackground(table.getSelectionBackground());
			editor.setDefaultTextColor(table.getSelectionForeground());
		}
		else
		{
			if(bUnselected == null)
				bUnselected = new MatteBorder(0, 3, 0, 3,
													table.getBackground());

			editor.setBorder(bUnselected);
			editor.setBackground(table.getBackground());
			editor.setDefaultTextColor(table.getForeground());
		}

		editor.resetText();

		return editor;
	}

}
