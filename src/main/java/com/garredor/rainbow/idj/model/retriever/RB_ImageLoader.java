/*
 * A Volley ImageLoader subclass that adds no behaviour of its own.
 */
package com.garredor.rainbow.idj.model.retriever;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public class RB_ImageLoader extends ImageLoader {

	public RB_ImageLoader(RequestQueue queue, ImageCache imageCache) {
		super(queue, imageCache);

	}
}
