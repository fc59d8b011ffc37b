package com.garredor.rainbow.idj.gui.physics;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.joints.JointType;

//Using the physics view requires the use of a PhysicsDependantObject interface
public abstract class AbstractPhysicsDependantView extends View implements PhysicsDependantObject
{
	
	/**
	 * Set by the first dragToAngle call and cleared only by releaseAttachments; while set, later
	 * calls rotate the body instead of recording a new start.
	 */
	private boolean _isDragging;
	private float _dragRotationInitialAngleRad, _dragRotationInitialOffsetRad;
	
	private boolean _isSpinning;
	
	private Body _body;
	//Defines the rotation angle of the object in Degrees
	private volatile float _rotationAngleDegrees;
	//Added to the rotation angle when the canvas is rotated in onDraw()
	private float _initialRotationOffsetDegrees = 0F;
	private volatile Matrix _transformMatrix;
	
	public AbstractPhysicsDependantView(Context a_context)
	{
		super(a_context);
	}
	
	public AbstractPhysicsDependantView(Context a_context, AttributeSet a_attrs)
	{
		super(a_context, a_attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AbstractPhysicsDependantView(Context a_context, AttributeSet a_attrs, int a_defStyleAttr, int a_defStyleRes)
	{
		super(a_context, a_attrs, a_defStyleAttr, a_defStyleRes);
	}
	
	public AbstractPhysicsDependantView(Context a_context, AttributeSet a_attrs, int a_defStyleAttr)
	{
		super(a_context, a_attrs, a_defStyleAttr);
	}
	
	//Lazily creates the transform matrix
	private Matrix getTransformMatrix()
	{
		if(_transformMatrix == null)
		{
			_transformMatrix = new Matrix();
		}
		
		return _transformMatrix;
	}
	
	//Should be called when the _rotationAngleDegrees value has changed in any kind
	private void rotationMatrixNeedsUpdate()
	{
		getTransformMatrix().setRotate(_initialRotationOffsetDegrees + _rotationAngleDegrees, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
		postInvalidate();
	}
	
	//Applies an angular impulse proportional to the given speed
	public void addSpinningBehavior(double a_spinSpeed)
	{
		_isSpinning = true;
		// The impulse is 0.04 per unit of spin speed. For example, speed 10 gives 0.4, and speed
		// 30 gives 1.2, which is clamped to 0.85. The body must exist.
		float impulse = (float) (0.04f * a_spinSpeed);
		
		// clamp the impulse
		impulse = Math.max(Math.min(impulse, 0.85f), -0.85f);
		
		Log.i("addSpinningBehavior", "Angular speed : " + a_spinSpeed + " Impulse : " + impulse);
		getBody().applyAngularImpulse(impulse);
	}
	
	
	public void attachToPoint(Vec2 a_coordOnPolygon, Vec2 a_pointToAttachTo, float a_length, float a_frequency, float a_damping)
	{	
		_isSpinning = false;
		Physics.attachObjectToPoint(this, a_coordOnPolygon, a_pointToAttachTo, a_length, a_frequency, a_damping, getContext());
	}
	
	public void dragToAngle(float a_angle_rad)
	{
		Body b = getBody();
		if(b != null)
		{
			removeSpinningBehavior();
			
			// The first call only records the finger angle and the body's current angle. Later
			// calls turn the body by the finger's change from that start. For example, with a
			// start at 1.0 rad and the body at 0.5 rad, a finger at 1.3 rad sets the body to 0.8
			// rad.
			if(!_isDragging)
			{
				removeSelectorAttachment();
				removeSpinningBehavior();
				_isDragging = true;
				//_dragRotationInitialOffsetRad is the value of the rotation before it is drag to the new angle
				_dragRotationInitialOffsetRad = Physics.degreesToRadians(_rotationAngleDegrees);
				_dragRotationInitialAngleRad = a_angle_rad;
			}
			else
			{
				b.setTransform(b.getPosition(), a_angle_rad - _dragRotationInitialAngleRad + _dragRotationInitialOffsetRad);
			}
		}
	}
	
	@Override
	public Body getBody()
	{
		return _body;
	}
	
	public float getCurrentRotationAngleDegrees()
	{
		//true angle is in [0, 360)
		float trueAngleDegrees = _rotationAngleDegrees % 360F;
		return (trueAngleDegrees < 0) ? 360F + trueAngleDegrees : trueAngleDegrees;
	}
	
	public View getViewObject()
	{
		return this;
	}
	
	public boolean isDragging()
	{
		return _isDragging;
	}
	
	public boolean isSpinning()
	{
		return _isSpinning;
	}
	
	@Override
	public void moveObjectToPosition(Vec2 a_worldCoord)
	{
		
	}
	
	//angle relative to the current rotation of the object
	protected float normalizeAngleRad(float a_angle)
	{
		// Converts the stored degrees to radians so the subtraction is in the same unit as
		// a_angle.
		return a_angle - Physics.degreesToRadians(_rotationAngleDegrees);
	}
	
	@Override
	public void onBodyCreation(Body a_body)
	{
		_body = a_body;
	}
	
	@Override
	protected void onDraw(Canvas a_canvas)
	{
		super.onDraw(a_canvas);
		
		// The canvas is only rotated once the matrix exists. That happens after a changed value
		// reaches rotateObjectToAngle or setInitialRotationOffsetDegrees.
		if(_transformMatrix != null)
		{
			//rotate the canvas around the center of the canvas
			a_canvas.rotate(_initialRotationOffsetDegrees + _rotationAngleDegrees, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
		}
		
	}
	
	public void releaseAttachments(float a_x, float a_y)
	{
		// Only ends the drag, so the next dragToAngle starts a new one from the current angle.
		_isDragging = false;
	}
	
	public void removeSelectorAttachment()
	{
		Physics.removeAllAttachmentsToObject(this, JointType.MOUSE);
	}
	
	public void removeSpinningBehavior()
	{
		if(_isSpinning)
		{
			_isSpinning = false;
			// Only reached while spinning, which requires a body.
			getBody().setAngularVelocity(0F);
		}
	}
	
	@Override
	public void rotateObjectToAngle(float a_angle_degree)
	{
		// Unchanged angles skip the matrix update and the redraw.
		if(_rotationAngleDegrees != a_angle_degree)
		{
			_rotationAngleDegrees = a_angle_degree;		
			
			rotationMatrixNeedsUpdate();
		}	
	}

	public void setInitialRotationOffsetDegrees(float a_offset)
	{
		if(_initialRotationOffsetDegrees != a_offset)
		{
			_initialRotationOffsetDegrees = a_offset;
			
			rotationMatrixNeedsUpdate();
		}	
	}
}
