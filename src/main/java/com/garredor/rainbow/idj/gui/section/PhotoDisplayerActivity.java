/*
 * Shows an album's photos full screen in a swipeable ViewPager, with each page holding the
 * full-size photo, its title and its description. needsData returns false, and the work is done in
 * foundData instead of displayLoadedData. foundData stores the album in m_PhotoAlbum, installs the
 * adapter and jumps to the index passed in the intent. The adapter and getContentToShare both read
 * m_PhotoAlbum and _viewPager, so foundData must run before either is used.
 */
package com.garredor.rainbow.idj.gui.section;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.AbstractRemoteActivity;
import com.garredor.rainbow.idj.gui.ShareItem;
import com.garredor.rainbow.idj.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.idj.model.ElementBased.RB_PhotoAlbumElement;
import com.garredor.rainbow.idj.model.ElementBased.RB_PhotoElement;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

public class PhotoDisplayerActivity extends AbstractRemoteActivity {

    // ======================================================================
    // NESTED & INNER CLASSES
    // ======================================================================

    protected boolean needsData()
    {
        // Returns false, so this screen does not request data through the retrieval path that the
        // other section screens use.
        return false;
    }

    /**
     * Builds each pager page on demand from the album's elements. The pager asks only for pages
     * near the current one and destroys the rest.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        RB_PhotoAlbumElement _photoAlbum;

        public ViewPagerAdapter(RB_PhotoAlbumElement album)
        {
            _photoAlbum = album;
        }

        @Override
        public int getCount() {
            // Reports zero pages until foundData has stored an album, so the pager stays empty
            // before then.
            return (m_PhotoAlbum != null)?m_PhotoAlbum.getCount():0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so a page matches its key
            // by identity.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each call inflates a fresh page, fills it from the element at this position, adds it
            // to the container and returns it as its own key.
            View fullView = LayoutInflater.from(PhotoDisplayerActivity.this).inflate(R.layout.photo_full_screen_view, null);

            AsynchronousImageView imageView = (AsynchronousImageView) fullView.findViewById(R.id.photo_full_screen_photo);
            TextView titleView = (TextView) fullView.findViewById(R.id.photo_full_screen_title);
            TextView descriptionView = (TextView) fullView.findViewById(R.id.photo_full_screen_description);

            RB_PhotoElement elem = (RB_PhotoElement)m_PhotoAlbum.getElemAtIndex(position);
            imageView.loadImageFromURLString(elem.getFullPhotoUrl());
            titleView.setText(elem.getTitle());
            descriptionView.setText(elem.getDescription());

            container.addView(fullView);

            return fullView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes instantiateItem by removing the same view that was returned as the key.
            container.removeView((View)object);
        }

    }

    // ======================================================================

    // ======================================================================
    // STATIC VARIABLES
    // ======================================================================
    public static final String PHOTO_ALBUM_DATA_KEY = "PhotoAlbumDataKey";
    /**
     * Key for the starting photo index; PhotoAlbumActivity fills it with the tapped cell's
     * position.
     */
    public static final String PHOTO_ALBUM_CURRENT_INDEX_KEY = "PhotoAlbumCurrentIndexKey";
    // ======================================================================

    // ======================================================================
    // MEMBER VARIABLES
    // ======================================================================
    ViewPager _viewPager;

    /**
     * Set in foundData and read by the adapter and by getContentToShare.
     */
    RB_PhotoAlbumElement m_PhotoAlbum;
    // ======================================================================

    // ======================================================================
    // INHERITED METHODS
    // ======================================================================
    @Override
    protected int getXMLresourceID() {
        return R.layout.photo_displayer_layout;
    }

    @Override
    protected int getXMLmainLayoutID() {
        return 0;
    }

    @Override
    protected Integer getBackgroundColor() {
        return Color.BLACK;
    }

    @Override
    protected void displayLoadedData(RB_Data data, RB_DataRequest dataRequest) {

    }

    @Override
    protected void configureRequestForDataRetrieval(RB_DataRequest request)
    {

    }

    @Override
    public void foundData(RB_Data data, RB_DataRequest dataRequest)
    {
        super.foundData(data, dataRequest);

        // The cast assumes the delivered data is a photo album.
        m_PhotoAlbum = (RB_PhotoAlbumElement)data;

        _viewPager = (ViewPager)findViewById(R.id.photo_gallery);
        ViewPagerAdapter adapter = new ViewPagerAdapter(m_PhotoAlbum);
        _viewPager.setAdapter(adapter);

        Intent mIntent = getIntent();
        Bundle bundle = mIntent.getExtras();

        // Bundle.getInt returns 0 when the key is absent, so the viewer then opens on the first
        // photo.
        Integer index = bundle.getInt(PHOTO_ALBUM_CURRENT_INDEX_KEY);
        _viewPager.setCurrentItem(index);
    }

    protected ShareItem getContentToShare()
    {
        // Shares the photo currently on screen by pairing the application label with that photo's
        // full-size URL.
        int index = _viewPager.getCurrentItem();
        RB_PhotoElement currentItem = (RB_PhotoElement)(m_PhotoAlbum.getElemAtIndex(index));
        return new ShareItem( (String) getApplicationInfo().nonLocalizedLabel, currentItem.getFullPhotoUrl());
    }

    public void appSettingsUpdated(SettingsManager manager, AppSettings settings)
    {
        super.appSettingsUpdated(manager, settings);

        findViewById(R.id.photo_display_layout).setBackgroundColor(settings.getBackgroundColor());

        // The toolbar is optional in the layout, so it is recolored only when present.
        View toolBar = findViewById(R.id.photo_toolbar);
        if (toolBar != null)
            toolBar.setBackgroundColor(settings.getElementsColor());
    }

    // ======================================================================

}
