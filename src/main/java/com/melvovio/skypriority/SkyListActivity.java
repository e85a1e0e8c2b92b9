package com.melvovio.skypriority;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Base of the list screens: the list is the layout's android.R.id.list (with android.R.id.empty
 * as its empty view, if the layout has one); taps reach onListItemClick.
 */
public class SkyListActivity extends SkyActivity {

	private ListView listView;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		listView = null;
		if (findViewById(android.R.id.list) != null) getListView();
	}

	public ListView getListView() {
		if (listView == null) {
			listView = (ListView) findViewById(android.R.id.list);
			if (listView == null)
				throw new RuntimeException("The content view must hold a ListView whose id is android.R.id.list");

			View empty = findViewById(android.R.id.empty);
			if (empty != null) listView.setEmptyView(empty);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onListItemClick((ListView) parent, view, position, id);
				}
			});
		}
		return listView;
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
}
