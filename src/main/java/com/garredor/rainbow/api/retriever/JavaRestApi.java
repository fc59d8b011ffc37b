package com.garredor.rainbow.api.retriever;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class JavaRestApi implements RestApi {

    /**
     * Public and mutable; request paths starting with "/" are prefixed with it.
     */
    public static String API_BASE_URL = "http://api.service.example";

    @Override
    public String getBaseUrl() {
        return API_BASE_URL;
    }

    @Override
    public void downloadStringFor(NetworkRequest request, Callback<String> callback) {
        try {

            HttpURLConnection con = prepareConnectionForRequest(request);

            // This call sends the request and waits for the status.
            int responseCode = con.getResponseCode();
            System.out.println("\nSending '" + request.getHttpMethod() + "' request to URL : " + request.getUrlPath());
            System.out.println("Response Code : " + responseCode);

            String responseString = readInputFromConnection(con);
            handleResponseCallBack(responseCode, responseString, request, callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uploadFileFor(NetworkRequest request, Callback<String> callback) {

        try {

            HttpURLConnection con = prepareConnectionForRequest(request);

            // writeBytes keeps only the low byte of each char, so the body passes unchanged only
            // if it is ASCII.
            String urlParameters = request.getBodyAsText();

            // Send request body
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            System.out.println("\nSending '" + request.getHttpMethod() + "' request to URL : " + request.getUrlPath());
            System.out.println("Data : " + urlParameters);
            System.out.println("Response Code : " + responseCode);

            String responseString = readInputFromConnection(con);
            handleResponseCallBack(responseCode, responseString, request, callback);

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    @Override
    public void downloadFileFor(NetworkRequest request, Callback<String> callback) {

    }

    private HttpURLConnection prepareConnectionForRequest(NetworkRequest request) throws Exception{
        String realUrlString = request.getUrlPath();
        if (realUrlString.startsWith("/")) {
            realUrlString = getBaseUrl() + realUrlString;
        }
        URL url = new URL(realUrlString);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        // optional default is GET
        con.setRequestMethod(request.getHttpMethod());


        return con;
    }


    private String readInputFromConnection(URLConnection connection) throws IOException {

        InputStream stream;
        // Error responses carry their body on the error stream
        if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
            stream = ((HttpURLConnection) connection).getErrorStream();
            // An error response without a body yields an empty string.
            if (stream == null) {
                return "";
            }
        } else {
            stream = connection.getInputStream();
        }
        BufferedReader in = new BufferedReader(
                new InputStreamReader(stream));
        String inputLine;
        StringBuilder response = new StringBuilder();

        // readLine drops line breaks, so lines are joined without separators; JSON bodies still
        // parse.
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        return response.toString();
    }
    
    private void handleResponseCallBack(int responseCode, String responseBody, NetworkRequest request, Callback<String> callback) {
        // Only 2xx reaches success: 204 gives 204 - 4 = 200, while 302 gives 300 and goes to
        // failure.
        if (responseCode - (responseCode % 100) != 200) {
            callback.failure(new ApiError(responseBody, responseCode), request);
        } else {
            callback.success(responseBody, responseCode, request);
        }
    }
}
