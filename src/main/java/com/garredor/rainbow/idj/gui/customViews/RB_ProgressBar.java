/*
 * Restyles a ProgressBar on each attach to a window: range 0 to 100, a rounded bar in the
 * settings' elements colour, the platform horizontal progress drawable behind it, and progress
 * back at zero. In the layout editor only the range is set.
 */
package com.garredor.rainbow.idj.gui.customViews;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;

public class RB_ProgressBar extends ProgressBar
{
    public RB_ProgressBar(Context context)
    {
        super(context);
    }

    public RB_ProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RB_ProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Done before the edit-mode return, so the editor preview keeps this range.
        setMax(100);
        
        /* using this to get colors from its layout creates crash in layout editor.. */
        if ( isInEditMode() ) return;
        
        AppSettings settings = SettingsManager.GetInstance().getCurrentSettings();
        
        // Both stops use the same colour, so the gradient is a flat fill.
        int[] colors = {settings.getElementsColor(), settings.getElementsColor()};
        
        GradientDrawable progressGradient = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
        progressGradient.setCornerRadius( 7.f );
        
        // The clip shows the left part in proportion to progress: at 25 of 100, only the left
        // quarter of the rounded fill is drawn.
        ClipDrawable progressClip = new ClipDrawable( progressGradient, Gravity.LEFT,ClipDrawable.HORIZONTAL);
        
        setProgressDrawable(progressClip);
        setBackgroundDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
        setProgress(0);
    }

}
