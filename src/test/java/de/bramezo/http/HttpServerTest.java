/*
 * Integration tests that write a server.xml into a temporary directory, start HttpServer on a free
 * port and check the raw answers. Each test calls start at most once, and stopServer stops that
 * server after every test. The cases cover file serving and 404, the choice of virtual server by
 * host and of handler by order, query and POST parameters, keep-alive, session cookies, HTTPS,
 * cache building, shutdown and one MimeType equality.
 */
package de.bramezo.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Set;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts HttpServer from a server.xml of its own and talks to it over real sockets.
 */
public class HttpServerTest
{
	/**
	 * A user's handler: answers with the parameters a and b and the request body, and keeps the
	 * connection open when the client asks for it.
	 */
	public static class EchoHandler extends AbstractContentHandler
	{
		/**
		 * Reads the whole body before building the response, because writeData only writes the
		 * bytes prepared here.
		 */
		public Response createResponse(Request request, OutputStream out) throws IOException
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// A request without a body stream, such as a plain GET, gives an empty body part.
			if (request.getInputStream() != null)
			{
				copy(request.getInputStream(), body);
			}
			// Missing parameters print as "null", so "/echo" with no query and no body answers
			// "null,null,", which the tests match.
			final byte[] data = (request.getParameter("a") + "," + request.getParameter("b") + "," + body).getBytes();
			Response response = new Response(request, out)
			{
				@Override
				public void writeData() throws IOException
				{
					getOutput().write(data);
				}
			};
			response.setReturnCode(Response.OK);
			response.setHeader("Content-Length", String.valueOf(data.length));
			// The lookup name is lower case because Request.getHeader lower-cases names.
			if ("keep-alive".equals(request.getHeader("connection")))
			{
				response.setHeader("Connection", "keep-alive");
			}
			return response;
		}
	}

	@TempDir
	Path dir;

	private HttpServer server;
	private int port;

	@AfterEach
	void stopServer()
	{
		if (server != null)
		{
			// Runs even when the test failed, so the port and worker threads do not leak into the
			// next test.
			server.stop();
		}
	}

	/**
	 * Binding port 0 lets the system pick a free port; getLocalPort still returns that port after
	 * close.
	 */
	private static int freePort() throws IOException
	{
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	private void start(String rootAttributes, String virtualServers) throws Exception
	{
		port = freePort();
		Path xml = dir.resolve("server.xml");
		// With rootAttributes "" and port 50123 this writes <server port="50123" > followed by the
		// virtual servers and </server>.
		Files.writeString(xml, "<server port=\"" + port + "\" " + rootAttributes + ">" + virtualServers + "</server>");
		server = new HttpServer();
		server.loadConfiguration(xml.toUri().toURL());
		server.start();
	}

	/**
	 * Builds one FileContentHandler element with a single pattern and its baseDir parameter.
	 */
	private String fileHandler(String regex, String baseDir)
	{
		return "<contenthandler class=\"de.bramezo.http.FileContentHandler\"><pattern regex=\"" + regex
				+ "\"/><param name=\"baseDir\" value=\"" + baseDir + "\"/></contenthandler>";
	}

	private Path file(String name, String content) throws IOException
	{
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		return file;
	}

	/**
	 * Sends the raw request and returns all that comes back until the server closes.
	 */
	private static String send(SocketFactory factory, int port, String request) throws IOException
	{
		Socket socket = factory.createSocket("localhost", port);
		try
		{
			// If the server never closes, the read fails after 5 seconds instead of hanging the
			// test.
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(request.getBytes());
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			HttpServer.copy(socket.getInputStream(), answer);
			return answer.toString();
		}
		finally
		{
			socket.close();
		}
	}

	private String get(String host, String path) throws IOException
	{
		// The request has no Connection header, so send depends on the server closing the socket
		// after one answer.
		return send(SocketFactory.getDefault(), port, "GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n");
	}

	@Test
	void servesFilesAndAnswers404WhereNoFileIs() throws Exception
	{
		file("www/page.html", "<p>hi</p>");
		start("", "<virtualserver pattern=\".*\">" + fileHandler(".*", dir.resolve("www").toString()) + "</virtualserver>");

		String answer = get("localhost", "/page.html");
		assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\n"), answer);
		// The content type is expected to follow the .html extension; the 404 answer below is
		// expected to be text/plain.
		assertTrue(answer.contains("content-type: text/html\r\n"), answer);
		assertTrue(answer.contains("\r\n\r\n<p>hi</p>"), answer);

		file("www/empty.css", "");
		// An empty file must still give 200 with headers, not an empty answer.
		assertTrue(get("localhost", "/empty.css").startsWith("HTTP/1.1 200 OK\r\n"));

		answer = get("localhost", "/missing.zzz");
		assertTrue(answer.startsWith("HTTP/1.1 404 Not Found\r\n"), answer);
		assertTrue(answer.contains("content-type: text/plain\r\n"), answer);
	}

	@Test
	void choosesVirtualServerByHostAndHandlerInOrder() throws Exception
	{
		file("a/page.txt", "from a");
		file("a/echo.txt", "echo file");
		file("b/page.txt", "from b");
		String echo = "<contenthandler class=\"de.bramezo.http.HttpServerTest$EchoHandler\"><pattern regex=\"^/echo\"/></contenthandler>";
		start("", "<virtualserver pattern=\".*\">" + fileHandler("\\.txt$", dir.resolve("a").toString()) + echo + "</virtualserver>"
				+ "<virtualserver pattern=\"^other\">" + fileHandler(".*", dir.resolve("b").toString()) + "</virtualserver>");

		// Answers end with a CRLF after the body, which every endsWith check here includes.
		assertTrue(get("localhost", "/page.txt").endsWith("\r\n\r\nfrom a\r\n"));
		assertTrue(get("other", "/page.txt").endsWith("\r\n\r\nfrom b\r\n"));
		// the file handler comes first and wins where it has the file; where it returns null, the echo handler answers
		assertTrue(get("localhost", "/echo.txt").endsWith("\r\n\r\necho file\r\n"));
		assertTrue(get("localhost", "/echo-none.txt").endsWith("\r\n\r\nnull,null,\r\n"));
		// no handler's pattern matches this path
		assertTrue(get("localhost", "/nothing").startsWith("HTTP/1.1 404 Not Found\r\n"));
	}

	@Test
	void handsParametersAndPostBodyToTheHandlerAndKeepsConnectionsAlive() throws Exception
	{
		start("", "<virtualserver pattern=\".*\"><contenthandler class=\"de.bramezo.http.HttpServerTest$EchoHandler\">"
				+ "<pattern regex=\".*\"/></contenthandler></virtualserver>");

		// %20 in the query is expected to arrive decoded, so b is "x y".
		assertTrue(get("localhost", "/echo?a=1&b=x%20y").endsWith("\r\n\r\n1,x y,\r\n"));
		// Content-Length 5 tells the server to read exactly "hello" as the body; the path has no
		// query, so a and b are null.
		String answer = send(SocketFactory.getDefault(), port,
				"POST /echo HTTP/1.1\r\nHost: localhost\r\nContent-Length: 5\r\n\r\nhello");
		assertTrue(answer.endsWith("\r\n\r\nnull,null,hello\r\n"), answer);

		// Two requests go out on one socket. The first asks for keep-alive, so the connection
		// stays open for the second; that one does not ask, so the server closes and send returns
		// both answers.
		answer = send(SocketFactory.getDefault(), port, "GET /echo?a=first HTTP/1.1\r\nConnection: keep-alive\r\n\r\n"
				+ "GET /echo?a=second HTTP/1.1\r\n\r\n");
		assertTrue(answer.contains("\r\n\r\nfirst,null,\r\n"), answer);
		assertTrue(answer.endsWith("\r\n\r\nsecond,null,\r\n"), answer);
	}

	@Test
	void sendsSessionCookieOnlyToNewClients() throws Exception
	{
		start("", "<virtualserver pattern=\".*\">" + fileHandler(".*", dir.toString()) + "</virtualserver>");

		String answer = get("localhost", "/");
		int start = answer.indexOf("set-cookie: ");
		assertTrue(start > 0, answer);
		// Adding 12 skips "set-cookie: "; the cookie value runs up to the next CRLF.
		String cookie = answer.substring(start + 12, answer.indexOf("\r\n", start));
		// The cookie is sent after another cookie to check that it is found within a list of
		// several.
		answer = send(SocketFactory.getDefault(), port, "GET / HTTP/1.1\r\nCookie: other=1; " + cookie + "\r\n\r\n");
		assertFalse(answer.contains("set-cookie"), answer);
	}

	@Test
	void servesHttpsWithTheKeystoreInConfig() throws Exception
	{
		file("page.txt", "secret");
		// The server is expected to find its keystore at this path relative to the working
		// directory, so it is made here and deleted in finally.
		File keystore = new File("config/keystore.jks");
		keystore.getParentFile().mkdirs();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname",
				"CN=localhost", "-storetype", "JKS", "-keystore", keystore.getPath(), "-storepass", "storepw", "-keypass",
				"keypass").inheritIO().start();
		// keytool must exit with 0, or the keystore does not exist.
		assertEquals(0, process.waitFor());
		try
		{
			int sslport = freePort();
			start("sslport=\"" + sslport + "\" keystorePass=\"storepw\" keyPass=\"keypass\"",
					"<virtualserver pattern=\".*\">" + fileHandler(".*", dir.toString()) + "</virtualserver>");

			// The client trusts the same keystore the server serves from, so the self-signed
			// certificate passes the TLS handshake.
			KeyStore trusted = KeyStore.getInstance("JKS");
			InputStream in = new FileInputStream(keystore);
			trusted.load(in, "storepw".toCharArray());
			in.close();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);

			String answer = send(context.getSocketFactory(), sslport, "GET /page.txt HTTP/1.1\r\n\r\n");
			assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\n"), answer);
			assertTrue(answer.endsWith("\r\n\r\nsecret\r\n"), answer);
		}
		finally
		{
			keystore.delete();
		}
	}

	@Test
	void buildsTheCacheFromTheRunningServer() throws Exception
	{
		file("www/sub/data.json", "{\"a\": 1}");
		// The cache copy is expected under cache/ plus the request path.
		File cached = new File("cache/sub/data.json");
		System.setProperty("createCache", "true");
		try
		{
			start("", "<virtualserver pattern=\".*\">" + fileHandler(".*", dir.resolve("www").toString()) + "</virtualserver>");
			String answer = get("localhost", "/sub/data.json");
			String served = answer.substring(answer.indexOf("\r\n\r\n") + 4);
			// Polls up to 50 times at 100 ms, about 5 seconds, because the cache file may appear
			// after the answer has been sent.
			for (int i = 0; i < 50 && !(cached.isFile() && served.equals(Files.readString(cached.toPath()))); i++)
			{
				Thread.sleep(100);
			}
			assertEquals(served, Files.readString(cached.toPath()));
		}
		finally
		{
			// Deleting a directory only works once it is empty, so the file goes first, then
			// cache/sub, then cache.
			System.clearProperty("createCache");
			cached.delete();
			cached.getParentFile().delete();
			cached.getParentFile().getParentFile().delete();
		}
	}

	@Test
	void mimeTypeWithoutSubTypeEqualsNoOther()
	{
		assertFalse(new MimeType("text/html").equals(new MimeType("text")));
	}

	@Test
	void stopClosesThePortAndEndsTheWorkers() throws Exception
	{
		// The thread snapshot lets the check below look only at HttpThread workers that this
		// server started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		start("", "");
		assertTrue(get("localhost", "/").startsWith("HTTP/1.1 404 Not Found\r\n"));
		server.stop();
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().startsWith("HttpThread") && !before.contains(thread))
			{
				thread.join(5000);
				assertFalse(thread.isAlive(), "worker still waits after stop()");
			}
		}
		try
		{
			// After stop the port must refuse connections, which shows as ConnectException.
			new Socket("localhost", port).close();
			fail("connected after stop()");
		}
		catch (ConnectException expected)
		{
		}
	}
}
