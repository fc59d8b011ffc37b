/*
 * Asynchronous image view that carries a public ModuleWrapper reference, so code handling the view
 * can reach its associated module.
 */
package com.garredor.rainbow.idj.gui.customViews;

import android.content.Context;
import android.util.AttributeSet;

import com.garredor.rainbow.idj.model.modules.ModuleWrapper;

public class ModuleButtonView extends AsynchronousImageView {
	public ModuleWrapper embeddedModuleWrapper; // ModuleWrapper associe a cette vue
	
	public ModuleButtonView(Context context) {
		super(context);
	}
	
	public ModuleButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
