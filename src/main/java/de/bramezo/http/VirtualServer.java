/*
 * Routes requests for one virtual host: a regular expression over host and path decides whether
 * this server accepts a request, and an ordered list of content handlers supplies Request and
 * Response objects. Handlers are tried in the order they were added, and each handler's own
 * patterns are tried in list order. The first handler whose pattern is found in the path and which
 * returns a non-null object wins.
 */
package de.bramezo.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VirtualServer
{
    private List<ContentHandler> contentHandlers = new ArrayList<ContentHandler>();
    
    private Pattern uriPattern;

    public VirtualServer(String pattern)
    {
        uriPattern = Pattern.compile(pattern);
    }

    public boolean isAccepting(String host, String path)
    {
        String uri = host + "/" + path;
        Matcher matcher = uriPattern.matcher(uri);
        return matcher.find();
    }

    /**
     * Returns null when no pattern matches or every matching handler returns null. A handler that
     * returns null does not stop the search; the next pattern, then the next handler, is tried.
     */
    public Response createResponse(Request request, OutputStream out) throws IOException
    {
        Response response = null;
        for (int i = 0, size = contentHandlers.size(); i < size; i++)
        {
            ContentHandler contentHandler = contentHandlers.get(i);
            List<Pattern> patterns = contentHandler.getPatterns();
            for (int x = 0; x < patterns.size(); x++)
            {
                Pattern pattern = patterns.get(x);
                String uri = request.getRequestPath();
                Matcher matcher = pattern.matcher(uri);
                if (matcher.find())
                {
                    response = contentHandler.createResponse(request, out);
                    if (response != null)
                        break;
                }
            }
            // The inner break leaves only the pattern loop; this check stops the handler loop as
            // well.
            if (response != null)
                break;
        }
        return response;
    }
    
    public void addContentHandler(ContentHandler handler)
    {
        contentHandlers.add(handler);
    }
    
    /**
     * Returns a copy, so adding to or removing from the result leaves the server's list unchanged.
     */
    public List<ContentHandler> getContentHandlers()
    {
        return new ArrayList<ContentHandler>(contentHandlers);
    }
    
    /**
     * Matches against the given path alone, without the host, and hands back the first non-null
     * request from a matching handler, or null.
     */
    public Request createRequest(String path)
    {
        Request request = null;
        for (int i = 0, size = contentHandlers.size(); i < size; i++)
        {
            ContentHandler contentHandler = contentHandlers.get(i);
            List<Pattern> patterns = contentHandler.getPatterns();
            for (int x = 0; x < patterns.size(); x++)
            {
                Pattern pattern = patterns.get(x);
                Matcher matcher = pattern.matcher(path);
                if (matcher.find())
                {
                    request = contentHandler.createRequest();
                    if (request != null)
                        break;
                }
            }
            if (request != null)
                break;
        }
        return request;
    }
}
