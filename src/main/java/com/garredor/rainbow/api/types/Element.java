package com.garredor.rainbow.api.types;

import org.json.JSONObject;

/**
 * This class provides an accessor to the elements API.
 * Since elements can have different types there are more specific accessors.
 */
public class Element extends DataObject
{

	public Element()
	{
		super();
	}

	public Element(int id)
	{
		super(id);
	}
	
	public Element(JSONObject data)
	{
		super(data);
	}
	
	/**
	 * Sets the id of the parent this element belongs to. 
	 * @param parentId Id of the element that is the parent of this element.
	 */
	public void setParentId(int parentId)
	{
		setInt("parent", parentId);
	}
	
	public String getTitle()
	{
		return getString("title");
	}
	
	public void setTitle(String title)
	{
		setString("title", title);
	}

	public String getDescription()
	{
		return getString("description");
	}
	
	public void setDescription(String description)
	{
		// Newlines are stored as <br/>, so getDescription returns the converted text. description
		// must not be null.
		String descriptionWithHTMLLineBreaks = description.replaceAll("\n", "<br/>");
		setString("description", descriptionWithHTMLLineBreaks);
	}

	/**
	 * @return url of the icon that is associated with this element.
	 */
	public String getImageUrl()
	{
		return getString("icon");
	}
	
	/**
	 * Url to the icon that should (only) be used for this element.
	 * @param iconUrl If it is a local file path, the file gets uploaded.
	 * The value is stored only if it is a valid URL.
	 */
	public void setImageUrl(String iconUrl)
	{
		// Values not starting with http in any case, https included, are treated as local paths
		// and uploaded. setUrl then stores the value only if it parses as a URL.
		if (iconUrl != null && !iconUrl.equals(getImageUrl()))
		{
			// handle file uploads
			if (!iconUrl.toLowerCase().startsWith("http"))
			{
				getDataLoader().uploadFileForObject(iconUrl, "image/x-icon");
			}
			setUrl("icon", iconUrl);
		}
	}
	
	public void setLocation(Location location)
	{
		setLinkedObject("location", location);
	}

	public Location getLocation()
	{
		return getLinkedObject("location", Location.class);
	}
	
	public void setUser(User user)
	{
		setLinkedObject("user", user);
	}
	
	@Override
	public void save()
	{
		synchronized(this)
		{
			// Set before super.save() so the status goes out with the first upload. setString
			// marks the object dirty.
			if (existsOnlyLocally())
			{
				setString("status", "HIDDEN"); // newly created elements start hidden
			}
			super.save();
		}
	}



}
