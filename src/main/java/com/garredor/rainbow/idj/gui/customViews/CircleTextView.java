/*
 * Draws a list of strings around a circle, one per equal angular section, and turns the wheel
 * through a jbox2d body. onMeasure sizes the circle path and radius; the first layout with a
 * positive top requests a body, which onBodyCreation gives a circle fixture and later pins to
 * revolve about its center. Each onWorldStep copies the body angle into the view rotation, clicks
 * when the nearest section changes and, once a spin slows below MIN_ANGULAR_VELOCITY, selects that
 * section. Selecting springs the section's point toward an anchor above the wheel and tells the
 * delegate; dragging clears the selection.
 */
package com.garredor.rainbow.idj.gui.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.physics.AbstractPhysicsDependantView;
import com.garredor.rainbow.idj.gui.physics.Physics;
import com.garredor.rainbow.idj.gui.physics.PhysicsDependantObject;

import java.util.Iterator;
import java.util.Vector;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;

public class CircleTextView extends AbstractPhysicsDependantView implements PhysicsDependantObject {

	/**
	 * One section's label and its center angle, which addStringSections sets to the section index
	 * times the section angle.
	 */
	public class DrawnTextSection {
		public float	centerAngleRad;
		public String	text;
	};
	
	// /!\ Forcage de valeurs par defaut /!\
	private static final float	DISTANCE_ANCHOR_WHEEL_PX	= 20;
	private static final float	FONT_SIZE					= 20;
	private static final float	MIN_ANGULAR_VELOCITY		= 0.5f; // Below 0.5 rad.s-1 we consider the current Section as being final
	/**
	 * Static, so every instance's constructor recomputes it from dips and all instances share the
	 * last value.
	 */
	private static float		TEXT_OFFSET;

	private Rect							_rect;
	private Paint							_regularSectionPaint, _selectedSectionPaint;
	private Vector<DrawnTextSection>	_sectionList;
	private Path							_circlePath;
	/**
	 * Angle of one section, 2π divided by the section count; with 4 sections it is π/2.
	 */
	private float							_oneSectionAngleRad;
	private AudioManager					_audioManager;
	private boolean							_addedToPhysicsEngine		= false;

	// Private data
	private float	_circlePerimeter;
	private float	_circleRadius;
	/**
	 * Section last seen by onWorldStep, kept only so one click plays per section change.
	 */
	private int		_previousSection			= 0;
	private int		_sectionCount;
	/**
	 * -1 means no selection; otherwise an index into _sectionList.
	 */
	private int		_selectedSectionIndex;
	/**
	 * Set on each layout to a point DISTANCE_ANCHOR_WHEEL_PX above the view's top at its
	 * horizontal center, in world units; selections spring toward it.
	 */
	private Vec2	_selectorAnchorPoint;
	private Matrix	_circleRotationMatrix;

	public interface CircleTextViewDelegate {

		public void selectedSectionAtIndex(int index, DrawnTextSection section);

		public void deselectedSectionAtIndex(int index, DrawnTextSection section);
	}

	public CircleTextViewDelegate _delegate;

	// Constructor
	public CircleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sharedConstructor();
	}

	public CircleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructor();
	}

	public CircleTextView(Context context) {
		super(context);
		sharedConstructor();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CircleTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		sharedConstructor();
	}

	// Private functions
	private int getClosestSectionIndex() {
		// Rounds the rotation to the nearest whole number of sections and counts back from the
		// section count. With 4 sections and a 100° rotation: (1.745 + 0.785) / 1.571 = 1.61,
		// truncated to 1, giving (4 - 1) % 4 = 3; at 0° it gives 0. Callers check that
		// _sectionCount is positive first.
		int closestDeltaIndex = (int) ((Physics.degreesToRadians(getCurrentRotationAngleDegrees()) + _oneSectionAngleRad / 2) / _oneSectionAngleRad);
		return (_sectionCount - closestDeltaIndex) % _sectionCount;
	}
	
	private float getDegreesFromCirclePixels(float pixels) {
		float degrees = 0;
		
		if (_circlePerimeter > 0) {
			// Converts an arc length to degrees: with a 628 px perimeter, 157 px is 90°. Stays 0
			// until onMeasure has set the perimeter.
			degrees = 360 * pixels / _circlePerimeter;
		}
		return degrees;
	}

	/**
	 * Built lazily on first use; the selected paint differs only by a stroke width of 2 instead of
	 * 1, which thickens the chosen label.
	 */
	private Paint getRegularSectionPaint() {
		if (_regularSectionPaint == null) {
			_regularSectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			_regularSectionPaint.setColor(Color.BLACK);
			_regularSectionPaint.setStyle(Style.FILL_AND_STROKE);
			_regularSectionPaint.setTextSize(Tools.getPixelsFromDip(FONT_SIZE, getContext()));
			_regularSectionPaint.setTextAlign(Paint.Align.CENTER);
			_regularSectionPaint.setStrokeWidth(1);
		}
		return _regularSectionPaint;
	}

	private Matrix getRotationMatrix() {
		if (_circleRotationMatrix == null) {
			_circleRotationMatrix = new Matrix();
		}
		return _circleRotationMatrix;
	}

	private Paint getSelectedSectionPaint() {
		if (_selectedSectionPaint == null) {
			_selectedSectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			_selectedSectionPaint.setColor(Color.BLACK);
			_selectedSectionPaint.setStyle(Style.FILL_AND_STROKE);
			_selectedSectionPaint.setTextSize(Tools.getPixelsFromDip(FONT_SIZE, getContext()));
			_selectedSectionPaint.setTextAlign(Paint.Align.CENTER);
			_selectedSectionPaint.setStrokeWidth(2);
		}
		return _selectedSectionPaint;
	}

	private void selectClosestSection() {
		if (_sectionCount > 0) {
			int closestSectionIndex = getClosestSectionIndex();
			Log.d("WHEEL", "SELECTING Closest section " + closestSectionIndex);

			selectSectionAtIndex(closestSectionIndex);
		}
	}

	private void sharedConstructor() {

		Physics.InitScreenWorldMapping(getContext());

		// Measured size is still zero here, so the first real measurement differs and makes
		// onMeasure build the circle.
		_rect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
		_circlePath = new Path();
		_sectionList = new Vector<CircleTextView.DrawnTextSection>();
		_sectionCount = 0;
		_selectorAnchorPoint = new Vec2(0, 0);
		_selectedSectionIndex = -1;

		TEXT_OFFSET = Tools.getPixelsFromDip(13, getContext());

		_audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

	}

	// Public functions
	public void addStringSections(Vector<String> stringSections) {
		_sectionList.clear();
		// The old sections are gone, and so is their selection.
		_selectedSectionIndex = -1;
		_sectionCount = stringSections.size();
		// With 4 strings each section spans π/2 and the centers fall at 0, π/2, π and 3π/2.
		_oneSectionAngleRad = (float) (2 * Math.PI / _sectionCount);
		setInitialRotationOffsetDegrees(90);
		Iterator<String> iterator = stringSections.iterator();
		int counter = 0;

		while (iterator.hasNext()) {
			DrawnTextSection newSection = new DrawnTextSection();
			newSection.text = iterator.next();
			newSection.centerAngleRad = (counter) * _oneSectionAngleRad;
			_sectionList.add(newSection);
			counter++;
		}
		postInvalidate();
		// Resets the view rotation and the rotation matrix to angle 0 for the new sections.
		rotateObjectToAngle(0);
	}

	public void applyInnerTransformToPoints(float[] points) {
		// Uses the matrix set by rotateObjectToAngle, which rotates by the opposite of the current
		// angle around the measured center.
		_circleRotationMatrix.mapPoints(points);
	}

	@Override
	public void attachToPoint(Vec2 point, Vec2 anchorPoint, float length, float frequency, float dampingRatio) {
		super.attachToPoint(point, anchorPoint, length, frequency, dampingRatio);
	}
	
	public void deselectCurrentIndex() {
		if (_selectedSectionIndex != -1) {
			if (_delegate != null) {
				// The delegate receives the old index and section before the index is cleared.
				_delegate.deselectedSectionAtIndex(_selectedSectionIndex, _sectionList.elementAt(_selectedSectionIndex));
			}
			_selectedSectionIndex = -1;
		}
	}

	@Override
	public void dragToAngle(float angle) {
		super.dragToAngle(angle);
		// Clearing the index lets selectSectionAtIndex accept the same section again after the
		// drag, since it refuses the current index.
		deselectCurrentIndex();
	}
	
	@Override
	public BodyDef getBodyDef() {

		BodyDef circleDef = new BodyDef();

		// The body starts at the view's center in parent coordinates, converted to world units.
		circleDef.position.set(Physics.screenToWorld(new Vec2(_rect.centerX() + getLeft(),  getTop() + _rect.centerY())));
		circleDef.type = BodyType.DYNAMIC;
		// Damping slows a free spin until onWorldStep sees it under MIN_ANGULAR_VELOCITY.
		circleDef.angularDamping = 0.5f;

		return circleDef;
	}

	public int getSectionIndexFromRadAngle(float angle) {
		int index = 0;
		if (_sectionCount > 0) {
			// Rounds to the nearest section and wraps: with 4 sections, 2.0 rad gives (2.0 +
			// 0.785) / 1.571 = 1.77, so index 1. Returns 0 when there are no sections.
			index = (int) ((angle + _oneSectionAngleRad / 2) / (_oneSectionAngleRad)) % _sectionCount;
		}
		return index;
	}

	@Override
	public void onBodyCreation(Body circleBody) {
		super.onBodyCreation(circleBody);
		CircleShape circleShape = new CircleShape();
		// Fixture radius matches the drawn circle, converted to world units.
		circleShape.setRadius(Physics.screenToWorld(_circleRadius));

		FixtureDef def = new FixtureDef();
		def.shape = circleShape;
		def.density = 1.0f;
		def.friction = 0.3f;
		circleBody.createFixture(def);

		// As the physics initialization occurs between the onMeasure and the onLayout, the
		// revolute constraint should be specified in the next update()
		post(new Runnable() {
			@Override
			public void run() {
				Physics.makeObjectRevoluteAroundItsCenter(getContext(), CircleTextView.this);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Iterator<DrawnTextSection> iterator = _sectionList.iterator();
		int sectionIndex = 0;
		while (iterator.hasNext()) {
			DrawnTextSection section = iterator.next();

			Paint sectionPaint = (sectionIndex == _selectedSectionIndex ? getSelectedSectionPaint() : getRegularSectionPaint());

			// Every label is drawn at the start of the same circle path, offset from it by
			// FONT_SIZE plus TEXT_OFFSET; the canvas rotation below turns the canvas one more
			// section each time, so label i ends up i sections around.
			canvas.drawTextOnPath(section.text, _circlePath, 0, FONT_SIZE + TEXT_OFFSET, sectionPaint);
			canvas.rotate(Physics.radiansToDegrees(_oneSectionAngleRad), _rect.centerX(), _rect.centerY());
			sectionIndex++;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		_selectorAnchorPoint.set(Physics.screenToWorld(_rect.centerX() + left), Physics.screenToWorld(top - DISTANCE_ANCHOR_WHEEL_PX));
		
		// A top of 0 is treated as not yet placed; the flag makes the body request and first
		// selection happen only once.
		if (top > 0 && !_addedToPhysicsEngine) {
			_addedToPhysicsEngine = true;
			// Notify the physics engine that this view needs a body
			Physics.requestBodyCreation(this);

			selectClosestSection();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (getMeasuredWidth() != _rect.width() || getMeasuredHeight() != _rect.height()) {
			_rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
			// Radius is half the smaller side: a 300 by 200 view gives radius 100, a perimeter of
			// about 628 and a circle centered at (150, 100).
			_circleRadius = Math.min(_rect.width(), _rect.height()) / 2;
			_circlePerimeter = (float) (_circleRadius * 2 * Math.PI);
			_circlePath.reset();
			_circlePath.addCircle(_rect.centerX(), _rect.centerY(), _circleRadius, Direction.CW);

			invalidate(_rect);
		}
	}


	@Override
	public void onWorldStep() {
		if (_sectionCount <= 0) {
			return;
		}
		
		Body circleBody = getBody();

		rotateObjectToAngle(Physics.radiansToDegrees(circleBody.getAngle()));

		float bodyAngularVelocity = Math.abs(circleBody.getAngularVelocity());

		int sectionIndex = getClosestSectionIndex();

		if (sectionIndex != _previousSection) {
			// Plays a click at volume 0.35 each time the nearest section changes.
			_audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.35f);
			_previousSection = sectionIndex;
		}
		// isSpinning comes from the base class; when the spin drops below 0.5 rad/s the closest
		// section is selected, which also removes the spinning behavior.
		if (isSpinning() && bodyAngularVelocity < MIN_ANGULAR_VELOCITY) {
			selectClosestSection();
		}
	}
	
	@Override
	public void rotateObjectToAngle(float angle) {
		super.rotateObjectToAngle(angle);
		// Inverse rotation around the view center, read by applyInnerTransformToPoints.
		getRotationMatrix().setRotate(-angle, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
	}

	public boolean selectSectionAtIndex(int index) {
		boolean selectionSucceeded = false;
		
		// Negative indexes and the already selected index are refused and return false; larger
		// indexes wrap with the modulo.
		if (index >= 0 && index != _selectedSectionIndex) {
			_selectedSectionIndex = index % _sectionCount;
			float selectedSectionAngle = (float) ((_sectionList.elementAt(_selectedSectionIndex).centerAngleRad + Physics.degreesToRadians(getCurrentRotationAngleDegrees())) % (2 * Math.PI));

			// Target is the section's point on the circle as an offset from the center, built from
			// magnitudes whose signs are set below. For 4 sections, index 0 at a 30° rotation:
			// angle 0.524, X = 0.5r, Y = 0.866r, and Y is negated since the angle is under π/2,
			// giving (0.5r, -0.866r).
			float targetX = (float) Math.abs((_circleRadius * Math.sin(selectedSectionAngle)));
			float targetY = (float) Math.abs((_circleRadius * Math.cos(selectedSectionAngle)));

			if (selectedSectionAngle > (Math.PI - 0.1) && selectedSectionAngle < (Math.PI + 0.1)) {
				// Within 0.1 rad of π the point lies almost straight below the center, so X is
				// pushed 5 px sideways.
				targetX += 5;
			}

			// Screen y grows downward, so the upper half gets a negative Y; angles past π get a
			// negative X.
			if (selectedSectionAngle < Math.PI / 2 || selectedSectionAngle > (Math.PI * 3) / 2) {
				targetY *= -1;
			}
			if (selectedSectionAngle > Math.PI) {
				targetX *= -1;
			}

			if (_delegate != null) {
				_delegate.selectedSectionAtIndex(_selectedSectionIndex, _sectionList.elementAt(_selectedSectionIndex));
			}

			// The old spin and spring are removed before a new spring of length 0, frequency 1 and
			// damping 0.3 ties the target point to the selector anchor.
			removeSpinningBehavior();
			removeSelectorAttachment();

			attachToPoint(Physics.screenToWorld(new Vec2(targetX, targetY)), _selectorAnchorPoint, 0, 1, 0.3f);
			
			selectionSucceeded = true;
		}
		return selectionSucceeded;
	}
}
