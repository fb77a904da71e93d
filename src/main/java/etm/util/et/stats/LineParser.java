package etm.util.et.stats;

import etm.util.et.stats.events.Event;

/**
 * Implementations are tried in turn. Return null to pass the line on, or throw
 * IgnoreEventException to drop it.
 */
public interface LineParser
{

/**
 * Try to parse the line into an instance of an Event
 * @param time date
 * @param line
 * @return Event or null if the line was not processable
 */

public Event parseLine(long time, String line, int mod);

}
