/*
 * Element that returns its description as its URL.
 */
package com.garredor.rainbow.idj.model.ElementBased;

public class RB_WebElement extends RB_Element {

	public RB_WebElement(Object rootObject)
	{
		super(rootObject);
	}

	public String getUrl()
	{
		return getDescription();
	}

	
}
