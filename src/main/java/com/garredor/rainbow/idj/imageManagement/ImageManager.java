package com.garredor.rainbow.idj.imageManagement;

import android.graphics.Bitmap;
import android.util.Pair;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.model.retriever.APIManager;
import com.garredor.rainbow.idj.model.retriever.DataCacheDelegate;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Generic and reusable helper designed to handle image download and cache usage
 */
public class ImageManager implements ImageHandlerDelegate {
	
	private DataCacheDelegate m_cacheDelegate;
	
	/**
	 * To know for which URL there is a download in progress
	 */
	private ArrayList<String> m_downloads;
	
	/**
	 * To avoid concurrent access to the m_downloads array, we use a lock
	 */
	private Object m_ArrayLock;
	
	
	/**
	 * Maps waiting delegates with their image url
	 */
	private TreeMap<String,ArrayList<ImageHandlerDelegate>> m_waitingImageDataDelegates;
		
	private ThreadPoolExecutor m_threadPool;
	

	
	public ImageManager(DataCacheDelegate cacheDelegate) {
		m_cacheDelegate = cacheDelegate;
		m_downloads = new ArrayList<String>(3);
		m_ArrayLock = new Object();
		m_waitingImageDataDelegates = new TreeMap<String,ArrayList<ImageHandlerDelegate>> (String.CASE_INSENSITIVE_ORDER);
		m_threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
	}
	
	
	/**
	 * Inserts the size after the "-p<digits>" segment, e.g. ".../RessourcesManagement/img-p12.jpg"
	 * at 320x480 becomes ".../RessourcesManagement/img-p12-x320-y480.jpg". A non-positive size, or
	 * no such segment, leaves the URL unchanged.
	 */
	public static String addSizePartToImageUrl(String imgUrl, int w, int h) {
		if(w > 0 && h> 0) {
			return imgUrl.replaceAll("(.*RessourcesManagement.*)(-p[0-9]*)(.*)", "$1$2-x"+w+"-y"+h+"$3");
		} else {
			return imgUrl;
		}
	}
	
	/**
	 * Clears both the waiting list and the in-progress mark, so the next request for this URL
	 * starts a new download. The locks are taken one after the other, never nested.
	 */
	private void downloadIsOverForUrl(String imgUrl) {
		synchronized(m_waitingImageDataDelegates) {
			m_waitingImageDataDelegates.remove(imgUrl);
		}
		synchronized(m_ArrayLock) {
			m_downloads.remove(imgUrl);
		}
	}
	
	/**
	 * URLs that differ only in case count as the same download.
	 */
	private boolean isAlreadyDownloading(String imgUrl) {
		boolean res = false;
		synchronized(m_ArrayLock) {
			for(int i=0; i< m_downloads.size() && !res; i++) {
				res = (m_downloads.get(i).equalsIgnoreCase(imgUrl));
			}
		}
		return res;
	}
	
	/**
	 * Checks if the URL is about a file from the RessourceManagement folder
	 * @param imgUrl
	 * @return
	 */
	public static boolean isImageUrlFromResourceManager(String imgUrl) {
		return (imgUrl.matches(".*RessourcesManagement.*"));
	}
	
	/**
	 * Checks if the URL is about a file from the RessourceManagement folder and already contains a size part
	 * @param imgUrl
	 * @return
	 */
	public static boolean isImageUrlSizeSpecific(String imgUrl) {
		// Accepts "x<digits>-y<digits>" or "resoX=<digits>&resoY=<digits>" anywhere after
		// RessourcesManagement.
		return (imgUrl.matches(".*RessourcesManagement.*(x|resoX=)[0-9]*(-|&)(y|resoY=)[0-9]*.*"));
	}

	
	/**
	 * Getting a local image, with size extension related management
	 * @param imgUrl
	 * @return
	 */
	private Bitmap localImageForUrl(String imgUrl) {
		// Falls back to the cache entry without the size part, so an image cached at another size
		// is used until the sized one exists.
		Bitmap res = m_cacheDelegate.imageForUrl(imgUrl);
		
		if(res == null && ImageManager.isImageUrlSizeSpecific(imgUrl)) {
			res = m_cacheDelegate.imageForUrl(ImageManager.removeSizePartFromImageUrl(imgUrl));
		}
		
		return res;
	}
	
	private RequestQueue _volleyRequestQueue;
	/**
	 * Called only under the m_waitingImageDataDelegates lock, so a single queue is created.
	 */
	private RequestQueue getVolleyRequestQueue() {
		if(_volleyRequestQueue == null) {
			_volleyRequestQueue = Volley.newRequestQueue(Constantes.context);
		}
		return _volleyRequestQueue;
	}
	
	/**
	 * Gives the delegate a cached image if there is one and starts a download when needed
	 * @param requestedImgUrl
	 * @param delegate
	 */
	public void retrieveImageWithUrl(String requestedImgUrl, final ImageHandlerDelegate delegate) {
		
		// Check if the required size is included in the URL
		
		final String imgUrl;
		
		// Only RessourcesManagement URLs without a size get the requesting view's size. The result
		// is both the cache key and the download URL.
		if(ImageManager.isImageUrlFromResourceManager(requestedImgUrl) 
				&& !ImageManager.isImageUrlSizeSpecific(requestedImgUrl)) {
			// add the mobile device screen resolution to the URL
			imgUrl = ImageManager.addSizePartToImageUrl(requestedImgUrl, delegate.getDisplayWidth(), delegate.getDisplayHeight());
		} else {
			imgUrl = requestedImgUrl;
		}
		
		boolean lookForDownload = true;
		
		// If the URL is about a file that is supposed to be in the local assets folder
		// We create the full URL from the rootDataUrl
		// For example ./assets/img/test.jpg becomes <rootDataUrl>/assets/img/test.jpg
		final String finalImgUrl;
		// A bare "./" is kept as is; only a longer relative path is joined to the root URL.
		if(imgUrl.startsWith("./") && imgUrl.length() > 2) {
			finalImgUrl = APIManager.getInstance().getBackOfficeRootDataUrl()+"/"+imgUrl.substring(2);
		} else {
			finalImgUrl = imgUrl;
		}
		
		Bitmap localImg = localImageForUrl(finalImgUrl);
		
		if(localImg != null) {
			
			// Add extra stuff for Crop and resize
	        localImg = Tools.resizeBitmapIfNeeded(localImg, delegate.getDisplayWidth(), delegate.getDisplayHeight());
	        
			// The cached image is delivered even when a download follows, so a delegate can get
			// this call and later downloadHasSucceeded.
			delegate.foundLocalCachedImage(localImg, finalImgUrl);
			
			// If no update is needed
			
			lookForDownload = m_cacheDelegate.shouldUpdateImageForUrl(finalImgUrl);
			
		}
		
		if(lookForDownload) {
			// look for a download in progress
			ArrayList<ImageHandlerDelegate> waitingDelegates = null;
			// The check and the registration happen under one lock. Concurrent callers for the
			// same URL therefore start a single request, and later callers join its waiting list.
			synchronized(m_waitingImageDataDelegates) {
				if(!isAlreadyDownloading(finalImgUrl)) {
					// Lock order is m_waitingImageDataDelegates, then m_ArrayLock
					// (isAlreadyDownloading takes it too). Keep this order anywhere both are held.
					synchronized(m_ArrayLock) {
						m_downloads.add(finalImgUrl);
						waitingDelegates = new ArrayList<ImageHandlerDelegate>(2);
						m_waitingImageDataDelegates.put(finalImgUrl, waitingDelegates);
					}
					
					// Max width and height 0 make Volley decode at full size. Success and failure go
					// through this manager under finalImgUrl, which caches once and resizes for each
					// waiting delegate.
					ImageRequest imageRequest = new ImageRequest(finalImgUrl,
						    new Response.Listener<Bitmap>() {
						        @Override
						        public void onResponse(Bitmap bitmap) {
						        	// Use the inner listener class to send the result back into the right ImageManager
						        	downloadHasSucceeded(bitmap, finalImgUrl);
						        }
						    }, 0, 0, null,
						    new Response.ErrorListener() {
						        @Override
						        public void onErrorResponse(VolleyError error) {
						        	downloadHasFailedWithMessage(error.getLocalizedMessage(), finalImgUrl);
						        }
						    });
					getVolleyRequestQueue().add(imageRequest);
				} else {
					waitingDelegates = m_waitingImageDataDelegates.get(finalImgUrl);
				}
				if(waitingDelegates != null) {
					waitingDelegates.add(delegate);
				}
			}
		}
	}
	
	
	@Override
	public void foundLocalCachedImage(Bitmap p_img, String p_url) {
		// We don't need to do anything here at the moment
	}

	/**
	 * Saves to the cache once, resizes for each waiting delegate, then clears the URL's state.
	 */
	@Override
	public void downloadHasSucceeded(Bitmap p_img, String p_url) {
		// caching
		m_cacheDelegate.saveImageData(p_img, p_url);
		
		ArrayList<ImageHandlerDelegate> delegates = null;
		
		synchronized(m_waitingImageDataDelegates) {
			delegates = m_waitingImageDataDelegates.get(p_url);
		}
		
		for (ImageHandlerDelegate imageHandlerDelegate : delegates) {
			
			Bitmap resized = Tools.resizeBitmapIfNeeded(p_img, imageHandlerDelegate.getDisplayWidth(), imageHandlerDelegate.getDisplayHeight());
			
			imageHandlerDelegate.downloadHasSucceeded(resized, p_url);
		}
		
		// clean up
		downloadIsOverForUrl(p_url);
	}
	

	@Override
	public void downloadHasFailedWithMessage(String message, String p_url) {
		ArrayList<ImageHandlerDelegate> delegates = null;
		
		synchronized(m_waitingImageDataDelegates) {
			delegates = m_waitingImageDataDelegates.get(p_url);
		}
		
		for (ImageHandlerDelegate imageHandlerDelegate : delegates) {
			imageHandlerDelegate.downloadHasFailedWithMessage(message, p_url);
		}
		
		// clean up
		downloadIsOverForUrl(p_url);
	}
	
	
	@Override
	public void downloadHasStartedForUrl(String p_url) {

		ArrayList<ImageHandlerDelegate> delegates = null;
		
		synchronized(m_waitingImageDataDelegates) {
			delegates = m_waitingImageDataDelegates.get(p_url);
		}
		
		for (ImageHandlerDelegate imageHandlerDelegate : delegates) {
			
			imageHandlerDelegate.downloadHasStartedForUrl(p_url);
		}
	}
	

	/**
	 * Only stops notifications to this delegate; the download goes on for the others.
	 */
	public void removeImageHandlerForUrl(ImageHandlerDelegate delegate, String p_url) {
		ArrayList<ImageHandlerDelegate> delegates = null;
		
		synchronized(m_waitingImageDataDelegates) {
			delegates = m_waitingImageDataDelegates.get(p_url);
			
			if(delegates != null) {
				delegates.remove(delegate);
			}
		}	
	}


	@Override
	public int getDisplayWidth() { return 0; }


	@Override
	public int getDisplayHeight() { return 0; }


	public static String removeSizePartFromImageUrl(String imageUrl) {
		// Reverse of the size part, e.g. ".../RessourcesManagement/img-p12-x320-y480.jpg" becomes
		// ".../RessourcesManagement/img-p12.jpg". "&resoX=320&resoY=480" is removed the same way.
		return imageUrl.replaceAll("(.*RessourcesManagement.*)(-|&)(x|resoX=)[0-9]*(-|&)(y|resoY=)[0-9]*(.*)", "$1$6");
	}

	/**
	 * Starts an AsyncTask, so this must be called from the main thread.
	 */
	public void uploadImage(String p_imagePath, String p_url, TreeMap<String, String> p_otherParams, ImageUploadDelegate p_delegate, Pair<Integer,Integer> p_maxSize) {
		ImageUploader uploader = new ImageUploader(p_imagePath, p_url, p_otherParams, p_delegate, p_maxSize);
		uploader.execute();
	}
}
