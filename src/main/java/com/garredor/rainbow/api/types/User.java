package com.garredor.rainbow.api.types;

import com.garredor.rainbow.api.retriever.NetworkRequest;

import org.json.JSONObject;

public class User extends DataObject
{
	public enum UserStatus {
		Unknown(0),
		PendingApproval(1),
		Accepted(2),
		Denied(3)
		;
		private int _statusInt;
		
		private UserStatus(int statusNumber) { _statusInt = statusNumber; }
		
		/**
		 * Linear search over the declared numbers. Any number with no match maps to Unknown,
		 * including a missing status, which reads as 0.
		 */
		public static UserStatus StatusFromNumber(int statusNumber)
		{
			UserStatus result = Unknown;
			
			UserStatus[] allStatuses = UserStatus.values();
			for (int i=0; i<allStatuses.length; i++)
			{
				UserStatus status = allStatuses[i];
				if (status._statusInt == statusNumber)
				{
					result = status;
					break;
				}	
			}
			
			return result;
		}
	};

	public User()
	{
		super();
	}

	public User(int id)
	{
		super(id);
	}
	
	public User(JSONObject data)
	{
		super(data);
	}
	
	public String getEmail()
	{
		return getString("email");
	}
	
	/**
	 * Used to set and update the email address stored for this user.
	 * @param email Email address associated with this user.
	 */
	public void setEmail(String email)
	{
		setString("email", email);
	}

	public String getFirstname()
	{
		return getString("firstname");
	}
	
	/**
	 * Used to set and update the firstname associated with this user.
	 * @param firstname First name associated with this user.
	 */
	public void setFirstname(String firstname)
	{
		setString("firstname", firstname);
	}
	
	public String getLastname()
	{
		return getString("lastname");
	}
	
	/**
	 * Used to set and update the lastname associated with this user.
	 * @param lastname Last name associated with this user.
	 */
	public void setLastname(String lastname)
	{
		setString("lastname", lastname);
	}
	
	/**
	 * Returns the password field as stored, or "" when absent.
	 */
	public String getMD5Password()
	{
		return getString("password");
	}

	public int getApplication_id()
	{
		return getInt("application_id");
	}
	
	public void setApplication_id(int applicationId)
	{
		setInt("application_id", applicationId);
	}

	public UserStatus getStatus()
	{
		return UserStatus.StatusFromNumber(getInt("status"));
	}
	
	/**
	 * Updates the status (pending, accepted etc) associated with this user object.
	 * @param status
	 */
	public void setStatus(UserStatus status)
	{
		// Stores the declared number, not the ordinal. A null status throws.
		setInt("status", status._statusInt);
	}
	
	public int getType()
	{
		return getInt("type");
	}
	
	/**
	 * Update the type of this user.
	 * @param type Type of this user.
	 */
	public void setType(int type)
	{
		setInt("type", type);
	}
	
	/**
	 * Sends an update request for this user's id with /resetPassword appended. A user not yet
	 * saved sends an id of 0 or less.
	 */
	public void resetPassword()
	{
		NetworkRequest resetPasswordRequest = NetworkRequest.networkRequestForObjectUpdate(User.class);
		resetPasswordRequest.setObjectId(getId());
		resetPasswordRequest.setUrlTail("/resetPassword");

		getDataLoader().startNetworkRequest(resetPasswordRequest);
	}



}
