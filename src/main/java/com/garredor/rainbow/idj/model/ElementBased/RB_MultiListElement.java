package com.garredor.rainbow.idj.model.ElementBased;

import com.garredor.rainbow.idj.model.RB_DataFactory;
import com.garredor.rainbow.idj.model.datatypes.RB_DataType;

/******************************************************************************************
 * 
 * Represent a collection of elements of potentially different types
 * It overrides the buildChild...method to let the data factory pick each child's type
 * 
 ******************************************************************************************/

public class RB_MultiListElement extends RB_ListElement {
	
	private static final long serialVersionUID = 1L;

	// #####################################################
	// # Construction
	// #####################################################
	
	public RB_MultiListElement(Object rawDataFromBackEnd) {
		super(rawDataFromBackEnd);
	}
	
	// #####################################################
	// # Child construction
	// #####################################################
	
	@Override
	protected RB_Element buildChildFromRootData(Object rawDataFromBackEnd) {
		// Passing the unknown type leaves the factory to choose each child's class. The cast needs
		// every result to be an RB_Element.
		return (RB_Element)RB_DataFactory.DataForType(RB_DataType.RB_DataTypeUnknown, rawDataFromBackEnd);
	}
}
