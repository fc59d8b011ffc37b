/*
 * Indexed, countable list that can be filtered by text and collects map points, optionally from
 * children and only with valid coordinates.
 */
package com.garredor.rainbow.idj.model.datatypes;

import java.util.ArrayList;

public interface RB_IList {

	public ArrayList<RB_GeolocData> getGPS_PointList(boolean includeChildren, boolean onlyValidCoordinates);
	
	public boolean hasMultipleGeolocalizableElements();

	public RB_Data getAtIndex(int index);

	public void filterChildrenListWithText(String string);

	/**
	 * @return the number of elements in this list
	 */
	public int getCount();

}
