/*
 * A WebView that every constructor sets up with the current background colour, fading edges,
 * JavaScript and plugins. Its client lets the first page load inside the view and sends later link
 * taps out through Tools.openWebPage. loadHTML accepts HTML or plain text, and loadUrl routes
 * paths ending in .pdf through the Google Docs viewer.
 */
package com.garredor.rainbow.idj.gui.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.Tools;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled") public class RB_WebView extends WebView
{
	
	public RB_WebView(Context context)
	{
		super(context);
		sharedInit();
	}
	
	
	public RB_WebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		sharedInit();
	}
	
	public RB_WebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		sharedInit();
	}
	
	
	private void sharedInit()
	{
		/* layout editor crashes in initializing WebView! */
		if ( isInEditMode() ) return;
		
		setBackgroundColor( SettingsManager.GetInstance().getCurrentSettings().getBackgroundColor());
		
		setVerticalFadingEdgeEnabled(true);
		setHorizontalFadingEdgeEnabled(true);
		
		setWebChromeClient(new WebChromeClient());
		setWebViewClient( new RB_WebViewClient() );
		
		getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginState(WebSettings.PluginState.ON);
	}
	
	
	/* loads html; plain text is wrapped into a minimal html page with line breaks */
	public void loadHTML(String html)
	{
		String htmlStr= html;
		
		// Only a leading '<' counts as HTML; for example, the text a, newline, b becomes a utf-8
		// page whose body is a<br>b, and leading spaces before a tag make the input count as plain
		// text.
		if (!html.startsWith("<"))
		{
			String header = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body>";
			String footer = "</body></html>";
			htmlStr = header + html.replaceAll("\n", "<br>") + footer;
		}
		
		this.loadDataWithBaseURL(null, htmlStr, "text/html", "utf-8", null);
	}


	@Override
	public void loadUrl(String url)
	{
		URL parsedURL;
		try
		{
			parsedURL = new URL(url);
			// getPath excludes the query, so file.pdf?x=1 still matches; the check is
			// case-sensitive, and addresses that URL cannot parse skip the rewrite and load as
			// given.
			if (parsedURL.getPath().endsWith(".pdf"))
			{
				url = "https://docs.google.com/viewer?url=" + URLEncoder.encode(url, "UTF-8");
			}
		} catch (MalformedURLException | UnsupportedEncodingException e)
		{
			/* do nothing. just continue with original url */
		}

		super.loadUrl(url);
	}
	

	private class RB_WebViewClient extends WebViewClient
	{

		private boolean	mLoaded;

		@Override
		public void onPageFinished(WebView view, String url)
		{
			mLoaded = true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// False until the first page finishes, so until then the WebView handles navigation
			// itself; nothing resets it, so from then on every link is opened outside the view.
			if (mLoaded)
			{
				Tools.openWebPage( RB_WebView.this.getContext(), url);
			}
			return mLoaded;
		}
	}

}
