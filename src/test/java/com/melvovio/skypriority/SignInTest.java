/*
 * Robolectric tests for the sign-in path. LanguageActivity opens Login, or Update once a user is
 * stored. LoginActivity refuses incomplete and wrong credentials and stores a good user. The
 * ten-page guide finishes into Update and closes the screens under it by result codes, and
 * UpdateActivity fills the airport and survey tables before opening Home. next(activity) gives the
 * activity's next started intent. The tests check intents, screen texts, stored rows, and the
 * device records the stub server got.
 */
package com.melvovio.skypriority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melvovio.skypriority.database.model.Airport;
import com.melvovio.skypriority.database.model.Localization;
import com.melvovio.skypriority.database.model.Survey;
import com.melvovio.skypriority.database.model.User;
import com.pelrilor.skypriority.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The start screen's shortcuts, log in, guide, update. */
public class SignInTest extends AppJobTestBase {

	@Test
	public void storedUserGoesToUpdateAndRememberedLanguageToLogin() throws Exception {
		// With a language set but no user stored, the start screen goes on to Login.
		LanguageActivity.setLanguage(app(), R.id.sp);
		LanguageActivity first = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), next(first).getComponent().getClassName());

		// After login() the same screen goes to Update and finishes itself. The localizations are
		// downloaded afterwards, so they are waited for rather than checked at once.
		login();
		LanguageActivity again = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		assertEquals(UpdateActivity.class.getName(), next(again).getComponent().getClassName());
		assertTrue(again.isFinishing());
		waitFor("localizations", () -> Localization.getByName(app(), "Login") != null);
	}

	@Test
	public void loginRefusesEmptyAndWrongAndStoresAGoodUser() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText login = (EditText) activity.findViewById(R.id.login);
		EditText password = (EditText) activity.findViewById(R.id.password);
		TextView error = (TextView) activity.findViewById(R.id.error);
		View button = activity.findViewById(R.id.loginbtn);
		// A fixed ANDROID_ID lets registered() pick this device's records out of the server's
		// device list.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "sign-in-device");

		// With only the login filled in, the error shows at once, with no wait.
		login.setText("anna");
		button.performClick();
		assertEquals("Complete all fields", error.getText().toString());
		assertEquals(View.VISIBLE, error.getVisibility());

		// A wrong password is refused by the server, hence the wait for the text, and no user is
		// stored.
		password.setText("wrong");
		button.performClick();
		waitFor("refusal", () -> error.getText().toString().equals("Invalid credentials"));
		assertEquals(null, User.getUser(activity));

		// The good password opens the guide and stores the user's API token. The stored user's
		// password field is null.
		password.setText("skyteam1");
		button.performClick();
		assertEquals(GuideActivity.class.getName(), next(activity).getComponent().getClassName());
		assertEquals("tok-anna-7f3a9c", User.getUser(activity).apitoken);
		assertEquals(null, User.getUser(activity).password);
		// TapTarget's push id (through RegisterReceiver) and Baidu's channel id reach the server
		waitFor("push registrations", () -> registered("google") && registered("baidu"));
	}

	/**
	 * Scans the server's device records for one with this test's device address and the given push
	 * service. Returns false when no record matches, including when the list is empty.
	 */
	private static boolean registered(String pushservice) {
		for (JSONObject device : server.records("device"))
			if (device.optString("deviceaddress").equals("sign-in-device") && device.optString("pushservice").equals(pushservice))
				return true;
		return false;
	}

	@Test
	public void guideHasTenPagesAndFinishOpensUpdateAndClosesTheSignInScreens() throws Exception {
		// Checking the English button is enough to start Login, whose intent is kept so results
		// can be sent back to this screen later.
		LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
		((RadioButton) language.findViewById(R.id.en)).setChecked(true);
		Intent toLogin = next(language);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.login)).setText("anna");
		((EditText) login.findViewById(R.id.password)).setText("skyteam1");
		login.findViewById(R.id.loginbtn).performClick();
		Intent toGuide = next(login);
		GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, toGuide).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// The guide opens from the intent Login started, and its pager holds ten pages.
		assertEquals(10, pager.getAdapter().getCount());

		// On the last page the finish button appears and the dot row is hidden.
		pager.setCurrentItem(9, false);
		waitFor("last page", () -> activity.findViewById(R.id.finish) != null);
		assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());

		activity.findViewById(R.id.finish).performClick();
		assertEquals(UpdateActivity.class.getName(), next(activity).getComponent().getClassName());
		// The guide finishes with result code 3910. Login and then the language screen are sent
		// this code, and each one finishes on it.
		assertEquals(3910, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// the result closes the screens under the guide, down to Home; Back from Login does not
		shadowOf(language).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
		assertFalse(language.isFinishing());
		shadowOf(login).receiveResult(toGuide, shadowOf(activity).getResultCode(), null);
		assertTrue(login.isFinishing());
		shadowOf(language).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		assertTrue(language.isFinishing());
	}

	@Test
	public void updateStoresAirportsWithSurveysThenOpensHome() throws Exception {
		// Everything is checked straight after setup, with no waitFor: the next intent is Home,
		// the text reads "100%", and there are 4 airports and a 3-question survey for touchpoint
		// type "1".
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();

		assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
		assertEquals("100%", ((TextView) activity.findViewById(R.id.update_percentage)).getText().toString());
		assertEquals(4, Airport.getAll(activity).size());
		assertEquals(3, Survey.getByTouchpointtypeId(activity, "1").questions.size());
	}
}
