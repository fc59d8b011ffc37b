package com.garredor.rainbow.idj.gui.customActivities.map;

/**
 * 	The GeolocDataType enum specifies the different types of GeolocData
 */
public enum RB_GeolocDataType {

	/**
	 * 	undefined or basic geoloc data
	 */
	RB_GeolocDataTypeBasic(0),
	/**
	 * 	group of geoloc data
	 */
	RB_GeolocDataTypeGroup(1),
	/**
	 * 	geoloc data from a rainbow element
	 */
	RB_GeolocDataTypeElement(2),
	/**
	 * 	geoloc data from an occurence section
	 */
	RB_GeolocDataTypeOccurence(3),
	/**
	 * 	geoloc data from an occurence in progress section
	 */
	RB_GeolocDataTypeOccurenceInProgress(4),
	/**
	 * 	last type of geoloc data
	 */
	RB_GeolocDataTypeLAST(5);
	
	/**
	 * Tab indexes run 0 to 5 in declaration order. Keep them consecutive, with LAST at the end.
	 */
	private int tabIndex; //index in tab
	private RB_GeolocDataType(int tabIndex) {
		this.tabIndex = tabIndex;
	}
	
	/**
	 * LAST marks the end of the list, so its index of 5 is the count of real types, 0 to 4.
	 */
	public static int getGeolocDataTypeCount(){
		return RB_GeolocDataType.RB_GeolocDataTypeLAST.getTabIndex();
	}
	
	public int getTabIndex() {
		return tabIndex;
	}
}
