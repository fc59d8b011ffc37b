/*
 * Element that exposes its "description" entry as a URL through getUrlForKey.
 */
package com.garredor.rainbow.idj.model.ElementBased;

public class RB_UrlElement extends RB_Element {


	private static final long serialVersionUID = 1L;

	public RB_UrlElement(Object rootObject)
	{
		super(rootObject);
	}

	public String getURLValue()
	{
		return getUrlForKey("description");
	}

	
}
