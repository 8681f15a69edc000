// Stand-in for the maker's logging library de.bramezo.log, which can't be had:
// only the members this project calls, handing on to java.util.logging.
package de.bramezo.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
	private Logger logger;

	private Log(Logger logger)
	{
		this.logger = logger;
	}

	public static Log getLogger(Class<?> clazz)
	{
		return new Log(Logger.getLogger(clazz.getName()));
	}

	public void debug(String message)
	{
		logger.fine(message);
	}

	public void warn(String message)
	{
		logger.warning(message);
	}

	public void warn(String message, Throwable t)
	{
		logger.log(Level.WARNING, message, t);
	}

	public void error(String message, Throwable t)
	{
		logger.log(Level.SEVERE, message, t);
	}
}
