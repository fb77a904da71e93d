/*
 * Presents another table model's rows in sorted order without moving them: rows maps each view row
 * to a model row, and every cell access goes through modelRow to use that mapping. sort rebuilds
 * the mapping after a header click and after each model event. modelRow also rebuilds it whenever
 * the row counts disagree.
 */
package etm.util.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A view of another TableModel, sorted by the column whose header was clicked; a second click on
 * the same header reverses the order. Comparable values compare as such, others as text. The row
 * order is rebuilt whenever the model's row count changes, even if it fires no event.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

	private TableModel model;
	/**
	 * rows[i] is the model row shown at view row i; it starts empty, so the first access to a
	 * non-empty model sorts.
	 */
	private Integer[] rows = new Integer[0];
	/**
	 * -1 means no column was chosen, and sort then keeps the model order.
	 */
	private int sortColumn = -1;
	private boolean ascending = true;

	public TableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
	}

	public void setTableHeader(final JTableHeader header) {
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = header.getColumnModel().getColumnIndexAtX(e.getX());
				if (column < 0)
					return;
				// Converts the view column to the model column, so the sort still follows the data
				// after columns are dragged.
				column = header.getColumnModel().getColumn(column).getModelIndex();
				// Clicking column 2 twice sorts it ascending, then descending; clicking column 3
				// next starts again ascending.
				ascending = (column == sortColumn) ? !ascending : true;
				sortColumn = column;
				sort();
				fireTableDataChanged();
			}
		});
	}

	private void sort() {
		rows = new Integer[model.getRowCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new Integer(i);
		// The identity order is kept when the sort column no longer exists in the model.
		if (sortColumn < 0 || sortColumn >= model.getColumnCount())
			return;
		Arrays.sort(rows, new Comparator() {
			public int compare(Object a, Object b) {
				Object va = model.getValueAt(((Integer) a).intValue(), sortColumn);
				Object vb = model.getValueAt(((Integer) b).intValue(), sortColumn);
				int r;
				// Nulls sort first: null against a value gives 0 - 1 = -1, and two nulls give 0.
				if (va == null || vb == null)
					r = (va == null ? 0 : 1) - (vb == null ? 0 : 1);
				else if (va instanceof Comparable && va.getClass() == vb.getClass())
					r = ((Comparable) va).compareTo(vb);
				else
					r = va.toString().compareTo(vb.toString());
				return ascending ? r : -r;
			}
		});
	}

	private int modelRow(int row) {
		// Catches row count changes the model did not announce, so rows[row] stays in range when
		// the model grows.
		if (rows.length != model.getRowCount())
			sort();
		return rows[row].intValue();
	}

	public void tableChanged(TableModelEvent e) {
		sort();
		// A HEADER_ROW event means the columns changed, so the table must rebuild its columns, not
		// only its cells.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
			fireTableStructureChanged();
		else
			fireTableDataChanged();
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		Class c = model.getColumnClass(column);
		return (c == null) ? Object.class : c;
	}

	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(modelRow(row), column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(modelRow(row), column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, modelRow(row), column);
	}
}
