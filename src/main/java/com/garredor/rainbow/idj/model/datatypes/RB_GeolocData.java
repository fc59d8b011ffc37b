/*
 * Contract for anything placed on a map: labels, optional image, coordinates and their validity, a
 * geoloc type, and whether a detail button shows.
 */
package com.garredor.rainbow.idj.model.datatypes;

import com.garredor.rainbow.idj.gui.customActivities.map.RB_GeolocDataType;
import com.google.android.gms.maps.model.LatLng;

/***
 * Interface RB_GeolocData
 * 
 */
public interface RB_GeolocData {

	String getSubtitle();

	String getTitle();

	String getExtraMessage();

	String getImageUrl();

	LatLng getGeoPoint();

	boolean hasValidCoordinates();

	RB_GeolocDataType getType();

	boolean shouldDisplayDetailButton();

}
