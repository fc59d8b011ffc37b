package com.garredor.rainbow.api.types;

public enum MainMenuStyle
{
	IconGrid(0), // will show as main menu an grid of icons
	Circular(1), // will show as main menu an Circular menu
	
	Unknown(10); // needs to be last type
	
	private int tabIndex;

	private MainMenuStyle(int tabNr)
	{
		tabIndex = tabNr;
	}
	
	/**
	 * Indexes by declaration position, not tabIndex. Unknown sits at position 2, and ids from 3 up
	 * throw.
	 */
	public static MainMenuStyle typeFromID(int id)
	{
		MainMenuStyle result = null;
		
		MainMenuStyle[] styles = values();
		result = styles[id];
		
		return result;
	}
	
	public int getTypeIndex()
	{
		return tabIndex;
	}

	/**
	 * Returns Unknown's index, 10.
	 */
	public static int getTypeCount()
	{
		return Unknown.getTypeIndex();
	}	

};
