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
	 * The style whose index (getTypeIndex) is id; Unknown for an id that no style has.
	 */
	public static MainMenuStyle typeFromID(int id)
	{
		MainMenuStyle result = Unknown;
		
		MainMenuStyle[] styles = values();
		for (MainMenuStyle style : styles)
		{
			if (style.tabIndex == id)
			{
				result = style;
			}
		}
		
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
