/*
 * Wraps a location map with "latitude", "longitude" and "name" keys and exposes it as
 * RB_GeolocData for map display. Title, subtitle and the detail button fall back to or come from
 * the linked object given at construction, so that object must be set before these getters run.
 */
package com.garredor.rainbow.idj.model.datatypes;

import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.customActivities.map.RB_GeolocDataType;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/***
 * Classe RB_DataLocation
 * 
 */
public class RB_DataLocation extends RB_Data implements RB_GeolocData, Serializable {

	private static final long serialVersionUID = 2L;

	protected final String LOCATION_LATITUDE_KEY = "latitude";
	protected final String LOCATION_LONGITUDE_KEY = "longitude";
	protected final String LOCATION_TITLE_KEY = "name";

	private RB_DataLocationLinkedObject _linkedObject;

	public RB_DataLocation(Object rootObject, RB_DataLocationLinkedObject linkedObject) {
		super(rootObject);
		_linkedObject =  linkedObject;
	}

	@Override
	public String getExtraMessage() {
		return "";
	}

	@Override
	public String getImageUrl() {
		return null;
	}

	@Override
	public LatLng getGeoPoint() {
		return new LatLng(getLatitude(), getLongitude());
	}

	public double getLatitude() {
		return getDoubleForKey(LOCATION_LATITUDE_KEY);
	}

	public RB_Data getLinkedObject() {
		return _linkedObject.getData();
	}

	public double getLongitude() {
		return getDoubleForKey(LOCATION_LONGITUDE_KEY);
	}

	@Override
	public String getSubtitle() {
		String subtitle = _linkedObject.getSubtitle();
		// When the linked object has no subtitle, its title is shown instead, unless it matches
		// this location's own title ignoring case, so the same text is not shown twice.
		if (subtitle.length() == 0 && !getTitle().equalsIgnoreCase(_linkedObject.getTitle()))
		{
			subtitle = _linkedObject.getTitle();
		}
		return subtitle;
	}

	@Override
	public String getTitle() {
		String title = getStringForKey(LOCATION_TITLE_KEY);
		if (title == null || title.length() <= 0)
		{
			title = _linkedObject.getTitle();
		}
		return title;
	}

	@Override
	public RB_GeolocDataType getType()
	{
		return RB_GeolocDataType.RB_GeolocDataTypeElement;
	}

	@Override
	public boolean hasValidCoordinates() {
		return Tools.isValidCoordinates(getGeoPoint());
	}

	@Override
	public boolean equals(Object object)
	{
		// Equality compares only title and subtitle, ignoring case; coordinates play no part, so
		// two places with the same labels are equal.
		RB_GeolocData otherObj =  (RB_GeolocData) object;
		return this.getTitle().equalsIgnoreCase(otherObj.getTitle()) &&
			   this.getSubtitle().equalsIgnoreCase(otherObj.getSubtitle());
	}

	@Override
	public boolean shouldDisplayDetailButton() {
		return _linkedObject.hasMoreDataToDisplay();
	}

}
