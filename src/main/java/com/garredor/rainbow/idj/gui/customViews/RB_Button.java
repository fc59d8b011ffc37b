/*
 * Button whose background is a flat, rounded GradientDrawable, rebuilt at construction, on every
 * custom color change and on every real change of the enabled state. The color is the custom one
 * when set, otherwise the settings' elements color when enabled and light gray when disabled.
 */
package com.garredor.rainbow.idj.gui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.widget.Button;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;

public class RB_Button extends Button {

	private int _customColor;

	public RB_Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// -1 means no custom color, so Color.WHITE, whose int value is also -1, cannot be used as
		// one.
		_customColor = -1;
		sharedInit();
	}

	public RB_Button(Context context, AttributeSet attrs) {
		super(context, attrs);
		_customColor = -1;
		sharedInit();
	}

	public RB_Button(Context context) {
		super(context);
		_customColor = -1;
		sharedInit();
	}

	@SuppressWarnings("deprecation")
	private void customizeButtonDrawable() {
		AppSettings settings = SettingsManager.GetInstance().getCurrentSettings();
		int	color = _customColor != -1 ? _customColor : (isEnabled() ? settings.getElementsColor() : Color.LTGRAY);
		// Two equal gradient stops give a solid fill.
		int[]	colors = {color, color};

		GradientDrawable buttonDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
		buttonDrawable.setCornerRadius(5);

		setBackgroundDrawable(buttonDrawable);
	}

	private void sharedInit() {
		// In the layout editor no styling is applied, so SettingsManager is not consulted there.
		if (isInEditMode()) {
			return;
		}

		customizeButtonDrawable();
	}

	public void setCustomColor(int color) {
		_customColor = color;
		customizeButtonDrawable();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only a real state change rebuilds the background; repeated calls with the same value do
		// nothing.
		if (enabled != isEnabled()) {
			super.setEnabled(enabled);
			customizeButtonDrawable();
		}
	}
}
