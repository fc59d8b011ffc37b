/*
 * Element whose URL is kept in its description field, so getUrl returns getDescription's value.
 */
package com.garredor.rainbow.api.types;

import org.json.JSONObject;

public class UrlBasedElement extends Element
{

	public UrlBasedElement()
	{
		super();
	}

	public UrlBasedElement(int id)
	{
		super(id);
	}
	
	public UrlBasedElement(JSONObject data)
	{
		super(data);
	}
	
	public String getUrl()
	{
		return getDescription();
	}



}
