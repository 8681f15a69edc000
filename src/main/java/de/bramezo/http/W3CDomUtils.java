/*
 * Small helpers over the JDK's DOM API. They parse an XML document from a URL, read an attribute
 * with null for an absent one, and collect the direct element children that carry a given tag
 * name.
 */
package de.bramezo.http;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class W3CDomUtils
{
	public static Document read(URL url) throws Exception
	{
		InputStream in = url.openStream();
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		finally
		{
			// The stream is closed whether parsing returns or throws.
			in.close();
		}
	}

	/**
	 * Returns null where the element has no such attribute.
	 */
	public static String getAttribute(Element element, String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public static List<Node> getChildsByName(Node node, String name)
	{
		List<Node> childs = new ArrayList<Node>();
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node child = list.item(i);
			// Only direct children are scanned, in document order; text and comment nodes never
			// match.
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
			{
				childs.add(child);
			}
		}
		return childs;
	}
}
