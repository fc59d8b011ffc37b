package com.garredor.rainbow.idj.gui.customViews.layouts;

import android.view.View;

/**
 * This interface defines a Modal view, i.e. a view which can be shown or hidden, or partly hidden
 *
 */
public interface ModalViewInterface 
{
	/**
	 * Each transition sends a "will" callback at its start and the matching "was" callback at its
	 * end; the partial variants replace the hidden ones when the view stays partly visible.
	 */
	void modalViewWillBeShow(ModalViewLayout modalViewLayout);
	void modalViewWasShown(ModalViewLayout modalViewLayout);
	void modalViewWillBeHidden(ModalViewLayout modalViewLayout);
	void modalViewWillBePartialyVisible(ModalViewLayout modalViewLayout);
	void modalViewWasHidden(ModalViewLayout modalViewLayout);
	void modalViewWasMadePartialyVisible(ModalViewLayout modalViewLayout);
	
	/**
	 * Must return the child view of ModalViewLayout, because its layout params are cast to
	 * FrameLayout.LayoutParams.
	 */
	View getView();

}
