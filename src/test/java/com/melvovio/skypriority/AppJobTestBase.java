package com.melvovio.skypriority;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.melvovio.skypriority.database.model.Airport;
import com.melvovio.skypriority.database.model.User;
import com.melvovio.skypriority.request.AirportRequest;
import com.melvovio.skypriority.request.UserRequest;

import org.robolectric.RuntimeEnvironment;

/** Steps the app's tests share: the stub's user anna logged in, the airports synced. */
public abstract class AppJobTestBase extends AppTestBase {

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void login() throws Exception {
		new UserRequest(app(), null).login("anna", "skyteam1");
		waitFor("login", () -> User.getUser(app()) != null);
	}

	protected static void syncAirports() throws Exception {
		new AirportRequest(app(), null).list(null);
		waitFor("airports", () -> Airport.getAll(app()).size() == 4);
	}

	/** The next screen the activity opened, once it has opened one. */
	protected static Intent next(Activity activity) throws Exception {
		waitFor("a started activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}
}
