/*
 * Implements RestApi with three transports: Volley string requests for downloading text, loopj
 * AsyncHttpClient multipart POSTs for uploading files, and an AsyncTask over HttpURLConnection for
 * downloading a file to disk. Each transport turns a path that starts with "/" into an absolute
 * URL under the base URL. Each one reports to the caller's Callback through success or failure
 * with an HTTP status; file downloads also report progress. Results arrive asynchronously through
 * those callbacks rather than as return values.
 */
package com.garredor.rainbow.idj.model.retriever;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garredor.rainbow.api.retriever.ApiError;
import com.garredor.rainbow.api.retriever.NetworkRequest;
import com.garredor.rainbow.api.retriever.RestApi;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class RainbowAPI implements RestApi {
	/**
	 * A single queue per instance, shared by every string request it sends.
	 */
	RequestQueue _volleyQueue;
	private final Context _applicationContext;

    public RainbowAPI(Context applicationContext) {
        _volleyQueue = Volley.newRequestQueue(applicationContext);
        _applicationContext = applicationContext;
    }

    // REST API URL
    public static String API_BASE_URL = "http://api.backoffice.example";


	@Override
	public String getBaseUrl() {
		return API_BASE_URL;
	}

	/**
	 * Example: "/users/3" becomes API_BASE_URL + "/users/3"; a path without a leading "/", such as
	 * an absolute URL, is used unchanged.
	 */
	private String buildUrl ( NetworkRequest networkRequest ) {
        // check if url already build
        String urlPath = networkRequest.getUrlPath();
        if (urlPath.startsWith("/")) {
            urlPath = getBaseUrl() + urlPath;
        }
		return urlPath;
	}

    @Override
    public void downloadFileFor(NetworkRequest networkRequest, com.garredor.rainbow.api.retriever.Callback<String> delegate) {
        // An AsyncTask can be executed only once, so each call builds a new one.
        DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL(delegate, networkRequest);
        downloadFileFromURL.execute();
    }

    @Override
	public void downloadStringFor ( final NetworkRequest networkRequest, final com.garredor.rainbow.api.retriever.Callback<String> delegate ) {
		// Request a string response from the provided URL.
        Log.i("DOWNLOAD", "Request : "+networkRequest.toString());

        StringRequest stringRequest = new StringRequest ( getVolleyCodedHttpMethod(networkRequest.getHttpMethod()), buildUrl(networkRequest), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley's Listener receives only the body, so success is always reported with
                // status 200.
                delegate.success(response, 200, networkRequest);
            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                // Stays -1 when no response arrived at all, for example on a timeout or with no
                // connection.
                int statusCode = -1;
                if (error.networkResponse != null) {
                    statusCode = error.networkResponse.statusCode;
                }
                delegate.failure ( new ApiError(error.getLocalizedMessage(), statusCode), networkRequest );
            }
        })
          {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // A request body is sent as its text's bytes in the platform default charset.
                // Without a body, Volley's default getBody form-encodes getParams for methods that
                // carry a body.
                if (networkRequest.getBody() != null) {
                    return networkRequest.getBodyAsText().getBytes();
                }
                return super.getBody();
            }

            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                // Replaces the default headers with only a JSON Content-Type.
                Map<String, String>  headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
              protected Map<String,String> getParams(){
                  Map<String,String> params = new HashMap<String, String>();
                  // A single field named by the request's type name; it reaches the wire only
                  // through the default getBody.
                  params.put(networkRequest.getTypeName(),networkRequest.getBodyAsText());
                  return params;
              }
        };

        // Add the request to the RequestQueue.
        _volleyQueue.add(stringRequest);
    }


/**
 * Matched case-insensitively; any other verb, such as "PATCH" or "HEAD", falls back to GET.
 */
public int getVolleyCodedHttpMethod(String method) {
    int volleyMethod = Request.Method.GET;
    if (method.equalsIgnoreCase("POST")) {
        volleyMethod = Request.Method.POST;
    } else if (method.equalsIgnoreCase("PUT")) {
        volleyMethod = Request.Method.PUT;
    } else if (method.equalsIgnoreCase("DELETE")) {
        volleyMethod = Request.Method.DELETE;
    }
    return volleyMethod;
}

    @Override
    public void uploadFileFor(final NetworkRequest networkRequest, final com.garredor.rainbow.api.retriever.Callback<String> delegate) {
        Log.i("UPLOAD", "Request : "+networkRequest.toString());
        // A new client per upload; the file goes as multipart field "file".
        AsyncHttpClient client = new AsyncHttpClient();
        File file = new File(networkRequest.getFilePath());
        RequestParams params = new RequestParams();
        try {
            // check : see this if params as param name is a problem
            params.put("file", file);
            client.post(buildUrl(networkRequest), params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                    delegate.failure(new ApiError(throwable.getMessage(), statusCode), networkRequest);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    delegate.success(responseBody, statusCode, networkRequest);
                }
            });
        } catch (FileNotFoundException e) {
            // params.put throws when the file is missing, so failure is reported at once on the
            // calling thread with status -1 and no request is sent.
            delegate.failure(new ApiError(e.getLocalizedMessage(), -1), networkRequest);
        }
    }

    /**
     * Background Async Task to download file
     * */
    class DownloadFileFromURL extends AsyncTask<Void, Float, File> {

        com.garredor.rainbow.api.retriever.Callback<String> _delegate;
        NetworkRequest _networkRequest;
        /**
         * Stays null unless doInBackground catches an exception.
         */
        String _lastError;
        /**
         * Stays -1 if the connection fails before a response code is read.
         */
        int _httpStatus = -1;

        public DownloadFileFromURL(com.garredor.rainbow.api.retriever.Callback<String> delegate, NetworkRequest networkRequest) {
            _delegate = delegate;
            _networkRequest = networkRequest;
        }

        /**
         * Downloading file in background thread
         * */
        @Override

        protected File doInBackground(Void... voids) {
            Log.e("doInBackground ", _networkRequest.toString());
            Log.e("->","File path : " + _networkRequest.getFilePath());
            File file = new File(_networkRequest.getFilePath());

            // Creates the target's parent folders before writing.
            file.getParentFile().mkdirs();

            try {
                URL url = new URL(buildUrl(_networkRequest));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(_networkRequest.getHttpMethod());
                connection.connect();
                // Read before the body: for statuses of 400 and up, getInputStream throws, so the
                // failure still carries a code such as 404.
                _httpStatus = connection.getResponseCode();
                // getting file length
                int lenghtOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

                // Output stream to write file
                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];

                long total = 0;
                int bytesRead;

                while ((bytesRead = input.read(data)) != -1) {
                    total += bytesRead;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress((float) (total * 100) / lenghtOfFile);

                    // writing data to file
                    output.write(data, 0, bytesRead);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                connection.disconnect();

            } catch (Exception e) {
                // Returning null sends onPostExecute to the failure branch with this message.
                _lastError = "Erreur : "+e.getLocalizedMessage();
                return null;
            }
            return file;
        }

        /**
         * Forwards the download progress to the delegate
         * */
        protected void onProgressUpdate(Float... progress) {
            // progress percentage
            _delegate.progressChanged(progress[0], _networkRequest);
        }

        /**
         * After completing background task
         * Reports the result to the delegate
         * **/
        @Override
        protected void onPostExecute(File file) {
            // Runs on the UI thread; success passes the saved file's path, not its content.
            if (file != null && file.exists()) {
                _delegate.success(file.getPath(), _httpStatus, _networkRequest);
            } else {
                _delegate.failure(new ApiError(_lastError, _httpStatus), _networkRequest);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

}
