package com.garredor.rainbow.api.types;

import com.garredor.rainbow.api.retriever.DataObjectLoader;
import com.garredor.rainbow.api.retriever.DataObjectManager;
import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.retriever.NetworkRequest;
import com.garredor.rainbow.api.system_interfaces.SystemLink;
import com.garredor.rainbow.api.tools.FileTools;
import com.garredor.rainbow.api.tools.StringTools;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one JSON record from the API and tracks whether it matches the server. Linked objects are
 * attached by key. Dirty ones are saved before this object, and unsaved ones get their id written
 * in once the server has created them.
 */
public class DataObject implements DataObjectObserver, Serializable
{

	enum ObjectStatus {
		LOCAL, // data is 100% not stored on server. Therefore it does not have api-data yet.
		SYNCED, // data is equal to the data stored on the server.
		DIRTY // api-data differs from the data that is stored locally. The data needs to be send to the server to update the data on the server side.
	}
	
	private JSONObject _data; // all the basic information of this DataObject are stored in this JSON object
	private ObjectStatus _currentStatus;
	private DataObjectLoader _dataLoader;

	// Attached Data
	private TreeMap<String, DataObject> _attachedObjects; 
	// Attached Objects that are waiting for creation while this object is save on the server.
	// We need to save every object that is linked to this object on the server.
	private TreeMap<String, DataObject> _objectWaitingForCreation; 
	private boolean _isWaitingForAttachedObjectsToSave;
	
	public DataObject()
	{
		this(null);
	}
	
	public DataObject(int id)
	{
		this();
		setId(id);
	}
	
	/**
	 * Every constructor ends here. Status starts LOCAL, and a null argument becomes an empty JSON
	 * object, so later reads never see null data.
	 */
	public DataObject(JSONObject data)
	{
		_currentStatus = ObjectStatus.LOCAL;
		_isWaitingForAttachedObjectsToSave = false;
		if (data == null)
		{
			try
			{
				data = new JSONObject("{}");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		_data = data;
	}

	/**
	 * Equal when the other object's JSON serializes to the same text. A null or non-DataObject
	 * argument gives false through the caught exception.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean same = false;
		try
		{
			same = ((DataObject)o).equalsJson(_data);
		} catch (Exception e) { }
		return same;
	}

	public boolean equalsJson(JSONObject json)
	{
		return (_data == json) ? true : (_data != null && json != null && _data.toString().equals(json.toString()));
	}
	
	/**
	 * @return true if data exists locally but not on the server
	 */
	public boolean existsOnlyLocally()
	{
		// A missing id reads as 0, so objects that were never saved report true.
		return getId() > 0 ? false : true;
	}

	/**
	 * If an object is retrieved from the server 
	 * the id in the api-data is the id of an object on the server.
	 * An id that is not positive indicates that this object exists only locally.
	 * @return id of this object
	 */
	public int getId()
	{
		return getInt("id");
	}
	
	public void setId(int id)
	{
		setInt("id", id);
	}
	
	public String getIdAsString()
	{
		return "" + getId();
	}
	
	/**
	 * Created on first use and bound to the runtime subclass, so Element and User each get a
	 * loader for their own type.
	 */
	public DataObjectLoader getDataLoader()
	{
		if (_dataLoader == null)
		{
			_dataLoader = new DataObjectLoader<>(getClass());
			_dataLoader.setDataObject(this);
		}
		return _dataLoader;
	}
	
	public void setDataLoader(DataObjectLoader loader)
	{
		_dataLoader = loader;
	}
	
	/**
	 * Internal state that needs to be handled if changes to the data structure are detected.
	 * @param newStatus
	 */
	protected void wasModified(ObjectStatus newStatus)
	{
		// The status is set before isDirty runs because isDirty reads it. SYNCED is kept only when
		// no request is waiting and no attached object is dirty. Otherwise the status drops to
		// DIRTY and observers are not told.
		if (newStatus != _currentStatus)
		{
			_currentStatus = newStatus;
			
			if (newStatus == ObjectStatus.SYNCED)
			{
				if (!isDirty())
				{
					getDataLoader().notifyObserversOfUpdate();
				}
				else
				{
					_currentStatus = ObjectStatus.DIRTY; 
				}
			}
		}
	}
	
	/**
	 * Missing or non-integer values read as 0. getId and existsOnlyLocally rely on that.
	 */
	protected int getInt(String parameter)
	{
		int value = 0;
		try
		{
			value = _data.getInt(parameter);
		} catch (JSONException e)
		{
		}
		return value;
	}
	
	protected void setInt(String parameter, int value)
	{
		// Writes and marks DIRTY only on a real change, so setting an equal value keeps a SYNCED
		// object clean.
		if (getInt(parameter) != value)
		{
			try
			{
				_data.put(parameter, value);
				wasModified(ObjectStatus.DIRTY);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Missing keys read as the empty string, not null.
	 */
	protected String getString(String parameter)
	{
		String value = "";
		try
		{
			value = _data.getString(parameter);
		} catch (JSONException e)
		{
		}
		return value;
	}
	
	protected JSONObject getSubObject(String parameter)
	{
		JSONObject jsonObject = null;
		if (_data.has(parameter))
		{
			try
			{
				jsonObject = _data.getJSONObject(parameter);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return jsonObject;
	}
	
	protected JSONArray getSubArray(String parameter)
	{
		JSONArray array = null;
		try
		{
			array = _data.getJSONArray(parameter);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return array;
	}

	protected String getUrl(String parameter, String apiUrl)
	{
		String url = getString(parameter);
		if (url != null)
			url = StringTools.fixURL(url, apiUrl);
		return url;
	}

	/**
	 * An attached in-memory object wins over the stored id. Otherwise a positive id is looked up
	 * through DataObjectManager. With no attachment and an id of 0 or less, the result is null.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends DataObject> T getLinkedObject(String parameter, Class<T> dataOfType)
	{
		T dataObject = null;
		if (_attachedObjects != null && _attachedObjects.containsKey(parameter))
		{
			dataObject = (T)_attachedObjects.get(parameter);
		}
		int id = -1;
		if (dataObject == null && (id = getInt(parameter)) > 0)
		{
			dataObject = DataObjectManager.GetInstance().findDataOfType(dataOfType, id, null);
		}
		return dataObject;
	}
	
	/**
	 * The value is stored only if java.net.URL accepts it. Anything else, such as a bare file
	 * path, is dropped without notice.
	 */
	protected void setUrl(String parameter, String value)
	{
		try
		{
			new URL(value);
			setString(parameter, value);
		} catch (MalformedURLException e1)
		{
		}
	}
	
	protected void setString(String parameter, String value)
	{
		String existingValue = getString(parameter);
		if (existingValue == null || !existingValue.equals(value))
		{
			try
			{
				_data.put(parameter, value);
				wasModified(ObjectStatus.DIRTY);
			} catch (JSONException e)
			{
			}
		}
	}
	
	/**
	 * Get the path to the wanted remotely stored file.
	 * If the file is not available on the local device, the file will be downloaded and the function will return null.
	 * Once the file is downloaded, this function will then return a File object that can be accessed.
	 * @param urlPropertyName: name of the property that stores the URL were the file is located.
	 */
	public File getRemoteFile(String urlPropertyName)
	{
		File file = null;
		String fileUrl = getString(urlPropertyName);
		// A missing or empty property returns null without downloading. Every call made while the
		// file is absent starts another download.
		if (fileUrl != null && fileUrl.length() > 0)
		{
			String fileLocalPath = getCachePathForFileAtUrl(fileUrl);
			
			file = new File(fileLocalPath);
			if (!file.exists())
			{
				file = null; // we will have to download the file first
				
				startDownloadingFileAtUrl(fileUrl, urlPropertyName);
			}
		}
		
		return file;
	}
	
	public byte[] getRemoteFileData(String urlPropertyName)
	{
		File file = getRemoteFile(urlPropertyName);
		byte[] data = null;
		if (file != null && file.exists())
		{
			try
			{
				data = FileTools.readFile(file);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return data;
	}
	
	/**
	 * Only .kmz and .zip downloads are extracted. They go into a folder named after the cached
	 * archive without its extension, e.g. .../element/7/map.kmz becomes .../element/7/map.
	 */
	public void processSuccessfullyDownloadedFile(NetworkRequest request)
	{
		String filePath = request.getFilePath();
		
		if (filePath != null && filePath.length() > 0)
		{
					// Lets see if we have to unzip the file
			String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
			if (fileExtension.equalsIgnoreCase("kmz") || fileExtension.equalsIgnoreCase("zip"))
			{
				FileTools.unZipFile(filePath, getCachePathForExtractedFileWithUrl(request.getUrlPath()));
			}
		}
	}

	private String getCacheFolder()
	{
		// One folder per object id, e.g. <cache>/element/12. Objects with id 0 all share
		// element/0.
		return SystemLink.GetInstance().getSystemLink().getCacheFolder() + "/element/" + getId();
	}
	
	protected String getCachePathForExtractedFileWithUrl(String urlPath)
	{
		String archiveFilePath = getCachePathForFileAtUrl(urlPath);
		// Cuts at the last dot of the whole path, so the file name should have an extension. A
		// path with no dot makes substring throw.
		String extractedFilePath = archiveFilePath.substring(0, archiveFilePath.lastIndexOf("."));
		return extractedFilePath;
	}

	protected String getCachePathForFileAtUrl(String urlPath)
	{
		return getCacheFolder() + "/" + StringTools.getFileNameFromUrl(urlPath);
	}
	
	protected void startDownloadingFileAtUrl(String fileUrl, String urlPropertyName)
	{
		getDataLoader().downloadFileAtUrl(fileUrl, getCachePathForFileAtUrl(fileUrl));
	}
	
	protected void setLinkedObject(String parameter, DataObject data)
	{
		attachDataObject(parameter, data);
	}

	/**
	 * Replaces the whole record and asks for SYNCED. wasModified may still fall back to DIRTY.
	 */
	public void setJSONData(JSONObject data)
	{
		_data = data;
		wasModified(ObjectStatus.SYNCED);
	}

	public void aNetworkOperationWasSuccessfull()
	{
		getDataLoader().notifyObserversOfUpdate();
	}

	public String getAsJsonString()
	{
		return _data.toString();
	}

	public ObjectStatus getObjectStatus()
	{
		return _currentStatus;
	}
	
	public boolean isDirty()
	{
		// Dirty when never saved, locally changed, or with requests pending. It is also dirty when
		// any attached object is dirty, checked recursively.
		boolean isDirty = (_currentStatus == ObjectStatus.LOCAL) || (_currentStatus == ObjectStatus.DIRTY) || getDataLoader().hasRequestsWaiting();
		
		if (!isDirty && _attachedObjects != null)
		{
			for (Map.Entry<String, DataObject> entry : _attachedObjects.entrySet())
			{
				DataObject attachedObject = entry.getValue();
				if (attachedObject.isDirty())
				{
					isDirty = true;
				}
			}
		}
		
		return isDirty;
	}

	public void delete()
	{
		getDataLoader().delete();
	}

	public void reload()
	{
		synchronized (this)
		{
			getDataLoader().fetch();
		}
	}

	/**
	 * Dirty attached objects are saved first, with this object observing them. This object's own
	 * upload waits until a later save() finds none of them dirty.
	 * finishedNetworkOperationForAttachedObject triggers that retry.
	 */
	public void save()
	{
		synchronized (this)
		{
			if (isDirty())
			{
				boolean waitForAttachedObjectBeforeSaving = false;
				if (_attachedObjects != null)
				{
					for (Map.Entry<String, DataObject> entry : _attachedObjects.entrySet())
					{
						DataObject attachedObject = entry.getValue();
						if (attachedObject.isDirty())
						{
							waitForAttachedObjectBeforeSaving = true;
							
							attachedObject.addObserver(this);
							// if we are saving an object before rest of _data, we need to make sure we have save the depending objects first
							attachedObject.save();
						}
					}
				}
				
				if (waitForAttachedObjectBeforeSaving)
				{
					_isWaitingForAttachedObjectsToSave = true;
				}
				else
				{
					_isWaitingForAttachedObjectsToSave = false;
					
					getDataLoader().save();
				}
			}
		}
	}
	
	/**
	 * Observes the object's loader so its server id can be written in once creation completes.
	 */
	private void scheduleObjectForCreation(String parameter, DataObject dataObject)
	{
		if (_objectWaitingForCreation == null)
		{
			_objectWaitingForCreation = new TreeMap<>();
		}
		_objectWaitingForCreation.put(parameter, dataObject);
		dataObject.getDataLoader().addObserver(this);
	}
	
	private void checkForObjectsWaitingForCreation()
	{
		synchronized(this)
		{
			if (_objectWaitingForCreation != null && !_objectWaitingForCreation.isEmpty())
			{
				// Created objects are attached again, which stores their id. Their keys are
				// removed after the loop, because removing inside it would throw
				// ConcurrentModificationException.
				ArrayList<String> objectParametersThatWereCreated = new ArrayList<>(_objectWaitingForCreation.size());
				Iterator<Entry<String, DataObject>> objectIterator = _objectWaitingForCreation.entrySet().iterator();
				while (objectIterator.hasNext())
				{
					Entry<String, DataObject> objectElement = objectIterator.next();
					DataObject object = objectElement.getValue();
					if (!object.existsOnlyLocally())
					{
						attachDataObject(objectElement.getKey(), object);
						objectParametersThatWereCreated.add(objectElement.getKey());
					}
				}
				
				// now lets clean up
				for (String removeKey: objectParametersThatWereCreated)
				{
					_objectWaitingForCreation.remove(removeKey);
				}
			}
		}
	}

	/**
	 * An object without a server id is only scheduled. Its id is written under the key once it
	 * exists on the server.
	 */
	private void attachDataObject(String parameter, DataObject dataObject)
	{
		if (_attachedObjects == null)
		{
			_attachedObjects = new TreeMap<>();
		}
		_attachedObjects.put(parameter, dataObject);
		
		if (dataObject.existsOnlyLocally())
		{
			scheduleObjectForCreation(parameter, dataObject);
		}
		else
		{
			setInt(parameter, dataObject.getId());
		}
	}
	
	@Override
	public void dataObjectStartedNetworkOperation(DataObject object)
	{
		// not relevant
	}

	@Override
	public void dataObjectNetworkProgressChanged(DataObject object, float progress)
	{
		// not relevant
	}

	@Override
	public void dataObjectWasUpdated(DataObject object)
	{
		checkForObjectsWaitingForCreation();
		finishedNetworkOperationForAttachedObject(object);
	}

	/**
	 * If this method/socket was called, object was not saved to the server or does not exist on the server 
	 * @param object
	 */
	@Override
	public void dataObjectDoesNotExist(DataObject object)
	{
		dataObjectDataCouldNotBeLoaded(object, 404, null);
	}

	/**
	 * An attached object that could not be saved ends the save waiting for it (saving again would
	 * only send it again), and this object's observers are told of the failure.
	 */
	@Override
	public void dataObjectDataCouldNotBeLoaded(DataObject object, int statusCode, String errorMessage)
	{
		boolean saveFailed = _isWaitingForAttachedObjectsToSave;
		_isWaitingForAttachedObjectsToSave = false;
		finishedNetworkOperationForAttachedObject(object);
		if (saveFailed)
		{
			getDataLoader().notifyObserversOfError(statusCode, errorMessage);
		}
	}
	
	/**
	 * Stops observing an attached object once it is clean. Re-runs save() if this object is still
	 * waiting on its attachments.
	 */
	private void finishedNetworkOperationForAttachedObject(DataObject attachedObject)
	{
		if (attachedObject != null)
		{
			boolean doObserve = attachedObject.isDirty();
			if (!doObserve)
			{
				attachedObject.removeObserver(this);
			}
			
			if (_isWaitingForAttachedObjectsToSave)
			{
				// lets call save again to check if all other attached objects are saved already
				save();
			}
		}
	}

	public void addObserver(DataObjectObserver observer)
	{
		getDataLoader().addObserver(observer);
	}

	public void removeObserver(DataObjectObserver observer)
	{
		getDataLoader().removeObserver(observer);
	}

}
