/*
 * Shows data loaded through the parent remote activity as a scrolling list in a RecyclerView.
 * onCreate builds a layout manager from getLayoutType and getGridColumnCount, then attaches an
 * inner adapter that reads the current list. displayLoadedData swaps in a new list and tells the
 * adapter to redraw. Subclasses supply the cells through createEmptyCell, and each cell keeps its
 * data item and hands it to respondToClick when tapped. onCreate has to run before any data is
 * displayed, because the adapter only exists once onCreate has run.
 */
package com.garredor.rainbow.idj.gui;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_IList;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

/**
 * Makes an activity that can download data from the network and displays it in different layouts in list.
 * 
 */
public abstract class AbstractRemoteRecyclerActivity extends AbstractRemoteActivity {

	public static enum LayoutType { Linear, Grid, StaggeredGrid }

	private RecyclerView _recycler;
	private RecyclerView.LayoutManager _layoutManager;
	private RecyclerAdapter _dataAdapter;
	
	private RB_IList _listData;

	@Override
	protected void displayLoadedData(RB_Data data, RB_DataRequest dataRequest) {
		if (data != null) {
			// A non-null result must be an RB_IList, or this cast throws. A null result leaves the
			// previous list and display as they were.
			_listData = (RB_IList) data;
			_dataAdapter.notifyDataSetChanged();
		}
	}

	protected abstract RecyclerCell createEmptyCell(final int viewType);

	/**
	 * Defines if the linear, grid or staggered grid layout will be used.
	 */
	protected LayoutType getLayoutType() {
		return LayoutType.Linear;
	}

	/**
	 * Defines how many columns are to be displayed in the grid modes. Has no effect if the layout type is {@link LayoutType#Linear}
	 */
	protected int getGridColumnCount() {
		return 3;
	}

	private int getListViewId() {
		return R.id.recycler_view;
	}

	public RB_IList getListData() {
		return _listData;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view has to hold the recycler id by the time super.onCreate returns, or this
		// lookup gives null and the next line throws.
		_recycler = (RecyclerView)findViewById(getListViewId());
		_recycler.setHasFixedSize(true);
		
		// There is no default branch, so all three layout types must be handled here. A null
		// return from getLayoutType throws at this switch.
		switch (getLayoutType()) {
		case Linear:
			_layoutManager = new LinearLayoutManager(this);
			break;
		case Grid:
			_layoutManager = new GridLayoutManager(this, getGridColumnCount());
			break;
		case StaggeredGrid:
			// Staggered grids scroll vertically, with getGridColumnCount giving the number of
			// spans.
			_layoutManager = new StaggeredGridLayoutManager(getGridColumnCount(), StaggeredGridLayoutManager.VERTICAL);
			break;
		}
		
		_recycler.setLayoutManager(_layoutManager);
		
		_dataAdapter = new RecyclerAdapter();
		_recycler.setAdapter(_dataAdapter);
	}

	class RecyclerAdapter extends RecyclerView.Adapter<RecyclerCell> {
		@Override
		public int getItemCount() {
			// With no list loaded yet, the adapter reports zero items, so the recycler starts
			// empty instead of reading a null list.
			return _listData == null ? 0 : _listData.getCount();
		}
		@Override
		public void onBindViewHolder(final RecyclerCell item, final int position) {
			item.loadWithData(_listData.getAtIndex(position));
		}
		@Override
		public RecyclerCell onCreateViewHolder(final ViewGroup viewGroup, final int position) {
			// The int that RecyclerView passes here is the view type, and it goes straight to
			// createEmptyCell.
			return createEmptyCell(position);
		}
	}
	
	@SuppressWarnings("rawtypes")
	protected abstract class RecyclerCell<T extends RB_Data> extends RecyclerView.ViewHolder implements View.OnClickListener {
		T _displayedData;
		
		public RecyclerCell(final View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
		}
				
		@SuppressWarnings("unchecked")
		public void loadWithData(final T data) {
			_displayedData = data;
			displayData(_displayedData);
		}
		
		public abstract void displayData(final T data);
		
		public abstract void respondToClick(final T data);

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(final View view) {
			// If the cell is clicked before it has ever been bound, respondToClick receives null.
			respondToClick(_displayedData);
			
		}
	}
}
