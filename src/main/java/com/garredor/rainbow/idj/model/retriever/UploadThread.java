package com.garredor.rainbow.idj.model.retriever;

import android.os.AsyncTask;

/**
 * Pairs a data manager with an upload request on an AsyncTask. Its background step does nothing
 * with them and yields a null string.
 */
public class UploadThread extends AsyncTask<Void, Void, String> {
	private final RB_UploadRequest _uploadRequest;
	private final RB_DataManager _dataManager;

	public UploadThread (RB_DataManager dataManager, RB_UploadRequest uploadRequest) {
		_dataManager = dataManager;
		_uploadRequest = uploadRequest;
	}

	@Override
	protected String doInBackground ( Void... params ) {
		return null;
	}
}
