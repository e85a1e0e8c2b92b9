/*
 * Checks rules the app relies on, through its models and requests against the stub server. The
 * closest airport must lie within about five kilometres, and the cached choice expires after three
 * hours. Request errors must reach listeners with their HTTP status, or 0 when nothing answers.
 * Stored Spanish texts replace only the resource strings they name. News sync asks only for items
 * changed since the saved timestamp, then moves that timestamp to now.
 */
package com.melvovio.skypriority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.widget.TextView;

import com.melvovio.skypriority.database.model.Airport;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.News;
import com.melvovio.skypriority.request.LocalizationRequest;
import com.melvovio.skypriority.request.NewsRequest;
import com.melvovio.skypriority.request.UserRequest;
import com.melvovio.skypriority.request.base.BaseRequest;
import com.melvovio.skypriority.request.base.RequestRunnable;
import com.pelrilor.skypriority.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The rules the app rests on: closest airport, request errors, localization fallback, news sync. */
public class RulesTest extends AppJobTestBase {

	/**
	 * Returns the closest airport's id for the given point, or null when getClosest finds none in
	 * range.
	 */
	private static String closest(double lat, double lon) {
		Location fix = new Location("gps");
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		Airport airport = Airport.getClosest(app(), fix);
		return airport == null ? null : airport.id;
	}

	@Test
	public void closestAirportWithinFiveKilometresAndCacheForThreeHours() throws Exception {
		syncAirports();
		assertEquals("1", closest(52.3010, 4.7610));
		// A second point near airport 3 picks that airport, so the result follows distance and not
		// list order.
		assertEquals("3", closest(52.3050, 4.7950));
		// These two latitudes, at 4.2 km and 6 km, fall on either side of the five-kilometre
		// limit.
		assertEquals("1", closest(52.2622, 4.7600)); // 4.2 km
		assertNull(closest(52.2460, 4.7600)); // 6 km
		assertNull(Airport.getClosest(app(), null));

		Airport.saveAirport(app(), Airport.getById(app(), "2"));
		assertEquals("2", Airport.getCachedAirport(app()).id);
		// The cache's preferences file is named by Airport.class.toString(). Rewriting its time to
		// 3 h plus 1 s ago makes the cached airport count as expired.
		app().getSharedPreferences(Airport.class.toString(), Context.MODE_PRIVATE).edit()
				.putLong("time", System.currentTimeMillis() - 3 * 3600 * 1000 - 1000).commit();
		assertNull(Airport.getCachedAirport(app()));
	}

	@Test
	public void requestErrorsReachTheListenerWithTheirStatus() throws Exception {
		List<String> errors = new ArrayList<String>();
		new UserRequest(app(), new BaseRequest.RequestListener() {
			// The error and the completion both go into one list, so the first entry shows which
			// one happened.
			public void onError(String message, int statusCode) { errors.add(statusCode + " " + message); }
			public void onComplete(Object object) { errors.add("complete"); }
		}).login("anna", "wrong");
		waitFor("login answer", () -> !errors.isEmpty());
		assertEquals("401 Invalid credentials", errors.get(0));

		// run() is called on the test thread here, so each error is in the list when run returns.
		new RequestRunnable() {
			protected String getUrl() { return server.settings().get("skypriority.base_url") + "no/such/call"; }
			protected RequestType getType() { return RequestType.GET; }
			protected void error(String message, int code) { errors.add(code + " " + message); }
		}.run();
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there.
		// Pointing the base URL at it makes the connection fail.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String nobody = server.settings().get("skypriority.base_url").replace(":" + server.getHttpPort() + "/", ":" + closed + "/");
		new RequestRunnable() {
			protected String getUrl() { return nobody; }
			protected RequestType getType() { return RequestType.POST; }
			protected void error(String message, int code) { errors.add(code + ""); }
		}.run();
		assertEquals("404 Not found", errors.get(1));
		// A request that gets no HTTP answer reports status 0.
		assertEquals("0", errors.get(2));
	}

	@Test
	public void localizedTextsReplaceTheResourceStringsOnlyWhereStored() throws Exception {
		// Only names with a stored Spanish text change on the login screen. "Want to participate?"
		// is expected to stay the English resource string.
		LanguageActivity.setLanguage(app(), R.id.sp);
		new LocalizationRequest(app(), null).list();
		waitFor("Spanish texts", () -> Localization.getByName(app(), "Complete_all_fields") != null);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.loginbtn).performClick();
		assertEquals("Complete todos los campos", ((TextView) login.findViewById(R.id.error)).getText().toString());
		assertEquals("Usuario", ((TextView) login.findViewById(R.id.login)).getHint().toString());
		assertEquals("Want to participate?", ((TextView) login.findViewById(R.id.participate)).getText().toString());
	}

	@Test
	public void newsSyncAsksOnlyForWhatChangedSinceTheLastSync() throws Exception {
		// The preferences file is named after the string form of NewsRequest's nested GetRunnable
		// class.
		String prefs = "class com.melvovio.skypriority.request.NewsRequest$GetRunnable";
		app().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("since", "1733700000").commit();
		List<Object> done = new ArrayList<Object>();
		new NewsRequest(app(), new BaseRequest.RequestListener() {
			public void onError(String message, int statusCode) { done.add(statusCode); }
			public void onComplete(Object object) { done.add("ok"); }
		}).get();
		waitFor("news", () -> !done.isEmpty());

		// With "since" preset, the stub returns only the item changed after it, so exactly one
		// news item, id "3", is stored.
		assertEquals("ok", done.get(0));
		List<News> news = News.getAll(app());
		assertEquals(1, news.size());
		assertEquals("3", news.get(0).id);
		long since = Long.parseLong(app().getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("since", "0"));
		// After a sync "since" is moved to the current time in seconds, allowing a 60 s margin.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - since) < 60);
	}
}
