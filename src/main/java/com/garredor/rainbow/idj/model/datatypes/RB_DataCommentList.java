/*
 * Reads a list of comments, taking each comment's date, text, commenter id, name and type from the
 * item at a given index; geolocation is not offered.
 */
package com.garredor.rainbow.idj.model.datatypes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RB_DataCommentList extends RB_Data_API2 implements RB_IList {

	public RB_DataCommentList(Object jsonRootObject) {
		super(jsonRootObject);

	}

	public RB_DataCommentList(Map<String, Object> jsonRootObject) {
		super(jsonRootObject);
	}
	
	public RB_DataCommentList(List<Map<String, Object>> jsonRootObject) {
		super(jsonRootObject);
	}

	@Override
	public void filterChildrenListWithText(String filterStr) {
		
	}

	@Override
	public RB_Data getAtIndex(int index) {
		return null;
	}

	@Override
	public int getCount() {
		// Expects a list root; a map root makes this cast throw ClassCastException.
		return ((List<Map<String, Object>>)getRootObject()).size();
	}

	public Date getCommentDateAtIndex(int index)
	{
		// "date" holds seconds. The value is widened to long before multiplying by 1000, so the
		// product cannot overflow an int: 60 becomes 60000 ms. A missing date reads as 0, which is
		// the epoch.
		long dateTimestamp = getIntForKey("date", index);
		return new Date(dateTimestamp * 1000);
	}

	public String getCommentTextAtIndex(int index)
	{
		return getStringForKey("texte", index);
	}
	
	public String getCommenterIdAtIndex(int index)
	{
		return getStringForKey("utilisateur", index);
	}

	public String getCommenterNameAtIndex(int index)
	{
		return getStringForKey("pseudo", index);
	}

	@Override
	public ArrayList<RB_GeolocData> getGPS_PointList(boolean onlyFuturOccurences, boolean withPictures) {
		//Pas de géoloc
		return null;
	}

	@Override
	public boolean hasMultipleGeolocalizableElements() {
		//Pas de géoloc
		return false;
	}
	
	public boolean isCommentFromAdminAtIndex(int index)
	{
		// A "type" of 1 marks an admin comment; a missing or unreadable type reads as 0, which
		// gives false.
		int type = getIntForKey("type", index);
		return type == 1;
	}
	
}
