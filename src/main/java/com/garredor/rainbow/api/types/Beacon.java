/*
 * Wraps a beacon's JSON record, reading its uuid, title, linked element id and two URLs through
 * DataObject's getters.
 */
package com.garredor.rainbow.api.types;

import org.json.JSONObject;

public class Beacon extends DataObject
{

	public Beacon(JSONObject data)
	{
		super(data);
	}
	
	public String getUuid()
	{
		return getString("uuid");
	}
	
	public String getTitle()
	{
		return getString("title");
	}
	
	public int getLinkedElementId()
	{
		int linkedElementId = -1;
		try
		{
			// A missing element_id gives an empty string and a non-numeric one fails too; parseInt
			// then throws, and -1 is returned.
			linkedElementId = Integer.parseInt(getString("element_id"));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return linkedElementId;
	}

	/**
	 * @return url where the image is located
	 */
	public String getImageUrl()
	{
		return getUrl("image-url", null);
	}
	
	/**
	 * @return url of the internal link
	 */
	public String getInternalLink()
	{
		return getUrl("internal-link", null);
	}


}
