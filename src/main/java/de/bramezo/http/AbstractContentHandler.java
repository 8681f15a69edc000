/*
 * Base for content handlers. It keeps the regex patterns and named string parameters a handler is
 * configured with, plus its configuration element. It also gives an empty init and a plain Request
 * factory, both of which subclasses may override. Subclasses supply the response; copy hands
 * stream copying to HttpServer.copy.
 */
package de.bramezo.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public abstract class AbstractContentHandler implements ContentHandler
{
	private List<Pattern> patterns = new ArrayList<Pattern>();
	private Map<String, String> parameters = new HashMap<String, String>();
	protected Element config;

	public void init()
	{
	}

	public Request createRequest()
	{
		return new Request();
	}

	/**
	 * Returns the live list, so a caller that adds to it changes this handler's patterns.
	 */
	public List<Pattern> getPatterns()
	{
		return patterns;
	}

	public void addPattern(Pattern pattern)
	{
		patterns.add(pattern);
	}

	public void setParameter(String name, String value)
	{
		parameters.put(name, value);
	}

	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	public void setConfig(Element element)
	{
		this.config = element;
	}

	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		HttpServer.copy(in, out);
	}
}
