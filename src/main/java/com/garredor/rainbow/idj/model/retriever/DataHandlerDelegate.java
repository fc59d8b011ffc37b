/*
 * Callbacks through which data retrieval reports on a request: download start, progress, success
 * or failure, data found in the local cache or online, and a download matching the cached copy.
 */
package com.garredor.rainbow.idj.model.retriever;

import com.garredor.rainbow.idj.model.datatypes.RB_Data;

public interface DataHandlerDelegate {
	
	public void downloadHasFailedWithMessage(String message, RB_DataRequest request);
	
	public void foundData(RB_Data data, RB_DataRequest request);
	public void foundLocalCachedData(RB_Data data, RB_DataRequest request);
	
	public void downloadedDataIsTheSameAsCachedOne(RB_Data data,RB_DataRequest request);
	public void downloadHasStartedForRequest(RB_DataRequest request);
	public void downloadProgressChangedTo(float progress, RB_DataRequest request);
	public void downloadHasSucceeded(RB_Data data,RB_DataRequest request);
}
