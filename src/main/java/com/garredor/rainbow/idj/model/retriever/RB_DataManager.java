/*
 * Central access point for remote data. findDataForRequest first hands any cached record from the
 * RB_SQLiteDataStore to the delegate, then, when the request demands it or the record is stale,
 * queues a Volley GET whose response is parsed through RB_DataFactory, compared with the cached
 * copy and possibly written back to the store. Uploads go out as POST requests whose replies are
 * parsed and routed to the request's upload delegate. Image work is forwarded to an ImageManager,
 * and the DataCacheDelegate methods forward to the same store, which also serves as the
 * ImageLoader's bitmap cache; one shared instance comes from getInstance.
 */
package com.garredor.rainbow.idj.model.retriever;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.imageManagement.ImageHandlerDelegate;
import com.garredor.rainbow.idj.imageManagement.ImageManager;
import com.garredor.rainbow.idj.imageManagement.ImageUploadDelegate;
import com.garredor.rainbow.idj.model.RB_DataFactory;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_DataType;
import com.garredor.rainbow.idj.model.datatypes.RB_DataUploadResult;

import java.util.TreeMap;

public class RB_DataManager implements DataCacheDelegate{

	/**
	 * Created lazily by getInstance on its first call.
	 */
	private static RB_DataManager instance;
	private RequestQueue _requestQueue;
	private ImageLoader _imageLoader;
	private ImageManager m_ImageManager;
	/**
	 * One store shared by the image manager, the Volley ImageLoader and the cache methods below,
	 * so an entry written through any of them is visible to the others.
	 */
	private DataCacheDelegate m_DataStore;

	/**
	 * Reads only what the local store already holds; it never triggers a network request and
	 * returns whatever imageForUrl returns on a miss.
	 */
	public Bitmap anyLocalImageForUrl(String url) {
		return this.imageForUrl(url);
	}

	@Override
	public void backupCacheToDisk() {
		m_DataStore.backupCacheToDisk();
	}

	/**
	 * Turns one network response into exactly one delegate outcome: failure, "same as cache" or
	 * success. Only the success path may write to the store.
	 */
	private void dispatchResultFromRequest(final RB_DataRequest p_request, final DataHandlerDelegate p_delegate,
			final String rawData) {
		// A null body is reported as a failure with an empty message rather than being passed to
		// the factory.
		if (rawData == null) {
			p_delegate.downloadHasFailedWithMessage("", p_request);
			return;
		}

		final RB_Data formattedData = RB_DataManager.formatRawData(rawData, p_request);

		if (formattedData.isError()) {
			p_delegate.downloadHasFailedWithMessage(formattedData.getErrorMessage(), p_request);
			return;
		}

		boolean askDelegateForNewData = true;
		// The cached raw string is parsed with the same request, so both sides go through the same
		// factory path before being compared.
		final RB_DataRecord dataRecord = m_DataStore.getDataRecordForRequest(p_request);
		if (dataRecord != null) {
			final RB_Data cacheFormattedData = RB_DataManager.formatRawData(dataRecord.getData(), p_request);

			// Equality depends on RB_Data.equals; when the fresh data matches, the store is not
			// rewritten here, so the stored record and its timestamp stay as they were.
			if (cacheFormattedData != null && cacheFormattedData.equals(formattedData)) {
				p_delegate.downloadedDataIsTheSameAsCachedOne(formattedData, p_request);
				// le - les - données téléchargées sont - est les mêmes que celles
				// contenues dans le cache, donc pas la peine de les envoyer,
				// mais on dit au système que les données téléchargées sont les mêmes,
				// qu'il peut mettre à jour le cache au besoin
				askDelegateForNewData = false;
			}
		}
		if (askDelegateForNewData) {
			p_delegate.downloadHasSucceeded(formattedData, p_request);
			// Data the parsed object marks as not cacheable is still delivered to the delegate,
			// just never stored.
			if (formattedData.shouldBeCached()) {
				m_DataStore.shouldCacheDownloadResult(rawData, p_request);
			}
		}
	}

	private void downloadDataForRequest(final RB_DataRequest dataRequest, final DataHandlerDelegate p_delegate) {
		// l'URL peut contenir le jeton, on ne journalise que le type de donnée
		Log.i("NetworkRequest", String.valueOf(dataRequest.getDataType()));
		// The start notification is sent before the request is queued, so it always precedes the
		// response or error callback.
		p_delegate.downloadHasStartedForRequest(dataRequest);
		final StringRequest strReq = new StringRequest(dataRequest.getUrl(), new Response.Listener<String>() {

			@Override
			public void onResponse(final String response) {

				RB_DataManager.this.dispatchResultFromRequest(dataRequest, p_delegate, response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(final VolleyError error) {
				p_delegate.downloadHasFailedWithMessage(error.getLocalizedMessage(), dataRequest);
			}
		});

		// Disables Volley's own HTTP response cache, leaving all caching decisions to m_DataStore
		// and the freshness check in findDataForRequest.
		strReq.setShouldCache(false);
		// Adding request to request queue
		RB_DataManager.this._requestQueue.add(strReq);
	}

	/**
	 * Cette méthode prends des données non manipulable, telles qu'elles ont été téléchargées, et crée un objet manipulable de
	 * type RB_Data
	 * 
	 * @param rawData
	 *            données téléchargées
	 * @param dataRequest
	 *            requête faite pour cet objet, contient des informations sur comment formater les données
	 * @return l'objet manipulable de type RB_Data
	 */
	public static RB_Data formatRawData(final String rawData, final RB_DataRequest dataRequest) {

		// The request's data type alone chooses how the raw string is parsed; the request's URL
		// and parameters play no part.
		return RB_DataFactory.DataForType(dataRequest.getDataType(), rawData);
	}

	private static RB_DataUploadResult formatRawUploadResult(final String rawData, final RB_UploadRequest uploadRequest) {
		// The cast requires the factory to return an RB_DataUploadResult for the upload's response
		// type, otherwise a ClassCastException is thrown inside the response callback.
		return (RB_DataUploadResult) RB_DataFactory.DataForType(uploadRequest.getResponseType(), rawData);
	}

	/**
	 * Accesseur DataManager via Singleton.
	 * 
	 * @return DataManager
	 */
	public static RB_DataManager getInstance() {
		// Constantes.context must already be set, since the constructor uses it for both the
		// request queue and the store.
		if (instance == null) {
			instance = new RB_DataManager();
		}
		return RB_DataManager.instance;
	}

	public RB_DataManager() {

		this._requestQueue = Volley.newRequestQueue(Constantes.context);
		m_DataStore = new RB_SQLiteDataStore(Constantes.context);
		m_ImageManager = new ImageManager(m_DataStore);
		// The cast requires the store object to implement ImageLoader.ImageCache; otherwise
		// construction fails with a ClassCastException.
		this._imageLoader = new ImageLoader(this._requestQueue, (ImageLoader.ImageCache) this.m_DataStore);

	}

	/**
	 * Retourne un objet de type DataRecord, donnée enrichie de la date de téléchargement, ou null si rien n'a été trouvé dans le
	 * cache local
	 * 
	 * @param dr
	 *            requête identifiant la donnée à retourner
	 * @return un objet de type DataRecord, donnée enrichie de la date de téléchargement
	 */
	@Override
	public RB_DataRecord getDataRecordForRequest(final RB_DataRequest dr) {
		return this.m_DataStore.getDataRecordForRequest(dr);
	}

	public ImageLoader getImageLoader() {
		return this._imageLoader;
	}

	@Override
	public boolean hasImageForUrl(final String url) {
		return this.m_DataStore.hasImageForUrl(url);
	}

	@Override
	public Bitmap imageForUrl(final String url) {
		return this.m_DataStore.imageForUrl(url);
	}

	public void registerAppUser(final String userName, final String userEmail, final DataHandlerDelegate dataHandler) {

		final RB_DataRequest rDataRequest = new RB_DataRequest();
		// setDataTypeAndParameters below resets this flag from the data type; for
		// RB_DataTypeRequestCode it sets it to true again, so the request always goes to the
		// network.
		rDataRequest.alwaysUpdateCachedResults();
		// TreeMap keeps the keys sorted, so they are appended to the URL as action, email,
		// message, token.
		final TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("token", SettingsManager.GetInstance().getCurrentSettings().getToken());
		parameters.put("action", "ACTION_USER_REQUEST_CODE");
		parameters.put("email", userEmail);
		parameters.put("message", "Demande d'inscription de l'utilisateur : " + userName
				+ " (demande envoyée depuis un téléphone android)");

		rDataRequest.setDataTypeAndParameters(RB_DataType.RB_DataTypeRequestCode, parameters);

		this.findDataForRequest(rDataRequest, dataHandler);
	}

	/**
	 * The delegate may get two callbacks for one call: foundLocalCachedData first, then the
	 * download outcome. With no record only the download runs; with a fresh record and no forced
	 * update only the cached data is delivered.
	 */
	public void findDataForRequest(final RB_DataRequest p_dataRequest, final DataHandlerDelegate p_dataHandler) {

		boolean downloadDataNow = false;

		final RB_DataRecord record = this.m_DataStore.getDataRecordForRequest(p_dataRequest);
		if (record != null) {
			// Cached data is handed over immediately even when a download will follow, so the
			// caller can show it while fresh data is fetched.
			p_dataHandler.foundLocalCachedData(RB_DataManager.formatRawData(record.getData(), p_dataRequest), p_dataRequest);

			// getAge returns the record's storage time in epoch seconds, which the request
			// compares with its own last-update mark or with the current time.
			if (p_dataRequest.shouldAlwaysUpdateCachedResults()
					|| p_dataRequest.shouldUpdateCachedResult(record.getAge())) {
				downloadDataNow = true;
			}

		}
		else {
			downloadDataNow = true;
		}

		if (downloadDataNow) {
			this.downloadDataForRequest(p_dataRequest, p_dataHandler);
		}

	}

	public void removeImageHandlerForUrl(final ImageHandlerDelegate delegate, final String imageUrl) {
		this.m_ImageManager.removeImageHandlerForUrl(delegate, imageUrl);
	}

	public void retrieveImageWithUrl(final String p_ImageUrl, final ImageHandlerDelegate p_Delegate) {
		this.m_ImageManager.retrieveImageWithUrl(p_ImageUrl, p_Delegate);
	}

	@Override
	public void saveImageData(final Bitmap bitmap, final String id) {
		this.m_DataStore.saveImageData(bitmap, id);
	}

	@Override
	public void shouldCacheDownloadResult(final String rawData, final RB_DataRequest p_request) {
		this.m_DataStore.shouldCacheDownloadResult(rawData, p_request);
	}

	@Override
	public boolean shouldUpdateImageForUrl(final String url) {
		return this.m_DataStore.shouldUpdateImageForUrl(url);
	}

	public void uploadDataForRequest(final RB_UploadRequest uploadRequest) {
		// Uploads skip the store entirely: nothing is looked up before sending and the reply is
		// never cached.
		final StringPostRequest strReq = new StringPostRequest(uploadRequest.getUrl(), uploadRequest.getPostParams(),

		new Response.Listener<String>() {

			@Override
			public void onResponse(final String response) {

				// A null body gets the fixed message "Unknown error" instead of being parsed.
				if (response == null) {
					uploadRequest.getUploadDelegate().uploadHasFailedWithMessage("Unknown error", uploadRequest);
				}
				else {
					final RB_DataUploadResult result = RB_DataManager.formatRawUploadResult(response, uploadRequest);

					// Failure is decided by the parsed result's own error flag, so a successful
					// HTTP reply can still end in uploadHasFailedWithMessage.
					if (result.isError()) {
						uploadRequest.getUploadDelegate().uploadHasFailedWithMessage(result.getErrorMessage(), uploadRequest);
					}
					else {
						uploadRequest.getUploadDelegate().uploadHasSucceeded(result, uploadRequest);
					}
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(final VolleyError error) {
				uploadRequest.getUploadDelegate().uploadHasFailedWithMessage(error.toString(), uploadRequest);
			}
		});

		this._requestQueue.add(strReq);

	}

	public void uploadImage(final String localPath, final String id, final TreeMap<String, String> extraParams,
			final ImageUploadDelegate uploadDelegate, final Pair<Integer, Integer> scale) {

		this.m_ImageManager.uploadImage(localPath, id, extraParams, uploadDelegate, scale);
	}
}
