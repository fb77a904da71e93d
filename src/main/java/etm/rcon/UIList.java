/*
 * Shows a server's player list as two side-by-side tables: a narrow key table (number, slot) and a
 * thirteen-column data table, both reading the same PlayerList through their models. A Swing timer
 * calls lookupData, which sends "pb_sv_plist" and then "status" through the RemoteConsole, parses
 * both replies into a fresh PlayerList and redraws the tables. The timer is started by the start
 * button, or automatically when a console is first attached. The two tables share vertical
 * scrolling and row selection, and each selection change is passed to registered listeners as the
 * chosen Player. The user's column order lives in columnPos and is saved in the "rcon" settings
 * group as a comma-separated list.
 */
package etm.rcon;

import etm.ManagerListener;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.ui.ColorCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class UIList extends JPanel implements ManagerListener, ActionListener, AdjustmentListener,
		ListSelectionListener, TableColumnModelListener {

	protected UIConsole console;

	protected JTable tKeys;
	protected JTable tData;
	protected JScrollPane spKeys;
	protected JScrollPane spData;
	protected JButton bStart = new JButton();
	protected JButton bRefresh = new JButton();

	protected Timer timer;

	protected RemoteConsole rcon;
	protected PlayerList pList;

	protected Vector listenerList = new Vector();
	/**
	 * Entry i holds the model index of the data column shown at visual position i; the length must
	 * equal DataTableModel's column count.
	 */
	protected int[] columnPos = new int[13]; //visual column position

	protected Hashtable lang, settings;

	/**
	 * The order matters: settings and lang must exist before the tables are built and ask for
	 * column names. The column listener is attached only after moveColumns, so the startup moves
	 * are not swapped back into columnPos.
	 */
	public UIList(UIConsole owner) {
		console = owner;
		loadSettings();
		onLangChange();
		initPanel();
		moveColumns();
		tData.getColumnModel().addColumnModelListener(this);
	}

	public void initPanel() {
		BorderLayout bl = new BorderLayout();
		bl.setVgap(5);
		setLayout(bl);
		setBorder(new EmptyBorder(3, 3, 3, 3));

		tKeys = new JTable(new KeyTableModel(this));
		tKeys.getSelectionModel().addListSelectionListener(this);

		tData = new JTable(new DataTableModel(this));
		tData.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tData.getSelectionModel().addListSelectionListener(this);

		// Widths are indexed by model column and stay fixed because automatic resizing is off.
		TableColumnModel cm = tData.getColumnModel();
		cm.getColumn(0).setCellRenderer(new ColorCellRenderer());
		cm.getColumn(0).setPreferredWidth(150);
		cm.getColumn(1).setPreferredWidth(125);
		cm.getColumn(2).setPreferredWidth(220);
		cm.getColumn(3).setPreferredWidth(75);
		cm.getColumn(4).setPreferredWidth(50);
		cm.getColumn(5).setPreferredWidth(65);
		cm.getColumn(6).setPreferredWidth(70);
		cm.getColumn(7).setPreferredWidth(50);
		cm.getColumn(8).setPreferredWidth(75);
		cm.getColumn(9).setPreferredWidth(40);
		cm.getColumn(10).setPreferredWidth(60);
		cm.getColumn(11).setPreferredWidth(50);
		cm.getColumn(12).setPreferredWidth(50);

		spKeys = new JScrollPane(tKeys);
		spData = new JScrollPane(tData);
		spKeys.setPreferredSize(new Dimension(100, 0));
		// The key table's scroll bar is sized to nothing, so it is hidden but still scrolls, and
		// both bars report to adjustmentValueChanged.
		spKeys.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
		spKeys.getVerticalScrollBar().addAdjustmentListener(this);
		spKeys.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		spData.getVerticalScrollBar().addAdjustmentListener(this);
		spData.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		add(spKeys, BorderLayout.WEST);
		add(spData);

		//south
		JPanel pSouth = new JPanel(new BorderLayout());
		JPanel pButtons = Util.createGridPanel(1, 2, 3, 0);

		bStart.addActionListener(this);
		pButtons.add(bStart);
		bRefresh.addActionListener(this);
		pButtons.add(bRefresh);
		pSouth.add(pButtons, BorderLayout.WEST);
		add(pSouth, BorderLayout.SOUTH);
	}

	public void setRemoteConsole(RemoteConsole rcon) {
		// A null console stops the timer. Only the first console after none may autostart, when
		// autostartList is "1". Swapping one console for another leaves the timer as it is.
		if (rcon == null)
			stopLookup();
		else if (this.rcon == null) {
			boolean start = ((String) settings.get("autostartList")).equals("1");
			if (start)
				startLookup();
		}
		this.rcon = rcon;
	}

	public RemoteConsole getRemoteConsole() {
		return rcon;
	}

	public void loadSettings() {
		settings = Settings.getGroup("rcon");
		if (settings.get("listRefreshRate") == null)
			settings.put("listRefreshRate", "60000");
		if (settings.get("autostartList") == null)
			settings.put("autostartList", "1");

		String value;

		// With nothing saved, the identity order "0,1,...,12" is built and stored.
		if ((value = (String) settings.get("columnOrder")) == null) {
			value = "";
			for (int i = 0; i < columnPos.length; i++) {
				if (i > 0)
					value += ',';
				value += i;
				columnPos[i] = i;
			}
			settings.put("columnOrder", value);
		} else {
			// A saved string is read back into columnPos position by position.
			String[] cols = value.split(",");
			for (int i = 0; i < cols.length; i++)
				columnPos[i] = Integer.parseInt(cols[i]);
		}
	}

	/**
	 * Rebuilds the saved order by moving each wanted column to the end in turn. The copy is
	 * adjusted as columns leave, so each remaining entry keeps pointing at its column's current
	 * view index. For an order starting 2,0,1, column 2 goes last first; entries above 2 drop by
	 * one. Then column 0, still at view 0, goes last. Entries above 0 drop, so column 1 is now at
	 * view 0 and goes last next.
	 */
	protected void moveColumns() {
		TableColumnModel cm = tData.getColumnModel();

		int[] columnOrder = Arrays.copyOf(columnPos, columnPos.length);

		for (int i = 0; i < columnPos.length; i++) {
			cm.moveColumn(columnOrder[i], cm.getColumnCount() - 1);
			for (int j = i; j < columnOrder.length; j++) {
				if (columnOrder[j] > columnOrder[i])
					columnOrder[j]--;
			}
		}
	}

	public void onLangChange() {
		lang = StringTable.getGroup("rcon");
		bStart.setText((String) lang.get("pList_start"));
		bRefresh.setText((String) lang.get("pList_refresh"));
	}

	public void onRefresh() {
	}

	public void onClosing() {
	}

	public void actionPerformed(ActionEvent e) {
		// A refresh while running restarts the timer, which fires at once because its initial
		// delay is 0 and then resumes the full period. A refresh while stopped fetches once.
		// Before any timer exists, refresh does nothing.
		Object src = e.getSource();
		if (src == timer)
			lookupData();
		else if (src == bStart && timer != null && timer.isRunning())
			stopLookup();
		else if (src == bStart && (timer == null || !timer.isRunning()))
			startLookup();
		else if (src == bRefresh && timer != null && timer.isRunning())
			timer.restart();
		else if (src == bRefresh && timer != null)
			lookupData();
	}

	/**
	 * Setting the other bar fires back here, but it carries the same value, so the model reports
	 * no change and the echo ends.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		Object src = e.getSource();

		JScrollBar dataBar = spData.getVerticalScrollBar();
		JScrollBar keyBar = spKeys.getVerticalScrollBar();
		if (src == dataBar)
			keyBar.setValue(dataBar.getValue());
		else if (src == keyBar)
			dataBar.setValue(keyBar.getValue());
	}

	/**
	 * Each table mirrors the other's selected row. A row the list rejects with
	 * ArrayIndexOutOfBoundsException leaves p null, so listeners receive null.
	 */
	public void valueChanged(ListSelectionEvent e) {
		Object src = e.getSource();
		if (src == tData.getSelectionModel()) {
			int row = tData.getSelectedRow();
			tKeys.getSelectionModel().setSelectionInterval(row, row);
			Player p = null;
			try {
				p = (Player) pList.list.get(row);
			} catch (ArrayIndexOutOfBoundsException ex) {
			}
			firePlayerChangedListener(p);
		}
		else if (src == tKeys.getSelectionModel()) {
			int row = tKeys.getSelectedRow();
			tData.getSelectionModel().setSelectionInterval(row, row);
			Player p = null;
			try {
				p = (Player) pList.list.get(row);
			} catch (ArrayIndexOutOfBoundsException ex) {
			}
			firePlayerChangedListener(p);
		}
	}

	public void columnAdded(TableColumnModelEvent e) {
	}

	public void columnMarginChanged(ChangeEvent e) {
	}

	/**
	 * The entries at the two visual positions are swapped. Moving view 2 to view 3 turns a saved
	 * "0,1,2,3,..." into "0,1,3,2,...".
	 */
	public void columnMoved(TableColumnModelEvent e) {
		Object src = e.getSource();
		if (src == tData.getColumnModel()) {
			// The column model also reports moves where from equals to; those change nothing.
			if (e.getFromIndex() == e.getToIndex())
				return;

			int from = e.getFromIndex();
			int to = e.getToIndex();
			int tmp = columnPos[from];
			columnPos[from] = columnPos[to];
			columnPos[to] = tmp;

			String value = "";
			for (int i = 0; i < columnPos.length; i++) {
				if (i > 0)
					value += ',';
				value += columnPos[i];
			}

			settings.put("columnOrder", value);
		}
	}

	public void columnRemoved(TableColumnModelEvent e) {
	}

	public void columnSelectionChanged(ListSelectionEvent e) {
	}

	protected void startLookup() {
		// Does nothing while the panel is hidden or a timer is already running. Otherwise it
		// builds a new timer with listRefreshRate as the period in milliseconds (60000 by default,
		// one minute) and fires the first lookup immediately.
		if (!isVisible() || timer != null && timer.isRunning())
			return;

		int delay = Integer.parseInt((String) settings.get("listRefreshRate"));
		timer = new Timer(delay, this);
		timer.setInitialDelay(0);
		timer.start();
		bStart.setText((String) lang.get("pList_stop"));
	}

	protected void stopLookup() {
		if (timer != null && timer.isRunning())
			timer.stop();
		// The label is reset even when no timer was running.
		bStart.setText((String) lang.get("pList_start"));
	}

	protected void lookupData() {
		//player's list
		if (rcon == null) {
			// Without a console, the timer is stopped so ticks don't keep arriving.
			stopLookup();
			return;
		}

		// The old list is replaced before any command is sent, so failed commands leave the tables
		// empty or partly filled.
		pList = new PlayerList();

		try {
			console.setWaitCursor(true);
			String response = rcon.sendCommand("pb_sv_plist");

			if (response == null)
				console.writeConsole((String) lang.get("output_autoPBFailed"), console.attError);
			else if (!pList.parsePBList(response))
				System.err.println("Unable to parse (pb) : " + response);

			//get status (many informations here, player score,ping,os,...)
			if (response != null) {
				response = rcon.sendCommand("status");

				if (response == null)
					console.writeConsole((String) lang.get("output_autoStatusFailed"), console.attError);
				else if (!pList.parseStatusList(response))
					System.err.println("Unable to parse (status) : " + response);
			}
		} finally {
			// The wait cursor is cleared even if sendCommand throws, though updateTables is then
			// skipped.
			console.setWaitCursor(false);
		}

		updateTables();
	}

	protected void updateTables() {
		// The selected row and scroll position are saved first because updateUI rebuilds both
		// tables. Afterward the row is reselected in both, and the scroll value is clamped to the
		// new maximum when the list has shrunk.
		int selection = tKeys.getSelectedRow();
		int scrollbar = spData.getVerticalScrollBar().getValue();

		tKeys.updateUI();
		tData.updateUI();

		tKeys.getSelectionModel().setSelectionInterval(selection, selection);
		tData.getSelectionModel().setSelectionInterval(selection, selection);

		int max = spData.getVerticalScrollBar().getMaximum();
		if (max < scrollbar)
			scrollbar = max;
		spData.getVerticalScrollBar().setValue(scrollbar);
		spKeys.getVerticalScrollBar().setValue(scrollbar);
	}

	public void addPlayerChangedListener(RConListener l) {
		// Duplicates are ignored, so each listener is called once per change.
		if (listenerList.contains(l))
			return;
		listenerList.add(l);
	}

	public void removePlayerChangedListener(RConListener l) {
		listenerList.remove(l);
	}

	protected void firePlayerChangedListener(Player p) {
		for (int i = 0; i < listenerList.size(); i++) {
			((RConListener) listenerList.get(i)).playerChanged(p);
		}
	}

	/**
	 * Row data comes straight from uiList.pList. A null list gives zero rows and null cells.
	 */
	protected static class KeyTableModel extends AbstractTableModel {
		final UIList uiList;

		protected KeyTableModel(final UIList uiList) {
			this.uiList = uiList;
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			if (uiList.pList == null)
				return 0;
			return uiList.pList.list.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			if (uiList.pList == null)
				return null;
			Player p = (Player) uiList.pList.list.get(row);
			if (p == null)
				return null;
			switch (col) {
			case 0:
				return new Integer(p.num);
			case 1:
				return new Integer(p.slot);
			default:
				return null;
			}
		}

		@Override
		public Class getColumnClass(int column_index) {
			// Both columns hold numbers, so Integer is reported for each.
			return new Integer(0).getClass();
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return (String) uiList.lang.get("pList_playerNum");
			case 1:
				return (String) uiList.lang.get("pList_playerSlot");
			default:
				return "";
			}
		}
	}

	protected static class DataTableModel extends AbstractTableModel {
		final UIList uiList;

		protected DataTableModel(final UIList uiList) {
			this.uiList = uiList;
		}

		@Override
		public int getColumnCount() {
			return 13;
		}

		@Override
		public int getRowCount() {
			if (uiList.pList == null)
				return 0;
			return uiList.pList.list.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			if (uiList.pList == null)
				return null;
			Player p = (Player) uiList.pList.list.get(row);
			if (p == null)
				return null;

			switch (col) {
			case 0:
				return p.name;
			case 1:
				return p.address;
			case 2:
				return p.guid;
			case 3:
				return p.status;
			case 4:
				return new Integer(p.power);
			case 5:
				return new Float(p.authRate);
			case 6:
				return new Integer(p.recentSs);
			case 7:
				return p.os;
			case 8:
				return new Integer(p.score);
			case 9:
				return new Integer(p.ping);
			case 10:
				return new Integer(p.lastmsg);
			case 11:
				return new Integer(p.qport);
			case 12:
				return new Integer(p.rate);
			default:
				return null;
			}
		}

		/**
		 * The type is taken from row 0's value. When that is null, for example while pList is
		 * null, String is used.
		 */
		@Override
		public Class getColumnClass(int column_index) {
			Object o = getValueAt(0, column_index);
			if (o != null)
				return o.getClass();
			else
				return new String().getClass();
		}

		@Override
		public String getColumnName(int column) {
			// Headers come from keys pList_player1 to pList_player13. A missing key gives an empty
			// header.
			String title = (String) uiList.lang.get("pList_player" + (column + 1));
			return (title == null) ? "" : title;
		}
	}

}
