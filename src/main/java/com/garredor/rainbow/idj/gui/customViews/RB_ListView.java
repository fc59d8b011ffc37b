/*
 * A ListView that changes only getSolidColor, returning black so the view system draws its top and
 * bottom fading edges in black rather than leaving them transparent.
 */
package com.garredor.rainbow.idj.gui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ListView;

public class RB_ListView extends ListView
{
	public RB_ListView(Context context)
	{
		super(context);
	}
	
	public RB_ListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RB_ListView(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);
    }
    
    @Override
    public int getSolidColor()
    {
    	/* select hacks color for background.. */
    	return Color.BLACK;
    }
}
