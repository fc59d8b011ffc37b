package com.garredor.rainbow.idj.gui.customActivities.beacons;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.BeaconScannerManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.idj.model.BeaconWrapper;

import java.util.ArrayList;

/**
 * Lists the closest beacons the scanner sees (the ones counted on the main screen), refreshed on
 * every scanner callback while the screen is shown. A tap opens the beacon's internal link.
 */
public class BeaconListActivity extends ListActivity implements BeaconScannerManager.BeaconScannerManagerDelegate {

	private Handler _handler;
	private ArrayList<BeaconWrapper> _beaconList = new ArrayList<BeaconWrapper>();
	private BeaconAdapter _adapter = new BeaconAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_handler = new Handler();
		setContentView(R.layout.beacon_list_activity);
		getListView().setBackgroundColor(SettingsManager.GetInstance().getCurrentSettings().getBackgroundColor());
		setListAdapter(_adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// RainbowActivity gives the delegate up in its onPause, before this screen resumes
		BeaconScannerManager.GetInstance(getApplicationContext()).setDelegate(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BeaconScannerManager.GetInstance(getApplicationContext()).setDelegate(null);
	}

	private void refreshBeaconList(BeaconScannerManager manager) {
		_beaconList = new ArrayList<BeaconWrapper>(manager.getClosestBeaconList());
		_adapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Tools.openWebPage(this, _beaconList.get(position).getInternalLink());
	}

	@Override
	public Handler getHandler() {
		return _handler;
	}

	@Override
	public void beaconListUpdated(BeaconScannerManager manager, ArrayList<BeaconWrapper> beaconList) {
		refreshBeaconList(manager);
	}

	@Override
	public void startedBeaconScanning(BeaconScannerManager manager) {}

	@Override
	public void stoppedBeaconScanning(BeaconScannerManager manager) {
		refreshBeaconList(manager);
	}

	@Override
	public void enteredBeaconZone(BeaconScannerManager manager, BeaconWrapper beacon) {
		refreshBeaconList(manager);
	}

	@Override
	public void exitedBeaconZone(BeaconScannerManager manager, BeaconWrapper beacon) {
		refreshBeaconList(manager);
	}

	@Override
	public void requestBeaconScannerAuthorization(BeaconScannerManager manager) {}

	@Override
	public void requestBluetoothActivation(BeaconScannerManager manager) {}

	private class BeaconAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _beaconList.size();
		}

		@Override
		public Object getItem(int position) {
			return _beaconList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(parent.getContext()).inflate(R.layout.beacon_list_row, parent, false);
			}
			BeaconWrapper beacon = _beaconList.get(position);
			((TextView) row.findViewById(R.id.beacon_list_row_title)).setText(beacon.getTitle());
			((AsynchronousImageView) row.findViewById(R.id.beacon_list_row_image)).loadImageFromURLString(beacon.getImageUrl());
			return row;
		}
	}
}
