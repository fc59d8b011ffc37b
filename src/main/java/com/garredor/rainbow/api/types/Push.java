package com.garredor.rainbow.api.types;

import org.json.JSONObject;

/**
 * Registration record built through setters. Each setter marks the object dirty only when the
 * value changes. The token is stored under tokenDevice.
 */
public class Push extends DataObject
{



	public Push()
	{
		super();
	}

	public Push(int id)
	{
		super(id);
	}
	
	public Push(JSONObject data)
	{
		super(data);
	}
	
	/**
	 * @param deviceType Type of the current device.
	 */
	public void setDeviceType(String deviceType)
	{
		setString("deviceType", deviceType);
	}
	
	/**
	 * @param token Token that uniquely defines this device.
	 */
	public void setDeviceToken(String token)
	{
		setString("tokenDevice", token);
	}
	
	/**
	 * @param application_id Id of the application this push belongs to.
	 */
	public void setApplication(int application_id)
	{
		setInt("application_id", application_id);
	}
	
	/**
	 * @param userId Id of the user who is using this app.
	 */
	public void setUserId(int userId)
	{
		setInt("user_id", userId);
	}





}
