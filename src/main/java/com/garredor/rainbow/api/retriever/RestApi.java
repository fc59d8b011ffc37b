package com.garredor.rainbow.api.retriever;

/**
 * The transport that ApiProtocol hands the NetworkRequests to.
 */
public interface RestApi {

    /**
     * Prefixed to the request paths that start with "/".
     */
    String getBaseUrl();

    void downloadStringFor(NetworkRequest request, Callback<String> callback);

    void uploadFileFor(NetworkRequest request, Callback<String> callback);

    /**
     * Reports the path of the downloaded file as the body of the success.
     */
    void downloadFileFor(NetworkRequest request, Callback<String> callback);
}
