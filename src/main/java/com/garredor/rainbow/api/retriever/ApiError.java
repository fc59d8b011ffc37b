/*
 * Wraps a failed API response as a status code and a message, using the "error_msg" field when the
 * body is a JSON string that has one.
 */
package com.garredor.rainbow.api.retriever;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError {
    private int _status;
    private String _body;

    public ApiError(Object errorBody, int statusCode){
        _body=null;
        if (errorBody instanceof  String){
            try {
                JSONObject jobj = new JSONObject((String)errorBody);
                if (jobj.has("error_msg"))
                    _body = jobj.getString("error_msg");
            } catch (JSONException e) {
            }
        }
        _status=statusCode;
        // A non-String body, text that is not JSON, or JSON without "error_msg" falls back to the
        // body's string form; a null body becomes "null".
        if (_body==null) _body=""+errorBody;
    }

    public int getStatus(){
        return _status;
    }

    public String getBody(){
        return _body;
    }

    public String toString(){
        return "API Error : "+getStatus()+" "+getBody();
    }
}
