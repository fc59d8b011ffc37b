package com.garredor.rainbow.api.retriever;

/**
 * The answer of a RestApi to one NetworkRequest.
 */
public interface Callback<T> {

    /**
     * @param body the response body, or the local file path of a file download
     */
    void success(T body, int status, NetworkRequest request);

    void failure(ApiError error, NetworkRequest request);

    void progressChanged(float progress, NetworkRequest request);
}
