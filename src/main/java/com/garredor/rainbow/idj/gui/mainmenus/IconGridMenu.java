package com.garredor.rainbow.idj.gui.mainmenus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.customViews.ModuleButtonView;
import com.garredor.rainbow.idj.model.modules.ModuleWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Main menu showing the modules as a grid of icons with their titles. A tap hands the module to
 * the hosting activity, which must be a MainMenuDelegate.
 */
public class IconGridMenu extends Fragment implements MainMenuProtocol, AdapterView.OnItemClickListener {

	private List<ModuleWrapper> _moduleList = new ArrayList<ModuleWrapper>();
	private ModuleGridAdapter _adapter;

	@Override
	public void loadModuleList(List<ModuleWrapper> moduleList) {
		_moduleList = moduleList;
		// Before the view exists the list is only kept; onCreateView shows it.
		if (_adapter != null) {
			_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.icon_grid_menu, container, false);
		GridView grid = (GridView) view.findViewById(R.id.icon_grid_menu_grid);
		_adapter = new ModuleGridAdapter();
		grid.setAdapter(_adapter);
		grid.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		_adapter = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((MainMenuDelegate) getActivity()).moduleWasSelected(_moduleList.get(position));
	}

	private class ModuleGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _moduleList.size();
		}

		@Override
		public Object getItem(int position) {
			return _moduleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = convertView;
			if (cell == null) {
				cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_grid_menu_cell, parent, false);
			}
			ModuleWrapper module = _moduleList.get(position);

			ModuleButtonView icon = (ModuleButtonView) cell.findViewById(R.id.icon_grid_menu_cell_icon);
			icon.embeddedModuleWrapper = module;
			icon.setContentDescription(module.getTitle());
			icon.loadImageFromURLString(module.getIconURL());

			TextView title = (TextView) cell.findViewById(R.id.icon_grid_menu_cell_title);
			title.setText(module.getTitle());
			title.setTextColor(SettingsManager.GetInstance().getCurrentSettings().getMainScreenElementsColor());
			return cell;
		}
	}
}
