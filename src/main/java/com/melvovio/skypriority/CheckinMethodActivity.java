/*
 * Asks how the passenger checked in and opens SurveyActivity for the matching touchpoint. Each of
 * the four options looks up a Touchpoint by airport, airline and a type id. The transfer option is
 * made visible when both the arrival and departure airline extras are present. The incoming extras
 * are passed on, with the previous touchpointid moved to actualtouchpointid and the found
 * touchpoint's id and type added.
 */
package com.melvovio.skypriority;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrilor.skypriority.R;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.Touchpoint;

public class CheckinMethodActivity extends SkyActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_checkin_method);
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.home).setOnClickListener(this);
		findViewById(R.id.self).setOnClickListener(this);
		findViewById(R.id.desk).setOnClickListener(this);
		findViewById(R.id.transfer).setOnClickListener(this);
		
			// Only a transfer carries both airline extras. Otherwise the transfer button keeps its
			// layout visibility.
			if(getIntent().hasExtra("arrivalairlineid") && getIntent().hasExtra("departureairlineid"))
				findViewById(R.id.transfer).setVisibility(View.VISIBLE);

		Localization.setText(this, R.id.method, "PLEASE_SELECT_YOUR_CHECKIN_METHOD", R.string.PLEASE_SELECT_YOUR_CHECKIN_METHOD);
		Localization.setText(this, R.id.hometv, "AT_HOME", R.string.AT_HOME);
		Localization.setText(this, R.id.selftv, "SELF_SERVICE", R.string.SELF_SERVICE);
		Localization.setText(this, R.id.desktv, "AT_CHECKIN_DESK", R.string.AT_CHECKIN_DESK);
		Localization.setText(this, R.id.transfertv, "AT_TRANSFER_DESK", R.string.AT_TRANSFER_DESK);
		
	}
	
	// ------------------------------------------------------------------------------
	// CLICK HANDLING
	// ------------------------------------------------------------------------------
	
	@Override
	public void onClick(View v) {
		Touchpoint touchpoint = null;
		// The arrival airline wins when both extras exist, so a transfer looks up touchpoints for
		// its arrival airline. With neither extra, the empty string is passed.
		String airline_id = "";
		if(getIntent().hasExtra("arrivalairlineid"))
			airline_id = getIntent().getStringExtra("arrivalairlineid");
        else if(getIntent().hasExtra("departureairlineid"))
            airline_id = getIntent().getStringExtra("departureairlineid");
			
		// touchpoint type ids: 13 at home, 11 self service, 12 check-in desk, 14 transfer desk
		switch(v.getId()){
			case R.id.home:
				touchpoint = Touchpoint.getByAirportAirlineAndType(this, getIntent().getStringExtra("airport_id"), airline_id, "13");
				break;
			case R.id.self:
				touchpoint = Touchpoint.getByAirportAirlineAndType(this, getIntent().getStringExtra("airport_id"), airline_id, "11");
				break;
			case R.id.desk:
				touchpoint = Touchpoint.getByAirportAirlineAndType(this, getIntent().getStringExtra("airport_id"), airline_id, "12");
				break;
            case R.id.transfer:
                touchpoint = Touchpoint.getByAirportAirlineAndType(this, getIntent().getStringExtra("airport_id"), airline_id, "14");
                break;
		}
		
		// If no touchpoint matches, the tap does nothing.
		if(touchpoint != null){
			Bundle extras = getIntent().getExtras();
			
			// The old touchpointid must be saved as actualtouchpointid before the next line
			// overwrites it with the new id.
			extras.putString("actualtouchpointid", getIntent().getStringExtra("touchpointid"));
			
			extras.putString("touchpointid", touchpoint.id);
			extras.putString("touchpointtype_id", touchpoint.touchpointtype_id);
			
			Intent i = new Intent(this, SurveyActivity.class);
				   i.putExtras(extras);
			startActivity(i);
		}
	}

}
