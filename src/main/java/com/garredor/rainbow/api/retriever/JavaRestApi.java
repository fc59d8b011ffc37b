/*
 * Implements RestApi over HttpURLConnection, with each call blocking the calling thread until the
 * reply is read. Paths starting with "/" are prefixed by API_BASE_URL. The reply body comes from
 * the input stream, or from the error stream for codes of 400 and up, and goes to the callback as
 * success only for 2xx codes and as failure otherwise. Any exception becomes a failure with status
 * -1.
 */
package com.garredor.rainbow.api.retriever;

import com.garredor.rainbow.api.tools.FileTools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class JavaRestApi implements RestApi {

    /**
     * Public and not final, so assigning it changes the base for every relative path sent
     * afterwards.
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

            // Creations and updates carry their object, as UTF-8 JSON
            if (request.getBody() != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                OutputStream wr = con.getOutputStream();
                wr.write(request.getBodyAsText().getBytes("UTF-8"));
                wr.close();
            }

            // This call sends the request if it has not been sent, and blocks until the status
            // line arrives.
            int responseCode = con.getResponseCode();
            System.out.println("\nSending '" + request.getHttpMethod() + "' request to URL : " + request.getUrlPath());
            System.out.println("Response Code : " + responseCode);

            String responseString = readInputFromConnection(con);
            handleResponseCallBack(responseCode, responseString, request, callback);

        } catch (Exception e) {
            e.printStackTrace();
            // Status -1 marks an error raised before or while talking to the server, such as an
            // unknown host or an unreadable body.
            callback.failure(new ApiError(e.getLocalizedMessage(), -1), request);
        }
    }

    @Override
    public void uploadFileFor(NetworkRequest request, Callback<String> callback) {

        try {

            HttpURLConnection con = prepareConnectionForRequest(request);

            // The file is sent as the "file" part of a multipart form, its headers in UTF-8.
            File file = new File(request.getFilePath());
            // The timestamp makes each request's boundary differ; the multipart form breaks if the
            // file bytes happen to contain it.
            String boundary = "RainbowUpload" + System.currentTimeMillis();
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Send request body
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                    + "\"\r\nContent-Type: " + request.getMimeType() + "\r\n\r\n").getBytes("UTF-8"));
            // The whole file is held in memory while it is written out.
            wr.write(FileTools.readFile(file));
            // The closing delimiter ends with "--", telling the server that no more parts follow.
            wr.writeBytes("\r\n--" + boundary + "--\r\n");
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            System.out.println("\nSending '" + request.getHttpMethod() + "' request to URL : " + request.getUrlPath());
            System.out.println("File : " + request.getFilePath());
            System.out.println("Response Code : " + responseCode);

            String responseString = readInputFromConnection(con);
            handleResponseCallBack(responseCode, responseString, request, callback);

        } catch (Exception e) {

            e.printStackTrace();
            callback.failure(new ApiError(e.getLocalizedMessage(), -1), request);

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

        // readLine drops the line breaks, so a multi-line body is joined without separators; bytes
        // are decoded with the platform default charset.
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        return response.toString();
    }
    
    private void handleResponseCallBack(int responseCode, String responseBody, NetworkRequest request, Callback<String> callback) {
        // Rounds down to the hundred: 204 gives 200, a success, while 301 gives 300 and 404 gives
        // 400, both failures.
        if (responseCode - (responseCode % 100) != 200) {
            callback.failure(new ApiError(responseBody, responseCode), request);
        } else {
            callback.success(responseBody, responseCode, request);
        }
    }
}
