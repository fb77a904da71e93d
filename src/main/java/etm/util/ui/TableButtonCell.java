/*
 * An abstract table cell that paints with one button and edits with another, both styled by
 * formatButton from the cell's text and the table's colours. The editor button sends its clicks to
 * this object's actionPerformed, which subclasses supply. getTableCellEditorComponent records the
 * table and the row first, so that handler can tell which row was clicked.
 */
package etm.util.ui;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class TableButtonCell extends AbstractCellEditor 
	implements TableCellEditor, TableCellRenderer, ActionListener
{
	protected AbstractButton renderer;
	protected AbstractButton editor;
	protected JTable table;
	protected int editingRow;

	public TableButtonCell(AbstractButton renderer, AbstractButton editor) {
		this.renderer = renderer;
		this.editor = editor;
		// Only the editor listens, because the renderer button is just painted and never receives
		// clicks.
		editor.addActionListener(this);
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column)
	{
		editingRow = row;
		this.table = table;
		formatButton(editor, table, value, isSelected, true, row, column);
		return editor;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) 
	{
		formatButton(renderer, table, value, isSelected, hasFocus, row, column);
		return renderer;
	}

	public Object getCellEditorValue() {
		return editor.getText();
	}

	/**
	 * Returning false keeps a click on the button from changing the table's row selection.
	 */
	public boolean shouldSelectCell(EventObject e) { 
		return false; 
	}

	protected void formatButton(AbstractButton button, JTable table, Object value, boolean isSelected,
		boolean hasFocus, int row, int column) 
	{
		// The cell value must be a String or null, or this cast fails.
		button.setText((String)value);
		button.setSelected(isSelected);
		button.setBackground(table.getBackground());
		button.setForeground(table.getForeground());
	}
}
