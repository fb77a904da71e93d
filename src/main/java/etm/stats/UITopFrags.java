/*
 * Shows ranked counts for one selected player or weapon in four three-column tables: who or what
 * it fragged, and what fragged it. onRefresh loads settings and sets single selection. It then
 * rebuilds titles and tables through onLangChange and runs refreshData under a wait cursor.
 * refreshData walks the frag events of every selected map, tallies names into four KeyValue lists
 * with addKey, and sorts each list by count. The table models hold no data of their own and read
 * those four vectors from this panel on each call, so replacing the vectors and calling updateUI
 * shows new counts.
 */
package etm.stats;

import etm.ManagerListener;
import etm.util.Settings;
import etm.util.StringTable;
import etm.util.Util;
import etm.util.et.stats.Map;
import etm.util.et.stats.Session;
import etm.util.et.stats.events.Event;
import etm.util.et.stats.events.FragEvent;
import etm.util.et.stats.events.WeaponStats;

import java.awt.Cursor;
import java.awt.GridLayout;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Top Frags Panel, displays which players got the most frags and deaths
 */
public class UITopFrags extends JPanel implements ManagerListener
{

  // references to other components/variables
  protected UIStats stats;
  /**
   * lang holds the localized titles and headers and is reloaded by onLangChange; settings is
   * reloaded on each refresh.
   */
  protected Hashtable lang, settings;

  // ui components
  protected TitledBorder boPlayers = new TitledBorder("");
  protected TitledBorder boWeapons = new TitledBorder("");
  protected JTable tPlayerFrags, tPlayerDeaths, tWeaponFrags, tWeaponDeaths;
  protected JScrollPane spPlayerFrags, spPlayerDeaths, spWeaponFrags,
      spWeaponDeaths;
  protected JPanel pPlayers = new JPanel(), pWeapons = new JPanel();

  // data lists
  protected Vector vPlayerFrags, vPlayerDeaths;
  /**
   * Each list holds KeyValue pairs of a name and a count. The lists are null until the first
   * refreshData, and the models treat null as empty.
   */
  protected Vector vWeaponFrags, vWeaponDeaths;

  /**
   * Standard Constructor
   */
  public UITopFrags(UIStats stats)
  {
    this.stats = stats;

    // set layout
    setLayout(new GridLayout(2, 1));

    // prepare player panel
    pPlayers = new JPanel();
    pPlayers.setBorder(boPlayers);
    pPlayers.setLayout(new GridLayout(1, 2));
    add(pPlayers);

    // prepare weapon panel
    pWeapons = new JPanel();
    pWeapons.setBorder(boWeapons);
    pWeapons.setLayout(new GridLayout(1, 2));
    add(pWeapons);

    // set titles
    onLangChange();
  }

  private void loadSettings()
  {
    settings = Settings.getGroup("stats");
  }

  /**
   * This method is called whenever this component is refreshed
   */
  public void onRefresh()
  {
    loadSettings();
    stats.setSelectionStyle(UIStats.SINGLE_SELECTION, true, true, false);
    // onLangChange also rebuilds the tables, so each refresh starts from fresh JTables before
    // refreshData fills the lists.
    onLangChange();
    Util.getFrame(this).setCursor(new Cursor(Cursor.WAIT_CURSOR));
    try {
      refreshData();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      Util.getFrame(this).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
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
    lang = StringTable.getGroup("stats");

    // set titles
    boPlayers.setTitle((String) lang.get("topTlPlayer"));
    // The weapons row title depends on the selection: weapon statistics for a player and team
    // kills for a weapon. Any other type keeps the previous title.
    int type = stats.getSelectionType();
    if (type == UIStats.TYPE_PLAYER)
      boWeapons.setTitle((String) lang.get("topTlWeapon"));
    else if (type == UIStats.TYPE_WEAPON)
      boWeapons.setTitle((String) lang.get("topTlTeamkill"));

    createTables();
  }

  private void createTables()
  {
    tPlayerFrags = new JTable(new TableModel(this, TableModel.TYPE_PLAYER_FRAG));
    tPlayerDeaths = new JTable(
        new TableModel(this, TableModel.TYPE_PLAYER_DEATH));

    tWeaponFrags = new JTable(
        new TableModel(this, TableModel.TYPE_WEAPON_FRAG));
    tWeaponDeaths = new JTable(
        new TableModel(this, TableModel.TYPE_WEAPON_DEATH));

    // Column 0 is the rank, capped at 27 pixels; column 2 is the count, with a preferred width of
    // 43.
    tPlayerFrags.getColumnModel().getColumn(0).setMaxWidth(27);
    tPlayerDeaths.getColumnModel().getColumn(0).setMaxWidth(27);

    tWeaponFrags.getColumnModel().getColumn(0).setMaxWidth(27);
    tWeaponDeaths.getColumnModel().getColumn(0).setMaxWidth(27);

    tPlayerFrags.getColumnModel().getColumn(2).setPreferredWidth(43);
    tPlayerDeaths.getColumnModel().getColumn(2).setPreferredWidth(43);

    tWeaponFrags.getColumnModel().getColumn(2).setPreferredWidth(43);
    tWeaponDeaths.getColumnModel().getColumn(2).setPreferredWidth(43);

    // On later calls the old scroll panes are cleared first, so each row keeps exactly two tables.
    if (spPlayerFrags != null)
      pPlayers.removeAll();

    spPlayerFrags = new JScrollPane(tPlayerFrags);
    spPlayerDeaths = new JScrollPane(tPlayerDeaths);

    pPlayers.add(spPlayerFrags);
    pPlayers.add(spPlayerDeaths);

    if (spWeaponFrags != null)
      pWeapons.removeAll();

    spWeaponFrags = new JScrollPane(tWeaponFrags);
    spWeaponDeaths = new JScrollPane(tWeaponDeaths);

    pWeapons.add(spWeaponFrags);
    pWeapons.add(spWeaponDeaths);
  }

  /**
   * Refresh the contents of the tables
   */
  private void refreshData()
  {
    // selection type: 0 = player, 1 = weapon
    int type = stats.getSelectionType();
    // Other selection types return before the lists are replaced, so the previous counts stay.
    if (!(type == UIStats.TYPE_PLAYER || type == UIStats.TYPE_WEAPON))
      return;

    vPlayerFrags = new Vector();
    vPlayerDeaths = new Vector();
    vWeaponFrags = new Vector();
    vWeaponDeaths = new Vector();

    String name = stats.getSingleSelectedNameForType(type);
    Session session = stats.getSelectedData();

    if (name == null || session == null || session.size() == 0) {
      tPlayerFrags.updateUI();
      tPlayerDeaths.updateUI();
      tWeaponFrags.updateUI();
      tWeaponDeaths.updateUI();
      return;
    }

    final Vector maps = session.getMaps();

    for (int i = 0; i < maps.size(); i++) {
      TreeMap events;

      // For a player, only that player's events are read. For a weapon, every event is read and
      // then filtered by weapon name below.
      if (type == UIStats.TYPE_PLAYER)
        events = ((Map) maps.get(i)).getPlayerEvents(name);
      else
        events = ((Map) maps.get(i)).getEvents();

      if (events != null) {
        final Iterator it = events.entrySet().iterator();
        while (it.hasNext()) {
          final Event ev = (Event) ((java.util.Map.Entry) it.next()).getValue();
          if (!(ev instanceof FragEvent))
            continue;

          final FragEvent fe = (FragEvent) ev;
          // A normal frag by the selected player counts the victim as a frag; any other normal
          // frag counts its killer as a death. A suicide counts the player's own name as a death.
          if (type == UIStats.TYPE_PLAYER) {
            switch (fe.getFragType()) {
            case FragEvent.FRAG_NORMAL:
              if (fe.getPlayer().equals(name))
                addKey(fe.getVictim(), vPlayerFrags);
              else
                addKey(fe.getPlayer(), vPlayerDeaths);
              break;
            case FragEvent.FRAG_SUICIDE:
              addKey(name, vPlayerDeaths);
              break;
            }
          }

          // A weapon code without a name gives null, which addKey ignores and the weapon branch
          // skips.
          final String wep = WeaponStats.getWeaponName(fe.getWeaponType());
          // The same split applies by weapon: a normal frag by the selected player adds its weapon
          // to vWeaponFrags, and one against them adds it to vWeaponDeaths. Suicides and team
          // kills are not counted here.
          if (type == UIStats.TYPE_PLAYER) {
            if (fe.getFragType() == FragEvent.FRAG_NORMAL) {
              if (fe.getPlayer().equals(name))
                addKey(wep, vWeaponFrags);
              else
                addKey(wep, vWeaponDeaths);
            }
          } else if (type == UIStats.TYPE_WEAPON) {
            if (wep == null || !wep.equals(name))
              continue;

            // For a weapon, the players row counts killers and victims of normal frags. The
            // weapons row counts team-killers and team-kill victims, matching the team-kill title.
            // A suicide counts as a death of its player.
            switch (fe.getFragType()) {
            case FragEvent.FRAG_NORMAL:
              addKey(fe.getPlayer(), vPlayerFrags);
              addKey(fe.getVictim(), vPlayerDeaths);
              break;
            case FragEvent.FRAG_TEAMKILL:
              addKey(fe.getPlayer(), vWeaponFrags);
              addKey(fe.getVictim(), vWeaponDeaths);
              break;
            case FragEvent.FRAG_SUICIDE:
              addKey(fe.getPlayer(), vPlayerDeaths);
            }
          }
        }
      }
    }

    // sort by count, highest first
    FragComparator comp = new FragComparator();
    // FragComparator puts the highest count first. Collections.sort is stable, so equal counts
    // keep the name order left by addKey: A=3, B=5, C=3 gives B, A, C.
    Collections.sort(vPlayerFrags, comp);
    Collections.sort(vPlayerDeaths, comp);
    Collections.sort(vWeaponFrags, comp);
    Collections.sort(vWeaponDeaths, comp);

    pPlayers.updateUI();
    pWeapons.updateUI();
    tPlayerFrags.updateUI();
    tPlayerDeaths.updateUI();
    tWeaponFrags.updateUI();
    tWeaponDeaths.updateUI();
  }

  /**
   * Adds one to the count for key, ignoring null. A key not found is added with 0 and the list is
   * re-sorted by name before the increment. The first frag on X stores X=1, and the second makes
   * it 2.
   */
  private static void addKey(String key, Vector list)
  {
    if (key == null)
      return;

    KeyValue kv;
    int pos = Util.searchName(list, key, false);
    if (pos < 0) {
      kv = new KeyValue(key, 0);
      list.add(kv);
      Collections.sort(list);
    } else {
      kv = (KeyValue) list.get(pos);
    }
    kv.value++;
  }

  /**
   * Pairs a name with a mutable count. Its natural order compares keys only, so it can be compared
   * with a plain String or another KeyValue; anything else compares equal.
   */
  private static class KeyValue implements Comparable
  {
    public String key;
    public int value;

    public KeyValue(String key, int value)
    {
      this.key = key;
      this.value = value;
    }

    public int compareTo(Object o)
    {
      if (o instanceof String)
        return key.compareTo((String) o);
      else if (o instanceof KeyValue)
        return key.compareTo(((KeyValue) o).key);
      else
        return 0;
    }

    public String toString()
    {
      return key;
    }
  }

  private static class FragComparator implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      KeyValue kv1 = (KeyValue) o1;
      KeyValue kv2 = (KeyValue) o2;

      return (kv1.value < kv2.value) ? 1 : (kv1.value > kv2.value) ? -1 : 0;
    }
  }

  /**
   * Table model for displaying player/weapon frags/deaths
   */
  private static class TableModel extends AbstractTableModel
  {
    public static final int TYPE_PLAYER_FRAG = 0, TYPE_PLAYER_DEATH = 1;
    public static final int TYPE_WEAPON_FRAG = 16, TYPE_WEAPON_DEATH = 32;

    final UITopFrags frags;
    private int type;

    /**
     * Standard Constructor
     */
    public TableModel(UITopFrags frags, int type)
    {
      this.frags = frags;
      this.type = type;
    }

    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount()
    {
      // The lists are read from the panel on each call. A null list before the first refresh
      // raises the caught exception and counts as zero rows.
      try {
        switch (type) {
        case TYPE_PLAYER_FRAG:
          return frags.vPlayerFrags.size();
        case TYPE_PLAYER_DEATH:
          return frags.vPlayerDeaths.size();
        case TYPE_WEAPON_FRAG:
          return frags.vWeaponFrags.size();
        case TYPE_WEAPON_DEATH:
          return frags.vWeaponDeaths.size();
        }
      } catch (NullPointerException n) {
        return 0;
      }

      return 0;
    }

    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount()
    {
      return 3;
    }

    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col)
    {
      // Column 0 is the rank, the row index plus one, and needs no list. Column 1 is the name and
      // column 2 the count.
      if (col == 0)
        return new Integer(row + 1);

      Vector list;
      switch (type) {
      case TYPE_PLAYER_FRAG:
        list = frags.vPlayerFrags;
        break;
      case TYPE_PLAYER_DEATH:
        list = frags.vPlayerDeaths;
        break;
      case TYPE_WEAPON_FRAG:
        list = frags.vWeaponFrags;
        break;
      case TYPE_WEAPON_DEATH:
        list = frags.vWeaponDeaths;
        break;
      default:
        return "";
      }

      try {
        if (col == 1)
          return ((KeyValue) list.get(row)).key;
        else if (col == 2)
          return new Integer(((KeyValue) list.get(row)).value);
        else
          return "";
      } catch (Exception e) {
        e.printStackTrace();
        return "";
      }
    }

    /**
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    public String getColumnName(int col)
    {
      switch (col) {
      case 0:
        return " ";
      case 1:
        // The name header follows the current selection. For a player, the players row shows
        // player names and the weapons row weapon names; for a weapon, both rows show player
        // names.
        int t = frags.stats.getSelectionType();
        if (t == UIStats.TYPE_PLAYER) {
          if (type == TYPE_PLAYER_FRAG || type == TYPE_PLAYER_DEATH)
            return (String) frags.lang.get("topPlayerName");
          else
            return (String) frags.lang.get("topWeaponName");
        } else if (t == UIStats.TYPE_WEAPON) {
          return (String) frags.lang.get("topPlayerName");
        }
        // other selection types use the count header
      case 2:
        // Frag tables get the frag-count header and death tables the death-count header, whatever
        // the selection.
        if (type == TYPE_PLAYER_FRAG || type == TYPE_WEAPON_FRAG)
          return (String) frags.lang.get("topFragCount");
        else
          return (String) frags.lang.get("topDeathCount");
      default:
        return "";
      }
    }

    /**
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    public Class getColumnClass(int col)
    {
      try {
        // Column 0 is always Integer. For other columns with no first row, getValueAt returns an
        // empty string, so they are typed as String.
        return getValueAt(0, col).getClass();
      } catch (Exception e) {
        return null;
      }
    }
  }
}
