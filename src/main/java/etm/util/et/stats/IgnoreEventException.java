/*
 * Unchecked exception a line parser throws to have the current console line discarded without any
 * event being stored.
 */
package etm.util.et.stats;

public class IgnoreEventException extends RuntimeException
{
	public IgnoreEventException()
	{
	}

	public IgnoreEventException(String message)
	{
		super(message);
	}

	public IgnoreEventException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public IgnoreEventException(Throwable cause)
	{
		super(cause);
	}

}
