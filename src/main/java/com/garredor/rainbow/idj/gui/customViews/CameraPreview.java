package com.garredor.rainbow.idj.gui.customViews;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;

	public CameraPreview(Context context) {
		super(context);
		sharedInit();
	}

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedInit();
	}

	public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sharedInit();
	}

	private void changePreviewSurfaceHolder(SurfaceHolder holder) {
		// A null holder passes through to detach the preview. A real holder is used only once its
		// surface exists.
		if (holder == null || holder.getSurface() != null) {
			try {
				// setCamera must run before surface callbacks arrive. A null camera ends up in the
				// catch below and is only logged.
				mCamera.setPreviewDisplay(holder);
			} catch (Exception e) {
				Log.e(CameraPreview.class.getName(), "Error starting camera preview: " + e.getMessage());
			}
		}
	}

	private void sharedInit() {
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		SurfaceHolder holder = getHolder();

		holder.addCallback(this);
		// Needed for camera preview on old platform versions. The setting is ignored from API 11
		// on.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stop listening to the surface once detached
		getHolder().removeCallback(this);
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		changePreviewSurfaceHolder(holder);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		changePreviewSurfaceHolder(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Notify the camera that we're not holding any display that it can use
		changePreviewSurfaceHolder(null);
	}

}
