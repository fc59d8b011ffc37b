/*
 * Shows a photo album as a grid of square thumbnails about 100 dp wide on a black background. The
 * superclass builds cells through createEmptyCell and then calls displayData and respondToClick on
 * each PhotoCellViewHolder. Tapping a thumbnail opens PhotoDisplayerActivity on the whole album,
 * starting at that cell's position and keeping the current page title. Once data loads, the
 * toolbar is shown only when the album allows user uploads. The upload button sends the album to
 * ElementUploadActivity.
 */
package com.garredor.rainbow.idj.gui.section;

import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.AbstractRemoteRecyclerActivity;
import com.garredor.rainbow.idj.gui.customActivities.ElementUploadActivity;
import com.garredor.rainbow.idj.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.ElementBased.RB_PhotoAlbumElement;
import com.garredor.rainbow.idj.model.ElementBased.RB_PhotoElement;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

public class PhotoAlbumActivity extends AbstractRemoteRecyclerActivity {

    // ======================================================================
    // INHERITED METHODS
    // ======================================================================

    @Override
    protected int getXMLmainLayoutID() {
        return R.id.photo_album_layout;
    }

    @Override
    protected int getXMLresourceID() {
        return R.layout.photo_album_layout;
    }

    @Override
    protected LayoutType getLayoutType() {
        return LayoutType.Grid;
    }

    /**
     * The column count is the screen width in dp divided by 100, truncated. For example, 1080 px
     * at density 3.0 is 360 dp, which gives 3 columns; at density 2.625 it is about 411 dp, which
     * gives 4. A screen narrower than 100 dp yields 0.
     */
    @Override
    protected int getGridColumnCount() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        float dpWidth = metrics.widthPixels / metrics.density;

        return (int)(dpWidth/100.0f);
    }

    @Override
    protected Integer getBackgroundColor() {
        return Color.BLACK;
    }

    @Override
    protected AbstractRemoteRecyclerActivity.RecyclerCell createEmptyCell(int viewType)
    {
        // Cells are built in code rather than inflated. The 100 dp square is converted to pixels
        // to match the 100 dp column width above, and the 1 px padding leaves a thin gap between
        // thumbnails.
        AsynchronousImageView view = new AsynchronousImageView(this);

        int size = Tools.getPixelsFromDip(100.0f, this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(size, size);
        view.setLayoutParams(params);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setPadding(1, 1, 1, 1);

        return new PhotoCellViewHolder(view);

    }

    @Override
    protected void displayLoadedData(RB_Data data, RB_DataRequest dataRequest) {
        super.displayLoadedData(data, dataRequest);

        // Toolbar visibility follows the element's upload flag; data that is not an RB_Element
        // leaves the toolbar unchanged.
        if (data instanceof RB_Element) {
            RB_Element theElement = (RB_Element) data;
            setToolbarVisibility(theElement.hasUserUploadFeature());
        }
    }

    public void uploadButtonClicked(View view)
    {
        Intent uploadIntent = new Intent(this, ElementUploadActivity.class);
        // Sends the album under "AvailableObject" with request code UPLOAD_PHOTO, so the upload
        // result returns here.
        uploadIntent.putExtra("AvailableObject", (RB_Data) getListData());
        PhotoAlbumActivity.this.startActivityForResult(uploadIntent, ElementUploadActivity.UPLOAD_PHOTO);
    }

    // ======================================================================
    // NESTED & INNER CLASSES
    // ======================================================================


    public class PhotoCellViewHolder extends RecyclerCell<RB_PhotoElement>{

        // ======================================================================
        // CONSTRUCTORS
        // ======================================================================
        public PhotoCellViewHolder(AsynchronousImageView v) {
            super(v);

            // Keeps the image view with its specific type so displayData can load URLs into it
            // without casting.
            _imageView = v;

        }

        // ======================================================================

        // ======================================================================
        // MEMBER VARIABLES
        // ======================================================================
        public AsynchronousImageView _imageView;

        // ======================================================================

        // ======================================================================
        // METHODS
        // ======================================================================
        public void displayData(RB_PhotoElement elem)
        {
            // Thumbnails use the small photo URL, while the full-size URL is loaded only in the
            // full-screen viewer; a null element leaves the view untouched.
            if (elem != null)
                _imageView.loadImageFromURLString(elem.getSmallPhotoUrl());
        }

        public void respondToClick(RB_PhotoElement elem)
        {
            // The viewer receives the whole album plus this cell's position, so it can open on the
            // tapped photo and still allow swiping to the others.
            Intent i = new Intent(PhotoAlbumActivity.this, PhotoDisplayerActivity.class);
            i.putExtra("AvailableObject", (RB_PhotoAlbumElement) PhotoAlbumActivity.this.getListData());
            i.putExtra(PhotoDisplayerActivity.PHOTO_ALBUM_CURRENT_INDEX_KEY, getPosition());

            TextView title = (TextView)PhotoAlbumActivity.this.findViewById(R.id.page_title);
            // Copies the title currently shown on this page, so the viewer displays the same
            // heading.
            i.putExtra(Constantes.kPageTitleExtraKey, title.getText());

            PhotoAlbumActivity.this.startActivity(i);
        }

        // ======================================================================
    }
}
