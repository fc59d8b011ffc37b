package com.garredor.rainbow.idj.tools;

import android.graphics.Color;

public class ColorTools {

	/**
	 * Shifts the alpha of an ARGB colour by a signed value, kept within 0..255; the RGB part is
	 * left as it is. For example 0x7F00FF00 shifted by 100 gives 0xE300FF00.
	 */
	public static int changeAlphaOfColorByValue(int color, byte value) {
		int alpha = Math.max(0, Math.min(255, Color.alpha(color) + value));
		return (alpha << 24) | (color & 0x00FFFFFF);
	}
}
