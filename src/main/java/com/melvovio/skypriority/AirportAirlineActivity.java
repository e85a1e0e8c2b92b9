/*
 * Lets the user pick the operating airline at the chosen airport and passes that choice to the
 * next screen. onCreate starts an AirportRequest for the airport. On success or error, showData
 * loads Airline.getByAirport for that airport into the grid. Tapping a cell, or NEXT once a cell
 * is chosen, builds an Intent. For a transfer with no arrival airline yet, it reopens this same
 * activity to choose the departure airline; otherwise it opens ServicesActivity. The selected id
 * in airline_id is shared with the adapter, which highlights the matching cell.
 */
package com.melvovio.skypriority;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.squareup.picasso.Picasso;
import com.melvovio.skypriority.FlightTypeActivity.FlightType;
import com.melvovio.skypriority.database.model.Airline;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.request.AirportRequest;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.utils.LoadingDialog;

import java.util.ArrayList;

public class AirportAirlineActivity extends SkyActivity implements AdapterView.OnItemClickListener {

	/**
	 * Menu item id for the NEXT action; onOptionsItemSelected matches on it.
	 */
	private final int NEXT = 483;
	
	private GridView grid;
	private TextView airlineLabel;
	AirlineAdapter  adapter;
	private FlightType type;
	/**
	 * Id of the tapped airline. It stays null until a cell is clicked, which keeps NEXT inert and
	 * draws every cell unselected.
	 */
	private String  airline_id = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_airport_airline);
		super.onCreate(savedInstanceState);
		
		Localization.setPageTitle(this, "Observation", R.string.Observation);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		grid = (GridView) findViewById(R.id.grid);
		airlineLabel = (TextView) findViewById(R.id.airlineLabel);
		
		grid.setOnItemClickListener(this);
		
		setupAirport(getIntent().getStringExtra("airport_id"));
		
		// If the flighttype extra is missing, type is null and none of the label branches below
		// match, so the label keeps its layout text.
		type = (FlightType) getIntent().getSerializableExtra("flighttype");
		
		if(type == FlightType.Transfer)
		{
            // A transfer passes through this screen twice. The first pass has no arrivalairlineid
            // extra and asks for the arrival airline. The second pass carries that extra and asks
            // for the departure airline.
            if(getIntent().hasExtra("arrivalairlineid"))
                Localization.setText(airlineLabel, "CHOOSE_OPERATING_DEPARTURE_AIRLINE", R.string.CHOOSE_OPERATING_DEPARTURE_AIRLINE);
            else
                Localization.setText(airlineLabel, "CHOOSE_OPERATING_ARRIVAL_AIRLINE", R.string.CHOOSE_OPERATING_ARRIVAL_AIRLINE);
		}
		else if(type == FlightType.Arrival)
			Localization.setText(airlineLabel, "ARRIVAL_AIRLINE", R.string.ARRIVAL_AIRLINE);
		else if(type == FlightType.Departure)
			Localization.setText(airlineLabel, "DEPARTURE_AIRLINE", R.string.DEPARTURE_AIRLINE);
		
	}

	// ------------------------------------------------------------------------------
	// OPTIONS MENU
	// ------------------------------------------------------------------------------ 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, NEXT, 0, Localization.getText(this, "NEXT", R.string.NEXT));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// The second setShowAsAction call replaces the first, so the item ends up with
		// SHOW_AS_ACTION_ALWAYS only.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == NEXT){
			// With no selection, NEXT does nothing and the event still goes to the superclass.
			if(airline_id != null){
				Intent i;
				
                if(type == FlightType.Transfer && !getIntent().hasExtra("arrivalairlineid"))
                     i = new Intent(this, AirportAirlineActivity.class);
				else
                     i = new Intent(this, ServicesActivity.class);
					
				
				i.putExtra("airport_id", getIntent().getStringExtra("airport_id"));
					
				// Extras depend on type. Arrival sends arrivalairlineid and Departure sends
				// departureairlineid. A transfer's first pass sends the choice as
				// arrivalairlineid. Its second pass copies that arrival id forward and sends the
				// new choice as departureairlineid. Example: choose A, then B, and
				// ServicesActivity gets arrivalairlineid=A and departureairlineid=B.
				switch (type) {
				case Arrival:
					i.putExtra("arrivalairlineid", airline_id);
					break;
				case Departure:
					i.putExtra("departureairlineid", airline_id);
					break;
				case Transfer:
                    if(getIntent().hasExtra("arrivalairlineid")){
                        i.putExtra("arrivalairlineid", getIntent().getStringExtra("arrivalairlineid"));
                        i.putExtra("departureairlineid", airline_id);
                    } else
                        i.putExtra("arrivalairlineid", airline_id);
					break;
				default:
					break;
				}
				
				// airline_id is added on every path as well, holding the latest choice whatever
				// the type.
				i.putExtra("airline_id", airline_id);
				i.putExtra("flighttype", getIntent().getSerializableExtra("flighttype"));
				
				startActivity(i);
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	// ------------------------------------------------------------------------------
	// DATA
	// ------------------------------------------------------------------------------
	
	private void setupAirport(String airportid){
		// The dialog is hidden in showData, which both callbacks call, so the grid is filled
		// whether the request succeeds or fails.
		LoadingDialog.show(this);
		new AirportRequest(this, new BaseRequest.RequestListener() {
			@Override
			public void onError(String error, int code) {
				showData();
			}
			
			@Override
			public void onComplete(Object object) {
				showData();
			}
		}).get(airportid);
	}
	
	private void showData(){
		LoadingDialog.hide();
		
		ArrayList<Airline> airlines = Airline.getByAirport(this, getIntent().getStringExtra("airport_id"));

        // An empty list swaps the label for a message. The grid still gets an adapter, just with
        // no cells.
        if(airlines.size() == 0)
            Localization.setText(airlineLabel, "PelriLor_does_not_fly_on_this_airport", R.string.PelriLor_does_not_fly_on_this_airport);
        else{
            // Resets the same prompt onCreate chose, so a later non-empty load replaces any
            // earlier message.
            if(type == FlightType.Transfer)
            {
                if(getIntent().hasExtra("arrivalairlineid"))
                    Localization.setText(airlineLabel, "CHOOSE_OPERATING_DEPARTURE_AIRLINE", R.string.CHOOSE_OPERATING_DEPARTURE_AIRLINE);
                else
                    Localization.setText(airlineLabel, "CHOOSE_OPERATING_ARRIVAL_AIRLINE", R.string.CHOOSE_OPERATING_ARRIVAL_AIRLINE);
            }
            else if(type == FlightType.Arrival)
                Localization.setText(airlineLabel, "ARRIVAL_AIRLINE", R.string.ARRIVAL_AIRLINE);
            else if(type == FlightType.Departure)
                Localization.setText(airlineLabel, "DEPARTURE_AIRLINE", R.string.DEPARTURE_AIRLINE);
        }
		
		// Each run of showData replaces any earlier adapter with a new one.
		adapter = new AirlineAdapter(airlines);
		grid.setAdapter(adapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped airline becomes the selection and the adapter redraws to show the highlight.
		// The next screen then opens at once, with the same extras that NEXT builds.
		Airline airline = (Airline) parent.getItemAtPosition(position);
		
		airline_id = airline.id;
		adapter.notifyDataSetChanged();
		
		Intent i;
		
        if(type == FlightType.Transfer && !getIntent().hasExtra("arrivalairlineid"))
            i = new Intent(this, AirportAirlineActivity.class);
        else
            i = new Intent(this, ServicesActivity.class);
		
		i.putExtra("airport_id", getIntent().getStringExtra("airport_id"));
		
		switch (type) {
		case Arrival:
			i.putExtra("arrivalairlineid", airline_id);
			break;
		case Departure:
			i.putExtra("departureairlineid", airline_id);
			break;
		case Transfer:
            if(getIntent().hasExtra("arrivalairlineid")){
                i.putExtra("arrivalairlineid", getIntent().getStringExtra("arrivalairlineid"));
                i.putExtra("departureairlineid", airline_id);
            } else
                i.putExtra("arrivalairlineid", airline_id);
			break;
		default:
			break;
		}
		
		i.putExtra("airline_id", airline_id);
		i.putExtra("flighttype", getIntent().getSerializableExtra("flighttype"));
		
		startActivity(i);
	}
	
	// ------------------------------------------------------------------------------
	// GRID ADAPTER
	// ------------------------------------------------------------------------------
	
	private class AirlineAdapter extends BaseAdapter {

		/**
		 * Keeps the reference passed in; getCount and getItem read it directly.
		 */
		private ArrayList<Airline> airlines;
		
		public AirlineAdapter(ArrayList<Airline> airlines) {
			this.airlines = airlines;
		}
		
		@Override
		public int getCount() {
			return airlines.size();
		}

		@Override
		public Object getItem(int position) {
			return airlines.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; onItemClick gets the Airline through getItemAtPosition
			// instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null)
				convertView = LayoutInflater.from(AirportAirlineActivity.this).inflate(R.layout.cell_airline, parent, false);

            View top = convertView.findViewById(R.id.top);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            View selected = convertView.findViewById(R.id.selected);

			Airline airline = (Airline) getItem(position);
			
			// The placeholder is set first, and without picture_url the cell's pending load is
			// cancelled, so a recycled cell never gets the previous airline's logo.
			icon.setImageResource(R.drawable.placeholder_airline);
			if(airline.picture_url != null)
				Picasso.with(AirportAirlineActivity.this).load(airline.picture_url).into(icon);
			else
				Picasso.with(AirportAirlineActivity.this).cancelRequest(icon);

            // With no selection, every cell looks the same. Once one is chosen, the matching cell
            // gets the accent border and the selected marker, and the others fade to 30% opacity.
            if(airline_id == null){
                top.setBackgroundResource(R.drawable.grey_stroke_corners);
                selected.setVisibility(View.GONE);
                icon.setAlpha(1.0f);
            } else {
                top.setBackgroundResource(airline.id.equals(airline_id) ? R.drawable.accent_stroke_corners : R.drawable.grey_stroke_corners);
                selected.setVisibility(airline.id.equals(airline_id) ? View.VISIBLE : View.GONE);
                icon.setAlpha(airline.id.equals(airline_id) ? 1 : .3f);
            }



			return convertView;
		}
		
	}
}
