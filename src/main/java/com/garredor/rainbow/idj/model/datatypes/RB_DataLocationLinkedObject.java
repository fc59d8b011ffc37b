/*
 * Supplies a location's fallback title and subtitle, its owning data, and whether a detail button
 * shows.
 */
package com.garredor.rainbow.idj.model.datatypes;

/***
 * Interface RB_DataLocationLinkedObject
 * 
 */
public interface RB_DataLocationLinkedObject {
	
	public RB_Data getData();

	public String getSubtitle();

	public String getTitle();

	public boolean hasMoreDataToDisplay();

}
