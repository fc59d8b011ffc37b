package com.garredor.rainbow.idj.model.datatypes;

/***
 * Classe RB_DataParameter
 *
 */
public class RB_DataParameter extends RB_Data
{
	public RB_DataParameter(Object rootObject) {
		super(rootObject);
	}
	
	public String getKey() {
		return getStringForKey("key");
	}

	public String getValue() {
		return getStringForKey("value");
	}
	
	/**
	 * @return	La valeur booléenne de ce paramètre
	 */
	public boolean	isOn() {
		// This reads the same "value" key as getValue, interpreted as a boolean.
		return getBoolForKey("value");
	}

}
