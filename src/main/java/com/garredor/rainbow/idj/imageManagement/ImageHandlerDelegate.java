package com.garredor.rainbow.idj.imageManagement;

import android.graphics.Bitmap;

/**
* Must be implemented by any class that needs to receive image data from the ImageManager
*/
public interface ImageHandlerDelegate {
	/**
	 * Get the actual width of the view that displays the image.
	 */
	public int getDisplayWidth();

	/**
	 * Get the actual height of the view that displays the image.
	 */
	public int getDisplayHeight();
	
	
	/**
	 * Get called by the Image Manager if there is a local/cached that could be used
	 * @param p_img
	 * @param p_url
	 */
	public void foundLocalCachedImage(Bitmap p_img, String p_url);

	/**
	 * Get called by the Image Manager after a successful network request
	 * @param p_img
	 * @param p_url
	 */
	public void downloadHasSucceeded(Bitmap p_img, String p_url);
	
	/**
	 * Get called by the Image Manager if the download fails
	 * @param p_url
	 */
	public void downloadHasFailedWithMessage(String message, String p_url);
	
	
	/**
	 * Get called by the Image Manager when it has received the download request
	 * @param p_url
	 */
	public void downloadHasStartedForUrl(String p_url);
}
