package com.garredor.rainbow.api.retriever;

import com.garredor.rainbow.api.types.DataObject;

/**
 * Description of a network request, such as a data fetch to the server or a file download.
 */
public class NetworkRequest<T>
{
    // Retrieval parameters
    private String _typeName;
    private String _url;
    /**
     * -1 means no particular object. getUrlPath appends an id segment for any value of 0 or more,
     * so id 0 still produces "/0".
     */
    private int _objectId = -1;

    // Request description
    private String _urlTail;
    private Class<T> _dataType;

    // Request execution parameters
    private RequestActionType _actionType;
    private String _mimeType;
    private DataObject _body;
    private String _filePath;
    private String _httpMethod;

    /**
     * Type of request to perform
     */
    enum RequestActionType
    {
        CREATION,
        UPDATE,
        FETCH,
        DELETE,
        FILE_UPLOAD,
        FILE_DOWNLOAD
    }

    ///////////////
    // Accessors //
    ///////////////

    /**
     * Data type of the expected object.
     * Its simple name is used to automatically build the API URL if none is manually specified.
     */
    public Class<T> getDataType()
    {
        return _dataType;
    }

    public void setDataType(Class<T> dataType)
    {
        _dataType = dataType;
        // The type name is derived only when none is set yet. Calling setTypeName before
        // setDataType keeps a custom name.
        if (_typeName == null)
        {
            // For example, a class named "Event" gives the type name "event" and, through
            // getUrlPath, the path "/events".
            setTypeName(_dataType.getSimpleName().toLowerCase());
        }
    }

    /**
     * Name of the simple value type expected from the server (auto-generated from the normal data type for complex objects)
     */
    public String getTypeName()
    {
        return _typeName;
    }

    public void setTypeName(String typeName)
    {
        _typeName = typeName;
        urlNeedsRefresh();
    }

    /**
     * ID of the requested object ID : -1 means no particular object to be retrieved.
     */
    public int getObjectId()
    {
        return _objectId;
    }

    /**
     * Clears a generated URL path so that it gets rebuilt; a full custom URL is kept as is.
     */
    private void urlNeedsRefresh()
    {
        // A value starting with "/" is treated as a path built by getUrlPath and is rebuilt on
        // next access. Any other value, such as a full URL from the custom or download factories,
        // is kept.
        if (_url != null && _url.startsWith("/"))
        {
            _url = null;
        }
    }

    public void setObjectId(int objectId)
    {
        _objectId = objectId;
        urlNeedsRefresh();
    }

    /**
     * The data object to be used as body for PUT or POST requests
     */
    public DataObject getBody()
    {
        return _body;
    }

    public void setBody(DataObject body)
    {
        _body = body;
        // Only a positive body id is copied. A body with id 0 or less leaves the object id
        // unchanged, so a creation request keeps a URL without an id segment.
        if (_body.getId() > 0)
        {
            setObjectId(_body.getId());
        }
    }

    /**
     * Type of this request : defines used URLs and HTTP method
     */
    public RequestActionType getActionType()
    {
        return _actionType;
    }

    public void setActionType(RequestActionType type)
    {
        _actionType = type;
        switch (_actionType)
        {
            case FETCH:
                _httpMethod = "GET";
                break;
            case FILE_UPLOAD:
            case CREATION:
                _httpMethod = "POST";
                break;
            case UPDATE:
                _httpMethod = "PUT";
                break;
            case DELETE:
                _httpMethod = "DELETE";
                break;
            // Only FILE_DOWNLOAD reaches this branch with the current enum values.
            default:
                // GET by default (file downloads)
                _httpMethod = "GET";
        }
    }

    /**
     * MIME type for multipart files upload
     */
    public String getMimeType()
    {
        return _mimeType;
    }

    public void setMimeType(String mimeType)
    {
        _mimeType = mimeType;
    }

    /**
     * Path of the file to be uploaded, or to be downloaded to.
     * (Set at initialisation)
     */
    public String getFilePath()
    {
        return _filePath;
    }

    public void setFilePath(String filePath)
    {
        _filePath = filePath;
    }

    /////////////////////////
    // Factory initializers
    /////////////////////////

    /**
     * Creates a new request for a custom API URL
     *
     * @param url Full request URL
     *
     * @return new NetworkRequest instance
     */
    public static NetworkRequest networkRequestForCustomURL(String url)
    {
        NetworkRequest req = new NetworkRequest();
        req.setActionType(RequestActionType.FETCH);
        // The URL is assigned directly, without urlNeedsRefresh. A full URL that does not start
        // with "/" survives later calls to the setters.
        req._url = url;
        return req;
    }

    /**
     * Creates a new request fetching a data type with an ID
     *
     * @param dataType Class of type T to be fetched
     * @param objectId the id of the object to fetch
     *
     * @return new NetworkRequest instance
     */
    public static <T> NetworkRequest networkRequestForObjectFetch(Class<T> dataType, int objectId)
    {
        NetworkRequest<T> req = new NetworkRequest<>();
        req.setActionType(RequestActionType.FETCH);
        req.setDataType(dataType);
        req.setObjectId(objectId);
        return req;
    }

    /**
     * Creates a new request to delete a data type with an ID
     *
     * @param dataType Class of type T to be deleted
     * @param objectId the id of the object to delete
     *
     * @return new NetworkRequest instance
     */
    public static <T> NetworkRequest networkRequestForObjectDelete(Class<T> dataType, int objectId)
    {
        NetworkRequest<T> req = new NetworkRequest<>();
        req.setActionType(RequestActionType.DELETE);
        req.setDataType(dataType);
        req.setObjectId(objectId);
        return req;
    }

    /**
     * Creates a new request to create an object of a data type
     *
     * @param dataType Class of type T to be created
     *
     * @return new NetworkRequest instance
     */
    public static <T> NetworkRequest networkRequestForObjectCreation(Class<T> dataType)
    {
        NetworkRequest<T> req = new NetworkRequest<>();
        req.setActionType(RequestActionType.CREATION);
        req.setDataType(dataType);
        return req;
    }

    /**
     * Creates a new request to update an object of a data type
     *
     * @param dataType Class of type T to be updated
     *
     * @return new NetworkRequest instance
     */
    public static <T> NetworkRequest networkRequestForObjectUpdate(Class<T> dataType)
    {
        NetworkRequest<T> req = new NetworkRequest<>();
        req.setActionType(RequestActionType.UPDATE);
        req.setDataType(dataType);
        return req;
    }

    /**
     * Creates a new request to upload a file
     *
     * @param dataType Class of type T to be fetched
     * @param filePath Path to the file to upload
     * @param mimeType MIME type of the uploaded file
     *
     * @return new NetworkRequest instance
     */
    public static <T> NetworkRequest<T> networkRequestForFileUpload(Class<T> dataType, String filePath, String mimeType)
    {
        NetworkRequest<T> req = new NetworkRequest<>();
        req.setActionType(RequestActionType.FILE_UPLOAD);
        req.setDataType(dataType);
        req.setFilePath(filePath);
        req.setMimeType(mimeType);
        return req;
    }

    /**
     * Creates a new request to download a file
     *
     * @param url      URL of the file to download
     * @param filePath Path to the file to download to
     *
     * @return new NetworkRequest instance
     */
    public static NetworkRequest networkRequestForFileDownload(String url, String filePath)
    {
        NetworkRequest req = new NetworkRequest<>();
        req.setActionType(RequestActionType.FILE_DOWNLOAD);
        req.setFilePath(filePath);
        req._url = url;
        return req;
    }

    /**
     * HTTP method to be used for this request
     */
    public String getHttpMethod()
    {
        return _httpMethod;
    }

    /**
     * The tail part of the API URL to call
     */
    public String getUrlPath()
    {
        // The path is built lazily and cached in _url. The setters clear it again through
        // urlNeedsRefresh. For example, type name "event", id 12 and a FILE_UPLOAD action give
        // "/events/12/uploads/file", followed by the tail if one is set.
        if (_url == null)
        {
            _url = "/" + _typeName + "s";
            if (_objectId >= 0)
            {
                _url += "/" + _objectId;
            }
            if (_actionType == RequestActionType.FILE_UPLOAD)
            {
                _url += "/uploads/file";
            }
            if (_urlTail != null)
            {
                _url += _urlTail;
            }
        }
        return _url;
    }

    // Adds an additional text to the default server url (for additional filter for example)

    public void setUrlTail(String urlTail)
    {
        // The tail is appended last, after the id and upload segments.
        _urlTail = urlTail;
        urlNeedsRefresh();
    }

    public String getBodyAsText()
    {
        String textBody = "";

        if (_body != null)
        {
            // The body is wrapped under the type name as its key, e.g. {"event":{...}}. Without a
            // body, the result is an empty string.
            textBody = "{\"" + getTypeName() + "\":" + _body.getAsJsonString() + "}";
        }

        return textBody;
    }

    @Override
    public String toString()
    {
        // getUrlPath caches the built URL, so calling toString also fixes _url until the next
        // setter call.
        return "NetworkRequest : (" + getHttpMethod() + ")" + getUrlPath() + " body : " + getBodyAsText();

    }
}
