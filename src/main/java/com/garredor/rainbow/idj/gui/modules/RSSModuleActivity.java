package com.garredor.rainbow.idj.gui.modules;

import com.garredor.rainbow.idj.gui.section.ListActivity;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

/**
 * Dédiée aux section de nouvelles basées sur un flux RSS.
 */
public class RSSModuleActivity extends ListActivity {

	@Override
	protected void configureRequestForDataRetrieval(RB_DataRequest request) {
	
		super.configureRequestForDataRetrieval(request);
		// Called after the superclass setup, so fresh results are always requested whatever the
		// base configuration set.
		request.alwaysUpdateCachedResults();
	}
}
