/*
 * Cache backed by two in-memory maps loaded from plist files in app-private storage. The store map
 * links a request ID to a two-item list of the HTML-escaped raw response and its save Date. The
 * image map links a full image URL to the Date its bitmap file was written under
 * cacheDir/imgCache. Changes reach disk only when backupCacheToDisk writes both maps back.
 */
package com.garredor.rainbow.idj.model.retriever;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garredor.rainbow.idj.Constantes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;

public class RB_PlistDataStore implements DataCacheDelegate {

	final String k_ImageCacheFolder = "imgCache";

	final String k_StoreCacheFilePath = "storecache.plist";
	final String k_ImageCacheFilePath = "imagecache.plist";

	private HashMap<String, Object> m_ImageCache;

	private HashMap<String, Object> m_StoreCache;

	public RB_PlistDataStore() {

		this.prepareCacheFiles();

		// If either file cannot be opened, both maps start empty, discarding the store map even if
		// it was already parsed.
		try {
			this.m_StoreCache = new PlistManager().parse(Constantes.context.openFileInput(this.k_StoreCacheFilePath));
			this.m_ImageCache = new PlistManager().parse(Constantes.context.openFileInput(this.k_ImageCacheFilePath));
		}
		catch (final FileNotFoundException e) {
			this.m_StoreCache = new HashMap<String, Object>();
			this.m_ImageCache = new HashMap<String, Object>();
			System.err.println("Impossible d'ouvrir le fichier de cache en LECTURE");
		}
	}

	/**
	 * Drops the query string and keeps only the URL path: a URL with path /a/b.png and query v=2
	 * maps to <cacheDir>/imgCache/a/b.png. URLs differing only in query therefore share one file,
	 * and a malformed URL gives null.
	 */
	private String localPathForImageUrl(final String remotePath) {
		String retValue = null;

		try {
			String remotePathTmp = remotePath;
			final int questionMarkPos = remotePath.indexOf("?");
			if (questionMarkPos >= 0) {
				remotePathTmp = remotePath.substring(0, questionMarkPos);
			}

			final URL url = new URL(remotePathTmp);

			retValue = Constantes.context.getCacheDir() + "/" + this.k_ImageCacheFolder + url.getPath();
		}
		catch (final MalformedURLException e1) {
			e1.printStackTrace();
		}

		return retValue;
	}

	@Override
	public void backupCacheToDisk() {
		// Locks on this so the store map is not changed by shouldCacheDownloadResult while it is
		// being written out.
		synchronized (this) {
			try {
				(new PlistManager(this.m_StoreCache)).writeDataToFile(Constantes.context.openFileOutput(this.k_StoreCacheFilePath,
						Context.MODE_PRIVATE));
				(new PlistManager(this.m_ImageCache)).writeDataToFile(Constantes.context.openFileOutput(this.k_ImageCacheFilePath,
						Context.MODE_PRIVATE));
			}
			catch (final FileNotFoundException e) {
				System.err.println("Impossible d'ouvrir le fichier de cache en ECRITURE");
			}
		}
	}

	@Override
	public RB_DataRecord getDataRecordForRequest(final RB_DataRequest dataRequest) {
		ArrayList<Object> data = null;

		synchronized (this) {
			data = (ArrayList<Object>) this.m_StoreCache.get(dataRequest.getID());
		}

		RB_DataRecord record = null;

		// An entry with fewer than two items is treated the same as a cache miss.
		if (data != null && data.size() >= 2) {

			record = new RB_DataRecord(data);
		}

		return record;
	}

	@Override
	public boolean hasImageForUrl(final String url) {
		// Checks the full URL including its query, while the file path ignores the query.
		return this.m_ImageCache.containsKey(url);
	}

	@Override
	public Bitmap imageForUrl(final String url) {
		if (this.hasImageForUrl(url)) {

			final String localPath = this.localPathForImageUrl(url);

			return BitmapFactory.decodeFile(localPath);
		}
		else {
			return null;
		}

	}

	public void prepareCacheFiles() {

	}

	@Override
	public void saveImageData(final Bitmap bitmap, final String url) {
		final String urlLocalPath = this.localPathForImageUrl(url);
		// Splits the local path at its last slash: <cacheDir>/imgCache/a/b.png gives directory
		// <cacheDir>/imgCache/a and file name b.png.
		String fileName = urlLocalPath.substring(urlLocalPath.lastIndexOf("/") + 1);
		String fileLocalPath = "";

		final int pos = urlLocalPath.indexOf(fileName);
		if (pos >= 0) {
			fileLocalPath = urlLocalPath.substring(0, pos - 1);

		}
		else {
			try {
				fileLocalPath = urlLocalPath;

			}
			catch (final Exception e) {
				e.printStackTrace();

				return;
			}
		}

		final File imageDirectory = new File(fileLocalPath);
		imageDirectory.mkdirs();
		final File file = new File(imageDirectory, fileName);
		try {

			// A null bitmap removes both the file and the map entry, so later hasImageForUrl calls
			// return false.
			if (bitmap == null) {
				file.delete();
				this.m_ImageCache.remove(url);

			}
			else {
				final FileOutputStream fOut = new FileOutputStream(file);
				// The format follows the path's extension: png gives PNG, jpg or jpeg give JPEG,
				// anything else falls back to PNG, all at quality 100.
				if (urlLocalPath.endsWith("png")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				}
				else if (urlLocalPath.endsWith("jpg") || urlLocalPath.endsWith("jpeg")) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				}
				else {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				}
				fOut.close();

				// The date is recorded only after the file has been written and closed; a failed
				// write leaves the map unchanged.
				this.m_ImageCache.put(url, new Date());
			}

		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void shouldCacheDownloadResult(final String rawData, final RB_DataRequest p_request) {

		// handle table caching via plist
		// un tableau de deux cases : donnée - date
		if (rawData != null) {
			final ArrayList<Object> array = new ArrayList<Object>();
			System.out.println("ESCAPE : ");
			System.out.println(StringEscapeUtils.escapeHtml4(rawData));
			// The escaped form is what gets stored, and getDataRecordForRequest hands it back
			// without unescaping.
			array.add(StringEscapeUtils.escapeHtml4(rawData));
			array.add(new Date());
			synchronized (this) {
				this.m_StoreCache.put(p_request.getID(), array);
			}

		}
	}

	@Override
	public boolean shouldUpdateImageForUrl(final String url) {
		if (this.hasImageForUrl(url)) {
			final Date imageDate = (Date) this.m_ImageCache.get(url);
			final Date now = new Date();
			// Age in whole seconds since the file was saved; with an interval of 60, an image
			// saved 90 seconds ago needs updating.
			final long diffInSeconds = (now.getTime() - imageDate.getTime()) / 1000;
			return diffInSeconds > Constantes.IMAGE_VALIDITY_INTERVAL;
		}
		else {
			// An image not in the cache reports false here, so callers must check hasImageForUrl
			// separately to decide on a first download.
			return false;
		}

	}

}
