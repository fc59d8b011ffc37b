package com.garredor.rainbow.idj.gui.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.garredor.rainbow.idj.model.retriever.RB_DataManager;

// Utilise la NetworkImageView de Google
public class AsynchronousImageView extends NetworkImageView {

	private String	_loadedUrl;
	private Path	_imageMask;
	private String	_originalImageUrl;
	private String	_waitingUrl;

	public AsynchronousImageView(Context context) {
		super(context);
	}

	public AsynchronousImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsynchronousImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Returns null while the view has no known size yet
	private String includeSizeInResourcesManagerUrl(String url) {
		String urlWithSizeTag = null;
		int width = getWidth();
		int height = getHeight();

		// Layout params stand in before the first layout. MATCH_PARENT and WRAP_CONTENT are
		// negative, so they still count as an unknown size.
		if (width <= 0 || height <= 0) {
			if (getLayoutParams() != null) {
				width = getLayoutParams().width;
				height = getLayoutParams().height;
			}
		}
		if (width > 0 && height > 0) {
			// Greedy groups make "-p<digits>" the last such run after "RessourcesManagement", and
			// the size goes right after it: "RessourcesManagement/img-p3.png" at 200x100 becomes
			// "RessourcesManagement/img-p3-x200-y100.png". With no such run the URL comes back
			// unchanged.
			urlWithSizeTag = url.replaceAll("(.*RessourcesManagement.*)(-p[0-9]+)(.*)", "$1$2-x" + width + "-y" + height + "$3");
		}

		return urlWithSizeTag;
	}

	private boolean isImageUrlFromResourceManager(String url) {
		return (url != null ? url.matches(".*RessourcesManagement.*") : false);
	}

	private void retryLoadingWaitingUrl() {
		// Retry to load the current waiting image
		if (_waitingUrl != null) {
			tryToLoadImageFromUrl(_waitingUrl);
		}
	}

	private void tryToLoadImageFromUrl(String url) {
		String urlToLoad = url;
		if (isImageUrlFromResourceManager(url)) {
			urlToLoad = includeSizeInResourcesManagerUrl(url);
		}

		if (urlToLoad != null) {
			// Case-insensitive match against the last request. Repeated measure and layout passes
			// do not restart a load for the same sized URL.
			if ((_loadedUrl == null) || ((urlToLoad != null) && (!urlToLoad.equalsIgnoreCase(_loadedUrl)))) {
				setImageUrl(urlToLoad, RB_DataManager.getInstance().getImageLoader());
				_loadedUrl = urlToLoad;
			}
		} else {
			// The unsized original is kept, so a retry rebuilds the URL with the size known by
			// then.
			_waitingUrl = _originalImageUrl;
		}
	}

	public void applyImageMask(Path mask) {
		_imageMask = mask;

	}

	public Bitmap cropBitmapWithPath(Bitmap bitmap, Path maskPath) {
		// Maps the mask from view coordinates to bitmap pixels. A 400px bitmap in a 200px view
		// gives a scale of 2. The view needs a non-zero size here.
		float horizontalScale = (float) bitmap.getWidth() / this.getWidth();
		float verticalScale = (float) bitmap.getHeight() / this.getHeight();

		// Scale the path
		Bitmap croppedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(croppedBitmap);

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.postScale(horizontalScale, verticalScale);

		Path scaledPath = new Path(maskPath);
		scaledPath.transform(scaleMatrix);

		// Draw the result
		canvas.clipPath(scaledPath);
		canvas.drawBitmap(bitmap,
				new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				null);

		return croppedBitmap;
	}

	public void loadImageFromURLString(String url) {
		_originalImageUrl = url;
		// Drops any URL still pending from an earlier call, so only the latest request can be
		// retried.
		_waitingUrl = null;
		tryToLoadImageFromUrl(url);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		retryLoadingWaitingUrl();
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean measuredByDrawable = false;
		Drawable drawable = getDrawable();

		// Layout params must be set here. This branch runs only for WRAP_CONTENT height.
		if ((drawable != null) && (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Height follows the drawable's aspect ratio: width 300 with a 200x100 drawable gives
			// 150. It is then capped by the max height, and 320 is used below API 16.
			int height = (int) Math.ceil((float) width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
			final int defaultMaxHeight = 320;
			int maxHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? getMaxHeight() : defaultMaxHeight;
			if (maxHeight > 0) {
				height = Math.min(height, maxHeight);
			}

			setMeasuredDimension(width, height);
			measuredByDrawable = true;
		}

		if (_waitingUrl != null) {
			retryLoadingWaitingUrl();
		}

		// Warning: do not call setImageUrl here, as measuring (and laying) may occur
		// several times on certain layout configurations.

		if (!measuredByDrawable) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Retry to load the image if our size incrases
		if ((w > oldw) || (h > oldh)) {
			retryLoadingWaitingUrl();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (_imageMask != null && bm != null) {
			// The mask is applied before the bitmap reaches super, so the cropped bitmap is what
			// gets shown.
			bm = cropBitmapWithPath(bm, _imageMask);
		}
		super.setImageBitmap(bm);

		requestLayout(); // To recompute size. Needed because the imageView can be placed in a ScrollView, which inhibits the size calculation process in this case. When changing the image (by calling setImageUrl), the layout is not re-invalidated thus not re-sized. The imageView can then have an used size of 0 and not appear on screen.
	}

}
