/*
 * Shows a web page in an RB_WebView, from either a URL or raw HTML passed in the intent, or from
 * the URL of a loaded RB_WebElement. onStart sets up the title extra, loads any intent content and
 * enables zoom before calling super.onStart. getWebView looks up the view lazily and caches it in
 * ui_webView. The pause and resume handlers use that cached view.
 */
package com.garredor.rainbow.idj.gui.section;

import android.os.Bundle;

import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.AbstractRemoteActivity;
import com.garredor.rainbow.idj.gui.customViews.RB_WebView;
import com.garredor.rainbow.idj.model.ElementBased.RB_WebElement;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

public class RB_WebViewActivity extends AbstractRemoteActivity {

	/*******************************************************************************************/
	/*								Setters et Getters 										   */
	/*******************************************************************************************/
	
	//========================================================================================
	public RB_WebView getWebView()
	{
		// The view is looked up only once; later calls return the cached field.
		if (ui_webView == null)
			ui_webView = (RB_WebView)findViewById(R.id.web_view);
		return ui_webView;
	}
	//========================================================================================
	
	/*******************************************************************************************/
	/*								Méthodes par défaut 									   */
	/*******************************************************************************************/
	
	/*							PROTECTED	INSTANCE		Méthodes							   */
	//========================================================================================	
	@Override
	protected int getXMLmainLayoutID() {
		return R.id.web_view_main_layout;
	}
	
	@Override
	protected int getXMLresourceID() {
		return R.layout.web_view_layout;
	}

	//========================================================================================
    public static final String kUrlOrHtmlExtraKey = "urlOrHtmlExtraKey";
	//========================================================================================
	@Override
	protected void onStart() {
		    Bundle bundle = getIntent().getExtras();
		    
		    // Supplies a default title when the caller passed none. The bundle is a copy, so the
		    // title is stored in the intent, where the superclass reads it.
		    if (! bundle.containsKey(Constantes.kPageTitleExtraKey))
		    {
		    	getIntent().putExtra(Constantes.kPageTitleExtraKey, "Page Web");
		    }
		    
		    // Content is loaded only when the extra is present and non-empty.
		    String s = "";
		    if (bundle.containsKey(kUrlOrHtmlExtraKey)) {
		    	s = bundle.getString(kUrlOrHtmlExtraKey);
		    }

		    if (s != "")
		    {
		    	if (s.startsWith("http"))
		    	{
		    		getWebView().loadUrl(s);
		    	}
                else
                {
                    getWebView().loadHTML(s);
                }
		    }

            //Here, we check if there is a <title> tag in the html.
            String foundTitle = getWebView().getTitle();
            // A title found in the page replaces the one stored in the intent.
            if (foundTitle != null && foundTitle.length() > 0)
            {
                getIntent().putExtra(Constantes.kPageTitleExtraKey, foundTitle);
            }

            //By default, we activate the zoom if provided.
            getWebView().getSettings().setBuiltInZoomControls(true);
		    
		    // Called last, so the superclass sees the final title extra and a web view that is
		    // already loading.
		    super.onStart();
	}

    @Override
    protected void loadBackgroundColor()
    {
        // Also gives the web view the activity background color, so the page area matches the rest
        // of the screen.
        super.loadBackgroundColor();
        getWebView().setBackgroundColor(getBackgroundColor());
    }

    @Override
    protected boolean needsData()
    {
        // Requests data, so a loaded element reaches displayLoadedData.
        return true;
    }

	@Override
	protected void displayLoadedData(RB_Data data, RB_DataRequest dataRequest) {
		// The element's URL is loaded over any content that onStart loaded from the intent extras.
		m_elem = (RB_WebElement) data;
		
		if (m_elem != null)
		{
			String s = m_elem.getUrl();
			
			if (s != "")
			{
				getWebView().loadUrl(s);
			}
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the cached field, so it reaches the same view that getWebView returned.
        Tools.resumeWebView(ui_webView);
    }

    @Override
    public void onPause() {
        super.onPause();
        Tools.pauseWebView(ui_webView);
    }

	/*******************************************************************************************/
	/*								MEMBRES		                                                */
	/*******************************************************************************************/

    private RB_WebView ui_webView;

	private RB_WebElement m_elem;
}
