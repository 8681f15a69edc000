package de.bramezo.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

/**
 * Serves the files under the parameter baseDir.
 */
public class FileContentHandler extends AbstractContentHandler
{
	public Response createResponse(Request request, OutputStream out) throws IOException
	{
		String baseDir = getParameter("baseDir");
		final File file = new File(baseDir + request.getPath());
		if (!file.isFile() || !file.toPath().toAbsolutePath().normalize()
				.startsWith(Paths.get(baseDir).toAbsolutePath().normalize()))
		{
			// lets the next handler try; a path leading out of baseDir is not served
			return null;
		}
		Response response = new Response(request, out)
		{
			@Override
			public void writeData() throws IOException
			{
				InputStream in = new FileInputStream(file);
				try
				{
					// sends the headers even for an empty file
					getOutput().write(new byte[0]);
					copy(in, getOutput());
				}
				finally
				{
					in.close();
				}
			}
		};
		response.setReturnCode(Response.OK);
		response.setHeader("Content-Length", String.valueOf(file.length()));
		return response;
	}
}
