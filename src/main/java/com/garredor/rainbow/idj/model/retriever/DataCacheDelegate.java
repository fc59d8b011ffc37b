/*
 * Contract for a cache that stores and serves downloaded images keyed by URL and raw server
 * responses keyed by data request, and can write itself to disk.
 */
package com.garredor.rainbow.idj.model.retriever;

import android.graphics.Bitmap;

public interface DataCacheDelegate {
	boolean hasImageForUrl(String imageUrl);
	void saveImageData(Bitmap image, String imageUrl);
	Bitmap imageForUrl(String imageUrl);
	boolean shouldUpdateImageForUrl(String imageUrl);
	
	RB_DataRecord getDataRecordForRequest(RB_DataRequest request);
	void shouldCacheDownloadResult(String serverContent, RB_DataRequest request);

	void backupCacheToDisk();
}
