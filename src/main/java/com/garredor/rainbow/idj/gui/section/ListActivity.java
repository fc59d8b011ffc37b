/*
 * Displays a remotely loaded list as rows, each showing a title and an optional image, and opens
 * the display screen of whichever element is tapped. After the superclass handles newly loaded
 * data, displayLoadedData shows or hides a contribute area depending on whether that list accepts
 * user uploads. getView and onItemClicked both read the inherited m_ListData by adapter position.
 * Rows are recycled through a ViewHolder stored as each row's tag. The upload button sends the
 * whole list to ElementUploadActivity and waits for a result.
 */
package com.garredor.rainbow.idj.gui.section;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.AbstractRemoteListActivity;
import com.garredor.rainbow.idj.gui.customActivities.ElementUploadActivity;
import com.garredor.rainbow.idj.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.idj.gui.customViews.RB_Button;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.ElementBased.RB_ListElement;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

public class ListActivity extends AbstractRemoteListActivity {

    /**
     * Runs after the superclass has applied the new settings, then gives the contribute area the
     * current background color so it follows theme changes.
     */
    public void appSettingsUpdated(SettingsManager manager, AppSettings settings)
    {
        super.appSettingsUpdated(manager, settings);

        findViewById(R.id.list_contribute_area).setBackgroundColor(settings.getBackgroundColor());
    }

    @Override
    protected void displayLoadedData(RB_Data data, RB_DataRequest dataRequest) {
        super.displayLoadedData(data, dataRequest);

        // Only list elements carry upload settings, so any other data leaves the contribute area
        // as it was.
        if (data != null && data instanceof RB_ListElement)
        {
            RB_ListElement elem = (RB_ListElement)data;

            View contributeArea = findViewById(R.id.list_contribute_area);
            // Upload-enabled lists show the area with their own help text and button title; other
            // lists hide it with GONE, so it takes no layout space.
            if (elem.hasUserUploadFeature())
            {
                contributeArea.setVisibility(View.VISIBLE);
                TextView hintText   = (TextView)contributeArea.findViewById(R.id.list_contribute_area_hint);
                hintText.setText(elem.getUserContentHelpText());

                RB_Button uploadBtn = (RB_Button)contributeArea.findViewById(R.id.list_contribute_area_add_button);
                uploadBtn.setText(elem.getUserContentButtonTitle());
            }
            else
                contributeArea.setVisibility(View.GONE);
        }
    }

    /**
     * Only forwards to the superclass and adds no behavior of its own.
     */
    public void foundData(RB_Data data, RB_DataRequest dataRequest)
    {
        super.foundData(data, dataRequest);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder holder;

        //On réutilise les cellules, à la manière de UITableView dans iPhone SDK
        if (rowView == null) {

            // Cela s'occupe de trouver les éléments contenus dans la cellule et de les placer dans
            // le bon ordre. De plus on les stocke dans notre ViewHolder, afin d'éviter de réitérer
            // la démarche quand la cellule est réutilisée.
            holder = new ViewHolder();
            // The layout comes from getCellLayout, so subclasses can change the row design as long
            // as it keeps the title id.
            rowView = _inflater.inflate(getCellLayout(), null);
            holder.title = (TextView) rowView.findViewById(R.id.list_item_title);
            holder.image = (AsynchronousImageView) rowView.findViewById(R.id.list_item_image);

            // The cell layout may have no image view, so every image step is guarded by a null
            // check.
            if (holder.image != null)
            {
                // The image view gets the settings' elements color as its background, and
                // CENTER_CROP fills the view by cropping the picture instead of letterboxing it.
                holder.image.setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // Storing the holder as the tag lets a recycled row skip findViewById entirely.
            rowView.setTag(holder);
        }
        else {
            // Cellule existante : on récupère son ViewHolder
            holder = (ViewHolder) rowView.getTag();
        }

        // Runs for new and recycled rows alike, since a recycled row still shows the previous
        // element's title and image.
        RB_Element currentElem = (RB_Element)m_ListData.getAtIndex(position);

        holder.title.setText(currentElem.getTitle());
        if (holder.image != null)
            holder.image.loadImageFromURLString(currentElem.getImageURLOrDefaultIfNotFound());

        return rowView;
    }

    @Override
    protected void onItemClicked(AdapterView<?> parent, View view, int position,
                                 long id) {

        // The clicked position indexes the same list data that getView used, and Tools picks the
        // intent for this element's screen.
        RB_Element  elem    = (RB_Element)m_ListData.getAtIndex(position);
        Intent      intent  = Tools.getIntentToDisplayElement(elem, this);

        startActivity(intent);
    }

    /**
     * Passes the whole list, cast to RB_ListElement, under "AvailableObject". It uses the
     * UPLOAD_PHOTO request code, so the upload screen's result comes back to this activity.
     */
    public void uploadButtonClicked(View v)
    {
        Intent uploadIntent = new Intent(this, ElementUploadActivity.class);
        uploadIntent.putExtra("AvailableObject", (RB_ListElement)m_ListData);
        startActivityForResult(uploadIntent, ElementUploadActivity.UPLOAD_PHOTO);
    }

    /**
     * Caches a row's subviews so that a recycled row needs no new lookups.
     */
    private class ViewHolder {

        //Image loaded remotely from URL
        AsynchronousImageView image;
        TextView title;
    }
}
