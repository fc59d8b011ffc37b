package com.garredor.rainbow.idj.gui.customActivities.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * QR code scanner: the camera preview of the ZBar scanner view. A scanned code is opened like any
 * link of the app (internal links open their screen), then the scanner closes.
 */
public class ScannerActivity extends Activity implements ZBarScannerView.ResultHandler {

	private ZBarScannerView _scannerView;

	/**
	 * The scanner needs a camera, front or back.
	 */
	public static boolean canBeRunOnThisDevice(Context context) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			_scannerView = new ZBarScannerView(this);
			setContentView(_scannerView);
		} catch (LinkageError e) {
			// The ZBar decoder is a native library, missing for some processors
			TextView message = new TextView(this);
			message.setText(R.string.scanner_unavailable);
			setContentView(message);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_scannerView != null) {
			_scannerView.setResultHandler(this);
			_scannerView.startCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (_scannerView != null) {
			_scannerView.stopCamera();
		}
	}

	@Override
	public void handleResult(Result result) {
		Tools.openWebPage(this, result.getContents());
		finish();
	}
}
