/*
 * Reads a module's JSON record, including an API sub-object from which it builds a linked-element
 * URL and a last-update value.
 */
package com.garredor.rainbow.api.types;

import org.json.JSONException;
import org.json.JSONObject;

public class Module extends DataObject
{
	
	public Module(JSONObject data)
	{
		super(data);
	}

	public int getID()
	{
		return getInt("moduleID");
	}

	public String getIconURL()
	{
		return getUrl("iconURL", null);
	}
	
	public String getTitle()
	{
		return getString("title");
	}

	public String getLinkedElementAPI_URL()
	{
		String url = "";
		JSONObject apiInfo = getSubObject("API");
		if (apiInfo != null)
		{
			try
			{
				// Base "a/", path "b" and params "c=1" give "a/b?c=1"; any missing key leaves the
				// empty string.
				url = apiInfo.getString("URL_Base") + apiInfo.getString("URL_Path") + "?" + apiInfo.getString("URL_Params");
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		
		return url;
	}

	public long getLastContentUpdate()
	{
		long lastContentUpdate = 0;
		JSONObject apiInfo = getSubObject("API");
		if (apiInfo != null)
		{
			try
			{
				// Without the API object or this key, 0 is returned.
				lastContentUpdate = apiInfo.getLong("LastUpdateDate");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return lastContentUpdate;
	}
	
	public String getTypeName()
	{
		return getString("moduleType");
	}
	
}
