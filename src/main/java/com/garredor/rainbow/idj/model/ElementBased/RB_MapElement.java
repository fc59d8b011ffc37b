package com.garredor.rainbow.idj.model.ElementBased;

/**
 * Element with no data of its own to display, so hasMoreDataToDisplay is false.
 */
public class RB_MapElement extends RB_Element {
	private static final long serialVersionUID = 1L;

	// #####################################################
	// # Construction
	// #####################################################
	public RB_MapElement(Object rawDataFromBackEnd) {
		super(rawDataFromBackEnd);
	}
	
	// #####################################################
	// # RB_Data prototol implementation
	// #####################################################
	// => It has no data to display by itslef
	@Override
	public boolean hasMoreDataToDisplay() { return false; }
	
}
