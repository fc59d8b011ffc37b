/*
 * Implements RestApi with a fixed base URL; the three transfer methods have empty bodies, so they
 * return without invoking the callback they receive.
 */
package com.garredor.rainbow.api.types;

import com.garredor.rainbow.api.retriever.Callback;
import com.garredor.rainbow.api.retriever.NetworkRequest;
import com.garredor.rainbow.api.retriever.RestApi;

public class DebugAPI implements RestApi
{

	@Override
	public String getBaseUrl()
	{
		return "http://tests.vendor.example";
	}

	@Override
	public void downloadStringFor(NetworkRequest request, Callback<String> resultCallback)
	{
		
	}

	@Override
	public void uploadFileFor(NetworkRequest request, Callback<String> resultCallback)
	{
		
	}


	@Override
	public void downloadFileFor(NetworkRequest request, Callback<String> resultCallback)
	{
		
	}
}
