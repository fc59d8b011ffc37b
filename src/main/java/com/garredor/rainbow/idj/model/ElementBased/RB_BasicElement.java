/*
 * A plain element subclass that the factory builds for the basic element data type.
 */
package com.garredor.rainbow.idj.model.ElementBased;

public class RB_BasicElement extends RB_Element {
	
	private static final long serialVersionUID = 1L;

	public RB_BasicElement(Object rootMap) {
		super(rootMap);
	}
}
