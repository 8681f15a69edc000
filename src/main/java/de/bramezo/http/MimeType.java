/*
 * Value object for a type/subtype media type. The one-string constructor splits on '/' and leaves
 * subType null when there is no slash, so "text" prints as "text/null". equals compares both
 * parts, treating a null subType safely, while hashCode uses only the main type, which stays
 * consistent with equals.
 */
package de.bramezo.http;

import java.io.Serializable;
import java.util.Objects;

public class MimeType implements Serializable
{
	private static final long serialVersionUID = 9146345522206787404L;

	private String mainType;

	private String subType;

	public MimeType()
	{
		mainType = "application";
		subType = "*";
	}

	public MimeType(String raw)
	{
		String[] parts = raw.split("/");
		this.mainType = parts[0];
		if (parts.length > 1)
		{
			this.subType = parts[1];
		}
	}
	
	public MimeType(String primaryType, String subType)
	{
		this.mainType = primaryType;
		this.subType = subType;
	}


	public String getPrimaryType()
	{
		return mainType;
	}

	public String getSubType()
	{
		return subType;
	}

	public String toString()
	{
		return mainType + "/" + subType;
	}

	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj instanceof MimeType)
		{
			MimeType mt = (MimeType) obj;
			if (mt.mainType.equals(mainType) && Objects.equals(mt.subType, subType))
			{
				return true;
			}
			return false;
		}
		return false;
	}
	
	public int hashCode()
	{
		return mainType.hashCode();
	}
}
