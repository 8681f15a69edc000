/*
 * Contract for a pluggable request handler: loadConfiguration creates one per configured class,
 * feeds it patterns, name/value parameters and its XML element, then calls init before use.
 */
package de.bramezo.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public interface ContentHandler
{
	public void init();

	public Response createResponse(Request request, OutputStream out) throws IOException;

	public Request createRequest();

	public List<Pattern> getPatterns();

	public void addPattern(Pattern pattern);

	public void setParameter(String name, String value);

	public String getParameter(String name);

	public void setConfig(Element element);
}
