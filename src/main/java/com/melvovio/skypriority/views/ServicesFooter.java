/*
 * Shows one touchpoint as a tappable row with its type icon, its name, and a marker when a survey
 * for this touchpoint and airline pair is already recorded in SurveySubmission. updateView stores
 * the activity, touchpoint, airline ids, airport and flight type, and it must be called before a
 * tap because onClick reads only those fields. A tap on an unsubmitted touchpoint opens either
 * CheckinMethodActivity or SurveyActivity, with those values passed as intent extras.
 */
package com.melvovio.skypriority.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrilor.skypriority.R;
import com.squareup.picasso.Picasso;
import com.melvovio.skypriority.CheckinMethodActivity;
import com.melvovio.skypriority.FlightTypeActivity;
import com.melvovio.skypriority.SurveyActivity;
import com.melvovio.skypriority.database.model.SurveySubmission;
import com.melvovio.skypriority.database.model.Touchpoint;

public class ServicesFooter extends FrameLayout implements View.OnClickListener {

    private ImageView isSubmit;
    private ImageView icon;
    private TextView text;

    private Activity act;
    private Touchpoint touchpoint;
    private String arrivalairlineid;
    private String departureairlineid;
    private String airport_id;
    private FlightTypeActivity.FlightType flighttype;

    public ServicesFooter(Context context) {
        super(context);
        init();
    }

    public ServicesFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ServicesFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_services_footer, this);

        icon = (ImageView) findViewById(R.id.icon);
        isSubmit = (ImageView) findViewById(R.id.isSubmit);
        text = (TextView) findViewById(R.id.text);

        findViewById(R.id.cell).setOnClickListener(this);
    }

    public void updateView(Activity act, Touchpoint touchpoint, String arrivalairlineid, String departureairlineid, String airport_id, FlightTypeActivity.FlightType flighttype) {
        this.act = act;
        this.touchpoint = touchpoint;
        this.arrivalairlineid = arrivalairlineid;
        this.departureairlineid = departureairlineid;
        this.airport_id = airport_id;
        this.flighttype = flighttype;

        // Submission is looked up by touchpoint id together with both airline ids, so the same
        // touchpoint can be unsubmitted for a different airline pair.
        boolean isSubmitted = SurveySubmission.isSubmitted(getContext(), touchpoint.id, arrivalairlineid, departureairlineid);

        // Without an icon URL, the image view keeps whatever it held before.
        if(touchpoint.touchpointType.icon != null)
            Picasso.with(getContext()).load(touchpoint.touchpointType.icon).into(icon);

        isSubmit.setVisibility(isSubmitted ? VISIBLE : GONE);
        text.setText(touchpoint.name);
    }

    @Override
    public void onClick(View v) {
        // This is checked again at tap time instead of reusing updateView's result, so a
        // submission made after the row was drawn still blocks reopening. A tap on a submitted row
        // does nothing.
        boolean isSubmitted = SurveySubmission.isSubmitted(getContext(), touchpoint.id, arrivalairlineid, departureairlineid);

        if(!isSubmitted) {
            Intent intent;

            // Touchpoint type "1" opens CheckinMethodActivity; every other type opens
            // SurveyActivity.
            if(touchpoint.touchpointtype_id.equals("1"))
                intent = new Intent(act, CheckinMethodActivity.class);
            else
                intent = new Intent(act, SurveyActivity.class);

            intent.putExtra("airport_id", airport_id);
            // An empty airline id is left out of the extras entirely instead of being sent as an
            // empty string. Both ids must be non-null, or equals throws.
            if(!arrivalairlineid.equals(""))
                intent.putExtra("arrivalairlineid", arrivalairlineid);
            if(!departureairlineid.equals(""))
                intent.putExtra("departureairlineid", departureairlineid);

            intent.putExtra("flighttype", flighttype);
            intent.putExtra("touchpointid", touchpoint.id);
            intent.putExtra("touchpointtype_id", touchpoint.touchpointtype_id);

            act.startActivity(intent);
        }

    }

}
