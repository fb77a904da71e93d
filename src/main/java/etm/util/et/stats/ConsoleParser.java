/*
 * Turns console lines into stats and writes them to a binary file, one finished Map after another.
 * Each line goes to newLineListener and then parseLine. A session parser spots the start of a new
 * map; until then lines are ignored. After that start, lines go first to mod detection, then to
 * map-name parsing, and then through the chain of LineParsers to become events. Board lines
 * (scores, experience, weapons) are kept in a pending board until another kind of event arrives.
 * The current map is written to the stream when the next map starts, or when finalizeFile runs on
 * console close.
 */
package etm.util.et.stats;

import etm.util.et.console.ConsoleListener;
import etm.util.et.stats.events.BoardEntryEvent;
import etm.util.et.stats.events.BoardEvent;
import etm.util.et.stats.events.ChatEvent;
import etm.util.et.stats.events.ConnectEvent;
import etm.util.et.stats.events.Event;
import etm.util.et.stats.events.ExpBoard;
import etm.util.et.stats.events.FragEvent;
import etm.util.et.stats.events.PickedUpEvent;
import etm.util.et.stats.events.ScoreBoard;
import etm.util.et.stats.events.TeamEvent;
import etm.util.et.stats.events.UnknownEvent;
import etm.util.et.stats.events.WeaponBoard;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class ConsoleParser implements ConsoleListener
{
	/**
	 * Parsers tried in insertion order by parseLineToEvent; the first one to return an event
	 * claims the line. Null if building the list failed, and then parseLineToEvent returns null
	 * for every line, so no event is stored.
	 */
	protected Vector parserList = null;
	protected Session.Parser sessionParser = new Session.Parser();
	protected Map.Parser mapParser = new Map.Parser();

	protected Session session = new Session();
	protected Map map = null;
	/**
	 * Board read but not yet stored; BoardEntryEvent lines that follow are added to it until
	 * another event, a new map or finalizeFile hands it to the map.
	 */
	protected BoardEvent board = null;
	/**
	 * Stays -1 from a map's start until the mod line is read; while it is negative, each line is
	 * used only for mod detection.
	 */
	protected int mod = -1;
protected boolean parseMap = true;
	protected DataOutputStream dosFile = null;

	protected String filename;

	public ConsoleParser()
	{
		// Default file is named after the current time in milliseconds, e.g.
		// stats/1700000000000.dat, so each run gets its own file.
		this("stats" + File.separator + new Date().getTime() + ".dat");
	}

	public ConsoleParser(String filename)
	{
		initParserList();
		// If the stream opened but writing the header failed, dosFile is cleared here, so
		// newLineListener drops every line.
		if (!initFile(filename))
			dosFile = null;
	}

	protected void initParserList()
	{
		if (parserList != null)
			return;
		try
		{
			parserList = new Vector();
			parserList.add(new ScoreBoard.Parser());
			parserList.add(new ExpBoard.Parser());
			parserList.add(new WeaponBoard.Parser());
			parserList.add(new ChatEvent.Parser());
			parserList.add(new FragEvent.Parser());
			parserList.add(new TeamEvent.Parser());
			parserList.add(new PickedUpEvent.Parser());
			parserList.add(new ConnectEvent.Parser());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			parserList = null;
		}
	}

	protected boolean initFile(String filename)
	{
		this.filename = filename;
		File dat = new File(filename);
		dosFile = null;
		dat = dat.getAbsoluteFile();
		if (dat.exists())
		{
			// An existing file of the same name is deleted, so the new file starts with a fresh
			// session header.
			dat.delete();
		}
		try
		{
			dat.getParentFile().mkdirs();
			dat.createNewFile();
		}
		catch (IOException e)
		{
			System.err.println("Cannot create : " + dat);
			return false;
		}
		if (!dat.canWrite())
			return false;

		try
		{
			dosFile = new DataOutputStream(new FileOutputStream(dat));
			session.writeHeaderToFile(dosFile);
			return true;
		}
		catch (FileNotFoundException e)
		{
			System.err.println("Unable to open : " + dat);
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public boolean finalizeFile()
	{
		if (dosFile == null)
			return false;
		try
		{
			if (map != null)
			{
				// The span is measured from the wall clock at closing, not from the time of the
				// last line.
				long span = new Date().getTime() - map.getStartTime();
				map.setSpanTime(span);
				// As on a map change, the board still pending goes in with the map.
				map.addBoardEvent(board);
				board = null;
				map.saveToStream(dosFile);
			}
			dosFile.flush();
			dosFile.close();
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			try
			{
				dosFile.close();
			}
		catch (IOException e1)
				{

				}
			return false;
		}
	}
	protected void parseLine(long time, String line)
	{
		Map newMap = sessionParser.parseLineToMap(time, line);
		if (newMap != null)
		{
			session.addMap(newMap);
			if (map != null)
			{
				// The previous map gets its span and pending board, then is written before the
				// switch, so maps reach the file in the order they started.
				long span = new Date().getTime() - map.getStartTime();
				map.setSpanTime(span);
				map.addBoardEvent(board);
				try
				{
					map.saveToStream(dosFile);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			map = newMap;
			parseMap = true;
			mod = -1;
			board = null;
			return;
		}
		if (map == null)
			return; // wait for a map

		// The line that settles the mod is consumed and not parsed as an event; an unrecognised
		// folder leaves mod at -1, so the next line is tried again.
		if (mod < 0)
		{
			mod = mapParser.parseLineToMod(time, line, map);
			return;
		}

		// Runs until the map parser returns false once the name is found. The same line still goes
		// on to event parsing.
		if (parseMap)
			parseMap = mapParser.parseLine(time, line, map, mod);

		try
		{
			Event ev = parseLineToEvent(time, line, mod);
			// A BoardEntryEvent with no pending board, or a null event, falls to the last branch;
			// addEvent ignores null. Any other event first closes the pending board into the map.
			if (ev instanceof BoardEvent)
				board = (BoardEvent) ev;
			else if (board != null && ev instanceof BoardEntryEvent)
			{
				board.addEntry(ev);
			}
			else
			if (board != null && !(ev instanceof BoardEntryEvent))
			{
				map.addBoardEvent(board);
				board = null;
				map.addEvent(ev);
			}
			else
				map.addEvent(ev);
		}
		catch (IgnoreEventException e)
		{

		}
	}

	protected Event parseLineToEvent(long time, String line, int mod)
	{
		if (parserList == null)
			return null;
		Event ev = null;
		for (int i = 0; i < parserList.size() && ev == null; i++)
		{
			LineParser p = (LineParser) parserList.get(i);
			try
			{
				ev = p.parseLine(time, line, mod);
			}
			catch (IgnoreEventException e)
			{
				// Rethrown so that parseLine drops the whole line. Other exceptions only log the
				// line, and the next parser is tried.
				throw e;
			}
			catch (Exception e)
			{
				System.err.println("*" + line);
				e.printStackTrace();
			}
		}
		if (ev == null)
			ev = new UnknownEvent(time, line);
		return ev;
	}

	/* (non-Javadoc)
	 * @see etm.util.et.console.ConsoleListener#newLineListener(java.lang.String)
	 */
	public void newLineListener(String line)
	{
		newLineListener(line, new Date());
	}

	/* (non-Javadoc)
	 * @see etm.util.et.console.ConsoleListener#newLineListener(java.lang.String, java.util.Date)
	 */
	public void newLineListener(String line, Date time)
	{
		// Without an open file, lines are not parsed at all.
		if (dosFile == null)
			return;
		try
		{
			parseLine(time.getTime(), line);
		}
		catch (Exception e)
		{
			System.err.println("*" + line);
			e.printStackTrace();
		}

	}

	/* (non-Javadoc)
	 * @see etm.util.et.console.ConsoleListener#closingConsoleSpy()
	 */
	public void closingConsoleSpy()
	{
		try
		{
			finalizeFile();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


}
