// Stand-in for the host server's logger.
package gov.va.med.logging;

import java.util.logging.Level;

/**
 * Logs through java.util.logging. Messages use "{}" placeholders, filled in order by the
 * arguments; placeholders left over stay as they are. warn and error taking a Throwable log it
 * with its stack. trace is FINER, debug FINE, info INFO, warn WARNING and error SEVERE.
 */
public class Logger
{
	private final java.util.logging.Logger delegate;
	private final String name;

	private Logger(Class<?> c)
	{
		this.name = c.getName();
		this.delegate = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(Class<?> c)
	{
		return new Logger(c);
	}

	public boolean isTraceEnabled()
	{
		return delegate.isLoggable(Level.FINER);
	}

	public void trace(String fmt, Object... args)
	{
		log(Level.FINER, fmt, null, args);
	}

	public void debug(String fmt, Object... args)
	{
		log(Level.FINE, fmt, null, args);
	}

	public void info(String fmt, Object... args)
	{
		log(Level.INFO, fmt, null, args);
	}

	public void warn(String fmt, Object... args)
	{
		log(Level.WARNING, fmt, null, args);
	}

	public void warn(String fmt, Throwable t, Object... args)
	{
		log(Level.WARNING, fmt, t, args);
	}

	public void error(String fmt, Object... args)
	{
		log(Level.SEVERE, fmt, null, args);
	}

	public void error(String fmt, Throwable t, Object... args)
	{
		log(Level.SEVERE, fmt, t, args);
	}

	private void log(Level level, String fmt, Throwable t, Object... args)
	{
		if (!delegate.isLoggable(level))
		{
			return;
		}
		delegate.logp(level, name, null, format(fmt, args), t);
	}

	/**
	 * Replaces each "{}" with the next argument.
	 */
	private static String format(String fmt, Object[] args)
	{
		if (fmt == null || args == null || args.length == 0)
		{
			return fmt;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int argIndex = 0;
		int at;
		while (argIndex < args.length && (at = fmt.indexOf("{}", from)) >= 0)
		{
			sb.append(fmt, from, at).append(args[argIndex++]);
			from = at + 2;
		}
		return sb.append(fmt.substring(from)).toString();
	}
}
