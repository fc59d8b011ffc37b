/*
 * A base cell whose front row slides left to uncover a strip of buttons or labels that subclasses
 * add behind it, with a grip that rotates to show the state. Tapping the front toggles the strip
 * when it has content. Tapping a back button goes to backgroundButtonPressed. Each slide flips
 * _isBackgroundVisible at once, and the animation callbacks then resize the front and rotate the
 * grip to match that target state.
 */
package com.garredor.rainbow.idj.gui.customViews.cells;

import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.customViews.RB_Button;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;

public abstract class ActionRelationCell extends ElementRelationCell implements OnClickListener, AnimationListener
{
	
	private static final long	CELL_ANIMATION_DURATION	= 500;
	private static final long	GRIP_FLIP_DURATION			= 400;
	private View						ui_frontContentView;
	private ViewGroup				ui_backContentView;
	private ImageView				ui_gripImageView;
	private boolean					_isBackgroundVisible		= false;
	/**
	 * Each cell keeps its own first non-zero measurements, so a new screen (after a rotation)
	 * measures again. A zero means not yet laid out, and the value is retried on the next call.
	 */
	private int				_frontAnimationXDelta		= 0;
	private int				_frontContentViewFullWidth	= 0;
	
	public ActionRelationCell(LayoutInflater inflater)
	{
		super(inflater);
		
		ui_backContentView = (ViewGroup) getView().findViewById(R.id.relation_cell_backlayout);
		
		ui_backContentView.setBackgroundColor( Color.LTGRAY );
		
		ui_frontContentView = getView().findViewById(R.id.relation_cell_frontlayout);
		ui_frontContentView.setBackgroundColor( getViewBackgroundColor() );
		ui_frontContentView.setOnClickListener(this);
		
		ui_gripImageView = (ImageView) getView().findViewById(R.id.relation_cell_action_grip);
		
	}
	
	
	private void addBackgroundView(View view)
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Each back view gets a 3dip margin and full height; adding any view shows the grip, and
		// removeAllBackgroundViews hides it again.
		int margin = Tools.getPixelsFromDip(3,_context);
		layoutParams.setMargins(margin, margin, margin, margin);
		this.ui_gripImageView.setVisibility(View.VISIBLE);
		this.ui_backContentView.addView(view, layoutParams);
	}
	
	
	private void hideBackgroundView()
	{
		if (!_isBackgroundVisible) return;
		
		// Slides the front from its open offset back to 0; onAnimationStart first restores the
		// full width it lost while open.
		TranslateAnimation animation = new TranslateAnimation(getFrontAnimationXDelta(),0, 0, 0);
		animation.setDuration(CELL_ANIMATION_DURATION);
		animation.setAnimationListener(this);
		ui_frontContentView.startAnimation(animation);
		
		// Set after starting the animation but before its callbacks run during drawing, so
		// onAnimationStart and onAnimationEnd see the closed state.
		_isBackgroundVisible = false;
	}
	
	
	private void removeAllBackgroundViews()
	{
		ui_gripImageView.setVisibility(View.GONE);
		this.ui_backContentView.removeAllViews();
	}
	
	
	private void showBackgroundView()
	{
		if (_isBackgroundVisible) return;
		
		// Slides the front left by the whole delta: with a 320px front and a 40px grip it moves by
		// -280, so 40px of it stays in view.
		TranslateAnimation animation = new TranslateAnimation(0, getFrontAnimationXDelta(), 0, 0);
		animation.setDuration(CELL_ANIMATION_DURATION);
		animation.setAnimationListener(this);
		ui_frontContentView.startAnimation(animation);
		
		_isBackgroundVisible = true;
	}
	
	
	protected RB_Button addBackgroundButtonWithTitle(String title)
	{
		RB_Button button = new RB_Button(_context);
		button.setTextColor(Color.WHITE);
		button.setTextSize(13);
		button.setOnClickListener(this);		
		button.setPadding(15,5, 15, 5);
		button.setText(title);
		addBackgroundView(button);
		return button;
	}
	
	
	protected abstract void backgroundButtonPressed(RB_Button button);
	
	
	protected TextView addBackgroundLabelWithText(String text)
	{
		TextView label = new TextView(_context);
		label.setMaxWidth( Tools.getPixelsFromDip(120, this._context ) );
		label.setEllipsize( TruncateAt.END );
		label.setMaxLines( 2 );
		label.setGravity( Gravity.CENTER );
		label.setTextColor(Color.WHITE);
		label.setText(text);
		addBackgroundView(label);
		return label;
	}
	
	
	
	@Override
	public void displayRelationData(RB_Data data, RB_Element element)
	{
		super.displayRelationData(data, element);
		
		/* reset visual state */
		hideBackgroundView();
		removeAllBackgroundViews();
		
	}
	
	
	@Override
	protected int getCellLayoutID()
	{
		return R.layout.action_relation_cell;
	}
	
	
	int getFrontAnimationXDelta()
	{
		if (_frontAnimationXDelta == 0)
		{
			this.ui_gripImageView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Minus (front width minus grip width): 320 and 40 give -280.
			_frontAnimationXDelta = -(getFrontContentViewFullWidth() - this.ui_gripImageView.getWidth());
		}
		return _frontAnimationXDelta;
	}
	
	
	int getFrontContentViewFullWidth()
	{
		if (_frontContentViewFullWidth == 0)
		{
			_frontContentViewFullWidth = this.ui_frontContentView.getWidth();
		}
		return _frontContentViewFullWidth;
	}
	
	
	public void onAnimationEnd(Animation animation)
	{
		
		RotateAnimation rotateGripImageAnimation = null;
		// Open: the cell image is hidden and the front's layout width shrinks to the grip width
		// before the grip turns 180 degrees.
		if (this._isBackgroundVisible)
		{
			removeImageView();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.ui_frontContentView.getLayoutParams();
			if (lp != null)
			{
				lp.width = this.ui_gripImageView.getWidth();
			}
			rotateGripImageAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		}
		else
		{
			// Closed: the grip turns back from 180 to 0; the width was already restored in
			// onAnimationStart.
			rotateGripImageAnimation = new RotateAnimation( 180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
		}
		this.ui_frontContentView.requestLayout();
		rotateGripImageAnimation.setDuration(GRIP_FLIP_DURATION);
		// fillAfter keeps the grip at its end angle, so it stays flipped while the strip is open.
		rotateGripImageAnimation.setFillAfter(true);
		this.ui_gripImageView.startAnimation( rotateGripImageAnimation );
	}
	
	
	public void onAnimationRepeat(Animation animation)
	{
	
	}
	
	
	public void onAnimationStart(Animation animation)
	{
		// Only on closing: the front gets its full width and image back before it slides, so it
		// does not slide in at grip width.
		if ( !this._isBackgroundVisible )
		{
			restoreImageView();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.ui_frontContentView.getLayoutParams();
			if (null != lp)
			{
				lp.width = getFrontContentViewFullWidth();
			}
		}	
	}
	
	
	public void onClick(View view)
	{
		if ( view == this.ui_frontContentView )
		{
			// With an empty back strip a tap on the front does nothing, so cells without actions
			// never slide.
			if (this._isBackgroundVisible)
			{
				hideBackgroundView();
			}
			else if ( this.ui_backContentView.getChildCount() > 0 )
			{
				showBackgroundView();
			}
		}
		
		// Labels get no click listener, so only back buttons reach backgroundButtonPressed.
		if ( view instanceof RB_Button )
		{
			RB_Button button = (RB_Button) view;
			backgroundButtonPressed(button);
		}
	}

}
