/*
 * Wraps a location's JSON record; setters go through setString, which writes and marks the object
 * dirty only when the value changes.
 */
package com.garredor.rainbow.api.types;

import org.json.JSONObject;

public class Location extends DataObject
{

	public Location()
	{
		super();
	}
	
	public Location(int id)
	{
		super(id);
	}
	
	public Location(JSONObject data)
	{
		super(data);
	}
	
	public String getName()
	{
		return getString("name");
	}
	
	public void setName(String name)
	{
		setString("name", name);
	}
	
	public String getLongitude()
	{
		return getString("longitude");
	}
	
	public void setLongitude(double longitude)
	{
		// Coordinates are kept as text: setLongitude(8.5) stores "8.5", and getLongitude returns
		// that string unparsed.
		setString("longitude", longitude + "");
	}
	
	public String getLatitude()
	{
		return getString("latitude");
	}
	
	public void setLatitude(double latitude)
	{
		setString("latitude", latitude + "");
	}
	
	public String getAddress()
	{
		return getString("address");
	}

	public void setAddress(String address)
	{
		setString("address", address);
	}



}
