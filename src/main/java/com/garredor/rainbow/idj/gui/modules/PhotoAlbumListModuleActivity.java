/*
 * Lists photo albums from the loaded list data; each row shows the album's image, title and
 * description. Tapping a row starts PhotoAlbumActivity with that album and its title as extras.
 * m_ListData and _inflater come from the parent class, and both casts assume the list data holds
 * an RB_PhotoAlbumListElement.
 */
package com.garredor.rainbow.idj.gui.modules;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.AbstractRemoteListActivity;
import com.garredor.rainbow.idj.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.idj.gui.section.PhotoAlbumActivity;
import com.garredor.rainbow.idj.model.ElementBased.RB_PhotoAlbumElement;
import com.garredor.rainbow.idj.model.ElementBased.RB_PhotoAlbumListElement;

public class PhotoAlbumListModuleActivity extends AbstractRemoteListActivity {

	/**
	 * Caches a row's image and text views as the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	private class ViewHolder {
		
		AsynchronousImageView img;
		TextView title;
		TextView text;
	}
	
	@Override
	protected int getXMLresourceID() {
		
		return R.layout.photo_album_list_module_activity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if (convertView == null) {
			
			holder = new ViewHolder();
			// Inflation and the CENTER_CROP setup happen once per new row; recycled rows only
			// receive new content.
			convertView = _inflater.inflate(R.layout.photo_album_list_item, null);
			
			holder.img = (AsynchronousImageView)convertView.findViewById(R.id.photoalbum_item_img);
			holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			holder.title = (TextView)convertView.findViewById(R.id.photoAlb_item_title);
			holder.text = (TextView)convertView.findViewById(R.id.photoAlb_item_text);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		// The adapter position indexes the album list directly. Each bind sets this album's title
		// and description over whatever a recycled row held, and asks the image view to load this
		// album's URL.
		RB_PhotoAlbumElement album = (RB_PhotoAlbumElement)((RB_PhotoAlbumListElement)m_ListData).getElemAtIndex(position);
		
		holder.title.setText(album.getTitle());
		holder.text.setText(album.getDescription());
		holder.img.loadImageFromURLString(album.getImageURL());
		
		return convertView;
	}

	@Override
	protected void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
		
		RB_PhotoAlbumElement photoAlbumElement = (RB_PhotoAlbumElement)((RB_PhotoAlbumListElement)m_ListData).getElemAtIndex(position);
		
		Intent intent = new Intent(this, PhotoAlbumActivity.class);
		// The album object goes under the key "AvailableObject" and its title under
		// kPageTitleExtraKey, the two extras PhotoAlbumActivity receives.
		intent.putExtra("AvailableObject", photoAlbumElement);
		intent.putExtra(Constantes.kPageTitleExtraKey, photoAlbumElement.getTitle());
		startActivity(intent);
	}
}
