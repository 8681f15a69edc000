/*
 * Wraps an accepted socket in buffered streams that are made once, so bytes read ahead for one
 * request stay available to the next. It also counts how often use() is called.
 */
package de.bramezo.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * An accepted socket; its streams serve every request of a kept-alive connection.
 */
public class Connection
{
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private int useCount;

	public Connection(Socket socket) throws IOException
	{
		this.socket = socket;
		in = new BufferedInputStream(socket.getInputStream());
		// Written bytes reach the client only when the buffer fills or is flushed.
		out = new BufferedOutputStream(socket.getOutputStream());
	}

	public InputStream getInputStream()
	{
		return in;
	}

	public OutputStream getOutputStream()
	{
		return out;
	}

	public void use()
	{
		useCount++;
	}

	public int getUseCount()
	{
		return useCount;
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
