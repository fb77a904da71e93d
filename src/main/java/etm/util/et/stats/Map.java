/*
 * Holds one map's play: a time-ordered event timeline, a per-player timeline, and the latest score
 * (axis and allied), weapon and experience boards. addEvent files events in both the timeline and
 * the player lists. When addBoardEvent replaces a board, the older board moves into the timeline.
 * merge folds another map in by re-adding its events and merging its boards. saveToStream and
 * loadFromStream use one fixed field order, so they must change together. The nested Parser reads
 * the mod from a path line and the map name from the loading line.
 */
package etm.util.et.stats;

import etm.util.et.stats.events.BoardEvent;
import etm.util.et.stats.events.Event;
import etm.util.et.stats.events.ExpBoard;
import etm.util.et.stats.events.FragEvent;
import etm.util.et.stats.events.ScoreBoard;
import etm.util.et.stats.events.ScoreStats;
import etm.util.et.stats.events.TeamEvent;
import etm.util.et.stats.events.UnknownEvent;
import etm.util.et.stats.events.WeaponBoard;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public class Map implements Comparable
{
	public static int MOD_ETMAIN = 1;
	public static int MOD_ETPRO = 2;
	public static int MOD_ETPUB = 3;
	public static int MOD_NOQUARTER = 4;

	/**
	 * Shares the value 1 with MOD_ETMAIN and MOD_JAYMOD, so a stored mod cannot tell these three
	 * apart.
	 */
	public static int MOD_SHRUBET = 1;
	public static int MOD_JAYMOD = 1;

	protected long startTime;
	protected long spanTime;
	protected int mod;
	protected String mapName;

	/**
	 * Keyed by event time in milliseconds. An event whose time is taken goes under the next free
	 * millisecond (see put), so events read at the same time keep their reading order.
	 */
	protected TreeMap timeLine = new TreeMap();
	/**
	 * Player name to that player's own time-keyed TreeMap of events; a frag is listed under both
	 * the killer and the victim.
	 */
	protected HashMap players = new HashMap();
	/**
	 * Events whose player name is null or empty.
	 */
	protected TreeMap currentPlayer = new TreeMap();
	protected ScoreBoard axisBoard;
	protected ScoreBoard alliedBoard;
	protected WeaponBoard weaponBoard;
	protected ExpBoard expBoard;

	public Map()
	{
		// A start time of -1 marks the map as unset; merge then takes the other map's times
		// instead of joining the two.
		this(-1);
	}

	public Map(long startTime)
	{
		this(startTime, 0);
	}

	public Map(long startTime, long spanTime)
	{
		this(startTime, spanTime, -1, null);
	}

	public Map(long startTime, int mod, String mapName)
	{
		this(startTime, 0, mod, mapName);
	}

	public Map(long startTime, long spanTime, int mod, String mapName)
	{
		this.startTime = startTime;
		this.spanTime = spanTime;
		this.mod = mod;
		this.mapName =  (mapName != null) ? new String(mapName) : null;
	}

	public TreeMap getEvents()
	{
		return timeLine;
	}

	public int getNumEvents()
	{
		return timeLine.size();
	}

	public String[] getPlayers()
	{
		Set keys = players.keySet();
		String[] list = new String[keys.size()];
		Iterator it = keys.iterator();
		int i = 0;
		while (it.hasNext())
		{
			String key = (String) it.next();
			list[i++] = new String(key);
		}
		return list;
	}

	public TreeMap getPlayerEvents(String name)
	{
		return (TreeMap) players.get(name);
	}

	public TreeMap getCurrentPlayerEvents()
	{
		return currentPlayer;
	}

	public Event getEvent(int index)
	{
		// Walks the timeline in time order, one entry per step; an index that is negative or past
		// the end returns null.
		Iterator it = timeLine.entrySet().iterator();
		int i = 0;
		while (it.hasNext())
		{
			Event ev = (Event) ((java.util.Map.Entry) it.next()).getValue();
			if (i == index)
				return ev;
			i++;
		}
		return null;
	}

	public void addEvent(Event ev)
	{
		if (ev == null)
			return;
		// Boards are kept through addBoardEvent instead, and events with no positive time are
		// dropped.
		if (ev instanceof BoardEvent || ev.getTime() <= 0)
			return;
		put(timeLine, ev);
		if (!(ev instanceof UnknownEvent)) // we don't need unknown line to player
			addEventToPlayer(ev);
	}

	public boolean addBoardEvent(BoardEvent be)
	{
		if (be == null)
			return false;
		BoardEvent oldBoard = null;
		// Keeps only the latest board of each kind in its field. The board it replaces goes into
		// the timeline at that board's own time, so earlier boards stay visible in order.
		if (be instanceof WeaponBoard)
		{
			oldBoard = weaponBoard;
			weaponBoard = (WeaponBoard) be;
		}
		else
		if (be instanceof ExpBoard)
		{
			oldBoard = expBoard;
			expBoard = (ExpBoard) be;
		}
		else
		if (be instanceof ScoreBoard)
		{
			int team;
			ScoreBoard sb = (ScoreBoard) be;
			try
			{
				// The team is taken from the first entry; if that read throws
				// ArrayIndexOutOfBoundsException, as with no entries, the board is refused. A team
				// that is neither axis nor allied is also refused, and the stored board is left as
				// it was.
				team = ((ScoreStats) sb.getEntries().get(0)).getTeam();
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				return false;
			}
			// team 3 goes to the axis board, team 2 to the allied board
			if (team == TeamEvent.TEAM_AXIS)
			{
				oldBoard = axisBoard;
				axisBoard = sb;
			}
			else if (team == TeamEvent.TEAM_ALLIED)
			{
				oldBoard = alliedBoard;
				alliedBoard = sb;
			}
			else
			{
				return false;
			}
		}
		else
			return false;

		if (oldBoard != null)
		{
			put(timeLine, oldBoard);
		}
		return true;
	}

	private void addEventToPlayer(Event ev)
	{
		TreeMap playerEv;
		// An empty name goes to currentPlayer, which is never null. So a new TreeMap is only
		// created for a named player seen for the first time.
		if (ev.getPlayer() == null || ev.getPlayer().length() == 0)
			playerEv = currentPlayer;
		else
		{
			playerEv = (TreeMap) players.get(ev.getPlayer());
		}
		if (playerEv == null)
		{
			playerEv = new TreeMap();
			players.put(ev.getPlayer(), playerEv);
		}
		put(playerEv, ev);

		if (ev instanceof FragEvent)
		{
			// add it for the victim too
			FragEvent f = (FragEvent) ev;
			if (f.getVictim() != null && f.getVictim().length() != 0)
			{
				playerEv = (TreeMap) players.get(f.getVictim());
				if (playerEv == null)
				{
					playerEv = new TreeMap();
					players.put(f.getVictim(), playerEv);
				}
				put(playerEv, f);
			}
		}
	}

	/**
	 * Puts ev under its time, or under the next millisecond that holds no other event, so it
	 * replaces none.
	 */
	private static void put(TreeMap events, Event ev)
	{
		long time = ev.getTime();
		Object held;
		// Example: with events at 1000 and 1001, a new event at 1000 lands on 1002. Putting the
		// same event again stops at its own key and only overwrites itself.
		while ((held = events.get(new Long(time))) != null && held != ev)
			time++;
		events.put(new Long(time), ev);
	}

	/**
	 * Merge the map with this one
	 * @param map
	 */
	public void merge(Map map)
	{
		// Otherwise the result covers both intervals. Example: this map starts at 1000 with span
		// 500, and the other starts at 1200 with span 600. endTime is 1800, the start stays 1000,
		// and the span becomes 800.
		if (startTime < 0)
		{
			startTime = map.getStartTime();
			spanTime = map.getSpanTime();
		}
		else
		{
			long endTime = map.getStartTime() + map.getSpanTime();
			if (endTime < this.startTime + this.spanTime)
			{
				endTime = this.startTime + this.spanTime;
			}
			if (startTime > map.getStartTime())
				startTime = map.getStartTime();
			spanTime = endTime - startTime;
		}
		Iterator it = map.getEvents().entrySet().iterator();
		while(it.hasNext())
		{
			Event ev = (Event) ((java.util.Map.Entry) it.next()).getValue();
			// Goes through addEvent, so player lists are rebuilt.
			addEvent(ev);
		}
		// Missing boards are created empty first, so the other map's boards are merged into a real
		// object.
		if (alliedBoard == null)
			alliedBoard = new ScoreBoard();
		alliedBoard.merge(map.getAlliedBoard());
		if (axisBoard == null)
			axisBoard = new ScoreBoard();
		axisBoard.merge(map.getAxisBoard());
		if (weaponBoard == null)
			weaponBoard = new WeaponBoard();
		weaponBoard.merge(map.getWeaponBoard());
		if (expBoard == null)
			expBoard = new ExpBoard();
		expBoard.merge(map.getExpBoard());
	}


	/**
	 * write the map to the DataOutputStream
	 * @param dos
	 * @throws IOException
	 */
	public void saveToStream(DataOutputStream dos) throws IOException
	{
		dos.writeLong(startTime);
		dos.writeLong(spanTime);
		// Layout is start, span, mod, name, event count, the events, then the allied, axis, weapon
		// and experience boards. loadFromStream reads this same order.
		dos.writeInt(mod);
		if (mapName == null)
			dos.writeUTF("");
		else
			dos.writeUTF(mapName);
		Set entries = timeLine.entrySet();
		Iterator it = entries.iterator();
		dos.writeInt(entries.size());
		while(it.hasNext())
		{
			Event ev = (Event) ((java.util.Map.Entry) it.next()).getValue();
			Event.saveEventToStream(ev, dos);
		}
		BoardEvent board;

		// All four boards are always written, empty when unset, so the reader can always take
		// exactly four boards after the events.
		if (alliedBoard == null)
			board = new ScoreBoard();
		else
			board = alliedBoard;
		Event.saveEventToStream(board, dos);

		if (axisBoard == null)
			board = new ScoreBoard();
		else
			board = axisBoard;
		Event.saveEventToStream(board, dos);


		if (weaponBoard == null)
			board = new WeaponBoard();
		else
			board = weaponBoard;
		Event.saveEventToStream(board, dos);

		if (expBoard == null)
			board = new ExpBoard();
		else
			board = expBoard;
		Event.saveEventToStream(board, dos);
		dos.flush();
	}

	/**
	 * load the map from the DataInputStream
	 * @param dis
	 * @throws IOException
	 */
	public void loadFromStream(DataInputStream dis) throws IOException
	{
		startTime = dis.readLong();
		spanTime = dis.readLong();
		mod = dis.readInt();
		// A map saved without a name comes back as an empty string, not null.
		mapName = dis.readUTF();

		int size = dis.readInt();

		timeLine = new TreeMap();
		players = new HashMap();

		for(int i = 0; i < size; i++)
		{
			Event ev = Event.loadEventFromStream(dis);
			if (ev == null)
				throw new IOException("Unknown Event header.");
			// Events are re-added through addEvent, which also rebuilds the players table cleared
			// just above.
			addEvent(ev);
		}
		alliedBoard = (ScoreBoard) Event.loadEventFromStream(dis);
		axisBoard = (ScoreBoard) Event.loadEventFromStream(dis);
		weaponBoard = (WeaponBoard) Event.loadEventFromStream(dis);
		expBoard = (ExpBoard) Event.loadEventFromStream(dis);
	}


	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object obj)
	{
		// Maps sort by start time; comparing with a non-Map gives 0.
		if (obj instanceof Map)
		{
			Map m = (Map) obj;
			if (startTime > m.getStartTime())
				return 1;
			else if (startTime < m.getStartTime())
				return -1;
			else
			return 0;
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return mapName;
	}
	/**
	 * @return Returns the startTime.
	 */
	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * @param startTime The startTime to set.
	 */
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * @return Returns the spanTime.
	 */
	public long getSpanTime()
	{
		return spanTime;
	}

	/**
	 * @param spanTime The spanTime to set.
	 */
	public void setSpanTime(long spanTime)
	{
		// A negative span, e.g. from a start time later than the clock, is stored as 0.
		if (spanTime < 0)
			this.spanTime = 0;
		else
			this.spanTime = spanTime;
	}
	/**
	 * @return Returns the alliedBoard.
	 */
	public ScoreBoard getAlliedBoard()
	{
		return alliedBoard;
	}
	/**
	 * @param alliedBoard The alliedBoard to set.
	 */
	public void setAlliedBoard(ScoreBoard alliedBoard)
	{
		this.alliedBoard = alliedBoard;
	}
	/**
	 * @return Returns the axisBoard.
	 */
	public ScoreBoard getAxisBoard()
	{
		return axisBoard;
	}
	/**
	 * @param axisBoard The axisBoard to set.
	 */
	public void setAxisBoard(ScoreBoard axisBoard)
	{
		this.axisBoard = axisBoard;
	}
	/**
	 * @return Returns the expBoard.
	 */
	public ExpBoard getExpBoard()
	{
		return expBoard;
	}
	/**
	 * @param expBoard The expBoard to set.
	 */
	public void setExpBoard(ExpBoard expBoard)
	{
		this.expBoard = expBoard;
	}
	/**
	 * @return Returns the weaponBoard.
	 */
	public WeaponBoard getWeaponBoard()
	{
		return weaponBoard;
	}
	/**
	 * @param weaponBoard The weaponBoard to set.
	 */
	public void setWeaponBoard(WeaponBoard weaponBoard)
	{
		this.weaponBoard = weaponBoard;
	}
	/**
	 * @return Returns the mapName.
	 */
	public String getMapName()
	{
		return mapName;
	}
	/**
	 * @param mapName The mapName to set.
	 */
	public void setMapName(String mapName)
	{
		this.mapName = new String(mapName);
	}
	/**
	 * @return Returns the mod.
	 */
	public int getMod()
	{
		return mod;
	}
	/**
	 * @param mod The mod to set.
	 */
	public void setMod(int mod)
	{
		this.mod = mod;
	}

	public static class Parser
	{
		public int parseLineToMod(long time, String line, Map map)
		{
			// The mod is the name of the folder that holds the last path element. Example: a line
			// ending in etpro + separator + file.pk3 gives MOD_ETPRO. The separator is
			// File.separator, so only paths that use the platform's separator match.
			int index = line.lastIndexOf(File.separator);
			if (index < 0)
				return -1;
			String folder = line.substring(0, index);
			index = folder.lastIndexOf(File.separator);
			if (index < 0)
				return -1;
			folder = folder.substring(index + 1);
			int mod = -1;
			if (folder.equals("etmain"))
				mod = MOD_ETMAIN;
			else
			if (folder.equals("etpro"))
				mod = MOD_ETPRO;
			else
			if (folder.equals("etpub"))
				mod = MOD_ETPUB;
			else
			if (folder.equals("shrubet"))
				mod = MOD_SHRUBET;
			else
			if (folder.equals("jaymod"))
				mod = MOD_JAYMOD;
			else
			if (folder.equals("noquarter"))
				mod = MOD_NOQUARTER;
			// An unrecognised folder returns -1 and leaves the map's mod unchanged.
			if (mod > 0)
				map.setMod(mod);
			return mod;
		}
		public boolean parseLine(long time, String line, Map map, int mod)
		{
			if (line.startsWith("LOADING..."))
			{
				// Example: LOADING... maps/name.bsp takes the text between the first slash and
				// .bsp, giving name. Returning false tells ConsoleParser to stop map parsing.
				int index = line.indexOf(".bsp");
				if (index >= 0)
				{
					int beg = line.indexOf("/");
					String name = line.substring(beg + 1, index);
					map.setMapName(name);
					return false;
				}
				else if (mod == MOD_NOQUARTER && line.endsWith(":clients:"))
				{
					map.setMapName("<no name>");
					return false;
				}
				else if (line.endsWith("clients"))
				{
					map.setMapName("<no name>");
					return false;
				}
			}
			// True means the name is still unknown and following lines should keep being checked.
			return true;
		}
	}

}
