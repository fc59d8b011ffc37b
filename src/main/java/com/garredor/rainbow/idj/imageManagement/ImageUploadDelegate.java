package com.garredor.rainbow.idj.imageManagement;

/**
 * Delegate to notify changes in image upload process
 */
public interface ImageUploadDelegate {

	/**
	 * The upload process is starting
	 */
	public void uploadHasStartedForUploader(ImageUploader p_uploader);

	/**
	 * The upload process has succeeded
	 */
	public void uploadHasSucceededForUploader(ImageUploader p_uploader);

	/**
	 * The upload process has failed
	 */
	public void uploadHasFailedWithMessage(String message, ImageUploader p_uploader);

	/**
	 * The upload progress has changed
	 */
	public void uploadProgressChangedTo(float progress,	ImageUploader p_uploader);
	
	/**
	 * File name sent for the image to be uploaded
	 */
	public String getDestinationFilename();
	
}
