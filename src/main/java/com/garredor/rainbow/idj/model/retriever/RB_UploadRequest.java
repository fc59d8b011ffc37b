/*
 * Accumulates an upload request: a URL string that grows with appended query pairs, an expected
 * response type, a result delegate and optional POST fields. The method code stays 0 until the
 * first addPostData sets it to 1. POST fields are kept both in a sorted map and as
 * "name:value\r\n" text.
 */
package com.garredor.rainbow.idj.model.retriever;

import com.garredor.rainbow.idj.model.datatypes.RB_DataType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeMap;

public class RB_UploadRequest {

	/**
	 * Holds the full URL, including every appended query pair.
	 */
	private StringBuilder _urlBuilder;
	private RB_DataType _responseType;
	private int _httpMethod;
	private RB_UploadHandlerDelegate _uploadDelegate;
	private TreeMap<String, String> _postParams;
	private TreeMap<String, String> _getParams;
	private StringBuilder _postData;

	public RB_UploadRequest ( String url, RB_DataType responseType, RB_UploadHandlerDelegate uploadDelegate ) {
		super();
		this._urlBuilder = new StringBuilder ( url );
		this._responseType = responseType;
		this._uploadDelegate = uploadDelegate;
		this._httpMethod = 0;
		this._getParams = null;
	}

	private void setMethodAsPOST () {
		this._httpMethod = 1;
	}

	public void addGetData ( String urlStringToAddToTheCurrentUrl, String value, boolean encodeUrlParameters ) {
		if( _getParams == null ) {
			_getParams = new TreeMap<String,String>();
		}

		if ( encodeUrlParameters ) {
			try {
				value = URLEncoder.encode ( value, "utf-8" );
			} catch ( UnsupportedEncodingException e ) {
				//Do nothing as we don't manage this exception 
			}
		}
		// Appends "&name=value" and never inserts '?'. Example: base "...?a=1" plus ("b", "x y",
		// true) gives "...?a=1&b=x+y", since URLEncoder encodes a space as '+'.
		_urlBuilder.append("&").append(urlStringToAddToTheCurrentUrl).append("=").append(value);
	}

	/**
	 * Adds the parameter to the POST data and switches the request to POST.
	 */
	public void addPostData ( String name, String value, boolean encodeUrlParameters ) {
		setMethodAsPOST ();
		if( _postParams == null ){
			_postParams = new TreeMap<String, String>();
			_postData = new StringBuilder();
		}
		// A repeated name overwrites its map entry, but the text form below keeps both lines.
		_postParams.put ( name, value );
		_postData.append( name ).append(":").append( value).append("\r\n");
	}

	public int getMethod () {
		return _httpMethod;
	}

	public String getPostData(){
		// Null until the first addPostData call.
		String str = null;
		if( this._postData != null)
			str = this._postData.toString();
		return str;
	}

	/**
	 * @return the _postParams
	 */
	public TreeMap<String, String> getPostParams () {
		return _postParams;
	}

	public RB_DataType getResponseType () {
		return _responseType;
	}

	public RB_UploadHandlerDelegate getUploadDelegate () {
		return _uploadDelegate;
	}


	public String getUrl () {
		return this._urlBuilder.toString();
	}

	public String getUrlParamWithKey ( String key ) {
		String paramValue = null;
		// Returns null while no GET map exists.
		if( this._getParams != null ) {
			paramValue = this._getParams.get ( key );
		}
		return paramValue;
	}

}
