/*
 * Renders a list element's content as HTML in a WebView. For several elements it builds a full
 * HTML document with one block per element, holding its title, description and any image. For
 * exactly one element it uses that element's description directly as HTML, and for none it uses an
 * empty string. displayLoadedData finds the WebView, builds the HTML and loads it as UTF-8. That
 * same WebView is then used by the pause, resume and settings handlers.
 */
package com.garredor.rainbow.idj.gui.section;

import android.webkit.WebView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.AbstractRemoteActivity;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.ElementBased.RB_ListElement;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

public class TextActivity extends AbstractRemoteActivity {

    // ======================================================================
    // MEMBER VARIABLES
    // ======================================================================
    private WebView    ui_webView;
    // ======================================================================

    // ======================================================================
    // METHODS
    // ======================================================================
    /**
     * Make an HTML string from the content of a list
     * */
    private String buildHtmlFromData(RB_ListElement data)
    {
        // Stays empty when the list has no elements, which leaves the WebView blank.
        String html = "";

        int elementsCount = data.getElemCount();

        if (elementsCount > 1)
        {
            // The transparent body lets the WebView's own background color, set in
            // appSettingsUpdated, show through the page.
            StringBuilder fullText = new StringBuilder();

            //Open Html elements
            fullText.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\"><HTML><HEAD><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><STYLE type=\"text/css\">body{background-color:transparent;}.flDroite{float:right;margin: 0px 0px 6px 6px;}.flGauche{float: left;margin: 0px 6px 6px 0px;}.evt_Bloc_title{font-weight: bold;}</STYLE></HEAD><body>");

            //For Each elements, we add a div bloc.
            int flComptInt = 0;
            // Images alternate between left and right floats, counting only elements that have an
            // image. For example, if elements 0 and 2 have images and element 1 does not, element
            // 0 floats left and element 2 floats right.
            for (int i=0; i < elementsCount; i++)
            {
                RB_Element elem = data.getElemAtIndex(i);

                //Open a div bloc
                fullText.append("<div class=\"ListBloc\">");

                //insert the image if exists, floated alternately left and right.
                String theImage = elem.getImageURL();
                // Expects a non-null URL; an empty string means the element has no image.
                if (theImage.length() > 0)
                {
                    String cssMarginClass = (flComptInt%2 == 0)?"flGauche":"flDroite";
                    fullText.append("<p class=\"").append(cssMarginClass).append("\"><img src=\"").append(theImage).append("\" WIDTH=\"100px\" HEIGHT=\"100px\"></p>");
                    flComptInt ++;
                }

                //Insert Title and description
                fullText.append("<p class=\"evt_Bloc_title\">").append(elem.getTitle()).append("</p><p class=\"evt_Bloc_text\">").append(elem.getDescription()).append("</p> </div>");
            }

            //Close html elements
            fullText.append("</body></HTML>");

            html = fullText.toString();
        }
        else if (elementsCount == 1)
        {
            RB_Element elem = data.getElemAtIndex(0);

            // A single element's description is used as-is, with no wrapping document or style, so
            // it must already be displayable HTML or text.
            html = elem.getDescription();
        }

        return html;
    }
    // ======================================================================

    // ======================================================================
    // INHERITED METHODS
    // ======================================================================
    @Override
    protected int getXMLmainLayoutID() {
        return R.id.webDescription;
    }

    @Override
    protected int getXMLresourceID() {
        return R.layout.description_v2;
    }

    @Override
    protected void displayLoadedData(RB_Data data, RB_DataRequest dataRequest) {
        if (data instanceof RB_ListElement) {
            RB_ListElement elem = (RB_ListElement) data;

            // The view is looked up on each load and kept in the field for the pause, resume and
            // settings handlers, which see null until the first list arrives.
            ui_webView = (WebView) findViewById(R.id.webDescription);
            if (ui_webView != null)
            {
                String html = buildHtmlFromData(elem);

                ui_webView.getSettings().setDefaultTextEncodingName("utf-8");
                // A null base URL with explicit UTF-8 encoding makes accented titles and
                // descriptions decode correctly.
                ui_webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tools.resumeWebView(ui_webView);
    }

    @Override
    public void onPause() {
        super.onPause();
        Tools.pauseWebView(ui_webView);
    }

    public void appSettingsUpdated(SettingsManager manager, AppSettings settings)
    {
        super.appSettingsUpdated(manager, settings);

        // Guarded because the view is assigned only after data has been displayed.
        if (ui_webView != null)
            ui_webView.setBackgroundColor(settings.getBackgroundColor());
    }
    // ======================================================================
}
