/*
 * An element that adds no behavior to RB_Element and overrides nothing.
 */
package com.garredor.rainbow.idj.model.ElementBased;

public class RB_ScheduleItemElement extends RB_Element {

	public RB_ScheduleItemElement(Object rawDataFromBackEnd) {
		super(rawDataFromBackEnd);
	}
	
}
