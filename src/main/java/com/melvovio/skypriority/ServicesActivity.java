package com.melvovio.skypriority;

import android.os.Bundle;
import android.view.ViewGroup;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.FlightTypeActivity.FlightType;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.Touchpoint;
import com.melvovio.skypriority.request.AirportRequest;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.utils.LoadingDialog;
import com.melvovio.skypriority.views.ServicesFooter;

import java.util.ArrayList;

/**
 * Lists the touchpoints of the chosen airport and airline(s) as ServicesFooter rows. Opened from
 * AirportAirlineActivity with airport_id, arrivalairlineid and/or departureairlineid, airline_id
 * and flighttype.
 */
public class ServicesActivity extends SkyActivity {

	private ViewGroup services;
	/**
	 * False until the airport request has answered, so onResume does not draw the rows before
	 * the touchpoints are stored.
	 */
	private boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_services);
		super.onCreate(savedInstanceState);

		Localization.setPageTitle(this, "Observation", R.string.Observation);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		services = (ViewGroup) findViewById(R.id.services);

		setupAirport(getIntent().getStringExtra("airport_id"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from a survey: redraw so the sent touchpoint shows its tick.
		if(loaded)
			showData();
	}

	// ------------------------------------------------------------------------------
	// DATA
	// ------------------------------------------------------------------------------

	private void setupAirport(String airportid){
		LoadingDialog.show(this);
		// On error the rows come from what is already stored.
		new AirportRequest(this, new BaseRequest.RequestListener() {
			@Override
			public void onError(String error, int code) {
				LoadingDialog.hide();
				loaded = true;
				showData();
			}

			@Override
			public void onComplete(Object object) {
				LoadingDialog.hide();
				loaded = true;
				showData();
			}
		}).get(airportid);
	}

	private void showData(){
		String arrivalairlineid = getIntent().getStringExtra("arrivalairlineid");
		String departureairlineid = getIntent().getStringExtra("departureairlineid");
		String airport_id = getIntent().getStringExtra("airport_id");
		FlightType flighttype = (FlightType) getIntent().getSerializableExtra("flighttype");

		ArrayList<Touchpoint> touchpoints = Touchpoint.getByIntent(this, getIntent());

		services.removeAllViews();
		for(Touchpoint touchpoint : touchpoints){
			ServicesFooter row = new ServicesFooter(this);
			// ServicesFooter wants "" for a missing airline id.
			row.updateView(this, touchpoint,
					arrivalairlineid != null ? arrivalairlineid : "",
					departureairlineid != null ? departureairlineid : "",
					airport_id, flighttype);
			services.addView(row);
		}
	}
}
