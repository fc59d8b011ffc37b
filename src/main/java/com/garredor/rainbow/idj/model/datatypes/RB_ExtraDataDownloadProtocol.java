/*
 * Callbacks a data object fires for an extra fetch under a key: downloaded, found locally, or
 * failed with its URL.
 */
package com.garredor.rainbow.idj.model.datatypes;

public interface RB_ExtraDataDownloadProtocol
{
	public void		dataObjectHasDownloadedData(RB_Data sender, String key, RB_Data newData);
	
	public void		dataObjectHasFoundLocalData(RB_Data sender, String key, RB_Data newData);
	
	public void		dataObjectHasFailedDownloadingData(RB_Data sender, String key, String urlString);
}
