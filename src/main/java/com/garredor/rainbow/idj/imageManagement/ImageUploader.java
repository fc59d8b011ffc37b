/*
 * Uploads an image file as a multipart/form-data POST in an AsyncTask and reports to an
 * ImageUploadDelegate. doInBackground first builds the whole body in memory: one part per extra
 * parameter, then the image re-encoded as JPEG, optionally shrunk to _maxSize. It then sends the
 * body with up to three tries and parses the reply as JSON. The lifecycle callbacks relay the
 * start, fixed progress steps and the outcome, which counts as success only when the reply's
 * status is OK.
 */
package com.garredor.rainbow.idj.imageManagement;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;

import com.garredor.rainbow.idj.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader extends AsyncTask<Void, Double, JSONObject> {
	
	ImageUploadDelegate _delegate;
	String _imagePath;
	String _url;
	TreeMap<String, String> _extraParams;
	Pair<Integer,Integer> _maxSize;
	
	/**
	 * CONSTRUCT
	 * @param p_imagePath path to the image file to upload
	 * @param p_url
	 * @param p_extraParams
	 * @param p_delegate
	 * @param p_maxSize
	 */
	
	public ImageUploader(String p_imagePath, String p_url, TreeMap<String, String> p_extraParams, ImageUploadDelegate p_delegate, Pair<Integer,Integer> p_maxSize) {
		
		_imagePath = p_imagePath;
		_delegate = p_delegate;
		_url = p_url;
		_extraParams = p_extraParams;
		_maxSize = p_maxSize;
	}
	
	private String readStream(InputStream is) throws IOException
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();

        for(String line = br.readLine(); line != null; line = br.readLine()) {
                sb.append(line).append("\n");
        }
        br.close();

        return sb.toString();
    }
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		
		JSONObject result = null;
		
		boolean redo = true;
		int numtries = 0;
		int maxNumTries = 3;
		
		HttpURLConnection connection = null;
		
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		
		// The boundary comes from the current time in milliseconds; the same value must appear in
		// every part delimiter and in the Content-Type header.
		final String boundary = "" + System.currentTimeMillis();
		
		try {
			if(_extraParams != null) {
				for (String field : _extraParams.keySet()) {
					
					// Example: field "id" with value "7" adds "--<boundary>", then
					// Content-Disposition with name="id", a blank line, then "7", each line ended
					// by CRLF.
					byteOutputStream.write(("--" + boundary + "\r\n").getBytes("UTF8"));
					byteOutputStream.write(("Content-Disposition: form-data; name=\"" + field+ "\"\r\n\r\n").getBytes("UTF8"));
					byteOutputStream.write((_extraParams.get(field) + "\r\n").getBytes("UTF8"));
				}
			}
			
			publishProgress(0.15);

			// Gestion des médias
			Bitmap bm = BitmapFactory.decodeFile(_imagePath);
			// If the file cannot be decoded, no image part is written, and the request still goes
			// out with only the parameters and the closing delimiter.
			if (bm != null) {
				
				if(_maxSize != null) {
					bm = Tools.resizeBitmapIfNeeded(bm, _maxSize.first, _maxSize.second);
				}

				byteOutputStream.write(("--" + boundary + "\r\n").getBytes("UTF8"));
				byteOutputStream.write(("Content-Disposition: form-data; name=\"userImage\"; filename=\""+_delegate.getDestinationFilename()+"\"\r\n").getBytes("UTF8"));
				byteOutputStream.write(("Content-Type: image/jpeg"+"\r\n\r\n").getBytes("UTF8"));
				
				bm.compress(Bitmap.CompressFormat.JPEG, 75, byteOutputStream);
				byteOutputStream.write(("\r\n").getBytes("UTF8"));
			}
			
			// The trailing "--" after the boundary marks the end of the multipart body.
			byteOutputStream.write(("--" + boundary + "--\r\n").getBytes("UTF8"));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		publishProgress(0.25);
		
		// Closing a ByteArrayOutputStream has no effect, so a retry writes the same body again.
		do {
			
			numtries++;
			
			try {
				URL url = new URL(_url);
				
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST"); //force POST even if data == null
				connection.setFixedLengthStreamingMode(byteOutputStream.size());
				connection.setConnectTimeout(120000);
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				connection.setRequestProperty("Content-Length", byteOutputStream.size()+"");
				connection.connect();
				
				OutputStream reqEntity = new BufferedOutputStream(connection.getOutputStream());
				
				byteOutputStream.writeTo(reqEntity);
				
				reqEntity.flush();
				reqEntity.close();
				byteOutputStream.close();
				
				// This is cleared once the body is sent, so a JSONException while parsing ends the
				// loop. An IOException while reading the reply sets it again according to the try
				// count.
				redo = false;
				
				publishProgress(0.65);
				
				InputStream responseStream = new BufferedInputStream(connection.getInputStream());
				String response = readStream(responseStream);
				responseStream.close();
				
				result = new JSONObject(response);
				
				publishProgress(0.95);
			}
			catch (MalformedURLException mue) {
				// the URL will not change, no retry
				redo = false;
			}
			catch (IOException ioe) { 
				// Example: failures on tries 1 and 2 retry, while a failure on try 3 gives 3 < 3,
				// which is false, so the loop ends with result still null.
				redo = ( numtries < maxNumTries );
			} catch (JSONException e) {
				// invalid response, no retry
			}finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		} while (redo);
		
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Double... progress) {
		_delegate.uploadProgressChangedTo(progress[0].floatValue(), this);
	}
	
	@Override
	protected void onPreExecute() {
		_delegate.uploadHasStartedForUploader(this);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if(result == null) {
			_delegate.uploadHasFailedWithMessage("Erreur de t\u00E9l\u00E9chargement", this);
		} else {
			try {
				// getString throws JSONException when "status" is missing. It also throws for a
				// non-OK reply without "error_msg", and both cases end in the format-error
				// message.
				if(result.getString("status").equalsIgnoreCase("OK")) {
					_delegate.uploadHasSucceededForUploader(this);
				} else {
					_delegate.uploadHasFailedWithMessage(result.getString("error_msg"), this);
				}
			} catch (JSONException e) {
				_delegate.uploadHasFailedWithMessage("Erreur de format de r\u00E9ponse", this);
			}
		}
	}
	
}
