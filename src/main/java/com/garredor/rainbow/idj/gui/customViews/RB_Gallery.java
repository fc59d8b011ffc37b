/*
 * Gallery that draws without fading edges and ignores fling gestures, leaving all other behavior
 * to Gallery.
 */
package com.garredor.rainbow.idj.gui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Gallery;

public class RB_Gallery extends Gallery {

	public RB_Gallery(Context context) {
		super(context);
	}

	public RB_Gallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RB_Gallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return super.generateLayoutParams(p);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Fading edge length is set to 0 on every draw, after Gallery has drawn.
		setFadingEdgeLength(0);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Returning false without calling super means Gallery's own fling scrolling never runs.
		return false;
	}
}
