/*
 * Runs a small HTTP server. Listener threads accept plain sockets and, when an SSL port is set,
 * TLS sockets, then put each one on a shared connection queue whose monitor also guards the worker
 * list. Up to threadCount worker threads, created on demand as connections arrive, take
 * connections from the queue, parse the request line and headers, and ask the virtual servers for
 * a Request and a Response. Keep-alive connections go back on the queue and all others are closed.
 * loadConfiguration must run before start, because it sets the ports, key passwords and virtual
 * servers.
 */
package de.bramezo.http;

import de.bramezo.log.Log;
import de.bramezo.log.rcp.LogImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpServer implements Runnable
{
	public enum METHOD
	{
		GET, POST
	}

	private static final Log LOG = Log.getLogger(HttpServer.class);

	/**
	 * Cleared by stop and read without a lock by the listener loops, hence volatile.
	 */
	private volatile boolean run;
	private List<HttpThread> workers = new ArrayList<HttpThread>();
	/**
	 * FIFO of connections waiting for a worker; its monitor guards this list and workers, and is
	 * the object workers wait on.
	 */
	private List<Connection> connections = new ArrayList<Connection>();
	/**
	 * Scanned from the end, so a virtual server added later wins over an earlier one that also
	 * accepts.
	 */
	private List<VirtualServer> vservers = new ArrayList<VirtualServer>();
	private int port = 9090;
	/**
	 * Any value of zero or below leaves HTTPS off.
	 */
	private int sslport = -1;
	private String keystorePass;
	private String keyPass;
	private int threadCount = 1;
	private boolean createCache = false;
	/**
	 * Holds each newly issued session id, mapped to itself.
	 */
	private Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
	private ServerSocket serversocket;
	private SSLServerSocket sslserversocket;

	public HttpServer()
	{
		// Boolean.valueOf gives true only for the text "true" in any case, so an unset property
		// means false.
		createCache = Boolean.valueOf(System.getProperty("createCache")).booleanValue();
	}

	public void startAsThread()
	{
		// start runs on its own thread so the caller returns at once; an IOException is only
		// logged.
		Runnable runner = new Runnable()
		{
			public void run()
			{
				try
				{
					start();
				}
				catch (IOException ex)
				{
					LOG.error("", ex);
				}
			}
		};
		Thread t = new Thread(runner, "HTTP Server");
		t.start();
	}

	public void start() throws IOException
	{
		// Calls made while the server is already running do nothing.
		if (!this.run)
		{
			this.run = true;
			this.serversocket = new ServerSocket(this.port);
			sslserversocket = null;
			if (sslport > 0)
			{
				try
				{
					// Fails into the catch below when the JVM offers no AES cipher.
					Cipher.getInstance("AES");
					KeyStore ks = KeyStore.getInstance("JKS");

					// Relative to the working directory; keystorePass and keyPass come from
					// loadConfiguration, and a missing one also ends in the catch below.
					InputStream ksIs = new FileInputStream("config/keystore.jks");
					try
					{
						ks.load(ksIs, keystorePass.toCharArray());
					}
					finally
					{
						ksIs.close();
					}
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(ks, keyPass.toCharArray());
					SSLContext context = SSLContext.getInstance("TLSv1.2");
					context.init(kmf.getKeyManagers(), null, null);
					SSLServerSocketFactory ssf = context.getServerSocketFactory();
					sslserversocket = (SSLServerSocket) ssf.createServerSocket(sslport);
					// The 100 ms accept timeout lets the listener loop recheck run about ten times
					// a second.
					sslserversocket.setSoTimeout(100);
					LOG.debug("Startet HTTPS Server on Port " + sslport);
				}
				catch (Exception ex)
				{
					// The plain socket is already open, so stop closes it and clears run before
					// the failure is rethrown.
					stop();
					throw new IOException("unable to start SSL", ex);
				}
			}
			LOG.debug("Startet HTTP Server on Port " + this.port);
			this.serversocket.setSoTimeout(100);
			// CacheBuilder starts itself and fetches pages from this server; the socket is already
			// bound, so those requests wait in the backlog until the listener below starts.
			if (createCache)
			{
				new CacheBuilder();
			}
			new SocketListener(this.serversocket).start();
			if (sslserversocket != null)
			{
				new SocketListener(sslserversocket).start();
			}
		}
	}

	/**
	 * One listener per server socket; every accepted socket goes to insertIntoQueue.
	 */
	class SocketListener extends Thread
	{
		private ServerSocket serversocket;

		public SocketListener(ServerSocket serversocket)
		{
			this.serversocket = serversocket;
		}

		public void run()
		{
			super.run();
			while (run)
			{
				Socket socket;
				try
				{
					// A 100 ms accept timeout throws SocketTimeoutException, which is ignored so
					// the loop can see run turn false.
					socket = serversocket.accept();
					// Ten-second read timeout; readLine turns a timeout before any byte into an
					// empty line.
					socket.setSoTimeout(10000);
					if (socket != null)
					{
						Connection con = new Connection(socket);
						insertIntoQueue(con);
					}
				}
				catch (SocketTimeoutException e)
				{
				}
				catch (IOException e)
				{
					LOG.error("", e);
				}
			}
		}

	}

	public void stop()
	{
		// Workers busy with a request finish it before they see their own flag.
		run = false;
		synchronized (connections)
		{
			for (HttpThread worker : workers)
			{
				worker.run = false;
			}
			workers.clear();
			// Wakes every worker blocked in getConnectionFromQueue so it can see its flag and end.
			connections.notifyAll();
		}
		try
		{
			if (serversocket != null)
			{
				serversocket.close();
			}
			if (sslserversocket != null)
			{
				sslserversocket.close();
			}
		}
		catch (Exception ex)
		{
			LOG.warn("", ex);
		}
	}

	/**
	 * Adds one worker per call until threadCount exist; with threadCount 4, the first four calls
	 * start HttpThread 1 to 4 and later calls only enqueue.
	 */
	private void insertIntoQueue(Connection con) throws IOException
	{
		synchronized (connections)
		{
			if (workers.size() < this.threadCount)
			{
				HttpThread thread = new HttpThread("HttpThread " + (workers.size() + 1));
				thread.start();
				workers.add(thread);
			}
			connections.add(con);
			// One connection added, so one waiting worker is woken.
			connections.notify();
		}
	}

	/**
	 * The first accepting virtual server, scanning from the end, builds the response; a bare
	 * Response is the fallback when none accepts or it returns null. A session cookie is then read
	 * or issued: for the header "a=1; picoHttpSession=abc" the split on ';' and '=' yields the
	 * trimmed name picoHttpSession and the id "abc", so no Set-Cookie is added; without that
	 * cookie a random UUID is stored and sent back.
	 */
	protected Response createResponse(Request request, OutputStream out) throws IOException
	{
		Response response = null;
		for (int i = vservers.size() - 1; i >= 0; i--)
		{
			VirtualServer vserver = vservers.get(i);
			if (vserver.isAccepting(request.getHeader("host"), request.getRequestPath()))
			{
				response = vserver.createResponse(request, out);
				break;
			}
		}
		if (response == null)
		{
			response = new Response(request, out);
		}

		String sessionCookie = "picoHttpSession";
		String cookie = request.getHeader("cookie");
		String sessionid = null;
		if (cookie != null)
		{
			String[] cookies = cookie.split(";");
			for (int i = 0; i < cookies.length; i++)
			{
				String[] tmp = cookies[i].split("=");
				if (sessionCookie.equals(tmp[0].trim()) && tmp.length > 1)
				{
					sessionid = tmp[1].trim();
				}
			}
		}
		if (sessionid == null)
		{
			sessionid = UUID.randomUUID().toString();
			sessions.put(sessionid, sessionid);
			response.addHeader("Set-Cookie", sessionCookie + "=" + sessionid);
		}
		return response;
	}

	/**
	 * Only the first accepting virtual server is asked; if it returns null the search stops and a
	 * plain Request is used, without trying earlier servers.
	 */
	protected Request createRequest(String host, String path)
	{
		for (int i = vservers.size() - 1; i >= 0; i--)
		{
			VirtualServer vserver = vservers.get(i);
			if (vserver.isAccepting(host, path))
			{
				Request request = vserver.createRequest(path);
				if (request != null)
				{
					return request;
				}
				break;
			}
		}
		return new Request();
	}

	class HttpThread extends Thread
	{
		/**
		 * Separate from the server's run flag; only stop clears it.
		 */
		private boolean run = true;

		public HttpThread(String name)
		{
			super(name);
		}

		@Override
		public void run()
		{
			super.run();
			while (run)
			{
				// Null after a wake-up with an empty queue; the loop then rechecks run.
				Connection connection = getConnectionFromQueue();
				if (connection != null)
				{
					LOG.debug("Connection Use Count: " + connection.getUseCount());
					long start = System.currentTimeMillis();
					String req = null;
					boolean isKeepAlive = false;
					try
					{
						InputStream in = connection.getInputStream();
						OutputStream out = connection.getOutputStream();
						Request request = parseRequest(in);
						// Null means the first line was empty or the stream had ended, so the
						// connection is closed below.
						if (request != null)
						{
							Response response = null;
							if (request != null && request.getMethod() != null)
							{
								req = request.getRequestPath();
								response = createResponse(request, out);
								response.writeData();
								out.write("\r\n".getBytes());
								out.flush();
								// Keep-alive depends only on the Response's own connection header
								// being exactly "keep-alive".
								String con = response.getHeader("connection");
								isKeepAlive = "keep-alive".equals(con);
							}
						}
					}
					catch (Exception ex)
					{
						LOG.error("", ex);
					}
					finally
					{
						try
						{
							// A kept-alive connection goes to the back of the queue. If the client
							// sends nothing for ten seconds, readLine returns "", parseRequest
							// returns null, and the connection is then closed.
							if (!isKeepAlive)
							{
								connection.close();
							}
							else
							{
								insertIntoQueue(connection);
							}
						}
						catch (IOException e)
						{
							LOG.error("Could not close Socket after processing error.", e);
						}
					}
					long end = System.currentTimeMillis();
					LOG.debug("Handled request in " + (end - start) + " millis. " + req);
				}
			}
		}

		/**
		 * The request line must contain two spaces: "GET /a?b=1 HTTP/1.1" gives index 3 and
		 * endIndex 6, the path "/a?b=1" and the protocol "HTTP/1.1". Header names are lowercased,
		 * and a repeated header keeps its last value.
		 */
		private Request parseRequest(InputStream in) throws IOException
		{
			Request request = null;

			String line = readLine(in);
			if (line == null || line.equals(""))
			{
				return null;
			}
			String requestPath = null;
			String protocol = null;
			int index;
			METHOD method;

			Map<String, String> headers = new HashMap<String, String>();
			method = getMethod(line);
			index = line.indexOf(' ');
			int endIndex = line.indexOf(' ', index + 1);
			requestPath = line.substring(index + 1, endIndex);
			protocol = line.substring(endIndex + 1);
			line = readLine(in);
			while (line != null && !"".equals(line.trim()))
			{
				line = line.trim();
				index = line.indexOf(':');
				if (index > 0)
				{
					String header = line.substring(0, index).trim().toLowerCase();
					String value = line.substring(index + 1).trim();
					headers.put(header, value);
				}
				else
				{
					LOG.warn("Illegal HEADER:" + line);
				}
				line = readLine(in);
			}
			String host = headers.get("host");
			request = createRequest(host, requestPath);
			request.setProtocol(protocol);
			request.setMethod(method);
			request.setRequestPath(requestPath);
			request.setHeaders(headers);

			// A non-null line means the headers ended with a blank line rather than end of stream;
			// the body is then limited to Content-Length bytes.
			if (line != null && METHOD.POST.toString().equalsIgnoreCase(request.getMethod()))
			{
				int length = request.getContentLength();
				request.setInputStream(new MaxLengthInputStream(in, length));
			}

			// The stored request path keeps its query string; only the parameters are split out
			// here.
			String path = request.getRequestPath();
			index = path.indexOf('?');
			if (index >= 0)
			{
				parseParameter(request, path.substring(index + 1));
			}

			return request;
		}

		/**
		 * Reads bytes up to LF, decodes them as UTF-8 and trims, which also drops the CR. It
		 * returns null only at end of stream with nothing read. A timeout before any byte returns
		 * "", and a timeout in mid-line is rethrown.
		 */
		public String readLine(InputStream inputStream) throws IOException
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int c = 0;
			try
			{
				c = inputStream.read();
				while (c != '\n' && c != -1)
				{
					byteArrayOutputStream.write(c);
					c = inputStream.read();
				}
			}
			catch (SocketTimeoutException e)
			{
				if (byteArrayOutputStream.size() > 0)
				{
					throw e;
				}
			}
			if (c == -1)
			{
				if (byteArrayOutputStream.size() == 0)
				{
					return null;
				}
			}
			String line = byteArrayOutputStream.toString("UTF-8");
			return line.trim();
		}

		/**
		 * Splits on '&' and then on the first '='. For "b=1&c&d=x%20y" it adds b="1", c=null and
		 * d="x y". Only values are URL-decoded, so a '+' in a value becomes a space. An empty
		 * string adds nothing, because the loop condition 0 != 0 fails at once.
		 */
		private void parseParameter(Request request, String parameterString) throws IOException
		{
			int lastIndex = 0;
			int index = 0;
			while (index != parameterString.length())
			{
				index = parameterString.indexOf('&', lastIndex + 1);
				if (index < 0)
				{
					index = parameterString.length();
				}
				String parameter = parameterString.substring(lastIndex, index);
				lastIndex = index + 1;

				String value = null;

				int index2 = parameter.indexOf('=');
				if (index2 >= 0)
				{
					value = parameter.substring(index2 + 1);
					value = URLDecoder.decode(value);
					parameter = parameter.substring(0, index2);
				}
				request.addParameter(parameter, value);
				System.out.println(parameter + ": " + value);
			}
		}

		/**
		 * Case-insensitive prefix test; any other method gives null.
		 */
		private METHOD getMethod(String line)
		{
			if (line.toUpperCase().startsWith("GET"))
			{
				return METHOD.GET;
			}
			else if (line.toUpperCase().startsWith("POST"))
			{
				return METHOD.POST;
			}
			return null;
		}
	}

	/**
	 * Takes the head of the queue and calls use on it, whose count the worker logs. When the queue
	 * is empty it waits once and returns null, so callers must loop.
	 */
	public Connection getConnectionFromQueue()
	{
		Connection connection = null;
		synchronized (connections)
		{
			if (connections.size() > 0)
			{
				connection = connections.remove(0);
				connection.use();
			}
			else
			{
				try
				{
					connections.wait();
				}
				catch (InterruptedException ex)
				{
					LOG.error("", ex);
				}
			}
		}
		return connection;
	}

	public static void main(String[] args) throws Exception
	{
		try
		{
			// A failed log configuration is only printed, and the server still starts.
			LogImpl.loadConfiguration(new File("config/log.config").toURI().toURL());
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		HttpServer server = new HttpServer();
		server.loadConfiguration(new File("server.xml").toURI().toURL());
		server.startAsThread();
	}

	public int getThreadCount()
	{
		return threadCount;
	}

	public void setThreadCount(int threadCount)
	{
		this.threadCount = threadCount;
	}

	/**
	 * Copies through a 64 KB buffer until read returns -1; neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[1024 * 64];
		int count = in.read(buf);
		while (count >= 0)
		{
			out.write(buf, 0, count);
			count = in.read(buf);
		}
	}

	/**
	 * Root attributes override the defaults only when present, but keystorePass and keyPass are
	 * always replaced, by null if absent. For each virtualserver, each contenthandler class is
	 * created with its no-arg constructor and given its patterns, params and element, then init
	 * runs, and only then is it added.
	 */
	public void loadConfiguration(URL url) throws Exception
	{
		Document doc = W3CDomUtils.read(url);
		String tmp = W3CDomUtils.getAttribute((Element) doc.getFirstChild(), "threadCount");
		if (tmp != null)
		{
			this.setThreadCount(Integer.parseInt(tmp));
		}
		tmp = W3CDomUtils.getAttribute((Element) doc.getFirstChild(), "port");
		if (tmp != null)
		{
			this.port = Integer.parseInt(tmp);
		}
		tmp = W3CDomUtils.getAttribute((Element) doc.getFirstChild(), "sslport");
		if (tmp != null)
		{
			this.sslport = Integer.parseInt(tmp);
		}

		this.keystorePass = W3CDomUtils.getAttribute((Element) doc.getFirstChild(), "keystorePass");
		this.keyPass = W3CDomUtils.getAttribute((Element) doc.getFirstChild(), "keyPass");
		List<Node> virtualservers = W3CDomUtils.getChildsByName(doc.getFirstChild(), "virtualserver");
		for (Node node : virtualservers)
		{
			VirtualServer vserver = new VirtualServer(W3CDomUtils.getAttribute((Element) node, "pattern"));
			List<Node> chandlers = W3CDomUtils.getChildsByName(node, "contenthandler");
			for (Node n : chandlers)
			{
				@SuppressWarnings("unchecked")
				Class<ContentHandler> clazz = (Class<ContentHandler>) Class.forName(W3CDomUtils.getAttribute((Element) n,
						"class"));
				ContentHandler handler = clazz.newInstance();
				List<Node> patterns = W3CDomUtils.getChildsByName(n, "pattern");
				for (Node pnode : patterns)
				{
					handler.addPattern(Pattern.compile(W3CDomUtils.getAttribute((Element) pnode, "regex")));
				}
				List<Node> params = W3CDomUtils.getChildsByName(n, "param");
				for (Node pnode : params)
				{
					handler.setParameter(W3CDomUtils.getAttribute((Element) pnode, "name"),
							W3CDomUtils.getAttribute((Element) pnode, "value"));
				}
				handler.setConfig((Element) n);
				handler.init();
				vserver.addContentHandler(handler);
			}
			vservers.add(vserver);
		}
	}

	public void run()
	{
		try
		{
			// server.xml is resolved against the working directory; any failure is only logged.
			loadConfiguration(new File("server.xml").toURI().toURL());
			this.start();
		}
		catch (Exception e)
		{
			LOG.error("Could not load main configuration file.", e);
		}
	}

	public List<VirtualServer> getVirtualServers()
	{
		// A copy, so callers cannot change the server's list.
		return new ArrayList<VirtualServer>(this.vservers);
	}

	/**
	 * For each handler with a baseDir parameter, walks that directory and downloads every file
	 * through this server's plain port into cache, keeping the relative path.
	 */
	class CacheBuilder extends Thread
	{
		public CacheBuilder()
		{
			this.start();
		}

		@Override
		public void run()
		{
			super.run();
			for (int i = 0; i < vservers.size(); i++)
			{
				VirtualServer vs = vservers.get(i);
				List<ContentHandler> handlers = vs.getContentHandlers();
				for (int x = 0; x < handlers.size(); x++)
				{
					ContentHandler ch = handlers.get(x);
					String baseDir = ch.getParameter("baseDir");
					if (baseDir != null)
					{
						File dir = new File(baseDir);
						createCache(dir, new File("cache"));
					}
				}
			}
		}

		private void createCache(File dir, File file)
		{
			file.mkdirs();
			Stack<File> files = new Stack<File>();
			files.push(dir);
			while (!files.isEmpty())
			{
				File f = files.pop();
				if (f.isDirectory())
				{
					files.addAll(Arrays.asList(f.listFiles()));
				}
				else
				{
					String name = f.getAbsolutePath().substring(dir.getAbsolutePath().length());
					try
					{
						URL url = new URL("http://localhost:" + port + name);
						InputStream in = url.openStream();
						File outFile = new File("cache/" + name);
						outFile.getParentFile().mkdirs();
						// Both streams are closed even when the copy throws.
						try (in; FileOutputStream out = new FileOutputStream(outFile))
						{
							AbstractContentHandler.copy(in, out);
						}
					}
					catch (Exception e)
					{
						LOG.error("", e);
					}
				}
			}
		}
	}
}
