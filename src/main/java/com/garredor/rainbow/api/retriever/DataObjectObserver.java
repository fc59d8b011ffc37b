package com.garredor.rainbow.api.retriever;

import com.garredor.rainbow.api.types.DataObject;

/**
 * Told by a DataObjectLoader how the network operations on its DataObject go.
 */
public interface DataObjectObserver<T extends DataObject> {

    void dataObjectStartedNetworkOperation(T object);

    /**
     * @param progress a fraction between 0 and 1
     */
    void dataObjectNetworkProgressChanged(T object, float progress);

    void dataObjectWasUpdated(T object);

    /**
     * The server answered 404.
     */
    void dataObjectDoesNotExist(T object);

    void dataObjectDataCouldNotBeLoaded(T object, int statusCode, String errorMessage);
}
