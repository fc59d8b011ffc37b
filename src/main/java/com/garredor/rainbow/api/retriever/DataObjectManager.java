/*
 * Singleton factory that builds DataObject instances reflectively and attaches an observer. It can
 * build an object by id and then reload it, build an empty one through the no-argument
 * constructor, or parse one from a JSON string and notify the observer at once. It also walks
 * received JSON arrays recursively, handing each object element to handleReceivedObjectJsonData.
 */
package com.garredor.rainbow.api.retriever;

import com.garredor.rainbow.api.types.DataObject;

import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataObjectManager {
    static DataObjectManager s_instance;

    public static DataObjectManager GetInstance() {
        if (s_instance == null) {
            s_instance = new DataObjectManager();
        }
        return s_instance;
    }

    private DataObjectManager() {

    }

    public void handleReceivedObjectJsonData(JSONObject jobject) {

    }

    /**
     * Nested arrays are recursed and other elements are cast to JSONObject. Example: [{a},[{b}]]
     * hands {a} and then {b} to the object handler; an element that fails to be read is skipped.
     */
    public void handleReceivedArrayJsonData(JSONArray jsonArray) {
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            Object subObject = null;
            try {
                subObject = jsonArray.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (subObject != null) {
                if (!(subObject instanceof JSONArray)) {
                    handleReceivedObjectJsonData((JSONObject) subObject);
                } else {
                    handleReceivedArrayJsonData((JSONArray) subObject);
                }
            }
        }
    }

    /**
     * T needs a public constructor taking an int. If construction fails, null is returned, and no
     * observer is attached and no reload is made.
     */
    public <T extends DataObject> T findDataOfType(Class<T> typeClass, int id, DataObjectObserver observer) {
        T dObject = null;
        try {
            Constructor<T> constructor = typeClass.getConstructor(int.class);
            dObject = constructor.newInstance(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dObject != null) {
            dObject.addObserver(observer);
            dObject.reload();
        }
        return dObject;
    }

    /**
     * The object is not sent anywhere; a later save on it creates it on the server.
     */
    public <T extends DataObject> T createDataOfType(Class<T> typeClass, DataObjectObserver observer) {
        T dObject = null;
        try {
            Constructor<T> constructor = typeClass.getConstructor();
            dObject = constructor.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dObject != null) {
            dObject.addObserver(observer);
        }
        return dObject;
    }

    /**
     * Parse and reflection errors are logged and give null. A null observer is tolerated here, and
     * a given observer receives an update at once because no network call follows.
     */
    public <T extends DataObject> T createDataFromJsonString(Class<T> typeClass, String jData, DataObjectObserver observer) {
        T dObject = null;
        try {
            JSONObject jobj = new JSONObject(jData);
            Constructor<T> constructor = typeClass.getConstructor(JSONObject.class);
            dObject = constructor.newInstance(jobj);
        } catch (Exception e) {
            Logger.getLogger("DataObjectManager").log(Level.SEVERE,e.getMessage());
        }
        if (dObject != null && observer != null) {
            dObject.addObserver(observer);
            observer.dataObjectWasUpdated(dObject);
        }
        return dObject;
    }
}
