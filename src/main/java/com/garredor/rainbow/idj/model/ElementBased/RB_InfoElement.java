/*
 * An element whose children are sections. Each raw child entry is built as an RB_BasicElement the
 * first time it is read through the inherited sub-list lookup, and getSectionCount and
 * getSectionAtIndex expose the sections through the base class's children accessors.
 */
package com.garredor.rainbow.idj.model.ElementBased;

public class RB_InfoElement extends RB_Element {
	
	private static final long serialVersionUID = 1L;

	// #####################################################
	// # Construction
	// #####################################################
	public RB_InfoElement(Object rawDataFromBackEnd) {
		super(rawDataFromBackEnd);
	}
	
	// #####################################################
	// # Child construction
	// #####################################################
	
	@Override
	protected RB_Element buildChildFromRootData(Object rawDataFromBackEnd) {
		return new RB_BasicElement(rawDataFromBackEnd);
	}

	// #####################################################
	// # Attributes
	// #####################################################
	
	public RB_BasicElement getSectionAtIndex(int index) {
		// The cast holds because buildChildFromRootData only creates RB_BasicElement instances.
		return (RB_BasicElement)getChildAtIndex(index);
	}

	public int getSectionCount() {
		return getChildrenCount();
	}
}
