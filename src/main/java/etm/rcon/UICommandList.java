/*
 * Shows the loaded command sets as tabs, each with a two-column table of collapsible command
 * groups beside a read-only description area and a credit link. onRefresh builds all of this from
 * CommandList. Until it runs, the table and description arrays are null, so selection handling
 * depends on it having run first. Each table's ListTableModel flattens a set of CommandGroup
 * objects into rows, and one CommandTableCell per table both paints those rows and turns a click
 * on a group row into an expand or collapse. Selecting a command row fills the matching
 * description area and passes the command to every registered RConListener.
 */
package etm.rcon;

import etm.ManagerListener;
import etm.util.StringTable;
import etm.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class UICommandList extends JPanel 
	implements ManagerListener, ListSelectionListener, MouseListener {
	
	protected UIConsole	console;
	protected JTabbedPane tbCmdSets;
	/**
	 * Parallel to taDesc: index i in both arrays belongs to command set i and tab i, and
	 * valueChanged relies on this to find the description area for a table.
	 */
	protected JTable	tCmdSets[];
	protected JTextArea	taDesc[];
	
	protected final String	URL_ET = "http://www.rtcw.jolt.co.uk/content/enemy_territory/server_guide/index.html";
	protected final String	URL_PB = "http://www.evenbalance.com/publications/et-ad/index.htm";

	protected CommandList	cmdList = new CommandList();
	/**
	 * Holds RConListener objects in registration order, and fireCommandChangedListener notifies
	 * them in that order.
	 */
	protected Vector		listenerList = new Vector();
	/**
	 * String group for the credit caption, tab titles, column headers and group names. Headers and
	 * group names are looked up on each call, while tab titles are fixed when onRefresh builds the
	 * tabs.
	 */
	protected Hashtable		lang;


	public UICommandList(UIConsole console) {
		super();
		
		this.console = console;
		// lang must be loaded before any table asks for headers or group names.
		onLangChange();

		initPanel();
	}


	protected void initPanel() {
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(3, 3, 3, 3));

		tbCmdSets = new JTabbedPane();
		add(tbCmdSets);
	}


	public void onClosing() {
	}


	public void onLangChange() {
		lang = StringTable.getGroup("rcon");
	}


	public void onRefresh() {
		cmdList.loadCommandList();

		// Both arrays are sized to the set count after loading, so the loop below fills every
		// slot.
		tCmdSets = new JTable[cmdList.getSetCount()];
		taDesc = new JTextArea[cmdList.getSetCount()];
		for (int i = 0; i < cmdList.getSetCount(); i++) {
			
			JPanel panel = Util.createBorderPanel(3, 0);

			JPanel pDesc = Util.createBorderPanel(0, 3);
			taDesc[i] = new JTextArea();
			taDesc[i].setLineWrap(true);
			taDesc[i].setWrapStyleWord(true);
			taDesc[i].setEditable(false);
			pDesc.add(new JScrollPane(taDesc[i]));

			JPanel pCredit = Util.createBorderPanel(3, 0);
			pCredit.setBorder(new EmptyBorder(0, 3, 3, 3));
			pCredit.add(new JLabel((String)lang.get("pCmdList_lbCredits")), BorderLayout.WEST);
			JLabel lb;
			// the first five sets are credited to the ET server guide, the rest to the PunkBuster docs
			if (i < 5)
				lb = new JLabel("<html><a href=\"" + URL_ET + "\">www.rtcw.jolt.co.uk</a></html>");
			else
				lb = new JLabel("<html><a href=\"" + URL_PB + "\">www.evenbalance.com</a></html>");
			// The click handler does not check which label fired. It uses the selected tab index
			// instead, which equals i because this label sits on tab i.
			lb.addMouseListener(this);
			lb.setCursor(new Cursor(Cursor.HAND_CURSOR));
			pCredit.add(lb, BorderLayout.EAST);
			pDesc.add(pCredit, BorderLayout.SOUTH);

			panel.add(pDesc);

			tCmdSets[i] = new JTable(new ListTableModel(cmdList.getSet(i)));
			tCmdSets[i].getSelectionModel().addListSelectionListener(this);
			// A height of 0 is enough because the WEST slot of BorderLayout stretches the table
			// vertically and uses only its preferred width.
			tCmdSets[i].setPreferredScrollableViewportSize(new Dimension(450, 0));
			tCmdSets[i].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// One instance serves as renderer and editor for every column of this table.
			CommandTableCell cell = new CommandTableCell();
			TableColumnModel cm = tCmdSets[i].getColumnModel();
			for (int j = 0; j < cm.getColumnCount(); j++) {
				TableColumn col = cm.getColumn(j);
				col.setCellRenderer(cell);
				col.setCellEditor(cell);
				if (j == 1) col.setPreferredWidth(225);
			}

			panel.add(new JScrollPane(tCmdSets[i]), BorderLayout.WEST);

			// Keys are numbered from 1, so set 0 gets pCmdList_set1.
			String title = (String)lang.get("pCmdList_set" + (i + 1));
			tbCmdSets.add(title, panel);
		}
	}


	public void valueChanged(ListSelectionEvent e) {
		Object src = e.getSource();
		// Matches the event source against each table's selection model to find which set changed.
		for (int i = 0; i < tCmdSets.length; i++) {
			if (src == tCmdSets[i].getSelectionModel()) {
				// Reads column 0, since getValueAt returns the same row object for every column.
				// Group rows are not Command instances, so selecting one leaves the description as
				// it was.
				Object value = tCmdSets[i].getModel().getValueAt(tCmdSets[i].getSelectedRow(), 0);
				if (value instanceof Command) {
					Command cmd = (Command)value;
					taDesc[i].setText(cmd.description);
					fireCommandChangedListener(cmd);
				}
			}
		}
	}


	public void mouseClicked(MouseEvent e) {
		Object src = e.getSource();
		if (src instanceof JLabel) {
			int set = tbCmdSets.getSelectedIndex();
			if (set < 5)
				Util.openURL(URL_ET);
			else
				Util.openURL(URL_PB);
		}
	}

	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}


	public void addCommandChangedListener(RConListener l) {
		// Adding a listener that is already present does nothing, so it is notified once per
		// change.
		if (listenerList.contains(l)) return;
		listenerList.add(l);
	}

	
	public void removeCommandChangedListener(RConListener l) {
		listenerList.remove(l);
	}

	
	protected void fireCommandChangedListener(Command c) {
		for (int i = 0; i < listenerList.size(); i++) {
			RConListener l = (RConListener)listenerList.get(i);
			l.commandChanged(c);
		}
	}


	protected class ListTableModel extends AbstractTableModel {
		protected Vector	cmdSet;

		public ListTableModel(Vector cmdSet) {
			this.cmdSet = cmdSet;
		}

		public int getColumnCount() {
			return 2;
		}

		public int getRowCount() {
			// Each group counts as one row plus its commands when expanded. An expanded group of 3
			// followed by a collapsed group of 2 gives 1 + 3 + 1 = 5.
			int total = 0;
			for (int i = 0; i < cmdSet.size(); i++) {
				CommandGroup group = (CommandGroup)cmdSet.get(i);
				if (group.expanded)
					total += group.cmdList.size();
				total++;
			}
			return total;
		}

		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return (String)lang.get("pCmdList_name");
			case 1:
				return (String)lang.get("pCmdList_params");
			case 2:
				return (String)lang.get("pCmdList_desc");
			default:
				return "";
			}
		}

		// each group occupies one row, followed by its commands when expanded
		public Object getValueAt(int row, int col) {
			// Walks the groups, moving currentRow past each group row and its visible commands.
			// With the groups above, row 3 gives cmdIndex 3 - 1 = 2, the third command of the
			// first group. Row 4 falls outside that range, so currentRow moves to 4 and the second
			// group is returned. The column is ignored, and a row past the end returns null.
			int currentRow = 0;
			Object value = null;
			
			for (int i = 0; i < cmdSet.size(); i++) {
				CommandGroup group = (CommandGroup)cmdSet.get(i);
				if (currentRow == row) {
					value = group;
					break;
				}
				currentRow++;

				if (group.expanded) {
					int cmdIndex = row - currentRow;
					if (cmdIndex >= 0 && cmdIndex < group.cmdList.size()) {
						value = group.cmdList.get(cmdIndex);
						return value;
					}
					currentRow += group.cmdList.size();
				}
			}
			return value;
		}

		public boolean isCellEditable(int row, int column) {
			// Only group rows are editable, which is what routes clicks on them to the editor and
			// its toggle.
			Object o = getValueAt(row, column);
			return (o instanceof CommandGroup);
		}
	}


	protected class CommandTableCell extends AbstractCellEditor
			implements TableCellEditor, TableCellRenderer {
		/**
		 * Painting and editing use separate labels, so painting other cells does not change the
		 * label the table is showing as its editing component.
		 */
		protected JLabel	renderer, editor;
		protected ImageIcon	imgExpanded, imgCollapsed;
		protected Color		groupColor;

		public CommandTableCell() {
			groupColor = new Color(239, 239, 239);
			imgExpanded = new ImageIcon(Util.loadImage("colapse.gif"));
			imgCollapsed = new ImageIcon(Util.loadImage("expand.gif"));

			editor = new JLabel();
			editor.setOpaque(true);

			renderer = new JLabel();
			renderer.setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			if (value instanceof CommandGroup) {
				CommandGroup group = (CommandGroup)value;
				formatGroupLabel(renderer, group, column);
			} else if (value instanceof Command) {
				Command cmd = (Command)value;
				switch (column) {
				case 0:
					renderer.setText(cmd.command); break;	
				case 1:
					renderer.setText(cmd.params); break;
				case 2:
					renderer.setText(cmd.description); break;
				default:
					renderer.setText("");
				}
				// Only command rows show selection; group rows always keep groupColor.
				if (isSelected)
					renderer.setBackground(Color.LIGHT_GRAY);
				else
					renderer.setBackground(Color.WHITE);
				// Clears any icon left on the shared label by a group row painted earlier.
				renderer.setIcon(null);
				// The wider left margin in the name column indents commands under their group
				// rows, whose left margin is 3 pixels.
				if (column == 0)
					renderer.setBorder(new EmptyBorder(0, 15, 0, 3));
				else
					renderer.setBorder(new EmptyBorder(0, 3, 0, 3));
			}
			return renderer;
		}

		// clicking a group row toggles it instead of starting a real edit
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			// Only group rows reach here, because isCellEditable rejects every other row.
			CommandGroup group = (CommandGroup)value;
			group.expanded = !group.expanded;
			// The table is told its rows changed, so it resizes and repaints them.
			((AbstractTableModel)table.getModel()).fireTableDataChanged();
			// Editing stops right after the table has installed this editor and listens to it, so
			// each click flips the group exactly once and the editor is removed. The null editor
			// value is passed to setValueAt, which does nothing in AbstractTableModel.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireEditingStopped();
				}
			});
			
			// Formatted after the toggle, so the icon already shows the new state while the editor
			// is on screen.
			formatGroupLabel(editor, group, column);
			return editor;
		}

		public Object getCellEditorValue() {
			return null;
		}

		/**
		 * Column 0 shows the translated name from key pCmdList_ plus the group name, with an icon
		 * for the current state. The other columns stay blank with the same background, so the
		 * group row reads as one band.
		 */
		protected void formatGroupLabel(JLabel lb, CommandGroup group, int column) {
			if (column == 0) {
				lb.setText((String)lang.get("pCmdList_" + group.name));
				if (group.expanded)
					lb.setIcon(imgExpanded);
				else
					lb.setIcon(imgCollapsed);
			}
			else {
				lb.setText("");
				lb.setIcon(null);
			}
			lb.setBorder(new EmptyBorder(0, 3, 0, 3));
			lb.setBackground(groupColor);
		}
	}
}
