package com.garredor.rainbow.idj.model.retriever;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * Always sends POST, and Volley form-encodes the map given at construction as the request body
 * because getParams returns it. The map is stored as passed.
 */
public class StringPostRequest extends StringRequest {
    private final Map<String, String> _postData;

    public StringPostRequest(String url, Map<String, String> postData, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        _postData = postData;
    }

    @Override
    protected Map<String, String> getParams()
            throws AuthFailureError {
        return _postData;
    }
}
