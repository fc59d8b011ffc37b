/*
 * Collects rectangles, circles and paths and draws them as outlines over the view, for debugging.
 * Each add method and cleanSlate changes the lists under the view's own lock and then posts a
 * redraw. onDraw takes the same lock, so it never walks a list while another thread changes it.
 * Shapes stay until cleanSlate clears all three lists, and all of them share one Paint.
 */
package com.garredor.rainbow.idj.gui.physics;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.Vector;

import org.jbox2d.common.Vec2;

public class DebugDrawView extends View
{
	
	Vector<Rect> _rectList;
	Vector<Rect> _circleList;
	Vector<Path> _pathList;
	private Paint _paint;
	
	public DebugDrawView(Context a_context)
	{
		super(a_context);
		_rectList = new Vector<Rect>();
		_circleList = new Vector<Rect>();
		_pathList = new Vector<Path>();
		_paint = new Paint();
		//default values
		sharedConstructor();
	}
	
	public DebugDrawView(Context a_context, AttributeSet a_attrs)
	{
		super(a_context, a_attrs);
		_rectList = new Vector<Rect>();
		_circleList = new Vector<Rect>();
		_pathList = new Vector<Path>();
		_paint = new Paint();
		//default values
		sharedConstructor();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DebugDrawView(Context a_context, AttributeSet a_attrs, int a_defStyleAttr, int a_defStyleRes)
	{
		super(a_context, a_attrs, a_defStyleAttr, a_defStyleRes);
		_rectList = new Vector<Rect>();
		_circleList = new Vector<Rect>();
		_pathList = new Vector<Path>();
		_paint = new Paint();
		//default values
		sharedConstructor();
	}
	
	public DebugDrawView(Context a_context, AttributeSet a_attrs, int a_defStyleAttr)
	{
		super(a_context, a_attrs, a_defStyleAttr);
		_rectList = new Vector<Rect>();
		_circleList = new Vector<Rect>();
		_pathList = new Vector<Path>();
		_paint = new Paint();
		//default values
		sharedConstructor();
	}
	
	/**
	 * Sets the shared paint to a 2-pixel black stroke, so every shape is drawn as an outline
	 * rather than filled.
	 */
	private void sharedConstructor()
	{
		_paint.setStrokeWidth(2.0f);
		_paint.setColor(Color.BLACK);
		_paint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Only the bounding box is stored; the circle is worked out from it at draw time.
	 */
	public void addCircle(Rect a_boundingBox, Vec2 a_center)
	{
		synchronized(this)
		{
			_circleList.add(a_boundingBox);
		}
		
		// postInvalidate can be called from any thread, which lets non-UI threads add shapes; the
		// redraw then runs on the UI thread.
		postInvalidate();
	}
	
	public void addPath(Path a_path)
	{
		synchronized(this)
		{
			_pathList.add(a_path);
		}
		
		postInvalidate();
	}
	
	public void addRect(Rect a_rect)
	{
		synchronized(this)
		{
			_rectList.add(a_rect);
		}
		
		postInvalidate();
	}
	
	public void cleanSlate()
	{
		synchronized(this)
		{
			_rectList.clear();
			_circleList.clear();
			_pathList.clear();
		}
		
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas a_canvas)
	{
		super.onDraw(a_canvas);
		
		synchronized(this)
		{
			for(Rect rect: _rectList)
			{
				a_canvas.drawRect(rect, _paint);
			}
			
			for(Rect circleBoundingBox: _circleList)
			{
				// The radius is half the smaller side, using integer division. For example, a 40 ×
				// 30 box gives min(20, 15) = 15, centred on the box.
				int min = Math.min(circleBoundingBox.width() / 2, circleBoundingBox.height() / 2);
				
				a_canvas.drawCircle(circleBoundingBox.centerX(), circleBoundingBox.centerY(), min, _paint);
			}
			
			for(Path path: _pathList)
			{
				a_canvas.drawPath(path, _paint);
			}
		}
	}
	
	/**
	 * The paint is shared and no redraw is posted here, so the new color applies to every stored
	 * shape at the next draw.
	 */
	public void setDrawingColor(int a_color)
	{
		_paint.setColor(a_color);
	}
}
