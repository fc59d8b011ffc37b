/*
 * Binds one DataObject of type T to the REST layer: it builds the object reflectively from JSON,
 * and turns save, fetch, delete and upload calls into NetworkRequests run by the RestApi held in
 * ApiProtocol. As the Callback, it receives the results, unwraps the JSON found under the key
 * matching the lower-cased simple class name, and merges it into the object. Observers are told of
 * network start, progress, update and error. A file upload for an object that exists only locally
 * is parked as the single waiting request, and is started after a later response once the object
 * exists on the server.
 */
package com.garredor.rainbow.api.retriever;

import com.garredor.rainbow.api.types.DataObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

//T: Data type
public class DataObjectLoader<T extends DataObject > implements Callback {
    /**
     * T must have a public constructor taking a JSONObject, or setJSONObject cannot build the
     * object.
     */
    Class<T> _dataType;
    /**
     * Cached lower-cased simple class name, used both as the request's type name and as the
     * response key to unwrap.
     */
    String _typeName;
    /**
     * Created on first use by getObserverList; observers are kept without duplicates.
     */
    ArrayList<DataObjectObserver> _observers;
    T _dataObject;
    /**
     * At most one parked upload; success starts it once the object no longer exists only locally.
     */
    private NetworkRequest<T> _waitingRequest;

    public DataObjectLoader(Class<T> type){
        _dataType = type;
    }

    /**
     * Builds an empty object, so that save sends a creation request with a body.
     */
    public void initForCreation(){
        setJSONObject(new JSONObject());
    }

    /**
     * True while no object is held, so save chooses creation over update in that case too.
     */
    public boolean existsOnlyLocally(){
        return !hasData() || getDataObject().existsOnlyLocally();
    }

    /**
     * Example: a class named UserProfile gives "userprofile", which is computed once and then
     * reused.
     */
    public String  getTypeName(){
        if (_typeName==null){
            _typeName=_dataType.getSimpleName().toLowerCase();
        }
        return _typeName;
    }

    /**
     * The identity check avoids re-registering the same object; a new object is told that this
     * loader owns it.
     */
    public void setDataObject(T data){
        if (_dataObject!=data){
            _dataObject = data;
            _dataObject.setDataLoader(this);
        }
    }

    /**
     * The first call constructs T from the JSON, and later calls merge into the existing object. A
     * reflection failure only prints the stack trace and leaves hasData false.
     */
    public void setJSONObject(JSONObject jsonData){
        if (!hasData()){
            try {
                Constructor<T> constructor =  _dataType.getConstructor(JSONObject.class);
                setDataObject(constructor.newInstance((jsonData)));
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            _dataObject.setJSONData(jsonData);
        }
    }

    public void notifyObserversOfNetworkStart(){
        List<DataObjectObserver> observers = getObserverList();
        for( DataObjectObserver o : observers){
            o.dataObjectStartedNetworkOperation(this.getDataObject());
        }
    }

    public void notifyObserversOfUpdate(){
        List<DataObjectObserver> observers = getObserverList();
        for( DataObjectObserver o : new ArrayList<DataObjectObserver>(observers)){ // an observer may add or remove observers
            o.dataObjectWasUpdated(this.getDataObject());
        }
    }

    public void notifyObserversOfProgress(float progress){
        List<DataObjectObserver> observers = getObserverList();
        for( DataObjectObserver o : observers){
            o.dataObjectNetworkProgressChanged(this.getDataObject(),progress);
        }
    }

    /**
     * A 404 is reported as a missing object, for example on a fetch of an unknown id; any other
     * status, including -1 from transport errors, is reported as a load failure.
     */
    public void notifyObserversOfError(int status, String body){
        List<DataObjectObserver> observers = getObserverList();
        for( DataObjectObserver o : new ArrayList<DataObjectObserver>(observers)){
            if (status==404) {
                o.dataObjectDoesNotExist(this.getDataObject());
            } else {
                o.dataObjectDataCouldNotBeLoaded(this.getDataObject(), status,body);
            }
        }
    }

    public boolean hasRequestsWaiting(){
        return _waitingRequest!=null;
    }

    /**
     * Uploads for objects not yet on the server wait until a later success shows the object
     * exists (and gives them its id); only one waiting request is kept, so a newer one replaces
     * the old one.
     */
    public void uploadFileForObject(String path, String mimeType){
        NetworkRequest<T> newRequest = NetworkRequest.networkRequestForFileUpload(_dataType,path,mimeType);
        if (!existsOnlyLocally()){
            newRequest.setObjectId(getDataObject().getId());
            startNetworkRequest(newRequest);
        } else {
            _waitingRequest = newRequest;
        }
    }

    public T getDataObject(){
        return _dataObject;
    }

    public void addObserver(DataObjectObserver observer){
        if (observer !=null) {
            ArrayList<DataObjectObserver> observers = getObserverList();
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void removeObserver(DataObjectObserver observer){
        ArrayList<DataObjectObserver> observers = getObserverList();
        observers.remove(observer);
    }

    /**
     * Synchronized, so that concurrent starts do not interleave. Starting the parked request
     * clears it first, so that the success handler does not start it a second time.
     */
    public synchronized void startNetworkRequest(NetworkRequest request){
        if (request==_waitingRequest){
            _waitingRequest = null;
        }
        notifyObserversOfNetworkStart();
        request.setTypeName(getTypeName());
        RestApi apiObject = ApiProtocol.GetInstance().getApi();
        Logger.getLogger("DataObjectLoader").log(Level.INFO, "startNetworkRequest :"+request.toString());
        // Creation, update, delete and fetch all expect a text reply; only the file actions use
        // the file routines.
        switch(request.getActionType()){
            case CREATION:
            case UPDATE:
            case DELETE:
            case FETCH:
                apiObject.downloadStringFor(request,this);
                break;
            case FILE_UPLOAD:
                apiObject.uploadFileFor(request, this);
                break;
            case FILE_DOWNLOAD:
                apiObject.downloadFileFor(request, this);
                break;
        }
    }

    public void downloadFileAtUrl(String url, String fileName){
        // A custom URL request gets the FILE_DOWNLOAD action here, so the switch in
        // startNetworkRequest sends it to downloadFileFor.
        NetworkRequest request = NetworkRequest.networkRequestForCustomURL(url);
        request.setFilePath(fileName);
        request.setActionType(NetworkRequest.RequestActionType.FILE_DOWNLOAD);
        notifyObserversOfNetworkStart();
        Logger.getLogger("DataObjectLoader").log(Level.INFO, "downloadFileAtUrl :"+request.toString());
        startNetworkRequest(request);
    }

    private ArrayList<DataObjectObserver> getObserverList() {
        if (_observers == null) {
            _observers = new ArrayList<DataObjectObserver>();
        }
        return _observers;
    }

    public boolean hasData() {
        return _dataObject != null;
    }

    @Override
    public void success(Object body, int status, NetworkRequest request) {
        // A status of 300 or more is rerouted to failure even when it arrives through success.
        if (status >= 300){
            this.failure(new ApiError(body,status),request);
        } else {
            // Records whether observers or the object were already informed, so the generic
            // success hook is not also called.
            boolean objectWasNotifiedOfSuccess= false;
            switch (request.getActionType()){
                case DELETE:
                    objectDeleted();
                    objectWasNotifiedOfSuccess= true;
                    break;
                case FILE_DOWNLOAD:
                    getDataObject().processSuccessfullyDownloadedFile(request);
                    break;
                // Creation, update and fetch replies land here; a body that is not a String skips
                // parsing and reaches the generic hook.
                default:
                    if (body instanceof String) {
                        JSONObject mainObject = null;
                        try {
                            JSONObject jobj = new JSONObject((String) body);
                            Iterator<String> it = jobj.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                Object value = jobj.get(key);
                                // Example: for type "userprofile", a reply {"UserProfile":{...}}
                                // matches regardless of case; if several keys match, the last one
                                // iterated wins.
                                if (key.equalsIgnoreCase(getTypeName()) && value instanceof JSONObject) {
                                    mainObject = (JSONObject) value;
                                }
                            }
                        } catch (JSONException e) {
                            ApiError err = new ApiError(e.getLocalizedMessage(), status);
                            this.failure(err, request);
                            // The observers were told of the failure: no success hook follows
                            objectWasNotifiedOfSuccess = true;
                        }
                        // A reply without a matching object key, such as {} or {"status":"ok"},
                        // falls through to aNetworkOperationWasSuccessfull instead.
                        if (mainObject != null) {
                            setJSONObject(mainObject);
                            objectWasNotifiedOfSuccess = true;
                        }
                    }
            }
            if (!objectWasNotifiedOfSuccess){
                getDataObject().aNetworkOperationWasSuccessfull();
            }
        }

        // Runs after every response that reaches success, including those rerouted to failure.
        // Example: a creation reply gives the object its id, existsOnlyLocally turns false, and
        // the parked upload receives that id and starts.
        if (!existsOnlyLocally() && _waitingRequest!=null){
            if (hasData()){
                _waitingRequest.setObjectId(getDataObject().getId());
            }
            startNetworkRequest(_waitingRequest);
        }
    }

    @Override
    public void failure(ApiError error, NetworkRequest request) {
        notifyObserversOfError(error.getStatus(),error.getBody());
    }

    @Override
    public void progressChanged(float progress,NetworkRequest request) {
        notifyObserversOfProgress(progress);
    }

    /**
     * Does nothing here; the DELETE branch of success calls it before skipping the generic success
     * hook.
     */
    public void objectDeleted(){

    }

    /**
     * Without a held object there is no id to delete, so no request is made.
     */
    public void delete(){
        if (hasData()) {
            NetworkRequest request = NetworkRequest.networkRequestForObjectDelete(_dataType,_dataObject.getId());
            startNetworkRequest(request);
        }
    }

    public void fetch(){
        // Requires a held object, because its id names the resource to fetch.
        NetworkRequest request = NetworkRequest.networkRequestForObjectFetch(_dataType,getDataObject().getId());
        startNetworkRequest(request);
    }

    /**
     * An object known to the server is updated, and one that exists only locally (or is absent) is
     * created; the object is attached as the body only when present.
     */
    public void save(){
        NetworkRequest request;
        if (!existsOnlyLocally()){
            request = NetworkRequest.networkRequestForObjectUpdate(_dataType);
        } else {
            request = NetworkRequest.networkRequestForObjectCreation(_dataType);
        }
        if (request!=null) {
            if (hasData()){
                request.setBody(_dataObject);
            }
            startNetworkRequest(request);
        }
    }
}
