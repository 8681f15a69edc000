// Stand-in for the maker's logging library de.bramezo.log, which can't be had:
// loads java.util.logging's configuration.
package de.bramezo.log.rcp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.LogManager;

public class LogImpl
{
	public static void loadConfiguration(URL url) throws IOException
	{
		InputStream in = url.openStream();
		try
		{
			LogManager.getLogManager().updateConfiguration(in, null);
		}
		finally
		{
			in.close();
		}
	}
}
