/*
 * Lists every airport and returns the tapped one's id to the calling activity as the "airportid"
 * extra with RESULT_OK. A SearchView in the action bar sends each text change to the adapter's
 * filter. The filter keeps airports whose name or code contains the text, ignoring case. The
 * adapter holds an untouched originalObjects list and a displayed objects list that publishResults
 * swaps out. getItem and getCount read the displayed list.
 */
package com.melvovio.skypriority;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.Airport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AirportPickerActivity extends SkyListActivity{
	
    private AirportAdapter adapter;
    
    private SearchView searchView;
    
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // The null check skips filtering if text arrives before onCreate has set the adapter.
            if(adapter != null) {
                adapter.getFilter().filter(newText);
            }
            // Returning true marks the change as handled. Submit returns false, so the SearchView
            // keeps its default submit handling.
            return true;
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_airport_picker);
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		ArrayList<Airport> airports = Airport.getAll(this);
		
		adapter = new AirportAdapter(this, airports);
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		
		// position indexes the filtered list, because getItem reads objects. After typing a query,
		// position 0 is the first match, not the first airport overall.
		Airport airport = (Airport) l.getItemAtPosition(position);
		
		data.putExtra("airportid", airport.id);

		setResult(RESULT_OK, data);
		
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
            
        MenuItem searchItem = menu.findItem(R.id.search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // expandActionView opens the search field as soon as the menu appears.
        searchItem.expandActionView();
        searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(queryListener);

        return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Back finishes without setResult, so the caller receives RESULT_CANCELED and no airportid.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	
	private class AirportAdapter extends ArrayAdapter<Airport> {
		
		private Filter mFilter;
		
		private List<Airport> originalObjects = new ArrayList<Airport>();
		private List<Airport> objects = new ArrayList<Airport>();
		
		public AirportAdapter(Context context, List<Airport> objects) {
			// The superclass gets the same list, but getItem and getCount are overridden to use
			// this class's own lists instead.
			super(context, 0, objects);
			
			originalObjects.addAll(objects);
			this.objects.addAll(objects);
		}
		
		@Override
		public Airport getItem(int position) {
			return objects.get(position);
		}
		
		@Override
		public int getCount() {
			return objects.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_airport, parent, false);
			
			TextView text = (TextView) convertView.findViewById(R.id.text);
			
			Airport airport = getItem(position);
			
			text.setText(airport.name + " (" + airport.code + ")");
			
			return convertView;
		}
		
		@Override
		public Filter getFilter() {
			if (mFilter == null)
			{
				mFilter = new AirportFilter();
			}
			return mFilter;
		}
		
		private class AirportFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null or empty query restores the full list.
				if(constraint==null || constraint.length()==0) {
					results.values = originalObjects;
					results.count = originalObjects.size();
				} else {
					List<Airport> newObjects = new ArrayList<Airport>();
					for(Airport obj : originalObjects) {
						// Both sides are lowercased with the default locale, so a query of "ab"
						// matches a code of "AB". A match in either name or code is enough.
						if(obj.name.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))||
								obj.code.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())))
							newObjects.add(obj);
					}
					results.values = newObjects;
					results.count = newObjects.size();
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Replaces the displayed list with the filter result. Zero matches invalidate the
				// data set instead of just reporting a change.
				objects = (List<Airport>) results.values;
				if(results.count==0)
					notifyDataSetInvalidated();
				else
					notifyDataSetChanged();
			}

		}
	}
}
