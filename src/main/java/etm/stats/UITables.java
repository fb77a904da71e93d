/*
 * Builds a sortable table of totals for what is selected in the parent UIStats, and rebuilds it on
 * each refresh or language change. refreshTable stores the selection type in iType. createTable
 * then has getEntries merge the matching board of every selected map into one total and pick one
 * entry per selected name. The entries feed a BoardModel wrapped in a TableSorter inside a fresh
 * JTable. BoardModel reads iType for its headers, so iType must be set before a table is built.
 */
package etm.stats;

import etm.ManagerListener;
import etm.util.Util;
import etm.util.et.stats.Map;
import etm.util.et.stats.Session;
import etm.util.et.stats.events.BoardEntryEvent;
import etm.util.et.stats.events.BoardEvent;
import etm.util.et.stats.events.ExpBoard;
import etm.util.et.stats.events.ExpStats;
import etm.util.et.stats.events.ScoreBoard;
import etm.util.et.stats.events.ScoreStats;
import etm.util.et.stats.events.WeaponBoard;
import etm.util.et.stats.events.WeaponStats;
import etm.util.ui.TableSorter;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Tables tab, displays statistics in table form
 */
public class UITables extends JPanel implements ManagerListener
{

  protected UIStats stats;

  // ui components
  private JPanel pTable = new JPanel();


  /**
   * Holds the current scroll pane so the next rebuild can remove it; it is null until the first
   * table is built.
   */
  private JScrollPane spTable;
  private JTable tTable;
  private BoardModel mModel;

  // selection status
  protected int iType = -1;

  /**
   * Standard Constructor
   */
  public UITables(UIStats parent)
  {
    this.stats = parent;
    setLayout(new BorderLayout());
    pTable.setLayout(new BorderLayout());
    pTable.setBorder(new EmptyBorder(3, 3, 3, 3));
    add(pTable);
  }

  /**
   * This method is called whenever this component is refreshed
   */
  public void onRefresh()
  {
    stats.setSelectionStyle(UIStats.MULTI_SELECTION, true, true, true);
    refreshTable();
  }

  /**
   * This method is called when this mod is hidden
   */
  public void onClosing()
  {}

  /**
   * This method is called to change the display language
   */
  public void onLangChange()
  {
    refreshTable();
  }

  /**
   * Refresh the table display, used just for convenience.
   */
  private void refreshTable()
  {
    iType = stats.getSelectionType();
    createTable();
  }

  private void createTable()
  {
    Vector list = null;

    // The wait cursor covers only the aggregation, and the finally block restores the default
    // cursor even if getEntries throws.
    Util.getFrame(this).setCursor(new Cursor(Cursor.WAIT_CURSOR));
    try {
      list = getEntries();
    } finally {
      Util.getFrame(this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    // A new model and sorter are built each time. A null list still works because BoardModel then
    // reports zero rows and zero columns.
    TableSorter sorter = new TableSorter(new BoardModel(this, list));
    tTable = new JTable(sorter);
    sorter.setTableHeader(tTable.getTableHeader());

    // Only the old scroll pane is removed before the new one is added, so the panel holds one
    // table at a time.
    if (spTable != null)
      pTable.remove(spTable);

    spTable = new JScrollPane(tTable);
    pTable.add(spTable);

    pTable.updateUI();
  }

  private Vector getEntries()
  {
    Session maps = stats.getSelectedData();
    Vector players = stats.getSelectedNames();

    if (maps == null || maps.size() == 0 || players == null
        || players.size() == 0)
      return null;

    // selection type: 0 = scores, 1 = weapons, 2 = experience
    BoardEvent total;
    switch (iType) {
    case UIStats.TYPE_PLAYER:
      total = new ScoreBoard();
      break;
    case UIStats.TYPE_WEAPON:
      total = new WeaponBoard();
      break;
    case UIStats.TYPE_EXP:
      total = new ExpBoard();
      break;
    default:
      return null;
    }

    // The chosen kind of board from each selected map is merged into one running total; for
    // scores, both the allied and the axis board are merged.
    for (int i = 0; i < maps.size(); i++) {
      Map m = maps.getMap(i);

      try {
        switch (iType) {
        case UIStats.TYPE_PLAYER:
          total.merge(m.getAlliedBoard());
          total.merge(m.getAxisBoard());
          break;
        case UIStats.TYPE_WEAPON:
          total.merge(m.getWeaponBoard());
          break;
        case UIStats.TYPE_EXP:
          total.merge(m.getExpBoard());
          break;
        }
      } catch (NullPointerException n) {
        // maps without this board are skipped
      }
    }
    
    Vector entries = new Vector();
    // Names for weapon and experience rows are turned into codes before the lookup. A name with no
    // entry in the total is left out, so the table can have fewer rows than names selected.
    for (int i = 0; i < players.size(); i++) {
      BoardEntryEvent bee = null;
      switch (iType) {
      case UIStats.TYPE_PLAYER:
        bee = ((ScoreBoard) total).getEntry((String) players.get(i));
        break;
      case UIStats.TYPE_WEAPON:
        bee = ((WeaponBoard) total).getEntry(WeaponStats.getWeaponCode((String) players.get(i)));
        break;
      case UIStats.TYPE_EXP:
        bee = ((ExpBoard) total).getEntry(ExpStats.getSkillCode((String) players.get(i)));
        break;
      }
      
      if (bee != null)
        entries.add(bee);
    }
    
    return entries;
    
    
  }

  private static class BoardModel extends AbstractTableModel
  {
    
    final UITables tables;
    private Vector vEntries;
    
    public void setEntries(Vector entries) {
      this.vEntries = entries;
    }
    
    public BoardModel(UITables tables) {
      this.tables = tables;
    }
    
    public BoardModel(UITables tables, Vector entries) {
      this.tables = tables;
      setEntries(entries);
    }
    
    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount()
    {
      try {
        // A null entry list throws here and is reported as zero rows.
        return vEntries.size();
      } catch (Exception e) {
        return 0;
      }
    }

    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount()
    {
      try {
        // The column count comes from the first entry, so an empty or null list gives zero
        // columns.
        BoardEntryEvent bee = (BoardEntryEvent)vEntries.get(0);
        return bee.getColumnCount();
      } catch (Exception e) {
        return 0;
      }
    }

    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col)
    {
      try {
        BoardEntryEvent bee = (BoardEntryEvent)vEntries.get(row);
        Object o = bee.getColumnValue(col);
        // Negative numbers are clamped for display: an Integer of -1 shows as 0 and a Double of
        // -0.5 as 0.0. A null value becomes an empty string.
        if (o instanceof Integer && ((Integer)o).intValue() < 0)
          return new Integer(0);
        if (o instanceof Double && ((Double)o).doubleValue() < 0.)
            return new Double(0.);
        return (o != null) ? o : "";
      } catch (Exception e) {
        return "";
      }
    }

    /**
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    public String getColumnName(int col)
    {
      try {
        BoardEntryEvent bee = null;
        // Headers come from an empty stats object of the kind matching iType, so they do not
        // depend on the data. An unknown iType leaves bee null, and the catch turns that into a
        // null name.
        switch (tables.iType) {
        case UIStats.TYPE_PLAYER:
          bee = new ScoreStats();
          break;
        case UIStats.TYPE_WEAPON:
          bee = new WeaponStats();
          break;
        case UIStats.TYPE_EXP:
          bee = new ExpStats();
          break;
        }
        
        return bee.getColumnName(col);      
      } catch (Exception e) {
        return null;
      }
    }

    /**
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    public Class getColumnClass(int col)
    {
      try {
        // The class is taken from the first row's value. With no rows, getValueAt returns an empty
        // string, so the column is typed as String.
        return getValueAt(0, col).getClass();
      } catch (Exception e) {
        return null;
      }
    }
  }
}
