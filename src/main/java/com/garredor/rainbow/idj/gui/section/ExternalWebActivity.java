/*
 * Web view activity that only replaces the background color with white.
 */
package com.garredor.rainbow.idj.gui.section;

import android.graphics.Color;

public class ExternalWebActivity extends RB_WebViewActivity {

    @Override
    protected Integer getBackgroundColor() {
        return Color.WHITE;
    }
}
