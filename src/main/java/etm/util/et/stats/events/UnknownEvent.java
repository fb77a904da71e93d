/*
 * Keeps a raw log line that no other parser recognized, with its timestamp, so it can be saved,
 * reloaded and shown unchanged. The player is passed as null, and the stream holds only the time
 * and the line.
 */
package etm.util.et.stats.events;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UnknownEvent extends Event
{
  public static final String FILE_HEADER = "Unknown";
  public static final int EVENT_VERSION = 3;
  
  private String line;
  
  public UnknownEvent()
  {
    super();
  }
  
  public UnknownEvent(long time, String line)
  {
    super(time, null);
    setLine(line);
  }
  
  public String getHeader()
  {
    return FILE_HEADER + ":" + EVENT_VERSION;
  }
  
  public void saveToStream(DataOutputStream dos) throws IOException
  {
    dos.writeLong(time);
    dos.writeUTF(line);
  }
  
  public void loadFromStream(DataInputStream dis, int version) throws IOException
  {
    time = dis.readLong();
    line = dis.readUTF();
  }
  
  public String getLine()
  {
    return line;
  }

  public void setLine(String line)
  {
    // Null is stored as an empty string, so saveToStream always has a string to hand to writeUTF,
    // which rejects null.
    this.line = (line == null ? "" : new String(line));
  }
  
  public String toString()
  {
    return getLine();
  }
}
