package com.melvovio.skypriority;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * Base of every screen. Screens set their content view before super.onCreate and may turn on the
 * home-as-up button, which closes the screen. A screen that gets result 3910 back (the guide's
 * FINISH) returns it too and closes, so the sign-in chain closes down to Home.
 */
public class SkyActivity extends ActionBarActivity {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 3910) {
			setResult(3910);
			finish();
		}
	}
}
