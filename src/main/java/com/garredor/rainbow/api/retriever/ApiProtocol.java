/*
 * Holds one lazily created instance through which loaders reach the RestApi given to setApi;
 * getApi returns null until setApi has been called.
 */
package com.garredor.rainbow.api.retriever;

public class ApiProtocol {

    RestApi _apiObject;
    private static ApiProtocol s_instance = null;

    private ApiProtocol(){

    }
    public static ApiProtocol GetInstance(){
        if (s_instance == null){
            s_instance = new ApiProtocol();
        }

        return s_instance;
    }

    public void setApi(RestApi api){
        _apiObject = api;
    }

    public RestApi getApi(){
        return _apiObject;
    }
}
