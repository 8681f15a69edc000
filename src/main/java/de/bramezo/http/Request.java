/*
 * Holds one HTTP request, set from outside through setters: its method, protocol, request path
 * with query, a header map, named parameters and the body stream. Getters derive the bare path and
 * the content length from these.
 */
package de.bramezo.http;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Request
{
	private HttpServer.METHOD method;
	private String protocol;
	private String requestPath;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> parameters = new HashMap<String, String>();
	private InputStream inputStream;

	public String getMethod()
	{
		// Stays null until setMethod has been called with a value.
		return method == null ? null : method.toString();
	}

	public void setMethod(HttpServer.METHOD method)
	{
		this.method = method;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public String getRequestPath()
	{
		return requestPath;
	}

	public void setRequestPath(String requestPath)
	{
		this.requestPath = requestPath;
	}

	/**
	 * The request path without its query string.
	 */
	public String getPath()
	{
		if (requestPath == null)
		{
			return null;
		}
		// For example, "/echo?a=1" gives "/echo", and a path without '?' comes back unchanged.
		int index = requestPath.indexOf('?');
		return index >= 0 ? requestPath.substring(0, index) : requestPath;
	}

	public void setHeaders(Map<String, String> headers)
	{
		this.headers = headers;
	}

	public String getHeader(String name)
	{
		// The name is lower-cased before lookup, so the map given to setHeaders must use
		// lower-case keys; getHeader("Content-Length") looks up "content-length".
		return headers.get(name.toLowerCase());
	}

	public int getContentLength()
	{
		String length = getHeader("content-length");
		// A missing header counts as 0; a value that is not a number makes parseInt throw
		// NumberFormatException.
		return length == null ? 0 : Integer.parseInt(length);
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	public void addParameter(String name, String value)
	{
		parameters.put(name, value);
	}

	public String getParameter(String name)
	{
		return parameters.get(name);
	}
}
