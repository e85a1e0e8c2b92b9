package com.melvovio.skypriority;

import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * Base of every screen. Screens set their content view before super.onCreate and may turn on the
 * home-as-up button, which closes the screen.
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
}
