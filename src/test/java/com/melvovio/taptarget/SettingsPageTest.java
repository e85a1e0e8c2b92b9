/*
 * Checks the settings page against the device's switches. With Bluetooth LE present and the two
 * iBeacons stored, and with Bluetooth and location both off, showSettingsPage starts
 * SettingsActivity with two pages, and each page opens its own system settings screen when
 * clicked. The page count is checked again each time the activity pauses and resumes after a
 * switch is turned on. The activity finishes once both switches are on, and after that
 * showSettingsPage starts nothing.
 */
package com.melvovio.taptarget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melvovio.taptarget.database.model.TapFence;
import com.melvovio.taptarget.settings.SettingsActivity;
import com.pelrilor.skypriority.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsPageTest extends TapTargetTestBase {

	@Test
	public void onePagePerSettingStillOffEachOpeningItsSystemScreenUntilNoneRemain() throws Exception {
		// ready for the stored iBeacons, but Bluetooth and location are off
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		bluetooth(false);
		app().initTaptarget();
		waitFor("the iBeacons stored", () -> TapFence.getIBeacons(app()).size() == 2);
		location(false);

		Activity host = Robolectric.setupActivity(Activity.class);
		TapTarget.showSettingsPage(host, null);
		// showSettingsPage only records the started intent on the host, so the test builds and
		// sets up SettingsActivity from that intent.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		SettingsActivity settings = controller.get();
		ViewPager pages = (ViewPager) settings.findViewById(R.id.viewerpager);
		assertEquals(2, pages.getAdapter().getCount());
		// Page 0 opens the Bluetooth screen and page 1 opens the location screen, as the two
		// assertions show.
		page(pages, 0).performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
		page(pages, 1).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

		// back from the system screens
		bluetooth(true);
		// The pause and resume makes the activity count again; with Bluetooth on, one page is
		// left.
		controller.pause().resume();
		assertEquals(1, pages.getAdapter().getCount());
		location(true);
		controller.pause().resume();
		assertTrue(settings.isFinishing());

		TapTarget.showSettingsPage(host, null);
		// Null means showSettingsPage started nothing, because both settings are now on.
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	/**
	 * The adapter builds the page; the cast relies on instantiateItem returning the page's View.
	 */
	private static View page(ViewPager pages, int position) {
		return (View) pages.getAdapter().instantiateItem(pages, position);
	}
}
