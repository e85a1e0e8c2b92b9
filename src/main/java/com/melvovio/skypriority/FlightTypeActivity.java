/*
 * Lets the user confirm or change an airport and say whether they are arriving, departing or
 * transferring, then opens the next screen with both choices. onCreate wires the click listeners,
 * asks the application for a location and renders the airport id from the starting intent through
 * setupAirport. setupAirport stores the id, tints the location icon when the nearest or cached
 * airport matches it, and shows the type buttons only for an id other than "-1". Tapping the
 * airport label opens a picker for a result, and a different id from the picker re-runs
 * setupAirport.
 */
package com.melvovio.skypriority;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.Airport;
import com.melvovio.skypriority.database.model.Localization;

public class FlightTypeActivity extends SkyActivity implements View.OnClickListener, SkyApplication.LocationListener{
	/**
	 * Sent to the next screen as a Serializable extra under "flighttype".
	 */
	public enum FlightType{Arrival, Departure, Transfer} 
	private ImageView iconLocation;
	private TextView airport;
	/**
	 * Id of the airport on screen; "-1" means none is chosen, which hides the type buttons and
	 * makes onClick ignore them.
	 */
	private String airport_id;
	/**
	 * Request code that onActivityResult checks to recognise the airport picker's reply.
	 */
	private final int PICK_AIRPORT = 444;
	private Location location;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_flight_type);
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		iconLocation = (ImageView)findViewById(R.id.icon_location);
		airport = (TextView)findViewById(R.id.airport);
		
		findViewById(R.id.arrival).setOnClickListener(this);
		findViewById(R.id.departure).setOnClickListener(this);
		findViewById(R.id.transfer).setOnClickListener(this);
		
		airport.setOnClickListener(this);
		
		((SkyApplication)getApplication()).getLocation(this);
		// The starting intent must carry "airport_id"; "-1" shows a prompt instead of an airport
		// name.
		setupAirport(getIntent().getStringExtra("airport_id"));
		
		Localization.setText(this, R.id.what_airport, "WHAT_IS_YOUR_AIRPORT", R.string.WHAT_IS_YOUR_AIRPORT);
		Localization.setText(this, R.id.why_airport, "WHY_ARE_YOU_AT_THE_AIRPORT", R.string.WHY_ARE_YOU_AT_THE_AIRPORT);
		
		Localization.setText(this, R.id.departuretv, "DEPARTURE", R.string.DEPARTURE);
		Localization.setText(this, R.id.arrivaltv, "ARRIVAL", R.string.ARRIVAL);
		Localization.setText(this, R.id.transfertv, "TRANSFER", R.string.TRANSFER);
		
	}
	@Override
	public void onReceived(Location location) {
		// Only stores the fix; the icon is not redrawn here, so it changes on the next
		// setupAirport call.
		this.location = location;
	}

	
	private void setupAirport(String airportid) {
		airport_id = airportid;
		
		// Uses whatever location has arrived by now; with none yet, the icon stays grey.
		if(location != null){
			Airport closest = Airport.getClosest(this, location);
			// Falls back to the cached airport when no closest airport is found for the location.
			if(closest == null) closest = Airport.getCachedAirport(this);
			
			if(closest != null && closest.id.equals(airport_id)){
				iconLocation.setImageResource(com.melvovio.taptarget.R.drawable.icon_location);
			}else{
				iconLocation.setImageResource(R.drawable.icon_location_grey);
			}
			
		}else{
			iconLocation.setImageResource(R.drawable.icon_location_grey);
		}
		
		// "-1" is the no-airport sentinel; any other id is looked up to show its name and code,
		// such as "name (code)".
		if(!airportid.equals("-1")){
			Airport airport = Airport.getById(FlightTypeActivity.this, airport_id);
			this.airport.setText(airport.name + " (" + airport.code + ")");
			
			findViewById(R.id.types).setVisibility(View.VISIBLE);
		}else{
			Localization.setText(this.airport, "Please_type_airport_name", R.string.Please_type_airport_name);
			
			findViewById(R.id.types).setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.airport){
			Intent intent = new Intent(this, AirportPickerActivity.class);
			startActivityForResult(intent, PICK_AIRPORT);
		}else if( !airport_id.equals("-1") ){
			FlightType type;
			switch (v.getId()) {
			case R.id.departure:type = FlightType.Departure;break;
			case R.id.arrival:type = FlightType.Arrival;break;
			case R.id.transfer:type = FlightType.Transfer;break;
			// Any other view id falls back to Transfer.
			default: type = FlightType.Transfer;
			}
			
			Intent intent = new Intent(this, AirportAirlineActivity.class);
			intent.putExtra("airport_id", airport_id);
			intent.putExtra("flighttype", type);
			startActivity(intent);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && requestCode == PICK_AIRPORT){
			String airportid = data.getStringExtra("airportid");
			// Re-renders only when the picker returns an id different from the current one.
			if(!airport_id.equals(airportid)){
				setupAirport(airportid);
			}
		}
	}
}
