package com.garredor.rainbow.idj.gui.customViews.layouts;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.garredor.rainbow.idj.R;

/**
 * This subclass of FrameLayout is composed of three main views :
 * - the main view, which should take the largest part of the layout
 * - the modal view, which is revealed when the layout is shown
 * - a potential other view.
 * XML declaration of this view implies a main view and a modal view. An other view is not mandatory.
 * Calls to this objects must be done on the method which implements ModalViewInterface (say, the modal view)
 * This object must be subclassed to overwrite the createCopyOfView method, which responsibility is to 
 * create a @link(ModalViewInterface) object suiteable when creating a new view based on the current @params view 
 * (used on devices older than Jelly Bean).
 */
public abstract class ModalViewLayout
extends FrameLayout
implements Animation.AnimationListener
{
	/**
	 * Top margin of the modal view when it is visible.
	 */
	private static final int MODAL_TOP_MARGIN_WHEN_VISIBLE = 15; 
	
	/**
	 * The ids of the main and modal views whithin this layout. These objects are declared dynamically from the XML file. 
	 */
	private int mMainViewID;
	private int mModalViewID;
	
	/**
	 * Boolean indicating whether the modal view is shown or not. Must be mandatorly initiated to false.
	 */
	private boolean mModalViewIsVisible = false;
	
	/**
	 * Boolean indicating whether the modal view should be partially displayed. 
	 */
	private boolean mModalViewIsPartiallyVisibleWhenHidden;
	
	/**
	 * Internal reference to the main view.
	 */
	private View mMainView;
	
	/**
	 * Internal reference to the modal view.
	 */
	private ModalViewInterface mModalView;
	
	/**
	 * Internal calculated value which represents the height of the modal view to hide, minus the partiall border.
	 * This is calculated once, within the onLayout method.
	 */
	private int mHideMargin;
	
	/**
	 * Duration of the annimation whent the modal view is shown or hidden. In milliseconds.
	 */
	private final long annimationDuration = 500;
	
	/**
	 * Whether the transition listener was registered; show and hide both ask for it, but it is added once.
	 */
	private boolean mTransitionListenerAdded = false;
	
	
	/**
	 * Public constructor.
	 * Gets the IDs of the main and the modal view from the XML file.
	 * @param context
	 * @param attrs
	 */
	public ModalViewLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		TypedArray a = context
		        .getResources()
		        .obtainAttributes(
		                attrs,
		                R.styleable.ModalViewLayout);
		
		try
		{
			// Indices follow the order of R.styleable.ModalViewLayout. A missing id gives -1, and
			// the getters only look up ids above 0.
			mMainViewID = a.getResourceId(R.styleable.ModalViewLayout_mainView, -1);
			mModalViewID = a.getResourceId(R.styleable.ModalViewLayout_modalView, -1);
			// Without this attribute the modal view stays partly visible when hidden.
			mModalViewIsPartiallyVisibleWhenHidden = a.getBoolean(R.styleable.ModalViewLayout_partiallyVisibleWhenHidden, true);
		}
		finally
		{
		    // Recycled in finally so the TypedArray is returned even if a read throws.
		    a.recycle();
		}
	}
	
	
	/**
	 * Private method used to change the margins of the modal view. 
	 * Api level 11 allows to directly modify an objet's translation via the "translation" property.
	 * Unfortunately, in older versions of the sdk, we don't have this possibility and the margins of the objects must be modified manualy.
	 */
	private void applyMarginsToModalView()
	{
		// calculate the usefull height value. We must calculate it only one time, this method can be called from onLayout.
		if (mHideMargin <= 0)
		{
			// Example: a measured height of 800 and a partial height of 120 give a hide margin of
			// 680, leaving 120 pixels on screen. A zero height leaves 0, so the margin is computed
			// again on the next call.
			mHideMargin = getMeasuredHeight();
			if (mModalViewIsPartiallyVisibleWhenHidden && mHideMargin > 0)
			{
				int heightToSubtract = getPartialModalViewHeight();
				// then IF the modal view should be partialy visible, we remove the partialy visible size
				if (heightToSubtract > 0)
				{
					mHideMargin = (mHideMargin - heightToSubtract);
				}
				else
				{
					mHideMargin = 0;
				}
			}
		}
		
		// Holds only while the modal view is a direct child of this FrameLayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getModalView().getView().getLayoutParams();
		
		// apply the margins to set the modal view either hidden or visible
		if (mModalViewIsVisible)
		{
			// Visible means 15 pixels below the top. Hidden pairs a top margin of the hide margin
			// with the same negative bottom margin, shifting the view down without shrinking it.
			params.topMargin = MODAL_TOP_MARGIN_WHEN_VISIBLE ;
			params.bottomMargin = -0;
		}
		else 
		{
			// hidden. pass the top margin value to set the top to its limit
			params.topMargin = mHideMargin;
			// and pass the bottom margin to set the bottom to its original place
			params.bottomMargin = -mHideMargin;
		}
		
		// Top gravity is required because the hidden position is expressed as a top offset.
		params.gravity = Gravity.TOP;	// just to be safe (maybe the gravity was set to BOTTOM in the XML file)
		
		// apply the new parameters
		getModalView().getView().setLayoutParams(params);
		
		// for the margins of the bottom view. This version sets the bottom margin to 0
		// This could be needed when the layout is displayed, afterwards, ne need to change it.
		params = (FrameLayout.LayoutParams)getMainView().getLayoutParams();
		// Only the padding set in onLayout keeps the main view clear of the partial strip, so its
		// bottom margin stays 0.
		params.bottomMargin = 0;
		
		getMainView().setLayoutParams(params);
	}
	
	
	/**
	 * This method is called to initiate the sequence which will set the newly displayed modal view, as the new view to use.
	 * Part 2 now, defined in the method which is called at the end of the annimation
	 */
	private void endingModalViewTransition()
	{
		// now tells the modal view that it was revealed
		if (mModalViewIsVisible)
		{
			// Reads the flag already switched by show or hide, so it reports the target state.
			getModalView().modalViewWasShown(this);
		}
		else if (mModalViewIsPartiallyVisibleWhenHidden)
		{
			getModalView().modalViewWasMadePartialyVisible(this);
		}
		else
		{
			getModalView().modalViewWasHidden(this);
		}
	}
	
	
	/**
	 * Called at the beginning of the animation, to indicate to the subclass that the modal view will be shown (or hidden)
	 */
	private void initiatingModalViewTransition()
	{
		if (mModalViewIsVisible)
		{
			getModalView().modalViewWillBeShow(this);
		}
		else if (mModalViewIsPartiallyVisibleWhenHidden)
		{
			getModalView().modalViewWillBePartialyVisible(this);
		}
		else
		{
			getModalView().modalViewWillBeHidden(this);
		}
	}
	
	
	/**
	 * Determines if the modal view is partially visible.
	 * @return
	 */
	private boolean isModalViewPartialyVisible()
	{
		// A GONE or invisible modal view never counts as partly visible, so the main view gets no
		// padding for it.
		return (isModalViewVisible()==false) && (mModalViewIsPartiallyVisibleWhenHidden) && (getModalView().getView().getVisibility()==VISIBLE);
	}
	
	/**
	 * Subclasses must override this method to return the height of the partialy visible part, when the modal view is hidden.
	 * This is used to prevent the main view to house the modal view
	 */
	protected abstract int getPartialModalViewHeight();
	
	
	/**
	 * Subclasses must override this method 
	 * @param oldView
	 * @return
	 */
	protected abstract ModalViewInterface createCopyOfView(ModalViewInterface oldView);
	
	
	/**
	 * Returns a reference to the main view. May be null if no view correspond to the ID provided in the XML file.
	 * @return
	 */
	public View getMainView()
	{
		if (mMainView==null && mModalViewID>0)
		{
			mMainView = findViewById(mMainViewID);
		}
		return mMainView;
	}
	
	
	/**
	 * Returns a reference to the modal view. May be null if no view correspond to the ID provided in the XML file.
	 * @return
	 */
	public ModalViewInterface getModalView()
	{
		if (mModalView == null && mModalViewID > 0)
		{
			// The view with the modal id must implement ModalViewInterface, otherwise this cast
			// throws ClassCastException.
			mModalView = (ModalViewInterface)findViewById(mModalViewID);
		}
		return mModalView;
	}
	
	
	/**
	 * Hides the modal view when it is visible. Has no effect if the modal view is already hidden.
	 */
	public void hideModalView()
	{
		// IF the modal view is visible
		if (mModalViewIsVisible)
		{
			// indicates that the view will get hidden
			mModalViewIsVisible = false;
			
			// The flag is switched before animating because the callbacks and margins read the
			// target state.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
			{
				// Once attached, the transition listener sends both callbacks; before attachment
				// they are sent here, directly around the margin change.
				if (_wasAttachedToWindow==false)
				{
					initiatingModalViewTransition();
				}
				// set the listener to be aware when the transition ends in order to set the correct view, steps 2
				enableLayoutAnimationOnJellyBean();
				// this has the effect of changing the layout, and therefore launches the animation
				applyMarginsToModalView();
				if (_wasAttachedToWindow==false)
				{
					endingModalViewTransition();
				}
			}
			else
			{
				// animation: from the top of its mutable to its top
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0, mHideMargin);
				// Before Jelly Bean, a TranslateAnimation only moves the drawing. onAnimationEnd
				// then sets the real position through margins and swaps in a copy from
				// createCopyOfView.
				anim.setDuration(annimationDuration);
				// set the listener to be aware when the transition ends in order to set the correct view
				anim.setAnimationListener(this);
				// launch the annimation.
				getModalView().getView().startAnimation(anim);
			}
		}
	}
	
	
	/**
	 * Shows the modal view when it is hidden. Has no effect if the modal view is already visible.
	 */
	public void showModalView()
	{
		// IF the modal view was hidden
		if (mModalViewIsVisible==false)
		{
			// Indicates that the modal view will be visible after the animation is ended
			mModalViewIsVisible = true;
			
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
			{
				if (_wasAttachedToWindow==false)
				{
					initiatingModalViewTransition();
				}
				// set the listener to be aware when the transition ends in order to set the correct view, steps 2
				enableLayoutAnimationOnJellyBean();
				// this has the effect of changing the layout, and therefore launches the animation
				applyMarginsToModalView();
				if (_wasAttachedToWindow==false)
				{
					endingModalViewTransition();
				}
			}
			else
			{
				// animation: from the modal view's hidden position to its top margin
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -(mHideMargin-MODAL_TOP_MARGIN_WHEN_VISIBLE));
				// Slides up by the hide margin minus the visible top margin: with 680 that is 665
				// pixels, ending 15 pixels below the top.
				anim.setDuration(annimationDuration);
				// set the listener to be aware when the transition ends in order to set the correct view
				anim.setAnimationListener(this);
				// launch the annimation.
				getModalView().getView().startAnimation(anim);
			}
		}
	}
	
	
	/**
	 * Returns if the Modal view is visible or not. Does not distinguish if the view is fully or partiously visible.
	 * @return
	 */
	protected boolean isModalViewVisible()
	{
		return mModalViewIsVisible;
	}
	
	
	/**
	 * Shows the modal view (VISIBLE) or removes it from the layout (GONE).
	 * @param visible
	 */
	public void setModalViewVisibility(boolean visible)
	{
		if (visible)
		{
			getModalView().getView().setVisibility(VISIBLE);
		}
		else
		{
			// GONE instead of INVISIBLE, so the view takes no space and never counts as partly
			// visible.
			getModalView().getView().setVisibility(GONE);
		}
	}
	
	
	/**
	 * Overridden method. When an animation begins.
	 */
	@Override
	public void onAnimationStart(Animation animation)
	{
		// now tells the modal view that it will be revealed
		initiatingModalViewTransition();
	}
	
	
	/**
	 * Overridden method. When an animation has ended.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		// retrieve the old modal view
		ModalViewInterface oldModalView = getModalView();
		// create a new one
		ModalViewInterface newModalView = createCopyOfView(oldModalView);
		
		// set the params (hidden or visibl)
		applyMarginsToModalView();
		
		// remove the old view to remove its contents
		removeView(oldModalView.getView());
		// add the copy
		addView(newModalView.getView(), oldModalView.getView().getLayoutParams());
		// Sets the new modal view
		mModalView = newModalView;
		
		// This is a replica for versions earlier than Jelly Bean.
		endingModalViewTransition();
	}
	
	
	@Override
	public void onAnimationRepeat(Animation animation){}
	
	
	/**
	 * Tells show and hide whether the layout transition listener will deliver the callbacks. It is
	 * cleared on detach.
	 */
	private boolean _wasAttachedToWindow = false;
	
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		_wasAttachedToWindow = true;
	}
	
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		// reset internal calculated margin if it changes, as a new screen might be set up in the layout.
		mHideMargin = 0;
		// Detaching resets to hidden with the margin recomputed, so a reattached layout starts
		// hidden at its new size.
		mModalViewIsVisible = false;
		_wasAttachedToWindow = false;
	}
	
	
	/**
	 * Overridden mathod. When the layout is laid out.
	 * The objective is to set the layout according to the declaration within to the XML file.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		
		// calculate the usefull height value. We must calculate it only one time, this method can be called from onLayout.
		if (mHideMargin <= 0)
		{
			// The measured height is known here, so the margin is set on the first layout with a
			// non-zero height.
			calculateHideMargin();
		}
		
		// this method is used each time the layout should be refreshed.
		if (changed)
		{
			// special case : when the modal view is only partialy visible, we resize the bottom layout corresponding to the main view,
			// in order for this one to not house or overlap the partialy visible part of the modal view.
			if (isModalViewPartialyVisible())
			{
				// Bottom padding equal to the partial height keeps main view content out of the
				// strip still shown by the hidden modal view, for example 120 pixels.
				getMainView().setPadding(0, 0, 0, getPartialModalViewHeight());
			}
			
			// Margins are applied again only when the bounds changed, so a relayout with unchanged
			// bounds keeps the current position.
			applyMarginsToModalView();
		}
	}
	
	
	/**
	 * Calculates the hidden margin value for the modal view, in order ton play the animation
	 */
	private void calculateHideMargin()
	{
		// Same computation as in applyMarginsToModalView, and the two must stay in step.
		mHideMargin = getMeasuredHeight();
		if (mModalViewIsPartiallyVisibleWhenHidden && mHideMargin > 0)
		{
			int heightToSubtract = getPartialModalViewHeight();
			if (heightToSubtract > 0)
			{
				mHideMargin = (mHideMargin - heightToSubtract);
			}
			else
			{
				mHideMargin = 0;
			}
		}
	}
	
	
	/**
	 * On Jelly Bean and later, configures the layout transition of this layout so that margin changes
	 * of the modal view are animated, and registers a listener notifying the modal view when the
	 * transition starts and ends, once for the layout's life.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void enableLayoutAnimationOnJellyBean()
	{
		// Needs a LayoutTransition on this layout, for example from animateLayoutChanges. CHANGING
		// animates children whose bounds move on relayout, which turns the margin change into a
		// slide.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
		{
			// Sets the annimation for internal layout transition
			getLayoutTransition().setDuration(annimationDuration);
			// only the bounds of the modal view should change upon it's visibility changes
			getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
			// set the listener to be aware when the transition ends in order to set the correct view, steps 2
			if (mTransitionListenerAdded) return;
			mTransitionListenerAdded = true;
			getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener(){
				
				@Override
				public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType)
				{
					initiatingModalViewTransition();
				}
				
				
				@Override
				public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType)
				{
					endingModalViewTransition();
				}
			});
		}
	}
}
